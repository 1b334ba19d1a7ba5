package com.dorbera.android.ping;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dorbera.android.ping.events.SetServerEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Class that implements a ClickableSpan for an IP address text.
 *
 * It sets up a SetServerEvent, which is broadcasted on the event bus and
 * which is caught by the Main activity.
 *
 */
public class IPClickableSpan extends ClickableSpan {

    public final static EventBus eventBus = EventBus.getDefault();
    public final CharSequence address;
    public final Main mainActivity;

    /**
     * Constructor class (to bind a span to an IP address).
     * @param address The IP address
     * @param context The context for the activity
     */
    public IPClickableSpan(CharSequence address, Context context) {
        super();
        this.address = address;

        // The context must be the PingApplication, or the cast throws; the main activity is
        // captured now, not at click time.
        PingApplication app = (PingApplication) context;
        mainActivity = app.main;
    }

    /**
     * Called when the span is clicked and posts a SetServerEvent to the event bus.
     */
    @Override
    public void onClick(View widget) {

        // check if address is IPv6 address
        PingApplication.LookupResult result = PingApplication.classifyAddress(address);
        // Only IPv6 addresses that classifyAddress rates OK or MAINTHREAD get the dialog; IPv4
        // addresses, host names and rejected input take the else branch.
        if((result == PingApplication.LookupResult.OK || result == PingApplication.LookupResult.MAINTHREAD) && Globals.IPV6_PATTERN.matcher(address).matches()) {

            // The dialog is built on the main activity because it needs an activity window.
            final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
            alertDialog.setTitle("IPv6 Address");
            alertDialog.setMessage("Copy to start page or show address info?");

            // Both buttons dismiss the dialog before acting.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Copy",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            SetServerEvent evt = new SetServerEvent(address.toString());
                            eventBus.post(evt);
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Info",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.v6decode.com/#address=" + address));
                            mainActivity.startActivity(intent);
                        }
                    });

            alertDialog.show();

        }

        // all non IPv6 addresses get copied into target machines
        else {
            SetServerEvent evt = new SetServerEvent(address.toString());
            eventBus.post(evt);
        }
    }

}
