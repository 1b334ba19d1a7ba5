/*
 * Draws and drives Wake-on-LAN home screen widgets. updateWidget shows "Wake <name>", or
 * "Wake-On-Lan" when no name is stored, with the stored IP below it. It attaches a broadcast back
 * to this provider with action "clickAction" and the widget id. onReceive handles that broadcast
 * by reading the widget's stored IP, MAC and port and passing them to a new WolTask. Every other
 * broadcast goes to the base class, which dispatches onUpdate and onDeleted; onDeleted removes the
 * four per-widget keys.
 */
package com.dorbera.android.ping.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;
import com.dorbera.android.ping.tasks.WolTask;

import org.greenrobot.eventbus.EventBus;

public class WolProvider extends AppWidgetProvider {


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        for (int widgetId : appWidgetIds) {
            updateWidget(context, widgetId);
        }

    }

    /**
     * Called for each id in onUpdate and by WolConfigure after a save, so both paths draw the same
     * view.
     */
    public static void updateWidget(Context context, int widgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wol_widget);
        String name = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE)
                .getString("wol_name_" + widgetId, "");

        String buttonText = "Wake-On-Lan";
        if (name.length() > 0) {
            buttonText = "Wake " + name;
        }

        SpannableString boldText = new SpannableString(buttonText);
        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.setTextViewText(R.id.wolwidget, boldText);

        String ip = WolConfigure.loadIp(context, widgetId);
        views.setTextViewText(R.id.wolip, ip);

        // The broadcast targets this provider directly, so the tap comes back through onReceive
        // below.
        Intent wolClick = new Intent(context, WolProvider.class);
        wolClick.setAction("clickAction");
        wolClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id doubles as the request code, so each widget gets its own PendingIntent
        // carrying its own id.
        PendingIntent pi = PendingIntent.getBroadcast(context, widgetId, wolClick, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.appwidget_relative, pi);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, views);


    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        boolean done = false;
        if (intent.getAction().equals("clickAction")) {
            // -42 stands for a missing id; a click without an id is passed on to the base class.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -42);
            if (widgetId != -42) {
                done = true;

                String ip = WolConfigure.loadIp(context, widgetId);
                String mac = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE)
                        .getString("wol_mac_" + widgetId, "");
                // Port 9 is the default when none was saved, the same default WolConfigure shows.
                int port = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE)
                        .getInt("wol_port_" + widgetId, 9);

                new WolTask(ip, mac, port, null);

                TrackingEvent trackingEvent = new TrackingEvent("wake_on_lan_widget");
                EventBus.getDefault().post(trackingEvent);
            }
        }

        // Only a click that was handled skips the base class; update, delete and other system
        // broadcasts still reach onUpdate and onDeleted.
        if (!done) {
            super.onReceive(context, intent);
        }
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Each id gets its own editor and apply(), removing its four "wol_*" keys; any other
            // keys in "PingPrefs" are left alone.
            SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
            editor.remove("wol_ip_" + appWidgetId);
            editor.remove("wol_mac_" + appWidgetId);
            editor.remove("wol_port_" + appWidgetId);
            editor.remove("wol_name_" + appWidgetId);
            editor.apply();
        }
    }


}
