/*
 * Runs the opening stage of a probe setup wizard. It first writes a preliminary list of registers
 * to the probe, then reads a list of parameter registers, showing progress for each register and
 * each attempt. goToStep picks which inherited register list the read/write engine works on and
 * starts it. The success callbacks then advance through goToNextStep, from writing to reading and
 * from reading to the settings activity. Error callbacks open a retry/cancel dialog. The
 * mReadingDone flag is shared with onResume, so that coming back to this screen offers to read the
 * parameters again.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardProbesActivity;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.lib.Utils;

/**
 * Uses the instrument connection, wizard session, register lists, mCurrentStep and the read/write
 * engine through its parent class, WizardValeportType804.
 */
public class WizardValeportType804InitActivity extends WizardValeportType804 {

    /**
     * Step numbers passed to goToStep and matched against mCurrentStep in the navigation switches.
     */
    private final int STEP_PRELIMINARY_WRITING 	= 1;
    private final int STEP_READING 			    = 2;

    private TextView txtMessage;
    private TextView txtProgress;
    private ProgressBar progressBar;

    private boolean mForceFinish;
    /**
     * Set to true by every completion callback of either phase, whether it succeeded or failed;
     * onResume reads it.
     */
    private boolean mReadingDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_valeport_type804_init);

        txtMessage  = findViewById(R.id.txtMessage);
        txtProgress = findViewById(R.id.txtProgress);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setProgress(0);

        mReadingDone = false;

        // Without a live instrument connection the screen closes with an error before any step
        // starts, so no write or read is attempted.
        if(!mInstrumentConnection.isConnected()) {
            closeWithError(R.string.err_instrument_connection_mandatory);
            return;
        }

        this.goToStep(STEP_PRELIMINARY_WRITING);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // False on the first resume after onCreate. It is true after any finished phase, so
        // returning here (for example with back from the settings screen) asks whether to read
        // again.
        if(mReadingDone) {
            showReadConfirmDialog();
        }
    }

    public void doClick(View v) {

        // The switch has no cases, so every click shows the not-managed toast.
        switch(v.getId()) {

            default:
                Utils.errorToast(R.string.dialog_not_managed);
        }

    }

    //region GoToStep

    @Override
    public void goToPreviousStep() {

        // Both steps fall through to the same exit, so going back from either one leaves this
        // activity.
        switch(this.mCurrentStep) {
            case STEP_READING:
            case STEP_PRELIMINARY_WRITING:

                // In scratch mode it returns to the probe list activity with the silent-continue
                // flag. FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above that list if it
                // is already in the task. Any other mode simply finishes.
                if(this.mModbusProbeWizardSession.getWizardMode() == ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH) {
                    Intent intent = new Intent(this, KptRs485ModbusWizardProbesActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(KptRs485ModbusWizardProbesActivity.PARAM_SILENT_CONTINUE, true);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                }
                else
                    this.finish();

            break;

            default:
                break;
        }
    }

    @Override
    public void goToNextStep() {

        // The order is preliminary writing, then reading, then the settings activity.
        switch(this.mCurrentStep) {

            case STEP_PRELIMINARY_WRITING :
                this.goToStep(STEP_READING);
                break;

            case STEP_READING :
                this.goToNextActivity(this, WizardValeportType804SettingsActivity.class);
                break;

            default:
                break;
        }
    }

    @Override
    protected void goToStep(int step) {
        super.goToStep(step);

        switch(step) {

            case STEP_PRELIMINARY_WRITING:

                this.progressBar.setProgress(0);

                // The read/write engine works on mRegisterNameValueList, so the list must be
                // assigned before startWriting or startReading is called.
                this.mRegisterNameValueList = this.mPreliminaryWriteRegisterList;
                this.startWriting(true);

                break;

            case STEP_READING:

                this.progressBar.setProgress(0);

                this.mRegisterNameValueList = this.mParameterRegisterList;
                this.startReading(true);

                break;
        }
    }

    //endregion

    //region ReadingCallback

    @Override
    protected void onReadingSuccess() {
        super.onReadingSuccess();

        // Fills the bar completely, because the last progress callback may stop short of the
        // maximum.
        this.progressBar.setProgress(this.progressBar.getMax());
        mReadingDone = true;

        this.goToNextStep();
    }

    @Override
    protected void onReadingError(int messageResId) {
        super.onReadingError(messageResId);

        // The error path also sets the flag, so a later resume still offers a new reading.
        mReadingDone = true;

        this.showErrorDialog(this.getString(messageResId));
    }

    @Override
    protected void onReadingError(String message) {
        super.onReadingError(message);

        mReadingDone = true;

        this.showErrorDialog(message);
    }

    @Override
    protected void onReadingProgress(Register register, int registerIndex, int registerListSize, int attemptBarIndex) {
        // Each register gets five attempt slots on one bar. With 4 registers, register index 1 and
        // attempt 2, the maximum is 20 and the current value is 7, so the display shows 35%.
        int attemptCount = 5;
        int maxProgressValue = registerListSize * attemptCount;
        int currentProgressValue = registerIndex * attemptCount + attemptBarIndex;

        // The register position is shown 1-based. The attempt number is shown as received, out of
        // a fixed 5.
        this.txtMessage.setText("Lettura parametro " + (registerIndex+1) + "/" + (registerListSize) + " Tentativo " + attemptBarIndex + "/5");
        this.txtProgress.setText(Math.round((float)currentProgressValue / (float)maxProgressValue * 100.0f) + "%");
        // The maximum is set again on every callback because the list size can differ between the
        // write list and the read list.
        this.progressBar.setMax(maxProgressValue);
        this.progressBar.setProgress(currentProgressValue);
    }

    //endregion

    //region WritingCallback

    @Override
    protected void onWritingSuccess() {
        super.onWritingSuccess();

        // A successful write also marks mReadingDone, then goToNextStep starts the reading step.
        this.progressBar.setProgress(this.progressBar.getMax());
        mReadingDone = true;

        this.goToNextStep();
    }

    @Override
    protected void onWritingError(int messageResId) {
        super.onWritingError(messageResId);

        mReadingDone = true;

        this.showErrorDialog(this.getString(messageResId));
    }

    @Override
    protected void onWritingError(String message) {
        super.onWritingError(message);

        mReadingDone = true;

        this.showErrorDialog(message);
    }

    @Override
    protected void onWritingProgress(Register register, int registerIndex, int registerListSize, int attemptBarIndex) {
        // Uses the same five-slots-per-register scale as reading, so the bar restarts from zero
        // for each phase.
        int attemptCount = 5;
        int maxProgressValue = registerListSize * attemptCount;
        int currentProgressValue = registerIndex * attemptCount + attemptBarIndex;

        this.txtMessage.setText("Scrittura " + (registerIndex+1) + "/" + (registerListSize) + " Tentativo " + attemptBarIndex + "/5");
        this.txtProgress.setText(Math.round((float)currentProgressValue / (float)maxProgressValue * 100.0f) + "%");
        this.progressBar.setMax(maxProgressValue);
        this.progressBar.setProgress(currentProgressValue);
    }

    //endregion

    //region Fields

    @Override
    protected void clearFormErrors() {}

    /**
     * This screen has no editable fields, so the form hooks required by the parent class do
     * nothing.
     */
    @Override
    protected void setFormError(String fieldName, String fieldError) {}

    @Override
    protected void updateFieldsFromData() {}

    @Override
    protected void updateDataFromFields() throws Exception {}

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes reruns only the reading step;
     * No leaves the screen the same way back navigation does.
     */
    private void showReadConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Vuoi eseguire di nuovo la lettura dei parametri dalla sonda")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToStep(STEP_READING);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToPreviousStep();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showErrorDialog(String errorMessage) {

        // The generic probe-connection error text comes first, followed by the specific message
        // from the callback.
        String messageString = this.getString(R.string.err_modbus_probe_connection) + "\n" + errorMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_error)
                .setMessage(messageString)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry always starts the reading step, whether the failure came from
                        // writing or from reading.
                        goToStep(STEP_READING);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the wizard stage through goToPreviousStep, which depends
                        // on the session's wizard mode.
                        goToPreviousStep();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //endregion
}
