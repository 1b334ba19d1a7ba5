/*
 * Prebuilt EventBus subscriber index that maps each subscriber class to its handler methods, event
 * types, thread modes, priorities and sticky flags. When this index is given to the EventBus
 * builder, these classes are looked up here instead of by scanning their methods. The static block
 * fills the map once, when the class loads, and getSubscriberInfo only reads it. Each entry must
 * match the real handler method's name and parameter type, or EventBus cannot find the method at
 * runtime. The SubscriberMethodInfo arguments are method name, event type, thread mode, priority
 * and sticky; the two-argument form means POSTING, priority 0 and not sticky.
 */
package com.dorbera.android.ping;

import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.LowMemoryEvent;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.events.SetServerEvent;
import com.dorbera.android.ping.events.TrackingEvent;
import com.dorbera.android.ping.events.WidgetPingEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Holds one entry per subscriber class; the boolean passed with each entry tells EventBus
     * whether to check superclasses for handlers too.
     */
    public static final HashMap<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Main receives ServerListEvent and SetServerEvent as sticky events on the posting thread,
        // so on registering it also gets the latest ones posted; DoitEvent is queued to the main
        // thread in order.
        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.Main.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onServerListEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),
                new SubscriberMethodInfo("onToolsEvent", DoitEvent.class, ThreadMode.MAIN_ORDERED, 0, false),
                new SubscriberMethodInfo("onSetServer", SetServerEvent.class, ThreadMode.POSTING, 0, true),}));

        // Several classes register an onEvent handler for sticky ServerListEvent, so each receives
        // the most recent server list as soon as it registers.
        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.MACClickableSpan.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.activities.ServerListFragment.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.dialogs.DigDialog.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        // PingApplication is the only entry that skips superclass checks; TrackingEvent, such as
        // those posted by the main page, runs on the posting thread, while MessageEvent is
        // delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.PingApplication.class, false,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onTrackingEvent", TrackingEvent.class),
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN, 0, false),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.widget.PingConfigure.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onServerListEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        // MyAsyncTask handles LowMemoryEvent with the defaults.
        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.tasks.MyAsyncTask.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onLowMemoryEvent", LowMemoryEvent.class),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.dialogs.MACRecordsDialog.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.widget.PingProvider.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onWidgetPingEvent", WidgetPingEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.widget.WolConfigure.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onServerListEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(
            com.dorbera.android.ping.dialogs.ReverseDNSDialog.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.dialogs.DNSDialog.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

        putIndex(new SimpleSubscriberInfo(com.dorbera.android.ping.dialogs.MACDialog.class, true,
            new SubscriberMethodInfo[]{new SubscriberMethodInfo("onEvent", ServerListEvent.class, ThreadMode.POSTING, 0, true),}));

    }

    /**
     * A second entry for the same class replaces the first.
     */
    public static void putIndex(SimpleSubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for any class not listed above.
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
