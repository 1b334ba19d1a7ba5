package com.andreabaccega.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dorbera.android.ping.R;

/**
 * Stand-in for the unserved android-form-edittext library (com.andreabaccega.widget): an EditText
 * whose testValidity() checks its text against the layout's testType (numericRange with
 * minNumber/maxNumber, regexp with customRegexp); empty text fails. A failed check shows an
 * error on the field.
 */
public class FormEditText extends EditText {
    private int testType;
    private String customRegexp;
    private int minNumber = Integer.MIN_VALUE;
    private int maxNumber = Integer.MAX_VALUE;

    public FormEditText(Context context) {
        super(context);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormEditText);
        testType = a.getInt(R.styleable.FormEditText_testType, 0);
        customRegexp = a.getString(R.styleable.FormEditText_customRegexp);
        minNumber = a.getInt(R.styleable.FormEditText_minNumber, minNumber);
        maxNumber = a.getInt(R.styleable.FormEditText_maxNumber, maxNumber);
        a.recycle();
    }

    /** True when the text passes the field's test; otherwise sets the error shown on the field. */
    public boolean testValidity() {
        String text = getText().toString();
        if (TextUtils.isEmpty(text)) {
            setError("This field cannot be empty");
            return false;
        }
        boolean valid;
        switch (testType) {
            case 2:
                try {
                    long n = Long.parseLong(text);
                    valid = n >= minNumber && n <= maxNumber;
                } catch (NumberFormatException e) {
                    valid = false;
                }
                break;
            case 3:
                valid = customRegexp == null || text.matches(customRegexp);
                break;
            default:
                valid = true;
        }
        if (!valid) setError("Invalid value");
        return valid;
    }
}
