package com.b2.livewants.data;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Synchronizes data from the server with the app. This cannot possibly ensure 100% that the data on
 * the server is the same as the data in the app, but it tries.
 * 
 */
public class DataSynchronizer {
	private static final int SYNC_DELAY = 1000 * 60 * 5; // every five minutes
	private static final String TAG = DataSynchronizer.class.getSimpleName();
	private static DataSynchronizer sInstance;
	private Timer mTimer;
	private LiveWantsServer mServer;

	private DataSynchronizer(final Context ctx) {
		mServer = LiveWantsServer.getInstance(ctx);
	}

	public static synchronized DataSynchronizer getInstance(final Context ctx) {
		if (sInstance == null) {
			sInstance = new DataSynchronizer(ctx);
		}

		return sInstance;
	}

	/**
	 * Sets up the periodic data loading process. All data is loaded as soon as the timer goes
	 * off, in a TimerTask.
	 */
	public void startSynchronizing() {
		// Start syncing immediately, then repeat every SYNC_DELAY milliseconds
		mTimer = new Timer();
		mTimer.schedule(new SyncTimerTask(), 0, SYNC_DELAY);
	}

	public void stopSynchronizing() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private class SyncTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "Syncing data");

			try {
				// Runs on the Timer thread, not the UI thread; failures are logged and the next
				// run retries.
				mServer.updateUser();
				Log.e(TAG, "User updated");
			} catch (Exception e) {
				Log.e(TAG, "Could not sync user data", e);
			}
		}

	}
}
