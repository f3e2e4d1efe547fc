/*
 * Android screen that lists the RS485 Modbus variables of the current instrument profile and lets
 * the user add, edit and delete them across 20 fixed slots. onCreate reads the Modbus, general and
 * alarm configuration structures from the profile, registers copies of each with
 * mManagedStrustures, builds one ModbusVar per slot and clones the eight alarms. Each edit goes
 * through the edit dialog, which calls updateVar or deleteVar by reflection; the displayed list is
 * then rebuilt from the slots and slave types are checked for conflicts. updateDataFromFields
 * writes slots and alarms back into the managed structures, then into the profile, and puts that
 * profile into mSaveParams.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.DialogInterface;
import android.content.Intent;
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
import it.galvezo.easysetup.service.kpt.adapter.ModbusVarArrayAdapter;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KptRs485ModbusRegistersActivity extends ActivityConfig {
    private ListView lstVars;
    /**
     * Twenty slots indexed by slot number; a slot counts as free when its function is 0 and as
     * enabled when it is greater than 0.
     */
    private ModbusVar[] mModbusVars;
    /**
     * Enabled slots in ascending slot order, backing the adapter; it holds the same ModbusVar
     * objects as mModbusVars, so mutating one mutates the other.
     */
    private ArrayList<ModbusVar> mModbusVarsEnabled;
    private ModbusVarArrayAdapter adpVars;
    private int mModbusCfgStructIndex;
    private KptRs485ModbusVarEditDialog mKptRs485ModbusVarEditDialog;
    /**
     * Working clones of the eight alarms; removeAlarm edits them and updateDataFromFields copies
     * them into the managed alarm structure.
     */
    private AlarmStruct[] mAlarmsStruct;
    private int mAlarmStructIndex;
    /**
     * Seeded from all 20 slots in onCreate, free ones included, so a later slot sharing a slave id
     * overwrites an earlier one; afterwards only the slave-type error dialog changes it.
     */
    private HashMap<Integer, Integer> mSlaveIdSlaveType; //slaveId, slaveType
    private KptRs485ModbusSlaveTypeErrorDialog mKptRs485ModbusSlaveTypeErrorDialog;
    private int mGeneralStructIndex;
    private boolean mSupportsRs485Write;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_registers);

        lstVars = (ListView) findViewById(R.id.lstVars);
        lstVars.setLongClickable(true);
        lstVars.setOnItemLongClickListener(itemLongClickHadler);

        // Firmware capability read from the profile; goToModbusWriteActivity refuses to open the
        // write screen when it is false.
        mSupportsRs485Write = FwFunctionAvailabilityUtil.supportsRs485Write(mActualProfile);
        int[] availableSlaveTypes;
        // Slave type 2 is offered in the edit dialog only when the firmware supports it; types 0
        // and 1 are always available.
        if(!FwFunctionAvailabilityUtil.supportsModbusSlaveType2(mActualProfile)) {
            availableSlaveTypes = new int[] {0, 1};
        } else {
            availableSlaveTypes = new int[] {0, 1, 2};
        }

        initVarEditDialog(availableSlaveTypes);
        mKptRs485ModbusSlaveTypeErrorDialog = new KptRs485ModbusSlaveTypeErrorDialog(this);

        try {
            ProfileService.AvailableStructs availableStructs = ProfileService.AvailableStructs.CFG_MODBUS;

            // Two separate copies of the profile's structure are registered, and the returned
            // index is what getActualStructure uses later; the ModbusVar slots are built from the
            // profile's own structure, not from these copies.
            ModbusCfgStruct modbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
            mModbusCfgStructIndex = mManagedStrustures.addStructures(
                    new ModbusCfgStruct(modbusCfgStruct),
                    new ModbusCfgStruct(modbusCfgStruct),
                    availableStructs.getOperationSet()
            );

            mSlaveIdSlaveType = new HashMap<>();
            // The slot count of 20 matches the loop bound in updateDataFromFields, the limit in
            // addVar and the alarm var id offset in removeAlarm.
            mModbusVars = new ModbusVar[20];
            for(int i=0; i<mModbusVars.length; i++) {
                ModbusVar modbusVar = new ModbusVar(modbusCfgStruct, i);
                mModbusVars[i] = modbusVar;
                mSlaveIdSlaveType.put(modbusVar.getSlaveId(), modbusVar.getSlaveType());
            }

            GeneralCfgStruct generalCfgStruct;
            ProfileService.AvailableStructs availableStructs2 = ProfileService.AvailableStructs.CFG_GENERAL;
            generalCfgStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs2);
            mGeneralStructIndex = mManagedStrustures.addStructures(
                    new GeneralCfgStruct(generalCfgStruct),
                    new GeneralCfgStruct(generalCfgStruct),
                    availableStructs2.getOperationSet()
            );


            AlarmCfgStruct alarmCfgStruct;
            availableStructs2 = ProfileService.AvailableStructs.CFG_ALARMS;

            alarmCfgStruct = (AlarmCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs2);
            mAlarmStructIndex = mManagedStrustures.addStructures(
                    new AlarmCfgStruct(alarmCfgStruct),
                    new AlarmCfgStruct(alarmCfgStruct),
                    availableStructs2.getOperationSet()
            );

            // Cloned so that deleting a variable changes only these copies until
            // updateDataFromFields pushes them into the managed alarm structure.
            mAlarmsStruct = new AlarmStruct[8];
            try {
                //copy of the current alarms
                for(int i = 0; i<mAlarmsStruct.length; i++) {
                    mAlarmsStruct[i] = (AlarmStruct) alarmCfgStruct.getSubStructure("ALARM", i).clone();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        mModbusVarsEnabled = new ArrayList<>();
        adpVars = new ModbusVarArrayAdapter(KptRs485ModbusRegistersActivity.this, R.layout.item_list_kpt_modbus_var, mModbusVarsEnabled);
        lstVars.setAdapter(adpVars);

        // updateDataFromFields later adds the edited profile to this map under PROFILE.
        mSaveParams = new HashMap<>();
        mSaveParams.put("GEN_VALIDATE_TIMING", true);

        // Fills the list from the slots just built.
        updateFieldsFromData();

        scrollToTop(R.id.scrollView);
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        ModbusCfgStruct modbusCfgStruct = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);

        for(int i = 0; i< 20; i++) {
            try {
                ModbusRegisterStruct registerStruct = (ModbusRegisterStruct) modbusCfgStruct.getSubStructure("REGISTERS", i);
                ModbusVarStruct varStruct = (ModbusVarStruct) modbusCfgStruct.getSubStructure("VARS", i);

                ModbusVar var = mModbusVars[i];
                // A free slot is written as a fresh default ModbusVar, so any leftover values in
                // that slot's sub-structures are overwritten with defaults.
                if(var.getFunction() == 0) {
                    var = new ModbusVar();
                }

                varStruct.setValue("LABEL", var.getLabel(), null);
                varStruct.setValue("MEASURE_UNIT", var.getMeasureUnit(), null);
                varStruct.setValue("DECIMALS", var.getDecimalsNumber(), null);

                registerStruct.setValue("SLAVE_ID", var.getSlaveId(), null);
                registerStruct.setValue("ADDRESS", var.getRegisterAddress(), null);
                registerStruct.setValue("ADDR_PLC", var.isPLC(), null);
                varStruct.setValue("ENABLE_ALARM", var.isErrorEventEnabled(), null);
                registerStruct.setValue("LEN", var.getLength(), null);
                varStruct.setValue("LOG_ENABLED", var.isLogEnabled(), null);

                varStruct.setValue("SLAVE_TYPE", var.getSlaveType(), null);

                registerStruct.setValue("FUNCTION", var.getFunction(), null);
                registerStruct.setValue("DATA_TYPE", var.getDataTypeIndex(), null);

                // The edited register and var sub-structures are stored back at the same index i
                // in the managed Modbus structure.
                mManagedStrustures.getActualStructure(mModbusCfgStructIndex).setSubStructValues("REGISTERS", registerStruct, i);
                mManagedStrustures.getActualStructure(mModbusCfgStructIndex).setSubStructValues("VARS", varStruct, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //update alarmsStruct
        try {
            for(int i = 0; i<mAlarmsStruct.length; i++) {
                mManagedStrustures.getActualStructure(mAlarmStructIndex).setSubStructValues("ALARM", mAlarmsStruct[i], i);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        //update profile
        try {
            // The general structure is written unchanged from what onCreate loaded, alongside the
            // edited Modbus and alarm structures.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, mManagedStrustures.getActualStructure(mModbusCfgStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_ALARMS, mManagedStrustures.getActualStructure(mAlarmStructIndex));
        }catch (Exception e) {
            e.printStackTrace();
        }

        mSaveParams.put("PROFILE", mActualProfile);
    }

    @Override
    protected void updateFieldsFromData() {
        refreshModbusVarEnabledList();
    }

    @Override
    protected void setFormError(String formField, String errorMsg) {
        switch (formField) {
            default:
                Utils.errorToast(formField + " " + errorMsg);
        }
    }

    @Override
    protected void clearFormErrors() {};

    /**
     * Click handler dispatched by view id; unknown ids only show a toast.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnGoToWrite) {
            goToModbusWriteActivity();
        } else if (id == R.id.btnAddVar) {
            addVar();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Twenty enabled variables means no slot is free; otherwise -1 opens the dialog in creation
     * mode.
     */
    private void addVar() {
        if(mModbusVarsEnabled.size() >= 20) {
            Utils.errorToast(R.string.act_kpt_rs485_modbus_err_max_var_reached);
            return;
        }
        showVarEditDialog(-1);
    }

    /**
     * The list position differs from the slot index because free slots are skipped, e.g. with
     * slots 0 and 5 enabled, list position 1 maps to the var whose stored index is 5.
     */
    private void editVar(int position) {
        ModbusVar selectedForUpdate = mModbusVarsEnabled.get(position);
        int varIndex = selectedForUpdate.getVarIndex();
        showVarEditDialog(varIndex);
    }

    private ListView.OnItemLongClickListener itemLongClickHadler = new ListView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.lstVars) {
                KptRs485ModbusRegistersActivity.this.editVar(position);
            } else {
                Utils.errorToast(R.string.dialog_not_managed);
                return false;
            }

            return true;
        }
    };


    /**
     * Rebuilds the enabled list in slot order, then resizes the list view to its rows, since it
     * sits inside the scroll view that onCreate scrolls to the top.
     */
    private void refreshModbusVarEnabledList() {
        mModbusVarsEnabled.clear();
        for(int i = 0; i< mModbusVars.length; i++) {
            ModbusVar var = mModbusVars[i];
            if(var.getFunction() > 0) { //varEnabled
                //update Ui
                mModbusVarsEnabled.add(var);
            }
        }
        adpVars.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(lstVars);
    }

    /**
     * Returns the free slot indexes in ascending order; the array is empty when all 20 slots are
     * used.
     */
    public int[] getFreeModbusVarIndexes() {
        //get free vars
        ArrayList<Integer> freeVarIndexes = new ArrayList<>();
        for(int i = 0; i< mModbusVars.length; i++) {
            ModbusVar var = mModbusVars[i];
            if(var.getFunction() == 0) { //var free
                freeVarIndexes.add(i);
            }
        }

        int[] ret = new int[freeVarIndexes.size()];
        for(int i = 0; i<ret.length; i++) {
            ret[i] = freeVarIndexes.get(i);
        }

        return ret;
    }

    /**
     * Remembers the first slave type seen per slave id among enabled vars and stops at the first
     * mismatch, e.g. slot 2 with id 3 and type 0 followed by slot 7 with id 3 and type 1 opens the
     * dialog for id 3; other conflicts are found when the dialog reruns this check.
     */
    private void checkSameIdSlaveType() {
        HashMap<Integer, Integer> slaveIdSlaveType = new HashMap<>(); //<SlaveId, slaveType>
        Iterator it = mModbusVarsEnabled.iterator();
        while (it.hasNext()){
            ModbusVar currVar = (ModbusVar) it.next();
            int currSlaveId = currVar.getSlaveId();
            int currSlaveType = currVar.getSlaveType();
            Integer addedSlaveType = slaveIdSlaveType.get(currSlaveId);
            if(addedSlaveType != null) {
                if(addedSlaveType.intValue() != currSlaveType) {
                    showSlaveTypeErrorDialog(currSlaveId);
                    return;
                }
            }
            else{
                slaveIdSlaveType.put(currSlaveId, currSlaveType);
            }
        }
    }

    /**
     * The positive button applies the chosen slave type to every enabled var with that slave id
     * and records it in mSlaveIdSlaveType.
     */
    private void showSlaveTypeErrorDialog(int slaveId) {
        mKptRs485ModbusSlaveTypeErrorDialog.setTitle(R.string.dialog_warning);
        mKptRs485ModbusSlaveTypeErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int slaveId = mKptRs485ModbusSlaveTypeErrorDialog.getSlaveId();
                    int slaveTypeIndex = mKptRs485ModbusSlaveTypeErrorDialog.getSlaveTypeIndex();
                    mSlaveIdSlaveType.put(slaveId, slaveTypeIndex);

                    //update slaveTypeIndex
                    for(int i = 0; i<mModbusVarsEnabled.size(); i++) {
                        ModbusVar currVar = mModbusVarsEnabled.get(i);
                        if (currVar.getSlaveId() == slaveId) {
                            currVar.setSlaveType(slaveTypeIndex);
                            // currVar is already the object in the list and in mModbusVars, so
                            // setSlaveType alone updates both; the set call stores the same
                            // reference.
                            mModbusVarsEnabled.set(i, currVar);
                        }
                    }
                    adpVars.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(lstVars);

                    // Rechecks so that a conflict on a different slave id is reported next.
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
     * Falls back to slave type 0 for a slave id with no recorded type.
     */
    public int getSlaveType(int relatedSlaveId) {
        Integer relatedSlaveType = mSlaveIdSlaveType.get(relatedSlaveId);
        if(relatedSlaveType != null) {
            //slaveId has already at least one var
            return relatedSlaveType.intValue();
        }
        else {
            //default slaveType
            return 0;
        }
    }
    /**Modbus var edit Dialog**/
    private void initVarEditDialog(int[] availableSlaveTypes) {
        Method updateMethod = null;
        try {
            updateMethod = KptRs485ModbusRegistersActivity.class.getMethod("updateVar");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        Method deleteMethod = null;
        try {
            deleteMethod = KptRs485ModbusRegistersActivity.class.getMethod("deleteVar");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        mKptRs485ModbusVarEditDialog = new KptRs485ModbusVarEditDialog.Builder(this, R.string.dialog_edit)
                .setPositive(updateMethod, getString(R.string.btn_save))
                .setNeutral(null, getString(R.string.btn_cancel))
                .setNegative(deleteMethod, getString(R.string.btn_delete))
                .setAvailableSlaveTypes(availableSlaveTypes)
                .build();
    }

    /**
     * The position is a slot index; a negative value means creation mode, which shows the dialog
     * empty and disables the delete button.
     */
    private void showVarEditDialog(int position) {
        ModbusVar var = null;
        boolean isCreationStep = position < 0;
        if(!isCreationStep) {
            mKptRs485ModbusVarEditDialog.setTitle(R.string.act_kpt_rs485_modbus_edit_var);
            var = mModbusVars[position];
        }
        else {
            mKptRs485ModbusVarEditDialog.setTitle(R.string.act_kpt_rs485_modbus_new_var);
        }

        if(isCreationStep) {
            mKptRs485ModbusVarEditDialog.show();
        }
        else {
            mKptRs485ModbusVarEditDialog.show(position, var);
        }

        mKptRs485ModbusVarEditDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!isCreationStep);
    }

    /**
     * The position is the slot index held by the dialog; if that slot is free, a new var with
     * logging enabled replaces it, otherwise the existing object is changed in place.
     */
    public void updateVar() {
        try {
            int position = mKptRs485ModbusVarEditDialog.getPosition();
            ModbusVar var = mModbusVars[position];
            boolean isNew = var.getFunction() == 0;
            if(isNew) {
                var = new ModbusVar();
                var.setLogEnabled(true);
            }

            var.setVarIndex(position);
            var.setLabel(mKptRs485ModbusVarEditDialog.getLabel());
            var.setMeasureUnit(mKptRs485ModbusVarEditDialog.getMeasureUnit());
            var.setDecimalsNumber(mKptRs485ModbusVarEditDialog.getDecimalsNumber());
            var.setSlaveId(mKptRs485ModbusVarEditDialog.getSlaveId());
            var.setRegisterAddress(mKptRs485ModbusVarEditDialog.getRegisterAddress());
            var.setLength(mKptRs485ModbusVarEditDialog.getLength());
            var.setPLC(mKptRs485ModbusVarEditDialog.getIsPlc());
            var.setErrorEventEnabled(mKptRs485ModbusVarEditDialog.getIsErrorEventEnabled());
            var.setFunction(mKptRs485ModbusVarEditDialog.getFunction());
            var.setDataTypeIndex(mKptRs485ModbusVarEditDialog.getDataTypeIndex());
            var.setSlaveType(mKptRs485ModbusVarEditDialog.getSlaveTypeIndex());

            // Saving a nonzero function here is what makes the slot appear in the enabled list on
            // the following refresh.
            mModbusVars[position] = var;

            refreshModbusVarEnabledList();
            // The dialog is dismissed only after the refresh and check succeed; an exception keeps
            // it open and shows a general error toast.
            checkSameIdSlaveType();

            mKptRs485ModbusVarEditDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.errorToast(R.string.err_general);
        }
    }

    /**
     * Alarms are cleared first, while the slot index is still known, then the slot is reset to a
     * default var with function 0, which frees it.
     */
    public void deleteVar() {
        ModbusVar var;
        int position = mKptRs485ModbusVarEditDialog.getPosition();
        //IMPORTANT: remove alarms
        removeAlarm(position);

        var = new ModbusVar();
        mModbusVars[position] = var;

        refreshModbusVarEnabledList();

        mKptRs485ModbusVarEditDialog.dismiss();
    }

    /**
     * Alarm var ids for Modbus variables are the slot index plus 20, e.g. slot 3 matches VAR_ID
     * 23; every matching alarm is reset to defaults, and each alarm's read failure is caught
     * separately.
     */
    private void removeAlarm(int position) {
        // alarm var ids of modbus vars start at 20
        int modbusVarId = position + 20;
        int[] varAlarmIds = new int[mAlarmsStruct.length];
        for(int i = 0; i<mAlarmsStruct.length; i++) {
            try {
                int currVarId = (Integer) mAlarmsStruct[i].getValue("VAR_ID");
                varAlarmIds[i] = currVarId;
                if(currVarId == modbusVarId) {
                    mAlarmsStruct[i].setDefault();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //region GoToModbusWriteActivity
    private void goToModbusWriteActivity() {
        // Without firmware support only a warning dialog is shown and nothing else happens.
        if(!mSupportsRs485Write) {
            makeAlertDialog(R.string.dialog_warning, "La versione FW in uso non supporta tale funzionalit\u00e0");
            return;
        }

        try {
            // The same public no-argument method and empty argument array are passed as both pairs
            // to doActionIfSaved, so renaming doGoToModbusWriteActivity breaks this reflective
            // lookup.
            Method methodSaved = KptRs485ModbusRegistersActivity.class.getMethod("doGoToModbusWriteActivity");
            Object[] argsSaved = new Object[] {};
            doActionIfSaved(methodSaved, argsSaved, methodSaved, argsSaved);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public because it is invoked by reflection; it only starts the Modbus write activity.
     */
    public void doGoToModbusWriteActivity() {
        Intent intent = new Intent(KptRs485ModbusRegistersActivity.this, KptRs485ModbusWriteActivity.class);
        startActivity(intent);
    }
    //endregion
}
