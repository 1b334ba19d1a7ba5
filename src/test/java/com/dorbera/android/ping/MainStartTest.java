/*
 * Robolectric tests of how Main starts. A plain launch must show the host field, a spinner holding
 * only its "Select host" prompt, and the tool buttons. A launch carrying extras, or a shortcut
 * action, must fill the host field and open the matching tool's dialog. Each test builds Main
 * through its whole setup and reads the newest shown dialog through ShadowDialog.
 */
package com.dorbera.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import com.dorbera.android.TaskData;
import com.dorbera.android.ping.events.ServerListEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainStartTest extends AppTestBase {
    @Test
    public void startPageShowsHostFieldSpinnerAndToolButtons() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // dnsServers is filled outside this call, so the test waits up to 10 s for it before
        // inspecting the page.
        waitFor(() -> ServerListEvent.dnsServers != null, 10000);

        assertTrue(main.hostField.isShown());
        assertEquals("Select host", main.serverSpinner.getItemAtPosition(0));
        assertEquals("Ping", ((Button) main.findViewById(R.id.pingbutton)).getText().toString());
        assertTrue(main.findViewById(R.id.spambutton).isShown());
        // With no results added yet, the adapter holds a single page, the start page.
        assertEquals(1, main.adapter.getCount());
    }

    private static String latestDialogTitle(Main main) throws Exception {
        // Waits up to 5 s for any dialog to exist, then reads its title view as a MaterialDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void theServerAndActionExtrasAndTheShortcutsClickTheirTool() throws Exception {
        // The Action extra names the tool by its label, so "Socket Test" must open the TCP ping
        // dialog, while Server fills the host field.
        Intent extras = new Intent(Intent.ACTION_MAIN).putExtra("Server", "example.org").putExtra("Action", "Socket Test");
        Main main = Robolectric.buildActivity(Main.class, extras).setup().get();
        assertEquals("example.org", main.hostField.getText().toString());
        assertEquals(main.getString(R.string.title_dialog_TcpPing), latestDialogTitle(main));
        // A result rebuilds page 0: the handled intent doesn't click the tool again.
        int shown = ShadowDialog.getShownDialogs().size();
        // The dialog count is taken just before the result is added, so a second click on the tool
        // caused by the rebuild would raise it.
        main.addResult(new TaskData("TCP ping", "done", "", "TCP"));
        waitFor(() -> true, 0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The shortcut takes its host from lastPingHost; as the assertion below shows, only the
        // part after the bar reaches the host field.
        main.app.getPreferences().edit().putString("lastPingHost", "4|127.0.0.1").apply();
        Intent shortcut = new Intent("com.example.android.ping.shortcuts.ping").putExtra("Shortcut", "ping");
        // A fresh Main for the shortcut intent replaces the instance started with extras.
        main = Robolectric.buildActivity(Main.class, shortcut).setup().get();
        assertEquals("127.0.0.1", main.hostField.getText().toString());
        assertEquals(main.getString(R.string.title_dialog_ping), latestDialogTitle(main));
    }
}
