/*
 * Shows one week, month or year from a CalendarInfo argument as a list of rows, one per day (7 or
 * the month's length) or per month (12), with income and expense totals in header views.
 * onCreateView wires the views and calls refresh. refresh moves the date to the start of its
 * period through init, names the rows and marks the current one through setValues, then binds a
 * new adapter. Tapping a row builds that row's date and passes a cloned CalendarInfo to the date
 * listener, and tapping the status label calls the status listener. When isDone is false the items
 * are swapped for empty placeholder rows.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.BaseActivity;
import ir.pritevel.hesabdarplus.content.CalendarDate;
import ir.pritevel.hesabdarplus.content.CalendarInfo;

import java.util.ArrayList;

public class CalendarFragment extends SherlockFragment {
	private CalendarListAdapter adapter;
	private CalendarInfo calendar;
	private ListView list;
	private View finalView;
	private TextView status, txtTotalIncome, txtTotalExpense;

	private OnDateItemClickListener onDateItemClickListener = null;
	private BaseActivity.onStatusClickListener onStatusClickListener = null;
	private String statusName = "";
	private boolean isDone = true;

	public CalendarFragment() {
		// Keeps this instance across configuration changes, so the listeners set on it survive,
		// but onCreateView still runs again and rereads the arguments.
		setRetainInstance(true);
	}

	public void setOnDateItemClickListener(OnDateItemClickListener l) {
		onDateItemClickListener = l;
	}

	public void setOnStatusClickListener(BaseActivity.onStatusClickListener l) {
		onStatusClickListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments bundle must be present and hold the "CalendarInfo" key, otherwise calendar
		// is null and refresh throws.
		calendar = (CalendarInfo) getArguments().getSerializable("CalendarInfo");
		statusName = getArguments().getString("StatusName");

		finalView = inflater.inflate(R.layout.calendar_fragment, null);

		list = (ListView) finalView.findViewById(R.id.list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onItemsClick(position);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Returning false leaves long presses unconsumed.
				return false;
			}
		});

		status = (TextView) finalView.findViewById(R.id.status);
		status.setTypeface(Typefaces.get(getActivity(), "BYekan"));
		status.setVisibility(View.VISIBLE);
		status.setText(Locale.getString(statusName));
		status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onStatusClickListener != null) {
					onStatusClickListener.onStatusClick();
				}
			}
		});

		txtTotalIncome = (TextView) finalView.findViewById(R.id.txt_total_income);
		txtTotalIncome.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));
		txtTotalExpense = (TextView) finalView.findViewById(R.id.txt_total_expense);
		txtTotalExpense.setTypeface(Typefaces.get(getActivity(), "BTitrBd"));

		// Must come after list and both total views are found, because setValues writes the totals
		// and refresh sets the adapter on list.
		refresh(calendar);

		return finalView;
	}

	// calendar.type: 0 = week, 1 = month, 2 = year
	private void setValues() {
		switch (calendar.type) {
		case 0:
			setWeekValues();
			break;
		case 1:
			setMonthValues();
			break;
		case 2:
			setYearValues();
			break;
		}
	}

	private void setWeekValues() {
		final PersianCalendar now = PersianCalendar.getNow();
		final PersianCalendar nowWeek = now.getBeginningOfCurrentWeek();
		// -1 matches no row index, so a row is highlighted only when the shown week starts on the
		// same date as the current week, compared by string form.
		int current_day_of_week = -1;
		if (calendar.date.toString().equals(nowWeek.toString())) {
			current_day_of_week = now.getDayOfWeek();
		}
		final int days = 7;
		// Placeholder path: new rows with null amounts, so the adapter hides their amount views,
		// and dashes for both totals.
		if (!isDone) {
			ArrayList<CalendarDate> amounts = new ArrayList<CalendarDate>();
			for (int i = 0; i < days; i++) {
				amounts.add(new CalendarDate());
				amounts.get(i).setExpense(null);
				amounts.get(i).setIncome(null);
				amounts.get(i).setName(PersianCalendar.getDayOfWeekNameByIndex(getActivity(), i));
				if (i == current_day_of_week) {
					amounts.get(i).setCurrentDate(0);
				}
			}
			txtTotalExpense.setText("-");
			txtTotalIncome.setText("-");
			calendar.items = amounts;
			return;
		}
		// With data loaded, calendar.items must already hold at least 7 entries; only names and
		// the current-day mark are added here.
		for (int i = 0; i < days; i++) {
			calendar.items.get(i).setName(PersianCalendar.getDayOfWeekNameByIndex(getActivity(), i));
			if (i == current_day_of_week) {
				calendar.items.get(i).setCurrentDate(0);
			}
		}
		setTotalAmounts();
	}

	private void setMonthValues() {
		final PersianCalendar now = PersianCalendar.getNow();
		final PersianCalendar nowMonth = now.getBeginningOfCurrentMonth();
		int current_day_of_month = -1;
		if (calendar.date.toString().equals(nowMonth.toString())) {
			// Day of month is 1-based while rows are 0-based, so day 15 marks row 14.
			current_day_of_month = now.getDayOfMonth() - 1;
		}
		// Row count follows the normalized month, for example 31 rows for a 31-day month, and
		// items must hold at least that many when loaded.
		final int days = calendar.date.getCurrentMonthLength();
		if (!isDone) {
			ArrayList<CalendarDate> amounts = new ArrayList<CalendarDate>();
			for (int i = 0; i < days; i++) {
				amounts.add(new CalendarDate());
				amounts.get(i).setExpense(null);
				amounts.get(i).setIncome(null);
				amounts.get(i).setName(Integer.toString(i + 1));
				if (i == current_day_of_month) {
					amounts.get(i).setCurrentDate(0);
				}
			}
			txtTotalExpense.setText("-");
			txtTotalIncome.setText("-");
			calendar.items = amounts;
			return;
		}
		for (int i = 0; i < days; i++) {
			calendar.items.get(i).setName(Integer.toString(i + 1));
			if (i == current_day_of_month) {
				calendar.items.get(i).setCurrentDate(0);
			}
		}
		setTotalAmounts();
	}

	private void setYearValues() {
		final PersianCalendar now = PersianCalendar.getNow();
		final PersianCalendar nowYear = now.getBeginningOfCurrentYear();
		int current_month_of_year = -1;
		if (calendar.date.toString().equals(nowYear.toString())) {
			// Month is 1-based, so the third month marks row 2.
			current_month_of_year = now.getMonth() - 1;
		}
		final int months = 12;
		if (!isDone) {
			ArrayList<CalendarDate> amounts = new ArrayList<CalendarDate>();
			for (int i = 0; i < months; i++) {
				amounts.add(new CalendarDate());
				amounts.get(i).setExpense(null);
				amounts.get(i).setIncome(null);
				amounts.get(i).setName(PersianCalendar.getMonthNameByIndex(getActivity(), i));
				if (i == current_month_of_year) {
					amounts.get(i).setCurrentDate(0);
				}
			}
			txtTotalExpense.setText("-");
			txtTotalIncome.setText("-");
			calendar.items = amounts;
			return;
		}
		for (int i = 0; i < months; i++) {
			calendar.items.get(i).setName(PersianCalendar.getMonthNameByIndex(getActivity(), i));
			if (i == current_month_of_year) {
				calendar.items.get(i).setCurrentDate(0);
			}
		}
		setTotalAmounts();
	}

	/**
	 * Only the first item decides whether each total is shown, assuming all items share null or
	 * non-null amounts.
	 */
	private void setTotalAmounts() {
		// An empty items list makes get(0) throw here.
		if (calendar.items.get(0).getExpensePrice() != null) {
			txtTotalExpense.setText(String.valueOf(calendar.getTotals().expense.getAmount()));
			txtTotalExpense.setVisibility(View.VISIBLE);
		} else {
			txtTotalExpense.setVisibility(View.GONE);
		}

		if (calendar.items.get(0).getIncomePrice() != null) {
			txtTotalIncome.setText(String.valueOf(calendar.getTotals().income.getAmount()));
			txtTotalIncome.setVisibility(View.VISIBLE);
		} else {
			txtTotalIncome.setVisibility(View.GONE);
		}
	}

	public void refresh(CalendarInfo calendar) {
		// init runs first because setValues compares calendar.date with the start of the current
		// period, which only matches once the date is moved to its period start.
		init(calendar);
		setValues();

		// The adapter is built after setValues because the placeholder path replaces
		// calendar.items with a new list.
		adapter = new CalendarListAdapter(getActivity(), calendar.items);
		list.setAdapter(adapter);
	}

	private void init(CalendarInfo calendar) {
		// The passed object itself is stored and its date changed in place, so the caller's
		// CalendarInfo moves to the period start too. A type outside 0 to 2 leaves the date as it
		// is, and setValues then fills nothing.
		this.calendar = calendar;
		switch (calendar.type) {
		case 0:
			this.calendar.date = calendar.date.getBeginningOfCurrentWeek();
			break;
		case 1:
			this.calendar.date = calendar.date.getBeginningOfCurrentMonth();
			break;
		case 2:
			this.calendar.date = calendar.date.getBeginningOfCurrentYear();
			break;
		}
	}

	private void onItemsClick(int position) {
		// Works on a copy so that stepping through days does not move calendar.date away from the
		// period start.
		PersianCalendar date = calendar.date.Clone();

		switch (calendar.type) {
		case 0:
			// Steps forward from the week start one day at a time, so position 3 makes three
			// getNextDay calls.
			int day = position;
			for (int i = 0; i < day; i++) {
				date = date.getNextDay();
			}
			break;
		case 1:
			// Rows are 0-based, so position 4 picks day 5 of the shown month.
			int dayOfMonth = position + 1;
			date.setDayOfMonth(dayOfMonth);
			break;
		case 2:
			int monthOfYear = position + 1;
			date.setMonth(monthOfYear);
			break;
		}

		// The listener gets its own copy with the clicked date, while this fragment keeps its
		// period-start date.
		CalendarInfo cal = calendar.clone();
		cal.date = date;
		if (onDateItemClickListener != null)
			onDateItemClickListener.onDateItemClick(cal);
	}

	public class CalendarListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		private ArrayList<CalendarDate> dataArrayList;

		public CalendarListAdapter(Context context, ArrayList<CalendarDate> data) {
			this.context = context;
			dataArrayList = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarItemHolder holder;
			if (convertView == null) {
				// A new row's views are looked up once and kept in a holder via the tag, so
				// recycled rows skip these lookups.
				convertView = mInflater.inflate(R.layout.calendar_item, null);

				holder = new CalendarItemHolder();
				holder.txtIncome = (TextView) convertView.findViewById(R.id.txt_income_amount);
				holder.txtExpense = (TextView) convertView.findViewById(R.id.txt_expense_amount);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
				holder.indicator = convertView.findViewById(R.id.row_indicator);

				holder.txtIncome.setTypeface(Typefaces.get(context, "BKoodkBd"));
				holder.txtExpense.setTypeface(Typefaces.get(context, "BKoodkBd"));
				holder.txtTitle.setTypeface(Typefaces.get(context, "BYekan"));

				convertView.setTag(holder);
			} else {
				holder = (CalendarItemHolder) convertView.getTag();
			}

			holder.tblItem = (LinearLayout) convertView.findViewById(R.id.ll_calendar_item);

			// Rows alternate backgrounds: position 0 gets selector 2 and position 1 gets selector
			// 1; the highlight check below overrides both.
			if ((position + 1) % 2 == 0) {
				holder.tblItem.setBackgroundResource(R.drawable.item_calendar_1_selector);
			} else {
				holder.tblItem.setBackgroundResource(R.drawable.item_calendar_2_selector);
			}
			// 0 is the value of View.VISIBLE, the same value that shows the indicator below, so
			// the marked row also gets the highlight background.
			if (dataArrayList.get(position).getCurrentDate() == 0) {
				holder.tblItem.setBackgroundResource(R.drawable.item_calendar_highlight_selector);
			}

			// Both branches set visibility, because a recycled row may still carry the state of an
			// earlier position.
			if (dataArrayList.get(position).getIncomePrice() != null) {
				holder.txtIncome.setText(dataArrayList.get(position).getIncome());
				holder.txtIncome.setVisibility(View.VISIBLE);
			} else {
				holder.txtIncome.setVisibility(View.GONE);
			}
			if (dataArrayList.get(position).getExpensePrice() != null) {
				holder.txtExpense.setText(dataArrayList.get(position).getExpense());
				holder.txtExpense.setVisibility(View.VISIBLE);
			} else {
				holder.txtExpense.setVisibility(View.GONE);
			}

			holder.txtTitle.setText(dataArrayList.get(position).getName());
			// the current-date value is used directly as the indicator's visibility
			holder.indicator.setVisibility(dataArrayList.get(position).getCurrentDate());

			return convertView;
		}
	}

	/**
	 * Caches one row's views; all fields except tblItem are set once per inflated row, and tblItem
	 * is looked up again on each getView.
	 */
	class CalendarItemHolder {
		TextView txtTitle;
		TextView txtIncome;
		TextView txtExpense;
		View indicator;
		LinearLayout tblItem;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives a copy of the shown CalendarInfo whose date is moved to the tapped day or month.
	 */
	public interface OnDateItemClickListener {
		public void onDateItemClick(CalendarInfo calendar);
	}
}
