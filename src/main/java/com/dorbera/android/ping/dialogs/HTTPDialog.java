/*
 * Builds the HTTP request options dialog, filling its fields from shared preferences and, on a
 * valid OK, saving them back and posting a run event. Ports are stored per scheme: the HTTPS
 * checkbox decides which saved port the field shows and which key OK writes. The request method is
 * stored both as text and as its list position, and only the position is used to restore the
 * selection.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;

import java.util.Arrays;

/**
 * HTTP options dialog
 */
public class HTTPDialog extends BaseDialog
{
    public HTTPDialog() {
        final AppCompatActivity mainActivity = BaseDialog.app.main;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_http_dialog);
        builder.customView(R.layout.http_setting_dialog, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        // The buttons do not close the dialog by themselves, so an invalid port keeps it open;
        // Cancel and a valid OK dismiss it explicitly.
        builder.autoDismiss(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public final void onNegative(final MaterialDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public final void onPositive(final MaterialDialog materialDialog) {
                    try {
                        final View dialogView = dialog.getCustomView();
                        final FormEditText portNumberView = dialogView.findViewById(R.id.http_port_number);
                        final CheckBox useHTTPSView = dialogView.findViewById(R.id.useHTTPS);
                        final CheckBox followRedirectsView = dialogView.findViewById(R.id.followRedir);
                        final SmartMaterialSpinner httpMethodView = dialogView.findViewById(R.id.http_method_);
                        final CheckBox saveToFileView = dialogView.findViewById(R.id.saveToFile);
                        final CheckBox rememberURLView = dialogView.findViewById(R.id.rememberURL);
                        final EditText userAgentView = dialogView.findViewById(R.id.userAgent);

                        // Only a valid port lets the settings be saved and the run event be
                        // posted; otherwise nothing happens.
                        if (portNumberView.testValidity()) {
                            final boolean useHTTPS = useHTTPSView.isChecked();
                            final int portNumber = Integer.parseInt(portNumberView.getText().toString());
                            final SharedPreferences.Editor editor = prefs.edit();

                            // Writes only the key for the scheme now checked. For example, HTTPS
                            // with 8443 sets httpsPortNumber to 8443 and leaves httpPortNumber as
                            // it was.
                            if (useHTTPS) {
                                editor.putInt("httpsPortNumber", portNumber);
                            } else {
                                editor.putInt("httpPortNumber", portNumber);
                            }

                            editor.putBoolean("useHTTPS", useHTTPS);
                            editor.putBoolean("followRedirects", followRedirectsView.isChecked());
                            editor.putBoolean("saveToFile", saveToFileView.isChecked());
                            // The selected item is cast to String because the spinner's items come
                            // from a string array; its position is saved next to it.
                            editor.putString("httpMethod_", (String) httpMethodView.getSelectedItem());
                            editor.putInt("httpMethodPos_", httpMethodView.getSelectedItemPosition());
                            editor.putBoolean("rememberURL", rememberURLView.isChecked());
                            editor.putString("userAgent", userAgentView.getText().toString());
                            editor.apply();

                            inputManager.hideSoftInputFromWindow(portNumberView.getWindowToken(), 0);

                            materialDialog.dismiss();

                            // Posted after apply, so the new values are already in the in-memory
                            // preferences.
                            eventBus.post(new DoitEvent("HTTP Headers"));
                        }
                    } catch (Exception ex) {
                        // Any exception is logged; if it happens before dismiss, the dialog stays
                        // open.
                        ErrorLogger.log(ex, new StringBuilder("HTTP options dialog OK handler: "), "Ping & Net");
                    }
                }
            });

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        final View view = dialog.getCustomView();
        boolean useHTTPS = prefs.getBoolean("useHTTPS", false);
        final FormEditText portNumberView = view.findViewById(R.id.http_port_number);

        // Shows the port saved for the remembered scheme, or 443 or 80 when nothing is stored.
        if (useHTTPS) {
            portNumberView.setText("" + prefs.getInt("httpsPortNumber", 443));
        } else {
            portNumberView.setText("" + prefs.getInt("httpPortNumber", 80));
        }

        final CheckBox useHTTPSView = view.findViewById(R.id.useHTTPS);
        useHTTPSView.setChecked(useHTTPS);
        // Flipping the checkbox replaces the typed port with the saved one for the new scheme, so
        // an unsaved edit is lost on each toggle.
        useHTTPSView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    portNumberView.setText("" + prefs.getInt("httpsPortNumber", 443));
                } else {
                    portNumberView.setText("" + prefs.getInt("httpPortNumber", 80));
                }
            }
        });

        final EditText userAgentView = view.findViewById(R.id.userAgent);
        userAgentView.setText(prefs.getString("userAgent", ""));

        boolean followRedirects = prefs.getBoolean("followRedirects", false);
        final CheckBox followRedirectsView = view.findViewById(R.id.followRedir);
        followRedirectsView.setChecked(followRedirects);

        final SmartMaterialSpinner httpMethodView = view.findViewById(R.id.http_method_);
        // Items are set before the selection so that the stored position refers to a filled list.
        httpMethodView.setItem(Arrays.asList(mainActivity.getResources().getStringArray(R.array.http_methods)));
        // Restores by position, using 0, the first method, when nothing is stored. If the array's
        // order changes, a different method comes back, because the saved text is never read here.
        httpMethodView.setSelection(prefs.getInt("httpMethodPos_", 0));

        boolean useSaveToFile = prefs.getBoolean("saveToFile", false);
        final CheckBox saveToFileView = view.findViewById(R.id.saveToFile);
        saveToFileView.setChecked(useSaveToFile);

        boolean rememberURL = prefs.getBoolean("rememberURL", false);
        final CheckBox rememberURLView = view.findViewById(R.id.rememberURL);
        rememberURLView.setChecked(rememberURL);
    }

    public final void showDialog() {
        dialog.show();
    }
}
