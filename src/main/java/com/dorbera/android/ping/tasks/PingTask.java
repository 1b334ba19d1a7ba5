/*
 * Runs the system ping or ping6 command as a child process, with options taken from shared
 * preferences, and publishes each output line as progress. onProgressUpdate appends each line to a
 * TextView, re-applies bold and clickable styles, and optionally adds a timestamp line and a
 * rolling average line. When location is enabled, the constructor registers this object as a
 * listener, and onLocationChanged keeps updating the shared latitude and longitude fields.
 * onProgressUpdate stamps those coordinates onto each reply as a Point. After the run,
 * onPostExecute sorts the points, fills gaps by interpolation, writes them to a KMZ archive and
 * offers to open it, while work removes the location listener in its finally block.
 */
package com.dorbera.android.ping.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.GeoClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implement ping (echo request etc)
 */
@SuppressWarnings("deprecation")
public class PingTask extends MyAsyncTask implements LocationListener {

    /**
     * Captures the sequence number up to the next space; applyStyles uses it to bold that part of
     * each reply line.
     */
    public static final Pattern icmpSeqPattern = Pattern.compile("icmp_seq=(.*?) ");
    /**
     * Matches a reply time with an optional fraction, such as "time=12.3 ms", so that applyStyles
     * can bold the whole time token.
     */
    public static final Pattern timePattern = Pattern.compile("time=(\\d+(\\.\\d+)?) ms", Pattern.MULTILINE);
    /**
     * Matches the lines that work publishes when showAverage is on, so that applyStyles can bold
     * them.
     */
    public static final Pattern averagePattern = Pattern.compile("^average=(.*?) ms", Pattern.MULTILINE);
    /**
     * Splits a summary line of the form "name a/b/c/d = 1/2/3/4 ms": groups 1 to 4 are the labels,
     * 5 to 8 are the values and 9 is the unit, which applyStyles pairs up.
     */
    public static final Pattern statsLinePattern = Pattern.compile("^.*? (.*?)/(.*?)/(.*?)/(.*?) = (.*?)/(.*?)/(.*?)/(.*?) (.*?)$", Pattern.MULTILINE);
    /**
     * Group 2 takes only the integer digits of the time, so "icmp_seq=4 ttl=57 time=12.3 ms"
     * yields sequence "4" and time "12"; both parse as int for Point and replyTimes.
     */
    public static final Pattern seqTimePattern = Pattern.compile("icmp_seq=(.*?) .*time=(\\d+)");
    /**
     * Matches the "lat: x, long: y" lines written by onProgressUpdate, which applyStyles turns
     * into clickable spans.
     */
    public static final Pattern latLongPattern = Pattern.compile("lat: (.*?), long: (.*?)$", Pattern.MULTILINE);
    public final boolean preferIpv6;
    public final String filenameDatePattern;
    /**
     * Holds one integer reply time per matched reply, filled only when showAverage is on;
     * recentAverage reads its last averageWindow entries.
     */
    public final ArrayList<Integer> replyTimes;
    public final boolean useLocation;
    public final boolean showAverage;
    public final boolean showTimestamp;
    public final int averageWindow = 10;
    public final int interval;
    public int pingCount;
    public final int packetSize;
    public final int ttl;
    public final boolean broadcast;
    public final int mtuMode;
    public final int processTimeout;
    /**
     * 666 is a marker for an unknown coordinate; every check uses 500 as the cutoff, because real
     * latitudes and longitudes never exceed 180 in magnitude.
     */
    public double longitude = 666;
    public double latitude = 666;
    /**
     * Locale.US gives a dot as the decimal separator, which the KML coordinates need regardless of
     * the device locale; with 6 fraction digits, 48.1234567 formats as "48.123457".
     */
    public static final NumberFormat coordinateFormat;

    static {
        coordinateFormat = NumberFormat.getInstance(Locale.US);
        coordinateFormat.setMaximumFractionDigits(6);
    }

