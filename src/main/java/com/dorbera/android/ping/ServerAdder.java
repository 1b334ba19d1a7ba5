/*
 * Inserts each string it receives into serverDao as a Server, with a type taken from kind: 0 for
 * servers, 1 for DNS servers and 2 for MACs.
 */
package com.dorbera.android.ping;

import com.dorbera.android.ping.db.Server;

import java.util.function.Consumer;

public final class ServerAdder implements Consumer {

    public final int kind;

    public ServerAdder(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object t) {
        switch (kind) {
            case 0:
                String server = (String) t;
                PingApplication.serverDao.insert(new Server(server, 0));
                break;
            case 1:
                String dnsServer = (String) t;
                PingApplication.serverDao.insert(new Server(dnsServer, 1));
                break;
            // Any kind other than 0 or 1 is stored as type 2.
            default:
                String mac = (String) t;
                PingApplication.serverDao.insert(new Server(mac, 2));
                break;

        }
    }
}
