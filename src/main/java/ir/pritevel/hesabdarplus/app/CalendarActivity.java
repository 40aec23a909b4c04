/*
 * Shows a weekly, monthly or yearly calendar report as either a bar chart or a list, and lets the
 * user move through periods, pick a date, change categories and drill into details. The Report
 * comes from the launching intent or saved state and is the shared state that every handler edits.
 * Each change calls dataGetter.start, which runs onDoingTask to build a CalendarInfo with
 * ReportBuilder. onPostExecute then stores that result in report.calendar and swaps in a chart or
 * list fragment through switchContent, using whatever animations were chosen last. A static
 * instance count decides which database flag slot onResume checks to detect data changes.
 */
package ir.pritevel.hesabdarplus.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;
import ir.pritevel.hesabdarplus.content.ChartInfo;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.ReportBuilder;
import ir.pritevel.hesabdarplus.view.CalendarFragment;
import ir.pritevel.hesabdarplus.view.ChartFragment;
import ir.pritevel.hesabdarplus.widget.DatePicker;
import ir.pritevel.hesabdarplus.widget.TaskFragment;

import java.util.ArrayList;

public class CalendarActivity extends BaseActivity implements
		TaskFragment.TaskCallbacks {

	
	/**
	 * Looked up by the tag "Task" in onCreate, so a recreated activity reuses the fragment already
	 * in the fragment manager instead of adding a second one.
	 */
	TaskFragment dataGetter;
	/**
	 * Changed in place by the menu, date picker and category result handlers, and serialized in
	 * onSaveInstanceState so the shown period and view survive recreation.
	 */
	private Report report;

	/**
	 * Animation pair for the next switchContent call; the previous and next items set slides, and
	 * onPostExecute resets the pair to fades after each load.
	 */
	private int inAnim = R.anim.fade_in;
	private int outAnim = R.anim.fade_out;
	/**
	 * Read by onTaskInitialization so that only a fresh start triggers the first load, not a
	 * restored activity.
	 */
	private boolean isSavedInstanceStateNull = true;

	/**
	 * Counts live CalendarActivity objects; a second one exists when a month of a yearly calendar
	 * is opened, because that starts another CalendarActivity.
	 */
	public static int instances = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first instance checks flag slot 4 and any later one checks slot 11, so each level
		// has its own change flags. For example, a yearly screen has instances 1 and uses slot 4,
		// and the monthly screen it opens has instances 2 and uses slot 11. If any of the three
		// flags is set, the report reloads, and all three are cleared so one change causes only
		// one reload.
		if (instances < 2){
			if(HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 4)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Person, 4)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Transaction, 4)){
				
				dataGetter.start(getApplicationContext(), report);

				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 4, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Person, 4, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Transaction, 4, false);
			}
		}else{
			if(HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Account, 11)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Person, 11)
					|| HesabdarDatabase.getFlag(HesabdarDatabase.Flag.Transaction, 11)){

				dataGetter.start(getApplicationContext(), report);

				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Account, 11, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Person, 11, false);
				HesabdarDatabase.setFlag(HesabdarDatabase.Flag.Transaction, 11, false);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A destroy that is not a finish, such as a rotation, decrements here and onCreate
		// increments again, leaving the count unchanged. A finish decrements in onPause instead,
		// so each instance is subtracted once.
		if (!isFinishing())
			instances--;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing())
			instances--;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instances++;
		
		inAnim = R.anim.fade_in;
		outAnim = R.anim.fade_out;

		isSavedInstanceStateNull = savedInstanceState == null;

		FragmentManager fm = getSupportFragmentManager();

		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");

		if (dataGetter == null) {
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		// Restored state takes precedence, and a fresh launch requires the intent to carry a
		// "Report" extra.
		if (savedInstanceState != null)
			report = (Report) savedInstanceState.getSerializable("Report");
		else
			report = (Report) getIntent().getExtras().getSerializable("Report");

		getSupportActionBar().setIcon(
				getResources().getDrawable(R.drawable.ic_action_calendar));
		setTypefaceForActionBar(Typefaces.get(getApplicationContext(),
				"BYekan"));

		// The title is shown from the incoming calendar before any data has loaded.
		setCalendarTitle(report.calendar);

	}

	/**
	 * Builds the action bar title from the calendar type, and makes the title clickable to open a
	 * DatePicker for the same type. When a date is picked, it writes the date into the captured
	 * calendar, rebuilds the title and reloads the report. subTitle joins sub1 and sub2 with a
	 * space, for example "from <week start> until <week end>" for a weekly calendar.
	 */
	private void setCalendarTitle(final CalendarInfo calendar) {

		String sub1 = "";
		String sub2 = "";
		String mainTitle = "";

		// calendar type: 0 weekly, 1 monthly, 2 yearly
		switch (calendar.type) {
		case 0:
			mainTitle = Locale.getString(this, R.string.weekly_calendar);

			sub1 = Locale.getString(this, R.string.from) + " "
					+ calendar.date.getBeginningOfCurrentWeek().toFullString();
			sub2 = Locale.getString(this, R.string.until) + " "
					+ calendar.date.getEndOfCurrentWeek().toFullString();
			break;

		case 1:
			mainTitle = Locale.getString(this, R.string.monthly_calendar);

			sub1 = calendar.date.getMonthName(this);
			sub2 = String.valueOf(calendar.date.getYear());
			break;

		case 2:

			mainTitle = Locale.getString(this, R.string.yearly_calendar);

			sub1 = Locale.getString(this, R.string.year);
			sub2 = String.valueOf(calendar.date.getYear());
			break;
		}

		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = mainTitle;
		mTitle.subTitle = sub1 + " " + sub2;
		
		mTitle.onTitleClickListener = new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				DatePicker datePicker = new DatePicker(CalendarActivity.this
						, calendar.date, calendar.type, true,
						new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						
					}
				});
				
				datePicker.show();
				datePicker.setOnDateSetListener(new DatePicker.OnDateSetListener() {
					
					@Override
					public void onDateSet(PersianCalendar result) {
						// A picked date is not a step to the neighbouring period, so it uses fades
						// rather than slides.
						inAnim = R.anim.fade_in;
						outAnim = R.anim.fade_out;
						
						calendar.date = result;
						setCalendarTitle(calendar);
						dataGetter.start(getApplicationContext(), report);
					}
				});
			}
		};
		
		setTitle(mTitle);

	}

	/**
	 * Builds a ChartFragment with one horizontal label per calendar item, taking the item names in
	 * order. The values are rial amounts from the expense or income price, chosen by contentType.
	 * For other content types no value is added, and the bars are black.
	 */
	private ChartFragment makeChart(CalendarInfo calendar) {
		ChartInfo info = new ChartInfo();
		ArrayList<Long> vals = new ArrayList<Long>();

		for (int i = 0, count = calendar.items.size(); i < count; i++) {
			info.horValues.add(calendar.items.get(i).getName());

			// content types 0 and 5 chart expenses, 1 and 4 chart incomes
			if (calendar.contentType == 0
					|| calendar.contentType == 5)
				vals.add(calendar.items.get(i).getExpensePrice().getRial());
			else if (calendar.contentType == 1
					|| calendar.contentType == 4)
				vals.add(calendar.items.get(i).getIncomePrice().getRial());
		}

		info.setValues(vals);

		ChartFragment chartFragment = new ChartFragment();

		// Copied into a final local so the anonymous listener can use it.
		final int contentType = calendar.contentType;
		chartFragment
				.setOnStatusClickListener(new BaseActivity.onStatusClickListener() {

					@Override
					public void onStatusClick() {
						Intent intent = new Intent(getApplicationContext(),
								CategoriesActivity.class);
						intent.putExtra("BatchMode", true);
						// Only report types 1 and 2 pass CategoryType to the picker. The picked
						// categories come back in onActivityResult under request code 100.
						if (report.type == 1
								|| report.type == 2)
							intent.putExtra("CategoryType", contentType);

						CategoryHierarchy cats = report.categories;
						intent.putExtra("Categories", cats);
						startActivityForResult(intent, 100);
					}
				});

		String axisName = "";

		switch (calendar.type) {
		case 0:
			axisName = Locale.getString(this, R.string.days_of_week);
			break;
		case 1:
			axisName = Locale.getString(this, R.string.days_of_month);
			break;
		case 2:
			axisName = Locale.getString(this, R.string.months_of_year);
			break;
		}

		info.horTitle = axisName;

		int chartShapeRes = R.drawable.chart_black_bar_shape;
		if (calendar.contentType == 0
				|| calendar.contentType == 5)
			chartShapeRes = R.drawable.chart_red_bar_shape;
		else if (calendar.contentType == 1
				|| calendar.contentType == 4)
			chartShapeRes = R.drawable.chart_green_bar_shape;
		info.barShapeRes = chartShapeRes;

		Bundle args = new Bundle();
		args.putSerializable("ChartInfo", info);
		// Shows "..." in the status area when no categories are selected.
		String statusName = report.categories == null ? "..." : report.categories
					.getShortString(getApplicationContext());
				
		args.putString("StatusName", statusName);
		chartFragment.setArguments(args);
		return chartFragment;
	}

	/**
	 * Builds a CalendarFragment from the same CalendarInfo with the same status click behaviour,
	 * and adds a date item click handler that opens a new screen.
	 */
	private CalendarFragment makeList(CalendarInfo calendar) {
		CalendarFragment calendarFragment = new CalendarFragment();
		final int contentType = calendar.contentType;

		calendarFragment
				.setOnStatusClickListener(new BaseActivity.onStatusClickListener() {

					@Override
					public void onStatusClick() {
						Intent intent = new Intent(getApplicationContext(),
								CategoriesActivity.class);
						intent.putExtra("BatchMode", true);
						if (report.type == 1
								|| report.type == 2)
							intent.putExtra("CategoryType", contentType);

						CategoryHierarchy cats = report.categories;
						intent.putExtra("Categories", cats);
						startActivityForResult(intent, 100);
					}
				});

		calendarFragment
				.setOnDateItemClickListener(new CalendarFragment.OnDateItemClickListener() {

					@Override
					public void onDateItemClick(CalendarInfo calendar) {

						// a month of a yearly calendar opens as a monthly calendar
						if (calendar.type == CalendarInfo.CALENDAR_YEAR) {
							// Sets the type on the clicked item object itself. The new Report
							// shares references to categories, accounts and persons rather than
							// copying them.
							calendar.type = CalendarInfo.CALENDAR_MONTH;

							Report rpt = new Report();

							rpt.categories = report.categories;
							rpt.accounts = report.accounts;
							rpt.persons = report.persons;
							rpt.calendar = calendar;
							rpt.type = report.type;
							rpt.viewType = report.viewType;

							Intent i = new Intent(CalendarActivity.this,
									CalendarActivity.class);
							i.putExtra("Report", rpt);
							startActivity(i);

						} else {
							// A non-yearly item opens TransactionsActivity, with the item's date
							// used as both dateA and dateB.
							Report rpt = new Report();

							rpt.amountType = 0;
							rpt.dateType = 4;
							rpt.dateA = calendar.date;
							rpt.dateB = calendar.date;

							rpt.categories = report.categories;
							rpt.accounts = report.accounts;
							rpt.persons = report.persons;

							rpt.viewType = report.viewType;
							rpt.type = report.type;

							Intent i = new Intent(CalendarActivity.this,
									TransactionsActivity.class);
							i.putExtra("Report", rpt);
							startActivity(i);

						}
					}
				});
		Bundle args = new Bundle();
		args.putSerializable("CalendarInfo", calendar);
		String statusName = report.categories == null ? "..." : report.categories
					.getShortString(getApplicationContext());
				
		args.putString("StatusName", statusName);

		calendarFragment.setArguments(args);

		return calendarFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the category picker (request 100) is handled; it replaces the
		// categories and reloads the report.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			CategoryHierarchy categories = (CategoryHierarchy) data.getExtras()
					.getSerializable("Categories");
			report.categories = categories;
			
			dataGetter.start(getApplicationContext(), report);
		}
	}

	/**
	 * The menu labels depend on calendar.type, and the toggle icon shows the view it will switch
	 * to, not the current one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		String mPrevious = "";
		String mNext = "";
		
		switch(report.calendar.type){
		case 0:
			mPrevious = Locale.getString(this, R.string.previous_week);
			mNext = Locale.getString(this, R.string.next_week);
			break;
		case 1:
			mPrevious = Locale.getString(this, R.string.previous_month);
			mNext = Locale.getString(this, R.string.next_month);
				break;
		case 2:
			mPrevious = Locale.getString(this, R.string.previous_year);
			mNext = Locale.getString(this, R.string.next_year);
			break;		
		}
		
		// view type: 0 chart, 1 list
		menu.add("chart/list")
				.setIcon(
						report.calendar.viewType == CalendarInfo.CALENDAR_VIEW_CHART ? R.drawable.ic_action_list
								: R.drawable.ic_action_chart)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(
									MenuItem item) {
								
								inAnim = R.anim.fade_in;
								outAnim = R.anim.fade_out;

								CalendarInfo calendar = report.calendar;
								// The toggle rebuilds the fragment from the data already loaded,
								// without a reload. invalidateOptionsMenu recreates the menu so
								// the icon flips.
								if (calendar.viewType == CalendarInfo.CALENDAR_VIEW_CHART) {
									calendar.viewType = CalendarInfo.CALENDAR_VIEW_LIST;
									switchContent(makeList(calendar));
								} else if (calendar.viewType == CalendarInfo.CALENDAR_VIEW_LIST) {
									calendar.viewType = CalendarInfo.CALENDAR_VIEW_CHART;
									switchContent(makeChart(calendar));
								}

								invalidateOptionsMenu();
								return false;
							}
						}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(mPrevious).setIcon(R.drawable.ic_action_back)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(
									MenuItem item) {
								
								// Reverse slides make "previous" animate opposite to "next". The
								// title updates at once while the new period's data loads.
								inAnim = R.anim.sliding_in_reverse_animator;
								outAnim = R.anim.sliding_out_reverse_animator;
								
								report.calendar = report.calendar.getPrevious();
								
								setCalendarTitle(report.calendar);
								
								dataGetter.start(getApplicationContext(), report);
								return false;
							}
						}).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(mNext).setIcon(R.drawable.ic_action_forward)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(
									MenuItem item) {
								
								inAnim = R.anim.sliding_in_animator;
								outAnim = R.anim.sliding_out_animator;
								
								report.calendar = report.calendar.getNext();
								setCalendarTitle(report.calendar);
								dataGetter.start(getApplicationContext(), report);
								
								return false;
							}
						}).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// The home item closes this screen, which returns to the calendar or report that started
		// it.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("Report", report);
	}

	@Override
	public void switchContent(Fragment fragment) {
		// Uses whatever animation pair the last handler set.
		getSupportFragmentManager()
				.beginTransaction()
				
				.setCustomAnimations(inAnim
						, outAnim)
				
				.replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public Object onDoingTask(Object... obj) {
		// The arguments arrive in the order given to dataGetter.start: a context, then the Report.
		// The cancel flag is never set here, so the build always runs to completion.
		Context context = (Context) obj[0];
		Report report = (Report) obj[1];
		
		ReportBuilder reporter = new ReportBuilder(context, report);
		boolean cancel[] = {false};
		CalendarInfo cal = reporter.getCalendarReport(cancel);
		
		return cal;
	}

	@Override
	public void onProgressUpdate(int percent) {
	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onPostExecute(Object result) {
		// The loaded calendar replaces report.calendar, and its viewType picks chart (0) or list
		// (1). Afterwards the animations return to fades, so a reload not triggered by navigation
		// fades in.
		report.calendar = (CalendarInfo) result;

		CalendarInfo calendar = report.calendar;
		
		if (calendar.viewType == CalendarInfo.CALENDAR_VIEW_CHART) {
			switchContent(makeChart(calendar));
		}
		if (calendar.viewType == CalendarInfo.CALENDAR_VIEW_LIST) {
			switchContent(makeList(calendar));
		}
		
		inAnim = R.anim.fade_in;
		outAnim = R.anim.fade_out;
	}

	@Override
	public void onTaskInitialization() {
		// Runs the first load only when the activity was not restored from saved state.
		if(isSavedInstanceStateNull){
			dataGetter.start(getApplicationContext(), report);
		}
	}
}
