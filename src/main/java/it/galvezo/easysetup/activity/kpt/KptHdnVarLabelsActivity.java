/*
 * Shows a label for every configured variable, read from string resources in the language picked
 * in a spinner, and writes those labels back into the profile. onCreate registers copies of the
 * varlog structure with mManagedStrustures, and also the modbus structure on stnd instruments. It
 * then gets the VarInfo list from VarsUtil and fills it through loadLabels, which runs again on
 * every spinner selection. updateDataFromFields later copies each VarInfo label into the managed
 * structures, addressed by the indexes saved in onCreate, and stores those structures in
 * mActualProfile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class KptHdnVarLabelsActivity extends ActivityConfig {
	/**
	 * Filled by VarsUtil in onCreate; loadLabels overwrites the label of each entry, and
	 * updateDataFromFields reads those labels back.
	 */
	private ArrayList<VarInfo> mVarsInfo;
	private Instrument mInstrument;
	/**
	 * Index returned by addStructures, passed to getActualStructure whenever the varlog copy is
	 * read or written.
	 */
	private int mVarlogStructIndex;
	/**
	 * Only assigned for stnd instruments; otherwise it stays 0 and is read only inside isStnd
	 * branches.
	 */
	private int mModbusCfgStructIndex;
	private LogCfgStruct mActualLogCfgStruct;

	// View Objects
	private TextView txtVarLabels;
	private ArrayAdapter adpLanguage;
	private Spinner spnLanguage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every later step reads the current profile, so without one the activity skips all setup,
		// including the layout.
		if (mInstrumentConnection.getCurrentProfile() == null) {
			return;
		}
		setContentView(R.layout.activity_kpt_hdn_var_labels);
		
		View btnSave = findViewById(R.id.btnSave);
		btnSave.setEnabled(false);
		
		txtVarLabels = (TextView)findViewById(R.id.txtVarLabels);
		spnLanguage = (Spinner)findViewById(R.id.spnLanguage);
		spnLanguage.setFocusableInTouchMode(true);
		
		mInstrument = mInstrumentConnection.getInstrument(); 
		
		
		// In loadLabels, position 0 selects Locale.ITALIAN and any other position selects
		// Locale.US.
		String[] items = new String[]{"Italiano","Inglese"};

		adpLanguage = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
		adpLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnLanguage.setAdapter(adpLanguage);
		
		// Each selection rebuilds every label and the displayed text in the newly chosen language.
		spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				loadLabels();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	
		
		try {			
			ProfileService.AvailableStructs availableStructs = ProfileService.AvailableStructs.CFG_VARLOG;
			VarlogCfgStruct actualVarlogCfgStruct = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
			// Two separate copies of the stored varlog structure are registered, so edits never
			// reach the profile's own object until updateDataFromFields sets it back.
			this.mVarlogStructIndex = mManagedStrustures.addStructures(new VarlogCfgStruct(actualVarlogCfgStruct), new VarlogCfgStruct(actualVarlogCfgStruct), availableStructs.getOperationSet());
			
			if (mInstrument.isStnd()) {
				availableStructs = ProfileService.AvailableStructs.CFG_MODBUS;
				ModbusCfgStruct actualModbusCfgStruct =(ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
				this.mModbusCfgStructIndex = mManagedStrustures.addStructures(new ModbusCfgStruct(actualModbusCfgStruct), new ModbusCfgStruct(actualModbusCfgStruct), availableStructs.getOperationSet());
			}
			
			mSaveParams = new HashMap<String,Object>();
			
			availableStructs = ProfileService.AvailableStructs.CFG_HW;
			HwCfgStruct hwCfgStruct = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
			// The flag is true only when SENSOR_TYPE equals 2. Any exception in this block is only
			// printed, so the method goes on with whatever was set before the failure.
			boolean validateWarmUp =  ((Integer) hwCfgStruct.getValue("SENSOR_TYPE")) == 2;
			mSaveParams.put("GEN_VALIDATE_WARM_UP_TTFM", validateWarmUp); 
			mSaveParams.put("GEN_VALIDATE_TIMING",true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs outside the try, so the variable list is loaded even if a structure step failed.
		// The first loadLabels call fills the text before any selection.
		VarsUtil varsUtil = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile());
		mVarsInfo = varsUtil.getVars();
		
		loadLabels();
	}

	@Override
	protected void updateDataFromFields() throws Exception {		
		
		// The target depends on instrument and variable type. On stnd, RS485_STND variables go to
		// the modbus VARS array and the rest to the varlog substructure named by their field. On
		// flow they always go to varlog. A failure on one variable is printed and the loop
		// continues.
		for (VarInfo varInfo : mVarsInfo) {			
			try {
				if(mInstrument.isStnd()) {		
					if ((varInfo.getVarType() == VarInfo.VarType.RS485_STND)){
						// Worked example: a var log id of 20 addresses modbus slot 1, and 19
						// addresses slot 0.
						int modbusIndex = varInfo.getVarLogId() - 19;
					
						// Read-modify-write: the substructure is fetched, its LABEL is set, and it
						// is written back at the same index so the managed copy holds the change.
						ModbusVarStruct modbusVarStruct = (ModbusVarStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex).getSubStructure("VARS", modbusIndex);
						modbusVarStruct.setValue("LABEL", varInfo.getLabel(), null);
						mManagedStrustures.getActualStructure(mModbusCfgStructIndex).setSubStructValues("VARS", modbusVarStruct, modbusIndex);
					}else {
						String varStructField = varInfo.getVarLogStructField().name();
						VarCfgStruct varCfgStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varStructField, null);
						varCfgStruct.setValue("ETICHETTA", varInfo.getLabel(), null);
						mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varStructField, varCfgStruct, null);
					}				
				}			
				if(mInstrument.isFlow()) {
				
					String varStructField = varInfo.getVarLogStructField().name();
					VarCfgStruct varCfgStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varStructField, null);
					varCfgStruct.setValue("ETICHETTA", varInfo.getLabel(), null);
					mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varStructField, varCfgStruct, null);
				}				
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		
		try {

			// The profile gets the managed varlog structure, and the modbus one only on stnd
			// instruments, matching what onCreate registered.
			mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_VARLOG, mManagedStrustures.getActualStructure(mVarlogStructIndex));  
			
			if(mInstrument.isStnd()) {		
				mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, mManagedStrustures.getActualStructure(mModbusCfgStructIndex));  
			}
		
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
	}

	@Override
	protected void clearFormErrors() {

	}


	@Override
	protected void updateFieldsFromData() {
		
	}

	@Override
	protected void setFormError(String field, String error) {
		// Every field falls to the default case and shows an alert with the field name and error
		// text.
		switch (field) {
		default: 
			makeAlertDialog(R.string.dialog_unmanaged_error, field+" - "+ error);
			
			break;
		}
	}

	  private void loadLabels(){
		  Resources ressources = this.getApplicationContext().getResources();
		  AssetManager assetManager = ressources.getAssets();
		  DisplayMetrics metrics = ressources.getDisplayMetrics();
		  // A copy of the configuration is changed, so the application's own Resources keep their
		  // locale. The Resources built from this copy resolve strings in the chosen language.
		  Configuration config = new Configuration(ressources.getConfiguration());
		  Locale defLoc = config.locale;
		  Locale newLoc;

		  if(spnLanguage.getSelectedItemPosition() != 0){
			  newLoc = Locale.US;
		  }else{
			  newLoc = Locale.ITALIAN;
		  }
		  config.locale = newLoc;
		  Resources englishResources = new Resources(assetManager, metrics, config);

		  StringBuilder sb = new StringBuilder();
		  for(int i =0 ; i < mVarsInfo.size(); i++){
			  VarInfo ele =  mVarsInfo.get(i);
			  String strVarLogStructField = ele.getVarLogStructField().name();
			  // The resource name is "var_lbl_" plus the enum constant name, so a field named X
			  // reads var_lbl_X. If no such string exists, getIdentifier returns 0 and getString
			  // throws Resources.NotFoundException.
			  String label = englishResources.getString(englishResources.getIdentifier("var_lbl_"+strVarLogStructField, "string", this.getPackageName()));
			  ele.setLabel(label);
			  mVarsInfo.set(i, ele);
			  // Each displayed line reads "FIELD - label".
			  sb.append(strVarLogStructField);
			  sb.append(" - ");

			  sb.append(label);
			  sb.append("\n");
		  }
		  txtVarLabels.setText(sb.toString());  
		  config.locale = defLoc;
		  Resources localeResources = new Resources(assetManager, metrics, config);
	  }

}
