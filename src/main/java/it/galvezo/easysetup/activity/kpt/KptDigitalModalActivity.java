/*
 * Lets the user enable continuous mode for the mode-change digital input and logging for three
 * external event inputs, using the digital-modal configuration of the current profile. onCreate
 * checks for event hardware and registers two copies of the general structure with the
 * managed-structures helper. It then copies each DIGITAL sub-structure into a local array, which
 * the checkboxes read from and write to. updateDataFromFields writes checkbox states into that
 * array, copies each entry back into the managed actual structure, and then stores that structure
 * in the active profile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;

/**
 *  Activity for configuration of digital events
 */
public class KptDigitalModalActivity extends ActivityConfig {

    /**
     * Holds one entry per Digital value, indexed by getOrdinal(). Checkbox edits stay here until
     * updateDataFromFields copies them back.
     */
    private DigitalModalCfgStruct[] digitalsCfgStructs;

    //field controls
    private CheckBox chkModeChange;
    private CheckBox chkEvent1;
    private CheckBox chkEvent2;
    private CheckBox chkEvent3;
    private CheckBox chkEventCase;

    //Struct indices
    private int mDigitalModalGeneralCfgStructIndex;
    /**
     * Number of Digital values. It sizes the local array and bounds the loop that reads the
     * sub-structures.
     */
    private int mNDigitals;


    /**
     * Activity creation
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_digital_modal);

        // Without event hardware the screen closes right away. The return keeps the code from
        // looking up views or reading structures.
        if(! FactoryConfig.getInstance().hasEvents()) {
            closeWithError(R.string.act_kpt_digital_modal_msg_no_hardware);
            return;
        }

        //Views
        chkModeChange  = findViewById(R.id.chkModeChange);
        chkEvent1      = findViewById(R.id.chkEvent1);
        chkEvent2      = findViewById(R.id.chkEvent2);
        chkEvent3      = findViewById(R.id.chkEvent3);

        // If Digital has four values, sub-structures 0 to 3 are read and four array slots are
        // filled.
        mNDigitals = DigitalModalGeneralCfgStruct.Digital.values().length;
        try {
            //Digital Structs
            ProfileService.AvailableStructs cfgDigitalModalStruct = ProfileService.AvailableStructs.CFG_DIGITAL_MODAL;
            DigitalModalGeneralCfgStruct modalGeneralCfgStruct = (DigitalModalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(cfgDigitalModalStruct);
            // The returned index is the only handle used later to fetch the actual structure for
            // saving.
            mDigitalModalGeneralCfgStructIndex = mManagedStrustures.addStructures(
                    new DigitalModalGeneralCfgStruct(modalGeneralCfgStruct),  //for get
                    new DigitalModalGeneralCfgStruct(modalGeneralCfgStruct),  //for set
                    cfgDigitalModalStruct.getOperationSet());           //operation set (same for get and set)

            //Create a copy of each digital keeping the original data
            digitalsCfgStructs = new DigitalModalCfgStruct[mNDigitals];
            for(int i = 0; i < mNDigitals; ++i) {
                // Slot i takes sub-structure position i, and setSubStructValues later writes it
                // back to that same position.
                digitalsCfgStructs[i] = new DigitalModalCfgStruct((DigitalModalCfgStruct) modalGeneralCfgStruct.getSubStructure("DIGITAL", i));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Loading errors are treated like missing hardware and close the screen with the same
            // message.
            closeWithError(R.string.act_kpt_digital_modal_msg_no_hardware);
            return;
        }

        // Only reached when loading succeeded, so the array is filled before the checkboxes read
        // it.
        updateFieldsFromData();
    }

    /**
     * Update data structures with values from fields
     */
    @Override
    protected void updateDataFromFields() throws Exception {
        //set digitals
        updateDataValue(chkModeChange, "CONTINUOUS_ENABLED", digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.MODE_CHANGE.getOrdinal()]);
        // Event inputs use LOG_ENABLED while mode change uses CONTINUOUS_ENABLED. The same field
        // and struct pairings must be kept in updateFieldsFromData.
        updateDataValue(chkEvent1,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV1.getOrdinal()]);
        updateDataValue(chkEvent2,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV2.getOrdinal()]);
        updateDataValue(chkEvent3,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV3.getOrdinal()]);

        try {
            //Copy modified digitals data in original struct
            for (int i = 0; i < digitalsCfgStructs.length; ++i) {
                // Every local copy is written back at its own index, so no digital is skipped.
                mManagedStrustures.getActualStructure(mDigitalModalGeneralCfgStructIndex).setSubStructValues("DIGITAL", digitalsCfgStructs[i], i);
            }

            // The profile is updated only after every sub-structure has been copied in.
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_DIGITAL_MODAL,
                    mManagedStrustures.getActualStructure(mDigitalModalGeneralCfgStructIndex));

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so the caller sees that saving failed.
            throw e;
        }
    }

    /**
     * Update fields with data values
     */
    @Override
    protected void updateFieldsFromData() {

        //general settings
        updateCheckbox(chkModeChange, "CONTINUOUS_ENABLED", digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.MODE_CHANGE.getOrdinal()]);
        updateCheckbox(chkEvent1,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV1.getOrdinal()]);
        updateCheckbox(chkEvent2,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV2.getOrdinal()]);
        updateCheckbox(chkEvent3,     "LOG_ENABLED"       , digitalsCfgStructs[DigitalModalGeneralCfgStruct.Digital.EXT_EV3.getOrdinal()]);

    }

    /**
     * Show form error
     * @param widgetName name of the widget with the error
     * @param error error message
     */
    @Override
    protected void setFormError(String widgetName, String error) {
        switch(widgetName) {
            case "": break;
        }
        // The toast text is the widget name, a space, then the error message.
        Utils.errorToast(widgetName + " " + error);
    }

    /**
     * Refresh gui status
     */
    private void updateGui() {
    }

    @Override
    protected void clearFormErrors() {

    }

    /**
     * Generic click, not managed
     */
    public void doClick(View view) {
        // Any view wired to doClick only shows a not-managed message.
        Utils.errorToast(R.string.dialog_not_managed);
    }
}
