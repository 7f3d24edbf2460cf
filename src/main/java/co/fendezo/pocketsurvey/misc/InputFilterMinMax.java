/*
 * Input filter that accepts an edit only if the resulting text parses as an integer between min
 * and max inclusive, with the bounds given in either order.
 */
package co.fendezo.pocketsurvey.misc;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Numeric Range-Filter
 */
public class InputFilterMinMax implements InputFilter {
    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Builds the text as it would look after the edit. With dest "4", typing "2" at the
            // end gives "42"; under range 1..30 that is out of range, so "" discards the typed
            // input, whereas null keeps it.
            String newVal = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(int a, int b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
