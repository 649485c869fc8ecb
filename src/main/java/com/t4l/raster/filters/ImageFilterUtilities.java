package com.t4l.raster.filters;

/**
 * Helpers for image filters.
 */
public class ImageFilterUtilities {

	/**
	 * The name of a filter as shown to the user: its internal name without the
	 * "fx" prefix, split into words ("fxStainedGlass" gives "Stained Glass",
	 * "fxCool3D" gives "Cool 3D", "fxHSL" gives "HSL").
	 */
	public static String getLocalizedName(String name) {
		// Null gives an empty name.
		if (name == null)
			return "";
		String s = name.startsWith("fx") ? name.substring(2) : name;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i > 0) {
				char p = s.charAt(i - 1);
				// Whether the following character is lowercase, which marks the start of a word
				// after a run of capitals.
				boolean next = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
				// Spaces go before a capital following a lowercase letter, before the last capital
				// of a run when a word follows ("HSLAdjust" gives "HSL Adjust"), and before the
				// first digit of a run.
				if ((Character.isUpperCase(c) && (Character.isLowerCase(p) || (Character.isUpperCase(p) && next)))
						|| (Character.isDigit(c) && !Character.isDigit(p)))
					sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
