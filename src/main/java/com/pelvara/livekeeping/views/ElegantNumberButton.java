/*
 * Builds a horizontal stepper in code: a "-" button, a number label and a "+" button.
 * currentNumber holds the value and tvNumber always shows it. Button clicks go through
 * changeNumber, which tells the listener. setNumber changes the value without telling it unless
 * asked.
 */
package com.pelvara.livekeeping.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A count stepper: a "-" button, the number and a "+" button. The number never goes below 1;
 * each step tells the listener the old and new value.
 */
public class ElegantNumberButton extends LinearLayout {

    private final TextView tvNumber;
    /**
     * Starts at 1, the floor that the subtract button keeps.
     */
    private int currentNumber = 1;
    private OnValueChangeListener onValueChangeListener;

    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button btnSubtract = new Button(context);
        btnSubtract.setText("-");
        tvNumber = new TextView(context);
        tvNumber.setGravity(Gravity.CENTER);
        tvNumber.setMinEms(2);
        Button btnAdd = new Button(context);
        btnAdd.setText("+");
        addView(btnSubtract, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvNumber, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(btnAdd, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvNumber.setText(String.valueOf(currentNumber));
        btnSubtract.setOnClickListener(v -> {
            // At 1 the click does nothing and the listener is not told; at 2 it steps to 1.
            if (currentNumber > 1) {
                changeNumber(currentNumber - 1);
            }
        });
        btnAdd.setOnClickListener(v -> changeNumber(currentNumber + 1));
    }

    public String getNumber() {
        return String.valueOf(currentNumber);
    }

    /**
     * Shows the given whole number; the listener is not told.
     */
    public void setNumber(String number) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as "2.5" or "".
        currentNumber = Integer.parseInt(number);
        tvNumber.setText(String.valueOf(currentNumber));
    }

    /**
     * Shows the given whole number and, when notifyListener is true, tells the listener the old
     * and new value.
     */
    public void setNumber(String number, boolean notifyListener) {
        // Read before setNumber overwrites currentNumber, so setNumber("5", true) from 3 reports 3
        // then 5.
        int oldNumber = currentNumber;
        setNumber(number);
        if (notifyListener && onValueChangeListener != null) {
            // The listener is told even when the old and new values are equal.
            onValueChangeListener.onValueChange(this, oldNumber, currentNumber);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    /**
     * The value is stored and shown before the listener runs, so getNumber() inside onValueChange
     * already returns newNumber.
     */
    private void changeNumber(int newNumber) {
        int oldNumber = currentNumber;
        currentNumber = newNumber;
        tvNumber.setText(String.valueOf(newNumber));
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, oldNumber, newNumber);
        }
    }

    public interface OnValueChangeListener {
        void onValueChange(ElegantNumberButton view, int oldValue, int newValue);
    }
}
