/*
 * Lets the user edit three alarm users (name, phone and active flag) that sit inside the general
 * configuration structure of the current profile. onCreate registers copies of the device's
 * general structure with mManagedStrustures and copies each of the three nested user records into
 * mActualStructureUser; updateFieldsFromData then fills the widgets from those copies.
 * updateDataFromFields goes the other way: widgets into the copies, each copy back into the
 * managed general structure, and that structure onto mActualProfile. Both update methods index
 * mActualStructureUser 0 to 2, so they rely on onCreate having filled it.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.UserCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.UserSmsCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptAlarmUsersActivity extends ActivityConfig {
	//ui
	private EditText edtNomeUtente1;
	private EditText edtNumeroUtente1;
	private Switch swtUtente1;
	private EditText edtNomeUtente2;
	private EditText edtNumeroUtente2;
	private Switch swtUtente2;
	private EditText edtNomeUtente3;
	private EditText edtNumeroUtente3;
	private Switch swtUtente3;
	//data
	private UserCfgStruct[] mActualStructureUser;
	/**
	 * Position returned by addStructures, used later to fetch the edited general structure back
	 * from mManagedStrustures.
	 */
	private int mGeneralCfgStructIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_alarm_users);

		//ui
		edtNomeUtente1 = (EditText) findViewById(R.id.edtNomeUtente1);
		edtNumeroUtente1 = (EditText) findViewById(R.id.edtNumeroUtente1);
		swtUtente1 = (Switch) findViewById(R.id.swtUtente1);
		edtNomeUtente2 = (EditText) findViewById(R.id.edtNomeUtente2);
		edtNumeroUtente2 = (EditText) findViewById(R.id.edtNumeroUtente2);
		swtUtente2 = (Switch) findViewById(R.id.swtUtente2);
		edtNomeUtente3 = (EditText) findViewById(R.id.edtNomeUtente3);
		edtNumeroUtente3 = (EditText) findViewById(R.id.edtNumeroUtente3);
		swtUtente3 = (Switch) findViewById(R.id.swtUtente3);

		//data
		try {
			ProfileService.AvailableStructs struc = ProfileService.AvailableStructs.CFG_GENERAL;
			GeneralCfgStruct generalStructFromDevice = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(struc);
			// Two separately copy-constructed instances of the device structure are registered
			// together with the set operation of CFG_GENERAL.
			GeneralCfgStruct generalStructForSet = new GeneralCfgStruct(generalStructFromDevice);
			mGeneralCfgStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalStructFromDevice), generalStructForSet, struc.getOperationSet());
			mActualStructureUser = new UserCfgStruct[3];
			// Each of the three USER entries is an SMS wrapper whose own USER substructure holds
			// NAME, PHONE and ACTIVE; only that inner record is copied for editing.
			for (int index = 0; index < 3; index++) {
				UserSmsCfgStruct userSmsCfgStruct = (UserSmsCfgStruct) generalStructFromDevice.getSubStructure("USER", index);
				UserCfgStruct userCfgStruct = (UserCfgStruct) userSmsCfgStruct.getSubStructure("USER", null);
				mActualStructureUser[index] = new UserCfgStruct(userCfgStruct);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when loading failed and was only logged.
		updateFieldsFromData();
	}


	@Override
	protected void updateDataFromFields() throws Exception {
		updateDataValue(edtNomeUtente1, "NAME", mActualStructureUser[0]);
		updateDataValue(edtNumeroUtente1, "PHONE", mActualStructureUser[0]);
		updateDataValue(swtUtente1, "ACTIVE", mActualStructureUser[0]);
		updateDataValue(edtNomeUtente2, "NAME", mActualStructureUser[1]);
		updateDataValue(edtNumeroUtente2, "PHONE", mActualStructureUser[1]);
		updateDataValue(swtUtente2, "ACTIVE", mActualStructureUser[1]);
		updateDataValue(edtNomeUtente3, "NAME", mActualStructureUser[2]);
		updateDataValue(edtNumeroUtente3, "PHONE", mActualStructureUser[2]);
		updateDataValue(swtUtente3, "ACTIVE", mActualStructureUser[2]);

		try {
			for (int index = 0; index < mActualStructureUser.length; index++) {
				// The wrapper is taken from the managed copy rather than the device structure, so
				// the result lands in the structure that is later stored on the profile.
				UserSmsCfgStruct userSmsCfgStruct = (UserSmsCfgStruct) mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).getSubStructure("USER", index);
				// Inner record first, then the updated wrapper is written back at the same index
				// of the general structure.
				userSmsCfgStruct.setSubStructValues("USER", mActualStructureUser[index], null);
				mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).setSubStructValues("USER", userSmsCfgStruct, index);
			}
			ProfileService.AvailableStructs genStruct = ProfileService.AvailableStructs.CFG_GENERAL;
			mActualProfile.setStructure(genStruct, mManagedStrustures.getActualStructure(mGeneralCfgStructIndex));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateFieldsFromData() {
		updateText(edtNomeUtente1, "NAME", mActualStructureUser[0]);
		updateText(edtNumeroUtente1, "PHONE", mActualStructureUser[0]);
		updateSwitch(swtUtente1, "ACTIVE", mActualStructureUser[0]);
		updateText(edtNomeUtente2, "NAME", mActualStructureUser[1]);
		updateText(edtNumeroUtente2, "PHONE", mActualStructureUser[1]);
		updateSwitch(swtUtente2, "ACTIVE", mActualStructureUser[1]);
		updateText(edtNomeUtente3, "NAME", mActualStructureUser[2]);
		updateText(edtNumeroUtente3, "PHONE", mActualStructureUser[2]);
		updateSwitch(swtUtente3, "ACTIVE", mActualStructureUser[2]);
	}


	@Override
	protected void setFormError(String errors, String scrollToId) {
		// The field id is only appended to the toast text; nothing is scrolled.
		String messages = errors + "\n" + scrollToId;
		Utils.errorToast(messages);
	}

	/**
	 * Errors are shown only as toasts, so there is nothing to clear.
	 */
	@Override
	protected void clearFormErrors() {
	}

	/**
	 * Only the back button is handled; any other view shows the not-managed toast.
	 */
	public void doClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			goBack();
		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}


}
