/*
 * Routes forEach callbacks by kind: kind 0 copies a map entry into a Bundle, using the key's value
 * field as the Bundle key, and any other kind stores a MACInfo in the application's macCache under
 * its mac.
 */
package com.dorbera.android.ping;

import android.os.Bundle;

import com.dorbera.android.ping.db.MACInfo;

import java.util.Map;
import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer{

    public final int kind;
    public final Object target;

    public DispatchConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object t) {
        switch (kind) {
            case 0:
                Map.Entry<PingApplication.CD, String> entry = (Map.Entry<PingApplication.CD, String>) t;
                ((Bundle) target).putString(entry.getKey().value, entry.getValue());
                break;
            // Every nonzero kind lands here; TaskRunner passes 1 when filling the cache.
            default:
                MACInfo macInfo = (MACInfo) t;
                ((PingApplication) target).macCache.put(macInfo.mac, macInfo);
                break;
        }
    }
}
