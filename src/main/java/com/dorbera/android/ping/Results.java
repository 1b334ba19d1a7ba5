package com.dorbera.android.ping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings({"JavadocReference", "WeakerAccess"})
public class Results implements Iterable {
    private EventBus eventBus = EventBus.getDefault();
    // Keyed by string. Iteration order comes from the iterator's sorted copy of the keys, not from
    // this map.
    private Map<String, Results$Result> entries = new HashMap<>();

    @Override
    public Iterator iterator() {
        return new Results$ResultsIterator(this, entries);
    }
}
