/*
 * Supplies suggestions to an autocomplete field, matching the typed text case-insensitively
 * anywhere within an entry instead of only at its start. The filter copies allItems, removes
 * entries that do not match, and publishes the rest into filteredItems, which getCount and getItem
 * read. Before any filtering, both fields are the same list, so every entry is offered. getItem
 * shows only the part of an entry after its first space.
 */
package com.dorbera.android.ping;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class MatchEverywhereListAdapter extends ArrayAdapter {
    public final List<String> allItems;
    public List<String> filteredItems;
    public final Filter filter = new MatchEverywhereFilter();

    public MatchEverywhereListAdapter(final Context ctx, final List<String> items) {
        super(ctx, android.R.layout.simple_dropdown_item_1line, items);
        // Holds the caller's list itself, so later changes to it appear the next time filtering
        // runs.
        allItems = items;
        filteredItems = items;
    }

    @Override
    public int getCount() {
        return filteredItems == null ? 0 : filteredItems.size();
    }

    @Override
    public Object getItem(final int position) {
        String item = null;
        // Positions past the end return null instead of throwing.
        if (filteredItems != null && getCount() > position) {
            item = filteredItems.get(position);
            // For example, "Office h1" comes back as "h1"; that is also the text the field
            // receives when the entry is picked.
            if (item.contains(" ")) {
                item = item.substring(item.indexOf(" ") + 1);
            }
        }
        return item;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class MatchEverywhereFilter extends Filter {

        @Override
        public FilterResults performFiltering(final CharSequence constraint) {
            // Lower-cases both sides so that "H1" finds "office h1".
            String search = null != constraint ? constraint.toString().toLowerCase() : null;
            final List<String> filteredList;
            final FilterResults filterResults = new FilterResults();
            // A null or empty constraint offers every entry.
            if (null == search || 0 >= search.length()) {

                synchronized (filteredItems) {
                    filteredList = new ArrayList<String>(allItems.size());
                    filteredList.addAll(allItems);

                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }
            } else {
                filteredList = new ArrayList<String>(allItems.size());
                synchronized (allItems) {
                    filteredList.addAll(allItems);
                    // Walking backwards keeps the indexes of entries not yet checked valid after a
                    // removal.
                    for (int i = filteredList.size() - 1; i >= 0; --i) {
                        String item = filteredList.get(i).toLowerCase();
                        int index = item.indexOf(search);
                        // The whole entry, label included, is compared: for search "h1", "Office
                        // h1" is kept, while "h1" (an exact match) and "h2" are dropped.
                        if (0 > index || item.equals(search)) {
                            filteredList.remove(i);
                        }
                    }
                }
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(final CharSequence constraint, final FilterResults filterResults) {
            // Filter calls performFiltering on a worker thread and this method on the UI thread,
            // so filteredItems is replaced only on the UI thread.
            filteredItems = (ArrayList<String>)filterResults.values;
            notifyDataSetChanged();
        }
    }
}
