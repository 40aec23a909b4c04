/*
 * Describes what a calendar screen shows: the period kind (week, month or year), a content type,
 * chart or list view, the reference date and the per-date items. getTotals sums the items' expense
 * and income in rials. getPrevious and getNext return a new info for the adjacent period with the
 * same settings and an empty item list, which has to be filled again.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;

import java.io.Serializable;
import java.util.ArrayList;

public class CalendarInfo implements Serializable {
	private static final long serialVersionUID = 6821551615969154811L;

	public static final int CALENDAR_WEEK = 0;
	public static final int CALENDAR_MONTH = 1;
	public static final int CALENDAR_YEAR = 2;
	
	public static final int CALENDAR_VIEW_CHART = 0;
	public static final int CALENDAR_VIEW_LIST = 1;
	
	public int type;
	public int contentType;
	public int viewType;
	public PersianCalendar date;
	public ArrayList<CalendarDate> items;

	public CalendarInfo() {
		super();
		this.type = CALENDAR_WEEK;
		this.contentType = 0;
		this.viewType = CALENDAR_VIEW_CHART;
		this.date = PersianCalendar.getNow();
		this.items = new ArrayList<CalendarDate>();
	}

	@Override
	public CalendarInfo clone() {
		// The date is copied through PersianCalendar.Clone, but ArrayList.clone is shallow, so
		// both infos share the same CalendarDate objects.
		CalendarInfo clone = new CalendarInfo();
		
		clone.type = this.type;
		clone.contentType = this.contentType;
		clone.viewType = this.viewType;
		clone.date = this.date.Clone();
		clone.items = (ArrayList<CalendarDate>)this.items.clone();
		
		return clone;
	}

	/**
	 * An empty item list gives zero totals. Only the first item decides whether expenses or incomes are
	 * summed, so a null in any later item throws.
	 */
	public Amounts getTotals() {
		Amounts totals = new Amounts();

		int count = this.items.size();
		long sumExpense = 0;
		long sumIncome = 0;

		if (count > 0 && this.items.get(0).getExpensePrice() != null) {
			for (int i = 0; i < count; i++) {
				sumExpense += this.items.get(i).getExpensePrice().getRial();
			}
		}

		if (count > 0 && this.items.get(0).getIncomePrice() != null) {
			for (int i = 0; i < count; i++) {
				sumIncome += this.items.get(i).getIncomePrice().getRial();
			}
		}

		// Transfer is not summed and keeps the zero set by the Amounts constructor.
		totals.expense = new Price(sumExpense, Price.theUnit);
		totals.income = new Price(sumIncome, Price.theUnit);

		return totals;
	}

	/**
	 * For a week, the first date of the array that getPreviousWeek returns becomes the new date; a
	 * type outside the three constants leaves the date null.
	 */
	public CalendarInfo getPrevious() {
		PersianCalendar r = null;
		switch (this.type) {
			case CALENDAR_WEEK:
				r = this.date.getPreviousWeek()[0];
				break;
			case CALENDAR_MONTH:
				r = this.date.getPreviousMonth();
				break;
			case CALENDAR_YEAR:
				r = this.date.getPreviousYear();
		}

		CalendarInfo result = new CalendarInfo();
		result.type = this.type;
		result.contentType = this.contentType;
		result.viewType = this.viewType;
		result.date = r;
		result.items = new ArrayList<CalendarDate>();
		return result;
	}

	public CalendarInfo getNext() {
		PersianCalendar r = null;
		switch (this.type) {
			case CALENDAR_WEEK:
				r = this.date.getNextWeek()[0];
				break;
			case CALENDAR_MONTH:
				r = this.date.getNextMonth();
				break;
			case CALENDAR_YEAR:
				r = this.date.getNextYear();
		}

		CalendarInfo result = new CalendarInfo();
		result.type = this.type;
		result.contentType = this.contentType;
		result.viewType = this.viewType;
		result.date = r;
		result.items = new ArrayList<CalendarDate>();
		return result;
	}

}
