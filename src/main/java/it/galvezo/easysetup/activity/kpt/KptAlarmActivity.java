/*
 * Lets the user edit one of eight instrument alarms, chosen by a zero-based index from 0 to 7
 * passed as an intent extra, and writes it back into the current profile. onCreate reads the
 * alarm, modbus and digital configuration structures and registers two copies of the alarm table
 * with mManagedStrustures. It also keeps an editable AlarmStruct for the chosen slot.
 * updateFieldsFromData and updateGui push that alarm into the widgets and pick which condition and
 * threshold controls to show for the selected variable. updateDataFromFields turns the widgets
 * back into alarm fields, encoding the threshold by instrument type and modbus data type. save
 * runs that conversion first, then refuses to save when another alarm has the same threshold,
 * variable and condition.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.Alarm;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Alarm configuration activity
 */
public class KptAlarmActivity extends ActivityConfig {

    /**
     * Log tag for the error logged when updateGui cannot set the condition spinner.
     */
    private final String TAG  = "AlarmActivity";

    /**
     * Input parameter name for the alarm index
     */
    public static String PARAM_INDEX = "index";

    private TextView txtThreshold;
    private EditText edtThreshold;
    private TextView txtMuThreshold;
    private EditText edtSamplingFilterOn;
    private TextView txtSamplingFilterOn;
    private EditText edtSamplingFilterOff;
    private TextView txtSamplingFilterOff;
    private TextView txtMuSamplingFilterOff;
    private CheckBox chkFastSampling;
    private Spinner spnRelayAction;

    private Spinner spnVariable;
    private ArrayAdapter<String> adpVariable;
    private EnableArrayAdapter<String> adpConditions;
    private EnableArrayAdapter<String> adpDummyConditions;
    private Spinner spnCondition;
    private Spinner spnDummyCondition;
    private Switch swtEnabled;

