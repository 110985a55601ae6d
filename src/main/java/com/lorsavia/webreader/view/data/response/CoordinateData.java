package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * Position and size of an item on a page. The width and height are also read as w and h.
 */
public class CoordinateData implements Serializable {

	/**
	 * Boxed Float, so any field may be null when absent, and unboxing such a value throws.
	 */
	Float x;
	Float y;
	Float width;
	Float height;

	public Float getX() {
		return x;
	}

	public void setX(Float x) {
		this.x = x;
	}

	public Float getY() {
		return y;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public Float getWidth() {
		return width;
	}

	public void setWidth(Float width) {
		this.width = width;
	}

	public Float getHeight() {
		return height;
	}

	public void setHeight(Float height) {
		this.height = height;
	}

	/**
	 * Reads the width field, as setW writes it; getH and setH share height in the same way.
	 */
	public Float getW() {
		return width;
	}

	public void setW(Float w) {
		this.width = w;
	}

	public Float getH() {
		return height;
	}

	public void setH(Float h) {
		this.height = h;
	}
}
