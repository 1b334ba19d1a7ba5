package com.dorbera.android.ping.events;

import android.app.Activity;

/**
 * A message for the user: a snackbar on the activity, or a toast when there is none. With a page,
 * the snackbar's action shows it, with url as its base URL.
 */
public class MessageEvent {
    public final Activity activity;
    public final CharSequence message;
    public boolean shortDuration = false;
    public String page;
    public String url;

    public MessageEvent(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public MessageEvent(Activity activity, String page, String url) {
        this(activity, url);
        this.page = page;
        this.url = url;
    }
}
