/*
 * Lists named Modbus variables as rows with a checkbox icon, the label and the unit, and keeps a
 * multi-selection alongside the list. Selection is a boolean array indexed by list position and
 * sized from the list at construction. Every method that changes it calls notifyDataSetChanged so
 * the icons are redrawn. getView reads the same array to choose between the checked and unchecked
 * icon.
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
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.dao.bean.NamedModbusVar;
import it.galvezo.easysetup.service.kpt.ModbusVar;

import java.util.ArrayList;

public class NamedModbusVarArrayAdapter extends ArrayAdapter<NamedModbusVar> {

	private class ViewHolder {
		 ImageView icon;
		 TextView line1;
		 TextView line2;
    }
	
	/**
	 * One flag per list position; the length is fixed when the adapter is built, so positions
	 * added to the list later have no flag.
	 */
	private boolean[] selectedItems;
	
	
	public NamedModbusVarArrayAdapter(ActivityConnected context,
			int textViewResourceId, ArrayList<NamedModbusVar> objects) {
		super(context, textViewResourceId, objects);
		
		selectedItems = new boolean[objects.size()];
	}
	
	public void selectItem(int index) {
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = true;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Clears the current selection first, so the result is exactly the given indexes; indexes
	 * outside the array are skipped by selectItem.
	 */
	public void selectItems(int...indexes) {
		deselectAllItems();
		
		for (int i=0; i<indexes.length; ++i) {
			selectItem(indexes[i]);
		}
	}
	
	public void deselectItem(int index) {
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = false;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Flips one flag; an index out of range changes nothing but still triggers a redraw.
	 */
	public void toggleItem(int index) {
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = !selectedItems[index];
		}
		
		notifyDataSetChanged();
	}
	
	public void selectAllItems() {
		for (int i=0; i<selectedItems.length; ++i) {
			selectedItems[i] = true;
		}
		
		notifyDataSetChanged();
	}
	
	public void deselectAllItems() {
		for (int i=0; i<selectedItems.length; ++i) {
			selectedItems[i] = false;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Out-of-range indexes, including positions beyond the array's size, report as not selected.
	 */
	public boolean isSelected(int index) {
		if (index >= 0 && index < selectedItems.length) {
			return selectedItems[index];
		}
		
		return false;
	}
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_list_kpt_named_modbus_var, null);
            
            holder = new ViewHolder();
            holder.icon = (ImageView)  v.findViewById(R.id.imgIcon);
            holder.line1 = (TextView)  v.findViewById(R.id.txtLine1);
            holder.line2 = (TextView)  v.findViewById(R.id.txtLine2);
            
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }
		
		
		// The item is held as a ModbusVar, which NamedModbusVar must extend for this assignment to
		// compile; only the label and unit are read from it.
		ModbusVar modbusVar = getItem(position);
		try {
			String label = modbusVar.getLabel();
			String measureUnit = modbusVar.getMeasureUnit();
			
			// The length check lets positions past the selection array show unchecked instead of
			// throwing.
			if (position < selectedItems.length && selectedItems[position] == true) {
				holder.icon.setImageResource(R.drawable.ico32_checked_box);
			} else {
				holder.icon.setImageResource(R.drawable.ico32_unchecked_box);
			}
			
			
			holder.line1.setText(Html.fromHtml(label));
			holder.line2.setText(Html.fromHtml(measureUnit));
			
		} catch (Exception e) {
			// Only logs; text or icons set before the failure stay, and the rest keep what the
			// recycled row last showed.
			e.printStackTrace();
		}
			
		return v ;
	
	}
	
	
}
