/*
 * Lists saved Modbus probes with an optional checkbox, an optional configured or warning icon, a
 * label line and two probe description lines. The show and multipleSelect setters return the
 * adapter so they can be chained after construction, and they take effect on the next getView.
 * Selection is a boolean array indexed by position and sized at construction. In single-select
 * mode the mutators clear every flag before setting one, so at most one item stays selected.
 * getView reads the flags and the display switches to decide what each row shows.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.ModbusProbe;
import it.galvezo.easysetup.dao.bean.SavedModbusProbe;

import java.util.ArrayList;

public class SavedModbusProbeArrayAdapter extends ArrayAdapter<SavedModbusProbe> {

	private class ViewHolder {
		 ImageView imgCheckBox;
		 ImageView imgAlert;
		 TextView line1;
		 TextView line2;
		 TextView line3;
    }
	
	/**
	 * One selection flag per list position, fixed in length at construction; the booleans below
	 * switch parts of the row on or off.
	 */
	private boolean[] selectedItems;
	private boolean multipleSelect;
	private boolean showCheckBox;
	private boolean showWarnings;
	private boolean showLabel;
	private boolean showSlaveId;
	
	
	public SavedModbusProbeArrayAdapter(Context context, int textViewResourceId, ArrayList<SavedModbusProbe> objects) {
		super(context, textViewResourceId, objects);
		
		// By default only the label and the probe lines are shown, and selection is single.
		this.selectedItems = new boolean[objects.size()];
		this.multipleSelect = false;
		this.showCheckBox = false;
		this.showWarnings = false;
		this.showLabel = true;
		this.showSlaveId = false;
	}
	
	public SavedModbusProbeArrayAdapter showCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
		return this;
	}
	
	public SavedModbusProbeArrayAdapter multipleSelect(boolean multipleSelect) {
		this.multipleSelect = multipleSelect;
		return this;
	}
	
	public SavedModbusProbeArrayAdapter showWarnings(boolean showWarnings) {
		this.showWarnings = showWarnings;
		return this;
	}
	
	public SavedModbusProbeArrayAdapter showLabel(boolean showLabel) {
		this.showLabel = showLabel;
		return this;
	}
	
	public SavedModbusProbeArrayAdapter showSlaveId(boolean showSlaveId) {
		this.showSlaveId = showSlaveId;
		return this;
	}
	
	/**
	 * In single mode every flag is cleared first, so selectItem(-1) leaves nothing selected even
	 * though the index itself is ignored.
	 */
	public void selectItem(int index) {
		if (!this.multipleSelect) {
			for (int i=0; i<this.selectedItems.length; ++i) {
				this.selectedItems[i] = false;
			}
		}
		
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = true;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Each index goes through selectItem, so in single mode each call clears the one before:
	 * selectItems(1, 3) keeps only 3, while in multiple mode both 1 and 3 stay selected.
	 */
	public void selectItems(int...indexes) {
		for (int i=0; i<selectedItems.length; ++i) {
			selectedItems[i] = false;
		}
		
		for (int i=0; i<indexes.length; ++i) {
			selectItem(indexes[i]);
		}
		
		notifyDataSetChanged();
	}
	
	public void deselectItem(int index) {
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = false;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * In single mode the flags are cleared before the flip, so the toggled item always ends up
	 * selected, even if it was selected before.
	 */
	public void toggleItem(int index) {
		if (!multipleSelect) {
			for (int i=0; i<this.selectedItems.length; ++i) {
				this.selectedItems[i] = false;
			}
		}
		
		if (index >= 0 && index < selectedItems.length) {
			selectedItems[index] = !selectedItems[index];
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Does nothing in single mode, because more than one selected item would break that mode's
	 * rule.
	 */
	public void selectAllItems() {
		if (!this.multipleSelect) {
			return;
		}
		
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
	
	public boolean isSelected(int index) {
		if (index >= 0 && index < selectedItems.length) {
			return selectedItems[index];
		}
		
		return false;
	}
	
	/**
	 * Counts the set flags by scanning the whole array; zero when nothing is selected.
	 */
	public int getSelectedCount() {
		int count = 0;
		
		for (int i=0; i<selectedItems.length; ++i) {
			if (selectedItems[i]) {
				++count;
			}
		}
		
		return count;
	}
	
	/**
	 * Items come back in list order, not in the order they were selected; an empty array when none
	 * are selected.
	 */
	public SavedModbusProbe[] getSelected() {
		ArrayList<SavedModbusProbe> probes = new ArrayList<SavedModbusProbe>();
		
		for (int i=0; i<selectedItems.length; ++i) {
			if (selectedItems[i]) {
				probes.add(this.getItem(i));
			}
		}
		
		return probes.toArray(new SavedModbusProbe[0]);
	}
	
	/**
	 * Indexes are boxed Integers in ascending order, matching the order getSelected uses.
	 */
	public Integer[] getSelectedIndexes() {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		
		for (int i=0; i<selectedItems.length; ++i) {
			if (selectedItems[i]) {
				indexes.add(i);
			}
		}
		
		return indexes.toArray(new Integer[0]);
	}
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_list_kpt_saved_modbus_probe, null);
            
            holder = new ViewHolder();
            holder.imgCheckBox = (ImageView) v.findViewById(R.id.imgCheckBox);
            holder.imgAlert    = (ImageView) v.findViewById(R.id.imgAlert);
            holder.line1       = (TextView)  v.findViewById(R.id.txtLine1);
            holder.line2       = (TextView)  v.findViewById(R.id.txtLine2);
            holder.line3       = (TextView)  v.findViewById(R.id.txtLine3);
            
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }
		
		
		SavedModbusProbe savedProbe = getItem(position);
		// The probe details for rows two and three come from the saved entry's ModbusProbe.
		ModbusProbe probe = savedProbe.getModbusProbe();
		
		try {
			// A hidden checkbox uses GONE, so it takes no room in the row rather than leaving a
			// blank gap.
			if (this.showCheckBox) {
				holder.imgCheckBox.setVisibility(View.VISIBLE);
				
				if (position < selectedItems.length && selectedItems[position] == true) {
					holder.imgCheckBox.setImageResource(R.drawable.ico32_checked_box);
				} else {
					holder.imgCheckBox.setImageResource(R.drawable.ico32_unchecked_box);
				}
			} else {
				holder.imgCheckBox.setVisibility(View.GONE);
			}
			
			if (this.showWarnings) {
				holder.imgAlert.setVisibility(View.VISIBLE);
				
				// A configured probe shows a green check; an unconfigured one shows a warning
				// icon.
				if (savedProbe.isConfigured()) {
					holder.imgAlert.setImageResource(R.drawable.ico32_green_check);
				} else {
					holder.imgAlert.setImageResource(R.drawable.ico32_warning);
				}
			} else {
				holder.imgAlert.setVisibility(View.GONE);
			}
			
			
			if (this.showLabel) {
				String line1 = savedProbe.getLabel();
				
				// An empty label is replaced with a dash placeholder so the row is never blank.
				if ("".equals(line1)) {
					line1 = "---";
				}
				
				// The slave ID is appended only when it is above zero: label "Tank" with slave ID
				// 5 gives "Tank - (Slave ID: 5)".
				if (this.showSlaveId && savedProbe.getSlaveId() > 0) {
					line1 += " - (Slave ID: "+ savedProbe.getSlaveId() +")";
				}
				
				holder.line1.setText(line1);
			} else {
				holder.line1.setVisibility(View.GONE);
			}
			
			
			// Manufacturer and model are joined with a dash on one line, and the description goes
			// on the next.
			holder.line2.setText(probe.getManufacturer() +" - "+ probe.getModel());
			holder.line3.setText(probe.getDescription());
			
		} catch (Exception e) {
		}
			
		return v ;
	
	}
	
	
}
