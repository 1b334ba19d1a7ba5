/*
 * Base for background tasks that stream text lines into a TextView and store the output as a
 * result at the end. Subclasses override work, whose base version only tags the thread's traffic.
 * Completion and cancellation both go through onPostExecute. It unregisters from the EventBus,
 * saves a TaskData through the application's Main unless saving is suppressed or there is no
 * output view, and hides the progress indicator.
 */
package com.dorbera.android.ping.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.TaskData;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.events.LowMemoryEvent;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import logging.ErrorLogger;

public abstract class MyAsyncTask extends AsyncTask<String, String, Void> {
    /**
     * One generator is shared by all instances for the thread stats tags.
     */
    public static final Random random = new Random();
    public Context context;
    public Process process;
    public TextView outputView;
    public ScrollView scrollView;
    public String summary, title, tag;
    public SharedPreferences prefs;
    /**
     * When true, nothing is saved at the end, and after cancellation progress lines are dropped as
     * well.
     */
    public boolean suppressSave = false;
    public final EventBus eventBus = EventBus.getDefault();
    public boolean lowMemory = false;

    public MyAsyncTask() {
        // Registration is what lets onLowMemoryEvent receive LowMemoryEvent; onPostExecute, which
        // a cancelled task also reaches, unregisters it.
        eventBus.register(this);
    }

    public void work(String... param) {
        TrafficStats.setThreadStatsTag(random.nextInt(Integer.MAX_VALUE));
    }

    // required methods
    @Override
    public Void doInBackground(String... param) {
        work(param);
        return null;
    }

    @Override
    public void onProgressUpdate(String... progress) {
        // Lines are dropped only when both flags hold, so a cancelled task that still saves keeps
        // showing output.
        if (isCancelled() && suppressSave) return;
        try {
            outputView.append(progress[0] + "\n");
            if (scrollView != null) {
                // The scroll is delayed by 100 ms so that it runs after the append and the last
                // line stays in view.
                scrollView.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100L);
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("MyAsyncTask.onProgressUpdate: "), "Ping & Net");
        }
    }

    // a cancelled task is finished up the same way as a completed one
    @Override
    public final void onCancelled(Void result) {
        onPostExecute(result);
    }

    @Override
    public void onPostExecute(Void result) {
        eventBus.unregister(this);
        // context must be the PingApplication instance, or this cast throws.
        PingApplication app = (PingApplication)context;
        if (!suppressSave && outputView != null) {
            TaskData data = new TaskData(title, outputView.getText().toString(), summary, tag);
            app.main.addResult(data);
        }
        app.main.hideProgress();
        app.isFeatureEnabled();
    }

    @Subscribe
    public void onLowMemoryEvent(LowMemoryEvent event) {
        // Nothing in this class clears the flag once it is set.
        lowMemory = true;
    }
}
