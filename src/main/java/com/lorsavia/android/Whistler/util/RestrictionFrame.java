/*
 * Holds one rate-limit window: a length, an action limit and a note, plus the mutable start time
 * and action count that TimeRestriction updates directly. Externalization saves and restores only
 * the start time and count.
 */
package com.lorsavia.android.Whistler.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RestrictionFrame implements Externalizable {

    int timeFrameMillis;
    int actionLimit;
    String note;
    public long timeFrameStart;
    public int actionsTaken;
    
    public RestrictionFrame() {
    }

    public RestrictionFrame(int seconds, int limit, String note) {
        this.timeFrameMillis = seconds * 1000;
        this.actionLimit = limit;
        this.note = note;
    }
    
    public int getTimeRemaining() {
        // Whole seconds left, truncated toward zero. Example: a 60 s frame started 15.5 s ago
        // gives (60000 - 15500) / 1000 = 44. The result turns negative once the window has passed.
        return (int) ((timeFrameMillis - (System.currentTimeMillis() - timeFrameStart)) / 1000);
    }
    
    public int getActionsTaken() {
        return actionsTaken;
    }
    
    public String getNote() {
        return note;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The limit, length and note are not written, so a frame restored through the no-arg
        // constructor has them at 0 or null.
        out.writeLong(timeFrameStart);
        out.writeInt(actionsTaken);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        timeFrameStart = in.readLong();
        actionsTaken = in.readInt();
    }
    
}
