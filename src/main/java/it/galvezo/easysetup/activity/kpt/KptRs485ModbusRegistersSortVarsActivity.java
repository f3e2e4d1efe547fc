/*
 * Shows the Modbus variables read from the current profile's Modbus config in a list, and lets the
 * user add, edit or delete them through a shared edit dialog. The Modbus, general and alarm
 * structures are each registered twice in mManagedStrustures, and the returned indexes are later
 * used to fetch the working copies. Deleting a variable first fixes the VAR_ID references in the
 * eight locally cloned alarms, then removes the variable and renumbers the rest. After each save,
 * variables that share a slave id are checked for a common slave type. updateDataFromFields then
 * writes the list into the twenty REGISTERS/VARS slots and pushes all three structures into
 * mActualProfile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ModbusVar;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.adapter.ModbusVarSortVarsArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class KptRs485ModbusRegistersSortVarsActivity extends ActivityConfig {
    private ModbusVarSortVarsArrayAdapter adpVars;
    private KptRs485ModbusVarEditSortVarsDialog mKptRs485ModbusVarEditDialog;
    private KptRs485ModbusSlaveTypeErrorDialog mKptRs485ModbusSlaveTypeErrorDialog;
    /**
     * The working list of variables; its order is the slot order used by updateDataFromFields, and
     * each element's var index is kept equal to its position.
     */
    private ArrayList<ModbusVar> mModbusVars;
    private ListView lstVars;
    /**
     * Indexes returned by addStructures; they are the only handle used later to reach the working
     * copy through getActualStructure.
     */
    private int mModbusCfgStructIndex;
    private int mAlarmStructIndex;
    private int mGeneralStructIndex;
    /**
     * Eight alarm sub-structures cloned at load time; removeAlarm edits them here and they are
     * written back only in updateDataFromFields.
     */
    private AlarmStruct[] mAlarmsStruct;
    /**
     * Slave id to slave type, seeded from the loaded variables (a later variable with the same id
     * overwrites an earlier one) and updated by the slave-type error dialog; read through
     * getSlaveType.
     */
    private HashMap<Integer, Integer> mSlaveIdSlaveType;

    /**
     * A long press on a list row opens the edit dialog for that row; for any other view it returns
     * false, so the event is not consumed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickHadler = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.lstVars:
                    editVar(position);
                    break;
                default:
                    Utils.errorToast(R.string.dialog_not_managed);
                    return false;
            }

            return true;
        }
    };

    @Override
    protected void clearFormErrors() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_rs485_modbus_registers_sort_vars);

        lstVars = findViewById(R.id.lstVars);
        lstVars.setLongClickable(true);
        lstVars.setOnItemLongClickListener(itemLongClickHadler);

        mKptRs485ModbusVarEditDialog = new KptRs485ModbusVarEditSortVarsDialog(this);
        mKptRs485ModbusSlaveTypeErrorDialog = new KptRs485ModbusSlaveTypeErrorDialog(this);

        try {
            int i;

            ModbusCfgStruct tmpModbusCfg = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
            // Two separate copies of the loaded config are registered, so edits to the working
            // copy do not touch the profile's own structure until it is written back.
            mModbusCfgStructIndex = mManagedStrustures.addStructures(new ModbusCfgStruct(tmpModbusCfg), new ModbusCfgStruct(tmpModbusCfg), ProfileService.AvailableStructs.CFG_MODBUS.getOperationSet());

            mSlaveIdSlaveType = new HashMap<>();

            // Only the first ENABLED_VARS slots become list entries. For example, a count of 3
            // loads slots 0 to 2 and ignores 3 to 19.
            int count = (int) tmpModbusCfg.getValue("ENABLED_VARS");
            ModbusVar tmpModbusVar;
            mModbusVars = new ArrayList<>();

            for (i = 0; i < count; i++) {
                tmpModbusVar = new ModbusVar(tmpModbusCfg, i);
                mModbusVars.add(tmpModbusVar);

                mSlaveIdSlaveType.put(tmpModbusVar.getSlaveId(), tmpModbusVar.getSlaveType());
            }

            GeneralCfgStruct tmpGeneralCfg = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(tmpGeneralCfg), new GeneralCfgStruct(tmpGeneralCfg), ProfileService.AvailableStructs.CFG_GENERAL.getOperationSet());

            AlarmCfgStruct tmpAlarmCfg = (AlarmCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_ALARMS);
            mAlarmStructIndex = mManagedStrustures.addStructures(new AlarmCfgStruct(tmpAlarmCfg), new AlarmCfgStruct(tmpAlarmCfg), ProfileService.AvailableStructs.CFG_ALARMS.getOperationSet());

            // If getSubStructure or clone throws, the loop stops and the remaining alarm entries
            // stay null.
            mAlarmsStruct = new AlarmStruct[8];
            try {
                for (i = 0; i < mAlarmsStruct.length; i++)
                    mAlarmsStruct[i] = (AlarmStruct) tmpAlarmCfg.getSubStructure("ALARM", i).clone();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        mSaveParams = new HashMap<>();
        mSaveParams.put("GEN_VALIDATE_TIMING", true);

        updateFieldsFromData();

        scrollToTop(R.id.scrollView);
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        ModbusCfgStruct tmpModbusCfg = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);
        // ENABLED_VARS is set to the list size so a reload reads back exactly these variables.
        tmpModbusCfg.setValue("ENABLED_VARS", mModbusVars.size(), null);

        ModbusRegisterStruct tmpModbusStruct;
        ModbusVarStruct tmpModbusVarStruct;
        ModbusVar tmpModbusVar;

        // All twenty slots are rewritten, and slots past the list end get a default ModbusVar.
        // With 3 variables, slots 0 to 2 come from the list and 3 to 19 are reset, which clears
        // slots left over by deleted variables.
        for (int i = 0; i < 20; i++) {
            try {
                tmpModbusStruct = (ModbusRegisterStruct) tmpModbusCfg.getSubStructure("REGISTERS", i);
                tmpModbusVarStruct = (ModbusVarStruct) tmpModbusCfg.getSubStructure("VARS", i);

                tmpModbusVar = (i < mModbusVars.size()) ? mModbusVars.get(i) : new ModbusVar();

                tmpModbusVarStruct.setValue("LABEL", tmpModbusVar.getLabel(), null);
                tmpModbusVarStruct.setValue("MEASURE_UNIT", tmpModbusVar.getMeasureUnit(), null);
                tmpModbusVarStruct.setValue("DECIMALS", tmpModbusVar.getDecimalsNumber(), null);
                tmpModbusStruct.setValue("SLAVE_ID", tmpModbusVar.getSlaveId(), null);
                tmpModbusStruct.setValue("ADDRESS", tmpModbusVar.getRegisterAddress(), null);
                tmpModbusStruct.setValue("ADDR_PLC", tmpModbusVar.isPLC(), null);
                tmpModbusVarStruct.setValue("ENABLE_ALARM", tmpModbusVar.isErrorEventEnabled(), null);
                tmpModbusStruct.setValue("LEN", tmpModbusVar.getLength(), null);
                tmpModbusVarStruct.setValue("LOG_ENABLED", tmpModbusVar.isLogEnabled(), null);
                tmpModbusVarStruct.setValue("SLAVE_TYPE", tmpModbusVar.getSlaveType(), null);

                tmpModbusStruct.setValue("FUNCTION", tmpModbusVar.getFunction(), null);
                tmpModbusStruct.setValue("DATA_TYPE", tmpModbusVar.getDataTypeIndex(), null);

                mManagedStrustures.getActualStructure(mModbusCfgStructIndex).setSubStructValues("REGISTERS", tmpModbusStruct, i);
                mManagedStrustures.getActualStructure(mModbusCfgStructIndex).setSubStructValues("VARS", tmpModbusVarStruct, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Writes back the alarms, including any VAR_ID shifts or resets made by removeAlarm.
            for (int i = 0; i < mAlarmsStruct.length; i++)
                mManagedStrustures.getActualStructure(mAlarmStructIndex).setSubStructValues("ALARM", mAlarmsStruct[i], i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The three working copies replace the profile's structures; the temporary profile is
            // then handed over through mSaveParams.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, mManagedStrustures.getActualStructure(mModbusCfgStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_ALARMS, mManagedStrustures.getActualStructure(mAlarmStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // save parameters and temporary profile
        mSaveParams.put("PROFILE", mActualProfile);
    }

    @Override
    protected void updateFieldsFromData() {
        // The adapter wraps the same mModbusVars list, so later changes to the list only need
        // notifyDataSetChanged.
        adpVars = new ModbusVarSortVarsArrayAdapter(this, R.layout.item_list_kpt_modbus_var, mModbusVars);
        lstVars.setAdapter(adpVars);
        // The list height is recomputed here and again after every add, edit, delete or slave-type
        // change.
        setListViewHeightBasedOnChildren(lstVars);
    }

    @Override
    protected void setFormError(String key1, String key2) {
        // GEN_INVALID_TIMING gets a warm-up time warning dialog; any other key is shown raw as a
        // toast together with key2.
        switch (key1) {
            case "GEN_INVALID_TIMING":
                makeAlertDialog(R.string.dialog_warning, R.string.exc_kpt_general_485_warmup_time);
                break;
            default:
                Utils.errorToast(key1 + " " + key2);
                break;
        }
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddVar:
                addVar();
                break;
            default:
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    private void addVar() {
        // The cap of 20 matches the twenty slots written by updateDataFromFields.
        if (mModbusVars.size() >= 20) {
            Utils.errorToast(R.string.act_kpt_rs485_modbus_err_max_var_reached);
            return;
        }

        // A position of -1 marks a new variable in showVarDialog.
        showVarDialog(-1);
    }

    private void editVar(int position) {
        showVarDialog(position);
    }

    /**
     * Reconfigures the one shared dialog on every call, setting its title, slave-type visibility
     * and three buttons. A non-negative position edits that row; otherwise it creates a new
     * variable.
     */
    private void showVarDialog(int position) {
        ModbusVar tmpModbusVar = null;
        if (position >= 0) {
            mKptRs485ModbusVarEditDialog.setTitle(R.string.act_kpt_rs485_modbus_edit_var);
            tmpModbusVar = mModbusVars.get(position);
        } else {
            mKptRs485ModbusVarEditDialog.setTitle(R.string.act_kpt_rs485_modbus_new_var);
        }

        // The slave-type field is visible only when the connected instrument reports isBjongStnd.
        mKptRs485ModbusVarEditDialog.setSlaveTypeVisibility(mInstrumentConnection.getInstrument().isBjongStnd());

        mKptRs485ModbusVarEditDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        mKptRs485ModbusVarEditDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The position is read back from the dialog rather than from the outer
                    // argument, so a negative value there appends a new variable.
                    int position = mKptRs485ModbusVarEditDialog.getPosition();

                    ModbusVar varToUpdate;
                    if (position >= 0)
                        varToUpdate = mModbusVars.get(position);
                    else varToUpdate = new ModbusVar();

                    varToUpdate.setLabel(mKptRs485ModbusVarEditDialog.getLabel());
                    varToUpdate.setMeasureUnit(mKptRs485ModbusVarEditDialog.getMeasureUnit());
                    varToUpdate.setDecimalsNumber(mKptRs485ModbusVarEditDialog.getDecimalsNumber());
                    varToUpdate.setSlaveId(mKptRs485ModbusVarEditDialog.getSlaveId());
                    varToUpdate.setRegisterAddress(mKptRs485ModbusVarEditDialog.getRegisterAddress());
                    varToUpdate.setLength(mKptRs485ModbusVarEditDialog.getLength());
                    varToUpdate.setPLC(mKptRs485ModbusVarEditDialog.getIsPlc());
                    varToUpdate.setErrorEventEnabled(mKptRs485ModbusVarEditDialog.getIsErrorEventEnabled());
                    varToUpdate.setFunction(mKptRs485ModbusVarEditDialog.getFunction());
                    varToUpdate.setDataTypeIndex(mKptRs485ModbusVarEditDialog.getDataTypeIndex());
                    varToUpdate.setSlaveType(mKptRs485ModbusVarEditDialog.getSlaveTypeIndex());

                    // An edit replaces the element in place. A new variable is appended with
                    // logging on and gets the last index: a list of 4 becomes 5, and the new index
                    // is 4.
                    if (position >= 0) {
                        mModbusVars.set(position, varToUpdate); // set the updated element in list
                        varToUpdate.setVarIndex(position); //Set var Index
                    } else {
                        varToUpdate.setLogEnabled(true);
                        mModbusVars.add(varToUpdate); // add the updated element in list
                        varToUpdate.setVarIndex(mModbusVars.size()-1); //Set var Index
                    }

                    adpVars.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(lstVars);

                    // Checks slave types after every save, because the new slave id or type may
                    // conflict with another variable.
                    checkSameIdSlaveType();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.errorToast(R.string.err_general);
                }
            }
        });

        mKptRs485ModbusVarEditDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int position = mKptRs485ModbusVarEditDialog.getPosition();

                //remove alarm related to the current var
                removeAlarm(position);

                // Alarms are adjusted before the removal because removeAlarm works on the old
                // index; arrangeVarIndexes then renumbers the shifted variables.
                mModbusVars.remove(position);

                arrangeVarIndexes();

                adpVars.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(lstVars);
            }
        });

        if (position >= 0)
            mKptRs485ModbusVarEditDialog.show(position, tmpModbusVar);
        else mKptRs485ModbusVarEditDialog.show();

        // getButton is called after show, and the delete button is enabled only when an existing
        // row is being edited.
        mKptRs485ModbusVarEditDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(position >= 0);
    }

    /**
     * The first variable seen for each slave id sets the expected type, and the first mismatch
     * opens the error dialog and stops the scan. For example, (id 5, type 0) then (id 5, type 1)
     * opens the dialog for slave 5. The Integer is unboxed, so the types are compared by value.
     */
    private void checkSameIdSlaveType() {
        HashMap<Integer, Integer> tmpSlaveIdSlaveType = new HashMap<>();

        for (ModbusVar tmpVar : mModbusVars) {
            int tmpSlaveId = tmpVar.getSlaveId();
            int tmpSlaveType = tmpVar.getSlaveType();

            Integer tmpHashMapValue = tmpSlaveIdSlaveType.get(tmpSlaveId);
            if (tmpHashMapValue == null) {
                tmpSlaveIdSlaveType.put(tmpSlaveId, tmpSlaveType);
            } else {
                if (tmpHashMapValue != tmpSlaveType) {
                    showSlaveTypeErrorDialog(tmpSlaveId);
                    return;
                }
            }
        }

    }

    private void showSlaveTypeErrorDialog(int slaveId) {
        mKptRs485ModbusSlaveTypeErrorDialog.setTitle(R.string.dialog_warning);

        // Save applies the chosen type to every variable with that slave id, records it in
        // mSlaveIdSlaveType, and then checks again. Several conflicting ids are therefore resolved
        // one dialog at a time.
        mKptRs485ModbusSlaveTypeErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int tmpSlaveId = mKptRs485ModbusSlaveTypeErrorDialog.getSlaveId();
                    int tmpSlaveType = mKptRs485ModbusSlaveTypeErrorDialog.getSlaveTypeIndex();

                    mSlaveIdSlaveType.put(tmpSlaveId, tmpSlaveType);

                    ModbusVar tmpVar;
                    for (int i = 0; i < mModbusVars.size(); i++) {
                        tmpVar = mModbusVars.get(i);
                        if (tmpVar.getSlaveId() == tmpSlaveId) {
                            tmpVar.setSlaveType(tmpSlaveType);
                            mModbusVars.set(i, tmpVar);
                        }
                    }

                    adpVars.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(lstVars);

                    checkSameIdSlaveType();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.errorToast(R.string.err_general);
                }
            }
        });

        mKptRs485ModbusSlaveTypeErrorDialog.show(slaveId);
    }

    /**
     * Returns the recorded type for a slave id, or 0 when the id has never been recorded.
     */
    public int getSlaveType(int tmpSlaveId) {
        Integer tmpHashMapValue = mSlaveIdSlaveType.get(tmpSlaveId);
        return (tmpHashMapValue != null) ? tmpHashMapValue : 0;
    }

    /**
     * Alarms refer to a variable by VAR_ID equal to 20 plus its list index. Deleting index 2 gives
     * 22: alarms with VAR_ID 22 are reset to default, those at 23 or above are decremented to
     * follow the shifted variables, and lower ones stay as they are.
     */
    private void removeAlarm(int currentVarIndex) {
        //Index of related var in the alarm list
        int relatedVarIndex = 20 + currentVarIndex;
        //Set default for all alarm on which there is the var as related var
        int[] tmpVarId = new int[mAlarmsStruct.length];
        for (int i = 0; i < mAlarmsStruct.length; i++) {
            try {
                tmpVarId[i] = (int) mAlarmsStruct[i].getValue("VAR_ID");
                if (tmpVarId[i] == relatedVarIndex) {
                    mAlarmsStruct[i].setDefault();
                } else {
                    if (tmpVarId[i] > relatedVarIndex) {
                        mAlarmsStruct[i].setValue("VAR_ID", tmpVarId[i] - 1, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After a removal, the var indexes are renumbered so that each one equals its new list
     * position.
     */
    private void arrangeVarIndexes() {
        int tmpVarCount = mModbusVars.size();
        ModbusVar tmpVar;
        for (int i = 0; i < tmpVarCount; i++) {
            tmpVar = mModbusVars.get(i);
            tmpVar.setVarIndex(i);
            mModbusVars.set(i, tmpVar);
        }
    }
}
