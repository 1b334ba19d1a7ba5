/*
 * Opens the server list for either ping or DNS servers, chosen by the isDNS intent extra, with the
 * app's theme and a matching title, and passes theme and mode to ServerListFragment as arguments.
 */
package com.dorbera.android.ping.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;

public class ServerList extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        boolean lightTheme = ((PingApplication) getApplicationContext()).isLightTheme();

        if (lightTheme)
            setTheme(R.style.AppThemeLight);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        boolean isDNS = getIntent().getBooleanExtra("isDNS", false);

        if (isDNS) {
            setTitle(R.string.dns_server_list);
        } else {
            setTitle(R.string.ping_server_list);
        }

        // Skipped on recreation, when the FragmentManager has already restored the fragment.
        if (savedInstanceState == null) {
            Fragment serverListFragment = new ServerListFragment ();

            Bundle bundle = new Bundle();
            bundle.putBoolean("lightTheme", lightTheme);
            bundle.putBoolean("isDNS", isDNS);
            serverListFragment.setArguments(bundle);

            getFragmentManager().beginTransaction().add(android.R.id.content, serverListFragment).commit();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Finishing on pause closes the screen as soon as it is left; the fragment's onPause runs
        // first and posts the edited list.
        finish();
    }
}
