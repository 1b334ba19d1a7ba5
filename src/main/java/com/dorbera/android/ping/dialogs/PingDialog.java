/*
 * Builds the options dialog for an ICMP ping run. The constructor inflates the custom layout and
 * fills every control from the shared preferences. The OK handler reads the controls back,
 * validates the two text fields, writes the values under the same keys and posts a DoitEvent
 * naming the address family. Cancel only dismisses. The constructor and the handler must agree on
 * each key name, or a saved value is never read back. When isIPv6orHost is true on API 28, the
 * last three rows are hidden and the handler leaves "ttl", "pathMtuPos_" and "processTimeout" as
 * they were stored.
 */
package com.dorbera.android.ping.dialogs;

import logging.ErrorLogger;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andreabaccega.widget.FormEditText;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.DoitEvent;
import com.dorbera.android.ping.events.MessageEvent;

import me.himanshusoni.quantityview.QuantityView;

/**
 * Each instance owns one MaterialDialog in the inherited dialog field, built completely by the
 * constructor, so showDialog may be called any time after construction.
 */
public class PingDialog extends BaseDialog {

	// ~ Methods
	// ---------------------------------------------------------------------------------------------------

	public PingDialog(boolean isIPv6orHost) {

		// TTL, path MTU and process timeout are not offered for IPv6 on API 28
		boolean hideAdvanced = isIPv6orHost && (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.P);

		// The activity held by BaseDialog.app is the context for the builder and the source of the
		// label strings below.
		final AppCompatActivity appCompatActivity = BaseDialog.app.main;
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(appCompatActivity);
		builder.title(R.string.title_dialog_ping);
		builder.customView(R.layout.dialog_ping, true);
		builder.positiveText("OK");
		builder.negativeText("Cancel");
		// With autoDismiss off, pressing a button does not close the dialog by itself; each
		// handler must call dismiss. This is what keeps the dialog open when validation fails.
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public final void onNegative(final MaterialDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public final void onPositive(final MaterialDialog dialog) {
						try {
							// Reads the layout through the outer dialog field, which is the same
							// dialog the builder creates below.
							final View v = PingDialog.this.dialog.getCustomView();
							final QuantityView qcount = (QuantityView) v.findViewById(R.id.ping_count);
							final QuantityView qwait = ((QuantityView) v.findViewById(R.id.ping_wait));
							final FormEditText einterface = (FormEditText) v.findViewById(R.id.ping_interface);
							final FormEditText epacket = (FormEditText) v.findViewById(R.id.ping_packet_size);
							CompoundButton cbBroadcast;
							// The check boxes are read before validation, but their values are
							// stored only if both fields pass.
							final boolean useBroadcast = (cbBroadcast = (CheckBox) v
									.findViewById(R.id.ping_broadcast)).isChecked();
							final CompoundButton cbAverage;
							final boolean getAverage = (cbAverage = (CheckBox) v
									.findViewById(R.id.ping_average)).isChecked();
							
							// geolocation of server
							final CompoundButton cbLocation;
							final boolean useLocation = (cbLocation = (CheckBox) v
									.findViewById(R.id.ping_geolocation)).isChecked();
							
							// add timestamp
							final CompoundButton cbTimestamp;
							final boolean addTimestamp = (cbTimestamp = (CheckBox) v
									.findViewById(R.id.ping_add_timestamp)).isChecked();
							
							final QuantityView qPingTimeout = ((QuantityView) v.findViewById(R.id.ping_timeout));

							final ToggleSwitch pathMTU = (ToggleSwitch) v.findViewById(R.id.ping_path_mtu);

							// Nothing is saved and nothing is posted unless both testValidity() calls return
							// true. In that case the handler returns without dismissing the
							// dialog.
							if (epacket.testValidity() && einterface.testValidity()) {
								final int pingcount = qcount.getQuantity();
								// Text that is not a decimal int, such as a number beyond
								// Integer.MAX_VALUE, throws NumberFormatException here. Nothing
								// has been applied yet, so the preferences and the open dialog
								// stay as they were.
								final int pingpacket = Integer.parseInt(epacket.getText().toString());
								final int pingwait = qwait.getQuantity();
								final SharedPreferences.Editor edit = PingDialog.this.prefs.edit();
								edit.putInt("pingCount", pingcount);
								edit.putInt("packetSize", pingpacket);
								edit.putInt("wait", pingwait);
								edit.putBoolean("average", getAverage);
								edit.putBoolean("timestamp", addTimestamp);
								edit.putBoolean("location", useLocation);
								edit.putBoolean("broadcast", useBroadcast);

								if (!hideAdvanced) {
									// The TTL is parsed from einterface, the field the constructor
									// fills from "ttl". A parse failure here also aborts before
									// apply.
									final int ttl = Integer.parseInt(einterface.getText().toString());
									final int pathMTUpos = pathMTU.getCheckedPosition();
									final int processTimeout = qPingTimeout.getQuantity();

									edit.putInt("ttl", ttl);
									// Stores the index of the toggle's checked position, not a
									// value; the constructor restores it with setCheckedPosition.
									edit.putInt("pathMtuPos_", pathMTUpos);
									edit.putInt("processTimeout", processTimeout);
								}

								// apply updates the in-memory preferences at once and writes to
								// disk in the background, so the run triggered below already sees
								// the new values.
								edit.apply();
								inputManager.hideSoftInputFromWindow(epacket.getWindowToken(), 0);
								inputManager.hideSoftInputFromWindow(einterface.getWindowToken(), 0);

								// The dialog is closed before the event is posted. The tag is
								// "IPv6" when the constructor flag was true, otherwise "IPv4".
								dialog.dismiss();
								eventBus.post(new DoitEvent(isIPv6orHost ? "IPv6" : "IPv4"));
							}
						} catch (NumberFormatException ex) {
							// The parse error's message is shown to the user through a
							// MessageEvent, and the dialog stays open for correction.
							eventBus.post(new MessageEvent(BaseDialog.app.main, ex.getMessage()));
						} catch (Exception e) {
							// Any other failure is only logged; the dialog stays open and no run
							// starts.
							ErrorLogger.log(e, new StringBuilder("Ping options dialog OK handler: "), "Ping & Net");
						}

					}
				});

