/*
 * Fills a profile list row with the profile name, the instrument name with its firmware version,
 * the plant name with the instrument identifier, and the last edit time. Rows are inflated once
 * and their views cached in a tag holder for reuse. The plant name is read from the general
 * configuration structure, and if that lookup fails it stays empty.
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
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.util.ArrayList;

/**
 * CLASSE NON PIU' UTILIZZATA
 */

@Deprecated
public class ProfilesArrayAdapter extends ArrayAdapter<Profile> {

	private class ViewHolder {
		 ImageView icon;
		 TextView line1;
		 TextView line2;
		 TextView line3;
		 TextView line4;
    }
	
	
	public ProfilesArrayAdapter(Context context, int textViewResourceId, ArrayList<? extends Profile> objects) {
		// The unchecked cast lets a list of any Profile subtype be passed; the adapter only reads
		// its items as Profile.
		super(context, textViewResourceId, (ArrayList<Profile>)objects);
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
		
		
		Profile profile = getItem(position);
		
		// These reads run outside any try block, so a profile without an instrument or without an
		// update date makes getView throw.
		String instrumentName = profile.getInstrument().getLabel();
		String instrumentFirmwareVersion = profile.getFirmwareVersion();
		// The update date is shown as day/month/year with a 24-hour hour and minute.
		String profileLastEdit = (String) DateFormat.format("dd/MM/yyyy HH:mm", profile.getUpdateDate());
		String instrumentLabel = "";
		String instrumentIdentifier = profile.getIdInstrumentAsString();
		
		try {
			// The cast assumes the CFG_GENERAL structure is a GeneralCfgStruct; a wrong type, a
			// null structure or a missing PLANT_NAME value leaves instrumentLabel empty.
			GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
			instrumentLabel = (String) generalCfgStruct.getValue("PLANT_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Resources resources = getContext().getResources();
		
		// Rows two to four are built from string resources with positional arguments, so their
		// order must match the placeholders in each resource.
		holder.line1.setText(profile.getName());
		holder.line2.setText(resources.getString(R.string.act_kpt_profiles_instrument, instrumentName, instrumentFirmwareVersion));
		holder.line3.setText(resources.getString(R.string.act_kpt_profiles_instrument_name, instrumentLabel, instrumentIdentifier));
		holder.line4.setText(resources.getString(R.string.act_kpt_profiles_last_edit, profileLastEdit));
			
		return v ;
	
	}
	
	
}
