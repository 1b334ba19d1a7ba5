/*
 * Drives the DNS lookup, reverse lookup, secure DNS and dig buttons of a Robolectric-built Main
 * the way a user would, against the local DNS servers that DnsStandIns starts, and checks the text
 * of the one result page each run produces. Before each test the servers are started and applied
 * to the app, Main is built, and once the server lists have loaded, a sticky ServerListEvent is
 * posted whose DNS list begins with the local UDP server and the local DoH address. The run helper
 * types a host, optionally presses a button, confirms a given number of dialogs and waits for the
 * first result. dialogsOnTheBus reads EventBus's private subscriber map to check that closed
 * option dialogs have unregistered.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.dialogs.BaseDialog;
import com.dorbera.android.ping.events.ServerListEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The DNS tools as a user runs them from the start page, against the DNS stand-ins of stubs/dns:
 * tool button, its dialog(s) confirmed, the task's result page.
 */
public class DnsToolsTest extends AppTestBase {
    /**
     * Built fresh for each test in startMain; every helper reads its results list, prefs and views
     * directly.
     */
    private Main main;

    @Before
    public void startMain() throws Exception {
        // Started and applied to the application before Main is built, so the activity starts with
        // them in place.
        DnsStandIns.start();
        DnsStandIns.pointApp(PingApplication.instance);
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The DNS server list loads asynchronously, and copying it while it is still null would
        // throw, so this waits up to ten seconds.
        waitFor(() -> ServerListEvent.dnsServers != null, 10000);
        // the stand-in is one of the user's DNS servers (as added in the server list)
        ArrayList<String> dns = new ArrayList<>(ServerListEvent.dnsServers);
        // Indexes 0 and 1 put both local servers at the top of the list; digShowsTheServersMessage
        // clicks picker row 0 and expects this entry's description.
        dns.add(0, "127.0.0.1 Stand-in DNS");
        dns.add(1, DnsStandIns.DOH + " Stand-in DoH");
        // Posted sticky so that dialogs opened later in the test still receive this list, which
        // replaces the one loaded by Main.
        EventBus.getDefault().postSticky(new ServerListEvent(null, dns, null));
    }

