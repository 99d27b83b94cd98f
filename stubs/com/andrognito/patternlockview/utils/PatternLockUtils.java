// Replacement for the pattern lock library (not served here): turns a drawn pattern into the string the app stores.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /** Each dot's index (row * 3 + column) as a digit, in drawing order, e.g. "0125". */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder result = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            result.append(dot.getRow() * PatternLockView.DOT_COUNT + dot.getColumn());
        }
        return result.toString();
    }
}
