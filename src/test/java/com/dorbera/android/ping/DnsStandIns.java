package com.dorbera.android.ping;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Starts the DNS stand-ins of stubs/dns once per test JVM and stops them when it exits: dnsmasq
 * on a free loopback port (records in dnsmasq.conf and records.hosts), the DNS-over-HTTPS
 * stand-in on 127.0.53.1:443 and :5053 (doh_server.py, with its own dnsmasq; the JVM must map
 * the providers' names to it with stubs/hosts, -Djdk.net.hosts.file, for Secure DNS), and the
 * domains-on-IP stand-in (domains_server.py). The DoH certificate is trusted by this JVM.
 */
public final class DnsStandIns {
    public static final String DOH = "127.0.53.1/dns-query";
    public static int dnsPort;
    public static int domainsPort;
    private static final List<Process> processes = new ArrayList<>();

    private DnsStandIns() {
    }

    /**
     * Starts them unless this JVM already has (kept in system properties, which outlive
     * Robolectric's class loaders), and trusts the DoH certificate again, in case another test
     * changed the JVM's trust.
     */
    public static synchronized void start() throws Exception {
        String started = System.getProperty("pingnet.dns.standins");
        if (started == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(DnsStandIns::stop));
            int port = freePort();
            // not --no-daemon: in that debug mode dnsmasq answers TCP in its main process, so a TCP
            // connection that dnsjava keeps open stalls every later query; without it dnsmasq
            // changes to "/", hence the absolute paths
            String dir = new File("stubs/dns").getAbsolutePath();
            launch("dnsmasq", "--keep-in-foreground", "--log-facility=-", "--conf-file=" + dir + "/dnsmasq.conf",
                    "--port=" + port, "--addn-hosts=" + dir + "/records.hosts", "--pid-file=");
            BufferedReader domains = launch("python3", "stubs/dns/domains_server.py", "0");
            started = port + " " + domains.readLine().substring("DOMAINS ".length());
            System.setProperty("pingnet.dns.standins", started);
        }
        dnsPort = Integer.parseInt(started.split(" ")[0]);
        domainsPort = Integer.parseInt(started.split(" ")[1]);
        trust(startDoh());
    }

    /**
     * The DoH stand-in's trust store. The stand-in is this run's, or another run's still listening
     * on 127.0.53.1:443 (same records, same certificate: they share its directory).
     */
    private static String startDoh() throws Exception {
        File work = new File(System.getProperty("java.io.tmpdir"), "pingnet-doh");
        String store = new File(work, "doh-truststore.p12").getPath();
        if (dohListening()) return store;
        BufferedReader doh = launch("python3", "stubs/dns/doh_server.py", work.getPath(),
                "127.0.53.1:443", "127.0.53.1:5053");
        for (String line; (line = doh.readLine()) != null; ) {
            if (line.startsWith("TRUSTSTORE ")) return line.substring("TRUSTSTORE ".length());
        }
        // another run's stand-in took the port first
        if (dohListening()) return store;
        throw new IllegalStateException("DoH stand-in did not start");
    }

    private static boolean dohListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.53.1", 443), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Points the app's settings at the stand-ins: alternate name server, ports, domains URL. */
    public static void pointApp(PingApplication app) {
        SharedPreferences.Editor editor = app.getPreferences().edit();
        editor.putBoolean("useAlternateNS", true).putString("alternateNS", "127.0.0.1")
                .putInt("dnsPort", dnsPort).putBoolean("useTcp", false)
                .putBoolean("digUseAlternateNS", true).putString("digAlternateNS", "127.0.0.1")
                .putInt("digPort", dnsPort)
                .putString("nvp-domains_url", "http://127.0.0.1:" + domainsPort + "/v1/domains/ip/");
        editor.commit();
    }

    private static void stop() {
        for (Process p : processes) p.destroy();
    }

    private static BufferedReader launch(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        processes.add(p);
        return new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    }

    private static int freePort() throws Exception {
        while (true) {
            int port;
            try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = tcp.getLocalPort();
            }
            try (DatagramSocket udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
                return port;
            } catch (java.net.SocketException taken) {
                // the UDP side is in use: try another
            }
        }
    }

    private static void trust(String store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        final X509TrustManager doh = (X509TrustManager) tmf.getTrustManagers()[0];
        // The JVM's default context trusts the DoH certificate, and what the trust store named by
        // javax.net.ssl.trustStore holds when a certificate is checked (other tests' stand-ins).
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                current().checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    doh.checkServerTrusted(chain, authType);
                } catch (CertificateException notOurs) {
                    current().checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return doh.getAcceptedIssuers();
            }

            private X509TrustManager current() throws CertificateException {
                try {
                    TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    f.init((KeyStore) null);
                    return (X509TrustManager) f.getTrustManagers()[0];
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{both}, null);
        SSLContext.setDefault(context);
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
