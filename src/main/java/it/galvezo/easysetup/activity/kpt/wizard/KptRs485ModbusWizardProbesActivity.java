/*
 * Runs a step-by-step wizard for defining the Modbus probes on an RS485 line: the operator picks a
 * probe count, probe types and a combination, then, for one probe at a time, a configuration mode,
 * a label and a slave id, before a probe-specific activity is started. Steps are plain integers;
 * onCreate ties each one to a layout Group in mGuiGroups, and goToStep switches step in the
 * superclass and then fills the combination spinner or the probe list for the step being entered.
 * goToNextStep checks the current step's input and writes it into the shared
 * mModbusProbeWizardSession, while goToPreviousStep sends each step back to a fixed predecessor.
 * onPostCreate builds the probe-type list and picks the first step from the intent extra and the
 * session state.
 */
package it.galvezo.easysetup.activity.kpt.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804InitActivity;
import it.galvezo.easysetup.dao.bean.ModbusProbe;
import it.galvezo.easysetup.dao.bean.ModbusProbeCombination;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.SavedModbusProbe;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.adapter.SavedModbusProbeArrayAdapter;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wizard screen for the probe set; the step logic lives in goToNextStep, goToPreviousStep and
 * goToStep, and every value the operator enters is kept in the inherited mModbusProbeWizardSession
 * rather than in this activity.
 */
public class KptRs485ModbusWizardProbesActivity extends ActivityModbusWizard {

    /**
     * Log tag; it is only used when setting a combination on the session throws.
     */
    private final String TAG = "WIZARD";

    /**
     * Intent extra key. KptRs485ModbusWizardDoneActivity sets it to true when some probes are
     * still unconfigured, and onPostCreate then opens the probe list directly instead of starting
     * over.
     */
    public static String PARAM_SILENT_CONTINUE = "silent";

    /**
     * Step ids are compared against mCurrentStep in every switch, so they must stay distinct; no
     * step uses the value 5.
     */
    private final int STEP_GENERAL_INFO     = 1;
    private final int STEP_PROBE_NUMBER     = 2;
    private final int STEP_PROBE_TYPE       = 3;
    private final int STEP_COMBINATION_LIST = 4;
    private final int STEP_PROBE_LIST       = 6;
    private final int STEP_CONFIG_MODE      = 7;
    private final int STEP_LABEL            = 8;
    private final int STEP_SLAVE_ID         = 9;

    private Spinner spnProbeNumber;
    private Spinner spnProbeCombination;
    private Spinner spnConfigMode;
    private EditText edtLabel;
    private EditText edtSlaveId;

    private ListView lstProbeTypes;
    private ListView lstProbes;

    /**
     * Every known probe type, loaded in onCreate. onPostCreate iterates over it, so it must be
     * filled before onPostCreate runs.
     */
    private ArrayList<ModbusProbe> mProbeTypeList;
    /**
     * Combinations built each time STEP_COMBINATION_LIST is entered. The spinner labels come from
     * this list in the same order, so a spinner position is also an index into it.
     */
    ArrayList<ModbusProbeCombination.Combination> mAvailableCombinations;

    /*
        PUBLIC METHODS
     */
    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the
     * activity's UI, using findViewById(int) to
     * programmatically interact with widgets in the UI, calling
     * managedQuery(android.net.Uri, String[], String, String[], String) to retrieve
     * cursors for data being displayed, etc.
     * <p>
     * <p>You can call finish() from within this function, in
     * which case onDestroy() will be immediately called without any of the rest
     * of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.</p>
     * <p>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b><i>Note: Otherwise it is null.</i></b>
     *                           <p>
     *                           <p>Note that it is not safe to commit transactions from within
     *                           Activity#onCreate(Bundle) or Activity#onRestoreInstanceState(Bundle).
     *                           If you need to commit a transaction here (e.g. to use
     *                           setRetainInstance(boolean)) you should do so in the
     *                           Activity#onPostCreate(Bundle, PersistableBundle) instead.
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, otherwise those calls
        // find no views.
        setContentView(R.layout.activity_kpt_rs485_modbus_wizard_probes);

