/*
 * Runs RDAP, spam check, is-it-down, geo lookup and the remote settings fetch from Main against
 * local services: services.py serving HTTP(S) on a loopback address and a dnsmasq process
 * answering DNS. Both are started once for the class; the JVM is made to trust the certificate
 * store the script reports through the javax.net.ssl properties, and dnsjava is pointed at dnsmasq
 * through the dns.server property. Each test then refreshes dnsjava's resolver so that property
 * takes effect. run presses a button and returns the newest result page; menu clicks an options
 * item and waits for a view anywhere in the window showing the expected text.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * RDAP, spam check, is-it-down, geo lookup and the remote settings, from Main, against the
 * stand-ins of stubs/lookup (HTTPS for the names the code fixes, through stubs/hosts) and the DNS
 * stand-in of stubs/dns (the Spamhaus zone).
 */
public class LookupServicesTest extends AppTestBase {
    /**
     * Base URL of the local HTTP API; tests write paths under it into nvp- prefs, which the code
     * reads as its endpoints.
     */
    private static final String API = "http://127.0.6.1:8006/";
    private static Process services, dns;
    /**
     * The dns.server value from before this class, put back in stopStandIns.
     */
    private static String previousServer;
    private static String workdir;
    private Main main;

    /** Starts a stand-in and returns the first line it prints. */
    private static Process start(String[] firstLine, String... command) throws Exception {
        // Runs from the working directory so the relative stubs paths resolve; stderr is merged,
        // so an error text can become the first line, and the READY assertion then shows it.
        Process p = new ProcessBuilder(command).directory(new File(".")).redirectErrorStream(true).start();
        // readLine blocks until the process prints, so start returns only after the service has
        // reported.
        firstLine[0] = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        workdir = Files.createTempDirectory("lookup").toString();
        String[] line = new String[1];
        services = start(line, "python3", "stubs/lookup/services.py", "127.0.6.1", workdir);
        // The line is READY followed by the trust store path; substring(6) drops the six
        // characters of "READY ".
        assertTrue(line[0], line[0].startsWith("READY "));
        System.setProperty("javax.net.ssl.trustStore", line[0].substring(6));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        int port;
        // Binding port 0 yields a free port, which is released so dnsmasq can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // --no-daemon keeps dnsmasq a child process that destroyForcibly can stop.
        dns = new ProcessBuilder("dnsmasq", "--no-daemon", "--conf-file=stubs/dns/dnsmasq.conf", "--port=" + port,
                "--addn-hosts=stubs/dns/records.hosts", "--pid-file=").redirectErrorStream(true).start();
        // dnsmasq prints nothing the test waits on, so a fixed half second gives it time to bind.
        Thread.sleep(500);
        // setProperty returns the previous value, which is kept for stopStandIns.
        previousServer = System.setProperty("dns.server", "127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        services.destroyForcibly().waitFor();
        dns.destroyForcibly().waitFor();
        System.setProperty("dns.server", previousServer);
    }

    @Before
    public void useStandInResolver() {
        // dnsjava keeps its resolver configuration and its default lookup setup, so both are
        // refreshed to pick up the dns.server property.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
    }

    private SharedPreferences prefs() {
        return PingApplication.instance.getPreferences();
    }

    private void startMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private String run(String host, int button) throws Exception {
        main.hostField.setText(host);
        int before = main.results.size();
        main.findViewById(button).performClick();
        // 30 seconds covers the requests to the HTTP service and to DNS.
        waitFor(() -> main.results.size() > before, 30000);
        return main.results.get(before).text;
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text; it returns null
     * when none matches, which is what menu polls on.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void menu(String host, int item, String snackbar) throws Exception {
        main.hostField.setText(host);
        // clickMenuItem returns false when the item was not handled, which fails the test at once.
        assertTrue(shadowOf(main).clickMenuItem(item));
        waitFor(() -> find(main.getWindow().getDecorView(), snackbar) != null, 20000);
    }

    @Test
    public void rdapShowsTheStandInRecordForADomainAnIpAndAnAsNumber() throws Exception {
        startMain();
        String text = run("www.example.com", R.id.rdapbutton);
        assertEquals("RDAP", main.results.get(0).title);
        assertTrue(text, text.startsWith("RDAP example.com\nServer https://rdap.verisign.com/com/v1/\n"));
        assertTrue(text, text.contains("ldhName:\n        EXAMPLE.COM"));
        assertTrue(text, text.contains("nameservers:\n        A.IANA-SERVERS.NET\n        B.IANA-SERVERS.NET"));
        assertTrue(text, text.contains("registration: 1995-08-14T04:00:00Z"));
        assertTrue(text, text.contains("vcard:\n        RESERVED-Internet Assigned Numbers Authority\n        ABUSE-1\n        Stand-in Abuse Desk"));
        // An entity without nested entities, or an address without a label, does not cut the listing short.
        assertTrue(text, text.contains("vcard:\n        REG-2\n        Stand-in Registrant\n        registrant@example.net\n"
                + "vcard:\n        TECH-3\n        Stand-in Tech\n        2 Side St, Springfield"));

        text = run("192.0.2.99", R.id.rdapbutton);
        assertTrue(text, text.startsWith("RDAP 192.0.2.99\nServer https://rdap.org/\n"));
        assertTrue(text, text.contains("name:\n        TEST-NET-1") && text.contains("port43:\n        whois.example.net"));

        text = run("AS3333", R.id.rdapbutton);
        assertTrue(text, text.startsWith("RDAP 3333\nServer https://rdap.db.ripe.net/\n"));
        assertTrue(text, text.contains("handle:\n        AS3333") && text.contains("name:\n        RIPE-NCC-AS"));

        // A local address gets the code's own refusal, before any request.
        text = run("192.168.1.1", R.id.rdapbutton);
        assertTrue(text, text.endsWith("Can't look up local, multicast or future use addresses."));
    }

    @Test
    public void spamCheckShowsEachSourcesVerdict() throws Exception {
        // Only two sources take a URL pref; the remaining source checked below is looked up over
        // DNS.
        prefs().edit().putString("nvp-spam_forum_api", API + "sfs/api?json&ip=")
                .putString("nvp-spam_abuseipdb_api", API + "abuseipdb/api/v2/check?maxAgeInDays=90&verbose&ipAddress=").commit();
        // The prefs are written before startMain, so the activity starts with them in place.
        startMain();
        String text = run("192.0.2.99", R.id.spambutton);
        assertEquals("Spam", main.results.get(0).title);
        assertTrue(text, text.contains("\u200AStop Forum Spam\n    reported 42 time(s)\n    last seen 2024-05-01 10:20:30"));
        assertTrue(text, text.contains("\u200ASpamhaus\n    Spamhaus SBL Data") && text.contains("\n    CBL Data"));
        assertTrue(text, text.contains("\u200AAbuseIPDB\n    countryCode\n        ZZ"));
        assertTrue(text, text.contains("abuseConfidenceScore\n        87 (of 100)"));
        assertTrue(text, text.contains("reports:\n    2024-05-01T10:20:30+00:00\n    SSH brute force"));

        text = run("198.51.100.7", R.id.spambutton);
        // An address the services do not know gives "not reported" from all three sources, in the
        // same order as above.
        assertTrue(text, text.contains("\u200AStop Forum Spam\n    not reported\n\n\u200ASpamhaus\n    not reported\n\n\u200AAbuseIPDB\n    not reported"));

        text = run("10.1.2.3", R.id.spambutton);
        assertTrue(text, text.endsWith("Can't look up local, multicast or future use addresses."));
    }

    @Test
    public void isItDownAndGeoLookupShowTheirSnackbars() throws Exception {
        prefs().edit().putString("nvp-isup_api", API + "isup/").commit();
        startMain();
        menu("down.example.com", R.id.menu_isup, "It's not just you! down.example.com is down.");
        menu("www.example.com", R.id.menu_isup, "It's just you. www.example.com is up.");
        menu("www.example.com", R.id.menu_geo, "Los Angeles, United States");
        // A loopback host is refused before any request is made.
        menu("127.0.0.1", R.id.menu_isup, "Can't check local networks");
    }

    @Test
    public void remoteSettingsReachTheNvpPrefsAndAnInvalidAnswerFinishesMain() throws Exception {
        String[] line = new String[1];
        // A second instance on another loopback address and port 8007 serves the settings that
        // Main fetches after it starts.
        Process settings = start(line, "python3", "stubs/lookup/services.py", "127.0.6.2", workdir, "8007");
        try {
            prefs().edit().putString("nvp-old", "gone").commit();
            startMain();
            // Waits on a key that the remote answer adds, because the fetch finishes after
            // startMain returns.
            waitFor(() -> prefs().contains("nvp-example1"), 20000);
            assertEquals("Ping & Net (remote)", prefs().getString("nvp-user_agent", null));
            // eval:(sdk >= 26) * 16 + s * 8 with sdk 35 and this build's unsigned "s".
            assertEquals("16", prefs().getString("nvp-example1", null));
            // The old nvp- key is gone, just as in LookupRulesTest.nvpParse.
            assertFalse(prefs().contains("nvp-old"));
            // function2 = eval:s && p is 0 here: the answer is invalid and Main finishes.
            assertEquals("0", prefs().getString("nvp-function2", null));
            // isFinishing is true once Main has called finish in response to the invalid answer.
            assertTrue(main.isFinishing());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second service holding
            // its port.
            settings.destroyForcibly().waitFor();
        }
    }
}
