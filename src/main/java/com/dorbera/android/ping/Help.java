package com.dorbera.android.ping;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StringRes;
import android.util.Log;
import android.webkit.WebView;

import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.FinestWebViewActivity;
import com.thefinestartist.finestwebview.listeners.BroadCastManager;
import com.thefinestartist.finestwebview.listeners.WebViewListener;
import com.dorbera.android.ping.activities.EditPreferences;
import com.dorbera.android.ping.activities.ServerList;
import com.dorbera.android.ping.events.SetServerEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the help page in a FinestWebView activity in the app's theme colour and handles the page's
 * pinghelp: links itself.
 */
public class Help {

    public String title;

    final public EventBus eventBus = EventBus.getDefault();

    public final Activity activity;
    public final int titleResId;

    public Help(Activity activity, @StringRes int titleResId) {

        this.activity = activity;
        this.titleResId = titleResId;
    }

    /**
     * Overwrites the title field on every call.
     */
    public final void showHelp() {

        final PingApplication app = PingApplication.instance;
        // The theme colour: the one the app's floating buttons use.
        final int themeColor = 0xff407080;
        title = activity.getResources().getString(R.string.activity_title_help);

        FinestWebView view = new FinestWebView(activity);

        // pick the theme of the help view
        if(!app.isLightTheme())
            view.e = R.style.FinestWebViewThemeDark;
        else
            view.e = R.style.FinestWebViewThemeLight;

        view.r = Boolean.TRUE;
        // Calls the page's flags function with the app flags and the SDK level, e.g. on API 28 the
        // string ends in ",28)".
        view.s = "javascript: flags('" + app.getFlagString() + "'," + Build.VERSION.SDK_INT + ")";
        view.q = Boolean.TRUE;
        view.f = Boolean.FALSE;

        // All eight fields get the same theme colour.
        view.g = themeColor;
        view.h = themeColor;
        view.i = themeColor;
        view.j = themeColor;
        view.k = themeColor;
        view.l = themeColor;
        view.m = themeColor;
        view.n = themeColor;

        view.t = title;
        view.u = "Ping & Net";
        view.v = new MyOverrideURLLoading();
        view.x = activity.getResources().getString(titleResId);
        view.w = null;

        // register listeners and start the web view activity
        view.d = System.identityHashCode(view);
        ArrayList listeners = view.c;
        Activity context = view.b;
        // A BroadCastManager is only created when there are listeners.
        if(!listeners.isEmpty()) {
            new BroadCastManager(context, view.d, listeners);
        }

        FinestWebView.BuilderEvent builderEvent = view.new BuilderEvent();
        view.a.postSticky(builderEvent);

        Intent intent = new Intent(context, FinestWebViewActivity.class);
        // The flag lets the start work even when the launching context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Base.a().startActivity(intent);
        if(context instanceof Activity) {
            context.overridePendingTransition(view.o.intValue(), view.p.intValue());
        }

        // report click to event bus
        TrackingEvent evt = new TrackingEvent("help");
        eventBus.post(evt);
    }

    public static class MyWebViewListener extends WebViewListener {
        @Override
        public final void a() {}
        @Override
        public final void b() {}
        @Override
        public final void c() {}
    }

    /**
     * Returns true whenever it handles the URL itself instead of the web view.
     */
    public class MyOverrideURLLoading implements FinestWebView.OverrideURLLoading {
        @Override
        public final boolean a(WebView webView, String url) {

            // check for PingHelp: urls
            if(url.toLowerCase().startsWith("pinghelp:")) {
                // 9 is the length of "pinghelp:", e.g. "pinghelp:finish" gives "finish"; the
                // scheme check ignores case.
                String action = url.substring(9);
                if(action.equalsIgnoreCase("finish")) {
                    Activity activity = (Activity) webView.getContext();
                    activity.finish();
                    return true;
                }
                else if(action.equalsIgnoreCase("preferences")) {
                    Intent intent = new Intent(Help.this.activity, EditPreferences.class);
                    // Request code 1 identifies the result in the starting activity.
                    Help.this.activity.startActivityForResult(intent, 1);
                    return true;
                }
                else if(action.equalsIgnoreCase("dnsserverlist")) {
                    Intent intent = new Intent(Help.this.activity, ServerList.class);
                    intent.putExtra("isDNS", Boolean.TRUE);
                    Help.this.activity.startActivity(intent);
                    return true;
                }
                else if(action.startsWith("showStart:")) {
                    SetServerEvent evt = new SetServerEvent(action.substring("showStart:".length()));
                    eventBus.post(evt);

                    Activity activity = (Activity) webView.getContext();
                    activity.finish();
                    return true;
                }
            }
            else {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // File URLs and URLs with an empty host stay in the help view; a null host, as
                // with mailto:, goes to an external app.
                if (url.startsWith("file:///") || ( (host != null) && (host.length() == 0) ) ) {
                    webView.loadUrl(url);
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    Help.this.activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("Ping & Net", "No app opens " + url + ": " + e.getMessage());
                }
                return true;
            }

            // Unknown pinghelp: actions fall through here.
            return false;
        }
    }
}
