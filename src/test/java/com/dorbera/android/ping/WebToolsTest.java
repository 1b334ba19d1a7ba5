/*
 * Drives Main's Whois, HTTP-headers and SSL-scan tools end to end against local Python servers
 * started from stubs/, and checks WhoisTask's styling and referral parsing directly. Each server
 * prints "KEY value" lines, such as its ports, before serving. standIn collects those lines, and
 * the tests feed the values into preferences, the host field or a tool's options dialog. After
 * each click, a test waits for main.results to reach a running count, then reads the newest entry.
 * The @After method destroys every started process and restores the JVM's default HTTPS socket
 * factory if trust replaced it.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.tasks.WhoisTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Whois, HTTP and SSL scan from Main against the loopback stand-ins in stubs/. */
public class WebToolsTest extends AppTestBase {
    /**
     * Every process started by standIn, kept so that stopStandIns can destroy them even when a
     * test fails midway.
     */
    private final List<Process> standIns = new ArrayList<>();
    /**
     * The JVM-wide default HTTPS factory saved before trust() replaced it; null means there is
     * nothing to restore.
     */
    private SSLSocketFactory httpsBefore;
    /**
     * The activity under test, set by startMain; run and ok read its results list.
     */
    private Main main;

    @After
    public void stopStandIns() {
        for (Process p : standIns) p.destroy();
        // Restoring the factory keeps one test's trust store from carrying into later tests, since
        // the HTTPS check in the HTTP test expects the local certificate to be refused.
        if (httpsBefore != null) HttpsURLConnection.setDefaultSSLSocketFactory(httpsBefore);
    }