        /*
           ASSOCIATE GROUPS TO STEPS
        */
        mGuiGroups.put(STEP_GENERAL_INFO,      (Group)findViewById(R.id.grpGeneralInfo));
        // Each step id maps to the Group of widgets shown for that step; the superclass goToStep
        // is given only the step id.
        mGuiGroups.put(STEP_PROBE_NUMBER,      (Group)findViewById(R.id.grpProbeNumber));
        mGuiGroups.put(STEP_PROBE_TYPE,        (Group)findViewById(R.id.grpProbeType));
        mGuiGroups.put(STEP_COMBINATION_LIST,  (Group)findViewById(R.id.grpCombinationList));
        mGuiGroups.put(STEP_PROBE_LIST,        (Group)findViewById(R.id.grpProbeList));
        mGuiGroups.put(STEP_CONFIG_MODE,       (Group)findViewById(R.id.grpConfigMode));
        mGuiGroups.put(STEP_LABEL,             (Group)findViewById(R.id.grpLabel));
        mGuiGroups.put(STEP_SLAVE_ID,          (Group)findViewById(R.id.grpSlaveId));

        /*
           ASSOCIATE GUI COMPONENT TO LOCAL VARIABLES
         */
        spnProbeNumber      = (Spinner)  findViewById(R.id.spnProbeNumber);
        lstProbeTypes       = (ListView) findViewById(R.id.lstProbeTypes);
        spnProbeCombination = (Spinner)  findViewById(R.id.spnProbeCombination);
        lstProbes           = (ListView) findViewById(R.id.lstProbes);
        spnConfigMode       = (Spinner)  findViewById(R.id.spnConfigMode);
        edtLabel            = (EditText) findViewById(R.id.edtLabel);
        edtSlaveId          = (EditText) findViewById(R.id.edtSlaveId);

        /*
          INITIALIZE GUI COMPONENTS
         */
        spnProbeNumber.setFocusableInTouchMode(true);
        // The spinners are made focusable in touch mode, like spnProbeNumber on the line above.
        spnProbeCombination.setFocusableInTouchMode(true);
        spnConfigMode.setFocusableInTouchMode(true);

        // The default slave id of 10 falls inside the 1 to 20 range accepted at STEP_SLAVE_ID.
        edtSlaveId.setText("10");

