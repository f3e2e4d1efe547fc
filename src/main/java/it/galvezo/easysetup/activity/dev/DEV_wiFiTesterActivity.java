/*
 * Drives a repeated WiFi exchange test against the connected instrument: a run of RING packets,
 * then a run of log requests. Each packet is sent only after the previous reply or error reaches
 * onProcessFinish, which calls nextTest again. The counter and chronometer fields are shared
 * between the sending side and the reply side, and launchTest resets most of them before each run.
 * Log replies are split into fixed-size records and saved to the database on a background thread.
 * When both runs are done, the averages are printed to the on-screen log.
 */
package it.galvezo.easysetup.activity.dev;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.LogDataService;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.HexUtil;

import java.text.SimpleDateFormat;

public class DEV_wiFiTesterActivity extends ActivityConnected implements AsyncManager {

    /**
     * Request codes given to each InstrumentPacket and matched against requestId in
     * onProcessFinish.
     */
    private final int REQUEST_RING = 100;
    private final int REQUEST_GET_LOG = 200;

    // GUI
    private EditText edtRing;
    private EditText edtLog;
    private TextView tvLog;

    // test config
    private int mExecRing;
    private int mExecLog;
    private boolean mSaveData;

    // statistics
    private int mRingCount;
    private int mLogCount;
    private int mRingErrors;
    private int mLogErrors;
    private long mRingTotalTime;
    private long mRingMinTime = Long.MAX_VALUE;
    private long mRingMaxTime = 0;
    private long mLogTotalTime;
    private long mLogMinTime = Long.MAX_VALUE;
    private long mLogMaxTime = 0;

    // services
    private SQLiteDatabase mDb;
    private LogDataService mLogDataService;

    // chronometers
    private long mStartTime; // all execution
    private long mStartLogTime; // all log
    private long mPartialTime; // chrono to sum