    /** Until the test ends, this JVM's HTTPS connections trust the certificates of the stand-in's trust store. */
    private void trust(String store) throws Exception {
        // The store is read as PKCS12, and load fails if the given password does not match the
        // store.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The trust managers are built from this store alone, so certificates outside it are not
        // trusted by default HTTPS connections until the factory is restored.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // The previous factory is saved before it is replaced, so the @After method can put it
        // back.
        httpsBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Starts a stand-in and returns the "KEY value" lines it prints before serving. */
    private Map<String, String> standIn(int lines, String... command) throws Exception {
        // The process runs in the working directory, and its stderr is merged into the stream read
        // below, so all of the script's output arrives on one reader.
        Process p = new ProcessBuilder(command).directory(new File(".")).redirectErrorStream(true).start();
        // The process is registered before any reading, so it is destroyed even if reading its
        // lines fails.
        standIns.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Map<String, String> values = new HashMap<>();
        // Loops until the wanted number of distinct keys is collected; a repeated key overwrites
        // its value without counting. If the process ends first, readLine returns null and split
        // throws a NullPointerException.
        while (values.size() < lines) {
            // Splits at the first space only: "PORT 5043" gives key PORT and value 5043, and a
            // value may itself contain spaces.
            String[] kv = out.readLine().split(" ", 2);
            values.put(kv[0], kv[1]);
        }
        return values;
    }

    private void startMain(String host) {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The host is typed after setup, so anything the start page filled in is replaced.
        main.hostField.setText(host);
    }

    /**
     * Clicks the tool, waits up to 30 s until results holds at least the given count, and returns
     * the text at index count−1, which is the newest entry when exactly one new result arrived.
     */
    private String run(int button, int results) throws Exception {
        main.findViewById(button).performClick();
        waitFor(() -> main.results.size() >= results, 30000);
        return main.results.get(results - 1).text;
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms an options dialog and waits up to 60 s for results to reach the given count. Counts
     * run cumulatively through a test, so the fifth tool run passes 5.
     */
    private void ok(MaterialDialog dialog, int results) throws Exception {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.results.size() >= results, 60000);
    }

    /**
     * Binding port 0 gets a free port from the OS; the socket is closed on return, so a later
     * connection there is refused unless another process takes the port in the meantime.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void whoisShowsTheStandInRecord() throws Exception {
        // One key line is expected: PORT, where the whois server listens. It answers from the
        // records file passed as its argument.
        String port = standIn(1, "python3", "stubs/whois_server.py", "stubs/whois_records.txt").get("PORT");
        // The whois server preference takes host:port, and the result's first line echoes it after
        // "@".
        PingApplication.instance.getPreferences().edit().putString("nvp-whois_server", "127.0.0.1:" + port).commit();
        startMain("example.com");

        // Whois runs straight from its button without an options dialog, so run() suffices.
        String text = run(R.id.whois, 1);

        assertEquals("Whois", main.results.get(0).title);
        assertTrue(text, text.startsWith("Whois example.com @ 127.0.0.1:" + port));
        assertTrue(text, text.contains("Domain Name: EXAMPLE.COM"));
        assertTrue(text, text.contains("Registrar: Stand-in Registrar"));
    }

    @Test
    public void httpShowsStatusAndHeadersAndTheSnackbarOpensThePage() throws Exception {
        // Reading two lines yields the HTTP and HTTPS ports, which the script prints first; the
        // redirect test reads a third line for TRUSTSTORE.
        Map<String, String> ports = standIn(2, "python3", "stubs/web_servers.py");
        String port = ports.get("HTTP");
        startMain("127.0.0.1");
        main.findViewById(R.id.headers).performClick();
        // The Headers button opens an options dialog, and the port and save-to-file choices are
        // set in its custom view before it is confirmed.
        MaterialDialog options = dialog();
        ((EditText) options.getCustomView().findViewById(R.id.http_port_number)).setText(port);
        ((CheckBox) options.getCustomView().findViewById(R.id.saveToFile)).setChecked(true);
        ok(options, 1);

        String url = "http://127.0.0.1:" + port + "/";
        String text = main.results.get(0).text;
        assertEquals("HTTP", main.results.get(0).title);
        assertTrue(text, text.startsWith("GET: " + url));
        assertTrue(text, text.contains("Statusline:HTTP/1.0 200 OK"));
        assertTrue(text, text.contains("X-Method:GET"));
        assertTrue(text, text.contains("Content-Type:text/html; charset=utf-8"));
        // Saved to <external files>/127.0.0.1-<date>.html
        String saved = text.substring(text.indexOf("---File has been saved to: ") + 27).trim();
        assertTrue(saved, new File(saved).getName().startsWith("127.0.0.1-"));
        // The saved file holds the page body, not only the headers shown in the result.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(saved).toPath())).contains("Hello from the stand-in"));

        // The snackbar names the URL; its action shows the fetched page.
        View snackbarText = find(main.getWindow().getDecorView(), url);
        assertNotNull("snackbar with the URL", snackbarText);
        ((ViewGroup) snackbarText.getParent()).findViewById(R.id.snackbar_action).performClick();
        // Waits up to 5 s until a newer dialog replaces the options dialog as the latest one.
        waitFor(() -> dialog() != options, 5000);
        WebView page = dialog().getCustomView().findViewById(R.id.mainwebview);
        assertTrue(dialog().isShowing());
        // The WebView is given the fetched body as data with the URL as its base URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Hello from the stand-in"));
        assertEquals(url, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

        // HTTPS checks the certificate: the stand-in's, which this JVM does not trust here, is refused.
        dialog().dismiss();
        // trust() was not called in this test, so the local HTTPS certificate is checked against
        // the default trust set.
        main.hostField.setText("https://127.0.0.1:" + ports.get("HTTPS") + "/");
        main.findViewById(R.id.headers).performClick();
        ok(dialog(), 2);
        text = main.results.get(1).text;
        // A refused certificate appears as a URL problem that mentions the certification path, and
        // no status line is shown.
        assertTrue(text, text.contains("Problem accessing URL: ") && text.contains("certification path") && !text.contains("Statusline"));
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null.
     * Buttons also match, since Button extends TextView.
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

    /** This JVM's open sockets (Linux). */
    private static int openSockets() throws Exception {
        // Counts the entries of /proc/self/fd whose link target starts with "socket:", so the
        // count needs a Linux procfs.
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) n++;
            } catch (java.io.IOException closedMeanwhile) {
                // the listing's own descriptor
            }
        }
        return n;
    }

    @Test
    public void sslScanListsProtocolsCiphersAndChain() throws Exception {
        // The script is started with --tls12-only. Two lines are read so that both ports have been
        // printed, and only the HTTPS one is used.
        String port = standIn(2, "python3", "stubs/web_servers.py", "--tls12-only").get("HTTPS");
        startMain("127.0.0.1");
        main.findViewById(R.id.ssl).performClick();
        MaterialDialog options = dialog();
        View v = options.getCustomView();
        ((EditText) v.findViewById(R.id.ssl_port)).setText(port);
        ((CheckBox) v.findViewById(R.id.show_ciphers)).setChecked(true);
        ((CheckBox) v.findViewById(R.id.show_cert_chain)).setChecked(true);
        // The socket count is taken right before the scan, so sockets opened during setup do not
        // count against the check afterwards.
        int sockets = openSockets();
        ok(options, 1);

        String text = main.results.get(0).text;
        assertEquals("SSL", main.results.get(0).title);
        // One line for each protocol the platform offers; this stand-in takes TLS 1.2 only.
        for (String protocol : SSLContext.getDefault().createSSLEngine().getSupportedProtocols()) {
            // Each protocol starts its own line and ends its name with a colon, for example
            // "\nTLSv1.2: ".
            assertTrue(text, text.contains("\n" + protocol + ": "));
        }
        assertTrue(text, text.contains("TLSv1.2: supported"));
        assertTrue(text, text.contains("TLSv1.3: NOT supported"));
        assertTrue(text, text.contains("\nSubject: ") && text.contains("CN=localhost"));
        assertTrue(text, text.contains("Supports the following ciphers:"));
        // Newlines on both sides make this match a whole cipher line, not a longer name that
        // contains it.
        assertTrue(text, text.contains("\nTLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384\n"));
        assertTrue(text, !text.contains("TLS_RSA_WITH_NULL"));
        // Each cipher's connection is closed again.
        assertTrue("sockets left open", openSockets() <= sockets);
    }

    @Test
    public void refusedPortAndRedirectsAcrossSchemes() throws Exception {
        // Three key lines: the HTTP and HTTPS ports plus TRUSTSTORE, the path of a store holding
        // the server's certificate.
        Map<String, String> ports = standIn(3, "python3", "stubs/web_servers.py");
        // Trusting that store lets the HTTPS request succeed, so the redirect can be observed.
        trust(ports.get("TRUSTSTORE"));
        int closed = closedPort();
        // httpPortNumber points at the closed port, and the host field carries no port, so the
        // first request goes there and is refused.
        PingApplication.instance.getPreferences().edit().putInt("httpPortNumber", closed).commit();
        startMain("127.0.0.1");
        main.findViewById(R.id.headers).performClick();
        ok(dialog(), 1);
        String text = main.results.get(0).text;
        assertTrue(text, text.contains("Problem accessing URL: Connection refused"));

        // HTTPS -> HTTP: the redirect is followed by hand with a plain connection.
        PingApplication.instance.getPreferences().edit().putBoolean("useHTTPS", true).putBoolean("followRedirects", true).commit();
        // The /to-http path on the HTTPS server redirects to the HTTP server's root, as the
        // Redirect line below checks.
        main.hostField.setText("https://127.0.0.1:" + ports.get("HTTPS") + "/to-http");
        main.findViewById(R.id.headers).performClick();
        ok(dialog(), 2);
        text = main.results.get(1).text;
        // One result records both requests: a Redirect line naming the target, then a new GET line
        // for it.
        assertTrue(text, text.contains("Redirect: http://127.0.0.1:" + ports.get("HTTP") + "/\nGET: http://127.0.0.1:"));
        assertTrue(text, text.contains("Statusline:HTTP/1.0 200 OK"));

        // Without following, the 301 itself is shown.
        PingApplication.instance.getPreferences().edit().putBoolean("followRedirects", false).commit();
        main.hostField.setText("http://127.0.0.1:" + ports.get("HTTP") + "/to-https");
        // The useHTTPS preference was set true above, and the box is unchecked in the dialog
        // before confirming.
        main.findViewById(R.id.headers).performClick();
        ((CheckBox) dialog().getCustomView().findViewById(R.id.useHTTPS)).setChecked(false);
        ok(dialog(), 3);
        text = main.results.get(2).text;
        // With following off, the HTTP server's /to-https path yields the 301 itself, and its
        // Location header points at the HTTPS root.
        assertTrue(text, text.contains("Statusline:HTTP/1.0 301 Moved Permanently"));
        assertTrue(text, text.contains("Location:https://127.0.0.1:" + ports.get("HTTPS") + "/"));

        // POST is sent as POST (the method spinner's position 2).
        main.findViewById(R.id.headers).performClick();
        ((android.widget.Spinner) dialog().getCustomView().findViewById(R.id.http_method_)).setSelection(2);
        // The server's X-Method header echoes the method it received, so it proves what was
        // actually sent, not only what the result's first line says.
        ok(dialog(), 4);
        text = main.results.get(3).text;
        assertTrue(text, text.startsWith("POST: http://127.0.0.1:"));
        assertTrue(text, text.contains("X-Method:POST"));

        // A 404 still shows its status line and headers.
        main.hostField.setText("http://127.0.0.1:" + ports.get("HTTP") + "/missing");
        // The host field now points at a path that the server does not serve.
        main.findViewById(R.id.headers).performClick();
        ((android.widget.Spinner) dialog().getCustomView().findViewById(R.id.http_method_)).setSelection(1);
        // Position 1 of the method spinner gives HEAD, as the result's first line and X-Method
        // confirm.
        ok(dialog(), 5);
        text = main.results.get(4).text;
        assertTrue(text, text.startsWith("HEAD: http://127.0.0.1:"));
        assertTrue(text, text.contains("Statusline:HTTP/1.0 404 Not Found"));
        assertTrue(text, text.contains("X-Method:HEAD"));
    }

    @Test
    public void whoisStylingAndReferrals() {
        // Three input lines: a %-comment, an indented key line and a refer line. Key text before
        // the first colon becomes bold with the leading spaces left out. A line starting with % is
        // italic as a whole, even though it contains a colon.
        Spanned styled = (Spanned) WhoisTask.styleOutput("% comment: here\n   Domain Name: EXAMPLE.COM\nrefer:  whois.example\n");
        StyleSpan[] spans = styled.getSpans(0, styled.length(), StyleSpan.class);
        List<String> bold = new ArrayList<>();
        String italic = null;
        // Each span's covered text is cut from the styled result, so the checks see exactly what
        // is bold or italic.
        for (StyleSpan s : spans) {
            String covered = styled.subSequence(styled.getSpanStart(s), styled.getSpanEnd(s)).toString();
            if (s.getStyle() == Typeface.BOLD) bold.add(covered);
            else if (s.getStyle() == Typeface.ITALIC) italic = covered;
        }
        assertEquals(List.of("Domain Name", "refer"), bold);
        assertEquals("% comment: here", italic);

        // A "refer:" line and a "Registrar WHOIS Server:" line both name the next server, with
        // padding and a CRLF ending stripped; text with neither gives null.
        assertEquals("whois.verisign-grs.com", WhoisTask.referral("domain: COM\n\nrefer:        whois.verisign-grs.com\n"));
        assertEquals("whois.registrar.test", WhoisTask.referral("   Registrar WHOIS Server: whois.registrar.test\r\n"));
        assertNull(WhoisTask.referral("Domain Name: EXAMPLE.COM\n"));
    }
}
