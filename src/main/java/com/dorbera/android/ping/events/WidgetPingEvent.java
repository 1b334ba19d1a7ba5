package com.dorbera.android.ping.events;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * The redrawn views of one ping widget, posted by PingService for PingProvider.
 */
public class WidgetPingEvent {
    private final Context context;
    private final int widgetId;
    private final RemoteViews views;
    private final RemoteViews alternateViews;

    public WidgetPingEvent(Context context, int widgetId, RemoteViews views, RemoteViews alternateViews) {
        this.context = context;
        this.widgetId = widgetId;
        this.views = views;
        this.alternateViews = alternateViews;
    }

    public Context getContext() {
        return context;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public RemoteViews getViews() {
        return views;
    }

    public RemoteViews getAlternateViews() {
        return alternateViews;
    }
}
