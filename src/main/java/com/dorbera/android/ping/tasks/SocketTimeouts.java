package com.dorbera.android.ping.tasks;

import android.system.StructTimeval;

/**
 * Send and receive timeout of the ICMPv6 echo sockets (Ping6Task): one echo waits at most this
 * long for its reply.
 */
public final class SocketTimeouts {
    public static final long TIMEOUT_MS = 2000;

    private SocketTimeouts() {
    }

    public static StructTimeval timeval() {
        return StructTimeval.fromMillis(TIMEOUT_MS);
    }
}
