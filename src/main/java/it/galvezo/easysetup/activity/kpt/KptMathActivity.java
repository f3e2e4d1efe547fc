/*
 * Lets the user mark the digital input pairs 1–2 and 3–4 as bidirectional, then checks that both
 * inputs of a marked pair agree on counter settings. The four DIGITAL entries of the digital
 * counter structure are copied into mActualDigitalCfgStruct. The checkboxes edit the BIDIRECTIONAL
 * flag of entries 0 and 2. Each checkbox change first runs updateDataFromFields, which writes all
 * four copies into the managed structure and the profile, and then runs checkMathOperation. When
 * the pair is inconsistent, the dialog either clears the flag or aligns both entries, and the
 * checkboxes are then refreshed from the copies.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptMathActivity extends ActivityConfig {
	
	/**
	 * Index 0 and 2 carry the flags shown by the two checkboxes, and 1 and 3 are their partners in
	 * the consistency check.
	 */
	private DigitalCfgStruct[] mActualDigitalCfgStruct;
	private int mDigitalGeneralStructIndex;
	
	private CheckBox chkDi1MinusDi2;
	private CheckBox chkDi3MinusDi4;
	
	private KptDigitalPairedErrorDialog mKptDigitalPairedErrorDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_kpt_math);
		
		FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
		if (!factoryConfig.hasDigitals()) {
			closeWithError(R.string.act_kpt_math_msg_no_hardware);
		}
		
		chkDi1MinusDi2 = (CheckBox)findViewById(R.id.chkDi1MinusDi2);
		chkDi3MinusDi4 = (CheckBox)findViewById(R.id.chkDi3MinusDi4);

		mKptDigitalPairedErrorDialog = new KptDigitalPairedErrorDialog(this);
		
		try {
			ProfileService.AvailableStructs availableStructs = ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER;
			DigitalGeneralCfgStruct digitalGeneralCfgStruct = (DigitalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
			mDigitalGeneralStructIndex = mManagedStrustures.addStructures(new DigitalGeneralCfgStruct(digitalGeneralCfgStruct), new DigitalGeneralCfgStruct(digitalGeneralCfgStruct), availableStructs.getOperationSet());

			// copia separata di ogni entry di DIGITAL
			mActualDigitalCfgStruct = new DigitalCfgStruct[4];
			// Each entry is copied, so edits stay local until updateDataFromFields writes them
			// back at the same index.
			for (int index=0; index<4; index++) {
				mActualDigitalCfgStruct[index] = new DigitalCfgStruct((DigitalCfgStruct) digitalGeneralCfgStruct.getSubStructure("DIGITAL", index));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Checkboxes are set from the data before their listeners are attached, so the initial
		// state neither writes data nor opens the dialog.
		updateFieldsFromData();
		chkDi1MinusDi2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// The form is copied into the data first, so checkMathOperation sees the new
					// BIDIRECTIONAL value.
					updateDataFromFields();
				} catch (Exception e) {
					e.printStackTrace();
				}
				checkMathOperation(0);
			}
		});
		chkDi3MinusDi4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					updateDataFromFields();
				} catch (Exception e) {
					e.printStackTrace();
				}
				checkMathOperation(2);
			}
		});
	}

	@Override
	protected void clearFormErrors() {

	}

	@Override
	protected void updateDataFromFields() throws Exception {
		// Only entries 0 and 2 take values from the form. All four are still written back, so
		// dialog edits to entries 1 and 3 also reach the managed structure.
		boolean bidirectionalAB = chkDi1MinusDi2.isChecked(), 
				bidirectionalCD = chkDi3MinusDi4.isChecked();
		mActualDigitalCfgStruct[0].setValue("BIDIRECTIONAL", bidirectionalAB, null);
		mActualDigitalCfgStruct[2].setValue("BIDIRECTIONAL", bidirectionalCD, null);
		
		try {
			for (int i=0; i<4; i++) {
				mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex).setSubStructValues("DIGITAL", mActualDigitalCfgStruct[i], i);
			}
			
			mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER, mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex));	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateFieldsFromData() {
		updateCheckbox(chkDi1MinusDi2, "BIDIRECTIONAL", mActualDigitalCfgStruct[0]);
		updateCheckbox(chkDi3MinusDi4, "BIDIRECTIONAL", mActualDigitalCfgStruct[2]);
	}

	@Override
	protected void setFormError(String field, String error) {
		switch (field) {
		default:
			Utils.errorToast(field+" "+error);
			break;
		}
	}

	/**
	 * Every view id falls to the default case and shows a not-managed toast.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		default:
			Utils.errorToast(R.string.dialog_not_managed);
			break;
		}
	}
	
	/**
	 * B is the partner input, A+1. Only A equal to 0 or 2 does anything; any other value matches
	 * no case. The early return when BIDIRECTIONAL is false means unchecking never opens the
	 * dialog.
	 */
	private void checkMathOperation(int A) {
		int B = A + 1;
		switch (A) {
		case 0:
		case 2:
			try {
				if ((Boolean) mActualDigitalCfgStruct[A].getValue("BIDIRECTIONAL") == false) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				boolean counterA = (boolean) mActualDigitalCfgStruct[A].getValue("COUNTER_ENABLED");
				int averageA = (int) mActualDigitalCfgStruct[A].getValue("AVERAGE");
				double pulseA = (double) mActualDigitalCfgStruct[A].getValue("INCR");
				boolean counterB = (boolean) mActualDigitalCfgStruct[B].getValue("COUNTER_ENABLED"); 
				int averageB = (int) mActualDigitalCfgStruct[B].getValue("AVERAGE"); 
				double pulseB = (double) mActualDigitalCfgStruct[B].getValue("INCR");
				
				// The dialog opens unless both counters are enabled with equal AVERAGE. For
				// example, both enabled with averages 5 and 10 opens it. Both enabled with 5 and 5
				// does not. A enabled and B disabled opens it.
				if ((counterA && counterB) == false || (counterA != counterB) || (averageA != averageB)) {
					showMathDialog(A, B, pulseA, pulseB);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	private void showMathDialog(final int A, final int B, double pulseA, double pulseB) {
		mKptDigitalPairedErrorDialog.setTitle(R.string.dialog_warning);
		mKptDigitalPairedErrorDialog.setButton(
				DialogInterface.BUTTON_POSITIVE, 
				getString(R.string.btn_save), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						try {
							int option = mKptDigitalPairedErrorDialog.getOption();
							int average = mKptDigitalPairedErrorDialog.getAverage();
							// A pulse field whose text does not parse leaves that pulse at 0, and
							// option 1 then writes 0 as INCR.
							double pulseA = 0, pulseB = 0;
							try {
								pulseA = mKptDigitalPairedErrorDialog.getPulseA();	
							} catch (NumberFormatException e) {
								// nulla da fare
							}
							try {
								pulseB = mKptDigitalPairedErrorDialog.getPulseB();	
							} catch (NumberFormatException e) {
								// nulla da fare
							}
							
							// Option 0 drops the pairing. Option 1 enables both counters with one
							// shared average, while each input keeps its own pulse value. Any
							// other value is only logged.
							switch (option) {
							case 0:
								// deseleziono il bidirectional
								mActualDigitalCfgStruct[A].setValue("BIDIRECTIONAL", false, null);
								break;
							case 1:
								// salvo le impostazioni su entrambi
								mActualDigitalCfgStruct[A].setValue("COUNTER_ENABLED", true, null);
								mActualDigitalCfgStruct[A].setValue("AVERAGE", average, null);
								mActualDigitalCfgStruct[A].setValue("INCR", pulseA, null);
								
								mActualDigitalCfgStruct[B].setValue("COUNTER_ENABLED", true, null);
								mActualDigitalCfgStruct[B].setValue("AVERAGE", average, null);
								mActualDigitalCfgStruct[B].setValue("INCR", pulseB, null);
								break;
							default:
								Log.e("KptDigitalActivity", "invalid option in KptDigitalPairedErrorDialog after save");
								break;
							}
							
							// Refreshes the checkboxes from the copies. These edits reach the
							// managed structure only when updateDataFromFields next runs.
							updateFieldsFromData();
						} catch (Exception e) {
							e.printStackTrace();
							Utils.errorToast(R.string.err_general);
						}
					}
					});
		
		mKptDigitalPairedErrorDialog.show(R.string.act_kpt_math_msg_digital_setting_inconsistent, 1, A, B, pulseA, pulseB);
	}
}
