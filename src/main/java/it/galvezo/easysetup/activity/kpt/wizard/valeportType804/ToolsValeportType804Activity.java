/*
 * Offers three Valeport Type 804 tools from one screen. A button press opens the advanced-settings
 * screen, opens the insertion-calculator screen, or starts a totaliser reset. The reset needs a
 * live instrument connection and a confirmed dialog. It then fills mRegisterNameValueList with
 * four registers and hands them to the inherited startWriting. The base class reports back through
 * the onWriting callbacks, which advance and then close the shared wait dialog and show the
 * outcome.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.kpt.wizard.ActivityModbusWizard;
import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.lib.Utils;

import java.util.ArrayList;

public class ToolsValeportType804Activity extends ActivityModbusWizard {

	private final int REQUEST_RESET_TOTES = 100;

	private int mCurrentRequest = -1;

	WaitProgressDialog mWaitProgressDialog;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools_valeport_type804);

		mWaitProgressDialog = new WaitProgressDialog(this);
		mWaitProgressDialog.setTitle(R.string.dialog_wait);

	}

	/**
	 * Routes a click by the view's id; an id not listed here shows an error toast.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
			case R.id.btnResetTotes:
				resetTotes();
				break;
			case R.id.btnAdvancedSettings:
				startActivity(new Intent(this, ToolsValeportType804AdvancedSettingsActivity.class));
				break;
			case R.id.btnInsertionCalculator:
				startActivity(new Intent(this, ToolsValeportType804InsertionCalculator.class));
				break;
			default:
				Utils.errorToast(R.string.dialog_not_managed);
				break;
		}
	}

	private void resetTotes() {
		// Checked before the confirmation dialog so the user is never asked to confirm a write
		// that cannot be sent.
		if (!mInstrumentConnection.isConnected()) {
			makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_connection_mandatory);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_confirmation)
			.setMessage(R.string.act_tools_valeport_type804_msg_reset_totes_confirm)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doResetTotes();
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void doResetTotes() {

		// Write the user password, then zero the totaliser registers

		initResetTotesRegister();
		mCurrentRequest = REQUEST_RESET_TOTES;

		// Five progress units per register, matching onWritingProgress: four registers give a
		// maximum of 20.
		int step = mRegisterNameValueList.size() * 5;
		mWaitProgressDialog.show(R.string.msg_sending_request, step);

		startWriting(true);
	}

	private void initResetTotesRegister() {
		//Initialize the registers
		mRegisterNameValueList = new ArrayList<>();
		// The password register is added first so it precedes the totals in the write list; it
		// spans four registers from 0x0004 and carries two fixed long values parsed from hex.
		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 0x0004, 0x0004),
				WizardValeportType804.RegisterName.USER_PASSWORD,
				WizardValeportType804.ParameterName.USER_PASSWORD,
				Long.parseLong("52455441", 16),
				Long.parseLong("570D0A00", 16)));

		// Three float totals, each two registers wide, at 0x0232, 0x0236 and 0x023A, all written
		// as 0; they carry no register or parameter name.
		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 0x0232, 0x2),
				null,
				null,
				0f));

		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 0x0236, 0x2),
				null,
				null,
				0f));

		mRegisterNameValueList.add(new RegisterNameValue(
				new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.FLOAT_ABCD, 0x023A, 0x2),
				null,
				null,
				0f));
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

	@Override
	protected void goToNextStep() {

	}

	@Override
	protected void goToPreviousStep() {

	}


	@Override
	protected void onWritingSuccess() {

		super.onWritingSuccess();

		mWaitProgressDialog.hide();
		makeAlertDialog(R.string.dialog_info, R.string.act_tools_valeport_type804_msg_reset_totes_done);


	}

	/**
	 * Both error overloads end the same way: the wait dialog closes and one generic connection
	 * message is shown, so the code or text itself is not displayed.
	 */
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
		// Each register owns a block of five units, offset by the attempt number; the third
		// register (index 2) on attempt 1 reports 2 * 5 + 1 = 11 of 20.
		int progress = registerIndex * 5 + attempt;

		Log.e("PROGRESS", progress + "/" + (registerCount * 5));

		mWaitProgressDialog.setProgress(progress);
	}


}
