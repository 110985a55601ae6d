package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * A cover image of the navigator; nothing reads its content.
 */
public class ImageData implements Serializable {
}
