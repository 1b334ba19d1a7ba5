package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.dorbera.android.ping.tasks.DNSTask;
import com.dorbera.android.ping.tasks.DigTask;
import com.dorbera.android.ping.tasks.MyAsyncTask;
import com.dorbera.android.ping.tasks.ReverseDNSTask;
import com.dorbera.android.ping.tasks.SecureDNSTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * The rules the DNS tools rest on, each task run on its own against the stand-ins of stubs/dns:
 * the record types chosen, UDP/TCP/DoH, unknown names, and lookupDomains' 180-day window.
 */
public class DnsRulesTest extends AppTestBase {
    private PingApplication app;
    private SharedPreferences prefs;

    @Before
    public void pointAtStandIns() throws Exception {
        DnsStandIns.start();
        app = PingApplication.instance;
        DnsStandIns.pointApp(app);
        prefs = app.getPreferences();
    }

    /** Runs the task's work on this thread and returns what it printed. */
    private String output(MyAsyncTask task, String host) {
        task.work(host);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return task.outputView.getText().toString();
    }

    private TextView view() {
        return new TextView(app);
    }

    @Test
    public void onlyTheChosenRecordTypesAreAsked() {
        // record_list order: A, AAAA, CNAME, MX, NS, TXT, ...
        prefs.edit().putString("dnsTypes3", "f|f|f|t|f|f").commit();
        String text = output(new DNSTask(prefs, view(), null, app, "DNS"), "pingnet.test");
        assertTrue(text, text.contains("MX    10 mail.pingnet.test."));
        assertFalse(text, text.contains("A    "));
        assertFalse(text, text.contains("TXT    "));

        prefs.edit().putString("dnsTypes3", "f|f|f|f|f|f").commit();
        text = output(new DNSTask(prefs, view(), null, app, "DNS"), "pingnet.test");
        assertTrue(text, text.contains("No DNS record types have been selected."));
    }

    @Test
    public void transportIsUdpTcpOrDoh() {
        prefs.edit().putString("digType", "A").putBoolean("digUseTcp", true).commit();
        String text = output(new DigTask(prefs, view(), null, app, "Dig"), "host1.pingnet.test");
        assertTrue(text, text.contains("port " + DnsStandIns.dnsPort + ", TCP"));
        assertTrue(text, text.contains("192.0.2.10"));

        // an alternate server holding a "/" is a DNS-over-HTTPS URL
        prefs.edit().putString("digAlternateNS", DnsStandIns.DOH).commit();
        text = output(new DigTask(prefs, view(), null, app, "Dig"), "host1.pingnet.test");
        assertTrue(text, text.contains("DNS server: " + DnsStandIns.DOH + "\n"));
        assertTrue(text, text.contains("192.0.2.10"));

        prefs.edit().putString("alternateNS", DnsStandIns.DOH).putString("dnsTypes3", "t").commit();
        text = output(new DNSTask(prefs, view(), null, app, "DNS"), "host1.pingnet.test");
        assertTrue(text, text.contains("DoH"));
        assertTrue(text, text.contains("A    192.0.2.10"));
    }

    @Test
    public void unknownNamesGetEachToolsMessage() {
        String name = "nothere.pingnet.test";
        prefs.edit().putString("dnsTypes3", "t").commit();
        String text = output(new DNSTask(prefs, view(), null, app, "DNS"), name);
        assertTrue(text, text.contains("no A record: host not found"));

        text = output(new ReverseDNSTask(prefs, view(), null, app, "Reverse DNS"), name);
        assertTrue(text, text.contains("'" + name + "' is not an IP address"));
        assertTrue(text, text.contains("Can't lookup its IP address, either - giving up"));

        text = output(new DigTask(prefs, view(), null, app, "Dig"), name);
        assertTrue(text, text.contains("status: NXDOMAIN"));

        text = output(new SecureDNSTask(prefs, view(), null, app, "Secure DNS"), name);
        assertTrue(text, text.contains("no result for A record"));
    }

    @Test
    public void domainsOnAnIpAreThoseSeenInTheLast180Days() {
        // the stand-in's table: last seen 2, 40, 179, 181 and 900 days ago
        assertEquals(Arrays.asList("host1.pingnet.test", "www.pingnet.test", "shop.pingnet.test"),
                app.lookupDomains("192.0.2.10"));
        // a loopback address is not asked about
        assertTrue(app.lookupDomains("127.0.0.1").isEmpty());
    }
}
