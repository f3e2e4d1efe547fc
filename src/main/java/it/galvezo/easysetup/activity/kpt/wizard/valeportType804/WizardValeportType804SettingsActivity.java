/*
 * Runs a six-step settings wizard for a Modbus probe, showing one view group per step: pipe
 * diameter, flow units, profile and insertion factors, flow direction, cycle time and samples. On
 * creation it fills the controls from the session's edited parameters and opens the pipe step.
 * goToNextStep validates the current step's input, stores it in mModbusProbeWizardSession and
 * advances; goToPreviousStep walks back and finishes the activity from the first step. Entering
 * the factors step compares the probe's stored factors with those computed for each standard
 * insertion position to preselect the spinner. The last step writes the chosen flow unit into the
 * matching Modbus register variable and calls saveAndUpload, and a completed structure write opens
 * the write activity.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.util.Locale;

/**
 * Step state lives in mCurrentStep and mGuiGroups from WizardValeportType804. Each value is
 * written into mModbusProbeWizardSession as soon as its step passes validation, so going back and
 * then forward again re-validates from the fields.
 */
public class WizardValeportType804SettingsActivity extends WizardValeportType804{

    // GUI : Settings group
    private EditText        edtPipeDiameter;
    /**
     * Spinner positions must line up with the MU_FLOW_* constants.
     */
    private Spinner         spnFlowMu;
    /**
     * Positions map to INSERTION_*, CYCLE_*_INDEX and SAMPLING_*_INDEX; the direction position is
     * stored as-is, and only 0 and 1 are read back.
     */
    private Spinner         spnInsertion,spnDirection,spnCycleTime,spnSamples;
    private EditText        edtProfileFactor;
    private EditText        edtInsertionFactor, edtCycleTime ,edtSamples;

    /**
     * Step numbers run 1 to 6 with no gaps; goToPreviousStep and goToNextStep hard-code this
     * chain, so a new step needs both switches and the group map in onCreate updated.
     */
    private final int       STEP_PIPE                   = 1;
    private final int       STEP_FLOW_UM                = 2;
    private final int       STEP_FACTORS                = 3;
    private final int       STEP_DIRECTION              = 4;
    private final int       STEP_CYCLE_TIME             = 5;
    private final int       STEP_SAMPLES                = 6;

    /**
     * Position 0 is a placeholder entry that the flow units step rejects.
     */
    private final int       MU_FLOW_NO_SELECTION        = 0;
    private final int       MU_FLOW_L_S                 = 1;
    private final int       MU_FLOW_MC_H                = 2;

    /**
     * These positions are also the values goToStep searches with and calculateFactors switches on,
     * so reordering the spinner entries means changing them here too.
     */
    private final int       INSERTION_EIGHTH            = 0;
    private final int       INSERTION_HALF              = 1;
    private final int       INSERTION_SEVEN_EIGHTH      = 2;
    private final int       INSERTION_CUSTOM            = 3;

    /**
     * Each preset index pairs with the cycle value below it, index to value in updateCycle and
     * value to index in updateFieldsFromData.
     */
    private final int       CYCLE_HIGH_PERFORMANCE_INDEX = 0;
    private final int       CYCLE_BALANCED_INDEX = 1;
    private final int       CYCLE_LONG_LIFE_INDEX = 2;
    private final int       CYCLE_CUSTOM_INDEX = 3;

    /**
     * All three presets lie inside the 15..128 range the cycle step accepts.
     */
    private final int       CYCLE_HIGH_PERFORMANCE = 21;
    private final int       CYCLE_BALANCED = 59;
    private final int       CYCLE_LONG_LIFE = 119;

    /**
     * The standard value 6 lies inside the 1..15 range the samples step accepts.
     */
    private final int       SAMPLING_STANDARD_INDEX = 0;
    private final int       SAMPLING_CUSTOM_INDEX = 1;
    private final int       SAMPLING_STANDARD = 6;


    /**
     * Either "l/s" or "mc/h", set when the flow units step passes and written to the Modbus
     * variable by saveMeasurementUnit; it is null until that step has passed in this instance.
     */
    private String mFlowMeasurementUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or those lookups return null.
        setContentView(R.layout.activity_wizard_valeport_type804_settings);

