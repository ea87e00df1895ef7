/*
 * Static int helper; min starts from the first element, so an empty array throws
 * ArrayIndexOutOfBoundsException and a single element is returned as is.
 */
package org.util;

public final class Maths {

	private Maths() {
	}

	// --------------------------------------------------------------------------------------
	// min
	// --------------------------------------------------------------------------------------
	/**
	 * The smallest value of a non-empty array.
	 */
	public static int min(int[] values) {
		int result = values[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i] < result) result = values[i];
		}
		return result;
	}
}
