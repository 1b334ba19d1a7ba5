/*
 * Configuration screen for a Wake-on-LAN widget. It reads the widget id from the launching intent,
 * first sets a cancelled result, and fills the IP, MAC, port and name fields from the "wol_*" keys
 * stored per widget. IP and MAC suggestions come from a sticky ServerListEvent received while the
 * screen is registered on the bus. On save, a valid port stores all four values, sets an OK
 * result, redraws the widget through WolProvider and finishes.
 */
package com.dorbera.android.ping.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.MatchEverywhereListAdapter;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WolConfigure extends AppCompatActivity {

    /**
     * This is 0, the same value as AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without the
     * id extra reaches the finish() branch below.
     */
    public static final int defaultValue = 0;

    public PingApplication app;

    public int widgetId = defaultValue;
    public final EventBus eventBus = EventBus.getDefault();

    public AutoCompleteTextView ipEdit;
    public AutoCompleteTextView macEdit;
    public FormEditText portEdit;
    public EditText nameEdit;

    /**
     * Replaced, not filled in place, by onServerListEvent; the adapters built in onCreate get
     * whatever lists exist at that moment.
     */
    public ArrayList ipSuggestions = new ArrayList();
    public ArrayList macSuggestions = new ArrayList();

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        app = (PingApplication) getApplicationContext();
        
        // The theme must be set before super.onCreate and setContentView for it to apply to the
        // inflated layout.
        if (app.isLightTheme()) {
            setTheme(R.style.AppThemeNavBarLightWidget);
        } else {
            setTheme(R.style.AppThemeNavBarDarkWidget);
        }

        super.onCreate(savedInstanceState);

        // Registering before the adapters are built lets a sticky ServerListEvent replace the
        // suggestion lists first, so the adapters in onCreate receive the new lists.
        eventBus.register(this);

        setContentView(R.layout.wol_configure);

        ipEdit = (AutoCompleteTextView) findViewById(R.id.targetIp);
        ipEdit.setAdapter(new MatchEverywhereListAdapter(this, ipSuggestions));
        macEdit = (AutoCompleteTextView) findViewById(R.id.macAddress);
        macEdit.setAdapter(new MatchEverywhereListAdapter(this, macSuggestions));
        portEdit = (FormEditText) findViewById(R.id.targetPort);
        nameEdit = (EditText) findViewById(R.id.targetName);

        View saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(saveClickListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, defaultValue);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only marks the activity to close; the rest of onCreate still runs.
            finish();
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Under the app widget configuration contract, a cancelled result means backing out of the
        // screen discards the new widget.
        setResult(RESULT_CANCELED, resultValue);

        ipEdit.setText("" + loadIp(this, widgetId));
        macEdit.setText("" + getSharedPreferences("PingPrefs", MODE_PRIVATE).getString("wol_mac_" + widgetId, ""));
        // When nothing is stored the port field shows 9, the same default WolProvider uses when
        // sending.
        portEdit.setText("" + getSharedPreferences("PingPrefs", MODE_PRIVATE).getInt("wol_port_" + widgetId, 9));
        nameEdit.setText("" + getSharedPreferences("PingPrefs", MODE_PRIVATE).getString("wol_name_" + widgetId, ""));
    }

    @Override
    public final void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                portEdit = (FormEditText) findViewById(R.id.targetPort);
                // An invalid port returns without finishing, so the user stays on the screen to
                // correct it.
                if (!portEdit.testValidity()) return;

                String ip = ipEdit.getText().toString();
                String mac= macEdit.getText().toString();
                int port = Integer.parseInt(portEdit.getText().toString());
                String name = nameEdit.getText().toString();

                // The values are written through app.getPreferences(), while loadIp and the
                // defaults above read the "PingPrefs" file.
                SharedPreferences prefs = app.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("wol_ip_" + widgetId, ip);
                editor.putString("wol_mac_" + widgetId, mac);
                editor.putInt("wol_port_" + widgetId, port);
                editor.putString("wol_name_" + widgetId, name);
                editor.apply();

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);

                // Redraws the widget right away so its label and IP reflect the new settings.
                WolProvider.updateWidget(WolConfigure.this, widgetId);

                eventBus.post(new TrackingEvent("wol_widget_configured"));

            } catch (Exception e) {
                // A parse or storage failure shows a message and still finishes, so the result
                // stays cancelled.
                eventBus.post(new MessageEvent(WolConfigure.this, "Configuration error - WOL widget has not been created"));
                Log.w("Ping & Net", "Configuration error - WOL widget has not been created: " + e.getMessage());
            }

            finish();
        }
    };

    /**
     * Returns an empty string when no IP was saved for the widget; WolProvider uses this both for
     * the label and when sending.
     */
    public static String loadIp(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", MODE_PRIVATE);
        return prefs.getString("wol_ip_" + appWidgetId, "");
    }

    /**
     * Sticky delivery hands over the last posted server list as soon as the activity registers.
     */
    @Subscribe(sticky = true)
    public void onServerListEvent(ServerListEvent event) {
        ipSuggestions = new ArrayList(ServerListEvent.servers);
        macSuggestions = new ArrayList(ServerListEvent.macs);
    }

}
