/*
 * Shows a pick list of DNS servers and hands the chosen one to a ServerSettable. The list shows
 * the entries of servers in order, each by its description. On Android 9+ it is followed by the
 * active private DNS host when there is one, and the selection callback maps the index back to
 * that order.
 */
package com.dorbera.android.ping.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.dorbera.android.ping.R;

import java.util.List;

public class DNSServerDialog extends BaseDialog {
    public DNSServerDialog(final ServerSettable settable, final List<String> servers) {
        // DNS server dialog
        final Context context = app.main;
        final ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        MaterialSimpleListAdapter mAdapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @SuppressLint("NewApi")
            @Override
            public void onMaterialListItemSelected(MaterialDialog materialDialog, int index, MaterialSimpleListItem item) {
                // if last item, then it was the Private DNS entry
                if (index == servers.size()) {
                    // The link properties are read again at selection time, not taken from when
                    // the list was built.
                    LinkProperties lp = connMgr.getLinkProperties(connMgr.getActiveNetwork());
                    String privateDnsServer = lp.getPrivateDnsServerName();
                    if (privateDnsServer != null) {
                        settable.setServer(privateDnsServer);
                    }
                    else {
                        Log.w("Ping & Net", "null DNS server selected");
                    }
                }
                else {
                    String server = servers.get(index);
                    if (server != null) {
                        settable.setServer(server);
                    } else {
                        Log.w("Ping & Net", "null DNS server selected");
                    }
                }
                // Refers to this instance's dialog field, which is set before any item can be
                // tapped.
                dialog.dismiss();
            }
        });

        for (String server: servers) {
            MaterialSimpleListItem simpleListItem = new MaterialSimpleListItem.Builder(context)
                    .content(server.substring(server.indexOf(" ") + 1))
                    .build();
            mAdapter.add(simpleListItem);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LinkProperties lp = connMgr.getLinkProperties(connMgr.getActiveNetwork());
            // With no active network the link properties are null, so no private DNS item is
            // added.
            if ((lp != null) && (lp.isPrivateDnsActive())) {
                MaterialSimpleListItem simpleListItem = new MaterialSimpleListItem.Builder(context)
                        .content(lp.getPrivateDnsServerName())
                        .build();
                mAdapter.add(simpleListItem);
            }
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.menuPresets);
        builder.adapter(mAdapter, null);

        this.dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
}
