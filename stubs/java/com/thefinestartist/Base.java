package com.thefinestartist;

import android.content.Context;

/**
 * Stand-in for the unserved FinestWebView library's Base (com.thefinestartist): holds the
 * application context, which a FinestWebView builder records when it is made; a() returns it.
 */
public class Base {
    static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    /** The application context recorded by the last FinestWebView builder. */
    public static Context a() {
        return context;
    }
}
