/*
 * A developer screen that sends single instrument operations from buttons and appends each outcome
 * to a text log. doClick picks a sendMessageNNNN method by view id; each one pairs its request
 * code with an Operation and goes through sendMessage, which adds an EmptyStruct payload when none
 * is given and hands everything to the inherited sendInstrumentPacket. Replies come back in
 * onProcessFinish under the same request code: most only print OK or an error, while the
 * CMD_GET_MSG reply has its DATA bytes printed. A separate TaskExecutor demo (TestExecution with
 * Runner) runs named workers side by side and drives the wait dialog from their progress.
 */
package it.galvezo.easysetup.activity.dev;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.TaskExecutor;
import it.galvezo.easysetup.lib.WifiHelperX;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.util.HexUtil;

public class DEV_msgs extends ActivityConnected {

    /**
     * Request codes are passed to sendInstrumentPacket and matched again in onProcessFinish, so
     * they must stay distinct; a duplicate would send one reply into another request's branch.
     */
    private final int REQUEST_0005 = 5;

    private final int REQUEST_1029 = 1029;

    private final int REQUEST_1201 = 1201;
    private final int REQUEST_1202 = 1202;
    private final int REQUEST_1203 = 1203;
    private final int REQUEST_1204 = 1204;
    private final int REQUEST_1207 = 1207;

    private final int REQUEST_1009 = 1009;

