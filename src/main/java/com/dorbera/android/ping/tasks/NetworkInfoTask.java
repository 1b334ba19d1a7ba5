/*
 * Builds a report of the device's network state on a background task and streams it, one line at a
 * time, into a TextView. work publishes lines through publishProgress in a fixed order:
 * interfaces, external IP from a lookup URL, WLAN MAC and vendor, details of the active mobile or
 * Wi-Fi connection, ip route and ip neigh output, netstat on older releases, and traffic counters.
 * onProgressUpdate sets sawNetstat or sawTraffic when a line containing that section word arrives,
 * then appends the line, styled by styleText unless memory is low. styleText bolds header and
 * interface lines and turns IPv4 and IPv6 addresses into clickable spans, and the two flags decide
 * whether ports are trimmed and whether IPv4 linking still applies.
 */
package com.dorbera.android.ping.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkInfoTask extends MyAsyncTask {
    /**
     * Matches a hex group followed by three to eight colon-separated groups of up to four hex
     * digits. It also matches MAC addresses and a trailing port, such as the ":8080" in
     * "fe80::a1b2:8080", so styleText filters and trims its matches.
     */
    public static final Pattern IPV6_PATTERN = Pattern.compile("\\b([0-9a-f]{1,4}(:[0-9a-f]{0,4}){3,8})");
    /**
     * Any line that starts with a capital letter is treated as a section header, e.g. "Network
     * interfaces" or "IP routes".
     */
    public static final Pattern HEADER_PATTERN = Pattern.compile("^[A-Z].*$", Pattern.MULTILINE);
    /**
     * Exactly three spaces and then a word character, which fits the interface-name lines from
     * work. The "      mtu=" lines and the four-space detail lines have a space as their fourth
     * character, so they stay plain.
     */
    public static final Pattern INDENTED_PATTERN = Pattern.compile("^   [\\w].*$", Pattern.MULTILINE);

    /**
     * Read once at construction and used by work for the external IP lookup.
     */
    public final String lookupUrl;
    /**
     * Both flags start false and are only ever set to true, in onProgressUpdate, so once set they
     * hold for every later line of this task.
     */
    public boolean sawNetstat;
    public boolean sawTraffic;

    public NetworkInfoTask(SharedPreferences prefs, TextView outputView, ScrollView scrollView,
                           PingApplication context, String tag) {
        this.prefs = prefs;
        this.outputView = outputView;
        this.scrollView = scrollView;
        this.context = context;
        this.tag = tag;
        title = "Network";
        sawNetstat = false;
        sawTraffic = false;
        lookupUrl = context.nvp.getString2(R.string.host_lookup_url);
    }

    /**
     * Integer division maps to the channel number, e.g. 2437 MHz gives (2437-2412)/5+1 = 6 and
     * 5180 MHz gives 36. 2484 MHz is channel 14, off that 5 MHz step. Anything outside the two
     * bands returns -1.
     */
    public static int channelForFrequency(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency <= 2484) {
            return (frequency - 2412) / 5 + 1;
        }
        if (frequency >= 5170 && frequency <= 5825) {
            return (frequency - 5170) / 5 + 34;
        }
        return -1;
    }

    /**
     * Runs "ip addr" and returns the first MAC-shaped token found on the line right after a line
     * that mentions wlan0. readNextLine is reassigned on every line, so only that one following
     * line is searched. If nothing matches or the command fails, the all-zero default is returned,
     * which work then treats as no address.
     */
    public static String getWlanMacAddress() {
        final String defaultMac = "00:00:00:00:00:00";

        String macAddress = defaultMac;
        try {
            Process process = Runtime.getRuntime().exec("ip addr");
            InputStream instr = process.getInputStream();
            String result;
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(instr));
            boolean readNextLine = false;
            while ((result = bufferReader.readLine()) != null) {
                if (readNextLine) {
                    Matcher matcher =
                            Pattern.compile("[0-9a-f]{2}(:[0-9a-f]{2}){5}").matcher(result);
                    if (matcher.find()) {
                        macAddress = matcher.group();
                        break;
                    }
                }
                readNextLine = result.contains("wlan0");
            }
            process.destroy();
        } catch (Exception ex) {
            Log.e("Ping & Net", "ip addr: " + ex.getMessage());
        }

        return macAddress;
    }

    public static String ipToString(int i) {
        return (i & 0XFF) + "." +
                ((i >>>= 8) & 0XFF) + "." +
                ((i >>>= 8) & 0XFF) + "." +
                (i >>> 8 & 0XFF);
    }

    /**
     * Styles one line of report text. Every replacement swaps a range for a span of the same
     * characters and length, so offsets found by matching the plain text still line up in
     * spanText. netstatIdx and trafficIdx only see this text, while the flags carry state from
     * earlier lines.
     */
    public static SpannableStringBuilder styleText(String text, boolean sawNetstat,
                                                   boolean sawTraffic, Context context) {
        int netstatIdx = text.indexOf("Netstat");
        int trafficIdx = text.indexOf("Traffic");

        SpannableStringBuilder spanText = new SpannableStringBuilder(text);
        try {
            // Both loops go on matching after each in-place replacement, which works because the
            // characters do not change.
            Matcher matcher = HEADER_PATTERN.matcher(spanText);
            while (matcher.find()) {
                SpannableString span = new SpannableString(matcher.group(0));
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.replace(matcher.start(), matcher.end(), span);
            }

            matcher = INDENTED_PATTERN.matcher(spanText);
            while (matcher.find()) {
                SpannableString span = new SpannableString(matcher.group(0));
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.replace(matcher.start(), matcher.end(), span);
            }

            // only linkify IPv4 addresses before Traffic...
            if (!sawTraffic) {
                matcher = Globals.IPV4_PATTERN.matcher(text);
                while (matcher.find()) {
                    // Even on the line that carries the Traffic header, only addresses that start
                    // before the word are linked.
                    if (trafficIdx < 0 || matcher.start() < trafficIdx) {
                        CharSequence ipAddr = spanText.subSequence(matcher.start(), matcher.end());
                        if (ipAddr.length() > 7) {
                            SpannableString span = new SpannableString(ipAddr);
                            span.setSpan(new IPClickableSpan(ipAddr, context), 0,
                                    span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanText.replace(matcher.start(), matcher.end(), span);
                        }
                    }
                }
            }

            // handle IPv6 addresses
            matcher = IPV6_PATTERN.matcher(text);
            while (matcher.find()) {
                CharSequence ipAddr = spanText.subSequence(matcher.start(1), matcher.end(1));
                // A six-pair colon group is a MAC address, e.g. from "MAC address:" or ip neigh
                // lines. It gets no link.
                if (Pattern.matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}", ipAddr)) {
                    // skip MAC address
                    continue;
                } else if (spanText.charAt(matcher.end()) == '%') {
                    ipAddr = spanText.subSequence(matcher.start(), matcher.end());
                }
                CharSequence trunAddr;
                // Inside netstat output the final colon group is a port. After the Netstat header,
                // either in this line or in an earlier one, the text after the last colon is
                // dropped from the link. For example, "fe80::a1b2:8080" is linked as "fe80::a1b2".
                if (sawNetstat || (netstatIdx > -1 && netstatIdx < matcher.start(1))) {
                    int port = ipAddr.toString().lastIndexOf(":");
                    if (port > 0) {
                        trunAddr = ipAddr.toString().substring(0, port);
                    } else {
                        trunAddr = ipAddr.toString();
                    }
                } else {
                    trunAddr = ipAddr.toString();
                }
                SpannableString span = new SpannableString(trunAddr);
                span.setSpan(new IPClickableSpan(trunAddr, context), 0, span.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the first trunAddr.length() characters are replaced, so a trimmed port
                // stays in the text, unlinked, right after the link.
                spanText.replace(matcher.start(), matcher.start() + trunAddr.length(), span);
            }
        } catch (Exception ex) {
            Log.e("Ping & Net", "NetworkInfoTask.style: " + ex.getMessage());
        }

        return spanText;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    @Override
    public final void work(String... params) {
        // params[0] becomes the summary. The whole report sits in one try, so an exception at any
        // step skips every later section and its message is published as the last line.
        super.work(params);
        final PingApplication context = (PingApplication) this.context;
        summary = params[0];

        ConnectivityManager connManager = (ConnectivityManager)
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            publishProgress("Network interfaces");
            Enumeration<NetworkInterface> enumNetIf = NetworkInterface.getNetworkInterfaces();
            while (enumNetIf.hasMoreElements()) {
                NetworkInterface ni = enumNetIf.nextElement();
                // Interfaces that are down are skipped entirely.
                if (ni.isUp()) {
                    // Log all interfaces that are up
                    publishProgress("   " + ni.getDisplayName());
                    publishProgress("      mtu=" + ni.getMTU() +
                            (ni.isVirtual() ? ", virtual" : "") +
                            (ni.supportsMulticast() ? ", multicast" : ""));

                    Enumeration<InetAddress> enumInetAddr = ni.getInetAddresses();
                    while (enumInetAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumInetAddr.nextElement();
                        String ip = inetAddress.getHostAddress();
                        if (ip.contains("%")) {
                            // drop scope-id
                            ip = ip.substring(0, ip.indexOf("%"));
                        }
                        publishProgress("      " + ip);
                    }
                }
            }

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Client", Build.VERSION.SDK);
            String fromServer = Globals.fetch(lookupUrl, 2, 2, headers);
            // A missing reply, or one containing '<' such as an HTML page, counts as a failed
            // lookup and is reported through the event bus, not into the output.
            if (fromServer != null && !fromServer.contains("<")) {
                publishProgress("\nExternal IP: " + fromServer.trim());
            } else {
                eventBus.post(new MessageEvent(context.getMain(),
                        "External IP lookup failed - do you have an active internet connection?"));
            }

            WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                String macAddress = getWlanMacAddress();
                // Both the all-zero fallback from getWlanMacAddress and 02:00:00:00:00:00 are
                // treated as having no usable address, and the MAC section is skipped.
                if (macAddress != null && !macAddress.equals("02:00:00:00:00:00") &&
                        !macAddress.equals("00:00:00:00:00:00")) {
                    publishProgress("\nMAC address: " + macAddress);
                    String macManufacturer = prefs.getString("macManufacturer", "");
                    // The vendor text is cached in preferences and is only looked up while the
                    // cached value is empty. If the lookup returns nothing, an empty string is
                    // stored, so the lookup runs again next time. Up to three result entries are
                    // joined, the first on its own indented line.
                    if (macManufacturer.length() == 0) {
                        ArrayList<String> result = context.lookupMacVendor(macAddress);
                        if (result.size() > 0) {
                            macManufacturer += "    " + result.get(0) + "\n";
                        }
                        if (result.size() > 1) {
                            macManufacturer += "    " + result.get(1);
                        }
                        if (result.size() > 2) {
                            macManufacturer += ", " + result.get(2);
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("macManufacturer", macManufacturer);
                        editor.apply();
                    }
                    publishProgress(macManufacturer);
                }
            }

            NetworkInfo active = connManager.getActiveNetworkInfo();
            if (active == null) {
                publishProgress("\nNo active network connection");
            } else {
                publishProgress("\nCurrent connection type: " + active.getTypeName());
                // Mobile connections list DNS, addresses and routes from the active network's
                // LinkProperties. Wi-Fi adds SSID, channel and DHCP data. Any other type gets only
                // a notice.
                if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                    publishProgress("    Type: " + active.getSubtypeName());
                    LinkProperties linkProperties =
                            connManager.getLinkProperties(connManager.getActiveNetwork());

                    for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                        publishProgress("    DNS: " + inetAddress.getHostAddress());
                    }
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        publishProgress("    IP: " + linkAddress.getAddress().getHostAddress());
                    }
                    for (RouteInfo route : linkProperties.getRoutes()) {
                        publishProgress("    Route: " + route.toString());
                    }
                } else if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    String bssid = wifiInfo.getBSSID();
                    // From Android R on, without location permission the SSID and BSSID are
                    // replaced by a placeholder, which has no quotes, so the stripping below
                    // leaves it alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            !PingApplication.hasLocationPermission()) {
                        ssid = "<<<needs location permission>>>";
                        bssid = "<<<needs location permission>>>";
                    }
                    // The SSID is reported with surrounding double quotes when it is a UTF-8 name,
                    // and these remove the first and last characters.
                    if (ssid.startsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    if (bssid.startsWith("\"")) {
                        bssid = bssid.substring(1, bssid.length() - 1);
                    }
                    publishProgress("    WLAN SSID: " + ssid);
                    publishProgress("    WLAN BSSID: " + bssid);
                    int frequency = wifiInfo.getFrequency();
                    if (frequency > 0) {
                        publishProgress("    Channel: " + channelForFrequency(frequency));
                        publishProgress("    Frequency: " + frequency + " MHz");
                    }

                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // The set holds the DHCP DNS addresses in dotted form. LinkProperties DNS
                    // servers that are not already in it are listed with "(?)", so the same server
                    // is not printed twice.
                    Set<String> dnsSet = new HashSet<>();
                    publishProgress("    DNS #1: " + ipToString(dhcpInfo.dns1));
                    dnsSet.add(ipToString(dhcpInfo.dns1));
                    // A value of zero means there is no second DNS server. The address is packed
                    // with its last octet in the top byte, so it may be negative.
                    if (dhcpInfo.dns2 != 0) {
                        publishProgress("    DNS #2: " + ipToString(dhcpInfo.dns2));
                        dnsSet.add(ipToString(dhcpInfo.dns2));
                    }

                    LinkProperties linkProperties =
                            connManager.getLinkProperties(connManager.getActiveNetwork());
                    for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                        String dns = inetAddress.getHostAddress();
                        if (!dnsSet.contains(dns)) {
                            publishProgress("    DNS (?): " + dns);
                        }
                    }
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        publishProgress("    IP: " + linkAddress.getAddress().getHostAddress());
                    }
                    for (RouteInfo route : linkProperties.getRoutes()) {
                        publishProgress("    Route: " + route.toString());
                    }

                    publishProgress("    Gateway: " + ipToString(dhcpInfo.gateway));
                    publishProgress("    Mask: " + ipToString(dhcpInfo.netmask));
                    publishProgress("    IP: " + ipToString(dhcpInfo.ipAddress));
                    publishProgress("    Lease: " + dhcpInfo.leaseDuration + " s");
                    publishProgress("    DHCP: " + ipToString(dhcpInfo.serverAddress));
                } else {
                    publishProgress("    I don't know how to handle this connection type.");
                }

                try {
                    Process process = Runtime.getRuntime().exec("ip route show");
                    InputStream instr = process.getInputStream();
                    String result;
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(instr));
                    boolean firstLine = true;
                    while ((result = bufferReader.readLine()) != null) {
                        // The "IP routes" header is only written if the command gives at least one
                        // line.
                        if (firstLine) {
                            publishProgress("\nIP routes");
                            firstLine = false;
                        }
                        // Lines with a "scope" part are split into the route and an indented scope
                        // line, while default routes are kept on one line.
                        if (result.startsWith("default")) {
                            publishProgress(result);
                        } else {
                            int pos = result.indexOf("scope");
                            if (pos < 0) {
                                publishProgress(result);
                            } else {
                                publishProgress(result.substring(0, pos).trim());
                                publishProgress("        " + result.substring(pos));
                            }
                        }
                    }
                    process.destroy();
                } catch (Exception ex) {
                    Log.e("Ping & Net", "ip route show: " + ex.getMessage());
                }

                try {
                    Process process = Runtime.getRuntime().exec("ip neigh show");
                    InputStream instr = process.getInputStream();
                    String result;
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(instr));
                    boolean firstLine = true;
                    while ((result = bufferReader.readLine()) != null) {
                        if (firstLine) {
                            publishProgress("\nIP neighbors");
                            firstLine = false;
                        }
                        int pos = result.indexOf("lladdr");
                        // Only neighbor entries with a hardware address are shown, split before
                        // "lladdr". Other entries, and the header when none qualify, are left out.
                        if (pos >= 0) {
                            publishProgress(result.substring(0, pos).trim());
                            publishProgress("        " + result.substring(pos));
                        }
                    }
                    process.destroy();
                } catch (Exception ex) {
                    Log.e("Ping & Net", "ip neigh show: " + ex.getMessage());
                }

                // Netstat runs only below Android Q. The "Netstat" header published here is what
                // sets sawNetstat, which enables port trimming in styleText for every later line.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    publishProgress("\nNetstat");
                    publishProgress("proto    recv   send    state");
                    publishProgress("        local address");
                    publishProgress("        foreign address");
                    Process process = null;
                    try {
                        process = Runtime.getRuntime().exec("netstat -tuW");
                        InputStream instr = process.getInputStream();
                        String result;
                        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(instr));
                        while ((result = bufferReader.readLine()) != null) {
                            // Only rows that start with t or u, the tcp and udp rows, are parsed.
                            // Column headers and other lines are ignored.
                            if ('t' == result.charAt(0) || 'u' == result.charAt(0)) {
                                // Fields 0 to 5 are proto, recv, send, local, foreign and state,
                                // matching the header lines above. A UDP row may have no state
                                // field; it is then shown without one.
                                String[] tokens = result.split(" +");
                                publishProgress(tokens[0] + "        " + tokens[1] + "        " +
                                        tokens[2] + "        " + (tokens.length > 5 ? tokens[5] : ""));
                                publishProgress("        " + tokens[3]);
                                publishProgress("        " + tokens[4]);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("Ping & Net", "netstat: " + ex.getMessage());
                    } finally {
                        if (process != null) process.destroy();
                    }
                }
            }

            NumberFormat numberFormat = NumberFormat.getIntegerInstance();

            // This header sets sawTraffic, after which IPv4 linking stops for the rest of the
            // report.
            publishProgress("\nTraffic since device boot");
            long txBytes = TrafficStats.getMobileTxBytes();
            // Mobile counters are shown only when they are supported and not zero. Total counters
            // below are shown whenever they are supported, even at zero.
            if (txBytes != TrafficStats.UNSUPPORTED && txBytes != 0) {
                publishProgress("    Mobile Bytes sent: " + numberFormat.format(txBytes));
            }
            long rxBytes = TrafficStats.getMobileRxBytes();
            if (rxBytes != TrafficStats.UNSUPPORTED && rxBytes != 0) {
                publishProgress("    Mobile Bytes rcvd: " + numberFormat.format(rxBytes));
            }
            txBytes = TrafficStats.getTotalTxBytes();
            if (txBytes != TrafficStats.UNSUPPORTED) {
                publishProgress("    Total Bytes sent: " + numberFormat.format(txBytes));
            }
            rxBytes = TrafficStats.getTotalRxBytes();
            if (rxBytes != TrafficStats.UNSUPPORTED) {
                publishProgress("    Total Bytes rcvd: " + numberFormat.format(rxBytes));
            }

            // The blank line separates byte counts from packet counts.
            publishProgress("");
            long txPackets = TrafficStats.getMobileTxPackets();
            if (txPackets != TrafficStats.UNSUPPORTED && txPackets != 0) {
                publishProgress("    Mobile Packets sent: " + numberFormat.format(txPackets));
            }
            long rxPackets = TrafficStats.getMobileRxPackets();
            if (rxPackets != TrafficStats.UNSUPPORTED && rxPackets != 0) {
                publishProgress("    Mobile Packets rcvd: " + numberFormat.format(rxPackets));
            }
            txPackets = TrafficStats.getTotalTxPackets();
            if (txPackets != TrafficStats.UNSUPPORTED) {
                publishProgress("    Total Packets sent: " + numberFormat.format(txPackets));
            }
            rxPackets = TrafficStats.getTotalRxPackets();
            if (rxPackets != TrafficStats.UNSUPPORTED) {
                publishProgress("    Total Packets rcvd: " + numberFormat.format(rxPackets));
            }

            // A tracking event is only posted when the whole report ran without an exception.
            eventBus.post(new TrackingEvent("network_info"));
        } catch (Exception ex) {
            Log.e("Ping & Net", "Network info problem: " + ex.getMessage());
            publishProgress(ex.getMessage());
        }
    }

    @Override
    public final void onProgressUpdate(String... values) {
        // Lines that arrive after cancellation are dropped.
        if (isCancelled()) {
            return;
        }
        try {
            // The flags are set before styling, so a line holding the Netstat or Traffic word is
            // already styled under the new state.
            if (values[0].contains("Netstat")) {
                sawNetstat = true;
            }
            if (values[0].contains("Traffic")) {
                sawTraffic = true;
            }
            // In low-memory mode plain text is appended and styleText is skipped, although the
            // flags are still updated.
            if (lowMemory) {
                outputView.append(values[0] + "\n");
            } else {
                outputView.append(styleText(values[0] + "\n", sawNetstat, sawTraffic, context));
            }
        } catch (Exception ex) {
            Log.e("Ping & Net", "NetworkInfoTask.onProgressUpdate: " + ex.getMessage());
        }
    }

}
