package com.dorbera.android.ping.events;

import android.app.Activity;

/**
 * A message for the user: a snackbar on the activity, or a toast when there is none. With a link,
 * the snackbar's action shows the page held in link, with linkText as its base URL.
 */
public class MessageEvent {
    public final Activity activity;
    public final CharSequence message;
    public boolean shortDuration = false;
    public String link;
    public String linkText;

    public MessageEvent(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public MessageEvent(Activity activity, String page, String url) {
        this(activity, url);
        this.link = page;
        this.linkText = url;
    }
}
