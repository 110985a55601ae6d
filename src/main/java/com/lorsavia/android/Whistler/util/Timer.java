/*
 * Measures one session in seconds. Construction starts it, start() is ignored while running, and
 * finish() stops it and stores the elapsed time, capped at sessionMax.
 */
package com.lorsavia.android.Whistler.util;

import java.util.Date;

public class Timer
{
	private static final String TAG = "Timer";
	public static long sessionMax = 1800;
	Long startTime;
	float elapsedSeconds;
	boolean running = false;
	Class timerClass;
	
	public Timer()
	{
		LogWrapper.d(TAG, "constructor");
		start();
	}
	
	public void start()
	{
		if (running == true) {
			LogWrapper.w(TAG, "start: timer is already running");
		} else {
			LogWrapper.d(TAG, "start " + this);
			running = true;
			elapsedSeconds = (float)0.0;
			startTime = (new Date()).getTime();
		}
	}
	
	protected void finish()
	{
		if (running) {
			LogWrapper.d(TAG, "finish " + this);
			running = false;
			if (startTime != null && startTime > 0) {
				elapsedSeconds = ((float)((new Date()).getTime() - startTime)) / ((float)1000.0);
				// The cap is in seconds because elapsedSeconds is. With the default 1800, a 2000 s
				// session is stored as 1800.
				if (elapsedSeconds > sessionMax) {
					elapsedSeconds = sessionMax;
				}
			} else {
				LogWrapper.e(TAG, "finish: missing start time");
				elapsedSeconds = 0;
			}
		} else {
			LogWrapper.w(TAG, "finish: timer is not running");
		}
	}
}
