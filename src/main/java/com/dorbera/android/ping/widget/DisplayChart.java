/*
 * Shows the ping history of the app's widgets as a line chart and lets the user save, mail, delete
 * or reconfigure it from a side drawer. In onResume, each widget's pipe-separated timestamps and
 * ping values are read from the "PingPrefs" preferences. They are turned into raw and optional
 * moving-average series, and the plot, legend and axis labels are sized to the series count and
 * screen layout. The drawer listener and the save dialog drive the other actions. saveChart writes
 * the plot's drawing cache as a JPEG, or writes the shared in-memory history from
 * PingProvider.pingTimes as a text file or as a PDF with the chart on its last page.
 */
package com.dorbera.android.ping.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Insets;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.TableOrder;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYPlot;
import com.dorbera.android.ping.Help;
import com.dorbera.android.ping.MyActionBarDrawerToggle;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.dialogs.ChartOptionsDialog;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

import crl.android.pdfwriter.PDFWriter;
import crl.android.pdfwriter.XObjectImage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Leaving the activity, through onStop, a configuration change or the back key, finishes it, so
 * every display is rebuilt from stored data in onCreate and onResume.
 */
public class DisplayChart extends AppCompatActivity {

    public XYPlot plot;
    public ListView drawerList;
    public DrawerLayout drawerLayout;
    public MyActionBarDrawerToggle drawerToggle;
    public String[] drawerItems;
    public int widgetId;
    /**
     * Replaced in onCreate by a density-based value; it sets the legend, axis title and axis label
     * text sizes.
     */
    public int textSize = 25;
    /**
     * Series take colors in the order they are added, wrapping modulo six, so a seventh series is
     * blue again.
     */
    public final int[] seriesColors = {Color.BLUE, Color.RED, Color.BLACK, Color.MAGENTA, Color.parseColor("#FFA500"), Color.GREEN};
    /**
     * Largest number of ping pairs loaded for any charted widget in the last onResume; it stays
     * Integer.MIN_VALUE if no widget was charted, and it is passed to the chart options dialog.
     */
    public int maxPingCount;

    /**
     * These four are reloaded from the application preferences on each onResume; showAll charts
     * every configured widget instead of only widgetId, and windowSize is the moving-average width
     * in pings.
     */
    public boolean showAll = true;
    public boolean showRaw = true;
    public boolean showAverage = false;
    public int windowSize = 1;
    public float density;

    public XYGraphWidget graphWidget;

    public String fileNameFormat;

    /**
     * Used only by XAxisFormat for the bottom axis labels, while timeFormat, from a string
     * resource, formats the rows of the saved text and PDF files.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("H:mm", Locale.US);
    public static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();

    public SimpleDateFormat timeFormat;
    /**
     * Custom view of the most recent save dialog, set by saveChartDialog and read by the button
     * callback to find the email checkbox.
     */
    public View dialogView;

    public final EventBus eventBus = EventBus.getDefault();

    public PingApplication application;

    /**
     * Handles drawer taps by position, so the cases must follow the order of the drawer_array
     * resource.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {

        public final Activity activity;
        /**
         * Copied from the activity when the listener is built in onCreate, so a later change to
         * DisplayChart.widgetId is not seen here; the configure and pause cases read the outer
         * field instead.
         */
        public final int widgetId;

