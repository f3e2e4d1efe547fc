package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.connection.bt.BluetoothConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.bench.BenchState;
import it.galvezo.easysetup.service.kpt.bench.BenchStateMachine;
import it.galvezo.easysetup.service.kpt.bench.TestReport;
import it.galvezo.easysetup.service.kpt.connection.bt.BTOperation;
import it.galvezo.easysetup.service.kpt.connection.bt.BTPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Production bench screen (hidden menu): picks the test groups and runs the BenchStateMachine,
 * showing its log, its current state and at the end its reports. A run links to the bench (a paired
 * Bluetooth device on the Serial Port Profile, state PAIRED), then connects to the instrument
 * through the connection maker in its bench mode and hands the connection to the machine (state
 * CONNECTED). Instrument requests go out through the connection and their replies go to
 * manageInstrumentResponse; bench requests are BTPacket frames on the SPP socket, exchanged one at
 * a time on the link's thread, and what comes back within the request's timeout goes to
 * manageBTresponse.
 */
public class KptHdnBenchActivity extends ActivityConnected implements BenchStateMachine.BenchActivity {

    /**
     * Request code of the packets the state machine sends to the instrument; it must differ from
     * ActivityConnected's codes. The packet exchanger ends its wait on a case-state answer only
     * for this code and ActivityConnected's case-state poll.
     */
    private final int REQUEST_BENCH_INSTRUMENT = 5793;
    /** The connection maker, started for its result; it returns when the instrument is connected. */
    private final int REQUEST_CONNECT_INSTRUMENT = 7301;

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

    /** The SPP link to the bench, open from the first run until the screen closes. */
    private BluetoothConnection mBench;
    private HandlerThread mBenchThread;
    private Handler mBenchHandler;
    private long mBTRequestId = 0;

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

        mBenchThread = new HandlerThread("bench-bt");
        mBenchThread.start();
        mBenchHandler = new Handler(mBenchThread.getLooper());

        updateConnectionGui();
    }

    @Override
    protected void onDestroy() {
        mRunning = false;
        if (mBench != null) {
            try {
                mBench.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mBenchThread.quit();
        super.onDestroy();
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        if (btnStart != null) {
            btnStart.setEnabled(!mRunning);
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
        txtLog.setText("");

        mMachineReady = false;
        mStateMachine = new BenchStateMachine(this);
        mMachineReady = true;

        mRunning = true;
        updateConnectionGui();
        if (mBench != null) {
            onBenchLinked(true);
        } else {
            chooseBench();
        }
    }

    /** The paired devices, one of which is the bench. */
    private void chooseBench() {
        final ArrayList<BluetoothDevice> devices;
        try {
            devices = new ArrayList<>(getSystemService(BluetoothManager.class).getAdapter().getBondedDevices());
        } catch (SecurityException e) {
            onErrorOccurred(getString(R.string.act_kpt_hdn_bench_no_permission));
            return;
        }
        if (devices.isEmpty()) {
            onErrorOccurred(getString(R.string.act_kpt_hdn_bench_none));
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.act_kpt_hdn_bench_choose)
                .setItems(names, (dialog, which) -> linkBench(devices.get(which)))
                .setOnCancelListener(dialog -> stopTest())
                .show();
    }

    private void linkBench(BluetoothDevice device) {
        mWaitDialog.show(R.string.act_kpt_hdn_bench_connecting);
        mBench = new BluetoothConnection(device, new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == BluetoothConnection.MSG_CONNECTING_STATUS) {
                onBenchLinked(msg.arg1 == BluetoothConnection.ARG1_RESULT_OK);
            }
            return true;
        }));
        mBench.openConnection();
    }

    private void onBenchLinked(boolean linked) {
        mWaitDialog.hide();
        if (!mRunning) {
            return;
        }
        if (!linked) {
            mBench = null;
            onErrorOccurred(getString(R.string.act_kpt_hdn_bench_unreachable));
            return;
        }
        mStateMachine.goToState(BenchState.PAIRED);
    }

    /** The connection maker returns no result: the connection tells whether it connected. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CONNECT_INSTRUMENT || !mRunning) {
            return;
        }
        updateConnectionGui();
        if (!mInstrumentConnection.isConnected() || mInstrumentConnection.getCurrentProfile() == null) {
            onErrorOccurred(getString(R.string.act_kpt_connection_maker_msg_not_connected_to_instrument));
            return;
        }
        mStateMachine.setConnection(mInstrumentConnection);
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
        if (newStateId == BenchState.PAIRED) {
            // Entered, so in step-by-step mode only once the stop at state 0 has been answered.
            Intent intent = new Intent(this, KptConnectionMakerActivity.getProperClass());
            intent.putExtra(KptConnectionMakerActivity.PARAM_AFTER_CONNECTION, KptConnectionMakerActivity.AFTER_CONNECTION_BENCH);
            startActivityForResult(intent, REQUEST_CONNECT_INSTRUMENT);
        } else if (newStateId == BenchState.AUX_INIT_BENCH) {
            // The table gives no state after the bench's AUX setup: the general test (temperature
            // and humidity) follows when chosen, the battery calibration otherwise. Posted, so that
            // the machine ends this state first.
            final int next = executeGeneralTest() ? BenchState.TEST_TH_BENCH : BenchState.CALIB_BATT_INIT;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mRunning) mStateMachine.goToState(next);
            });
        } else if (newStateId == BenchState.RESULT) {
            // printResults runs right after this and writes the reports into the log; the summary
            // follows it.
            stopTest();
            new Handler(Looper.getMainLooper()).post(this::showReports);
        }
    }

    private void showReports() {
        StringBuilder sb = new StringBuilder();
        for (TestReport report : mStateMachine.getReports()) {
            sb.append(report.getName()).append(": ").append(report.getResult()).append("\n");
        }
        makeAlertDialog(getString(R.string.act_kpt_hdn_bench_result), sb.toString().trim());
    }

    @Override
    public void onErrorOccurred(String msg) {
        logMessage("ERROR " + msg);
        stopTest();
        makeAlertDialog(R.string.dialog_error, msg);
    }

    /**
     * Writes the frame to the bench on the link's thread and hands what came back within timeout
     * ms (a whole frame, or less: the machine then tries again) to manageBTresponse.
     */
    @Override
    public void sendBTPacket(BTOperation operation, byte[] data, final int timeout) throws Exception {
        if (mBench == null) {
            throw new Exception("Bench not linked");
        }
        final BluetoothConnection bench = mBench;
        final byte[] request = new BTPacket(++mBTRequestId, operation, data).getBytes();
        mBenchHandler.post(() -> {
            final byte[] reply = exchange(bench, request, timeout);
            runOnUiThread(() -> {
                if (mRunning) mStateMachine.manageBTresponse(reply);
            });
        });
    }

    /** On the link's thread: drops stale input, writes the request and reads the reply frame. */
    private static byte[] exchange(BluetoothConnection bench, byte[] request, int timeout) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            while (bench.inputAvailable() > 0) {
                bench.receiveBuffer();
            }
            bench.sendBuffer(request);
            long end = System.currentTimeMillis() + timeout;
            // A frame is 16 bytes and its data, whose length is in bytes 12 and 13.
            while (System.currentTimeMillis() < end) {
                byte[] got = reply.toByteArray();
                if (got.length >= 16 && got.length >= 16 + ((got[12] & 0xFF) | (got[13] & 0xFF) << 8)) {
                    break;
                }
                if (bench.inputAvailable() > 0) {
                    reply.write(bench.receiveBuffer());
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reply.toByteArray();
    }
}
