/*
 * Edits two adjacent digital inputs as a pair, starting at the index passed in the intent extra (0
 * or 2, so inputs 1–2 or 3–4). Each input has an operating-mode spinner (inactive, state, counter,
 * counter with average), a pulse value and an average. These map onto COUNTER_ENABLED, INCR and
 * AVERAGE of the DIGITAL substructures in CFG_DIGITAL_COUNTER, and onto the input's logging flag
 * in CFG_GENERAL for flow instruments or in CFG_VARLOG for standard ones. onCreate registers
 * managed copies, then updateFieldsFromData fills the widgets and calls updateGui, while
 * updateDataFromFields writes everything back. A reset-total button sends MSG_CLR_DIG_CNT after
 * confirmation, and onProcessFinish reports the reply.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.HashMap;

public class KptDigitalCoupledActivity extends ActivityConfig {

    public static String PARAM_INDEX = "index";

    /**
     * Tags the reset packet so onProcessFinish can tell its reply apart from other requests.
     */
    private final int REQUEST_RESET_TOTAL = 205;

    private Instrument mInstrument;
    /**
     * Absolute indexes of the two inputs, e.g. extra 2 gives {2, 3}. They select the DIGITAL
     * substructures, the digitalVars entries and the byte sent on reset.
     */
    private int[] mDigitalIndex;
    /**
     * One-based numbers shown in labels, e.g. {3, 4} for extra 2.
     */
    private int[] mDisplayDigitalIndex;
    /**
     * Only pair starts 0 and 2 pass validation, so index+1 stays inside the four-entry digitalVars
     * array.
     */
    private final int[] mAdmittedIndexes = {0, 2};

    private int mDigitalGeneralStructIndex;
    private DigitalCfgStruct[] mActualDigitalCfgStruct;
    private VarInfo[] mDigitalVarInfo;

    private int mGeneralStructIndex;
    private int mVarlogStructIndex;

    private final int mManagedDigitalNumber = 2;
    /**
     * These mode values equal the operating-mode spinner positions, which updateDataFromFields and
     * updateGui switch on directly.
     */
    private final int MODE_INACTIVE = 0;
    private final int MODE_STATE = 1;
    private final int MODE_COUNTER = 2;
    private final int MODE_COUNTER_AVERAGE = 3;

    /**
     * The average spinner position is stored unchanged as AVERAGE, so position 0 means no
     * averaging.
     */
    private final int AVRG_NO = 0;
    private final int AVRG_SECOND = 1;
    private final int AVRG_MINUTE = 2;
    private final int AVRG_HOUR = 3;

    /**
     * Indexed by absolute digital index, not by position within the pair.
     */
    private VarsUtil.Var[] digitalVars = {VarsUtil.Var.DI1, VarsUtil.Var.DI2, VarsUtil.Var.DI3, VarsUtil.Var.DI4};
    /**
     * Replaced in onCreate by one flag per managed input, taken from each input's VarInfo.
     */
    private boolean[] mVarLogEnabled = {false, false};

    private TextView[] txtLabelDigital;
    private Spinner[] spnOperatingMode;
    private Group[] grpPulseValue;
    private EditText[] edtPulseValue;
    private Group[] grpAverage;
    private Spinner[] spnAverage;
    private Button[] btnResetTote;

    private EnableArrayAdapter<String> adpAverage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_digital_coupled);

        if(!new FactoryConfig(mInstrumentConnection.getCurrentProfile()).hasDigitals()) closeWithError(R.string.act_kpt_digital_coupled_msg_no_hardware);

        Bundle params = getIntent().getExtras();
        // A missing extra yields -1, which matches no admitted index and fails the check below.
        int digitalIndex = params.getInt(PARAM_INDEX, -1);
        mDigitalIndex = new int[]{digitalIndex, digitalIndex+1};

        boolean validIndex = false;
        // The loop stops at the first admitted index equal to the pair start.
        for(int i=0; i<mAdmittedIndexes.length&&!validIndex; i++) validIndex = mDigitalIndex[0]==mAdmittedIndexes[i];

        if(!validIndex) closeWithError(getString(R.string.act_kpt_digital_coupled_err_index_error));

        mDisplayDigitalIndex = new int[]{mDigitalIndex[0]+1, mDigitalIndex[1]+1};

        mInstrument = mInstrumentConnection.getInstrument();

        mSaveParams = new HashMap<>();
        // The absolute indexes are stored under VALIDATE_DIGITAL_INDEXES in mSaveParams.
        mSaveParams.put("VALIDATE_DIGITAL_INDEXES", mDigitalIndex);

        txtLabelDigital = new TextView[mManagedDigitalNumber];
        txtLabelDigital[0] = findViewById(R.id.txtLabelDigitalA);
        txtLabelDigital[1] = findViewById(R.id.txtLabelDigitalB);

        spnOperatingMode = new Spinner[mManagedDigitalNumber];
        spnOperatingMode[0] = findViewById(R.id.spnOperatingModeA);
        spnOperatingMode[1] = findViewById(R.id.spnOperatingModeB);

        grpPulseValue = new Group[mManagedDigitalNumber];
        grpPulseValue[0] = findViewById(R.id.grpPulseValueA);
        grpPulseValue[1] = findViewById(R.id.grpPulseValueB);

        edtPulseValue = new EditText[mManagedDigitalNumber];
        edtPulseValue[0] = findViewById(R.id.edtPulseValueA);
        edtPulseValue[1] = findViewById(R.id.edtPulseValueB);

        grpAverage = new Group[mManagedDigitalNumber];
        grpAverage[0] = findViewById(R.id.grpAverageA);
        grpAverage[1] = findViewById(R.id.grpAverageB);

        spnAverage = new Spinner[mManagedDigitalNumber];
        spnAverage[0] = findViewById(R.id.spnAverageA);
        spnAverage[1] = findViewById(R.id.spnAverageB);

        btnResetTote = new Button[mManagedDigitalNumber];
        btnResetTote[0] = findViewById(R.id.btnResetToteA);
        btnResetTote[1] = findViewById(R.id.btnResetToteB);


        // Init Average spinners' adapter
        String[] average = getResources().getStringArray(R.array.act_kpt_digital_coupled_average_values);
        // A single adapter is shared by both average spinners.
        adpAverage = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, average);
        adpAverage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for(int i=0; i<mManagedDigitalNumber; i++) {

            // Set labels
            txtLabelDigital[i].setText(getString(R.string.act_kpt_digital_coupled_digital, mDisplayDigitalIndex[i]));

            btnResetTote[i].setText(getString(R.string.act_kpt_digital_coupled_btn_reset_tote, mDisplayDigitalIndex[i]));

            spnOperatingMode[i].setFocusableInTouchMode(true);

            // Set Averages' adapter
            spnAverage[i].setFocusableInTouchMode(true);
            spnAverage[i].setAdapter(adpAverage);
            // Runs once per spinner on the shared adapter with the same range, 1 to length-1, so
            // every entry except position 0 is enabled.
            adpAverage.enablePositionsRange(1, average.length-1);

            // Changing the mode re-runs updateGui so the pulse and average groups follow the new
            // choice.
            spnOperatingMode[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    updateGui();
                }

                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        try {
            ProfileService.AvailableStructs avS;
            avS = ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER;
            DigitalGeneralCfgStruct generalSource = (DigitalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(avS);
            // The returned index is how later methods reach the editable CFG_DIGITAL_COUNTER
            // structure.
            mDigitalGeneralStructIndex = mManagedStrustures.addStructures(new DigitalGeneralCfgStruct(generalSource), new DigitalGeneralCfgStruct(generalSource), avS.getOperationSet());

            VarsUtil varsUtil = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile());

            mActualDigitalCfgStruct = new DigitalCfgStruct[mManagedDigitalNumber];
            mDigitalVarInfo = new VarInfo[mManagedDigitalNumber];
            mVarLogEnabled = new boolean[mManagedDigitalNumber];
            for(int i=0; i<mManagedDigitalNumber; i++) {
                // Each pair slot is built from the substructure at its absolute index. Its VarInfo
                // supplies the initial logging flag that counter modes keep on save.
                mActualDigitalCfgStruct[i] = new DigitalCfgStruct((DigitalCfgStruct)generalSource.getSubStructure("DIGITAL", mDigitalIndex[i]));
                mDigitalVarInfo[i] = varsUtil.get(digitalVars[mDigitalIndex[i]]);
                mVarLogEnabled[i] = mDigitalVarInfo[i].isLogged();
            }

            // mGeneralStructIndex is set only for flow instruments and mVarlogStructIndex only for
            // standard ones; updateDataFromFields uses the matching branch.
            if(mInstrument.isFlow()) {
                avS = ProfileService.AvailableStructs.CFG_GENERAL;
                GeneralCfgStruct generalCfgSource = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(avS);
                mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalCfgSource), new GeneralCfgStruct(generalCfgSource), avS.getOperationSet());
            }

            if(mInstrument.isStnd()) {
                avS = ProfileService.AvailableStructs.CFG_VARLOG;
                VarlogCfgStruct varlogSource = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(avS);
                mVarlogStructIndex = mManagedStrustures.addStructures(new VarlogCfgStruct(varlogSource), new VarlogCfgStruct(varlogSource), avS.getOperationSet());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            closeWithError(R.string.err_general);
            return;
        }

        updateFieldsFromData();
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        int opMode, average;
        boolean active;

        for(int i=0; i<mManagedDigitalNumber; i++) {

            opMode = spnOperatingMode[i].getSelectedItemPosition();
            String pulseValString = edtPulseValue[i].getText().toString();
            average = spnAverage[i].getSelectedItemPosition();
            // MODE_COUNTER sets average to 0 and falls through to set active, so a plain counter
            // is an enabled counter with AVERAGE 0. updateFieldsFromData relies on that to tell
            // modes 2 and 3 apart. Example: mode 3 with average position 2 stores COUNTER_ENABLED
            // true and AVERAGE 2.
            switch(opMode) {
                case MODE_INACTIVE:
                case MODE_STATE:
                    pulseValString = "0.0";
                    average = 0;
                    active = false;
                    break;
                case MODE_COUNTER:
                    average = 0;
                case MODE_COUNTER_AVERAGE:
                    active = true;
                    break;
                default: active = false;

            }

            // INCR receives the text from the field, or "0.0" for inactive and state modes.
            mActualDigitalCfgStruct[i].setValue("COUNTER_ENABLED", active, null);
            mActualDigitalCfgStruct[i].setValue("INCR", pulseValString, null);
            mActualDigitalCfgStruct[i].setValue("AVERAGE", average, null);

            try {
                // Failures here are rethrown after printing, so the caller sees that the counter
                // data could not be applied.
                mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex).setSubStructValues("DIGITAL", mActualDigitalCfgStruct[i], mDigitalIndex[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        try{
            // The whole structure goes to the profile only after both substructures have been
            // written into it.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER, mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex));

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // The logging flag follows the mode: inactive turns logging off, state turns it on, and
        // counter modes keep the flag read in onCreate.
        for(int i=0; i<mManagedDigitalNumber; i++) {
            // active position 0 = disattivo
            if(spnOperatingMode[i].getSelectedItemPosition()==0) active = false;
            // active position 1 = di stato
            else if(spnOperatingMode[i].getSelectedItemPosition()==1) active = true;
            // active positions 2,3 = contatore
            else active = mVarLogEnabled[i];

            try {
                if (mInstrument.isFlow()) {
                    // Flow instruments keep logging in the LOG substructure of CFG_GENERAL, under
                    // the field named by the input's VarInfo. It is read, changed, written back
                    // and stored in the profile for each input.
                    LogCfgStruct logCfgStruct = (LogCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex).getSubStructure("LOG", null);
                    logCfgStruct.setValue(mDigitalVarInfo[i].getLogCfgStructFieldName(), active, null);
                    mManagedStrustures.getActualStructure(mGeneralStructIndex).setSubStructValues("LOG", logCfgStruct, 0);
                    mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
                } else if (mInstrument.isStnd()) {
                    // Standard instruments keep logging per variable in CFG_VARLOG, in the
                    // substructure named after the VarInfo's varlog field.
                    String varStructField = mDigitalVarInfo[i].getVarLogStructField().name();
                    VarCfgStruct varCfgStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varStructField, null);
                    varCfgStruct.setValue("LOG", active, null);
                    mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varStructField, varCfgStruct, null);
                    mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_VARLOG, mManagedStrustures.getActualStructure(mVarlogStructIndex));
                }
            } catch(Exception ex) {
            ex.printStackTrace();
            }
        }
    }

    @Override
    protected void updateFieldsFromData() {
        for(int i=0; i<mManagedDigitalNumber; i++) {
            try {
                // If a value is missing or of another type, the cast fails and only this input's
                // widgets are skipped.
                boolean isCounterEnabled = (Boolean) mActualDigitalCfgStruct[i].getValue("COUNTER_ENABLED");
                double incr = (Double) mActualDigitalCfgStruct[i].getValue("INCR");
                int average = (Integer)mActualDigitalCfgStruct[i].getValue("AVERAGE");

                // The mode is rebuilt from the data. A disabled counter shows as state if the
                // input is logged, otherwise as inactive. An enabled counter shows as counter when
                // AVERAGE is 0, otherwise as counter with average. Example: enabled with AVERAGE 3
                // selects mode 3 and average position 3.
                if(!isCounterEnabled) {
                    if(mVarLogEnabled[i]) spnOperatingMode[i].setSelection(1);
                    else spnOperatingMode[i].setSelection(0);
                    edtPulseValue[i].setText("0.0");
                    spnAverage[i].setSelection(0);
                } else {
                    if(average==0) {
                        spnOperatingMode[i].setSelection(2);
                        spnAverage[i].setSelection(0);
                    } else {
                        spnOperatingMode[i].setSelection(3);
                        spnAverage[i].setSelection(average);
                    }

                    edtPulseValue[i].setText(String.valueOf(incr));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs after all selections are set, so visibility matches the loaded modes.
        updateGui();
    }

    private void updateGui() {
        for(int i=0; i<mManagedDigitalNumber; i++) {

            // Pulse value is shown for both counter modes, the average only for counter with
            // average, and reset is enabled only in counter modes.
            switch(spnOperatingMode[i].getSelectedItemPosition()) {
                case MODE_INACTIVE:
                case MODE_STATE:
                    grpPulseValue[i].setVisibility(View.GONE);
                    grpAverage[i].setVisibility(View.GONE);
                    btnResetTote[i].setEnabled(false);
                    break;

                case MODE_COUNTER:
                    grpPulseValue[i].setVisibility(View.VISIBLE);
                    grpAverage[i].setVisibility(View.GONE);
                    btnResetTote[i].setEnabled(true);
                    break;

                case MODE_COUNTER_AVERAGE:
                    grpPulseValue[i].setVisibility(View.VISIBLE);
                    grpAverage[i].setVisibility(View.VISIBLE);
                    btnResetTote[i].setEnabled(true);
                    // Position 0 means no averaging. Saving mode 3 with it would store AVERAGE 0,
                    // which reloads as plain counter, so a real average is preselected.
                    if(spnAverage[i].getSelectedItemPosition()==0) spnAverage[i].setSelection(1);
                    break;
            }
        }
    }

    @Override
    protected void clearFormErrors() {
        // Both pulse value fields are cleared.
        for(int i=0; i<mManagedDigitalNumber; i++) clearFieldError(edtPulseValue[i]);
    }

    @Override
    protected void setFormError(String field, String error) {
        switch (field) {
            case "INCR":
                // An INCR error is attached to the first input's pulse field whichever input
                // produced it.
                setFieldError(edtPulseValue[0], error);
                break;

            default: Utils.errorToast(field+" "+error);
        }
    }

    /**
     * Both reset buttons resolve to the absolute index of their input; any other view only shows a
     * toast.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnResetToteA) {
            resetTotal(mDigitalIndex[0]);
        } else if (id == R.id.btnResetToteB) {
            resetTotal(mDigitalIndex[1]);
        } else {
            Utils.infoToast(R.string.dialog_not_managed);
        }
    }

    /**
     * The dialog cannot be dismissed by cancelling, and only the positive button starts the reset.
     */
    private void resetTotal(int digitalIndex){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_digital_coupled_msg_confirm_reset)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doResetTotal(digitalIndex);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void doResetTotal(final int index) {
        // A one-byte raw structure carries the absolute index, e.g. the second button of the pair
        // starting at 2 sends 3. If setting the byte fails, the exception is printed and the
        // packet is still sent.
        Structure structure = new RawStruct(1);
        try{
            // index (0 - 3)
            structure.setValues(HexUtil.longToByteArray(index, 1));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // The reply arrives in onProcessFinish with REQUEST_RESET_TOTAL.
        sendInstrumentPacket(REQUEST_RESET_TOTAL, Operation.MSG_CLR_DIG_CNT, structure);
    }

    @Override
    public void onProcessFinish(AsyncResponse result, int requestCode) {
        // The superclass handles the result first; only the reset request is handled here.
        super.onProcessFinish(result, requestCode);

        switch(requestCode) {
            case REQUEST_RESET_TOTAL:
                // A transport error, an ACK and any other reply each hide the wait dialog and then
                // show an error, an info or a warning alert respectively.
                if (result.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    break;
                }

                InstrumentPacket ip = (InstrumentPacket)result.getData();
                if(ip.getOperation()== Operation.ACK) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_info, R.string.act_kpt_digital_coupled_msg_reset_done);
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                break;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onProcessUpdate(int requestCode, Object... progress) {
        super.onProcessUpdate(requestCode, progress);
    }
}
