package com.dorbera.android.ping.tasks;

import com.dorbera.android.ping.MagicPacket;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Wake-on-LAN: sends the magic packet for mac to host:port on its own thread, started by the
 * constructor (its callers only construct it), and tells the user the outcome with a MessageEvent
 * (a snackbar on main, or a toast when main is null, as from the widget).
 */
public class WolTask implements Runnable {
    public final String host;
    public final String mac;
    public final int port;
    public final Main main;

    public WolTask(String host, String mac, int port, Main main) {
        this.host = host;
        this.mac = mac;
        this.port = port;
        this.main = main;
        new Thread(this, "WolTask").start();
    }

    @Override
    public void run() {
        String message;
        try {
            MagicPacket.sendMagicPacket(port, mac, host);
            message = "Magic packet sent to " + mac;
        } catch (IllegalArgumentException e) {
            // MagicPacket's own message for a malformed MAC
            message = e.getMessage();
        } catch (IOException e) {
            message = "Wake-on-LAN failed: " + e.getMessage();
        }
        EventBus.getDefault().post(new MessageEvent(main, message));
    }
}
