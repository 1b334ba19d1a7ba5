package com.dorbera.android.ping.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dorbera.android.ping.R;

/**
 * The settings shown by EditPreferences: res/xml/preferences.xml, kept in the default shared
 * preferences, from which EditPreferences copies them into PingPrefs when it pauses.
 */
public class EditPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
