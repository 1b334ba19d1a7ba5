/*
 * Lets the user pick which DNS record types to query from a multi-choice list. The choice is
 * stored as one "t" or "f" flag per type in a pipe-separated preference. The shared selected list
 * starts from the saved flags, is replaced on each tap and by the select-all toggle, and is
 * written back on OK. OK then reopens SecureDNSDialog or DNSDialog according to showingSecureDNS,
 * and Cancel reopens DNSDialog.
 */
package com.dorbera.android.ping.dialogs;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/* DNS records type options dialog */
public class DNSRecordsDialog extends BaseDialog {
    public DNSRecordsDialog(boolean showingSecureDNS) {
        final AppCompatActivity activity = app.main;

        final ArrayList<Integer> selected = new ArrayList<>();
        // Flag i marks record type i, so "t|f|t" selects types 0 and 2, and the default "t|t"
        // selects the first two.
        String types = prefs.getString("dnsTypes3", "t|t");
        String[] options = types.split("\\|");
        int count = 0;
        for (String s : options) {
            if ("t".equals(s))
                selected.add(count);
            count++;
        }

        final Integer[] preselected = selected.toArray(new Integer[0]);
        // True means the next neutral press selects everything; each press flips it.
        final AtomicBoolean allSelected = new AtomicBoolean(true);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.btnRecords)
                .items(activity.getResources().getTextArray(R.array.record_list))
                .positiveText("OK")
                .negativeText("Cancel")
                .neutralText("Select all")
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // One flag is written for each entry in the resource list, so the saved
                        // string always matches its length, whatever the older string held.
                        int size = app.getResources().getStringArray(R.array.record_list).length;
                        StringBuilder flags = new StringBuilder(32);
                        for (int i = 0; i < size; i++) {
                            if (i != 0)
                                flags.append('|');
                            if (selected.contains(i))
                                flags.append('t');
                            else
                                flags.append('f');
                        }

                        // remember settings
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("dnsTypes3", flags.toString());
                        editor.apply();

                        // recall DNS options dialog
                        if (showingSecureDNS) {
                            SecureDNSDialog secureDNSDialog = new SecureDNSDialog();
                            secureDNSDialog.dialog.show();
                        }
                        else {
                            DNSDialog dnsDialog = new DNSDialog();
                            dnsDialog.dialog.show();
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        // return to DNS options dialog
                        DNSDialog dnsDialog = new DNSDialog();
                        dnsDialog.dialog.show();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        final int size = app.getResources().getStringArray(R.array.record_list).length;
                        // The toggle rebuilds selected from scratch. The first press fills
                        // 0..size-1 and offers "Deselect all"; the second leaves the list empty
                        // and offers "Select all".
                        selected.clear();
                        if (allSelected.get()) {
                            // select all
                            for (int i = 0; i < size; i++)
                                selected.add(i);
                            dialog.setActionButton(DialogAction.NEUTRAL, "Deselect all");
                        } else
                            dialog.setActionButton(DialogAction.NEUTRAL, "Select all");

                        allSelected.set(!allSelected.get());
                        // Pushes the new selection to the list so that its checkboxes match
                        // selected.
                        dialog.setSelectedIndices(selected.toArray(new Integer[0]));
                    }
                })
                .itemsCallbackMultiChoice(preselected, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Replaces selected with the dialog's current choice, and returning true
                        // accepts the change.
                        selected.clear();
                        for (Integer preselected : which) {
                            selected.add(preselected);
                        }
                        return true;
                    }
                })
                .alwaysCallMultiChoiceCallback();

        this.dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
}
