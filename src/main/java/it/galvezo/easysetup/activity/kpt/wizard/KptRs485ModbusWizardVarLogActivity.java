/*
 * Shows a wizard screen where the user picks which Modbus variables of a probe to log for one
 * slave ID. onCreate reads the flow measure unit from the current profile, loads application
 * presets from a CSV asset into a spinner, and loads the probe-type-1 variables from JSON into a
 * selectable list. Choosing a spinner entry replaces the list selection with that preset's
 * variables; in edit mode the selection is instead restored from registers already saved for the
 * slave. On next, the selected variables replace the slave's registers in the Modbus
 * configuration, which is then saved and uploaded. When the write completes, the activity moves on
 * to another wizard activity or finishes, depending on the wizard and config modes.
 */
package it.galvezo.easysetup.activity.kpt.wizard;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804InitActivity;
import it.galvezo.easysetup.dao.bean.ModbusProbeCombination;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.NamedModbusVar;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ModbusVar;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.adapter.NamedModbusVarArrayAdapter;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeHelper;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class KptRs485ModbusWizardVarLogActivity extends ActivityModbusWizard {
    private final String TAG = "varlog-wizard";
    /**
     * The only step this activity has; goToPreviousStep and goToNextStep switch on it.
     */
    private final int STEP_SELECTION = 1;
    private int mSlaveId;
    private Spinner spnApplication;
    private ListView lstVars;
    /**
     * One list of variable names per CSV row, at the same index as that row's entry in the
     * spinner.
     */
    private ArrayList<ArrayList<String>> mApplications;
    private ArrayList<NamedModbusVar> mModbusVars;
    /**
     * Maps a variable name to its position in mModbusVars; if two variables share a name, the
     * later index wins.
     */
    private HashMap<String, Integer> mModbusVarNameIndexMap;

    /**
     * Keeps "---" when no matching flow register is found or reading the profile throws.
     */
    private String mType804FlowMeasureUnit = "---";

    //  temp error
    private TextView txtTempDebugError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_valeport_type804_var_log);

        spnApplication = findViewById(R.id.spnApplication);
        lstVars = findViewById(R.id.lstVars);
        spnApplication.setFocusableInTouchMode(true);

        // Read before initModbusVars, which stamps this slave ID onto every variable and so onto
        // every register saved later.
        mSlaveId = mModbusProbeWizardSession.getSlaveId();
        // Must run before initModbusVars, so the FLOW variable picks up the unit found here rather
        // than the default.
        setFlowMU();
        initApplications("integration/valeportType804/applications.csv");

        /* modbus probe type 1 */
        initModbusVars(1);

        // Sets the starting position before the listener is attached, so this call does not run
        // setVarsByApplication.
        spnApplication.setSelection(0, false);
        spnApplication.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                setVarsByApplication(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Edit mode marks the registers already saved in the profile. Other modes select spinner
        // entry 2, whose listener preselects that preset's variables.
        if (mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_EDIT)
            updateFieldsFromData();
        else
            spnApplication.setSelection(2);

        //  temp error
        txtTempDebugError = findViewById(R.id.txtTempDebugError);
        // goToNextStep writes a stack trace here on failure, but nothing shown makes the view
        // visible again.
        txtTempDebugError.setText("");
        txtTempDebugError.setVisibility(View.GONE);

        goToStep(STEP_SELECTION);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //  in case of edit, current registers are extracted from the current profile
    @Override
    protected void updateFieldsFromData() {
        try {
            // Any exception is only printed, leaving the list selection as it was. Variables are
            // matched to saved registers by register address.
            int slaveId = mModbusProbeWizardSession.getSlaveId();

            //  get previous registers (the ones saved into the current profile)
            ModbusCfgStruct modbusCfgStruct  = (ModbusCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
            ArrayList<Integer> registerAddressListSaved = ModbusProbeHelper.getRegisters(modbusCfgStruct, slaveId);

            NamedModbusVarArrayAdapter adapter = (NamedModbusVarArrayAdapter) lstVars.getAdapter();
            if (mModbusVars != null) {
                for (int i=0 ; i<mModbusVars.size(); i++) {
                    if (registerAddressListSaved.contains(mModbusVars.get(i).getRegisterAddress()))
                        adapter.selectItem(i);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans register slots 0 to 19 for one on this slave at the flow address. It reads the unit
     * from the VARS substructure at the same index, so REGISTERS and VARS are read as parallel
     * arrays. If several slots match, the last one wins; a failure is logged and keeps the current
     * unit.
     */
    private void setFlowMU() {
        int slaveId = mModbusProbeWizardSession.getSlaveId();

        try {
            ModbusCfgStruct modbusCfgStruct  = (ModbusCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);

            int regSlaveId;
            int regAddress;
            String regMU;
            ModbusVarStruct mvs;
            ModbusRegisterStruct mrs;
            for (int i=0; i<20; i++) {
                mrs = (ModbusRegisterStruct)modbusCfgStruct.getSubStructure("REGISTERS", i);
                regSlaveId = (int)mrs.getValue("SLAVE_ID");
                regAddress = (int)mrs.getValue("ADDRESS");
                //  same slave ID and register 586 -> Flow
                if (slaveId == regSlaveId && regAddress == 586) {
                    //  temp: read mu and add (in case)
                    mvs = (ModbusVarStruct)modbusCfgStruct.getSubStructure("VARS", i);
                    regMU = (String)mvs.getValue("MEASURE_UNIT", null);
                    mType804FlowMeasureUnit = regMU;
                }
            }
        } catch (Exception e) {
            Log.e(TAG , "Error getting register m.u.");
            e.printStackTrace();
        }
    }

    /**
     * Every view id falls through to the default branch, so each click routed here shows the
     * not-managed toast.
     */
    public void doClick (View view) {
        switch (view.getId()) {
            default:
            Utils.errorToast(R.string.dialog_not_managed);
            break;
        }
    }

    @Override
    public void goToPreviousStep() {
        switch (mCurrentStep) {
            // Going back from the only step closes the activity.
            case STEP_SELECTION: finish(); break;
        }
    }

    @Override
    public void goToNextStep() {
        switch (mCurrentStep) {
            case STEP_SELECTION:
                //  Create list of selected modbus var
                ArrayList<ModbusVar> regs = new ArrayList<>();

                NamedModbusVarArrayAdapter namedAdapter = (NamedModbusVarArrayAdapter) lstVars.getAdapter();
                // Collects the selected variables in list order; the adapter owns the selection
                // state.
                for (int i=0; i<mModbusVars.size(); i++) {
                    if (namedAdapter.isSelected(i)) {
                        regs.add(mModbusVars.get(i));
                    }
                }

                if (regs.size() == 0) {
                    showStepError(R.string.act_kpt_rs485_modbus_wizard_var_log_err_select_var);
                } else {
                    // Records the last phase reached, so the error text points to where the
                    // failure happened. For example, an exception thrown inside saveAndUpload
                    // shows "Internal error 5", and one from saveProbesInfo shows "Internal error
                    // 3".
                    int trace = 0;
                    try {
                        // if we are adding to existing structure, we need to add profile into session
                        // before writing the struct
                        if (mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH ||
                                mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD) {
                            trace = 2;
                            //  set configured flag
                            mModbusProbeWizardSession.getSavedModbusProbe().setConfigured(true);
                            trace = 3;
                            saveProbesInfo();
                        }
                        trace = 31;
                        ModbusCfgStruct modbusCfgStruct  = (ModbusCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
                        trace = 32;
                        //  remove all registers with the same slave ID
                        trace = 4;
                        // Clearing before saving makes variables the user deselected disappear
                        // from the configuration. Registers of other slave IDs are kept.
                        ModbusProbeHelper.clearRegisters(modbusCfgStruct, mSlaveId);
                        //  set selected registers
                        trace = 5;
                        ModbusProbeHelper.saveRegisters(modbusCfgStruct, regs);

                        // The structure is read from the connection's current profile but stored
                        // into mActualProfile, which saveAndUpload then writes.
                        mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, modbusCfgStruct);
                        saveAndUpload();
                    } catch (Exception e) {
                        Log.e(TAG, "errore reperimento e salvataggio registri");
                        e.printStackTrace();

                        //  temp display of error
                        StringWriter writer = new StringWriter();
                        PrintWriter pw = new PrintWriter(writer);
                        e.printStackTrace(pw);
                        String stackTrace = writer.toString();

                        txtTempDebugError.setText(stackTrace);
                        showStepError("Internal error " + trace);
                    }

                }
                break;
        }
    }

    @Override
    @CallSuper
    protected void doAfterStructureWriteComplete() {
        // In scratch or add mode the wizard continues: to the done activity for arrangement config
        // mode, otherwise to the type-804 init activity. In edit mode the activity simply
        // finishes.
        super.doAfterStructureWriteComplete();

        if ( mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH ||
                mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD) {
            //  special conf based on combination mode
            if (mModbusProbeWizardSession.getConfigMode() == ModbusProbeWizardSession.ConfigMode.CONFIG_MODE_ARRANGEMENT)
                goToNextActivity(this, KptRs485ModbusWizardDoneActivity.class);
            else
                goToNextActivity(this, WizardValeportType804InitActivity.class);
        } else {
            finish();
        }
    }

    @Override
    protected void goToStep(int step) {
        super.goToStep(step);
    }

    /**
     * set variable by selected application
     *
     * @param applicationIndex index of the selected application
     *
     */
    private void setVarsByApplication(int applicationIndex) {

        // Deselects everything first, so only the chosen preset's variables end up selected. A
        // name missing from the map returns null, and unboxing it throws; that exception is
        // swallowed.
        NamedModbusVarArrayAdapter adapter = (NamedModbusVarArrayAdapter) lstVars.getAdapter();
        adapter.deselectAllItems();

        ArrayList<String> preselectedVars = mApplications.get(applicationIndex);
        for (String varName : preselectedVars) {
            try {
                adapter.selectItem(mModbusVarNameIndexMap.get(varName));
            } catch (Exception e) {
                // var may be unrecognized -> do nothing
            }
        }
    }

    /**
     * Skips the header line, then takes column 2 as the spinner label and column 3 as a
     * semicolon-separated list of variable names. For example, "A; B ;;C" yields A, B and C,
     * because tokens are trimmed and empty ones are skipped. After an IOException, the spinner
     * still gets whatever rows were read before the failure.
     */
    private void initApplications(String csvAssetPath) {
        final ArrayList<String> applicationColNames = new ArrayList<>();
        mApplications = new ArrayList<>();

        try (InputStream is = getAssets().open(csvAssetPath);
             InputStreamReader isr = new InputStreamReader(is);
             CSVReader csvReader = new CSVReaderBuilder(isr).withSkipLines(1).build()) {  // we skip the first header line

            String[] line;
            while (( line = csvReader.readNext()) != null) {
                applicationColNames.add(line[2]); // we use column index 2

                ArrayList<String> application = new ArrayList<>();

                StringTokenizer tok = new StringTokenizer(line[3], ";"); // column index 3
                // The loop ends only when nextToken throws NoSuchElementException after the last
                // token.
                while (true) {
                    try {
                        application.add(tok.nextToken().trim());
                    } catch (NoSuchElementException e) {
                        break;
                    }
                }

                mApplications.add(application);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The adapter is built even when reading failed, so the spinner may be empty.
        ArrayAdapter<String> spinnerArrayAdapter= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, applicationColNames.toArray(new String[0]));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnApplication.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Every variable gets the slave ID and an entry in the name map. A variable gets a var index
     * only where the current probe's row in the combination has an entry. For example, a row [3,
     * 7] gives variable 0 index 3 and variable 1 index 7, and leaves the rest unchanged.
     */
    private void initModbusVars(int probeType) {
        // init available modbus variables from JSON data
        mModbusVars = ModbusProbeJsonParser.getInstance().getProbeVars(probeType);

        //  get probe var tags (indexes) to mark incompatible items
        int currentProbeIndex = mModbusProbeWizardSession.getCurrentProbeIndex();
        ModbusProbeCombination.Combination combination = mModbusProbeWizardSession.getCombination();
        // Stays empty when there is no combination or the current probe index is past its rows, so
        // no variable gets a var index.
        int[] usedVarTags = new int[0];
        if (combination != null) {
            int[][] allUsedVarTags = combination.getUsedVarTags();
            if (currentProbeIndex < allUsedVarTags.length) {
                usedVarTags = allUsedVarTags[currentProbeIndex];
            }
        }

        // init also map name->index
        mModbusVarNameIndexMap = new HashMap<>();

        for (int i = 0; i < mModbusVars.size(); i++) {
            mModbusVars.get(i).setSlaveId(mSlaveId);

            //  for type 804 probe, modbus vars contained into the JSON have no M.U.
            //  Try to recover the M.U. by the actual profile
            //  (probe type = 1)
            if (probeType == 1 && "FLOW".equals(mModbusVars.get(i).getName())) {
                // Uses the unit found by setFlowMU, which therefore must have run first.
                mModbusVars.get(i).setMeasureUnit(mType804FlowMeasureUnit);
            }

            //  check if var is already used (compatible) by the current probe
            //  used var tag contains the var index related to the probe
            //  if var is not compatible, does not add any information
            if (i < usedVarTags.length) {
                mModbusVars.get(i).setVarIndex(usedVarTags[i]);
            }
            mModbusVarNameIndexMap.put(mModbusVars.get(i).getName(), i);
        }

        NamedModbusVarArrayAdapter adapter = new NamedModbusVarArrayAdapter(this, R.layout.item_list_kpt_profile, mModbusVars);
        lstVars.setAdapter(adapter);
        lstVars.setOnItemClickListener(itemClickHanlder);

        setListViewHeightBasedOnChildren(lstVars);
    }

    /**
     * Each tap toggles one row's selection in the adapter. goToNextStep and setVarsByApplication
     * read and reset that same state.
     */
    private AdapterView.OnItemClickListener itemClickHanlder = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            switch (adapterView.getId()) {
                case R.id.lstVars:
                    ((NamedModbusVarArrayAdapter) adapterView.getAdapter()).toggleItem(i);
                    break;
                default:
                    Utils.errorToast(R.string.dialog_not_managed);
                    break;
            }
        }
    };

    /**
     * Left empty: the selection is validated in goToNextStep and reported through showStepError
     * instead.
     */
    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String itemErrorTag, String error) {

    }

    /**
     * Left empty because goToNextStep reads the selection directly from the list adapter.
     */
    @Override
    protected void updateDataFromFields() throws Exception {

    }
}
