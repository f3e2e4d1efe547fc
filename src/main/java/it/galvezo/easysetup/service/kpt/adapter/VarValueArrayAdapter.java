/*
 * Shows one row per variable value, made of its tag and label, a check or cross for whether it is
 * logged, and its value text. Rows are inflated once and their three TextViews are cached in a tag
 * holder for recycling.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.service.kpt.VarValue;

import java.util.ArrayList;

public class VarValueArrayAdapter extends ArrayAdapter<VarValue> {

	private class ViewHolder {
		 TextView label;
		 TextView log;
		 TextView value;
    }
	
	
	public VarValueArrayAdapter(ActivityConnected context, int textViewResourceId, ArrayList<VarValue> objects) {
		super(context, textViewResourceId, objects);
	}
	
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_list_kpt_var_value, null);
            
            holder = new ViewHolder();
            holder.label = (TextView) v.findViewById(R.id.txtLabel);
            holder.log   = (TextView) v.findViewById(R.id.txtLog);
            holder.value = (TextView) v.findViewById(R.id.txtValue);
            
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }
		
		
		VarValue varValue = getItem(position);
		
		// The catch is silent, so if a getter throws, the fields set before it keep their new text
		// and the rest keep whatever the recycled row last showed.
		try {
			// Tag and label are joined with a dash into one line.
			holder.label.setText(varValue.getTag() +" - "+ varValue.getLabel());
			holder.log.setText(varValue.isLogged() ? "✓" : "✗");
			holder.value.setText(varValue.getValueWithMu());
			
		} catch (Exception e) {
		}
			
		return v ;
	
	}
	
	
}
