/*
 * Marks the checked button with its selected state and full opacity, and dims the others to half
 * opacity. setEntries always checks the first entry again, and a tap on any button checks it.
 */
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved androidtoggleswitch library (com.llollox): a row of buttons, one per
 * entry (android:entries in the layout, or setEntries), of which exactly one is checked; a tap
 * checks the tapped one. Only the members the app calls.
 */
public class ToggleSwitch extends LinearLayout implements View.OnClickListener {
    private final List<Button> buttons = new ArrayList<>();
    private int checkedPosition = -1;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            CharSequence[] entries = a.getTextArray(0);
            a.recycle();
            if (entries != null) {
                List<String> list = new ArrayList<>();
                for (CharSequence entry : entries) list.add(entry.toString());
                setEntries(list);
            }
        }
    }

    public void setEntries(List<String> entries) {
        removeAllViews();
        buttons.clear();
        for (String entry : entries) {
            Button b = new Button(getContext());
            b.setText(entry);
            b.setAllCaps(false);
            b.setOnClickListener(this);
            buttons.add(b);
            addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setCheckedPosition(entries.isEmpty() ? -1 : 0);
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            b.setSelected(i == position);
            b.setAlpha(i == position ? 1f : 0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        int position = buttons.indexOf(v);
        if (position >= 0) setCheckedPosition(position);
    }
}
