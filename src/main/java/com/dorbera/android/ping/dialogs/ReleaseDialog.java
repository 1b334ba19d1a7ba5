package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;

public class ReleaseDialog extends BaseDialog {
    private Context context = app.getMainActivity();

    public ReleaseDialog() {
        dialog = new MaterialDialog.Builder(context)
                .a(context.getString(R.string.helpDialog_title))
                .a(R.layout.dialog_home, true)
                .c("OK")
                .a(new ReleaseDialog$1(this))
                .e();

        View view = dialog.f();

        dialog.getWindow().getAttributes().windowAnimations = R.style.CrossFadeDialog;

        TextView textViewPro = (TextView) view.findViewById(R.id.textView_warning);
        // Three cases. With ping available in a pro build, the warning is hidden. With ping
        // available in a free build, the free-build text is shown. Without ping, the pro-build
        // text is shown whatever the build.
        if (app.isPingAvailable()) {
            if (app.isPro()) {
                textViewPro.setVisibility(View.GONE);
            } else {
                textViewPro.setText(context.getString(R.string.helpDialog_freeBuild));
            }
        } else {
            textViewPro.setText(context.getString(R.string.helpDialog_proBuild));
        }
        TextView textView = (TextView) view.findViewById(R.id.textView_Description);
        // The description and certificate strings are HTML. LinkMovementMethod makes their links
        // tappable.
        textView.setText(Html.fromHtml(context.getString(R.string.helpDialog_description)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView = (TextView) view.findViewById(R.id.textView_Cert);
        textView.setText(Html.fromHtml(context.getString(R.string.helpDialog_certificate)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void showDialog() {
        dialog.show();
    }
}
