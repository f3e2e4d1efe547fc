/*
 * Lets the user turn logging of the open-case digital input on or off in the digital modal
 * configuration. onCreate registers two copies of the profile's CFG_DIGITAL_MODAL structure in
 * mManagedStrustures and builds a local DigitalModalCfgStruct for each DIGITAL substructure.
 * updateFieldsFromData shows the OPEN_CASE entry's LOG_ENABLED value on the checkbox.
 * updateDataFromFields writes the checkbox back, pushes every local substructure into the actual
 * structure and stores that structure in the profile. Both update methods read digitalsCfgStructs,
 * so onCreate must fill it first.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptDiagnosticsActivity extends ActivityConfig {

    private DigitalModalCfgStruct[] digitalsCfgStructs;
    private int mDigitalModalGeneralCfgStructIndex;
    private int mNDigitals;

    private CheckBox chkEventCase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_diagnostics);

        chkEventCase = findViewById(R.id.chkEventCase);

        // The number of digitals comes from the enum, not from the structure, so the loop below
        // assumes source holds at least that many DIGITAL substructures.
        mNDigitals = DigitalModalGeneralCfgStruct.Digital.values().length;

        try {
            ProfileService.AvailableStructs avS = ProfileService.AvailableStructs.CFG_DIGITAL_MODAL;
            DigitalModalGeneralCfgStruct source = (DigitalModalGeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(avS);
            // The returned index is the only handle later methods use to reach the actual
            // structure through getActualStructure.
            mDigitalModalGeneralCfgStructIndex = mManagedStrustures.addStructures(new DigitalModalGeneralCfgStruct(source), new DigitalModalGeneralCfgStruct(source), avS.getOperationSet());

            digitalsCfgStructs = new DigitalModalCfgStruct[mNDigitals];
            for(int i=0; i<mNDigitals; i++) {
                // The local entries are edited by the checkbox and only reach the managed
                // structure in updateDataFromFields.
                digitalsCfgStructs[i] = new DigitalModalCfgStruct((DigitalModalCfgStruct)source.getSubStructure("DIGITAL", i));
            }


        } catch(Exception ex) {
            ex.printStackTrace();
            // Returning here skips updateFieldsFromData, which would otherwise index an array that
            // was never created.
            closeWithError(R.string.err_general);
            return;
        }

        updateFieldsFromData();
    }

    @Override
    protected void clearFormErrors() {
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // Only the OPEN_CASE entry changes; the other entries are written back with the values
        // they were built with.
        updateDataValue(chkEventCase, "LOG_ENABLED", digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.OPEN_CASE.getOrdinal()]);

        try{
            // Errors from here on are printed and not rethrown, unlike a failure of the
            // LOG_ENABLED update above.
            for(int i=0; i<digitalsCfgStructs.length; i++)
                mManagedStrustures.getActualStructure(mDigitalModalGeneralCfgStructIndex).setSubStructValues("DIGITAL", digitalsCfgStructs[i], i);

            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_DIGITAL_MODAL, mManagedStrustures.getActualStructure(mDigitalModalGeneralCfgStructIndex));

        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        updateCheckbox(chkEventCase, "LOG_ENABLED", digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.OPEN_CASE.getOrdinal()]);
    }

    private void updateGui() {
    }

    @Override
    protected void setFormError(String field, String error) {
        switch (field) {
            default: Utils.errorToast(field+" "+error);
        }
    }

    public void doClick(View v) {
        Utils.errorToast(R.string.dialog_not_managed);
    }
}
