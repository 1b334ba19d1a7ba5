package com.github.druk.dnssd;

import java.util.Map;

/** Stand-in for druk's dnssd (not served): an instance's host, port and TXT record. */
public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord);
}
