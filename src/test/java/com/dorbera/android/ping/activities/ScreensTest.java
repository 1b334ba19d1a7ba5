/*
 * Robolectric tests that open Main's secondary screens and dialogs the way a user would, then
 * check what lasts. The open helper clicks a menu item, takes the intent Main started and builds
 * that screen with it, so each screen receives Main's own extras. startMain waits for both
 * ServerListEvent lists, and idle() drains the main looper after steps that post work. The cases
 * cover shared and selected text, the host field's clear tap, settings, server lists in the
 * database and in Main's spinner and suggestions, the log view, help links, menu dialogs, and
 * saving results as text or PDF.
 */
package com.dorbera.android.ping.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.text.SpannableString;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.TaskData;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.db.DbTestBase;
import com.dorbera.android.ping.events.ServerListEvent;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import crl.android.pdfwriter.PDFWriter;
import crl.android.pdfwriter.XObjectImage;

/**
 * Main's screens and dialogs, each run as a user runs it: from Main (its menu, or shared text),
 * through the screen, to the result (PingPrefs, the database, the log, a saved file).
 */
public class ScreensTest extends DbTestBase {

    /**
     * Returns only once both dnsServers and macs are set, waiting up to 10 s, so screens opened
     * afterwards find them filled.
     */
    private Main startMain(Intent intent) throws Exception {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        waitFor(() -> ServerListEvent.dnsServers != null && ServerListEvent.macs != null, 10000);
        return main;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu item's screen, as Main starts it. */
    private static <T extends android.app.Activity> ActivityController<T> open(Main main, int menuId, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The asserted class name catches a menu item that starts a different activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from Main's own intent, so extras such as isDNS arrive as they do
        // when Main starts it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void sharedAndSelectedTextLandInTheHostField() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared.example");
        // The EXTRA_TEXT of ACTION_SEND lands directly in the host field.
        assertEquals("shared.example", startMain(send).hostField.getText().toString());

        // selected text comes plain or styled
        for (CharSequence selected : new CharSequence[] {"selected.example", new SpannableString("styled.example")}) {
            Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, selected);
            // ActionText only relays: it finishes at once and starts Main with the text, and a
            // second Main built from that intent receives it.
            ActionText relay = Robolectric.buildActivity(ActionText.class, process).setup().get();
            assertTrue(relay.isFinishing());
            Intent relayed = shadowOf(relay).getNextStartedActivity();
            assertEquals(Main.class.getName(), relayed.getComponent().getClassName());
            // For both the plain and the styled form, the host field must hold the same
            // characters.
            assertEquals(selected.toString(), startMain(relayed).hostField.getText().toString());
        }
    }

