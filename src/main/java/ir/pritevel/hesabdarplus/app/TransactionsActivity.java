/*
 * Displays a transaction report handed in through the launching intent, letting the user sort it,
 * step it one day back or forward, and export it as a PDF. Loading and exporting both go through a
 * TaskFragment: refresh or saveReport call start, the fragment calls back onDoingTask with the
 * packed extras, and onPostExecute routes the result by type. A TransactionHierarchy is shown in a
 * new TransactionsFragment, while a Boolean reports the outcome of a save. The Report object is
 * shared mutable state: the sort dialog and the day buttons edit it in place before each refresh.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.ReportExport;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase.Flag;
import ir.pritevel.hesabdarplus.database.ReportBuilder;
import ir.pritevel.hesabdarplus.view.TransactionsFragment;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.InputBox.OnTextSetListener;
import ir.pritevel.hesabdarplus.widget.ListDialog;
import ir.pritevel.hesabdarplus.widget.ListDialog.OnListDialogItemClickListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;
import ir.pritevel.hesabdarplus.widget.TaskFragment;
import ir.pritevel.hesabdarplus.widget.ToastBox;

import java.io.File;

public class TransactionsActivity extends BaseActivity implements TaskFragment.TaskCallbacks {
	
	/**
	 * Counts live instances of this activity. It goes up in onCreate and down exactly once per
	 * instance: in onPause when finishing, or in onDestroy when the instance is only being
	 * recreated. onResume uses the count to pick which set of change flags to read.
	 */
	public static int instances = 0;
	/**
	 * Task codes are passed as the third extra and tell onDoingTask whether to build the report or
	 * export it.
	 */
	public static final int TASK_GET_REPORT = 0;
	public static final int TASK_SAVE_REPORT = 1;
	private TaskFragment dataGetter;
	private Report report;
	/**
	 * Lets onTaskInitialization load data only on a fresh start and not after a recreation.
	 */
	private boolean isSavedInstanceStateNull = true;
	private ToastBox mToast;
	/**
	 * Starts as a fade; the day buttons switch it to a slide. The last choice keeps applying to
	 * every later content replacement, including sort reloads.
	 */
	private int inAnim = R.anim.fade_in, outAnim = R.anim.fade_out;
	
	/**
	 * Position in the sort dialog list, not a report.sort code; onSortClick maps one to the other
	 * for each report type.
	 */
	private int sortIndex = 0;
	private boolean isASCOrder = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first instance reads flag slot 6 and any later one reads slot 12. If any of the four
		// entity flags is set, the report reloads and all four flags in that slot are cleared, so
		// the next resume does not reload again.
		if(instances < 2) {
			if(HesabdarDatabase.getFlag(Flag.Account, 6) ||
					HesabdarDatabase.getFlag(Flag.Person, 6) ||
					HesabdarDatabase.getFlag(Flag.Category, 6) ||
					HesabdarDatabase.getFlag(Flag.Transaction, 6)) {
				refresh();
				HesabdarDatabase.setFlag(Flag.Account, 6, false);
				HesabdarDatabase.setFlag(Flag.Person, 6, false);
				HesabdarDatabase.setFlag(Flag.Category, 6, false);
				HesabdarDatabase.setFlag(Flag.Transaction, 6, false);
			}
		} else {
			if(HesabdarDatabase.getFlag(Flag.Account, 12) ||
					HesabdarDatabase.getFlag(Flag.Person, 12) ||
					HesabdarDatabase.getFlag(Flag.Category, 12) ||
					HesabdarDatabase.getFlag(Flag.Transaction, 12)) {
				refresh();
				HesabdarDatabase.setFlag(Flag.Account, 12, false);
				HesabdarDatabase.setFlag(Flag.Person, 12, false);
				HesabdarDatabase.setFlag(Flag.Category, 12, false);
				HesabdarDatabase.setFlag(Flag.Transaction, 12, false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		instances ++;
		
		// A recreation restores both direction and index. A fresh start takes the direction from
		// the saved setting and leaves sortIndex at 0.
		if(savedInstanceState != null) {
			isSavedInstanceStateNull = false;
			isASCOrder = savedInstanceState.getBoolean("IsASCOrder");
			sortIndex = savedInstanceState.getInt("SortIndex");
		} else {
			isSavedInstanceStateNull = true;
			isASCOrder = SettingHelper.getBoolean(this, SettingHelper.TRANSACTIONS_SORT_ASC, false);
		}
		
		Bundle extra = getIntent().getExtras();
		// The extras must contain a "Report", and a recreation restores the one last shown, with
		// its stepped day and sort; the restored or stored direction then overrides whatever the
		// report carried.
		report = (Report)(savedInstanceState != null ? savedInstanceState : extra).getSerializable("Report");
		report.isASCOrder = isASCOrder;

		FragmentManager fm = getSupportFragmentManager();
		// Looking up the fragment by tag reuses one that already exists after recreation rather
		// than adding a second "Task" fragment.
		dataGetter = (TaskFragment)fm.findFragmentByTag("Task");
		if (dataGetter == null) {
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_document));
        setTypefaceForActionBar(Typefaces.get(getApplicationContext(), "BYekan"));
		setReportTitle();
	}

	private void setReportTitle() {
		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = Locale.getString(this, R.string.report);

		// A subtitle appears only for a report on today (dateType 0, showing the current date) or
		// on a single day (dateType 4 with dateA equal to dateB, showing that date). Otherwise the
		// title has no subtitle.
		if((report != null && report.dateA.equals(report.dateB) && report.dateType == 4) || 
				report.dateType == 0) {
			if (report.dateType == 0)
				mTitle.subTitle = PersianCalendar.getNow().toFullString();
			else
				mTitle.subTitle = report.dateA.toFullString();
		}
		setTitle(mTitle);
	}
	
	@Override
	protected void onDestroy() {
		// When not finishing, this is a recreation, and onCreate will increment the count again.
		if(!this.isFinishing())
			instances--;
		super.onDestroy();
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// A finishing instance decrements here, so onDestroy skips it and the count is not lowered
    	// twice.
    	if(this.isFinishing())
    		instances--;
    }
	
	public void refresh() {
		dataGetter.start(getApplicationContext(), report, TASK_GET_REPORT);
	}
	
	public void saveReport(TransactionHierarchy trs, String fileName) {
		// If checkMemoryState reports the storage is not accessible, no export starts and nothing
		// else happens here.
		boolean isAccessible = Storage.checkMemoryState(this, true);
		
		if (isAccessible) {
			dataGetter.start(getApplicationContext(), report, TASK_SAVE_REPORT, trs, fileName);
		}
	}
	
	private void onSortClick() {
		String[] items = null;
		// Each report type gets its own list of sort fields; date is always first and amount
		// always maps to sort code 0.
		switch(report.type) {
		
		case -1:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 12:
		case 13:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.account),
					Locale.getString(this, R.string.person),
					Locale.getString(this, R.string.category)
			};
			break;
		case 0:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.amount),
					Locale.getString(this, R.string.account),
					Locale.getString(this, R.string.person),
					Locale.getString(this, R.string.category),
					Locale.getString(this, R.string.transaction_type)
			};
			break;
		case 9:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.amount),
					Locale.getString(this, R.string.source_account),
					Locale.getString(this, R.string.destination_account)
			};
			break;
		case 10:
		case 14:
		case 15:
		case 18:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.amount),
					Locale.getString(this, R.string.account),
					Locale.getString(this, R.string.transaction_type)
			};
			break;
		case 11:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.account),
					Locale.getString(this, R.string.amount)
			};
			break;
		case 16:
		case 17:
		case 19:
			items = new String[] {
					Locale.getString(this, R.string.date),
					Locale.getString(this, R.string.amount),
					Locale.getString(this, R.string.person),
					Locale.getString(this, R.string.transaction_type)
			};
			break;
		}
		
		// Marks the current field with its direction. Example: type 9, sortIndex 2, ascending
		// gives the third entry the suffix " - " plus the ascending string.
		if(items != null) {
			if(isASCOrder)
				items[sortIndex] = items[sortIndex] + " - " + Locale.getString(this, R.string.ascending);
			else
				items[sortIndex] = items[sortIndex] + " - " + Locale.getString(this, R.string.descending);
		}
		
		String listTitle = Locale.getString(this, R.string.sort_by);
		ListDialog lst = new ListDialog(this, listTitle, items, true, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) { }
		});
		lst.setOnListDialogItemClickListener(new OnListDialogItemClickListener() {
			@Override
			public void onItemClick(int dialogItem) {
				// Tapping the field already in use flips the direction and stores it as the new
				// default. Tapping a different field keeps the current direction. Example: with
				// sortIndex 0, tapping 0 toggles the order; tapping 2 moves to index 2 in the same
				// order.
				if(dialogItem == sortIndex) {
					//if already sorted by that option
					isASCOrder = !isASCOrder;
					report.isASCOrder = isASCOrder;
					SettingHelper.putBoolean(getApplicationContext(), SettingHelper.TRANSACTIONS_SORT_ASC, isASCOrder);
				}
				sortIndex = dialogItem;
				// Converts the dialog position into the report's sort code; the same position
				// means different codes for different types. Example: for type 0, item 1 (amount)
				// sets sort 0, while for types 1–8 item 1 (account) sets sort 1.
				switch(report.type) {
				
				case -1:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 12:
				case 13:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 1; break;
					case 2: report.sort = 3; break;
					case 3: report.sort = 5; break;
					}
					break;
				case 0:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 0; break;
					case 2: report.sort = 1; break;
					case 3: report.sort = 3; break;
					case 4: report.sort = 5; break;
					case 5: report.sort = 6; break;
					}
					break;
				case 9:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 0; break;
					case 2: report.sort = 1; break;
					case 3: report.sort = 2; break;
					}
					break;
				case 10:
				case 14:
				case 15:
				case 18:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 0; break;
					case 2: report.sort = 1; break;
					case 3: report.sort = 6; break;
					}
					break;
				case 11:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 1; break;
					case 2: report.sort = 0; break;
					}
					break;
				case 16:
				case 17:
				case 19:
					switch(dialogItem) {
					case 0: report.sort = 4; break;
					case 1: report.sort = 0; break;
					case 2: report.sort = 3; break;
					case 3: report.sort = 6; break;
					}
					break;
				}
				//reload from database.
				refresh();
			}
		});
		// Highlights the field currently in use when the dialog opens.
		lst.setSelectedItem(sortIndex);
		lst.show();
	}
	
	private void saveReport(String fileName) {
		// Exports the transactions already shown by the current fragment, not a fresh query, so
		// the PDF matches the screen including its sort.
		// Before the first load nothing is shown, so nothing is saved.
		TransactionsFragment transactionsFragment = (TransactionsFragment)getSupportFragmentManager().findFragmentByTag("CurrentFragment");
		if (transactionsFragment != null)
			saveReport(transactionsFragment.getTransactions(), fileName);
	}
	
	private void onSaveClick() {
		String inputTitle = Locale.getString(this, R.string.name);
		InputBox input = new InputBox(this, 0, inputTitle, null, true,  new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) { }
		});
		input.setOnTextSetListener(new OnTextSetListener() {
			@Override
			public void onTextSet(final String result) {
				// The typed name gets a ".pdf" extension inside the export directory. If that file
				// exists, only a Yes answer overwrites it; No or dismissing saves nothing.
				File file = new File(Storage.getExportDir(), result + "." + "pdf");
				if(file.exists()) {
					MessageBox msgBox = new MessageBox(TransactionsActivity.this, R.drawable.ic_action_info, 
							Locale.getString(TransactionsActivity.this, R.string.file), 
							Locale.getString(TransactionsActivity.this, R.string.file_overwrite_in_sdcard), MessageBox.MessageBoxButtons.YesNo, false, null);
					msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
						@Override
						public void onMessageBoxResult(DialogResult btn) {
							if(btn == MessageBox.DialogResult.Yes)
								saveReport(result);
						}
					});
					msgBox.setCritical();
					msgBox.show();
				} else {
					saveReport(result);
				}
			}
		});
		input.show();
	}
	
	private void showReport(TransactionHierarchy transactions) {
		// The fragment receives the data along with the view and report types it needs to lay them
		// out, then replaces the content using the current animation pair.
		TransactionsFragment fragment = new TransactionsFragment();
		Bundle args = new Bundle();
		args.putSerializable("Transactions", transactions);
		args.putInt("ReportViewType", report.viewType);
		args.putInt("ReportType", report.type);
		fragment.setArguments(args);
		switchContent(fragment);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String mSave = Locale.getString(this, R.string.save);
		String mSort = Locale.getString(this, R.string.sort);
		menu.add(mSave).setIcon(R.drawable.ic_action_save).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSaveClick();
				return false;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(mSort).setIcon(R.drawable.ic_action_sort).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSortClick();
				return false;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Either report type is Single Day or date should be set to now
		// so we can implement next/previous days feature
		if((report.dateA.equals(report.dateB) && report.dateType == 4) || 
				report.dateType == 0) {
			
			String mPrevious = Locale.getString(this, R.string.previous_day);
			String mNext = Locale.getString(this, R.string.next_day);
			
			menu.add(mPrevious).setIcon(R.drawable.ic_action_back).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The reverse slide makes the new day enter from the opposite side to "next".
					inAnim = R.anim.sliding_in_reverse_animator;
					outAnim = R.anim.sliding_out_reverse_animator;
					// Forces a single-day range before stepping. Example: from dateType 0, one
					// press sets dateA and dateB to the previous day and dateType to 4. The title
					// is then rebuilt from the new date.
					report.dateType = 4;
					PersianCalendar d = report.dateA.getPreviousDay();
					report.dateA = d;
					report.dateB = d;
					refresh();
					setReportTitle();
					return false;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(mNext).setIcon(R.drawable.ic_action_forward).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					inAnim = R.anim.sliding_in_animator;
					outAnim = R.anim.sliding_out_animator;
					report.dateType = 4;
					PersianCalendar d = report.dateA.getNextDay();
					report.dateA = d;
					report.dateB = d;
					refresh();
					setReportTitle();
					return false;
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the report and sort state after recreation.
		outState.putBoolean("IsASCOrder", isASCOrder);
		outState.putInt("SortIndex", sortIndex);
		outState.putSerializable("Report", report);
	}

	@Override
	public void switchContent(Fragment fragment) {
		// The "CurrentFragment" tag is what the private saveReport later uses to find the
		// displayed transactions.
		getSupportFragmentManager().beginTransaction().
		setCustomAnimations(inAnim, outAnim).
		replace(R.id.content_frame, fragment, "CurrentFragment").commit();
	}
	
	@Override
	public void onPreExecute() { }

	@Override
	public Object onDoingTask(Object... extras) {
		// Extras order: context, report, task code; export also adds the hierarchy at index 3 and
		// the file name at index 4, matching the start calls in refresh and saveReport.
		Context context = (Context)extras[0];
		Report report = (Report)extras[1];
		int task = (Integer)extras[2];

		Object result = null;
		if(task == TASK_GET_REPORT) {
			ReportBuilder reporter = new ReportBuilder(context, report);
			// A fresh cancel flag set to false is passed to the builder.
			boolean[] cancel = {false};
			result = reporter.get(cancel);
		}
		else if(task == TASK_SAVE_REPORT) {
			TransactionHierarchy trs = (TransactionHierarchy)extras[3];
			String fileName = (String)extras[4];
			ReportExport exporter = new ReportExport(context, report, trs);
			// The export's Boolean result travels on to onPostExecute.
			result = exporter.savePDF(fileName);
		}

		return result;
	}

	@Override
	public void onProgressUpdate(int percent) { }

	@Override
	public void onCancelled() { }

	@Override
	public void onPostExecute(Object result) {
		// Results are routed by type alone: a hierarchy means a load finished and a Boolean means
		// an export finished. Any other value, including null, is ignored.
		if(result instanceof TransactionHierarchy)
			showReport((TransactionHierarchy)result);
		else if(result instanceof Boolean) {
			if((Boolean)result) {
				// Cancelling the previous toast stops repeated saves from stacking messages.
				if(mToast != null)
					mToast.cancel();
				mToast = new  ToastBox(this, Locale.getString(this, R.string.successful_report_save), Toast.LENGTH_SHORT);
				mToast.show();
			} else {
				MessageBox msg = new MessageBox(this, R.drawable.ic_cancel, 
						Locale.getString(this, R.string.save), 
						Locale.getString(this, R.string.unsuccessful_report_save), 
						MessageBox.MessageBoxButtons.OK, true,  new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) { }
				});
				msg.show();
			}
		}
		
	}

	@Override
	public void onTaskInitialization() {
		// Only a fresh start triggers the first load, which runs once the task fragment is ready.
		if(isSavedInstanceStateNull)
			refresh();
	}
	
}