        // Probe types come from the shared parser instance and feed the checkbox list built in
        // onPostCreate.
        mProbeTypeList = ModbusProbeJsonParser.getInstance().getExistingProbes();
 }

    /**
     * Called when activity start-up is complete (after onStart()
     * and onRestoreInstanceState(Bundle) have been called).
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     *
     * @see #onCreate
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Defaults to false when the activity is started without extras, and also when the bundle
        // lacks the key.
        boolean silentContinue = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            silentContinue = extras.getBoolean(PARAM_SILENT_CONTINUE);
        }

        // Each probe type is wrapped in a SavedModbusProbe so that the type list can use the same
        // adapter class as the probe list.
        ArrayList<SavedModbusProbe> list = new ArrayList<>();
        for(ModbusProbe modbusProbe : mProbeTypeList) {
            list.add(new SavedModbusProbe(modbusProbe));
        }

        // A multi-select adapter with checkboxes and no labels. STEP_PROBE_TYPE and the
        // combination step later read its checked rows through getSelectedCount and getSelected.
        SavedModbusProbeArrayAdapter adapter = new SavedModbusProbeArrayAdapter(
                this, R.layout.item_list_kpt_saved_modbus_probe, list)
                .multipleSelect(true)
                .showCheckBox(true)
                .showLabel(false);

        lstProbeTypes.setAdapter(adapter);
        lstProbeTypes.setOnItemClickListener(itemClickHandler);

        // Set ListView height
        setListViewHeightBasedOnChildren(lstProbeTypes);
        // lstProbes gets its adapter only when STEP_PROBE_LIST is entered, and goToStep recomputes
        // its height at that point.
        setListViewHeightBasedOnChildren(lstProbes);

        updateFieldsFromData();

        // The checks run in this order: a silent continue first, then a session initialized with
        // zero probes, then a session that already has probes, then a fresh start at
        // STEP_GENERAL_INFO.
        if(silentContinue) {

            // Continue with configured and not configured probes
            goToStep(STEP_PROBE_LIST);

        } else if(mModbusProbeWizardSession.isInitialized() && mModbusProbeWizardSession.getProbesNumber() == 0) {
            // The wizard has been initialized with ZERO probes
            goToStep(STEP_GENERAL_INFO);

        } else if(mModbusProbeWizardSession.isInitialized()) {
            // The wizard has been initialized with configured probes

            // Ask the operator if he want to add probes or restart from scratch
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the operator must choose either add or start
            // over; no step is entered until one of them is pressed.
            builder.setTitle(R.string.act_kpt_rs485_modbus_wizard_probes_dialog_wizard)
                    .setMessage(R.string.act_kpt_rs485_modbus_wizard_probes_msg_start_action_confirm)
                    .setCancelable(false)
                    .setNegativeButton(R.string.act_kpt_rs485_modbus_wizard_probes_btn_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The mode has to be set before goToStep, because goToStep reads it on
                            // entering STEP_COMBINATION_LIST to choose between extending the
                            // current probes and building a new combination.
                            mModbusProbeWizardSession.setWizardMode(ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD);
                            goToStep(STEP_COMBINATION_LIST);
                        }
                    })
                    .setPositiveButton(R.string.act_kpt_rs485_modbus_wizard_probes_btn_scratch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Scratch mode drops back to the general info step; the session is
                            // initialized again later, when a probe count is confirmed at
                            // STEP_PROBE_NUMBER.
                            mModbusProbeWizardSession.setWizardMode(ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH);
                            goToStep(STEP_GENERAL_INFO);
                        }
                    });

            //finally create and show alertDialog object
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            goToStep(STEP_GENERAL_INFO);
        }
    }

    /**
     * Called when click event is raised by a gui component.
     * much on which is clicked (button, spinner, table element, etc.).
     *
     * @param view gui component generating the event
     */
    public void doClick(View view) {

        // No view id has a case here, so every click routed to this method only shows the
        // not-managed error toast.
        switch(view.getId()) {
            default:
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    /**
     * Called to go back to the previous step.
     */
    @Override
    public void goToPreviousStep() {
        // Each step goes back to a fixed earlier step, and backing out of the first step closes
        // the activity.
        switch(mCurrentStep) {
            case STEP_GENERAL_INFO:
                finish();
                break;

            case STEP_PROBE_NUMBER:
                goToStep(STEP_GENERAL_INFO);
                break;

            case STEP_PROBE_TYPE:
                goToStep(STEP_PROBE_NUMBER);
                break;

            case STEP_COMBINATION_LIST:
                // A scratch session reached this step through the probe-type step, so it goes back
                // there. Add and edit sessions enter the wizard at this step, so backing out of it
                // closes the activity. Any other mode does nothing.
                if(mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH) {
                    goToStep(STEP_PROBE_TYPE);
                } else if((mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_EDIT) ||
                          (mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD)) {
                    finish();
                }
            break;

            case STEP_PROBE_LIST:
                goToStep(STEP_COMBINATION_LIST);
                break;

            case STEP_CONFIG_MODE:
                goToStep(STEP_PROBE_LIST);
                break;

            case STEP_LABEL:
                goToStep(STEP_CONFIG_MODE);
                break;

            case STEP_SLAVE_ID:
                goToStep(STEP_LABEL);
                break;

           default:
                break;
        }
    }

    /**
     * Called to advance to the next step.
     */
    @Override
    public void goToNextStep() {
        switch(mCurrentStep) {
            case STEP_GENERAL_INFO:
                goToStep(STEP_PROBE_NUMBER);
                break;

            case STEP_PROBE_NUMBER:
                // The spinner position itself is the probe count, and position 0 counts as no
                // choice. For example, position 3 initializes the session for three probes.
                int probesNumber = spnProbeNumber.getSelectedItemPosition();
                if(probesNumber == 0) {
                    showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_probe_number);
                } else {
                    try {
                        // If init throws, the error is shown and the wizard stays on this step.
                        mModbusProbeWizardSession.init(probesNumber);
                        goToStep(STEP_PROBE_TYPE);
                    } catch (Exception e) {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_session_init);
                        e.printStackTrace();
                    }
                }
                break;

            case STEP_PROBE_TYPE:
                // At least one probe type must be checked before combinations can be built from
                // the checked types.
                if(((SavedModbusProbeArrayAdapter)lstProbeTypes.getAdapter()).getSelectedCount() <= 0) {
                    showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_probe_types);
                } else {
                    goToStep(STEP_COMBINATION_LIST);
                }

                break;

            case STEP_COMBINATION_LIST:
                int combinationIndex;

                // In scratch mode the chosen combination and its probes replace the session's
                // probes outright.
                if(mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH) {
                    // Without this check, get(combinationIndex) would throw on an empty list.
                    if(mAvailableCombinations.size() == 0) {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_no_combo);
                        return;
                    }

                    combinationIndex = spnProbeCombination.getSelectedItemPosition();

                    try {
                        // An exception here is only logged, and the code still moves on to
                        // STEP_PROBE_LIST below.
                        mModbusProbeWizardSession.setCombination(mAvailableCombinations.get(combinationIndex));
                        mModbusProbeWizardSession.setSavedModbusProbes(mAvailableCombinations.get(combinationIndex).getModbusProbes());
                    } catch (Exception e) {
                        Log.e(TAG, "List size error");
                        e.printStackTrace();
                    }
                } else if(mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD) {
                    if(mAvailableCombinations.size() == 0) {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_no_combo_extending);
                        return;
                    }

                    combinationIndex = spnProbeCombination.getSelectedItemPosition();

                    // The old probes are read before init replaces them, so that their settings
                    // can be copied into the new combination.
                    SavedModbusProbe[] oldSavedProbes = mModbusProbeWizardSession.getSavedModbusProbes();
                    // A mark means that old probe has already been copied into a slot, so each old
                    // probe is reused at most once.
                    boolean savedProbeMarked[] = new boolean[oldSavedProbes.length];
                    for(int i = 0; i < savedProbeMarked.length; i ++) {
                        savedProbeMarked[i] = false;
                    }

                    try {
                        // The session is resized to the chosen combination before its probes are
                        // set.
                        mModbusProbeWizardSession.init(mAvailableCombinations.get(combinationIndex).getSize());
                        mModbusProbeWizardSession.setCombination(mAvailableCombinations.get(combinationIndex));
                        ModbusProbe[] newModbusProbes = mAvailableCombinations.get(combinationIndex).getModbusProbes();
                        mModbusProbeWizardSession.setSavedModbusProbes(newModbusProbes);

                        // Each new slot takes the first unmarked old probe with the same probe id.
                        // Example: old probes A(id 1) and B(id 2), new ids [1, 1, 2]; slot 0 takes
                        // A, slot 1 finds A marked and keeps the fresh probe, and slot 2 takes B.
                        for (int index = 0; index < newModbusProbes.length; index++) {
                            boolean savedProbeFound = false;
                            for (int oldIndex = 0; (oldIndex < oldSavedProbes.length) && (!savedProbeFound); oldIndex++) {
                                if ((newModbusProbes[index].getId() == oldSavedProbes[oldIndex].getProbeId()) &&
                                        (!savedProbeMarked[oldIndex])) {
                                    savedProbeMarked[oldIndex] = true;
                                    savedProbeFound = true;

                                    mModbusProbeWizardSession.setSavedModbusProbe(oldSavedProbes[oldIndex], index);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "List size error");
                        e.printStackTrace();
                    }
                }

                // Reached in every mode, including after a logged exception; edit mode passes
                // through without changing the session.
                goToStep(STEP_PROBE_LIST);
                break;

            // The adapter was created when STEP_PROBE_LIST was entered, so its rows follow the
            // order of the session's probes.
            case STEP_PROBE_LIST:
                // Probe to be configured selected
                Integer[] selectedProbes = ((SavedModbusProbeArrayAdapter)lstProbes.getAdapter()).getSelectedIndexes();

                // Check if wizard is done
                SavedModbusProbe[] savedProbes = mModbusProbeWizardSession.getSavedModbusProbes();
                // Counts the configured probes. When all of them are configured the wizard closes,
                // which also happens with an empty probe array, where 0 equals 0.
                int configuredProbesTot = 0;
                for(int i = 0; i < savedProbes.length; i ++) {
                    if(savedProbes[i].isConfigured()) {
                        configuredProbesTot ++;
                    }
                }

                if(configuredProbesTot == savedProbes.length) {
                    finish();
                } else {

                    // Exactly one probe must be selected, because the rest of the steps configure
                    // a single current probe.
                    if(selectedProbes.length != 1) {
                        // TODO(1): forse dovrebbe essere un alert
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_no_selection);

                    } else {
                        // The selected row index becomes the session's current probe index, which
                        // the later steps and goToCustomProbeGui work on.
                        mModbusProbeWizardSession.setCurrentProbeIndex(selectedProbes[0]);
                        goToStep(STEP_CONFIG_MODE);
                    }
                }

                break;

            case STEP_CONFIG_MODE: {

                // The spinner position is used as a ConfigMode ordinal, so the spinner entries
                // must follow the enum's declaration order; a position past the last constant
                // would throw.
                int pos = spnConfigMode.getSelectedItemPosition();
                ModbusProbeWizardSession.ConfigMode mode = ModbusProbeWizardSession.ConfigMode.values()[pos];

                mModbusProbeWizardSession.setConfigMode(mode);

                // Every mode except arrangement needs a connected instrument, so that check comes
                // before the mode-specific branches.
                if ((mode != ModbusProbeWizardSession.ConfigMode.CONFIG_MODE_ARRANGEMENT) &&
                    (!mInstrumentConnection.isConnected())) {
                    showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_mandatory_connection);

                } else if (mode == ModbusProbeWizardSession.ConfigMode.CONFIG_MODE_INSTALLATION) {

                    // Installation needs a slave id greater than 0 already stored in the session,
                    // and then goes straight to the probe-specific activity without the label and
                    // slave id steps.
                    if (mModbusProbeWizardSession.getSlaveId() <= 0) {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_mandatory_setup);
                    } else {
                        goToCustomProbeGui();
                    }
                } else {
                    // All other modes go through the label and slave id steps before the
                    // probe-specific activity.
                    goToStep(STEP_LABEL);
                }

                break;
            }

            case STEP_LABEL:
                try {
                    // check if label is valid
                    String label = edtLabel.getText().toString().trim();
                    // The label is trimmed and must be 1 to 15 characters; 15 is also the number
                    // shown in the error message.
                    if((label.length() == 0) || (label.length() > 15)) {
                        throw new Exception("Invalid label");
                    }

                    mModbusProbeWizardSession.setLabel(label);
                    goToStep(STEP_SLAVE_ID);

                } catch(Exception e) {
                    showStepError(getString(R.string.act_kpt_rs485_modbus_wizard_probes_err_invalid_label, 15));
                }
                break;

            case STEP_SLAVE_ID:
                // check if slave id is correct
                try {
                    // Non-numeric text throws NumberFormatException, which reaches the same catch
                    // as an out-of-range value, so both show the 1 to 20 message.
                    int slaveId = Integer.parseInt(edtSlaveId.getText().toString());
                    if(slaveId < 1 || slaveId > 20) {
                        throw new Exception("Invalid slave id");
                    }

                    // checkExistingSlaveId returning true means the id is already in use, and then
                    // it is not stored in the session.
                    if(!mModbusProbeWizardSession.checkExistingSlaveId(slaveId)) {
                        mModbusProbeWizardSession.setSlaveId(slaveId);
                        goToCustomProbeGui();
                    } else {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_existing_slave_id);
                    }
                } catch(Exception e) {
                    showStepError(getString(R.string.act_kpt_rs485_modbus_wizard_probes_err_invalid_slave_id,
                            1,
                            20));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the next activity by the current probe's name. Only MODBUS_VALEPORT_TYPE_804 is
     * handled: installation mode opens its init activity and any other mode opens the variable log
     * activity. Any other name shows an error, and any exception thrown while reading the probe
     * shows the invalid-index message.
     */
    private void goToCustomProbeGui() {
        try {
            Intent intent = null;
            String probeType = mModbusProbeWizardSession.getModbusProbe().getName();
            switch (probeType) {
                case "MODBUS_VALEPORT_TYPE_804":
                    if (mModbusProbeWizardSession.getConfigMode() == ModbusProbeWizardSession.ConfigMode.CONFIG_MODE_INSTALLATION) {
                        intent = new Intent(this, WizardValeportType804InitActivity.class);
                    } else {
                        intent = new Intent(this, KptRs485ModbusWizardVarLogActivity.class);
                    }
                    break;

                default:
                    showStepError("Errore interno: sonda <" + probeType + "> non gestita");
                    break;
            }

            // intent stays null for an unhandled probe name, and then nothing is started.
            if (intent != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            showStepError("Errore interno: indice sonda selezionata non valido");
        }
    }

    /**
     * Go to activity global step.
     *
     * @param step required activity step
     */
    @Override
    protected void goToStep(int step) {
        // The superclass call comes first, so that mCurrentStep already holds the new step when
        // the switch below reads it.
        super.goToStep(step);

        ModbusProbeCombination modbusProbeCombination = ModbusProbeCombination.getInstance();
        switch(mCurrentStep) {

            case STEP_COMBINATION_LIST:
                String[] comboLabels;
                if(mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH) {

                    // Create combinations based on number of probes and selected probe type
                    int probeNumber = spnProbeNumber.getSelectedItemPosition();

                    ModbusProbe modbusProbes[];
                    // The checked probe types are turned into ModbusProbe objects and passed,
                    // together with the count, to getContaining.
                    SavedModbusProbe[] savedProbes = ((SavedModbusProbeArrayAdapter)lstProbeTypes.getAdapter()).getSelected();
                    modbusProbes = new ModbusProbe[savedProbes.length];
                    for(int i = 0; i < modbusProbes.length; i ++) {
                        modbusProbes[i] = savedProbes[i].getModbusProbe();
                    }
                    mAvailableCombinations = modbusProbeCombination.getContaining(probeNumber, modbusProbes);

                    comboLabels = new String[mAvailableCombinations.size()];
                    for (int i = 0; i < comboLabels.length; i++) {
                        comboLabels[i] = mAvailableCombinations.get(i).getLabel();
                    }

                    // The labels are bound in list order, which keeps spinner positions equal to
                    // mAvailableCombinations indexes.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, comboLabels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnProbeCombination.setAdapter(adapter);

                    // The step is still entered when no combination is found; goToNextStep checks
                    // the list size again before any index is used.
                    if(mAvailableCombinations.size() == 0) {
                        // no combination found
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_no_combo);
                    }

                } else if((mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_EDIT) ||
                          (mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_ADD)) {

                    // In add and edit modes the combinations come from getExtending, which is
                    // given the probes already in the session.
                    SavedModbusProbe[] savedProbes = mModbusProbeWizardSession.getSavedModbusProbes();
                    ModbusProbe modbusProbes[] = new ModbusProbe[savedProbes.length];
                    for(int i = 0; i < modbusProbes.length; i ++) {
                        modbusProbes[i] = savedProbes[i].getModbusProbe();
                    }
                    mAvailableCombinations = modbusProbeCombination.getExtending(modbusProbes);

                    comboLabels = new String[mAvailableCombinations.size()];
                    for (int i = 0; i < comboLabels.length; i++) {
                        comboLabels[i] = mAvailableCombinations.get(i).getLabel();
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, comboLabels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnProbeCombination.setAdapter(adapter);

                    if(mAvailableCombinations.size() == 0) {
                        // no combination found
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_probes_err_no_combo_extending);
                    }


                }
                break;

            case STEP_PROBE_LIST:
                // A new adapter is built each time this step is entered, so the list shows the
                // session's probes with their current configured state, labels and slave ids.
                ArrayList<SavedModbusProbe> savedProbes = new ArrayList<SavedModbusProbe>(Arrays.asList(mModbusProbeWizardSession.getSavedModbusProbes()));

                SavedModbusProbeArrayAdapter adapter = new SavedModbusProbeArrayAdapter(
                        this, R.layout.item_list_kpt_saved_modbus_probe, savedProbes)
                        .showCheckBox(true)
                        .showWarnings(true)
                        .showLabel(true)
                        .showSlaveId(true);

                lstProbes.setAdapter(adapter);

                // The same click handler as the type list, so tapping a row toggles its selection.
                lstProbes.setOnItemClickListener(itemClickHandler);

                setListViewHeightBasedOnChildren(lstProbes);
                break;
        }
    }

    /**
     * Clears all field errors.
     */
    @Override
    protected void clearFormErrors() {

    }

    /**
     * Set field error with message.
     *
     * @param fieldId   field id
     * @param msg       error message
     */
    @Override
    protected void setFormError(String fieldId, String msg) {

    }

    /**
     * Updates data with current activity fields values
     *
     * @throws Exception invalid data format
     */
    @Override
    protected void updateDataFromFields() throws Exception {

    }

    /**
     * Updates activity fields' values according to current data.
     */
    @Override
    protected void updateFieldsFromData() {

    }

    /* On click listener of list view item */
    private AdapterView.OnItemClickListener itemClickHandler = new AdapterView.OnItemClickListener() {
        // The probe-type case has no break and falls through, so both lists toggle the tapped row;
        // a click from any other view shows the not-managed toast.
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            switch(parent.getId()) {
                case R.id.lstProbeTypes:

                case R.id.lstProbes:
                    ((SavedModbusProbeArrayAdapter) parent.getAdapter()).toggleItem(position);
                    break;

                default:
                    Utils.errorToast(R.string.dialog_not_managed);
                    break;
            }
        }
    };
}
