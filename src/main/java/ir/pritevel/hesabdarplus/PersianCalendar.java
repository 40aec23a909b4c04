package ir.pritevel.hesabdarplus;

import android.content.Context;
import android.text.format.Time;

import java.io.Serializable;

/**
 * PersianCalendar is a class to work with Iranian (Persian) date<br />
 *
 * * Note : Month starts from 1, and day starts from 1 too!<br /><br />
 *
 * Note that all returned values and all dates have same meaning; For example day of month in
 * valid Persian date is in range 1 to 31, 1 to 30 and 1 to 29 (30 in leap years) for first six
 * months, 7th to 11th month and last month respectively
 */
public class PersianCalendar implements Serializable, Comparable<PersianCalendar>
{
	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = -6083006217504098721L;

	/**
	 * Persian date integer, a static integer value
	 */
	public static final int PERSIAN_DATE = 1;

	/**
	 * Gregorian date integer, a static integer value
	 */
	public static final int GREGORIAN_DATE = 2;

	private int pYear; // Persian year
	private int pMonth; // Persian month
	private int pDay; // Persian day
	private int pWeekDay; // PersianDate week day

	/**
	* Get a representing PersianCalendar object for current persian date and time
	* @return representing PersianCalendar object
	*/
	public static PersianCalendar getNow()
	{
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		return new PersianCalendar(now);
	}

	/**
	 * Get system time in HH:MM format
	 * @return time in HH:MM format
	 */
	public static String getSystemTime()
	{
		Time now = new Time( Time.getCurrentTimezone() );
		now.setToNow();
		String hour = String.valueOf( now.hour );
		String minute = String.valueOf( now.minute );

		if( now.hour < 10 ) {
			hour = "0" + hour;
		}
		if( now.minute < 10 ) {
			minute = "0" + minute;
		}

		return hour + ":" + minute;
	}

