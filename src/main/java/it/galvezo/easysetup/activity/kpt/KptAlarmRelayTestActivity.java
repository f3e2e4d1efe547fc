/*
 * Runs a timed alarm relay test on the connected instrument. The user enters an on time of 1 to
 * 300 seconds and confirms a dialog. A CMD_RELAY_TEST packet is then sent while a progress dialog
 * counts the time down once per second through mHandler. The test ends when onProcessFinish
 * reports the reply, or when no reply has come 6 ticks after the count reaches zero.
 * mExecutingTest is the flag both paths clear to stop further ticks.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.util.HexUtil;

public class KptAlarmRelayTestActivity extends ActivityConfig {

    private final int REQUEST_TEST = 337;

    private EditText edtTimeOn;
    private Button btnStartTest;

    private int mCountDown;
    private boolean mExecutingTest;
    private final Handler mHandler = new Handler();

    private WaitProgressDialog mWaitProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_alarm_relay_test);
        edtTimeOn = (EditText) findViewById(R.id.edtTimeOn);
        btnStartTest = (Button) findViewById(R.id.btnStartTest);

        // Default on time, in seconds.
        edtTimeOn.setText("5");

        updateConnectionGui();
        updateFieldsFromData();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so none runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        boolean connected = mInstrumentConnection.isConnected();
        // The test can only be started while the instrument is connected.
        btnStartTest.setEnabled(connected);
    }

    @Override
    protected void clearFormErrors() {
        clearFieldError(edtTimeOn);
    }

    /**
     * The test edits no profile data, so these form hooks do nothing.
     */
    @Override
    protected void updateDataFromFields() throws Exception {
    }

    @Override
    protected void updateFieldsFromData() {
    }

    @Override
    protected void setFormError(String item, String error) {
    }

    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.btnStartTest:
                alarmRelayTest();
                break;
            default:
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    private void alarmRelayTest() {
        // validate input
        final int timeOn;
        // Non-numeric or empty text and values outside 1..300 all end here, with a range error on
        // the field and no packet sent.
        try{
            timeOn = Integer.valueOf(edtTimeOn.getText().toString());
            if(timeOn < 1 || timeOn > 300) throw new Exception("invalid time on");
        } catch (Exception e) {
            e.printStackTrace();
            setFieldError(edtTimeOn, getString(R.string.exc_kpt_integer_value_not_in_range, 1, 300));
            return;
        }


        // build message
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog can't be closed by back or an outside touch; only Continue starts the test.
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_alarm_relay_test_msg_test_confirm_no_abort)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doAlarmRelayTest(timeOn);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doAlarmRelayTest(int timeOn) {
        mCountDown = timeOn;
        mExecutingTest = true;

        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle(R.string.dialog_wait);
        // The progress maximum equals the on time, so one increment per tick fills it when the
        // count reaches zero.
        mWaitProgressDialog.show(R.string.msg_sending_request, mCountDown);
        Structure structure = new RawStruct(3);
        try {
            byte[] time = HexUtil.longToByteArray(timeOn, 2);
            // DATA holds 0x02 followed by the two bytes of the on time, three bytes in all,
            // matching the size given to RawStruct.
            structure.setValue("DATA", new byte[]{0x02, time[0], time[1]}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendInstrumentPacket(REQUEST_TEST, Operation.CMD_RELAY_TEST, structure, null);
        mWaitProgressDialog.updateMessage(getString(R.string.act_kpt_alarm_relay_test_msg_test_doing));
        // The countdown starts right after the send, without waiting for the reply.
        countDown();
    }

    private void countDown() {
        if(mCountDown >= 0) {
            // Shown as m:ss while the count is not negative; for example, 75 gives 1:15 and 5
            // gives 0:05. Past zero, the last value shown stays on screen.
            String minutes = "" + (mCountDown / 60);
            String seconds = String.format("%02d", (mCountDown % 60));
            mWaitProgressDialog.updateSecondaryMessage(getString(R.string.act_kpt_alarm_relay_test_msg_test_countdown, minutes + ":" + seconds));
        }
        // With no reply more than 5 seconds after the requested time, the dialog is closed, a
        // response error is shown and the test ends.
        if(mCountDown < -5) {
            mExecutingTest = false;
            mWaitProgressDialog.dismiss();
            makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
        }
        // Ticks reschedule themselves every 1000 ms until onProcessFinish or the timeout clears
        // mExecutingTest. A tick already posted does nothing after that.
        if(mExecutingTest) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if(!mExecutingTest) return;
                    mWaitProgressDialog.increment();
                    mCountDown--;
                    countDown();
                }
            }, 1000);
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestId) {
        super.onProcessFinish(response, requestId);
        switch (requestId) {
            case REQUEST_TEST:
                // Clearing the flag first makes any tick already posted return without touching
                // the dialog.
                mExecutingTest = false;
                if(!response.isError()) {
                    Operation operation = ((InstrumentPacket) response.getData()).getOperation();
                    // Only CMD_OK counts as a completed test; any other reply operation is
                    // reported as a warning.
                    if(operation == Operation.CMD_OK) {
                        mWaitProgressDialog.dismiss();
                        makeAlertDialog(R.string.dialog_info, R.string.act_kpt_alarm_relay_test_msg_test_done);
                    } else {
                        mWaitProgressDialog.dismiss();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                } else {
                    mWaitProgressDialog.dismiss();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                }
                break;
        }
    }
}
