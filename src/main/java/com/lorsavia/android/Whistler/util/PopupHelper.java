/*
 * Builds a clickable icon for one media item and opens that item when asked. The constructor sorts
 * the item into VIDEO, MODULE or UNKNOWN and fills popupIcon, iconWidth and iconHeight to match.
 * Callers read those through the getters and later call openURL(), which sorts the item again with
 * the same rule and hands its URL to the activity's media player or module opener.
 */
package com.lorsavia.android.Whistler.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.activities.LorsaviaActivity;
import com.lorsavia.android.Whistler.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

public class PopupHelper
{
    public static final String TAG = "PopupHelper";
    public static final int ICON_HEIGHT = 31;
    public static final int ICON_WIDTH = 35;
    
    public enum PopupType {
        UNKNOWN, VIDEO, MODULE
    }

    private LorsaviaActivity activity;
    private MediaData mediaData;
    private View popupIcon;
    private int iconWidth;
    private int iconHeight;
    private PopupType popupType;
    
    /**
     * Static, so every PopupHelper shares one bitmap. It is created only on the first MODULE popup
     * that has a close button image, then reused as the placeholder each WSImageView starts from.
     */
    private static Bitmap closeButtonBitmap;

    public PopupHelper(LorsaviaActivity ctx, MediaData md) {
        this.activity = ctx;
        this.mediaData = md;
        this.popupType = getPopupType(md.getPopupType(), md.getModuleType());
        
        // A MODULE with no close button image, and any UNKNOWN type, leaves popupIcon null and
        // both sizes 0. Callers must handle a null icon.
        if (popupType == PopupType.MODULE && md.getCloseButtonImage() != null) {
            if (closeButtonBitmap == null) {
                closeButtonBitmap = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_4444);
            }
            iconWidth = ICON_WIDTH;
            iconHeight = ICON_HEIGHT;
            ImageView backIV = new ImageView(ctx);
            backIV.setImageBitmap(closeButtonBitmap);
            WSImageView wsBack = new WSImageView(ctx, backIV, md.getCloseButtonImage(), ctx.getLorsaviaService());
            wsBack.loadImage(md.getCloseButtonImage(), false);
            popupIcon = wsBack;
        }
        else if (popupType == PopupType.VIDEO) {
            ImageView videoView = new ImageView(ctx);
            Resources res = ctx.getResources();
            Drawable smallVideoImage = res.getDrawable(R.drawable.video_small);
            videoView.setImageDrawable(smallVideoImage);
            popupIcon = videoView;
            
            // The video icon's size comes from the drawable, not from the fixed ICON_WIDTH and
            // ICON_HEIGHT used for module icons.
            iconWidth = smallVideoImage.getMinimumWidth();
            iconHeight = smallVideoImage.getMinimumHeight();
        }
    }
    
    /**
     * Matching ignores case, so "H264" and "Video" both give VIDEO; a null popupType throws
     * NullPointerException.
     */
    public static PopupType getPopupType(String popupType, String moduleType) {
        if (popupType.equalsIgnoreCase("video") || popupType.equalsIgnoreCase("h264")) {
            return PopupType.VIDEO;
        }
        else if (popupType.equalsIgnoreCase("module")) {
            return PopupType.MODULE;
        }
        return PopupType.UNKNOWN;
    }

    public View getPopupIcon() {
        return popupIcon;
    }
    
    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }
    
    public void openURL() {
        openURL(activity, mediaData);
    }
    
    /**
     * The static form lets callers open an item without building an icon. VIDEO passes the raw
     * popup type string along, so the player still sees whether it was "video" or "h264".
     */
    public static void openURL(LorsaviaActivity ctx, MediaData md) {
        String url = md.getUrl();
        String mediaTitle = md.getTitle();
        String page = md.getFolioPage();
        PopupType popupType = getPopupType(md.getPopupType(), md.getModuleType());
        switch (popupType) {
            case VIDEO:
                ctx.openMediaPlayer(url, mediaTitle, page, md.getPopupType());
                break;
            case MODULE:
                DocumentMetadata dm = ctx.getLorsaviaApp().getCurrentDocument();
                ctx.openModule(url, md.getModuleType(), dm.getUrl(), page, md.getTitle());
                break;
            default:
                // UNKNOWN types only log a warning; nothing is opened.
                LogWrapper.w(TAG, "Clicked on an icon that doesn't know how to popup");
        }
    }

}
