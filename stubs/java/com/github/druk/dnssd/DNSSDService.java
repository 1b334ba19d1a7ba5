package com.github.druk.dnssd;

/** Stand-in for druk's dnssd (not served): a running browse, resolve or query; stop() ends it. */
public interface DNSSDService {
    void stop();
}
