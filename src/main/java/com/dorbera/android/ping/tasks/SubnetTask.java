/*
 * Scans a range of IPv4 addresses next to a given address, running one pooled job per address, and
 * writes the hosts that answer into a TextView. onPreExecute starts UPnP discovery and a second
 * worker on their own threads; work() reads the range from preferences, queues the jobs, waits for
 * the pool and then stops every collected DNS-SD handle. Each reachable host goes through
 * updateMachineInfo, which merges mDNS name, service types, MAC address and vendor into a
 * MachineInfo in machines and then posts a zero-length message. onProgressUpdate answers that
 * message by cutting the output back to the header and redrawing every machine sorted by last
 * octet. The concurrent maps are shared by pool threads, DNS-SD callbacks and the UI thread.
 */
package com.dorbera.android.ping.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDService;
import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.MACClickableSpan;
import com.dorbera.android.ping.MachineInfo;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.Ping;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.TaskRunner;
import com.dorbera.android.ping.UPnPDevice;
import com.dorbera.android.ping.UPnPDiscovery;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.context.BaseContext;
import jcifs.context.SingletonContext;
import jcifs.netbios.Name;
import jcifs.netbios.NameServiceClientImpl;
import jcifs.netbios.NbtAddress;

public class SubnetTask extends MyAsyncTask {
    /**
     * MULTILINE makes ^ match after every line break, so styleText can bold each line that starts
     * with a capital letter, not only the first.
     */
    public static final Pattern capitalWordPattern = Pattern.compile("^[A-Z].*$",Pattern.MULTILINE);
    /**
     * Matches six hex pairs joined by '-' or ':', e.g. "a4-5e-60-01-02-03"; styleText makes each
     * match clickable.
     */
    public static final Pattern macPattern = Pattern.compile("((([0-9a-fA-F]){2}[-:]){5}([0-9a-fA-F]){2})");

    public final ConcurrentHashMap<String, String> namesByAddress = new ConcurrentHashMap<>();  // discovered mDNS-names (as given by other hosts)
    public final ConcurrentHashMap<String, Set<String>> addressesByName = new ConcurrentHashMap<>();  // IP-addresses by discovered mDNS-name
    public final ConcurrentHashMap<String, Set<String>> serviceTypes = new ConcurrentHashMap<>();// service type names by discovered mDNS-name
    public final ConcurrentHashMap<String, MachineInfo> machines = new ConcurrentHashMap<>();  // IP-addresses and host-names for ones do reply

    public final ConcurrentHashMap<String, UPnPDevice> upnpDevices = new ConcurrentHashMap<>();  // IP-addresses and info from UPnP discovery

    public final HashSet<String> localAddresses;        // all my local IP-addresses

    public final Set<DNSSDService> dnssdServices;  // running DNS-SD services, added to from the callbacks
    public final DNSSDBindable dnssd;
    /**
     * subnetStart and subnetEnd are the last-octet bounds read from preferences at the start of
     * work().
     */
    public int subnetStart;
    public int subnetEnd;
    public boolean showPingTimes;
    public final ExecutorService executor;
    public int previousTextLength = -1;                // revert to this on scan-updates

    public long addressCount;                                                  // number of addresses for the current run
    public final AtomicInteger completedCount = new AtomicInteger(0);          // number of completed addresses for the current run
    public final ReentrantLock progressLock = new ReentrantLock();                     // lock to serialze the notifications
    /**
     * Starts at 0, so the first percentage that falls in the reporting window is posted at once.
     */
    public long lastProgressTime; // timestamp of the last notification

