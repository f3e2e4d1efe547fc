package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.bench.BenchState;
import it.galvezo.easysetup.service.kpt.bench.BenchStateMachine;
import it.galvezo.easysetup.service.kpt.connection.bt.BTOperation;

/**
 * Production bench screen (hidden menu): picks the test groups, runs the BenchStateMachine on the
 * connected instrument and shows its log and current state. Instrument requests go out through
 * the connection; the Bluetooth link to the bench is not available yet, so the first bench request
 * stops the test with an error.
 */
public class KptHdnBenchActivity extends ActivityConnected implements BenchStateMachine.BenchActivity {

    /**
     * Request code of the packets the state machine sends to the instrument; it must differ from
     * ActivityConnected's codes.
     */
    private final int REQUEST_BENCH_INSTRUMENT = 7300;

    private CheckBox chkGeneral, chkPressure, chkManualCheck, chkBatteryCalibration, chkModem;
    private CheckBox chkCn2, chkCn4, chkCn5, chkCn6;
    private CheckBox chkSkipWait;
    private Switch swStepByStep;
    private Button btnStart;
    private TextView txtState;
    private TextView txtLog;

    private BenchStateMachine mStateMachine;
    /**
     * False while the machine is being built: its constructor enters state 0 with no current
     * state, which the step-by-step dialog cannot handle.
     */
    private boolean mMachineReady = false;
    private boolean mRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_hdn_bench);

        chkGeneral = findViewById(R.id.chkGeneral);
        chkPressure = findViewById(R.id.chkPressure);
        chkManualCheck = findViewById(R.id.chkManualCheck);
        chkBatteryCalibration = findViewById(R.id.chkBatteryCalibration);
        chkModem = findViewById(R.id.chkModem);
        chkCn2 = findViewById(R.id.chkCn2);
        chkCn4 = findViewById(R.id.chkCn4);
        chkCn5 = findViewById(R.id.chkCn5);
        chkCn6 = findViewById(R.id.chkCn6);
        chkSkipWait = findViewById(R.id.chkSkipWait);
        swStepByStep = findViewById(R.id.swStepByStep);
        btnStart = findViewById(R.id.btnStart);
        txtState = findViewById(R.id.txtState);
        txtLog = findViewById(R.id.txtLog);

        updateConnectionGui();
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        if (btnStart != null) {
            btnStart.setEnabled(mInstrumentConnection.isConnected() && !mRunning);
        }
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnStart) {
            startTest();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    @Override
    protected void goBack() {
        // Replies still in flight are dropped once the test is no longer running.
        mRunning = false;
        finish();
    }

    private void startTest() {
        if (!mInstrumentConnection.isConnected() || mInstrumentConnection.getCurrentProfile() == null) {
            Utils.errorToast(R.string.act_kpt_connection_maker_msg_not_connected_to_instrument);
            return;
        }
        txtLog.setText("");

        mMachineReady = false;
        mStateMachine = new BenchStateMachine(this);
        mMachineReady = true;
        mStateMachine.setConnection(mInstrumentConnection);

        mRunning = true;
        updateConnectionGui();
        mStateMachine.goToState(BenchState.CONNECTED);
    }

    private void stopTest() {
        mRunning = false;
        mWaitDialog.hide();
        updateConnectionGui();
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);
        if (requestCode == REQUEST_BENCH_INSTRUMENT && mRunning && mStateMachine != null) {
            mStateMachine.manageInstrumentResponse(response);
        }
    }

    // ---------------------------------------------------------------- BenchActivity

    @Override
    public void logMessage(String msg) {
        txtLog.append(msg + "\n");
        scrollToBottom(R.id.scrollView);
    }

    @Override
    public void disableStepByStep() {
        swStepByStep.setChecked(false);
    }

    @Override
    public boolean isStepByStep() {
        return mMachineReady && swStepByStep.isChecked();
    }

    @Override
    public boolean skipWait() {
        return chkSkipWait.isChecked();
    }

    @Override
    public void waitDialog(boolean state) {
        if (state) {
            mWaitDialog.show(R.string.dialog_wait);
        } else {
            mWaitDialog.hide();
        }
    }

    @Override
    public boolean executeGeneralTest() {
        return chkGeneral.isChecked();
    }

    @Override
    public boolean executePressureTest() {
        return chkPressure.isChecked();
    }

    @Override
    public boolean executeManualCheckTest() {
        return chkManualCheck.isChecked();
    }

    @Override
    public boolean executeBatteryCalibration() {
        return chkBatteryCalibration.isChecked();
    }

    @Override
    public boolean executeModemTest() {
        return chkModem.isChecked();
    }

    @Override
    public boolean executeCN2Test() {
        return chkCn2.isChecked();
    }

    @Override
    public boolean executeCN4Test() {
        return chkCn4.isChecked();
    }

    @Override
    public boolean executeCN5Test() {
        return chkCn5.isChecked();
    }

    @Override
    public boolean executeCN6Test() {
        return chkCn6.isChecked();
    }

    @Override
    public void sendInstrumentPacket(Operation op, Structure structure) {
        sendInstrumentPacket(REQUEST_BENCH_INSTRUMENT, op, structure, null);
    }

    @Override
    public void onStateChange(int newStateId) {
        txtState.setText(newStateId + " - " + BenchState.explanation(newStateId));
        if (newStateId == BenchState.RESULT) {
            // printResults runs right after this and writes the reports into the log.
            stopTest();
        }
    }

    @Override
    public void onErrorOccurred(String msg) {
        logMessage("ERROR " + msg);
        stopTest();
        makeAlertDialog(R.string.dialog_error, msg);
    }

    /**
     * The bench link is not there yet: the test stops with an error instead of waiting for a reply
     * that cannot come.
     */
    @Override
    public void sendBTPacket(BTOperation operation, byte[] data, int timeout) throws Exception {
        String msg = "Bench not reachable: Bluetooth link not available (" + operation + ")";
        onErrorOccurred(msg);
        throw new Exception(msg);
    }
}