    /**
     * Cleared in onCreate, replaced with a sending notice on each send button, then appended to by
     * replies and by send failures.
     */
    private TextView txtLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_msgs);

        txtLog = (TextView)findViewById(R.id.txtLog);
        txtLog.setText("");
    }

    /**
     * Each send button first replaces the whole log, so the reply appended later is shown after
     * only that notice.
     */
    public void doClick(View view) {
        switch(view.getId()) {
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnAsync: testConnection(); break;

            case R.id.btn0005: txtLog.setText("Sto inviando la richiesta..."); sendMessage0005(); break;
            case R.id.btn1009: txtLog.setText("Sto inviando la richiesta..."); sendMessage1009(); break;
            case R.id.btn1029: txtLog.setText("Sto inviando la richiesta..."); sendMessage1029(); break;

            case R.id.btn1201: txtLog.setText("Sto inviando la richiesta..."); sendMessage1201(); break;
            case R.id.btn1202: txtLog.setText("Sto inviando la richiesta..."); sendMessage1202(); break;
            case R.id.btn1203: txtLog.setText("Sto inviando la richiesta..."); sendMessage1203(); break;
            case R.id.btn1204: txtLog.setText("Sto inviando la richiesta..."); sendMessage1204(); break;
            case R.id.btn1207: txtLog.setText("Sto inviando la richiesta..."); sendMessage1207(); break;
        }
    }

    /**
     * Logs the phone's Wi-Fi state and SSID from WifiHelperX next to the instrument connection's
     * own state and SSID, so the two views can be compared.
     */
    public void testConnection() {
        WifiHelperX wh = WifiHelperX.getInstance(this);

        Log.e("MM", wh.isWiFiConnected() + " " + wh.getCurrentWifiSSID());
        Log.e("MM", mInstrumentConnection.isConnected() + " " + mInstrumentConnection.getSsid());
    }

    /**
     * The executor allows 5 concurrent tasks, so all three runners start at once; for example
     * Alessandro takes about 4 × 800 = 3200 ms.
     */
    public void startExecution() {
        TestExecution exec = new TestExecution(5);

        exec.execute(new Runner("Salvatore", 5, 250));
        exec.execute(new Runner("Larissa", 8, 200));
        exec.execute(new Runner("Alessandro", 4, 800));
    }

    /**
     * Parameters for one demo task: a name, how many progress steps to publish, and the sleep in
     * milliseconds after each step.
     */
    private class Runner {
        public String name;
        public int executions;
        public int pause;

        public Runner(String name, int executions, int pause) {
            this.name = name;
            this.executions = executions;
            this.pause = pause;
        }
    }

    private class TestExecution extends TaskExecutor<Object, Object, AsyncResponse> {

        private long repetitions;

        protected TestExecution(int maxConcurrentTasks) {
            super(maxConcurrentTasks);
        }

        @Override protected void onPreExecute() {
            // A random whole number from 0 to 10; it is only logged.
            repetitions = Math.round(Math.random() * 10);
            Log.d("MANNAJA", "pre execute - RANDOM: " + repetitions);
            mWaitDialog.show("avvio");
        }

        @Override
        protected AsyncResponse doInBackground(Object... params) {
            Runner runner = (Runner)params[0];
            // The runner travels as the response data so onPostExecute can tell which task
            // finished.
            AsyncResponse response = new AsyncResponse(500, runner);

            Log.d("MANNAJA", "Avvio di: " + runner.name);

            for (int i=0; i < runner.executions; i++) {
                publishProgress(runner.name + " " + i);
                try {
                    // An interruption is only printed; the loop carries on with the next step.
                    Thread.sleep(runner.pause);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override protected void onPostExecute(AsyncResponse response) {
            Runner runner = (Runner)response.getData();

            Log.d("MANNAJA", (runner).name + " ha finito - rimangono altri " + getRunningCount() + " processi");

            // The dialog is hidden only when no task is still running, so one runner finishing
            // early does not close it for the others.
            if (getRunningCount() <= 0)
                mWaitDialog.hide();
        }

        @Override protected void onProgressUpdate(Object... params) {
            String param = (String)params[0];
            Log.d("MANNAJA", "progress update: " + param);
            // Each update replaces the dialog text, so it shows whichever runner reported last.
            mWaitDialog.show(param);
        }
    }

    public void sendMessage0005() {
        sendMessage(REQUEST_0005, Operation.RING);
    }

    public void sendMessage1009() {
        sendMessage(REQUEST_1009, Operation.MSG_LED_ON);
    }

    public void sendMessage1029() {
        sendMessage(REQUEST_1029, Operation.CMD_GET_MSG);
    }

    //region *** MODEM ***

    public void sendMessage1201() {
        sendMessage(REQUEST_1201, Operation.CMD_SWITCH_ON_MODEM);
    }

    public void sendMessage1202() {
        // Unlike the other requests, this one carries a RawStruct built with 5 as its payload.
        RawStruct str = new RawStruct(5);

        sendMessage(REQUEST_1202, Operation.CMD_UPLOAD_MODEM_FILE, str);
    }

    public void sendMessage1203() {
        sendMessage(REQUEST_1203, Operation.CMD_MODEM_FILE_STATS);
    }

    public void sendMessage1204() {
        sendMessage(REQUEST_1204, Operation.CMD_SWITCH_OFF_MODEM);
    }

    public void sendMessage1207() {
        sendMessage(REQUEST_1207, Operation.CMD_FOTA_MODEM);
    }

    //endregion

    public void sendMessage(int requestCode, Operation operation) {
        // Overload for operations with no payload.
        sendMessage(requestCode, operation, new EmptyStruct());
    }

    public void sendMessage(int requestCode, Operation operation, Structure structure) {
        // Send errors are appended to the log instead of thrown, so a failed send never escapes
        // the click handler; the message follows the sending notice with no newline.
        try {
            sendInstrumentPacket(requestCode, operation, structure);

        } catch (Exception e) {
            txtLog.append(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        // The base handling runs first; codes not listed below get nothing more.
        super.onProcessFinish(response, requestCode);

        switch(requestCode) {
            case REQUEST_0005:
            case REQUEST_1009:
            case REQUEST_1201:
            case REQUEST_1202:
            case REQUEST_1203:
            case REQUEST_1204:
            case REQUEST_1207:

                if (response.isError())
                    txtLog.append("\nErrore nella risposta");

                else
                    txtLog.append("\nOK");

                break;

            // The CMD_GET_MSG reply is the only one whose content is read.
            case REQUEST_1029:
                if (response.isError()) {
                    txtLog.append("\nErrore nella risposta");
                    return;
                }

                // The response data is taken to be the reply packet, and its DATA field a byte
                // array.
                InstrumentPacket ansPkt = (InstrumentPacket)response.getData();
                Structure rspStruct = ansPkt.getStructure();

                try {
                    // A missing field or a failed cast lands in the catch and logs a retrieval
                    // error instead of crashing.
                    byte[] data = (byte[])rspStruct.getValue("DATA");
                    // The same bytes are printed twice: first as text, then as hex.
                    txtLog.append("\n\n"); txtLog.append(HexUtil.byteArrayToString(data));
                    txtLog.append("\n\n"); txtLog.append(HexUtil.byteArrayToHexString(data, true));

                } catch (Exception e) {
                    txtLog.append("\nErrore reperimento byte(s)");
                }
                break;
        }
    }

}
