package com.github.druk.dnssd;

/** Stand-in for druk's dnssd (not served): told when an operation fails. */
public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
