package com.dorbera.android.ping.events;

import com.dorbera.android.ping.PingApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event: a screen view when only a name is given, otherwise a named action.
 */
public class TrackingEvent {
    public final String name;
    public final String action;
    public final boolean screenView;
    public final Map<PingApplication.CD, String> params = new HashMap<>();

    public TrackingEvent(String name) {
        this.name = name;
        this.action = null;
        this.screenView = true;
    }

    public TrackingEvent(String name, String action) {
        this.name = name;
        this.action = action;
        this.screenView = false;
    }

    public void putProperty(PingApplication.CD key, String value) {
        params.put(key, value);
    }
}
