package com.dorbera.android.ping.db;

import com.dorbera.android.ping.AppTestBase;
import com.dorbera.android.ping.events.ServerListEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Waits for the start's TaskRunner(0) to post its lists, and afterwards drops the database
 * singleton and the lists, which outlive the test's application.
 */
public abstract class DbTestBase extends AppTestBase {
    static void awaitStartLists() throws Exception {
        waitFor(() -> EventBus.getDefault().getStickyEvent(ServerListEvent.class) != null, 10000);
    }

    /** Runs the body off the main thread, as Room requires, and waits for it. */
    static void offMainThread(Runnable body) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join(10000);
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }
}
