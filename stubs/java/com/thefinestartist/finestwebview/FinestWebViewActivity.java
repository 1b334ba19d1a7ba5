/*
 * Builds the web page screen from the builder in the sticky BuilderEvent, and finishes at once
 * when there is none. The layout is a vertical stack: an optional title bar, a horizontal progress
 * bar that hides at 100, and a WebView filling the rest. Page data wins over the URL. Listeners
 * are looked up by the builder's key at each page start and finish. When the screen finally closes
 * they get c() and are unregistered. Back walks the WebView history first.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.graphics.Color;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.thefinestartist.finestwebview.listeners.BroadCastManager;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the unserved FinestWebView library's screen: takes the builder from the sticky
 * FinestWebView.BuilderEvent, shows an optional title bar, a progress bar and a WebView, loads
 * the builder's page and hands every link to the builder's OverrideURLLoading first.
 */
public class FinestWebViewActivity extends Activity {

    public FinestWebView builder;
    public WebView webView;
    public ProgressBar progressBar;
    public TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FinestWebView.BuilderEvent event = EventBus.getDefault().getStickyEvent(FinestWebView.BuilderEvent.class);
        if (event == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        builder = event.builder();
        if (builder.e != null)
            setTheme(builder.e);
        super.onCreate(savedInstanceState);
        if (builder.g != null)
            getWindow().setStatusBarColor(builder.g);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        if (Boolean.TRUE.equals(builder.r)) {
            int textColour = (builder.i != null && !builder.i.equals(builder.h)) ? builder.i : Color.WHITE;
            titleView = new TextView(this);
            titleView.setText(builder.t != null ? builder.t : builder.u);
            titleView.setTextSize(20);
            titleView.setTextColor(textColour);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(32, 24, 32, 24);
            if (builder.h != null) titleView.setBackgroundColor(builder.h);
            root.addView(titleView);
        }
        setTitle(builder.t != null ? builder.t : builder.u);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        if (builder.j != null) progressBar.setProgressTintList(ColorStateList.valueOf(builder.j));
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(Boolean.TRUE.equals(builder.q));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return builder.v != null && builder.v.a(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                for (WebViewListener l : BroadCastManager.listeners(builder.d)) l.a();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The builder's script runs on every loaded page, e.g. "javascript: flags(...)".
                if (builder.s != null && Boolean.TRUE.equals(builder.q))
                    view.loadUrl(builder.s);
                for (WebViewListener l : BroadCastManager.listeners(builder.d)) l.b();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? ProgressBar.VISIBLE : ProgressBar.GONE);
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        if (builder.w != null)
            webView.loadDataWithBaseURL(builder.x, builder.w, "text/html", "utf-8", null);
        else if (builder.x != null)
            webView.loadUrl(builder.x);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (builder != null && isFinishing()) {
            for (WebViewListener l : BroadCastManager.listeners(builder.d)) l.c();
            BroadCastManager.unregister(builder.d);
        }
        super.onDestroy();
    }
}
