/*
 * Shows this device's logcat output in a live list and keeps a share intent of it on the hosting
 * LogView activity. onCreate starts a LogReaderTask that runs logcat in the background and
 * publishes matching lines; on the UI thread each line goes into the adapter, whose backing list
 * is logLines, and emailLog then rebuilds the share intent from the whole list. The floating
 * button flips the filter and restarts the reader, and onDestroyView stops it by clearing running
 * and killing the logcat process.
 */
package com.dorbera.android.ping.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import uk.co.talnonia.android_fab.FloatingActionButton;

public class LogViewFragment extends Fragment {

    public LogReaderTask logReader;
    public ListView listView;
    public LogStringAdapter adapter;
    public FloatingActionButton fab;

    public final EventBus eventBus = EventBus.getDefault();

    /**
     * Backing store of the adapter: adapter.add and clear change this list, and emailLog reads it.
     */
    public final ArrayList<String> logLines = new ArrayList<>();

    /**
     * Finds the level letter standing between spaces, as in formats where a line starts with a
     * time and ids rather than with the level.
     */
    public static final Pattern LOG_LINE_PATTERN = Pattern.compile(" [DEIVW] ");

    public class LogReaderTask extends AsyncTask<Void, String, Void> {
        /**
         * Checked only between lines; clearing it does not wake a readLine that is waiting, which
         * is why callers also destroy process.
         */
        public boolean running = true;
        public Process process = null;
        public BufferedReader reader = null;

        @Override
        public final Void doInBackground(Void... params) {
            try {
                process = Runtime.getRuntime().exec(new String[] { "logcat"});
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                String line;
                while (running && (line = reader.readLine()) != null) {
                    if (filterEnabled) {
                        // Keeps a line if the tag starts right after a one-letter level and a
                        // slash, as in "I/Ping & Net( 123): text", or if "Ping & Net:" appears
                        // anywhere, as in formats where the tag ends with a colon.
                        if ((line.indexOf("Ping & Net") == 2 && line.charAt(1) == '/') || line.contains("Ping & Net:"))
                            publishProgress(line);
                    } else {
                        publishProgress(line);
                    }
                }

            } catch (Exception e) {
                // Any failure, including failing to start logcat, ends the task with running
                // cleared.
                e.printStackTrace();
                running = false;
            }
            return null;
        }

        @Override
        public final void onProgressUpdate(String... values) {
            // Runs on the UI thread, so the adapter and logLines change only there; the share
            // intent is then rebuilt to include the new line.
            adapter.add(values[0]);
            emailLog(LogViewFragment.this);
        }

        @Override
        public final void onPostExecute(Void result) {
            emailLog(LogViewFragment.this);
        }
    }

