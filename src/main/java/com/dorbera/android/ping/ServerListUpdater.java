package com.dorbera.android.ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServerListUpdater implements Runnable{

    public final List builtinServers;
    public final List customServers;
    public final List savedServers;

    public ServerListUpdater(ArrayList builtinServers, ArrayList customServers, ArrayList savedServers) {
        this.builtinServers = builtinServers;
        this.customServers = customServers;
        this.savedServers = savedServers;
    }

    @Override
    public final void run() {
        List builtinServers = this.builtinServers;
        Iterable customServers = this.customServers;
        Iterable savedServers = this.savedServers;
        // Replaces the whole table. Holding the serverDao lock keeps the delete and reinserts of
        // two concurrent runs from interleaving.
        synchronized (PingApplication.serverDao) {
            PingApplication.serverDao.deleteAll();

            // Stored types follow the list: 0 for built-in, 1 for custom, 2 for saved.
            Collections.unmodifiableList(builtinServers).forEach(new ServerAdder(0));
            customServers.forEach(new ServerAdder(1));
            savedServers.forEach(new ServerAdder(2));
        }
    }
}
