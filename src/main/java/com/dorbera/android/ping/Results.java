/*
 * Holds Result entries keyed by string and iterates them in ascending key order. The iterator
 * copies and sorts the key set when it is created, then reads each value from the live map by that
 * key list.
 */
package com.dorbera.android.ping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

@SuppressWarnings({"JavadocReference", "WeakerAccess"})
public class Results implements Iterable {
    private EventBus eventBus = EventBus.getDefault();
    private Map<String, Result> entries = new HashMap<>();

    @Override
    public Iterator iterator() {
        return new ResultsIterator(this, entries);
    }

    @SuppressWarnings({"JavadocReference", "WeakerAccess"})
    public static class Result {
    }

    @SuppressWarnings("JavadocReference")
    static class ResultsIterator implements Iterator {
        final Results results;
        private Map<String, Result> map;
        private List<String> keys;
        private int position;

        public ResultsIterator(Results results, Map<String, Result> map) {
            this.results = results;
            this.position = 0;
            this.map = map;
            // Keys are sorted as strings, so "10" sorts before "9". Keys added to the map after
            // this point are not visited.
            this.keys = new ArrayList<>(this.map.keySet());
            Collections.sort(this.keys);
        }

        @Override
        public boolean hasNext() {
            return !(keys.size() == position);
        }

        @SuppressWarnings("UnusedDeclaration")
        @Override
        public Result next() {
            if (!this.hasNext())
                throw new NoSuchElementException("There are no elements size = " + keys.size());
            // Post-increment returns the value for the current key and advances. The value is
            // looked up in the map, so it is null when that key is no longer there.
            return map.get(keys.get(position++));
        }

        @Override
        public void remove() {
            // Deletes the key returned by the last next(); position 0 means next() has not run
            // yet. The key list is left as is, so iteration continues at the same position.
            if (position <= 0)
                throw new IllegalStateException("You can't delete element before first next() method call");
            map.remove(keys.get(position - 1));
        }
    }
}
