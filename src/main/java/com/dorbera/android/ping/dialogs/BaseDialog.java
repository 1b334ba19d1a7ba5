/*
 * Holds what every dialog here shares: the application instance and the default event bus, which
 * are read once when the class loads, plus per-instance preferences and an input-method manager.
 * Subclasses build dialog, and showDialog displays it.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.PingApplication;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialog {
    public static final PingApplication app = PingApplication.instance;
    public static final EventBus eventBus = EventBus.getDefault();
    public final SharedPreferences prefs;
    public final InputMethodManager inputManager;
    /**
     * Null until a subclass constructor builds it, and showDialog needs it set.
     */
    public MaterialDialog dialog;

    public BaseDialog() {
        prefs = app.getPreferences();
        inputManager = (InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showDialog() {
        dialog.show();
    }
}
