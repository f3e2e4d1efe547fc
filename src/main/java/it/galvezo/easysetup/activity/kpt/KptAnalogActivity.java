/*
 * Edits the settings of one analog input (index 0 or 1, taken from the launching intent): scale
 * start, full scale, offset, input type, warm-up time and curve type. onCreate copies the
 * instrument's CFG_ANALOG structure into the managed-structure store as an actual/saved pair and
 * keeps a separate copy of this input's ANALOG sub-structure that the widgets read and write.
 * onResume reloads calibration and custom-curve data that other screens may have changed.
 * updateDataFromFields writes the edited values back and places the profile in mSaveParams under
 * "PROFILE". Buttons open the custom-curve or calibration screen only after the base class has
 * handled saving.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCustomCurveStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.kpt.VarsUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil.Var;

import java.lang.reflect.Method;
import java.util.HashMap;

public class KptAnalogActivity extends ActivityConfig {    
    
    /**
     * Intent extra key holding the zero-based analog index; callers must send 0 or 1.
     */
    public static String PARAM_INDEX = "index";
    
    /**
     * Inclusive bounds checked against the intent index in onCreate.
     */
    private static int mMinIndex = 0;
    private static int mMaxIndex = 1;
    
    private int mAnalogIndex;
    /**
     * One-based number shown to the user; index 0 is shown as 1.
     */
    private int mDisplayAnalogIndex;
    
    /**
     * Set when the custom-curve screen is opened and consumed once in the next onResume, which
     * then calls validate().
     */
    private boolean mNeedValidation;
    /**
     * While true, goBack shows a warning instead of leaving; setFormError sets it and
     * clearFormErrors resets it.
     */
    private boolean mHasValidationError;
    
    /**
     * Working copy of this input's ANALOG sub-structure; it is separate from the managed
     * structures until updateDataFromFields writes it back.
     */
    private AnalogCfgStruct mActualAnalogCfgStruct;
    private AnalogCustomCurveStruct mActualCustomCurveCfgStruct;

    private EditText edtBeginScale;
    private EditText edtFullScale;
    private EditText edtOffset;
    private TextView txtMuBeginScale;
    private TextView txtMuFullScale;
    private TextView txtMuOffset;
    private Spinner spnInputType;
    private Spinner spnWarmUp;
    private Spinner spnCurveType;
    private Button btnCustomCurve;

    /**
     * Handle returned by addStructures, used to fetch the actual and saved AnalogGeneralCfgStruct
     * copies.
     */
    private int mAnalogGeneralStructIndex;

    // Riferimento alla configurazione di Variabili in corso di modifica
    private VarInfo mVarInfo;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_analog);
        
        // Devices without analog hardware are closed before any widget or structure is set up.
        if (!FactoryConfig.getInstance().hasAnalogs()) {
            closeWithError(R.string.act_kpt_analog_msg_no_hardware);
            return;
        }

        mNeedValidation = false;

        // Leggo l'indice dell'analogico in modifica
        mAnalogIndex = getIntent().getIntExtra(PARAM_INDEX, -1);
        // Only indexes 0 and 1 are accepted. After closeWithError the rest of onCreate is skipped.
        if (mAnalogIndex<mMinIndex || mAnalogIndex>mMaxIndex) {
            closeWithError(R.string.act_kpt_analog_index_error);
            return;
        }

        mDisplayAnalogIndex = mAnalogIndex + 1;

        // Imposto la label "Impostazioni Generali" in modo dinamico
        TextView labelImpostazioniGenerali = (TextView)findViewById(R.id.txtLabelImpostazioniGenerali);
        labelImpostazioniGenerali.setText(getString(R.string.act_kpt_analog_general_settings, mDisplayAnalogIndex));
        
        edtBeginScale   = (EditText)findViewById(R.id.edtInizioScala);
        edtFullScale    = (EditText)findViewById(R.id.edtFondoScala);
        edtOffset       = (EditText)findViewById(R.id.edtOffset);
        txtMuBeginScale = (TextView)findViewById(R.id.txtMuBeginScale);
        txtMuFullScale  = (TextView)findViewById(R.id.txtMuFullScale);
        txtMuOffset     = (TextView)findViewById(R.id.txtMuOffset);
        spnInputType     = (Spinner)findViewById(R.id.spnTipoIngresso);
        spnWarmUp       = (Spinner)findViewById(R.id.spnTempoWarmUp);
        spnCurveType     = (Spinner)findViewById(R.id.spnTipoCurva);
        btnCustomCurve   = (Button)findViewById(R.id.btnCustomCurve);
        
        // Allows the spinners to take focus on touch, so focus can move off the EditTexts.
        spnInputType.setFocusableInTouchMode(true);
        spnWarmUp.setFocusableInTouchMode(true);
        spnCurveType.setFocusableInTouchMode(true);
        
        // Setto array interfaccia valori Spinner
        boolean isKptOldVersion = false;
        Instrument instrument = mInstrumentConnection.getInstrument();
        // Older firmware gets a different warm-up value list. For example, a mini-flow instrument
        // whose firmware is earlier than MKP_FLOW_V1R1__1_3_5 uses
        // act_kpt_analog_warm_up_old_values. Any other instrument type always gets the current
        // list.
        if ((instrument.isKaptorMiniFlow() &&
                mInstrumentConnection.getFwInfo().isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_5))
            ||
            (instrument.isKaptorMiniStnd() &&
                mInstrumentConnection.getFwInfo().isPriorThan(FwVersion.MKP_STND_V1R1__1_0_1))) {
            isKptOldVersion = true;
        }
        int warmUpArrayResId = isKptOldVersion ?
                               R.array.act_kpt_analog_warm_up_old_values :
                               R.array.act_kpt_analog_warm_up_values;
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, warmUpArrayResId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnWarmUp.setAdapter(adapter);
                
        // Re-enables or disables the custom-curve button whenever the curve type changes,
        // including the selection made by updateSpinner.
        spnCurveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateCurveTypeGui();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Creo copia indipendente della struttura sorgente
        try {
            AvailableStructs structIndex = AvailableStructs.CFG_ANALOG;
            AnalogGeneralCfgStruct orginalStruct = (AnalogGeneralCfgStruct)mInstrumentConnection
                                                        .getCurrentProfile()
                                                        .getStructure(structIndex);

            // Two separate copies of the device structure are registered, an actual copy that
            // receives edits and a saved copy as the reference. Passing the same object twice
            // would make edits change both.
            mAnalogGeneralStructIndex = mManagedStrustures.addStructures(
                new AnalogGeneralCfgStruct(orginalStruct),
                new AnalogGeneralCfgStruct(orginalStruct),
                structIndex.getOperationSet()
            );

            // Copies the ANALOG entry at mAnalogIndex so widget edits do not touch orginalStruct
            // until they are written back.
            mActualAnalogCfgStruct = new AnalogCfgStruct((AnalogCfgStruct)orginalStruct.getSubStructure(
                "ANALOG", mAnalogIndex
            ));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Ottengo la copia della variabile in corso di modifica
        VarsUtil varUtils = VarsUtil.getNewInstance(getInstrumentConnection().getCurrentProfile());
        // After the index check only 0 or 1 reach here, so any non-zero index selects AN2. The
        // variable supplies the unit shown next to the numeric fields.
        if (mAnalogIndex == 0) {
            mVarInfo = varUtils.get(Var.AN1);
        } else {
            mVarInfo = varUtils.get(Var.AN2);
        }
        
        // Fills the widgets from mActualAnalogCfgStruct; this must run after that struct and
        // mVarInfo are set.
        updateFieldsFromData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Replaces mSaveParams with a new map on every resume, dropping any "PROFILE" entry put
        // there earlier.
        setDefaultSaveParams();

        // Calibration data may have been changed by the calibration screen, so it is copied from
        // the connection's current profile into the profile being edited.
        try {
            // Aggiorno i dati di calibrazione degli analogici in base al profilo appena ricevuto dalla periferica
            mActualProfile.setStructure(
                AvailableStructs.CFG_CAL_ANALOG,
                mInstrumentConnection.getCurrentProfile().getStructure(AvailableStructs.CFG_CAL_ANALOG)
            );

            AvailableStructs structIndex = AvailableStructs.CFG_ANALOG;
            AnalogGeneralCfgStruct originalStruct = (AnalogGeneralCfgStruct)mInstrumentConnection
                                                        .getCurrentProfile()
                                                        .getStructure(structIndex);

            // Se la struttura degli analogici e' cambiata (tramite la custom-curve) allora c'e' da ricaricare
            // i dati, quindi in fase di onResume() li reimposto

            mActualCustomCurveCfgStruct = new AnalogCustomCurveStruct((AnalogCustomCurveStruct)originalStruct.getSubStructure(
                "CUSTOM_CURVE", mAnalogIndex
            ));
            // Setto il dato appena ottenuto al profilo configurato dall'utente in modo da avere il profilo aggiornato
            // ad ogni Resume attivita'
            mManagedStrustures
                .getActualStructure(mAnalogGeneralStructIndex)
                .setSubStructValues("CUSTOM_CURVE", mActualCustomCurveCfgStruct, mAnalogIndex);
            // The reloaded curve is written to both the saved and the actual copy, so the two stay
            // equal for that sub-structure. Writing only the actual copy would leave them
            // different.
            mManagedStrustures
                .getSavedStructure(mAnalogGeneralStructIndex)
                .setSubStructValues("CUSTOM_CURVE", mActualCustomCurveCfgStruct, mAnalogIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only true after goToCustomCurveActivity, so validation runs once, on the first resume
        // after returning from the curve screen.
        if (mNeedValidation){
            Log.d("control", "Validate");
            mNeedValidation = false;
            validate();
        }
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // Reads the widgets into the working ANALOG copy; spinner fields store the selected item.
        updateDataValue(edtBeginScale,   "INIZIO_SCALA",   mActualAnalogCfgStruct);
        updateDataValue(edtFullScale,    "FONDO_SCALA",    mActualAnalogCfgStruct);
        updateDataValue(edtOffset,       "OFFSET",         mActualAnalogCfgStruct);
        updateDataValue(spnInputType,     "INPUT_4_20",     mActualAnalogCfgStruct);
        updateDataValue(spnWarmUp,       "TEMPO_WARM_UP",  mActualAnalogCfgStruct);
        updateDataValue(spnCurveType,     "CURVA_CUSTOM",   mActualAnalogCfgStruct);

        // Both sub-structures are pushed into the managed actual copy, which then replaces
        // CFG_ANALOG in mActualProfile. mSaveParams must already exist, which setDefaultSaveParams
        // in onResume ensures.
        try {
            // Imposto i dati nel profilo attuale che sto cambiando
            mManagedStrustures
                .getActualStructure(mAnalogGeneralStructIndex)
                .setSubStructValues("ANALOG", mActualAnalogCfgStruct, mAnalogIndex);
            mManagedStrustures
                .getActualStructure(mAnalogGeneralStructIndex)
                .setSubStructValues("CUSTOM_CURVE", mActualCustomCurveCfgStruct, mAnalogIndex);

            mActualProfile.setStructure(
                AvailableStructs.CFG_ANALOG,
                mManagedStrustures.getActualStructure(mAnalogGeneralStructIndex)
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Riporto l'attuale profilo modificato
        mSaveParams.put("PROFILE", mActualProfile);
    }
    
    @Override
    protected void updateFieldsFromData() {
        updateTextAsDouble(edtBeginScale,   "INIZIO_SCALA",   mActualAnalogCfgStruct);
        updateTextAsDouble(edtFullScale,    "FONDO_SCALA",    mActualAnalogCfgStruct);
        updateTextAsDouble(edtOffset,       "OFFSET",         mActualAnalogCfgStruct);
        updateSpinner(spnInputType,     "INPUT_4_20",     mActualAnalogCfgStruct);
        updateSpinner(spnWarmUp,       "TEMPO_WARM_UP",  mActualAnalogCfgStruct);
        updateSpinner(spnCurveType,     "CURVA_CUSTOM",   mActualAnalogCfgStruct);

        // Aggiorno le unità di misura
        String strMeasureUnit = "[" + mVarInfo.getMeasureUnit() + "]";
        // The same bracketed unit, for example "[" + unit + "]", is shown for scale start, full
        // scale and offset.
        txtMuBeginScale.setText(strMeasureUnit);
        txtMuFullScale.setText(strMeasureUnit);
        txtMuOffset.setText(strMeasureUnit);
        
        // Called last so the button state matches the curve type just loaded into the spinner.
        updateGui();
    }
    
    private void updateGui() {
        updateCurveTypeGui();
    }

    private void updateCurveTypeGui() {
        // Only spinner position 1 enables the custom-curve button; every other position disables
        // it.
        boolean curvaCustomVisible = spnCurveType.getSelectedItemPosition() == 1;
        btnCustomCurve.setEnabled(curvaCustomVisible);
    }

    /**
     * Resets the flag that goBack checks and clears errors only on the three numeric fields.
     */
    @Override
    protected void clearFormErrors() {
        mHasValidationError = false;
        clearFieldError(edtBeginScale);
        clearFieldError(edtFullScale);
        clearFieldError(edtOffset);
    }

    @Override
    protected void setFormError(String field, String desc) {
        mHasValidationError = true;

        // Maps validation field names to a case number. "INIZIO_SCALA", "FONDO_SCALA" and "OFFSET"
        // map to 0 to 2 and put the error on the matching EditText. "POINT", "ANALOG_VAL_0" and
        // "AN_INVALID_TIMING" map to 3 to 5 and open a warning dialog. Any other name maps to -1.
        // For example "OFFSET" gives 2, which marks edtOffset.
        int id = 0;
        if (field.equals("INIZIO_SCALA")) {
            id = 0;
        } else if (field.equals("FONDO_SCALA")) {
            id = 1;
        } else if (field.equals("OFFSET")) {
            id = 2;
        } else if (field.equals("POINT")) {
            id = 3;
        } else if (field.equals("ANALOG_VAL_0")) {
            id = 4;
        } else if (field.equals("AN_INVALID_TIMING")) {
            id = 5;
        } else {
            id = -1;
        }
        switch (id) {
            case 0:
                setFieldError(edtBeginScale, desc);
                break;
            case 1:
                setFieldError(edtFullScale, desc);
                break;
            case 2:
                setFieldError(edtOffset, desc);
                break;
            case 3:
                makeAlertDialog(R.string.dialog_warning, desc);
                break;
            case 4:
                makeAlertDialog(R.string.dialog_warning, desc);
                break;
            case 5:
                makeAlertDialog(R.string.dialog_warning, desc);
                break;
            // Unknown field names are shown as a toast with the field name in front of the
            // description.
            default:
                Utils.errorToast(field + " " + desc);
        }
    }
    
    @Override
    protected void goBack(){
        // Leaving is refused while an error from the last validation remains, and a message says
        // the values must be fixed and saved.
        if (!mHasValidationError) {
            super.goBack();
        } else {
            makeAlertDialog(
                    getString(R.string.dialog_warning),
                    getString(R.string.act_kpt_config_msg_necessary_fix_and_save)
            );
        }
    }
    
    public void doClick(View v){
        switch (v.getId()) {
            case R.id.btnCustomCurve: {
                try {
                    // getMethod finds only public methods by exact name with no parameters.
                    // Renaming goToCustomCurveActivity or setDefaultSaveParams, or making either
                    // non-public, throws NoSuchMethodException, which is only printed, so the
                    // button does nothing.
                    Method actionMethod = KptAnalogActivity.class.getMethod("goToCustomCurveActivity");
                    Method saveMethod = KptAnalogActivity.class.getMethod("setDefaultSaveParams");
                    // Overrides the mode of 1 set by setDefaultSaveParams, only for this action;
                    // the calibration action keeps mode 1.
                    mSaveParams.put("VALIDATE_PARAM_MODE", 2);
                    doActionIfSaved(actionMethod, new Object[0], actionMethod, new Object[0], saveMethod, new Object[0]);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btnCalibration: {
                try {
                    Method actionMethod = KptAnalogActivity.class.getMethod("goToCalibrationActivity");
                    Method saveMethod = KptAnalogActivity.class.getMethod("setDefaultSaveParams");
                    doActionIfSaved(actionMethod, new Object[0], actionMethod, new Object[0], saveMethod, new Object[0]);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                Utils.errorToast(getString(R.string.dialog_not_managed));
                break;
        }
    }

    public void setDefaultSaveParams() {
        // A new map is created, so any key added earlier, such as "PROFILE" or a mode of 2, is
        // lost.
        mSaveParams = new HashMap<>();
        mSaveParams.put("ANALOG_INDEX", mAnalogIndex);
        mSaveParams.put("VALIDATE_PARAM_MODE", 1);
        mSaveParams.put("AN_VALIDATE_TIMING", true);
    }

    public void goToCustomCurveActivity() {
        // Makes the next onResume run validation after the curve screen closes.
        mNeedValidation = true;

        Bundle extras = new Bundle();
        extras.putInt(KptAnalogCustomCurveActivity.PARAM_INDEX, mAnalogIndex);
        // Limits the curve screen to mMaxNumeroPunti points, which is 20.
        extras.putInt(KptAnalogCustomCurveActivity.PARAM_MAX_POINTS, mMaxNumeroPunti);
        Intent i = new Intent(this, KptAnalogCustomCurveActivity.class);
        i.putExtras(extras);
        startActivity(i);
    }
    
    public void goToCalibrationActivity() {
        // The input-type spinner position is passed as the analog type, so the calibration screen
        // gets the value currently selected in the spinner, whether or not it has been saved.
        int analogType = spnInputType.getSelectedItemPosition();
        Bundle extras = new Bundle();
        extras.putInt(KptAnalogCalibrationActivity.PARAM_INDEX, mAnalogIndex);
        extras.putInt(KptAnalogCalibrationActivity.PARAM_ANALOG_TYPE, analogType);
        Intent i = new Intent(this, KptAnalogCalibrationActivity.class);
        i.putExtras(extras);
        startActivity(i);
    }

    // Numero di punti massimi che l'utente può configurare nella custom curve
    private final int mMaxNumeroPunti = 20;
}