	/**
	 * Returns null only if the stored date does not pass isValid, because the exception is caught
	 * and only printed.
	 */
	public PersianCalendar Clone()
	{
		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( pYear, pMonth, pDay, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Only year, month and day are compared. pCal must not be null.
	 */
	public boolean equals( PersianCalendar pCal )
	{
		return pCal.getYear() == pYear && pCal.getMonth() == pMonth && pCal.getDayOfMonth() == pDay;
	}

	/**
	 * Create a PersianCalendar object for representing Persian date for a Gregorian date
	 *
	 * @param gregorian
	 *            the Gregorian date
	 */
	public PersianCalendar( Time gregorian )
	{
		// shift week day so that Saturday becomes 0
		pWeekDay = gregorian.weekDay;
		if( pWeekDay == 6 ){
			pWeekDay = 0;
		}
		else if( pWeekDay == 0 ){
			pWeekDay = 1;
		}
		else {
			pWeekDay++;
		}

		// Time.month is zero based, so one is added to get a calendar month from 1 to 12.
		convertGregToJalali( gregorian.year, gregorian.month + 1, gregorian.monthDay );
	}

	/**
	 * Creates PersianCalendar object for representing Persian date of year "year", month
	 * "month", day "day"
	 *
	 * @param year
	 *            Persian year information
	 * @param month
	 *            Persian month information
	 * @param day
	 *            Persian day information
	 * @param _dateKind
	 *            this parameter can be one of PERSIAN_DATE and GREGORIAN_DATE
	 * @throws PersianDateException
	 *             in case being an invalid date PersianDateException will be thrown
	 */
	public PersianCalendar( int year, int month, int day, int _dateKind ) throws PersianDateException
	{
		// Only PERSIAN_DATE is handled. Any other kind leaves every field at 0.
		if( _dateKind == PERSIAN_DATE ) {
			if( !isValid( year, month, day ) ) {
				throw new PersianDateException();
			}

			pYear = year;
			pMonth = month;
			pDay = day;

			calculateWeekDay( year, month, day );
		}


	}

	/**
	 * exp must hold at least 8 digits as yyyyMMdd, the format toString produces. A shorter string
	 * makes substring throw, and a non-digit part makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public PersianCalendar( String exp, int _dateKind ) throws PersianDateException
	{
		int y ;
		int m ;
		int d ;
		y = Integer.valueOf( exp.substring( 0, 4 ) );
		m = Integer.valueOf( exp.substring( 4, 6 ) );
		d = Integer.valueOf( exp.substring( 6, 8 ) );

		// As in the int constructor, only PERSIAN_DATE sets the fields.
		if( _dateKind == PERSIAN_DATE ) {
			if( !isValid( y, m, d ) ) {
				throw new PersianDateException();
			}

			pYear = y;
			pMonth = m;
			pDay = d;

			calculateWeekDay( y, m, d );
		}

	}

	/**
	 * Check Persian date validation
	 *
	 * @param year
	 *            Persian date's year
	 * @param month
	 *            Persian date's month
	 * @param day
	 *            Persian date's day
	 * @return true if persian is valid else return false
	 */
	private boolean isValid( int year, int month, int day )
	{
		// Months 1 to 6 allow days up to 31, months 7 to 11 allow up to 30, and month 12 allows
		// 29, or 30 in a leap year.
		return year >= 1 && day >= 1
				&& day <= 31 && month >= 1
				&& month <= 12
				// check below for month length
				&& !(month > 6 && day > 30 && PersianCalendarUtils.isLeapYear( year ))
				&& !(month > 6 && day > 30)
				// check below about 29th of leap and none-leap years
				&& !(month == 12 && !PersianCalendarUtils.isLeapYear( year ) && day > 29);
	}

	private void convertGregToJalali( int y, int m, int d )
	{
		int nJulian = PersianCalendarUtils.greg_to_julian( y, m, d );
		long pDate = PersianCalendarUtils.julian_to_jalali( nJulian );
		// julian_to_jalali packs the date into one long: year from bit 16 up, month in bits 8 to
		// 15, day in the low 8 bits.
		pYear = (int) pDate >> 16;
		// Masking with 0xff00 before shifting keeps the year bits out of the month, so the month
		// must fit in 8 bits.
		pMonth = (int) (pDate & 0xff00) >> 8;
		pDay = (int) (pDate & 0xff);
	}

	private void calculateWeekDay( int y, int m, int d )
	{
		// Week day is counted from Persian year 1277, so years before 1277 give a negative offset
		// and the formula is only meant for later years.
		int tYear = y - 1277;
		int tMonth = m - 1;
		int tDay = d - 1;
		// Leap years since the base year are estimated from a 33 year cycle: one year in each 33
		// is dropped before dividing by 4.
		int numOfLeapYears = (tYear - (tYear + 1) / 33) / 4;
		// Each 31 day month moves the week day by 3 (31 % 7), and each 30 day month by 2 (30 % 7).
		// Six 31 day months add 18, so month 8 gives 1 * 2 + 18 = 20.
		int numOfMonth = (m < 7) ? tMonth * 3 : (tMonth - 6) * 2 + 18;

		// The constant 2 sets the week day of the base date, so that 0 means Saturday as
		// getDayOfWeek states.
		pWeekDay = (tYear + numOfLeapYears + numOfMonth + tDay + 2) % 7;
	}

	/**
	 * Set the month index.<br />
	 *
	 * @param monthIndex
	 *            can be range in [1, 12]
	 */
	public void setMonth( int monthIndex )
	{
		// validation
		if( monthIndex < 1 || monthIndex > 12 ) {
			// Before the month changes, the day is clamped to the new month's length so the stored
			// date stays valid.
			throw new IllegalStateException( "month index must be between 1 and 12" );
		}
		// about 30th of months
		if( monthIndex >= 7 ) {
			// 12th month
			if( monthIndex == 12 ) {
				// leap year
				if( PersianCalendarUtils.isLeapYear( pYear ) ) {
					if( pDay == 31 ) {
						pDay = 30;
					}
				}
				// none-leap year
				else {
					if( pDay == 31 || pDay == 30 ) {
						pDay = 29;
					}
				}
			}
			// not 12th month
			else {
				if( pDay == 31 ) {
					pDay = 30;
				}
			}
		}

		pMonth = monthIndex;
		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Set the day index.<br />
	 *
	 * @param dayIndex
	 *            can be range in [1, 29],[1, 30] or [[1, 31] depending to the month and year
	 */
	public void setDayOfMonth( int dayIndex )
	{
		// validation
		if( dayIndex < 1 ) {
			throw new IllegalStateException( "day index must be greater than 1" );
		}
		// The limit depends on the current month and year, so set those before the day.
		int curMonthLength = getCurrentMonthLength();
		if( dayIndex > curMonthLength ) {
			throw new IllegalStateException( "maximum day index for current month is "
					+ String.valueOf( curMonthLength ) );
		}

		pDay = dayIndex;
		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Set year
	 *
	 * @param yearIndex
	 */
	public void setYear( int yearIndex )
	{
		// validation
		if( yearIndex < 1 ) {
			throw new IllegalStateException( "year index must be greater than 1" );
		}
		// 12th month
		if( pMonth == 12 ) {
			// leap year
			if( PersianCalendarUtils.isLeapYear( yearIndex ) ) {
				if( pDay == 31 ) {
					pDay = 30;
				}
			}
			// none-leap year
			else {
				if( pDay == 31 || pDay == 30 ) {
					pDay = 29;
				}
			}
		}

		pYear = yearIndex;
		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Get year
	 *
	 * @return year
	 */
	public int getYear()
	{
		return pYear;
	}

	/**
	 * Get current month
	 *
	 * @return current month
	 */
	public int getMonth()
	{
		return pMonth;
	}

	/**
	 * Get name of current month
	 *
	 * @return the name of current month
	 */
	public String getMonthName( Context context )
	{
		// The array is indexed by pMonth - 1, so months_name must list the 12 months in order from
		// the first month.
		final String[] months = Locale.getStringArray( context, R.array.months_name );

		return months[pMonth - 1];
	}

	/**
	 * Get name of specified month by parameter
	 *
	 * @return the name of specified month
	 */
	public static String getMonthName( Context context, int m )
	{
		final String[] months = Locale.getStringArray( context, R.array.months_name );

		return months[m - 1];
	}

	/**
	 * Get name of specified month index
	 *
	 * @param index
	 *            month index
	 */
	public static String getMonthNameByIndex( Context context, int index )
	{
		final String[] months = Locale.getStringArray( context, R.array.months_name );

		// index is zero based here, unlike getMonthName(Context, int).
		return months[index];
	}

	/**
	 * Get current day of month
	 *
	 * @return current day of month
	 */
	public int getDayOfMonth()
	{
		return pDay;
	}

	/**
	 * Get current day of week. Saturday is 0 and Friday is 6.
	 *
	 * @return current day of week
	 */
	public int getDayOfWeek()
	{
		return pWeekDay;
	}

	/**
	 * Get day of week name during where is Sat - Fri
	 *
	 * @return day of week name
	 */
	public String getDayOfWeekName( Context context )
	{
		final String[] weekDays = Locale.getStringArray( context, R.array.days_of_week_name );

		// days_of_week_name must begin with Saturday to match pWeekDay.
		return weekDays[pWeekDay];
	}

	/**
	 * Get name of day week by index during where is Sat - Fri
	 *
	 * @param index
	 *            the day id during where is sat - Fri
	 * @return name the name of specified day of week
	 */
	public static String getDayOfWeekNameByIndex( Context context, int index )
	{
		final String[] weekDays = Locale.getStringArray( context, R.array.days_of_week_name );

		return weekDays[index];
	}

	/**
	 * Get current month length
	 *
	 * @return current month length
	 */
	public int getCurrentMonthLength()
	{
		int monthLength;
		if( pMonth < 7 ) {
			monthLength = 31;
		}
		else if( pMonth == 12 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
			monthLength = 29;
		}
		else {
			monthLength = 30;
		}

		return monthLength;
	}

	/**
	 * Returns PersianCalendar object and pDay information in yyyyMMdd format<br />
	 * Note that month and day has two digits
	 *
	 * @return persian date in 8 length string format
	 */
	@Override
	public String toString()
	{
		// The year is not padded. Only years of four digits give the 8 character form that the
		// String constructor and compareTo expect.
		String fString = Integer.toString( pYear );

		if( pMonth < 10 ) {
			fString = fString + "0" + Integer.toString( pMonth );
		}
		else {
			fString = fString + Integer.toString( pMonth );
		}

		if( pDay < 10 ) {
			fString = fString + "0" + Integer.toString( pDay );
		}
		else {
			fString = fString + Integer.toString( pDay );
		}

		return fString;
	}

	/**
	 * Returns PersianDate object and day information in yyyy/M/d format<br />
	 * Note that month and day has one to two digit legnth
	 *
	 * @return persian date in yyyy/M/d string format
	 */
	public String toFullString()
	{
		String fString = Integer.toString( pYear ) + "/" + Integer.toString( pMonth ) + "/"
				+ Integer.toString( pDay );

		return fString;
	}

	public String toFullString( int year, int month, int day )
	{
		String fString = Integer.toString( year ) + "/" + Integer.toString( month ) + "/"
				+ Integer.toString( day );

		return fString;
	}

	/**
	 * Add one day to the current date
	 */
	public void addDay()
	{
		// about 31th of months
		if( pMonth <= 6 ) {
			if( pDay == 31 ) {
				pDay = 1;
			}
			else {
				pDay++;
			}
		}
		// about 30th of months
		else if( pMonth >= 7 && pMonth <= 11 ) {
			if( pDay == 30 ) {
				pDay = 1;
			}
			else {
				pDay++;
			}
		}
		// about 30th and 29th of leap and none-leap esfand
		else if( pMonth == 12 ) {
			if( pDay == 30 ) {
				pDay = 1;
			}
			else if( pDay == 29 ) {
				if( PersianCalendarUtils.isLeapYear( pYear ) ) {
					pDay = 30;
				}
				else {
					pDay = 1;
				}
			}
			else {
				pDay++;
			}
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Subtract one day from the current pDay
	 */
	public void subtractDay()
	{
		// The day wraps to the last day of the same month. The month is never changed.
		if( pDay == 1 ) {
			// about 31th of months
			if( pMonth <= 6 ) {
				pDay = 31;
			}
			// about 30th of months
			else if( pMonth >= 7 && pMonth <= 11 ) {
				pDay = 30;
			}
			// about 30th and 29th of leap and none-leap esfand
			else if( pMonth == 12 ) {
				if( PersianCalendarUtils.isLeapYear( pYear ) ) {
					pDay = 30;
				}
				else {
					pDay = 29;
				}
			}
		}
		else {
			pDay--;
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Add one pDay to the current pDay without messing up with month
	 *
	 *
	 */
	public void justAddDay()
	{
		int monthLength = getCurrentMonthLength();
		// At the last day nothing happens, and the week day is not recalculated.
		if( pDay < monthLength ) {
			pDay++;
			calculateWeekDay( pYear, pMonth, pDay );
		}
	}

	/**
	 * Subtract one pDay from the current pDate without messing up with month
	 *
	 *
	 */
	public void justSubtractDay()
	{
		if( pDay > 1 ) {
			pDay--;
			calculateWeekDay( pYear, pMonth, pDay );
		}
	}

	/**
	 * Add one month to the current month without messing up with year Note that if current month
	 * is 12 nothing will happened, if current pDay is 31 and current month is 6 then pDay will
	 * change to 30 and if current pDay is 30 and current month is 11 in none-leap year then pDay
	 * will change to 29
	 *
	 *
	 */
	public void justAddMonth()
	{
		// Moving from month 6 to 7 or from 11 to 12 can shorten the month, so the day is clamped
		// first.
		if( pMonth == 12 ) {
			return;
		}
		else if( pMonth == 6 ) {
			if( pDay == 31 ) {
				pDay = 30;
			}

			pMonth++;
		}
		else if( pMonth == 11 ) {
			if( pDay == 30 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
				pDay = 29;
			}

			pMonth++;
		}
		else {
			pMonth++;
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Subtract one month from the current month without messing up with year<br />
	 * Note that if current month is 1 nothing will happen
	 *
	 *
	 */
	public void justSubtractMonth()
	{
		if( pMonth != 1 ) {
			pMonth--;

			calculateWeekDay( pYear, pMonth, pDay );
		}
	}

	/**
	 * Add one month to the current month<br />
	 * Note that if current month is 12 then new month will be 1 in the same year, if current pDay
	 * is 31 and current month is 6 then pDay will change to 30 and if current pDay is 30 and
	 * current month is 11 in none-leap year then pDay will change to 29
	 *
	 *
	 */
	public void addMonth()
	{
		if( pMonth == 12 ) {
			pMonth = 1;
		}
		else if( pMonth == 6 ) {
			if( pDay == 31 ) {
				pDay = 30;
			}

			pMonth++;
		}
		else if( pMonth == 11 ) {
			if( pDay == 30 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
				pDay = 29;
			}

			pMonth++;
		}
		else {
			pMonth++;
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Subtract one month from the current month.<br />
	 * Note that if current month is 1, then new month will be 12 in the same year and pDay 30 or 31
	 * will change to 30 or 29 according to leap or none-leap year
	 *
	 *
	 */
	public void subtractMonth()
	{
		// Leaving month 1 for month 12 in the same year needs the day clamped to 30 or 29.
		if( pMonth == 1 ) {
			if( pDay >= 30 ) {
				if( PersianCalendarUtils.isLeapYear( pYear ) ) {
					pDay = 30;
				}
				else {
					pDay = 29;
				}
			}
			pMonth = 12;

		}
		else {
			// Moving back from month 7 to 6 keeps days of 30 or less, which are always valid in
			// months 1 to 6, so no clamp is needed.
			pMonth--;
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Add one year to the current pDay.<br />
	 * Note that if current month is 12 and current pDay is 30 and new year is none-leap then
	 * pDay will change to 29
	 *
	 *
	 */
	public void addYear()
	{
		pYear++;

		// The leap test uses the new year, so the date 12/30 is kept only when it is still valid.
		if( pMonth == 12 ) {
			if( pDay == 30 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
				pDay = 29;
			}
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	/**
	 * Subtract one year from the current pDay<br />
	 * Note that if current month is 12 and current pDay is 30 and new year is none-leap then
	 * pDay will change to 29
	 *
	 *
	 */
	public void subtractYear()
	{
		pYear--;

		if( pMonth == 12 ) {
			if( pDay == 30 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
				pDay = 29;
			}
		}

		calculateWeekDay( pYear, pMonth, pDay );
	}

	public PersianCalendar AddDays( int days )
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		int _d = 0;
		int m_31 = 0;
		int m_30 = 0;
		int m_29 = 0;

		int remaining[] = new int[4];

		for( int i = 0; i < 4; i++ ) {
			remaining[i] = 0;
		}

		// remaining[0] counts the days left in the current month, remaining[1] the whole 31 day
		// months after it, remaining[2] the 30 day months, and remaining[3] a 29 day month.
		boolean isLeap = PersianCalendarUtils.isLeapYear( pYear );

		if( pMonth < 7 ) {
			remaining[0] = 31 - pDay;
			remaining[1] = 6 - pMonth;
			if( isLeap ) {
				remaining[2] = 6;
				remaining[3] = 0;
			} else {
				remaining[2] = 5 ;
				remaining[3] = 1 ;
			}
		} else if( pMonth == 12 && !isLeap) {
			remaining[0] = 29 - pDay;
		} else {
			remaining[0] = 30 - pDay;
			if( isLeap ) {
				remaining[2] = 12 - pMonth;
				remaining[3] = 0;
			} else {
				remaining[2] = 11 - pMonth;
				remaining[3] = 1;
			}
		}

		// Example: on 3/10 with days = 15, remaining[0] is 21, so only the day moves, to 25.
		if ( days <= remaining[0] ) {
			_d = days;
		} else if (days <= remaining[0] + (remaining[1]*31)) {
			// Days past the first of the next month.
			days = days - remaining[0] - 1;
			d = 1;
			m++;

			// Example: on 3/10 with days = 40, days becomes 40 - 21 - 1 = 18. That gives m_31 = 0
			// and _d = 18, so the result is 4/19.
			m_31 = days / 31;
			_d = days % 31;
		} else if (days <= remaining[0] + (remaining[1]*31) + (remaining[2]*30)) {
			days = days - remaining[0] - 1;
			d = 1;
			m++;

			days -= (remaining[1]*31) ;
			m_31 = remaining[1];
			m_30 =  days / 30;
			_d = days % 30 ;

		} else {
			if( isLeap ){
			}
		}

		d = d + _d;
		m = m + m_31 + m_30 + m_29;

		PersianCalendar result = null;

		try {
			result = new PersianCalendar( y, m, d, PersianCalendar.PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Get next day without changing the current pDay<br />
	 * Note that if current pDay is 29 in 12th month and current year is leap then next pDay will be
	 * 30
	 *
	 * @return next pDay for current pDay
	 */
	public PersianCalendar getNextDay()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		// Unlike addDay, the month and year roll over here, and the current object is not changed.
		if( pMonth <= 6 ) {
			if( pDay == 31 ) {
				d = 1;
				m++;
			}
			else {
				d++;
			}
		}
		else if( pMonth >= 7 && pMonth <= 11 ) {
			if( pDay == 30 ) {
				d = 1;
				m++;
			}
			else {
				d++;
			}
		}
		else if( pMonth == 12 ) {
			if( pDay == 30 ) {
				d = 1;
				m = 1;
				y++;
			}
			else if( pDay == 29 ) {
				if( PersianCalendarUtils.isLeapYear( pYear ) ) {
					d++;
				}
				else {
					d = 1;
					m = 1;
					y++;
				}
			}
			else {
				d++;
			}
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Returns the previous day
	 *
	 * Note that if current pDay is 1
	 * in 1st pMonth of current pYear, then previous pDay will be 30th or 29th of 12th pMonth of
	 * previous pYear
	 *
	 * @return the previous pDay
	 */
	public PersianCalendar getPreviousDay()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		if( pDay == 1 ) {
			if( pMonth == 1 ) {
				// Day 1 of month 1 steps back to the last day of the previous year's month 12, so
				// the leap test uses pYear - 1.
				if( PersianCalendarUtils.isLeapYear( pYear - 1 ) ) {
					d = 30;
				}
				else {
					d = 29;
				}

				m = 12;
				y--;
			}
			else if( pMonth <= 7 ) {
				d = 31;
				m--;
			}
			else if( pMonth >= 8 ) {
				d = 30;
				m--;
			}
		}
		else {
			d--;
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Get the beginning and end of next week
	 *
	 * @return next week
	 */
	public PersianCalendar[] getNextWeek()
	{
		PersianCalendar[] arr = new PersianCalendar[2];
		PersianCalendar temp;

		temp = getEndOfCurrentWeek();
		temp = temp.getNextDay();

		arr[0] = temp;
		arr[1] = temp.getEndOfCurrentWeek();

		return arr;
	}

	/**
	 * Get the beginning and end of previous week
	 *
	 * @return pervious week
	 */
	public PersianCalendar[] getPreviousWeek()
	{
		PersianCalendar[] arr = new PersianCalendar[2];
		PersianCalendar temp;

		temp = getBeginningOfCurrentWeek();
		temp = temp.getPreviousDay();

		arr[0] = temp.getBeginningOfCurrentWeek();
		arr[1] = temp;

		return arr;
	}

	/**
	 * Get next pMonth without chaning the current pMonth<br />
	 * Note that if current pMonth is 11 and current pDay is 30 in none-leap year next pDay is 29
	 * and if current pDay is 31 and current pMonth is 6 then pDay will be 30. Note If the current
	 * pMonth is 12th then next pMonth will be 1st pMonth of New pYear
	 *
	 * @return next pMonth
	 */
	public PersianCalendar getNextMonth()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		if( pMonth == 12 ) {
			m = 1;
			y++;
		}
		else if( pMonth == 6 ) {
			if( pDay == 31 ) {
				d = 30;
			}

			m++;
		}
		else if( pMonth == 11 ) {
			if( pDay == 30 && !PersianCalendarUtils.isLeapYear( pYear ) ) {
				d = 29;
			}

			m++;
		}
		else {
			m++;
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Get previous pMonth without chaning the current pMonth<br />
	 * Note : if current pMonth is 1st and and selected pDay is 30 or 31, then pDay will be 30 or 29
	 * (according to leap and none-leap year). Note if current pMonth is 1st, then returned pMonth will
	 * be 12th and pYear is descreased by one untis ...
	 *
	 * @return previous pMonth
	 */
	public PersianCalendar getPreviousMonth()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		if( pMonth == 1 ) {
			if( pDay >= 30 ) {
				if( PersianCalendarUtils.isLeapYear( pYear - 1 ) ) {
					d = 30;
				}
				else {
					d = 29;
				}
			}

			m = 12;
			y--;
		}
		else {
			m--;
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Get next pYear without chaning the current pYear
	 *
	 * Important Note that if current pMonth is 12 and current pDay is 30, then next pYear will be
	 * month 12 too and pDay become 29... for example next pYear of yyyy-12-30 in 1389 is 1390-12-29
	 *
	 *
	 * @return next pYear
	 */
	public PersianCalendar getNextYear()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		y++;

		// 12/30 exists only in leap years. The day is set to 29 without checking whether the new
		// year is leap.
		if( pMonth == 12 ) {
			if( pDay == 30 ) {
				d = 29;
			}
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * Get previous pYear without chaning the current pYear
	 *
	 * Important Note that if current pMonth is 12 and current pDay is 30, then previous pYear will be
	 * month 12 too and pDay become 29... for example previous pYear of yyyy-12-30 in 1389 is 1388-12-29
	 *
	 *
	 * @return previous pYear
	 */
	public PersianCalendar getPreviousYear()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		y--;

		if( pMonth == 12 ) {
			if( pDay == 30 ) {
				d = 29;
			}
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	/**
	 * @return the actual date of beginning of the current week
	 */
	public PersianCalendar getBeginningOfCurrentWeek()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		// pWeekDay counts from Saturday, so pDay - pWeekDay is the Saturday of this week. A value
		// below 1 falls in the previous month, with -i days counted back from its end.
		int i = pDay - pWeekDay;
		if( i < 1 ) {
			// Going back from month 7 lands in month 6, which has 31 days, so month 7 uses 31.
			if( pMonth <= 7 ) {
				if( pMonth == 1 ) {
					if( PersianCalendarUtils.isLeapYear( pYear - 1 ) ) {
						d = 30 - (-i);
					}
					else {
						d = 29 - (-i);
					}
					m = 12;
					y--;
				}
				else {
					d = 31 - (-i);
					m--;
				}
			}
			else if( pMonth > 7 ) {
				d = 30 - (-i);
				m--;
			}
		}
		else {
			d = i;
		}

		PersianCalendar calendar = null;
		try {
			calendar = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return calendar;
	}

	/**
	 * @return the actual date of end of the current week
	 */
	public PersianCalendar getEndOfCurrentWeek()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		// The week ends on Friday, 6 - pWeekDay days ahead. Example: day 29 of month 2, a
		// Wednesday (4), gives i = 31, still in the month.
		int i = pDay + (6 - pWeekDay);
		if( pMonth < 7 ) {
			if( i > 31 ) {
				d = i - 31;
				m++;
			}
			else {
				d = i;
			}
		}
		else if( pMonth > 6 && pMonth < 12 ) {
			if( i > 30 ) {
				d = i - 30;
				m++;
			}
			else {
				d = i;
			}
		}
		else if( pMonth == 12 ) {
			if( PersianCalendarUtils.isLeapYear( pYear ) ) {
				if( i > 30 ) {
					d = i - 30;
					m = 1;
					y++;
				}
				else {
					d = i;
				}
			}
			else {
				if( i > 29 ) {
					d = i - 29;
					m = 1;
					y++;
				}
				else {
					d = i;
				}
			}
		}

		PersianCalendar calendar = null;
		try {
			calendar = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return calendar;
	}

	public PersianCalendar getBeginningOfCurrentMonth()
	{
		int d = 1;
		int m = pMonth;
		int y = pYear;

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	public PersianCalendar getEndOfCurrentMonth()
	{
		int d = pDay;
		int m = pMonth;
		int y = pYear;

		if( pMonth < 7 ) {
			d = 31;
		} else if( pMonth == 12 && !PersianCalendarUtils.isLeapYear(pYear)) {
			d = 29;
		} else {
			d = 30;
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}


	public PersianCalendar getBeginningOfCurrentYear()
	{
		int d = 1;
		int m = 1;
		int y = pYear;

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	public PersianCalendar getEndOfCurrentYear()
	{
		int d = pDay;
		int m = 12;
		int y = pYear;

		if( PersianCalendarUtils.isLeapYear(pYear) ) {
			d = 30;
		} else {
			d = 29;
		}

		PersianCalendar pd = null;
		try {
			pd = new PersianCalendar( y, m, d, PERSIAN_DATE );
		} catch (PersianDateException e) {
			e.printStackTrace();
		}

		return pd;
	}

	@Override
	public int compareTo(PersianCalendar cal)
	{
		// This relies on toString giving yyyyMMdd with 4 digit years, so the numbers order the
		// same way as the dates.
		int thisObjCal = Integer.valueOf(this.toString());
		int anotherObjCal = Integer.valueOf(cal.toString());

		if (thisObjCal>anotherObjCal) {
			return 1;
		}

		if (thisObjCal<anotherObjCal) {
			return -1;
		}

		return 0;
	}

	/**
	 * PersianDateException is an exception that is thrown when we want to crteate a PersianCalendar
	 * with invalid date
	 */
	public class PersianDateException extends Exception
	{
		/**
		 * serial version id
		 */
		private static final long serialVersionUID = 1L;
		String errorMsg;

		/**
		 * With no message, getMessage() returns null and only getError() gives "unknown".
		 */
		PersianDateException()
		{
			errorMsg = "unknown";
		}

		PersianDateException( String error )
		{
			super( error );
			errorMsg = error;
		}

		public String getError()
		{
			return errorMsg;
		}
	}
}