    /**
     * mTime1 to mTime4 stamp one log round: the start of sendInstrumentPacket, the packet built,
     * the reply received and the storing thread launched. The TOT sums add up the gaps between
     * them.
     */
    private long mTime1;
    private long mTotalTime1;
    private long mTime2;
    private long mTotalTime2;
    private long mTime3;
    private long mTotalTime3;
    private long mTime4;
    private long mTotalTime4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_wifi_tester);
        edtRing = (EditText) findViewById(R.id.edtRing);
        edtLog = (EditText) findViewById(R.id.edtLog);
        tvLog = (TextView) findViewById(R.id.tvLog);

        resetLog();

        mDb = DBManager.getInstance(getApplicationContext()).getWritableDatabase();
        mLogDataService = new LogDataService(getApplicationContext());
    }

    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnStart:
                launchTest();
                break;

            default:
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }

    private void launchTest() {
        hideKeyboard();
        resetLog();
        mRingCount = 0;
        mLogCount = 0;
        mRingTotalTime = 0;
        mLogTotalTime = 0;
        mTotalTime1 = 0;
        mTotalTime2 = 0;
        mTotalTime3 = 0;
        mTotalTime4 = 0;
        try {

            // Empty or non-numeric text throws NumberFormatException, which stops the test before
            // any packet is sent.
            mExecRing = Integer.parseInt(edtRing.getText().toString());
            mExecLog = Integer.parseInt(edtLog.getText().toString());

        } catch (NumberFormatException e) {
            makeAlertDialog(R.string.dialog_error, "Valori non validi");
            return;
        }

        mWaitDialog.show("Test in corso...");
        mStartTime = System.currentTimeMillis();

        // Starts the chain: every reply or error ends in onProcessFinish, which calls nextTest for
        // the next packet.
        nextTest();


    }

    private void nextTest() {
        // RING packets run first until mRingCount reaches mExecRing, then log requests until
        // mLogCount reaches mExecLog. With both set to 0 the summary is printed at once.
        if(mRingCount < mExecRing)
            sendInstrumentPacket(REQUEST_RING);
        else if(mLogCount < mExecLog) {
            // The log-phase chronometer starts only on the first log request, so the TOT figure
            // leaves out the RING phase.
            if(mLogCount == 0)
                mStartLogTime = System.currentTimeMillis();
            sendInstrumentPacket(REQUEST_GET_LOG);
        } else {
            long totalTime = System.currentTimeMillis() - mStartLogTime;
            mWaitDialog.hide();

            logLn("");
            logLn(" * * * * ESITI * * * *");

            // Each average uses integer division by its count and is skipped when the count is
            // zero; for example, 3 rings totalling 250 ms print 83.
            if(mRingCount > 0) {
                logLn("# RING - tentativi: " + mRingCount + " - media esecuzione: " + (mRingTotalTime / mRingCount) + "[ms]");
            }
            if(mLogCount > 0) {
                logLn("# LOG - tentativi: " + mLogCount + " - media esecuzione: " + (mLogTotalTime / mLogCount) + "[ms]");
                logLn("# TOT1 - media esecuzione: " + (mTotalTime1 / mLogCount) + "[ms]");
                logLn("# TOT2 - media esecuzione: " + (mTotalTime2 / mLogCount) + "[ms]");
                logLn("# TOT3 - media esecuzione: " + (mTotalTime3 / mLogCount) + "[ms]");
                logLn("# TOT - media esecuzione: " + (totalTime / mLogCount) + "[ms]");
            }
        }
    }

    private void sendInstrumentPacket(int request) {

        Structure structure;
        Operation operation;

        mTime1 = System.currentTimeMillis();

        InstrumentPacket instrumentPacket;
        logLn("");
        switch (request) {
            case REQUEST_RING:
                logLn("Invio del pacchetto RING...");
                operation = Operation.RING;
                structure = new EmptyStruct();
                instrumentPacket = new InstrumentPacket(request, operation, mInstrumentConnection.getIdInstrument(), structure);
                break;
            case REQUEST_GET_LOG:
                logLn("Invio del pacchetto LOG...");
                operation = Operation.REQ_LOG_FROM_IND;
                structure = new RawStruct(4);
                try {
                    // The record value drops by 100 for each log already counted: with mExecLog 3
                    // it is 400, then 300, then 200. It goes into DATA as 4 bytes in little-endian
                    // order.
                    long record = mExecLog * 100 - (mLogCount - 1) * 100;
                    structure.setValue("DATA", HexUtil.littleEndian(HexUtil.longToByteArray(record, 4)), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                instrumentPacket = new InstrumentPacket(request, operation, mInstrumentConnection.getIdInstrument(), structure);
                break;
            default:
                Utils.errorToast("Specificare un comando");
                return;
        }
        mTime2 = System.currentTimeMillis();
        // Reply time is measured from here, after the packet is built, so building it is not part
        // of the per-request averages.
        mPartialTime = System.currentTimeMillis();
        // The reply or error arrives later through onProcessFinish, and nothing else is sent until
        // then.
        new StandardPacketExchanger.Builder(mInstrumentConnection, this).create().sendAndListen(instrumentPacket, null);
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestId) {
        super.onProcessFinish(response, requestId);
        if (!response.isError()) {
            this.mTime3 = System.currentTimeMillis();

            log("Risposta ricevuta: ");
            // Round-trip time for this request only; it feeds the total, min and max of its
            // request type.
            long totalTime = System.currentTimeMillis() - mPartialTime;
            switch (requestId) {
                case REQUEST_RING:
                    mRingCount++;
                    mRingTotalTime += totalTime;
                    mRingMinTime = Math.min(mRingMinTime, totalTime);
                    mRingMaxTime = Math.max(mRingMaxTime, totalTime);
                    long mean = (mRingTotalTime / mRingCount);
                    InstrumentPacket ip = (InstrumentPacket) response.getData();
                    if (ip.getOperation() == Operation.ACK) {
                        logLn("OK");
                        Structure structure = ip.getStructure();
                    } else {
                        logLn("ERRORE");
                    }
                    break;
                case REQUEST_GET_LOG:
                    mLogCount++;
                    mLogTotalTime += totalTime;
                    mLogMinTime = Math.min(mLogMinTime, totalTime);
                    mLogMaxTime = Math.max(mLogMaxTime, totalTime);
                    ip = (InstrumentPacket) response.getData();
                    if (ip.getOperation() == Operation.GET_LOG_IND){
                        logLn("OK");
                        // Storing runs on its own thread, so mTime4 marks only the thread launch
                        // and TOT3 does not include the database write.
                        storeLogAsync(ip.getStructure());
                        mTime4 = System.currentTimeMillis();
                        mTotalTime1 += (mTime2 - mTime1);
                        mTotalTime2 += (mTime3 - mTime2);
                        mTotalTime3 += (mTime4 - mTime3);
                    } else{
                        logLn("ERRORE");
                    }
                    break;
            }
        } else {
            // Failed requests still increment the attempt count, so the sequence advances and ends
            // instead of retrying.
            logLn("ERRORE: " + response.getErrorMessage());
            if (requestId == REQUEST_RING) {
                mRingCount++;
                mRingErrors++;
            } else if (requestId == REQUEST_GET_LOG) {
                mLogCount++;
                mLogErrors++;
            }
        }

        nextTest();
    }

    @Override
    public void onProcessUpdate(int progress, Object... objects) {
        super.onProcessUpdate(progress, objects);
        // Progress updates from the exchanger are echoed to the log only when they carry at least
        // one object.
        if (objects.length > 0) {
            logLn(objects[0].toString());
        }
    }

    private void resetLog() {
        tvLog.setText("");
    }

    private void log(String log) {
        // Appends to the existing text instead of replacing it, then scrolls so the newest line
        // stays in view.
        tvLog.setText(tvLog.getText() + log);
        scrollToBottom(R.id.scrollView);
    }

    private void logLn(String log) {
        log(log);
        log("\n");
    }

    private void logStruct(Structure structure) {
        logLn("Contenuto pacchetto:");
        // Prints each field as name: value. A field whose value can't be read gets an error
        // marker, and the loop moves on to the next field.
        for(Field f : structure.getFields()) {
            String log = f.getName() + ": ";
            try {
                log += structure.getValue(f.getName());
            } catch (Exception e) {
                log += " Errore imprevisto!";
                e.printStackTrace();
            }
            logLn(log);
        }
    }

    private void storeLogAsync(final Structure structure) {
        // Keeps the database work off the thread that delivers onProcessFinish. Any failure is
        // only printed as a stack trace.
        Thread storingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = (byte[]) structure.getValue("DATA");
                    storeLogData(structure);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        storingThread.start();
    }

    private void storeLogData(Structure structure) {
        int RECORD_LENGTH = 10;
        // One buffer is reused for every record and overwritten byte by byte.
        byte[] logRecord = new byte[RECORD_LENGTH];
        try {
            byte[] data = (byte[]) structure.getValue("DATA");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // All records of one reply are saved in a single transaction.
            mDb.beginTransaction();
            // split the received data into fixed-length log records
            for(int i=0, j=0, rec = 0; i<data.length; i++, j++, j%=RECORD_LENGTH) {
                logRecord[j] = data[i];
                // j wraps to 0 after every 10 bytes, and a record is saved when its last byte is
                // filled. With 25 bytes, records 0 and 1 come from bytes 0-9 and 10-19, and the
                // last 5 bytes are never saved.
                if (j == RECORD_LENGTH -1) {
                    LogDataStruct logDataStruct = new LogDataStruct();
                    logDataStruct.setValues(logRecord);
                    LogData logData = new LogData(mInstrumentConnection, logDataStruct);
                    logData.setRecord((long) rec);
                    mLogDataService.fastSave(logData);
                    rec++;
                }
            }
            // Reached only if every record was saved. Otherwise endTransaction in finally ends the
            // transaction without committing any of them.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }
}
