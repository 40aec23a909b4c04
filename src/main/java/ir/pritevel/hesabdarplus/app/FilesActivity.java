/*
 * Lists files from the SD card or from Dropbox and runs file operations on them (load, upload,
 * download, delete, rename, existence check, copy, restore) through a retained TaskFragment. A
 * request starts in refresh, which hands a FileOperation to dataGetter. onDoingTask then
 * dispatches on op.task and writes its outcome back into that same object. onPostExecute reads the
 * object and either shows a new FilesFragment via showFiles and switchContent, or shows a toast or
 * message box. The fields level and newOne decide how switchContent treats the back stack, and
 * searchText carries the search query across recreation.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.FileOperation;
import ir.pritevel.hesabdarplus.content.Files;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.storage.Dropbox;
import ir.pritevel.hesabdarplus.storage.ProgressUpdateListener;
import ir.pritevel.hesabdarplus.view.FilesFragment;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.MessageBoxButtons;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;
import ir.pritevel.hesabdarplus.widget.TaskFragment;
import ir.pritevel.hesabdarplus.widget.ToastBox;

import java.io.File;

public class FilesActivity extends BaseActivity implements TaskFragment.TaskCallbacks {

	/**
	 * Lets onTaskInitialization start the first load only on a fresh start; after recreation the
	 * restored fragments already hold the listing.
	 */
	private boolean isSavedInstanceStateNull = true;
	private int inAnim = R.anim.fade_in;
	private int outAnim = R.anim.fade_out;
	/**
	 * Path depth of the shown Files, taken from pathCount. switchContent adds a back stack entry
	 * only when it is above 0, so the root listing is never pushed.
	 */
	private int level;
	/**
	 * Kept under the tag "Task" so onCreate finds the same instance after recreation instead of
	 * adding a second one.
	 */
	TaskFragment dataGetter;
	/**
	 * When false, switchContent pops the current back stack entry before replacing the content.
	 * Delete and rename results therefore replace the listing in place instead of stacking a
	 * duplicate.
	 */
	private boolean newOne;
	/**
	 * Held so each new toast can cancel the one still showing.
	 */
	private ToastBox mToast;
	/**
	 * Current search query; it is saved in the bundle and used by onCreateOptionsMenu to re-expand
	 * the search view.
	 */
	String searchText;
	/**
	 * True only while onCreateOptionsMenu puts a restored query back. The next query change then
	 * clears the flag instead of assigning searchText.
	 */
	boolean isSearchRetained = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the three values written in onSaveInstanceState.
		if (savedInstanceState != null) {
			isSavedInstanceStateNull = false;
			level = savedInstanceState.getInt("Level");
			newOne = savedInstanceState.getBoolean("NewOne");
			searchText = savedInstanceState.getString("SearchText");
		} else {
			isSavedInstanceStateNull = true;
			level = 0;
			// On a fresh start, level 0 and newOne true make the first listing replace the content
			// without popping or pushing a back stack entry.
			newOne = true;
		}

		// Task Fragment
		FragmentManager fm = getSupportFragmentManager();
		// Finding the fragment by tag lets a task started before a configuration change keep
		// reporting to this new activity.
		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");

		// Initializing Data
		if (dataGetter == null) {
			dataGetter = new TaskFragment();
			dataGetter.setCancelable(true);
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		getSupportActionBar().setIcon(
				getResources().getDrawable(R.drawable.ic_action_folder_open));
		setTypefaceForActionBar(Typefaces.get(getApplicationContext(),
				"BYekan"));
		setTitle();
	}

	private void setTitle() {
		String mainTitle = Locale.getString(this, R.string.files);
		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = mainTitle;
		setTitle(mTitle);
	}

	/**
	 * newOne is copied before starting so switchContent can act on it when the result arrives.
	 * onDoingTask expects the context as obj[0] and the operation as obj[1].
	 */
	public void refresh(FileOperation op) {
		newOne = op.newOne;
		dataGetter.start(getApplicationContext(), op);
	}

	/**
	 * The Files object travels as a serializable argument under "Files" to the fragment that
	 * switchContent installs with the tag "CurrentFragment".
	 */
	private void showFiles(Files files) {
		FilesFragment fragment = new FilesFragment();
		Bundle args = new Bundle();
		args.putSerializable("Files", files);
		fragment.setArguments(args);
		switchContent(fragment);
	}

	/**
	 * Filters within the fragment tagged "CurrentFragment"; does nothing when no such fragment is
	 * attached.
	 */
	private void search(String name) {

		FilesFragment filesFragment = (FilesFragment) getSupportFragmentManager()
				.findFragmentByTag("CurrentFragment");
		if (filesFragment != null) {
			filesFragment.search(name);
		}
		Log.i("Arman Tehrani", "Search");
	}

	/**
	 * Asks the fragment tagged "CurrentFragment" to drop its search; does nothing when no such
	 * fragment is attached.
	 */
	private void cancelSearch() {

		FilesFragment filesFragment = (FilesFragment) getSupportFragmentManager()
				.findFragmentByTag("CurrentFragment");
		if (filesFragment != null) {
			filesFragment.cancelSearch();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search is offered only when the current listing's pathCount is exactly 2. With pathCount
		// 3, or when the fragment or its adapter is missing and the lookup throws, no search item
		// is added.
		FilesFragment fragment = (FilesFragment) getSupportFragmentManager()
				.findFragmentByTag("CurrentFragment");
		boolean searchVisible;
		try {
			if (fragment.adapter.getFiles().pathCount() == 2) {
				searchVisible = true;
			} else {
				searchVisible = false;
			}
		} catch (Exception ex) {
			searchVisible = false;
		}

		if (searchVisible) {
			String mSearch = Locale.getString(this, R.string.search);
			SearchView searchView = new SearchView(getSupportActionBar()
					.getThemedContext());
			searchView.setQueryHint(mSearch);
			searchView.setOnSearchClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});
			searchView
					.setOnCloseListener(new SearchView.OnCloseListener() {

						@Override
						public boolean onClose() {
							return false;
						}
					});
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}

						@Override
						public boolean onQueryTextChange(String newText) {

							// A restored query reaches here through setQuery below; that first
							// event only clears the flag, and every later keystroke updates
							// searchText.
							if (!isSearchRetained) {
								searchText = newText;
							} else {
								isSearchRetained = false;
							}

							// Filtering runs for restored and typed text alike.
							search(newText);
							return true;
						}
					});
			MenuItem searchMenu = menu.add(mSearch);
			searchMenu.setIcon(R.drawable.ic_action_search);
			searchMenu
					.setActionView(searchView)
					.setOnActionExpandListener(
							new MenuItem.OnActionExpandListener() {
								@Override
								public boolean onMenuItemActionExpand(
										MenuItem item) {
									return true;
								}

								@Override
								public boolean onMenuItemActionCollapse(
										MenuItem item) {
									// Collapsing clears the query and the flag, so a later
									// recreation does not reopen the search.
									searchText = null;
									isSearchRetained = false;
									cancelSearch();
									return true;
								}
							})
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			// The flag is set before setQuery so the change event it triggers is recognised as the
			// restore.
			if (searchText != null) {
				isSearchRetained = true;
				searchMenu.expandActionView();
				searchView.setQuery(searchText, false);
			}

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up goes back one directory level. At the root, where nothing is stacked, it closes the
		// activity.
		case android.R.id.home:
			FragmentManager fm = this.getSupportFragmentManager();
			int count = fm.getBackStackEntryCount();
			if (count == 0) {
				finish();
			} else {
				fm.popBackStack();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("SearchText", searchText);
		outState.putInt("Level", level);
		outState.putBoolean("NewOne", newOne);
	}

	@Override
	public void switchContent(Fragment fragment) {
		// Pops the previous listing first when the result should replace it rather than add a
		// level.
		if (!newOne) {
			getSupportFragmentManager().popBackStack();
		}
		FragmentTransaction tr = getSupportFragmentManager()
				.beginTransaction();
		// Pushes a back stack entry only when the new listing is below the root, so Up and Back
		// return to the parent directory.
		if (level > 0) {
			tr.addToBackStack("Directory");
		}
		tr.setCustomAnimations(inAnim, outAnim);
		tr.replace(R.id.content_frame, fragment, "CurrentFragment");
		tr.commit();
	}

	private void showError(int titleRes, int contentRes) {
		MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
				Locale.getString(this, titleRes), Locale.getString(this,
						contentRes), MessageBoxButtons.OK, true,
				new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
					}
				});
		msg.show();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public Object onDoingTask(Object... obj) {
		// The argument order must match what refresh passes to dataGetter.start.
		Context context = (Context) obj[0];
		FileOperation op = (FileOperation) obj[1];

		// op.task chooses the work, and the outcome is written into op's fields. Any code without
		// a branch makes the method return null, which onPostExecute reports as an unknown
		// request.
		if (op.task == FileOperation.TASK_GET_FILES) { // Loading items
			if (op.files.getSource() == 0) { // SD
												// card
				op.files = Storage.getItems(context, op.files);
			} else if (op.files.getSource() == 1) { // Dropbox
				op.files = Storage.getItems(context, op.files, op.dropbox);
			}
		} else if (op.task == FileOperation.TASK_UPLOAD_DROPBOX_FILE) { // Uploading
			// When checkExist is set, the existence check runs first. The upload goes ahead only
			// if the check is off or fileExist returned 1. Otherwise checkExist stays true, so
			// onPostExecute asks about overwriting when the result is 0 or reports an error when
			// it is -1.
			if (op.checkExist) {
				op.result = op.dropbox.fileExist(op.secondFile);
			}
			if (!op.checkExist || op.result == 1) {
				// Clearing checkExist makes onPostExecute read op.result as the upload outcome.
				op.checkExist = false;
				ProgressUpdateListener lis = new ProgressUpdateListener() {

					@Override
					public void onProgressUpdated(long current, long total) {
						// Rounds to the nearest whole percent. For example, 2 of 3 bytes gives
						// 66.67 + 0.5, truncated to 67, and 1 of 3 gives 33.83, truncated to 33.
						int percent = (int) ((100D * current / total) + 0.5D);
						dataGetter.publishProgress(percent);
					}
				};
				op.result = op.dropbox.uploadFile(op.file, null, lis);
			}
		} else if (op.task == FileOperation.TASK_DOWNLOAD_DROPBOX_FILE) { // Downloading
			ProgressUpdateListener lis = new ProgressUpdateListener() {

				@Override
				public void onProgressUpdated(long current, long total) {
					int percent = (int) ((100D * current / total) + 0.5D);
					dataGetter.publishProgress(percent);
				}
			};
			// op.file is replaced by what downloadFile returns; onPostExecute treats null as a
			// failed download.
			op.file = op.dropbox.downloadFile(op.file, op.cache, lis);
		} else if (op.task == FileOperation.TASK_DELETE_DROPBOX_FILE) { // Deleting
			op.result = op.dropbox.deleteFile(op.file);
			// After a successful delete the Dropbox folder is listed again so the refreshed view
			// can be shown.
			if (op.result == 1) {
				op.files = Storage.getItems(context, op.files, op.dropbox);
			}
		} else if (op.task == FileOperation.TASK_RENAME_DROPBOX_FILE) { // Renaming
			op.result = op.dropbox.renameFile(op.file, op.newName);
			if (op.result == 1) {
				op.files = Storage.getItems(context, op.files, op.dropbox);
			}
		} else if (op.task == FileOperation.TASK_CHECK_DROPBOX_FILE) { // Checking existence
			op.result = op.dropbox.fileExist(op.file);
		} else if (op.task == FileOperation.TASK_COPY_SDCARD_TO_SDCARD) { // Copying
			ProgressUpdateListener lis = new ProgressUpdateListener() {

				@Override
				public void onProgressUpdated(long current, long total) {
					int percent = (int) ((100D * current / total) + 0.5D);
					dataGetter.publishProgress(percent);
				}
			};
			op.result = Storage.copyFile(op.file, op.secondFile, lis);
		} else if (op.task == FileOperation.TASK_RESTORE_DATABASE) { // Restoring
			Database dbHelper = Database.getInstance(context);
			op.result = dbHelper.importDb(new File(op.file.getPath()));
		} else if (op.task == FileOperation.TASK_BACKUP_THEN_RESTORE_DATABASE) { // Backing up, then restoring
			// A failed backup sets -100 without importing anything. The value lies outside the
			// codes importDb yields and maps to the backup error message.
			boolean backupDone = Storage.backupDataBase(null);
			if (backupDone) {
				Database dbHelper = Database.getInstance(context);
				op.result = dbHelper.importDb(new File(op.file.getPath()));
			} else {
				op.result = -100;
			}
		} else {
			op = null;
		}

		return op;
	}

	@Override
	public void onProgressUpdate(int percent) {
	}

	@Override
	public void onCancelled() {
		// Cancelling the task also asks the current fragment's Dropbox object to stop its
		// operations, if a fragment and that object exist.
		if (dataGetter != null) {
			FilesFragment filesFragment = (FilesFragment) getSupportFragmentManager()
					.findFragmentByTag("CurrentFragment");
			if (filesFragment != null) {
				Dropbox db = filesFragment.getDropbox();
				if (db != null) {
					db.cancelOperations();
				}
			}
		}
	}

	@Override
	public void onPostExecute(Object result) {
		// Also catches the null returned for unhandled task codes.
		if (!(result instanceof FileOperation)) {
			showError(R.string.application_name, R.string.unknown_request);
		} else {
			final FileOperation op = (FileOperation) result;
			int task = op.task;
			switch (task) {
			case FileOperation.TASK_GET_FILES: // Loading items
				// A null files array after loading means the source could not be read; a source
				// other than 0 or 1 shows nothing.
				if (op.files.getSource() == 0) {
					if (op.files.files == null) {
						showError(R.string.sd_card, R.string.get_files_error);
						break;
					}
				} else if (op.files.getSource() == 1) {
					if (op.files.files == null) {
						showError(R.string.dropbox,
								R.string.dropbox_connection_error);
						break;
					}
				} else {
					break;
				}
				Files files = op.files;
				// level is updated before showFiles so switchContent uses the new depth when
				// deciding about the back stack.
				level = files.pathCount();
				showFiles(files);
				break;
			case FileOperation.TASK_UPLOAD_DROPBOX_FILE: // Uploading
				if (op.checkExist) {
					if (op.result == 0) {
						MessageBox msgBox = new MessageBox(
								this,
								R.drawable.ic_action_info,
								Locale.getString(this, R.string.dropbox),
								Locale.getString(this,
										R.string.file_overwrite_in_dropbox),
								MessageBoxButtons.YesNo, false,
								null);
						msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {

							@Override
							public void onMessageBoxResult(DialogResult result) {
								// On Yes, checkExist is cleared and the same operation is run
								// again, so the second pass uploads without checking.
								if (result == DialogResult.Yes) {
									FileOperation fo = op;
									op.checkExist = false;
									refresh(fo);
								}
							}
						});
						msgBox.setCritical();
						msgBox.show();
					} else if (op.result == -1) {
						showError(R.string.receive_data,
								R.string.get_data_error);
					}
				} else {
					if (op.result == 1) {
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = new ToastBox(this, Locale.getString(this,
								R.string.file_sent), 0);
						mToast.show();
					} else {
						// -3 gets its own file-size message; every other failure gets the generic
						// send error.
						if (op.result == -3) {
							MessageBox msg = new MessageBox(
									this,
									R.drawable.ic_action_info,
									Locale.getString(this, R.string.dropbox),
									Locale.getString(this,
											R.string.dropbox_file_size_error),
									MessageBoxButtons.OK, true,
									new OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface arg0) {
										}
									});
							msg.show();
						} else {
							showError(R.string.send_file,
									R.string.send_file_error);
						}
					}
				}
				break;
			case FileOperation.TASK_DOWNLOAD_DROPBOX_FILE: // Downloading
				FileInfo file = op.file;
				if (file == null) {
					showError(R.string.receive_file, R.string.get_file_error);
				} else {
					// A cached download is handed straight to Storage.handleFile; otherwise the
					// user is only told the file was saved.
					if (op.cache) {
						Storage.handleFile(this, file);
					} else {
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = new ToastBox(this, Locale.getString(this,
								R.string.file_saved), 0);
						mToast.show();
					}
				}
				break;
			case FileOperation.TASK_DELETE_DROPBOX_FILE: // Deleting
				if (op.result == 1) { // Successful
					// newOne false makes the refreshed listing replace the current back stack
					// entry instead of adding a level.
					newOne = false;
					level = op.files.pathCount();
					showFiles(op.files);
				} else { // Failed
					showError(R.string.error, R.string.delete_error);
				}
				break;
			case FileOperation.TASK_RENAME_DROPBOX_FILE: // Renaming
				if (op.result == 1) { // Successful
					newOne = false;
					level = op.files.pathCount();
					showFiles(op.files);
				} else if (op.result == 0) { // Exist
					MessageBox msg = new MessageBox(this,
							R.drawable.ic_action_info,
							Locale.getString(this, R.string.rename),
							Locale.getString(this, R.string.file_exist),
							MessageBoxButtons.OK, true,
							new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				} else { // Error
					showError(R.string.error, R.string.rename_error);
				}
				break;
			case FileOperation.TASK_COPY_SDCARD_TO_SDCARD: // Copying
				if (op.result == 1) {
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = new ToastBox(this, Locale.getString(this,
							R.string.file_saved), 0);
					mToast.show();
				} else if (op.result == -1) {
					showError(R.string.error, R.string.copy_error);
				}
				break;
			case FileOperation.TASK_RESTORE_DATABASE: // Restoring
			case FileOperation.TASK_BACKUP_THEN_RESTORE_DATABASE: // Backing up, then restoring
				int res = op.result;
				// Both 1 and 2 count as a successful restore. Each of 0, -1, -2, -3 and -100 maps
				// to its own message, and any other value shows nothing.
				if (res == 1 || res == 2) {
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = new ToastBox(this, Locale.getString(this,
							R.string.data_restored), 0);
					mToast.show();
				}
				if (res == 0) {
					MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
							Locale.getString(this, R.string.error),
							Locale.getString(this, R.string.unsupported_file),
							MessageBoxButtons.OK, true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				} else if (res == -1) {
					MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
							Locale.getString(this, R.string.error),
							Locale.getString(this, R.string.restore_error),
							MessageBoxButtons.OK, true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				} else if (res == -2) {
					MessageBox msg = new MessageBox(
							this,
							R.drawable.ic_cancel,
							Locale.getString(this, R.string.error),
							Locale.getString(this,
									R.string.not_supported_file_by_this_hesabdar),
							MessageBoxButtons.OK, true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				} else if (res == -3) {
					MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
							Locale.getString(this, R.string.error),
							Locale.getString(this, R.string.upgrading_error),
							MessageBoxButtons.OK, true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				} else if (res == -100) {
					MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
							Locale.getString(this, R.string.error),
							Locale.getString(this, R.string.backup_error),
							MessageBoxButtons.OK, true, new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
					msg.show();
				}
				break;
			}
		}
	}

	@Override
	public void onTaskInitialization() {
		// Only a fresh start issues the first request; a recreated activity keeps the fragments
		// that were restored.
		if (isSavedInstanceStateNull) {
			refresh(new FileOperation());
		}
	}
}
