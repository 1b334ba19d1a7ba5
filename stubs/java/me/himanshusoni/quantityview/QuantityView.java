/*
 * Builds its "-" button, the text and its "+" button in the constructor. XML attributes set the
 * bounds, and the start quantity defaults to the minimum. All changes go through setQuantity,
 * which clamps into range and refreshes the text. So with bounds 0..5, typing 9 in the dialog
 * shows 5, and "-" at 0 stays 0. Input that is not a number leaves the quantity unchanged.
 */
package me.himanshusoni.quantityview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbera.android.ping.R;

/**
 * Stand-in for the unserved quantity-view library (me.himanshusoni.quantityview): a "-" button,
 * the quantity and a "+" button, kept within qv_minQuantity..qv_maxQuantity. A tap on the quantity
 * asks for a number in a dialog titled with setLabelDialogTitle. Only the members the app calls.
 */
public class QuantityView extends LinearLayout implements View.OnClickListener {
    private int quantity;
    private int minQuantity = 0;
    private int maxQuantity = Integer.MAX_VALUE;
    private String labelDialogTitle = "Change Quantity";
    private Button subtract;
    private Button add;
    private TextView text;

    public QuantityView(Context context) {
        this(context, null);
    }

    public QuantityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuantityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QuantityView);
            minQuantity = a.getInt(R.styleable.QuantityView_qv_minQuantity, minQuantity);
            maxQuantity = a.getInt(R.styleable.QuantityView_qv_maxQuantity, maxQuantity);
            quantity = a.getInt(R.styleable.QuantityView_qv_quantity, minQuantity);
            a.recycle();
        }
        subtract = new Button(context);
        subtract.setText("-");
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setMinEms(2);
        add = new Button(context);
        add.setText("+");
        addView(subtract);
        addView(text);
        addView(add);
        subtract.setOnClickListener(this);
        add.setOnClickListener(this);
        text.setOnClickListener(this);
        setQuantity(quantity);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int newQuantity) {
        quantity = Math.max(minQuantity, Math.min(maxQuantity, newQuantity));
        text.setText(String.valueOf(quantity));
    }

    public void setLabelDialogTitle(String title) {
        labelDialogTitle = title;
    }

    @Override
    public void onClick(View v) {
        if (v == subtract) {
            setQuantity(quantity - 1);
        } else if (v == add) {
            if (quantity < maxQuantity) setQuantity(quantity + 1);
        } else if (v == text) {
            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(quantity));
            new AlertDialog.Builder(getContext())
                    .setTitle(labelDialogTitle)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            setQuantity(Integer.parseInt(input.getText().toString().trim()));
                        } catch (NumberFormatException ignored) {
                            // not a number: the quantity stays as it was
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
