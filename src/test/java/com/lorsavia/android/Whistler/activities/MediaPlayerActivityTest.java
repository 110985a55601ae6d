/*
 * Opens page 1 of issue1 through ReaderSteps, taps its single media popup and runs the started
 * MediaPlayerActivity. It checks the clip URI handed to the VideoView and the parameters of the
 * last Flurry event. It then fires the view's error listener, whose dialog keeps the player open
 * until its positive button is pressed. Finally it fires the completion listener on a second
 * player built from the same intent, which finishes that player at once.
 */
package com.lorsavia.android.Whistler.activities;

import static com.lorsavia.android.Whistler.activities.ReaderSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.Whistler.AppHost;
import com.lorsavia.android.Whistler.R;
import com.lorsavia.server.ContentServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class MediaPlayerActivityTest extends AppHost {

    @Test
    public void thePagesVideoPlaysAndTheErrorDialogOrTheEndClosesThePlayer() {
        ReplicaActivity replica = ReaderSteps.openIssue1(1);
        ViewGroup popups = replica.findViewById(R.id.media_layout);
        // Page 1 has exactly one popup, so child 0 is the video.
        assertEquals(1, popups.getChildCount());
        popups.getChildAt(0).performClick();
        Intent intent = nextStarted(MediaPlayerActivity.class);

        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.surface);
        String clip = ContentServer.baseUrl() + "/content/media/clip.mp4";
        assertEquals(clip, shadowOf(video).getVideoURIString());
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        // Only the last logged event is read, so any events logged while the issue opened do not
        // matter.
        Map<String, String> played = events.get(events.size() - 1).parameters;
        assertEquals("Played Video", events.get(events.size() - 1).name);
        assertEquals(clip, played.get("url"));
        assertEquals("1", played.get("page"));
        assertEquals("Planting in one minute", played.get("title"));
        assertEquals("/lorsavia/issue1", played.get("issue"));

        // The listener is invoked directly with no MediaPlayer and error code 1, standing in for a
        // playback failure that the shadow VideoView never produces on its own.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This video cannot be played.", shadowOf(dialog).getMessage().toString());
        // While the dialog shows, the player stays open.
        assertFalse(player.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor polls until the dialog's button has led the player to finish.
        assertTrue(waitFor(player::isFinishing));

        // A fresh player is built because the first one is already finishing.
        MediaPlayerActivity again = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        shadowOf((VideoView) again.findViewById(R.id.surface)).getOnCompletionListener().onCompletion(null);
        assertTrue(again.isFinishing());
    }
}
