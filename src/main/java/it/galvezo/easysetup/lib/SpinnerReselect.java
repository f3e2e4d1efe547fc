/*
 * Spinner that calls its item-selected listener even when the position already selected is chosen
 * again. Each setSelection overload checks for a repeat, lets Spinner select, then calls the
 * listener itself with the spinner, the selected view, the position and the item id.
 */
package it.galvezo.easysetup.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerReselect extends Spinner {
    public SpinnerReselect(Context context) {
        super(context);
    }
    public SpinnerReselect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SpinnerReselect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void setSelection(int i, boolean animate) {
        // Compared before calling super, because afterwards the selected position would always
        // equal i.
        boolean sameSelected = i == getSelectedItemPosition();
        super.setSelection(i, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), i, getSelectedItemId());
        }
    }
    @Override
    public void setSelection(int i) {
        // Same check as the animated overload, for callers that pass no animate flag.
        boolean sameSelected = i == getSelectedItemPosition();
        super.setSelection(i);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), i, getSelectedItemId());
        }
    }
}
