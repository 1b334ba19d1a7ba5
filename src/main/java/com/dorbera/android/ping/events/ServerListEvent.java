package com.dorbera.android.ping.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The three lists: hosts, DNS servers and known MACs. A null list leaves the last one posted in
 * place, so the static fields always hold the latest of each.
 */
public class ServerListEvent {
    public static List<String> servers;
    public static List<String> dnsServers;
    public static List<String> macs;

    public ServerListEvent(List<String> hosts, List<String> dnsServers, List<String> knownMacs) {
        if (hosts != null) servers = hosts;
        if (dnsServers != null) ServerListEvent.dnsServers = dnsServers;
        if (knownMacs != null) macs = knownMacs;
    }

    public ArrayList<String> getServers() {
        return servers == null ? new ArrayList<>() : new ArrayList<>(servers);
    }
}
