package com.dorbera.android.ping.dialogs;

import android.widget.EditText;

/**
 * Cached EditText lookups stored in a row's tag, so that findViewById runs only once per row.
 */
class HttpHeadersDialog$ViewHolder {
    EditText headerName;
    EditText headerValue;
}
