package com.github.druk.dnssd;

/** Stand-in for druk's dnssd (not served): a record answering a query, rdata in wire form. */
public interface QueryListener extends BaseListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);
}
