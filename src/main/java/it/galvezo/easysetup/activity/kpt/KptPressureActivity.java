/*
 * Shows the pressure sensor settings: an enable checkbox and a sensor-type spinner that is always
 * disabled and only displays the type. onCreate checks the factory config for pressure hardware
 * and fills the spinner with TypePressureSensor labels in enum order. It then registers the
 * hardware and general structures and loads the fields. When the firmware supports pressure
 * enabled by log, the checkbox is fixed as checked and disabled, and EN_SENS_PRES is neither read
 * nor written. The sensor type comes from DCT_TYPE when the firmware keeps it in the hardware
 * structure; otherwise it is matched by full scale from the factory config.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.TypePressureSensor;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.util.ArrayList;

public class KptPressureActivity extends ActivityConfig {

    //common components
    private CheckBox chkSensorEnabled;
    private Spinner spnPressureSensorType;
    private ArrayAdapter<String> adpPressureSensorType;

    //fw
    private boolean mSupportsPressureEnabledByLog;

    //structure indexes
    private int mGeneralStructIndex;
    private int mHwStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_pressure);

        //Information about the presence of the pressure
        //must be present in the factory config
        FactoryConfig factoryConfig=FactoryConfig.getNewInstance();
        // Hardware presence is read from a fresh FactoryConfig instance; without pressure hardware
        // the activity is closed with an error message.
        if (! factoryConfig.hasPressure())
            closeWithError(R.string.act_kpt_pressure_msg_no_hardware);

        //component init
        chkSensorEnabled = findViewById(R.id.chkSensorEnabled);
        spnPressureSensorType = findViewById(R.id.spnPressureSensorType);
        //fw
        mSupportsPressureEnabledByLog = FwFunctionAvailabilityUtil.supportsPressureEnabledByLog(mActualProfile);

        //array adapter for spinner
        ArrayList<String> tmp = new ArrayList<String>();

        // Spinner positions follow enum declaration order. updateFieldsFromData relies on this
        // when it selects an entry by array index.
        TypePressureSensor[] arrPress = TypePressureSensor.values();
        for (TypePressureSensor item : arrPress) {
            tmp.add(item.getLabel());
        }
        adpPressureSensorType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                tmp);
        adpPressureSensorType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPressureSensorType.setAdapter(adpPressureSensorType);

        if(mSupportsPressureEnabledByLog){
            chkSensorEnabled.setEnabled(false);
            chkSensorEnabled.setChecked(true);
        }
        // Always disabled. The spinner value is never written back, so the hardware structure is
        // only read here.
        spnPressureSensorType.setEnabled(false);

        //struttura
        try {
            ProfileService.AvailableStructs type = ProfileService.AvailableStructs.CFG_HW;

            HwCfgStruct hwStruct;
            hwStruct = (HwCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(type);
            // Each structure is registered as two independent copies. If an exception occurs, it
            // is only printed, and any index not yet assigned stays 0.
            mHwStructIndex = mManagedStrustures.addStructures(new HwCfgStruct(hwStruct), new HwCfgStruct(hwStruct), type.getOperationSet());

            type = ProfileService.AvailableStructs.CFG_GENERAL;

            GeneralCfgStruct generalStruct;
            generalStruct = (GeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(type);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalStruct), new GeneralCfgStruct(generalStruct), type.getOperationSet());

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Runs after the structures are registered, because it reads them through the stored
        // indexes.
        updateFieldsFromData();
    }

    @Override
    protected void setFormError(String field, String error) {
        // Errors are shown as a toast with the field name followed by the message, not on the
        // widgets.
        Utils.errorToast(field+" "+error);
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void updateDataFromFields() throws Exception {
        //general EN_SENS_PRES
        if (!mSupportsPressureEnabledByLog) {
            // Only EN_SENS_PRES is written back, and only when the firmware does not fix it
            // through logging.
            updateDataValue(chkSensorEnabled, "EN_SENS_PRES", mGeneralStructIndex);
        }

        try{
            if (!mSupportsPressureEnabledByLog) {
                // Only the general structure goes back into mActualProfile. The hardware structure
                // is left untouched because the sensor type is read-only here.
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        //general EN_SENS_PRES
        if (!mSupportsPressureEnabledByLog) {
            updateCheckbox(chkSensorEnabled, "EN_SENS_PRES", mGeneralStructIndex);
        }

        //HW select DCT_TYPE
        if(FwFunctionAvailabilityUtil.supportsPressureTypeInHWStruct(mInstrumentConnection.getCurrentProfile())) {
            updateSpinner(spnPressureSensorType, "DCT_TYPE", mHwStructIndex);
        } else {
            //determine the pressure sensor by full scale in factory config
            int fullScale=new FactoryConfig(mInstrumentConnection.getCurrentProfile()).getPressureFullScale();
            // A full scale of 0 leaves the spinner selection unchanged. Otherwise the first enum
            // constant with the same full scale is selected: a match on the third constant selects
            // position 2, and no match changes nothing.
            if (fullScale!=0){
                TypePressureSensor[] values=TypePressureSensor.values();
                for (int i=0;i<values.length;i++){
                    if (values[i].getFullScale()==fullScale) {
                        spnPressureSensorType.setSelection(i);
                        break;
                    }
                }
            }
        }
        // updateGui has an empty body, so this call has no effect.
        updateGui();
    }

    public void doClick(View v) {
        // Every click only shows the not-managed toast.
        Utils.errorToast(R.string.dialog_not_managed);
    }

    private void updateGui(){
    }
}
