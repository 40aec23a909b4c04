/*
 * Holds a clock time as separate hour, minute and second ints, with no range checks in the
 * constructors or setters. getNow fills one from the device clock, and parse builds one from a
 * compact digit string such as "0930" or "093015". The formatters zero-pad each field below 10:
 * toString gives "HHmmss" with no separators, toFullString gives "HH:mm:ss" and toShortString
 * gives "HH:mm". The add and subtract methods stop at the bounds 0..23 and 0..59 instead of
 * wrapping.
 */
package ir.pritevel.hesabdarplus;

public class Time{
	private int mHour;
	private int mMinute;
	private int mSecond;

	// Constructor
	public Time() {
		mHour = 0;
		mMinute = 0;
		mSecond = 0;
	}

	public Time(int hour, int min, int sec) {
		mHour = hour;
		mMinute = min;
		mSecond = sec;
	}
	
	/**
	 * Builds a new Time from the three fields rather than calling super.clone, so no
	 * CloneNotSupportedException can arise even though the class does not implement Cloneable.
	 */
	@Override
	public Time clone(){
		Time tm = new Time(mHour, mMinute, mSecond);
		return tm;
	}
	
	public static Time getNow(){
		// The platform Time object is used only to read the current hour, minute and second in the
		// device's current time zone; no date part is kept.
		android.text.format.Time now = new android.text.format.Time(android.text.format.Time.getCurrentTimezone());
		now.setToNow();
		Time t=new Time();
		t.setHour(now.hour);
		t.setMinute(now.minute);
		t.setSecond(now.second);
		return t;
	}
	
	/**
	 * Pads a single digit to two places: hour 7 gives "07" and hour 14 gives "14".
	 */
	public String getShowingHour(){
		if(mHour<10)
			return "0"+String.valueOf(mHour);
		else
			return String.valueOf(mHour);
	}
	
	public int getHour() {
		return mHour;
	}
	
	public void setHour(int mHour) {
		this.mHour = mHour;
	}

	public String getShowingMinute(){
		if(mMinute<10)
			return "0"+String.valueOf(mMinute);
		else
			return String.valueOf(mMinute);
	}

	public int getMinute() {
		return mMinute;
	}

	public void setMinute(int mMinute) {
		this.mMinute = mMinute;
	}

	public int getSecond() {
		return mSecond;
	}

	public void setSecond(int mSecond) {
		this.mSecond = mSecond;
	}

	public void addHour(int value){
		mHour = Math.min(mHour + value, 23);
	}
	
	public void addMinute(int value){
		mMinute = Math.min(mMinute + value, 59);
	}
	
	public void subtractHour(int value){
		mHour = Math.max(mHour - value, 0);
	}
	
	public void subtractMinute(int value){
		mMinute = Math.max(mMinute - value, 0);
	}
	
    /**
     * Concatenates the zero-padded fields with no separator, so 9:05:03 gives "090503"; parse's
     * six-character branch reads this form back.
     */
    @Override
    public String toString() {
        String str = "";
        if (mHour<10) {
            str = str + "0" + Integer.toString(mHour);
        }else {
            str = str + Integer.toString(mHour);
        }
        if (mMinute<10) {
            str = str + "0" + Integer.toString(mMinute);
        } else {
            str = str + Integer.toString(mMinute);
        }
        if(mSecond<10){
            str=str+"0"+Integer.toString(mSecond);
        }else{
            str=str+Integer.toString(mSecond);
        }
        return str;
    }

    /**
     * Same padding as toString, but with colons: 9:05:03 gives "09:05:03".
     */
    public String toFullString(){
        StringBuilder str=new StringBuilder();
        if(mHour<10)
            str.append("0");
        str.append(mHour);
        str.append(":");
        if(mMinute<10)
            str.append("0");
        str.append(mMinute);
        str.append(":");
        if(mSecond<10)
            str.append("0");
        str.append(mSecond);
        return str.toString();
    }

    public String toShortString(){
        StringBuilder str=new StringBuilder();
        if(mHour<10)
            str.append("0");
        str.append(mHour);
        str.append(":");
        if(mMinute<10)
            str.append("0");
        str.append(mMinute);
        return str.toString();
    }

    /**
     * Accepts three shapes. "0" returns null, four characters "HHmm" give a time with second 0,
     * and six characters "HHmmss" give a full time. Any other length throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static Time parse(String time) throws NullPointerException{

		if (time == null) {
			throw new NullPointerException();
		}

    	Time t;

    	int count = time.length();
		// Checked before the length, so the one-character "0" means "no time" rather than an
		// invalid length.
		if (time.equals("0")) {
			t = null;
		} else if (count == 4) {
			t = new Time();
			int h=0, m=0;
			// In the four-digit form, non-digit text returns null instead of throwing; for
			// example, "ab30" gives null.
			try {
				h = Integer.valueOf(time.substring(0, 2));
				m = Integer.valueOf(time.substring(2, 4));
			} catch (NumberFormatException exception) {
				return null;
			}

			t.setHour(h);
			t.setMinute(m);
			t.setSecond(0);
			
			// The range check is done in this branch: "2460" gives null because hour 24 is outside
			// 0..23, while "2359" passes.
			if(t.mHour<0 || t.mHour>23){
				t=null;
			}
			else{
				if(t.mMinute<0 || t.mMinute>59){
					t=null;
				}
			}
		} else if(count == 6){
			t = new Time();
			t.setHour(Integer.valueOf(time.substring(0, 2)));
			t.setMinute(Integer.valueOf(time.substring(2, 4)));
			t.setSecond(Integer.valueOf(time.substring(4, 6)));
		}
		else{
			throw new IllegalArgumentException();
		}
		return t;
    }
}
