package com.dorbera.android.ping.db;

import static org.junit.Assert.assertEquals;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.ServerListUpdater;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerListUpdaterTest extends DbTestBase {
    @Test
    public void replaceRoundTripsThroughTheDao() throws Exception {
        awaitStartLists();
        List<List<?>> read = new ArrayList<>();
        offMainThread(() -> {
            new ServerListUpdater(new ArrayList<>(Arrays.asList("b.example", "a.example Label")),
                    new ArrayList<>(Arrays.asList("9.9.9.9 Quad9")),
                    new ArrayList<>(Arrays.asList("00:11:22:33:44:55 NAS"))).run();
            ServerDao dao = PingApplication.serverDao;
            read.add(dao.getServerNames());
            read.add(dao.getDnsServerNames());
            read.add(dao.getMacNames());
        });

        assertEquals(Arrays.asList("a.example Label", "b.example"), read.get(0));
        assertEquals(Arrays.asList("9.9.9.9 Quad9"), read.get(1));
        assertEquals(Arrays.asList("00:11:22:33:44:55 NAS"), read.get(2));
    }
}
