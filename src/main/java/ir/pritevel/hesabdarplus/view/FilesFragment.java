/*
 * Shows a list of local or Dropbox files and turns taps and action-mode commands into work for the
 * hosting FilesActivity. Opening a folder or a Dropbox file, downloading, copying, uploading,
 * deleting and renaming on Dropbox are each packed into a FileOperation and passed to
 * FilesActivity.refresh. Local delete and rename run here and pass their result to Storage.
 * checkAccessibility must run before most actions because it sets the source of the shown Files
 * and creates the Dropbox object that later operations reuse. A long press stores the chosen row
 * in adapter, pos and mMode, and the action mode's menu reads that row back through
 * adapter.getEditingItem().
 */
package ir.pritevel.hesabdarplus.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.app.FilesActivity;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.FileOperation;
import ir.pritevel.hesabdarplus.content.Files;
import ir.pritevel.hesabdarplus.internal.view.FilesListAdapter;
import ir.pritevel.hesabdarplus.internal.view.FilesListAdapter.positionHolder;
import ir.pritevel.hesabdarplus.storage.Dropbox;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.InputBox.OnTextSetListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.MessageBoxButtons;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;

import java.io.File;
import java.util.ArrayList;

public class FilesFragment extends SherlockFragment {

	/**
	 * Unfiltered list read from the arguments; search filters it and cancelSearch restores it,
	 * while adapter may hold a filtered copy.
	 */
	private Files files;
	/**
	 * Null until checkAccessibility or onItemToDropboxClick creates it; checkAccessibility sets it
	 * back to null when the local source is chosen.
	 */
	private Dropbox dropbox;
	public FilesListAdapter adapter;
	private ListView list;
	/**
	 * Set on long press and cleared when the action mode ends; while true a further long press
	 * starts no second action mode.
	 */
	private boolean isInActionMode;
	/**
	 * Non-null exactly while an action mode is open; refresh uses it to decide whether to mark the
	 * editing row on a new adapter.
	 */
	private ActionMode mMode;
	/**
	 * Row index of the long-pressed item, kept so refresh can mark it again after the adapter is
	 * replaced.
	 */
	private int pos;
	private View finalView;

