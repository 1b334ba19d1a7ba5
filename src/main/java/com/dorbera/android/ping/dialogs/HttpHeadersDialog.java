/*
 * Builds a MaterialDialog that lists ten header/value pairs in editable rows, using the main
 * context from the shared app object. The constructor reads a pipe-separated preference into
 * selected indices, builds the dialog with its custom layout and window animation, then fills the
 * list through HttpHeaderAdapter. The adapter recycles rows by keeping a ViewHolder in each row's
 * tag. Pressing either button opens a new HTTPDialog.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;

import java.util.ArrayList;
import java.util.List;

public class HttpHeadersDialog extends BaseDialog {

    public HttpHeadersDialog() {
        Context context = app.main;

        List<Integer> selectedItems = new ArrayList<>();
        // Example: a stored "t|f|t" splits into three values and yields indices 0 and 2, while the
        // default "t|t" yields 0 and 1. The pipe is escaped because split takes a regex.
        String[] values = prefs.getString("dnsTypes3", "t|t").split("\\|");
        int index = 0;
        for (String value : values) {
            if ("t".equals(value)) {
                selectedItems.add(index);
            }
            index++;
        }

        dialog = new MaterialDialog.Builder(context)
                .title(R.string.httpHeadersDialog_title)
                .customView(R.layout.dialog_http_headers, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .callback(new HttpDialogOpener(this))
                .build();

        // Sets the enter and exit animation on the built dialog's window, so it must run after
        // build().
        dialog.getWindow().getAttributes().windowAnimations = R.style.HttpHeadersDialogAnimation;

        View view = dialog.getCustomView();
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // Row i gets header "h"+i and value "v"+i, so row 3 shows h3 and v3. Both arrays must have
        // the same length, because getView indexes them by the same position.
        String[] header = new String[10];
        String[] value = new String[10];
        for (int i = 0; i < 10; i++) {
            header[i] = "h" + i;
            value[i] = "v" + i;
        }
        listView.setAdapter(new HttpHeaderAdapter(this, context, header, value));
    }

    /**
     * Both buttons (OK and Cancel) open a new HTTPDialog each time they run.
     */
    static class HttpDialogOpener extends MaterialDialog.ButtonCallback {

        HttpDialogOpener(HttpHeadersDialog settingsDialog) {
            super();
            headersDialog = settingsDialog;
        }

        @Override
        public final void onPositive(MaterialDialog dialog) {
            new HTTPDialog().showDialog();
        }

        @Override
        public final void onNegative(MaterialDialog dialog) {
            new HTTPDialog().showDialog();
        }

        final HttpHeadersDialog headersDialog;
    }

    static class HttpHeaderAdapter extends ArrayAdapter {
        final HttpHeadersDialog headersDialog;
        private final Context context;
        private final String[] headers;
        private final String[] values;

        public HttpHeaderAdapter(HttpHeadersDialog dialog, Context context, String[] header, String[] value) {
            // Only the header array is passed to the super call, so the row count equals
            // headers.length, and values needs at least that many entries.
            super(context, R.layout.http_header_list_item, header);
            headersDialog = dialog;
            this.context = context;
            headers = header;
            values = value;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // reuse views
            ViewHolder holder;
            // A null convertView means there is no row to recycle. In that case the row is
            // inflated, both EditTexts are looked up once, and the holder is stored as the tag.
            // Recycled rows read that holder back, so the tag must always be a ViewHolder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions
                convertView = inflater.inflate(R.layout.dialog_http_header_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.headerName = ((EditText) convertView.findViewById(R.id.editText_headerName));
                holder.headerValue = ((EditText) convertView.findViewById(R.id.editText_headerValue));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Text is set on every call, for new and recycled rows alike, so a recycled row never
            // keeps the previous position's values.
            holder.headerName.setText(headers[position]);
            holder.headerValue.setText(values[position]);

            return convertView;
        }
    }

    /**
     * Caches the two EditTexts of one row so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        EditText headerName;
        EditText headerValue;
    }
}
