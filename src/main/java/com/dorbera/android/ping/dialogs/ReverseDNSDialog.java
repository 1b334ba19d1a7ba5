/*
 * Builds the options dialog for reverse DNS lookups. The dialog subscribes to the event bus while
 * it exists so it can receive the server list. Each list entry pairs an address with a
 * description. The alternate server field shows only the description; tapping it opens
 * DNSServerDialog, which reports the choice back through setServer. On OK, the handler maps the
 * shown text back to an address, may put the text at the front of the list and repost that list,
 * saves the options and posts DoitEvent("Reverse DNS"). The dismiss listener unsubscribes the
 * instance.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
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
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements ServerSettable so DNSServerDialog can write the chosen server back into this dialog.
 */
public class ReverseDNSDialog extends BaseDialog implements ServerSettable {

	/**
	 * The activity is used both as the builder context and to reach the connectivity service.
	 */
	public final Main mainActivity;
	/**
	 * Kept as a field so the OK handler and the click listeners can read its state without another
	 * lookup.
	 */
	public final CheckBox alternateNsCheckBox;
	/**
	 * Shows the description part of the chosen entry, not the address that gets stored.
	 */
	public final TextView alternateNsText;
	/**
	 * Entries are read as "address description" and split at the first space. A bare name added
	 * below has no space. Empty until the lists have loaded.
	 */
	public ArrayList servers = new ArrayList();

	// ~ Methods
	// ---------------------------------------------------------------------------------------------------

