package com.dorbera.android.ping;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.dorbera.android.ping.tasks.Ping6Task;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ping {

    public final Context context;

    public static final Random random = new Random();

    public final PingApplication app;


    public static boolean isPingAvailable(SharedPreferences prefs, boolean use6) {
        boolean result = false; // default assumption -- only set after actual test

        String suPrefix = prefs.getString("suPrefix", "");
        List<String> command = new ArrayList<>();

        // add the part for root permission, ie. "su -c", if applicable
        if (suPrefix.trim().length() > 0) {
            // The prefix is split on single spaces, so "su -c" becomes "su" and "-c".
            String[] suPrefixParts = suPrefix.trim().split(" ");
            for (String suPrefixPart : suPrefixParts) {
                command.add(suPrefixPart);
            }
        }

        // finally, the main command
        String binary = "ping" + (use6 ? "6" : "");
        command.add(binary);

        try {
            Process p = Runtime.getRuntime().exec(command.toArray(new String[0]));

            InputStreamReader r = new InputStreamReader(p.getErrorStream());
            BufferedReader br = new BufferedReader(r);
            String line;
            while ((line = br.readLine()) != null) {
                // Running the binary without arguments should make it print its usage text to
                // stderr. The binary counts as available only if that text appears, ignoring case.
                if (line.toLowerCase().contains("usage:"))
                    result = true;
            }
            // destroy() also closes the process's streams.
            p.destroy();
        } catch (Exception e) {
            Log.e("Ping & Net", "command=" + command);
            Log.e("Ping & Net", "Can't determine whether ping" + (use6 ? "6" : "") + " is available: " + e.getMessage());
        }

        return result;
    }

    public Ping(Context context) {
        this.context = context;
        this.app = (PingApplication) context.getApplicationContext();
    }

    public static class PingResults {
        public final ArrayList<String> times = new ArrayList<>();
        public final HashSet<Integer> statusCodes = new HashSet<>();
    }


    /**
     * TCP pings a host, ie. makes a TCP connection to it on a specific port.
     *
     * @param hostname hostname to ping
     * @param port     port to ping
     * @return results holding the (String) round-trip times in milliseconds of all successful pings,
     * or null if there was an error
     */
    public static PingResults tcpPing(String hostname, int port) {
        PingResults results = new PingResults();
        int numPings = 3;
        int timeoutMs = 2000;

        for (int i = 1; i <= numPings; i++) {
            try {
                if (i > 1) {
                    // Attempts are spaced 1 s apart. With a 2 s timeout, three attempts take at
                    // most about 8 s plus resolution.
                    Thread.sleep(1000);
                }

                Socket socket = new Socket();

                long t0 = System.currentTimeMillis();

                // Host resolution happens after t0 is taken, so it is included in the measured
                // time.
                socket.connect(new InetSocketAddress(hostname, port), timeoutMs);

                long t1 = System.currentTimeMillis();

                socket.close();
                results.times.add("" + (t1 - t0));
            } catch (IOException ex) {
                // host not reachable
                Log.e("Ping & Net", "TcpPing problem: '" + hostname + "': " + ex.getMessage());
            } catch (Exception e) {
                Log.e("Ping & Net", "TcpPing problem: '" + hostname + "': " + e.getMessage());
                // Anything other than an IOException, such as an out-of-range port or an
                // interrupted sleep, discards all times gathered so far.
                return null;
            }
        }

        return results;
    }


    /**
     * HTTP pings a host, ie. makes an HTTP request to it on a specific port.
     *
     * @param hostname hostname to ping
     * @param port     port to ping
     * @return results holding the (String) round-trip times in milliseconds of all successful pings
     * and the response codes, or null if there was an error
     */
    public final PingResults httpPing(String hostname, int port) {
        PingResults results = new PingResults();

        try {
            int numPings = 3;
            String urlStr = "";

            if (PingApplication.hostnamePattern.matcher(hostname).matches() || PingApplication.isIpAddress(hostname)) {
                String hostnameStr = hostname.contains(":") ? "[" + hostname + "]" : hostname;
                urlStr = "http://" + hostnameStr + ":" + port + "/";
            } else {
                urlStr = hostname.startsWith("http") ? hostname : "http://" + hostname;
            }
            for (int i = 1; i <= numPings; i++) {
                HttpURLConnection urlc = null;
                try {
                    if (i > 1) {
                        Thread.sleep(1000);
                    }

                    URL url = new URL(urlStr);
                    long t0 = System.currentTimeMillis();
                    urlc = (HttpURLConnection) url.openConnection();
                    // The time ends when the response headers arrive, not the body. Status codes
                    // of 400 and above make getInputStream() throw, so those attempts add neither
                    // a time nor a code.
                    InputStream in = urlc.getInputStream();
                    long t1 = System.currentTimeMillis();

                    results.times.add("" + (t1 - t0));
                    // statusCodes is a set, so repeated codes collapse into one entry.
                    results.statusCodes.add(urlc.getResponseCode());

                    urlc.disconnect();
                    in.close();
                } catch (IOException ex) {
                    if (urlc != null) urlc.disconnect();
                    // host not reachable
                    Log.e("Ping & Net", "HttpPing problem 1: '" + hostname + "': " + ex.getMessage());
                }
            }

        } catch (Exception e) {
            Log.e("Ping & Net", "HttpPing problem 2: '" + hostname + "': " + e.getMessage());
            return null;
        }

        return results;
    }


    /**
     * Pings a host and returns the results.
     *
     * @param hostname hostname to ping
     * @param numPings number of pings to send
     * @param use6     ping6 instead of ping
     * @return results holding the (String) round-trip times in milliseconds of all successful pings
     */
    public final PingResults pingHost(String hostname, int numPings, boolean use6) {
        // if doing icmp reachable to ipv6 and the device is using android 9 then call ping 6.
        boolean isipv6 = (use6 && Build.VERSION.SDK_INT == Build.VERSION_CODES.P);

        if (isipv6) {
            PingResults results = new PingResults();
            try {
                // The cast throws if the name resolves to an IPv4 address. The catch then returns
                // whatever times were collected, possibly none.
                Inet6Address ipv6 = (Inet6Address) InetAddress.getByName(hostname);
                String ipv6Addr = ipv6.toString();
                // InetAddress.toString() yields "name/address", so the part after the slash is
                // parsed again to get a bare literal.
                if (ipv6Addr.contains("/")) {
                    ipv6 = (Inet6Address) InetAddress.getByName(ipv6Addr.substring(ipv6Addr.indexOf("/") + 1));
                }

                for (int i = 1; i <= numPings; i++) {
                    if (i > 1)
                        Thread.sleep(1 * 1000);
                    byte[] payload = new byte[56];
                    random.nextBytes(payload);
                    // The 56-byte payload is random except its first 4 bytes, which are
                    // overwritten with Ping6Task.ECHO_REQUEST.
                    System.arraycopy(Ping6Task.ECHO_REQUEST, 0, payload, 0, 4);
                    ByteBuffer buf = ByteBuffer.allocate(56);
                    // The measured time includes creating and closing the socket as well as the
                    // echo round trip.
                    long t0 = System.currentTimeMillis();
                    FileDescriptor fd = Os.socket(OsConstants.AF_INET6, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMPV6);
                    try {
                        int seq = Ping6Task.sendEcho(fd, ipv6, payload);
                        Ping6Task.receiveReply(fd, payload, seq, buf);
                    } finally {
                        Os.close(fd);
                    }
                    long t1 = System.currentTimeMillis();
                    results.times.add("" + (t1 - t0));
                }
            } catch (Exception e) {
                Log.e("Ping & Net", "Ping problem: '" + hostname + "': " + e.getMessage());
            }
            return results;
        } else {
            PingResults results = new PingResults();

            String suPrefix = app.getPreferences().getString("suPrefix", "");
            int ttl = 64;

            boolean use6real = use6;
            try {
                // A colon marks an IPv6 literal, which forces ping6. If ping6 is unavailable, the
                // throw is caught below and an empty result is returned.
                if (hostname.contains(":")) {
                    if (app.ping6Enabled) {
                        use6real = true;
                    } else {
                        throw new Exception("Pinging IPv6 addresses requires ping6, which is not available on this device.");
                    }
                }

                List<String> command = new ArrayList<>();

                // add the part for root permission, ie. "su -c", if applicable
                if (suPrefix.trim().length() > 0) {
                    String[] suPrefixParts = suPrefix.trim().split(" ");
                    for (String suPrefixPart : suPrefixParts) {
                        command.add(suPrefixPart);
                    }
                }

                // finally, the main ping command
                String binary = "ping" + (use6real ? "6" : "");
                // With numPings 3 and no su prefix, this builds "ping -c 3 -s 56 -t 64 -i 1 -n
                // host".
                command.add(binary);
                command.add("-c");
                command.add("" + numPings);
                int packetSizeInBytes = 56;
                command.add("-s");
                command.add("" + packetSizeInBytes);
                command.add("-t");
                command.add("" + ttl);
                command.add("-i");
                command.add("" + 1);
                command.add("-n");

                // on mobile networks, set a deadline until when all pings need to be received
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // getActiveNetworkInfo() returns null with no active network. The resulting
                    // exception is swallowed, so no deadline is added.
                    if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                        command.add("-w");
                        // For 3 pings the deadline is 3 * 2 + 10 = 16 seconds.
                        int deadline = numPings * 2 + 10;
                        command.add("" + deadline);
                    }
                } catch (Exception e) {
                }

                command.add(hostname);

                Process p = Runtime.getRuntime().exec(command.toArray(new String[0]));

                InputStreamReader r = new InputStreamReader(p.getInputStream());
                BufferedReader br = new BufferedReader(r);
                String line;

                while ((line = br.readLine()) != null) {
                    // Only the integer part of the time is kept: "time=12.3 ms" gives "12" and
                    // "time=0.045 ms" gives "0". Only stdout is read, so error output yields no
                    // times.
                    Pattern pat = Pattern.compile("time=([0-9]*)[ \\.]");
                    Matcher m = pat.matcher(line);
                    if (m.find()) {
                        results.times.add(m.group(1));
                    }
                }
                // destroy() also closes the process's streams.
                p.destroy();

            } catch (Exception e) {
                Log.e("Ping & Net", "Ping problem: '" + hostname + "': " + e.getMessage());
            }
            return results;
        }
    }


}