        // Populate Groups Map
        mGuiGroups.put(STEP_PIPE, (Group)findViewById(R.id.grpPipe));
        mGuiGroups.put(STEP_FLOW_UM, (Group)findViewById(R.id.grpMeasurementUnits));
        mGuiGroups.put(STEP_FACTORS, (Group)findViewById(R.id.grpFactors));
        mGuiGroups.put(STEP_DIRECTION, (Group)findViewById(R.id.grpDirection));
        mGuiGroups.put(STEP_CYCLE_TIME, (Group)findViewById(R.id.grpCycleTime));
        mGuiGroups.put(STEP_SAMPLES, (Group)findViewById(R.id.grpSamples));

        // Populate controls
        edtPipeDiameter     = (EditText) findViewById(R.id.edtPipeDiameter);
        spnFlowMu           = (Spinner)  findViewById(R.id.spnFlowMu);
        spnInsertion        = (Spinner)  findViewById(R.id.spnInsertion);
        edtProfileFactor    = (EditText) findViewById(R.id.edtProfileFactor);
        edtInsertionFactor  = (EditText) findViewById(R.id.edtInsertionFactor);
        spnDirection        = (Spinner)  findViewById(R.id.spnDirection);
        spnCycleTime        = (Spinner)  findViewById(R.id.spnCycleTime);
        edtCycleTime        = (EditText) findViewById(R.id.edtCycleTime);
        spnSamples          = (Spinner)  findViewById(R.id.spnSamples);
        edtSamples          = (EditText) findViewById(R.id.edtSamples)  ;

