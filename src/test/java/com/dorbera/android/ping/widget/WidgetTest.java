/*
 * Exercises the ping and wake widgets as a launcher would: helpers place a widget through its
 * configure activity, fire its scheduled alarm so PingService runs, and read the views the shadow
 * host keeps for each widget id. Tests check the text shown after ICMP, TCP and HTTP pings against
 * loopback servers, the notification for an unreachable port, the chart activity's series and its
 * JPEG, text and PDF exports, the packet a wake widget sends, the 120-value history, drawing after
 * the default bus is replaced, and the compact views for narrow widths.
 */
package com.dorbera.android.ping.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidplot.xy.XYSeries;
import com.dorbera.android.ping.AppTestBase;
import com.dorbera.android.ping.MyEventBusIndex;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.WidgetPingEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The widgets as the launcher hosts them: Robolectric's AppWidgetManager and AlarmManager stand for
 * the host and the system, which place the widget, start its configure activity, fire its alarm
 * and deliver its taps; everything else is the app's own code.
 */
public class WidgetTest extends AppTestBase {
    /**
     * The application singleton, which holds the preferences and system services every test reads.
     */
    private PingApplication app;
    private AppWidgetManager awm;
    /**
     * Shadow of the widget manager; it creates widgets and renders the views they are given.
     */
    private ShadowAppWidgetManager host;
    /**
     * Lists the scheduled alarms, which the tests poll to see a run has finished.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUpHost() {
        app = PingApplication.instance;
        awm = AppWidgetManager.getInstance(app);
        host = shadowOf(awm);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Allows exact alarms, so the widgets' next runs can be booked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Lets the unreachable test's notification be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // These static maps survive across tests, so they are cleared to keep one test's history
        // from leaking into the next.
        PingProvider.pingTimes.clear();
        PingProvider.lastEvents.clear();
    }

    /** The host places a ping widget: APPWIDGET_ENABLED, then the configure activity. */
    private int placePingWidget(String server, String type, int port) {
        // Checked before createWidget, because only the first widget should trigger
        // APPWIDGET_ENABLED, as with a real host.
        boolean first = PingConfigure.loadWidgetIds(app).isEmpty();
        int id = host.createWidget(PingProvider.class, R.layout.ping_1_widget);
        if (first) new PingProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs the configure activity to resumed, so its inputs exist before they are
        // filled in.
        ActivityController<PingConfigure> screen = Robolectric.buildActivity(PingConfigure.class, configure).setup();
        PingConfigure activity = screen.get();
        activity.serverInput.setText(server);
        // The type label is looked up in pingTypes; a label missing from that list yields position
        // -1.
        activity.pingTypeSwitch.setCheckedPosition(activity.pingTypes.indexOf(type));
        activity.portInput.setText("" + port);
        activity.findViewById(R.id.widgetSave).performClick();
        // RESULT_OK is what the host waits for before it keeps the widget.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        screen.pause().stop().destroy(); // the saved screen finishes and leaves the bus
        assertTrue(!EventBus.getDefault().isRegistered(activity));
        return id;
    }

