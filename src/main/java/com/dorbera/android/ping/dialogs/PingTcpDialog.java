/*
 * Builds the options dialog for a TCP ping. The constructor loads count, port, timeout, wait and
 * three check boxes from the preferences. The OK handler validates the port and timeout fields,
 * saves every value and posts DoitEvent("TCP"). Cancel only dismisses. The count, wait, average,
 * location and timestamp keys have the same names the ping dialog uses. Unlike that dialog, a
 * parse failure has no separate catch; it is only logged.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;

import me.himanshusoni.quantityview.QuantityView;

/**
 * One MaterialDialog is built per instance in the constructor; showDialog displays it.
 */
public class PingTcpDialog extends BaseDialog {

    // ~ Methods
    // ---------------------------------------------------------------------------------------------------

    public PingTcpDialog() {

        final AppCompatActivity appCompatActivity = BaseDialog.app.main;
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(appCompatActivity);
        builder.title(R.string.title_dialog_TcpPing);
        builder.customView(R.layout.dialog_tcp_ping, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        // Buttons do not close the dialog on their own, so a failed validation leaves it open;
        // each handler calls dismiss itself.
        builder.autoDismiss(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public final void onPositive(final MaterialDialog dialog) {
                        try {
                            final View v = PingTcpDialog.this.dialog.getCustomView();
                            final QuantityView qcount = (QuantityView) v.findViewById(R.id.ping_count);
                            final QuantityView qwait =  (QuantityView) v.findViewById(R.id.ping_wait);
                            final FormEditText ePort =  (FormEditText) v.findViewById(R.id.tcpping_port);
                            // Here the ping_timeout id refers to a text field in this layout and
                            // is parsed as an int, not read as a quantity.
                            final FormEditText eTimeout = (FormEditText) v.findViewById(R.id.ping_timeout);
                            final boolean getAverage = ((CheckBox) v.findViewById(R.id.ping_average)).isChecked();
                            final boolean useLocation = ((CheckBox) v.findViewById(R.id.ping_geolocation)).isChecked();
                            final boolean addTimestamp = ((CheckBox) v.findViewById(R.id.ping_add_timestamp)).isChecked();

                            // Nothing is saved unless both testValidity() calls return true. Otherwise the
                            // dialog stays open and no event is posted.
                            if (ePort.testValidity() && eTimeout.testValidity()) {
                                final int pingcount = qcount.getQuantity();
                                final int pingwait = qwait.getQuantity();
                                // The timeout is parsed before the port. If either parse throws,
                                // the general catch logs it before apply runs, so no value is
                                // saved and the dialog stays open.
                                final int pingtimeout = Integer.parseInt(eTimeout.getText().toString());
                                final int pingport = Integer.parseInt(ePort.getText().toString());
                                final SharedPreferences.Editor edit = PingTcpDialog.this.prefs.edit();

                                edit.putInt("pingCount",pingcount);
                                edit.putInt("pingPort",pingport);
                                edit.putInt("pingTimeout",pingtimeout);
                                edit.putInt("wait",pingwait);
                                edit.putBoolean("average",getAverage);
                                edit.putBoolean("location",useLocation);
                                edit.putBoolean("timestamp",addTimestamp);
                                // apply publishes the new values in memory immediately, before the
                                // run is requested below.
                                edit.apply();
                                inputManager.hideSoftInputFromWindow(ePort.getWindowToken(), 0);
                                inputManager.hideSoftInputFromWindow(eTimeout.getWindowToken(), 0);
                                // The dialog is closed first, then the run is requested with the
                                // "TCP" tag.
                                dialog.dismiss();
                                eventBus.post(new DoitEvent("TCP"));
                            }
                        } catch (Exception e) {
                            // All failures in the handler end here and are only logged, with no
                            // message to the user.
                            ErrorLogger.log(e, new StringBuilder("TCP Ping options dialog OK handler: "), "Ping & Net");
                        }

                    }
                });

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PingNetDialog;
        final View v = dialog.getCustomView();

        final QuantityView pingCount = (QuantityView) v.findViewById(R.id.ping_count);
        // Defaults when nothing is stored: 3 pings, port 80, timeout 2000 and wait 1.
        pingCount.setLabelDialogTitle(appCompatActivity.getResources().getString(R.string.num_pings));
        pingCount.setQuantity(prefs.getInt("pingCount", 3));

        final FormEditText ePort = (FormEditText) v.findViewById(R.id.tcpping_port);
        // The stored int becomes text by concatenation, such as 80 into "80".
        ePort.setText(prefs.getInt("pingPort", 80) + "");

        final FormEditText eTimeout = (FormEditText) v.findViewById(R.id.ping_timeout);
        eTimeout.setText(prefs.getInt("pingTimeout", 2000) + "");

        final QuantityView pingWait = (QuantityView) v.findViewById(R.id.ping_wait);
        pingWait.setLabelDialogTitle(appCompatActivity.getResources().getString(R.string.wait_default));
        pingWait.setQuantity(prefs.getInt("wait", 1));

        // set the average checkbox
        final boolean getAverage = prefs.getBoolean("average", false);
        ((CheckBox) v.findViewById(R.id.ping_average)).setChecked(getAverage);

        // geolocation
        final boolean useLocation = prefs.getBoolean("location", false);
        ((CheckBox) v.findViewById(R.id.ping_geolocation)).setChecked(useLocation);

        // timestamp
        final boolean addTimestamp = prefs.getBoolean("timestamp", false);
        ((CheckBox) v.findViewById(R.id.ping_add_timestamp)).setChecked(addTimestamp);
    }

    public final void showDialog() {
        dialog.show();
    }
}
