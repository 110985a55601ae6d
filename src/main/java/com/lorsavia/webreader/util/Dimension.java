package com.lorsavia.webreader.util;

import java.io.Serializable;

/**
 * Size of the navigator thumbnails; nothing reads its content.
 */
public class Dimension implements Serializable {
}
