/*
 * Builds the secure DNS options dialog. The constructor loads two saved preferences into a
 * checkbox and a spinner of provider names. OK writes the current choices back to the same keys
 * and then posts a DoitEvent. Because autoDismiss is off, each button handler closes the dialog
 * itself. The neutral button replaces this dialog with a DNSRecordsDialog built with true. The
 * dialog, prefs, eventBus and app fields are not declared here, and both the constructor and the
 * callbacks use them.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;

import java.util.Arrays;

public class SecureDNSDialog extends BaseDialog {

    public SecureDNSDialog() {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(app.main)
                .title(R.string.title_secure_dns)
                .customView(R.layout.dialog_secure_dns, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .neutralText(app.main.getText(R.string.btnRecords))
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();

                        final DNSRecordsDialog dnsRecordsDialog = new DNSRecordsDialog(true);
                        dnsRecordsDialog.dialog.show();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        try {
                            // The views are read through the outer dialog field, which is assigned
                            // after build below; a callback can only fire once the dialog exists.
                            View v = SecureDNSDialog.this.dialog.getCustomView();
                            CheckBox rCheckBox = v.findViewById(R.id.doh_cd_selected);
                            SmartMaterialSpinner rSpinner = v.findViewById(R.id.secdns_spinner);
                            SharedPreferences.Editor edit = prefs.edit();
                            // The saved value is the position, not the text, so it depends on the
                            // order of secureDNSChoices. The constructor handles a position that
                            // falls past a shorter list.
                            edit.putInt("secdnsProvider", rSpinner.getSelectedItemPosition());
                            edit.putBoolean("secdnsSetCDBit", rCheckBox.isChecked());
                            edit.apply();
                            dialog.dismiss();
                            // Posted after apply and dismiss, so a listener that reads
                            // secdnsProvider or secdnsSetCDBit sees the new values.
                            eventBus.post(new DoitEvent("Secure DNS"));
                        } catch (Exception ex) {
                            ErrorLogger.log(ex, new StringBuilder("Secure DNS options dialog OK handler: "), "Ping & Net");
                        }
                    }

                });
        dialog = dialogBuilder.build();

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;

        View v = dialog.getCustomView();

        CheckBox rCheckBox = v.findViewById(R.id.doh_cd_selected);
        rCheckBox.setChecked(prefs.getBoolean("secdnsSetCDBit", false));

        final SmartMaterialSpinner rSpinner = v.findViewById(R.id.secdns_spinner);
        Resources res = app.main.getResources();
        String[] items = res.getStringArray(R.array.secureDNSChoices);

        // set current doh provider selection in spinner
        rSpinner.setItem(Arrays.asList(items));
        int indexselected = prefs.getInt("secdnsProvider", 0);
        // A stored position past the end falls back to the first provider. For example, 5 with a
        // four-entry array becomes 0.
        if (indexselected >= items.length) {
            indexselected = 0;
        }
        rSpinner.setSelection(indexselected);

    }

}
