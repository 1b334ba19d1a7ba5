/*
 * Exercises the port sweep, subnet scan, network info, known-MAC handling and Wake-on-LAN from a
 * Robolectric-built Main, against loopback listeners and HTTP servers from LanStandIns. Each test
 * adds whatever it starts to standIns or servers, and stopStandIns closes them all and clears the
 * mDNS system properties after every test. The test class registers itself on EventBus, so
 * onMessageEvent collects the text of every MessageEvent, and tests poll that list for expected
 * messages. open clicks a tool button and takes the newest dialog; ok presses that dialog's
 * positive button and returns the text of the result page it adds.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.dialogs.MACRecordsAdapter;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The LAN tools from Main against the stand-ins of LanStandIns, on 127.0.0.x. SSDP and multicast
 * DNS go over multicast only where it stays on this machine (run through stubs/lan_netns.sh);
 * elsewhere mDNS goes to the responder by loopback unicast and the scan runs without Wi-Fi, so
 * UPnP discovery is skipped, as the code does without a WifiManager.
 */
public class LanToolsTest extends AppTestBase {
    /**
     * Closed in stopStandIns whether the test passed or failed, which frees their sockets for the
     * next test.
     */
    private final List<Closeable> standIns = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Appended to under its own lock, because events can be delivered off the test thread.
     */
    private final List<String> messages = new ArrayList<>();
    private Main main;

