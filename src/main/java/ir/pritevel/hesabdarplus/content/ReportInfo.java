package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;

/**
 * Describes a report for a reader: its date range.
 */
public class ReportInfo {
	private Context context;
	private Report report;

	public ReportInfo(Context context, Report report) {
		this.context = context;
		this.report = report;
	}

	/**
	 * The first and last day of a date type, in the Persian calendar: 0 today, 1 this week, 2 this
	 * month, 3 this year, 4 dateA to dateB; null for all dates.
	 */
	public static PersianCalendar[] getPeriod(Report report) {
		PersianCalendar now = PersianCalendar.getNow();
		switch (report.dateType) {
		case 0:
			return new PersianCalendar[]{now, now};
		case 1:
			return new PersianCalendar[]{now.getBeginningOfCurrentWeek(), now.getEndOfCurrentWeek()};
		case 2:
			return new PersianCalendar[]{now.getBeginningOfCurrentMonth(), now.getEndOfCurrentMonth()};
		case 3:
			return new PersianCalendar[]{now.getBeginningOfCurrentYear(), now.getEndOfCurrentYear()};
		case 4:
			return new PersianCalendar[]{report.dateA, report.dateB};
		default:
			return null;
		}
	}

	/**
	 * The date range as text, one date when it is a single day; null when the report has none.
	 */
	public String getSimpleDate() {
		PersianCalendar[] period = getPeriod(report);
		if (period == null)
			return null;
		if (period[0].equals(period[1]))
			return period[0].toFullString();
		return Locale.getString(context, R.string.from) + " " + period[0].toFullString() + " "
				+ Locale.getString(context, R.string.until) + " " + period[1].toFullString();
	}
}
