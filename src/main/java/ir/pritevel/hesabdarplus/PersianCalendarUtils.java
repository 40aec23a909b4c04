/*
 * Converts Gregorian dates to Julian day numbers and Julian day numbers to Jalali dates, tests
 * Jalali leap years and counts the days between two PersianCalendar dates. Per-year data flows
 * through out-parameter arrays: days[0] receives the Julian day number of a year's first day,
 * days[1] the first day of the next year, and month_data the twelve month lengths. Gregorian years
 * go through get_calendar_data_gregorian and get_jul_greg_year_data. Jalali years go through
 * get_calendar_data_jalali and get_jalali_year_data, which uses the break table for years in range
 * and the 2820-year cycle outside it. The only shared state is the static constants and tables.
 */
package ir.pritevel.hesabdarplus;

public class PersianCalendarUtils {
    public static final long EPOCH= 1948321;
    public static final int UPPER_PERSIAN_YEAR = 2327;
    public static final int LOWER_PERSIAN_YEAR = -1096;
    /**
     * Added (plus one) in get_jul_greg_year_data so that days[0] becomes the Julian day number of
     * 1 January of the year.
     */
    public static final int JUL_GREG_CALENDAR_EPOCH = 1721060;
    /**
     * Base day number used by jalali_jd0 and by the first year guess in julian_to_jalali.
     */
    public static final int JALALI_ZERO = 1947954;
    /**
     * Upper year bounds of the intervals that jalali_jd0 scans; each entry pairs with the deltas
     * value at the same index, and the last bound is UPPER_PERSIAN_YEAR + 1.
     */
    private static final short breaks[] = { -708, -221, -3, 6, 394, 720, 786, 1145, 1635, 1701, 1866,
            2328,};
    private static final short deltas[] = { 1108, 1047, 984, 1249, 952, 891, 930, 866, 869, 844, 848, 852,};
    /**
     * Year 1399 gives 1399-474=925, +474+38=1437, *682=980034, mod 2816=66, which is below 682, so
     * it is leap; mod uses a floor so years before 474 still give non-negative remainders.
     */
    public static boolean isLeapYear(long jalali_year){
        return(mod((mod(jalali_year-474.0, 2820.0)+474.0+38.0)*682.0, 2816.0) < 682);
    }

    /**
     * Julian day of 1 January plus the lengths of the earlier months plus day-1; for 2000-03-01
     * that is 2451545+31+29+0=2451605.
     */
    public static int greg_to_julian(int year, int month, int day){
        boolean rval;
        int jd;

        int mdata[] = new int [12];
        int year_ends[] = new int [2];

        rval = get_calendar_data_gregorian(year, year_ends, mdata);
        if ( ! rval ) {

            jd = year_ends[0];
            for (int i=0; i<month - 1; i++){

                jd += mdata[i];

            }

            jd += day - 1;
            return jd;
        }

        return 0;
    }

    /**
     * Result packs year<<16 | month<<8 | day, with month and day 1-based; for jd 2460390 the guess
     * is (2460390-1947954)/365=1403, that year starts exactly at jd, and the result holds 1403, 1,
     * 1.
     */
    public static long julian_to_jalali(int jd){
        int i, curr_jd, year, month, day;

        int year_ends[] = new int[2];
        int month_data[]= new int[12];

        year = day = -1;
        // The guess can be off by a year because Jalali years are not all 365 days, so the loop
        // below corrects it.
        year = (jd - JALALI_ZERO)/365;             /* First guess */

        // Repeats while the year is in the supported range, moving the year one step toward jd
        // each pass until [days[0], days[1]) contains jd.
        while (! get_calendar_data_jalali(year, year_ends, month_data)){
            if (year_ends[0] > jd)
                year--;
            if (year_ends[1] <= jd)
                year++;
            if (year_ends[0] <= jd && year_ends[1] > jd){
                curr_jd = year_ends[0];
                // Walks the months, subtracting each month's length until the offset fits inside
                // one; day is 0-based until it is returned.
                for (i = 0; i < 12; i++) {
                    day = jd-curr_jd;
                    if (day < month_data[i])
                    {
                        month = i+1;
                        day += 1;
                        return  (year << 16 | month << 8 | day);
                    }
                    curr_jd += month_data[i];
                }

                return  (year << 16 | (0xFFFFFF00) | day);
            }
        }

        return  (year << 16 | (0xFFFFFF00) | day);
    }
    /**
     * Fills days[0] and month_data for the Gregorian year, then sets days[1] to days[0] plus the
     * year's total length, the first day of the next year.
     */
    static boolean get_calendar_data_gregorian(int year, int days[], int month_data[]){
        boolean rval = false;
        get_jul_greg_year_data(year, days, month_data, false);
        if (! rval) {
            days[1] = days[0];
            for (int i = 0; i < 12; i++) {
                days[1] += month_data[i];
            }
        }

        return rval;
    }
    /**
     * Returns true when the year is outside LOWER_PERSIAN_YEAR..UPPER_PERSIAN_YEAR, which ends the
     * search loop in julian_to_jalali.
     */
    static boolean get_calendar_data_jalali(int year, int days[], int month_data[]){
        boolean rval = false;
        int i;

        get_jalali_year_data(year, days, month_data, false);
        if ((year < LOWER_PERSIAN_YEAR) || (year > UPPER_PERSIAN_YEAR))
            rval = true;

        if (! rval) {
            days[1] = days[0];

            for (i = 0; i < 12; i++) {
                days[1] += month_data[i];
            }
        }

        return rval;
    }

