package ir.pritevel.hesabdarplus;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The app's fonts, read from assets/fonts/<name>.ttf once per name.
 */
public class Typefaces {
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		synchronized (cache) {
			Typeface typeface = cache.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + name + ".ttf");
				cache.put(name, typeface);
			}
			return typeface;
		}
	}
}