    @Before
    public void startMain() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Main loads the server lists asynchronously, and these tests start from a loaded MAC
        // list.
        waitFor(() -> ServerListEvent.macs != null, 10000);
        // Registered after Main is set up; the subscriber has no sticky flag, so only messages
        // posted later arrive.
        EventBus.getDefault().register(this);
        // Every tool targets loopback unless a test types another host.
        main.hostField.setText("127.0.0.1");
    }

    @After
    public void stopStandIns() throws Exception {
        for (Closeable c : standIns) c.close();
        for (HttpServer s : servers) s.stop(0);
        // Cleared even when they were never set, so mDNS in later tests is not sent to a closed
        // port.
        System.clearProperty("dnssd.mdns.address");
        System.clearProperty("dnssd.mdns.port");
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        synchronized (messages) {
            messages.add(event.message.toString());
        }
    }

    /**
     * Takes the dialog right after the click, without the wait that DnsToolsTest.latest adds.
     */
    private MaterialDialog open(int button) {
        main.findViewById(button).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * String.valueOf lets callers pass ints for the port and timeout fields.
     */
    private static void set(MaterialDialog dialog, int field, Object value) {
        ((EditText) dialog.getCustomView().findViewById(field)).setText(String.valueOf(value));
    }

    /**
     * The count is taken before the click, so the new page is found even if earlier calls have
     * already added results.
     */
    private String ok(MaterialDialog dialog, long millis) throws Exception {
        int before = main.results.size();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.results.size() > before, millis);
        return main.results.get(before).text;
    }

    @Test
    public void portRangeShowsWhichLoopbackPortsAreOpen() throws Exception {
        // Port 0 picks a free port, and the sweep covers it and its two neighbours: with port
        // 40000 the range is 39999 to 40001, three ports with one open.
        try (ServerSocket open = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            int port = open.getLocalPort();
            MaterialDialog dialog = open(R.id.portsweep);
            set(dialog, R.id.portStart, port - 1);
            set(dialog, R.id.portEnd, port + 1);
            set(dialog, R.id.portTimeout, 200);
            String page = ok(dialog, 20000);

            assertTrue(page, page.startsWith("Ports " + (port - 1) + " to " + (port + 1) + " of 127.0.0.1"));
            assertTrue(page, page.contains("Port " + port + " open"));
            assertFalse(page, page.contains("Port " + (port + 1) + " open"));
            assertTrue(page, page.contains("1 of 3 ports open"));
            assertEquals("Ports", main.results.get(0).title);
        }
    }

    @Test
    public void subnetScanListsTheHostsThatAnswerWithNamesAndServices() throws Exception {
        // Decides both which responders run and how mDNS is reached.
        boolean multicast = LanStandIns.multicastStaysHere();
        standIns.add(LanStandIns.netbios("127.0.0.2", "FILESERVER", "WORKGROUP"));
        LanStandIns.Responder mdns = LanStandIns.mdns(multicast, "127.0.0.4");
        standIns.add(mdns);
        if (multicast) {
            standIns.add(LanStandIns.ssdp("127.0.0.3"));
        } else {
            // Set before the dialog opens; stopStandIns clears both, so later tests fall back to
            // the normal mDNS address.
            System.setProperty("dnssd.mdns.address", "127.0.0.1");
            System.setProperty("dnssd.mdns.port", String.valueOf(mdns.socket.getLocalPort()));
            ((ShadowContextImpl) Shadow.extract(main.app.getBaseContext())).removeSystemService(Context.WIFI_SERVICE);
        }

        // Hosts .1 to .5 of the typed loopback address; the loop below expects all five to appear
        // on the page.
        MaterialDialog dialog = open(R.id.scanbutton);
        set(dialog, R.id.input_hostFirst, 1);
        set(dialog, R.id.input_hostLast, 5);
        ((CheckBox) dialog.getCustomView().findViewById(R.id.cbShowPingTimes)).setChecked(false);
        // The longest wait in this file, since the scan queries several protocols for each host.
        String page = ok(dialog, 90000);

        assertTrue(page, page.startsWith("Subnet scan from 127.0.0.1 to 127.0.0.5"));
        for (int i = 1; i <= 5; i++) assertTrue(page, page.contains("127.0.0." + i));
        assertTrue(page, page.contains("      WORKGROUP/FILESERVER"));
        assertTrue(page, page.contains("      printer-local (http, ipp)"));
        // Checked only when the SSDP responder was started.
        if (multicast) assertTrue(page, page.contains("      UPnP: Test Media Server (Stand-in MS-1)"));
        // the host's line gives its address alone, not "127.0.0.1 - localhost"
        assertTrue(page, page.contains("\n127.0.0.1\n"));
    }

    @Test
    public void networkInfoShowsInterfacesRoutesAndTheExternalAddress() throws Exception {
        HttpServer ip = LanStandIns.text("127.0.0.2", null);
        HttpServer vendors = LanStandIns.macVendors();
        servers.add(ip);
        servers.add(vendors);
        // remove("macManufacturer") leaves no saved vendor value from an earlier run.
        main.prefs.edit().putString("nvp-host_lookup_url", LanStandIns.url(ip, "/"))
                .putString("nvp-lookupMacUrl", LanStandIns.url(vendors, "/")).remove("macManufacturer").apply();

        // the device's active network has link properties (Robolectric's default one has none)
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());

        main.findViewById(R.id.networkbutton).performClick();
        // This button opens no dialog; the click alone produces the page.
        waitFor(() -> main.results.size() > 0, 30000);
        String page = main.results.get(0).text;

        assertTrue(page, page.startsWith("Network interfaces\n"));
        assertTrue(page, page.contains("\n   lo\n"));
        assertTrue(page, page.contains("      127.0.0.1"));
        // the address the service saw the request come from, not its own
        assertTrue(page, page.contains("External IP: 127.0.0.1\n"));
        assertTrue(page, page.contains("IP routes"));
        // These lines are expected only in the multicast setup.
        if (LanStandIns.multicastStaysHere()) {
            // the namespace's "wlan0" and its vendor from the OUI list
            assertTrue(page, page.contains("224.0.0.0/4 dev lo"));
            assertTrue(page, page.contains("MAC address: 00:22:72:0a:0b:0c\n    American Micro-Fuel Device Corp."));
        }
    }

    @Test
    public void aMacClickedBeforeTheKnownMacsArriveIsRemembered() throws Exception {
        // Removing the sticky ServerListEvent recreates the moment before the known MACs arrive;
        // the test passes once the remembered message is posted.
        EventBus.getDefault().removeStickyEvent(ServerListEvent.class);
        // onClick is called directly with a null view rather than through a TextView.
        new MACClickableSpan("00:11:22:33:44:55", main.app).onClick(null);
        waitFor(() -> messages.contains("MAC address remembered"), 5000);
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketAndRefusesAMalformedMac() throws Exception {
        // One listener serves all three sends in this test, and each receive takes the next
        // packet.
        try (LanStandIns.WolListener listener = new LanStandIns.WolListener()) {
            MaterialDialog dialog = open(R.id.macbutton);
            set(dialog, R.id.wolMAC, "00:11:22:AA:bb:cc");
            set(dialog, R.id.wolPort, listener.socket.getLocalPort());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();

            // The packet carries the MAC in lower case whatever case was typed, while the message
            // and the saved list keep the typed form.
            assertEquals("00:11:22:aa:bb:cc", LanStandIns.WolListener.decode(listener.receive(5000)));
            waitFor(() -> messages.contains("Magic packet sent to 00:11:22:AA:bb:cc"), 5000);
            assertTrue(ServerListEvent.macs.contains("00:11:22:AA:bb:cc"));

            // the known MACs, from the dialog's neutral button; their OK comes back to it
            open(R.id.macbutton).getActionButton(DialogAction.NEUTRAL).performClick();
            MaterialDialog records = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(((MACRecordsAdapter) records.getRecyclerView().getAdapter()).macs.contains("00:11:22:AA:bb:cc"));
            records.getActionButton(DialogAction.POSITIVE).performClick();
            // OK on the records list returns to the Wake-on-LAN dialog, so the latest dialog is
            // the options dialog again.
            dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            set(dialog, R.id.wolMAC, "00:11:22:AA:bb");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            waitFor(() -> messages.contains("Invalid MAC address"), 5000);

            // before the known MACs have come from the database, OK still saves and wakes
            EventBus.getDefault().removeStickyEvent(ServerListEvent.class);
            // Nulling the three static lists as well as the sticky event matches the state before
            // the database has answered.
            ServerListEvent.servers = ServerListEvent.dnsServers = ServerListEvent.macs = null;
            dialog = open(R.id.macbutton);
            set(dialog, R.id.wolMAC, "00:11:22:33:44:55");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("00:11:22:33:44:55", LanStandIns.WolListener.decode(listener.receive(5000)));
            waitFor(() -> messages.contains("Magic packet sent to 00:11:22:33:44:55"), 5000);
            // Even without the known list, OK saves the MAC under wolMac.
            assertEquals("00:11:22:33:44:55", main.prefs.getString("wolMac", null));
            // Polled because dialogs unregister from the bus as they close, which can happen after
            // the click returns.
            waitFor(() -> DnsToolsTest.dialogsOnTheBus() == 0, 5000);
        }
    }
}
