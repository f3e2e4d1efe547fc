/*
 * Downloads the connected instrument's circular log buffer into a per-instrument local table,
 * shows how full the buffer is and how much has been synced, and exports the stored records to a
 * CSV file. onResume asks for the log info; when a sync is requested, the info reply starts
 * firstSynch, and getLog then sends index requests that step back 100 at a time from the buffer's
 * end index. Each reply goes to storeLogData, which saves the block on a StoreThread while the
 * next request is sent at once; the thread posts its record count to ThreadHandler on the main
 * thread. The sync state (mRecordStart, mAutoSyncEnabled, mSyncInProgress, date range) is shared
 * by these callbacks and the storing threads. Stopping waits in attemptStop for the pending reply,
 * then offers an export that, once storage access is granted, writes one CSV line per timestamp
 * and then clears the local data.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.opencsv.CSVWriter;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.LogDataInterval;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LoggerNodeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.LogDataService;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.ModbusUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;



/**
 * Extends ActivityConnected, which supplies mInstrumentConnection, mWaitDialog, makeAlertDialog
 * and the packet sending used here; as an AsyncManager it gets each instrument reply in
 * onProcessFinish under the request id it was sent with.
 */
public class KptDataActivityBKP extends ActivityConnected  implements AsyncManager {
    private final String TAG = "LogDataActivity";
    /**
     * Request ids handed to sendInstrumentPacket; onProcessFinish switches on the same values to
     * route replies, so each one must be distinct.
     */
    private final int REQUEST_RESET_LOGGER 	= 429;
    private final int REQUEST_GET_LOG_INFO 	= 430;
    private final int REQUEST_SET_LOGGER 	= 431;
    private final int REQUEST_GET_LOG 	    = 433;

    /**
     * Matched in onRequestPermissionsResult; REQUEST_FULL_ACCESS is matched in onActivityResult
     * after the all-files settings screen.
     */
    private static final int REQUEST_PERMISSION         = 654;
    private static final int REQUEST_FULL_ACCESS        = 655;
    /**
     * Runtime storage permissions, checked only on SDK 29 and below; newer versions go through
     * all-files access instead.
     */
    private static final String[] PERMISSIONS =
                        {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        };

    // Size of the instrument log circular buffer (records)
    private static final int LOG_MAX_RECORDS = 838859;

    /**
     * saveData wraps its inserts in a transaction on this handle, and ExportCsvTask reads the
     * instrument's partition table through it.
     */
    private SQLiteDatabase mDb;

    private EditText edtInstrumentMemoryState;
    private EditText edtInstrumentSynchState;
    private ProgressBar barInstrumentMemoryState;
    private ProgressBar barInstrumentSynchState;
    private EditText edtDateStart;
    private EditText edtDateEnd;
    private TextView txtInstrumentRecords;

    private PasswordDialog mPasswordDialog;
    private LogDataService mLogDataService;

    /**
     * Start and end indices of the instrument buffer, refreshed by each MSG_GET_LOGINFO reply;
     * without rollover the start is 0, with rollover it is the slot after the end.
     */
    private long mInstrumentRecordStart;
    private long mInstrumentRecordEnd;
    /**
     * True once the instrument reports that its circular buffer has wrapped; it decides where
     * getLog stops and how progress is computed.
     */
    private boolean mRollover;
    /**
     * Set in onResume; the CSV export renders variables from id 19 up as Modbus values only when
     * it is true.
     */
    private boolean mIsInstrumentStnd;

    /**
     * Gates the chaining of requests: storeLogData asks for the next block only while it is true.
     * Pause, cancel, stop and the error limit all clear it.
     */
    private boolean mAutoSyncEnabled;
    /**
     * Index sent in the latest request; the reply's records are stored starting from this index.
     */
    private long mLastRequestRecordStart;
    /**
     * Request index of the last block handed to storage; retries and resumes call getLog with this
     * value plus one.
     */
    private long mRecordStart;
    private long mRecordEnd;
    /**
     * Remembered from getLogInfo so the info reply knows whether to start firstSynch or only
     * refresh the display.
     */
    private boolean mSyncAfterGetInfo;
    /**
     * Consecutive failed replies, reset on every good reply; above 10 the sync stops and the retry
     * dialog appears. The three totals feed the summary and progress text.
     */
    private int mErrorCounter;
    private int mTotalRequestCounter;
    private int mTotalErrorCounter;
    private int mTotalRecordCounter;
    private WaitProgressDialog mWaitProgressDialog;
    private StoreThread mStoreThread;
    /**
     * True from getLog until onProcessFinish handles the reply; attemptStop waits for it to clear
     * before closing the progress dialog.
     */
    private boolean mSyncInProgress;
    /**
     * Earliest and latest record dates seen in this sync; written by saveData on storing threads
     * and read by ThreadHandler on the main thread.
     */
    private Date mDateStart;
    private Date mDateEnd;
    /**
     * Stored interval that getLog found for the index it is requesting, or null; each new
     * StoreThread copies it when it is built.
     */
    private LogDataInterval mCurrentLogDataInterval;
    /**
     * Built in onCreate on the main thread, so StoreThread messages are handled there and can
     * touch the views.
     */
    private Handler mThreadHandler;
    /**
     * elapsedRealtime captured in firstSynch; the elapsed time shown in the progress text and the
     * summary is measured from it.
     */
    private long mStartTime;
    private Instrument mInstrument;
    /**
     * Used by the export to turn Modbus slave values into text; the config is read only for stnd
     * instruments and stays null otherwise.
     */
    private ModbusUtil mModbusUtil;
    private ModbusCfgStruct mActualModbusCfgStruct;