    @Test
    public void aTapOnTheHostFieldsClearAreaEmptiesIt() throws Exception {
        Main main = startMain(null);
        idle();
        // the field sits 8 px from its parent's left edge; its clear area is two icon widths
        ColorDrawable icon = new ColorDrawable(Color.RED);
        icon.setBounds(0, 0, 16, 16);
        main.hostField.setCompoundDrawables(null, null, icon, null);
        main.hostField.setText("example.org");
        // ACTION_UP at width minus 32 px is two 16 px icon widths from the right edge, the inner
        // edge of the clear area, and a tap there must empty the field.
        main.hostField.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, main.hostField.getWidth() - 32, 10, 0));
        assertEquals("", main.hostField.getText().toString());
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsInPingPrefs() throws Exception {
        Main main = startMain(null);
        // A result page is added so that the font change can be checked on page 1 afterwards.
        main.addResult(new TaskData("Ping localhost", "64 bytes from 127.0.0.1", "", "IPv4"));
        ActivityController<EditPreferences> settings = open(main, R.id.action_settings, EditPreferences.class);
        // The settings screen hosts its PreferenceFragment in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("fontSize")).setText("20");
        ((CheckBoxPreference) fragment.findPreference("useMonospacedFont")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("enableActionText")).setChecked(false);
        // PingPrefs is checked after pause(), once the screen has left the foreground.
        settings.pause();

        SharedPreferences pingPrefs = PingApplication.instance.getPreferences();
        assertEquals("20", pingPrefs.getString("fontSize", null));
        assertTrue(pingPrefs.getBoolean("useMonospacedFont", false));
        // defaultSubject was not touched on the screen, yet PingPrefs must hold it with this
        // value.
        assertEquals("Ping/DNS results", pingPrefs.getString("defaultSubject", null));
        // The text selection entry (ActionText) follows its setting.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(main, ActionText.class)));
        // Back in Main, the result page shows the new font.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        idle();
        TextView page = main.adapter.fragments.get(1).textView;
        // The expected size is 20 sp converted to pixels; for example, a scaledDensity of 2 gives
        // 40 px, within a 0.01 tolerance.
        assertEquals(20f * main.getResources().getDisplayMetrics().scaledDensity, page.getTextSize(), 0.01f);
        assertEquals(Typeface.MONOSPACE, page.getTypeface());
    }

    /** Types into a row of the list as the user does and taps one of its buttons. */
    private static void editRow(ServerListFragment list, String entry, String host, String label, int button) {
        // The row is found by its "host label" entry text; an empty string picks the row that a
        // fab click just added.
        List<String> servers = list.servers;
        int position = servers.indexOf(entry);
        // The row view is made by calling the adapter directly without a convertView, rather than
        // taken from the ListView's children.
        View row = list.listView.getAdapter().getView(position, null, list.listView);
        ((EditText) row.findViewById(R.id.host)).setText(host);
        ((EditText) row.findViewById(R.id.label)).setText(label);
        row.findViewById(button).performClick();
    }

    private static List<List<String>> readDatabase() throws Exception {
        List<List<String>> lists = new ArrayList<>();
        // Queries run on a fresh thread, and join waits at most 10 s; lists holds the server names
        // first and the DNS server names second.
        Thread t = new Thread(() -> {
            lists.add(new ArrayList<String>(PingApplication.serverDao.getServerNames()));
            lists.add(new ArrayList<String>(PingApplication.serverDao.getDnsServerNames()));
        });
        t.start();
        t.join(10000);
        return lists;
    }

    @Test
    public void hostsAddedEditedAndDeletedOnEachServerListAreInTheDatabase() throws Exception {
        Main main = startMain(null);
        // The same steps run on the host list and then on the DNS list, each opened from its own
        // menu item.
        for (boolean dns : new boolean[] {false, true}) {
            ActivityController<ServerList> screen = open(main, dns ? R.id.action_dns_server_list : R.id.action_server_list, ServerList.class);
            ServerListFragment list = (ServerListFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
            list.fab.performClick();
            // The new row's hint differs by list: "Host:" for hosts and "IP/URL:" for DNS servers.
            assertEquals(dns ? "IP/URL:" : "Host:", ((TextView) list.listView.getAdapter().getView(0, null, list.listView)
                    .findViewById(R.id.host_hint)).getText().toString());
            // An add with an empty host is refused, so the empty new row stays in servers.
            editRow(list, "", "", "No host", R.id.addButton);
            assertTrue("an empty host is refused", list.servers.contains(""));
            editRow(list, "", "127.0.0.53", "Added", R.id.addButton);
            editRow(list, "127.0.0.53 Added", "127.0.0.53", "Edited", R.id.addButton);
            list.fab.performClick();
            editRow(list, "", "gone.example", "Gone", R.id.addButton);
            editRow(list, "gone.example Gone", "gone.example", "Gone", R.id.deleteButton);
            if (dns) editRow(list, "8.8.8.8 Google v4", "8.8.8.8", "Google v4", R.id.deleteButton);
            screen.pause().stop().destroy();
            // Destroying the screen must unregister the fragment from EventBus, or it would keep
            // receiving list events.
            assertFalse("a closed list leaves the bus", EventBus.getDefault().isRegistered(list));
        }

        // The running Main's spinner lists the new host by its label; picking it, or its
        // suggestion, puts its address into the host field.
        idle();
        Spinner spinner = main.serverSpinner;
        // The spinner shows labels, so the edited host is found as "Edited"; a position above 0
        // puts it after the prompt.
        int edited = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Edited");
        assertTrue(edited > 0);
        spinner.setSelection(edited);
        idle();
        // Selecting a label stores the address, not the label, as currentServer.
        assertEquals("127.0.0.53", main.prefs.getString("currentServer", null));
        main.hostField.requestFocus();
        main.hostField.setText("Edi");
        // Typing a label prefix must narrow the suggestions to that one host; the wait covers the
        // adapter filtering off the main thread.
        waitFor(() -> main.hostField.getAdapter().getCount() == 1, 5000);
        main.hostField.showDropDown();
        ((ListPopupWindow) ReflectionHelpers.getField(main.hostField, "mPopup")).performItemClick(0);
        assertEquals("127.0.0.53", main.hostField.getText().toString());

        // Polls the database until both lists settle: the host list holds only the edited entry,
        // and the DNS list keeps Cloudflare, gains the edited entry and loses the two deleted
        // ones.
        waitFor(() -> {
            List<List<String>> db = readDatabase();
            return db.get(0).equals(Arrays.asList("127.0.0.53 Edited"))
                    && db.get(1).contains("127.0.0.53 Edited") && db.get(1).contains("1.0.0.1 Cloudflare v4")
                    && !db.get(1).contains("8.8.8.8 Google v4") && !db.get(1).contains("gone.example Gone");
        }, 10000);
    }

    @Test
    public void theLogViewListsTheProgramsOwnLines() throws Exception {
        Main main = startMain(null);
        // A nanoTime marker keeps the line unique, so log output from earlier tests cannot satisfy
        // the wait.
        String marker = "log view test " + System.nanoTime();
        Log.i("Ping & Net", marker);
        ActivityController<LogView> screen = open(main, R.id.action_log_view, LogView.class);
        try {
            LogViewFragment log = (LogViewFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
            waitFor(() -> log.logLines.stream().anyMatch(l -> l.contains(marker)), 10000);
            // Every listed line carries the tag, so the view shows only the program's own lines.
            assertTrue(log.logLines.stream().allMatch(l -> l.contains("Ping & Net")));
            // The screen's share intent also carries the log text.
            assertTrue(screen.get().shareIntent.getStringExtra(Intent.EXTRA_TEXT).contains(marker));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void helpOpensAndItsPinghelpLinksAct() throws Exception {
        Main main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.action_help);
        // Help is started through the application context, so the intent is read from the
        // application, not from Main.
        Intent intent = shadowOf(PingApplication.instance).getNextStartedActivity();
        FinestWebViewActivity help = Robolectric.buildActivity(FinestWebViewActivity.class, intent).setup().get();
        WebView web = help.webView;
        assertEquals("file:///android_asset/help/help.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = help.getAssets().open("help/help.html")) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("pinghelp:preferences") && html.contains("pinghelp:dnsserverlist"));
        }

        // True means the help client handled the link itself, and the screen it opens is started
        // from Main.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pinghelp:preferences"));
        assertEquals(EditPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pinghelp:dnsserverlist"));
        Intent lists = shadowOf(main).getNextStartedActivity();
        assertEquals(ServerList.class.getName(), lists.getComponent().getClassName());
        assertTrue(lists.getBooleanExtra("isDNS", false));
        // a link that no installed app opens leaves the help page as it is
        shadowOf(PingApplication.instance).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.org"));
        shadowOf(PingApplication.instance).checkActivities(false);
        // A pinghelp:showStart link fills Main's host field with its last part and finishes the
        // help screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pinghelp:showStart:localhost"));
        idle();
        assertEquals("localhost", main.hostField.getText().toString());
        assertTrue(help.isFinishing());
    }

    @Test
    public void eachDialogOpensFromMain() throws Exception {
        Main main = startMain(null);
        // These menu items each show a MaterialDialog, and each dialog is dismissed before the
        // next item is clicked.
        int[] items = {R.id.action_about, R.id.action_history, R.id.action_release, R.id.action_support, R.id.action_save};
        for (int item : items) {
            shadowOf(main).clickMenuItem(item);
            idle();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (item == R.id.action_about)
                assertEquals(PingApplication.instance.userAgent, ((TextView) dialog.getCustomView().findViewById(R.id.userAgent)).getText().toString());
            if (item == R.id.action_release) {
                // isPro() is false: the warning is never hidden.
                TextView warning = dialog.getCustomView().findViewById(R.id.textView_warning);
                assertEquals(View.VISIBLE, warning.getVisibility());
                assertFalse(warning.getText().toString().isEmpty());
            }
            dialog.dismiss();
        }
    }

    /**
     * Opens Save, picks the format's radio button and confirms, then expects exactly one file with
     * that format's ending in the app's external Documents folder. Each format can therefore be
     * saved only once per test.
     */
    private File save(Main main, int format) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_save);
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.getCustomView().findViewById(format)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        String ending = format == R.id.save_as_pdf ? ".pdf" : ".txt";
        File[] files = main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles((d, name) -> name.endsWith(ending));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void saveWritesTheResultPagesAsTextAndAsPdf() throws Exception {
        Main main = startMain(null);
        StringBuilder longText = new StringBuilder("64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms\n");
        // 120 extra lines make the ping page long enough that the PDF needs more than one page.
        for (int i = 0; i < 120; i++) longText.append("line ").append(i).append('\n');
        main.results.add(new TaskData("Ping localhost", longText.toString(), "", "IPv4"));
        main.results.add(new TaskData("DNS example.org (A)", "example.org A 127.0.0.1", "", "DNS"));

        // The text file holds each result's title line followed by its text, in results order.
        String text = new String(Files.readAllBytes(save(main, R.id.save_as_txt).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Ping localhost\n64 bytes from 127.0.0.1"));
        assertTrue(text.contains("DNS example.org (A)\nexample.org A 127.0.0.1"));

        File pdf = save(main, R.id.save_as_pdf);
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // A PDF file begins with the bytes "%PDF-".
        assertEquals("%PDF-", new String(bytes, 0, 5, StandardCharsets.US_ASCII));
        // pdftotext with "-" writes the extracted text to stdout, which is read fully before
        // waitFor so the process cannot block on a full pipe.
        Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").redirectErrorStream(true).start();
        String extracted = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(extracted, 0, p.waitFor());
        assertTrue(extracted, extracted.contains("64 bytes from 127.0.0.1") && extracted.contains("line 119")
                && extracted.contains("example.org A 127.0.0.1"));
        assertTrue(extracted, extracted.contains("\f"));   // more than one page
    }
}
