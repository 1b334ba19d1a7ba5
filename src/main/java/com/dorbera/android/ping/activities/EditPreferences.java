/*
 * Hosts the preferences fragment in the chosen theme and, each time the screen pauses, copies each
 * setting from the default shared preferences, where the fragment edits them, into the
 * application's own preferences, using a fixed default for any key that is unset. The copied
 * values also drive side effects: the ActionText component is enabled or disabled, theme and
 * analytics changes post TrackingEvent messages, analytics is switched on the application, and a
 * backup pass is requested.
 */
package com.dorbera.android.ping.activities;

import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import org.greenrobot.eventbus.EventBus;

public class EditPreferences extends AppCompatActivity {

    public final EventBus eventBus = EventBus.getDefault();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and the fragment inflate with
        // it.
        if (((PingApplication)getApplicationContext()).isLightTheme())
            setTheme(R.style.AppThemeLight);
        else
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // On recreation the FragmentManager restores the fragment itself; adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new EditPreferencesFragment()).commit();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        PingApplication application =  (PingApplication) getApplicationContext();

        SharedPreferences stickyPreferences = application.getPreferences();
        SharedPreferences.Editor stickyEditor = stickyPreferences.edit();

        SharedPreferences temporaryPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        boolean value;

        value = temporaryPreferences.getBoolean("closeButtonRight", true);
        stickyEditor.putBoolean("closeButtonRight", value);

        value = temporaryPreferences.getBoolean("enableActionText", true);
        stickyEditor.putBoolean("enableActionText", value);
        PackageManager manager = getPackageManager();
        ComponentName componentName = new ComponentName(application, "com.dorbera.android.ping.activities.ActionText");
        // A disabled component can no longer be started by intents from other apps; DONT_KILL_APP
        // keeps this process running through the change.
        manager.setComponentEnabledSetting(componentName, value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        value = temporaryPreferences.getBoolean("keepScreenOn", true);
        stickyEditor.putBoolean("keepScreenOn", value);

        value = temporaryPreferences.getBoolean("useWhiteText", false);
        stickyEditor.putBoolean("useWhiteText", value);


        String defaultAddress = temporaryPreferences.getString("defaultAddress", "");
        stickyEditor.putString("defaultAddress", defaultAddress);

        String defaultSubject = temporaryPreferences.getString("defaultSubject", "Ping/DNS results");
        stickyEditor.putString("defaultSubject", defaultSubject);

        String fontSize = temporaryPreferences.getString("fontSize", "16");
        stickyEditor.putString("fontSize", fontSize);

        value = temporaryPreferences.getBoolean("useMonospacedFont", false);
        stickyEditor.putBoolean("useMonospacedFont", value);

        value = temporaryPreferences.getBoolean("lightTheme", true);
        // The old value is read before the editor applies, so an event is posted only when the
        // theme actually flips, e.g. stored true and now false posts "dark".
        boolean previousValue = stickyPreferences.getBoolean("lightTheme", true);
        stickyEditor.putBoolean("lightTheme", value);
        if (value && !previousValue) {
            eventBus.post(new TrackingEvent("Theme", "light"));
        } else if (!value && previousValue) {
            eventBus.post(new TrackingEvent("Theme", "dark"));
        }

        value = temporaryPreferences.getBoolean("paperFormatA4", true);
        stickyEditor.putBoolean("paperFormatA4", value);


        value = temporaryPreferences.getBoolean("useGA", true);
        previousValue = stickyPreferences.getBoolean("useGA", true);
        stickyEditor.putBoolean("useGA", value);
        // Turning off posts its event before disabling analytics, turning on enables before
        // posting, so each Analytics event is posted while analytics is enabled.
        if (previousValue && !value) {
            eventBus.post(new TrackingEvent("Analytics", "off"));
            application.setAnalyticsEnabled(false);
        }
        else if (!previousValue && value) {
            application.setAnalyticsEnabled(true);
            eventBus.post(new TrackingEvent("Analytics", "on"));
        }

        String suPrefix = temporaryPreferences.getString("suPrefix", "");
        stickyEditor.putString("suPrefix", suPrefix);

        // apply writes to disk asynchronously, but later reads of the same preferences see the new
        // values at once.
        stickyEditor.apply();

        setResult(RESULT_OK);

        // Tells the backup service the preferences changed so they are included in the next
        // backup.
        new BackupManager(this).dataChanged();
    }
}
