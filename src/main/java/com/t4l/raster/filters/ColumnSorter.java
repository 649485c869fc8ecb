package com.t4l.raster.filters;

import java.util.Comparator;

/**
 * Orders rows of a double[][] by one column, smallest first.
 */
public class ColumnSorter implements Comparator {
	final int column;

	public ColumnSorter(int column) {
		this.column = column;
	}

	public int compare(Object o1, Object o2) {
		double a = ((double[]) o1)[column];
		double b = ((double[]) o2)[column];
		// A NaN compares equal to every value.
		return a < b ? -1 : a > b ? 1 : 0;
	}
}