    /**
     * Builds a plain-text send intent addressed to the defaultEmail string resource, with the
     * collected lines joined by newlines, and stores it in the activity's shareIntent field; does
     * nothing when the fragment is detached and getActivity is null.
     */
    public static void emailLog(LogViewFragment fragment) {
        Activity activity = fragment.getActivity();

        if (activity != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getResources().getString(R.string.defaultEmail) });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ping & Net logcat (" + PingApplication.instance.userAgent + ")");
            StringBuilder log = new StringBuilder(fragment.logLines.size() * 50);
            for (String line : fragment.logLines) {
                log.append(line);
                log.append("\n");
            }
            String text = log.toString();
            // Keeps only the last 100000 characters, so the newest lines survive: a
            // 150000-character log is sent from offset 50000 onward.
            if (text.length() > 100000) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, text.substring(text.length() - 100000));
            } else {
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            ((LogView)activity).shareIntent = emailIntent;
        }
    }

    /**
     * Starts on, so the first reader shows only this app's lines; the button flips it.
     */
    public boolean filterEnabled = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logReader = new LogReaderTask();
        logReader.execute();

        TrackingEvent trackingEvent = new TrackingEvent("logView");
        eventBus.post(trackingEvent);
    }

    public static class ViewHolder {
        public TextView textView;
    }

    /**
     * Being final and true, it makes every row inflate with AppThemeLight whatever theme the app
     * uses.
     */
    public final boolean lightTheme = true;

    @SuppressWarnings("NullableProblems")
    public class LogStringAdapter extends ArrayAdapter {
        public final Context context;
        public List<String> items = null;

        public LogStringAdapter(Activity context, ArrayList items) {
            super(context, R.id.logEntry, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to child views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When the view is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied
            // by ListView is null.
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ContextThemeWrapper consistentTheme = new ContextThemeWrapper(context, lightTheme ? R.style.AppThemeLight : R.style.AppTheme);
                convertView = vi.cloneInContext(consistentTheme).inflate(R.layout.log_entry, parent, false);

                // Creates a ViewHolder and stores a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.logEntry);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            String text = items.get(position);
            if (text != null) {
                // When the line starts with the level, the message begins after the separator at
                // index 1, e.g. "W/tag( 9): x" gives level W and text "tag( 9): x".
                String typeOfMessage = text.substring(0, 1);
                String messageText = text.substring(2);
                if (! "DEIVW".contains(typeOfMessage)) {
                    Matcher matcher = LOG_LINE_PATTERN.matcher(text);
                    if (matcher.find()) {
                        text = text.substring(matcher.start() + 1);
                        typeOfMessage = text.substring(0, 1);
                        messageText = text.substring(2);
                    }
                }
                holder.textView.setText(messageText);
                //noinspection ResourceAsColor
                holder.textView.setTextColor(typeOfMessage.equals("D") ? Color.rgb(0, 0, 200) : typeOfMessage.equals("W") ? Color.rgb(128, 0, 0) : typeOfMessage.equals("E") ? Color.rgb(255, 0, 0) : typeOfMessage.equals("I") ? Color.rgb(0, 128, 0) : Color.BLUE);
            }

            return convertView;
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.log_view, container, false);

        listView = view.findViewById(R.id.list);

        adapter = new LogStringAdapter(getActivity(), logLines);

        listView.setAdapter(adapter);
        // Keeps the newest line in view as lines are added.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's root is its TextView, so the clicked view holds the shown message,
                // which opens in a dialog for reading in full.
                String logEntry = (String) ((TextView) view).getText();

                MaterialDialog.Builder builder = new MaterialDialog.Builder(LogViewFragment.this.getActivity());
                builder.title("Log entry");
                builder.content(logEntry);
                builder.show();
            }
        });

        fab = view.findViewById(R.id.fab);

        fab.setIcon(R.mipmap.ic_fab_add);
        fab.setBackgroundColour(0xff407080);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling rereads logcat so the list matches the new filter: the running task is
                // told to stop and its process killed, the list cleared, and a fresh task started.
                filterEnabled = ! filterEnabled;
                if (logReader.getStatus() == AsyncTask.Status.RUNNING) {
                    logReader.running = false;
                    if (logReader.process != null)
                        logReader.process.destroy();
                }
                adapter.clear();
                logReader = new LogReaderTask();
                // AsyncTask.execute queues on a serial executor, so this task starts once the old
                // one has returned.
                logReader.execute();
            }
        });

        fab.setVisibility(PingApplication.instance.isFeatureEnabled() ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    @Override
    public final void onDestroyView() {
        // Stops the reader along with the view whose adapter it feeds; destroying the process
        // unblocks a waiting readLine.
        logReader.running = false;
        if (logReader.process != null)
            logReader.process.destroy();
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootView = view.findViewById(R.id.root_view_for_insets);

        // The listener is installed only on API level 35 and up, and only when the layout has
        // root_view_for_insets.
        if (rootView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                @Override
                public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    float heightInDp = 48;

                    float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());

                    int topInset = insets.getSystemWindowInsetTop();
                    int bottomInset = insets.getSystemWindowInsetBottom();

                    // Top padding is at least 48dp: at density 2.0 that is 96 px, so a 63 px
                    // status bar still gets 96 px while a 120 px inset gets 120 px.
                    int topPadding = (int) Math.max(topInset, heightInPixels);

                    v.setPadding(v.getPaddingLeft(), topPadding, v.getPaddingRight(), bottomInset);

                    // Consuming the insets stops them reaching child views, which would otherwise
                    // apply them again.
                    return insets.consumeSystemWindowInsets();
                }
            });

            rootView.requestApplyInsets();
        }
    }
}
