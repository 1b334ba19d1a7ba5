/*
 * Builds the options dialog for an SSL scan: three check boxes and a port field. The constructor
 * loads their values from the preferences. The OK handler validates the port, saves every value
 * and posts DoitEvent("SSL Scan"). Cancel only dismisses.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.MessageEvent;

/**
 * One MaterialDialog is built per instance in the constructor; showDialog displays it.
 */
public class SSLScanDialog extends BaseDialog {

    // ~ Methods
    // ---------------------------------------------------------------------------------------------------

    public SSLScanDialog() {
        final Main mainActivity = BaseDialog.app.main;
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_dialog_SSLScan);
        builder.customView(R.layout.dialog_ssl_scan, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        // Buttons do not close the dialog by themselves, so an invalid port keeps it open.
        builder.autoDismiss(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public final void onPositive(final MaterialDialog dialog) {
                        try {
                            final View v = SSLScanDialog.this.dialog.getCustomView();
                            final CompoundButton showCertChain = (CheckBox)v.findViewById(R.id.show_cert_chain);
                            final CompoundButton showCiphers = (CheckBox)v.findViewById(R.id.show_ciphers);
                            final CompoundButton useSNI = (CheckBox)v.findViewById(R.id.use_sni);
                            final FormEditText ePort = (FormEditText) v.findViewById(R.id.ssl_port);
                            // Nothing is saved unless ePort.testValidity() returns true. Otherwise the dialog
                            // stays open and no event is posted.
                            if (ePort.testValidity()) {

                                final SharedPreferences.Editor edit = (SSLScanDialog.this.prefs.edit());

                                edit.putBoolean("showCertChain",showCertChain.isChecked());
                                edit.putBoolean("showCiphers",showCiphers.isChecked());
                                edit.putBoolean("useSNI",useSNI.isChecked());
                                // The port is parsed inside putInt, before apply. A parse failure
                                // discards the pending check box edits too.
                                edit.putInt("sslPortNumber",Integer.parseInt(ePort.getText().toString()));
                                edit.apply();
                                inputManager.hideSoftInputFromWindow(ePort.getWindowToken(), 0);

                                // The dialog is closed before the scan is requested.
                                dialog.dismiss();

                                eventBus.post(new DoitEvent("SSL Scan"));
                            }
                        } catch (NumberFormatException ex) {
                            // A bad port is reported to the user through a MessageEvent, and the
                            // dialog stays open.
                            eventBus.post(new MessageEvent(app.main,ex.getMessage()));
                        } catch (Exception e) {
                            // Other failures are only logged.
                            ErrorLogger.log(e, new StringBuilder("SSL options dialog OK handler: "), "Ping & Net");
                        }

                    }
                });

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PingNetDialog;
        // Defaults when nothing is stored: certificate chain shown, ciphers and SNI off, port 443.
        final View v = dialog.getCustomView();
        ((CheckBox) v.findViewById(R.id.show_cert_chain)).setChecked(prefs.getBoolean("showCertChain", true));
        ((CheckBox) v.findViewById(R.id.show_ciphers)).setChecked(prefs.getBoolean("showCiphers", false));
        final FormEditText ePort = (FormEditText) v.findViewById(R.id.ssl_port);
        // The stored int becomes text by concatenation, such as 443 into "443".
        ePort.setText(prefs.getInt("sslPortNumber", 443) + "");
        ((CheckBox) v.findViewById(R.id.use_sni)).setChecked(prefs.getBoolean("useSNI", false));
    }

    public final void showDialog() {
        dialog.show();
    }
}
