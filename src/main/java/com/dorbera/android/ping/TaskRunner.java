/*
 * Runs one of three background jobs, chosen by kind. Kind 0 seeds default DNS servers when none
 * are stored. It then posts the stored server, DNS and MAC name lists as a sticky ServerListEvent,
 * and loads every stored MACInfo into the application's macCache through DispatchConsumer. Kind 1
 * hands a SubnetTask to its UPnP discovery, and any other kind resolves a MachineInfo's name to an
 * IP address.
 */
package com.dorbera.android.ping;

import android.util.Log;

import com.dorbera.android.ping.db.Server;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.tasks.SubnetTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class TaskRunner implements Runnable {

    /**
     * Chooses the job, and with it the type payload must have: PingApplication for 0, SubnetTask
     * for 1 and MachineInfo otherwise. A mismatch throws ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public TaskRunner(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Defaults are inserted only when no DNS server is stored, so later edits are kept. They use
            // type 1, the same type ServerAdder gives DNS servers.
            case 0:
                PingApplication application = (PingApplication) payload;
                if (PingApplication.serverDao.countDnsServers() == 0) {
                    // Eleven defaults, IPv4 and IPv6 addresses plus two DNS-over-HTTPS URLs. Each
                    // string holds the address first and a label after the first space.
                    PingApplication.serverDao.insert(new Server("1.0.0.1 Cloudflare v4", 1));
                    PingApplication.serverDao.insert(new Server("8.8.8.8 Google v4", 1));
                    PingApplication.serverDao.insert(new Server("9.9.9.10 GCA Quad9 v4", 1));
                    PingApplication.serverDao.insert(new Server("208.67.222.222 OpenDNS v4", 1));
                    PingApplication.serverDao.insert(new Server("86.54.11.100 DNS4EU v4", 1));
                    PingApplication.serverDao.insert(new Server("2001:470:20::2 Hurricane Electric v6", 1));
                    PingApplication.serverDao.insert(new Server("2001:4860:4860::8888 Google v6", 1));
                    PingApplication.serverDao.insert(new Server("2620:fe::10 GCA Quad9 v6", 1));
                    PingApplication.serverDao.insert(new Server("2a13:1001::86:54:11:100 DNS4EU v6", 1));
                    PingApplication.serverDao.insert(new Server("doh.libredns.gr/dns-query LibreDNS", 1));
                    PingApplication.serverDao.insert(new Server("dns.google/dns-query Google DoH", 1));
                }
                // The event is sticky, so a subscriber that registers later still gets the last
                // lists. The lists are read after the seeding, so they include the defaults.
                application.eventBus.postSticky(new ServerListEvent(PingApplication.serverDao.getServerNames(), PingApplication.serverDao.getDnsServerNames(), PingApplication.serverDao.getMacNames()));

                PingApplication.macDao.getAllMacs().forEach(new DispatchConsumer(1, application));
                break;
            case 1:
                SubnetTask.discoverUpnpDevices((SubnetTask) payload);
                break;
            default:
                MachineInfo machineInfo = (MachineInfo) payload;
                try {
                    // The textual IP of the name. On UnknownHostException, ipAddress is left
                    // unchanged.
                    machineInfo.ipAddress = InetAddress.getByName(machineInfo.name).getHostAddress();
                } catch (UnknownHostException e) {
                    Log.e("Ping & Net", e.getMessage());
                }
                break;
        }
    }
}