    public SubnetTask(
            SharedPreferences in_prefs,
            TextView in_output,
            ScrollView in_scroll,
            PingApplication in_context,
            String in_tag
    ) {
        super();
        prefs = in_prefs;
        outputView = in_output;
        scrollView = in_scroll;
        context = in_context;
        tag = in_tag;
        title = "Subnet";
        int poolSize;
        // Debuggable builds probe 5 addresses at a time and others 10.
        if (in_context.debuggable) {
            poolSize = 5;
        } else {
            poolSize = 10;
        }
        executor = Executors.newFixedThreadPool(poolSize);

        localAddresses = new HashSet<>();
        try {
            // The interface enumeration is null-checked before use, and any failure leaves
            // localAddresses partly filled and only logs.
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces != null && interfaces.hasMoreElements();) {
                NetworkInterface iface = interfaces.nextElement();

                for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress addr = addresses.nextElement();
                    localAddresses.add(addr.getHostAddress());
                }
            }
        } catch (Exception e) {
            Log.e("Ping & Net","Can't retrieve network interfaces: "+e.getMessage());
        }

        dnssd = new DNSSDBindable(in_context);
        // A concurrent key set, because DNS-SD callbacks add handles from their own threads while
        // work() iterates over it at the end.
        dnssdServices = ConcurrentHashMap.newKeySet();
    }

    @Override
    public final void work(String... messages) {
        super.work(messages);

        // messages[0] is any address inside the subnet; only its part up to the last dot is used.
        summary = messages[0];
        long subnetBase;
        subnetStart = prefs.getInt("subnetStart", 1);
        subnetEnd = prefs.getInt("subnetEnd", 254);
        showPingTimes = prefs.getBoolean("subnetShowPingTimes", false);
        try {
            String network = messages[0];
            subnetBase = ipToLong(network.substring(0, network.lastIndexOf(".") + 1) + subnetStart);
            long subnetTop = ipToLong(network.substring(0, network.lastIndexOf(".") + 1) + subnetEnd);

            addressCount = subnetTop - subnetBase + 1L;
            publishProgress("Subnet scan from " + longToIp(subnetBase) + " to " + longToIp(subnetTop) + "\n");
            // Looked up once so each job can tell whether it is probing this device's own address.
            String localAddress = getLocalHostAddress();

            while(subnetBase <= subnetTop) {
                // execute is skipped once the pool is shut down, so a pool closed early just lets
                // the loop run out.
                if (!executor.isShutdown()) {
                    executor.execute(new DivideAndConquer(longToIp(subnetBase), localAddress));
                }
                subnetBase += 1;
            }
            // shutdown accepts no new jobs but lets queued ones finish; the scan waits up to an
            // hour, then cancels and gives running jobs 10 more seconds.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3600, TimeUnit.SECONDS)) {
                    executor.shutdownNow(); // Cancel currently executing tasks
                    // Wait a while for tasks to respond to being cancelled
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS))
                        Log.e("Ping & Net", "Pool did not terminate");
                }
            } catch (InterruptedException ie) {
                // (Re-)Cancel if current thread also interrupted
                executor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }

            // Runs only after the pool has finished, so mDNS answers keep arriving during the
            // whole scan and browsing stops when it ends.
            for (DNSSDService dnssService : dnssdServices) {
                dnssService.stop();
            }
            try {
                dnssd.onServiceStopped();
            } catch (RuntimeException ignored) {
                // no listener given
            }
            eventBus.post(new TrackingEvent("subnet_scan"));
        } catch (Exception e) {
            Log.e("Ping & Net","Subnet scan problem: "+e.getMessage());
            publishProgress(e.getMessage());
        }
    }

    @Override
    public final void onProgressUpdate(String... messages) {
        if (isCancelled()) {
            return;
        }
        try {
            // A non-empty message is appended with styling, and the length after it marks where
            // later redraws cut the text back to.
            if (messages[0].length() > 0) {
                outputView.append(styleText(this.context, messages[0] + "\n"));
                previousTextLength = outputView.getText().length();
            } else {
                // A zero-length message rebuilds the list: the text is truncated to the last
                // appended header, and every known machine is rendered again.
                outputView.setText(outputView.getText().subSequence(0, previousTextLength));
                Set<String> keys = machines.keySet();
                ArrayList<String> keyList = new ArrayList<>(keys);
                // sort by the last part of the address
                Collections.sort(keyList, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        String s1Num = s1.substring(s1.lastIndexOf(".")+1);
                        String s2Num = s2.substring(s1.lastIndexOf(".")+1);
                        return Integer.valueOf(s1Num).compareTo(Integer.valueOf(s2Num));
                    }
                });
                for (String key : keyList) {
                        MachineInfo info = machines.get(key);
                        UPnPDevice upnpDevice = upnpDevices.get(key);
                        String text = info.name;
                        // The IP is appended only when it differs from the name, which for scanned
                        // hosts is already the address.
                        if (info.ipAddress != null && !text.equals(info.ipAddress)) {
                            text += " - " + info.ipAddress;
                        }
                        outputView.append(styleText(context, text + "\n"));
                        if (info.ipv6Address != null) {
                            outputView.append("      " + info.ipv6Address + "\n");
                        }
                        if (info.hostName != null) {
                            outputView.append("      " + info.hostName + "\n");
                        }
                        if (info.description != null) {
                            outputView.append("      " + info.description + "\n");
                        }
                        // The MAC line is left out while the MAC still equals the zero string that
                        // MachineInfo is compared against elsewhere.
                        if (!"00:00:00:00:00:00".equals(info.macAddress)) {
                            outputView.append(styleText(context, "      " + info.macAddress + "\n"));
                        }
                        if (info.comment != null) {
                            outputView.append("      Ping (ms): " + info.comment + "\n");
                        }
                        if (upnpDevice != null) {
                            outputView.append("      UPnP: " + upnpDevice + "\n");
                        }

                        // Lists the other addresses collected for this host's mDNS name, such as
                        // AAAA answers recorded by ServiceTypeBrowseListener.
                        String name = namesByAddress.get(key);
                        // other addresses known under the same mDNS-name
                        if (name!=null) {
                            Set<String> addresses = addressesByName.get(name);
                            for (String address : addresses) {
                                if (!address.equals(key)) {
                                    outputView.append("      " + address+ "\n");
                                }
                            }
                        }
                }
            }
            if (scrollView != null) {
                // Scrolling is posted 100 ms later so it runs after the appended text has been
                // laid out.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 100L);

            }
        } catch (Exception e) {
            Log.e("Ping & Net","SubnetTask.onProgressUpdate: "+e.getMessage());
            e.printStackTrace();
        }
    }

    // runs the UPnP discovery and gives it some time to collect the devices
    public static void discoverUpnpDevices(SubnetTask task) {
        // Discovery results arrive through the listener and are keyed by the device's host
        // address, the same key as machines.
        Main main = ((PingApplication) task.context).main;
        UPnPDiscovery.OnDiscoveryListener listener = new UPnPDiscovery.OnDiscoveryListener() {
            @Override
            public void onDiscoveryStarted() {
            }

            @Override
            public void onDiscoveryFinished() {
            }

            @Override
            public void onDeviceFound(UPnPDevice device) {
                task.upnpDevices.put(device.hostAddress, device);
            }

            @Override
            public void onDiscoveryError(IOException e) {
                Log.e("Ping & Net", "UPnP error: " + e.getLocalizedMessage());
            }
        };
        new UPnPDiscovery(main, listener).execute(new Activity[0]);
        try {
            // Blocks the calling thread for 10 seconds whatever happens; devices found later still
            // land in upnpDevices because the listener stays attached.
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    public static void updateMachineInfo(SubnetTask task, MachineInfo info) {
        // Keyed by info.name, which holds the probed IP, so a host found by both the scan and mDNS
        // keeps one entry.
        task.machines.put(info.name, info);
        if (info.ipAddress == null) {
            // When ipAddress is null, a TaskRunner is run on a separate thread and joined, so this
            // call waits for it to finish; an interrupt ends the wait early and is ignored.
            Thread neighThread = new Thread(new TaskRunner(2, info));
            neighThread.start();
            try {
                neighThread.join();
            } catch (InterruptedException e) {
                // ignored
            }
        }
        // mDNS-name with the sorted list of its service types
        String deviceName;
        // Builds the mDNS name with its sorted service types, e.g. name "printer" with types {ipp,
        // http} gives "printer (http, ipp)"; a name without types stays bare.
        if (task.namesByAddress.get(info.name)!=null) {
            deviceName = task.namesByAddress.get(info.name);
            info.ipv6Address = deviceName;
            Set<String> names = task.serviceTypes.get(deviceName);
            if (names!=null && !names.isEmpty()) {
                ArrayList<String> sortedNames = new ArrayList<>(names);
                Collections.sort(sortedNames);
                boolean first = true;
                info.ipv6Address += " (";
                for (String serviceName : sortedNames) {
                    if (!first) {
                        info.ipv6Address += ", ";
                    }
                    info.ipv6Address += serviceName;
                    first = false;
                }
                info.ipv6Address += ")";
            }
        }
        if ("00:00:00:00:00:00".equals(info.macAddress)) {
            String ip = info.name;
            String mac = "00:00:00:00:00:00";

            if (ip == null) {
                Log.e("Ping & Net", "getHardwareAddress: ip is null");
                mac = null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Process process = Runtime.getRuntime().exec("ip neigh show");
                    InputStream stream = process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith(ip + " ")) {
                            int pos = line.indexOf("lladdr");
                            if (pos >= 0) {
                                line = line.substring(pos + "lladdr".length() + 1);
                                line = line.substring(0, line.indexOf(" "));
                                mac = line;
                                break;
                            }
                        }
                    }
                    // The process is destroyed after the first match or the end of output; an
                    // exception skips this call and is only logged.
                    process.destroy();
                } catch (Exception e) {
                    Log.e("Ping & Net", "ip neigh show: " + e.getMessage());
                }
            } else {
                try {
                    String arpPath = "/proc/net/arp";
                    try (BufferedReader reader = new BufferedReader(new FileReader(arpPath), 8192)) {
                        // Older versions read /proc/net/arp, where a line must match the escaped
                        // IP, the literal 0x1 and 0x2 columns, a MAC, a '*' mask and a device
                        // name.
                        Pattern pattern = Pattern.compile(String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", ip.replace(".", "\\.")));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.matches()) {
                                mac = matcher.group(1);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("Ping & Net", "getHardwareAddress: can't open/read file ARP: " + e.getMessage());
                }
            }
            // With no matching line the zero string stays in place; a null IP stores null.
            info.macAddress = mac;
        }
        // A known UPnP device clears the description because its own line is shown instead;
        // otherwise only the first vendor match for the MAC is kept.
        if (!"00:00:00:00:00:00".equals(info.macAddress)) {
            UPnPDevice upnpDevice = task.upnpDevices.get(info.name);
            if (upnpDevice!=null) {
                info.description=null;
            } else {
                ArrayList<String> descriptions = PingApplication.instance.lookupMacVendor(info.macAddress);
                if (!descriptions.isEmpty()) {
                    // TODO: iterate and join with "\n" / br
                    info.description = descriptions.get(0);
                }
            }
        }

        // Each update triggers a full redraw of the list through the zero-length message.
        task.publishProgress("");
    }

    public static void publishUpdate(SubnetTask task, String[] currentMessages) {
        // Gives the DNS-SD callbacks a way to post progress for a task instance they hold.
        task.publishProgress(currentMessages);
    }

    public static String longToIp(long ip) {
        String res = "";
        for (int i = 3; i > -1; i--) {
            res = new StringBuilder(res).append((ip >> (i * 8)) & 255).append(".").toString();
        }
        return res.substring(0, res.length() - 1);
    }

    /**
     * Returns the first IPv4 address, matched by Globals.IPV4_PATTERN, on an interface whose
     * display name does not start with "lo" or "tun"; scoped addresses containing '%' are skipped,
     * and null means none was found or an IOException occurred.
     */
    public static String getLocalHostAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface iface = en.nextElement();
                Enumeration<InetAddress> ee = iface.getInetAddresses();

                while (ee.hasMoreElements()) {
                    InetAddress ia = ee.nextElement();
                    String name = iface.getDisplayName();
                    String addr = ia.getHostAddress();
                    if (!name.startsWith("lo") &&
                            !name.startsWith("tun") &&
                            !addr.contains("%")) {
                        if (Globals.IPV4_PATTERN.matcher(addr).matches()) {
                            return addr;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    public static long ipToLong(String ipAddress) {
        String[] ipAddressInArray = ipAddress.split("\\.");

        int result = Integer.parseInt(ipAddressInArray[0]) * 16777216;
        result = Integer.parseInt(ipAddressInArray[1]) * 65536 + result;
        result = Integer.parseInt(ipAddressInArray[2]) * 256 + result;
        return Integer.parseInt(ipAddressInArray[3]) + result;
    }

    public static SpannableStringBuilder styleText(Context context, String text) {
        SpannableStringBuilder outputSS = new SpannableStringBuilder(text);
        // style (bold/clickable) lines starting uppercase, IP- and MAC-addresses
        try {
            // lines starting with a capital letter
            Matcher m = capitalWordPattern.matcher(outputSS);
            // Each replacement has the same text and length, so match offsets stay valid while
            // outputSS is being edited.
            while(m.find()){
                SpannableString spanText = new SpannableString(m.group(0));
                spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                outputSS.replace(m.start(),m.end(), spanText);
            }
            // IPv4-addresses
            m = Globals.IPV4_PATTERN.matcher(text);
            while(m.find()){
                CharSequence addr = outputSS.subSequence(m.start(),m.end());
                SpannableString spanText = new SpannableString(addr);
                spanText.setSpan(new IPClickableSpan(addr, context), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                outputSS.replace(m.start(),m.end(), spanText);
            }
            // IPv6-addresses
            m = Globals.IPV6_PATTERN.matcher(text);
            while(m.find()){
                CharSequence addr = outputSS.subSequence(m.start(),m.end());
                SpannableString spanText = new SpannableString(addr);
                spanText.setSpan(new IPClickableSpan(addr, context), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                outputSS.replace(m.start(),m.end(), spanText);
            }
            // MAC-addresses
            m = macPattern.matcher(text);
            while(m.find()){
                CharSequence addr = outputSS.subSequence(m.start(),m.end());
                SpannableString spanText = new SpannableString(addr);
                spanText.setSpan(new MACClickableSpan(addr, context), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                outputSS.replace(m.start(),m.end(), spanText);
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "SubnetTask.style: "+e.getMessage());
        }
        return outputSS;
    }

    // UPnP discovery and mDNS browsing run alongside the scan
    @Override
    public final void onPreExecute() {
        // Both threads are started without being joined, so discovery runs alongside work() on the
        // pool.
        Thread upnpThread = new Thread(new TaskRunner(1, this));
        upnpThread.start();
        Thread mDnsThread = new Thread(new SubnetWorker(this, this));
        mDnsThread.start();
    }

    /**
     * Probes one address on a pool thread and passes reachable hosts to updateMachineInfo.
     */
    public class DivideAndConquer implements Runnable {
        public final String address;
        public final String localAddress;

        public DivideAndConquer (String address, String localAddress) {
            this.address = address;
            this.localAddress = localAddress;
        }

        @SuppressLint("WifiManagerPotentialLeak")
        @Override
        public void run() {
            // Tags this thread's network traffic with a random value before any socket is opened.
            TrafficStats.setThreadStatsTag(new Random().nextInt(Integer.MAX_VALUE));
            if (isCancelled()) {
                return;
            }
            // tryLock never waits, so only a thread that finds the lock free counts itself and may
            // post; e.g. 26 of 254 done gives 10 %, posted if over 5 seconds have passed since the
            // last post and the value is still at most 95.
            if (progressLock.tryLock()) {
                try {
                    long done = completedCount.incrementAndGet();
                    int percent = (int) ((100d * done) / addressCount);
                    long timestamp = System.currentTimeMillis();
                    if (percent>=10 && percent <= 95 && (timestamp - lastProgressTime > 5000)) {
                        eventBus.post(new MessageEvent(((PingApplication) context).main,percent + " % done"));
                        lastProgressTime = timestamp;
                    }
                } finally {
                    progressLock.unlock();
                }
            }

            MachineInfo info = new MachineInfo();
            info.name = address;
            // This device's own address skips probing and takes the WLAN MAC and the device model
            // instead.
            if (localAddress != null && localAddress.equals(info.name)) {
                info.macAddress = NetworkInfoTask.getWlanMacAddress();
                info.ipv6Address = Build.MODEL;
                updateMachineInfo(SubnetTask.this, info);
            } else {
                // With ping times enabled, three pings are sent and their times are joined with
                // three spaces into the comment line.
                if (showPingTimes) {
                    Ping ping = new Ping(context);
                    ArrayList<String> results = ping.pingHost(address, 3, false).times;
                    if (!results.isEmpty()) {
                        String pingDuration = "";
                        for (String time : results) {
                            pingDuration += time + "   ";
                        }
                        info.comment = pingDuration;
                    }
                }
                try {
                    InetAddress inet = InetAddress.getByName(address);
                    // Only hosts answering within 100 ms are recorded; mDNS answers for other
                    // addresses never create entries in machines.
                    if (inet.isReachable(100)) {
                        try {
                            // NetBIOS lookups get one retry and a 2 s socket timeout so silent
                            // hosts do not stall the pool.
                            System.setProperty("jcifs.netbios.retryCount", "1");
                            System.setProperty("jcifs.netbios.soTimeout", "2000");
                            BaseContext context = SingletonContext.getInstance();
                            NameServiceClientImpl clnt = (NameServiceClientImpl) context.getNameServiceClient();
                            // NetBIOS names of the host
                            NbtAddress[] lookup = clnt.getNbtAllByAddress(clnt.getNbtByName(info.name, 0, null));
                            String serverName = null;
                            // Entries whose hexCode is 0 are joined with '/': a group name goes in
                            // front and a unique one at the end, so "NAS" followed by the group
                            // "WORKGROUP" gives "WORKGROUP/NAS".
                            for (NbtAddress nbtAddress : lookup) {
                                Name name = (Name) nbtAddress.getName();
                                if (name.hexCode == 0) {
                                    if (serverName == null) {
                                        serverName = name.name;
                                    } else {
                                        if (nbtAddress.isGroupAddress(context)) {
                                            serverName = name.name + "/" + serverName;
                                        } else {
                                            serverName = serverName + "/" + name.name;
                                        }
                                    }
                                }
                            }
                            if (serverName != null) {
                                info.hostName = serverName;
                            }
                        } catch (IOException | RuntimeException ignored) {
                        }

                        // NetBIOS failures are ignored, so a reachable host is recorded even
                        // without a host name.
                        updateMachineInfo(SubnetTask.this, info);
                    }
                } catch (IOException e) {
                    // Failures while resolving or probing the address only log it at info level,
                    // and the host is left out.
                    Log.i("Ping & Net", "Exception for "+ info.name + ": " +e.getMessage());
                }
            }
        }
    }

}
