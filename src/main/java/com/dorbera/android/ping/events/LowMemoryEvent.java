package com.dorbera.android.ping.events;

/**
 * Posted by Main when the system reports low memory.
 */
public class LowMemoryEvent {
}