    /**
     * Position of the alarm table inside mManagedStrustures, returned by addStructures in
     * onCreate; save and updateDataFromFields use it to fetch the working copy of the table.
     */
    private int mAlarmCfgStructIndex;
    /**
     * AlarmStruct built from the ALARM sub-structure at mAlarmIndex. The widgets are loaded from
     * it and written into it, and updateDataFromFields then stores it back into that slot of the
     * working table.
     */
    private AlarmStruct mActualAlarmStruct;
    /**
     * Loaded only for standard instruments, so it stays null otherwise. RS485 variables look up
     * their register's data type and function here.
     */
    private ModbusCfgStruct mActualModbusCfgStruct;
    private int mAlarmIndex;
    /**
     * One-based form of mAlarmIndex, used in labels and messages; for example, index 0 is shown as
     * alarm 1.
     */
    private int mDisplayAlarmIndex;
    /**
     * Variables offered by spnVariable, in the same order. Spinner position p > 0 maps to element
     * p-1, because position 0 is the "no variable" entry.
     */
    private ArrayList<VarInfo> mVarInfos;
    private boolean mIsInstrumentFlow;
    private boolean mIsInstrumentStnd;
    private boolean mSupportsAlarmsSubside;
    private boolean mSupportsFastSamplingOnAlarm;
    private boolean mSupportsAlarmRelayAction;
    /**
     * LOG_ENABLED flags of the event digitals EXT_EV1 to EXT_EV3, in slots 0 to 2. updateGui
     * matches them to DIEV1 to DIEV3.
     */
    private boolean[] mDigitalModalEnabled;
    /**
     * COUNTER_ENABLED flags of DIGITAL sub-structures 0 to 3. updateGui matches them to DI1 to
     * DI4.
     */
    private boolean[] mDigitalCounterMode;
    private VarsUtil mVarsUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_alarm);
        // A missing extra gives -1, which the range check rejects like any index outside 0 to 7.
        // The return stops onCreate before any widget or structure is touched.
        mAlarmIndex = this.getIntent().getExtras().getInt(PARAM_INDEX,-1);
        if (mAlarmIndex < 0 || mAlarmIndex >= 8) {
            closeWithError(getString(R.string.act_kpt_alarm_err_index,mAlarmIndex));
            return;
        }
        mDisplayAlarmIndex = mAlarmIndex +1;
        // Parameter map holding the zero-based alarm index under ALARM_INDEX.
        mSaveParams = new HashMap<>();
        mSaveParams.put("ALARM_INDEX", mAlarmIndex);
        // These two flags pick the threshold encoding: flow thresholds are handled as floats,
        // standard ones as byte arrays. save and updateDataFromFields touch the threshold only for
        // these two instrument types.
        mIsInstrumentFlow = mInstrumentConnection.getInstrument().isFlow();
        mIsInstrumentStnd = mInstrumentConnection.getInstrument().isStnd();
        // Firmware feature flags, read once here. They decide which optional fields are shown,
        // enabled, loaded and written.
        mSupportsAlarmsSubside = FwFunctionAvailabilityUtil.supportsAlarmsSubside(mActualProfile);
        mSupportsFastSamplingOnAlarm = FwFunctionAvailabilityUtil.supportsFastSamplingOnAlarm(mActualProfile);
        mSupportsAlarmRelayAction = FwFunctionAvailabilityUtil.supportsAlarmRelayAction(mActualProfile);
        mVarsUtil = VarsUtil.getNewInstance(getInstrumentConnection().getCurrentProfile());
        //layout
        TextView lblSettings = findViewById(R.id.txtLabelSettings);
        String lblSettingsText = getString(R.string.act_kpt_alarm_alarm_label,mDisplayAlarmIndex);
        lblSettings.setText(lblSettingsText);
        txtThreshold = findViewById(R.id.txtThreshold);
        txtMuThreshold = findViewById(R.id.txtMuThreshold);
        edtThreshold = findViewById(R.id.edtThreshold);
        edtSamplingFilterOn = findViewById(R.id.edtSamplingFilterOn);
        txtSamplingFilterOn = findViewById(R.id.txtSamplingFilterOn);
        edtSamplingFilterOff = findViewById(R.id.edtSamplingFilterOff);
        txtSamplingFilterOff = findViewById(R.id.txtSamplingFilterOff);
        txtMuSamplingFilterOff = findViewById(R.id.txtMuSamplingFilterOff);
        spnVariable = findViewById(R.id.spnVariable);
        spnCondition = findViewById(R.id.spnCondition);
        spnDummyCondition = findViewById(R.id.spnDummyCondition);
        swtEnabled = findViewById(R.id.swtEnabled);
        chkFastSampling = findViewById(R.id.chkFastSampling);
        spnRelayAction = findViewById(R.id.spnRelayAction);

        //Spinners preparation to show items and manage showing errors in the GUI
        ArrayList<String> items = new ArrayList<>();
        String noVarSelected = getString(R.string.act_kpt_alarm_no_var_selected);
        items.add(noVarSelected);
        // After the leading noVarSelected entry, each variable adds one "NAME - label" item,
        // keeping the position-to-mVarInfos offset of one.
        mVarInfos = mVarsUtil.getSortedAlarmVars();
        for (VarInfo varInfo: mVarInfos){
            items.add(""+varInfo.getVarLogStructField().name()+" - "+varInfo.getLabel());
        }
        spnVariable.setFocusableInTouchMode(true);
        spnCondition.setFocusableInTouchMode(true);
        spnDummyCondition.setFocusableInTouchMode(true);
        spnRelayAction.setFocusableInTouchMode(true);
        adpVariable = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,items);
        adpVariable.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spnVariable.setAdapter(adpVariable);
        String[] conditionItems = getResources().getStringArray(R.array.act_kpt_alarm_condition_values);
        adpConditions = new EnableArrayAdapter<String>(this, android.R.layout.simple_spinner_item,conditionItems);
        adpConditions.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spnCondition.setAdapter(adpConditions);
        // Both condition adapters use the same string array, so a dummy spinner position and a
        // real condition position name the same entry.
        adpDummyConditions = new EnableArrayAdapter<String>(this, android.R.layout.simple_spinner_item,conditionItems); //index base 0
        adpDummyConditions.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        adpDummyConditions.enablePositionsRange(2,3); //option 2, 3
        spnDummyCondition.setAdapter(adpDummyConditions);
        // Changing the variable re-runs updateGui, which redoes visibility, enabled conditions and
        // threshold formatting for the new choice.
        spnVariable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The dummy spinner stands in for condition and threshold on event digitals. Position 2
        // selects condition 1 with threshold "0", and position 3 selects condition 0 with
        // threshold "1". Positions 0 and 1 of the real condition adapter are enabled first. The
        // hidden spnCondition and edtThreshold carry these values, so updateDataFromFields saves
        // them through its normal path. updateGui maps them back: condition 0 gives position 3,
        // and any other condition gives 2.
        spnDummyCondition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //update threshold to match spinner selection
                adpConditions.enablePositionsRange(0,1);
                switch (position){
                    case 2: spnCondition.setSelection(1);
                            edtThreshold.setText("0");
                        break;
                    case 3: spnCondition.setSelection(0);
                            edtThreshold.setText("1");
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //get structures with values
        try {
            // Two copies of the profile's alarm table go to mManagedStrustures together with the
            // structure's operation set. Later code reaches the table only through the returned
            // index.
            AlarmCfgStruct actualAlarmsStruct = (AlarmCfgStruct)
                                mInstrumentConnection.getCurrentProfile().
                                        getStructure(ProfileService.AvailableStructs.CFG_ALARMS);
            AlarmCfgStruct savedAlarmsStruct = new AlarmCfgStruct(actualAlarmsStruct);
            AlarmCfgStruct tempAlarmsStruct = new AlarmCfgStruct(actualAlarmsStruct);
            mAlarmCfgStructIndex = mManagedStrustures.addStructures(tempAlarmsStruct,
                                    savedAlarmsStruct,ProfileService.AvailableStructs.CFG_ALARMS.getOperationSet());
            // The edited alarm is a separate AlarmStruct built from slot mAlarmIndex, so widget
            // changes reach the table only when updateDataFromFields writes it back.
            mActualAlarmStruct = new AlarmStruct((AlarmStruct)actualAlarmsStruct.getSubStructure("ALARM", mAlarmIndex));
            // The modbus configuration is needed only to decode RS485 thresholds, which exist only
            // on standard instruments.
            if (mIsInstrumentStnd){
                ModbusCfgStruct actualModbusStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().
                        getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
                mActualModbusCfgStruct = actualModbusStruct;
                ModbusRegisterStruct modbusRegisterStruct = (ModbusRegisterStruct) mActualModbusCfgStruct.
                        getSubStructure("REGISTERS",null);
            }
            DigitalModalGeneralCfgStruct digitalModalStruct=
                        (DigitalModalGeneralCfgStruct)
                        mInstrumentConnection.getCurrentProfile().
                                getStructure(ProfileService.AvailableStructs.CFG_DIGITAL_MODAL);
            mDigitalModalEnabled = new boolean[3];
            int p=0;
            // Assumes EXT_EV1 to EXT_EV3 span exactly three consecutive ordinals, one per slot of
            // the three-element array. p walks 0 to 2 while i walks the ordinals.
            for (int i= DigitalModalGeneralCfgStruct.Digital.EXT_EV1.getOrdinal();
                 i<= DigitalModalGeneralCfgStruct.Digital.EXT_EV3.getOrdinal();i++){
                Structure digitalStruct = digitalModalStruct.
                        getSubStructure("DIGITAL",i);
                // The Boolean cast and unboxing throw if the value is null or of another type,
                // which drops to the catch below.
                mDigitalModalEnabled[p] = (Boolean)digitalStruct.getValue("LOG_ENABLED");
                p++;
            }
            DigitalGeneralCfgStruct digitalCounterStruct=
                    (DigitalGeneralCfgStruct)
                            mInstrumentConnection.getCurrentProfile().
                                    getStructure(ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER);
            // Reads the four COUNTER_ENABLED flags from DIGITAL sub-structures 0 to 3.
            mDigitalCounterMode = new boolean[4];
            for (int i=0;i<mDigitalCounterMode.length;i++){
                Structure digitalStruct = digitalCounterStruct.
                        getSubStructure("DIGITAL",i);
                mDigitalCounterMode[i] = (Boolean) digitalStruct.
                        getValue("COUNTER_ENABLED");
            }

        } catch (Exception e) {
            // Any failure in this block is only printed. Fields not yet assigned by then, such as
            // the digital flag arrays or even mActualAlarmStruct, stay null.
            e.printStackTrace();
        }
        // Without subside support, the single filter field gets the generic label and the OFF
        // filter row is hidden. Otherwise the first field is labelled as the ON filter and the OFF
        // row is shown.
        if (!mSupportsAlarmsSubside){
            txtSamplingFilterOn.setText(R.string.act_kpt_alarm_sampling_filter);
            edtSamplingFilterOff.setVisibility(View.GONE);
            txtSamplingFilterOff.setVisibility(View.GONE);
            txtMuSamplingFilterOff.setVisibility(View.GONE);
        }else{
            txtSamplingFilterOn.setText(R.string.act_kpt_alarm_sampling_filter_on);
            edtSamplingFilterOff.setVisibility(View.VISIBLE);
            txtSamplingFilterOff.setVisibility(View.VISIBLE);
            txtMuSamplingFilterOff.setVisibility(View.VISIBLE);
        }
        // The widgets are loaded last, after all structures and flags are ready, because this call
        // ends in updateGui, which reads them.
        updateFieldsFromData();
    }

    /**
     * Overriding save to cancel saving if a variable is selected and another alarm
     * already has the same threshold, variable and condition
     */
    @Override
    protected boolean save(Map<String, Object> saveParams, Method methodAfter, Object[] objectAfter) {
        // Reused for each candidate alarm as the running "still equal" flag.
        boolean ret = false;
        try {
            //update data from fields
            updateDataFromFields();
            // With no variable (VAR_ID 0), the duplicate check is skipped and the parent save runs
            // at once. If updateDataFromFields throws, the exception is only printed and the check
            // below still runs.
            if ((Integer) mActualAlarmStruct.getValue("VAR_ID") == 0) {
                return super.save(saveParams,methodAfter, objectAfter);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        //a variable is selected: check inside current
        AlarmCfgStruct currentAlarmsStruct = (AlarmCfgStruct) mManagedStrustures.getActualStructure(mAlarmCfgStructIndex);
        int duplicateIndex = -1;
        AlarmStruct alarmTested;
        // The loop stops at the first match. For example, editing index 2 with the same values as
        // index 5 sets duplicateIndex to 5, and the warning names alarm 6.
        for (int i = 0; i < 8 && duplicateIndex < 0; i++) {
            if (i != mAlarmIndex) {
                try {
                    alarmTested = new AlarmStruct(
                            (AlarmStruct) currentAlarmsStruct.getSubStructure("ALARM", i));
                    ret = true;
                    // Flow thresholds are compared as floats. Standard thresholds are compared
                    // byte by byte over the tested array's length. For other instrument types ret
                    // stays true, so only VAR_ID and CONDITION decide.
                    if (mIsInstrumentFlow){
                        ret = ((Float)alarmTested.getValue("THRESHOLD")).floatValue()
                                == ((Float)mActualAlarmStruct.getValue("THRESHOLD")).floatValue();
                    }else if (mIsInstrumentStnd){
                        byte[] thresholdTested = (byte[])alarmTested.getValue("THRESHOLD");
                        byte[] actualThreshold = (byte[])mActualAlarmStruct.getValue("THRESHOLD");
                        ret = true;
                        for (int k=0;k<thresholdTested.length && ret;k++)
                           ret = (thresholdTested[k] == actualThreshold[k]);
                    }
                    // VAR_ID and then CONDITION are compared, each only while every earlier
                    // comparison still matched.
                    for (String key : new String[]{"VAR_ID", "CONDITION"}) {
                        if (ret) {
                            ret = alarmTested.getValue(key) == mActualAlarmStruct.getValue(key);
                        }
                    }
                    if (ret) {
                        duplicateIndex = i;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returning false cancels the save, and super.save is not called.
        if (duplicateIndex >= 0) {
            makeAlertDialog(R.string.dialog_warning, getString(R.string.act_kpt_alarm_err_same_exists, duplicateIndex + 1));
            return false;
        }
        return super.save(saveParams,methodAfter, objectAfter);
    }

    //--------------------------- UPDATE BETWEEN GUI AND DATA (AND VICEVERSA)

    @Override
    protected void updateDataFromFields() throws Exception {
        // Position 0 is "no variable", so selectedVarInfo stays null there.
        int iVarIndex = spnVariable.getSelectedItemPosition();
        VarInfo selectedVarInfo=null;
        if (iVarIndex > 0) { //0 is "none selected"
            selectedVarInfo = mVarInfos.get(iVarIndex-1);
        }
        //update all data even if not enabled --> no check
        updateDataValue(edtSamplingFilterOn,"N_WAIT_CAMP_ON", mActualAlarmStruct);
        // spnCondition holds the condition even when it is hidden behind the dummy spinner, whose
        // listener sets it.
        updateDataValue(spnCondition,"CONDITION", mActualAlarmStruct);
        // N_WAIT_CAMP_OFF and CAM_FASTER_ON_ALARM are written only when the firmware supports
        // them. Otherwise the stored values are kept.
        if (mSupportsAlarmsSubside) {
            updateDataValue(edtSamplingFilterOff,"N_WAIT_CAMP_OFF", mActualAlarmStruct);
        }
        if (mSupportsFastSamplingOnAlarm) {
            updateDataValue(chkFastSampling, "CAM_FASTER_ON_ALARM",
                    mActualAlarmStruct);
        }
        updateDataValue(swtEnabled,"ENABLED", mActualAlarmStruct);
        // Without relay support, RELAY_ACTION is forced to 0 instead of being read from the
        // spinner.
        if (mSupportsAlarmRelayAction) {
            updateDataValue(spnRelayAction, "RELAY_ACTION",
                    mActualAlarmStruct);
        }else{
            mActualAlarmStruct.setValue("RELAY_ACTION",0,null);
        }
        // VAR_ID holds the variable's alarm index, and 0 means no variable, which is the value
        // save tests.
        if (selectedVarInfo != null) {
            mActualAlarmStruct.setValue("VAR_ID", selectedVarInfo.getAlarmIndex(), null);
        } else {
            mActualAlarmStruct.setValue("VAR_ID",
                    0,null);
        }
        // With no variable the threshold is left as stored.
        if (selectedVarInfo!=null) {
            if (mIsInstrumentFlow) {
                updateDataValue(edtThreshold, "THRESHOLD", mActualAlarmStruct);
            }else if (mIsInstrumentStnd){
                // Starts from the stored bytes, so the 16-bit branches, which overwrite only
                // positions 0 and 1, keep bytes 2 and 3. Data types outside the switch leave the
                // array unchanged.
                byte[] thresholdBytes = (byte[]) mActualAlarmStruct.getValue("THRESHOLD");
                // Non-RS485 variables take a float strictly inside (-100000, 100000); for example,
                // 100000 is rejected and 99999.5 accepted. Non-numeric text makes Float.valueOf
                // throw NumberFormatException out of the method.
                if (selectedVarInfo.getVarType() != VarInfo.VarType.RS485_STND) {
                    Float threshold = Float.valueOf(edtThreshold.getText().toString());
                    if (threshold <= -100000.0 || threshold >= 100000.0)
                        throw new StructureFieldInvalidException("THRESHOLD",
                                    getString(R.string.exc_kpt_float_value_not_in_range, -100000.0, 100000.0));
                    //convert to little endian
                    thresholdBytes = HexUtil.littleEndian(HexUtil.floatToByteArray(threshold));
                }else{
                    //modbus register -> variable from modbus
                    int modbusDialogRegisterIndex = selectedVarInfo.getVarLogId()-19;
                    // RS485 variables map to the modbus register at their var log id minus 19; for
                    // example, id 20 gives register 1.
                    ModbusRegisterStruct modbusRegisterStruct = (ModbusRegisterStruct) mActualModbusCfgStruct.
                            getSubStructure("REGISTERS",modbusDialogRegisterIndex);
                    // DATA_TYPE selects the encoding below. FUNCTION tells coil and discrete reads
                    // from register reads. LEN is the upper bound for a coil bit number.
                    int dataType = (Integer)modbusRegisterStruct.getValue("DATA_TYPE");
                    int function = (Integer)modbusRegisterStruct.
                            getValue("FUNCTION");
                    int maxLen =(Integer) modbusRegisterStruct.getValue("LEN");
                    switch (dataType){
                        // Type 0 is a signed 16-bit value, or a bit number when the function is
                        // coil or discrete.
                        case 0: {
                            long longSignedNumber = 0;
                            try {
                                // A parse failure is reported with the -32768 to 32767 range
                                // message, even on the coil path.
                                longSignedNumber = Long.valueOf(edtThreshold.getText().toString());
                            } catch (Exception e) {
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_integer_value_not_in_range, -32768, 32767));
                            }
                            if (ModbusRegisterStruct.isCoilOrDiscrete(function)) {
                               // The bit number must be in 1 to LEN; for example, LEN 8 accepts 1
                               // to 8. Alarm.fromBitToMask turns it into four bytes that replace
                               // the whole array.
                               if (longSignedNumber <1 || longSignedNumber>maxLen){
                                   throw new StructureFieldInvalidException("THRESHOLD",
                                           getString(R.string.exc_kpt_integer_value_not_in_range, 1, maxLen));
                               }
                                thresholdBytes = HexUtil.longToByteArray(Alarm.fromBitToMask(longSignedNumber), 4);
                            } else {
                                // For a register read the value must fit a signed 16-bit range:
                                // -32768 is accepted and 32768 rejected.
                                if (longSignedNumber < -32768 || longSignedNumber > 32767) {
                                    throw new StructureFieldInvalidException("THRESHOLD",
                                            getString(R.string.exc_kpt_integer_value_not_in_range, -32768, 32767));
                                }
                                //normal number
                                byte[] numberFromInstrument = HexUtil.longToByteArray(longSignedNumber, 2);
                                // The two bytes are written swapped into positions 0 and 1.
                                // updateGui decodes positions 2 and 3 after HexUtil.littleEndian,
                                // so both sides must change together.
                                thresholdBytes[0] = numberFromInstrument[1];
                                thresholdBytes[1] = numberFromInstrument[0];

                            }
                        }
                        break;
                        // Type 1 is unsigned 16-bit, from 0 to 65535; for example, -1 and 65536
                        // are rejected. It uses the same swapped two-byte write as type 0.
                        case 1: {
                            long longUnsignedNumber = 0;
                            try {
                                longUnsignedNumber = Long.valueOf(edtThreshold.getText().toString());
                            } catch (Exception e) {
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_integer_value_not_in_range, 0, 65535));
                            }
                            if (longUnsignedNumber < 0 || longUnsignedNumber > 65535) {
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_integer_value_not_in_range, 0, 65535));
                            }
                            //normal number
                            byte[] numberFromInstrument = HexUtil.longToByteArray(longUnsignedNumber, 2);
                            thresholdBytes[0] = numberFromInstrument[1];
                            thresholdBytes[1] = numberFromInstrument[0];
                        }
                            break;
                        // Types 6 to 9 are floats, with the same bounds and little-endian encoding
                        // as non-RS485 variables.
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            Float threshold = Float.valueOf(edtThreshold.getText().toString());
                            if (threshold <= -100000.0 || threshold >= 100000.0)
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_float_value_not_in_range, -100000.0, 100000.0));
                            //convert to  little endian
                            thresholdBytes = HexUtil.littleEndian(HexUtil.floatToByteArray(threshold));
                            break;
                        // Types 2 to 5 are 32-bit signed values. Long.valueOf accepts values
                        // outside the int range, so 2147483648 parses but is rejected here. All
                        // four bytes are replaced.
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            long longSignedNumber = 0;
                            try {
                                longSignedNumber = Long.valueOf(edtThreshold.getText().toString());
                            } catch (Exception e) {
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_integer_value_not_in_range, Integer.MIN_VALUE, Integer.MAX_VALUE));
                            }
                            if (longSignedNumber < Integer.MIN_VALUE || longSignedNumber > Integer.MAX_VALUE) {
                                throw new StructureFieldInvalidException("THRESHOLD",
                                        getString(R.string.exc_kpt_integer_value_not_in_range, Integer.MIN_VALUE, Integer.MAX_VALUE));
                            }
                            //normal number
                            byte[] numberFromInstrument = HexUtil.longToByteArray(longSignedNumber, 4);
                            thresholdBytes = HexUtil.littleEndian(numberFromInstrument);
                            break;
                        // Any other data type keeps the stored threshold bytes.
                        default:
                            break;
                    }
                }
                mActualAlarmStruct.setValue("THRESHOLD",thresholdBytes, null);
            }
        }
        // Copies the edited alarm into slot mAlarmIndex of the working table, then sets the whole
        // table on the profile. A failure is only printed, and the method still returns normally.
        try {
            mManagedStrustures.getActualStructure(mAlarmCfgStructIndex).
                    setSubStructValues("ALARM", mActualAlarmStruct, mAlarmIndex);
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_ALARMS,mManagedStrustures.getActualStructure(mAlarmCfgStructIndex));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        try {
            // Searches for the variable whose alarm index equals VAR_ID and sets the spinner to
            // list index plus one; a match at index 4 selects position 5. With no match the
            // spinner shows position 0, "no variable".
            int value = (Integer) mActualAlarmStruct.getValue("VAR_ID");
            int pos = -1;
            for (int i = 0; i < mVarInfos.size() && pos == -1; i++) {
                if (mVarInfos.get(i).getAlarmIndex() == value) {
                    pos = i;
                }
            }
            if (pos != -1)
                spnVariable.setSelection(pos+1);
            else
                spnVariable.setSelection(0);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Optional fields are loaded only when supported, mirroring the writes in
        // updateDataFromFields.
        updateTextAsInt(edtSamplingFilterOn, "N_WAIT_CAMP_ON", mActualAlarmStruct);
        if (mSupportsAlarmsSubside) {
            updateTextAsInt(edtSamplingFilterOff, "N_WAIT_CAMP_OFF",
                    mActualAlarmStruct);
        }
        if (mSupportsFastSamplingOnAlarm) {
            updateCheckbox(chkFastSampling, "CAM_FASTER_ON_ALARM",
                    mActualAlarmStruct);
        }
        updateSwitch(swtEnabled,"ENABLED", mActualAlarmStruct);
        // The relay spinner is loaded whether or not relay actions are supported. updateGui
        // enables it only with support.
        updateSpinner(spnRelayAction, "RELAY_ACTION", mActualAlarmStruct);
        // Runs last so visibility, enabled conditions and threshold text follow the variable just
        // selected.
        updateGui();
    }

    /**
     * Updates the display of the relevant fields based on the selected variable
     * and the previously read data
     */
    void updateGui() {
        // Reads the spinner selection rather than VAR_ID, so it follows the user's pending choice.
        VarInfo selectedVarInfo = null;
        int iVarIndex = spnVariable.getSelectedItemPosition();
        if (iVarIndex > 0) {
            selectedVarInfo = mVarInfos.get(iVarIndex-1);
        }
        // With no variable, the form shows fixed, disabled defaults: condition position 0,
        // threshold 0, both filters 1, fast sampling off and the alarm switched off.
        // updateDataFromFields writes every field, so saving stores these defaults.
        if (selectedVarInfo ==null){
            //disable everything and set all fixed values
            spnDummyCondition.setVisibility(View.GONE);
            spnCondition.setVisibility(View.VISIBLE);
            spnCondition.setEnabled(false);
            spnCondition.setSelection(0);
            txtThreshold.setVisibility(View.VISIBLE);
            txtMuThreshold.setVisibility(View.VISIBLE);
            edtThreshold.setVisibility(View.VISIBLE);
            txtThreshold.setText(R.string.act_kpt_alarm_threshold);
            edtThreshold.setEnabled(false);
            edtThreshold.setText("0");
            edtSamplingFilterOn.setEnabled(false);
            edtSamplingFilterOn.setText("1");
            edtSamplingFilterOff.setEnabled(false);
            edtSamplingFilterOff.setText("1");
            chkFastSampling.setEnabled(false);
            chkFastSampling.setChecked(false);
            swtEnabled.setChecked(false);
            spnRelayAction.setEnabled(false);
            // The relay spinner is reloaded from the stored value, not reset.
            updateSpinner(spnRelayAction, "RELAY_ACTION", mActualAlarmStruct);
            return;
        }
        //not null
        spnDummyCondition.setVisibility(View.GONE);
        spnCondition.setVisibility(View.VISIBLE);
        spnCondition.setEnabled(true);
        txtThreshold.setVisibility(View.VISIBLE);
        txtMuThreshold.setVisibility(View.VISIBLE);
        edtThreshold.setVisibility(View.VISIBLE);
        edtThreshold.setEnabled(true);
        edtSamplingFilterOn.setEnabled(true);
        edtSamplingFilterOff.setEnabled(mSupportsAlarmsSubside);
        chkFastSampling.setEnabled(mSupportsFastSamplingOnAlarm);
        VarsUtil.Var varType = selectedVarInfo.getVarLogStructField();
        spnRelayAction.setEnabled(mSupportsAlarmRelayAction);
        // Event digitals replace condition and threshold with the dummy spinner. spnCondition is
        // INVISIBLE, so it keeps its layout space, while the threshold rows are GONE.
        if (varType == VarsUtil.Var.DIEV1 || varType == VarsUtil.Var.DIEV2 || varType == VarsUtil.Var.DIEV3){
            //replace threshold with dummy spinner without condition
            spnDummyCondition.setVisibility(View.VISIBLE);
            spnCondition.setVisibility(View.INVISIBLE);
            txtThreshold.setVisibility(View.GONE);
            txtMuThreshold.setVisibility(View.GONE);
            edtThreshold.setVisibility(View.GONE);
            // Falls back to condition 0 if the read fails, which selects dummy position 3. This is
            // the inverse of the dummy spinner listener's mapping.
            int condition= 0;
            try {
                condition = ((Integer)mActualAlarmStruct.getValue("CONDITION"));
            } catch (Exception ignored) {
            }
            if (condition==0){
                spnDummyCondition.setSelection(3);
            }else{
                spnDummyCondition.setSelection(2);
            }
            //digitals with log enabled force the fast sampling
            if (varType == VarsUtil.Var.DIEV1 && mDigitalModalEnabled[0] ||
                varType == VarsUtil.Var.DIEV2 && mDigitalModalEnabled[1] ||
                varType == VarsUtil.Var.DIEV3 && mDigitalModalEnabled[2]){
                // When the matching EXT_EV digital has logging enabled, fast sampling is forced on
                // and the checkbox is disabled. updateDataFromFields stores it only if fast
                // sampling is supported.
                chkFastSampling.setChecked(true);
                chkFastSampling.setEnabled(false);
            }
            // Returns early, so the threshold loading below is skipped. edtThreshold keeps the
            // text set by the dummy spinner listener.
            return;
        }
        //digital inputs: rendering depends on the counter mode
        switch (varType){
            // For DI1 to DI4, counter mode shows the numeric threshold. Otherwise they are drawn
            // like event digitals but with no early return, so conditions and the threshold are
            // still loaded below.
            case DI1:
            case DI2:
            case DI3:
            case DI4:
                boolean counterMode;
                switch (varType){
                    case DI1:
                        counterMode = mDigitalCounterMode[0];
                        break;
                    case DI2:
                        counterMode = mDigitalCounterMode[1];
                        break;
                    case DI3:
                        counterMode = mDigitalCounterMode[2];
                        break;
                    case DI4:
                        counterMode = mDigitalCounterMode[3];
                        break;
                    // The inner default only gives counterMode a definite value for the compiler;
                    // the outer cases limit varType to DI1 to DI4.
                    default:
                        counterMode = true;
                        break;
                }
                if (counterMode){
                    spnDummyCondition.setVisibility(View.GONE);
                    spnCondition.setVisibility(View.VISIBLE);
                    //threshold visible
                    txtThreshold.setVisibility(View.VISIBLE);
                    txtMuThreshold.setVisibility(View.VISIBLE);
                    edtThreshold.setVisibility(View.VISIBLE);
                }else{ //shown like the event digitals
                    spnDummyCondition.setVisibility(View.VISIBLE);
                    spnCondition.setVisibility(View.INVISIBLE);
                    txtThreshold.setVisibility(View.GONE);
                    txtMuThreshold.setVisibility(View.GONE);
                    edtThreshold.setVisibility(View.GONE);
                    int condition= 0;
                    try {
                        condition = ((Integer)mActualAlarmStruct.getValue("CONDITION"));
                    } catch (Exception ignored) {
                    }
                    if (condition==0){
                        spnDummyCondition.setSelection(3);
                    }else{
                        spnDummyCondition.setSelection(2);
                    }
                }
                break;
        }
        // Enables condition positions by variable kind. Non-RS485 variables and RS485 register
        // reads get positions 0 and 1 and show the measure unit. Coil and discrete reads get
        // positions 2 and 3 with the coil label and no unit. A failed register lookup disables all
        // positions.
        if (selectedVarInfo.
                getVarType() != VarInfo.VarType.RS485_STND){
            txtThreshold.setText(R.string.act_kpt_alarm_threshold);
            txtMuThreshold.setText("[" + selectedVarInfo.getMeasureUnit()+ "]");
            adpConditions.enablePositionsRange(0,1);
        }else {
            try {
                int varLogId = selectedVarInfo.getVarLogId();
                // Uses the same minus-19 register offset as updateDataFromFields.
                int registerIndex = varLogId - 19;
                ModbusRegisterStruct modbusRegisterStruct = (ModbusRegisterStruct) mActualModbusCfgStruct.
                        getSubStructure("REGISTERS", registerIndex);
                int function = (Integer) modbusRegisterStruct.getValue("FUNCTION");
                if (ModbusRegisterStruct.isCoilOrDiscrete(function)) {
                    txtThreshold.setText(R.string.act_kpt_alarm_threshold_coil);
                    txtMuThreshold.setText("");
                    adpConditions.enablePositionsRange(2,3);
                } else {
                    txtThreshold.setText(R.string.act_kpt_alarm_threshold);
                    txtMuThreshold.setText("[" + selectedVarInfo.getMeasureUnit() + "]");
                    adpConditions.enablePositionsRange(0,1);
                }
            } catch (Exception e) {
                txtThreshold.setText(R.string.act_kpt_alarm_threshold);
                txtMuThreshold.setText("");
                adpConditions.disableAll();
            }
        }
        //set conditions
        try {
            // If the stored condition is disabled for this variable, the first enabled position is
            // used instead; for example, a stored 0 on a coil register becomes 2. If no position
            // is enabled, the stored value is kept.
            int condition= (Integer)mActualAlarmStruct.getValue("CONDITION");
            if (adpConditions.isDisabled(condition)){
                for (int i=0;i<adpConditions.getCount();i++){
                    if (adpConditions.isEnabled(i)){
                        condition=i;
                        break;
                    }
                }
            }
            spnCondition.setSelection(condition);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
        }
        // Flow thresholds go straight to the text as a float.
        if (mIsInstrumentFlow){
            updateTextAsFloat(edtThreshold,"THRESHOLD", mActualAlarmStruct);
        }else if (mIsInstrumentStnd){
            // Standard thresholds are passed through HexUtil.littleEndian before decoding. A read
            // failure falls back to four zero bytes.
            byte[] threshold = new byte[]{0,0,0,0};
            try {
                threshold = (byte[])mActualAlarmStruct.getValue("THRESHOLD");
                threshold = HexUtil.littleEndian(threshold);
            } catch (Exception e) {
                threshold = new byte[]{0,0,0,0};
                e.printStackTrace();
            }
            // Non-RS485 thresholds decode as a float, and the input type allows a sign and
            // decimals.
            if (selectedVarInfo.getVarType() != VarInfo.VarType.RS485_STND){
                edtThreshold.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                Float thresholdFloat = HexUtil.byteArrayToFloat(threshold);
                edtThreshold.setText(String.valueOf(thresholdFloat));
            }else{
                //modbus variable
                int varLogId = selectedVarInfo.getVarLogId();
                int registerIndex = varLogId-19;
                try {
                    ModbusRegisterStruct modbusRegisterStruct = (ModbusRegisterStruct) mActualModbusCfgStruct.
                            getSubStructure("REGISTERS",registerIndex);
                    int dataType = (Integer)modbusRegisterStruct.getValue("DATA_TYPE");
                    int function = (Integer)modbusRegisterStruct.
                            getValue("FUNCTION");
                    // The decoding mirrors the encoding in updateDataFromFields case by case.
                    // Unknown data types leave the previous text in place.
                    switch (dataType){
                        case 0:
                            if (ModbusRegisterStruct.isCoilOrDiscrete(function)) {
                                edtThreshold.setInputType(InputType.TYPE_CLASS_NUMBER);
                                // For a coil or discrete read, the stored mask is shown as a bit
                                // number through Alarm.fromMaskToBit, with unsigned digits only.
                                edtThreshold.setText(Alarm.fromMaskToBit(threshold));
                            } else {
                                //normal number
                                edtThreshold.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                                // For a type 0 register read, only positions 2 and 3 are decoded
                                // as a signed 16-bit value, matching the two bytes the write side
                                // fills.
                                long longSignedNumber = HexUtil.byteArrayToLongSigned(new byte[]{threshold[2], threshold[3]});
                                edtThreshold.setText(String.valueOf(longSignedNumber));
                            }
                            break;
                        case 1:
                            edtThreshold.setInputType(InputType.TYPE_CLASS_NUMBER);
                            // Type 1 decodes the same two positions as an unsigned value, so
                            // stored bytes always show between 0 and 65535.
                            long longUnsignedNumber = HexUtil.byteArrayToLongUnsigned(new byte[]{threshold[2], threshold[3]});
                            edtThreshold.setText(String.valueOf(longUnsignedNumber));
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            edtThreshold.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                            Float thresholdFloat = HexUtil.byteArrayToFloat(threshold);
                            edtThreshold.setText(String.valueOf(thresholdFloat));
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            //normal number
                            edtThreshold.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                            // Types 2 to 5 decode all four bytes as a signed value.
                            long longSignedNumber = HexUtil.byteArrayToLongSigned(threshold);
                            edtThreshold.setText(String.valueOf(longSignedNumber));
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void clearFormErrors() {
            // Clears the error marks on the three edit texts that setFormError can mark.
            clearFieldError(edtThreshold);
            clearFieldError(edtSamplingFilterOn);
            clearFieldError(edtSamplingFilterOff);
        }

    @Override
    protected void setFormError(String field, String message) {
        // Routes a field error by structure field name: THRESHOLD, N_WAIT_CAMP_ON and
        // N_WAIT_CAMP_OFF go to their edit texts. Any other name is shown in a toast as the field
        // name followed by the message.
        switch (field) {
            case "THRESHOLD":
                setFieldError(edtThreshold, message);
                break;
            case "N_WAIT_CAMP_ON":
                setFieldError(edtSamplingFilterOn, message);
                break;
            case "N_WAIT_CAMP_OFF":
                setFieldError(edtSamplingFilterOff, message);
                break;
            default:
                Utils.errorToast(field + " " + message);
                break;
        }
    }




    //--------------------------- CONTROL MANAGEMENT

    public void doClick (View v){
        // No view ids are handled, so every click that reaches this method shows the not-managed
        // toast.
        switch (v.getId()){

            default:
                Utils.errorToast(getString(R.string.dialog_not_managed));
        }
    }
}
