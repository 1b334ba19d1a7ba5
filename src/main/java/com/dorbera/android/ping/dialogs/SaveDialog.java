/*
 * Builds the dialog that asks how to save results: as PDF or as text, and whether to view the file
 * afterward. On OK, only the format choice is saved, then the activity's saveResults runs with
 * both choices. The view choice is reset every time the dialog opens.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;

/**
 * The builder is not given autoDismiss(false) or an onNegative handler, so both buttons close the
 * dialog through the library's default behavior.
 */
public class SaveDialog extends BaseDialog {

    public final Main mainActivity;

    // ~ Methods
    // ---------------------------------------------------------------------------------------------------

    public SaveDialog() {
        mainActivity = BaseDialog.app.main;
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_dialog_SaveDialog);
        builder.customView(R.layout.dialog_save, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        builder.callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public final void onPositive(final MaterialDialog dialog) {
                        try {
                            final View v = SaveDialog.this.dialog.getCustomView();
                            final CompoundButton pdf = (RadioButton)v.findViewById(R.id.save_as_pdf);
                            final CompoundButton view = (RadioButton)v.findViewById(R.id.view_after_save);
                            final SharedPreferences.Editor edit = (SaveDialog.this.prefs.edit());

                            edit.putBoolean("saveAsPDF",pdf.isChecked());
                            edit.apply();

                            // saveResults takes the view flag first and the PDF flag second.
                            mainActivity.saveResults(view.isChecked(), pdf.isChecked());
                        } catch (Exception e) {
                            // A failure is logged, and the dialog still closes, because closing
                            // does not depend on this handler.
                            ErrorLogger.log(e, new StringBuilder("SaveDialog OK handler: "), "Ping & Net");
                        }
                    }
                });

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.PingNetDialog;
        // The format radio buttons are set to opposite states from "saveAsPDF". The view choice is
        // always reset to "just save," so only the format is remembered between openings.
        final View v = dialog.getCustomView();
        ((RadioButton) v.findViewById(R.id.save_as_pdf)).setChecked(prefs.getBoolean("saveAsPDF", false));
        ((RadioButton) v.findViewById(R.id.save_as_txt)).setChecked(!prefs.getBoolean("saveAsPDF", false));
        ((RadioButton) v.findViewById(R.id.view_after_save)).setChecked(false);
        ((RadioButton) v.findViewById(R.id.just_save)).setChecked(true);
    }
}