    public LocationManager locationManager = null;
    /**
     * Holds the coordinates from before the most recent location update; onProgressUpdate compares
     * them with the current ones to decide whether to log a new position line.
     */
    public double previousLongitude = 666;
    public double previousLatitude = 666;
    /**
     * Set after the first position line is written, so that at least one position line appears
     * once a location is known.
     */
    public boolean locationLogged = false;
    /**
     * Collects one Point per reply line that was received while a location was known, in output
     * order; onPostExecute replaces the list with the sorted and gap-filled version.
     */
    public ArrayList<Point> geoPoints;

    @SuppressLint("MissingPermission")
    public PingTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
                    boolean preferIpv6, PingApplication context, String actionTag) {

        this.prefs = prefs;
        this.outputView = outputView;
        this.scrollView = scrollView;
        this.context = context;
        this.preferIpv6 = preferIpv6;
        this.tag = actionTag;

        title = "Ping";
        replyTimes = new ArrayList<Integer>();
        // A format string from resources, applied to a Calendar in onPostExecute to build the KMZ
        // file name.
        filenameDatePattern = context.getResources().getString(R.string.titleFormat);
        geoPoints = new ArrayList<Point>();

        // The defaults apply when a key is absent: 3 pings of 56 bytes, TTL 64, a 1 second
        // interval and no extra timeout.
        useLocation = prefs.getBoolean("location", false);
        showAverage = prefs.getBoolean("average", false);
        showTimestamp = prefs.getBoolean("timestamp", false);
        interval = prefs.getInt("wait", 1);
        pingCount = prefs.getInt("pingCount", 3);
        packetSize = prefs.getInt("packetSize", 56);
        ttl = prefs.getInt("ttl", 64);
        broadcast = prefs.getBoolean("broadcast", false);
        mtuMode = prefs.getInt("pathMtuPos_", 0);
        processTimeout = prefs.getInt("processTimeout", 0);

        // The listener is registered here, before the background work starts, so that coordinates
        // can arrive while ping is running; work removes the updates when it finishes.
        if (useLocation && PingApplication.hasLocationPermission()) {
            try {
                locationManager = (LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE);
                LocationProvider locationProvider = null;

                // GPS is tried first; the network provider is tried only if GPS is disabled or has
                // no provider.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
                }

                if (locationProvider == null) {
                    publishProgress("--- GPS location not available");

                } else {
                    publishProgress("--- using GPS location");
                }

                if (locationProvider == null) {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);

                    }

                    if (locationProvider == null) {
                        publishProgress("--- Network location not available");

                    } else {
                        publishProgress("--- using network location");
                    }
                }

                // request updates
                if (locationProvider != null) {
                    // Asks for updates at most every 1000 ms or after 0.1 m of movement, delivered
                    // to onLocationChanged.
                    locationManager.requestLocationUpdates(
                            locationProvider.getName(), 1000, 0.1f, this);

                    eventBus.post(new TrackingEvent("track_location"));
                }

            } catch (Exception x) {
                // Any failure here, such as a missing service, is only reported; the ping still
                // runs without location.
                publishProgress("Unable to get location provider: " + x.getMessage());
            }
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        // A cancelled task that should not save discards any further output.
        if (isCancelled() && suppressSave) return;

        try {
            outputView.append(values[0] + "\n");

            // Position and geo-point handling happens only for reply lines and only once a real
            // longitude has arrived, because the 666 marker fails the check against 500.
            if (longitude < 500 && values[0].contains("icmp_seq")) {

                // A position line is written the first time, then again only when latitude or
                // longitude has moved by more than 0.000001 degrees since the previous update.
                if (!locationLogged ||
                        (previousLongitude < 500 && Math.abs(previousLongitude - longitude) > 0.000001) ||
                        (previousLatitude < 500 && Math.abs(previousLatitude - latitude) > 0.000001)) {
                    outputView.append("--- lat: " + coordinateFormat.format(latitude) +
                            ", long: " + coordinateFormat.format(longitude) + "\n");
                    locationLogged = true;

                    previousLongitude = longitude;
                    previousLatitude = latitude;
                }

                // add geo point - build list of points to later add them in order and fill in missing ones
                Matcher m = seqTimePattern.matcher(values[0]);

                // A reply line without a "time=" value, such as one reporting an error, adds no
                // point; a non-numeric sequence makes Point throw, which the catch below logs.
                if (m.find()) {
                    geoPoints.add(new Point(m.group(1), latitude, longitude, m.group(2)));
                }
            }

            // The whole accumulated text is restyled on every line, because the stats and position
            // patterns can only match complete text; this step is skipped under low memory.
            if (!lowMemory) {
                Spannable spannable = applyStyles(context, outputView.getText().toString());
                outputView.setText(spannable);
            }

            if (scrollView != null) {
                // The scroll is delayed by 100 ms so that it runs after the TextView has laid out
                // the appended text.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }

        } catch (Exception x) {
            Log.e("Ping & Net", "PingTask.onProgressUpdate: " + x.getMessage());
        }
    }

    @Override
    public Void doInBackground(String... params) {
        work(params);
        return null;
    }

    @Override
    public void work(String... params) {
        // The finally block uses this local copy of the location manager to remove the listener.
        LocationManager lm = locationManager;
        super.work(params);
        PingApplication context = (PingApplication) this.context;
        summary = params[0];

        String suPrefix = prefs.getString("suPrefix", "");
        try {
            try {
                // Resolving the name first means an unknown host throws here, and its message is
                // published instead of running ping.
                InetAddress.getByName(summary);
                boolean ping6 = context.ping6Enabled;
                // A colon marks an IPv6 literal, which requires ping6; for other hosts, the
                // preferIpv6 flag alone picks the command.
                if (summary.contains(":")) {
                    if (!ping6)
                        throw new Exception("Pinging IPv6 addresses requires ping6, " +
                                "which is not available on this device.");

                } else {
                    ping6 = preferIpv6;
                }

                ArrayList<String> commands = new ArrayList<String>();
                // Each space-separated token of the prefix becomes its own argument ahead of the
                // ping command, so a prefix such as "su -c" is not passed as a single word.
                if (suPrefix.trim().length() > 0) {
                    for (String su : suPrefix.trim().split(" ")) {
                        commands.add(su);
                    }
                }
                commands.add(ping6 ? "ping6" : "ping");
                commands.add("-c");
                commands.add("" + pingCount);
                commands.add("-s");
                commands.add("" + packetSize);
                commands.add("-t");
                commands.add("" + ttl);
                commands.add("-i");
                commands.add("" + interval);
                if (broadcast) commands.add("-b");
                // mtuMode 0, or any other value, adds no -M option; 1 adds "-M want" and 2 adds
                // "-M do".
                switch (mtuMode) {
                    case 1:
                        commands.add("-M");
                        commands.add("want");
                        break;
                    case 2:
                        commands.add("-M");
                        commands.add("do");
                        break;
                }

                try {
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // On mobile data the deadline is twice the count plus 10 seconds, so 3 pings
                    // get "-w 16"; a null active network throws and is ignored, so no deadline is
                    // added.
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        commands.add("-w");
                        commands.add("" + (pingCount * 2 + 10));
                    }

                } catch (Exception x) {
                    /* ignore */
                }
                // A process timeout above 0 ends ping after that many seconds: ping's -w deadline,
                // given last, so that it wins over the one above.
                if (processTimeout > 0) {
                    commands.add("-w");
                    commands.add("" + processTimeout);
                }
                commands.add(summary);

                //exec command
                process = Runtime.getRuntime().exec(commands.toArray(new String[0]));

                //read responses
                InputStreamReader reader = new InputStreamReader(process.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                // Reading stops at the end of the output or on cancellation; in both cases the
                // finally block destroys the process.
                while ((line = bufferedReader.readLine()) != null &&
                        !isCancelled()) {

                    // The timestamp is published just before its reply line, so it appears above
                    // that line in the output.
                    if (showTimestamp && line.contains("icmp_seq")) {
                        // ping does not contain a timestamp
                        long timestamp = System.currentTimeMillis();
                        publishProgress("--- " + DateFormat.getDateTimeInstance().format(new Date(timestamp)));
                    }
                    publishProgress(line);

                    if (showAverage) {
                        Matcher m = seqTimePattern.matcher(line);

                        if (m.find()) {
                            String replyTime = m.group(2);
                            // Only the integer digits from seqTimePattern are stored, so the
                            // average is taken over whole milliseconds.
                            replyTimes.add(Integer.parseInt(replyTime));

                            publishProgress("average=" + recentAverage() + " ms");
                        }
                    }
                }
                bufferedReader.close();
                reader.close();

                //send event
                TrackingEvent trackingEvent = new TrackingEvent(
                        ping6 ? "ping_ipv6" : "ping_ipv4");
                trackingEvent.putProperty(PingApplication.CD.VERSION, Build.VERSION.SDK);
                trackingEvent.putProperty(PingApplication.CD.FLAGS, context.getFlagString());
                eventBus.post(trackingEvent);

                // The last host is stored with its protocol as "6|host" or "4|host"; this only
                // happens when no exception was thrown above.
                SharedPreferences.Editor editor = prefs.edit();
                if (ping6) {
                    editor.putString("lastPingHost", "6|" +
                            summary);
                } else {
                    editor.putString("lastPingHost", "4|" +
                            summary);
                }
                editor.apply();

            } catch (Exception x) {
                Log.e("Ping & Net", "Ping problem: '" +
                        summary + "': " + x.getMessage());
                // The exception message becomes an output line, so resolution and ping6 errors are
                // shown to the user.
                publishProgress(x.getMessage());
            }

        } finally {
            if (process != null) process.destroy();
            if (lm != null) lm.removeUpdates(this);
        }
    }

    /**
     * Integer mean of the last averageWindow reply times, or of all of them if fewer exist: with
     * 12 entries, windowStart is 2 and indexes 2 to 11 are summed and divided by 10; with 4
     * entries, all 4 are used. It is only called right after an entry is added, so the list is
     * never empty here.
     */
    public final int recentAverage() {
        int sum = 0;
        int windowStart = 0;
        if (averageWindow <= replyTimes.size()) {
            windowStart = replyTimes.size() - averageWindow;
        }
        for (int i = windowStart; i < replyTimes.size(); i++) {
            sum += replyTimes.get(i);
        }

        return sum / (replyTimes.size() - windowStart);
    }

    @Override
    public final void onLocationChanged(Location location) {
        // The old position is saved before being overwritten, so onProgressUpdate can detect
        // movement between updates.
        if (location != null) {
            previousLongitude = longitude;
            previousLatitude = latitude;
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    /**
     * Writes the whole input stream as "icons/<name>.png" in the archive, buffering it in memory
     * first. It closes the input but leaves the zip stream open for further entries.
     */
    public static void addIconEntry(String resourceName, InputStream in, ZipOutputStream out) throws IOException {
        out.putNextEntry(new ZipEntry("icons/" + resourceName + ".png"));
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] buff = new byte[2048];
        int length;
        while ((length = in.read(buff)) > 0) {
            ba.write(buff, 0, length);
        }
        in.close();
        out.write(ba.toByteArray());
        out.closeEntry();
    }

    @Override
    public final void onPostExecute(Void result) {
        super.onPostExecute(result);
        // When cancelled without saving, no points are processed and no file is written.
        if (isCancelled() && suppressSave) return;

        if (useLocation) {
            // Sorting by sequence puts reply points in sequence order before gap detection.
            Collections.sort(geoPoints);

            // add missing points by interpolation (large coords mark unknown locations)
            ArrayList<Point> newPoints = new ArrayList<Point>();
            Point previous = null;
            for (int i = 0; i < geoPoints.size(); i++) {
                Point p = geoPoints.get(i);
                // Until a point with known coordinates is seen there is nothing to interpolate
                // from, so earlier points are copied through unchanged.
                if (previous == null || (previous.latitude > 500) || (previous.longitude > 500)) {
                    if (p.latitude < 500 && p.longitude < 500) previous = p;

                } else {
                    // A hole in the sequence numbers is filled with synthetic points whose reply
                    // time is -1, shown as N/A with the red icon. With previous seq 3 and p seq 6,
                    // nGap is 3 and seq 4 and 5 are added at 1/3 and 2/3 of the way from previous
                    // to p.
                    if (p.sequence != previous.sequence + 1) {
                        // interpolate
                        int nGap = p.sequence - previous.sequence;
                        double aLat = previous.latitude;
                        double aLong = previous.longitude;
                        double bLat = p.latitude;
                        double bLong = p.longitude;
                        int replyTime = -1; // mark time as unknown
                        // Synthetic points are added before p itself, so newPoints stays in
                        // sequence order.
                        for (int j = 1; j < nGap; j++) {
                            newPoints.add(new Point(previous.sequence + j,
                                    aLat + (bLat - aLat) / nGap * j,
                                    aLong + (bLong - aLong) / nGap * j,
                                    replyTime));
                        }

                    } else {
                        // An unknown point with the next sequence number is placed one step along
                        // the line towards the next known point: with previous latitude 10 and the
                        // next known point two entries after p at 13, nGap is 2 and p gets 10 +
                        // 3/3 = 11. If no known point follows, p keeps its unknown coordinates.
                        if (p.latitude > 500 && p.longitude > 500) {
                            // unknown location - find the next known point
                            Point narrowingBest = null;
                            int nGap = 0;
                            for (int j = i + 1; j < geoPoints.size(); j++) {
                                nGap++;
                                narrowingBest = geoPoints.get(j);
                                if (narrowingBest.latitude < 500 && narrowingBest.longitude < 500) {
                                    break;
                                }
                                narrowingBest = null;
                            }

                            // interpolate between previous and next known point
                            if (narrowingBest != null) {
                                double aLat = previous.latitude;
                                double aLong = previous.longitude;
                                double bLat = narrowingBest.latitude;
                                double bLong = narrowingBest.longitude;

                                p.latitude = aLat + (bLat - aLat) / (1 + nGap);
                                p.longitude = aLong + (bLong - aLong) / (1 + nGap);
                            }
                        }
                    }
                    previous = p;
                }

                // clear previous point if still the case it is wrong
                if (newPoints.size() > 0) {
                    Point wrong = newPoints.get(newPoints.size() - 1);
                    if (wrong.latitude > 500 || wrong.longitude > 500) {
                        newPoints.remove(wrong);
                        System.out.println("removed previous");
                    }
                }

                newPoints.add(p);
            }
            geoPoints = newPoints;

            if (!geoPoints.isEmpty()) {
                // Characters other than letters, digits, dots and hyphens are removed from the
                // host, so "a b:c" becomes "abc", and the file name stays valid.
                String fileName = String.format(filenameDatePattern, Calendar.getInstance()) + ".kmz";
                if (summary == null) {
                    fileName = "ping-map-" + fileName;
                } else {
                    fileName = summary.replaceAll("[^\\p{Alnum}\\.-]", "") +
                            "-" + fileName;
                }

                // write file
                Throwable t = null;
                ZipOutputStream out = null;
                FileOutputStream fileOutputStream = null;
                File file = null;

                StringBuilder text = new StringBuilder();
                // The KML document is built in memory first and written to the archive in one
                // piece as doc.kml.
                text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<kml xmlns=\"http://earth.google.com/kml/2.0\">\n" +
                        "<Document>\n" +
                        "\t<name>");
                text.append(fileName);
                text.append("</name>\n");

                for (Point geoPoint : geoPoints) {
                    text.append("\t<Placemark>\n" +
                            "\t\t<name>");

                    if (geoPoint.replyTime < 0) {
                        text.append("N/A");

                    } else {
                        text.append(geoPoint.replyTime);
                        text.append(" ms");
                    }

                    text.append("</name>\n" +
                            "\t\t<description>seq. # ");
                    text.append(geoPoint.sequence);
                    text.append("</description>\n" +
                            "\t\t<Point>\n" +
                            "\t\t\t<coordinates>");
                    // KML coordinates are written as longitude then latitude, both with the US
                    // decimal format.
                    text.append(coordinateFormat.format(geoPoint.longitude));
                    text.append(",");
                    text.append(coordinateFormat.format(geoPoint.latitude));
                    text.append("</coordinates>\n" +
                            "\t\t</Point>\n" +
                            "\t\t<Style><IconStyle><Icon><href>icons/");

                    // Icon color by reply time: synthetic points with -1 are red, up to 200 ms is
                    // green, up to 500 ms is yellow and slower replies are orange, so 350 ms is
                    // shown yellow.
                    if (geoPoint.replyTime < 0) {
                        text.append("red");

                    } else if (geoPoint.replyTime <= 200) {
                        text.append("green");

                    } else if (geoPoint.replyTime <= 500) {
                        text.append("yellow");

                    } else {
                        text.append("orange");
                    }

                    text.append(".png</href></Icon></IconStyle></Style>\n" +
                            "\t</Placemark>\n");
                }

                text.append("</Document>\n</kml>\n");


                try {
                    // The file goes in the app's own external files directory; createNewFile
                    // returns false if a file with that name already exists, and then nothing is
                    // written.
                    file = new File(context.getExternalFilesDir(null) + "/" + fileName);
                    if (!file.createNewFile()) {
                        publishProgress("\n--- File can't be created");

                    } else {
                        fileOutputStream = new FileOutputStream(file);
                        out = new ZipOutputStream(fileOutputStream);

                        out.putNextEntry(new ZipEntry("doc.kml"));
                        out.write(text.toString().getBytes("UTF-8"));
                        out.closeEntry();

                        Resources resources = context.getResources();
                        // The four icon names match the hrefs written in the KML styles above.
                        addIconEntry("green", resources.openRawResource(R.raw.green), out);
                        addIconEntry("red", resources.openRawResource(R.raw.red), out);
                        addIconEntry("yellow", resources.openRawResource(R.raw.yellow), out);
                        addIconEntry("orange", resources.openRawResource(R.raw.orange), out);

                        out.close();
                        fileOutputStream.close();

                        publishProgress("\n--- Saved to file: " +
                                file.getAbsolutePath());

                        PingApplication application = ((PingApplication) context);
                        // The written file is stored on the application object, which the code
                        // below checks to decide whether to offer opening it.
                        application.tempFile = file;
                        Log.i("Ping & Net", file.getAbsolutePath());
                    }

                } catch (Exception x) {
                    publishProgress("--- " + x.getMessage());
                    t = x;

                } finally {
                    // After a failure, a partly written file is deleted; the streams are then
                    // closed whether or not writing succeeded.
                    if (t != null) {
                        // delete file on error
                        if (file != null && file.exists()) {
                            try {
                                file.delete();

                            } catch (Exception x) {
                                /* ignore */
                            }
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();

                        } catch (IOException x) {
                            /* ignore */
                        }
                    }

                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();

                        } catch (IOException x) {
                            /* ignore */
                        }
                    }
                }
            } else {
                publishProgress("\n--- No geo locations collected");
            }
        }

        PingApplication application = ((PingApplication) context);
        // Opening is offered only when points exist and a file from the application object still
        // exists on disk.
        if (application.tempFile != null && application.tempFile.exists() && !geoPoints.isEmpty()) {
            Uri path = Uri.fromFile(application.tempFile);
            final Intent intent = new Intent(Intent.ACTION_VIEW, path);
            PackageManager pm = application.getPackageManager();
            // Opening is offered only if at least one activity can view the file URI; otherwise
            // only a log line is written.
            List<ResolveInfo> appList = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            if (appList.size() > 0) {
                try {
                    // The dialog is built on the application's main activity; a failure to show it
                    // is ignored.
                    MaterialDialog.Builder mb = new MaterialDialog.Builder(application.main)
                            .title("Show KMZ file?").positiveText("Yes").negativeText("No")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public final void onPositive(MaterialDialog dialog) {
                                    try {
                                        application.main.startActivity(intent);

                                    } catch (Exception x) {
                                        Log.e("Ping & Net",
                                                "Problem asking whether to show KMZ file: " + x.getMessage());
                                    }
                                }
                            });

                    MaterialDialog md = mb.build();
                    md.show();

                } catch (RuntimeException x) {
                    // ignore: dialog could not be shown
                }

            } else {
                Log.i("Ping & Net", "No app to handle KMZ files");
            }
        }
    }

    /**
     * Works on a copy of the given text and returns it with styles added. Each replacement has the
     * same length as the matched text, except the stats rewrite, which the matchers created after
     * it scan afresh. Any exception is logged, and whatever was styled up to that point is
     * returned.
     */
    public static SpannableStringBuilder applyStyles(Context context, String input) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(input);
        try {
            Matcher m = icmpSeqPattern.matcher(stringBuilder);
            while (m.find()) {
                SpannableString s = new SpannableString(m.group(0));
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.replace(m.start(), m.end(), s);
            }

            m = timePattern.matcher(stringBuilder);
            while (m.find()) {
                SpannableString s = new SpannableString(m.group(0));
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.replace(m.start(), m.end(), s);
            }

            m = averagePattern.matcher(stringBuilder);
            while (m.find()) {
                SpannableString s = new SpannableString(m.group(0));
                s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.replace(m.start(), m.end(), s);
            }

            m = statsLinePattern.matcher(stringBuilder);
            // Only the first summary line is expanded into one "label = value unit" line for each
            // of its four pairs.
            if (m.find()) {
                stringBuilder.replace(m.start(), m.end(), m.group(1) +
                        " = " + m.group(5) + " " + m.group(9) + "\n" +
                        m.group(2) + " = " + m.group(6) + " " + m.group(9) + "\n" +
                        m.group(3) + " = " + m.group(7) + " " + m.group(9) + "\n" +
                        m.group(4) + " = " + m.group(8) + " " + m.group(9));
            }

            m = latLongPattern.matcher(stringBuilder);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                SpannableString s = new SpannableString(stringBuilder.subSequence(start, end));
                // The clickable span receives the latitude and longitude text exactly as matched,
                // together with the context.
                s.setSpan(new GeoClickableSpan(m.group(1), m.group(2), context),
                        0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.replace(start, end, s);
            }

        } catch (Exception x) {
            Log.e("Ping & Net", "PingTask.style: " + x.getMessage());
        }

        return stringBuilder;
    }

    /**
     * A reply's sequence number, reply time and coordinates. Latitude and longitude can be changed
     * because onPostExecute fills them in by interpolation.
     */
    public static class Point implements Comparable {

        public final int sequence;
        public final int replyTime;
        public double latitude;
        public double longitude;

        public Point(int sequence, double latitude, double longitude, int replyTime) {
            this.sequence = sequence;
            this.latitude = latitude;
            this.longitude = longitude;
            this.replyTime = replyTime;
        }

        /**
         * Parses the strings from seqTimePattern; a value that is not an integer throws
         * NumberFormatException.
         */
        public Point(String sequence, double latitude, double longitude, String replyTime) {
            this(Integer.parseInt(sequence), latitude, longitude, Integer.parseInt(replyTime));
        }

        @Override
        public final int hashCode() {
            // Every Point has the same hash, which stays consistent with equals, since equals
            // compares only the sequence number.
            return 42;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof Point)) return false;

            return sequence == ((Point) o).sequence;
        }

        @Override
        public final int compareTo(Object another) {
            int otherSequence = ((Point) another).sequence;
            if (this.sequence < otherSequence) return -1;
            if (this.sequence > otherSequence) return 1;
            return 0;
        }
    }
}
