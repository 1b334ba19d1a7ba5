/*
 * Drives the ping tools through the Main activity under Robolectric: each test sets a host, opens
 * a tool's dialog or posts a DoitEvent, then waits until main.results holds the task's TaskData
 * before checking its text, the styled result page and the preferences the run saved. Later tests
 * call the parsing and statistics helpers of PingTask and TracerouteTask directly, check a
 * location-tagged ping that writes a KMZ file, and run traceroutes steered through
 * stubs/routed_path.sh via the suPrefix preference, with countries served by a local geo lookup
 * script.
 */
package com.dorbera.android.ping.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.TaskData;
import com.dorbera.android.ping.AppTestBase;
import com.dorbera.android.ping.GeoClickableSpan;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.LowMemoryEvent;
import com.dorbera.android.ping.tasks.PingTask;
import com.dorbera.android.ping.tasks.TracerouteTask;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.himanshusoni.quantityview.QuantityView;

/**
 * The ping tools as the user runs them from the start page (ping, ping6, TCP ping, traceroute on
 * loopback, with Debian's ping behind stubs/bin), and the rules they rest on.
 */
public class PingToolsTest extends AppTestBase {
    /**
     * Python process started by startGeoServer; it stays null in tests that never start it, which
     * is why the cleanup checks first.
     */
    private Process geoServer;

    @After
    public void stopGeoServer() {
        // Runs after every test so the script never outlives the test that started it.
        if (geoServer != null) geoServer.destroy();
    }

