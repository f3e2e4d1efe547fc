/*
 * Fills a profile summary row with the profile name, the instrument and firmware mnemonic, the
 * instrument identifier and the date of the last edit. Views are cached in a tag holder on first
 * inflation and reused on recycled rows. Every value except the name is collected inside one try
 * block, so a failure partway through leaves the remaining values as empty strings.
 */
package it.galvezo.easysetup.service.kpt.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;

import java.util.ArrayList;

public class ProfilesSummaryArrayAdapter extends ArrayAdapter<ProfileSummary> {

	private class ViewHolder {
		 ImageView icon;
		 TextView line1;
		 TextView line2;
		 TextView line3;
		 TextView line4;
    }
	
	
	public ProfilesSummaryArrayAdapter(Context context, int textViewResourceId, ArrayList<? extends ProfileSummary> objects) {
		super(context, textViewResourceId, (ArrayList<ProfileSummary>)objects);
	}
	
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_list_kpt_profile, null);
            
            holder = new ViewHolder();
            holder.icon =  (ImageView) v.findViewById(R.id.imgIcon);
            holder.line1 = (TextView)  v.findViewById(R.id.txtLine1);
            holder.line2 = (TextView)  v.findViewById(R.id.txtLine2);
            holder.line3 = (TextView)  v.findViewById(R.id.txtLine3);
            holder.line4 = (TextView)  v.findViewById(R.id.txtLine4);
            
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) v.getTag();
        }
		
		
		ProfileSummary profile = getItem(position);
		
		// Empty defaults are what the templates receive for any value the try block below cannot
		// reach.
		String instrumentName = "";
		String instrumentFirmwareVersion = "";
		String instrumentLabel = "";
		String instrumentIdentifier = "";
		String profileLastEdit = "";
		
		// Values are filled in order and the catch is silent: if getFwInfo() returns null, the
		// instrument name is already set but firmware, identifier and date stay empty.
		try {
			instrumentName = profile.getInstrument().getLabel();
			instrumentFirmwareVersion = profile.getFwInfo().getMnemonic();
			instrumentIdentifier = profile.getIdInstrumentAsString();
			// Unlike the full profile row, only the day, month and year are shown, with no time.
			profileLastEdit = (String) DateFormat.format("dd/MM/yyyy", profile.getUpdateDate());
		} catch (Exception e) {}
		
		
		Resources resources = getContext().getResources();
		
		// The name is read outside the try block, so a null item throws out of getView.
		holder.line1.setText(profile.getName());
		holder.line2.setText(resources.getString(R.string.act_kpt_profiles_instrument, instrumentName, instrumentFirmwareVersion));
		holder.line3.setText(resources.getString(R.string.act_kpt_profiles_instrument_name, instrumentLabel, instrumentIdentifier));
		holder.line4.setText(resources.getString(R.string.act_kpt_profiles_last_edit, profileLastEdit));
			
		return v ;
	
	}
	
	
}
