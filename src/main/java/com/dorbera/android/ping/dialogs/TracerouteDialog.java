/*
 * Edits traceroute options: three display checkboxes, the number of pings per hop and the ICMP
 * family. The constructor loads each value from preferences, builds the family list and picks a
 * starting entry. OK writes every value back and posts a DoitEvent. The host text passed in is
 * read only once, during construction, to decide whether IPv6 is preselected.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;

import me.himanshusoni.quantityview.QuantityView;

public class TracerouteDialog extends BaseDialog {

    public TracerouteDialog(final Editable hostText) {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(app.main)
                .title(R.string.title_dialog_traceroute)
                .customView(R.layout.dialog_traceroute, true)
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
                        View v;
                        try {
                            v = TracerouteDialog.this.dialog.getCustomView();
                            CheckBox st = v.findViewById(R.id.cbShowHostNames);
                            CheckBox pt = v.findViewById(R.id.cbShowPingTimes);
                            CheckBox pg = v.findViewById(R.id.cbShowGeoLocation);
                            QuantityView qv = v.findViewById(R.id.numeric);
                            SmartMaterialSpinner type = v.findViewById(R.id.type_spinner);

                            int pcount = qv.getQuantity();
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("showHostNames", st.isChecked());
                            edit.putBoolean("showPingTimes", pt.isChecked());
                            edit.putBoolean("showGeoLocation", pg.isChecked());
                            edit.putInt("pingCountTR", pcount);
                            // Both the label and the position are saved. traceType holds the
                            // chosen text, and traceTypePos lets the constructor restore the
                            // spinner next time.
                            edit.putString("traceType", (String) type.getSelectedItem());
                            edit.putInt("traceTypePos", type.getSelectedItemPosition());
                            edit.apply();
                            dialog.dismiss();
                            eventBus.post(new DoitEvent("Traceroute"));
                        } catch (Exception ex) {
                            ErrorLogger.log(ex, new StringBuilder("Traceroute options dialog OK handler: "), "Ping & Net");
                        }
                    }

                });
        dialog = dialogBuilder.build();

        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;

        View v = dialog.getCustomView();

        CheckBox sh = v.findViewById(R.id.cbShowHostNames);
        sh.setChecked(prefs.getBoolean("showHostNames", true));

        CheckBox pt = v.findViewById(R.id.cbShowPingTimes);
        pt.setChecked(prefs.getBoolean("showPingTimes", false));

        CheckBox pg = v.findViewById(R.id.cbShowGeoLocation);
        pg.setChecked(prefs.getBoolean("showGeoLocation", false));

        QuantityView qv = v.findViewById(R.id.numeric);
        // Three pings per hop are used when nothing is stored.
        qv.setQuantity(prefs.getInt("pingCountTR", 3));
        qv.setLabelDialogTitle(app.main.getResources().getString(R.string.num_pings_per_hop));

        // setup traceroute mode
        boolean add6 = PingApplication.instance.ping6Enabled && Build.VERSION.SDK_INT != Build.VERSION_CODES.P;

        final SmartMaterialSpinner type = v.findViewById(R.id.type_spinner);
        // The adapter holds only String items, which the OK handler relies on when it casts
        // getSelectedItem to String.
        ArrayAdapter itemsAdapter =
                new ArrayAdapter<>(app.main,
                        android.R.layout.simple_spinner_item, add6 ? new String[]{"ICMP IPv4", "ICMP IPv6"} : new String[]{"ICMP IPv4"});
        type.setAdapter(itemsAdapter);
        int indexselected = prefs.getInt("traceTypePos", 0);
        // Without IPv6 the list has a single entry, so a saved position of 1 resets to 0.
        if (indexselected >= itemsAdapter.getCount()) {
            indexselected = 0;
        }
        // A colon in the host, as in 2001:db8::1, overrides the saved choice and selects ICMP
        // IPv6. This happens only when add6 is true, which guarantees that index 1 exists.
        if (add6 && hostText.toString().contains(":")) {
            indexselected = 1;
        }
        type.setSelection(indexselected);

    }

    /**
     * Shows the dialog built in the constructor, and subclasses cannot override it.
     */
    @Override
    public final void showDialog() {
        dialog.show();
    }

}
