/*
 * Decides where a WebView navigation goes. URLs starting with pinghelp: are commands that finish
 * the activity, open preferences or the DNS server list, or pass a start value to the main
 * activity. Other URLs load in the view when their host is empty or matches the application's home
 * host or a subdomain of it. Every other URL goes to an external viewer through an ACTION_VIEW
 * intent. Load errors become message events, while SSL errors and HTTP auth requests cancel the
 * request.
 */
package com.dorbera.android.ping.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.activities.DnsServerList;
import com.dorbera.android.ping.activities.EditPreferences;
import com.dorbera.android.ping.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class PingWebViewClient extends WebViewClient {

	private PingApplication application;
	private Activity activity;
	private EventBus eventBus = EventBus.getDefault();
	
	public PingWebViewClient(Activity activity, PingApplication application) {
		this.activity = activity;
		this.application = application;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean didit = false;
		// The prefix test ignores case, but the command keeps its own case, so "PINGHELP:Finish"
		// gives the command "Finish", which still matches finish.
		if (url.toLowerCase().startsWith("pinghelp:")) {
			String command = url.substring("pinghelp:".length());
			if (command.equalsIgnoreCase("finish")) {
				activity.finish();
				didit = true;
			} else
			if (command.equalsIgnoreCase("preferences")) {
				activity.startActivityForResult(new Intent(activity, EditPreferences.class), 1);
				didit = true;
			} else
			if (command.equalsIgnoreCase("dnsserverlist")) {
				activity.startActivity(new Intent(activity, DnsServerList.class));
				didit = true;
			} else
			if (command.startsWith("showStart:")) {
				application.getMainActivity().showStart(command.substring("showStart:".length()));
				activity.finish();
				didit = true;
			}
		} else {
		    Uri uri = Uri.parse(url);
		    String uriHost = uri.getHost();
		    // pages of the app's own host stay in the WebView, everything else goes to the browser
		    if (uriHost != null && (isHomeHost(uriHost) || uriHost.length() == 0)) {
				view.loadUrl(url);
				didit = true;
		    } else {
		        try {
		            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		        } catch (ActivityNotFoundException e) {
		            // no installed app handles the link, so it is ignored
		        }
				// Returns true even when no app took the link, so WebView never tries to load it.
				didit = true;
		    }
		}
		return didit;
	}

	/**
	 * Matches when the host equals the home host or ends with a dot plus the home host, ignoring
	 * case. With home "a.b", "x.a.b" matches but "xa.b" does not. An unset or empty home host
	 * matches nothing.
	 */
	private boolean isHomeHost(String uriHost) {
		String homeHost = application.getHomeHost();
		if (homeHost == null || homeHost.length() == 0)
			return false;
		String h = uriHost.toLowerCase();
		String home = homeHost.toLowerCase();
		return h.equals(home) || h.endsWith("." + home);
	}
	
    @Override 
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
    { 
    	Log.i("PingWebViewClient", "onReceivedError: url=" + failingUrl + ": " +  description);
		eventBus.post(new MessageEvent(activity, "Oh no! " + description));
    } 
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.i("PingWebViewClient", "onReceivedSslError: message=" + error + ", cancelling request");
        // Cancelling stops the load instead of proceeding past the certificate error.
        handler.cancel();
    }
    
    @Override 
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) 
    {
        Log.i("PingWebViewClient", "HTTP auth requested: host=" + host + ", realm=" + realm + ", cancelling request");
        handler.cancel();
    }
    
}
