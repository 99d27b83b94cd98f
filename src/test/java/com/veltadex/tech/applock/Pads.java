package com.veltadex.tech.applock;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import static org.robolectric.Shadows.shadowOf;

/** Drives the pads as a person would: touches on the pattern pad, key presses on the keypad. */
final class Pads {

    private Pads() {
    }

    /** Draws a pattern given as dot indexes (row * 3 + column), e.g. "0125", in one touch. */
    static void draw(PatternLockView pad, String dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '0';
            float x = (dot % 3 + 0.5f) * pad.getWidth() / 3f;
            float y = (dot / 3 + 0.5f) * pad.getHeight() / 3f;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == dots.length() - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the keypad's keys with the given labels, e.g. "1234". */
    static void press(View keypad, String keys) {
        for (char key : keys.toCharArray()) {
            find(keypad, String.valueOf(key)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root whose text is the given label, or null. */
    static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