        public DrawerItemClickListener(Activity activity, int widgetId) {
            this.activity = activity;
            this.widgetId = widgetId;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            switch (position) {
                case 0: // Help
                    (new Help(DisplayChart.this, R.string.help_chart)).showHelp();
                    break;
                case 1: // Save chart
                    saveChartDialog(DisplayChart.this);
                    break;
                case 2: // Chart options
                    // The dialog gets the number of configured widgets, not the number charted.
                    int appWidgetCount = PingConfigure.loadWidgetIds(activity).size();
                    new ChartOptionsDialog((DisplayChart) activity, appWidgetCount, widgetId, maxPingCount).dialog.show();
                    break;
                case 3: // Delete pings
                    // Lock the shared map so no other thread adds to a list while each widget's
                    // in-memory list and its stored times are cleared.
                    synchronized (PingProvider.pingTimes) {
                        for (int i = 0; i < PingProvider.pingTimes.size(); i++) {
                            int key = PingProvider.pingTimes.keyAt(i);
                            PingProvider.pingTimes.get(key).clear();
                            PingConfigure.clearPingTimes(application, key);
                        }
                    }
                    eventBus.post(new MessageEvent(
                            activity, "Ping times have been deleted")
                    );
                    break;
                case 4: // Configure
                    Intent configIntent = new Intent(activity, PingConfigure.class);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, DisplayChart.this.widgetId);
                    configIntent.putExtra("Reconfigure", "Reconfigure");
                    startActivity(configIntent);
                    break;
                case 5: // Pause/resume widget
                    // Flips the widget's "active_" flag, which counts as true when absent. apply()
                    // updates the in-memory preferences at once, so the read below already sees
                    // the new value.
                    int appWidgetId = DisplayChart.this.widgetId;
                    SharedPreferences prefs = activity.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = activity.getSharedPreferences("PingPrefs", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("active_" + appWidgetId, !prefs.getBoolean("active_" + appWidgetId, true));
                    editor.apply();
                    boolean active = prefs.getBoolean("active_" + appWidgetId, false);
                    eventBus.post(new MessageEvent(activity
                            , "Widget has been " + (active ? "resumed" : "paused")));
                    break;
            }

            // Close the drawer and clear the item's checked state
            drawerLayout.closeDrawer(drawerList);
            drawerList.setItemChecked(position, false);
        }
    }

    /**
     * Maps the dialog buttons to file types as labelled in saveChartDialog: negative is PDF,
     * neutral is Text, positive is JPEG; each also reads the email checkbox to decide whether to
     * mail the file.
     */
    private MaterialDialog.ButtonCallback dialogButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onNegative(MaterialDialog dialog) {
            eventBus.post(new TrackingEvent("widget_save_pdf"));
            CheckBox cb = (CheckBox) dialogView.findViewById(R.id.email);
            saveChart(DisplayChart.this, SaveAs.PDF, cb.isChecked());
        }

        @Override
        public void onNeutral(MaterialDialog dialog) {
            eventBus.post(new TrackingEvent("widget_save_text"));
            CheckBox cb = (CheckBox) dialogView.findViewById(R.id.email);
            saveChart(DisplayChart.this, SaveAs.TEXT, cb.isChecked());
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            eventBus.post(new TrackingEvent("widget_save_jpeg"));
            CheckBox cb = (CheckBox) dialogView.findViewById(R.id.email);
            saveChart(DisplayChart.this, SaveAs.JPEG, cb.isChecked());
        }
    };

    /**
     * Builds the save dialog from the chart_save layout. The custom view is kept only after
     * show(), because the callbacks need it to read the email checkbox.
     */
    private void saveChartDialog(final DisplayChart chart) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(chart);
        builder.title("Save chart as...");
        builder.customView(R.layout.chart_save, true);
        builder.positiveText("JPEG");
        builder.neutralText("Text");
        builder.negativeText("PDF");
        builder.cancelable(true);
        builder.canceledOnTouchOutside(true);
        builder.callback(dialogButtonCallback);
        MaterialDialog dialog = builder.build();
        dialog.show();
        dialogView = dialog.getCustomView();
    }

    /**
     * Instead of adjusting the current layout, restarts the chart with the same widget id and
     * finishes this instance, so the new orientation gets a fresh layout and legend sizing.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refresh the drawer toggle for the new configuration
        drawerToggle.onConfigurationChanged(newConfig);
        Intent intent = new Intent(this, DisplayChart.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        startActivity(intent);
        finish();
    }

    /**
     * The back key finishes the activity; every key, back or not, is reported as handled by
     * returning true.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return true;
    }

    /**
     * Applies the theme before setContentView so the chosen style takes effect, then reads the
     * widget id, sets up the drawer and computes the text size; the chart itself is built in
     * onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (PingApplication) getApplicationContext();
        if (application.isLightTheme()) {
            this.setTheme(R.style.AppThemeLight);
        } else {
            this.setTheme(R.style.AppTheme);
        }

        // Retrieve the widget ID from the intent bundle.
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing; with showAll off, no
            // widget then matches and the chart is empty.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Format string that saveChart fills with the current Calendar to name saved files.
        fileNameFormat = getResources().getString(R.string.save_file_name);
        density = getResources().getDisplayMetrics().density;
        timeFormat = new SimpleDateFormat(getResources().getString(R.string.time_format), Locale.US);

        setContentView(R.layout.chart_drawer);

        // Find our drawer view
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer);

        drawerItems = getResources().getStringArray(R.array.drawer_array);

        // loads a drawable for the drawer; the result is not used
        ContextCompat.getDrawable(drawerLayout.getContext(), R.drawable.ic_drawer);

        // Set the adapter and click listener for the drawer list
        drawerList.setAdapter(new ArrayAdapter<String>(
                this, R.layout.drawer_list_item, drawerItems));
        // The listener captures the widget id read above, so it must be created after that read.
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this, widgetId));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle = new MyActionBarDrawerToggle(
                this,
                drawerLayout
        );
        drawerLayout.setDrawerListener(drawerToggle);

        // Text size in pixels grows with screen density; for example, density 2.0 gives 12 * 2.0 +
        // 9 = 33.
        textSize = (int) (12 * density) + 9;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the home (app icon) button
        if (item != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        Intent intent = getIntent();

        // Rebuilds the whole chart each time the activity resumes, so option changes saved in
        // preferences take effect on return from the options dialog or configuration.
        if (intent != null) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            SharedPreferences prefs = application.getPreferences();
            showAll = prefs.getBoolean("chartsShowAll", true);
            showRaw = prefs.getBoolean("chartsShowRaw", true);
            showAverage = prefs.getBoolean("chartsShowAvg", false);
            windowSize = prefs.getInt("chartsWindowSize", 1);

            // initialize our XYPlot reference:
            plot = (XYPlot) findViewById(R.id.plot);
            // The drawing cache is what saveChart reads as the chart bitmap for JPEG and PDF
            // output.
            plot.setDrawingCacheEnabled(true);
            plot.buildDrawingCache(true);

            graphWidget = plot.getGraph();

            // clear previous data
            plot.clear();

            // Starts below any possible count so the first widget's pair count always replaces it.
            maxPingCount = Integer.MIN_VALUE;
            int seriesIndex = 0, i;
            ArrayList<Pair<Long, Integer>> pingTimes;
            int pingCount;
            ArrayList<Integer> pingValues;
            ArrayList<Long> pingTimestamps;
            // The series order, and with it the colors, follows the iteration order of this set.
            HashSet<Integer> widgetIds = PingConfigure.loadWidgetIds(this);
            for (Integer appWidgetId : widgetIds) {
                if (showAll || appWidgetId == widgetId) {
                    String pingHost = PingConfigure.getServer(this, appWidgetId);
                    // A widget whose stored server is exactly this host has its times and settings
                    // removed and gets no series.
                    if (pingHost.equals("www.server.com")) {
                        PingConfigure.clearPingTimes(this, appWidgetId);
                        PingConfigure.removeWidgetPrefs(this, appWidgetId);
                        continue;
                    }

                    // load the stored timestamps and ping values of this widget
                    SharedPreferences pingPrefs = getSharedPreferences("PingPrefs", Context.MODE_PRIVATE);
                    pingTimes = new ArrayList<>();
                    try {
                        // Both strings hold pipe-separated fields paired by index. If values has
                        // fewer fields, the index error is caught below and pingTimes keeps the
                        // pairs parsed before it; a number that does not parse ends the loading
                        // the same way.
                        String timestamps = pingPrefs.getString("pingTimes1_" + appWidgetId, "");
                        String values = pingPrefs.getString("pingTimes2_" + appWidgetId, "");
                        if (timestamps.length() > 0 && values.length() > 0) {
                            List<String> timestampList = Arrays.asList(timestamps.split("\\|"));
                            List<String> valueList = Arrays.asList(values.split("\\|"));
                            for (i = 0; i < timestampList.size(); i++) {
                                pingTimes.add(new Pair<Long, Integer>(Long.parseLong(timestampList.get(i)),
                                        Integer.parseInt(valueList.get(i))));
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("Ping & Net", "problem loading pingTimes for appWidgetId=" + appWidgetId + ": " + ex.getMessage());
                    }
                    // The stored times become the in-memory history that delete, text and PDF
                    // save use, when no ping of this run has filled it yet.
                    synchronized (PingProvider.pingTimes) {
                        if (PingProvider.pingTimes.get(appWidgetId) == null) PingProvider.pingTimes.put(appWidgetId, pingTimes);
                    }

                    // The chart draws from the stored list just loaded, even when the in-memory
                    // history already held a list for this widget.
                    pingCount = pingTimes.size();
                    if (pingCount > maxPingCount) {
                        maxPingCount = pingCount;
                    }
                    pingValues = new ArrayList<>();
                    pingTimestamps = new ArrayList<>();
                    for (i = 0; i < pingCount; i++) {
                        Pair<Long, Integer> val = pingTimes.get(i);
                        pingValues.add(val.second);
                        pingTimestamps.add(val.first);
                    }

                    if (showRaw) {
                        // x-axis is ping timestamp in milliseconds
                        // y-axis is actual ping value in milliseconds
                        SimpleXYSeries series = new SimpleXYSeries(pingTimestamps, pingValues, pingHost);
                        // Line and point get the same color; fill and point labels are not set, so
                        // only the line and points show.
                        LineAndPointFormatter formatter = new LineAndPointFormatter(seriesColors[seriesIndex % seriesColors.length], seriesColors[seriesIndex % seriesColors.length], null, null);
                        plot.addSeries(series, formatter);
                        seriesIndex++;
                    }
                    if (showAverage && windowSize > 1) {
                        ArrayList<Integer> averagePingValues = new ArrayList<>();
                        ArrayList<Long> averagePingTimestamps = new ArrayList<>();
                        int k, sum;
                        int nWin = 0;
                        for (i = 0; i < pingCount; i++) {
                            Pair<Long, Integer> val = pingTimes.get(i);
                            // Centred moving average: each point averages windowSize pings around
                            // index i. Integer division truncates the mean. For example,
                            // windowSize 3 gives halfWindow 1, and the window at i covers i-1 to
                            // i+1. With an even windowSize, say 4, halfWindow is 2 and the window
                            // covers i-2 to i+1, so it sits one ping left of centre.
                            final int halfWindow = windowSize >> 1;
                            // Skips the first and last halfWindow pings, whose windows would run
                            // past the list, so nWin ends as pingCount - 2 * halfWindow.
                            if (i >= halfWindow && i < pingCount - halfWindow) {
                                sum = 0;
                                for (k = 0; k < windowSize; k++) {
                                    sum += pingTimes.get(i - halfWindow + k).second;

                                }
                                averagePingValues.add(sum / windowSize);
                                averagePingTimestamps.add(val.first);
                                nWin++;
                            }
                        }

                        // An average series needs at least three points (the Catmull-Rom
                        // smoothing throws on fewer, and the plot is then not drawn), so at least
                        // windowSize + 2 pings. For example, windowSize 5 needs 7 pings to give nWin = 3.
                        if (nWin > 2) {
                            // The legend shows the average series as the host followed by its
                            // window size.
                            String avgHost = pingHost + " (avg " + windowSize + " c)";
                            SimpleXYSeries avgSeries = new SimpleXYSeries(averagePingTimestamps, averagePingValues, avgHost);
                            LineAndPointFormatter formatAvg = new LineAndPointFormatter(seriesColors[seriesIndex % seriesColors.length], seriesColors[seriesIndex % seriesColors.length], null, null);
                            formatAvg.setInterpolationParams(
                                    new CatmullRomInterpolator.Params(5, CatmullRomInterpolator.Type.Centripetal));
                            plot.addSeries(avgSeries, formatAvg);
                            seriesIndex++;
                        }
                    }
                }
            }

            // Legend columns: one per series in narrow layouts, or two in wide ones, so
            // columnCount is the number of series rounded up to half. For example, 5 series in
            // landscape give 2, plus 1 for the odd remainder, so 3.
            final boolean wideLayout = isWideLayout();
            int columnCount = seriesIndex;
            if (wideLayout) {
                final int numCols = 2;
                columnCount = seriesIndex >> 1;
                if ((seriesIndex % numCols) == 1) {
                    columnCount += 1;
                }
            }

            // Each legend column takes 5% of the plot width from the graph, so 3 columns leave the
            // graph 1 - 3 * 0.05 = 0.85 of the width and the legend the remaining 0.15.
            graphWidget.setSize(new Size(1 - columnCount * 0.05f, SizeMode.RELATIVE, 100, SizeMode.FILL));
            graphWidget.position(PixelUtils.dpToPix(20), HorizontalPositioning.ABSOLUTE_FROM_LEFT, PixelUtils.dpToPix(10), VerticalPositioning.ABSOLUTE_FROM_TOP);
            
            // Landscape gets more domain divisions and fewer range divisions, and portrait the
            // opposite, to suit the longer axis.
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                plot.setDomainStep(StepMode.SUBDIVIDE, 10);
                plot.setRangeStep(StepMode.SUBDIVIDE, 6);
            } else {
                plot.setDomainStep(StepMode.SUBDIVIDE, 6);
                plot.setRangeStep(StepMode.SUBDIVIDE, 10);
            }
            graphWidget.setGridInsets(new Insets(10, 10, 100, 10));
            graphWidget.getLineLabelInsets().setLeft(PixelUtils.dpToPix(30));
            graphWidget.getLineLabelInsets().setBottom(PixelUtils.dpToPix(-15));

            // The domain title's vertical position reuses the graph's relative width value as its
            // relative offset from the top.
            plot.getDomainTitle().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 1 - columnCount * 0.05f, VerticalPositioning.RELATIVE_TO_TOP);

            // size and position the legend
            XYLegendWidget legend = plot.getLegend();
            legend.setDrawIconBackgroundEnabled(false);
            legend.setSize(new Size(columnCount * 0.05f, SizeMode.RELATIVE, 0.9f, SizeMode.RELATIVE));

            if (wideLayout) {
                // Two legend columns, with enough rows for all series; for example, 5 series give
                // ceil(2.5) = 3 rows.
                legend.setTableModel(new DynamicTableModel(2, (int) Math.ceil(seriesIndex / 2.0), TableOrder.ROW_MAJOR));
            } else {
                legend.setTableModel(new DynamicTableModel(1, seriesIndex, TableOrder.ROW_MAJOR));
            }
            legend.getTextPaint().setTextSize(textSize);
            // The legend is centred horizontally with a layout-dependent pixel offset. Its height
            // above the bottom is a fifteenth of the screen height plus 30 dp per column beyond
            // the first; for example, screenHeightDp 600 with 3 columns gives 40 + 60 = 100 dp.
            legend.position(PixelUtils.dpToPix(wideLayout ? -200 : -50), HorizontalPositioning.ABSOLUTE_FROM_CENTER, PixelUtils.dpToPix((int) (getResources().getConfiguration().screenHeightDp / 15.0) + (columnCount - 1) * 30)
                    , VerticalPositioning.ABSOLUTE_FROM_BOTTOM);

            plot.getDomainTitle().getLabelPaint().setTextSize(textSize);
            plot.getRangeTitle().getLabelPaint().setTextSize(textSize);

            XYGraphWidget.LineLabelStyle style = graphWidget.getLineLabelStyle(XYGraphWidget.Edge.LEFT);
            // Ping values on the left axis show as whole numbers, and the bottom axis turns
            // millisecond timestamps into clock times.
            style.setFormat(INTEGER_FORMAT);
            style.getPaint().setTextSize(textSize);

            style = graphWidget.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
            style.setFormat(new XAxisFormat());
            style.getPaint().setTextSize(textSize);

            // redraw the Plot:
            plot.redraw();

            TrackingEvent e = new TrackingEvent("widget_chart");
            // Reports the number of widgets in the shared in-memory history, which can include
            // widgets not charted when showAll is off.
            e.putProperty(PingApplication.CD.NUM_WIDGETS, "" + PingProvider.pingTimes.size());
            eventBus.post(e);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Writes the chart or the ping history to a new file in the app's external files directory. It
     * then reports the saved path and optionally offers the file to a mail app. Any failure,
     * including a file that already exists, ends in a "can't be saved" message and skips mailing.
     */
    public static void saveChart(DisplayChart chart, SaveAs type, boolean sendMail) {
        try {
            // The name comes from the resource format applied to the current Calendar, plus an
            // extension picked by the type.
            String fileName = String.format(chart.fileNameFormat, Calendar.getInstance()) + (type == SaveAs.PDF ? ".pdf" : "") + (type == SaveAs.TEXT ? ".txt" : "") + (type == SaveAs.JPEG ? ".jpg" : "");
            File imageFile = new File(chart.getExternalFilesDir(null) + "/ping-chart-" + fileName);
            // createNewFile returns false when the name is already taken, which leads to the
            // exception below rather than overwriting.
            if (imageFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(imageFile);
                Bitmap bitmap;

                try {
                    switch (type) {
                        case JPEG: // JPEG
                            // The bitmap is the plot's drawing cache enabled in onResume, so it
                            // shows the chart as last drawn.
                            bitmap = chart.plot.getDrawingCache();

                            // compress bitmap to output stream
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                Log.e("Ping & Net", "Bitmap.compress did not work");
                            }
                            break;
                        case TEXT: // text
                            // Copies the widget keys first, then writes one block per widget in
                            // key order, separated by a dashed line, each row a formatted time and
                            // the ping value in milliseconds.
                            int[] widgets = new int[PingProvider.pingTimes.size()];
                            for (int i = 0; i < PingProvider.pingTimes.size(); i++) {
                                widgets[i] = PingProvider.pingTimes.keyAt(i);
                            }
                            ArrayList<Pair<Long, Integer>> currentList;
                            // This writer opens the file by name and fills it with the text,
                            // separately from the stream above.
                            BufferedWriter bw = new BufferedWriter(new FileWriter(imageFile));
                            try {
                                boolean first = true;
                                for (int widget : widgets) {
                                    String server = PingConfigure.getServer(chart, widget);
                                    if (!first) {
                                        bw.write("\n--------------------\n\n");
                                    }
                                    bw.write("Ping " + server + " (ms)\n\n");
                                    currentList = PingProvider.pingTimes.get(widget);
                                    for (Pair<Long, Integer> pair : currentList) {
                                        bw.write(chart.timeFormat.format(new Date(pair.first)) + "          " + pair.second + "\n");
                                    }
                                    first = false;
                                }
                            } finally {
                                bw.close();
                            }
                            break;
                        case PDF: // PDF
                            SharedPreferences preferences = chart.application.getPreferences();
                            // Page sizes are in PDF points: 595 by 842 for A4 and 612 by 792 for
                            // Letter, defaulting to A4. maxCount is how many 20-point lines fit on
                            // one page.
                            boolean a4 = preferences.getBoolean("paperFormatA4", true);
                            int stripBottom = 50;
                            int xInc = 0;
                            int yInc = 20;
                            int maxCount = a4 ? 38 : 36;
                            int PAGE_WIDTH = a4 ? 595 : 612;
                            int PAGE_HEIGHT = a4 ? 842 : 792;
                            PDFWriter pdfWriter = new PDFWriter(PAGE_WIDTH, PAGE_HEIGHT);
                            pdfWriter.newPage();

                            for (int i = 0; i < PingProvider.pingTimes.size(); i++) {
                                int widget = PingProvider.pingTimes.keyAt(i);
                                String title = "Ping " + PingConfigure.getServer(chart, widget) + " (ms)";
                                // count starts at 2 so the first row sits two lines below the
                                // title. On A4 the title is at y = 842 - 50 = 792 and the first
                                // row at 792 - 40 = 752.
                                int count = 2;
                                int pages = 0;
                                // The title is always on the widget's first page, since pages is
                                // still 0 here and the last term adds nothing.
                                pdfWriter.addText(stripBottom + xInc, PAGE_HEIGHT - stripBottom + (yInc * maxCount) * pages + (yInc * 0), 14, title);
                                currentList = PingProvider.pingTimes.get(widget);
                                for (Pair<Long, Integer> pair : currentList) {
                                    // Breaks the page when count reaches a multiple of maxCount.
                                    // Adding yInc * maxCount per page cancels the growing count,
                                    // so on A4 row 38 lands at 792 + 760 - 760 = 792, the top of
                                    // the new page.
                                    if (count % maxCount == 0 && count > 0) {
                                        pdfWriter.endPage();
                                        pdfWriter.newPage();
                                        pages++;
                                    }
                                    pdfWriter.addText(stripBottom + xInc, PAGE_HEIGHT - stripBottom + (yInc * maxCount) * pages + (yInc * -count), 14, chart.timeFormat.format(new Date(pair.first)) + "          " + pair.second);
                                    count++;
                                }
                                // Each widget ends its own page, and the page opened after the
                                // last widget is where the chart image goes.
                                pdfWriter.endPage();
                                pdfWriter.newPage();
                            }

                            bitmap = chart.plot.getDrawingCache();

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            // If the bitmap is larger than the page in either direction, both
                            // sides are halved once, and it is then centred. For example, 1080 by
                            // 1500 on A4 becomes 540 by 750 at x = 27, y = 46; a side still too
                            // large is placed at 0.
                            if (width > PAGE_WIDTH || height > PAGE_HEIGHT) {
                                width >>= 1;
                                height >>= 1;
                            }

                            int xPos = (width > PAGE_WIDTH) ? 0 : (PAGE_WIDTH - width) >> 1;
                            int yPos = (height > PAGE_HEIGHT) ? 0 : (PAGE_HEIGHT - height) >> 1;
                            XObjectImage.COMPRESSION_LEVEL = 9;
                            pdfWriter.addImage(xPos, yPos, width, height, bitmap);
                            // The whole document is built as a string and written to the stream as
                            // UTF-8 bytes.
                            fos.write(pdfWriter.asString().getBytes("UTF-8"));
                            break;
                    }
                } finally {
                    fos.close();
                }

                chart.eventBus.post(new MessageEvent(
                        chart, "File has been saved: " + imageFile.getAbsolutePath())
                );
            } else {
                throw new Exception("Can't create file.");
            }

            // open the mail app if user wants to email the chart
            if (sendMail) {
                try {
                    SharedPreferences preferences = chart.application.getPreferences();
                    Intent email = new Intent(android.content.Intent.ACTION_SEND);
                    email.setType("message/rfc822");
                    // The recipient and subject come from the application preferences; an unset
                    // address gives an empty recipient.
                    email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{preferences.getString("defaultAddress", "")});
                    email.putExtra(android.content.Intent.EXTRA_SUBJECT, preferences.getString("defaultSubject", "Ping/DNS results"));
                    // A file: URI would throw FileUriExposedException, so the file goes through the
                    // app's FileProvider with a read grant.
                    email.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(chart, chart.getPackageName() + ".fileprovider", imageFile));
                    email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A chooser lets the user pick which app sends the message.
                    chart.startActivity(Intent.createChooser(email, null));

                    chart.eventBus.post(new TrackingEvent("widget_email"));
                } catch (Exception ee) {
                    chart.eventBus.post(new MessageEvent(
                            chart, "File can't be mailed: " + ee.getMessage())
                    );
                }
            }
        } catch (Exception e) {
            chart.eventBus.post(new MessageEvent(
                    chart, "File can't be saved: " + e.getMessage())
            );
        }
    }

    /**
     * Wide layout means landscape orientation or a screen size bucket equal to LARGE; other size
     * buckets in portrait count as narrow.
     */
    public final boolean isWideLayout() {
        Configuration conf = getResources().getConfiguration();
        return (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Turns a numeric x value, taken as milliseconds since the epoch, into an hour and minute
     * label. Parsing is not supported and returns null.
     */
    private static class XAxisFormat extends Format {

        @Override
        public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
            long timestamp = ((Number) object).longValue();
            Date date = new Date(timestamp);
            return TIME_FORMAT.format(date, buffer, field);
        }

        @Override
        public Object parseObject(String string, @NonNull ParsePosition position) {
            return null;
        }
    }

    /**
     * The file types offered by the save dialog; saveChart picks the extension and the writer from
     * them.
     */
    public enum SaveAs {
        JPEG, TEXT, PDF
    }
}
