/*
 * String keys for article thumbnail JSON: one names the image entry and two name its big and
 * square variants.
 */
package com.lorsavia.webreader.util;

public class ArticleThumbnailsJson {
	public static final String IMAGE = "image";
	public static final String BIG = "big";
	public static final String SQUARE = "square";
}
