/*
 * Shows ModbusVar items in a list as four HTML-formatted text lines: name with unit and decimals,
 * register type with length or data type, slave address and type, and PLC and error-event marks.
 * Views are recycled through a ViewHolder kept in the view tag. The label arrays are loaded from
 * resources on each call, and a failure while building a row blanks all four lines.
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

public class ModbusVarArrayAdapter extends ArrayAdapter {
	public ModbusVarArrayAdapter(ActivityConnected context, int textViewResourceId, ArrayList<ModbusVar> objects) {
		super(context, textViewResourceId, objects);
	}
	
	private class ViewHolder {
		TextView line1;
		TextView line2;
		TextView line3;
		TextView line4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder holder;
		  
		  if (convertView == null) {
			  LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  convertView = inflater.inflate(R.layout.item_list_kpt_modbus_var, null);
			  
			  holder = new ViewHolder();
			  holder.line1 = (TextView)convertView.findViewById(R.id.txtLine1);
			  holder.line2 = (TextView)convertView.findViewById(R.id.txtLine2);
			  holder.line3 = (TextView)convertView.findViewById(R.id.txtLine3);
			  holder.line4 = (TextView)convertView.findViewById(R.id.txtLine4);
			  
			  convertView.setTag(holder);
		  } else {
			  holder = (ViewHolder)convertView.getTag();
		  }
			
		  ModbusVar modbusVar = (ModbusVar)getItem(position);
		  
		  try {
			  String isPLC = (modbusVar.isPLC() ? "✓" : "✗");
			  String isErrorEnabled = (modbusVar.isErrorEventEnabled() ? "✓" : "✗");
			  
			  // These arrays are indexed by function index, data type index and slave type. An
			  // out-of-range index throws, and the catch below clears the row.
			  String[] registerTypes = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_register_type_values);
			  String[] dataTypes = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_data_type_values);
			  String[] slaveTypes = App.getContext().getResources().getStringArray(R.array.act_kpt_rs485_modbus_slave_type_values);
			  
			  String line1;
			  
			  // Decimals are shown only when the function is neither coil nor discrete and the
			  // data type is not an integer; otherwise the format without decimals is used. The
			  // index is shown 1-based, e.g. var index 0 displays as 1.
			  if (!ModbusRegisterStruct.isCoilOrDiscrete(modbusVar.getFunction()) && !ModbusRegisterStruct.isInteger(modbusVar.getDataTypeIndex())) {
				  line1 = App.getContext().getString(R.string.adp_kpt_modbus_var_line1, 
						  modbusVar.getVarIndex() + 1, modbusVar.getLabel(), modbusVar.getMeasureUnit(), modbusVar.getDecimalsNumber());
			  } else {
				  line1 = App.getContext().getString(R.string.adp_kpt_modbus_var_line1_no_decimals, 
						  modbusVar.getVarIndex() + 1, modbusVar.getLabel(), modbusVar.getMeasureUnit());
			  }
			  
			  String line2;
			  
			  // Coil and discrete registers show a length; all others show the data type label.
			  if (ModbusRegisterStruct.isCoilOrDiscrete(modbusVar.getFunction())) {
				  line2 = App.getContext().getString(R.string.adp_kpt_modbus_var_line2_length, 
						  registerTypes[modbusVar.getFunctionIndex()], modbusVar.getLength());
			  } else {
				  line2 = App.getContext().getString(R.string.adp_kpt_modbus_var_line2_type, 
						  registerTypes[modbusVar.getFunctionIndex()], dataTypes[modbusVar.getDataTypeIndex()]);
			  }
			  
			  String line3 = App.getContext().getString(R.string.adp_kpt_modbus_var_line3, 
					  modbusVar.getSlaveId(), modbusVar.getRegisterAddress(), slaveTypes[modbusVar.getSlaveType()]); 
			  
			  String line4 = App.getContext().getString(R.string.adp_kpt_modbus_var_line4,
					  isPLC, isErrorEnabled);
			  
			  // The values are inserted into the format strings before HTML parsing, so any markup
			  // inside a label or unit is parsed as well.
			  holder.line1.setText(Html.fromHtml(line1));
			  holder.line2.setText(Html.fromHtml(line2));
			  holder.line3.setText(Html.fromHtml(line3));
			  holder.line4.setText(Html.fromHtml(line4));
		  } catch (Exception e) {
			  e.printStackTrace();
			  holder.line1.setText("");
			  holder.line2.setText("");
			  holder.line3.setText("");
			  holder.line4.setText("");
		  }
		  
		  return convertView;
	}

}
