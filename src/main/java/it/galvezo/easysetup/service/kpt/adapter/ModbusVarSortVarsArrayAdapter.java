/*
 * Renders each Modbus variable in the list as four rows of formatted text, built from string
 * templates and from lookup tables held in resource arrays. getView reuses a recycled row when the
 * list hands one in, or inflates a new one, and keeps its four TextViews in a holder stored as the
 * view's tag. Which template fills the first two rows depends on the variable's register function
 * and data type. If any lookup or format step throws, all four rows are blanked rather than left
 * showing another variable's text.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.service.kpt.ModbusVar;

import java.util.ArrayList;

public class ModbusVarSortVarsArrayAdapter extends ArrayAdapter<ModbusVar> {

	private class ViewHolder {
		 TextView line1;
		 TextView line2;
		 TextView line3;
		 TextView line4;
    }
	
	
	public ModbusVarSortVarsArrayAdapter(ActivityConnected context, int textViewResourceId, ArrayList<ModbusVar> objects) {
		super(context, textViewResourceId, objects);
	}
	
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// four TextViews are found once and cached in the tag; later calls for recycled rows skip
		// findViewById entirely.
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_list_kpt_modbus_var, null);
            
            holder = new ViewHolder();
            holder.line1 = (TextView)  v.findViewById(R.id.txtLine1);
            holder.line2 = (TextView)  v.findViewById(R.id.txtLine2);
            holder.line3 = (TextView)  v.findViewById(R.id.txtLine3);
            holder.line4 = (TextView)  v.findViewById(R.id.txtLine4);
            
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }
		
		
		ModbusVar modbusVar = getItem(position);
		try {
			// PLC link and error-event flags are shown as a check or a cross, then passed to the
			// fourth-row template.
			String associatedWithPlc = modbusVar.isPLC() ? "✓" : "✗";
			String eventAssociated = modbusVar.isErrorEventEnabled() ? "✓" : "✗";
			// The three arrays are read again on every call and indexed by the variable's function
			// index, data type index and slave type; an index past the end of its array throws and
			// lands in the catch below.
			String[] modbus_registers_table = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_register_type_values);
			String[] modbus_data_type_array = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_data_type_values);
			String[] modbus_slave_type_array = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_slave_type_values);
			
			String line1 = "", line2 = "", line3 = "", line4 = "";
				
			// Coil or discrete functions and integer data types have no fractional part, so they
			// use the template without a decimals count; any other type also passes
			// getDecimalsNumber().
			if (ModbusRegisterStruct.isCoilOrDiscrete(modbusVar.getFunction()) || ModbusRegisterStruct.isInteger(modbusVar.getDataTypeIndex())) {
				// The index is shown counting from one: a variable with index 0 appears as 1.
				line1 = App.getContext().getString(R.string.adp_kpt_modbus_var_line1_no_decimals, modbusVar.getVarIndex() + 1, modbusVar.getLabel(), modbusVar.getMeasureUnit());
			} else {
				line1 = App.getContext().getString(R.string.adp_kpt_modbus_var_line1, modbusVar.getVarIndex() + 1, modbusVar.getLabel(), modbusVar.getMeasureUnit(), modbusVar.getDecimalsNumber());
			}
			
			
			// Coil or discrete registers show their length next to the register type name; every
			// other function shows the data type name instead.
			if (ModbusRegisterStruct.isCoilOrDiscrete(modbusVar.getFunction())) {
				line2 = App.getContext().getString(R.string.adp_kpt_modbus_var_line2_length, modbus_registers_table[modbusVar.getFunctionIndex()], modbusVar.getLength());
			} else {
				line2 = App.getContext().getString(R.string.adp_kpt_modbus_var_line2_type, modbus_registers_table[modbusVar.getFunctionIndex()], modbus_data_type_array[modbusVar.getDataTypeIndex()]);
			}
			line3 = App.getContext().getString(R.string.adp_kpt_modbus_var_line3, modbusVar.getSlaveId(), modbusVar.getRegisterAddress(), modbus_slave_type_array[modbusVar.getSlaveType()]);
			line4 = App.getContext().getString(R.string.adp_kpt_modbus_var_line4, associatedWithPlc, eventAssociated);
			
			// Html.fromHtml is applied to each row, so the templates and the values inserted into
			// them may carry markup.
			holder.line1.setText(Html.fromHtml(line1));
			holder.line2.setText(Html.fromHtml(line2));
			holder.line3.setText(Html.fromHtml(line3));
			holder.line4.setText(Html.fromHtml(line4));
			
		} catch (Exception e) {
			// Clearing all four rows keeps a recycled view from still showing the previous
			// variable when this one fails to format.
			e.printStackTrace();
			holder.line1.setText("");
			holder.line2.setText("");
			holder.line3.setText("");
			holder.line4.setText("");
		}
			
		return v ;
	
	}
	
	
}
