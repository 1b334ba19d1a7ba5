/*
 * Edits one list of servers, ping or DNS, where each entry is a host optionally followed by a
 * space and a label. The lists arrive through a sticky ServerListEvent delivered when the fragment
 * registers on the EventBus, and changes are posted back as a new sticky ServerListEvent on
 * delete, on confirming a row, and on pause after blank entries are dropped. Each adapter build
 * sorts servers in place, so row positions and list indices stay aligned.
 */
package com.dorbera.android.ping.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.talnonia.android_fab.FloatingActionButton;

public class ServerListFragment extends Fragment {

    public ListView listView;
    public FloatingActionButton fab;
    
    public final EventBus eventBus = EventBus.getDefault();

    /**
     * In DNS mode this is the same list object as dnsServers, so a change through either name
     * affects both.
     */
    public List<String> servers = new ArrayList<>();
    public ArrayList dnsServers = new ArrayList();
    public boolean lightTheme = true;
    public boolean isDns = false;

    public static class ViewHolder {
        public EditText hostField;
        public EditText labelField;
    }

    /**
     * Sorting the list itself, not only the array copy, is what lets a row position index servers
     * directly in the button handlers.
     */
    public final ArrayAdapter createAdapter() {
        Collections.sort(servers);
        return new ServerListFragment.Adapter(getActivity(), servers.toArray(new String[servers.size()]));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering delivers any sticky ServerListEvent straight to onEvent before the arguments
        // are read, so isDns is still false there; the isDns branch below redoes the switch to
        // dnsServers.
        eventBus.register(this);

        lightTheme = getArguments().getBoolean("lightTheme", true);
        isDns = getArguments().getBoolean("isDNS", false);

        TrackingEvent trackingEvent = new TrackingEvent(isDns ? "serverListDns" : "serverList");
        eventBus.post(trackingEvent);

        if (isDns) {
            servers = dnsServers;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.server_list, container, false);

        listView = view.findViewById(R.id.list);
        listView.setAdapter(createAdapter());

        fab = view.findViewById(R.id.fab);

        fab.setIcon(R.mipmap.ic_fab_add);
        fab.setBackgroundColour(0xff407080);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank entry becomes an empty row to fill in; an empty string sorts first, so
                // it shows at the top.
                servers.add("");
                listView.setAdapter(createAdapter());
            }
        });

        return view;
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onEvent(ServerListEvent event) {
        // Copies the lists so later edits here change lists owned by this fragment.
        if (ServerListEvent.servers != null)
            servers = new ArrayList<>(ServerListEvent.servers);
        if (ServerListEvent.dnsServers != null)
            dnsServers = new ArrayList(ServerListEvent.dnsServers);
        // In DNS mode servers must follow the newly copied DNS list.
        if (isDns) servers = dnsServers;
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Drops entries that are empty or whitespace only, such as an added row never filled in;
        // kept entries are not trimmed.
        Iterator<String> iterator = servers.iterator();

        while (iterator.hasNext()) {
            String s = iterator.next().trim();

            if (s.isEmpty())
                iterator.remove();
        }

        // Only the edited list is passed; the other two arguments are null.
        ServerListEvent serverListEvent = new ServerListEvent(isDns ? null : servers, isDns ? servers : null, null);
        eventBus.postSticky(serverListEvent);
    }

    @Override
    public final void onDestroy() {
        // Registered in onCreate, so a closed screen no longer receives the lists.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("NullableProblems")
    public class Adapter extends ArrayAdapter<String> {
        final public Context context;
        /**
         * A sorted snapshot made by createAdapter; it does not follow later changes to servers, so
         * each edit rebuilds the adapter.
         */
        final public String[] items;

        public Adapter(Activity context, String[] items) {
            super(context, R.layout.list_item, items);

            this.context = context;
            this.items = items;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to child views to avoid unneccessary calls
            // to findViewById() on each row.
            final ServerListFragment.ViewHolder viewHolder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the view supplied
            // by ListView is null.
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ContextThemeWrapper consistentTheme = new ContextThemeWrapper(context, lightTheme ? R.style.AppThemeLight : R.style.AppTheme);

                convertView = vi.cloneInContext(consistentTheme).inflate(R.layout.list_item, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                viewHolder = new ServerListFragment.ViewHolder();
                viewHolder.hostField = convertView.findViewById(R.id.host);
                viewHolder.labelField = convertView.findViewById(R.id.label);
                convertView.setTag(viewHolder);
            } else {
                // Get the ViewHolder back to get fast access to the EditTexts.
                viewHolder = (ServerListFragment.ViewHolder) convertView.getTag();
            }

            int pos = items[position].indexOf(" ");
            if (pos == -1) {
                // Bind the data efficiently with the holder.
                viewHolder.hostField.setText(items[position]);
                viewHolder.labelField.setText(items[position]);
            } else {
                viewHolder.hostField.setText(items[position].substring(0, pos));
                viewHolder.labelField.setText(items[position].substring(pos + 1));
            }

            // Listeners are set again on each bind, so a recycled row acts on the position it
            // currently shows.
            Button deleteButton = convertView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound check skips a position that no longer fits the list.
                    if (position < servers.size()) {
                        servers.remove(position);
                        eventBus.postSticky(new ServerListEvent(isDns ? null : servers, isDns ? servers : null, null));
                        // Reposting at once keeps the sticky event current; the rebuild re-sorts
                        // and redraws the list.
                        listView.setAdapter(createAdapter());
                    }
                }
            });

            Button addButton = convertView.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < servers.size()) {
                        String host = viewHolder.hostField.getText().toString().trim();
                        String label = viewHolder.labelField.getText().toString().trim();
                        // A row is saved only with both host and label filled; its entry becomes
                        // "host label".
                        if (!label.isEmpty() && !host.isEmpty()) {
                            String host_label = host + " " + label;
                            if (host_label.startsWith("https://"))
                                host_label = host_label.substring(8);
                            servers.set(position, host_label);
                            eventBus.postSticky(new ServerListEvent(isDns ? null : servers, isDns ? servers : null, null));
                            // Since the list is re-sorted here, the edited entry can move to a
                            // different row.
                            listView.setAdapter(createAdapter());
                        }
                    }
                }
            });

            // DNS lists relabel the host field's hint text.
            if (isDns)
                ((TextView)convertView.findViewById(R.id.host_hint)).setText("IP/URL:");

            return convertView;
        }
    }

    @SuppressWarnings({"deprecation", "Deprecated"})
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootView = view.findViewById(R.id.root_view_for_insets);

        if (rootView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                @Override
                public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    float heightInDp = 48;

                    float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());

                    int topInset = insets.getSystemWindowInsetTop();
                    int bottomInset = insets.getSystemWindowInsetBottom();

                    // Top padding is the larger of the status bar inset and 48dp converted to
                    // pixels; bottom padding follows the bottom inset.
                    int topPadding = (int) Math.max(topInset, heightInPixels);

                    v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), bottomInset);

                    return insets.consumeSystemWindowInsets();
                }
            });

            rootView.requestApplyInsets();
        }
    }
}
