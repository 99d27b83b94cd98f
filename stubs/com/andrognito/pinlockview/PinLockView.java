// Replacement for the PIN keypad library (not served here): a keypad of digit keys and a delete key that
// builds a four-digit PIN and tells its listener of each change.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub builds rows of Buttons in a LinearLayout, whereas the library's PinLockView is a
 * RecyclerView. Keys are found by their text, such as "1" or "Del".
 */
public class PinLockView extends LinearLayout {

    /**
     * The length is fixed at four here, whereas the library lets the PIN length be set.
     */
    static final int PIN_LENGTH = 4;
    static final String DELETE = "Del";
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", DELETE}};

    private final List<Button> keys = new ArrayList<>();
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            for (final String key : row) {
                if (key == null) {
                    line.addView(new View(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                    continue;
                }
                Button button = new Button(context);
                button.setText(key);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        press(key);
                    }
                });
                keys.add(button);
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void press(String key) {
        if (DELETE.equals(key)) {
            if (pin.isEmpty()) return;
            pin = pin.substring(0, pin.length() - 1);
        } else {
            if (pin.length() == PIN_LENGTH) return;
            pin += key;
        }
        showDots();
        if (listener == null) return;
        listener.onPinChange(pin.length(), pin);
        if (pin.isEmpty()) {
            listener.onEmpty();
        } else if (pin.length() == PIN_LENGTH) {
            listener.onComplete(pin);
        }
    }

    private void showDots() {
        if (indicatorDots != null) indicatorDots.updateDot(pin.length());
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        showDots();
    }

    public void resetPinLockView() {
        pin = "";
        showDots();
    }

    public void setTextColor(int color) {
        for (Button key : keys) {
            key.setTextColor(color);
        }
    }
}