    /**
     * Bundle key that carries a block's saved record count from StoreThread to ThreadHandler.
     */
    private final String MSG_RECORD = "RECORD";

    private int TEMPORARY_COUNTER = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_data);

        // The helper is built once here and reused for every read and write on this screen.
        mDb = DBManager.getInstance(getApplicationContext()).getWritableDatabase();
        mLogDataService = new LogDataService(getApplicationContext());

        edtInstrumentMemoryState = findViewById(R.id.edtInstrumentMemoryState);
        edtInstrumentSynchState = findViewById(R.id.edtInstrumentSynchState);
        edtDateStart = findViewById(R.id.edtDeviceStartDate);
        edtDateEnd = findViewById(R.id.edtDeviceEndDate);
        barInstrumentMemoryState = findViewById(R.id.barInstrumentMemoryState);
        barInstrumentSynchState = findViewById(R.id.barInstrumentSynchState);
        txtInstrumentRecords = findViewById(R.id.txtInstrumentRecords);
        mPasswordDialog = new PasswordDialog(this);

        // Auto sync starts enabled only if an instrument link exists; onResume and firstSynch set
        // it again.
        mAutoSyncEnabled = mInstrumentConnection.isConnected();

        mSyncInProgress = false;
        Instrument instrument = mInstrumentConnection.getInstrument();
        mModbusUtil = new ModbusUtil();
        mThreadHandler = new ThreadHandler();

        // The Modbus config comes from the current profile and only for stnd instruments; if
        // reading it throws, the field keeps its previous value, null on a fresh instance.
        try {
            if( instrument.isStnd() ) {
                mActualModbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
            }
            else {
                mActualModbusCfgStruct = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume because onPause cleared the flag and the connection may have
        // changed while paused.
        mAutoSyncEnabled = mInstrumentConnection.isConnected();
        mInstrument = mInstrumentConnection.getInstrument();
        mIsInstrumentStnd = mInstrumentConnection.getInstrument().isStnd();


        if( mInstrumentConnection.isConnected() ) {
            final String idInstrument = mInstrumentConnection.getIdInstrumentAsString();
            // The per-instrument table must exist before any interval lookup, save or export
            // touches it.
            mLogDataService.createInstrumentPartitionTable(idInstrument);

            // Passing false only refreshes the memory and sync bars; no download starts.
            getLogInfo( false );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the request chain: a reply that is still pending is handled, but no further block
        // is requested.
        mAutoSyncEnabled = false;
    }

    /**
     * Dispatches button clicks by view id; the export button runs the CSV export directly, without
     * syncing first.
     */
    public void doClick(View v) {
        switch( v.getId() ) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnF2:
                startSynch();
                break;
            case R.id.btnF3:
                exportCsv();
                break;
            case R.id.btnCleanDeviceMemory:
                eraseDB();
                break;
            case R.id.btnCleanInstrumentMemory:
                resetLog();
                break;
            default:
                Utils.errorToast( R.string.dialog_not_managed );
        }
    }
    /**
     * Shows the wait dialog, which the REQUEST_GET_LOG_INFO branch of onProcessFinish dismisses
     * after handling the reply.
     */
    private void getLogInfo( boolean synchAfter ) {
        mWaitDialog.show( R.string.dialog_one_moment );
        mSyncAfterGetInfo = synchAfter;
        sendInstrumentPacket( REQUEST_GET_LOG_INFO, Operation.MSG_GET_LOGINFO, new EmptyStruct(), null );
    }

    /**
     * Requests the block that ends at recordStart and walks backwards. Indices outside 0 to
     * LOG_MAX_RECORDS - 1 stop the sync. Without rollover the walk is done on reaching 0; with
     * rollover it is done on reaching the slot after the end index, the oldest record. The request
     * index is then moved back 100 and sent as a four-byte value through HexUtil.littleEndian.
     */
    private void getLog( long recordStart ) {
        TEMPORARY_COUNTER++;
        mSyncInProgress = true;
        if(  recordStart >= 0 && recordStart < LOG_MAX_RECORDS ) {
            if( !mRollover && recordStart == 0 ) {
                mSyncInProgress = false;
                stopSynch();
                Log.d( TAG, "No more records to synch");
                return;
            }
            if( mRollover && recordStart == (mInstrumentRecordEnd +1) % LOG_MAX_RECORDS) {
                mSyncInProgress = false;
                stopSynch();
                Log.d( TAG, "No more records to synch");
                return;
            }
            // If the service reports an interval already stored for this index, the walk jumps to
            // that interval's start so stored records are not fetched again.
            mCurrentLogDataInterval = mLogDataService.getExistingInterval( mInstrumentConnection.getIdInstrumentAsString(), recordStart );
            if( mCurrentLogDataInterval != null) {
                recordStart = mCurrentLogDataInterval.getRecordStart();
            }

            // Example: recordStart 1000 gives a request at 900; recordStart 30 gives -70, which
            // the branch below corrects.
            mLastRequestRecordStart = recordStart - 100;
            if( mLastRequestRecordStart < 0) {
                Log.d(TAG, "record start negativo:");
                if( mRollover ) {
                    // With rollover the negative index wraps to the buffer end: -70 becomes 838859
                    // - 70 = 838789.
                    mLastRequestRecordStart = LOG_MAX_RECORDS + mLastRequestRecordStart;
                    Log.d(TAG, " - Rollover: indice a fine buffer");
                }
                else {
                    mLastRequestRecordStart = 0;
                    Log.d(TAG, " - NO Rollover: inizio buffer");
                }
            }
            // Keeps a request made above the end index from reaching down past it: with end 5000
            // and recordStart 5050, the request at 4950 is raised to 5001.
            if( recordStart > mInstrumentRecordEnd && mLastRequestRecordStart < mInstrumentRecordEnd ) {
                mLastRequestRecordStart = (mInstrumentRecordEnd + 1) % LOG_MAX_RECORDS;
                Log.d(TAG, "sforamento all'indietro, imposto richiesta a " + mLastRequestRecordStart );
            }
            Log.d(TAG, "[REQ] " + mLastRequestRecordStart + " > " + recordStart + " " );
            Structure reqStruct = new RawStruct( 4 );
            try {
                reqStruct.setValue( "DATA", HexUtil.littleEndian( HexUtil.longToByteArray(mLastRequestRecordStart, 4) ), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counts every request sent, retries included, for the R value in the progress text
            // and summary.
            mTotalRequestCounter++;
            sendInstrumentPacket( REQUEST_GET_LOG, Operation.REQ_LOG_FROM_IND, reqStruct, 5000 );
        }
        else {
            mSyncInProgress = false;
            stopSynch();
            Log.e( TAG, "Get LOG index error");
        }
    }

    /**
     * Passes straight through to ActivityConnected; the reply comes back through onProcessFinish
     * with the same request id.
     */
    @Override
    protected void sendInstrumentPacket( int requestId, Operation operation, Structure requestStruct, Integer timeout ) {
        super.sendInstrumentPacket( requestId, operation, requestStruct, timeout );
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestId) {
        super.onProcessFinish( response, requestId );
        switch( requestId ) {
            case REQUEST_RESET_LOGGER:
                if( response.isError() ) {
                    mWaitDialog.dismiss();
                    makeAlertDialog( R.string.err_general, R.string.err_instrument_response );
                }
                else {
                    // Only an ACK counts as a successful reset; the log info is then reloaded so
                    // the bars show the emptied memory.
                    if( ((InstrumentPacket)response.getData()).getOperation() == Operation.ACK ) {
                        mWaitDialog.show(R.string.dialog_one_moment );
                        Utils.infoToast( R.string.act_kpt_data_msg_instrument_memory_cleaned );
                        getLogInfo( false );
                    }
                    else {
                        makeAlertDialog( R.string.dialog_error, R.string.err_instrument_response );
                    }
                }
                break;
            case REQUEST_GET_LOG:
                // Cleared before looking at the outcome so attemptStop can finish whether the
                // reply failed or succeeded.
                mSyncInProgress = false;
                if( response.isError() ) {
                    mErrorCounter++;
                    mTotalErrorCounter++;
                    // After the eleventh consecutive failure the sync stops, the case-state check
                    // resumes and the user decides whether to retry.
                    if( mErrorCounter > 10) {
                        mAutoSyncEnabled = false;
                        mWaitProgressDialog.hide();
                        startCaseStateCheck();
                        showRetryDialog();
                    }
                    else {
                        if( mAutoSyncEnabled ) {
                            // Linear backoff: the 1st failure waits 150 ms, the 5th 750 ms, the
                            // 10th 1500 ms. The flag is checked when the failure arrives, not when
                            // the delayed request runs.
                            final long retryDelay = mErrorCounter * 150;
                            Log.d(TAG, "richiesta ritardata di " + retryDelay );
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "Richiesta ritardata");
                                    getLog( mRecordStart +1 );
                                }
                            }, retryDelay );
                        }
                    }
                }
                else {
                    // A good reply ends the run of failures, so the backoff starts again from 150
                    // ms.
                    mErrorCounter = 0;
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());
                    // Any operation other than GET_LOG_IND is not stored; the block is asked for
                    // again from mRecordStart + 1.
                    if( packet.getOperation() == Operation.GET_LOG_IND ) {
                        storeLogData( packet.getStructure(), mLastRequestRecordStart);
                    }
                    else {
                        Log.d(TAG, "Eccezione salvataggio, riprova");
                        getLog( mRecordStart +1 );
                    }
                }
                break;
            case REQUEST_GET_LOG_INFO:
                if( response.isError() ) {
                    mWaitDialog.dismiss();
                    makeAlertDialog( R.string.err_general, R.string.err_instrument_response );
                }
                else {
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());
                    if( packet.getOperation() == Operation.MSG_GET_LOGINFO ) {
                        LoggerNodeStruct loggerNodeStruct = (LoggerNodeStruct)packet.getStructure();
                        final long DEFAULT_START = 0;
                        final long startIndex = loggerNodeStruct.getLongValue("START_INDEX");
                        mInstrumentRecordEnd = loggerNodeStruct.getLongValue("END_INDEX");
                        // A missing ROLLOVER value, or one that is not a Boolean, counts as no
                        // rollover.
                        try {
                            mRollover = (Boolean) loggerNodeStruct.getValue("ROLLOVER");
                        } catch (Exception e) {
                            mRollover = false;
                        }
                        // Without rollover the synced share is startIndex out of the end index:
                        // start 50000 and end 200000 give 25%. With rollover the total is the
                        // whole buffer and the distance runs forward from startIndex to the end,
                        // wrapping: end 100 and startIndex 838000 give 838859 - 838000 + 100 =
                        // 959.
                        long totalInstrumentSaveRecords = LOG_MAX_RECORDS;
                        long progressRecords = startIndex;
                        if( !mRollover ) {
                            mInstrumentRecordStart = DEFAULT_START;
                            totalInstrumentSaveRecords = mInstrumentRecordEnd;
                        }
                        else {
                            mInstrumentRecordStart = (mInstrumentRecordEnd+1) % LOG_MAX_RECORDS;
                            // distance between start index and end index inside the circular buffer
                            if( mInstrumentRecordEnd > startIndex ) {
                                progressRecords = mInstrumentRecordEnd - startIndex;
                            }
                            else {
                                progressRecords = LOG_MAX_RECORDS - startIndex + mInstrumentRecordEnd;
                            }
                        }
                        if( !mRollover ) {
                            // Memory use is the end index over the buffer size: end 200000 gives
                            // round(23.84) = 24%. A wrapped buffer is shown as 100% full.
                            int progressStatus = (int)Math.round( 100.0 *((double)mInstrumentRecordEnd )/ LOG_MAX_RECORDS);
                            edtInstrumentMemoryState.setText( getString( R.string.act_kpt_data_instrument_memory_use, progressStatus) );
                            barInstrumentMemoryState.setMax( LOG_MAX_RECORDS );
                            barInstrumentMemoryState.setProgress( (int)mInstrumentRecordEnd );
                            txtInstrumentRecords.setText( getString( R.string.act_kpt_data_instrument_memory_records, mInstrumentRecordStart, mInstrumentRecordEnd ) );
                        }
                        else {
                            edtInstrumentMemoryState.setText( getString( R.string.act_kpt_data_instrument_memory_use, 100) );
                            barInstrumentMemoryState.setMax( 100 );
                            barInstrumentMemoryState.setProgress( 100 );
                            txtInstrumentRecords.setText( R.string.act_kpt_data_instrument_memory_records_rollover );
                        }


                        // A zero total, an empty buffer without rollover, would divide by zero, so
                        // the sync bar is set to 0% instead.
                        if( totalInstrumentSaveRecords > 0 ) {
                            int progressStatus = (int)Math.round( 100.0 * ((double)progressRecords /(double) totalInstrumentSaveRecords) );
                            edtInstrumentSynchState.setText( getString( R.string.act_kpt_data_instrument_memory_use, progressStatus) );
                            barInstrumentSynchState.setMax( (int)totalInstrumentSaveRecords );
                            barInstrumentSynchState.setProgress( (int)progressRecords );
                        }
                        else {
                            edtInstrumentSynchState.setText( getString( R.string.act_kpt_data_instrument_memory_use, 0) );
                            barInstrumentSynchState.setMax( 100 );
                            barInstrumentSynchState.setProgress( 0 );
                        }
                        // The download starts from the newest record and walks back toward the
                        // oldest.
                        mRecordStart = mRecordEnd = mInstrumentRecordEnd;
                        if( mSyncAfterGetInfo) {
                            firstSynch();
                        }
                    }
                    // Dismissed whether or not the reply carried the expected operation, so the
                    // wait dialog does not stay up.
                    mWaitDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Clears the shown date range; saveData rebuilds it from the records saved afterwards.
     */
    private void resetDateStartEnd() {
        mDateStart = null;
        mDateEnd = null;
        edtDateStart.setText( "" );
        edtDateEnd.setText( "" );
    }

    /**
     * A fresh log-info request with synchAfter set means the download starts from current indices,
     * through firstSynch.
     */
    private void startSynch() {
        resetDateStartEnd();
        getLogInfo( true );
    }

    /**
     * Resets the counters, opens the progress dialog and sends the first request. The inherited
     * case-state check is paused while downloading; attemptStop and the error limit restart it.
     */
    private void firstSynch() {
        stopCaseStateCheck();
        mStartTime = SystemClock.elapsedRealtime();
        mErrorCounter = 0;
        mTotalRequestCounter = 0;
        mTotalErrorCounter = 0;
        mTotalRecordCounter = 0;
        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle( R.string.dialog_wait );
        mWaitProgressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_suspend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSynch();
            }
        });
        mAutoSyncEnabled = true;
        // Progress maximum is the whole buffer when it has wrapped, otherwise end minus start,
        // that is the end index.
        int maxRecords = mRollover ? LOG_MAX_RECORDS : (int)(mInstrumentRecordEnd - mInstrumentRecordStart);
        mWaitProgressDialog.show( R.string.act_kpt_data_msg_downloading_recent_records, maxRecords );

        // A positive download-start value from the advanced settings replaces the end index as the
        // first index to request.
        int downloadStartLog = new AdvancedSettingsUtil().getDownloadStartLog();
		if( downloadStartLog > 0 ) {
			mRecordEnd = downloadStartLog;
		}
        getLog( mRecordEnd );
    }

    /**
     * Clearing the flag first stops storeLogData from chaining further requests while attemptStop
     * waits for the pending one.
     */
    private void stopSynch() {
        mAutoSyncEnabled = false;
        attemptStop();
    }

    /**
     * Created with the activity on the main thread, so attemptStop's delayed retries run there.
     */
    private final Handler mAttemptHandler = new Handler();
    /**
     * Polls every 200 ms until no reply is pending, then closes the progress dialog, resumes the
     * case-state check and shows a summary whose Continue button leads to the export prompt.
     */
    private void attemptStop() {
        if(mSyncInProgress) {
            mAttemptHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptStop();
                }
            }, 200);
        }
        else {
            mWaitProgressDialog.dismiss();
            startCaseStateCheck();
            // The elapsed milliseconds are formatted as a date in UTC so the clock fields read as
            // a duration: 3725000 ms shows as 01:02:05.
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(timeZone);

            final String summary = "T: " + formatter.format(new Date(SystemClock.elapsedRealtime() - mStartTime)) +
                                   " - Record: " + mTotalRecordCounter   +
                                   " - R: " + mTotalRequestCounter +
                                   " - E: " + mTotalErrorCounter;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.dialog_info )
                    .setMessage( summary )
                    .setCancelable(false)
                    .setPositiveButton( R.string.btn_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exportRequest();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Asks before exporting; Save runs the permission check and export, Cancel only closes the
     * dialog.
     */
    private void exportRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( R.string.dialog_confirmation )
                .setMessage( R.string.act_kpt_data_msg_confirm_save_csv)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exportCsv();
                    }
                })
                .setNegativeButton( R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown after too many failed replies. Retry reopens the progress dialog, pauses the
     * case-state check and resumes from mRecordStart + 1; OK closes the progress dialog and leaves
     * the sync stopped.
     */
    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( R.string.dialog_warning )
                .setMessage( R.string.act_kpt_data_err_connection_lost )
                .setCancelable(false)
                .setPositiveButton( R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mWaitProgressDialog.show();
                        stopCaseStateCheck();
                        mAutoSyncEnabled = true;
                        Log.d(TAG, "Richiesta ripetuta (dialog retry)");
                        getLog( mRecordStart +1 );
                    }
                })
                .setNegativeButton( R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mWaitProgressDialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onProcessCancelled(int taskType) {
        super.onProcessCancelled( taskType );
        mAutoSyncEnabled = false;
    }

    @Override
    public void onProcessUpdate(int taskType, Object... args) {
        super.onProcessUpdate( taskType, args );
    }


	/**
	 * Saving runs on a new StoreThread while the next request is sent at once, without waiting for
	 * the thread. mRecordStart takes the block's request index, so the next getLog call moves 100
	 * further back.
	 */
	private void storeLogData( Structure logStruct, long recordStart ) {
        mStoreThread = new StoreThread( mThreadHandler, logStruct, recordStart );
        mStoreThread.start();
        mRecordStart = recordStart;
        if( mAutoSyncEnabled ) {
            getLog( mRecordStart );
        }
	}

    /**
     * Cuts data into 10-byte records, parses each one into a LogData, stores it with consecutive
     * indices from startIndex and returns how many were stored. Example: 35 bytes give records
     * startIndex to startIndex + 2; the last 5 bytes never fill a record and are dropped.
     */
    private int saveData(byte[] data, long startIndex, LogDataInterval currentLogDataInterval) {
	    final int RECORD_SIZE = 10;

        long recordCounter = 0;
        byte[] record = new byte[RECORD_SIZE];

        try {
            // All inserts of the block share one transaction; setTransactionSuccessful is reached
            // only if the loop finishes, otherwise endTransaction in finally rolls the inserts
            // back.
            mDb.beginTransaction();
            int i = 0;
            int j = 0;
            while( i < data.length) {
                record[j] = data[i];
                if( j == record.length-1) {
                    LogDataStruct logDataStruct = new LogDataStruct();
                    logDataStruct.setValues( record );
                    LogData logData = new LogData( mInstrumentConnection, logDataStruct );
                    logData.setRecord(startIndex + recordCounter );

                    // Widens the sync's date range with each record; ThreadHandler shows it when
                    // the thread reports back.
                    if( mDateStart == null || logData.getDate().before(mDateStart) ) {
                        mDateStart = logData.getDate();
                    }
                    if( mDateEnd == null || logData.getDate().after(mDateEnd) ) {
                        mDateEnd = logData.getDate();
                    }

                    mLogDataService.fastSave( logData );
                    recordCounter++;
                    mTotalRecordCounter++;
                }
                i++;
                j++;
                // j cycles 0 to 9, so record is refilled for each group of ten bytes, and a record
                // is built when j reaches 9.
                j %= record.length;
            }
            mDb.setTransactionSuccessful();

            // An empty block leaves the intervals alone. A known interval is extended down by
            // moving its start to this block's start; otherwise a new interval from startIndex to
            // startIndex + count is saved.
            if( recordCounter > 0 ) {
                if (currentLogDataInterval != null) {
                    currentLogDataInterval.setRecordStart(startIndex);
                    mLogDataService.intervalFastSave(currentLogDataInterval);
                } else {
                    LogDataInterval logDataInterval = new LogDataInterval();
                    logDataInterval.setIdInstrumentAsString(mInstrumentConnection.getIdInstrumentAsString());
                    logDataInterval.setRecordStart(startIndex);
                    logDataInterval.setRecordEnd(startIndex + recordCounter);
                    mLogDataService.intervalFastSave(logDataInterval);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            mDb.endTransaction();
        }
        return (int) recordCounter;
    }

    /**
     * Asks for confirmation before deleting this instrument's records from the local database; the
     * instrument's own memory is untouched.
     */
    private void eraseDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( R.string.dialog_warning )
                .setMessage( R.string.act_kpt_data_msg_confirm_clean_device_memory)
                .setCancelable(false)
                .setPositiveButton( R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doEraseDB();
                        Utils.infoToast( R.string.dialog_done );
                    }
                })
                .setNegativeButton( R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Also called after a successful export, so exported records are removed locally.
	 */
	private void doEraseDB() {
        mLogDataService.cleanInstrumentData( mInstrumentConnection.getIdInstrumentAsString() );
        resetDateStartEnd();
    }

    /**
     * Clearing the instrument memory is guarded by a numeric password; only a value equal to
     * Config.KPT_RESET_INSTRUMENT_LOG sends the reset, anything else shows an error.
     */
    private void resetLog() {
        mPasswordDialog.setTitle( R.string.dialog_confirmation );
        mPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString( R.string.btn_cancel ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString( R.string.btn_continue ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( Config.KPT_RESET_INSTRUMENT_LOG.equals( mPasswordDialog.getPassword() ) ) {
                    doResetLog();
                }
                else {
                    makeAlertDialog( R.string.dialog_error, R.string.act_kpt_data_err_invalid_password );
                }
            }
        });
        String msg = getString( R.string.act_kpt_data_msg_confirm_clean_instrument_memory );
        mPasswordDialog.show(msg, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD );
    }

    /**
     * The reply is handled in the REQUEST_RESET_LOGGER branch of onProcessFinish, which refreshes
     * the log info on ACK.
     */
    private void doResetLog() {
        mWaitDialog.show( R.string.dialog_one_moment );
        sendInstrumentPacket( REQUEST_RESET_LOGGER, Operation.MSG_RESET_LOGINFO, new EmptyStruct(), null );
    }

    /**
     * SDK 29 and below need both runtime storage permissions; newer versions need all-files
     * access. When access is missing it is requested, and the export continues from the result
     * callback.
     */
    private void exportCsv() {
        if( Build.VERSION.SDK_INT <= 29 ) {
            boolean ok = true;
            for( int i=0; i<PERMISSIONS.length && ok; i++ ) {
                if( checkSelfPermission( PERMISSIONS[i] ) != PackageManager.PERMISSION_GRANTED ) {
                    ok = false;
                }
            }
            if( ok ) {
                doExportCsv();
            }
            else {
                requestPermissions( PERMISSIONS, REQUEST_PERMISSION );
            }
        }
        else {
            if( Environment.isExternalStorageManager() ) {
                doExportCsv();
            }
            else {
                showFileAccessPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch( requestCode ) {
            case REQUEST_PERMISSION:
                boolean fullPermissions = true;
                if( grantResults.length != PERMISSIONS.length ) {
                    fullPermissions = false;
                }
                else {
                    for( int t=0; t<PERMISSIONS.length && fullPermissions; t++ ) {
                        if( grantResults[t] != PackageManager.PERMISSION_GRANTED ) {
                            fullPermissions = false;
                        }
                    }
                }
                if( !fullPermissions ) {
                    makeAlertDialog( R.string.dialog_error, "ERR 15 - Storage access permission not given" );
                }
                else {
                    doExportCsv();
                }
                break;
        }
    }

    /**
     * Explains the need for all-files access and opens the settings page for this app. If starting
     * that intent throws, it falls back to the general all-files access screen.
     */
    private void showFileAccessPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( R.string.dialog_info )
                .setMessage( R.string.act_file_folder_picker_msg_needs_file_access_permission )
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Uri uri = Uri.parse( "package:it.galvezo.easysetup" );
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri );
                            intent.addCategory( "android.intent.category.DEFAULT" );
                            // Replaces the data set at 715 with a URI built from the runtime
                            // package name.
                            intent.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
                            startActivityForResult( intent, REQUEST_FULL_ACCESS );
                        } catch (Exception e) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult( intent, REQUEST_FULL_ACCESS );
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case REQUEST_FULL_ACCESS:
                doExportCsv();
                break;
        }
    }

    /**
     * A new progress dialog is made for the export; its Suspend button calls stopSynch.
     */
    private void doExportCsv() {
        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle( R.string.dialog_wait );
        mWaitProgressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString( R.string.btn_suspend ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSynch();
            }
        });

        new ExportCsvTask().execute( );
    }

    /**
     * onPreExecute on the UI thread builds the file name, the per-variable column data and the
     * sorted cursor. doInBackground writes the file and returns its path, or null. onPostExecute
     * reports the outcome and clears the local data.
     */
    private class ExportCsvTask extends AsyncTask {
        /**
         * Per-variable metadata indexed by variable id and sized to the VarsUtil.Var count;
         * varUsed marks the ids that appear in the table, and varUsedNumber counts them.
         */
        private String[] varTags;
        private String[] varLabels;
        private String[] varUms;
        private FieldFormat[] varFormats;
        private int[] varDecimals;
        private boolean[] varUsed;
        private int varUsedNumber;

        private Cursor c;
        private String tableName;
        private String outPutFileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The file name is LogData, plant name, instrument id and the current time down to the
            // minute, joined by underscores; the plant name stays empty if the general config
            // cannot be read.
            String dateTimeString = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());

            String idInstrument = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();
            String plantName = "";
            try {
                GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure( ProfileService.AvailableStructs.CFG_GENERAL );
                plantName = (String) generalCfgStruct.getValue("PLANT_NAME");
            } catch (Exception e) {
                e.printStackTrace();
            }

            outPutFileName = "LogData_" + plantName + "_" + idInstrument + "_" + dateTimeString + ".csv";
            tableName = LogData.getPartitionTableName( idInstrument );

            varTags = new String[VarsUtil.Var.values().length];
            varLabels = new String[VarsUtil.Var.values().length];
            varUms = new String[VarsUtil.Var.values().length];
            varFormats = new FieldFormat[VarsUtil.Var.values().length];
            varDecimals = new int[VarsUtil.Var.values().length];
            varUsed = new boolean[VarsUtil.Var.values().length];
            for( int i=0; i<varUsed.length; i++ ) {
                varUsed[i] = false;
            }
            varUsedNumber = 0;

            String[] columns = new String[] { "var_id" };
            Cursor cv = null;
            try {
                // Distinct var_id values decide which variable columns the CSV gets; an id outside
                // the metadata arrays throws and is caught here.
                cv = mDb.query(true, tableName, columns, null, null, null, null, null, null);
                while (cv.moveToNext()) {
                    int varId = cv.getInt(cv.getColumnIndex("var_id"));
                    varUsed[ varId ] = true;
                    varUsedNumber++;
                }
                if(cv != null && !cv.isClosed()) {
                    cv.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Rows are ordered by date then var_id, so all values of one timestamp are
                // adjacent, which the grouping in doInBackground relies on.
                c = mDb.query( tableName, null, null, null, null, null, "date,var_id" );
            }
            catch (Exception e) {
                c = null;
            }
            // A missing or empty table warns the user; doInBackground returns null only when the
            // cursor is null.
            if( c == null || c != null && c.getCount() == 0 ) {
                makeAlertDialog( R.string.dialog_warning, R.string.act_kpt_data_msg_no_db_data );
            }
            else {
                mWaitProgressDialog.show( R.string.act_kpt_data_msg_saving_csv, c.getCount());
            }

            // Labels, units, formats and decimals are placed at each variable's log id, the same
            // index used for var_id in the table.
            for( VarInfo varInfo : VarsUtil.getInstance( getInstrumentConnection().getCurrentProfile() ).getSortedVarlogVars() ) {
                int index = varInfo.getVarLogId();
                varTags[index] = varInfo.getVarLogStructField().name();
                varLabels[index] = varInfo.getLabel();
                varUms[index] = varInfo.getMeasureUnit();
                varFormats[index] = varInfo.getFormat();
                varDecimals[index] = varInfo.getDecimalsNumber();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if( c != null && c.getCount() != 0) {
                mWaitProgressDialog.dismiss();
                makeAlertDialog( R.string.dialog_info, R.string.act_kpt_data_msg_export_csv_done );
            }

            String path = (String)o;
            if( path == null ) {
                Utils.errorToast( getString(R.string.err_general) );
            }
            else {
                MediaScannerConnection.scanFile( getApplicationContext(), new String[]{ path }, null, null );
                doEraseDB();
            }
        }

        @Override
        protected String doInBackground(Object[] objects) {
            if( c == null ) {
                return null;
            }
            AppSettingService appSettingService = new AppSettingService( getApplicationContext() );
            final String EXPORT_FOLDER_PATH = appSettingService.read("EXPORT_FOLDER_PATH").getValue();
            File folder = new File( EXPORT_FOLDER_PATH);
            if( !folder.exists() ) {
                folder.mkdir();
            }

            String f = folder.toString() + "/" + outPutFileName;
            FileOutputStream fos;
            try {
                fos = new FileOutputStream( f );
                // UTF-8 byte order mark
                fos.write(239); fos.write(187); fos.write(191);

                // No charset is passed, so the writer uses the platform default, which is UTF-8 on
                // Android.
                OutputStreamWriter out = new OutputStreamWriter( fos );
                CSVWriter csvWrite = new CSVWriter( out, ';', '"', '"', "\r\n" );


                // Seven header rows, each three fixed columns wide plus one per used variable: a
                // version tag, instrument label and id, two blank rows, then labels, units and
                // tags, whose row also names the date, time and info columns.
                String[][] lines = new String[7][3+ varUsedNumber];
                lines[0][0] = "v1.0";
                lines[1][0] = mInstrumentConnection.getCurrentProfile().getInstrument().getLabel();
                lines[1][1] = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();
                lines[6][0] = "DATA";
                lines[6][1] = "ORA";
                lines[6][2] = "INFO";
                int index = 0;
                for( int i=0; i<varLabels.length; i++ ) {
                    if( varUsed[i] ) {
                        lines[4][3+index] = varLabels[i];
                        lines[5][3+index] = varUms[i];
                        lines[6][3+index] = varTags[i];
                        index++;
                    }
                }
                for( int i=0; i<lines.length; i++ ) {
                    csvWrite.writeNext(lines[i]);
                }
                String[] lastValues = null;
                String lastDate = null;
                Integer recordStart = null;
                Integer recordEnd = null;

                // Each table row holds one variable's value for one timestamp. When the date
                // changes, the collected values of the previous date are written as one line.
                // Example: rows (t1, var 0, rec 10), (t1, var 3, rec 11), (t2, var 0, rec 12)
                // write one t1 line with info "10 -- 11" when t2 arrives.
                while( c.moveToNext() ) {
                    String date = c.getString(c.getColumnIndex("date"));
                    int varId = c.getInt(c.getColumnIndex("var_id"));
                    String value = c.getString(c.getColumnIndex("value"));
                    int record = c.getInt(c.getColumnIndex("record"));

                    // Modbus slave variables start at id 19
                    if( mIsInstrumentStnd && varId >= 19 ) {
                        // A Modbus value is shown as ERROR when its ok flag is not 1; if
                        // conversion throws, the raw hex is kept with a trailing asterisk.
                        boolean isOk = c.getInt( c.getColumnIndex("is_modbus_ok")) == 1;
                        if( isOk ) {
                            byte[] values = HexUtil.littleEndian( HexUtil.hexStringToByteArray( value ) );
                            int index_slave = varId -19;
                            String strValue;
                            try {
                                strValue = mModbusUtil.convertModbusValue( index_slave, mActualModbusCfgStruct, values );
                            } catch (Exception e) {
                                strValue = value + "*";
                            }
                            value = strValue;
                        }
                        else {
                            value = "ERROR";
                        }
                    }
                    else {
                        // Values with the is_nan flag set become NaN; the rest are converted
                        // according to the variable's format.
                        if( c.getInt( c.getColumnIndex("is_nan") ) == 0 ) {
                            value = convert( value, varFormats[varId], varDecimals[varId], varId );
                        }
                        else {
                            value = "NaN";
                        }
                    }


                    if( !date.equals( lastDate ) ) {
                        if( lastDate != null ) {
                            String[] line = new String[3 + varUsedNumber];
                            // The first ten characters of the stored date fill the date column and
                            // everything from the twelfth character on fills the time column.
                            line[0] = lastDate.substring(0,10);
                            line[1] = lastDate.substring(11);
                            line[2] = recordStart + " -- " + recordEnd;
                            int j = 3;
                            for( int i=0; i<varUsed.length; i++ ) {
                                if( varUsed[i] ) {
                                    line[j++] = lastValues[i];
                                }
                            }
                            csvWrite.writeNext( line );
                        }
                        // A fresh array per timestamp, so a variable missing at that time leaves
                        // its cell empty.
                        lastValues = new String[varLabels.length];
                        recordStart = record;
                    }
                    lastValues[varId] = value;
                    recordEnd = record;
                    mWaitProgressDialog.increment();
                    lastDate = date;
                }
                // The last timestamp has no later date to trigger its line, so it is written after
                // the loop.
                if( lastValues != null ) {
                    String[] line = new String[3 + varUsedNumber];
                    line[0] = lastDate.substring(0,10);
                    line[1] = lastDate.substring(11);
                    line[2] = recordStart + " -- " + recordEnd;
                    int k = 3;
                    for( int i=0; i<varUsed.length; i++ ) {
                        if( varUsed[i] ) {
                            line[k++] = lastValues[i];
                        }
                    }
                    csvWrite.writeNext( line );
                }
                if(c != null && !c.isClosed()) {
                    c.close();
                }
                csvWrite.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return f;
        }

        /**
         * Turns a stored hex string into text by format. FLOAT: the bytes go through
         * HexUtil.littleEndian, are read as an unsigned number whose low 32 bits are taken as an
         * IEEE-754 float, and printed with the given decimals, so 2 gives %.2f; String.format uses
         * the default locale for the separator. ASCII turns NSP into ---. RAW uses the Modbus
         * conversion on stnd instruments. #e1, #e2 and #e3 mark conversion errors.
         */
        private String convert( String value, FieldFormat format, int decimals, int varId ) {
            switch(format) {
                case FLOAT:
                    float f = Float.intBitsToFloat(Long.valueOf( HexUtil.byteArrayToLongUnsigned( HexUtil.littleEndian( HexUtil.hexStringToByteArray( value ) ) ) ).intValue());
                    return String.format ("%." + decimals + "f", f);
                case ASCII_STRING:
                    value = HexUtil.byteArrayToString(HexUtil.hexStringToByteArray( value ));
                    if( "NSP".equals( value ) ) {
                        value = "---";
                    }
                    return value;
                case RAW:
                    if( mInstrument.isStnd() ) {
                        ModbusUtil modbusUtil = new ModbusUtil();
                        String strValue;
                        int index_slave = varId -19;
                        try {
                            byte[] val = HexUtil.littleEndian( HexUtil.hexStringToByteArray( value ) );
                            strValue = modbusUtil.convertModbusValue( index_slave, mActualModbusCfgStruct, val );
                        } catch (Exception e) {
                            e.printStackTrace();
                            strValue = "#e1";
                        }
                        return strValue;
                    }
                    else {
                        return "#e2";
                    }
                default:
                    return "#e3";
            }
        }
    }

    /**
     * Saves one received block off the main thread and reports the number of stored records to the
     * handler, which updates the progress dialog.
     */
    class StoreThread extends Thread {
        private int i = 0;
        private Handler handler;
        private Structure structure;
        private long recordStart;
        // The interval found for this block's request: by the time this thread saves, getLog may
        // have moved mCurrentLogDataInterval on to the next block.
        private final LogDataInterval interval = mCurrentLogDataInterval;

        public StoreThread(Handler handler, Structure structure, long recordStart ) {
            this.handler = handler;
            this.structure = structure;
            this.recordStart = recordStart;
        }

        public void run() {
            try {
                // The DATA field of the reply structure holds the raw bytes of the block's
                // records, which saveData cuts into records.
                byte[] data = (byte[])structure.getValue("DATA");
                int recordNumber = saveData(data, recordStart, interval);
                notifyMessage( recordNumber );
            } catch (InterruptedException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The count travels in a Bundle under MSG_RECORD; ThreadHandler ignores messages without
         * that key.
         */
        private void notifyMessage(int record) {
            Message msg = this.handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt( MSG_RECORD, record);
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main thread. For each stored block it refreshes the date fields, the progress
     * text with elapsed time and counters, and advances the progress bar by the block's record
     * count.
     */
    private class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if ( data.containsKey(MSG_RECORD)) {
                int record = data.getInt(MSG_RECORD);

                // The record dates use the device time zone, while the elapsed time is formatted
                // in UTC so it reads as a duration.
                DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss" );
                TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
                DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
                timeFormatter.setTimeZone(timeZoneUTC);

                final String timeRequestStats = "T: " + timeFormatter.format(new Date(SystemClock.elapsedRealtime() - mStartTime)) +
                                                " - Record: " + mTotalRecordCounter   +
                                                " - R: " + mTotalRequestCounter +
                                                " - E: " + mTotalErrorCounter;

                // The range stays hidden until saveData has seen at least one record.
                if( mDateStart != null && mDateEnd != null ) {

                    edtDateStart.setText( dateFormatter.format(mDateStart));
                    edtDateEnd.setText( dateFormatter.format(mDateEnd));

                    final String dateRange =    getString( R.string.act_kpt_data_msg_downloading_recent_records) + "\n" +
                            dateFormatter.format(mDateStart) +
                            " -> " +
                            dateFormatter.format(mDateEnd);

                    mWaitProgressDialog.updateMessage( dateRange + "\n" + "\n" + timeRequestStats );
                }

                mWaitProgressDialog.incrementBy( record );
            }
        }
    }
}
