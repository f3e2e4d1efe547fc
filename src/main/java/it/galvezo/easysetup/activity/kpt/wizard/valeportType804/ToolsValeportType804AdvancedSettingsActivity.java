/*
 * Reads the cut-off and gain factor from a connected Valeport Type 804, lets the user edit them
 * and writes them back, in a two-step flow. onCreate closes the screen without a connection.
 * Otherwise it maps each step to a layout group, builds the register list and starts a read. A
 * successful read fills the two fields from the wizard session. Pressing next validates the
 * fields, copies them into the matching register entries and starts a write, whose success
 * switches to the done step.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.kpt.wizard.ActivityModbusWizard;
import it.galvezo.easysetup.dao.bean.Register;

import java.util.ArrayList;
import java.util.Locale;

public class ToolsValeportType804AdvancedSettingsActivity extends ActivityModbusWizard {

	/**
	 * Step ids used both as keys into mGuiGroups and as values of mCurrentStep.
	 */
	private final int STEP_PARAMETERS = 1;
	private final int STEP_DONE = 2;

	WaitProgressDialog mWaitProgressDialog;

	private EditText edtCutOff;
	private EditText edtGainFactor;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools_valeport_type804_advanced_settings);

		// Returns right after closing, so no fields, groups or reads are set up without a
		// connection.
		if (!mInstrumentConnection.isConnected()) {
			closeWithError(R.string.err_instrument_connection_mandatory);
			return;
		}

		edtCutOff = findViewById(R.id.edtCutOff);
		edtGainFactor = findViewById(R.id.edtGainFactor);

		mWaitProgressDialog = new WaitProgressDialog(this);
		mWaitProgressDialog.setTitle(R.string.dialog_wait);

		mGuiGroups.put(STEP_PARAMETERS, ((Group) findViewById(R.id.grpAdvancedSettings)));
		mGuiGroups.put(STEP_DONE, ((Group) findViewById(R.id.grpDone)));

		goToStep(STEP_PARAMETERS);

		// initRegisters must run before readParams, which sizes the progress bar from
		// mRegisterNameValueList.
		initRegisters();
		readParams();
	}



	@Override
	protected void goToPreviousStep() {
		// From either step, going back closes the screen.
		switch (mCurrentStep) {
			case STEP_PARAMETERS:
				/* Fallthrough */
			case STEP_DONE:
				finish();
			break;
		}
	}

	@Override
	protected void goToNextStep() {
		boolean error = false;

		switch (mCurrentStep) {
			case STEP_PARAMETERS:
				int cutOffValue = 0;
				float gainFactorValue = 0;

				// Cut off:
				try {
					cutOffValue = Integer.parseInt(edtCutOff.getText().toString());

					// Inclusive range 0 to 1000; blank or non-numeric text throws
					// NumberFormatException into the same catch, so it gets the same message as an
					// out-of-range value.
					if (cutOffValue < 0 || cutOffValue > 1000) {
						throw new Exception();
					}

				} catch (Exception e) {
					error = true;
					showStepError(getString(R.string.act_tools_valeport_type804_advanced_settings_err_invalid_cut_off, 0, 1000));
				}

				// Gain factor
				try {
					// Checked even when the cut-off failed, so both fields are validated in one
					// press; the range is -100 to 100 inclusive.
					gainFactorValue = Float.parseFloat(edtGainFactor.getText().toString());

					if (gainFactorValue < -100 || gainFactorValue > 100) {
						throw new Exception();
					}

				} catch (Exception e) {
					error = true;
					showStepError(getString(R.string.act_tools_valeport_type804_advanced_settings_err_invalid_gain_factor, -100, 100));
				}

				// Nothing is written unless both values passed.
				if (error)
					break;


				// Write params and go to next step
				for (RegisterNameValue registerNameValue : mRegisterNameValueList) {
					try {

						// Every entry built in initRegisters has a ParameterName, so the cast
						// holds; a null name would make the switch throw, and the catch below
						// would leave that entry unchanged.
						WizardValeportType804.ParameterName parameterName = (WizardValeportType804.ParameterName) registerNameValue.getParameterName();

						// Only the CUT_OFF and GAIN_FACTOR entries get new values; the password
						// entry keeps the values set in initRegisters.
						switch (parameterName) {
							case CUT_OFF:
								registerNameValue.setValues(cutOffValue);
								break;
							case GAIN_FACTOR:
								registerNameValue.setValues(gainFactorValue);
								break;
							default:
								break;
						}


					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				writeParams();
			break;
			case STEP_DONE:
				finish();
			break;
		}
	}



	public void doClick(View v) {

		switch (v.getId()) {
			default:

				break;
		}
	}

	private void initRegisters() {
		//Initialize the registers
		mRegisterNameValueList = new ArrayList<>();
		// The password register comes first in the list, ahead of the two settings; it is marked
		// skipRead(true).
		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 0x0004, 0x0004),
				WizardValeportType804.RegisterName.USER_PASSWORD,
				WizardValeportType804.ParameterName.USER_PASSWORD,
				Long.parseLong("52455441", 16),
				Long.parseLong("570D0A00", 16)).skipRead(true));

		// Cut-off at 0x00DA and gain factor at 0x00D6, each a two-register float; the 0f is
		// overwritten in goToNextStep before any write.
		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 0x00DA, 0x2),
				null,
				WizardValeportType804.ParameterName.CUT_OFF,
				0f));

		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 0x00D6, 0x2),
				null,
				WizardValeportType804.ParameterName.GAIN_FACTOR,
				0f));
	}

	private void readParams() {

		// Five progress units per register: three registers give a maximum of 15.
		int step = mRegisterNameValueList.size() * 5;
		mWaitProgressDialog.show(R.string.msg_sending_request, step);

		startReading(true);
	}

	private void writeParams() {

		int step = mRegisterNameValueList.size() * 5;
		mWaitProgressDialog.show(R.string.msg_sending_request, step);

		startWriting(true);
	}


	@Override
	protected void onReadingSuccess() {

		super.onReadingSuccess();

		mWaitProgressDialog.hide();

		// Cut Off
		try {
			// Stored as a float but edited as a whole number, so it is rounded: 12.6 shows as 13.
			// A missing or non-Float value throws and leaves the field unchanged.
			float cutOffFloat = (Float) mModbusProbeWizardSession.getProbeParam(WizardValeportType804.ParameterName.CUT_OFF);
			int value = Math.round(cutOffFloat);
			edtCutOff.setText(String.valueOf(value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Gain factor
		try {
			float value = (Float) mModbusProbeWizardSession.getProbeParam(WizardValeportType804.ParameterName.GAIN_FACTOR);
			// Locale.US keeps a dot as the decimal separator, which Float.parseFloat accepts when
			// the value is read back; -3.14 shows as -3.1.
			edtGainFactor.setText(String.format(Locale.US,"%.1f", value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onReadingError(int error) {
		// A failed read leaves both fields as they were and shows one generic connection message.
		super.onReadingError(error);

		mWaitProgressDialog.hide();
		makeAlertDialog(R.string.dialog_error, R.string.err_modbus_probe_connection);
	}

	@Override
	protected void onReadingError(String error) {
		super.onReadingError(error);

		mWaitProgressDialog.hide();
		makeAlertDialog(R.string.dialog_error, R.string.err_modbus_probe_connection);
	}

	@Override
	protected void onReadingProgress(Register register, int registerIndex, int registerCount, int attempt) {
		// Same five-per-register scheme: index 1 on attempt 2 gives 7 of 15.
		int progress = registerIndex * 5 + attempt;

		mWaitProgressDialog.setProgress(progress);
	}

	@Override
	protected void onWritingSuccess() {
		super.onWritingSuccess();

		mWaitProgressDialog.hide();
		// Shows the done group; from there, next or back finishes the screen.
		goToStep(STEP_DONE);


	}

	@Override
	protected void onWritingError(int error) {
		super.onWritingError(error);

		mWaitProgressDialog.hide();
		makeAlertDialog(R.string.dialog_error, R.string.err_modbus_probe_connection);
	}

	@Override
	protected void onWritingError(String error) {
		super.onWritingError(error);

		mWaitProgressDialog.hide();
		makeAlertDialog(R.string.dialog_error, R.string.err_modbus_probe_connection);
	}

	@Override
	protected void onWritingProgress(Register register, int registerIndex, int registerCount, int attempt) {
		int progress = registerIndex * 5 + attempt;

		mWaitProgressDialog.setProgress(progress);
	}



	@Override
	protected void clearFormErrors() {

	}

	@Override
	protected void setFormError(String field, String errorMessage) {

	}

	@Override
	protected void updateFieldsFromData() {

	}

	@Override
	protected void updateDataFromFields() throws Exception {

	}
}
