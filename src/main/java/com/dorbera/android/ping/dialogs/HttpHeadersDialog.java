package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;

import java.util.ArrayList;
import java.util.List;

public class HttpHeadersDialog extends BaseDialog {

    public HttpHeadersDialog() {
        Context context = app.getMainActivity();

        List<Integer> selectedItems = new ArrayList<>();
        // The preference is a "|"-separated list of flags. The positions of the "t" entries are
        // collected, so the default "t|t" gives [0, 1].
        String[] values = prefs.getString("dnsTypes3", "t|t").split("\\|");
        int index = 0;
        for (String value : values) {
            if ("t".equals(value)) {
                selectedItems.add(index);
            }
            index++;
        }

        dialog = new MaterialDialog.Builder(context)
                .a(R.string.httpHeadersDialog_title)
                .a(R.layout.dialog_http_headers, true)
                .c("OK")
                .e("Cancel")
                .a(new HttpHeadersDialog$1(this))
                .e();

        dialog.getWindow().getAttributes().windowAnimations = R.style.HttpHeadersDialogAnimation;

        View view = dialog.h();
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // Both arrays hold ten rows, "h0".."h9" and "v0".."v9". The adapter reads them by the same
        // position, so their lengths must match.
        String[] header = new String[10];
        String[] value = new String[10];
        for (int i = 0; i < 10; i++) {
            header[i] = "h" + i;
            value[i] = "v" + i;
        }
        listView.setAdapter(new HttpHeadersDialog$HttpHeaderAdapter(this, context, header, value));
    }
}
