/*
 * Runs the app's main screen: a statistics view with a right-side sliding menu, a gate that sends
 * users to LoginActivity when a password is on, and a popup for starting new transactions. Data
 * loading and database backup both go through one TaskFragment, found or added under the tag
 * "Task": refresh, setStatistics and backupDatabase start it, onDoingTask does the work, and
 * onPostExecute tells the two jobs apart by the result's type. State shared across these steps is
 * currentViewType, mStatistics and the exit flag; the first three are saved in the instance
 * Bundle. On a fresh start the first load is triggered from onTaskInitialization, not from
 * onCreate.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import ir.pritevel.hesabdarplus.AlarmController;
import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.content.Preference;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Statistics;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.ORMPreference;
import ir.pritevel.hesabdarplus.database.ReportBuilder;
import ir.pritevel.hesabdarplus.view.OverviewFragment;
import ir.pritevel.hesabdarplus.view.SlidingMenuListFragment;
import ir.pritevel.hesabdarplus.view.StatisticFragment;
import ir.pritevel.hesabdarplus.widget.CounterIcon;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.TaskFragment;
import ir.pritevel.hesabdarplus.widget.ToastBox;

import java.util.ArrayList;

public class MainActivity extends SlidingFragmentActivity implements TaskFragment.TaskCallbacks
{
	/**
	 * Task ids passed to dataGetter.start and read back as object[2] in onDoingTask; onPostExecute
	 * does not see them and relies on the result type instead.
	 */
	public static final int TASK_GET_DATA=0;
	public static final int TASK_SAVE_DATABASE=1;
	/**
	 * Which statistics view is shown: 0 overview, 1 accounts, 2 persons. onDoingTask may switch 0
	 * to accounts in simple mode, and that changed value is what later gets saved.
	 */
	private int currentViewType;
	private Statistics mStatistics;
	private TaskFragment dataGetter;
	private Fragment mContent;
	private PopupWindow mPopupWindow;
	private ToastBox mToast;
	/**
	 * Lets onTaskInitialization start a load only for a fresh creation, so a recreated activity
	 * does not reload on its own.
	 */
	private boolean isSavedInstanceStateNull = true;
	/**
	 * Number drawn as a badge on the menu icon; kept in step with the MESSAGE_COUNTER setting in
	 * onResume and with CHECK_WARNING broadcasts.
	 */
	public int messageCounter = 0;
	/**
	 * True for 2500 ms after the first back press; a second press inside that window exits.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Set when a back press starts an auto backup, so that a successful save finishes the
	 * activity; cleared after every save result and when the space check fails.
	 */
	private boolean exit = false;
	private boolean firstRun = false;

	protected ListFragment mFrag;

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads the current view if any data-change flag or the unit setting reports a change
		// since the last check.
		if (HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 1)
			|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Person, 1)
			|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Transaction, 1)
			|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Group, 1)
			|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Database, 1)
			|| SettingHelper.isUnitUpdated)
		{
			refresh(currentViewType);
		}

		// Flags are cleared only after the check above, so the next resume does not reload again
		// unless something changes in between.
		HesabdarDatabase.setAllFlag(false);
		SettingHelper.isSettingsUpdated = 0;
		SettingHelper.isUnitUpdated = false;
		TransactionsActivity.instances = 0;

		// The menu is rebuilt only when the stored counter differs from the one already shown.
		int cc = SettingHelper.getInt(getApplicationContext(), SettingHelper.MESSAGE_COUNTER, 0);
		if (messageCounter != cc)
		{
			messageCounter = cc;
			refreshCounter();
		}
		
		// The receiver is registered only while alarm 100 is active; onPause unregisters under the
		// same condition so the calls stay paired.
		if(AlarmController.isAlarmActive(getApplicationContext(), 100))
		{
			IntentFilter checkWarningIntent=new IntentFilter();
			checkWarningIntent.addAction("CHECK_WARNING");
			LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, checkWarningIntent);
		}
	}

	private BroadcastReceiver messageReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// A broadcast without the "Counter" extra resets the badge to 0.
			int counter=intent.getIntExtra("Counter", 0);
			messageCounter=counter;
			refreshCounter();
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		if(AlarmController.isAlarmActive(getApplicationContext(), 100))
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
	}

	/**
	 * Reuses the fragment tagged "Task" if the manager still holds one, otherwise adds a new one;
	 * callers run this before start so dataGetter is not null.
	 */
	private void initDataGetter()
	{
		FragmentManager fm = getSupportFragmentManager();
		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");

		if (dataGetter == null)
		{
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_Actionbar_Hesabdar);
		super.onCreate(savedInstanceState);

		// An intent from the login screen carrying IsLogin skips the check; otherwise, with the
		// password setting on, this activity hands over to LoginActivity and returns before any
		// setup.
		if(getIntent().getBooleanExtra("IsLogin",false))
		{

		}
		else if (SettingHelper.getBoolean(this, SettingHelper.PASS_ON, false))
		{
			startActivity(new Intent(this,LoginActivity.class));
			finish();
			return;
		}

		if (savedInstanceState != null)
		{
			currentViewType=savedInstanceState.getInt("CurrentViewType");
			isSavedInstanceStateNull = false;
			exit = savedInstanceState.getBoolean("Exit");
			firstRun = savedInstanceState.getBoolean("FirstRun");
		}
		else
		{
			isSavedInstanceStateNull = true;
			// Without saved state, the view last chosen by the user is restored from settings,
			// defaulting to 0 (overview).
			currentViewType=SettingHelper.getInt(getApplicationContext(), SettingHelper.LAST_STATISTICS_VIEW, 0);
		}

		initDataGetter();

		setContentView(R.layout.content_frame);
		ActionbarTitle title = new ActionbarTitle();
		title.title1 = Locale.getString(this, R.string.application_name);
		title.title2 = "+";
		setTitle(title);

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.sliding_menu_shadow);
		sm.setBehindWidthRes(R.dimen.slidingmenu_width);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// The menu slides in from the right, and the action bar stays in place while it moves.
		sm.setMode(SlidingMenu.RIGHT);
		setSlidingActionBarEnabled(false);
		setBehindContentView(R.layout.menu_frame);

		// The menu fragment is created only on first creation; after recreation the fragment
		// manager has already restored it into menu_frame.
		if (savedInstanceState == null)
		{
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new SlidingMenuListFragment();
			t.replace(R.id.menu_frame, mFrag, "SlidingMenuFragment");
			t.commit();
		}
		else
		{
			mFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// A fixed Persian calendar date is used as a lower bound: if the device clock reads
		// earlier than it, the user is warned that the system date is wrong.
		PersianCalendar base=null;
		try
		{
			base = new PersianCalendar(1393,2,31,1);
		}
		catch(PersianCalendar.PersianDateException e)
		{
			e.printStackTrace();
		}

		PersianCalendar now = PersianCalendar.getNow();
		// Only an exact -1 from compareTo counts as earlier.
		if(now.compareTo(base) == -1)
		{
			MessageBox msg = new MessageBox(this, R.drawable.ic_action_info
				, Locale.getString(this, R.string.date)
				, Locale.getString(this, R.string.system_date_not_true)
				, MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
				}
			});
			msg.show();
		}

		// The welcome message is shown once; the setting is written false right away, so later
		// launches skip it even if this one is left early.
		boolean appFirstRun=SettingHelper.getBoolean(this, SettingHelper.APPLICATION_FIRST_RUN, true);
		if (appFirstRun)
		{
			firstRun=true;
			MessageBox msg = new MessageBox(this, R.drawable.ic_action_info
				, Locale.getString(this, R.string.application_name_this)
				, Locale.getString(this, R.string.first_message)
				, MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
				}
			});
			msg.show();

			SettingHelper.putBoolean(this, SettingHelper.APPLICATION_FIRST_RUN, false);
		}
	}

	/**
	 * Installs the custom title_layout view and fills it. title2 and the subtitle are applied only
	 * when title1 is set; a subtitle shrinks both main texts, and a click listener is attached and
	 * the indicator shown only when a subtitle is present.
	 */
	public void setTitle(ActionbarTitle title)
	{
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setCustomView(R.layout.title_layout);

		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title_layout);
		TextView txtMain1 = (TextView)findViewById(R.id.txt1);
		TextView txtMain2 = (TextView)findViewById(R.id.txt2);
		TextView txtSub = (TextView)findViewById(R.id.sub_txt);
		View indicator = findViewById(R.id.indicator);

		// A positive titleSizeRes is read as a dimension resource id; the subtitle size applied
		// further down overrides it.
		if (title.titleSizeRes > 0)
		{
			txtMain1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(title.titleSizeRes));
			txtMain2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(title.titleSizeRes));
		}

		txtMain1.setTypeface(Typefaces.get(this, "BYekan"));
		txtMain2.setTypeface(Typefaces.get(this, "BYekan"));
		txtSub.setTypeface(Typefaces.get(this, "BYekan"));

		if(title.title1 != null)
		{
			txtMain1.setText(title.title1);
			if(title.title2 != null)
			{
				txtMain2.setText(title.title2);
				txtMain2.setVisibility(View.VISIBLE);
			}
			if(title.subTitle!=null)
			{
				float textSize = getResources().getDimension(R.dimen.action_bar_title_with_subtitle_text_size);
				txtMain1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				txtMain2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				txtSub.setVisibility(View.VISIBLE);

				if(title.onTitleClickListener!=null)
				{
					indicator.setVisibility(View.VISIBLE);
					titleLayout.setClickable(true);
					titleLayout.setOnClickListener(title.onTitleClickListener);
				}
				txtSub.setText(title.subTitle);
			}
		}
	}

	/**
	 * Invalidating the options menu makes onCreateOptionsMenu rebuild the badge icon, and the
	 * sliding menu list is refreshed if it exists.
	 */
	private void refreshCounter()
	{
		supportInvalidateOptionsMenu();
		SlidingMenuListFragment sFrag = (SlidingMenuListFragment)getSupportFragmentManager().findFragmentByTag("SlidingMenuFragment");
		if(sFrag!=null)
			sFrag.refresh();
	}

	/**
	 * Each of the four new-transaction handlers builds a Transaction with only its type set and
	 * opens FormActivity in new-transaction mode.
	 */
	private void onNewExpenseClick()
	{
		Transaction t = new Transaction();
		t.type = Transaction.TRANSACTION_EXPENSE;
		showForm(t);
	}

	private void onNewIncomeClick()
	{
		Transaction t = new Transaction();
		t.type = Transaction.TRANSACTION_INCOME;
		showForm(t);
	}

	private void onNewCreditorClick()
	{
		Transaction t = new Transaction();
		t.type = Transaction.TRANSACTION_CREDIT;
		showForm(t);
	}

	private void onNewDebtorClick()
	{
		Transaction t = new Transaction();
		t.type = Transaction.TRANSACTION_DEBIT;
		showForm(t);
	}

	private void showForm(Transaction t)
	{
		Intent i = new Intent(this, FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_TRANSACTION);
		i.putExtra("Transaction", t);
		startActivity(i);
	}

	/**
	 * When true, the first menu item is hidden on the next prepare; switchContent resets it to
	 * false.
	 */
	boolean mm = false;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (mm)
			menu.getItem(0).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item is found again by its title "Menu" in onOptionsItemSelected. With a counter of
		// 0 the plain icon is used, otherwise CounterIcon draws one with the number.
		MenuItem mainButton = menu.add("Menu");
		if(messageCounter == 0)
			mainButton.setIcon(R.drawable.ic_action_menu);
		else
		{
			Drawable d = CounterIcon.getCounterIcon(getApplicationContext(), messageCounter, 0);
			mainButton.setIcon(d);
		}
		mainButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The "Menu" title toggles the sliding menu; the home button opens the new-transaction
		// popup anchored at R.id.foo.
		if (item.getTitle().toString().equals("Menu"))
		{
			toggle();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			showPopup(findViewById(R.id.foo));
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("CurrentViewType", currentViewType);
		outState.putBoolean("Exit", exit);
		outState.putBoolean("FirstRun", firstRun);
	}

	/**
	 * Replaces the content fragment and closes the menu; commitAllowingStateLoss keeps the replace
	 * from throwing when state has already been saved, since this runs from task results.
	 */
	public void switchContent(Fragment fragment)
	{
		mContent = fragment;

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "StatisticFragment").commitAllowingStateLoss();
		getSlidingMenu().showContent();
		mm = false;
	}

	/**
	 * Starts a load with a caller-supplied Statistics, whose account or persons fields onDoingTask
	 * uses as the selection; refresh instead starts with an empty one.
	 */
	public void setStatistics(Statistics statistics)
	{
		mStatistics=statistics;
		dataGetter.start(this, mStatistics, TASK_GET_DATA);
	}

	/**
	 * Records the view type so it is saved and read by onDoingTask, then loads it with no account
	 * or person preselected, so the last-used ones are taken.
	 */
	public void refresh(int viewType)
	{
		currentViewType = viewType;
		mStatistics = new Statistics();
		mStatistics.viewType = viewType;

		initDataGetter();
		dataGetter.start(this, mStatistics, TASK_GET_DATA);
	}

	/**
	 * Checks there is room for a copy of the main database file. If not, exit is cleared so a
	 * pending exit is dropped; otherwise the save task starts with null statistics and the file
	 * name as its fourth argument.
	 */
	public void backupDatabase(String fileName)
	{
		FileInfo dbFile=FileInfo.fromFile(Storage.getMainDatabaseFile());
		if(!Storage.checkSdcardSpace(this, dbFile))
		{
			if(exit == true)
				exit = false;
		}
		else
		{
			initDataGetter();
			dataGetter.start(this, null, TASK_SAVE_DATABASE, fileName);
		}
	}

	/**
	 * View types other than 0, 1 and 2 leave the current content unchanged.
	 */
	private void showStatistics()
	{
		// 0: overview, 1: account, 2: person
		if (mStatistics.viewType==0)
		{
			OverviewFragment stats = new OverviewFragment();
			Bundle args = new Bundle();
			args.putSerializable("Statistics", mStatistics);
			stats.setArguments(args);
			switchContent(stats);
		}
		else if (mStatistics.viewType==1 ||
			mStatistics.viewType==2)
		{
			StatisticFragment stats = new StatisticFragment();
			Bundle args = new Bundle();
			args.putSerializable("Statistics", mStatistics);
			stats.setArguments(args);
			switchContent(stats);
		}
	}

	/**
	 * Builds a new popup on each call. Buttons 3 and 4 are labelled creditor/debtor in simple mode
	 * and payable/receivable otherwise, and each button opens its form, then dismisses the popup
	 * 500 ms later.
	 */
	private void showPopup(View v)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View mView = inflater.inflate(R.layout.new_transaction_popup,null);

		final TextView button1 = (TextView)mView.findViewById(R.id.btn1);
		final TextView button2 = (TextView)mView.findViewById(R.id.btn2);
		final TextView button3 = (TextView)mView.findViewById(R.id.btn3);
		final TextView button4 = (TextView)mView.findViewById(R.id.btn4);

		button1.setTypeface(Typefaces.get(this, "BYekan"));
		button2.setTypeface(Typefaces.get(this, "BYekan"));
		button3.setTypeface(Typefaces.get(this, "BYekan"));
		button4.setTypeface(Typefaces.get(this, "BYekan"));

		mPopupWindow = new PopupWindow(this);
		mPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.chart_popup_shape));
		mPopupWindow.setContentView(mView);
		mPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// Clearing the field on dismiss lets the delayed runnables and onDestroy skip a popup that
		// is already gone.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				mPopupWindow = null;
			}
		});
		button1.setText(Locale.getString(this, R.string.expense));
		button2.setText(Locale.getString(this, R.string.income));

			button1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onNewExpenseClick();
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(mPopupWindow !=null)
							mPopupWindow.dismiss();
					}
				}, 500);
			}
		});
		button2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onNewIncomeClick();
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(mPopupWindow !=null)
							mPopupWindow.dismiss();
					}
				}, 500);
			}
		});
		
		if(Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
		{
			button3.setText(Locale.getString(this, R.string.creditor));
			button4.setText(Locale.getString(this, R.string.debtor));
		}
		else
		{
			button3.setText(Locale.getString(this, R.string.payable));
			button4.setText(Locale.getString(this, R.string.receivable));
		}
		
		button3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onNewCreditorClick();
					new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(mPopupWindow !=null)
									mPopupWindow.dismiss();
							}
						}, 500);
				}
			});
			
		button4.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onNewDebtorClick();
					new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(mPopupWindow !=null)
									mPopupWindow.dismiss();
							}
						}, 500);
				}
			});

		if (!mPopupWindow.isShowing())
		{
			// Shown 10 px right of and below the anchor.
			mPopupWindow.showAsDropDown(v, 10, 10);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	@Override
	public void onBackPressed()
	{
		if(getSlidingMenu().isMenuShowing())
			super.onBackPressed();
		else
		{
			if(mToast != null)
				mToast.cancel();
			if(doubleBackToExitPressedOnce)
			{
				boolean isAutoBackup = SettingHelper.getBoolean(this, SettingHelper.AUTO_BACKUP, false);
				if(isAutoBackup)
				{
					exit = true;
					backupDatabase("Last Auto Backup");
				}
				else
					super.onBackPressed();
			}
			else
			{
				doubleBackToExitPressedOnce = true;
				mToast = new ToastBox(this, Locale.getString(this, R.string.exit_app), 0);
				mToast.show();

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						doubleBackToExitPressedOnce = false;
					}
				}, 2500);
			}
		}
	}

	private void showError(int titleRes, int contentRes)
	{
		MessageBox msg = new MessageBox(this, R.drawable.ic_cancel
			, Locale.getString(this, titleRes)
			, Locale.getString(this, contentRes)
			, MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
			}
		});
		msg.show();
	}

	/**
	 * The hardware menu key toggles the sliding menu.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU)
			toggle();

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPreExecute()
	{

	}

	/**
	 * Arguments are read by position to match the dataGetter.start calls: context, Statistics,
	 * task id, and for saves the file name. The data task first sets the app mode from the stored
	 * pref_app_mode value: missing or any value other than simple mode means pro mode.
	 */
	@Override
	public Object onDoingTask(Object... object)
	{
		Context context = (Context)object[0];
		Statistics stat = (Statistics)object[1];
		int task = (Integer)object[2];

		Object o = null;
		if(task == TASK_GET_DATA)
		{
			Report report = new Report();

			Preference pref = new Preference();
			pref.setName("pref_app_mode");
			ORMPreference ormPreference = new ORMPreference(context, null, pref);
			String name = ormPreference.select();
			
			if(name == null)
				Const.setMode(context, Const.HESABDAR_PRO_MODE);
			else
			{
				if(name.equals(String.valueOf(Const.HESABDAR_SIMPLE_MODE)))
					Const.setMode(context, Const.HESABDAR_SIMPLE_MODE);
				else
					Const.setMode(context, Const.HESABDAR_PRO_MODE);
			}
			
			int appMode = Const.hesabdarMode;
			// Simple mode has no overview: a requested view 0 becomes the accounts view, and
			// currentViewType keeps that value.
			if(currentViewType == Statistics.STATISTICS_VIEW_OVERVIEW && appMode == Const.HESABDAR_SIMPLE_MODE)
				currentViewType = Statistics.STATISTICS_VIEW_ACCOUNTS;

			if (currentViewType==Statistics.STATISTICS_VIEW_OVERVIEW)
			{
				//nothing to do here
			}
			else if (currentViewType==Statistics.STATISTICS_VIEW_ACCOUNTS)
			{
				Account acc;
				ArrayList<Account> accs=new ArrayList<Account>();

				// Without a chosen account the last used one is loaded; an all-accounts entry
				// leaves every account unchecked, and a single account checks all.
				if (stat.account == null)
					acc = Account.getLastAccount(context);
				else
					acc = stat.account;
				accs.add(acc);

				report.accounts = new Accounts(accs);
				if(acc.isAllAccount())
					report.accounts.checkAll(false);
				else
					report.accounts.checkAll(true);
			}
			else if (currentViewType==Statistics.STATISTICS_VIEW_PERSONS)
			{
				Persons pers;
				if (stat.persons==null)
					pers=Person.getStatisticsLastPerson(context);
				else
					pers=stat.persons;


				report.persons=pers;
			}

			ReportBuilder reporter=new ReportBuilder(context, report);
			// A fresh flag that nothing here sets to true is passed to the report builder.
			boolean[] cancelled = {false};
			if(currentViewType == Statistics.STATISTICS_VIEW_OVERVIEW)
				o = reporter.getOverviewReport(cancelled);
			else
				o = reporter.getStatisticsReport(cancelled);
		}
		else if(task == TASK_SAVE_DATABASE)
		{
			String fileName=(String)object[3];
			// The backup result is returned as a Boolean so onPostExecute can tell it apart from
			// report results.
			o = Boolean.valueOf(Storage.backupDataBase(fileName));
		}

		return o;
	}

	@Override
	public void onProgressUpdate(int percent)
	{

	}

	@Override
	public void onCancelled()
	{

	}

	/**
	 * A Statistics result shows the matching fragment and rebuilds the menu list; a Boolean is a
	 * backup outcome; anything else, null included, shows the unknown-request error.
	 */
	@Override
	public void onPostExecute(Object result)
	{
		if(result instanceof Statistics)
		{
			mStatistics=(Statistics)result;
			showStatistics();

			SlidingMenuListFragment slidingFragment = (SlidingMenuListFragment)getSupportFragmentManager().findFragmentByTag("SlidingMenuFragment");
			if(slidingFragment != null)
				slidingFragment.initAdapter();

			if(firstRun)
			{
				firstRun = false;
			}
		}
		else if(result instanceof Boolean)
		{
			boolean saved = (Boolean)result;
			if(saved)
			{
				// When the save was started by the exit path, a successful save finishes the
				// activity instead of showing a toast.
				if(exit)
					finish();
				else
				{
					if(mToast != null)
						mToast.cancel();
					mToast = new ToastBox(this, Locale.getString(this, R.string.data_saved), 0);
					mToast.show();
				}
			}
			else
				showError(R.string.error, R.string.backup_error);
			if(exit)
				exit = false;
		}
		else
			showError(R.string.application_name, R.string.unknown_request);
	}

	/**
	 * Starts the first load only on a fresh creation; after recreation no load is started from
	 * here.
	 */
	@Override
	public void onTaskInitialization()
	{
		if(isSavedInstanceStateNull)
			refresh(currentViewType);
	}
}
