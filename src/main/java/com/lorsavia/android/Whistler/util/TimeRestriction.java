/*
 * Applies several RestrictionFrames to the same stream of actions. doAction() counts an action in
 * every frame, restarting any frame whose window is unused or over, then reports the most
 * restrictive frame. The array is held by reference and its frames' fields are changed in place.
 */
package com.lorsavia.android.Whistler.util;

public class TimeRestriction {

    private RestrictionFrame[] frames;

    public TimeRestriction(RestrictionFrame[] frames) {
        this.frames = frames;
    }

    public RestrictionFrame doAction() {
        for (RestrictionFrame frame : frames) {
            frame.actionsTaken++;
            long remaining = frame.getTimeRemaining();
            // A frame that never started, or whose window has run out, restarts at now with a
            // count of 1 for the action just taken.
            if (frame.timeFrameStart == 0 || remaining <= 0) {
                frame.timeFrameStart = System.currentTimeMillis();
                frame.actionsTaken = 1;   // because we took an action
            }
        }
        return checkRestriction();
    }
    
    public RestrictionFrame checkRestriction() {
        RestrictionFrame restrictedFrame = null;
        long worstRemaining = 0;    // the longest remaining of the restricted frames
        for (RestrictionFrame frame : frames) {
            long remaining = frame.getTimeRemaining();
            // Only started, unexpired frames at or over their limit count, and the one with the
            // most time left wins. With limit 3, the third action inside the window already
            // returns that frame. Null means no restriction.
            if (frame.timeFrameStart > 0 && remaining > 0 && frame.actionsTaken >= frame.actionLimit && remaining > worstRemaining) {
                worstRemaining = remaining;
                restrictedFrame = frame;
            }
        }
        return restrictedFrame;
    }
    
    public RestrictionFrame[] getTimeFrames() {
        return frames;
    }

}
