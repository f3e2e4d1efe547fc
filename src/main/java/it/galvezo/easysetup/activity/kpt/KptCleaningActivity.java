/*
 * Edits the instrument's cleaning settings (an enable flag, cleaning time, wait time and sample
 * count) in a working CFG_HW structure built from the current profile, and can trigger an
 * immediate cleaning. Fields load from the working structure and, on save, go back into it and
 * into the edited profile. mSaveParams asks the save path to validate timing. Turning cleaning
 * off, or typing a cleaning time of 0, disables the three numeric fields. Clean now runs through
 * doActionIfSaved, then requires a time of at least 1 and matching instrument and current
 * profiles. After a confirmation it sends CMD_CLEAN_NOW, and a CMD_OK reply shows a done message.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.lang.reflect.Method;
import java.util.HashMap;

public class KptCleaningActivity extends ActivityConfig {

    /**
     * Tags the clean-now packet so onProcessFinish can recognise its reply.
     */
    private final int REQUEST_SEND_CLEAN_NOW_PACKET = 100;

    private CheckBox chkPulizia;
    private EditText edtTempoPulizia;
    private EditText edtAttesaTempoPulizia;
    private EditText edtCampioniPulizia;
    private Button btnCleanNow;

    /**
     * Handle from addStructures for fetching the working CFG_HW structure.
     */
    private int mHwStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_cleaning);

        // GUI INIT
        chkPulizia = (CheckBox) findViewById(R.id.chkPulizia);
        edtTempoPulizia = (EditText) findViewById(R.id.edtTempoPulizia);
        edtAttesaTempoPulizia = (EditText) findViewById(R.id.edtAttesaTempoPulizia);
        edtCampioniPulizia = (EditText) findViewById(R.id.edtCampioniPulizia);
        btnCleanNow = (Button) findViewById(R.id.btnCleanNow);

        // LISTENER INIT
        chkPulizia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePuliziaGui();
            }
        });
        // Typing a cleaning time of 0 unchecks cleaning and disables the fields; "0" or "00"
        // triggers this, "05" does not.
        edtTempoPulizia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Empty or non-numeric text makes Integer.valueOf throw, and the catch ignores
                    // it, so only a parsed value of 0 changes anything.
                    if (!"".equals(charSequence)) {
                        String valString = charSequence.toString();
                        int val = Integer.valueOf(valString);
                        if (val == 0) {
                            chkPulizia.setChecked(false);
                            updatePuliziaGui();
                        }
                    }
                } catch (Exception e) {
                    // nothing
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // COMMON ACTIVITY SETTINGS
        try {
            ProfileService.AvailableStructs ast = ProfileService.AvailableStructs.CFG_HW;
            // Reads from the current profile rather than the instrument profile. Two structures
            // built from it are registered, and mHwStructIndex selects the working one.
            HwCfgStruct st = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ast);
            mHwStructIndex = mManagedStrustures.addStructures(new HwCfgStruct(st), new HwCfgStruct(st), ast.getOperationSet());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare validation params: validate timing and save
        mSaveParams = new HashMap<>();
        // Handed to the save path; setFormError turns a HW_INVALID_TIMING key into a warning
        // dialog.
        mSaveParams.put("HW_VALIDATE_TIMING", true);

        updateConnectionGui(); // Necessario per abilitare il pulsante di pulizia forzata
        updateFieldsFromData();
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        // The clean-now button is usable only while the instrument is connected.
        boolean isConnected = mInstrumentConnection.isConnected();
        btnCleanNow.setEnabled(isConnected);
    }

    /**
     * Metodo necessario per aggiornare la struttura dati locale con i valori in GUI
     */
    @Override
    protected void updateDataFromFields() throws Exception {
        // With cleaning off, the fields are forced to 0, 1 and 10 before being copied, so disabled
        // cleaning always stores a time of 0, whatever was typed.
        if (!chkPulizia.isChecked()) {
            edtTempoPulizia.setText("0");
            edtAttesaTempoPulizia.setText("1");
            edtCampioniPulizia.setText("10");
        }
        updateDataValue(chkPulizia, "CLEAN_ENABLE");
        updateDataValue(edtTempoPulizia, "TIME_CLEAN");
        updateDataValue(edtAttesaTempoPulizia, "WAIT_TIME_CLEAN");
        updateDataValue(edtCampioniPulizia, "NUM_CAMP_CLEAN");
        try {
            // A failure to update the profile is only printed; PROFILE in mSaveParams still refers
            // to mActualProfile either way.
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_HW,
                    mManagedStrustures.getActualStructure(mHwStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSaveParams.put("PROFILE", mActualProfile);
    }

    /**
     * Metodo necessario per aggiornare i campi della GUI con i valori del profile
     */
    @Override
    protected void updateFieldsFromData() {
        // Fields load from the working structure, then updateGui enables or disables the numeric
        // ones to match the checkbox.
        updateCheckbox(chkPulizia, "CLEAN_ENABLE");
        updateTextAsInt(edtTempoPulizia, "TIME_CLEAN");
        updateTextAsInt(edtAttesaTempoPulizia, "WAIT_TIME_CLEAN");
        updateTextAsInt(edtCampioniPulizia, "NUM_CAMP_CLEAN");
        updateGui();
    }

    private void updateGui() {
        updatePuliziaGui();
    }

    private void updatePuliziaGui() {
        boolean checked = chkPulizia.isChecked();
        edtTempoPulizia.setEnabled(checked);
        edtAttesaTempoPulizia.setEnabled(checked);
        edtCampioniPulizia.setEnabled(checked);
    }

    /**
     * Resetta lo stato di 'errore' dei campi che supportano questo stato
     */
    @Override
    protected void clearFormErrors() {
        clearFieldError(edtTempoPulizia);
        clearFieldError(edtAttesaTempoPulizia);
        clearFieldError(edtCampioniPulizia);
    }

    /**
     * Metodo che consente l'impostazione di errori sulle componenti della GUI.
     *
     * @param fieldKey
     * @param errorDescription
     */
    @Override
    protected void setFormError(String fieldKey, String errorDescription) {
        // Field keys mark the matching EditText, HW_INVALID_TIMING opens a warning dialog, and any
        // other key becomes a toast.
        switch (fieldKey) {
            case "TIME_CLEAN":
                setFieldError(edtTempoPulizia, errorDescription);
                break;
            case "WAIT_TIME_CLEAN":
                setFieldError(edtAttesaTempoPulizia, errorDescription);
                break;
            case "NUM_CAMP_CLEAN":
                setFieldError(edtCampioniPulizia, errorDescription);
                break;
            case "HW_INVALID_TIMING":
                makeAlertDialog(R.string.dialog_warning, errorDescription);
                break;
            default:
                Utils.errorToast(fieldKey + " " + errorDescription);
        }
    }

    public void doClick(View view) {

        final int id = view.getId();
        if (id == R.id.btnCleanNow) {
            // cleanNow is looked up by reflection. getMethod finds it only while it stays public
            // with no parameters; otherwise the stack trace is printed and the button does
            // nothing.
            Method methodShouldBeSaved = null;
            try {
                methodShouldBeSaved = KptCleaningActivity.class.getMethod("cleanNow");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (methodShouldBeSaved != null) {
                Object[] params = new Object[]{};
                doActionIfSaved(methodShouldBeSaved, params, methodShouldBeSaved, params);
            }
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    public void cleanNow() {
        // The cleaning time must be at least 1; a value of 0 shows the clean-time error and sends
        // nothing.
        Integer tempoPulizia = Integer.valueOf(edtTempoPulizia.getText().toString());
        if (tempoPulizia < 1) {
            makeAlertDialog(R.string.dialog_error, R.string.act_kpt_cleaning_err_clean_time);
            return;
        }
        // The instrument must hold the same configuration as the current profile before any
        // cleaning command is sent.
        if (!mInstrumentConnection.getInstrumentProfile().sameConfiguration(mInstrumentConnection.getCurrentProfile())) {
            // L'utente ha fatto un errore =============================================================
            makeAlertDialog(R.string.dialog_error, R.string.act_kpt_config_msg_mandatory_save_and_upload);
            return;
        }
        // Preparo ed emetto il diaologo di erchiesta conferma
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_cleaning_msg_clean_confirmation)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button sends the command; Cancel just dismisses.
                        doCleanNow();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    private void doCleanNow() {
        Operation op = Operation.CMD_CLEAN_NOW;
        EmptyStruct st = new EmptyStruct();
        // The wait dialog stays up until onProcessFinish handles the reply.
        mWaitDialog.show(R.string.msg_waiting_response);
        // CMD_CLEAN_NOW goes out with an empty structure, tagged REQUEST_SEND_CLEAN_NOW_PACKET.
        sendInstrumentPacket(REQUEST_SEND_CLEAN_NOW_PACKET, op, st, null);
    }


    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);
        switch (requestCode) {
            case REQUEST_SEND_CLEAN_NOW_PACKET:
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                } else {
                    InstrumentPacket packet = (InstrumentPacket) response.getData();
                    // Only CMD_OK counts as done. Any other operation, or an error reply, shows an
                    // instrument-response alert, and every branch hides the wait dialog first.
                    if (packet.getOperation() == Operation.CMD_OK) {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_info, R.string.act_kpt_cleaning_msg_clean_done);
                    } else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }
                break;
        }
    }
}
