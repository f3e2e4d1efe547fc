/*
 * Test screen that sends a series of raw payload messages to the connected instrument and logs
 * each reply. startSendMessage reads the payload size, the number of requests and the delay from
 * the edit fields, and sendMessage sends one packet. onProcessFinish logs the result and, while
 * fewer messages than requested have been sent, schedules the next send after the delay. Messages
 * therefore go out one at a time, each after the previous reply. The size, count, delay and
 * sent-counter fields carry state across these calls.
 */
package it.galvezo.easysetup.activity.dev;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.Operation;

public class DEV_test_wifi extends ActivityConnected {

    /**
     * Request code that routes replies to this screen's branch in onProcessFinish.
     */
    private final int REQUEST_SEND_MESSAGE = 17215;

    private EditText edtSize;
    private EditText edtRequestToSend;
    private EditText edtDelay;
    private TextView txtLog;

    /**
     * Values parsed from the edit fields at start, read by sendMessage and onProcessFinish.
     */
    private int size;
    private int requestToSend;
    private int delay;
    private int msgSentCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test_wifi);

        edtSize = (EditText) findViewById(R.id.edtSize);
        edtRequestToSend = (EditText) findViewById(R.id.edtRequestToSend);
        edtDelay = (EditText) findViewById(R.id.edtDelay);
        txtLog = (TextView) findViewById(R.id.txtLog);

        // Default values shown when the screen opens.
        edtSize.setText("300");
        edtRequestToSend.setText("1");
        edtDelay.setText("200");
        txtLog.setText("");
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnSend) {
            startSendMessage();
        } else {
            Utils.infoToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Each field is parsed on its own so that every invalid one is reported. Empty or non-numeric
     * text makes Integer.valueOf throw, and any failure stops the run before anything is sent.
     */
    public void startSendMessage() {
        txtLog.setText("Esecuzione procedura");
        boolean err = false;
        try {
            size = Integer.valueOf(edtSize.getText().toString());
        } catch (Exception ex) {
            txtLog.append("\nDimensione payload non valida");
            err = true;
        }
        try {
            requestToSend = Integer.valueOf(edtRequestToSend.getText().toString());
        } catch (Exception ex) {
            txtLog.append("\nNumero di ripetizioni non valido");
            err = true;
        }
        try {
            delay = Integer.valueOf(edtDelay.getText().toString());
        } catch (Exception ex) {
            txtLog.append("\nDelay tra messaggi non valido");
            err = true;
        }

        if (err) return;

        // Resetting the counter lets a new run start from message 1.
        msgSentCounter = 0;
        sendMessage();
    }

    public void sendMessage() {

        // The counter goes up before sending, so the first log line reads 1/N.
        msgSentCounter++;

        RawStruct s = new RawStruct(size);
        // With size 300 the bytes run 1 to 255, then 0, then 1 to 44.
        byte[] payload = new byte[size];
        int b = 0;
        // Payload bytes count up starting from 1, wrapping at 0xff
        for (int i = 0; i < size; i++) {
            b = (b + 1) & 0xff;
            payload[i] = (byte) b;
        }
        s.setValues(payload);

        try {
            txtLog.append("\nInvio richiesta " + msgSentCounter + "/" + requestToSend);
            // Each message uses MSG_LED_ON with the raw payload as its structure.
            sendInstrumentPacket(REQUEST_SEND_MESSAGE, Operation.MSG_LED_ON, s);
        } catch (Exception ex) {
            txtLog.append(ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);

        switch (requestCode) {
            case REQUEST_SEND_MESSAGE:
                if (response.isError()) {
                    txtLog.append("\n - Errore nella risposta");
                } else {
                    txtLog.append("\n - OK");
                }

                // An error reply does not stop the series. The no-argument Handler posts to the
                // current thread's looper. With 3 requests and a 200 ms delay, replies 1 and 2
                // each schedule the next send 200 ms later, and reply 3 ends the run.
                if (msgSentCounter < requestToSend) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage();
                        }
                    }, delay);
                } else {
                    txtLog.append("\n\nFINE");
                }

                break;
        }
    }
}
