/*
 * Final wizard step, marked deprecated: it sets its layout, goes straight to step 1 and has
 * nothing to load, save or validate. On that step, back is refused with a step error. Next clears
 * the message and opens KptRs485ModbusProbesActivity.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusProbesActivity;
import it.galvezo.easysetup.lib.Utils;

@Deprecated
public class WizardValeportType804DoneActivity extends WizardValeportType804 {
	private final int STEP_DONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_valeport_type804_done);

		updateFieldsFromData();

		goToStep(STEP_DONE);
	}

	@Override
	protected void updateFieldsFromData() {

	}

	@Override
	protected void updateDataFromFields() throws Exception {

	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public void doClick(View view) {
		int id = view.getId();

		// No view id is handled, so every click ends in the not-managed toast.
		switch (id) {
			default:
				Utils.errorToast(R.string.dialog_not_managed);
				break;
		}
	}

	@Override
	protected void goToStep(int step) {
		super.goToStep(step);
	}

	@Override
	protected void clearFormErrors() {

	}

	@Override
	protected void setFormError(String field, String message) {
	}

	@Override
	public void goToPreviousStep() {
		// Only STEP_DONE is handled; on any other step both navigation methods do nothing.
		switch (mCurrentStep) {
			case STEP_DONE:
				showStepError(R.string.act_kpt_rs485_modbus_wizard_done_err_no_back);
				break;
		}
	}

	@Override
	public void goToNextStep() {
		switch (mCurrentStep) {
			case STEP_DONE:
				clearStepMessage();
				Intent intent = new Intent(this, KptRs485ModbusProbesActivity.class);
				// With CLEAR_TOP, if the probes activity is already in the task, the activities
				// above it, this one included, are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}
	}
}