        // Configure spinners
        spnFlowMu.setFocusableInTouchMode(true);
        spnInsertion.setFocusableInTouchMode(true);
        spnDirection.setFocusableInTouchMode(true);
        spnCycleTime.setFocusableInTouchMode(true);
        spnSamples.setFocusableInTouchMode(true);
        // Each listener copies a preset into its text field and enables the field only for the
        // custom entry; they are registered before updateFieldsFromData, so selections made there
        // also reach them.
        spnInsertion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFactors(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spnCycleTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCycle(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spnSamples.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSamples(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Controls are filled before the first step is shown; only STEP_FACTORS triggers the
        // insertion lookup in goToStep.
        updateFieldsFromData();
        goToStep(STEP_PIPE);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String controlName, String errorMessage) {

    }

    /**
     * Each parameter is read in its own try block, so one missing or mistyped value leaves only
     * that control untouched. Casting the Object to float or long needs a stored Float or Long;
     * any other type throws and is only printed.
     */
    @Override
    protected void updateFieldsFromData() {
        try {
            float pipeDiam = (float) mModbusProbeWizardSession.getEditedParam(ParameterName.PIPE_DIAMETER);
            // Shown as a rounded whole number, e.g. 250.6 becomes "251".
            edtPipeDiameter.setText(String.valueOf(Math.round(pipeDiam)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            long flowMu = (long) mModbusProbeWizardSession.getEditedParam(ParameterName.FLOW_VOLUME_UNIT);
            long flowTu = (long) mModbusProbeWizardSession.getEditedParam(ParameterName.FLOW_TIME_UNIT);
            // Volume and time unit pairs (0,0) map to l/s and (2,2) to mc/h; any other pair
            // selects the placeholder, which the flow units step will reject.
            if ( flowMu == 0 && flowTu == 0 ) {
                spnFlowMu.setSelection(MU_FLOW_L_S);
            } else if ( flowMu == 2 && flowTu == 2 ) {
                spnFlowMu.setSelection(MU_FLOW_MC_H);
            } else {
                spnFlowMu.setSelection(MU_FLOW_NO_SELECTION);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Custom is the starting choice; goToStep(STEP_FACTORS) may later replace it with a
        // matching standard position.
        spnInsertion.setSelection(INSERTION_CUSTOM);
        try {
            float prFact = (float) mModbusProbeWizardSession.getEditedParam(ParameterName.PROFILE_FACTOR);
            // Locale.US gives a dot decimal separator that Float.parseFloat in goToNextStep
            // accepts, e.g. 0.9 shows as "0.900".
            edtProfileFactor.setText(String.format(Locale.US,"%.3f", prFact));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            float insFact = (float) mModbusProbeWizardSession.getEditedParam(ParameterName.INSERTION_FACTOR);
            edtInsertionFactor.setText(String.format(Locale.US,"%.3f", insFact));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            long curDir = (long) mModbusProbeWizardSession.getEditedParam(ParameterName.DIRECTION);
            // Values outside 0..1 leave the direction spinner as it is.
            if ( curDir >= 0 && curDir <= 1 ) {
                spnDirection.setSelection(Math.round(curDir));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            long cycleTime = (long) mModbusProbeWizardSession.getEditedParam(ParameterName.CYCLE_TIME);
            int cycleT = (int)cycleTime;
            // Any value other than the three presets selects custom, e.g. 30 gives index 3 while
            // 59 gives index 1; the raw value goes into the field either way.
            int cycleSEL = CYCLE_CUSTOM_INDEX;
            switch (cycleT) {
                case CYCLE_HIGH_PERFORMANCE:
                    cycleSEL = CYCLE_HIGH_PERFORMANCE_INDEX;
                    break;
                case CYCLE_BALANCED:
                    cycleSEL = CYCLE_BALANCED_INDEX;
                    break;
                case CYCLE_LONG_LIFE:
                    cycleSEL = CYCLE_LONG_LIFE_INDEX;
                    break;
                    default:
                        break;
            }
            spnCycleTime.setSelection(cycleSEL);
            edtCycleTime.setText(String.valueOf(cycleTime));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            long samples = (long) mModbusProbeWizardSession.getEditedParam(ParameterName.SAMPLES);
            // Only exactly 6 selects the standard entry; any other count, e.g. 10, selects custom.
            int sampSEL = SAMPLING_CUSTOM_INDEX;
            int sampling = (int)samples;
            if ( sampling == SAMPLING_STANDARD ){
                sampSEL = SAMPLING_STANDARD_INDEX;
            }
            spnSamples.setSelection(sampSEL);
            edtSamples.setText(String.valueOf(samples));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    // Generic onclick handler
    public void doClick(View v) {

        // No view id has its own case, so every click routed here only shows the not-managed
        // toast.
        int id = v.getId();
        switch (id) {
            default: {
                Utils.errorToast(R.string.dialog_not_managed);
                break;
            }
        }



    }

    @Override
    public void goToPreviousStep() {
        // Going back neither validates nor saves the current fields; from the first step it closes
        // the activity.
        switch (mCurrentStep) {
            case STEP_PIPE:
                finish();
                break;
            case STEP_FLOW_UM:
                goToStep(STEP_PIPE);
                break;
            case STEP_FACTORS:
                goToStep(STEP_FLOW_UM);
                break;
            case STEP_DIRECTION:
                goToStep(STEP_FACTORS);
                break;
            case STEP_CYCLE_TIME:
                goToStep(STEP_DIRECTION);
                break;
            case STEP_SAMPLES:
                goToStep(STEP_CYCLE_TIME);
                break;
        }
    }

    @Override
    public void goToNextStep() {

        // Only defaults: the units and factors cases overwrite flowMu, flowTu and insVal before
        // using them, and insertYPosition is the left shift applied to insVal.
        int flowMu = 0, flowTu = 2;
        int insVal = 5, insertYPosition = 8;

        // Any parse or range failure inside a case lands in its catch, shows that step's error and
        // stays on the current step.
        switch (mCurrentStep) {
            case STEP_PIPE: {
                try {
                    int piDiam = Integer.parseInt(edtPipeDiameter.getText().toString());
                    // Accepts 100..6000 inclusive; empty or non-numeric text throws
                    // NumberFormatException and gets the same message.
                    if ( piDiam < 100 || piDiam > 6000 ) throw new Exception("Invalid");
                    mModbusProbeWizardSession.setEditedParam(ParameterName.PIPE_DIAMETER, piDiam);
                    goToStep(STEP_FLOW_UM);
                } catch (Exception ex) {
                    showStepError(getString(R.string.act_wizard_valeport_type804_settings_err_internal_diameter, 100, 6000));
                }
            }
            break;
            case STEP_FLOW_UM: {
                try {
                    int flowUnitIndex = spnFlowMu.getSelectedItemPosition();
                    if (flowUnitIndex == MU_FLOW_NO_SELECTION ){
                        throw new Exception("Invalid");
                    }
                    // mc/h stores units 2 and 2 and l/s stores 0 and 0, the pairs
                    // updateFieldsFromData maps back to spinner positions.
                    if (flowUnitIndex == MU_FLOW_MC_H ){
                        mFlowMeasurementUnit = "mc/h";
                        flowMu = 2;
                        flowTu = 2;
                    } else {
                        mFlowMeasurementUnit = "l/s";
                        flowMu = 0;
                        flowTu = 0;
                    }
                    mModbusProbeWizardSession.setEditedParam(ParameterName.FLOW_VOLUME_UNIT, flowMu);
                    mModbusProbeWizardSession.setEditedParam(ParameterName.FLOW_TIME_UNIT, flowTu);
                    goToStep(STEP_FACTORS);
                } catch (Exception ex) {
                    showStepError(R.string.act_wizard_valeport_type804_settings_err_units);
                }
            }
            break;
            case STEP_FACTORS: {
                try {
                    // The raw position and the shifted value are stored before either factor is
                    // checked, so they stay in the session even when a factor is then rejected.
                    mModbusProbeWizardSession.setEditedParam(ParameterName.INSERTION_POSITION,spnInsertion.getSelectedItemPosition());
                    // Position becomes a code shifted left by 8: eighth 1<<8 = 256, half 3<<8 =
                    // 768, seven-eighth 5<<8 = 1280, custom or anything else 2<<8 = 512.
                    switch (spnInsertion.getSelectedItemPosition()) {
                        case INSERTION_EIGHTH :
                            insVal = 1;
                            break;
                        case INSERTION_HALF:
                            insVal = 3;
                            break;
                        case INSERTION_SEVEN_EIGHTH:
                            insVal = 5;
                            break;
                            default:
                                insVal = 2;
                    }
                    mModbusProbeWizardSession.setEditedParam(ParameterName.INSERTION_POSITION_VALUE, insVal << insertYPosition);
                    float prfact = Float.parseFloat(edtProfileFactor.getText().toString());
                    // Profile factor must lie in 0..10 and insertion factor in 0..2, the limits
                    // passed to the error text.
                    if (prfact < 0 || prfact > 10) throw new Exception("Invalid");
                    mModbusProbeWizardSession.setEditedParam(ParameterName.PROFILE_FACTOR, prfact);
                    float insfact = Float.parseFloat(edtInsertionFactor.getText().toString());
                    if (insfact < 0 || insfact > 2) throw new Exception("Invalid");
                    mModbusProbeWizardSession.setEditedParam(ParameterName.INSERTION_FACTOR, insfact);
                    goToStep(STEP_DIRECTION);
                } catch (Exception ex) {
                    showStepError(getString(R.string.act_wizard_valeport_type804_settings_err_factors, 0, 10, 0, 2));
                }
            }
            break;
            case STEP_DIRECTION: {
                try {
                    mModbusProbeWizardSession.setEditedParam(ParameterName.DIRECTION, spnDirection.getSelectedItemPosition());
                    goToStep(STEP_CYCLE_TIME);
                } catch (Exception ex) {
                    showStepError(R.string.act_wizard_valeport_type804_settings_err_flow_direction);
                }
            }
            break;
            case STEP_CYCLE_TIME: {
                try {
                    int cycleTime = Integer.parseInt(edtCycleTime.getText().toString());
                    // Accepts 15..128 inclusive, which covers all three presets.
                    if (cycleTime < 15 || cycleTime > 128) throw new Exception();
                    mModbusProbeWizardSession.setEditedParam(ParameterName.CYCLE_TIME, cycleTime);
                    goToStep(STEP_SAMPLES);
                } catch (Exception ex) {
                    showStepError(getString(R.string.act_wizard_valeport_type804_settings_err_sampling, 15, 128));
                }
            }
            break;
            case STEP_SAMPLES: {
                try {
                    int samples = Integer.parseInt(edtSamples.getText().toString());
                    // Accepts 1..15 inclusive. This case calls no goToStep; the wizard moves on
                    // only through doAfterStructureWriteComplete.
                    if (samples < 1 || samples > 15) throw new Exception();
                    mModbusProbeWizardSession.setEditedParam(ParameterName.SAMPLES, samples);
                    saveMeasurementUnit();
                } catch (Exception ex) {
                    showStepError(getString(R.string.act_wizard_valeport_type804_settings_err_pulses, 1,15));
                }
            }
            break;
        }
        
    }

    /**
     * Entering STEP_FACTORS from either direction also preselects the insertion spinner. It reads
     * the probe's own diameter and factors via getProbeParam, not the edited ones, and falls back
     * to custom if any read fails.
     */
    @Override
    protected void goToStep(int stepNumber) {
        super.goToStep(stepNumber);

        if ( stepNumber == STEP_FACTORS ) {

            int pipeDiam;
            double profFact, instFact, profFCust;

            try {

                pipeDiam = Math.round((float)mModbusProbeWizardSession.getProbeParam(ParameterName.PIPE_DIAMETER));
                profFact = (float)mModbusProbeWizardSession.getProbeParam(ParameterName.PROFILE_FACTOR);
                instFact = (float)mModbusProbeWizardSession.getProbeParam(ParameterName.INSERTION_FACTOR);

                // Rounded to three decimals exactly as calculateFactors rounds, so exact double
                // comparison can match, e.g. 0.86528 becomes 865 and then 0.865.
                profFCust = Math.round(profFact * 1000);
                profFCust = profFCust/1000;
                instFact = Math.round(instFact * 1000);
                instFact = instFact/1000;


            } catch (Exception ex) {
                spnInsertion.setSelection(INSERTION_CUSTOM);
                return;
            }

            boolean matchFound = false;

            // Look for a standard insertion position matching the probe factors
            int[] insList = {1, 0, 2};
            // Candidates are tried half, eighth, seven-eighth, and the first exact match wins.
            // Eighth and seven-eighth only match when the probe profile factor rounds to 1.000,
            // since calculateFactors leaves it at 1 for them.
            for ( int i = 0; i < insList.length; i++ ) {

                if ( !matchFound ) {
                    int ins = insList[i];
                    double[] fact = calculateFactors(pipeDiam, ins);

                    if ((fact[0] == profFCust)&&(fact[1] == instFact)) {
                        spnInsertion.setSelection(ins);
                        matchFound = true;
                        // Rewrites the fields from the edited diameter, which may differ from the
                        // probe diameter used for matching, and disables them.
                        updateFactors(ins);
                    }
                }
            }

            if ( !matchFound ) {
                spnInsertion.setSelection(INSERTION_CUSTOM);
            }

        }
    }

    /**
     * Called from the insertion spinner listener and from goToStep. A standard position fills both
     * factor fields from calculateFactors with three decimals and locks them; custom keeps the
     * current text and unlocks them. Reading the diameter through Number accepts whichever numeric
     * type was stored.
     */
    private void updateFactors(int position) {


        int pipeDiam;
        try {
            // If the edited diameter can't be read as a number, an alert is shown and the factor
            // fields and their enabled state are left unchanged.
            pipeDiam = ((Number) mModbusProbeWizardSession.getEditedParam(ParameterName.PIPE_DIAMETER)).intValue();
        } catch (Exception ex) {
            makeAlertDialog(R.string.dialog_system_error,"Invalid pipe internal diameter");
            return;
        }

        boolean custom = false;

        if ( position != INSERTION_CUSTOM ) {

            double[] factors = calculateFactors(pipeDiam, position);
            edtProfileFactor.setText(String.format(Locale.US, "%.3f", factors[0]));
            edtInsertionFactor.setText(String.format(Locale.US, "%.3f", factors[1]));

        } else {

            custom = true;

        }

        edtProfileFactor.setEnabled(custom);
        edtInsertionFactor.setEnabled(custom);

    }

    /**
     * Returns {profile factor, insertion factor} rounded to three decimals. Both start at 1 and
     * only the half position changes the profile factor. Custom or any unknown position returns
     * {0, 0}.
     */
    private double[] calculateFactors(int pipeDiam, int position) {

        double profFact = 1;
        double instFact = 1;

        switch (position) {
            case INSERTION_HALF: {

                // For half insertion the profile factor is the sum of sign[i]·coeff[i]·d^i for i =
                // 0..5. For d = 1000 this is 0.8357 + 0.091842 − 0.13251 + 0.10578 − 0.042038 +
                // 0.0065039 ≈ 0.86528, rounded to 0.865.
                final String profcoeff[] = {"8.357E-01", "9.1842E-05", "1.3251E-07", "1.0578E-10", "4.2038E-14", "6.5039E-18"};
                final int profSign[] = {1, 1, -1, 1, -1, 1};
                profFact = 0;

                for (int i = 0; i < profcoeff.length; i++) {
                    profFact = profFact + (profSign[i] * Double.parseDouble(profcoeff[i]) * Math.pow(pipeDiam, i));
                }
                // The 38d literal keeps the division in double. For d = 1000, 38/(1000π) ≈
                // 0.012096, so 1/0.987904 ≈ 1.01224, rounded to 1.012.
                instFact = 1 / ( 1 - 38d / (pipeDiam * Math.PI));

                break;
            }

            case INSERTION_EIGHTH: {

                // For d = 100: 12.09/100 + 1 + 1.3042/√100 = 0.1209 + 1 + 0.13042 = 1.25132,
                // rounded to 1.251.
                instFact = 12.09 / (double)pipeDiam + 1 + (1.3042 / Math.pow(pipeDiam, 0.5));
                break;

            }

            case INSERTION_SEVEN_EIGHTH: {

                // Same terms with the root term subtracted; for d = 100: 0.1209 + 1 − 0.13042 =
                // 0.99048, rounded to 0.990.
                instFact = 12.09 / (double)pipeDiam + 1 - (1.3042 / Math.pow(pipeDiam, 0.5));
                break;

            }

            default:
                return new double[2];

        }


        // Rounding the scaled value and dividing by 1000 keeps three decimals, e.g. 1.25132
        // becomes 1251 and then 1.251.
        profFact = Math.round(profFact * 1000);
        profFact = profFact/1000;
        instFact = Math.round(instFact * 1000);
        instFact = instFact/1000;

        double res[] = {profFact, instFact};
        return res;

    }

    /**
     * Preset positions write their cycle value into edtCycleTime and lock it; custom unlocks it
     * and keeps the current text. A position outside 0..3 locks the field and writes 0, which the
     * cycle step would reject.
     */
    private void updateCycle(int position) {

        boolean custom = false;
        int cycleT = 0;

        switch (position) {
            case CYCLE_HIGH_PERFORMANCE_INDEX: {
                cycleT = CYCLE_HIGH_PERFORMANCE;
                break;
            }
            case CYCLE_BALANCED_INDEX: {
                cycleT = CYCLE_BALANCED;
                break;
            }
            case CYCLE_LONG_LIFE_INDEX:{
                cycleT = CYCLE_LONG_LIFE;
                break;
            }
            case CYCLE_CUSTOM_INDEX: {
                custom = true;
                break;
            }
        }

        edtCycleTime.setEnabled(custom);

        if (!custom) {
            edtCycleTime.setText(String.valueOf(cycleT));
        }
    }

    /**
     * The standard position writes 6 and locks edtSamples; custom unlocks it and keeps the text.
     * Any other position locks it and writes 0, below the accepted 1..15.
     */
    private void updateSamples(int position) {

        boolean custom = false;
        int sample = 0;
        switch (position) {

            case SAMPLING_STANDARD_INDEX:{
                sample = SAMPLING_STANDARD;
                break;
            }
            case SAMPLING_CUSTOM_INDEX: {
                custom = true;
                break;
            }
        }

        edtSamples.setEnabled(custom);

        if (!custom) {
            edtSamples.setText(String.valueOf(sample));
        }
    }

    /**
     * Scans the first 20 register slots of the connection's current Modbus profile for the probe's
     * slave id at address 586. For each match it sets the unit on the variable at the same slot,
     * writes both back, stores the config in mActualProfile and calls saveAndUpload, so several
     * matches call it several times. With no match nothing is saved. Failures, such as a
     * non-Integer SLAVE_ID, are only logged, so the user sees no step error.
     */
    private void saveMeasurementUnit() {

        try {
            // Get current Modbus profile
            ModbusCfgStruct modbusCfg = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);

            // Slave ID of the probe
            int slaveId = mModbusProbeWizardSession.getSlaveId();

            // set measurement units
            for (int regIndex = 0; regIndex < 20; regIndex++) {
                ModbusRegisterStruct mbRegister = (ModbusRegisterStruct) modbusCfg.getSubStructure("REGISTERS", regIndex);
                int currentSlaveId = (Integer) mbRegister.getValue("SLAVE_ID");
                int currentAddress = (Integer) mbRegister.getValue("ADDRESS");


                if (currentSlaveId == slaveId && currentAddress == 586) {


                    // REGISTERS and VARS are read as parallel arrays: the variable for a register
                    // sits at the same slot index.
                    ModbusVarStruct mbVar = (ModbusVarStruct) modbusCfg.getSubStructure("VARS", regIndex);

                    mbVar.setValue("MEASURE_UNIT", mFlowMeasurementUnit, null);

                    // Set var
                    modbusCfg.setSubStructValues("REGISTERS", mbRegister, regIndex);
                    modbusCfg.setSubStructValues("VARS", mbVar, regIndex);


                    mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, modbusCfg);

                    saveAndUpload();
                }

            }
        } catch (Exception ex) {
            Log.e("MDB_T804", "Error setting register m.u.");
            ex.printStackTrace();
        }

    }


    /**
     * Once a structure write completes, the base handling runs first and then the wizard continues
     * to WizardValeportType804WriteActivity.
     */
    @Override
    @CallSuper
    protected void doAfterStructureWriteComplete() {
        super.doAfterStructureWriteComplete();
        goToNextActivity(this, WizardValeportType804WriteActivity.class);
    }
}
