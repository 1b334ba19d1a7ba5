/*
 * Looks up the geographic location of an address in a background AsyncTask that the constructor
 * starts at once. Results are reported as a MessageEvent for the given Main on the default
 * EventBus. Bit 0x10 of application.nvp.getInt() picks one of two paths. One is a JSON service
 * whose URL template has HOST replaced by the address. The other is a plain-text service at the
 * geourl resource, with the address as the ip query parameter. Text results pass through
 * publishProgress, so their event is posted from onProgressUpdate; the classification messages on
 * the second path are posted straight from the background thread.
 */
package com.dorbera.android.ping.tasks;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import logging.ErrorLogger;

import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLookupTask {

	public final EventBus bus = EventBus.getDefault();
	public final String jsonLookupUrl;

	public GeoLookupTask(Main main, String address) {

		PingApplication application = PingApplication.instance;
		String baseUrl = main.getString(R.string.geourl);
		// Template for the JSON path; only its first HOST is replaced by the address.
		jsonLookupUrl = application.nvp.getString2(R.string.geounknown);

		try {
			// The task starts at construction, and a failure to start it is only logged by the
			// outer catch.
			new AsyncTask() {
				@Override
				public final Object doInBackground(Object[] args) {
					// execute receives a String[], which is itself an Object[] and so is not
					// wrapped by the varargs call, which makes this cast hold. The same holds for
					// each publishProgress(new String[]{...}) call.
					String[] params = (String[]) args;
					// Tags sockets opened on this thread with a random value for traffic
					// accounting.
					TrafficStats.setThreadStatsTag(new Random().nextInt(Integer.MAX_VALUE));

					// Use the JSON lookup service if it has been selected
					if ((application.nvp.getInt() & 0x10) == 0x10) {
						String res = Globals.fetch(jsonLookupUrl.replaceFirst("HOST", address), 2, 10, null);
						if (res == null || res.trim().length() == 0) {
							publishProgress(new String[]{"Can't access server; please try again later"});
						}
						else {
							try {
								JSONObject resp = new JSONObject(res);
								// Any status other than success shows the service's query and
								// message fields. A missing field throws JSONException and
								// produces the failure text instead.
								if ("success".equals(resp.getString("status"))) {
									String city = resp.optString("city");
									String country = resp.optString("country");
									// Prefers 'city, country', then country alone, then a fallback
									// text.
									if (city != null && ! city.isEmpty())
										publishProgress(new String[]{city + ", " + country});
									else if (country != null && ! country.isEmpty())
										publishProgress(new String[]{country});
									else publishProgress(new String[]{"I don't know"});
									bus.post(new TrackingEvent("geolookup_ip-api"));
								}
								else {
									publishProgress(new String[]{resp.getString("query") + ": " + resp.getString("message")});
								}
							} catch (JSONException e) {
								publishProgress(new String[]{"Geo lookup failed: " + e.getMessage()});
								Log.e("Ping & Net", "GeoLookupTask: " + e.getMessage());
							}
						}

					} else {
						PingApplication.LookupResult lookupResult = application.classifyAddress(address);
						// These address classes and unresolvable hosts are rejected before any
						// request is made.
						if (lookupResult == PingApplication.LookupResult.LOCAL || lookupResult == PingApplication.LookupResult.MULTICAST || lookupResult == PingApplication.LookupResult.FUTURE_USE) {
							bus.post(new MessageEvent(main, "Can't locate local, multicast or future use addresses"));

						} else if (lookupResult == PingApplication.LookupResult.ERROR) {
							bus.post(new MessageEvent(main, "Can't resolve host - does it exist?"));

						} else {
							HashMap<String, String> headers = new HashMap<>();
							// The device SDK string is sent as an X-Client header.
							headers.put("X-Client", Build.VERSION.SDK);

							String resp = Globals.fetch(params[0], 2, 3, headers);
							if (resp == null) {
								publishProgress(new String[]{"Geo lookup failed - do you have an internet connection?"});
							} else {
								if (resp.contains("<")) {
									// Check for WLAN capture portal
									publishProgress(new String[]{"HTML in response - WLAN login page?"});
								} else {
									publishProgress(new String[]{resp});
									bus.post(new TrackingEvent("geolookup_ud"));
								}
							}
						}
					}
					return null;
				}

				@Override
				public final void onProgressUpdate(Object[] params) {
					// Runs on the UI thread; geo[0] is the single text that was published.
					String[] geo = (String[]) params;
					try {
						bus.post(new MessageEvent(main, geo[0]));
					} catch (Exception e) {
						ErrorLogger.log(e, new StringBuilder("GeoLookupTask.onProgressUpdate: "), "Ping & Net");
					}

				}
			}.execute(new String[]{baseUrl + "?ip=" + address});
		}
		catch (Exception e) {
			ErrorLogger.log(e, new StringBuilder("GeoLookupTask: "), "Ping & Net");
		}
	}
}
