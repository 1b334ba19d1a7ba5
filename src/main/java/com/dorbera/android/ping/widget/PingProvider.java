/*
 * Updates the home screen widgets from ping results and cleans up when widgets are removed. The
 * system creates a new provider for each broadcast, so results go to one static subscriber
 * instance on the default EventBus, which caches the last WidgetPingEvent per widget and pushes
 * its RemoteViews. Resize broadcasts switch between the normal and alternate views using that
 * cache and the "small_" flag in "PingPrefs". Deletion undoes, for each id, what PingConfigure set
 * up: the id in the registered set, the preferences, the notification and the pending alarm.
 */
package com.dorbera.android.ping.widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.dorbera.android.ping.events.WidgetPingEvent;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PingProvider extends AppWidgetProvider {

    /**
     * Per widget id, a list of pairs in the same shape that PingConfigure.savePingTimes stores.
     * onDeleted drops a widget's entry.
     */
    public volatile static SparseArray<ArrayList<Pair<Long, Integer>>> pingTimes =
            new SparseArray();
    // Looked up when used: a receiver may be constructed before PingApplication.onCreate installs
    // the default bus (Robolectric does so with the manifest's receivers).
    public static EventBus eventBus;
    /**
     * Keeps the last event per widget so a resize can redraw without waiting for the next ping.
     */
    public static final SparseArray<WidgetPingEvent> lastEvents = new SparseArray<>();
    // The system builds a new provider for each broadcast, so one instance per process takes the
    // pings' events; PingService subscribes it again after a process restart.
    public static final PingProvider subscriber = new PingProvider();

    /**
     * Synchronized and guarded by isRegistered, so repeated calls from onEnabled and PingService
     * register the instance once.
     */
    public static synchronized void subscribe() {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }

    @Override
    public void onEnabled(Context context) {
        subscribe();
    }

    @Subscribe(sticky = true)
    public void onWidgetPingEvent(WidgetPingEvent pingEvent) {
        int widgetId = pingEvent.getWidgetId();
        Context context = pingEvent.getContext();

        // Drops events for ids that are not registered, such as deleted widgets or widgets whose
        // configuration was never saved.
        if (!PingConfigure.loadWidgetIds(context).contains(widgetId)) return;

        lastEvents.put(widgetId, pingEvent);

        // Update the widget text
        SharedPreferences widgetPrefs =
                context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        // The flag is set by onAppWidgetOptionsChanged and reset to false on every save, so narrow
        // widgets get the alternate views.
        boolean small = widgetPrefs.getBoolean("small_" + widgetId, false);
        RemoteViews views =
                small ? pingEvent.getAlternateViews() :
                        pingEvent.getViews();

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.updateAppWidget(widgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetId) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        HashSet allWidgetIds = PingConfigure.loadWidgetIds(context);

        for (int i = 0; i < appWidgetId.length; i++) {
            allWidgetIds.remove(appWidgetId[i]);
            lastEvents.delete(appWidgetId[i]);

            // Remove widget prefs
            PingConfigure.removeWidgetPrefs(context, appWidgetId[i]);
            pingTimes.remove(appWidgetId[i]);

            // Dismiss the notification
            mgr.cancel(appWidgetId[i]);

            // Remove pending repeats
            Intent intent = new Intent("PingWidgetAction");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId[i]);
            intent.setComponent(new ComponentName(context, PingService.class));
            // Rebuilds a PendingIntent equal to the one from scheduleUpdate. Extras are not part
            // of that equality, but the action, component and request code are.
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, appWidgetId[i],
                    intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        // Saves the set once after the loop, covering every id in the broadcast.
        PingConfigure.saveWidgetIds(context, allWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget is removed, so pings no longer reach this instance until
        // subscribe runs again.
        EventBus.getDefault().unregister(subscriber);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // System update broadcasts are ignored
        if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // Every other action, including delete, enable, disable and options changes, still
            // reaches the base class, which dispatches to the methods here.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 184);
        // Widths up to 184 count as small, and so does a missing width, because of the default.
        // Example: a min width of 250 gives false and 184 gives true. Views are swapped only when
        // the flag actually changes, and only if an event has been cached.
        boolean newSmall = minWidth <= 184;
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        boolean oldSmall = prefs.getBoolean("small_" + appWidgetId, false);

        if (newSmall != oldSmall) {
            SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("small_" + appWidgetId, newSmall);
            editor.apply();

            // Swap widget views
            WidgetPingEvent event = lastEvents.get(appWidgetId);
            if (event != null) {
                RemoteViews views =
                        newSmall ? event.getAlternateViews() :
                                event.getViews();
                AppWidgetManager mgr = AppWidgetManager.getInstance(event.getContext());
                mgr.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
