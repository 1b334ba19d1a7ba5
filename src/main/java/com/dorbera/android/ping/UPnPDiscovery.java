/*
 * Finds UPnP devices on the local network by multicasting one SSDP M-SEARCH request and collecting
 * replies for up to ten seconds. A reply that starts with an HTTP 200 status line and has a
 * location leads to a fetch of the device description. UPnPDevice parses it, then the device is
 * reported to the listener and added to discoveredDevices. A Wi-Fi multicast lock is held while
 * the socket is used.
 */
package com.dorbera.android.ping;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Random;

/**
 * UPnP SSDP M-SEARCH multicast discovery class
 *
 */
public class UPnPDiscovery extends AsyncTask<Activity, Void, Void> {
    public interface OnDiscoveryListener {
        void onDeviceFound (UPnPDevice device);
        void onDiscoveryError(IOException e);
        void onDiscoveryStarted();
        void onDiscoveryFinished();
    }

    /**
     * Called from doInBackground and loadDevice, so its methods run on the background thread, not
     * the UI thread.
     */
    public final OnDiscoveryListener listener;

    public final Context context;
    public final String searchRequest;
    public final String multicastAddress;
    public final int port;

    /**
     * Goes up before each loadDevice call and down inside it, on success or failure. When a
     * successful load brings it to zero, onDiscoveryFinished is called.
     */
    public int pendingCount;
    public final HashSet<UPnPDevice> discoveredDevices = new HashSet<>();

    public UPnPDiscovery(Main activity, OnDiscoveryListener listener) {
        context = activity.getApplicationContext();
        this.listener = listener;
        pendingCount = 0;

        // MX 1 asks devices to answer within one second, and ST ssdp:all asks every device and
        // service type to respond.
        searchRequest = "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 1\r\n" +
                        "ST: ssdp:all\r\n\r\n";

        multicastAddress = "239.255.255.250";
        port = 1900;
    }

    public final void loadDevice(String url, UPnPDevice uPnPDevice) {
        try {
            String description = Globals.fetch(url, 1, 1, null);
            uPnPDevice.parseDescription(description);
            listener.onDeviceFound(uPnPDevice);
            discoveredDevices.add(uPnPDevice);
            pendingCount--;
            if (pendingCount == 0) listener.onDiscoveryFinished();
        }  catch (Exception e) {
            pendingCount--;
            Log.e("Ping & Net", "UPnP problem for " + url + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final Void doInBackground(Activity... p) {
        listener.onDiscoveryStarted();
        // A random tag groups this thread's socket traffic in TrafficStats.
        TrafficStats.setThreadStatsTag(new Random().nextInt(Integer.MAX_VALUE));

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        WifiManager.MulticastLock lock = wm.createMulticastLock("The Lock");
        // On Wi-Fi, Android filters incoming multicast packets unless a multicast lock is held.
        lock.acquire();

        InetAddress multicastIP;
        DatagramSocket sendSocket = null;
        DatagramSocket receiveSocket;

        try {
            multicastIP = InetAddress.getByName(multicastAddress);
            // Created unbound so that address reuse can be switched on before binding to port
            // 1900, which other SSDP listeners may also use.
            sendSocket = new DatagramSocket(null);
            sendSocket.setReuseAddress(true);
            sendSocket.setBroadcast(true);

            // One socket both sends and receives, so unicast replies to the request's source port
            // 1900 arrive on it.
            receiveSocket = sendSocket;

            receiveSocket.bind(new InetSocketAddress(port));
            DatagramPacket sendPacket = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), multicastIP, port);
            sendSocket.send(sendPacket);

            long endTimeMillis = System.currentTimeMillis();
            long startTimeMillis = System.currentTimeMillis();

            // The 10-second window is rechecked after each packet, and receive() waits at most
            // for the rest of it.
            while ((endTimeMillis - startTimeMillis) < 10 * 1000) {
                byte[] buffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

                // Example: if 3200 ms have passed since sending, this receive waits at most 10000
                // - 3200 = 6800 ms.
                receiveSocket.setSoTimeout((int) (10 * 1000 - (endTimeMillis - startTimeMillis)));
                try {
                    receiveSocket.receive(receivePacket);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String recdata = new String(receivePacket.getData(), 0, receivePacket.getLength());
                // Only success responses count, so NOTIFY announcements and other traffic on the
                // port are ignored.
                if (recdata.length() >= 12 && recdata.substring(0, 12).toUpperCase().equals("HTTP/1.1 200")) {
                    UPnPDevice uPnPDevice = new UPnPDevice(receivePacket.getAddress().getHostAddress(), recdata);
                    if (!uPnPDevice.location.trim().isEmpty()) {
                        pendingCount++;
                        // Fetched inline, so fetching and parsing use up time from the ten-second
                        // window.
                        loadDevice(uPnPDevice.location, uPnPDevice);
                    }
                }

                endTimeMillis = System.currentTimeMillis();
            }
        } catch (IOException e) {
            listener.onDiscoveryError(e);
        } finally {
            if (sendSocket != null)
                sendSocket.close();
        }
        lock.release();
        return null;
    }
}
