/*
 * Shows the known MACs, sorted, in a dialog with a delete button on each row, and on OK opens a
 * fresh MAC entry dialog for the same host. The list comes from the sticky list event delivered
 * while the constructor registers, so registration must come before the sort. The adapter works on
 * that same list, so deletions change it in place.
 */
package com.dorbera.android.ping.dialogs;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.ServerListEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;

/**
 * MACs-managing dialog
 */
public class MACRecordsDialog extends BaseDialog
{
    public MACRecordsAdapter adapter;
    public ArrayList macs;

    public MACRecordsDialog(final String macHost) {
        final Main mainActivity = BaseDialog.app.main;

        BaseDialog.eventBus.register(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_mac_records_dialog);
        // Sorts in natural string order the copy made in onEvent, not the list held by the event.
        Collections.sort(macs);
        adapter = new MACRecordsAdapter(mainActivity);
        adapter.macs = macs;
        adapter.notifyDataSetChanged();
        builder.adapter(adapter, null);
        builder.positiveText("OK");
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onPositive(final MaterialDialog materialDialog) {
                        MACDialog macDialog = new MACDialog(macHost);

                        macDialog.dialog.show();
                    }
                });
        builder.dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Each opening builds a new instance, so a closed one leaves the bus.
                        BaseDialog.eventBus.unregister(MACRecordsDialog.this);
                    }
                });
        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Lets the adapter map a tapped row back to its holder; it is assigned once the dialog is
        // built and its list view exists.
        adapter.recyclerView = dialog.getRecyclerView();
    }

    @Subscribe(sticky = true)
    public void onEvent(final ServerListEvent event) {
        if (ServerListEvent.macs != null) {
            // A later event replaces macs, but the adapter keeps the list it was given at
            // construction.
            macs = new ArrayList(ServerListEvent.macs);
        }
    }
}
