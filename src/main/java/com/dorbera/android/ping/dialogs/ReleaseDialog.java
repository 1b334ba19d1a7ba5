/*
 * Builds the help dialog in the main context. It has a warning line chosen by whether ping is
 * available and whether the build is pro, and two HTML texts with tappable links. Pressing OK
 * while ping is unavailable posts a message on the event bus once and stores a preference flag, so
 * the message is not posted again. showDialog shows the dialog built in the constructor.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;

public class ReleaseDialog extends BaseDialog {
    /**
     * Field initializers run before the constructor body, so context is already set when the
     * builder uses it.
     */
    private Context context = app.main;

    public ReleaseDialog() {
        dialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.helpDialog_title))
                .customView(R.layout.dialog_home, true)
                .positiveText("OK")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public final void onPositive(MaterialDialog dialog) {
                        // Both conditions must hold: ping is unavailable and the flag is not yet
                        // stored. apply() writes the flag asynchronously.
                        if (!BaseDialog.app.isPingAvailable() && !prefs.getBoolean("haveShownNoPing", false)) {
                            BaseDialog.eventBus.post(new MessageEvent(BaseDialog.app.main, "ICMP Ping and Traceroute are not available"));
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("haveShownNoPing", true);
                            editor.apply();
                        }
                    }
                })
                .build();

        View view = dialog.getCustomView();

        dialog.getWindow().getAttributes().windowAnimations = R.style.CrossFadeDialog;

        TextView textViewPro = (TextView) view.findViewById(R.id.textView_warning);
        // There are three cases. Ping available and pro hides the warning. Ping available and not
        // pro shows the free-build text. Ping unavailable shows the pro-build text whatever isPro
        // returns.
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
        textView.setText(Html.fromHtml(context.getString(R.string.helpDialog_description)));
        // LinkMovementMethod makes links in the HTML text respond to taps. Without it the link
        // spans are shown but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView = (TextView) view.findViewById(R.id.textView_Cert);
        textView.setText(Html.fromHtml(context.getString(R.string.helpDialog_certificate)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void showDialog() {
        dialog.show();
    }
}
