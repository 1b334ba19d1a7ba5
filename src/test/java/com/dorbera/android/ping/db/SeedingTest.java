/*
 * Checks what app start leaves in the database and on the bus: the sticky lists posted by the
 * start task, and how stored MAC records reach the application's cache and age out.
 */
package com.dorbera.android.ping.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.TaskRunner;
import com.dorbera.android.ping.events.ServerListEvent;

import org.junit.Test;

import java.util.Date;

public class SeedingTest extends DbTestBase {
    @Test
    public void appStartSeedsDnsServersAndPostsTheLists() throws Exception {
        awaitStartLists();

        // Eleven DNS entries are seeded, while the server and MAC lists start out empty.
        assertEquals(11, ServerListEvent.dnsServers.size());
        assertTrue(ServerListEvent.dnsServers.contains("8.8.8.8 Google v4"));
        assertTrue(ServerListEvent.dnsServers.contains("dns.google/dns-query Google DoH"));
        assertTrue(ServerListEvent.servers.isEmpty());
        assertTrue(ServerListEvent.macs.isEmpty());
    }

    @Test
    public void storedMacsFillTheCacheAndOldOnesArePurged() throws Exception {
        awaitStartLists();
        PingApplication app = PingApplication.instance;
        int[] purged = new int[1];
        offMainThread(() -> {
            PingApplication.macDao.insert(new MACInfo("001A2B", "Acme", "Springfield", "US"));
            MACInfo old = new MACInfo("00AABB", "Old", null, null);
            // 100 days back is past the 90-day cutoff used below, so this is the only record the
            // purge can remove.
            old.inserted = new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
            PingApplication.macDao.insert(old);
            // Running the start task again loads both stored records into macCache; since the
            // purge afterwards still finds one row, the task itself left the old record in place.
            new TaskRunner(0, app).run();
            purged[0] = PingApplication.macDao.deleteInsertedBefore(new Date(System.currentTimeMillis() - 90L * 24 * 3600 * 1000));
        });

        assertEquals("Acme", app.macCache.get("001A2B").manufacturer);
        assertEquals("Springfield", app.macCache.get("001A2B").city);
        // Two entries means the old record was cached as well, because the purge only runs after
        // the task.
        assertEquals(2, app.macCache.size());
        assertEquals(1, purged[0]);
        // Still eleven after the second run, so seeding again adds no duplicate DNS entries.
        assertEquals(11, ServerListEvent.dnsServers.size());
    }
}
