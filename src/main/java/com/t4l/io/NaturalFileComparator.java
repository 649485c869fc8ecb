package com.t4l.io;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name in natural order ("img2" before "img10"), see
 * <code>NaturalStringComparator</code>; files with the same name are ordered by path.
 */
public class NaturalFileComparator implements Comparator {
	private final NaturalStringComparator names = new NaturalStringComparator();

	public int compare(Object obj1, Object obj2) {
		File f1 = (File) obj1;
		// Files with the same name in different folders still get a fixed order from their paths,
		// instead of comparing as equal.
		File f2 = (File) obj2;
		int k = names.compare(f1.getName(), f2.getName());
		if (k != 0)
			return k;
		return names.compare(f1.getPath(), f2.getPath());
	}
}
