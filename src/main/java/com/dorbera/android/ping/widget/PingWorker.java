/*
 * Runs one ping for one home-screen widget, turns the result into two widget views, and always
 * books the next run. doWork takes the next widget id from the shared WidgetIdQueue, then loads
 * that widget's host, ping type and port from PingConfigure. It runs a TCP, HTTP or ICMP ping,
 * joins the reply times into text and adds their average to the per-widget history in
 * PingProvider.valueCache. It then shows or cancels notifications and posts both RemoteViews as a
 * sticky WidgetPingEvent. The static intervals array is filled by the constructor and read in the
 * finally block to reschedule.
 */
package com.dorbera.android.ping.widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorbera.android.ping.Ping;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.WidgetPingEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class PingWorker extends Worker {
    public static final EventBus eventBus = EventBus.getDefault();

    public Context context;
    public int widgetId;
    public String host;
    /**
     * Static and overwritten by every constructor; doWork's finally block indexes it with the
     * widget's stored interval index.
     */
    public static int[] intervals;
    public static final Random random = new Random();

    /**
     * Decoded once, when the class loads, so PingApplication.instance must already be set by then.
     */
    public static final Bitmap icon = BitmapFactory.decodeResource(PingApplication.instance.getResources(), R.drawable.ic_launcher);


    public PingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        intervals = context.getResources().getIntArray(R.array.ping_intervals);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * The widget id is the notification id, so each widget has at most one notification: later
     * calls replace it and cancelNotification removes it. If notifications are disabled, a
     * MessageEvent is posted instead and nothing is shown. The alarm flag chooses sound, a red
     * light and high priority, or no sound, a white light and low priority.
     */
    public static void showPingNotification(Context context, int id, String host, String message, boolean alarm) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!notificationManager.areNotificationsEnabled()) {
            eventBus.post(new MessageEvent((Activity) null, "The app has not been granted the notification permission"));
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PingApplication.instance.notificationChannelId);
        if (alarm) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        mBuilder.setContentTitle("ping " + host);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        mBuilder.setLargeIcon(icon);

        mBuilder.setAutoCancel(true);
        mBuilder.setLights(alarm ? Color.RED : Color.WHITE, 500, 500);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setPriority(alarm ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);

        notificationManager.notify(id, mBuilder.build());
    }

    @Override
    @NonNull
    public final Result doWork() {
        // Tags this thread's socket traffic with a random non-negative value in 0 to
        // Integer.MAX_VALUE minus 1.
        TrafficStats.setThreadStatsTag(random.nextInt(Integer.MAX_VALUE));
        // The widget this run serves comes from the shared queue, not from the worker's input
        // data.
        widgetId = WidgetIdQueue.instance.next();

        try {
            host = PingConfigure.loadHost(context, widgetId);
            PingConfigure.loadPreferences(context, widgetId);
            String type_of_ping = PingConfigure.loadPingType(context, widgetId);
            Ping.PingResults result = null;


            // An UnknownHostException from any branch leaves result null, so the run falls through
            // to the unreachable path instead of failing.
            try {
                if (type_of_ping.equals("TCP")) {
                    // resolves the host, throws if it is unknown
                    InetAddress.getByName(host);
                    int port = PingConfigure.loadPort(context, widgetId);
                    new Ping(context);
                    result = Ping.tcpPing(host, port);

                } else if (type_of_ping.equals("HTTP")) {
                    int port = PingConfigure.loadPort(context, widgetId);
                    result = new Ping(context).httpPing(host, port);

                } else {
                    InetAddress.getByName(host);
                    // Any type other than TCP or HTTP is sent as ICMP with a count of 3. Only the
                    // exact text "ICMP v6" selects IPv6.
                    boolean ipv6 = type_of_ping.equals("ICMP v6");
                    result = new Ping(context).icmpPing(host, 3, ipv6);
                }
            } catch (UnknownHostException e) {
            }

            int avg = 0;
            int avg10 = 0;

            // defaults
            String short_result_string = " is unreachable";
            String result_string = " is unreachable";

            // Each entry of times must parse as an int, or the outer catch ends the run as a
            // failure. For example, times 12, 15 and 9 give "12 - 15 - 9 ms", a sum of 36 and an
            // avg of 12.
            if (result != null && result.times.size() > 0) {
                String joined_times = "";
                String joined_stats = "";

                int sum = 0;
                boolean first = true;

                ArrayList<String> rets = result.times;
                for (String s : rets) {
                    if (!first) {
                        joined_times += " - ";
                        joined_stats += " - ";
                    }
                    joined_times += s;
                    joined_stats += s;
                    sum += Integer.parseInt(s);
                    first = false;
                }
                if (first) {
                    result_string = "no results";
                    joined_stats = "no results";
                } else {
                    result_string = joined_times + " ms";
                }
                short_result_string = joined_stats;
// average over the number of data points received.
                avg = sum / rets.size();

// cache and add values
                ArrayList<Pair<Long, Integer>> values = PingProvider.valueCache.get(widgetId);

                // The history list holds (timestamp, avg) pairs and is created on a widget's first
                // result. It is changed and saved while the cache is locked.
                synchronized (PingProvider.valueCache) {
                    if (values == null) {
                        values = new ArrayList<>();
                        PingProvider.valueCache.put(widgetId, values);
                    }
                    values.add(new Pair<>(System.currentTimeMillis(), avg));
                    // Caps history at 5 * 24 = 120 entries. One removal per add keeps it at that
                    // size, dropping the oldest.
                    if (values.size() > 5 * 24) {
                        values.remove(0);
                    }

                    PingConfigure.saveValues(context, widgetId, values);
                }

                // average over the last 10 cached values
                int len = values.size();
                int sum10 = 0;
                // Walks back from the newest entry over at most 10 entries, and the divisor
                // min(10, len) matches that count. len is at least 1 because an entry was just
                // added. With 4 entries of 10, 20, 30 and 40, avg10 is 100 / 4 = 25. With 15
                // entries, indices 14 down to 5 are summed.
                for (int i = len - 1; i >= 0 && i >= len - 10; i--) {
                    sum10 += values.get(i).second;
                }
                avg10 = sum10 / Math.min(10, len);

                // notification handling
                if (PingConfigure.isSlowNotificationEnabled(context, widgetId)) {
                    // An average above the stored threshold shows a quiet notification. A result
                    // within the threshold clears any earlier notification for this widget.
                    if (avg > PingConfigure.loadThreshold(context, widgetId)) {
                        String message = "Took " + avg + " ms";
                        showPingNotification(context, widgetId, host, message, false);
                    } else {
                        cancelNotification(context, widgetId);
                    }
                }
            } else {
                // Unreachable results use the alarm form: sound, red light, high priority.
                if (PingConfigure.isUnreachableNotificationEnabled(context, widgetId)) {
                    showPingNotification(context, widgetId, host, "Host is unreachable", true);
                }
            }

            // The one-letter label for the short view: "TCP" gives T, "HTTP" gives H, and both
            // ICMP types give I. An empty type would throw here and end the run as a failure.
            String short_proto = type_of_ping.substring(0,1);
            String proto = type_of_ping;
            if (type_of_ping.startsWith("ICMP")) {
                // for v4 and v6
                proto = "ICMP";
            }

            // Two views share one layout. The full one shows the full protocol name, full times
            // and labelled averages, and opens the chart on a click. The short one shows a
            // one-letter protocol and compact averages, and has no click action.
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

// host handling
            SpannableString host_string = new SpannableString(host);
            host_string.setSpan(new StyleSpan(Typeface.BOLD), 0, host_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            updateViews.setTextViewText(R.id.widget_title_string, host_string);

// result
            String proto_result_string = proto + ":  " + result_string;

            updateViews.setTextViewText(R.id.widget_text, proto_result_string);

            String short_result = short_proto + ": " + short_result_string;
            RemoteViews updateViewsShort = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            updateViewsShort.setTextViewText(R.id.widget_title_string, host_string);
            updateViewsShort.setTextViewText(R.id.widget_text, short_result);

// averages
            SpannableStringBuilder averages = new SpannableStringBuilder();
            SpannableStringBuilder averages_short = new SpannableStringBuilder();

            // The averages line is filled only when avg is above 0. An unreachable host leaves avg
            // at 0 and so an empty line, as does an average that truncates to 0 ms.
            if (avg > 0) {
                SpannableString avg_string = new SpannableString("Avg:");
                avg_string.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                averages.append(avg_string).append(" " + avg).append("     ");
                avg_string = new SpannableString("Avg10:");
                avg_string.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                averages.append(avg_string).append(" " + avg10);
                avg_string = new SpannableString("Av:");
                avg_string.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                averages_short.append(avg_string).append(avg + " ");
                avg_string = new SpannableString("Av10:");
                avg_string.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                averages_short.append(avg_string).append("" + avg10);
            }
            updateViews.setTextViewText(R.id.widget_average, averages);
            updateViewsShort.setTextViewText(R.id.widget_average, averages_short);

// a click opens the chart
            Intent intentConf = new Intent(context, DisplayChart.class);
            intentConf.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Using widgetId as the request code gives each widget its own PendingIntent. Without
            // it, FLAG_UPDATE_CURRENT would overwrite another widget's id extra.
            PendingIntent piConf = PendingIntent.getActivity(context, widgetId, intentConf, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            updateViews.setOnClickPendingIntent(R.id.widget_layout, piConf);

            // the widget views are handed on via the event bus
            eventBus.postSticky(new WidgetPingEvent(context, widgetId, updateViews, updateViewsShort));

            return Result.success();
        } catch (Exception e) {
            // Any exception, such as a bad time string or a missing ping type, is logged with the
            // host and turns into a failed result.
            Log.e("Ping & Net", "problem: '" + host + "': " + e.getMessage());
            return Result.failure();
        } finally {
            // Runs after success and failure alike, so the widget is always rescheduled. An
            // exception thrown here would propagate in place of the result being returned.
            int j = PingConfigure.loadIntervalIndex(context, widgetId); // index of the selected ping interval
            PingConfigure.schedule(widgetId, intervals[j]);
        }
    }

}
