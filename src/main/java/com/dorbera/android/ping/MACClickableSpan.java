package com.dorbera.android.ping;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Class that implements a ClickableSpan for a MAC address text.
 *
 * It adds the MAC to the list of known addresses.
 *
 */
public class MACClickableSpan extends ClickableSpan {

    public final static EventBus eventBus = EventBus.getDefault();
    public final String mac;
    public final PingApplication app;

    public ArrayList knownMacs = new ArrayList();

    /**
     * Constructor class (to bind a span to a MAC address).
     * @param mac The MAC address
     * @param context The context for the activity
     */
    public MACClickableSpan(CharSequence mac, Context context) {
        super();
        // knownMacs stays empty until onEvent has run.
        eventBus.register(this);

        this.mac = mac.toString();
        this.app = (PingApplication) context;
    }

    /**
     * Called when the span is clicked and adds the MAC to the known list.
     */
    @Override
    public void onClick(View widget) {

        // loop through all known MACs and check if MAC is already known
        boolean contains = false;
        // The comparison is exact and case-sensitive, so "AA:BB:..." and "aa:bb:..." count as
        // different; the loop does not stop at the first match.
        for(Object o : knownMacs) {
            if(((String) o).equals(mac)) {
                contains = true;
            }
        }
        if(contains) {
            // MAC is already known, so inform user
            MessageEvent messageEvent = new MessageEvent(app.main, "MAC is already known");
            eventBus.post(messageEvent);
        }
        else {
            // remember MAC
            knownMacs.add(0, mac);
            ServerListEvent serverListEvent = new ServerListEvent(null, null, knownMacs);
            eventBus.postSticky(serverListEvent);

            // let user know what happened
            MessageEvent messageEvent = new MessageEvent(app.main, "MAC address remembered");
            eventBus.post(messageEvent);
        }

    }

    @Subscribe(sticky=true)
    public void onEvent(ServerListEvent evt) {

        // if there is a new list of known MACs set it
        if(ServerListEvent.macs != null)
            knownMacs = new ArrayList(ServerListEvent.macs);
    }

}
