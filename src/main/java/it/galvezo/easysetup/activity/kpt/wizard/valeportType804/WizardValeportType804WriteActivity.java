/*
 * Builds the list of registers to write from the wizard session and starts writing them to the
 * probe as soon as the screen is created, showing progress per register and per attempt. onCreate
 * reads three configuration structures from the current profile, then decides for each parameter
 * register which value to send and whether it needs sending at all. goToStep(STEP_WRITING) resets
 * the bar and calls startWriting(true). On success the wizard moves on to
 * WizardValeportType804DoneActivity. On error a dialog offers a retry, which restarts writing with
 * the same list, or a cancel, which closes the activity.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.ActivityModbusWizard;
import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.util.ArrayList;

/**
 * Scrive sulla sonda i parametri salvati nella sessione del wizard.
 */
public class WizardValeportType804WriteActivity extends WizardValeportType804 {
    /**
     * The screen's only step; the navigation methods below do nothing when mCurrentStep holds any
     * other value.
     */
    private final int STEP_WRITING = 2;

    protected TextView txtMessage;
    protected TextView txtProgress;
    protected ProgressBar progressBar;

    private ModbusCfgStruct modbusCfgStruct;
    private GeneralCfgStruct generalCfgStruct;
    private FactoryStruct factoryStruct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_valeport_type804_write);

        txtMessage = findViewById(R.id.txtMessage);
        txtProgress = findViewById(R.id.txtProgress);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // strutture da salvare
        try {
            // If any lookup throws, the exception is printed, the structures not yet assigned stay
            // null, and creation continues.
            modbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
            generalCfgStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
            factoryStruct = (FactoryStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // parametri da salvare
        mRegisterNameValueList = new ArrayList<>();
        // Each register is checked on its own, so a failure on one register never stops the others
        // from being queued.
        for (ActivityModbusWizard.RegisterNameValue registerNameValue : mParameterRegisterList) {
            Object registerValue = null;
            try {
                // This is the value read from the probe earlier; if the session throws,
                // registerValue stays null, which forces the register to be written.
                registerValue = mModbusProbeWizardSession.getProbeParam(registerNameValue.getParameterName());
            } catch (Exception e) { }
            try {
                Object[] value;
                try {
                    // The edited value is wrapped in a one-element array; if the session has no
                    // edited value and throws, the register's own stored values are sent instead.
                    value = new Object[] { mModbusProbeWizardSession.getEditedParam(registerNameValue.getParameterName()) };
                } catch (Exception e) {
                    value = registerNameValue.getValues();
                }

                // Only value[0] is compared. Example: probe 10, edited 10, skip flag on gives a
                // skipped register; edited 12 gives a write; with the skip flag off the register
                // is always written.
                if (registerValue == null || !registerNameValue.isSkipWriteIfUnmodified() || !registerValue.equals(value[0])) {
                    registerNameValue.setArrayValues(value);
                    mRegisterNameValueList.add(registerNameValue);
                }
            } catch (Exception e) {
                // An exception here drops only this register from the write list.
                e.printStackTrace();
            }
        }

        // finito
        goToStep(STEP_WRITING);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * This screen has no input fields, so the form hooks are left empty.
     */
    @Override
    protected void updateFieldsFromData() {

    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    @Override
    protected void setFormError(String field, String message) {

    }

    /**
     * Every view id falls to the default branch, so any click routed here only shows the
     * not-managed toast.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            default:
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    @Override
    public void goToPreviousStep() {
        if (mCurrentStep == STEP_WRITING) {
            finish();
        }
    }

    @Override
    public void goToNextStep() {
        if (mCurrentStep == STEP_WRITING) {
            goToNextActivity(this, WizardValeportType804DoneActivity.class);
        }
    }

    @Override
    protected void goToStep(int step) {
        super.goToStep(step);

        if (step == STEP_WRITING) {
            progressBar.setProgress(0);
            startWriting(true);
        }
    }

    @CallSuper
    @Override
    protected void doAfterStructureWriteComplete() {
        super.doAfterStructureWriteComplete();
        goToNextStep();
    }

    @CallSuper
    @Override
    protected void onWritingSuccess() {
        super.onWritingSuccess();

        // The bar is filled to its max, since the last attempt index may leave it short of full.
        progressBar.setProgress(progressBar.getMax());
        goToNextStep();
    }

    @CallSuper
    @Override
    protected void onWritingError(int resId) {
        super.onWritingError(resId);
        // Both error overloads end in the same retry/cancel dialog; this one resolves the string
        // resource first.
        showErrorDialog(getString(resId));
    }

    @CallSuper
    @Override
    protected void onWritingError(String message) {
        super.onWritingError(message);
        showErrorDialog(message);
    }

    @CallSuper
    @Override
    protected void onWritingProgress(Register currentParam, int currentParamIndex, int totalParams, int currentAttempt) {
        // The bar's max is totalParams × 5 attempts, and its position is index × 5 + attempt.
        // Example: 4 registers, index 2, attempt 3 gives 13/20, shown as 65% and "Parametro 3/4
        // Tentativo 3/5".
        Log.e("MDB_T804", "Registro " + currentParamIndex + "/" + totalParams + " (" + currentAttempt + ")");
        /* Il massimo del progress bar sta a TOTALE_PARAMETRI * TOTALE_TENTATIVI, il valore dipende dall'indice del parametro corrente e dal tentativo corrente */
        int max = totalParams * 5/*tentativi*/;
        int progress = (currentParamIndex * 5) + currentAttempt;
        Log.e("MDB_T804", progress + "/" + max);
        txtMessage.setText("Parametro " + (currentParamIndex + 1) + "/" + totalParams + " Tentativo " + currentAttempt + "/5");
        // The float cast avoids integer division; with totalParams 0 the division gives NaN, and
        // Math.round turns that into 0%.
        txtProgress.setText(Math.round(((float)progress / max) * 100) + "%");
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    private void showErrorDialog(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user has to pick retry or cancel.
        alertDialogBuilder.setTitle(R.string.dialog_error)
                .setMessage("Impossibile scrivere parametri sulla sonda. Assicurarsi che sia connessa. Dettaglio errore: " + message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry resets the bar and restarts writing with the list built in
                                // onCreate; it does not re-read the session.
                                goToStep(STEP_WRITING);
                            }
                        })
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Because the step is STEP_WRITING, going back finishes the
                                // activity.
                                goToPreviousStep();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
