/*
 * Inflates the replica menu bar with text, links and share buttons and forwards their taps to the
 * hosting Context. That Context is cast to ReplicaDelegate during construction, so it must
 * implement it. The share button is bound only when the collection's isMobileAppSharingEnabled is
 * true; otherwise it is hidden. The show*Button methods switch a button between an enabled and a
 * disabled look. Each one looks up the button, title and icon again, swaps the icon for its
 * disabled variant, changes the title colour and sets the enabled state.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.util.Tracker;

/**
 * Class for displaying the menu bar for the Lorsavia Replica Edition View.
 */
public class ReplicaMenuView extends LinearLayout {

  /**
   * Each constant is a distinct bit (1, 2, 4, 8, 16), so several can be OR-ed into one int and
   * tested individually with &.
   */
  public static final int PAGE_BUTTON = 1;
  public static final int TEXT_BUTTON = 2;
  public static final int LINKS_BUTTON = 4;
  public static final int SMALLER_BUTTON = 8;
  public static final int LARGER_BUTTON = 16;

  protected View menuView;
  protected ReplicaDelegate delegate;

  public interface ReplicaDelegate {
    public void launchText();

    public void launchShare();

    public void launchLinks();
  }
  
  public interface ArticleDelegate {
    public void launchPage();

    public void launchLarger();

    public void launchSmaller();
  }

  public ReplicaMenuView(Context context) {
    super(context);
    setupButtons();
  }

  public ReplicaMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupButtons();
  }

  private void setupButtons() {
    final Context context = getContext();
    // Casting before inflating means a Context that does not implement ReplicaDelegate fails with
    // ClassCastException as soon as the view is constructed.
    this.delegate = (ReplicaDelegate) context;

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a non-null root, inflate returns the root, so menuView is this view with the menu
    // layout attached as children.
    menuView = layoutInflater.inflate(R.layout.replica_menu, this);

    View textButton = menuView.findViewById(R.id.menu_text_button);
    bindButton(textButton, context.getResources().getString(R.string.text_button), R.drawable.text);
    textButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        delegate.launchText();
      }
    });

    View linksButton = menuView.findViewById(R.id.menu_links_button);
    bindButton(linksButton, context.getResources().getString(R.string.links_button), R.drawable.links);
    linksButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        delegate.launchLinks();
      }
    });

    View shareButton = menuView.findViewById(R.id.menu_share_button);
    // The application context must be a LorsaviaApplication; the sharing flag is read once, at
    // construction.
    if (((LorsaviaApplication) context.getApplicationContext()).getCollection().isMobileAppSharingEnabled()) {
      bindButton(shareButton, context.getResources().getString(R.string.share_button), R.drawable.share);
      shareButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          delegate.launchShare();
        }
      });
    } else {
      // GONE rather than INVISIBLE, so the hidden share button takes no space in the bar.
      shareButton.setVisibility(GONE);
    }
  }
  
  /**
   * Each button layout must contain children with the ids title and icon, or the casts and setters
   * here fail.
   */
  private void bindButton(View buttonView, String label, int drawable) {
    TextView textView = (TextView) buttonView.findViewById(R.id.title);
    textView.setText(label);

    ImageView imageView = (ImageView) buttonView.findViewById(R.id.icon);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setImageResource(drawable);
  }

  /**
   * A disabled button gets the grey title, the text_disabled icon and setEnabled(false), so it
   * stops delivering clicks to its listener.
   */
  public void showTextButton(boolean show) {
    View textButton = menuView.findViewById(R.id.menu_text_button);
    TextView textView = (TextView) textButton.findViewById(R.id.title);
    ImageView imageView = (ImageView) textButton.findViewById(R.id.icon);

    if (show) {
      textView.setTextColor(ColorStateList.valueOf(0xffffffff));
      imageView.setImageResource(R.drawable.text);
      textButton.setEnabled(true);
    } else {
      textView.setTextColor(ColorStateList.valueOf(0xff999999));
      imageView.setImageResource(R.drawable.text_disabled);
      textButton.setEnabled(false);
    }
  }

  public void showLinksButton(boolean show) {
    // The tracker is told about every call, both showing and hiding.
    Tracker.trackLinksButton(show);
    View linksButton = menuView.findViewById(R.id.menu_links_button);
    TextView textView = (TextView) linksButton.findViewById(R.id.title);
    ImageView imageView = (ImageView) linksButton.findViewById(R.id.icon);

    if (show) {
      textView.setTextColor(ColorStateList.valueOf(0xffffffff));
      imageView.setImageResource(R.drawable.links);
      linksButton.setEnabled(true);
    } else {
      textView.setTextColor(ColorStateList.valueOf(0xff999999));
      imageView.setImageResource(R.drawable.links_disabled);
      linksButton.setEnabled(false);
    }
  }

  public void showShareButton(boolean show) {
    // Fails if the share button is absent from the inflated layout; hiding it with GONE keeps it
    // findable here.
    View shareButton = menuView.findViewById(R.id.menu_share_button);
    TextView textView = (TextView) shareButton.findViewById(R.id.title);
    ImageView imageView = (ImageView) shareButton.findViewById(R.id.icon);

    if (show) {
      textView.setTextColor(ColorStateList.valueOf(0xffffffff));
      imageView.setImageResource(R.drawable.share);
      shareButton.setEnabled(true);
    } else {
      textView.setTextColor(ColorStateList.valueOf(0xff999999));
      imageView.setImageResource(R.drawable.share_disabled);
      shareButton.setEnabled(false);
    }
  }
}
