package com.dorbera.android.ping.tasks;

import android.util.Log;

import com.github.druk.dnssd.DNSSDException;

/**
 * Runs beside the subnet scan: browses the DNS-SD service types on the local link; each type found
 * is browsed, resolved and queried by ServiceTypeBrowseListener, whose findings go into scanTask.
 */
public class SubnetWorker implements Runnable {
    public final SubnetTask dnssdTask;
    public final SubnetTask scanTask;

    public SubnetWorker(SubnetTask dnssdTask, SubnetTask scanTask) {
        this.dnssdTask = dnssdTask;
        this.scanTask = scanTask;
    }

    @Override
    public void run() {
        try {
            dnssdTask.dnssdServices.add(dnssdTask.dnssd.browse("_services._dns-sd._udp",
                    new ServiceTypeBrowseListener(dnssdTask, scanTask)));
        } catch (DNSSDException | RuntimeException e) {
            Log.e("Ping & Net", "failed to browse service types: " + e.getMessage());
        }
    }
}
