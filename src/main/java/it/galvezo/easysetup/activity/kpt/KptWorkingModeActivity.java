/*
 * Lets the user pick the instrument's working mode from one spinner bound to the general
 * structure's WORKING_MODE field. onCreate registers a working copy of the current profile's
 * general structure with mManagedStrustures and fills the spinner from it. updateDataFromFields
 * writes the spinner value back into that copy and installs the copy into mActualProfile as
 * CFG_GENERAL.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptWorkingModeActivity
        extends ActivityConfig {
    private Spinner spnWorkingMode;
    private int                 mGeneralStructIndex;
    private Spinner spnSamplingPeriod;

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_working_mode);
        spnWorkingMode = findViewById(R.id.spnWorkingMode);
        // If this registration throws, the error is only printed and mGeneralStructIndex stays 0
        // for the later calls.
        try {
            ProfileService.AvailableStructs thisTypeOfStruc = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct generalCfgStructsStockStruture = ((GeneralCfgStruct) mInstrumentConnection
                    .getCurrentProfile()
                    .getStructure(thisTypeOfStruc));
            // Two copies of the profile's general structure are registered with its operation set;
            // the returned index is how the other methods reach the working copy.
            mGeneralStructIndex = mManagedStrustures.addStructures(
                    new GeneralCfgStruct(generalCfgStructsStockStruture),
                    new GeneralCfgStruct(generalCfgStructsStockStruture),
                    thisTypeOfStruc.getOperationSet());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateFieldsFromData();
    }

    @Override
    protected void updateDataFromFields()
            throws Exception {
        updateDataValue(spnWorkingMode, "WORKING_MODE", mGeneralStructIndex);
        try {
            // The working copy is installed only after the spinner value is stored in it, so the
            // profile gets the new mode.
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_GENERAL,
                    mManagedStrustures
                            .getActualStructure(mGeneralStructIndex));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        updateSpinner(spnWorkingMode, "WORKING_MODE", mGeneralStructIndex);
        updateGui();
    }

    @Override
    protected void setFormError(String error, String value) {
        // Every error code is shown raw with its value appended.
        switch (error) {
            default:
                Utils.errorToast(error + " " + value);
                break;
        }
    }

    public void doClick(View view) {
        // Every click, whatever the view, shows the not-managed message.
        Utils.errorToast(R.string.dialog_not_managed);
    }

    private void updateGui() {

    }
}
