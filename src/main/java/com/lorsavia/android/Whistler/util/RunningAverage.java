/*
 * Keeps the last historySize samples in a circular array and returns their mean. The mean always
 * divides by the full array length, so slots not yet filled count as zero.
 */
package com.lorsavia.android.Whistler.util;

public class RunningAverage {

    private float[] samples;
    private int historySize = 4;
    private int nextIndex = 0;

    /**
     * A history size of 0 makes add() throw and average() return NaN (0f/0). A negative size
     * throws when the array is created.
     */
    public RunningAverage(int historySize) {
        this.historySize = historySize;
        samples = new float[this.historySize];
    }

    public float average(float newSample) {
        add(newSample);
        return average();
    }

    public void add(float newSample) {
        samples[nextIndex] = newSample;
        nextIndex++;
        if (nextIndex > samples.length - 1) {
            nextIndex = 0;
        }
    }
    
    public void reset() {
        nextIndex = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.0f;
        }
    }
    
    public void reset(float preSeed) {
        nextIndex = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = preSeed;
        }
    }

    public float average() {
        float sum = 0.0f;
        for (float sample : samples) {
            sum += sample;
        }
        // Example with size 4: after a single add(8) following construction, the result is
        // (8+0+0+0)/4 = 2. Use reset(preSeed) to avoid this ramp-up.
        return (sum / samples.length);
    }
    
    public int getHistorySize() {
        return historySize;
    }

}
