/*
 * Builds the about dialog from the shared application object, fills its custom layout with the
 * app's user-agent string and the HTML about text, and posts an "about" tracking event on the
 * shared bus. Construction only builds the dialog; showDialog from the base class displays it.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.PingApplication;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

public class AboutDialog extends BaseDialog {
    public AboutDialog() {
        PingApplication app = BaseDialog.app;
        Context context = app.main;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.action_about)
                .customView(R.layout.about_dialog, true)
                .positiveText("OK");

        dialog = builder.build();
        // The animation is set on the built dialog's window, so this must come after build().
        dialog.getWindow().getAttributes().windowAnimations = R.style.AboutDialogAnimation;

        View v = dialog.getCustomView();

        // user agent
        TextView userAgent = v.findViewById(R.id.userAgent);
        userAgent.setText(app.userAgent);
        if (app.emulator)
            userAgent.setClickable(false);

        // About details
        TextView tv = v.findViewById(R.id.about_details);
        if (tv != null) {
            tv.setText(Html.fromHtml(context.getString(R.string.about_details)));
            // Makes the links in the HTML text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The event is posted as soon as the dialog is built, even if it is never shown.
        TrackingEvent event = new TrackingEvent("about");
        eventBus.post(event);
    }
}
