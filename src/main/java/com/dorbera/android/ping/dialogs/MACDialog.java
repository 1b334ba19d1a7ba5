/*
 * Builds a Wake-on-LAN dialog that takes a MAC address and a port, stores them in preferences and
 * in the shared MAC list, then creates a WolTask for the given host. The MAC list comes from
 * sticky list events, delivered during registration and on later posts, and it feeds the
 * autocomplete and decides whether a records button appears. The records button and the records
 * dialog's OK lead to each other; each step builds a fresh instance that registers when created
 * and unregisters when dismissed.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.MatchEverywhereListAdapter;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.ServerListEvent;
import com.dorbera.android.ping.tasks.WolTask;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * MAC address dialog for Wake-on-LAN
 */
public class MACDialog extends BaseDialog
{
    public final Main mainActivity;
    public final AutoCompleteTextView macInput;
    /**
     * Null until a list event carrying MACs arrives, and after that a private copy, which OK edits
     * and reposts.
     */
    public ArrayList macs;

    public MACDialog(final String macHost) {
        mainActivity = BaseDialog.app.main;
        macs = null;

        // Registering after macs is cleared lets a sticky list fill it before the neutral-button
        // and adapter checks below. macInput is still null during that delivery, which is why
        // onEvent checks it.
        BaseDialog.eventBus.register(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_mac_dialog);
        builder.customView(R.layout.wol_setting_dialog, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        builder.autoDismiss(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public final void onNeutral(final MaterialDialog dialog) {
                        // With no list, or an empty one, a message is shown and the dialog stays
                        // open.
                        if ((macs == null) || macs.isEmpty()) {
                            BaseDialog.eventBus.post(new MessageEvent(BaseDialog.app.main, "There aren't yet any MACs to manage."));
                        } else {
                            dialog.dismiss();

                            // This dialog is closed first; OK in the records dialog builds a new
                            // MACDialog.
                            MACRecordsDialog macRecordsDialog = new MACRecordsDialog(macHost);

                            macRecordsDialog.dialog.show();
                        }
                    }

                    @Override
                    public final void onPositive(final MaterialDialog materialDialog) {
                        try {
                            final MaterialDialog dialog = MACDialog.this.dialog;
                            final AutoCompleteTextView macView = macInput;
                            View dialogView = dialog.getCustomView();
                            FormEditText wolPortNumberView = dialogView.findViewById(R.id.wolPort);

                            // A valid port is required before anything is saved or sent to the
                            // task.
                            if (wolPortNumberView.testValidity()) {
                                int wolPort = Integer.parseInt(wolPortNumberView.getText().toString());
                                String mac = macView.getText().toString();
                                boolean found = false;

                                // No MAC list has arrived yet, so this MAC starts one.
                                if (macs == null) macs = new ArrayList();
                                // The match is exact and case-sensitive, so "aa:bb" and "AA:BB"
                                // are kept as two entries.
                                for (String item : (ArrayList<String>) macs) {
                                    if (item.equals(mac)) {
                                        found = true;
                                    }
                                }

                                if (!found) {
                                    macs.add(0, mac);
                                }

                                // The list is reposted even when the MAC was already in it.
                                BaseDialog.eventBus.postSticky(new ServerListEvent(null, null, macs));

                                final SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("wolMac", mac);
                                editor.putInt("wolPort", wolPort);
                                editor.apply();
                                inputManager.hideSoftInputFromWindow(wolPortNumberView.getWindowToken(), 0);
                                inputManager.hideSoftInputFromWindow(macView.getWindowToken(), 0);

                                materialDialog.dismiss();

                                // Constructs a WolTask from the host given to this dialog and the
                                // typed MAC and port; the instance is not kept.
                                new WolTask(macHost, mac, wolPort, BaseDialog.app.main);
                            }
                        } catch (final Exception ex) {
                            ErrorLogger.log(ex, new StringBuilder("Wake-On-LAN options dialog OK handler: "), "Ping & Net");
                        }
                    }
                });
        builder.dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each opening builds a new instance, so a closed one leaves the bus.
                        BaseDialog.eventBus.unregister(MACDialog.this);
                    }
                });

        // Checked at build time, so the records button appears only if a non-empty list was
        // delivered during registration above; a later event does not add it.
        if (macs != null && !macs.isEmpty()) {
            builder.neutralText(mainActivity.getText(R.string.title_mac_records_dialog));
        }

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        final View view = dialog.getCustomView();

        macInput = view.findViewById(R.id.wolMAC);
        macInput.setText(prefs.getString("wolMac", ""));

        // With no list yet, the adapter is attached later by onEvent.
        if (macs != null) {
            macInput.setAdapter(new MatchEverywhereListAdapter(mainActivity, macs));
        }

        final FormEditText portView = view.findViewById(R.id.wolPort);
        // The port is 9 when nothing is stored.
        portView.setText("" + prefs.getInt("wolPort", 9));
    }

    @Subscribe(sticky = true)
    public void onEvent(final ServerListEvent event) {
        if (ServerListEvent.macs != null) {
            macs = new ArrayList(ServerListEvent.macs);

            // The field is still null while the event is delivered during construction.
            if (macInput != null) {
                macInput.setAdapter(new MatchEverywhereListAdapter(mainActivity, macs));
            }
        }
    }
}
