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
            // Builds the text as it will look after the edit and checks that. For example, stored
            // "12" with "5" inserted at the end gives 125.
            long inputValue = Long.parseLong(stored.subSequence(0, insertAt).toString() + input + stored.subSequence(end, stored.length()));
            if (isInRange(minimumValue, maximumValue, inputValue)) {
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
}
