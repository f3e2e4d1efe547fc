package it.galvezo.easysetup.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ArrayAdapter in which only some positions can be picked. Every position is enabled until one
 * of the enable/disable methods replaces the enabled set; disabled rows are shown greyed in the
 * drop-down list and cannot be clicked there.
 */
public class EnableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * When true every position is enabled, including those of items added later.
     */
    private boolean mAllEnabled = true;
    private final Set<Integer> mEnabledPositions = new HashSet<>();

    public EnableArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public EnableArrayAdapter(@NonNull Context context, int resource, @NonNull T[] objects) {
        super(context, resource, objects);
    }

    public EnableArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * Enables only the given positions.
     */
    public void enablePositions(int... positions) {
        mAllEnabled = false;
        mEnabledPositions.clear();
        if (positions != null) {
            for (int position : positions) {
                mEnabledPositions.add(position);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Enables only the positions from "from" to "to", both included.
     */
    public void enablePositionsRange(int from, int to) {
        mAllEnabled = false;
        mEnabledPositions.clear();
        for (int position = from; position <= to; position++) {
            mEnabledPositions.add(position);
        }
        notifyDataSetChanged();
    }

    public void enableAll() {
        mAllEnabled = true;
        mEnabledPositions.clear();
        notifyDataSetChanged();
    }

    public void disableAll() {
        mAllEnabled = false;
        mEnabledPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes list views ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return mAllEnabled || mEnabledPositions.contains(position);
    }

    public boolean isDisabled(int position) {
        return !isEnabled(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Set both ways, since recycled rows may come from a disabled position.
        view.setEnabled(isEnabled(position));
        view.setAlpha(isEnabled(position) ? 1f : 0.4f);
        return view;
    }
}
