/*
 * Builds the app's sliding navigation menu. It has a fixed save row that writes a database backup,
 * plus a list of entries whose set depends on the app mode. Clicking an entry either switches the
 * main activity's page (overview, accounts, persons) or starts another activity. The fragment
 * holds the active page and the unread message count, restores them from the saved bundle or from
 * stored settings, and the adapter reads both when drawing rows to place the active-page indicator
 * and the message badge.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.AboutActivity;
import ir.pritevel.hesabdarplus.app.FilesActivity;
import ir.pritevel.hesabdarplus.app.HelpActivity;
import ir.pritevel.hesabdarplus.app.MainActivity;
import ir.pritevel.hesabdarplus.app.MessagesActivity;
import ir.pritevel.hesabdarplus.app.ReportsActivity;
import ir.pritevel.hesabdarplus.app.SettingsActivity;
import ir.pritevel.hesabdarplus.widget.CounterIcon;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.MessageBox;

import java.io.File;

public class SlidingMenuListFragment extends ListFragment {

	/**
	 * Logical id of the page whose row shows the indicator. Only 0, 1 and 2 are matched in
	 * getView; for any other value the indicator keeps whatever visibility the inflated or
	 * recycled row already had.
	 */
	private int currentMainPage = 1;
	/**
	 * Unread message count shown as a badge on the messages row; zero hides the badge on every
	 * row.
	 */
	private int messageCounter;
	/**
	 * Stays null until initAdapter runs, which is why refresh checks it first.
	 */
	public SampleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View finalView = inflater.inflate(R.layout.sliding_menu, null);

		// save
		TextView rowSaveTitle = (TextView) finalView
				.findViewById(R.id.row_save_title);
		ImageView rowSaveIcon = (ImageView) finalView
				.findViewById(R.id.row_save_icon);
		rowSaveIcon.setImageResource(R.drawable.ic_action_save_light);

		rowSaveTitle.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		rowSaveTitle.setText(Locale.getString(getActivity(), R.string.save));
		LinearLayout rowSave = (LinearLayout) finalView
				.findViewById(R.id.row_save);
		// The save row lives in the inflated layout outside the list, so it needs its own listener
		// rather than going through onListItemClick.
		rowSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClick();
			}
		});

		return finalView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved bundle wins over settings, so a recreated fragment keeps its in-session page. A
		// fresh start falls back to the page last stored under LAST_STATISTICS_VIEW, defaulting to
		// 0.
		if (savedInstanceState != null) {
			currentMainPage = savedInstanceState.getInt("currentMainPage"); // restore
																			// previous
																			// active
																			// page
			messageCounter = savedInstanceState.getInt("MessageCounter");
		} else {
			currentMainPage = SettingHelper.getInt(getActivity()
					.getApplicationContext(),
					SettingHelper.LAST_STATISTICS_VIEW, 0);
			messageCounter = SettingHelper.getInt(getActivity(),
					SettingHelper.MESSAGE_COUNTER, 0);
		}
		// Runs after both fields are loaded, so the first getView pass already sees the right page
		// and counter.
		initAdapter();
	}

	public void initAdapter() {
		adapter = new SampleAdapter(getActivity());
		// Simple mode leaves out the overview item, so list index and the item's pos differ by one
		// there: index 0 holds pos 1. In the other mode they are equal, pos 0 to 8.
		if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.accounts), 1, R.drawable.ic_action_account));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.persons), 2, R.drawable.ic_action_persons));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.messages), 3, R.drawable.ic_action_comment));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.reports), 4, R.drawable.ic_action_report));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.files), 5, R.drawable.ic_action_folder_open));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.settings), 6, R.drawable.ic_action_settings));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.help), 7, R.drawable.ic_action_help));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.about), 8, R.drawable.ic_action_info));
		} else {
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.overview), 0, R.drawable.ic_action_eye_on));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.accounts), 1, R.drawable.ic_action_account));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.persons), 2, R.drawable.ic_action_persons));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.messages), 3, R.drawable.ic_action_comment));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.reports), 4, R.drawable.ic_action_report));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.files), 5, R.drawable.ic_action_folder_open));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.settings), 6, R.drawable.ic_action_settings));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.help), 7, R.drawable.ic_action_help));
			adapter.add(new SampleItem(Locale.getString(getActivity(),
					R.string.about), 8, R.drawable.ic_action_info));
		}
		setListAdapter(adapter);
	}

	/**
	 * Re-reads the counter from settings and redraws rows so the badge updates. Before initAdapter
	 * has run it does nothing.
	 */
	public void refresh() {
		if (adapter != null) {
			messageCounter = SettingHelper.getInt(getActivity(),
					SettingHelper.MESSAGE_COUNTER, 0);
			adapter.notifyDataSetChanged();
		}
	}

	private void saveBackup(String fileName) {
		// The cast assumes the host is MainActivity; any other host throws ClassCastException
		// here.
		MainActivity activity = (MainActivity) getActivity();
		activity.backupDatabase(fileName);
	}

	private void onSaveClick() {
		String inputTitle = Locale.getString(getActivity(), R.string.name);
		// Cancelling the name prompt does nothing, so no backup is written.
		final InputBox input = new InputBox(getActivity(),
				0, inputTitle, null, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {

					}
				});
		input.setOnTextSetListener(new InputBox.OnTextSetListener() {

			@Override
			public void onTextSet(final String result) {
				// The typed name gets the .hes extension in the backup directory; entering "march"
				// targets march.hes.
				File file = new File(Storage.getBackupDir(), result + "."
						+ "hes");
				// An existing file is only overwritten after the user answers Yes; any other
				// answer leaves it untouched.
				if (file.exists()) {
					// file already exists, would you like to overwrite?
					MessageBox msgBox = new MessageBox(
							getActivity(),
							R.drawable.ic_action_info,
							Locale.getString(getActivity(), R.string.file),
							Locale.getString(getActivity(),
									R.string.file_overwrite_in_sdcard),
							MessageBox.MessageBoxButtons.YesNo, false, null);
					msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {

						@Override
						public void onMessageBoxResult(MessageBox.DialogResult btn) {
							if (btn == MessageBox.DialogResult.Yes)
								saveBackup(result);
						}
					});
					msgBox.setCritical();
					msgBox.show();
				} else
					saveBackup(result);
			}
		});

		input.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated, or restored values fall
		// to the bundle's default of 0.
		outState.putInt("currentMainPage", currentMainPage);
		outState.putInt("MessageCounter", messageCounter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// in mode 200 the overview item is not listed, so shift position by 1
		if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
			position += 1;

		// Position is now the item's logical pos in both modes. For example, in simple mode the
		// third row (index 2, messages) becomes 3 and opens MessagesActivity.
		switch (position) {
		case 0: // When Overview item clicked
			// Pages 0 to 2 are shown inside MainActivity, so they act only when that is the host.
			// Each one switches the page, redraws the indicator, and stores the choice so the next
			// fresh start reopens it.
			if (getActivity() != null
					&& getActivity() instanceof MainActivity) {
				((MainActivity) getActivity())
						.refresh(0);
				currentMainPage = 0;
				adapter.notifyDataSetChanged();
				SettingHelper
						.putInt(getActivity(),
								SettingHelper.LAST_STATISTICS_VIEW, 0);
			}
			break;
		case 1: // accounts page
			if (getActivity() != null
					&& getActivity() instanceof MainActivity) {
				((MainActivity) getActivity())
						.refresh(1);
				currentMainPage = 1;
				adapter.notifyDataSetChanged();
				SettingHelper
						.putInt(getActivity(),
								SettingHelper.LAST_STATISTICS_VIEW, 1);
			}
			break;
		case 2: // persons page
			if (getActivity() != null
					&& getActivity() instanceof MainActivity) {
				((MainActivity) getActivity())
						.refresh(2);
				currentMainPage = 2;
				adapter.notifyDataSetChanged();
				SettingHelper
						.putInt(getActivity(),
								SettingHelper.LAST_STATISTICS_VIEW, 2);
			}
			break;
		// Entries 3 to 8 open separate activities and leave currentMainPage unchanged, so the
		// indicator stays on the last main page.
		case 3:
			Intent messages = new Intent(getActivity(),
					MessagesActivity.class);
			startActivity(messages);
			break;
		case 4:
			Intent reports = new Intent(getActivity(), ReportsActivity.class);
			startActivity(reports);
			break;
		case 5:
			Intent files = new Intent(getActivity(), FilesActivity.class);
			startActivity(files);
			break;
		case 6: // settings
			Intent settings = new Intent(getActivity(), SettingsActivity.class);
			startActivity(settings);
			break;
		case 7:
			Intent help = new Intent(getActivity(), HelpActivity.class);
			startActivity(help);
			break;
		case 8:
			Intent about = new Intent(getActivity(), AboutActivity.class);
			startActivity(about);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the menu items and draws each row itself, which is why the super constructor gets 0 as
	 * its layout resource.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		private static final int TYPE_TITLE = 0;
		private static final int TYPE_MENU = 1;

		public SampleAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as-is, so every visible property set below must be set on
			// each call or stale state from another item shows through.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.sliding_menu_item, null);
			}

			View indicator = convertView.findViewById(R.id.row_indicator);

			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			ImageView notificationIcon = (ImageView) convertView
					.findViewById(R.id.row_notification);
			icon.setImageResource(getItem(position).iconRes);

			// set title
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);

			title.setTypeface(Typefaces.get(getContext(), "BYekan"));
			title.setText(getItem(position).tag);

			// The indicator compares the item's pos, not its list position, so the same page
			// lights up in both modes despite the index shift.
			if (currentMainPage == 0) {
				if (getItem(position).pos == 0)
					indicator.setVisibility(View.VISIBLE);
				else
					indicator.setVisibility(View.INVISIBLE);
			} else if (currentMainPage == 1) {
				if (getItem(position).pos == 1)
					indicator.setVisibility(View.VISIBLE);
				else
					indicator.setVisibility(View.INVISIBLE);
			} else if (currentMainPage == 2) {
				if (getItem(position).pos == 2)
					indicator.setVisibility(View.VISIBLE);
				else
					indicator.setVisibility(View.INVISIBLE);
			}

			// The group separator is hidden on every row.
			convertView.findViewById(R.id.group_separator).setVisibility(
					View.GONE);
			// The badge shows only on the item with pos 3 (messages) and only while the counter is
			// non-zero; every other row explicitly hides it because rows are recycled.
			if (messageCounter == 0) {
				notificationIcon.setVisibility(View.GONE);
			} else {
				// show the unread counter on the messages item
				if (getItem(position).pos == 3) {
					Drawable d = CounterIcon
							.getCounterIcon(getActivity(), messageCounter, 0);
					notificationIcon.setImageDrawable(d);
					notificationIcon.setVisibility(View.VISIBLE);
				} else {
					notificationIcon.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * Every row stays clickable because isEnabled returns true for each position.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * List positions 0 and 3 report TYPE_TITLE and all others TYPE_MENU. getView inflates the
		 * same layout for both, so the type only decides which pool recycled views are drawn from.
		 */
		@Override
		public int getItemViewType(int position) {
			return (position == 0 || position == 3) ? TYPE_TITLE : TYPE_MENU;
		}
	}

	/**
	 * One menu entry. tag is the shown text, pos is the logical id used for click routing, the
	 * indicator and the badge, and iconRes is the drawable. The constructor takes pos before
	 * iconRes.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;
		public int pos;

		public SampleItem(String tag, int position, int iconRes) {
			this.tag = tag;
			this.pos = position;
			this.iconRes = iconRes;
		}
	}

}
