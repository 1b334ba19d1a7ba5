package com.dorbera.android.ping.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dorbera.android.ping.MachineInfo;
import com.dorbera.android.ping.PingApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes one address and reports it through addMachine, or reports null when nothing answered.
 */
class PingSubnetTask$DivideAndConquer implements Runnable {
    private PingApplication application;
    private String address;
    private String myAddress;

    PingSubnetTask$DivideAndConquer(PingSubnetTask instance, String addr, String myAddr) {
        task = instance;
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
        // This device's own address is not probed. Its MAC comes from WifiInfo and its name from
        // Build.
        if (myAddress != null && myAddress.equals(address)) {
            machineInfo.macAddress = "00:00:00:00:00:00";
            // We are the device, get our own address
            //noinspection deprecation
            WifiManager wiMan = (WifiManager) task.context.getSystemService(Context.WIFI_SERVICE);
            if (wiMan != null && wiMan.getConnectionInfo() != null) {
                WifiInfo wInfo = wiMan.getConnectionInfo();
                // Android returns "02:00:00:00:00:00" when the real MAC is hidden, so the all-zero
                // placeholder is kept in that case.
                if (!"02:00:00:00:00:00".equals(wInfo.getMacAddress())) {
                    machineInfo.macAddress = wInfo.getMacAddress();
                }
            }
            // Capitalizes the first letter of the brand: "acme" with model "X1" becomes "Acme X1".
            machineInfo.deviceName = Build.BRAND.substring(0, 1).toUpperCase() +
                    Build.BRAND.substring(1) + " " + Build.MODEL;
            PingSubnetTask.addMachine(task, machineInfo);
        } else {
            try {
                InetAddress ping = InetAddress.getByName(address);
                // Checks run in order: a MAC lookup, a reachability check, the MAC lookup again,
                // TCP ports, then a final MAC lookup. Any hit reports the machine.
                machineInfo.macAddress = MachineInfo.lookupMacAddress(address);
                String macAddress = machineInfo.macAddress;
                if (!"00:00:00:00:00:00".equals(macAddress)) {
                    PingSubnetTask.addMachine(task, machineInfo);
                } else {
                    // isReachable waits up to task.timeout milliseconds.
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
                                    socket = new Socket();
                                    socket.connect(new InetSocketAddress(address, PingSubnetTask.ports[i]), task.timeout);
                                    PingSubnetTask.addMachine(task, machineInfo);
                                } catch (IOException ignored) {
                                } finally {
                                    // Each attempt's socket is closed whether or not it connected.
                                    // Errors from close are ignored.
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
                // A lookup or probe failure counts as no machine found.
                PingSubnetTask.addMachine(task, null);
                Log.e("Ping & Net", e.getMessage());
            }
        }
    }

    final PingSubnetTask task;
}
