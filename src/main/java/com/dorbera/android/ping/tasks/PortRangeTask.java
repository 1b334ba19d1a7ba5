package com.dorbera.android.ping.tasks;

import android.content.SharedPreferences;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The "Port Range" task: tries a TCP connection to each port from portStart to portEnd of the
 * host (the settings CheckPortDialog stores), each waiting at most portTimeout ms, and lists the
 * ports that accepted.
 */
public class PortRangeTask extends MyAsyncTask {

    public PortRangeTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
                         PingApplication context, String tag) {
        this.prefs = prefs;
        this.outputView = outputView;
        this.scrollView = scrollView;
        this.context = context;
        this.tag = tag;
        title = "Ports";
    }

    @Override
    public final void work(String... params) {
        super.work(params);
        String host = params[0];
        summary = host;
        int portStart = prefs.getInt("portStart", 80);
        int portEnd = prefs.getInt("portEnd", 80);
        int portTimeout = prefs.getInt("portTimeout", 200);

        publishProgress("Ports " + portStart + " to " + portEnd + " of " + host + " (timeout " + portTimeout + " ms)");
        int open = 0;
        for (int port = portStart; port <= portEnd && !isCancelled(); port++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), portTimeout);
                publishProgress("    Port " + port + " open");
                open++;
            } catch (IOException e) {
                // closed, filtered or not answering in time
            }
        }
        publishProgress(open + " of " + (portEnd - portStart + 1) + " ports open");
        eventBus.post(new TrackingEvent("port_range"));
    }
}
