/*
 * Returns UI strings for the language held in the static theLanguage. For Farsi it uses the given
 * resource as it is and reshapes it with PersianReshape when checkFarsiSupport has set
 * farsiSupport to 10. For English it looks up a sibling resource whose name ends in "_en".
 * farsiSupport caches the width test: 0, its initial value, runs the test, 10 means reshape, and
 * 100 means leave the text unchanged.
 */
package ir.pritevel.hesabdarplus;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

public class Locale {
	public final static int FARSI = 1;
	public final static int ENGLISH = 2;
	public final static String ISO_FARSI = "fa";
	public final static String ISO_ENGLISH = "en";

	public static int theLanguage = FARSI;
	public static int farsiSupport;



	/**
	 * A null input returns null; for English, or for any other language value, the input comes
	 * back unchanged.
	 */
	public static String getString(String str) {
		String result = null;
		if (str != null) {
			result=str;
			switch (theLanguage) {
			case FARSI: 
				//check for farsi support with cache
				if ((farsiSupport != 10) && (farsiSupport != 100))				
					checkFarsiSupport();
				if (farsiSupport == 10)
					result = PersianReshape.reshape(str);
				break;
			case ENGLISH:
				result=str;
				break;
			
			}
		}
		return result;
	}
	
	public static String getString(Context context, int resource) {
		String result = null;
		String name = context.getResources().getResourceEntryName(resource);
		int id = 0;
		switch (theLanguage) {
		case FARSI:
			result = context.getResources().getString(resource);
			// check for farsi support with cache
			if ((farsiSupport != 10) && (farsiSupport != 100))				
				checkFarsiSupport();
			if (farsiSupport == 10)
				result = PersianReshape.reshape(result);
			break;
		case ENGLISH:
			// Falls through into default: "title" becomes "title_en", while any other language
			// value looks up the name unchanged.
			name = name + "_" + ISO_ENGLISH;
		default:
			id = context.getResources().getIdentifier(name, "string",
					context.getPackageName());
			// If no resource has that name, getIdentifier returns 0 and getString throws
			// Resources.NotFoundException.
			result = context.getResources().getString(id);
			break;
		}
		return result;
	}

	public static String[] getStringArray(Context context, int resource) {
		String[] result = null;
		String name = context.getResources().getResourceEntryName(resource);
		int id = 0;
		switch (theLanguage) {
		case FARSI:
			result = context.getResources().getStringArray(resource);
			// check for farsi support
			if ((farsiSupport != 10) && (farsiSupport != 100))				
				checkFarsiSupport();
			// Overwrites each entry of the array that getStringArray returned with its reshaped
			// form.
			if (farsiSupport == 10)
				for (int i = 0; i < result.length; i++)
					result[i] = PersianReshape.reshape(result[i]);
			break;
		case ENGLISH:
			name = name + "_" + ISO_ENGLISH;
		default:
			id = context.getResources().getIdentifier(name, "array",
					context.getPackageName());
			result = context.getResources().getStringArray(id);
			break;
		}
		return result;
	}

	/**
	 * Measures a Farsi string before and after reshaping. Equal widths set
	 * farsiSupport to 100 (no reshaping needed); otherwise it is set to 10
	 * and strings are reshaped.
	 */
	public static void checkFarsiSupport() {
		String farsi="حسابدار";
		String rev = PersianReshape.reshape(farsi);
		
		Paint paint = new Paint();
		 
	// print text width with Paint object
		float w1 = paint.measureText(farsi); 
		float w2 = paint.measureText(rev);
    Log.d("Hesabdar", "width1:"+String.valueOf(w1));
    Log.d("Hesabdar", "width2:"+String.valueOf(w2));
    
    // Casting to int compares whole pixels, so widths of 50.3 and 50.9 both become 50, count as
    // equal, and set farsiSupport to 100.
    if ((int)w1==(int)w2)
    	farsiSupport=100;
    else farsiSupport=10;
		
		if (farsiSupport == 10)
           
       Log.d("Hesabdar", "farsi not supported");
	}

}
