package com.dorbera.android.ping.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;

/**
 * Hosts LogViewFragment, which keeps shareIntent up to date with the collected log lines; the
 * Share menu item sends it.
 */
public class LogView extends AppCompatActivity {

    /** The log as a text/plain ACTION_SEND, set by LogViewFragment.emailLog. */
    public Intent shareIntent;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        if (((PingApplication) getApplicationContext()).isLightTheme())
            setTheme(R.style.AppThemeLight);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new LogViewFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_share_log, Menu.NONE, R.string.action_share_log)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share_log && shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_log)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
