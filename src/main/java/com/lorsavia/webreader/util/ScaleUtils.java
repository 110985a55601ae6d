package com.lorsavia.webreader.util;

/**
 * Scales a page coordinate, given at a zoom of one, to a zoom level.
 */
public class ScaleUtils {

	/**
	 * Scales by a whole zoom factor (zoom cols/rows), e.g. 120 at zoom 3 gives 360.
	 */
	public static int scaleDimensionByZoom(int dimension, int zoom) {
		// The int product overflows silently past Integer.MAX_VALUE.
		return dimension * zoom;
	}

	/**
	 * Scales by a fractional zoom factor, e.g. 120 at zoom 1.5 gives 180.0; callers round.
	 */
	public static float scaleDimensionByZoom(int dimension, float zoom) {
		// Float keeps fractions, but large products lose precision.
		return dimension * zoom;
	}
}
