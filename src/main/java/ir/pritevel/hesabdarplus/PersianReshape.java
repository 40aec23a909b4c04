package ir.pritevel.hesabdarplus;

/**
 * Puts Persian and Arabic letters into their contextual presentation forms (isolated, final,
 * initial, medial, and the lam-alef ligatures), for devices that draw text unshaped. Other
 * characters are kept as they are.
 */
public class PersianReshape {

	/** Each row: the letter, then its isolated, final, initial and medial forms (0 when none). */
	private static final char[][] FORMS = {
			{'\u0621', '\uFE80', 0, 0, 0},
			{'\u0622', '\uFE81', '\uFE82', 0, 0},
			{'\u0623', '\uFE83', '\uFE84', 0, 0},
			{'\u0624', '\uFE85', '\uFE86', 0, 0},
			{'\u0625', '\uFE87', '\uFE88', 0, 0},
			{'\u0626', '\uFE89', '\uFE8A', '\uFE8B', '\uFE8C'},
			{'\u0627', '\uFE8D', '\uFE8E', 0, 0},
			{'\u0628', '\uFE8F', '\uFE90', '\uFE91', '\uFE92'},
			{'\u0629', '\uFE93', '\uFE94', 0, 0},
			{'\u062A', '\uFE95', '\uFE96', '\uFE97', '\uFE98'},
			{'\u062B', '\uFE99', '\uFE9A', '\uFE9B', '\uFE9C'},
			{'\u062C', '\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0'},
			{'\u062D', '\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4'},
			{'\u062E', '\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8'},
			{'\u062F', '\uFEA9', '\uFEAA', 0, 0},
			{'\u0630', '\uFEAB', '\uFEAC', 0, 0},
			{'\u0631', '\uFEAD', '\uFEAE', 0, 0},
			{'\u0632', '\uFEAF', '\uFEB0', 0, 0},
			{'\u0633', '\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4'},
			{'\u0634', '\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8'},
			{'\u0635', '\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC'},
			{'\u0636', '\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0'},
			{'\u0637', '\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4'},
			{'\u0638', '\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8'},
			{'\u0639', '\uFEC9', '\uFECA', '\uFECB', '\uFECC'},
			{'\u063A', '\uFECD', '\uFECE', '\uFECF', '\uFED0'},
			{'\u0641', '\uFED1', '\uFED2', '\uFED3', '\uFED4'},
			{'\u0642', '\uFED5', '\uFED6', '\uFED7', '\uFED8'},
			{'\u0643', '\uFED9', '\uFEDA', '\uFEDB', '\uFEDC'},
			{'\u0644', '\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0'},
			{'\u0645', '\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4'},
			{'\u0646', '\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8'},
			{'\u0647', '\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC'},
			{'\u0648', '\uFEED', '\uFEEE', 0, 0},
			{'\u0649', '\uFEEF', '\uFEF0', 0, 0},
			{'\u064A', '\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4'},
			{'\u067E', '\uFB56', '\uFB57', '\uFB58', '\uFB59'},
			{'\u0686', '\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'},
			{'\u0698', '\uFB8A', '\uFB8B', 0, 0},
			{'\u06A9', '\uFB8E', '\uFB8F', '\uFB90', '\uFB91'},
			{'\u06AF', '\uFB92', '\uFB93', '\uFB94', '\uFB95'},
			{'\u06CC', '\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'}};

	/** Alef forms after lam, with their lam-alef ligature's isolated and final forms. */
	private static final char[][] LAM_ALEF = {
			{'\u0622', '\uFEF5', '\uFEF6'},
			{'\u0623', '\uFEF7', '\uFEF8'},
			{'\u0625', '\uFEF9', '\uFEFA'},
			{'\u0627', '\uFEFB', '\uFEFC'}};

	private static char[] getForms(char c) {
		for (char[] row : FORMS)
			if (row[0] == c)
				return row;
		return null;
	}

	/** Whether the letter joins the one after it. */
	private static boolean joinsNext(char c) {
		char[] forms = getForms(c);
		return forms != null && forms[3] != 0;
	}

	/** Whether the letter joins the one before it. */
	private static boolean joinsPrevious(char c) {
		char[] forms = getForms(c);
		return forms != null && forms[2] != 0;
	}

	public static String reshape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			char[] forms = getForms(c);
			if (forms == null) {
				out.append(c);
				continue;
			}
			boolean previous = i > 0 && joinsNext(text.charAt(i - 1));
			char next = i + 1 < length ? text.charAt(i + 1) : 0;
			if (c == '\u0644') {
				char[] ligature = null;
				for (char[] row : LAM_ALEF)
					if (row[0] == next)
						ligature = row;
				if (ligature != null) {
					out.append(previous ? ligature[2] : ligature[1]);
					i++;
					continue;
				}
			}
			boolean following = forms[3] != 0 && joinsPrevious(next);
			if (previous && following)
				out.append(forms[4]);
			else if (previous && forms[2] != 0)
				out.append(forms[2]);
			else if (following)
				out.append(forms[3]);
			else
				out.append(forms[1]);
		}
		return out.toString();
	}
}
