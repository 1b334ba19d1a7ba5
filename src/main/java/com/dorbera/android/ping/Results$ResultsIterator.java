package com.dorbera.android.ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks a sorted snapshot of the keys taken at construction. Keys added to the map afterwards are
 * not visited.
 */
@SuppressWarnings("JavadocReference")
class Results$ResultsIterator implements Iterator {
    final Results results;
    private Map<String, Results$Result> map;
    private List<String> keys;
    private int position;

    public Results$ResultsIterator(Results results, Map<String, Results$Result> map) {
        this.results = results;
        this.position = 0;
        this.map = map;
        // Copy the keys so that sorting never touches the map's own key set.
        this.keys = new ArrayList<>(this.map.keySet());
        Collections.sort(this.keys);
    }

    @Override
    public boolean hasNext() {
        return !(keys.size() == position);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public Results$Result next() {
        if (!this.hasNext())
            throw new NoSuchElementException("There are no elements size = " + keys.size());
        return map.get(keys.get(position++));
    }

    @Override
    public void remove() {
        // Removal is allowed only after at least one call to next().
        if (position <= 0)
            throw new IllegalStateException("You can't delete element before first next() method call");
        map.remove(keys.get(--position));
    }
}