	public FilesFragment() {
		// Retaining the instance keeps the fields above, including isInActionMode and pos, across
		// activity recreation, which onActivityCreated relies on.
		super();
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu each time the fragment comes back to the front.
		getActivity().supportInvalidateOptionsMenu();
		// Only runs after an earlier Dropbox access on this fragment created the object.
		if (dropbox != null) {
			dropbox.authSuccessful();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read again on every view creation, so a recreated view starts from the list given in the
		// arguments and not from a search result.
		files = (Files) getArguments().getSerializable("Files");

		finalView = inflater.inflate(R.layout.files_fragment, null);
		list = (ListView) finalView.findViewById(R.id.list);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				onFileItemClick(arg2);
			}
		});

		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				boolean res = false;
				// The action mode opens only when the shown Files has exactly two path levels and
				// no action mode is already open; otherwise the press is reported as not handled.
				if (adapter.getFiles().pathCount() == 2 && !isInActionMode) {
					positionHolder pos = adapter.new positionHolder();
					pos.position = arg2;
					// Stored apart from the adapter's holder because refresh builds a new adapter
					// and needs the index to mark the row again.
					FilesFragment.this.pos = arg2;
					adapter.setEditingItem(pos);
					mMode = getSherlockActivity().startActionMode(
							new AccountActionMode());
					isInActionMode = true;
					res = true;
				}

				return res;
			}
		});

		refresh(files);

		return finalView;
	}

	public Dropbox getDropbox() {
		return dropbox;
	}

	/**
	 * A folder opens as a new listing; a local file goes to Storage.handleFile; a Dropbox file
	 * opens from its cached copy or, with SD card and space available, is downloaded into the
	 * cache.
	 */
	private void onFileItemClick(int position) {
		if (checkAccessibility(position, false)) {
			Files files = adapter.getFiles();

			if (files.getFile(position).isDir()) {
				// Clones the current path and appends the tapped folder, so the new listing is one
				// level deeper while the shown Files stays unchanged.
				Files fs = files.clonePath();
				fs.addPath(files.getFile(position));

				FilesActivity activity = (FilesActivity) getActivity();
				FileOperation op = new FileOperation();
				op.files = fs;
				op.dropbox = dropbox;
				op.task = FileOperation.TASK_GET_FILES;
				op.newOne = true;
				activity.refresh(op);
			} else {
				// The source was just set by checkAccessibility, so 0 means local storage and 1
				// means Dropbox.
				if (files.getSource() == 0) {
					Storage.handleFile(getActivity(), files.getFile(position));
				} else if (files.getSource() == 1) {
					int res = Storage.checkSDCard();
					// Any result other than 1 from checkSDCard shows the no-SD-card message and
					// nothing is downloaded.
					if (res == 1) {

						FileInfo mainFile = files.getFile(position);
						FileInfo cachedFile = Storage.getCachedFile(
								getActivity(), mainFile);
						if (cachedFile != null) {
							Storage.handleFile(getActivity(), cachedFile);
						} else {
							if (Storage.checkSdcardSpace(getActivity(),
									mainFile)) {

								FilesActivity activity = (FilesActivity) getActivity();
								FileOperation op = new FileOperation();
								op.file = mainFile;
								op.dropbox = dropbox;
								op.task = FileOperation.TASK_DOWNLOAD_DROPBOX_FILE;
								// cache is true here because the download only serves to open the
								// file and fill the cache; copyFileToSdcard uses false.
								op.cache = true;
								op.newOne = false;
								activity.refresh(op);
							}
						}
					} else {
						MessageBox msg = new MessageBox(
								getActivity(),
								R.drawable.ic_action_info,
								Locale.getString(getActivity(), R.string.sd_card),
								Locale.getString(getActivity(),
										R.string.dropbox_no_sdcard_error),
								MessageBoxButtons.OK,
								true,
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
									}
								});
						msg.show();
					}
				}
			}
		}
	}

	/**
	 * The menu is shown only for Dropbox listings, so the chosen file is copied from Dropbox into
	 * the local backup or export folder.
	 */
	private void onItemToSdcardClick() {
		final int item = adapter.getEditingItem();
		final FileInfo file = adapter.getFiles().getFile(item);

		if (checkAccessibility(item, true)
				&& Storage.checkSdcardSpace(getActivity(), file)) {
			File dest = null;
			// Only "hes" and "pdf" files have a target folder; any other type returns without
			// doing anything.
			if (file.getFileType().equals("hes")) {
				dest = new File(Storage.getBackupDir(), file.getName());
			} else if (file.getFileType().equals("pdf")) {
				dest = new File(Storage.getExportDir(), file.getName());
			} else {
				return;
			}
			if (dest.exists()) {
				MessageBox msgBox = new MessageBox(
						getActivity(),
						R.drawable.ic_action_info,
						Locale.getString(getActivity(), R.string.sd_card),
						Locale.getString(getActivity(),
								R.string.file_overwrite_in_sdcard),
						MessageBoxButtons.YesNo, false, null);
				msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
					@Override
					public void onMessageBoxResult(DialogResult result) {
						if (result == DialogResult.Yes) {
							// The file is looked up again by index when the user answers, so the
							// row shown at that moment is the one copied.
							FileInfo mainFile = adapter.getFiles().getFile(
									item);
							copyFileToSdcard(mainFile);
						}
					}
				});
				msgBox.setCritical();
				msgBox.show();
			} else {
				FileInfo mainFile = adapter.getFiles().getFile(item);
				copyFileToSdcard(mainFile);
			}

		}
	}

	/**
	 * Checks space again because the overwrite dialog may have waited; with a cached copy it
	 * copies locally from the cache to the target folder, otherwise it downloads from Dropbox with
	 * cache set to false.
	 */
	private void copyFileToSdcard(FileInfo mainFile) {
		if (Storage.checkSdcardSpace(getActivity(), mainFile)) {
			FileInfo cachedFile = Storage.getCachedFile(getActivity(),
					mainFile);

			if (cachedFile != null) {
				File destFile = null;
				if (mainFile.getFileType().equals("hes")) {
					destFile = new File(Storage.getBackupDir(),
							mainFile.getName());
				} else if (mainFile.getFileType().equals("pdf")) {
					destFile = new File(Storage.getExportDir(),
							mainFile.getName());
				} else {
					return;
				}

				FilesActivity activity = (FilesActivity) getActivity();
				FileInfo newFile = new FileInfo();
				newFile.setName(destFile.getName());
				newFile.setPath(destFile.getAbsolutePath());

				FileOperation op = new FileOperation();
				op.file = cachedFile;
				op.secondFile = newFile;
				op.task = FileOperation.TASK_COPY_SDCARD_TO_SDCARD;
				op.newOne = false;
				activity.refresh(op);
			} else {
				FilesActivity activity = (FilesActivity) getActivity();
				FileOperation op = new FileOperation();
				op.file = mainFile;
				op.dropbox = dropbox;
				op.task = FileOperation.TASK_DOWNLOAD_DROPBOX_FILE;
				op.cache = false;
				op.newOne = false;
				activity.refresh(op);
			}
		}
	}

	/**
	 * Uploads a local file into Dropbox under "/backup/" for "hes" or "/export/" for "pdf", for
	 * example "a.hes" becomes "/backup/a.hes"; any other type returns without doing anything.
	 */
	private void onItemToDropboxClick() {
		final int item = adapter.getEditingItem();
		FileInfo mainFile = adapter.getFiles().getFile(item);

		boolean res = false;

		// Does not call checkAccessibility; it needs the network and a working Dropbox object
		// only, creating the object the first time.
		if (Dropbox.checkNetwork(getActivity())) {
			if (dropbox == null) {
				dropbox = new Dropbox(getActivity());
			}
			if (Dropbox.getDropbox(getActivity(), dropbox)) {
				res = true;
			}
		}

		if (res) {
			FileInfo destFile = new FileInfo();
			if (mainFile.getFileType().equals("hes")) {
				destFile.setName(mainFile.getName());
				destFile.setPath("/backup/" + mainFile.getName());
			} else if (mainFile.getFileType().equals("pdf")) {
				destFile.setName(mainFile.getName());
				destFile.setPath("/export/" + mainFile.getName());
			} else {
				return;
			}

			FilesActivity activity = (FilesActivity) getActivity();
			FileOperation op = new FileOperation();
			op.file = mainFile;
			op.secondFile = destFile;
			op.dropbox = dropbox;
			op.task = FileOperation.TASK_UPLOAD_DROPBOX_FILE;
			// checkExist is set so the upload is told to check whether the Dropbox target already
			// exists.
			op.checkExist = true;
			op.newOne = false;
			activity.refresh(op);
		}
	}

	/**
	 * Shows the file's full path and, on the next line, its formatted size; for a source other
	 * than 0 or 1 the path stays null and no dialog opens.
	 */
	private void onItemInfoClick() {
		int item = adapter.getEditingItem();
		FileInfo file = adapter.getFiles().getFile(item);
		String path = null;

		if (adapter.getFiles().getSource() == 0) {
			path = file.getPath();
		} else if (adapter.getFiles().getSource() == 1) {
			path = Dropbox.getPath(file);
		}

		if (path != null) {
			path = path + "\n"
					+ Storage.formatSize(getActivity(), file.getSize());

			MessageBox msg = new MessageBox(
					getActivity(),
					R.drawable.ic_action_info,
					Locale.getString(getActivity(), R.string.path),
					path,
					MessageBoxButtons.OK,
					true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					});
			msg.show();
		}
	}

	private void onItemDeleteClick() {
		int item = adapter.getEditingItem();
		final FileInfo file = adapter.getFiles().getFile(item);

		if (checkAccessibility(item, true)) {
			MessageBox msgBox = new MessageBox(
					getActivity(),
					R.drawable.ic_action_delete,
					Locale.getString(getActivity(), R.string.delete),
					Locale.getString(getActivity(), R.string.file_delete),
					MessageBoxButtons.YesNo, false, null);
			msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
				@Override
				public void onMessageBoxResult(DialogResult result) {
					if (result == DialogResult.Yes) {
						// Local delete runs right away and passes only its result code to
						// Storage.handleOnDelete; Dropbox delete is sent to the activity as a
						// task.
						if (adapter.getFiles().getSource() == 0) {
							int res = Storage.deleteFile(file.getPath());
							FileOperation op = new FileOperation();
							op.files = adapter.getFiles();
							op.result = res;
							Storage.handleOnDelete(getActivity(), op);
						} else if (adapter.getFiles().getSource() == 1) {
							FileOperation op = new FileOperation();
							op.files = adapter.getFiles();
							op.file = file;
							op.dropbox = dropbox;
							op.task = FileOperation.TASK_DELETE_DROPBOX_FILE;
							FilesActivity activity = (FilesActivity) getActivity();
							activity.refresh(op);
						}
					}
				}
			});
			msgBox.setCritical();
			msgBox.show();
		}
	}

	private void onItemRenameClick() {
		int item = adapter.getEditingItem();
		final FileInfo file = adapter.getFiles().getFile(item);

		if (checkAccessibility(item, true)) {
			// The input starts with the name without its extension; the entered text is passed on
			// as the new name.
			InputBox input = new InputBox(
					getActivity(),
					0,
					Locale.getString(getActivity(), R.string.rename),
					file.getNoExtName(),
					true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
			input.setOnTextSetListener(new OnTextSetListener() {
				@Override
				public void onTextSet(String result) {
					// Same split as delete: a local rename runs here and its result goes to
					// Storage.handleOnRename, while a Dropbox rename goes to the activity.
					if (adapter.getFiles().getSource() == 0) {
						int res = Storage.renameFile(file, result);
						FileOperation op = new FileOperation();
						op.files = adapter.getFiles();
						op.result = res;
						Storage.handleOnRename(getActivity(), op);
					} else if (adapter.getFiles().getSource() == 1) {
						FileOperation op = new FileOperation();
						op.files = adapter.getFiles();
						op.file = file;
						op.newName = result;
						op.dropbox = dropbox;
						op.task = FileOperation.TASK_RENAME_DROPBOX_FILE;
						FilesActivity activity = (FilesActivity) getActivity();
						activity.refresh(op);
					}
				}
			});
			input.show();
		}
	}

	/**
	 * A null list becomes an empty Files, so the list always gets an adapter; each call replaces
	 * the adapter, which drops the old editing mark unless an action mode is open.
	 */
	private void refresh(Files files) {
		if (files == null) {
			files = new Files();
		}
		adapter = new FilesListAdapter(getActivity(), files);
		if (mMode != null) {
			positionHolder pos = adapter.new positionHolder();
			pos.position = this.pos;
			adapter.setEditingItem(pos);
		}
		list.setAdapter(adapter);
	}

	/**
	 * Keeps the items of the full list whose name without extension contains name; the match is
	 * checked by Utils.containsString.
	 */
	public void search(String name) {
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		int count = this.files.filesCount();

		for (int i = 0; i < count; i++) {
			if (Utils.containsString(this.files.getFile(i).getNoExtName(),
					name, false)) {
				files.add(this.files.getFile(i));
			}
		}
		// The cloned path keeps the current folder depth, and only the item list is swapped, so
		// checkAccessibility and the long-press depth check still see the same path.
		Files fs = this.files.clonePath();
		fs.files = files;
		refresh(fs);
	}

	public void cancelSearch() {
		refresh(this.files);
	}

	/**
	 * Picks the source from the first path level: at the root, with no path, the tapped row itself
	 * decides, so row 0 means local storage and row 1 means Dropbox. It returns whether that
	 * source can be used, for writing when write is true.
	 */
	private boolean checkAccessibility(int position, boolean write) {
		boolean accessible = false;

		FileInfo level1;

		int count = adapter.getFiles().pathCount();
		if (count == 0) {
			level1 = new FileInfo();
			level1.setIndex(position);
		} else {
			level1 = this.adapter.getFiles().getPathLevel(0);
		}

		if (level1.getIndex() == 0) {
			adapter.getFiles().setSource(0);
			// Dropping the Dropbox object on the local source makes the next Dropbox access create
			// a fresh one.
			dropbox = null;
			accessible = Storage.checkMemoryState(getActivity(), write);
		} else if (level1.getIndex() == 1) {
			adapter.getFiles().setSource(1);
			if (Dropbox.checkNetwork(getActivity())) {
				if (dropbox == null) {
					dropbox = new Dropbox(getActivity());
				}
				// For any other index, accessible stays false and the source is left unchanged.
				if (Dropbox.getDropbox(getActivity(), dropbox))
					accessible = true;
			}
		}

		return accessible;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the action mode again after the activity is recreated, but only when the adapter
		// still shows the original list and not a search result; onCreateView has already built
		// the adapter by this point.
		if (isInActionMode && adapter.getFiles() == files) {
			mMode = getSherlockActivity().startActionMode(
					new AccountActionMode());
		}
	}

	/**
	 * ActionMode.Callback
	 */
	private final class AccountActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			String mProperties = Locale.getString(getActivity(),
					R.string.properties);
			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mRename = Locale.getString(getActivity(), R.string.rename);

			// Properties, delete and rename are always added; the copy item depends on the source,
			// with upload to Dropbox for local files and copy to SD card for Dropbox files.
			menu.add(mProperties)
					.setIcon(R.drawable.ic_action_info)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									onItemInfoClick();
									// Returning false leaves the click unconsumed, so
									// onActionItemClicked also gets it and closes the action mode.
									return false;
								}
							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (adapter.getFiles().getSource() == 0) {
				String mToDropbox = Locale.getString(getActivity(),
						R.string.copy_to_dropbox);

				menu.add(mToDropbox)
						.setIcon(R.drawable.ic_action_to_dropbox)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										onItemToDropboxClick();
										return false;
									}
								})
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (adapter.getFiles().getSource() == 1) {
				String mToSdcard = Locale.getString(getActivity(),
						R.string.copy_to_sdcard);
				menu.add(mToSdcard)
						.setIcon(R.drawable.ic_action_to_sdcard)
						.setOnMenuItemClickListener(
								new OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										onItemToSdcardClick();
										return false;
									}
								})
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			menu.add(mDelete)
					.setIcon(R.drawable.ic_action_delete)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									onItemDeleteClick();
									return false;
								}
							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(mRename)
					.setIcon(R.drawable.ic_action_edit)
					.setOnMenuItemClickListener(
							new OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									onItemRenameClick();
									return false;
								}
							}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every item click closes the action mode once its handler has run, so each command
			// acts on one file.
			mode.finish();
			isInActionMode = false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing mMode here makes the next refresh leave the row unmarked.
			isInActionMode = false;
			adapter.setEditingItem(null);
			mMode = null;
		}
	}
}
