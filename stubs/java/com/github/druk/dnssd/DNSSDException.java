package com.github.druk.dnssd;

/** Stand-in for druk's dnssd (not served): an operation could not be started. */
public class DNSSDException extends Exception {
    public final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
