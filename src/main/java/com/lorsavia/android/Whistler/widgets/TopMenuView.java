/*
 * Builds a top menu bar by inflating the top_menu layout into this LinearLayout and wiring the
 * navigator, library and feeds buttons. Each button gets its title, icon and click listener
 * through setupTab. The navigator button opens ArticleListActivity. The others store their tab id
 * on the application and then open LorsaviaTabActivity. The feeds button is hidden unless the
 * application reports feeds as enabled with the value 1.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.activities.ArticleListActivity;
import com.lorsavia.android.Whistler.activities.LorsaviaTabActivity;

public class TopMenuView extends LinearLayout {

	public TopMenuView(Context context) {
		super(context);
		
		inflateMenu();
	}

	public TopMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateMenu();
	}
	
	private void inflateMenu() {
		
		final Context context = this.getContext();
		
		LayoutInflater li = 
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Passing this as the root attaches the inflated children to this layout, so the
	    // findViewById lookups below search this view's own hierarchy.
	    View menuView = li.inflate(R.layout.top_menu,this);
	    
	    View navigatorButton = menuView.findViewById(R.id.menu_nav_button);
		setupTab(navigatorButton,
				R.string.navigator_tab,
				R.drawable.navigator_unselected,
				LorsaviaApplication.NAVIGATOR_TAB_ID);
		
		View libraryButton = menuView.findViewById(R.id.menu_library_button);
		setupTab(libraryButton,
				R.string.library_tab,
				R.drawable.library_unselected,
				LorsaviaApplication.LIBRARY_TAB_ID);

    	View feedsButton = menuView.findViewById(R.id.menu_feeds_button);
    	LorsaviaApplication application = (LorsaviaApplication)context.getApplicationContext();
        // Any value other than 1 hides the button with GONE, so it takes no space in the bar and
        // setupTab is never called for it.
        if ( application.getFeedsEnabled() != 1 ) {
        	feedsButton.setVisibility(View.GONE);
        } else {
    		setupTab(feedsButton,
    				R.string.feeds_tab,
    				R.drawable.feeds_unselected,
    				LorsaviaApplication.FEEDS_TAB_ID);
        }
        menuView.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Only the non-navigator listener reads tabId; the navigator branch ignores it.
	 */
	private void setupTab(View buttonView, final int title, int imageId, final int tabId) {
		TextView titleView = (TextView)buttonView.findViewById(R.id.title);
		String tabTitle = this.getResources().getString(title);
		titleView.setText(tabTitle);
		
		ImageView iconView = (ImageView)buttonView.findViewById(R.id.icon);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconView.setImageResource(imageId);
		
		// The navigator is recognised by its title resource rather than by its tab id, and it is
		// the only button that gets a tag, which holds that title id.
		if ( title == R.string.navigator_tab ) {
			buttonView.setTag(Integer.valueOf(title));
			buttonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(TopMenuView.this.getContext(), ArticleListActivity.class);
		        	TopMenuView.this.getContext().startActivity(i);
				}
			});
		} else {
			buttonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					LorsaviaApplication application = (LorsaviaApplication)TopMenuView.this
							.getContext().getApplicationContext();
					// The tab id has to be stored before the activity starts so that
					// LorsaviaTabActivity can read which tab to show.
					application.setCurrentTabId(tabId);
					Intent i = new Intent(TopMenuView.this.getContext(), LorsaviaTabActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		        	TopMenuView.this.getContext().startActivity(i);
				}
			});
		}
	}
}
