/*
 * Replaces every stored server, DNS server and MAC row with the three given lists, by deleting all
 * rows and inserting each list through ServerAdder.
 */
package com.dorbera.android.ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServerListUpdater implements Runnable{

    public final List servers;
    public final List dnsServers;
    public final List macs;

    public ServerListUpdater(ArrayList servers, ArrayList dnsServers, ArrayList macs) {
        this.servers = servers;
        this.dnsServers = dnsServers;
        this.macs = macs;
    }

    @Override
    public final void run() {
        // Other code that also synchronizes on serverDao can't run between deleteAll and the
        // inserts, so it never sees a half-rebuilt table.
        synchronized (PingApplication.serverDao) {
            PingApplication.serverDao.deleteAll();

            // Stored types follow the list: 0 for servers, 1 for DNS servers, 2 for MACs.
            Collections.unmodifiableList(servers).forEach(new ServerAdder(0));
            dnsServers.forEach(new ServerAdder(1));
            macs.forEach(new ServerAdder(2));
        }
    }
}
