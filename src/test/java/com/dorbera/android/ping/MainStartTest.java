package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.dorbera.android.ping.events.ServerListEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainStartTest extends AppTestBase {
    @Test
    public void startPageShowsHostFieldSpinnerAndToolButtons() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ServerListEvent.recentServers != null, 10000);

        assertTrue(main.hostField.isShown());
        assertEquals("Select host", main.serverSpinner.getItemAtPosition(0));
        assertEquals("Ping", ((Button) main.findViewById(R.id.pingbutton)).getText().toString());
        assertTrue(main.findViewById(R.id.spambutton).isShown());
        assertEquals(1, main.adapter.getCount());
    }
}
