/*
 * Takes text chosen from another app's text-selection menu, re-sends it to Main as a plain-text
 * ACTION_SEND, then finishes at once so this activity never stays on screen.
 */
package com.dorbera.android.ping.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorbera.android.ping.Main;

public class ActionText extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        Intent newIntent = new Intent(Intent.ACTION_SEND);

        newIntent.setClass(getApplicationContext(), Main.class);
        newIntent.setType("text/plain");
        // Selected text may come styled, as a CharSequence that getStringExtra would not return.
        CharSequence text = receivedIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        // Converting to String drops any styling; a missing extra is passed on as null.
        newIntent.putExtra(Intent.EXTRA_TEXT, text != null ? text.toString() : null);

        startActivity(newIntent);
        finish();
    }
}
