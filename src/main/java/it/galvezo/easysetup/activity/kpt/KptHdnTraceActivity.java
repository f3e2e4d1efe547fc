/*
 * Edits an instrument's trace settings. Eight checkboxes map onto the bits of the general
 * configuration's TRACE value, and further checkboxes map to the MQTT trace flag and two error and
 * logging flags. onCreate works out from the profile's instrument type and firmware which of these
 * are available, and registers copies of the general struct (and, when MQTT trace is available,
 * the MQTT struct) with mManagedStrustures. updateFieldsFromData fills the checkboxes from those
 * copies, and updateDataFromFields writes the checkboxes back and stores the structs in
 * mActualProfile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

public class KptHdnTraceActivity extends ActivityConfig {

    /**
     * Indexes returned by mManagedStrustures.addStructures. They stay 0 if registration throws,
     * and mMqttStructIndex is set only when MQTT trace is enabled.
     */
    private int mGeneralStructIndex;
    private int mMqttStructIndex;

    private CheckBox[] mCheckBoxs;
    private String[] mLabels;
    private boolean
            mMqttTraceEnabled,
            mModbusTraceEnabled,
            mSupportsErrorEventFlag;

    private CheckBox chkMqtt, chkRemoteErrorCodes, chkLogTempHumEver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_hdn_trace);

        mCheckBoxs = new CheckBox[8];
        mLabels = new String[8];

        Instrument instrument;
        FwInfo fwInfo;
        // If the profile can't give its instrument or firmware info, onCreate returns with only
        // the layout set, before any view lookup, listener or struct registration.
        try {
            instrument = mActualProfile.getInstrument();
            fwInfo = mActualProfile.getFwInfo();
        } catch (Exception e) {
            return;
        }

        // True only for the two instrument families whose firmware info is present and at least
        // the version named for that family. A null fwInfo makes it false.
        mMqttTraceEnabled = (instrument.isBjongFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0))
                || (instrument.isBjongStnd() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0));

        mModbusTraceEnabled = (instrument.isBjongFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_2_0))
                || (instrument.isBjongStnd() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_9));
        // The firmware check can be overridden from advanced settings, which make the bit-7
        // checkbox selectable on any firmware.
        mModbusTraceEnabled = mModbusTraceEnabled || App.getAdvancedSettingsUtil().isMdbTraceSelectable();

        mSupportsErrorEventFlag = FwFunctionAvailabilityUtil.supportsRemoteDebug(mActualProfile);

        mCheckBoxs[0] = findViewById(R.id.chk0);
        mCheckBoxs[1] = findViewById(R.id.chk1);
        mCheckBoxs[2] = findViewById(R.id.chk2);
        mCheckBoxs[3] = findViewById(R.id.chk3);
        mCheckBoxs[4] = findViewById(R.id.chk4);
        mCheckBoxs[5] = findViewById(R.id.chk5);
        mCheckBoxs[6] = findViewById(R.id.chk6);
        mCheckBoxs[7] = findViewById(R.id.chk7);

        chkMqtt = findViewById(R.id.chkMqtt);
        chkRemoteErrorCodes = findViewById(R.id.chkRemoteErrorCodes);
        chkLogTempHumEver = findViewById(R.id.chkLogTempHumEver);

        mLabels[0] = "Menù";
        mLabels[1] = "Modem";
        mLabels[2] = "Sensor";
        mLabels[3] = "EeFlash";
        mLabels[4] = "WiFi";
        mLabels[5] = "Logger";
        mLabels[6] = "RTC";
        // Bit 7 is labelled by instrument type, yet whether it can be used is still decided only
        // by mModbusTraceEnabled.
        if (instrument.isFlow()) {
            mLabels[7] = "TTFM";
        } else {
            mLabels[7] = "Modbus";
        }

        if(!mModbusTraceEnabled){
            mCheckBoxs[7].setChecked(false);
            mCheckBoxs[7].setEnabled(false);
        }

        for (int i = 0; i < mCheckBoxs.length; i++) {
            CheckBox chk = mCheckBoxs[i];
            chk.setText(mLabels[i]);
            // Every check change, including the ones made by code in updateFieldsFromData and
            // setAll, refreshes the mask shown in the label.
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateLabelGui();
                }
            });
        }

        try {
            ProfileService.AvailableStructs kind = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct cfgOld, cfgCopy;
            cfgOld = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(kind);
            cfgCopy = new GeneralCfgStruct(cfgOld);
            // Two copies built from the profile's struct are registered together with its
            // operation set. The returned index is how the other methods reach the working copy.
            mGeneralStructIndex = mManagedStrustures.addStructures(cfgCopy, new GeneralCfgStruct(cfgOld), kind.getOperationSet());

            if (mMqttTraceEnabled) {
                kind = ProfileService.AvailableStructs.CFG_MQTT;
                MqttCfgStruct mqtt_cfgOld, mqtt_cfgCopy;
                mqtt_cfgOld = (MqttCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(kind);
                mqtt_cfgCopy = new MqttCfgStruct(mqtt_cfgOld);
                mMqttStructIndex = mManagedStrustures.addStructures(mqtt_cfgCopy, new MqttCfgStruct(mqtt_cfgOld), kind.getOperationSet());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateFieldsFromData();
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // TRACE is written from the checkboxes first. The flags follow only when they are
        // supported, so unsupported fields keep the values read from the profile. Exceptions from
        // these setters propagate to the caller, whereas a failure from setStructure below is only
        // printed.
        mManagedStrustures.getActualStructure(mGeneralStructIndex).setValue("TRACE", computeValue(), null);
        if (mMqttTraceEnabled) {
            updateDataValue(chkMqtt, "MQTT_TRACE_ENABLED", mMqttStructIndex);
        }
        if (mSupportsErrorEventFlag) {
            updateDataValue(chkRemoteErrorCodes, "FLG_SEND_ERROR_CODES", mGeneralStructIndex);
            updateDataValue(chkLogTempHumEver, "FLG_LOG_TEMP_HUM_EVER", mGeneralStructIndex);
        }
        try {
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            if (mMqttTraceEnabled) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MQTT, mManagedStrustures.getActualStructure(mMqttStructIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        try {
            // For example, TRACE = 5 (binary 101) checks boxes 0 and 2 and clears the rest. If the
            // value isn't an Integer, the cast throws and no checkbox is touched.
            int value = (Integer) mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("TRACE");
            // Each checkbox maps to one bit of the trace mask
            for (int i = 0; i < mCheckBoxs.length; i++) {
                mCheckBoxs[i].setChecked((value >> i & 1) == 1);
            }

            if (mMqttTraceEnabled) {
                chkMqtt.setEnabled(true);
                updateCheckbox(chkMqtt, "MQTT_TRACE_ENABLED", mMqttStructIndex);
            } else {
                // Unsupported flags are disabled and unchecked rather than read, so their stored
                // values are never shown here.
                chkMqtt.setEnabled(false);
                chkMqtt.setChecked(false);
            }

            if(mSupportsErrorEventFlag){
                chkRemoteErrorCodes.setEnabled(true);
                updateCheckbox(chkRemoteErrorCodes, "FLG_SEND_ERROR_CODES", mGeneralStructIndex);
                chkLogTempHumEver.setEnabled(true);
                updateCheckbox(chkLogTempHumEver, "FLG_LOG_TEMP_HUM_EVER", mGeneralStructIndex);
            }else{
                chkRemoteErrorCodes.setEnabled(false);
                chkRemoteErrorCodes.setChecked(false);
                chkLogTempHumEver.setEnabled(false);
                chkLogTempHumEver.setChecked(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        updateLabelGui();
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String key, String error) {
        // No key gets special handling: every error shows an alert that combines the key and the
        // message.
        switch (key) {
            default:
                makeAlertDialog(R.string.dialog_unmanaged_error, key + " - " + error);
                break;
        }
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnTraceAll) {
            setAll(true);
        } else if (id == R.id.btnTraceNone) {
            setAll(false);
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    // Builds the trace bit mask from the checked boxes
    private int computeValue() {
        int value = 0;
        for (int i = 0; i < mCheckBoxs.length; i++) {
            if (mCheckBoxs[i].isChecked()) {
                // The double returned by Math.pow is cast back to int by the compound assignment.
                // For example, boxes 0 and 3 checked give 1 + 8 = 9, and all eight give 255.
                value += Math.pow(2, i);
            }
        }
        return value;
    }

    /**
     * Shows the current mask, for example "Trace (9)", recomputed from the checkboxes rather than
     * read from the struct.
     */
    private void updateLabelGui() {
        ((TextView) findViewById(R.id.txtLabelTrace)).setText("Trace (" + computeValue() + ")");
    }

    private void setAll(boolean enabled) {
        for (int i = 0; i < mCheckBoxs.length; i++) {
            mCheckBoxs[i].setChecked(enabled);
        }
        // Bit 7 is cleared again after the loop, so Trace All gives 127 instead of 255 when the
        // bit-7 trace is not enabled.
        if(!mModbusTraceEnabled){
            mCheckBoxs[7].setChecked(false);
        }
    }
}
