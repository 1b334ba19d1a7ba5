package com.dorbera.android.ping.dialogs;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.events.MessageEvent;

class ReleaseDialog$1 extends MaterialDialog.ButtonCallback {

    @Override
    public final void a(MaterialDialog dialog) {
        // The no-ping message is posted at most once. The flag is stored right after posting, so
        // later calls skip it until the preference is cleared.
        if (!BaseDialog.app.isPingAvailable() && !releaseDialog.prefs.getBoolean("haveShownNoPing", false)) {
            BaseDialog.eventBus.c(new MessageEvent(BaseDialog.app.getMainActivity(), "ICMP Ping and Traceroute are not available"));
            SharedPreferences.Editor editor = releaseDialog.prefs.edit();
            editor.putBoolean("haveShownNoPing", true);
            editor.apply();
        }
    }

    ReleaseDialog$1(ReleaseDialog helpDialog) {
        super();
        releaseDialog = helpDialog;
    }

    final ReleaseDialog releaseDialog;
}
