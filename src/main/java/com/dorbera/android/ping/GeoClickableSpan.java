package com.dorbera.android.ping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.dorbera.android.ping.events.TrackingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Class that implements a ClickableSpan for geo urls (e.g. coordinates).
 *
 * It starts up a map application with the given coordinates (no marker is set).
 *
 */
public class GeoClickableSpan extends ClickableSpan {

    public final CharSequence latitude;
    public final CharSequence longitude;
    public final int zoom;
    public final Context context;
    public final EventBus eventBus = EventBus.getDefault();

    /**
     * Constructor class (to bind a span to coordinates).
     */
    public GeoClickableSpan(String latitude, String longitude, Context context) {

        this.latitude = latitude;
        this.longitude = longitude;
        // The zoom level is always 20; no constructor argument changes it.
        this.zoom = 20;
        this.context = context;
    }

    /**
     *  Called when the span is clicked and starts the map activity.
     */
    @Override
    public void onClick(View widget) {
        try {
            Intent intent;
            // Builds a plain geo URI with no query marker, e.g. latitude "52.5" and longitude
            // "13.4" give "geo:52.5,13.4?z=20".
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?z=" + Integer.toString(zoom)));
            // The context may not be an Activity, and starting an activity from such a context
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // report click to event bus
            eventBus.post(new TrackingEvent("mapview"));

        } catch(Exception e) {
            // Errors such as no app handling geo URIs are only logged, and the tracking step is
            // then skipped.
            Log.e("Ping & Net", "GeoClickableSpan: " + e.getMessage());
        }
    }

}
