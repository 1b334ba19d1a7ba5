/*
 * Collects the DNS lookup options: an optional alternate name server, TCP use and the port. Each
 * instance registers on the event bus before building its view, so a sticky ServerListEvent fills
 * servers in time for the constructor to show the saved server's description; the instance
 * unregisters when dismissed. The name-server field shows descriptions chosen through
 * DNSServerDialog, which calls setServer. OK maps that text back to an address, may add it to the
 * server list and broadcast the list, saves the settings and posts a DoitEvent to run the lookup,
 * while the neutral button switches to DNSRecordsDialog.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.ServerListEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class DNSDialog extends BaseDialog implements ServerSettable {
    /**
     * Entries are handled as "address description", split at the first space. Empty until the
     * lists have loaded.
     */
    public ArrayList<String> servers = new ArrayList<>();
    /**
     * Taken from the application when the instance is created, before the constructor body runs.
     */
    public final Main activity = app.main;
    public final CheckBox alternateNsBox;
    public final TextView alternateNsText;

    public DNSDialog() {
        // Must come before the lookup loop below, because a sticky ServerListEvent is delivered
        // during register and fills servers.
        eventBus.register(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.dns_options)
                .customView(R.layout.dns_options, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .neutralText(activity.getText(R.string.btnRecords))
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            View v = DNSDialog.this.dialog.getCustomView();

                            final CheckBox tcpBox = v.findViewById(R.id.tcpBox);
                            final CheckBox alternateNsBox = DNSDialog.this.alternateNsBox;
                            final FormEditText port = v.findViewById(R.id.portChooser);

                            // A failed validator returns with the dialog still open.
                            if (!port.testValidity())
                                return;

                            int dnsPort = Integer.parseInt(port.getText().toString());

                            // alternate name server
                            String nsText = DNSDialog.this.alternateNsText.getText().toString();
                            String ns = nsText;
                            // split off description if any
                            for (String s: servers) {
                                if (s.endsWith(nsText)) {
                                    int idx = s.indexOf(" ");

                                    if (idx > -1) {
                                        ns = s.substring(0, idx);
                                    }
                                    break;
                                }
                            }
                            // A server is put at the front of the list only when the box is
                            // checked and no entry already is its address.
                            if (alternateNsBox.isChecked()) {
                                // add the new server at the beginning of the array, if it's not there already
                                boolean found = false;
                                for (String s : servers) {
                                    // An entry counts as present when it is the bare address or
                                    // the address followed by a space and a description.
                                    if (s.equals(ns) || s.startsWith(ns + " "))
                                        found = true;
                                }
                                if (!found) {
                                    // on Android 9+ don't add the server if it's the active private DNS server
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());

                                        // On Android 9+ the active private DNS host is skipped,
                                        // because DNSServerDialog offers it as its own last item.
                                        // With no active network there are no link properties.
                                        if (lp == null || (!lp.isPrivateDnsActive()) || (!nsText.equals(lp.getPrivateDnsServerName()))) {
                                            // When no entry matched, ns equals this text, so the
                                            // new entry is a bare address with no description.
                                            servers.add(0, nsText);
                                        }
                                    } else {
                                        servers.add(0, nsText);
                                    }
                                    // Posted sticky so that a DNSDialog built later receives the
                                    // list when it registers.
                                    eventBus.postSticky(new ServerListEvent(null, servers, null));
                                }
                            }

                            // remember settings
                            SharedPreferences.Editor editor = prefs.edit();
                            // The address is saved even when the box is unchecked, so it is
                            // restored the next time the dialog opens.
                            editor.putBoolean("useAlternateNS", alternateNsBox.isChecked());
                            editor.putString("alternateNS", ns);
                            editor.putBoolean("useTcp", tcpBox.isChecked());
                            editor.putInt("dnsPort", dnsPort);
                            editor.apply();

                            inputManager.hideSoftInputFromWindow(port.getWindowToken(), 0);

                            // Dismissing also fires the dismiss listener, which unregisters this
                            // instance.
                            dialog.dismiss();

                            eventBus.post(new DoitEvent("DNS"));
                        } catch (Exception e) {
                            Log.e("Ping & Net", "DNS options dialog OK handler: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Launch the DNS records dialog
                        dialog.dismiss();
                        // false makes the records dialog reopen a DNSDialog, not a
                        // SecureDNSDialog, on OK.
                        DNSRecordsDialog dnsRecordsDialog = new DNSRecordsDialog(false);
                        dnsRecordsDialog.dialog.show();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each opening builds a new instance, so a closed one leaves the bus.
                        eventBus.unregister(DNSDialog.this);
                    }
                });

        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        View v = dialog.getCustomView();

        // alternate NS
        this.alternateNsBox = v.findViewById(R.id.alternateNS);
        this.alternateNsBox.setChecked(prefs.getBoolean("useAlternateNS", false));
        // The box's state enables or disables the server field, here on each click and once more
        // after setup.
        this.alternateNsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DNSDialog.this.alternateNsText.setEnabled(DNSDialog.this.alternateNsBox.isChecked());
            }
        });
        this.alternateNsText = v.findViewById(R.id.altNSText);
        // look through the servers list and get the alternateNS entry's description
        String ns = prefs.getString("alternateNS", "9.9.9.10");
        for (String s : servers) {
            if (s.startsWith(ns)) {
                // An entry with no space gives an index of -1 + 1 = 0, so the whole entry is
                // shown.
                this.alternateNsText.setText(s.substring(s.indexOf(" ") + 1));
                break;
            }
        }
        alternateNsText.setEnabled(alternateNsBox.isChecked());
        // Inside the listener, this would mean the listener itself, so the dialog is captured here
        // for the callback.
        final DNSDialog self = this;
        alternateNsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new server dialog opens on each click and reports the choice back through
                // setServer.
                new DNSServerDialog(self, servers).dialog.show();
            }
        });

        CheckBox tcpBox = v.findViewById(R.id.tcpBox);
        tcpBox.setChecked(prefs.getBoolean("useTcp", false));

        FormEditText port = v.findViewById(R.id.portChooser);
        port.setText(prefs.getInt("dnsPort", 53) + "");
    }

    /**
     * Sticky, so the last posted list arrives at registration as well as with later posts.
     */
    @Subscribe(sticky = true)
    public void onEvent(ServerListEvent event) {
        // Copying means entries added in onPositive leave ServerListEvent.dnsServers unchanged.
        // A null list keeps the current one.
        if (ServerListEvent.dnsServers != null) {
            servers = new ArrayList<>(ServerListEvent.dnsServers);
        }
    }

    @Override
    public void setServer(@NonNull String server) {
        TextView tv = dialog.getCustomView().findViewById(R.id.altNSText);
        int idx = server.indexOf(" ");
        if (idx >= 0)
            server = server.substring(idx + 1);
        tv.setText(server);
    }

}
