package it.galvezo.easysetup.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;

/**
 * Support for disabling selected items on a Spinner
 */
public class SpinnerEnable extends Spinner {
    public SpinnerEnable(final Context context) {
        super(context);
    }

    public SpinnerEnable(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEnable(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Change the current selection
     *
     * @param i Item position
     */
    @Override
    public void setSelection(final int i) {
        // Routing through the two-argument form makes the enabled check apply to both overloads.
        setSelection(i, false);
    }

    /**
     * Change the current selection
     *
     * @param position Item position
     * @param animate Animate the effect
     */
    @Override
    public void setSelection(final int position, final boolean animate) {
        final SpinnerAdapter adapter = this.getAdapter();

        // Check if enabled
        final boolean enabled = !(adapter instanceof EnableArrayAdapter)
                || ((EnableArrayAdapter) adapter).isEnabled(position);

        // Select
        if (enabled) {
            // Passing animate on only when true keeps the non-animated call on the superclass's
            // own single-argument path.
            if (animate) {
                super.setSelection(position, animate);
            } else {
                super.setSelection(position);
            }
        }
     }

}
