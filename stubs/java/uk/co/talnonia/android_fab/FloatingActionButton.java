package uk.co.talnonia.android_fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the missing FloatingActionButton of the android_fab library (its other classes are in
 * the tree, this one is not served): a round image button with the members the app calls,
 * setIcon(int) and setBackgroundColour(int); clicks and visibility are the View's own.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the drawable (or mipmap) with this resource id on the button. */
    public void setIcon(int iconResId) {
        setImageResource(iconResId);
    }

    /** Paints the button as a circle of this ARGB colour. */
    public void setBackgroundColour(int colour) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colour);
        setBackground(circle);
    }
}
