/*
 * When run, sets one view's top and bottom margins, turning the given dimension resource ids into
 * pixels through the activity's resources.
 */
package com.dorbera.android.ping;

import android.view.View;
import android.view.ViewGroup;

public final class MarginUpdater implements Runnable {
    public final Main activity;
    public final View view;
    public final int topMarginRes;
    public final int bottomMarginRes;

    public MarginUpdater(Main activity, View view, int topMarginRes, int bottomMarginRes) {
        this.activity = activity;
        this.view = view;
        this.topMarginRes = topMarginRes;
        this.bottomMarginRes = bottomMarginRes;
    }

    @Override
    public final void run() {
        // Throws ClassCastException unless the view's layout params are MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = activity.getResources().getDimensionPixelSize(topMarginRes);
        layoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(bottomMarginRes);
        // Setting the params back makes the view lay out again with the new margins.
        view.setLayoutParams(layoutParams);
    }
}
