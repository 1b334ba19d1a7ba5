/*
 * Builds Main with native graphics on a phone-sized screen and waits for the DNS server list, then
 * walks the view tree to print its state. The view walk starts from the window root, so every tool
 * button is reached. The drawing pass renders the decor view into an ARGB bitmap at its laid-out
 * size before compressing it to disk.
 */
package com.dorbera.android.ping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.dorbera.android.ping.events.ServerListEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start, run only when called (README): the real PingApplication from the manifest,
 * then Main with its looper run, on a common phone's screen; prints what the start page shows and
 * saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartMain extends AppTestBase {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ServerListEvent.dnsServers != null, 10000);
        System.out.println("Host field: '" + main.hostField.getText() + "' (hint: " + main.hostField.getHint() + ")");
        Spinner spinner = main.serverSpinner;
        StringBuilder entries = new StringBuilder();
        // Joins the entries with ", " and puts no separator before the first, so entries A, B and
        // C print as "A, B, C".
        for (int i = 0; i < spinner.getCount(); i++) entries.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
        System.out.println("Host spinner: " + entries);
        System.out.println("DNS servers: " + ServerListEvent.dnsServers);
        StringBuilder buttons = new StringBuilder();
        // The walk starts at the ping button's root view, so every button in the window is
        // reached, not only its siblings.
        collectButtons(main.findViewById(R.id.pingbutton).getRootView(), buttons);
        System.out.println("Tool buttons:" + buttons);

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() gave it on the configured
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file lands in target/ only when
        // the test runs from the project root.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * Depth-first walk that appends each visible Button as " [text]", adding " (disabled)" when it
     * is disabled. Visibility is tested only on the Button itself, so a visible button inside a
     * hidden layout is still listed, and a Button's children are never searched.
     */
    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            out.append(" [").append(((Button) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
