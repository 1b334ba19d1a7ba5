/*
 * Drawer toggle that, once the drawer has finished opening, hides the soft keyboard of whichever
 * view has focus. The two strings describe the open and close actions to accessibility services.
 */
package com.dorbera.android.ping;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MyActionBarDrawerToggle extends ActionBarDrawerToggle {

	public final Activity activity;

	public MyActionBarDrawerToggle(final Activity activity, final DrawerLayout drawerLayout) {
		super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened(final View drawerView) {
		super.onDrawerOpened(drawerView);
		final View focusedView = activity.getCurrentFocus();
		// With no focused view there is no window token to use, so nothing is hidden.
		if (focusedView != null) {
			// Hide the soft keyboard
			final InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}
}
