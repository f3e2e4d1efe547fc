/*
 * Lets the user edit the power-on delay in the current profile's hardware configuration. onCreate
 * decides whether the instrument and firmware support that setting, then registers two HwCfgStruct
 * objects built from the profile's CFG_HW structure in mManagedStrustures and fills the field.
 * updateDataFromFields later writes the field back and puts the managed structure into the
 * profile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptAdvancedSettingsActivity extends ActivityConfig {

    // GUI
    private EditText edtPoweronDelay;

    // configs
    private boolean mHasPoweronDelayConfig;

    // data
    private int mHwCfgStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_advanced_settings);

        edtPoweronDelay = (EditText) findViewById(R.id.edtPoweronDelay);

        Instrument instrument = mActualProfile.getInstrument();
        FwInfo fwInfo = mActualProfile.getFwInfo();

        // True only for an instrument with isBjongFlow and firmware at least BJN_FLOW_V1R1_1_1_0,
        // or one with isBjongStnd and firmware at least BJN_STND_V1R1_1_1_0. Missing firmware info
        // gives false.
        mHasPoweronDelayConfig =
                (instrument.isBjongFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) ||
                        (instrument.isBjongStnd() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0));

        // load data
        try {
            HwCfgStruct ha = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW);
            // The returned index selects this pair in every later read and write. If loading
            // fails, it stays at its default of 0.
            mHwCfgStructIndex = mManagedStrustures.addStructures(
                    new HwCfgStruct(ha),
                    new HwCfgStruct(ha),
                    ProfileService.AvailableStructs.CFG_HW.getOperationSet());
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateFieldsFromData();
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // Hardware configs
        if(mHasPoweronDelayConfig) updateDataValue(edtPoweronDelay, "POWERON_DELAY", mHwCfgStructIndex);

        try {
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_HW, mManagedStrustures.getActualStructure(mHwCfgStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        // Hardware configs
        if(mHasPoweronDelayConfig) updateTextAsInt(edtPoweronDelay, "POWERON_DELAY", mHwCfgStructIndex);
        else {
            edtPoweronDelay.setEnabled(false);
            edtPoweronDelay.setText("---");
        }
    }

    @Override
    protected void clearFormErrors() {
        clearFieldError(edtPoweronDelay);
    }

    @Override
    protected void setFormError(String item, String errorMessage) {
        switch (item) {
            case "POWERON_DELAY":
                setFieldError(edtPoweronDelay, errorMessage);
                break;
            // Errors for items that have no field on this screen are shown as a toast.
            default:
                Utils.errorToast(item + " " + errorMessage);
        }
    }
}
