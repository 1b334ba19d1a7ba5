/*
 * Connects JavaScript alert and confirm dialogs from a WebView to the app's main activity, taken
 * from the PingApplication at construction. Alerts are posted on the default EventBus as a
 * MessageEvent and confirmed at once. Confirms open a MaterialDialog whose OK and Cancel buttons
 * settle the page's JsResult.
 */
package com.dorbera.android.ping.web;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class PingChrome extends WebChromeClient {

	private PingApplication application;
	private EventBus eventBus = EventBus.getDefault();
	
	public PingChrome(Context context) {
		this.application = (PingApplication) context.getApplicationContext();
	}
	
	@Override 
    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) 
    {
    	// The alert text reaches the user as a message event, so WebView's own alert box is not
    	// shown.
    	eventBus.post(new MessageEvent(application.getMainActivity(), message));
    	// Confirming releases the page script that waits on alert(); returning true tells WebView
    	// the dialog was handled here.
    	result.confirm();
    	return true; 
    }

    @Override 
    public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) 
    { 
    	// Returning true below makes the page wait until one of the two buttons settles the
    	// result.
    	new MaterialDialog.Builder(application.getMainActivity())
    		.title("Please confirm")
    		.content(message)
    		.positiveText(android.R.string.ok)
    		.negativeText(android.R.string.cancel)
    		.callback(new MaterialDialog.ButtonCallback() {
				
				@Override
				public final void onPositive(final MaterialDialog dialog) {
					result.confirm();
				}
				
				@Override
				public final void onNegative(final MaterialDialog dialog) {
					result.cancel();
				}
			})
			.build()
			.show();
    	return true;
    }
}
