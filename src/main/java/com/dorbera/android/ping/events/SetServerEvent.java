package com.dorbera.android.ping.events;

/**
 * Puts a host into the start page's host field.
 */
public class SetServerEvent {
    public final String host;

    public SetServerEvent(String host) {
        this.host = host;
    }
}