    /** The system fires the widget's alarm: the PendingIntent starts PingService. */
    private PingService fireAlarm(int id) throws Exception {
        // The widget's id in the alarm's intent is what finds it, so each widget must have booked
        // its own alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(id);
        assertNotNull("no alarm for widget " + id, alarm);
        // Sending the PendingIntent makes the shadow record a started service rather than running
        // it.
        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Only create() is called; onStartCommand is called by hand below.
        PingService service = Robolectric.buildService(PingService.class, started).create().get();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation); // a one-shot alarm is gone once fired
        // The alarm is cancelled before the run, so alarmOf returns null until the run books its
        // next alarm, which is what the tests' waitFor calls detect.
        service.onStartCommand(started, 0, 1);
        return service;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        // A scheduled alarm whose intent has no widget id counts as id 0.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) return a;
        }
        return null;
    }

    private String widgetText(int id, int viewId) {
        // Reads the text from the view the host drew from the widget's latest RemoteViews.
        return ((TextView) host.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    @Test
    public void pingWidgetPingsIcmpTcpAndHttpOnItsAlarmAndDeleteCancelsIt() throws Exception {
        // The backlog of 50 takes the TCP pings' connections without accept ever being called.
        try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every request gets a 200 with the 2-byte body "ok".
            http.createContext("/", ex -> { ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("ok".getBytes()); ex.close(); });
            http.start();
            try {
                int icmp = placePingWidget("127.0.0.1", "ICMP v4", 80);
                int tcpId = placePingWidget("127.0.0.1", "TCP", tcp.getLocalPort());
                int httpId = placePingWidget("127.0.0.1", "HTTP", http.getAddress().getPort());
                // Each alarm is fired in turn; the runs go on in the background.
                for (int id : new int[]{icmp, tcpId, httpId}) fireAlarm(id);

                // Each widget's alarm is back only after its run has finished and booked the next
                // one.
                waitFor(() -> alarmOf(icmp) != null && alarmOf(tcpId) != null && alarmOf(httpId) != null, 30000);
                // The widget line shows three numbers joined by dashes, ending in ms.
                assertTrue(widgetText(icmp, R.id.appwidget_ping), widgetText(icmp, R.id.appwidget_ping).matches("ICMP:  \\d+ - \\d+ - \\d+ ms"));
                assertTrue(widgetText(tcpId, R.id.appwidget_ping), widgetText(tcpId, R.id.appwidget_ping).matches("TCP:  \\d+ - \\d+ - \\d+ ms"));
                assertTrue(widgetText(httpId, R.id.appwidget_ping), widgetText(httpId, R.id.appwidget_ping).matches("HTTP:  \\d+ - \\d+ - \\d+ ms"));
                assertEquals("127.0.0.1", widgetText(httpId, R.id.appwidget_sname));
                // the finally books the next run: interval position 1 of timeIntervals is 60 s
                long next = alarmOf(tcpId).triggerAtTime - System.currentTimeMillis();
                // The lower bound of 50 s leaves room for the time the run and the wait took.
                assertTrue("next alarm in " + next, next > 50000 && next <= 60000);
                // After one run the stored history holds one time.
                assertEquals(1, app.getPreferences().getString("pingTimes2_" + tcpId, "").split("\\|").length);

                // The host deletes the TCP widget: its alarm goes with it.
                Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, tcpId);
                // A new provider instance, as the host would use, handles the delete.
                new PingProvider().onReceive(app, deleted);
                assertNull(alarmOf(tcpId));
                // The other widgets keep their alarms.
                assertNotNull(alarmOf(icmp));
                assertTrue(!PingConfigure.loadWidgetIds(app).contains(tcpId));
            } finally {
                http.stop(0);
            }
        }
    }

    @Test
    public void unreachableHostRaisesTheNotification() throws Exception {
        int port;
        // The socket is bound and closed at once, so the port is free and connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        int id = placePingWidget("127.0.0.1", "TCP", port);
        fireAlarm(id);
        waitFor(() -> alarmOf(id) != null, 20000);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the widget's id.
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull("no notification", n);
        assertEquals("ping 127.0.0.1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Host is unreachable", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The widget names the type, then an empty value and the unreachable message.
        assertEquals("TCP:   is unreachable", widgetText(id, R.id.appwidget_ping));
    }

    @Test
    public void chartShowsStoredTimesAndSavesJpegTextAndPdf() throws Exception {
        // No widget is placed; the chart reads only the preferences written below for id 7.
        int id = 7;
        SharedPreferences.Editor e = app.getPreferences().edit();
        e.putString("widgetIDs", "" + id).putString("server_" + id, "127.0.0.1");
        // Five timestamps a minute apart, paired by position with the times 10 to 50.
        e.putString("pingTimes1_" + id, "1700000000000|1700000060000|1700000120000|1700000180000|1700000240000");
        e.putString("pingTimes2_" + id, "10|20|30|40|50");
        // apply() is enough, since the activity reads the same in-memory preferences.
        e.putBoolean("chartsShowAvg", true).putInt("chartsWindowSize", 3).apply();

        Intent tap = new Intent(app, DisplayChart.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        DisplayChart chart = Robolectric.buildActivity(DisplayChart.class, tap).setup().get();
        // The first series holds the stored times and the second their moving average.
        List<XYSeries> series = new ArrayList<>(chart.plot.getRegistry().getSeriesList());
        assertEquals(2, series.size());
        assertEquals("127.0.0.1", series.get(0).getTitle());
        // Index 3 is the fourth stored time, 40.
        assertEquals(40, series.get(0).getY(3).intValue());
        // moving average over a window of 3, at the positions with a full window: 20, 30, 40
        assertEquals("127.0.0.1 (avg 3 c)", series.get(1).getTitle());
        // A window of 3 over 5 values gives 3 points: (10+20+30)/3 = 20, then 30, then
        // (30+40+50)/3 = 40.
        assertEquals(3, series.get(1).size());
        assertEquals(20, series.get(1).getY(0).intValue());
        assertEquals(40, series.get(1).getY(2).intValue());

        File dir = chart.getExternalFilesDir(null);
        // Each pass opens the save dialog from drawer item 1 and confirms it with a different
        // button; together they must yield one JPEG, one text file and one PDF.
        for (DialogAction button : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEUTRAL, DialogAction.NEGATIVE}) {
            ListView drawer = chart.findViewById(R.id.drawer);
            drawer.performItemClick(null, 1, 1);
            MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
            // the PDF goes out by e-mail too
            ((android.widget.CheckBox) save.getCustomView().findViewById(R.id.email)).setChecked(button == DialogAction.NEGATIVE);
            save.getActionButton(button).performClick();
            // Idling the looper lets each save finish before the next dialog opens.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        File jpg = null, txt = null, pdf = null;
        // Should several files share an extension, the last one listed is the one checked.
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".jpg")) jpg = f;
            if (f.getName().endsWith(".txt")) txt = f;
            if (f.getName().endsWith(".pdf")) pdf = f;
        }
        // Robolectric's default (legacy) graphics write a stand-in for the JPEG bytes; with
        // @GraphicsMode(NATIVE) this is a real JPEG (checked once, but it costs over a minute)
        assertTrue(jpg.length() > 0);
        String text = new String(Files.readAllBytes(txt.toPath()));
        // The text file starts with a title and a blank line, and each value sits on its own
        // space-padded line.
        assertTrue(text, text.startsWith("Ping 127.0.0.1 (ms)\n\n") && text.contains("          40\n"));
        // ISO-8859-1 maps each byte to one character, so the PDF's binary parts don't break the
        // decoding.
        String doc = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // PDF strings escape parentheses with backslashes, so the title's "(ms)" appears as
        // "\(ms\)".
        assertTrue(doc.startsWith("%PDF") && doc.contains("Ping 127.0.0.1 \\(ms\\)") && doc.trim().endsWith("%%EOF"));
        Intent chooser = shadowOf(chart).getNextStartedActivity();
        // The started chooser wraps the ACTION_SEND intent that carries the PDF.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        android.net.Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is shared through a content URI, not a file path.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.toString(), stream.toString().endsWith(pdf.getName()));

        ListView drawer = chart.findViewById(R.id.drawer);
        // Item 5 pauses the widget by storing active_ false for its id.
        drawer.performItemClick(null, 5, 5); // pause
        assertTrue(!app.getPreferences().getBoolean("active_" + id, true));
        drawer.performItemClick(null, 2, 2); // options: OK saves them and redraws the chart
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) options.getCustomView().findViewById(R.id.rbWindowed)).setChecked(true);
        // Picking the windowed view and confirming clears chartsShowAll.
        options.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(!app.getPreferences().getBoolean("chartsShowAll", true));
        // The redraw starts the chart activity again for the same widget id.
        assertEquals(id, shadowOf(chart).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void wolWidgetTapSendsTheMagicPacket() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The 10 s timeout makes receive fail instead of waiting forever if no packet comes.
            listener.setSoTimeout(10000);
            int id = host.createWidget(WolProvider.class, R.layout.wol_widget);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            WolConfigure activity = Robolectric.buildActivity(WolConfigure.class, configure).setup().get();
            activity.ipEdit.setText("127.0.0.1");
            activity.macEdit.setText("00:11:22:AA:BB:CC");
            activity.portEdit.setText("" + listener.getLocalPort());
            ((EditText) activity.findViewById(R.id.targetName)).setText("NAS");
            activity.findViewById(R.id.save).performClick();
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The saved target name appears on the widget after "Wake ".
            assertEquals("Wake NAS", widgetText(id, R.id.wolwidget));

            host.getViewFor(id).performClick();
            // The tap's work is queued on the main looper, so it is idled before listening for the
            // packet.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            listener.receive(packet);
            byte[] b = packet.getData();
            // A wake packet is 6 bytes of 0xff and the MAC address 16 times: 6 + 96 = 102 bytes.
            assertEquals(102, packet.getLength());
            for (int i = 0; i < 6; i++) assertEquals((byte) 0xff, b[i]);
            byte[] mac = {0x00, 0x11, 0x22, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc};
            // (i - 6) % 6 walks through the six MAC bytes, so byte 6 is 0x00 and byte 11 is 0xcc.
            for (int i = 6; i < 102; i++) assertEquals(mac[(i - 6) % 6], b[i]);
            // WolTask then reports on the default bus: let it finish within this test
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("WolTask")) t.join(5000);
        }
    }

    @Test
    public void historyKeeps120ValuesAndAvg10AveragesTheLastTen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // The 30 ms delay keeps the measured times above zero.
            try { Thread.sleep(30); } catch (InterruptedException ignored) { }
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1); ex.close();
        });
        http.start();
        try {
            int id = placePingWidget("127.0.0.1", "HTTP", http.getAddress().getPort());
            ArrayList<Pair<Long, Integer>> times = new ArrayList<>();
            // 120 values, timestamps 0 to 119: 1000 for the first 111 and 100 for the last nine.
            for (int i = 0; i < 120; i++) times.add(new Pair<>((long) i, i < 111 ? 1000 : 100));
            // The history is preloaded into the provider's static map before the alarm fires.
            PingProvider.pingTimes.put(id, times);
            fireAlarm(id);
            waitFor(() -> alarmOf(id) != null, 20000);

            // Still 120 after the run: the oldest value was dropped, so the first timestamp is now
            // 1.
            assertEquals(120, times.size());
            assertEquals(1L, (long) times.get(0).first);
            // This run's average is appended last, at index 119.
            int avg = times.get(119).second;
            // the last ten: nine stored 100s and this run's average
            String stat = widgetText(id, R.id.appwidget_stat);
            // Integer division: nine 100s and this run's value, (900 + avg) / 10.
            assertTrue(stat, stat.endsWith("Avg10: " + ((900 + avg) / 10)));
            // The stored history is capped at 120 as well.
            assertEquals(120, app.getPreferences().getString("pingTimes1_" + id, "").split("\\|").length);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void pingWidgetIsDrawnAfterAProcessRestartAndNothingStaysSubscribedWhenDisabled() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int id = placePingWidget("127.0.0.1", "TCP", tcp.getLocalPort());
            // A restarted process has a new bus and gets no APPWIDGET_ENABLED; the alarm still draws.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
            // The base class's pointStatics runs again after the bus is swapped.
            pointStatics();
            fireAlarm(id);
            // The widget is drawn though no APPWIDGET_ENABLED reached the new bus.
            waitFor(() -> alarmOf(id) != null, 20000);
            assertTrue(widgetText(id, R.id.appwidget_ping).startsWith("TCP:  "));

            // APPWIDGET_DISABLED reaches yet another provider instance
            new PingProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            // Nothing listens for WidgetPingEvent on the new bus afterwards.
            assertTrue(!EventBus.getDefault().hasSubscriberForEvent(WidgetPingEvent.class));
        }
    }

    @Test
    public void narrowWidgetSwitchesToTheCompactViews() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int id = placePingWidget("127.0.0.1", "TCP", tcp.getLocalPort());
            fireAlarm(id);
            waitFor(() -> alarmOf(id) != null, 20000);
            assertTrue(widgetText(id, R.id.appwidget_ping).startsWith("TCP:  "));

            // The stored size flag is removed so the width change below is the only thing setting
            // it.
            app.getPreferences().edit().remove("small_" + id).apply();
            Bundle narrow = new Bundle();
            // A minimum width of 150 stores small_ as true and switches the ping line to the
            // compact "T: " form.
            narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150);
            new PingProvider().onAppWidgetOptionsChanged(app, awm, id, narrow);
            assertTrue(app.getPreferences().getBoolean("small_" + id, false));
            assertTrue(widgetText(id, R.id.appwidget_ping).startsWith("T: "));

            Bundle wide = new Bundle();
            // A minimum width of 250 clears small_ and brings back the full "TCP:  " line.
            wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            new PingProvider().onAppWidgetOptionsChanged(app, awm, id, wide);
            assertTrue(!app.getPreferences().getBoolean("small_" + id, true));
            assertTrue(widgetText(id, R.id.appwidget_ping).startsWith("TCP:  "));
        }
    }
}
