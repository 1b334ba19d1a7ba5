/*
 * Lets the user choose how a widget's chart is drawn: the window size, whether to show all data or
 * a window of it, and whether the raw and smoothed series appear. The constructor loads the saved
 * preferences into the custom view and wires the window-size picker to lock the series boxes. OK
 * validates the choices, saves them and restarts the DisplayChart activity for the same widget, so
 * the chart redraws with them.
 */
package com.dorbera.android.ping.dialogs;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.widget.DisplayChart;

public class ChartOptionsDialog extends BaseDialog {
    public ChartOptionsDialog(final DisplayChart displayChart, final int sizeOption, final int widgetId, final int max) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(displayChart)
                .title(R.string.action_options)
                .customView(R.layout.widget_options_dialog, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            // Reads the views through the built dialog field, the same view the
                            // constructor filled.
                            View v = ChartOptionsDialog.this.dialog.getCustomView();
                            NumberPicker wsPicker = v.findViewById(R.id.wsPicker);
                            RadioButton rbAll = v.findViewById(R.id.rbAll);
                            CheckBox chkRaw = v.findViewById(R.id.chkRaw);
                            CheckBox chkAvg = v.findViewById(R.id.chkAvg);

                            // At least one series must be shown; otherwise a message is posted for
                            // the activity, nothing is saved and the dialog stays open.
                            if (!chkRaw.isChecked() && !chkAvg.isChecked()) {
                                eventBus.post(new MessageEvent(displayChart, "Either raw or smooth data needs to be displayed."));
                                return;
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("chartsWindowSize", wsPicker.getValue());
                            editor.putBoolean("chartsShowAll", rbAll.isChecked());
                            editor.putBoolean("chartsShowRaw", chkRaw.isChecked());
                            editor.putBoolean("chartsShowAvg", chkAvg.isChecked());
                            editor.apply();

                            // Restarting DisplayChart with the same widget id makes it redraw from
                            // the preferences just saved, and finish() drops the old instance.
                            dialog.dismiss();
                            // trigger chart redraw
                            Intent restart = new Intent(displayChart, DisplayChart.class);
                            restart.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            displayChart.startActivity(restart);
                            displayChart.finish();
                        } catch (Exception e) {
                            // Any failure is only logged; if it happens before dismiss, the dialog
                            // stays open.
                            Log.e("Ping & Net", "Widget options OK handler: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

        this.dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        View v = dialog.getCustomView();

        final CheckBox chkRaw = v.findViewById(R.id.chkRaw);
        chkRaw.setChecked(prefs.getBoolean("chartsShowRaw", true));

        final CheckBox chkAvg = v.findViewById(R.id.chkAvg);
        chkAvg.setChecked(prefs.getBoolean("chartsShowAvg", false));

        NumberPicker wsPicker = v.findViewById(R.id.wsPicker);
        wsPicker.setMinValue(1);
        // The picker runs from 1 to max - 2 when max is above 2, so max 10 gives 1 to 8; otherwise
        // it is fixed at 1 and disabled.
        if (max > 2) {
            wsPicker.setMaxValue(max - 2);
            wsPicker.setValue(prefs.getInt("chartsWindowSize", 1));
            wsPicker.setEnabled(true);
        }
        else {
            wsPicker.setValue(1);
            wsPicker.setMaxValue(1);
            wsPicker.setEnabled(false);
        }
        wsPicker.setFocusable(true);
        wsPicker.setFocusableInTouchMode(true);
        wsPicker.setWrapSelectorWheel(false);
        wsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A window size of 1 forces raw on and smoothed off, and locks both boxes until
                // the size changes again.
                if (newVal == 1) {
                    chkRaw.setChecked(true);
                    chkRaw.setEnabled(false);
                    chkAvg.setChecked(false);
                    chkAvg.setEnabled(false);
                }
                else {
                    chkRaw.setEnabled(true);
                    chkAvg.setEnabled(true);
                }
            }
        });
        // The listener fires only on changes, so the rule for size 1 is applied here to the
        // starting value as well.
        if (wsPicker.getValue() == 1) {
            chkRaw.setChecked(true);
            chkRaw.setEnabled(false);
            chkAvg.setChecked(false);
            chkAvg.setEnabled(false);
        }

        RadioButton rbWS = v.findViewById(R.id.rbWindowed);
        // Both buttons read the same preference with default true, so exactly one of them starts
        // checked.
        rbWS.setChecked(!prefs.getBoolean("chartsShowAll", true));
        RadioButton rbAll = v.findViewById(R.id.rbAll);
        rbAll.setChecked(prefs.getBoolean("chartsShowAll", true));

        // window size options don't apply to this chart type
        if (sizeOption == 1) {
            rbWS.setEnabled(false);
            rbAll.setEnabled(false);
        }
    }
}
