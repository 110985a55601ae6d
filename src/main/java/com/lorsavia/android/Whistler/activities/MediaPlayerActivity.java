/*
 * Plays one video from a URL passed in the launching intent's extras, using a LorsaviaVideoView
 * with a MediaController, and reports the open and play events to Tracker. onCreate reads the
 * extras and wires the prepared, error and completion listeners. onStart seeks to the saved
 * position and starts playback, while onPause records the current position and pauses, so
 * returning from the background resumes where the video left off. Touches the video view has not
 * handled toggle the controller. An error shows either the offline dialog or a dialog that closes
 * the activity, and reaching the end of the video closes it too.
 */
package com.lorsavia.android.Whistler.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;

import com.lorsavia.android.Whistler.R;
import com.lorsavia.android.Whistler.LorsaviaApplication;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.util.Tracker;
import com.lorsavia.android.Whistler.widgets.LorsaviaVideoView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class MediaPlayerActivity extends LorsaviaActivity {
    private static final String TAG = "MediaPlayerActivity";

    /**
     * Keys for the extras that carry the title, video URL, page label and popup type; onCreate
     * reads each with getString, so a missing key leaves the matching field null.
     */
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";
    public static final String PAGE = "PAGE";
    public static final String POPUP_TYPE = "POPUP_TYPE";
    
    /**
     * Dialog id that the error listener passes to showDialog and that onCreateDialog builds.
     */
    private static final int DIALOG_VIDEO_ERROR = 1;

    private String url;
    private String title;
    private String page;
    private String popupType;
    /**
     * URL of the application's current document when onCreate runs; it stays null when there is no
     * current document.
     */
    private String documentUrl;
    
    /**
     * Playback offset in milliseconds, saved in onPause and restored in onStart; onCreate sets it
     * to 0 so a fresh launch starts at the beginning.
     */
    private int position;
    private LorsaviaVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        LogWrapper.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediaplayer);

        // The launching intent must carry extras: with none, getExtras gives null and the reads
        // below throw.
        Bundle b = getIntent().getExtras();
        url = b.getString(URL);
        title = b.getString(TITLE);
        page = b.getString(PAGE);
        popupType = b.getString(POPUP_TYPE);
        
        DocumentMetadata document = ((LorsaviaApplication) getApplication()).getCurrentDocument();
        
        if (document != null)
        {
            documentUrl = document.getUrl();
        }
        
        // The loading indicator stays up until the player reports either prepared or an error,
        // since both listeners clear it.
        setLoading(true);

        videoView = (LorsaviaVideoView) findViewById(R.id.surface);
        
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        
        // This only sets the source; playback begins in onStart, which runs after onCreate.
        videoView.setVideoURI(Uri.parse(url));
        position = 0;
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setLoading(false);
                videoView.invalidate();
            } 
        });
        
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogWrapper.w(TAG, "Could not play media " + what + " " + extra);
                setLoading(false);
                // When the device is offline, the shared offline dialog is shown instead of the
                // video error dialog.
                if (isOffline()) {
                    showOfflineDialog();
                }
                else {
                    showDialog(DIALOG_VIDEO_ERROR);
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                LogWrapper.d(TAG, "Video Completed");
                finish();
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if (videoView != null)
        {
            // Shows the controller again 500 ms after a rotation or other configuration change, by
            // which time the view has been laid out in its new size.
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.showMediaController();
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        LogWrapper.d(TAG, "onStart");
        
        videoView.requestFocus();
        // Seeks to the position saved by onPause, or 0 on first start, before playback begins.
        videoView.seekTo(position);
        videoView.start();
        
        // Both the open and the play event are sent on every start, including each return from the
        // background.
        Tracker.trackVideoOpen(getLorsaviaApp().getCurrentDocument(), page, null, title, url, popupType);
        Tracker.trackVideoPlay(getLorsaviaApp().getCurrentDocument(), page, null, title, url, popupType);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the Tracker timer; onBackPressed stops it as well.
        Tracker.stopTimer();
        
        // The position is saved before pausing so that onStart can resume from the same point.
        position = videoView.getCurrentPosition();
        
        if (videoView != null)
        {
            videoView.pause();
        }
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int requestId) 
    {}

    @Override
    public void didFailServiceOperation(WSBase result, int requestId)
    {}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = super.onTouchEvent(event);
        
        // A touch the video view already handled just clears its flag for the next gesture; only
        // an unhandled ACTION_DOWN toggles the controller and is reported as consumed.
        if (videoView.wasTouchHandled() || event.getAction() != MotionEvent.ACTION_DOWN) {
            videoView.setTouchHandled(false);
        }
        else {
            videoView.toggleMediaController();
            retval = true;
        }
        return retval; 
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_VIDEO_ERROR: {
                // The dialog ends the activity whether it is dismissed with OK or cancelled.
                return new AlertDialog.Builder(this)
                .setTitle(R.string.video_not_working_title)
                .setMessage(R.string.video_not_working_message)
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create();
            }
            default:
                // Unknown dialog ids are left to the base class.
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    public void onBackPressed() {
        Tracker.stopTimer();
        super.onBackPressed();
    }
}
