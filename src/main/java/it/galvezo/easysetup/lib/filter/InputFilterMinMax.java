package it.galvezo.easysetup.lib.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filtro per l'inserimento di numeri interi compresi in un intervallo
 */
public class InputFilterMinMax implements InputFilter {

    private long minimumValue;
    private long maximumValue;

    public InputFilterMinMax(long minimumValue, long maximumValue) {
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
    }

    @Override
    public CharSequence filter(CharSequence input, int start, int stop, Spanned stored, int insertAt, int end) {

        try {
            // Builds the text as it will look after the edit and checks that it is in range or can
            // still reach the range as more digits are typed. For example, stored "12" with "5"
            // inserted at the end gives 125.
            String text = stored.subSequence(0, insertAt).toString() + input + stored.subSequence(end, stored.length());
            if ("-".equals(text)) {
                return Math.min(minimumValue, maximumValue) < 0 ? null : "";
            }
            long inputValue = Long.parseLong(text);
            if (isInRange(minimumValue, maximumValue, inputValue)
                    || canReachRange(text.startsWith("-"), inputValue, minimumValue, maximumValue)) {
                return null;
            }
        } catch (NumberFormatException e) {
        }

        // An empty replacement cancels the typed characters. Text that does not parse as a long is
        // rejected the same way.
        return "";
    }

    /**
     * Check if a input value is in the allowed range
     *
     * @param a one bound of the allowed range
     * @param b the other bound of the allowed range
     * @param c actual input value
     *
     * @return true if in allowed range, false otherwise
     */
    private boolean isInRange(long a, long b, long c) {
        // The bounds may be given in either order, and both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    private boolean canReachRange(boolean negative, long value, long a, long b) {
        long low = Math.min(a, b);
        long high = Math.max(a, b);
        long from = Math.abs(value);
        long to = from;
        // Zero is no prefix of another value: digits typed after it make a leading zero.
        if (from <= 0) {
            return false;
        }
        while (true) {
            long reachLow = negative ? -to : from;
            long reachHigh = negative ? -from : to;
            if (reachHigh >= low && reachLow <= high) {
                return true;
            }
            if (to > (Long.MAX_VALUE - 9) / 10) {
                return false;
            }
            from = from * 10;
            to = to * 10 + 9;
        }
    }
}
