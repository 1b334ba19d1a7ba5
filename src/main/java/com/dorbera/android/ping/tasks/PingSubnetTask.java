/*
 * Scans the addresses that share the first three octets of a given IP and lists the hosts it
 * finds. doInBackground reads the start and end host numbers from preferences and builds the range
 * from msg[0]. It then runs one DivideAndConquer per address on a ten-thread pool. Each worker
 * tests its host by MAC lookup, a reachability check and TCP connects, and reports hits through
 * addMachine into the shared concurrent machines map. addMachine then publishes an empty progress
 * message, which makes appendProgress redraw the whole sorted host list below the header text.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.dorbera.android.ping.IPClickableSpan;
import com.dorbera.android.ping.MachineInfo;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Comparator;
import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import com.dorbera.android.ping.PingApplication;
import java.net.InetSocketAddress;
import java.net.Socket;

@SuppressWarnings("HardCodedStringLiteral")
public class PingSubnetTask extends MyAsyncTask {
    /**
     * Ports tried in this order by DivideAndConquer when neither MAC lookup nor the reachability
     * check finds the host.
     */
    static final int[] ports = {139, 445, 22, 80};
    private static final Pattern ipPattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    private static final Pattern capitalizedPattern = Pattern.compile("^[A-Z].*$", Pattern.MULTILINE);
    /**
     * hostNames maps an IP to a device name, and namesToAddresses maps that name to its addresses.
     * Both are static and are read by addMachine from worker threads.
     */
    static Map<String, String> hostNames = new HashMap<>();
    static Map<String, Set<String>> namesToAddresses = new HashMap<>();
    /**
     * A concurrent map, because worker threads put entries while appendProgress on the UI thread
     * reads them. It is keyed by IP, so a host reported twice keeps one entry.
     */
    Map<String, MachineInfo> machines = new ConcurrentHashMap<>();
    /**
     * Milliseconds that each reachability check and port connect waits.
     */
    int timeout = 100;
    /**
     * At most ten addresses are probed at once. After scanSubnet shuts the pool down it takes no
     * more work, so one task object scans only once.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);
    private int subnetStart;
    private int subnetEnd;
    /**
     * Length of the output text up to the last non-empty message. appendProgress cuts the text
     * back to this length before redrawing the host list.
     */
    private int previousTextLength;

    static void addMachine(PingSubnetTask instance, MachineInfo machineInfo) {
        if (machineInfo != null) {
            instance.machines.put(machineInfo.ipAddress, machineInfo);

            if (machineInfo.hostName == null) {
                try {
                    // getCanonicalHostName returns the IP text when reverse lookup fails.
                    // appendProgress hides that case by comparing the name with the IP.
                    machineInfo.hostName = InetAddress.getByName(machineInfo.ipAddress).getCanonicalHostName();
                } catch (UnknownHostException e) {
                    Log.e("Ping & Net", e.getMessage());
                }
            }
            if (hostNames.get(machineInfo.ipAddress) != null) {
                machineInfo.deviceName = hostNames.get(machineInfo.ipAddress);
                Set<String> addresses = namesToAddresses.get(machineInfo.deviceName);
                if (addresses != null && !addresses.isEmpty()) {
                    List<String> list = new ArrayList<>(addresses);
                    Collections.sort(list);
                    machineInfo.deviceName += " (";
                    boolean firstLoop = true;
                    //noinspection ForLoopReplaceableByForEach
                    for (Iterator<String> addrIterator = list.iterator(); addrIterator.hasNext(); ) {
                        String address = addrIterator.next();
                        if (!firstLoop) {
                            machineInfo.deviceName += ", ";
                        }
                        machineInfo.deviceName += address;
                        firstLoop = false;
                    }
                    machineInfo.deviceName += ")";
                }
            }
            if ("00:00:00:00:00:00".equals(machineInfo.macAddress)) {
                machineInfo.macAddress = MachineInfo.lookupMacAddress(machineInfo.ipAddress);
            }
            // An empty message tells appendProgress to redraw the host list instead of appending
            // text.
            instance.publishProgress("");
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    protected void onProgressUpdate(String... msg) {
        appendProgress(msg);
    }

    @SuppressWarnings({"Convert2Diamond", "TypeMayBeWeakened"})
    @Override
    protected Void doInBackground(String... msg) {
        return scanSubnet(msg);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    private Void scanSubnet(String... msg) {
        // Host numbers default to 1 through 254.
        subnetStart = prefs.getInt("subnetStart", 1);
        subnetEnd = prefs.getInt("subnetEnd", 254);
        try {
            long start = ipToLong(msg[0].substring(0, msg[0].lastIndexOf(".") + 1) + subnetStart);
            long end = ipToLong(msg[0].substring(0, msg[0].lastIndexOf(".") + 1) + subnetEnd);
            publishProgress("Subnet scan from " + longToIp(start) + " to " + longToIp(end) + "\n");
            // Looked up once here. Each worker compares it to its own address to handle this
            // device separately.
            String myAddress = findLocalAddress();
            for (long ip = start; ip <= end; ip++) {
                if (!executor.isShutdown()) {
                    executor.execute(new DivideAndConquer(this, longToIp(ip), myAddress));
                }
            }
            // shutdown() lets queued probes finish but accepts no new ones. awaitTermination then
            // blocks this background thread for up to an hour; after that, running probes are
            // interrupted and given ten more seconds.
            executor.shutdown();
            // Wait until all threads are finish
            try {
                if (!executor.awaitTermination(3600, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    Log.e("Ping & Net", "Shutting down pool");
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        Log.e("Ping & Net", "Pool did not terminate");
                    }
                }
            } catch (InterruptedException e) {
                Log.e("Ping & Net", e.getMessage());
                // (Re-)Cancel if current thread also interrupted
                executor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }

            // Posted after the wait, whether the pool finished or timed out.
            eventBus.post(new TrackingEvent("/subnet-scan"));
        } catch (Exception e) {
            Log.e("Ping & Net", "Subnet scan problem: " + e.getMessage());
            publishProgress(e.getMessage());
        }
        return null;
    }

    @Override
    protected final void appendProgress(String... msg) {
        // After cancel, the output is left as it was.
        if (isCancelled())
            return;
        try {
            //noinspection ConstantConditions,PointlessBooleanExpression,PointlessBooleanExpression
            if (msg[0].length() > 0) {
                output.append(linkify(msg[0]+"\n", context));
                previousTextLength = output.getText().length();
            } else {
                output.setText(output.getText().subSequence(0, previousTextLength));
                List<String> addresses = new ArrayList<>(machines.keySet());
                // Sorted by the last octet as a number, so .9 comes before .10.
                Collections.sort(addresses, new AddressComparator(this));
                for (String address : addresses) {
                    MachineInfo machineInfo = machines.get(address);
                    // The first line is the IP, then the host name only if it differs from the IP,
                    // then the device name.
                    String line = machineInfo.ipAddress;
                    if (machineInfo.hostName != null) {
                        if (!machineInfo.ipAddress.equals(machineInfo.hostName)) {
                            line += " - " + machineInfo.hostName;
                        }
                    }
                    if (machineInfo.deviceName != null) {
                        line += " - " + machineInfo.deviceName;
                    }
                    output.append(linkify(line + "\n", context));
                    // The indented MAC line is skipped when the MAC is all zeros, which this code
                    // uses to mean no known MAC.
                    if (!"00:00:00:00:00:00".equals(machineInfo.macAddress)) {
                        line = "      " + machineInfo.macAddress;
                        if (machineInfo.vendor != null) {
                            line += " - " + machineInfo.vendor;
                        }
                        output.append(linkify(line + "\n", context));
                    }
                    if (machineInfo.details != null) {
                        line = "      " + machineInfo.details;
                        output.append(linkify(line + "\n", context));
                    }
                }
            }
            // Scrolls to the bottom after each update so the newest text is visible.
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "PingSubnetTask.onProgressUpdate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Makes lines starting with a capital letter bold and turns IP addresses into links.
     *
     * @param string Text to style
     * @param context An instance of the Context interface
     * @return The styled text
     */
    private static SpannableStringBuilder linkify(String string, Context context) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(string);
        try {
            // MULTILINE lets ^ match at the start of each line. Each match is replaced by a
            // spanned copy of the same length, so later match offsets stay valid.
            Matcher matcher = capitalizedPattern.matcher(spannableString);
            while (matcher.find()) {
                SpannableString boldString = new SpannableString(matcher.group(0));
                boldString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, boldString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.replace(matcher.start(), matcher.end(), boldString);
            }
            matcher = ipPattern.matcher(string);
            while (matcher.find()) {
                CharSequence subString = spannableString.subSequence(matcher.start(), matcher.end());
                SpannableString ipString = new SpannableString(subString);
                ipString.setSpan(new IPClickableSpan(subString, context), 0, ipString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.replace(matcher.start(), matcher.end(), ipString);
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "PingSubnetTask.style: " + e.getMessage());
        }
        return spannableString;
    }

    /**
     * Returns the first address on an interface whose display name starts with neither "lo" nor
     * "tun" and whose text has no "%". It returns null when there is no such address or when
     * reading the interfaces throws.
     */
    private static String findLocalAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String name = networkInterface.getDisplayName();
                    String address = inetAddress.getHostAddress();
                    //noinspection ConstantConditions,PointlessBooleanExpression,PointlessBooleanExpression
                    if (!(!name.startsWith("lo") && !name.startsWith("tun")
                            && !address.contains("%"))) {
                        continue;
                    }
                    return address;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static long ipToLong(String ipAddress) {
        String[] rawAddrArray = ipAddress.split("\\.");
        int result = Integer.parseInt(rawAddrArray[0]) * 16777216 + Integer.parseInt(rawAddrArray[1]) * 65536
                + Integer.parseInt(rawAddrArray[2]) * 256;
        return Integer.parseInt(rawAddrArray[3]) + result;
    }

    private static String longToIp(long address) {
        String ip = "";
        for (int power = 3; power >= 0; power--) {
            ip += (address >> (power * 8)) & 0xffL;
            ip += ".";
        }
        return ip.substring(0, ip.length() - 1);
    }

    static class AddressComparator implements Comparator {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object o1, Object o2) {
            // Compares the text after the last dot as integers, taking the cut position from s1.
            // Within one scanned range every address shares the same prefix.
            String s1 = (String) o1;
            String s2 = (String) o2;
            String a1 = s1.substring(s1.lastIndexOf(".") + 1);
            String a2 = s2.substring(s1.lastIndexOf(".") + 1);
            return Integer.valueOf(a1).compareTo(Integer.valueOf(a2));
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        AddressComparator(PingSubnetTask pingSubnetTask) {
            super();
            task = pingSubnetTask;
        }

        final PingSubnetTask task;
    }

    /**
     * One probe per address, run on the task's pool. Each probe reports through addMachine,
     * passing null when no check finds the host.
     */
    static class DivideAndConquer implements Runnable {
        private PingApplication application;
        private String address;
        private String myAddress;

        DivideAndConquer(PingSubnetTask instance, String addr, String myAddr) {
            task = instance;
            // The task's context must be a PingApplication, or this cast throws.
            application = (PingApplication) instance.context;
            address = addr;
            myAddress = myAddr;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("WifiManagerPotentialLeak")
        public void run() {
            if (task.isCancelled()) {
                PingSubnetTask.addMachine(task, null);
            }
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.ipAddress = address;
            // This device's own address is not probed. Its MAC comes from WifiManager unless that
            // reports 02:00:00:00:00:00, in which case it stays all zeros. Its name is the
            // capitalized brand plus the model; for example, brand "abc" and model "Z1" give "Abc
            // Z1".
            if (myAddress != null && myAddress.equals(address)) {
                machineInfo.macAddress = "00:00:00:00:00:00";
                // We are the device, get our own address
                //noinspection deprecation
                WifiManager wiMan = (WifiManager) task.context.getSystemService(Context.WIFI_SERVICE);
                if (wiMan != null && wiMan.getConnectionInfo() != null) {
                    WifiInfo wInfo = wiMan.getConnectionInfo();
                    if (!"02:00:00:00:00:00".equals(wInfo.getMacAddress())) {
                        machineInfo.macAddress = wInfo.getMacAddress();
                    }
                }
                machineInfo.deviceName = Build.BRAND.substring(0, 1).toUpperCase() +
                        Build.BRAND.substring(1) + " " + Build.MODEL;
                PingSubnetTask.addMachine(task, machineInfo);
            } else {
                try {
                    InetAddress ping = InetAddress.getByName(address);
                    // Checks escalate in order: a MAC lookup, then isReachable within timeout
                    // milliseconds, then a second lookup, then TCP connects to each port, then a
                    // last lookup. The first check that succeeds reports the host.
                    machineInfo.macAddress = MachineInfo.lookupMacAddress(address);
                    String macAddress = machineInfo.macAddress;
                    if (!"00:00:00:00:00:00".equals(macAddress)) {
                        PingSubnetTask.addMachine(task, machineInfo);
                    } else {
                        if (ping.isReachable(task.timeout)) {
                            PingSubnetTask.addMachine(task, machineInfo);
                        } else {
                            machineInfo.macAddress = MachineInfo.lookupMacAddress(address);
                            macAddress = machineInfo.macAddress;
                            if (!"00:00:00:00:00:00".equals(macAddress)) {
                                PingSubnetTask.addMachine(task, machineInfo);
                            } else {
                                Socket socket = null;
                                int i = 0;
                                // noinspection ForLoopReplaceableByForEach,SpellCheckingInspection
                                while (i < PingSubnetTask.ports.length) {
                                    try  {
                                        // A new Socket is made for each port and closed in finally
                                        // whether or not connect succeeded. A refused or timed-out
                                        // connect throws IOException, which is ignored.
                                        socket = new Socket();
                                        socket.connect(new InetSocketAddress(address, PingSubnetTask.ports[i]), task.timeout);
                                        PingSubnetTask.addMachine(task, machineInfo);
                                    } catch (IOException ignored) {
                                    } finally {
                                        try {
                                            //noinspection ThrowFromFinallyBlock
                                            socket.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    i++;
                                }
                                machineInfo.macAddress = MachineInfo.lookupMacAddress(address);
                                macAddress = machineInfo.macAddress;
                                if (!"00:00:00:00:00:00".equals(macAddress)) {
                                    PingSubnetTask.addMachine(task, machineInfo);
                                } else {
                                    PingSubnetTask.addMachine(task, null);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // An unresolvable address or a failed reachability check ends the probe as not
                    // found.
                    PingSubnetTask.addMachine(task, null);
                    Log.e("Ping & Net", e.getMessage());
                }
            }
        }

        final PingSubnetTask task;
    }
}
