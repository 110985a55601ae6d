/*
 * A plain View that carries a LinkData value through a getter and setter and adds no drawing or
 * behaviour of its own.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.view.View;

import com.lorsavia.webreader.view.data.response.LinkData;

public class LinkView extends View {

  LinkData linkData;

  public LinkView(Context context) {
    super(context);
  }

  public LinkData getLinkData() {
    return linkData;
  }

  public void setLinkData(LinkData linkData) {
    this.linkData = linkData;
  }
}
