package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with one of the given suffixes, whatever the case of
 * their letters: with the suffix "wbs", "Site.WBS" is accepted and "Site.wbx" or "wbs" is not.
 */
public class SuffixFileFilter implements FilenameFilter {
	private final String[] suffixes;

	/**
	 * @param suffixes the suffixes, with or without their dot
	 */
	public SuffixFileFilter(String[] suffixes) {
		this.suffixes = new String[suffixes.length];
		for (int a = 0; a < suffixes.length; a++) {
			String s = suffixes[a].toLowerCase();
			// The dot is required so "wbs" cannot match "Sitewbs". Lower case here matches the
			// lower-cased names in accept.
			this.suffixes[a] = s.startsWith(".") ? s : "." + s;
		}
	}

	public boolean accept(File dir, String name) {
		if (name == null)
			return false;
		String n = name.toLowerCase();
		for (int a = 0; a < suffixes.length; a++) {
			// The length test refuses a name that is only the suffix: with "wbs", the name ".wbs"
			// fails. The name "wbs" already fails because it lacks the dot.
			if (n.endsWith(suffixes[a]) && n.length() > suffixes[a].length())
				return true;
		}
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < suffixes.length; a++) {
			if (a > 0)
				sb.append(", ");
			sb.append('*').append(suffixes[a]);
		}
		return sb.toString();
	}
}
