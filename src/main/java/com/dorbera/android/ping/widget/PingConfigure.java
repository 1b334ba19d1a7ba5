/*
 * Lets the user set up or change one home screen widget that pings a server, and holds the static
 * helpers that read and write each widget's settings in the "PingPrefs" shared preferences.
 * Settings are stored per widget under a prefix plus the widget id, and the prefix alone holds the
 * values saved most recently, which most getters use as the default for a widget that has none.
 * onCreate fills the form from those getters, and the save listener writes both sets of keys. For
 * a new widget, the save listener also registers the id and asks scheduleUpdate for a first alarm,
 * which starts PingService. The server history comes in on a sticky ServerListEvent and goes back
 * out the same way.
 */
package com.dorbera.android.ping.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.dorbera.android.ping.Globals;
import com.dorbera.android.ping.MatchEverywhereListAdapter;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PingConfigure extends AppCompatActivity {

    public AutoCompleteTextView serverInput;
    public SmartMaterialSpinner intervalSpinner;
    public EditText maxTimeInput;
    public CheckBox slowNotifCheck;
    public CheckBox unreachableNotifCheck;
    public ToggleSwitch pingTypeSwitch;
    public EditText portInput;
    public PingApplication app;
    /**
     * Comes from the launching intent's extras. It keys every per-widget preference and is also
     * the request code of the alarm's PendingIntent.
     */
    public int appWidgetId = 0;
    /**
     * True when the launching intent carries a "Reconfigure" extra. Saving then leaves the result,
     * the registered id set and the alarm schedule untouched.
     */
    public boolean reconfiguring = false;
    /**
     * Replaced by onServerListEvent when a sticky ServerListEvent is delivered. It is mutated in
     * place on save, with the newest server moved to the front.
     */
    public ArrayList serverHistory = new ArrayList();

    /**
     * Decoded once, when the class is initialised, through PingApplication.instance, so the
     * application object must already exist by then.
     */
    public static final Bitmap notificationIcon =
            BitmapFactory.decodeResource(PingApplication.instance.getResources(),
                    R.drawable.ic_launcher);
    public static final EventBus eventBus = EventBus.getDefault();
    public Spinner networkInterfaceSpinner;

    /**
     * Parses the "|"-joined id string, for example "12|40" gives {12, 40}. A missing or empty
     * value gives an empty set. If an entry fails to parse, the ids already added are kept and the
     * error is only logged.
     */
    public static HashSet loadWidgetIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        HashSet result = new HashSet();
        try {
            String oldIds = prefs.getString("widgetIDs", "");
            if (oldIds.length() > 0) {
                for (String id : Arrays.asList(oldIds.split("\\|"))) {
                    result.add(Integer.parseInt(id));
                }
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "problem loading widgetIDs: " + e);
        }
        return result;
    }

    /**
     * Stores the pairs as two parallel "|"-joined strings, the first values under pingTimes1_ and
     * the second under pingTimes2_. Two pairs (1000, 5) and (2000, 7) give "1000|2000" and "5|7",
     * and an empty list stores two empty strings.
     */
    public static void savePingTimes(Context context, int id, ArrayList<Pair<Long, Integer>> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
        String rtts = "", results = "";

        for (Pair<Long, Integer> item : list) {
            if (rtts.length() > 0) {
                rtts += "|";
                results += "|";
            }

            rtts += item.first;
            results += item.second;
        }
        editor.putString("pingTimes1_" + id, rtts);
        editor.putString("pingTimes2_" + id, results);
        editor.apply();
    }

    /**
     * Writes the inverse of loadWidgetIds. Each element is cast to int, so the set must hold only
     * Integer ids.
     */
    public static void saveWidgetIds(Context context, HashSet ids) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
        String saveIds = "";

        for (Object item : ids) {
            int i = (int) item;
            if (saveIds.length() > 0)
                saveIds += "|";
            saveIds += i;
        }

        editor.putString("widgetIDs", saveIds);
        editor.apply();
    }

    /**
     * Schedules one exact wake-up for the widget, interval seconds from now. If exact alarms are
     * not allowed, it posts a notification that opens the exact-alarm settings screen instead.
     */
    public static void scheduleUpdate(int id, int interval, Context context) {
        AlarmManager alarmManager;
        NotificationManager notificationManager;
        alarmManager =
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // On Android 12 and later, exact alarms need the user's grant. Without it no alarm is set
        // and only the notification, or a log line, reports the problem.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()) {
            notificationManager =
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            if (notificationManager.areNotificationsEnabled()) {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context,
                                PingApplication.instance.channelName);

                Intent intent =
                        new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE);

                builder
                        .setContentTitle("Permission not granted")
                        .setContentText(PingApplication.instance.getResources().getString(
                                R.string.permission_missing_text))
                        .setSmallIcon(R.drawable.ic_schedule_white_24dp)
                        .setLargeIcon(notificationIcon)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(Color.WHITE)
                        .setContentIntent(pendingIntent);

                // The widget id doubles as the notification id, which lets PingProvider.onDeleted
                // cancel this notification by the same id.
                notificationManager.notify(id, builder.build());
            } else {
                Log.w("Ping & Net",
                        PingApplication.instance.getResources().getString(R.string.widget_permission_error));
            }
        } else {
            // Don't create alarm if no server is set
            if (!getServer(PingApplication.instance, id).equals("www.server.com")) {
                // The action, component and request code (the widget id) must match the
                // PendingIntent that PingProvider.onDeleted rebuilds. Otherwise its cancel would
                // not find this alarm.
                Intent intent = new Intent("PingWidgetAction");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                intent.setComponent(new ComponentName(context, PingService.class));
                PendingIntent pendingIntent =
                        PendingIntent.getForegroundService(context, id, intent,
                                PendingIntent.FLAG_IMMUTABLE);

                // Example: with interval 1, as used after the first save, the service is started
                // about 1000 ms later. The alarm fires even in Doze, but only once, so each
                // further update needs a new call.
                alarmManager
                        .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + interval * 1000, pendingIntent);
            }
        }
    }

    public static void clearPingTimes(Context context, int id) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
        editor.remove("pingTimes1_" + id);
        editor.remove("pingTimes2_" + id);
        editor.apply();
    }

    /**
     * Clears the per-widget keys listed here for a deleted widget. The prefix-only default keys
     * are kept, so later widgets still inherit them.
     */
    public static void removeWidgetPrefs(Context context, int id) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
        editor.remove("server_" + id);
        editor.remove("interval2_" + id);
        editor.remove("maxTimeNotif_" + id);
        editor.remove("notifSlow_" + id);
        editor.remove("notifUnreachable_" + id);
        editor.remove("pingTimes1_" + id);
        editor.remove("pingTimes2_" + id);
        editor.remove("small_" + id);
        editor.remove("active_" + id);
        editor.apply();
    }

    public static String getServer(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getString("server_" + id, "www.server.com");
    }

    /**
     * Returns a position in the interval spinner, not a number of seconds. The lookup falls back
     * from interval2_<id> to the shared interval2_ key and then to 1. Example: a new widget 42
     * with no own key, after another widget saved position 3, gets 3.
     */
    public static int getInterval(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("interval2_" + id, prefs.getInt("interval2_", 1));
    }

    public static boolean isActive(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("active_" + id, false);
    }

    /**
     * This getter and the ones that follow use the same two-step fallback. The per-widget key
     * wins, then the value saved last for any widget, then the hard-coded default.
     */
    public static int getMaxTimeNotif(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("maxTimeNotif_" + id, prefs.getInt("maxTimeNotif_", 250));
    }

    public static boolean isNotifSlow(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        boolean default2 = prefs.getBoolean("notifSlow_", true);
        return prefs.getBoolean("notifSlow_" + id, default2);
    }

    public static boolean isNotifUnreachable(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        boolean default2 = prefs.getBoolean("notifUnreachable_", true);
        return prefs.getBoolean("notifUnreachable_" + id, default2);
    }

    public static String getPingType(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getString("pingType_" + id, prefs.getString("pingType_", "ICMP"));
    }

    public static int getPort(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("port_" + id, prefs.getInt("port_", 80));
    }

    /**
     * The entry order depends on which ICMP variants the application reports. A stored position
     * can therefore map to a different type if that availability changes, for example position 2
     * is TCP with both variants but HTTP with only one.
     */
    public final ArrayList<String> pingTypes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = ((PingApplication) getApplicationContext());
        SharedPreferences prefs = app.getPreferences();

        // The theme must be set before super.onCreate and setContentView so that the dialog style
        // applies to the inflated layout.
        if (app.isLightTheme()) setTheme(R.style.Theme_Ping_Light_Dialog);
        else setTheme(R.style.Theme_Ping_Dark_Dialog);

        super.onCreate(savedInstanceState);
        // Registering here lets a sticky ServerListEvent already on the bus arrive before the
        // server adapter is built from serverHistory.
        eventBus.register(this);

        if (app.ping4Enabled) pingTypes.add("ICMP v4");
        if (app.ping6Enabled) pingTypes.add("ICMP v6");
        pingTypes.add("TCP");
        pingTypes.add("HTTP");

        setContentView(R.layout.ping_configure);

        serverInput = (AutoCompleteTextView) findViewById(R.id.widgetServer);
        intervalSpinner = (SmartMaterialSpinner) findViewById(R.id.widgetInterval);
        maxTimeInput = (EditText) findViewById(R.id.maxTimeNotif);
        slowNotifCheck = (CheckBox) findViewById(R.id.notifSlow);
        unreachableNotifCheck = (CheckBox) findViewById(R.id.notifUnreachable);
        portInput = (EditText) findViewById(R.id.port);

        findViewById(R.id.widgetSave).setOnClickListener(saveClickListener);
        findViewById(R.id.widgetCancel).setOnClickListener(cancelClickListener);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only the presence of the extra matters, not its value.
            reconfiguring = extras.getCharSequence("Reconfigure") != null;
        }
        // finish only schedules the close, so the rest of onCreate still runs with the invalid id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Starts with RESULT_CANCELED, so the host discards a new widget whenever the activity
        // ends without a successful save, whether by back, cancel or a dialog.
        setResult(RESULT_CANCELED, resultValue);


        // The interval is stored as a spinner position, so the getter's value is used directly as
        // the selection index.
        intervalSpinner.setItem(Arrays.asList(getResources().getStringArray(R.array.time_options)));
        // Preselect current values
        intervalSpinner.setSelection(getInterval(PingConfigure.this, appWidgetId));
        maxTimeInput.setText("" + getMaxTimeNotif(PingConfigure.this, appWidgetId));
        slowNotifCheck.setChecked(isNotifSlow(PingConfigure.this, appWidgetId));
        unreachableNotifCheck.setChecked(isNotifUnreachable(PingConfigure.this, appWidgetId));
        portInput.setText("" + getPort(PingConfigure.this, appWidgetId));

        pingTypeSwitch = (ToggleSwitch) findViewById(R.id.widgetPingType);
        pingTypeSwitch.setEntries(pingTypes);

        // Preselect stored ping type
        int index = getPref(appWidgetId, "pingTypePos_", 0);

        // Guards against a position saved when the list was longer. Example: HTTP was position 3
        // with four entries, but only three entries now exist, so the first entry is chosen.
        if (index >= pingTypes.size()) index = 0;

        pingTypeSwitch.setCheckedPosition(index);
        // Preset server list
        serverInput.setAdapter(new MatchEverywhereListAdapter(this, serverHistory));
        // A reconfigured widget shows its own server. A new widget starts from the application's
        // "currentServer" preference.
        if (reconfiguring) {
            serverInput.setText(getServer(PingConfigure.this, appWidgetId));
        } else {
            serverInput.setText(prefs.getString("currentServer", ""));
        }
        serverInput.setTextColor(prefs.getBoolean("useWhiteText", false) ? Color.WHITE : Color.BLACK);

        networkInterfaceSpinner = (Spinner) findViewById(R.id.networkInterface);

        ArrayList<String> interfaces = new ArrayList();
        interfaces.add(0, getResources().getString(R.string.default_interface));
        // The next insert slot after the default entry at index 0, so prefixes stay in discovery
        // order.
        int i = 1;
        try {
            for (Enumeration<NetworkInterface> n =
                 NetworkInterface.getNetworkInterfaces(); n.hasMoreElements(); ) {
                NetworkInterface intf = n.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String name = intf.getDisplayName();
                    String addr = inetAddress.getHostAddress();

                    // Keeps non-loopback IPv4 addresses without a scope suffix, each reduced to
                    // the prefix up to its last dot, and skips prefixes already listed.
                    if (!name.startsWith("lo") && !addr.contains("%") &&
                            !interfaces.contains(addr.substring(0, addr.lastIndexOf(".") + 1)) &&
                            Globals.IPV4_PATTERN.matcher(addr).matches()) {
                        interfaces.add(i, addr.substring(0, addr.lastIndexOf(".") + 1));
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "Problem getting network interfaces: " + e);
        }
        // Creating adapter for network interface spinner
        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, interfaces);

        // Drop down layout style
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        networkInterfaceSpinner.setAdapter(adapter);

        // The stored value is the prefix string itself, or "-" for the default entry, so it is
        // looked up by text rather than by position. This lookup has no shared fallback.
        networkInterfaceSpinner.setSelection(adapter.getPosition(getPref(appWidgetId, "networkIntf_", "-")));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean granted = true;

        // Verify that the user has granted permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(PingApplication.instance,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }

        // On Android 13 and later, notifications need a runtime grant. The dialog cannot be
        // dismissed without choosing Grant or Deny.
        if (!granted) {
            new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.notificationsDisabledTitle))
                    .content(getResources().getString(R.string.notificationsDisabledDesc))
                    .cancelable(false)
                    .positiveText("Grant")
                    .negativeText("Deny")
                    .callback(
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The same request code is checked in
                                    // onRequestPermissionsResult.
                                    int REQUEST_NOTIFICATION_PERMISSION = 8;
                                    final String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
                                    ActivityCompat.requestPermissions(PingConfigure.this, notifications,
                                            REQUEST_NOTIFICATION_PERMISSION);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Denial only shows a message. Configuration continues without
                                    // notifications.
                                    eventBus.post(new MessageEvent(PingConfigure.this,
                                            getResources().getString(R.string.exactAlarmsDenied)));
                                }
                            }).show();
        }

        // Check and request the exact alarm permission
        AlarmManager alarmManager =
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
        // This check can show a second dialog alongside the notification one. Both are independent
        // of each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()) {
            Activity owner = this;

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.permission_alert_title)
                    .setMessage(R.string.permission_alert_text)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Open the exact alarm permission settings
                                    Intent intent =
                                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                    startActivity(intent);

                                    // Closing the activity here leaves the RESULT_CANCELED result
                                    // in place, so a new widget is not added until the user grants
                                    // the permission and configures again.
                                    owner.finish();
                                }
                            })
                    .create()
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters so the default bus stops holding and notifying the destroyed activity.
        eventBus.unregister(this);
        super.onDestroy();
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        /**
         * Writes widget settings to shared preferences and schedules the widget.
         */
        @Override
        public void onClick(View v) {

            try {
                boolean valid = true;

                // Uses &= rather than && so both fields are tested and each invalid one shows its
                // own error.
                valid &= ((FormEditText) PingConfigure.this.findViewById(R.id.maxTimeNotif)).testValidity();
                valid &= ((FormEditText) PingConfigure.this.findViewById(R.id.port)).testValidity();

                String pingServer =
                        serverInput.getText().toString().trim().toLowerCase();
                String pingTypeStr =
                        pingTypes.get(pingTypeSwitch.getCheckedPosition());
                boolean has6 = PingApplication.instance.ping6Enabled;

                // Any ":" in the server is treated as an IPv6 address, which IPv4 ICMP cannot
                // reach.
                if (pingServer.contains(":") && pingTypeStr.equals("ICMP v4")) {
                    eventBus.post(new MessageEvent(PingConfigure.this,
                            "Can't use IPv4 to ping IPv6 address"));
                    valid = false;
                }
                if (!has6 && pingTypeStr.equals("ICMP v6")) {
                    eventBus.post(new MessageEvent(PingConfigure.this,
                            "ping6 is not available on this device"));
                    valid = false;
                }

                // Returns before finish, so the form stays open for correction.
                if (!valid) return;

                int intervalPosition = intervalSpinner.getSelectedItemPosition();
                int maxTime = Integer.parseInt(maxTimeInput.getText().toString());
                boolean notifSlow = slowNotifCheck.isChecked();
                boolean notifUnreachable = unreachableNotifCheck.isChecked();
                int port = Integer.parseInt(portInput.getText().toString());
                int pingTypePos = pingTypeSwitch.getCheckedPosition();
                String pingNetIntf =
                        networkInterfaceSpinner.getSelectedItemPosition() > 0 ? (String) networkInterfaceSpinner.getSelectedItem() : "-";

                // Store new settings
                final SharedPreferences.Editor editor =
                        app.getPreferences().edit();
                editor.putString("server_" + appWidgetId, pingServer);
                editor.putInt("interval2_" + appWidgetId, intervalPosition);
                editor.putInt("maxTimeNotif_" + appWidgetId, maxTime);
                editor.putBoolean("notifSlow_" + appWidgetId, notifSlow);
                editor.putBoolean("notifUnreachable_" + appWidgetId, notifUnreachable);
                editor.putInt("port_" + appWidgetId, port);
                editor.putString("pingType_" + appWidgetId, pingTypeStr);
                editor.putInt("pingTypePos_" + appWidgetId, pingTypePos);
                editor.putString("networkIntf_" + appWidgetId, pingNetIntf);
                editor.putBoolean("small_" + appWidgetId, false);
                // Mark the widget as active
                editor.putBoolean("active_" + appWidgetId, true);
                // Store default values
                editor.putInt("interval2_", intervalPosition);
                editor.putInt("maxTimeNotif_", maxTime);
                editor.putBoolean("notifSlow_", notifSlow);
                editor.putBoolean("notifUnreachable_", notifUnreachable);
                editor.putInt("port_", port);
                editor.putString("pingType_", pingTypeStr);
                editor.putInt("pingTypePos_", pingTypePos);

                editor.apply();

                // Update server history
                serverHistory.remove(pingServer);
                // Removing first keeps each server once and moves a reused server to the front.
                serverHistory.add(0, pingServer);
                // Posting sticky keeps the list on the bus for later subscribers, including the
                // next instance of this activity.
                eventBus.postSticky(new ServerListEvent(serverHistory, null, null));

                // Only a new widget needs the OK result, registration in the id set and a first
                // alarm.
                if (!reconfiguring) {
                    // Return result
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);

                    // Register widget id
                    HashSet allWidgetIds = PingConfigure.loadWidgetIds(PingConfigure.this);
                    allWidgetIds.add(appWidgetId);
                    // The id must be in this set before any ping result arrives, because
                    // PingProvider ignores events for ids that are not in it.
                    PingConfigure.saveWidgetIds(PingConfigure.this, allWidgetIds);

                    // Schedule the first widget update
                    PingConfigure.scheduleUpdate(appWidgetId, 1,
                            PingConfigure.this);
                }
                // Reached only after a successful save, because any exception above jumps to the
                // catch.
                eventBus.post(new TrackingEvent("widget_configured"));
            } catch (Exception e) {
                // Catches failures such as a non-numeric field in parseInt. If it fails before
                // setResult, the result stays RESULT_CANCELED and a new widget is not added.
                eventBus.post(new MessageEvent(PingConfigure.this,
                        "Configuration error - widget has not been created"));
                Log.e("Ping & Net", "Configuration error - widget has not been created: " + e);
            }
            finish();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Same fallback as the static getters: pref plus id, then the bare pref, then defaultValue.
     */
    private int getPref(int id, String pref, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
        return prefs.getInt(pref + id, prefs.getInt(pref, defaultValue));
    }

    /**
     * Unlike the int overload, this has no shared-key fallback and goes straight to defaultValue.
     */
    private String getPref(int id, String pref, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);

        return prefs.getString(pref + id, defaultValue);
    }

    /**
     * Copies the list so later in-place edits here do not change the list held by the event. An
     * adapter built earlier keeps the list it was given.
     */
    @Subscribe(sticky = true)
    public void onServerListEvent(ServerListEvent event) {
        ArrayList servers = event.getServers();

        serverHistory = new ArrayList(servers);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        // Matches the code sent from the notification dialog. An empty result, which can come from
        // a cancelled request, is ignored.
        if (requestCode == 8 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                eventBus.post(new MessageEvent(this,
                        this.getResources().getString(R.string.exactAlarmsDenied)));
            }
        }
    }
}
