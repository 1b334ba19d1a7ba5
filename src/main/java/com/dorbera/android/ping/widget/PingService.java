/*
 * Checks one widget's configured host and turns the result into widget views, alerts and the next
 * scheduled run. Each start command reads the widget id from the intent, loads the interval table
 * into a static field, calls PingProvider.subscribe() and hands the work to a Pinger on a new
 * thread. The Pinger gates the run on a local address prefix, runs a TCP, HTTP or ICMP check as a
 * short foreground service, and records the average in the shared PingProvider.pingTimes history.
 * It then posts full and compact RemoteViews as a sticky WidgetPingEvent, and in its finally block
 * it leaves foreground and reschedules the widget.
 */
package com.dorbera.android.ping.widget;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.dorbera.android.ping.Ping;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.WidgetPingEvent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class PingService extends Service {

    /**
     * Shared default bus; the Pinger posts its sticky WidgetPingEvent through getEventBus(), which
     * returns this instance.
     */
    public static final EventBus eventBus = EventBus.getDefault();
    /**
     * Filled from R.array.timeIntervals on every start command and indexed in the Pinger's finally
     * block with the widget's configured interval, so it must be set before any Pinger runs.
     */
    public static int[] intervals;
    /**
     * Source of the per-thread traffic stats tag set at the start of each Pinger run.
     */
    public static final Random random = new Random();

    /**
     * Decoded once when the class loads, through PingApplication.instance, so that instance must
     * already exist the first time PingService is touched.
     */
    public static final Bitmap notificationIcon =
            BitmapFactory.decodeResource(PingApplication.instance.getResources(), R.drawable.ic_launcher);


    /**
     * Returns START_NOT_STICKY, so a killed process does not restart the service with a null
     * intent; each run is rescheduled from the Pinger's finally block instead.
     */
    @Override
    @SuppressWarnings("null")
    public final int onStartCommand(Intent intent, int flags, int startId) {

        // Read but not used below; the run is keyed only by the widget id.
        String action = intent.getAction();
        // A missing id falls back to INVALID_APPWIDGET_ID, and the Pinger then reads that id's
        // settings like any other.
        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Reloaded on each start so the static table is filled before the new thread indexes it.
        intervals = getResources().getIntArray(R.array.timeIntervals);
        PingProvider.subscribe();

        // The check involves blocking network calls, so it runs on a new thread and onStartCommand
        // returns at once.
        Runnable r = new Pinger(this, widgetId);
        new Thread(r).start();

        return START_NOT_STICKY;

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts or replaces the alert for one widget, using the widget id as the notification id, so
     * each widget has at most one alert at a time.
     */
    public static void showNotification(
            PingService context, Context localContext, int widgetId,
            String host, String message, boolean isProblem) {
        NotificationManager nm =
                (NotificationManager) localContext.getSystemService(NOTIFICATION_SERVICE);

        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant; without it the alert
        // is dropped and only a warning is logged.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                (ContextCompat.checkSelfPermission(PingApplication.instance,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            Log.w("Ping & Net", localContext.getResources().getString(R.string.notificationPermission));
            return;
        }

        // Covers earlier releases and the case where the user turned notifications off for the
        // app.
        if (!nm.areNotificationsEnabled()) {
            Log.w("Ping & Net", localContext.getResources().getString(R.string.notificationsDisabled));
            return;
        }

        // Alerts go on the application's channel, while the foreground notification in the Pinger
        // uses the "silent" channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(localContext, PingApplication.instance.channelName);

        // Only the unreachable alert sets the default notification sound; the slow alert is
        // silent.
        if (isProblem) {
            builder.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
        }

        builder.setContentTitle("ping " + host);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.resume);
        builder.setLargeIcon(notificationIcon);

        builder.setAutoCancel(true);
        // Red lights for a problem and white otherwise, each blinking 500 ms on and 500 ms off.
        builder.setLights(isProblem ? 0xffff0000 : 0xffffffff, 500, 500);

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The priority and lights only matter before Android 8, where channels do not exist; on
        // later releases the channel's settings apply.
        builder.setPriority(isProblem ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
        nm.notify(widgetId, builder.build());
    }

    /**
     * Removes the alert posted under the same widget id by showNotification; the Pinger calls it
     * once a check comes back under the slow threshold.
     */
    public static void cancelNotification(PingService context, Context localContext, int widgetId) {
        ((NotificationManager) localContext.getSystemService(NOTIFICATION_SERVICE)).cancel(widgetId);
    }

    /**
     * One check of one widget; it holds the service context and widget id for the whole run and
     * reads every setting through PingConfigure.
     */
    public class Pinger implements Runnable {

        public final Context context;
        public final int widgetId;

        public Pinger(Context localContext, int id) {
            this.context = localContext;
            this.widgetId = id;
        }

        @Override
        public final void run() {

            PingApplication app = PingApplication.instance;

            // Tags the sockets this thread opens with a random non-negative value, so their
            // traffic is counted under that tag.
            TrafficStats.setThreadStatsTag(random.nextInt(Integer.MAX_VALUE));

            String host = PingConfigure.getServer(context, widgetId);
            String type = "";
            // For this literal host the method returns before the try block, so no foreground
            // notification is shown and the finally block does not schedule a next run.
            if (host.equals("www.server.com")) {
                return;
            }

            // The active flag can still be cleared below by the interface check; when it is false
            // no check runs and no views are posted, but the finally block still reschedules.
            boolean isActive = PingConfigure.isActive(context, widgetId);

            try {

                if (isActive) {
                    SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
                    String networkIntf = prefs.getString("networkIntf_" + widgetId, "-");
                    // if an interface prefix is configured, only ping while some local address matches it
                    boolean found = false;
                    try {
                        if (!networkIntf.equals("-")) {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                            find:
                            while (interfaces.hasMoreElements()) {
                                NetworkInterface current = interfaces.nextElement();
                                Enumeration<InetAddress> addrs = current.getInetAddresses();
                                while (addrs.hasMoreElements()) {
                                    InetAddress addr = addrs.nextElement();
                                    // This is a plain string prefix match on the textual address:
                                    // for example, the prefix "192.168." matches 192.168.1.5. If
                                    // enumerating the interfaces throws, found stays false and the
                                    // check is skipped.
                                    if (addr.getHostAddress().startsWith(networkIntf)) {
                                        found = true;
                                        break find;
                                    }
                                }
                            }
                        } else {
                            found = true;
                        }
                    } catch (Exception ignored) {
                    }
                    if (!found) {
                        isActive = false;
                    }
                }

                Ping.PingResults pingResult = null;
                type = PingConfigure.getPingType(context, widgetId);
                try {

                    // This notification only lets the service enter the foreground; its title is
                    // the check type and host, for example "TCP example.org".
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "silent");
                    builder.setContentTitle(type + " " + host);
                    builder.setSmallIcon(R.drawable.resume);
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();

                    // Runs as a short foreground service for the duration of the ping.
                    // stopForeground in the finally removes the notification, also after an
                    // exception. Its id (-widgetId) differs from the alert's (widgetId), so
                    // removing it leaves a slow or unreachable alert in place.
                    PingService.this.startForeground(-widgetId, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);

                    if (isActive) {
                        if (type.equals("TCP")) {
                            // TCP and ICMP resolve the host first, so a name that cannot be
                            // resolved throws UnknownHostException here and pingResult stays null.
                            // The HTTP branch skips this step.
                            InetAddress.getByName(host);
                            int port = PingConfigure.getPort(context, widgetId);
                            Ping ping = new Ping(context);
                            pingResult = ping.tcpPing(host, port);
                        } else if (type.equals("HTTP")) {
                            int port = PingConfigure.getPort(context, widgetId);
                            Ping ping = new Ping(context);
                            pingResult = ping.httpPing(host, port);
                        } else {
                            InetAddress.getByName(host);
                            // Any type other than TCP or HTTP takes the ICMP branch, which sends
                            // three echo requests, and only "ICMP v6" selects IPv6.
                            boolean ipv6 = type.equals("ICMP v6");
                            Ping pingRunner = new Ping(context);
                            pingResult = pingRunner.pingHost(host, 3, ipv6);
                        }
                    }
                } catch (UnknownHostException unknownHost) {
                    // an unresolvable host is reported as unreachable
                }

                if (isActive) {
                    int avg = 0;
                    String compactResult = " is unreachable";
                    int avg10 = 0;
                    String fullResult = compactResult;

                    // A null result or an empty times list falls through to the unreachable text
                    // and, if enabled, the unreachable alert.
                    if ((pingResult != null) && (pingResult.times.size() > 0)) {
                        int sum = 0;

                        String display = "";
                        String compactText = "";

                        boolean isEmpty = true;
                        for (String aTime : pingResult.times) {

                            if (!isEmpty) {
                                compactText += " - ";
                                display += " - ";
                            }
                            compactText += aTime;
                            display += aTime;

                            // Each time must be a plain integer; anything else throws, the outer
                            // catch logs it, and no views are posted for this run.
                            sum += Integer.parseInt(aTime);
                            isEmpty = false;
                        }

                        if (isEmpty) {
                            display = "no results";
                            compactText = "no results";
                        } else {
                            display += " ms";
                        }

                        // This is integer division. For example, times 12, 15 and 18 give a sum of
                        // 45 and an average of 15, with display "12 - 15 - 18 ms" and compact text
                        // "12 - 15 - 18".
                        avg = sum / pingResult.times.size();
                        // Each widget keeps at most 120 averages, and the oldest is dropped first.
                        // The list is persisted and averaged while the lock is held.
                        synchronized (PingProvider.pingTimes) {
                            ArrayList<Pair<Long, Integer>> times = PingProvider.pingTimes.get(widgetId);
                            if (times == null) {
                                times = new ArrayList<>();
                                PingProvider.pingTimes.put(widgetId, times);
                            }
                            times.add(new Pair<>(System.currentTimeMillis(), avg));
                            if (times.size() > 120) {
                                times.remove(0);
                            }
                            PingConfigure.savePingTimes(context, widgetId, times);
                            sum = 0;
                            int num = 10;
                            // Walks back over at most the newest 10 entries of the history, which
                            // already includes the average just added.
                            for (int i = times.size() - 1; i >= 0 && i >= times.size() - num; i--) {
                                sum += times.get(i).second;
                            }
                            // Divides by the number of entries actually summed. With 4 stored
                            // averages of 10, 20, 30 and 40 the sum is 100 and avg10 is 100 / 4 =
                            // 25.
                            avg10 = sum / Math.min(num, times.size());
                        }
                        // If slow alerts are on, a check at or under the threshold cancels any
                        // alert for this widget, including an earlier unreachable alert.
                        if (PingConfigure.isNotifSlow(context, widgetId)) {
                            if (avg > PingConfigure.getMaxTimeNotif(context, widgetId)) {
                                showNotification(PingService.this, context, widgetId, host, "Took " + avg + " ms", false);
                            } else {
                                cancelNotification(PingService.this, context, widgetId);
                            }
                        }
                        compactResult = compactText;
                        fullResult = display;
                    } else if (PingConfigure.isNotifUnreachable(context, widgetId)) {
                        showNotification(PingService.this, context, widgetId, host, "Host is unreachable", true);
                    }
                    // The compact label keeps only the type's first letter. For example, "TCP"
                    // with times 12 and 15 gives "T: 12 - 15".
                    String compactLine = type.substring(0, 1) + ": " + compactResult;
                    // Both "ICMP" and "ICMP v6" become "ICMP" in the full line; the compact line
                    // was built before this and is unaffected.
                    if (type.startsWith("ICMP") ) {
                        type = "ICMP";
                    }
                    String fullLine = type + ":  " + fullResult;

                    // Two views are built from the same layout. The full views carry the full text and
                    // open the chart when tapped. The compact views carry the compact text and have no
                    // click action.
                    RemoteViews fullViews = new RemoteViews(context.getPackageName(), R.layout.ping_1_widget);

                    SpannableString boldHost = new SpannableString(host);
                    boldHost.setSpan(new StyleSpan(Typeface.BOLD), 0, boldHost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fullViews.setTextViewText(R.id.appwidget_sname, boldHost);
                    fullViews.setTextViewText(
                            R.id.appwidget_ping
                            ,fullLine
                    );

                    RemoteViews compactViews = new RemoteViews(context.getPackageName(), R.layout.ping_1_widget);
                    compactViews.setTextViewText(R.id.appwidget_sname, boldHost);
                    compactViews.setTextViewText(R.id.appwidget_ping, compactLine);
                    SpannableStringBuilder statistics = new SpannableStringBuilder();
                    SpannableStringBuilder compactStatistics = new SpannableStringBuilder();
                    // The statistics stay empty when avg is 0, which covers the unreachable case
                    // and a check whose integer average rounds down to 0.
                    if (avg > 0) {

                        SpannableString avg_avg = new SpannableString("Avg:");
                        avg_avg.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_avg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        statistics.append(avg_avg).append(" " + String.valueOf(avg)).append("     ");

                        SpannableString avg10_avg = new SpannableString("Avg10:");
                        avg10_avg.setSpan(new StyleSpan(Typeface.BOLD), 0, avg10_avg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        statistics.append(avg10_avg).append(" " + String.valueOf(avg10));


                        SpannableString avg_av = new SpannableString("Av:");
                        avg_av.setSpan(new StyleSpan(Typeface.BOLD), 0, avg_av.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        compactStatistics.append(avg_av).append("" + String.valueOf(avg) + " ");

                        SpannableString avg10_av = new SpannableString("Av10:");
                        avg10_av.setSpan(new StyleSpan(Typeface.BOLD), 0, avg10_av.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        compactStatistics.append(avg10_av).append("" + String.valueOf(avg10));
                    }
                    fullViews.setTextViewText(R.id.appwidget_stat, statistics);
                    compactViews.setTextViewText(R.id.appwidget_stat, compactStatistics);


                    Intent clickIntent = new Intent(context, DisplayChart.class);
                    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // Using the widget id as the request code keeps one PendingIntent per widget,
                    // and FLAG_UPDATE_CURRENT refreshes its extras on each run.
                    PendingIntent clickPI = PendingIntent.getActivity(context,  widgetId, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    fullViews.setOnClickPendingIntent(R.id.appwidget_relative, clickPI);

                    // Posted as sticky, so a subscriber that registers later still gets the latest
                    // views for this widget.
                    PingService.getEventBus().postSticky(new WidgetPingEvent(context, widgetId, fullViews, compactViews));
                }

            } catch (Exception e) {
                // Any failure after the gate, such as a bad time string or a settings error, ends
                // up here, and the views for this run are then not posted.
                Log.e("Ping & Net", "problem: '" + host + "': " + e.getMessage());
            } finally {
                // Runs on every path through the try block, so the foreground notification
                // (-widgetId) is always removed and the alert (widgetId) is left in place.
                PingService.this.stopForeground(true);
                int interval = PingConfigure.getInterval(context, widgetId);
                // The stored setting is an index into the interval table loaded in onStartCommand,
                // not a duration.
                PingConfigure.scheduleUpdate(widgetId, intervals[interval], context);
            }
        }
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    public static int[] getIntervals() {
        return intervals;
    }

    public static Random getRandom() {
        return random;
    }

}
