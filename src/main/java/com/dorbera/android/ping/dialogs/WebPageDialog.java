/*
 * Shows a given HTML string in a WebView inside a single-button dialog, resolving relative
 * references against url, and posts a tracking event when built.
 */
package com.dorbera.android.ping.dialogs;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorbera.android.ping.Main;
import com.dorbera.android.ping.R;
import com.dorbera.android.ping.events.TrackingEvent;

public class WebPageDialog extends BaseDialog {

  @SuppressLint("SetJavaScriptEnabled")
  public WebPageDialog(String data, String url) {
    Main mainActivity = app.main;

    // Passing false means the custom view is not wrapped in a scroll view, so scrolling is left to
    // the WebView.
    final MaterialDialog.Builder showHttp = new MaterialDialog.Builder(mainActivity)
      .title(R.string.title_webpage_dialog)
          .customView(R.layout.dialog_webpage, false)
            .positiveText("OK");

    dialog = showHttp.build();

    View v = dialog.getCustomView();
    dialog.getWindow().getAttributes().windowAnimations = R.style.SupportDialogAnimation;

    WebView view = v.findViewById(R.id.mainwebview);
    WebSettings settings = view.getSettings();
    // Scripts in the loaded HTML can run, and the SuppressLint on the constructor silences the
    // lint warning about this. Geolocation stays disabled.
    settings.setJavaScriptEnabled(true);
    settings.setGeolocationEnabled(false);
    settings.setBuiltInZoomControls(true);
    // Relative links and resources in data resolve against url. The null encoding and history URL
    // arguments leave both at WebView's defaults.
    view.loadDataWithBaseURL(url, data, "text/html", null, null);

    eventBus.post(new TrackingEvent("httpheader_show"));

  }

}
