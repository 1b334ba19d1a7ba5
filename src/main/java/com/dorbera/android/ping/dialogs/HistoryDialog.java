/*
 * Builds a history dialog from a fixed layout, and posts a tracking event each time one is
 * constructed. On OK, it posts a notice only when it was built with ipv6Disabled true and the app
 * reports ping6 as not enabled.
 */
package com.dorbera.android.ping.dialogs;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.MessageEvent;
import com.dorbera.android.ping.events.TrackingEvent;

/*
 * History dialog
 */
public class HistoryDialog extends BaseDialog
{
    /**
     * @param ipv6Disabled  on OK, tell the user if IPv6 ping is not available
     */
    public HistoryDialog(final boolean ipv6Disabled) {
        final Main mainActivity = BaseDialog.app.main;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity);
        builder.title(R.string.title_history_dialog);
        // false means the layout is not wrapped in a scroll view.
        builder.customView(R.layout.history_dialog, false);
        builder.positiveText("OK");
        builder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onPositive(final MaterialDialog dialog) {
                        if (ipv6Disabled) {
                            final Activity mainActivity = BaseDialog.app.main;
                            String additionalMessageString = "";

                            // This is the only condition that fills the message, so the empty
                            // check below skips the post whenever ping6Enabled is true.
                            if (!BaseDialog.app.ping6Enabled) {
                                additionalMessageString = "IPv6 Ping is not available.\n";
                            }

                            if (!additionalMessageString.isEmpty()) {
                                BaseDialog.eventBus.post(new MessageEvent(mainActivity, additionalMessageString));
                            }
                        }
                    }
                });
        dialog = builder.build();
        dialog.getWindow().getAttributes().windowAnimations = R.style.AppDialogAnimation;
        // Posted on every construction, whether or not the dialog is ever shown.
        eventBus.post(new TrackingEvent("history"));
    }
}
