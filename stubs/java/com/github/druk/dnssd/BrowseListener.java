package com.github.druk.dnssd;

/** Stand-in for druk's dnssd (not served): instances (or, for the meta type, types) found. */
public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
