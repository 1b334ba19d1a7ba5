package com.dorbera.android.ping;

import com.dorbera.android.ping.events.ServerListEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Robolectric makes a new PingApplication for each test, and each installs a new default event
 * bus and opens the database anew. This clears the bus, the database and the lists after each test, and before each test points the classes that keep the
 * application or the bus in a static final field at the current ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String[][] STATICS = {
            {"com.dorbera.android.ping.dialogs.BaseDialog", "app", "eventBus"},
            {"com.dorbera.android.ping.dialogs.MACRecordsAdapter", null, "eventBus"},
            {"com.dorbera.android.ping.IPClickableSpan", null, "eventBus"},
            {"com.dorbera.android.ping.MACClickableSpan", null, "eventBus"},
            {"com.dorbera.android.ping.widget.PingProvider", null, "eventBus"},
            {"com.dorbera.android.ping.widget.PingService", null, "eventBus"},
            {"com.dorbera.android.ping.widget.PingConfigure", null, "eventBus"},
    };

    @Before
    public void pointStatics() throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        for (String[] entry : STATICS) {
            Class<?> c;
            try {
                c = Class.forName(entry[0]);
            } catch (ClassNotFoundException notBuilt) {
                continue;
            }
            for (int i = 1; i < 3; i++) {
                if (entry[i] == null) continue;
                Field f = c.getDeclaredField(entry[i]);
                Object value = i == 1 ? PingApplication.instance : EventBus.getDefault();
                unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
            }
        }
    }

    @After
    public void clearBus() throws Exception {
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
        com.dorbera.android.ping.db.PingDatabase.instance = null;
        ServerListEvent.servers = ServerListEvent.dnsServers = ServerListEvent.macs = null;
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
