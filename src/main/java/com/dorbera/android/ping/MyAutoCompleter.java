/*
 * Autocomplete field that treats its right compound drawable as a clear button.
 * setCompoundDrawables remembers that drawable, and onTouchEvent clears the text when a finger is
 * lifted near the right edge of the field.
 */
package com.dorbera.android.ping;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyAutoCompleter extends AppCompatAutoCompleteTextView {

	public Drawable clearDrawable;

	public MyAutoCompleter(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoCompleter(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyAutoCompleter(final Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A tap on the right-hand drawable clears the text
		if (event.getAction() == MotionEvent.ACTION_UP && null != clearDrawable) {
			final Rect bounds = clearDrawable.getBounds();
			final int x = (int)event.getX();
			// The hit zone is twice the drawable's width from the right edge: with a 40 px
			// drawable in a 600 px field, lifting at x >= 520 clears the text.
			if (x >= getWidth() - 2 * bounds.width()) {
				this.setText("");
				// Turning the event into a cancel keeps the superclass from treating the lift as a
				// tap, for example to move the cursor.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
		// Only a non-null right drawable replaces the stored one.
		if (right != null) {
			clearDrawable = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

}
