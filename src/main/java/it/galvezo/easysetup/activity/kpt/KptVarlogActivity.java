/*
 * Lets the user choose sampling periods and per-variable logging settings for the connected
 * instrument's current profile, then writes those choices back into the profile structures.
 * onCreate registers working copies of the varlog, general and digital-modal structures (plus
 * Modbus on Stnd instruments) with mManagedStrustures, keeping the returned indexes, and builds
 * the sorted list of enabled variables. List clicks and the edit dialog change only the in-memory
 * VarInfo objects. updateDataFromFields later copies spinner values and every VarInfo into the
 * working structures, then installs those structures into mActualProfile and puts it into
 * mSaveParams under "PROFILE".
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.adapter.VarlogArrayAdapter;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class KptVarlogActivity
        extends ActivityConfig {

    private final String TAG = KptVarlogActivity.class.getSimpleName();
    /**
     * Built once in onCreate and reused for every long click; editLogVar sets its buttons again
     * before each show.
     */
    private KptVarlogEditDialog mKptVarlogEditDialog;
    /**
     * Read once from the profile's firmware capabilities; when false, physical dimensions are
     * never written into the LOG sub-structure.
     */
    private boolean mSupportsPhysicalDimensions;
    private Spinner spnFastSamplingPeriod;
    private Spinner spnSamplingPeriod;
    private VarlogArrayAdapter adpVarsInfo;
    /**
     * Shared by the list adapter, the click handlers and updateDataFromFields, so edits made
     * through the list are what get saved.
     */
    private ArrayList<VarInfo> mVarsInfo;
    private Instrument          mInstrument;
    /**
     * Indexes returned by mManagedStrustures.addStructures; every later read or write of a working
     * structure goes through getActualStructure with one of these.
     */
    private int mGeneralStructIndex;
    private int mDigitalModalGeneralStructIndex;
    private int mVarlogStructIndex;
    private ListView lstVars;
    /**
     * Created only for Flow instruments, and read or written only inside isFlow() branches, so it
     * stays null otherwise.
     */
    private LogCfgStruct mActualLogCfgStruct;
    /**
     * Assigned only for Stnd instruments; Modbus access is guarded by isStnd() everywhere.
     */
    private int mModbusCfgStructIndex;

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_varlog);
        spnSamplingPeriod = findViewById(R.id.spnSamplingPeriod);
        spnFastSamplingPeriod = findViewById(R.id.spnFastSamplingPeriod);
        lstVars = findViewById(R.id.lstVars);

        spnSamplingPeriod.setFocusableInTouchMode(true);
        spnFastSamplingPeriod.setFocusableInTouchMode(true);
        mKptVarlogEditDialog = new KptVarlogEditDialog(this);

        lstVars.setOnItemClickListener(itemClickHanlder);
        lstVars.setLongClickable(true);
        lstVars.setOnItemLongClickListener(itemLongClickHadler);
        // Read before the try block because its isFlow()/isStnd() flags decide which structures
        // get registered below.
        mInstrument = mInstrumentConnection.getInstrument();
        mSupportsPhysicalDimensions = FwFunctionAvailabilityUtil.supportsPhysicalDimensions(
                mActualProfile);

        // Any exception here skips the rest of this block; the variable list and the form are
        // still built after the catch.
        try {
            ProfileService.AvailableStructs thisTypeOfStruc = ProfileService.AvailableStructs.CFG_VARLOG;
            VarlogCfgStruct varlogCfgStructsStockStruture = ((VarlogCfgStruct) mInstrumentConnection
                    .getCurrentProfile()
                    .getStructure(thisTypeOfStruc));
            // Each structure is registered as two copies built from the profile's own object plus
            // its operation set; the returned index is the only handle later methods use to reach
            // the working copy.
            mVarlogStructIndex = mManagedStrustures.addStructures(
                    new VarlogCfgStruct(varlogCfgStructsStockStruture),
                    new VarlogCfgStruct(varlogCfgStructsStockStruture),
                    thisTypeOfStruc.getOperationSet());

            thisTypeOfStruc = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct generalCfgStructsStockStruture = ((GeneralCfgStruct) mInstrumentConnection
                    .getCurrentProfile()
                    .getStructure(thisTypeOfStruc));
            mGeneralStructIndex = mManagedStrustures.addStructures(
                    new GeneralCfgStruct(generalCfgStructsStockStruture),
                    new GeneralCfgStruct(generalCfgStructsStockStruture),
                    thisTypeOfStruc.getOperationSet());

            thisTypeOfStruc = ProfileService.AvailableStructs.CFG_DIGITAL_MODAL;
            DigitalModalGeneralCfgStruct digitalModalGeneralCfgStructStockStruture = ((DigitalModalGeneralCfgStruct) mInstrumentConnection
                    .getCurrentProfile()
                    .getStructure(thisTypeOfStruc));
            mDigitalModalGeneralStructIndex = mManagedStrustures.addStructures(
                    new DigitalModalGeneralCfgStruct(digitalModalGeneralCfgStructStockStruture),
                    new DigitalModalGeneralCfgStruct(digitalModalGeneralCfgStructStockStruture),
                    thisTypeOfStruc.getOperationSet());

            if (mInstrument.isFlow()) {
                // Works on a copy of the general structure's "LOG" sub-structure;
                // updateDataFromFields writes it back into the working general structure once all
                // variables are processed.
                mActualLogCfgStruct = new LogCfgStruct((LogCfgStruct) generalCfgStructsStockStruture
                        .getSubStructure("LOG", null));
            }

            if (mInstrument.isStnd()) {
                thisTypeOfStruc = ProfileService.AvailableStructs.CFG_MODBUS;
                ModbusCfgStruct modbusCfgStruct = ((ModbusCfgStruct) mInstrumentConnection.getCurrentProfile()
                        .getStructure(thisTypeOfStruc));
                mModbusCfgStructIndex = mManagedStrustures.addStructures(
                        new ModbusCfgStruct(modbusCfgStruct),
                        new ModbusCfgStruct(modbusCfgStruct),
                        thisTypeOfStruc.getOperationSet());
            }

            // Parameters passed along with the save; the two validation flags are set here and
            // "PROFILE" is added in updateDataFromFields.
            mSaveParams = new HashMap<>();
            thisTypeOfStruc = ProfileService.AvailableStructs.CFG_HW;
            HwCfgStruct hwCfgStruct = (HwCfgStruct) mInstrumentConnection
                    .getCurrentProfile()
                    .getStructure(thisTypeOfStruc);
            // The warm-up validation flag is true only when the hardware structure's SENSOR_TYPE
            // equals 2.
            boolean warmUpValidate = (((int) hwCfgStruct.getValue("SENSOR_TYPE") == 2));
            mSaveParams.put("GEN_VALIDATE_WARM_UP_TTFM", warmUpValidate);
            mSaveParams.put("GEN_VALIDATE_TIMING", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mVarsInfo = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile())
                .getSortedEnabledVars();

        // Fills the spinners and the list from the structures registered above, so it must come
        // after the try block.
        updateFieldsFromData();
        scrollToTop(R.id.scrollView);
    }

    @Override
    protected void updateDataFromFields()
            throws Exception {
        // The same sampling spinner feeds LOG_PERIOD in the general structure and OLD_LOG_PERIOD
        // in the digital-modal structure, so the two stay equal.
        updateDataValue(spnSamplingPeriod, "LOG_PERIOD", mGeneralStructIndex);
        updateDataValue(spnSamplingPeriod, "OLD_LOG_PERIOD", mDigitalModalGeneralStructIndex);
        updateDataValue(spnFastSamplingPeriod, "NEW_LOG_PERIOD", mDigitalModalGeneralStructIndex);

        VarCfgStruct varCfgStruct;
        ModbusVarStruct modbusVarCfgStruct;
        String logCfgStructNewFieldName;
        String logCfgStructNewFieldLabel;
        String logCfgStructFieldName;

        // Each variable has its own try, so a failure on one variable is printed and the rest are
        // still saved.
        for (VarInfo varInfo : mVarsInfo) {
            try {
                if (mInstrument.isStnd()) {
                    if (varInfo.getVarType() == VarInfo.VarType.RS485_STND) {
                        // Modbus variables map to the VARS array by offsetting their log id, e.g.
                        // log id 20 gives index 1.
                        int modbusVarNumber = varInfo.getVarLogId() - 19;
                        modbusVarCfgStruct = (ModbusVarStruct) mManagedStrustures
                                .getActualStructure(mModbusCfgStructIndex)
                                .getSubStructure("VARS", modbusVarNumber);

                        modbusVarCfgStruct.setValue("LABEL", varInfo.getLabel(), null);
                        modbusVarCfgStruct.setValue("DECIMALS", varInfo.getDecimalsNumber(),
                                                    null);
                        modbusVarCfgStruct.setValue("MEASURE_UNIT", varInfo.getMeasureUnit(),
                                                    null);
                        modbusVarCfgStruct.setValue("LOG_ENABLED", varInfo.isLogged(), null);


                        // The edited sub-structure is written back explicitly, at the same index
                        // it was read from.
                        mManagedStrustures
                                .getActualStructure(mModbusCfgStructIndex)
                                .setSubStructValues("VARS", modbusVarCfgStruct, modbusVarNumber);
                    }
                    else {
                        // Non-Modbus variables on Stnd instruments use the sub-structure named
                        // after their VarLogStructField constant and also carry the LOG enable
                        // flag there.
                        logCfgStructFieldName = varInfo.getVarLogStructField().name();
                        varCfgStruct = (VarCfgStruct) mManagedStrustures
                                .getActualStructure(mVarlogStructIndex)
                                .getSubStructure(logCfgStructFieldName, null);

                        varCfgStruct.setValue("ETICHETTA", varInfo.getLabel(), null);
                        varCfgStruct.setValue("N_DECIMALI", varInfo.getDecimalsNumber(), null);
                        varCfgStruct.setValue("UM", varInfo.getMeasureUnit(), null);
                        varCfgStruct.setValue("LOG", varInfo.isLogged(), null);

                        mManagedStrustures
                                .getActualStructure(mVarlogStructIndex)
                                .setSubStructValues(logCfgStructFieldName, varCfgStruct, null);
                    }
                }

                if (mInstrument.isFlow()) {
                    // For Flow instruments the enable flag goes into the LOG sub-structure copy,
                    // at the field name the VarInfo supplies, not into the varlog structure.
                    logCfgStructNewFieldName = varInfo.getLogCfgStructFieldName();
                    mActualLogCfgStruct.setValue(logCfgStructNewFieldName,
                                                 varInfo.isLogged(), null);

                    if (mSupportsPhysicalDimensions) {
                        logCfgStructNewFieldLabel = varInfo.getLogCfgStructPhysicalDimension();
                        mActualLogCfgStruct.setValue(logCfgStructNewFieldLabel,
                                                     varInfo.getPhysicalDimension(), null);
                    }

                    // Label, decimals and unit are still stored in the varlog structure for Flow
                    // instruments; only the LOG flag is omitted here.
                    logCfgStructFieldName = varInfo.getVarLogStructField().name();
                    varCfgStruct = (VarCfgStruct) mManagedStrustures
                            .getActualStructure(mVarlogStructIndex)
                            .getSubStructure(logCfgStructFieldName, null);

                    varCfgStruct.setValue("ETICHETTA", varInfo.getLabel(), null);
                    varCfgStruct.setValue("N_DECIMALI", varInfo.getDecimalsNumber(), null);
                    varCfgStruct.setValue("UM", varInfo.getMeasureUnit(), null);

                    mManagedStrustures
                            .getActualStructure(mVarlogStructIndex)
                            .setSubStructValues(logCfgStructFieldName, varCfgStruct, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Must run before the general structure is copied into mActualProfile below, otherwise
            // the profile would miss the logging flags gathered in the loop.
            if (mInstrument.isFlow()) {
                mManagedStrustures
                        .getActualStructure(mGeneralStructIndex)
                        .setSubStructValues("LOG", mActualLogCfgStruct, null);
            }
            if (mInstrument.isStnd()) {

            }

            // The profile receives the working copies themselves, after all edits above.
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_VARLOG,
                    mManagedStrustures
                            .getActualStructure(mVarlogStructIndex));
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_GENERAL,
                    mManagedStrustures
                            .getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_DIGITAL_MODAL,
                    mManagedStrustures
                            .getActualStructure(mDigitalModalGeneralStructIndex));
            if (mInstrument.isStnd()) {
                mActualProfile
                        .setStructure(ProfileService.AvailableStructs.CFG_MODBUS,
                                mManagedStrustures
                                        .getActualStructure(mModbusCfgStructIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even if the copying above failed, in which case mActualProfile keeps whatever
        // structures it already had.
        mSaveParams.put("PROFILE", mActualProfile);
    }

    @Override
    protected void updateFieldsFromData() {
        try {
            // A stored LOG_PERIOD of 17 triggers a warning and is replaced with 16 in the working
            // structure before the spinner is filled, so the spinner shows 16 and that value is
            // what gets saved.
            int logPeriod = (int)mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("LOG_PERIOD");
            if (logPeriod == 17) {
                makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_varlog_err_24h_sampling);
                mManagedStrustures.getActualStructure(mGeneralStructIndex).setValue("LOG_PERIOD",16,null);
            }
        } catch (Exception ignored) {}
        updateSpinner(spnSamplingPeriod, "LOG_PERIOD", mGeneralStructIndex);
        updateSpinner(spnFastSamplingPeriod, "NEW_LOG_PERIOD",
                mDigitalModalGeneralStructIndex);
        // A new adapter is created on every call, always wrapping the same mVarsInfo list.
        adpVarsInfo = new VarlogArrayAdapter(this, R.layout.item_list_kpt_varlog, mVarsInfo);
        lstVars.setAdapter(adpVarsInfo);
        setListViewHeightBasedOnChildren(lstVars);
        updateGui();
    }

    @Override
    protected void setFormError(String error, String value) {
        // Decimal errors are keyed as a variable name followed by "_N_DECIMALI" (11 characters),
        // e.g. "FOO_N_DECIMALI" yields "FOO". That name must match a VarsUtil.Var constant, since
        // Enum.valueOf throws IllegalArgumentException otherwise.
        if (error.endsWith("_N_DECIMALI")) {
            String varName = error.substring(0, error.length() - 11);
            Utils.errorToast(
                    getString(R.string.act_kpt_varlog_err_decimals,
                              VarsUtil.getInstance(mActualProfile).get(VarsUtil.Var.valueOf(varName))
                                      .getLabel(), value));
        } else {
            switch (error) {
                // Asks for confirmation; "yes" sets DELAY_TIME to 5 in the working general
                // structure only, so the change reaches mActualProfile the next time
                // updateDataFromFields copies that structure. The dialog can't be dismissed by
                // back or by tapping outside.
                case "GEN_TTFM_INVALID_WARMUP":
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_confirmation)
                            .setMessage(R.string.exc_kpt_general_ttfm_sampling_time)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    try {
                                        mManagedStrustures
                                                .getActualStructure(mGeneralStructIndex)
                                                .setValue("DELAY_TIME", 5, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                case "GEN_INVALID_TIMING":
                    makeAlertDialog(R.string.dialog_warning,R.string.exc_kpt_general_sampling_time);
                    break;
                default:
                    // Unrecognised error codes are shown raw, with their value appended.
                    Utils.errorToast(error + " " + value);
                    break;
            }
        }
    }

    /**
     * Only the back button is handled; any other view shows the not-managed message.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btnBack) {
            goBack();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    private void updateGui() {

    }

    /**
     * A short tap flips the logging flag of the tapped variable.
     */
    private AdapterView.OnItemClickListener itemClickHanlder = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.lstVars) {
                toggleLogVar(position);
            } else {
                Utils.errorToast(R.string.dialog_not_managed);
            }
        }
    };

    /**
     * Returning true consumes the long click, so the same touch does not also reach the
     * short-click toggle; for any other list it returns false.
     */
    private AdapterView.OnItemLongClickListener itemLongClickHadler = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.lstVars) {
                editLogVar(position);
            } else {
                Utils.errorToast(R.string.dialog_not_managed);
                return false;
            }
            return true;
        }
    };

    /**
     * Changes only the in-memory VarInfo; structures are updated later by updateDataFromFields.
     */
    private void toggleLogVar(int position) {
        boolean newState = !mVarsInfo.get(position).isLogged();
        mVarsInfo.get(position).setLogged(newState);
        adpVarsInfo.notifyDataSetChanged();
    }

    private void editLogVar(int position) {
        VarInfo varInfo = mVarsInfo.get(position);
        mKptVarlogEditDialog.setTitle(R.string.dialog_edit);
        // Buttons are set again on every call; the cancel button does nothing beyond the dialog
        // closing itself.
        mKptVarlogEditDialog
                .setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing to do
                    }
                });
        mKptVarlogEditDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Uses the position stored by the dialog's show call rather than the VarInfo
                    // captured by this method, and copies every dialog field back into that entry.
                    int pos = mKptVarlogEditDialog.getPosition();
                    VarInfo varInfo = mVarsInfo.get(pos);
                    varInfo.setLabel(mKptVarlogEditDialog.getLabel());
                    varInfo.setPhysicalDimension(mKptVarlogEditDialog.getPhysicalDimensionIndex());
                    varInfo.setDecimalsNumber(mKptVarlogEditDialog.getDecimals());
                    varInfo.setMeasureUnit(mKptVarlogEditDialog.getMeasureUnit());
                    // Puts back the same object that was just edited, then refreshes the list so
                    // the new label and values appear.
                    mVarsInfo.set(pos, varInfo);
                    adpVarsInfo.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.errorToast(R.string.err_general);
                }
            }
        });
        // Must come after the buttons are set, since show displays the dialog right away.
        mKptVarlogEditDialog.show(position, varInfo);
    }
}