    private static Main startMain(String host) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the host field is filled in.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.hostField.setText(host);
        return main;
    }

    private static MaterialDialog openDialog(Main main, int buttonId) {
        // The click only queues the dialog; idling the main looper lets it show, so
        // getLatestDialog returns it, and the cast assumes the button opens a MaterialDialog.
        main.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog, waits for the task's result page and returns its entry. */
    private static TaskData confirm(Main main, MaterialDialog dialog) throws Exception {
        // The positive button starts the task on its own thread, hence the polling wait of up to
        // 60 s below.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !main.results.isEmpty(), 60000);
        // The result page is filled on the main thread, so the looper is idled before resultPage
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is this run's result only because each test starts from a fresh Main with no
        // earlier results.
        return main.results.get(0);
    }

    private static CharSequence resultPage(Main main) {
        // Reads whatever text view the pager currently shows.
        TextView page = main.adapter.getCurrentTextView(main.pager);
        return page.getText();
    }

    @Test
    public void pingIPv4FromStartPage() throws Exception {
        Main main = startMain("127.0.0.1");
        MaterialDialog dialog = openDialog(main, R.id.pingbutton);
        ((QuantityView) dialog.getCustomView().findViewById(R.id.ping_count)).setQuantity(4);
        ((QuantityView) dialog.getCustomView().findViewById(R.id.ping_timeout)).setQuantity(2);
        TaskData result = confirm(main, dialog);

        // The task's title names the result tab.
        assertEquals("Ping", result.title);
        assertTrue(result.text, result.text.contains("64 bytes from 127.0.0.1: icmp_seq=1"));
        // the process timeout of 2 s ends the 4 pings after two
        assertTrue(result.text, result.text.contains("2 packets transmitted, 2 received"));
        // The avg line comes from applyStyles splitting the rtt statistics line into one value per
        // line.
        assertTrue(result.text, result.text.matches("(?s).*\navg = [0-9.]+ ms\n.*"));
        Spanned page = (Spanned) resultPage(main);
        // At least one StyleSpan shows the styled text, not plain output, reached the page.
        assertTrue(page.getSpans(0, page.length(), StyleSpan.class).length > 0);
        // The part before the bar is the IP version, not the count: the IPv6 test with count 1
        // stores "6|::1".
        assertEquals("4|127.0.0.1", main.prefs.getString("lastPingHost", ""));
        // the finished task is off the bus
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(LowMemoryEvent.class));
    }

    @Test
    public void pingIPv6FromStartPage() throws Exception {
        Main main = startMain("::1");
        MaterialDialog dialog = openDialog(main, R.id.ping6button);
        ((QuantityView) dialog.getCustomView().findViewById(R.id.ping_count)).setQuantity(1);
        TaskData result = confirm(main, dialog);

        assertTrue(result.text, result.text.contains("64 bytes from ::1: icmp_seq=1"));
        assertTrue(result.text, result.text.contains("1 packets transmitted, 1 received"));
        assertEquals("6|::1", main.prefs.getString("lastPingHost", ""));
    }

    @Test
    public void tcpPingFromStartPage() throws Exception {
        // Port 0 picks a free loopback port, and the backlog of 10 takes the TCP pings'
        // connections without accept ever being called.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            Main main = startMain("127.0.0.1");
            MaterialDialog dialog = openDialog(main, R.id.sockettest);
            ((QuantityView) dialog.getCustomView().findViewById(R.id.ping_count)).setQuantity(2);
            ((FormEditText) dialog.getCustomView().findViewById(R.id.tcpping_port)).setText("" + server.getLocalPort());
            TaskData result = confirm(main, dialog);

            assertTrue(result.text, result.text.contains("Pinging port " + server.getLocalPort() + " on 127.0.0.1"));
            // Each reply gets its own numbered line, 1 then 2 for a count of 2.
            assertTrue(result.text, result.text.matches("(?s).*\n1 time=\\d+ ms\n2 time=\\d+ ms\n.*"));
            // Both connections succeed, so 0 of 2 are dropped.
            assertTrue(result.text, result.text.contains("0/2 dropped:   0 %"));
            // The test never sets a timeout, yet confirming the dialog stores 2000 under
            // pingTimeout.
            assertEquals(2000, main.prefs.getInt("pingTimeout", 0));
        }
    }

    @Test
    public void tracerouteFromStartPage() throws Exception {
        Main main = startMain("127.0.0.1");
        MaterialDialog dialog = openDialog(main, R.id.traceroute);
        ((CheckBox) dialog.getCustomView().findViewById(R.id.cbShowPingTimes)).setChecked(true);
        ((QuantityView) dialog.getCustomView().findViewById(R.id.numeric)).setQuantity(2);
        // cbShowPingTimes on and a count of 2 give the hop its average and loss line.
        TaskData result = confirm(main, dialog);

        assertEquals("Trace", result.title);
        assertTrue(result.text, result.text.contains("Trace to 127.0.0.1"));
        // The hop's address line is followed by its resolved name on an indented line.
        assertTrue(result.text, result.text.contains("1 - 127.0.0.1\n      localhost"));
        // Two pings per hop, both answered, so the loss reads 0/2 (0 %).
        assertTrue(result.text, result.text.matches("(?s).*Avg: \\d+ ms     Loss: 0/2 \\(0 %\\).*"));
        // Loopback answers at hop 1, so the trace ends there and no second hop is listed.
        assertFalse(result.text, result.text.contains("2 - "));

        // the hop's address on the result page is a link that puts it into the host field
        Spanned page = (Spanned) resultPage(main);
        IPClickableSpan[] links = page.getSpans(0, page.length(), IPClickableSpan.class);
        // The span carries the hop's address, not the text around it.
        assertEquals("127.0.0.1", links[0].address.toString());
        main.hostField.setText("");
        // onClick ignores the view here; the field is emptied first so the assertion proves the
        // click wrote it.
        links[0].onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", main.hostField.getText().toString());
    }

    // ---- rules ----

    @Test
    public void pingWithLocationSavesAKmzMapAndLinksThePlace() throws Exception {
        Main main = startMain("127.0.0.1");
        PingApplication app = PingApplication.instance;
        // Location permissions plus an enabled GPS provider let the ping wait for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit() writes synchronously, so the task sees location on and a count of 2 when the
        // event arrives.
        main.prefs.edit().putBoolean("location", true).putInt("pingCount", 2).commit();
        // Posting DoitEvent("IPv4") starts the ping from the stored preferences with no dialog.
        main.onToolsEvent(new DoitEvent("IPv4"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated only after the ping was started, and the result still carries it.
        shadowOf(lm).simulateLocation(here);
        // Only 20 s here, as the two pings at the stored timeout finish well within that.
        waitFor(() -> !main.results.isEmpty(), 20000);

        assertTrue(main.results.get(0).text, main.results.get(0).text.contains("--- lat: 52.5, long: 13.4"));
        // The map file is named after the host, with a .kmz extension.
        assertTrue(app.tempFile.getName().startsWith("127.0.0.1-") && app.tempFile.getName().endsWith(".kmz"));
        List<String> entries = new ArrayList<>();
        String kml = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(app.tempFile))) {
            // getNextEntry moves to the next entry, and readAllBytes then reads only that entry's
            // data, stopping at its end.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().equals("doc.kml")) kml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The order is fixed: doc.kml first, then the four icons.
        assertEquals(Arrays.asList("doc.kml", "icons/green.png", "icons/red.png", "icons/yellow.png", "icons/orange.png"), entries);
        assertTrue(kml, kml.contains("<description>seq. # 1</description>"));
        // KML writes coordinates as longitude,latitude, so 52.5 north, 13.4 east becomes
        // 13.4,52.5.
        assertTrue(kml, kml.contains("<coordinates>13.4,52.5</coordinates>"));
        // The placemark for seq. # 1 uses the green icon.
        assertTrue(kml, kml.contains("<href>icons/green.png</href>"));

        Spanned page = (Spanned) resultPage(main);
        GeoClickableSpan[] places = page.getSpans(0, page.length(), GeoClickableSpan.class);
        places[0].onClick(null);
        // Tapping the place starts a geo URI for the fix at zoom 20.
        assertEquals("geo:52.5,13.4?z=20", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownHostGivesTheTasksOwnMessage() throws Exception {
        // The .invalid top-level domain is reserved and never resolves.
        Main main = startMain("no-such-host.invalid");
        main.onToolsEvent(new DoitEvent("IPv4"));
        waitFor(() -> !main.results.isEmpty(), 20000);
        assertTrue(main.results.get(0).text, main.results.get(0).text.contains("no-such-host.invalid"));
        // No PING header means the ping output was replaced by the task's own message.
        assertFalse(main.results.get(0).text, main.results.get(0).text.contains("PING"));

        main.onToolsEvent(new DoitEvent("TCP"));
        // The second run adds a second entry, so its result is at index 1.
        waitFor(() -> main.results.size() == 2, 20000);
        assertTrue(main.results.get(1).text, main.results.get(1).text.contains("Could not find host: no-such-host.invalid"));
    }

    @Test
    public void replyTimesAveragesAndStatistics() {
        PingApplication app = PingApplication.instance;
        // The null arguments are enough here, as only the parsing and averaging members are used.
        PingTask task = new PingTask(app.getPreferences(), null, null, false, app, "IPv4");
        // only the whole milliseconds of a reply count
        Matcher m = PingTask.seqTimePattern.matcher("64 bytes from 127.0.0.1: icmp_seq=7 ttl=64 time=12.7 ms");
        assertTrue(m.find());
        assertEquals("7", m.group(1));
        assertEquals("12", m.group(2));
        // the running average covers the last 10 replies and truncates
        task.replyTimes.addAll(Arrays.asList(10, 11));
        // (10 + 11) / 2 = 10.5, truncated to 10.
        assertEquals(10, task.recentAverage());
        // Twelve values now, so the first two fall out of the last ten.
        task.replyTimes.addAll(Arrays.asList(100, 100, 1, 1, 1, 1, 1, 1, 1, 1));
        // The last ten are 100, 100 and eight 1s: 208 / 10 = 20.8, truncated to 20.
        assertEquals(20, task.recentAverage());
        // the statistics line becomes one line per value
        String styled = PingTask.applyStyles(app, "rtt min/avg/max/mdev = 0.046/0.159/0.273/0.113 ms").toString();
        // Each name before the equals sign is paired with the value at the same slash position,
        // followed by its unit.
        assertEquals("min = 0.046 ms\navg = 0.159 ms\nmax = 0.273 ms\nmdev = 0.113 ms", styled);
        // traceroute: loss against the count asked (pingHost returns only the replies)
        StringBuilder out = new StringBuilder();
        // Replies 12 and 15 of 3 asked: (12 + 15) / 2 = 13.5 gives 13, and one missing reply gives
        // 1/3, 33 %.
        TracerouteTask.appendStats(out, new ArrayList<>(Arrays.asList("12", "15")), 3);
        assertEquals("12   15   (ms)\n      Avg: 13 ms     Loss: 1/3 (33 %)", out.toString());
        out.setLength(0);
        TracerouteTask.appendStats(out, new ArrayList<>(), 3);
        // With no replies only the loss line is written, 3/3 and 100 %.
        assertEquals("Loss: 3/3 (100 %)", out.toString());
        // With the IPv6 flag set, the host comes out of a reply line and a PING header line alike.
        assertEquals("::1", TracerouteTask.extractHost("64 bytes from ::1: icmp_seq=1 ttl=64 time=0.05 ms", true));
        assertEquals("::1", TracerouteTask.extractHost("PING ::1(::1) 56 data bytes", true));
    }

    /** Starts stubs/geo_lookup.py and points the app's geoLookupServer at it. */
    private void startGeoServer(SharedPreferences prefs) throws Exception {
        // Script errors go to the test's own error output.
        geoServer = new ProcessBuilder("python3", new File("stubs/geo_lookup.py").getAbsolutePath(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line; the second space-separated word is taken
        // as its port.
        String line = new BufferedReader(new InputStreamReader(geoServer.getInputStream())).readLine();
        // commit() so the preference is in place before the traceroute reads it.
        prefs.edit().putString("nvp-geoLookupServer", "http://127.0.0.1:" + line.split(" ")[1] + "/geo").commit();
    }

    private static String routedPath(int routers) {
        StringBuilder prefix = new StringBuilder(new File("stubs/routed_path.sh").getAbsolutePath());
        for (int i = 1; i <= routers; i++) prefix.append(" 198.51.100.").append(i);
        return prefix.append(" --").toString();
    }

    @Test
    public void tracerouteWalksTheHopsUntilTheTargetAnswersAndNamesTheirCountries() throws Exception {
        Main main = startMain("127.0.0.1");
        startGeoServer(main.prefs);
        // Host names and ping times are off, so each hop line is just its number, address and
        // country.
        main.prefs.edit().putString("suPrefix", routedPath(2)).putBoolean("showHostNames", false)
                .putBoolean("showPingTimes", false).putBoolean("showGeoLocation", true).putInt("pingCountTR", 1).commit();
        main.onToolsEvent(new DoitEvent("Traceroute"));
        // Up to 30 s, as each hop also waits for a geo lookup.
        waitFor(() -> !main.results.isEmpty(), 30000);

        String text = main.results.get(0).text;
        // Both routers get DE from the script, while the loopback target shows two en dashes.
        assertTrue(text, text.contains("1 - 198.51.100.1 (DE)\n2 - 198.51.100.2 (DE)\n3 - 127.0.0.1 (\u2013\u2013)"));
        // The trace stops at the target, so no fourth hop.
        assertFalse(text, text.contains("4 - "));
    }

    @Test
    public void tracerouteStopsAfterHop29() throws Exception {
        Main main = startMain("127.0.0.1");
        // Forty routers put the target beyond the trace's reach.
        main.prefs.edit().putString("suPrefix", routedPath(40)).putBoolean("showHostNames", false)
                .putBoolean("showPingTimes", false).putBoolean("showGeoLocation", false).putInt("pingCountTR", 1).commit();
        main.onToolsEvent(new DoitEvent("Traceroute"));
        waitFor(() -> !main.results.isEmpty(), 60000);

        String text = main.results.get(0).text;
        // Hop 29 is the last line written.
        assertTrue(text, text.contains("\n29 - 198.51.100.29\n"));
        assertFalse(text, text.contains("30 - "));
    }
}
