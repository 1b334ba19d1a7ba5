/*
 * Builds a DNS lookup options dialog that loads its fields from shared preferences and, on a valid
 * OK, saves them back and asks for the lookup to run. The constructor sets servers and then
 * registers on the event bus, so a sticky server-list event can fill servers before the stored
 * server is matched against it; dismissing the dialog unregisters it. Server list entries are read
 * as an address, a space, then a label. The field shows the label, and OK maps it back to the
 * address, may add the typed text to the front of the list and repost it, saves every option,
 * closes the dialog and posts a run event.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.ServerListEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * DIG options dialog
 */
public class DigDialog extends BaseDialog implements ServerSettable
{
    /**
     * Shows the label part of the chosen server entry, and is enabled only while
     * alternateNsCheckBox is checked.
     */
    public final TextView alternateNsView;
    public final CheckBox alternateNsCheckBox;
    public final Main mainActivity;
    /**
     * Holds strings shaped as "address label" or as a bare address. Each sticky list event
     * replaces it as a whole, and OK can add an entry to it in place.
     */
    public ArrayList servers;

    public DigDialog() {
        mainActivity = BaseDialog.app.main;
        // Empty until the lists have loaded.
        servers = new ArrayList();

        // Named reference used by the anonymous callbacks, including the dismiss listener, which
        // unregisters this exact instance.
        final DigDialog digDialog = this;

        // Comes after servers is assigned, so a sticky list delivered during registration replaces
        // the empty list instead of being overwritten. It also comes before the lookup loop
        // further down, which needs the delivered list.
        BaseDialog.eventBus.register(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_dig_dialog);
        builder.customView(R.layout.dig_setting_dialog, true);
        builder.positiveText("OK");
        builder.negativeText("Cancel");
        // The buttons no longer close the dialog by themselves, so an invalid port or record type
        // leaves it open; each handler calls dismiss explicitly.
        builder.autoDismiss(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onNegative(final MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public final void onPositive(final MaterialDialog dialog) {
                        try {
                            final CompoundButton useAlternateDNSView = alternateNsCheckBox;
                            final TextView alternateDNSView = alternateNsView;

                            View dialogView = digDialog.dialog.getCustomView();
                            CheckBox useTCPView = dialogView.findViewById(R.id.digUseTcp);
                            CheckBox useRecursionView = dialogView.findViewById(R.id.digUseRecursion);
                            FormEditText portNumberView = dialogView.findViewById(R.id.digPort);
                            CheckBox reverseView = dialogView.findViewById(R.id.digReverse);
                            CheckBox ignoreView = dialogView.findViewById(R.id.digIgnore);
                            CheckBox dnssecOKView = dialogView.findViewById(R.id.digSetDnssecOK);
                            FormEditText recordTypeView = dialogView.findViewById(R.id.digType);

                            // Nothing is parsed or saved unless both fields pass their validators;
                            // otherwise the handler does nothing and the dialog stays up.
                            if (portNumberView.testValidity() && recordTypeView.testValidity()) {
                                int digPort = Integer.parseInt(portNumberView.getText().toString());
                                String alternateNS = alternateDNSView.getText().toString();
                                String server = alternateNS;

                                for (String item : (ArrayList<String>) digDialog.servers) {
                                    if (item.endsWith(server)) {
                                        int pos = item.indexOf(" ");

                                        if (pos > -1) {
                                            server = item.substring(0, pos);
                                        }

                                        break;
                                    }
                                }

                                // The typed text is added to the front of the list only when the
                                // alternate option is checked and no entry already is the resolved
                                // server.
                                if (useAlternateDNSView.isChecked()) {
                                    boolean found = false;

                                    for (String item : (ArrayList<String>) digDialog.servers) {
                                        if (item.equals(server) || item.startsWith(server + " ")) {
                                            found = true;
                                        }
                                    }

                                    if (!found) {
                                        // From Android 9, the typed text is not added while
                                        // private DNS is active and its host name equals the typed
                                        // text. A null LinkProperties counts as no match, so the
                                        // text is added.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            ConnectivityManager connectivityManager =
                                                    (ConnectivityManager) digDialog.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                            Network activeNetwork = connectivityManager.getActiveNetwork();
                                            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);

                                            if (linkProperties == null || !linkProperties.isPrivateDnsActive() ||
                                                    !alternateNS.equals(linkProperties.getPrivateDnsServerName())) {
                                                // Adds the typed text, not the resolved server, at
                                                // position 0.
                                                digDialog.servers.add(0, alternateNS);
                                            }
                                        } else {
                                            digDialog.servers.add(0, alternateNS);
                                        }

                                        // Reposts the list as sticky so current subscribers, and
                                        // dialogs that register later, receive the grown list.
                                        eventBus.postSticky(new ServerListEvent(null, digDialog.servers, null));
                                    }
                                }

                                final SharedPreferences.Editor editor = digDialog.prefs.edit();

                                editor.putBoolean("digUseAlternateNS", useAlternateDNSView.isChecked());
                                // Stores the resolved address, which the constructor later matches
                                // by prefix to bring back the label.
                                editor.putString("digAlternateNS", server);
                                editor.putString("digType", recordTypeView.getText().toString());
                                editor.putBoolean("digUseTcp", useTCPView.isChecked());
                                editor.putBoolean("digUseRecursion", useRecursionView.isChecked());
                                editor.putBoolean("digReverse", reverseView.isChecked());
                                editor.putBoolean("digIgnore", ignoreView.isChecked());
                                editor.putBoolean("digSetDnssecOK", dnssecOKView.isChecked());
                                editor.putInt("digPort", digPort);

                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so the values are readable before the run event
                                // below is posted.
                                editor.apply();

                                inputManager.hideSoftInputFromWindow(portNumberView.getWindowToken(), 0);
                                inputManager.hideSoftInputFromWindow(alternateDNSView.getWindowToken(), 0);
                                inputManager.hideSoftInputFromWindow(recordTypeView.getWindowToken(), 0);

                                dialog.dismiss();

                                // Posted only after the preferences are applied and the dialog is
                                // dismissed.
                                BaseDialog.eventBus.post(new DoitEvent("Dig"));
                            }
                        } catch (final Exception ex) {
                            // Any exception, such as a failed parse, is logged; if it happens
                            // before dismiss, the dialog stays open.
                            ErrorLogger.log(ex, new StringBuilder("Dig options dialog OK handler: "), "Ping & Net");
                        }
                    }
                });
        builder.dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each opening builds a new instance, so a closed one leaves the bus.
                        BaseDialog.eventBus.unregister(digDialog);
                    }
                });
        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        final View view = dialog.getCustomView();
        alternateNsCheckBox = view.findViewById(R.id.digUseAlternateNS);
        alternateNsCheckBox.setChecked(prefs.getBoolean("digUseAlternateNS", false));
        alternateNsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alternateNsView.setEnabled(alternateNsCheckBox.isChecked());
            }
        });

        alternateNsView = view.findViewById(R.id.digAlternateNS);
        // This is the address that OK saved earlier; the default is used when nothing is stored.
        String alternateNS = prefs.getString("digAlternateNS", "9.9.9.10");

        // Shows the text after the first space of the first entry that starts with the stored
        // address; when an entry has no space, indexOf gives -1 and the whole entry is shown. If
        // no entry matches, for example before any list has arrived, the field keeps its layout
        // text.
        for (String item : (ArrayList<String>) servers) {
            if (item.startsWith(alternateNS)) {
                alternateNsView.setText(item.substring(item.indexOf(" ") + 1));

                break;
            }
        }

        alternateNsView.setEnabled(alternateNsCheckBox.isChecked());
        // Tapping the field opens a server picker that is given this dialog and the current
        // servers list.
        alternateNsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new DNSServerDialog(digDialog, servers)).dialog.show();
            }
        });

        final CheckBox reverseView = view.findViewById(R.id.digReverse);
        reverseView.setChecked(prefs.getBoolean("digReverse", false));

        final FormEditText portNumberView = view.findViewById(R.id.digPort);
        // The port field holds text, so the stored int is turned into a string; it is 53 when
        // nothing is stored.
        portNumberView.setText("" + prefs.getInt("digPort", 53));

        final FormEditText recordTypeView = view.findViewById(R.id.digType);
        recordTypeView.setText(prefs.getString("digType", "A"));

        final CheckBox useTCPView = view.findViewById(R.id.digUseTcp);
        useTCPView.setChecked(prefs.getBoolean("digUseTcp", false));

        final CheckBox useRecursionView = view.findViewById(R.id.digUseRecursion);
        // Recursion is the only checkbox here that defaults to checked.
        useRecursionView.setChecked(prefs.getBoolean("digUseRecursion", true));

        final CheckBox ignoreView = view.findViewById(R.id.digIgnore);
        ignoreView.setChecked(prefs.getBoolean("digIgnore", false));

        final CheckBox dnssecOKView = view.findViewById(R.id.digSetDnssecOK);
        dnssecOKView.setChecked(prefs.getBoolean("digSetDnssecOK", false));
    }

    @Override
    public final void setServer(final @NonNull String server) {
        final TextView serverView = dialog.getCustomView().findViewById(R.id.digAlternateNS);
        int start = 0;
        int pos = server.indexOf(" ");

        if (pos >= 0) {
            start = pos + 1;
        }

        serverView.setText(server.substring(start));
    }

    public final void show() {
        dialog.show();
    }

    /**
     * Keeps its own copy, so adding to servers leaves ServerListEvent.dnsServers unchanged.
     * When dnsServers is null, servers keeps its previous value.
     */
    @Subscribe(sticky = true)
    public void onEvent(final ServerListEvent event) {
        // Reads the static list on ServerListEvent rather than a field of the event argument.
        if (ServerListEvent.dnsServers != null) {
            servers = new ArrayList(ServerListEvent.dnsServers);
        }
    }
}
