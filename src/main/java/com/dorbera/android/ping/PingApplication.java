/*
 * Sets up app-wide state when the process starts and offers helpers that other code reaches
 * through the static instance. onCreate stores this object in a static field and installs the
 * default EventBus, on which this object receives MessageEvent and TrackingEvent. It then watches
 * the default network so DNS settings reload when the interface changes, works out build and
 * device flags, builds the user agent, opens the database DAOs, sets up analytics and creates the
 * notification channels. Static helpers classify host names and check IP literals.
 * hasLocationPermission and the network callbacks read the static instance, so they need onCreate
 * to have run first. lookupMacVendor blocks its caller until its worker thread ends.
 */
package com.dorbera.android.ping;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.widget.AutoCompleteTextView;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorbera.android.ping.db.MACDao;
import com.dorbera.android.ping.db.MACInfo;
import com.dorbera.android.ping.db.PingDatabase;
import com.dorbera.android.ping.db.ServerDao;
import com.dorbera.android.ping.dialogs.WebPageDialog;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class PingApplication extends Application {
    /**
     * Set first thing in onCreate and read by static helpers and callbacks; null before the
     * Application is created.
     */
    public static PingApplication instance;
    public static MACDao macDao;
    public static String interfaceName;
    public static ServerDao serverDao;

    /**
     * Keys whose toString gives the lowercase key text, e.g. CD.NUM_WIDGETS prints "num_widgets".
     */
    public enum CD {
        VERSION("version"),
        NUM_WIDGETS("num_widgets"),
        FLAGS("flags"),
        INSTALLER("installer");

        public final String value;

        CD(String strValue) {
            this.value = strValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final String toString() {
            return this.value;
        }
    }

    /**
     * Results of classifyAddress: OK for routable addresses and AS numbers, the others for local,
     * multicast, 240+ first octet, failed lookups and lookups attempted on the main thread.
     */
    public enum LookupResult {OK, LOCAL, ERROR, MAINTHREAD, MULTICAST, FUTURE_USE}

    public File tempFile = null;
    public boolean ping4Enabled = false;
    public boolean ping6Enabled = false;
    /**
     * Set in onCreate from the manifest debuggable flag; getFlagString reads it, so onCreate sets
     * it before building the user agent.
     */
    public boolean debuggable = false;
    public boolean emulator = false;
    public boolean initialized = false;

    public FirebaseAnalytics analytics;
    public String channelName = null;
    public Main main;
    public String userAgent;
    public EventBus eventBus;
    public UpdateableNVP nvp;

    /**
     * Keyed by the six-hex-digit vendor prefix that lookupMacVendor builds, not by the full MAC
     * address.
     */
    public final HashMap<String, MACInfo> macCache = new HashMap<String, MACInfo>();

    /**
     * Shared by both callback classes through the static interfaceName: the first callback only
     * records the interface, and only a later change of name triggers a resolver refresh.
     */
    public class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            if (interfaceName != null && !interfaceName.equals(linkProperties.getInterfaceName())) {
                /* Reload DNS resolver configuration */
                AndroidResolverConfigProvider.setContext(instance);
                ResolverConfig.refresh();
            }
            interfaceName = linkProperties.getInterfaceName();
        }
    }

    public class MyNetworkCallbackAndroidS extends ConnectivityManager.NetworkCallback {
        public MyNetworkCallbackAndroidS() {
            // On Android S and later this flag asks the system to include location-sensitive
            // details in the callbacks; otherwise the handling is the same as the older callback.
            super(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            if (interfaceName != null && !interfaceName.equals(linkProperties.getInterfaceName())) {
                /* Reload DNS resolver configuration */
                AndroidResolverConfigProvider.setContext(instance);
                ResolverConfig.refresh();
            }
            interfaceName = linkProperties.getInterfaceName();
        }
    }

    /**
     * Digests the bytes with SHA-1 and spells each byte as two uppercase hex digits, so a 20-byte
     * digest gives 40 characters.
     */
    public static String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(bytes);
        byte byteData[] = md.digest();
        char[] SHA1_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[byteData.length * 2];
        for (int i = 0; i < byteData.length; i++) {
            // The mask turns the signed byte into 0..255; e.g. byte 0xAB is -85 as a byte, becomes
            // 171, and gives indices 10 and 11, that is "AB".
            int v = byteData[i] & 0xFF;
            chars[i * 2] = SHA1_CHARS[v >>> 4];
            chars[i * 2 + 1] = SHA1_CHARS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Builds five characters, upper case for yes: debuggable, emulator, installed through a
     * package name starting with com.android.vending, signing certificate matching the fixed
     * fingerprint, then a constant "0"; e.g. a release build on a phone from that store with the
     * matching signature gives "dePS0".
     */
    public String getFlagString() {
        String ret = "";
        ret += isDebuggable() ? "D" : "d";
        ret += emulator ? "E" : "e";
        ret += (getInstallerPackage() != null) && (getInstallerPackage().startsWith("com.android.vending")) ? "P" : "p";

        boolean sigOk = false;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // Any one matching signature is enough; the comparison ignores case.
                if ("DB8645D0C99E9CE6CB82768FCA1BB1789CBA7B56".equalsIgnoreCase(sha1Hex(signature.toByteArray()))) {
                    sigOk = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "PingApplication: " + e.getMessage());
        }
        ret += (sigOk ? "S" : "s");
        ret += "0";
        return ret;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Must come first: the network callbacks and getFlagString read the static instance.
        instance = this;
        // The default bus must be installed with the index before anything calls
        // EventBus.getDefault(), or installDefaultEventBus throws EventBusException.
        EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
        eventBus = EventBus.getDefault();
        eventBus.register(this);


        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callbacks only start after registration, so interfaceName stays null until the first
        // link change is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            manager.registerDefaultNetworkCallback(new MyNetworkCallback());
        } else {
            manager.registerDefaultNetworkCallback(new MyNetworkCallbackAndroidS());
        }

        SharedPreferences prefs = getPreferences();

        // Check if debuggable
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        String hard = Build.HARDWARE;
        // Known emulator hardware names or a generic build fingerprint mark an emulator; ping is
        // then turned off for both IP versions below.
        emulator = "goldfish".equals(hard) || "ranchu".equals(hard) || Build.FINGERPRINT.startsWith("generic");

        ping4Enabled = (Ping.isPingAvailable(prefs, false)) && (emulator == false);
        ping6Enabled = (Ping.isPingAvailable(prefs, true)) && (emulator == false);

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        // Fields are joined by "/" and dots are removed from the OS release, e.g. release "8.1.0"
        // becomes "810"; getFlagString needs debuggable and emulator, which are already set above.
        userAgent = version + "/" + getVersionCode() + "/" + getFlagString() + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE.replaceAll("\\.", "");
        Log.i("Ping & Net", (new SimpleDateFormat(getResources().getString(R.string.timeformat), Locale.US)).format(new Date()));
        Log.i("Ping & Net", userAgent + ", " + getInstallerPackage() + ", " + (ping4Enabled ? "+" : "-") + "Ping, " + (ping6Enabled ? "+" : "-") + "Ping6");

        // Only debug builds and emulators get StrictMode, and violations are only logged; disk
        // reads and writes on the main thread are allowed.
        if (debuggable || emulator) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .permitDiskReads()
                    .permitDiskWrites()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        macDao = PingDatabase.getInstance(instance).macDao();
        serverDao = PingDatabase.getInstance(instance).serverDao();


        // Runs a TaskRunner with code 0 on a new thread, so onCreate returns without waiting for
        // it.
        Thread init = new Thread(new TaskRunner(0, this));
        init.start();

        nvp = new UpdateableNVP(this);

        // Obtain the FirebaseAnalytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Analytics collection is on unless the "useGA" preference was saved as false.
        setAnalyticsEnabled(prefs.getBoolean("useGA", true));

        // Create the notification channels
        CharSequence name = getString(R.string.ping_channel);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // The main channel's id is the same text as its visible name, kept in channelName for code
        // that posts to it.
        channelName = name.toString();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel mChannel = new NotificationChannel(channelName, name, importance);
        String description = getString(R.string.pingnet_notification_channel_description);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
        // A second channel with id and name "silent" uses low importance.
        notificationManager.createNotificationChannel(new NotificationChannel("silent", "silent", NotificationManager.IMPORTANCE_LOW));
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when the package info cannot be read.
     */
    public int getVersionCode() {
        int rc = -1;
        try {
            rc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // this will never happen
        }
        return rc;
    }

    /**
     * May be null, e.g. for apps installed outside a store; getFlagString checks for that before
     * calling startsWith.
     */
    public String getInstallerPackage() {
        return getPackageManager().getInstallerPackageName(getPackageName());
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public Main getMain() {
        return main;
    }

    /** ICMP ping (and so traceroute) works on this device. */
    public boolean isPingAvailable() {
        return ping4Enabled;
    }

    /** This is the free build: nothing unlocks the pro features. */
    public boolean isPro() {
        return false;
    }

    /**
     * Puts a host chosen from the list into the host field and remembers it for the next start; a
     * saved host, listed by its label, gives its address.
     */
    public void setHistory(String host, AutoCompleteTextView hostField, List<String> history) {
        for (String server : history) {
            if (server.contains(" ") && server.substring(server.indexOf(" ") + 1).equals(host)) {
                host = server.substring(0, server.indexOf(" "));
                break;
            }
        }
        // main.interrupt is true only while the field text is set; the false argument keeps the
        // field from filtering its suggestions.
        main.interrupt = true;
        hostField.setText(host, false);
        main.interrupt = false;
        // apply writes the preference in the background, so the call does not wait for disk.
        getPreferences().edit().putString("currentServer", host).apply();
    }

    public boolean isFeatureEnabled() {
        // True when bit 3 of the remotely updatable integer is set, e.g. 12 (binary 1100) gives
        // true and 7 gives false.
        return ((nvp.getInt() & 8) == 8);
    }

    public void clearTempFile() {
        tempFile = null;
    }

    /**
     * Both fine and coarse location must be granted; either one alone gives false.
     */
    public static boolean hasLocationPermission() {
        return
                (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Labels of 1 to 63 letters, digits, underscores or hyphens, not starting or ending with a
     * hyphen, joined by single dots.
     */
    public static final Pattern hostnamePattern =
            Pattern.compile(
                    "([\\p{Alnum}_]|[\\p{Alnum}_][\\p{Alnum}_-]{0,61}[\\p{Alnum}_])(\\.([\\p{Alnum}_]|[\\p{Alnum}_][\\p{Alnum}_-]{0,61}[\\p{Alnum}_]))*");
    /**
     * "AS" in either case followed by 1 to 10 digits, e.g. "as15169".
     */
    public static final Pattern asNumberPattern = Pattern.compile("[aA][sS]\\d{1,10}");
    public static final CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

    public static LookupResult classifyAddress(CharSequence hostname) {
        if (hostname == null) return LookupResult.ERROR;
        String name = hostname.toString().trim().toLowerCase();
        // An AS number such as "as15169", after trimming and lower-casing, is accepted without a
        // lookup.
        if (asNumberPattern.matcher(name).matches()) return LookupResult.OK;
        try {
            // A literal address is parsed without the network, but a name needs DNS, which Android
            // refuses on the main thread; that case returns MAINTHREAD.
            InetAddress address = InetAddress.getByName(name);
            String ipString = address.getHostAddress(); // force literal
            int ip1stByte = 0;
            // Only IPv4 text has dots, so IPv6 keeps a first octet of 0 and never yields
            // FUTURE_USE.
            if (ipString.contains(".")) {
                ip1stByte = Integer.parseInt(ipString.substring(0, ipString.indexOf(".")));
            }
            if (address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isLoopbackAddress()) return LookupResult.LOCAL;
            else if (address.isMulticastAddress()) return LookupResult.MULTICAST;
            else if (ip1stByte >= 240) return LookupResult.FUTURE_USE;
        } catch (android.os.NetworkOnMainThreadException e) {
            Log.e("Ping & Net", "cantLookUp problem: '" + hostname.toString() + "': " + e.getMessage());
            return LookupResult.MAINTHREAD;
        } catch (UnknownHostException | RuntimeException e) {
            Log.e("Ping & Net", "cantLookUp problem: '" + hostname.toString() + "': " + e.getMessage());
            return LookupResult.ERROR;
        }
        return LookupResult.OK;
    }

    public ArrayList<String> lookupMacVendor(String macAddress) {
        // Colons are removed and the first six hex digits kept, e.g. "00:1a:2b:3c:4d:5e" gives
        // "001a2b"; fewer than six characters left makes substring throw.
        String fixedMacAddress = macAddress.replaceAll(":", "").substring(0, 6);
        ArrayList<String> rc = new ArrayList<>();
        if (macCache.get(fixedMacAddress) != null) {
            MACInfo info = macCache.get(fixedMacAddress);
            // A cached entry gives manufacturer, city and country in that order, skipping null
            // fields.
            if (info.manufacturer != null) rc.add(info.manufacturer);
            if (info.city != null) rc.add(info.city);
            if (info.country != null) rc.add(info.country);
            return rc;
        }
        Thread t = new Thread(new MacLookupTask(this, fixedMacAddress, rc, macAddress));
        t.start();

        /* Wait for the lookup thread to fill the result list */
        try {
            // The caller blocks until MacLookupTask ends; if interrupted, whatever the task added
            // to rc so far is returned.
            t.join();
        } catch (InterruptedException ignored) {
        }
        return rc;
    }


    /**
     * Checks Routing via VPN
     *
     * @return true if the route creates a tunnel to a VPN
     */
    public static boolean isvpnrouted() {
        // Only interfaces that have at least one address are checked, since the name test sits
        // inside the address loop.
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface nif = networkInterfaces.nextElement();
                final Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    if (nif.getDisplayName().startsWith("tun"))
                        return true;
                    inetAddresses.nextElement();
                }
            }
        } catch (SocketException ex) {
            // Failing to list interfaces counts as no VPN.
            return false;
        }
        return false;
    }

    public static final Pattern IPV6_PREFIX_PATTERN = Pattern.compile("\\d{1,3}");
    public static final Pattern IPV6_ZONE_PATTERN = Pattern.compile("[^\\s/%]+");

    /**
     * IPv4 is checked first; everything else goes through a hand-written IPv6 check that allows a
     * "/prefix" and a "%zone".
     */
    public static boolean isIpAddress(String input) {
        InetAddressValidator validator = InetAddressValidator.getInstance();
        if (validator.isValidInet4Address(input)) {
            return true;
        }
        /* IPv6, optionally with prefix length and zone id */
        String[] parts = input.split("/", -1);
        // At most one "/"; the prefix must be 1 to 3 digits and lie in 0..128, e.g. "2001:db8::1/64".
        if (parts.length > 2) {
            return false;
        }
        if (parts.length == 2) {
            if (!IPV6_PREFIX_PATTERN.matcher(parts[1]).matches()) {
                return false;
            }
            int bits = Integer.parseInt(parts[1]);
            if (bits < 0 || bits > 128) {
                return false;
            }
        }
        String[] zoneParts = parts[0].split("%", -1);
        // At most one "%"; the zone text after it must be non-empty, without space, "/" or "%".
        if (zoneParts.length > 2 || (zoneParts.length == 2 && !IPV6_ZONE_PATTERN.matcher(zoneParts[1]).matches())) {
            return false;
        }
        String addr = zoneParts[0];
        // Only one "::" is allowed; a single leading or trailing colon that is not part of "::" is
        // rejected.
        boolean compressed = addr.contains("::");
        if (compressed && addr.indexOf("::") != addr.lastIndexOf("::")) {
            return false;
        }
        if ((addr.startsWith(":") && !addr.startsWith("::")) || (addr.endsWith(":") && !addr.endsWith("::"))) {
            return false;
        }
        // split drops trailing empty strings and a leading "::" yields two leading empty strings,
        // so the list is evened out to one empty entry standing for the "::", e.g. "::1" gives
        // ["", "1"] and "1::" gives ["1", ""].
        String[] groups = addr.split(":");
        if (compressed) {
            ArrayList<String> groupList = new ArrayList<>(Arrays.asList(groups));
            if (addr.endsWith("::")) {
                groupList.add("");
            } else if (addr.startsWith("::") && !groupList.isEmpty()) {
                groupList.remove(0);
            }
            groups = groupList.toArray(new String[0]);
        }
        if (groups.length > 8) {
            return false;
        }
        int validGroups = 0;
        int emptyGroups = 0;
        // The empty entry also counts as a group here, e.g. "2001:db8::1" counts 4 groups and
        // passes because it is compressed.
        for (int index = 0; index < groups.length; index++) {
            String group = groups[index];
            if (group.isEmpty()) {
                if (++emptyGroups > 1) {
                    return false;
                }
            } else {
                /* an embedded IPv4 address counts as two groups */
                if (index == groups.length - 1 && group.contains(".")) {
                    if (!validator.isValidInet4Address(group)) {
                        return false;
                    }
                    validGroups += 2;
                    emptyGroups = 0;
                    continue;
                }
                if (group.length() > 4) {
                    return false;
                }
                try {
                    int value = Integer.parseInt(group, 16);
                    // Up to four hex digits never exceed 65535; the negative test rejects a
                    // leading minus sign.
                    if (value < 0 || value > 65535) {
                        return false;
                    }
                    emptyGroups = 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            validGroups++;
        }
        // An uncompressed address needs exactly 8 groups; a compressed one may have fewer, since
        // "::" stands for the rest.
        return validGroups <= 8 && (validGroups >= 8 || compressed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.activity == null) {
                Toast.makeText(instance, event.message, Toast.LENGTH_SHORT).show();
        } else {
            boolean light = getPreferences().getBoolean("lightTheme", true);
            // The font size preference is stored as text, so a non-numeric value makes parseInt
            // throw.
            int fontSize = Integer.parseInt(getPreferences().getString("fontSize", "16"));
            View mDecorView = event.activity.findViewById(android.R.id.content);

            Snackbar snackbar = Snackbar.make(mDecorView, event.message.toString(), (event.shortDuration ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG));

            // The colors flip: a light theme gets a dark bar with pale text, a dark theme a light
            // bar with darker text.
            int bgColor = light ? 0xff222222 : 0xffdddddd;

            snackbar.getView().setBackgroundColor(bgColor);
            // On SDK 35+ keep the Snackbar above the navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                int orientation = getResources().getConfiguration().orientation;
                String navDimenID = orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape";
                final int navId = getResources().getIdentifier(navDimenID, "dimen", "android");
                // Start with the Snackbar's current margins
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();
                int leftMargin = params.leftMargin;
                int topMargin = params.topMargin;
                int rightMargin = params.rightMargin;
                int bottomMargin = params.bottomMargin;

                // Add the navigation bar height to the bottom margin
                int navBarHeight = getResources().getDimensionPixelSize(navId);
                bottomMargin += navBarHeight;

                // Apply the updated margins to the Snackbar
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                snackbar.getView().setLayoutParams(params);
            }
            TextView messageView = snackbar.getView().findViewById(R.id.snackbar_text);
            messageView.setTextSize(fontSize);
            // The message is cut to two lines; the action button gets the same size, color and
            // bold face as the message.
            messageView.setMaxLines(2);
            messageView.setTextColor(light ? 0xffa0c0d0 : 0xff407080);
            messageView.setTypeface(messageView.getTypeface(), Typeface.BOLD);
            TextView actionView = snackbar.getView().findViewById(R.id.snackbar_action);
            actionView.setTextSize(fontSize);
            actionView.setTextColor(light ? 0xffa0c0d0 : 0xff407080);
            actionView.setTypeface(messageView.getTypeface(), Typeface.BOLD);
            // The action button appears only when the event carries a page, and opens it in a
            // WebPageDialog.
            if (event.page != null) {
                snackbar.setAction(R.string.show_page, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebPageDialog webPageDialog = new WebPageDialog(event.page, event.url);
                        webPageDialog.dialog.show();
                    }
                });
            }
            snackbar.show();
        }
    }

    @Subscribe
    public void onTrackingEvent(TrackingEvent event) {
        Bundle bundle = new Bundle();
        if (event.screenView) {
            event.params.entrySet().forEach(new DispatchConsumer(0, bundle));
            bundle.putString("name", event.name);
            analytics.logEvent("screen", bundle);
        } else {
            bundle.putString("action", event.action);
            analytics.logEvent(event.name, bundle);
        }
    }

    public void setAnalyticsEnabled(boolean flag) {
        analytics.setAnalyticsCollectionEnabled(flag);
    }

    /**
     * Each captures the text of one JSON string field up to the first following quote, since the
     * group is lazy.
     */
    public static final Pattern organizationPattern = Pattern.compile("\"organizationName\":\"(.*?)\"");
    public static final Pattern cityPattern = Pattern.compile("\"city\":\"(.*?)\"");
    public static final Pattern countryPattern = Pattern.compile("\"country\":\"(.*?)\"");

    public ArrayList<String> lookupDomains(String ipAddress) {
        ArrayList<String> rc = new ArrayList<>();
        // Only addresses classifyAddress calls OK are looked up; local, multicast, 240+ and
        // failing ones give an empty list.
        if (classifyAddress(ipAddress) == LookupResult.OK) try {
            Pattern domainsPattern = Pattern.compile(nvp.getString2(R.string.domains_pattern));
            Date now = new Date();
            // Dates older than 180 days are dropped: 180 x 24 x 60 x 60 x 1000 = 15,552,000,000
            // ms, more than an int holds, hence the long literals.
            long retain = now.getTime() - (180L * 24L * 60L * 60L * 1000L);
            SimpleDateFormat parser = new SimpleDateFormat(nvp.getString2(R.string.securitytrails_dateformat), Locale.US);
            String url = nvp.getString2(R.string.domains_url) + ipAddress;
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("accept", "application/json");
            extraHeaders.put("X-auth-token", "YOUR_API_KEY");
            String result = Globals.fetch(url, 2, 10, extraHeaders);
            Matcher matchResult = domainsPattern.matcher(result);
            // Group 1 of the remote pattern is the domain and group 2 its date; a date that fails
            // to parse just skips that domain.
            while (matchResult.find()) {
                String l_checkdate = matchResult.group(2).trim();
                try {
                    Date d = parser.parse(l_checkdate);
                    if (d.getTime() > retain) {
                        rc.add(matchResult.group(1).trim());
                    }
                } catch (ParseException ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("Ping & Net", "IP2Domain problem for " + ipAddress + " : " + e.getMessage());
        }
        return rc;
    }

    /**
     * Light only when the preference is on (true by default) and the system is not in night mode.
     */
    public boolean isLightTheme() {
        return getPreferences().getBoolean("lightTheme", true) && ((getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES);
    }

}
