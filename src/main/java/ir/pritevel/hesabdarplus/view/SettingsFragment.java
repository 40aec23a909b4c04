/*
 * Shows the app's settings as a list and handles a tap on each row by its position: it opens the
 * accounts, persons or categories screens, or runs a dialog flow for the password, money unit,
 * auto backup, cheque reminder, cache, Dropbox link and deleting all data. refresh() builds a new
 * Settings and adapter each time, so any value a handler saves through SettingHelper shows once
 * refresh runs. The dropbox field is shared by the two Dropbox handlers and onResume, which calls
 * authSuccessful on it and reloads the list when the user comes back. File work is built as a
 * FileOperation and passed to the host SettingsActivity, so the fragment only works inside that
 * activity.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import ir.pritevel.hesabdarplus.AlarmController;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Time;
import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.CategoriesActivity;
import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.app.SettingsActivity;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.FileOperation;
import ir.pritevel.hesabdarplus.content.Setting;
import ir.pritevel.hesabdarplus.content.Settings;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.internal.view.SettingsListAdapter;
import ir.pritevel.hesabdarplus.storage.Dropbox;
import ir.pritevel.hesabdarplus.storage.XmlOperation;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.InputBox.OnTextSetListener;
import ir.pritevel.hesabdarplus.widget.ListDialog;
import ir.pritevel.hesabdarplus.widget.ListDialog.OnListDialogItemClickListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.MessageBoxButtons;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;
import ir.pritevel.hesabdarplus.widget.NumberPicker;
import ir.pritevel.hesabdarplus.widget.NumberPicker.OnNumberSetListener;
import ir.pritevel.hesabdarplus.widget.TimePicker;
import ir.pritevel.hesabdarplus.widget.ToastBox;
import ir.pritevel.hesabdarplus.widget.WarningBox;

public class SettingsFragment extends SherlockFragment {
	private SettingsListAdapter adapter;
	private Password password;
	private Dropbox dropbox;
	private Settings settings;
	private ListView list;
	private ToastBox mToast;
	private View finalView;

	public static boolean isSettingsShouldBeUpdated = false;
	
	/**
	 * Keeps this instance across configuration changes, so fields such as dropbox and password
	 * live on when the activity is recreated.
	 */
	public SettingsFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// dropbox stays null until onSaveToDropbox or onDropboxClick runs, so a normal resume does
		// nothing extra here.
		if (dropbox != null) {
			dropbox.authSuccessful();
			refresh();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params from container are not applied; the
		// layout only needs to contain a ListView with id list.
		finalView = inflater.inflate(R.layout.files_fragment, null);

		list = (ListView)finalView.findViewById(R.id.list);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onSettingsItemClick(position);
			}
		});

		// refresh uses list, so it can only run after list is assigned above; onResume relies on
		// this having already happened.
		refresh();
		return finalView;
	}

	/**
	 * Positions must match the row order that SettingsListAdapter gives, so position 3 is the
	 * password row and 9 the delete-data row; any other position is ignored.
	 */
	private void onSettingsItemClick(int position) {
		switch(position) {
			case 0: {
				Intent accounts = new Intent(getActivity(), AccountsActivity.class);
				// Each of the three list screens gets NoAction set to true; what it changes is
				// decided by those activities.
				accounts.putExtra("NoAction", true);
				startActivity(accounts);
				break;
			}
			case 1: {
				Intent persons = new Intent(getActivity(), PersonsActivity.class);
				persons.putExtra("NoAction", true);
				startActivity(persons);
				break;
			}
			case 2: {
				Intent cats = new Intent(getActivity(), CategoriesActivity.class);
		        cats.putExtra("NoAction", true);
				startActivity(cats);
				break;
			}
			case 3: { onPasswordClick(); break; }
			case 4: { onMoneyUnitClick(); break; }
			case 5: { onAutoBackupClick(); break; }
			case 6: { onCheckAlarmClick(); break; }
			case 7: { onEmptyCacheClick(); break; }
			case 8: { onDropboxClick(); break; }
			case 9: { showPopup(); break; }
		}
	}

	/**
	 * Rereads all settings and replaces the adapter, which is how toggled values and the Dropbox
	 * or alarm state show on screen.
	 */
	public void refresh() {
		settings = new Settings(getActivity());
		adapter = new SettingsListAdapter(getActivity(), settings);
		list.setAdapter(adapter);
	}
	
	private void onMoneyUnitClick() {
		// Price.theUnit is 1-based and the dialog is 0-based, so unit 2 preselects row 1, and
		// picking row 0 saves unit 1.
		int selectedItem = Price.theUnit - 1;
		
		String listTitle = Locale.getString(getActivity(), R.string.money_unit);
		String[] items = Locale.getStringArray(getActivity(), R.array.money_units);
		
		ListDialog lst = new ListDialog(getActivity(), listTitle, items, true, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) { }
		});
		lst.setOnListDialogItemClickListener(new OnListDialogItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Saves to preferences and the static field both, so prices in this process use
				// the new unit without a reload.
				SettingHelper.putInt(getActivity(), SettingHelper.UNIT, position + 1);
				Price.theUnit = position + 1;
			}
		});
		lst.setSelectedItem(selectedItem);
		lst.show();
	}

	private void onPasswordClick() {
		// With no password set this goes straight to step 0; otherwise a menu maps disable to step
		// 1, change to step 2 and the third row to a Dropbox upload.
		boolean isSet = SettingHelper.getBoolean(getActivity(), SettingHelper.PASS_ON, false);
		
		if (isSet) {
			String title = Locale.getString(getActivity(), R.string.password);
			String[] items = {
					Locale.getString(getActivity(), R.string.disable),
					Locale.getString(getActivity(), R.string.change_pass),
					Locale.getString(getActivity(), R.string.save_to_dropbox) };
			
			ListDialog lst = new ListDialog(getActivity(), title, items, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { }
			});

			lst.setOnListDialogItemClickListener(new OnListDialogItemClickListener() {
				@Override
				public void onItemClick(int dialogItem) {
					if (dialogItem == 0) {
						// A new Password is made for each choice and kept in the field, with this
						// fragment passed in so it can call back.
						password = new Password(getActivity(), SettingsFragment.this);
						password.start(1);
					}
					if (dialogItem == 1) {
						password = new Password(getActivity(), SettingsFragment.this);
						password.start(2);
					}
					if (dialogItem == 2) {
						onSaveToDropbox();
					}
				}
			});
			lst.show();
		}
		else {
			password = new Password(getActivity(), this);
			password.start(0);
		}
	}

	private void onAutoBackupClick() {
		boolean isSet = SettingHelper.getBoolean(getActivity(), SettingHelper.AUTO_BACKUP, false);
		
		// Turning backup off is always allowed; turning it on needs checkMemoryState to return
		// true, or nothing is saved and the list stays as it was.
		if ((isSet) || (Storage.checkMemoryState(getActivity(), true))) {
			SettingHelper.putBoolean(getActivity(), SettingHelper.AUTO_BACKUP, !isSet);
			refresh();
		}
	}
	
	private void onSaveToDropbox() {
		// step is always 0 here, so a new Dropbox is always created. It is kept in the field, so
		// onResume finishes a sign-in that it starts.
		int step = 0;
	
		// With no network the method stops before any Dropbox object is made.
		if (Dropbox.checkNetwork(getActivity()) == false) return;

		if (step == 0) dropbox = new Dropbox(getActivity());
		
		// The upload only runs when getDropbox returns true; otherwise onResume picks up the new
		// dropbox later.
		if (Dropbox.getDropbox(getActivity(), dropbox) == true) {
            // The stored password, or an empty string if none was saved, is written as a single
            // setting into an XML file named from settings.
            String savedPass = SettingHelper.getString(getActivity(), SettingHelper.PASS, "");
            
            Setting setting = new Setting();
            setting.name = SettingHelper.PASS;
            setting.value = savedPass;
            
            XmlOperation xo = new XmlOperation();
            xo.setSetting(setting);
            FileInfo file = xo.getFile(getActivity(), "settings");
            
            FileInfo destFile = new FileInfo();
            destFile.setName(file.getName());
            // For a local file named N, the upload target is /settings/N in Dropbox.
            destFile.setPath("/settings/" + file.getName());
            
            // Copy the Settings file to dropbox
			SettingsActivity activity = (SettingsActivity)getActivity();
			FileOperation op = new FileOperation();
			op.file = file;
			op.secondFile = destFile;
			op.dropbox = dropbox;
			op.task = FileOperation.TASK_UPLOAD_DROPBOX_FILE;
			op.checkExist = false;
			activity.refresh(op);
		}
	}
	
	private void onDropboxClick() {
		if (Dropbox.checkNetwork(getActivity()) == false) return;
		
		// Reuses the Dropbox made by an earlier call, so a later onResume works on the same
		// object.
		if (dropbox == null) dropbox = new Dropbox(getActivity());
		
		// A linked account gets a Yes/No log-out prompt, and Yes logs out and reloads the list; an
		// unlinked one starts getDropbox.
		if (dropbox.isLinked() == true) {
			MessageBox msgBox = new MessageBox(getActivity(),
		        	R.drawable.ic_action_info,
		        	Locale.getString(getActivity(), R.string.dropbox),
		        	Locale.getString(getActivity(), R.string.dropbox_logout),
		        	MessageBoxButtons.YesNo, false, null);
		
			msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
				public void onMessageBoxResult(DialogResult result) {
					if (result == DialogResult.Yes) {
						dropbox.logOut();
						refresh();
					}
				}
			});
			msgBox.setCritical();
			msgBox.show();
		}
		else {
			if (Dropbox.getDropbox(getActivity(), dropbox) == false) return;
		}
	}
	
	// Empty the external cache directory
	private void onEmptyCacheClick() {
		// The fragment only sets up a TASK_GET_SIZE operation on the external cache dir; what
		// happens after the size is known is up to SettingsActivity.
		SettingsActivity activity = (SettingsActivity)getActivity();
		FileOperation op = new FileOperation();
		
		op.realFile = Storage.getExternalCacheDir(getActivity());
		op.task = FileOperation.TASK_GET_SIZE;
		
		activity.refresh(op);
	}

	private void onCheckAlarmClick() {
		// Alarm id 100 decides which flow runs: when active, a menu to disable or set the day or
		// time; when not, a prompt to turn it on.
		boolean isSet = AlarmController.isAlarmActive(getActivity(), 100);
		
		if (isSet) {
			String title = Locale.getString(getActivity(), R.string.check_reminder);
			
			String[] items = {
					Locale.getString(getActivity(), R.string.disable),
					Locale.getString(getActivity(), R.string.set_date),
					Locale.getString(getActivity(), R.string.set_time) };
			
			ListDialog lst = new ListDialog(getActivity(), title, items, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { }
			});

			lst.setOnListDialogItemClickListener(new OnListDialogItemClickListener() {
				@Override
				public void onItemClick(int dialogItem) {
					if (dialogItem == 0) {
						// Disable alarm and refresh
						AlarmController.disableChequeAlarm(getActivity().getApplicationContext());
						refresh();
					}
					else if (dialogItem == 1) {
						// Get the check day
						int checkDay = SettingHelper.getInt(getActivity(), SettingHelper.CHECK_ALARM_DAY, -1);

						// Set the Check Day
						NumberPicker numberPicker = new NumberPicker(getActivity(), checkDay, true, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { }
						});

						numberPicker.setOnNumberSetListener(new OnNumberSetListener() {
							@Override
							public void onNumberSet(int result) {
								SettingHelper.putInt(getActivity(), SettingHelper.CHECK_ALARM_DAY, result);
							}
						});
						String[] pickerPostfixes = {
								Locale.getString(getActivity(), R.string.previous_day),
								Locale.getString(getActivity(), R.string.same_day),
								Locale.getString(getActivity(), R.string.next_day) };
						numberPicker.setPostfixText(pickerPostfixes);
						numberPicker.show();
					}
					else if (dialogItem == 2) {
						// Update Cheque Time
						Time time = AlarmController.getChequeAlarmTime(getActivity());

						TimePicker timePicker = new TimePicker(getActivity(), time, true, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { }
						});

						timePicker.setOnTimeSetListener(new TimePicker.OnTimeSetListener() {
							@Override
							public void onTimeSet(Time result) {
								// Saving a new time goes through setChequeAlarmTime, the same call
								// the enable prompt below uses.
								AlarmController.setChequeAlarmTime(getActivity(), result);
							}
						});
						timePicker.show();
					}
				}
			});
			lst.show();
		}
		else {
	    	MessageBox msgBox = new MessageBox(getActivity(),
	        	R.drawable.ic_action_info,
	        	Locale.getString(getActivity(), R.string.check_reminder),
	        	Locale.getString(getActivity(), R.string.enable_check_alarm),
	        	MessageBoxButtons.YesNo, true, new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) { }
				});
	    	msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
				@Override
				public void onMessageBoxResult(DialogResult result) {
					if (result == DialogResult.Yes) {
						// Enable alarm with the current cheque alarm time
						Time time = AlarmController.getChequeAlarmTime(getActivity());
						// Turning the alarm on rereads the current cheque time and saves it back
						// with setChequeAlarmTime, so the time set earlier is kept.
						AlarmController.setChequeAlarmTime(getActivity(), time);
						
						// Refresh to update items states
						refresh();
					}
				}
			});
	    	msgBox.setCritical();
	    	msgBox.show();
		}
	}
	
	private void showPopup() {
		// Data is deleted only from this long-click listener, which the WarningBox gets; returning
		// true consumes the long click.
		OnLongClickListener lis = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
	    		// When a password is on, the typed text must equal the stored PASS exactly; a
	    		// wrong or null result only shows a toast.
	    		if (SettingHelper.getBoolean(getActivity(), SettingHelper.PASS_ON, 
	    				false) == true) {
					String name = Locale.getString(getActivity(), R.string.password);
					
					InputBox input = new InputBox(getActivity(), 0, name, null, true,
							new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) { }
							});

					input.setOnTextSetListener(new OnTextSetListener() {
						@Override
						public void onTextSet(String result) {
							if (result != null) {
								String pass = SettingHelper.getString(getActivity(), 
										SettingHelper.PASS, "");
								if (pass.equals(result)) {
									deleteData();
								}
								else {
						    		  // Cancels any toast still showing so that repeated wrong
						    		  // tries don't queue up.
						    		  if (mToast != null) mToast.cancel();
						    		  mToast = new ToastBox(getActivity(),
						    				  Locale.getString(getActivity(), R.string.wrong_password), Toast.LENGTH_SHORT);
						    		  mToast.show();
								}
							}
							else {
					    		  if (mToast != null) mToast.cancel();
					    		  mToast = new ToastBox(getActivity(),
					    				  Locale.getString(getActivity(), R.string.wrong_password), Toast.LENGTH_SHORT);
					    		  mToast.show();
							}
						}
					});
					// Sets the input type code 4 on the password box before it is shown.
					input.setInputType(4);
					input.show();
	    		}
	    		else {
	    			deleteData();
	    		}
	    		return true;
			}
		};
		
		WarningBox deleteBox = new WarningBox(getActivity(), lis, true, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) { }
		});
		deleteBox.show();
	}
	
	private void deleteData() {
   		// Deletes only the main database file; on success it sets isDatabaseUpdated to -1 before
   		// telling the user.
   		if (Storage.getMainDatabaseFile().delete() == true) {
   			HesabdarDatabase.isDatabaseUpdated = -1;

   			if (mToast != null) mToast.cancel();
   			mToast = new ToastBox(getActivity(),
				  Locale.getString(getActivity(), R.string.all_data_deleted), 
				  Toast.LENGTH_SHORT);
   			mToast.show();
   		}
   		else {
   			// If delete returns false, an error box is shown and no database flag is changed.
   			MessageBox msg = new MessageBox(getActivity(),
                		R.drawable.ic_error,
                		Locale.getString(getActivity(), R.string.error),
                		Locale.getString(getActivity(), R.string.delete_error),
                		MessageBoxButtons.OK, true, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) { }
						});
           		msg.show();
   		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}
