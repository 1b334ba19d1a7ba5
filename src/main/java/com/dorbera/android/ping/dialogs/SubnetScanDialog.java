/*
 * Collects the first and last host numbers and a ping-time option for a subnet scan. The
 * constructor fills the form from preferences, using defaults 1, 254 and unchecked. OK validates
 * both fields, checks their order, saves them under the same keys, closes the dialog, hides the
 * keyboard and posts a DoitEvent. Bad input keeps the dialog open: a number or order error is
 * shown to the user through a MessageEvent, and any other exception is only logged.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.MessageEvent;

public class SubnetScanDialog extends BaseDialog {

    public SubnetScanDialog() {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(app.main)
                .title(R.string.subnet_scan_title)
                .customView(R.layout.subnet_options, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        View v = null;
                        try {
                            v = SubnetScanDialog.this.dialog.getCustomView();
                            FormEditText etStart = v.findViewById(R.id.input_hostFirst);
                            FormEditText etEnd = v.findViewById(R.id.input_hostLast);
                            CheckBox rCheckBox = v.findViewById(R.id.cbShowPingTimes);

                            // Each field runs its own validators. The && short-circuits, so the
                            // end field is not tested once the start field fails. When either
                            // fails, nothing is saved and the dialog stays open.
                            if (etStart.testValidity() && etEnd.testValidity()) {
                                // A NumberFormatException from either parse goes to the first
                                // catch, and its message is shown to the user.
                                int startValue = Integer.parseInt(etStart.getText().toString());
                                int endValue = Integer.parseInt(etEnd.getText().toString());
                                // Equal values pass. Start 10 with end 3 is rejected before
                                // anything is written.
                                if (startValue > endValue) {
                                    // Using NumberFormatException sends this case to the catch
                                    // that shows its message, not to the logging catch.
                                    throw new NumberFormatException("Start host IP must be smaller than end host IP");
                                }
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putInt("subnetStart", startValue);
                                edit.putInt("subnetEnd", endValue);
                                edit.putBoolean("subnetShowPingTimes", rCheckBox.isChecked());
                                edit.apply();
                                dialog.dismiss();

                                // hide software keyboard brutally
                                inputManager.hideSoftInputFromWindow(etStart.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                                inputManager.hideSoftInputFromWindow(etEnd.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                                eventBus.post(new DoitEvent("Subnet Scan"));
                            }
                        } catch (NumberFormatException e) {
                            eventBus.post(new MessageEvent(app.main, e.getMessage()));
                        } catch (Exception e) {
                            ErrorLogger.log(e, new StringBuilder("subnet check options dialog OK handler: "), "Ping & Net");
                        }
                    }

                });
        dialog = dialogBuilder.build();

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;

        View v = dialog.getCustomView();

        FormEditText etStart = v.findViewById(R.id.input_hostFirst);
        // The int preference becomes text by concatenation with an empty string, and it is 1 when
        // never saved.
        etStart.setText(prefs.getInt("subnetStart", 1) + "");

        FormEditText etEnd = v.findViewById(R.id.input_hostLast);
        // The default is 254 when no end value has been stored.
        etEnd.setText(prefs.getInt("subnetEnd", 254) + "");

        CheckBox rCheckBox = v.findViewById(R.id.cbShowPingTimes);
        rCheckBox.setChecked(prefs.getBoolean("subnetShowPingTimes", false));
    }

    /**
     * Shows the dialog built in the constructor. Being final, subclasses cannot change how it is
     * shown.
     */
    @Override
    public final void showDialog() {
        dialog.show();
    }

}
