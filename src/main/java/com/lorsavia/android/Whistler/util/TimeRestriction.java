package com.lorsavia.android.Whistler.util;

/**
 * Tracks several windows at once and reports which one, if any, blocks further actions.
 */
public class TimeRestriction {

    private RestrictionFrame[] frames;

    public TimeRestriction(RestrictionFrame[] frames) {
        this.frames = frames;
    }

    public RestrictionFrame doAction() {
        for (RestrictionFrame tfc : frames) {
            // The count goes up before the expiry check, so an expired or never-started window
            // restarts at exactly 1.
            tfc.actionsTaken++;
            long remaining = tfc.getTimeRemaining();
            if (tfc.timeFrameStart == 0 || remaining <= 0) {
                tfc.timeFrameStart = System.currentTimeMillis();
                tfc.actionsTaken = 1;   // because we took an action
            }
        }
        return checkRestriction();
    }
    
    public RestrictionFrame checkRestriction() {
        RestrictionFrame restrictedFrame = null;
        long worstRemaining = 0;    // the longest remaining of the restricted frames
        for (RestrictionFrame tfc : frames) {
            long remaining = tfc.getTimeRemaining();
            // When several windows are full, the one that stays blocked longest is returned; null
            // means the action is allowed.
            if (tfc.timeFrameStart > 0 && remaining > 0 && tfc.actionsTaken >= tfc.actionLimit && remaining > worstRemaining) {
                worstRemaining = remaining;
                restrictedFrame = tfc;
            }
        }
        return restrictedFrame;
    }
    
    public RestrictionFrame[] getTimeFrames() {
        return frames;
    }

}
