/*
 * Holds the methods that page JavaScript can call because they carry @JavascriptInterface. Log
 * writes to logcat, Info posts a MessageEvent for the held activity, and isDebug reports the
 * application's debug flag.
 */
package com.dorbera.android.ping.web;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class PingJavaScriptHandler {
    
	private EventBus eventBus = EventBus.getDefault();
	private Activity activity;
    
    /**
     * Reads the main activity from the static PingApplication.instance, so that instance must be
     * set before this constructor runs.
     */
    public PingJavaScriptHandler() {
    	this.activity = PingApplication.instance.getMainActivity();
	}
    
	public PingJavaScriptHandler(Activity activity) {
    	this.activity = activity;
    }

    @JavascriptInterface
    public void Log(String message) {
    	Log.i("Ping & Net","JavaScript:" + message);
    }

    @JavascriptInterface
    public void Info(String message) {
    	eventBus.post(new MessageEvent(activity, message));
    }
    
    @JavascriptInterface
    public boolean isDebug() {
    	// The cast needs the activity's application context to be a PingApplication.
    	return ((PingApplication) activity.getApplicationContext()).isDebug();
    }
}
