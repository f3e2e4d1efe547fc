/*
 * Runs a step-by-step wizard that finds an RS485/Modbus probe connected through the instrument and
 * changes its slave id. The user picks a probe type and confirms. A Modbus write frame with
 * SLAVE_ID 0 is then sent through the instrument, and the answer gives the probe's current id in
 * mSlaveId. After the user enters a new id from 1 to 20, writeSlaveRegister queues two register
 * writes for the base class's startWriting, and the onWriting callbacks move the wizard to its
 * last step or back to id entry. The case state check is stopped while the scan packet is pending
 * and restarted when onProcessFinish receives the answer.
 */
package it.galvezo.easysetup.activity.kpt.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.ModbusProbe;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusWriteStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;
import it.galvezo.easysetup.util.kpt.ModbusUtil;

import java.util.ArrayList;

/**
 * Wizard for scanning RS485/MODBUS probes and changing their slave id
 */
public class KptRs485ModbusWizardSlaveScannerActivity extends ActivityModbusWizard {
    private final String     TAG                      = "scanner-wizard";
    /**
     * Step numbers use the same values 1 to 6 that onCreate uses as keys in mGuiGroups, so each
     * step lines up with one layout group.
     */
    private final int        STEP_GENERAL_INFO        = 1;
    private final int        STEP_PROBE               = 2;
    private final int        STEP_SCANNING            = 3;
    private final int        STEP_SLAVE_SELECT        = 4;
    private final int        STEP_WRITING             = 5;
    private final int        STEP_DONE                = 6;
    /**
     * Reference code passed to sendInstrumentPacket and matched again in onProcessFinish to
     * recognise the scan answer.
     */
    private final int        REQUEST_CMD_WRITE_MODBUS = 204;
    /**
     * Null until a scan answer is parsed, and reset to null each time scanning starts. It fills
     * both id fields, is compared with the new id, and is passed to startWriting.
     */
    private Integer mSlaveId;
    private ArrayList<ModbusProbe> mExistingModbusProbes;
    /**
     * Keeps the self-rescheduling progress loop in updateProgressBar alive; stopWait clears it.
     */
    private boolean mWaiting;
    private Spinner          spnProbeType;
    private ProgressBar      progressBarScan;
    private EditText         edtSlaveIdOld;
    private EditText         edtSlaveIdNew;
    private ProgressBar      progressBarWrite;
    private ImageButton      btnPreviousStep;
    private ImageButton      btnNextStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_wizard_slave_scanner);

        // Without an instrument connection the activity closes, and the return skips all view
        // binding and spinner setup.
        if (!mInstrumentConnection.isConnected()) {
            closeWithError(R.string.err_instrument_connection_mandatory);
            return;
        }

        mGuiGroups.put(1, (Group) findViewById(R.id.grpGeneralInfo));
        mGuiGroups.put(2, (Group) findViewById(R.id.grpProbeType));
        mGuiGroups.put(3, (Group) findViewById(R.id.grpScan));
        mGuiGroups.put(4, (Group) findViewById(R.id.grpSlaveId));
        mGuiGroups.put(5, (Group) findViewById(R.id.grpWrite));
        mGuiGroups.put(6, (Group) findViewById(R.id.grpDone));

        spnProbeType = (Spinner) findViewById(R.id.spnProbeType);
        progressBarScan = (ProgressBar) findViewById(R.id.progressBarScan);
        edtSlaveIdOld = (EditText) findViewById(R.id.edtSlaveIdOld);
        edtSlaveIdNew = (EditText) findViewById(R.id.edtSlaveIdNew);
        progressBarWrite = (ProgressBar) findViewById(R.id.progressBarWrite);
        btnPreviousStep = (ImageButton) findViewById(R.id.btnPreviousStep);
        btnNextStep = (ImageButton) findViewById(R.id.btnNextStep);

        spnProbeType.setFocusableInTouchMode(true);

        // The spinner labels are built in the same order as the probe list, so a spinner position
        // is used directly as an index into mExistingModbusProbes.
        mExistingModbusProbes = ModbusProbeJsonParser.getInstance().getExistingProbes();
        String[] probeList = new String[mExistingModbusProbes.size()];
        for (int i = 0; i < probeList.length; i++) {
            probeList[i] = mExistingModbusProbes.get(i).getFullLabel();
        }
        ArrayAdapter<String> probeTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, probeList);
        probeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProbeType.setAdapter(probeTypeAdapter);

        // updateFieldsFromData has an empty body in this class, so only the step change below has
        // an effect.
        updateFieldsFromData();
        goToStep(STEP_GENERAL_INFO);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Only the default branch exists, so a click on any view routed here shows the "not managed"
     * toast.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            default:
                Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * STEP_SCANNING and STEP_DONE have no case, so going back does nothing there; goToStep also
     * disables the previous button in those steps.
     */
    @Override
    public void goToPreviousStep() {
        switch (mCurrentStep) {
            case STEP_GENERAL_INFO:
                finish();
                break;
            case STEP_PROBE:
                goToStep(STEP_GENERAL_INFO);
                break;
            case STEP_SLAVE_SELECT:
                goToStep(STEP_PROBE);
                break;
            case STEP_WRITING:
                goToStep(STEP_SLAVE_SELECT);
                break;
        }
    }

    @Override
    public void goToNextStep() {
        switch (mCurrentStep) {
            case STEP_GENERAL_INFO:
                goToStep(STEP_PROBE);
                break;
            case STEP_PROBE:
                // Scanning starts only from the positive button of this non-cancelable dialog.
                // Cancel dismisses it and stays on the probe step.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_confirmation)
                        .setMessage(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_msg_confirm)
                        .setCancelable(false)
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // From now the session is considered wizard session
                                mModbusProbeWizardSession.setWizardMode(ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH);
                                goToStep(STEP_SCANNING);
                            }
                        });
                builder.create().show();
                break;
            case STEP_SLAVE_SELECT:
                try {
                    // Empty or non-numeric text throws NumberFormatException, which the catch
                    // below treats like an out-of-range value. For example, "25" shows the
                    // invalid-id error for the range 1 to 20, while "7" with a scanned id of 7
                    // shows the same-id error.
                    int newSlaveId = Integer.parseInt(edtSlaveIdNew.getText().toString());
                    if (newSlaveId < 1 || newSlaveId > 20) {
                        throw new Exception("Invalid slave id");
                    }
                    if (newSlaveId != mSlaveId) {
                        goToStep(STEP_WRITING);
                    } else {
                        showStepError(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_err_old_slave_id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showStepError(getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_err_invalid_slave_id,
                            1, 20));
                }
                break;
            case STEP_DONE:
                finish();
                break;
        }
    }

    @Override
    protected void goToStep(int step) {
        super.goToStep(step);

        // Both buttons are enabled again on every step change, and the cases below then disable
        // them for steps that must not be left by hand.
        btnPreviousStep.setEnabled(true);
        btnNextStep.setEnabled(true);

        switch (mCurrentStep) {
            case STEP_SCANNING:
                mSlaveId = null;
                // 45 seconds gives the progress bar a maximum of 180 ticks of 250 ms each.
                startWait(progressBarScan, 45);

                btnPreviousStep.setEnabled(false);
                btnNextStep.setEnabled(false);

                // Reads the wake-up requirement of the probe type selected in the spinner, which
                // is then written into the WAKEUP_CHAR field of the frame.
                int probeIndex = spnProbeType.getSelectedItemPosition();
                boolean requiresWakeUpChar = mExistingModbusProbes.get(probeIndex).requiresWakeUpChar();

                // Set to 0s 8 bytes
                byte[] data = new byte[8];
                for (int i = 0; i < data.length; i++) {
                    data[i] = 0;
                }

                // Builds a Modbus write frame with function 6, which is Modbus "write single
                // register". It targets address 10, writes one register and carries the eight zero
                // bytes above.
                ModbusWriteStruct modbusWriteStruct = new ModbusWriteStruct(mInstrumentConnection.getInstrument(), mInstrumentConnection.getFwInfo());
                // A failing setValue is only printed, so the packet is still sent with whichever
                // fields were set before the failure.
                try {
                    modbusWriteStruct.setValue("SLAVE_ID", 0, null);
                    modbusWriteStruct.setValue("FUNCTION", 6, null);
                    modbusWriteStruct.setValue("ADDR_PLC", false, null);
                    modbusWriteStruct.setValue("DATA_TYPE", 0, null);
                    modbusWriteStruct.setValue("REGISTERS", 1, null);
                    modbusWriteStruct.setValue("WAKEUP_CHAR", requiresWakeUpChar, null);
                    modbusWriteStruct.setValue("ADDRESS", 10, null);
                    modbusWriteStruct.setValue("DATA", data, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Case state check is paused until the instrument answers
                stopCaseStateCheck();
                // Both buttons stay disabled until the answer reaches onProcessFinish, which is
                // the only way out of this step.
                sendInstrumentPacket(REQUEST_CMD_WRITE_MODBUS, Operation.CMD_MODBUS_WRITE, modbusWriteStruct, 20000);
                break;
            case STEP_SLAVE_SELECT:
                // The old-id field is read-only, and both fields start at the scanned id. Pressing
                // next without editing the new id therefore shows the same-id error.
                edtSlaveIdOld.setEnabled(false);
                edtSlaveIdOld.setText(String.valueOf(mSlaveId));
                edtSlaveIdNew.setText(String.valueOf(mSlaveId));
                break;
            case STEP_WRITING:
                btnPreviousStep.setEnabled(false);
                btnNextStep.setEnabled(false);

                // Falls back to the scanned id if parsing fails. goToNextStep has already checked
                // the text before entering this step.
                int newSlaveId = mSlaveId;
                try {
                    newSlaveId = Integer.parseInt(edtSlaveIdNew.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                writeSlaveRegister(newSlaveId);
                break;
            // Next stays enabled here because goToNextStep finishes the activity from this step.
            case STEP_DONE:
                btnPreviousStep.setEnabled(false);
                break;
        }
    }

    @Override
    @CallSuper
    public void onProcessFinish(AsyncResponse output, int referenceCode) {
        super.onProcessFinish(output, referenceCode);

        switch (referenceCode) {
            case REQUEST_CMD_WRITE_MODBUS:
                // The instrument answered, so we can enable again the state check
                startCaseStateCheck();

                // Fills the scan bar and clears mWaiting, so the pending tick loop stops at its
                // next check.
                stopWait(progressBarScan);
                // A transport-level error skips the parsing below and returns the wizard to probe
                // selection.
                if (output.isError()) {
                    // Unexpected error: back to the previous step
                    makeAlertDialog(R.string.dialog_error, getString(R.string.dialog_unmanaged_error, output.getErrorMessage()));
                    goToStep(STEP_PROBE);
                    return;
                }

                boolean success = false;
                String errorMessage = "";
                InstrumentPacket instrumentPacket = (InstrumentPacket) output.getData();
                // Any answer other than ANSW_MODBUS_WRITE is treated as a bad instrument response,
                // and the failure dialog is shown.
                if (instrumentPacket.getOperation() != Operation.ANSW_MODBUS_WRITE) {
                    errorMessage = getString(R.string.err_instrument_response);
                } else {
                    RawStruct rawStruct = (RawStruct) instrumentPacket.getStructure();
                    // The first raw byte is the Modbus result code. checkState throws
                    // ModbusVarException for a failed result, which is reported as "no slave
                    // found".
                    byte modbusResult = rawStruct.getBytes()[0];
                    ModbusUtil modbusUtil = new ModbusUtil();
                    try {
                        modbusUtil.checkState(modbusResult);
                        // Logs the raw answer bytes at error level for diagnosis. This does not
                        // affect the flow.
                        Log.e(TAG, instrumentPacket.getStructure().getBytesAsString(true));
                        // The byte is widened to int as an unsigned value.
                        mSlaveId = rawStruct.getBytes()[2] & 0xFF;
                        success = true;
                    } catch (ModbusVarException e) {
                        errorMessage = getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_err_no_slave);
                    }
                }

                AlertDialog.Builder builder;
                // On success the user chooses between two paths: No closes the wizard, and Yes
                // moves to new-id entry with mSlaveId already set.
                if (success) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_confirmation)
                            .setMessage(getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_msg_change_slave_id, mSlaveId))
                            .setCancelable(false)
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    goToStep(STEP_SLAVE_SELECT);
                                }
                            });
                    builder.create().show();
                } else {
                    // Every failure path ends in this dialog, whose OK button returns to probe
                    // selection so the scan can be repeated.
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_error)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    goToStep(STEP_PROBE);
                                }
                            });
                    builder.create().show();
                }
                break;
        }
    }

    /**
     * The base-class form hooks are left empty because this wizard checks its only input inside
     * goToNextStep.
     */
    @Override
    protected void clearFormErrors() {
    }

    @Override
    protected void setFormError(String fieldName, String errorMessage) {
    }

    @Override
    protected void updateDataFromFields() throws Exception {
    }

    @Override
    protected void updateFieldsFromData() {
    }

    /**
     * Four ticks per second. Because updateProgressBar increments before it checks, the bar shows
     * one tick as soon as waiting starts.
     */
    private void startWait(ProgressBar progressBar, int seconds) {
        mWaiting = true;
        progressBar.setProgress(0);
        progressBar.setMax(seconds * 4);
        updateProgressBar(progressBar);
    }

    /**
     * Setting progress to the maximum also satisfies the loop's stop condition, in addition to the
     * cleared flag.
     */
    private void stopWait(ProgressBar progressBar) {
        mWaiting = false;
        progressBar.setProgress(progressBar.getMax());
    }

    /**
     * Reschedules itself every 250 ms through a Handler on the calling thread's looper. It stops
     * once mWaiting is false or the bar reaches its maximum.
     */
    private void updateProgressBar(final ProgressBar progressBar) {
        progressBar.incrementProgressBy(1);
        if (mWaiting && progressBar.getProgress() < progressBar.getMax()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateProgressBar(progressBar);
                }
            }, 250);
        }
    }

    /**
     * Replaces mRegisterNameValueList with two entries in a fixed order: the security register
     * values first, then the slave id register. startWriting then processes this list.
     */
    private void writeSlaveRegister(int slaveId) {
        mRegisterNameValueList = new ArrayList<>();

        Register registerSecurity = new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.LONG_ABCD, 4, 4);
        long registerSecurityNewTwinCode1 = Long.parseLong("52455441", 16); // "RETA"
        long registerSecurityNewTwinCode2 = Long.parseLong("570D0A00", 16); // "W" + \r\n + NULL
        // Both long values built above go into the single security register entry.
        mRegisterNameValueList.add(new RegisterNameValue(registerSecurity, null, null,
                registerSecurityNewTwinCode1, registerSecurityNewTwinCode2));

        Register registerSlaveId = new Register(Register.Function.MULTIPLE_REGISTER, Register.DataType.SHORT_UNSIGNED, 484, 1);
        int slaveIdField = slaveId << 8; // The slave id goes in the high byte
        // For example, a slave id of 17 becomes 17 << 8 = 4352 (0x1100), leaving the low byte at
        // zero.
        mRegisterNameValueList.add(new RegisterNameValue(registerSlaveId, null, null, slaveIdField));

        int probeIndex = spnProbeType.getSelectedItemPosition();
        // The scanned id mSlaveId is passed here, not the new id, together with the selected
        // probe's wake-up requirement.
        startWriting(mExistingModbusProbes.get(probeIndex).requiresWakeUpChar(), mSlaveId);
    }

    @Override
    protected void onWritingSuccess() {
        super.onWritingSuccess();
        // Only a successful write reaches the done step, where next finishes the activity.
        goToStep(STEP_DONE);
    }

    @Override
    protected void onWritingError(int stringId) {
        super.onWritingError(stringId);
        makeAlertDialog(R.string.dialog_error, stringId);
        // From STEP_WRITING, goToPreviousStep already goes to STEP_SLAVE_SELECT. The explicit call
        // after it enters that step again, which resets both id fields to the scanned id.
        goToPreviousStep();
        goToStep(STEP_SLAVE_SELECT);
    }

    @Override
    protected void onWritingError(String errMsg) {
        super.onWritingError(errMsg);
        makeAlertDialog(R.string.dialog_error, errMsg);
        // Unlike the string-resource variant, this one goes straight back to id entry.
        goToStep(STEP_SLAVE_SELECT);
    }

    @Override
    protected void onWritingProgress(Register register, int aStep, int aTotalSteps,
                                     int aPercentage) {
        // The bar value combines the step index and the percentage within that step; for example,
        // step 1 at 40% sets the progress to 45.
        progressBarWrite.setProgress(aStep * 5 + aPercentage);
    }
}
