package com.lorsavia.webreader.util;

/**
 * Holds shared constants only; both values are float literals, so compare them with float
 * semantics.
 */
public class AppUtils {

	/**
	 * The paged article version used on Android.
	 */
	public static final float ANDROID_PAGED_ARTICLE_VERSION = 4.4f;
	
	/**
	 * The paged article version.
	 */
	public static final float PAGED_ARTICLE_VERSION = 6.4f;
}
