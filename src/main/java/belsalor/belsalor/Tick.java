/*
 * Logs free, total and maximum heap in KiB once a second until thread is set to null.
 */
package belsalor.belsalor;

import android.util.Log;

/**
 * Log memory usage.
 */
public final class Tick implements Runnable {
	public volatile Thread thread;

	public void run() {
		Runtime runtime = Runtime.getRuntime();
		while (thread != null) {
			Log.v("MEMORY", "Free:" + (runtime.freeMemory() >> 10) + "/"
					+ (runtime.totalMemory() >> 10) + " MAX:"
					+ (runtime.maxMemory() >> 10));
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		}
	}
}