	public ReverseDNSDialog() {
		mainActivity = BaseDialog.app.main;
		// The handler has no thread mode, so EventBus uses the posting thread and delivers a held
		// sticky ServerListEvent inside register. This can fill servers before the constructor
		// reads it below.
		BaseDialog.eventBus.register(this);

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
		builder.title(R.string.title_dialog_Reverse_DNS);
		builder.customView(R.layout.dialog_reversedns, true);
		builder.positiveText("OK");
		builder.negativeText("Cancel");
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public final void onNegative(@NonNull final MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public final void onPositive(@NonNull final MaterialDialog dialog) {
						try {
							final View v = ReverseDNSDialog.this.dialog.getCustomView();
							final CompoundButton cbUseAlt = ReverseDNSDialog.this.alternateNsCheckBox;
							final CompoundButton cbUseTcp = (CheckBox) v.findViewById(R.id.rdns_use_tcp);
							final CompoundButton cbUseIP2Domain = (CheckBox) v.findViewById(R.id.ip2domain);
							final FormEditText ePort = (FormEditText) v.findViewById(R.id.rdns_port);
							if (ePort.testValidity()) {
								final int dnsPort = Integer.parseInt(ePort.getText().toString());
								final String alt = ReverseDNSDialog.this.alternateNsText.getText().toString();
								String alternateNs = alt;
								Iterator iterator = ReverseDNSDialog.this.servers.iterator();

								// the first list entry ending with the shown text supplies the server address
								search: while (true) {
									String s;
									int i;
									do {
										if (!iterator.hasNext()) {
											break search;
										}

										s = (String) iterator.next();
									} while (!s.endsWith(alt));

									i = s.indexOf(" ");
									if (i > -1) {
										alternateNs = s.substring(0, i);
									}
									break;
								}

								// The list is changed only when the alternate server is switched
								// on.
								if (cbUseAlt.isChecked()) {
									iterator = ReverseDNSDialog.this.servers.iterator();
									boolean inList = false;

									while (iterator.hasNext()) {
										final String entry = (String) iterator.next();
										if (entry.equals(alternateNs) || entry.startsWith(alternateNs + " ")) {
											inList = true;
										}
									}

									if (!inList) {
										// From API 28, the text is not added when private DNS is
										// active and the text equals the active private DNS server
										// name. With no active network there are no link properties.
										if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
											// check if this is a private DNS server that is no longer active
											final ConnectivityManager cm = (ConnectivityManager) mainActivity
													.getSystemService(
															Context.CONNECTIVITY_SERVICE);
											final LinkProperties link = cm.getLinkProperties(cm.getActiveNetwork());
											if (link == null || (!link.isPrivateDnsActive()) ||
													(!alt.equals(link.getPrivateDnsServerName()))) {
												// The new entry goes first, so later lookups find it
												// before older entries.
												ReverseDNSDialog.this.servers.add(0, alt);
											}
										} else {
											ReverseDNSDialog.this.servers.add(0, alt);
										}
										// The list is reposted as a sticky event, so subscribers
										// that register later also receive it.
										eventBus.postSticky(new ServerListEvent(null, ReverseDNSDialog.this.servers, null));
									}
								}

								final SharedPreferences.Editor edit = ReverseDNSDialog.this.prefs.edit();
								edit.putBoolean("useAlternateNS", cbUseAlt.isChecked());
								// The address form is stored, which the constructor's prefix
								// search expects when it restores the field.
								edit.putString("alternateNS", alternateNs);
								edit.putBoolean("useTcp", cbUseTcp.isChecked());
								edit.putBoolean("useIP2Domain", cbUseIP2Domain.isChecked());
								edit.putInt("dnsPort", dnsPort);
								edit.apply();
								inputManager.hideSoftInputFromWindow(ePort.getWindowToken(), 0);
								dialog.dismiss();
								// The dialog is closed before the lookup is requested.
								eventBus.post(new DoitEvent("Reverse DNS"));
							}
						} catch (Exception e) {
							// Any failure, including a port that does not parse, is only logged;
							// the dialog stays open and nothing is saved.
							ErrorLogger.log(e, new StringBuilder("Reverse DNS options dialog OK handler: "), "Ping & Net");
						}

					}
				});
		// This listener runs on every dismissal, whether by OK, Cancel or otherwise, so the
		// constructor's registration is always released.
		builder.dismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Each opening builds a new instance, so a closed one leaves the bus.
				BaseDialog.eventBus.unregister(ReverseDNSDialog.this);
			}
		});

		dialog = builder.build();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PingNetDialog;
		final View v = dialog.getCustomView();
		// The click listener refers to alternateNsText, which is assigned a few statements later.
		// That is fine because the listener only runs on a click after the constructor has
		// finished.
		alternateNsCheckBox = (CheckBox) v.findViewById(R.id.rdns_use_alt_ns);
		alternateNsCheckBox.setChecked(prefs.getBoolean("useAlternateNS", false));
		alternateNsCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alternateNsText.setEnabled(alternateNsCheckBox.isChecked());
			}
		});
		alternateNsText = (TextView) v
				.findViewById(R.id.rdns_alt_ns);
		String alt = prefs.getString("alternateNS", "9.9.9.10");
		Iterator iterator = servers.iterator();

		String s;
		// The first entry that starts with the stored address sets the shown text to the part
		// after its first space. An entry with no space gives indexOf -1, so substring(0) shows
		// the whole entry. If no entry matches, such as when the list is still empty, the layout's
		// own text remains.
		while (iterator.hasNext()) {
			s = (String) iterator.next();
			if (s.startsWith(alt)) {
				alternateNsText.setText(s.substring(s.indexOf(" ") + 1));
				break;
			}
		}
		// Starts enabled only if the check box is checked; the click listener above keeps the two
		// in step afterward.
		alternateNsText.setEnabled(alternateNsCheckBox.isChecked());

		final ReverseDNSDialog self = this;
		alternateNsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new chooser is built on every tap and given the current list; its choice comes
				// back through setServer.
				new DNSServerDialog(self, ReverseDNSDialog.this.servers).dialog.show();
			}
		});

		((CheckBox) v.findViewById(R.id.rdns_use_tcp)).setChecked(prefs.getBoolean("useTcp", false));
		((CheckBox) v.findViewById(R.id.ip2domain)).setChecked(prefs.getBoolean("useIP2Domain", false));

		final FormEditText ePort = (FormEditText) v.findViewById(R.id.rdns_port);
		// The DNS port defaults to 53 when nothing is stored.
		ePort.setText(prefs.getInt("dnsPort", 53) + "");
	}

	@Subscribe(sticky = true)
	public void onEvent(final ServerListEvent sle) {
		if (ServerListEvent.dnsServers != null) {
			// Copies the static list, so adding an entry at index 0 changes only this copy. A null
			// list keeps the previous one.
			servers = new ArrayList(ServerListEvent.dnsServers);
		}
	}

	public final void showDialog() {
		dialog.show();
	}

	@Override
	public void setServer(@NonNull String servername) {
		final TextView alternateNsT = (TextView) dialog.getCustomView().findViewById(R.id.rdns_alt_ns);

		int i = servername.indexOf(" ");
		if (i >= 0)
			servername = servername.substring(i + 1);

		alternateNsT.setText(servername);
	}
}
