/*
 * Asks a web API whether a host is down for everyone or just for this device, and reports the
 * answer as a MessageEvent for the given Main. A background step first classifies the host, and
 * local or unresolvable hosts get a message with no request. Otherwise it fetches the API URL with
 * the host appended and reads the JSON field isDown. The answer sentence is posted from the UI
 * thread via onProgressUpdate.
 */
package com.dorbera.android.ping.tasks;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import logging.ErrorLogger;

public class IsUpTask {
    public final EventBus eventBus = EventBus.getDefault();
    public final String userAgent;

    public IsUpTask(final Main main, final String host) {

        // Prefix that the host name is appended to when the task is executed.
        final String apiUrl = PingApplication.instance.nvp.getString2(R.string.isup_api);

        userAgent = PingApplication.instance.nvp.getString2(R.string.user_agent);

        try {
            new AsyncTask<String, String, Boolean>() {
                @Override
                protected Boolean doInBackground(String... url) {
                    // Tags socket traffic from this worker thread with a random non-negative tag.
                    TrafficStats.setThreadStatsTag(new Random().nextInt(Integer.MAX_VALUE));

                    PingApplication.LookupResult lookupResult = PingApplication.classifyAddress(host);
                    if (lookupResult == PingApplication.LookupResult.LOCAL) {
                        eventBus.post(new MessageEvent(main, "Can't check local networks"));
                    } else {
                        if (lookupResult == PingApplication.LookupResult.ERROR) {
                            eventBus.post(new MessageEvent(main, "Can't resolve host - does it exist?"));
                        } else {
                            try {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("User-Agent", userAgent);
                                // url[0] is the API prefix plus the host; a fetch, JSON or
                                // missing-field failure lands in the catch below.
                                String result = Globals.fetch(url[0], 2, 10, headers);

                                JSONObject jsonObject = new JSONObject(result);
                                boolean down = jsonObject.getBoolean("isDown");

                                // true gives the "is down" sentence, false the "is up" one, and
                                // the text goes through publishProgress rather than a direct post.
                                publishProgress(down
                                        ? "It's not just you! " + host + " is down."
                                        : "It's just you. " + host + " is up.");
                            } catch (Exception e) {
                                eventBus.post(new MessageEvent(main, "Can't check right now."));
                                ErrorLogger.log(e, new StringBuilder("IsUpTask.doInBackground: "), "Ping & Net");
                            }
                            // Posted after both success and failure, but not for local or
                            // unresolvable hosts.
                            eventBus.post(new TrackingEvent("isup"));
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... progress) {
                    try {
                        eventBus.post(new MessageEvent(main, progress[0]));
                    } catch (Exception e) {
                        ErrorLogger.log(e, new StringBuilder("IsUpTask.onProgressUpdate: "), "Ping & Net");
                    }
                }
            }.execute(apiUrl + host);
        } catch (Exception e) {
            // Only failures while creating or starting the task reach here, since errors inside
            // the background work are caught there.
            ErrorLogger.log(e, new StringBuilder("IsUpTask: "), "Ping & Net");
        }
    }

}
