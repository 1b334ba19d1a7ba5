/*
 * For one app widget, pings the stored host three times by TCP, HTTP or ICMP (IPv4 or IPv6) on a
 * background thread. It appends the average to the widget's list in the shared
 * PingProvider.history and saves the list. It then raises or clears a notification and pushes the
 * ping line, the averages and a click intent for the DisplayChart2 activity to the widget.
 * Settings come from PingConfigure, keyed by widget id.
 */
package com.dorbera.android.ping.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.dorbera.android.ping.Ping;
import com.dorbera.android.ping.Ping.PingResults;
import com.dorbera.android.ping.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PingTask extends AsyncTask<Integer, Void, Void> {
	
	protected Context context;
    /**
     * When true, the protocol, host and average labels are shortened.
     */
    protected boolean compact;
    protected AppWidgetManager appWidgetManager;
    /**
     * Set inside doInBackground so the error log can name the host; it stays null if loading it
     * fails.
     */
    protected String host;
	
    public PingTask(Context context, AppWidgetManager appWidgetManager, boolean compact) {
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.compact = compact;
    }

    @Override
    protected Void doInBackground(Integer... appWidgetIds) {
		// The caller must pass at least one id; this read is outside the try, and any ids after
		// the first are ignored.
		int appWidgetId = appWidgetIds[0];
		try {
			host = PingConfigure.loadHost(context, appWidgetId);
			final String nettype = PingConfigure.loadNetType(context, appWidgetId);

			PingResults result = null;

			boolean icmpIPv6 = false;
			try {
				if (nettype.equals("TCP")) {
					// Resolving first makes an unknown name throw UnknownHostException, which the
					// catch below turns into the unreachable case. The HTTP branch does not
					// resolve first.
					InetAddress.getByName(host);
					int ctimeout = PingConfigure.loadTimeout(context, appWidgetId);
					Ping ping = new Ping(this.context);
					result = ping.tcpPing(host, ctimeout, 3);
				} else if (nettype.equals("HTTP")) {
					int ctimeout = PingConfigure.loadTimeout(context, appWidgetId);
					Ping ping = new Ping(this.context);
					result = ping.httpPing(host, ctimeout, 3);
				} else {
					InetAddress.getByName(host);
					// Any net type other than TCP or HTTP is pinged by ICMP; only the exact value
					// "ICMP IPv6" selects IPv6.
					if (nettype.equals("ICMP IPv6"))
						icmpIPv6 = true;
					Ping ping = new Ping(this.context);
					result = ping.icmpPing(host, 3, icmpIPv6);
				}
			} catch (UnknownHostException e) {
				result = null;
			}
			String pingtime = "";
			boolean noresult = true;
			int avg = 0;
			int avg10 = 0;
			if (result != null && result.times.size() > 0) {
				List<String> results = result.times;
				// Each time is a string of whole milliseconds. A value that does not parse throws,
				// and the outer catch then leaves the widget untouched. For "12", "15" and "18"
				// the line becomes "12 - 15 - 18 ms" and avg becomes 45 / 3 = 15.
				for (String s : results) {
					if (noresult) {
						noresult = false;
					} else {
						pingtime += " - ";
					}
					pingtime += s;
					avg += Integer.parseInt(s);
				}
				if (noresult) {
					pingtime = "no results";
				} else {
					if (!compact)
						pingtime += " ms";
				}
				// Integer division truncates, so 10, 11 and 11 give an average of 10.
				avg = avg / results.size();
				ArrayList<Pair<Long, Integer>> values = PingProvider.history.get(appWidgetId);
				// A missing list is created and placed in the map while holding the lock on the
				// history map.
				synchronized (PingProvider.history) {
					if (values == null) {
						values = new ArrayList<Pair<Long, Integer>>();
						PingProvider.history.put(appWidgetId, values);
					}
					values.add(new Pair<Long, Integer>(System.currentTimeMillis(), avg));
					// Removes one oldest entry after each add, so once the list passes the stored
					// maximum it stays at that length.
					if (!PingProvider.keepAllValues && (values.size() > PingConfigure.loadMaxValues(context, appWidgetId)))
						values.remove(0);
					PingConfigure.saveValues(context, appWidgetId, values);
				}
				// compute avg10 value
				for (int i=values.size()-1; ((i>=0) && (i>=(values.size()-10))); i--) {
					avg10 += values.get(i).second;
				}
				avg10 = avg10 / Math.min(10, values.size());

				if (PingConfigure.loadNotifySlow(context, appWidgetId)) {
					// Only a strictly larger average raises an alert; otherwise this widget's
					// earlier notification, which has the widget id as its id, is removed.
					if (avg > PingConfigure.loadThreshold(context, appWidgetId)) {
						showNotification(context, appWidgetId, host, "Took " + avg + " ms", false);
					} else {
						NotificationManager mNotificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(appWidgetId);
					}
				}
			} else {
				// Keeping avg at 0 leaves the averages line empty for an unreachable host.
				avg = 0;
				pingtime = " is unreachable";
				if (PingConfigure.loadNotifyUnreachable(context, appWidgetId))
					showNotification(context, appWidgetId, host, "Server is unreachable", true);
			}
			String protocol = nettype;
			// Both ICMP types are labelled "ICMP". Compact mode keeps the first letter, giving "H:
			// ", and full mode gives for example "HTTP:  12 - 15 ms".
			if (nettype.startsWith("ICMP")) 
				protocol = "ICMP";
			if (compact)
				protocol = protocol.substring(0,1) + ": ";
			else
				protocol = protocol + ":  ";
			pingtime = protocol  + pingtime;

			// Build the widget update
			RemoteViews updateViews = new RemoteViews(
					context.getPackageName(), R.layout.pingwidget_layout);

			// Fill in the last ping time in the widget
			Spannable pt = new SpannableString(((compact)?"":("ping"+((icmpIPv6)?"6 ":" ")))+host);
			// The label reads "ping6 host" for ICMP IPv6, "ping host" for the other types and the
			// bare host in compact mode, and all of it is bold.
			pt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, pt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			updateViews.setTextViewText(R.id.PingHost, pt);
			updateViews.setTextViewText(R.id.PingTime, pingtime);
			
			SpannableStringBuilder text = new SpannableStringBuilder();
			// The averages line stays empty whenever avg is 0, which includes a real average of 0
			// ms.
			if (avg > 0) {
				pt = new SpannableString(((compact)?"Av:":"Avg:"));
				pt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, pt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.append(pt);
				text.append(((compact)?"":" ")+avg+((compact)?" ":"     "));
				pt = new SpannableString(((compact)?"Av10:":"Avg10:"));
				pt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, pt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.append(pt);
				text.append(((compact)?"":" ")+avg10);
			}
			updateViews.setTextViewText(R.id.Averages, text);
			
			Intent defineIntent = new Intent(context, DisplayChart2.class);
			defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Using the widget id as request code keeps one PendingIntent per widget, and
			// FLAG_UPDATE_CURRENT refreshes its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					appWidgetId, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.PingImage, pendingIntent);

			// Push widget update to surface with newly set values
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		} catch (Exception e) {
			// Any failure is logged and the widget keeps its previous content.
			Log.e("Ping & Net", "problem: '"+ host + "': " + e.getMessage());
		}
        return null;
    }
    
    /**
     * Shows notification
     * 
     * @param context context
     * @param appWidgetId id of the widget, used as notification id
     * @param host host shown in the title
     * @param text text
     * @param alarm whether to play the notification sound and use red lights
     */
    private static void showNotification(Context context, int appWidgetId, String host, String text, boolean alarm) {
    	// Posts under the widget id, so each widget has at most one notification, which a newer
    	// alert replaces. The alarm flag adds the default notification sound and changes the light
    	// color. Auto-cancel removes the notification when it is tapped.
    	NotificationManager mNotificationManager =
    	        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Build the notification using NotificationCompat.Builder
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    	if (alarm) {
    		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    	}
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.khovatti5b_2);
    	builder
    	    .setContentTitle("Ping " + host)
    	    .setContentText(text)
    	    .setSmallIcon(R.drawable.ic_action_network_wifi_small)
    	    .setLargeIcon(picture)
    	    .setAutoCancel(true)
    	    .setLights(alarm?0xffff0000:0xffffffff,500,500)
    	    .setVisibility(Notification.VISIBILITY_PUBLIC)
    	    .setPriority(Notification.PRIORITY_HIGH);
        
    	mNotificationManager.notify(appWidgetId, builder.getNotification());
    }

}
