package com.github.druk.dnssd;

import android.content.Context;

/**
 * Stand-in for druk's dnssd (not served; the real one binds to Android's mDNS daemon through a
 * native library). This one does the multicast DNS work itself: see DNSSD.
 */
public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
        super(context);
    }
}
