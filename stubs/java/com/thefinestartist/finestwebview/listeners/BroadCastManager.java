package com.thefinestartist.finestwebview.listeners;

import android.app.Activity;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved FinestWebView library's BroadCastManager: registers a builder's
 * listeners under its key, where FinestWebViewActivity finds them.
 */
public class BroadCastManager {
    static final SparseArray<List<WebViewListener>> registered = new SparseArray<>();

    public BroadCastManager(Activity activity, int key, ArrayList<WebViewListener> listeners) {
        synchronized (registered) {
            registered.put(key, new ArrayList<>(listeners));
        }
    }

    /** The listeners registered under key, or an empty list. */
    public static List<WebViewListener> listeners(int key) {
        synchronized (registered) {
            List<WebViewListener> l = registered.get(key);
            return l != null ? l : new ArrayList<WebViewListener>();
        }
    }

    public static void unregister(int key) {
        synchronized (registered) {
            registered.remove(key);
        }
    }
}
