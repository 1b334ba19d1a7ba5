package com.dorbera.android.ping.dialogs;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Both callbacks open a new HTTPDialog each time they run.
 */
class HttpHeadersDialog$1 extends MaterialDialog.ButtonCallback {

    HttpHeadersDialog$1(HttpHeadersDialog settingsDialog) {
        super();
        headersDialog = settingsDialog;
    }

    @Override
    public final void a(MaterialDialog dialog) {
        new HTTPDialog().showDialog();
    }

    @Override
    public final void b(MaterialDialog dialog) {
        new HTTPDialog().showDialog();
    }

    final HttpHeadersDialog headersDialog;
}