		dialog = builder.build();
		// The window animation style is set after build because the window exists only then.
		dialog.getWindow().getAttributes().windowAnimations = R.style.PingNetDialog;
		final View v = dialog.getCustomView();

		final QuantityView pingCount = (QuantityView) v.findViewById(R.id.ping_count);
		// Defaults when nothing is stored yet: 3 pings, packet size 56, TTL 64, wait 1, process
		// timeout 0 and toggle position 0.
		pingCount.setQuantity(prefs.getInt("pingCount", 3));
		pingCount.setLabelDialogTitle(appCompatActivity.getResources().getString(R.string.num_pings));

		final FormEditText epacket = (FormEditText) v.findViewById(R.id.ping_packet_size);
		// Concatenating with "" turns the stored int into text, such as 56 into "56".
		epacket.setText(prefs.getInt("packetSize", 56) + "");

		final FormEditText einterface = (FormEditText) v.findViewById(R.id.ping_interface);
		einterface.setText(prefs.getInt("ttl", 64) + "");

		final QuantityView pingWait = (QuantityView) v.findViewById(R.id.ping_wait);
		pingWait.setQuantity(prefs.getInt("wait", 1));
		pingWait.setLabelDialogTitle(appCompatActivity.getResources().getString(R.string.wait_default));

		final QuantityView qPingTimeout = ((QuantityView) v.findViewById(R.id.ping_timeout));
		qPingTimeout.setQuantity(prefs.getInt("processTimeout", 0));
		qPingTimeout.setLabelDialogTitle(appCompatActivity.getResources().getString(R.string.wait_process_timeout));

		// set the broadcast checkbox
		final boolean useBroadcast = prefs.getBoolean("broadcast", false);
		((CheckBox) v.findViewById(R.id.ping_broadcast)).setChecked(useBroadcast);

		// set the average checkbox
		final boolean getAverage = prefs.getBoolean("average", false);
		((CheckBox) v.findViewById(R.id.ping_average)).setChecked(getAverage);

		// geolocation
		final boolean useLocation = prefs.getBoolean("location", false);
		((CheckBox) v.findViewById(R.id.ping_geolocation)).setChecked(useLocation);

		// timestamp
		final boolean addTimestamp = prefs.getBoolean("timestamp", false);
		((CheckBox) v.findViewById(R.id.ping_add_timestamp)).setChecked(addTimestamp);

		final ToggleSwitch pathMTU = (ToggleSwitch) v.findViewById(R.id.ping_path_mtu);
		pathMTU.setCheckedPosition(prefs.getInt("pathMtuPos_", 0));
		// setPadding takes pixels, so the 5 is not scaled by screen density.
		pathMTU.setPadding(5, 5, 5, 5);

		// GONE removes the rows from the layout, so they take no space, rather than leaving an
		// empty gap.
		if (hideAdvanced) {
			v.findViewById(R.id.ping_ttl).setVisibility(View.GONE);
			v.findViewById(R.id.ping_path_mtu_txt).setVisibility(View.GONE);
			v.findViewById(R.id.ping_timeout_row).setVisibility(View.GONE);
		}
	}

	public final void showDialog() {
		dialog.show();
	}
}
