/*
 * Runs a TCP "ping" by timing repeated socket connects to one port on a host, with the count, port
 * and timeout read from preferences. Each result line goes through publishProgress to
 * onProgressUpdate, which appends it to the output view, may log the current coordinates and
 * record a point for that reply, then restyles the text and scrolls down. After the loop a
 * min/avg/max summary and a dropped percentage are printed, and location updates are removed in
 * every case.
 */
package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

public class PingTcpTask extends PingTask {

	/**
	 * Running statistics over successful connects only; failed attempts leave them unchanged.
	 */
	public int	minTime, maxTime, successCount, totalTime;
	
	public PingTcpTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView, PingApplication context, String menuTag) {
		super(prefs, outputView, scrollView, false, context, menuTag);

		// Sentinels so the first successful time always replaces both min and max.
		minTime = Integer.MAX_VALUE;
		maxTime = Integer.MIN_VALUE;
		successCount = totalTime = 0;
	}

	@Override
	public final void work(String ... params) {
		LocationManager lm = locationManager;
		try {
			// Tags this thread's socket traffic for TrafficStats with a random non-negative value.
			TrafficStats.setThreadStatsTag(random.nextInt(Integer.MAX_VALUE));
			this.summary = params[0];

			pingCount = prefs.getInt("pingCount", 3);
			int pingPort = prefs.getInt("pingPort", 80);
			int pingTimeout = prefs.getInt("pingTimeout", 2000);
			publishProgress("Pinging port " + pingPort + " on " + params[0] + "\n");

			try {
				// Resolves the name once up front, so an unknown host skips the whole loop and
				// jumps to the "Could not find host" message.
				InetAddress.getByName(params[0]);	// throws UnknownHostException
				
				for (int i = 1; i <= pingCount && !isCancelled(); i++) {
					try {
						if (i > 1) {
							// Waits interval seconds between attempts but not before the first
							// one.
							Thread.sleep(interval * 1000L);
						}

						// figure out response time
						Socket soc = new Socket();

						// Time is measured around connect() only, so the close is not counted.
						long startTime = System.currentTimeMillis();
						soc.connect(new InetSocketAddress(params[0], pingPort), pingTimeout);

						long endTime = System.currentTimeMillis();
						soc.close();

						int diffTime = (int)(endTime - startTime);

						successCount++;
						totalTime += diffTime;
						if (diffTime < minTime) {
							minTime = diffTime;
						}
						if (diffTime > maxTime) {
							maxTime = diffTime;
						}

						if (showTimestamp) {
							publishProgress("--- " + DateFormat.getDateTimeInstance().format(new Date()));
						}
						if (showAverage) {
							replyTimes.add(diffTime);
							publishProgress(i + " time=" + diffTime + " ms, avg=" + recentAverage() + " ms");
						} else {
							publishProgress(i + " time=" + diffTime + " ms");
						}
	
					} catch (SocketTimeoutException e1) {
						// Timeouts and other connect failures only print a message; they count as
						// dropped because successCount is not raised.
						publishProgress("connection timed out");
					} catch (IOException e2) {
						publishProgress("could not connect");
					}
				}
			} catch (UnknownHostException e) {
				publishProgress("Could not find host: " + params[0]);
			}
	
			if (successCount > 0) {
				publishProgress("\nmin=" + minTime + " ms");
				publishProgress("avg=" + (int)((float)totalTime/successCount) + " ms");
				publishProgress("max=" + maxTime + " ms");
			}
	
			// Example: pingCount 3 with 2 successes prints "1/3 dropped:  33 %".
			publishProgress(String.format("%d/%d dropped: %3.0f", pingCount-successCount, pingCount, (pingCount-successCount)*100.0/pingCount) + " %");

	        eventBus.post(new TrackingEvent("ping_tcp"));

    	} catch (Exception e) {
			Log.e("Ping & Net", "PingTcp problem: '" + params[0] + "': " + e.getMessage());
			publishProgress(e.getMessage());
        } finally {
			// Runs on success, failure or exception alike, so the task stops receiving location
			// updates.
			if (lm != null) {
            	lm.removeUpdates(this);
			}
        }
	}

	@Override
	public final void onProgressUpdate(String ... args) {
		// Output is dropped only when the task is cancelled and suppressSave is set.
		if (isCancelled() && suppressSave) {
			return;
		}

		try {
			// add the actual log entry
			outputView.append(args[0] + "\n");

			// log coordinate changes
			if (longitude < 500.0 && args[0].contains("time=")) {
				// Coordinates are printed before the first reply line and then only when latitude
				// or longitude has moved by more than 0.000001.
				boolean locationChanged = !locationLogged || (previousLongitude < 500.0 && Math.abs(previousLongitude - longitude) > 0.000001) || (previousLatitude < 500.0 && Math.abs(previousLatitude - latitude) > 0.000001);
				if (locationChanged) {
					outputView.append("--- lat: " + PingTask.coordinateFormat.format(latitude) + ", long: " + PingTask.coordinateFormat.format(longitude) + "\n");
					locationLogged = true;
					previousLongitude = longitude;
					previousLatitude = latitude;
				}

				// remember position and reply time of this entry
				String timeStamp = args[0].substring(0, args[0].indexOf(" ms"));
				// Example: "3 time=42 ms, avg=40 ms" is cut at " ms" to "3 time=42", then to "42";
				// the point's label is "3", the text before the first space.
				if (timeStamp.contains("time=")) {
					timeStamp = timeStamp.substring(timeStamp.indexOf("time=") + 5);
				}
				geoPoints.add(new Point(args[0].substring(0, args[0].indexOf(" ")), latitude, longitude, timeStamp));
			}

			// The whole output text is restyled on each update, not only the new line.
			CharSequence spValue = PingTask.applyStyles(context, outputView.getText().toString());
			outputView.setText(spValue);

			if (scrollView != null) {
				// Scrolling is posted with a 100 ms delay so it runs after the text change.
				scrollView.postDelayed(new Runnable() {
					@Override
    				public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    				}
				}, 100L);
			}
 
		} catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("PingTcpTask.onProgressUpdate: "), "Ping & Net");
		}
	}

}
