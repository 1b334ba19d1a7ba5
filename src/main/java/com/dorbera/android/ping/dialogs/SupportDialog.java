/*
 * Shows a support prompt with two linked texts and reports each button choice as a TrackingEvent.
 * Will do and No thanks both set ratingDone on the main activity, while Maybe later only records
 * the choice. The rate text depends on whether any activity can open a market: link. Constructing
 * the dialog also posts a "support" tracking event.
 */
package com.dorbera.android.ping.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

public class SupportDialog extends BaseDialog {

    public final Main mainActivity;

    public SupportDialog() {
        mainActivity = app.main;

        // Unlike the options dialogs, autoDismiss is not turned off and no callback calls dismiss.
        // Closing is left to the builder's default behaviour.
        final MaterialDialog.Builder rateDialogBuilder = new MaterialDialog.Builder(mainActivity)
                .title(R.string.support_title)
                .customView(R.layout.dialog_support, true)
                .positiveText("Will do")
                .negativeText("No thanks")
                .neutralText("Maybe later")
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        eventBus.post(new TrackingEvent("Rating", "no"));
                        mainActivity.ratingDone = true;
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        eventBus.post(new TrackingEvent("Rating", "later"));
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        eventBus.post(new TrackingEvent("Rating", "yes"));
                        mainActivity.ratingDone = true;
                    }
                });
        dialog = rateDialogBuilder.build();
        dialog.getIconView().setImageResource(R.drawable.support_icon);
        dialog.getIconView().setVisibility(View.VISIBLE);
        View v = dialog.getCustomView();

        dialog.getWindow().getAttributes().windowAnimations = R.style.SupportDialogAnimation;

        TextView paypal = v.findViewById(R.id.text_paypal);
        // Html.fromHtml turns the string's markup into spans, and LinkMovementMethod makes the
        // links in those spans respond to taps.
        paypal.setText(Html.fromHtml(mainActivity.getString(R.string.support_paypal)));
        paypal.setMovementMethod(LinkMovementMethod.getInstance());

        TextView rate = v.findViewById(R.id.text_rate);
        Intent ratingURL = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorbera.android.ping"));
        // With MATCH_DEFAULT_ONLY, an empty result means no installed activity can open the
        // market: URI. In that case the web-link version of the rate text is used instead.
        if (app.getPackageManager().queryIntentActivities(ratingURL, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            rate.setText(Html.fromHtml(mainActivity.getString(R.string.support_rate_market)));
        } else {
            rate.setText(Html.fromHtml(mainActivity.getString(R.string.support_rate_web)));
        }
        rate.setMovementMethod(LinkMovementMethod.getInstance());

        // Posted every time a SupportDialog is constructed, whether or not it is later shown.
        eventBus.post(new TrackingEvent("support"));
    }

}
