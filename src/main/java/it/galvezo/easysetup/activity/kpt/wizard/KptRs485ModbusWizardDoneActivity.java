package it.galvezo.easysetup.activity.kpt.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusProbesActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804;
import it.galvezo.easysetup.dao.bean.SavedModbusProbe;
import it.galvezo.easysetup.lib.Utils;

/**
 * Last page of the Modbus probe wizard. It has a single step, and going forward decides whether
 * the operator returns to the probe wizard or to the probe list.
 */
public class KptRs485ModbusWizardDoneActivity extends WizardValeportType804 {

    /**
     * Only step of this activity. goToPreviousStep and goToNextStep act only while mCurrentStep
     * equals it.
     */
    private final int STEP_DONE = 1;

    /*
        PUBLIC METHODS
     */
    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the
     * activity's UI,
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). If this is the
     *                           first time running, this will be null.
     * @see #onStart
     * @see #onSaveInstanceState
     * @see #onRestoreInstanceState
     * @see #onPostCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_wizard_done);
        updateFieldsFromData();

        // disabilito bottone "indietro"
        ImageButton btnPreviousStep = (ImageButton)findViewById(R.id.btnPreviousStep);
        // The null check means a layout without this button still opens.
        if(btnPreviousStep != null) {
            btnPreviousStep.setVisibility(View.GONE);
        }

        goToStep(STEP_DONE);
    }

    /**
     * Called when activity start-up is complete (after onStart()
     * and onRestoreInstanceState(Bundle) have been called).
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     * @see #onCreate
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

     /*
        GUI EVENTS
     */
    /**
     * Called when click event is raised by a gui component.
     * much on which is clicked (button, spinner, table element, etc.).
     *
     * @param view gui component generating the event
     */
    public void doClick(View view) {
        switch(view.getId()) {
            default:
                // No view id is handled here, so every click routed to doClick shows the
                // not-managed toast.
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    /**
     * Called to go back to the previous step.
     */
    @Override
    public void goToPreviousStep() {
        switch(mCurrentStep) {

            case STEP_DONE:
                // Going back from here is refused with a message instead of returning into the
                // finished probe setup.
                showStepError(R.string.act_kpt_rs485_modbus_wizard_done_err_no_back);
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
            case STEP_DONE:
                clearStepMessage();

                int notConfiguredProbesTot = 0;
                SavedModbusProbe[] savedModbusProbes = mModbusProbeWizardSession.getSavedModbusProbes();
                // The loop stops at the first unconfigured probe, so the count only ever ends as 0
                // or 1 and works as a flag. An empty probe array counts as fully configured.
                for(int i = 0; (i < savedModbusProbes.length) && (notConfiguredProbesTot == 0); i ++) {

                    if(!savedModbusProbes[i].isConfigured()) {
                        notConfiguredProbesTot ++;
                    }
                }

                Intent intent;
                if(notConfiguredProbesTot != 0) {
                    intent = new Intent(this, KptRs485ModbusWizardProbesActivity.class);
                    Bundle extras = new Bundle();
                    // The silent flag makes the probes wizard skip its add/scratch dialog and open
                    // directly on its probe list, so the next unconfigured probe can be chosen.
                    extras.putBoolean(KptRs485ModbusWizardProbesActivity.PARAM_SILENT_CONTINUE, true);
                    intent.putExtras(extras);
                } else {
                    intent = new Intent(this, KptRs485ModbusProbesActivity.class);
                }

                // If the target activity is already in the back stack, the activities above it,
                // including this one, are closed. The operator returns to that instance instead of
                // stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /*
        PRIVATE METHODS
     */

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


    /**
     * Go to activity global step.
     *
     * @param step required activity step
     */
    @Override
    protected void goToStep(int step) {
        super.goToStep(step);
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

}
