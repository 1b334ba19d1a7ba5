package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.dorbera.android.ping.R;

/**
 * Shows one header name and value pair per row. Headers and values are indexed by the same
 * position.
 */
class HttpHeadersDialog$HttpHeaderAdapter extends ArrayAdapter {
    final HttpHeadersDialog headersDialog;
    private final Context context;
    private final String[] headers;
    private final String[] values;

    public HttpHeadersDialog$HttpHeaderAdapter(HttpHeadersDialog dialog, Context context, String[] header, String[] value) {
        // The superclass receives only the header array, so the row count follows the headers and
        // values must be at least as long.
        super(context, R.layout.http_header_list_item, header);
        headersDialog = dialog;
        this.context = context;
        headers = header;
        values = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // reuse views
        HttpHeadersDialog$ViewHolder holder;
        // Inflate the row and look up the two EditTexts only for a new row. Recycled rows keep
        // their holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            convertView = inflater.inflate(R.layout.dialog_http_header_item, parent, false);
            // configure view holder
            holder = new HttpHeadersDialog$ViewHolder();
            holder.headerName = ((EditText) convertView.findViewById(R.id.editText_headerName));
            holder.headerValue = ((EditText) convertView.findViewById(R.id.editText_headerValue));
            convertView.setTag(holder);
        } else {
            holder = (HttpHeadersDialog$ViewHolder) convertView.getTag();
        }
        // Text is set on every call because a recycled row still shows the values of its previous
        // position.
        holder.headerName.setText(headers[position]);
        holder.headerValue.setText(values[position]);

        return convertView;
    }
}
