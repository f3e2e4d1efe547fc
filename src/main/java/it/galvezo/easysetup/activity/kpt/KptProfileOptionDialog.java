/*
 * Dialog in two modes for a KptConnectionMakerActivity, which is cast from the owning activity on
 * clicks and when the list is filled. In save mode the user types a new profile name or picks a
 * listed profile, and both routes go to saveAndUseInstrumentProfile. In select mode the button
 * calls manageProfileSaving and a list item calls useDeviceProfile. Each action dismisses the
 * dialog before calling the activity, except a blank name in save mode. onCreate throws
 * IllegalArgumentException for any mode other than the two constants.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.adapter.ProfilesSummaryArrayAdapter;

import java.util.ArrayList;

public class KptProfileOptionDialog extends Dialog implements android.view.View.OnClickListener {
	public static final int SAVE_OPTIONS_MODE=1;
	public static final int SELECT_OPTIONS_MODE=2;

    /**
     * Kept to build the list adapter and to be cast to KptConnectionMakerActivity for the
     * callbacks.
     */
    private final Activity activity;

    private int mMode;
    private ArrayList<ProfileSummary> mProfileList;
    
    // GUI
    private Button btnFirstOption;
    private TextView txtLblNoProfiles;
    private ListView lstProfiles;
    private EditText edtProfileName;
    
	/**
	 * The mode is not checked here; an invalid value fails only later, in onCreate.
	 */
	public KptProfileOptionDialog(@NonNull Activity context, int mode, ArrayList<ProfileSummary> profileList) {
        super(context);
        activity = context;
        
        this.mMode = mode;
        this.mProfileList=profileList;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_kpt_profile_option);
		
		btnFirstOption=(Button)findViewById(R.id.btnFirstOption);
		txtLblNoProfiles=(TextView)findViewById(R.id.txtLblNoProfiles);
		lstProfiles=(ListView)findViewById(R.id.lstProfiles);
		edtProfileName=(EditText)findViewById(R.id.edtProfileName);
		
		switch(this.mMode){
		case SAVE_OPTIONS_MODE:
			setTitle(R.string.dlg_kpt_profile_option_title_save);
			
			((TextView)findViewById(R.id.txtLblGeneralDescription)).setText(R.string.dlg_kpt_profile_option_general_description_save);
			((TextView)findViewById(R.id.txtLblFirstOption)).setText(R.string.dlg_kpt_profile_option_action_description_save);
			((TextView)findViewById(R.id.txtLblListOption)).setText(R.string.dlg_kpt_profile_option_list_description_save);
			btnFirstOption.setText(R.string.dlg_kpt_profile_option_btn_action_save);
			
			edtProfileName.setVisibility(View.VISIBLE);
			// The name field is cleared every time the dialog is created in save mode.
			edtProfileName.setText("");
			break;
		case SELECT_OPTIONS_MODE:
			setTitle(R.string.dlg_kpt_profile_option_title_select);
			
			((TextView)findViewById(R.id.txtLblGeneralDescription)).setText(R.string.dlg_kpt_profile_option_general_description_select);
			((TextView)findViewById(R.id.txtLblFirstOption)).setText(R.string.dlg_kpt_profile_option_action_description_select);
			((TextView)findViewById(R.id.txtLblListOption)).setText(R.string.dlg_kpt_profile_option_list_description_select);
			btnFirstOption.setText(R.string.dlg_kpt_profile_option_btn_action_select);
			
			// INVISIBLE keeps the field's space in the layout, unlike GONE.
			edtProfileName.setVisibility(View.INVISIBLE);
			break;
		default:
		    throw new IllegalArgumentException("Invalid mode");
		}
		
		btnFirstOption.setOnClickListener(this);
		
		// With an empty list, the "no profiles" label is shown instead and no item listener or
		// context menu is set up.
		if (mProfileList.size()>0){
		    lstProfiles.setVisibility(View.VISIBLE);
		    txtLblNoProfiles.setVisibility(View.INVISIBLE);
		    
		    // When profiles exist, the owning activity also resizes the list height from its
		    // children, which requires it to be a KptConnectionMakerActivity.
		    ProfilesSummaryArrayAdapter adapter = new ProfilesSummaryArrayAdapter(activity, R.layout.item_list_kpt_profile, mProfileList);
		    lstProfiles.setAdapter(adapter);
		    lstProfiles.setOnItemClickListener(itemClickHanlder);
		    registerForContextMenu(lstProfiles);
			((KptConnectionMakerActivity)activity).setListViewHeightBasedOnChildren(lstProfiles);
		}else{
			lstProfiles.setVisibility(View.INVISIBLE);
			txtLblNoProfiles.setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    public void onClick(View v) {
    	KptConnectionMakerActivity a=(KptConnectionMakerActivity)this.activity;
    	
    	if (v.getId() == R.id.btnFirstOption) {
    		try{
        		switch(mMode){
        		case SAVE_OPTIONS_MODE:
        			// The name is trimmed, so "   " counts as blank. A blank name shows a toast
        			// and leaves the dialog open.
        			String profileName=edtProfileName.getText().toString().trim();
        			if (!"".equals(profileName)){
        				dismiss();
        				// -1 goes in the position slot, alongside the typed name.
        				a.saveAndUseInstrumentProfile(-1,profileName);
        			}else
        				Utils.errorToast(R.string.dlg_kpt_profile_option_err_choose_name);
        	        break;
        		case SELECT_OPTIONS_MODE:
        			dismiss();
        			a.manageProfileSaving();
        			break;
        		}
    		}catch(Exception e){
				// Any exception thrown by the activity call is reported as a system error toast;
				// the dialog has already been dismissed by then.
				Utils.errorToast(R.string.err_system);
    		}
        } else {
    		Utils.errorToast(R.string.dialog_not_managed);
    	}
    }
    
    private AdapterView.OnItemClickListener itemClickHanlder = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	// The cast happens outside the try, so it is not covered by the error toast below.
        	KptConnectionMakerActivity a=(KptConnectionMakerActivity)KptProfileOptionDialog.this.activity;
        	
            try{
	            switch(mMode){
				case SAVE_OPTIONS_MODE:
					dismiss();
					// The clicked position is passed straight to the activity in both modes.
					a.saveAndUseInstrumentProfile(position);
					break;
				case SELECT_OPTIONS_MODE:
					dismiss();
					a.useDeviceProfile(position);
					break;
				}
            }catch(Exception e){
				Utils.errorToast(R.string.err_system);
            }
        }
    };


}