    /**
     * A button of 0 means the caller has already opened the dialog. dialogs counts the positive
     * clicks, one for each dialog in the chain, each made on whichever dialog is latest. The
     * returned text is from results[0], so this works only while the page has no earlier result.
     */
    private String run(String host, int button, int dialogs) throws Exception {
        main.hostField.setText(host);
        if (button != 0) main.findViewById(button).performClick();
        for (int i = 0; i < dialogs; i++) {
            latest().getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Waits for exactly one result; a test that already had a result would time out here.
        waitFor(() -> main.results.size() == 1, 30000);
        return main.results.get(0).text;
    }

    /**
     * Waits until a dialog exists and is showing, because dialogs can appear after the click
     * returns; the cast expects every dialog here to be a MaterialDialog.
     */
    private static MaterialDialog latest() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The options dialogs still on the event bus: each one leaves it when it closes. */
    static long dialogsOnTheBus() {
        // typesBySubscriber is EventBus's private map, keyed by each registered subscriber, so
        // reflection is used to read it.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        // Only BaseDialog subscribers count, so this test class or other registered objects never
        // affect the result.
        return subscribers.keySet().stream().filter(s -> s instanceof BaseDialog).count();
    }

    @Test
    public void dnsLookupShowsTheChosenRecords() throws Exception {
        // With the saved types removed, the record-types dialog starts from its defaults, so the
        // stored string below depends only on this test's one click.
        main.prefs.edit().remove("dnsTypes3").commit();
        main.findViewById(R.id.dnslookup).performClick();
        // Record types: A and AAAA are checked at first; check MX too, then back to the options
        latest().getActionButton(DialogAction.NEUTRAL).performClick();
        // latest() now returns the list that the neutral button opened.
        MaterialDialog records = latest();
        // Rows are laid out asynchronously; row 3 must exist before it can be clicked.
        waitFor(() -> records.getRecyclerView().getChildCount() > 3, 5000);
        records.getRecyclerView().getChildAt(3).performClick();
        records.getActionButton(DialogAction.POSITIVE).performClick();
        // Twelve flags, one for each row: clicking row 3 set index 3 beside the defaults at 0 and
        // 1, giving t at 0, 1 and 3.
        assertEquals("t|t|f|t|f|f|f|f|f|f|f|f", main.prefs.getString("dnsTypes3", null));
        // Button 0 because the options dialog is already open; its one positive click starts the
        // lookup.
        String text = run("host1.pingnet.test", 0, 1);
        assertEquals("DNS", main.results.get(0).title);
        assertTrue(text, text.contains("DNS server: 127.0.0.1, port " + DnsStandIns.dnsPort + ", UDP"));
        assertTrue(text, text.contains("A    192.0.2.10"));
        assertTrue(text, text.contains("AAAA    2001:db8:"));
        assertTrue(text, text.contains("no MX record: type not found"));
        // Both dialogs are closed, so neither may still be subscribed.
        assertEquals(0, dialogsOnTheBus());
    }

    @Test
    public void aServerNotYetListedIsAddedAndAsked() throws Exception {
        // Robolectric's active network has no link properties, as a device with no network
        ArrayList<String> dns = new ArrayList<>(ServerListEvent.dnsServers);
        // With this entry removed, the address typed into altNSText below is not in the list,
        // which is the case this test covers.
        dns.remove("127.0.0.1 Stand-in DNS");
        EventBus.getDefault().postSticky(new ServerListEvent(null, dns, null));
        // A single t checks only the first record type; the assertion below looks for the A
        // answer.
        main.prefs.edit().putString("dnsTypes3", "t").commit();
        main.hostField.setText("host1.pingnet.test");
        main.findViewById(R.id.dnslookup).performClick();
        // a name with no description, as DNSServerDialog gives the private DNS host
        ((TextView) latest().getCustomView().findViewById(R.id.altNSText)).setText("127.0.0.1");
        // run types the host again and clicks positive on the options dialog opened above.
        String text = run("host1.pingnet.test", 0, 1);
        assertTrue(text, text.contains("A    192.0.2.10"));
        // The typed server is expected at the head of the shared list, bare and without a
        // description.
        assertEquals("127.0.0.1", ServerListEvent.dnsServers.get(0));
    }

    @Test
    public void theOptionsOpenBeforeTheServerListsHaveLoaded() throws Exception {
        // Clearing the sticky event and all three static lists returns the app to its state before
        // loading, so each dialog below opens with null lists.
        EventBus.getDefault().removeStickyEvent(ServerListEvent.class);
        ServerListEvent.servers = ServerListEvent.dnsServers = ServerListEvent.macs = null;
        // The two dnslookup cases differ: a name opens the lookup options, while an address takes
        // the reverse-lookup path that reverseDnsOfAnAddressWithDomainsOnIt relies on.
        String[] hosts = {"pingnet.test", "pingnet.test", "192.0.2.10"};
        int[] buttons = {R.id.dnslookup, R.id.dig, R.id.dnslookup};
        for (int i = 0; i < hosts.length; i++) {
            main.hostField.setText(hosts[i]);
            main.findViewById(buttons[i]).performClick();
            // The test passes if each dialog shows without failing; dismissing it makes sure the
            // next latest() call finds the new dialog instead of the old one.
            latest().dismiss();
        }
    }

    @Test
    public void secureDnsShowsTheProvidersAnswer() throws Exception {
        // Six flags are saved, and provider 0 is the provider whose name the page is expected to
        // print.
        main.prefs.edit().putString("dnsTypes3", "f|f|f|t|f|t").putInt("secdnsProvider", 0).commit();
        // record types dialog, then the secure DNS options
        String text = run("pingnet.test", R.id.secdns, 2);
        assertEquals("secDNS", main.results.get(0).title);
        assertTrue(text, text.contains("Secure DNS lookup on Google"));
        assertTrue(text, text.contains("MX    10 mail.pingnet.test."));
        assertTrue(text, text.contains("TXT    v=spf1 ip4:192.0.2.0/24 -all"));
    }

    @Test
    public void reverseDnsOfAnAddressWithDomainsOnIt() throws Exception {
        // useIP2Domain turns on the list of other domains on the same address, which the second
        // assertion reads.
        main.prefs.edit().putBoolean("useIP2Domain", true).commit();
        // an address in the host field makes the DNS button a reverse lookup
        String text = run("192.0.2.10", R.id.dnslookup, 1);
        assertEquals("RevDNS", main.results.get(0).title);
        assertTrue(text, text.contains("host1.pingnet.test."));
        assertTrue(text, text.contains("Domains(s) hosted on the same IP:\n    host1.pingnet.test\n    www.pingnet.test"));
        // Guards against names beyond the two that are expected.
        assertFalse(text, text.contains("old.pingnet.test"));
        assertEquals(0, dialogsOnTheBus());
    }

    @Test
    public void digShowsTheServersMessage() throws Exception {
        // digType MX sets the query type that the answer-line assertion expects.
        main.prefs.edit().putString("digType", "MX").putString("digAlternateNS", "9.9.9.10").commit();
        main.hostField.setText("pingnet.test");
        main.findViewById(R.id.dig).performClick();
        MaterialDialog options = latest();
        // the server shown is picked from the DNS server list
        TextView server = options.getCustomView().findViewById(R.id.digAlternateNS);
        assertEquals("GCA Quad9 v4", server.getText().toString());
        server.performClick();
        MaterialDialog picker = latest();
        waitFor(() -> picker.getRecyclerView().getChildCount() > 0, 5000);
        // Row 0 is the first entry of the list posted in startMain, which is why its description
        // is asserted next.
        picker.getRecyclerView().getChildAt(0).performClick();
        assertEquals("Stand-in DNS", server.getText().toString());
        // Confirming the options starts dig itself, so run is then called with no button and no
        // dialogs.
        options.getActionButton(DialogAction.POSITIVE).performClick();
        String text = run("pingnet.test", 0, 0);
        assertEquals("Dig", main.results.get(0).title);
        assertTrue(text, text.contains("DNS server: 127.0.0.1, port " + DnsStandIns.dnsPort + ", UDP"));
        assertTrue(text, text.contains("status: NOERROR"));
        assertTrue(text, text.contains("MX\t10 mail.pingnet.test."));
        // The query time differs from run to run, so only the line's prefix is checked.
        assertTrue(text, Arrays.asList(text.split("\n")).stream().anyMatch(l -> l.startsWith("Query time: ")));
        assertEquals(0, dialogsOnTheBus());
    }
}
