package com.thefinestartist.finestwebview.listeners;

/**
 * Stand-in for the unserved FinestWebView library's listener: FinestWebViewActivity calls a() when
 * a page starts loading, b() when it has loaded and c() when the screen closes.
 */
public abstract class WebViewListener {
    public void a() {}
    public void b() {}
    public void c() {}
}
