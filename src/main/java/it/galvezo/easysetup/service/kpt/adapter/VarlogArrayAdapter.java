/*
 * Shows a list of VarInfo items as rows. Each row has a checkbox icon for the item's logged state,
 * an HTML first line with the field name, label and measure unit, and a second line with the
 * number of decimals and a physical dimension label. getView reuses recycled rows through a
 * ViewHolder kept in each view's tag.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.service.kpt.VarInfo;

import java.util.ArrayList;

/**
 * Array Adapter for kpt log variables
 */
public class VarlogArrayAdapter extends ArrayAdapter {
    /**
     * Indexed by VarInfo.getPhysicalDimension(). Loaded once per adapter from the application's
     * resources.
     */
    String[] mPhysicalDimensions = App.getContext().
            getResources().
            getStringArray(R.array.dlg_kpt_varlog_physical_dimension_values);

    public VarlogArrayAdapter(Context context, int textViewResourceId, ArrayList<VarInfo> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Caches a row's three child views, so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        ImageView icon;
        TextView line1;
        TextView line2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row can be recycled, so a new row is inflated and given a
        // holder tag. Otherwise the row's existing tag is reused.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_list_kpt_varlog, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.line1 = (TextView) convertView.findViewById(R.id.txtLine1);
            holder.line2 = (TextView) convertView.findViewById(R.id.txtLine2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VarInfo item = (VarInfo) getItem(position);

        try {
            // Set image of logged state
            if (item.isLogged()) {
                holder.icon.setImageResource(R.drawable.ico32_checked_box);
            } else {
                holder.icon.setImageResource(R.drawable.ico32_unchecked_box);
            }

            // Format information to show
            String line1 = App.getContext().
                    getString(R.string.adp_kpt_varlog_line1,
                            item.getVarLogStructField().name(),
                            item.getLabel(),
                            item.getMeasureUnit());

            // A getPhysicalDimension() outside mPhysicalDimensions shows an empty dimension.
            int dim = item.getPhysicalDimension();
            // For example, with a five-entry array, dimension 2 shows the third label, while -1 or
            // 5 show an empty string.
            String line2 = App.getContext().
                    getString(R.string.adp_kpt_varlog_line2,
                            item.getDecimalsNumber(),
                            (dim >= 0 && dim < mPhysicalDimensions.length) ? mPhysicalDimensions[dim] : "");

            // Only line1 is parsed as HTML, so markup in its format string is rendered. line2 is
            // shown as plain text.
            holder.line1.setText(Html.fromHtml(line1));
            holder.line2.setText(line2);
        } catch (Exception e) {

        }

        return convertView;
    }
}
