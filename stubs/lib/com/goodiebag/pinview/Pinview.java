// Stand-in for the Pinview library (com.goodiebag.pinview.Pinview): a row of one-digit boxes for
// entering a PIN/OTP; typing a digit moves focus to the next box, and getValue() joins the digits.
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Pinview extends LinearLayout {
    /**
     * The length is fixed at 4 and the constructor ignores attrs, whereas the library reads the
     * pin length and styling from XML attributes.
     */
    private final int pinLength = 4;
    private final List<EditText> boxes = new ArrayList<>();

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < pinLength; i++) {
            final EditText box = new EditText(context);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.setGravity(Gravity.CENTER);
            box.setEms(1);
            final int next = i + 1;
            box.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    if (s.length() == 1 && next < boxes.size()) boxes.get(next).requestFocus();
                }
            });
            boxes.add(box);
            addView(box);
        }
    }

    public int getPinLength() {
        return pinLength;
    }

    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (EditText box : boxes) value.append(box.getText());
        return value.toString();
    }

    public void setTextSize(int textSize) {
        for (EditText box : boxes) box.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setTextColor(int textColor) {
        for (EditText box : boxes) box.setTextColor(textColor);
    }
}
