/*
 * Starts a background fetch from the update server as soon as it is constructed, passing the SDK
 * level, version code and flag string as query parameters. A non-null response is handed to the UI
 * thread, which passes it to app.nvp.update. If app.nvp.getBoolean2() then returns false, it posts
 * a "CSA" tracking event and finishes the main activity.
 */
package com.dorbera.android.ping.tasks;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class UpdateTask {
	public final EventBus		eventBus;
	public final PingApplication	app;

	public UpdateTask() {
		eventBus = EventBus.getDefault();
		app = PingApplication.instance;
		String updateServer = app.getString(R.string.updateServer);
		try {
			AsyncTask <String, String, Object> updater = new AsyncTask <String, String, Object>() {
				@Override
				public final Object doInBackground(String... params) {
					// Tags this thread's socket traffic with a random non-negative value for
					// traffic accounting.
					TrafficStats.setThreadStatsTag(new Random().nextInt(Integer.MAX_VALUE));

					String response = Globals.fetch(params[0], 2, 5, null);

					if (response != null) {
						// Passes the response to onProgressUpdate on the UI thread; a failed fetch
						// returns null, and then nothing is updated.
						publishProgress(response);
					}

					return null;
				}

				@Override
				public final void onProgressUpdate(String... value) {
					try {
						app.nvp.update(value[0]);
						if (!app.nvp.getBoolean2()) {
							eventBus.post(new TrackingEvent("CSA", app.getFlagString()));
							app.main.finish();
						}
					}
					catch (Exception e) {
						Log.e("Ping & Net", "UpdateTask.onProgressUpdate: " + e.getMessage());
					}
				}
			};
			updater.execute(updateServer + "?a=" + Build.VERSION.SDK_INT + "&v=" + PingApplication.instance.getVersionCode() + "&f=" + PingApplication.instance.getFlagString());
		}
		catch (Exception e) {
			// Any exception while creating or starting the task is only logged.
			Log.e("Ping & Net", "UpdateTask: " + e.getMessage());
		}
	}
}
