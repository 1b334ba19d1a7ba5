package com.dorbera.android.ping.events;

/**
 * Posted when a tool's options dialog is confirmed; the label names the tool.
 */
public class DoitEvent {
    public final String label;

    public DoitEvent(String label) {
        this.label = label;
    }
}