    /**
     * For the year 2000 (not Julian): 730000+500-20+5=730485, one less for the leap year, plus
     * 1721061 gives 2451545.
     */
    static void get_jul_greg_year_data(int year, int days[], int month_data[], boolean julian){
        final int months[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        int i;


        // Compute the jd of 0/0/0.
        if (year >= 0) {

            // year/4 counts the multiples of 4 from 4 up to and including year itself.
            days[0] = year * 365 + year / 4;
            if (! julian){
                days[0] += -(year) / 100 + year / 400;

            }
        }
        else {
            // Java division truncates toward zero, so the offsets by 3, 99 and 399 turn it into
            // floor division for negative years.
            days[0] = year * 365 + (year-3) / 4;
            if (! julian){
                days[0] += -(year-99) / 100 + (year-399) / 400;
            }
        }

        if (julian)
            days[0] -= 2;

        // Fill month_data array.
        for(i = 0; i <= months.length -1; i++){
            month_data[i] = months[i];
        }

        // Take care of leap years as necessary.
        if ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0) || julian)){
            month_data[1] = 29;
            days[0]--;
        }

        // Normalize to the Julian calendar epoch
        days[0] += JUL_GREG_CALENDAR_EPOCH+1;
    }

    /**
     * days[0] and days[1] hold the first day of this year and of the next; years outside the
     * supported range use the 2820-year cycle regardless of ismodern.
     */
    static void get_jalali_year_data(int year, int days[], int month_data[], boolean ismodern){
        int i;

        if (year < LOWER_PERSIAN_YEAR || year > UPPER_PERSIAN_YEAR) {
            ismodern = true;
        }


        if (ismodern) {
            days[0] = persian_modern_jd0(year) + 1;
            days[1] = persian_modern_jd0(year+1) + 1;
        }
        else {
            days[0] = jalali_jd0(year) + 1;
            days[1] = jalali_jd0(year+1) + 1;
        }


        for (i = 0; i <= 5; i++)         // first six month has 31 days
            month_data[i] = 31;

        for (i = 6; i <= 10; i++)        // next five month has 30 days
            month_data[i] = 30;

        // 6*31 + 5*30 = 336; a 366-day year leaves 30 days for month 12 and a 365-day year leaves
        // 29.
        month_data[11] = days[1] - days[0] - 336;   // 12'th month has 29 days or 30 days
    }
    /**
     * Uses the first interval whose break exceeds the year; for 1403 that is index 8 (delta 869),
     * giving 1947954+512095+(869+425109)/1250 = 2460389, and get_jalali_year_data adds one.
     */
    private static int jalali_jd0(int jalali_year){
        int i;

        if (jalali_year >= LOWER_PERSIAN_YEAR) {
            for (i = 0; i < 12; i++) {

                if (jalali_year < breaks[i]) {
                    int rval = JALALI_ZERO +  jalali_year*365 + (deltas[i]+jalali_year*303)/1250;
                    if (i < 3) rval--;
                    return rval;

                }
            }
            // Reached for years at or above the last break, 2328; -1 is returned instead of a day
            // number.
            System.out.println("the value must be bigger than " + String.valueOf(LOWER_PERSIAN_YEAR) + " and less than " + String.valueOf(UPPER_PERSIAN_YEAR));
            return -1;
        }
        System.out.println("the value must be bigger than " + String.valueOf(LOWER_PERSIAN_YEAR));
        return -1;

    }
    /**
     * Maps the year to epyear within one 2820-year cycle, counts days and leap days inside the
     * cycle, then adds 1029983 days for each whole cycle.
     */
    private static int persian_modern_jd0(int year){
        int epbase = year - 474;
        // 282000000 is 100000 cycles of 2820, added so the remainder stays non-negative for years
        // far below 474.
        int epyear = 474 + (282000000 + epbase) % 2820;
        int persian_epoch = 1948320;
        int rval =
                /* Add days for this year and past years */
                (epyear - 1) * 365 +
                        /* Add leap days */
                        (epyear * 31 - 5) / 128 +
                        /* Add days for past 2820y periods */
                        ((year - epyear) / 2820) * 1029983 +
                        /* Add the beginning of the Persian Epoch */
                        persian_epoch;

        return rval;
    }

    /**
     * Floor-based remainder that takes the sign of b: mod(-1, 2820) is 2819, not -1; the result is
     * truncated to long.
     */
    public static long mod(double a, double b){
        return (long) (a - (b * Math.floor(a/b)));
    }
    /**
     * Orders the dates by the integer value of their toString. It then sums the days left from d1
     * up to the same day number in the next month, the whole months of each length and the whole
     * years between.
     */
    public static int dayDiff(PersianCalendar date1,PersianCalendar date2){
        if (Integer.valueOf(date1.toString()) == Integer.valueOf(date2.toString())) return 0;
        // Order the dates so that (y1, m1, d1) is the earlier one
        int d1,d2,m1,m2,y1,y2;
        if (Integer.valueOf(date1.toString()) < Integer.valueOf(date2.toString())){
            d1 = date1.getDayOfMonth();
            m1 = date1.getMonth();
            y1 = date1.getYear();
            d2 = date2.getDayOfMonth();
            m2 = date2.getMonth();
            y2 = date2.getYear();
        }else{
            d1 = date2.getDayOfMonth();
            m1 = date2.getMonth();
            y1 = date2.getYear();
            d2 = date1.getDayOfMonth();
            m2 = date1.getMonth();
            y2 = date1.getYear();
        }

        int dDiff = d2-d1;
        int mDiff = m2-m1;
        int yDiff = Math.abs((y2-y1));

        // Count the whole months of each length and the whole years in between
        int i1,m_29,m_30,m_31,y_366,y_365,y;
        // The earlier year's leap status sets the length of its month 12, which either dDiff or
        // the month counts include.
        boolean isLeap = isLeapYear(y1);
        if (y2==y1){
            y=0;
            if (m2==m1){
                m_29=m_30=m_31=y_366=0;
            }else{
                int m = mDiff-1;
                m_29=m_30=m_31=0;
                // Same year, 2/10 to 5/3: dDiff=-7, m_31=min(5,3)-1=2, m_30=0, dDiff+31=24, total
                // 24+62=86.
                if (m1<7){
                    int m1_with_31 = 7-m1;
                    m_31 = Math.min(m1_with_31,m2-m1)-1;
                    m_30 = m-m_31;
                    dDiff+=31;
                }else{
                    m_30 = m2-Math.max(7,m1)-1;
                    m_31 = m-m_30;
                    if (m1==12){
                        dDiff+=(isLeap) ? 30 : 29;
                    }else{
                        dDiff+=30;
                    }
                }
            }
        }else{
            // Months after m1 to the end of y1, then months before m2 in y2; e.g. 1402/11/20 to
            // 1403/2/5: dDiff=-15+30=15, one 30-day month turned to 29, one 31-day month, total
            // 75.
            y=yDiff-1;
            m_29=m_30=m_31=0;
            if (m1<7){
                int m1_with_31 = 7-m1;
                dDiff+=31;
                m_31 = m1_with_31-1;
                m_30 = 12-m1-m_31;
            }else{
                int m1_with_30 = 12-m1;
                m_30=12-Math.max(7,m1);
                m_31 = m1_with_30-m_30;
                if (m1==12){
                    dDiff+=(isLeap) ? 30 : 29;
                }else{
                    dDiff+=30;
                }
            }
            mDiff += 11;
            // Month 12 of a year that is not leap has 29 days; when m1 is 12 it is already in dDiff.
            if (!isLeap && m1<12){
                if (m_30>0) m_30--;
                m_29++;
            }
            // Months 1..m2-1 of the later year: the first six have 31 days and months 7 onward
            // have 30.
            m_31+=Math.min(7,m2)-1;
            if (m2>7) m_30+=m2-7;
        }


        // For five or more years in between, the leap years come from a formula with eight per 33
        // years (yDiff 33 gives 8); fewer years are tested one by one.
        if (y>=5){
            y_366 = (yDiff-(yDiff+1)/33)/4;
        }else{
            y_366 = 0;
            for (i1=0;i1<y;i1++){
                if (isLeapYear(y1+1+i1)) y_366++;
            }
        }
        y_365 = y-y_366;

        return dDiff + m_29*29 + m_30 * 30 + m_31 * 31 + y_365 * 365 + y_366 * 366;
    }
}
