package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.webkit.WebView;

import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Stand-in for the unserved FinestWebView library: the builder of a web page screen. The caller
 * sets its public fields, posts a sticky BuilderEvent on the builder's bus (a) and starts
 * FinestWebViewActivity, which takes the builder from that event, loads x (or the data w with x as
 * base URL) and hands every link to v first.
 *
 * Fields: a the bus carrying the builder; b the starting activity; c the listeners; d the key
 * the listeners are registered under; e the activity's theme (style id); f show the page URL under
 * the title (kept, not drawn); g status bar colour; h title bar colour; i title bar text colour
 * when it differs from h, otherwise white; j progress bar colour; k..n further colours (menu,
 * icons, divider, swipe) that this stand-in keeps but does not draw; o, p enter and exit
 * animations of the start; q
 * JavaScript enabled; r show the title bar; s JavaScript URL run after each page has loaded;
 * t title; u title used while t is null; v link handler; w page data; x page URL.
 */
public class FinestWebView {

    /** Hands links to the caller first: true means the caller handled the link. */
    public interface OverrideURLLoading {
        boolean a(WebView webView, String url);
    }

    /** Carries this builder to FinestWebViewActivity. */
    public class BuilderEvent {
        public FinestWebView builder() {
            return FinestWebView.this;
        }
    }

    public EventBus a = EventBus.getDefault();
    public Activity b;
    public ArrayList<WebViewListener> c = new ArrayList<>();
    public int d;
    public Integer e;
    public Boolean f = Boolean.FALSE;
    public Integer g, h, i, j, k, l, m, n;
    public Integer o = 0;
    public Integer p = 0;
    public Boolean q = Boolean.TRUE;
    public Boolean r = Boolean.TRUE;
    public String s;
    public String t;
    public String u;
    public OverrideURLLoading v;
    public String w;
    public String x;

    public FinestWebView(Activity activity) {
        b = activity;
        Base.initialize(activity);
    }
}
