/*
 * Downloads a connected instrument's circular log memory into a per-instrument SQLite partition
 * table, shows how full the memory is and how far the sync has got, and exports the stored records
 * to a semicolon-separated CSV. It can also wipe the local table or the instrument log. A sync
 * starts with a log-info request whose answer sets the buffer indices; firstSynch then calls
 * getLog, which asks for blocks of up to RECORD_PER_REQUEST records, walking downward from the
 * newest record. Each answer goes to storeLogData, which starts a StoreThread to save that block
 * while the next block is already being requested; the thread reports back through ThreadHandler
 * on the UI thread. stopSynch polls until no request or save is running, then shows a summary and
 * offers the CSV export, and a successful export deletes the exported local data.
 */
package it.galvezo.easysetup.activity.dev;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.opencsv.CSVWriter;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instrument answers reach onProcessFinish and are told apart by the request code passed to
 * sendInstrumentPacket; the UI thread, StoreThread and delayed runnables all share the sync fields
 * below.
 */
public class DEV_KptDataActivity extends ActivityConnected implements AsyncManager {
    private final String TAG = "LogDataActivity";                            // DEBUGGING_PURPOSE

    /**
     * Request codes that route each answer to its branch in onProcessFinish.
     */
    private final int REQUEST_RESET_LOGGER = 429;
    private final int REQUEST_GET_LOG_INFO = 430;
    private final int REQUEST_GET_LOG = 433;

    /**
     * Codes for the runtime permission request and for the all-files-access settings screen;
     * onRequestPermissionsResult and onActivityResult match on them.
     */
    private final int REQUEST_PERMISSION = 654;
    private final int REQUEST_FULL_ACCESS = 655;
    /**
     * Checked and requested only on API level Q and below; newer levels use all-files access
     * instead.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Number of record slots in the instrument's circular buffer; valid record indices are 0 to
     * MAX_RECORDS - 1, and wrap-around arithmetic is done modulo this value.
     */
    private final long MAX_RECORDS = 838859L;

    /**
     * Block size: each getLog call asks for the records from requestRecordStart - 100 up to
     * requestRecordStart - 1.
     */
    private final long RECORD_PER_REQUEST = 100;

    /**
     * Bundle key under which StoreThread passes the number of saved records to ThreadHandler.
     */
    private final String MSG_RECORD = "RECORD";

    /**
     * Most recent save thread; attemptStop waits while it is alive.
     */
    private StoreThread mStoreThread;
    /**
     * Created in onCreate on the UI thread, so StoreThread messages are handled on that thread.
     */
    private Handler mThreadHandler;
    private Instrument mInstrument;
    private boolean mIsInstrumentStnd;
    private ModbusUtil mModbusUtil;
    /**
     * Modbus configuration from the current profile, used to convert external Modbus values during
     * export; stays null for instruments that are not STND.
     */
    private ModbusCfgStruct mActualModbusCfgStruct;

    private SQLiteDatabase mDb;
    private PasswordDialog mPasswordDialog;
    private WaitProgressDialog mWaitProgressDialog;
    private LogDataService mLogDataService;

    /**
     * Buffer indices taken from the last log-info answer; with rollover the oldest record sits
     * just after the end index.
     */
    private long mInstrumentRecordStart;
    private long mInstrumentRecordEnd;
    /**
     * mRecordEnd is where the first request starts; mRecordStart is the first index of the last
     * block handed to storeLogData, so retries and the next request continue just below it.
     */
    private long mRecordEnd;
    private long mRecordStart;
    /**
     * Saved interval that getLog found for the current request; StoreThread captures it so
     * saveData can extend it.
     */
    private LogDataInterval mCurrentLogDataInterval;
    /**
     * First record index actually requested in the block in flight; it becomes the base record
     * number of the records saved from the answer.
     */
    private long mLastRequestRecordStart;
    /**
     * elapsedRealtime at sync start, used for the elapsed time in the progress and summary
     * messages.
     */
    private long mStartTime;
    /**
     * When true, every stored block triggers the next request and errors trigger a delayed retry;
     * cleared by onPause, stopSynch, cancellation and the error limit.
     */
    private boolean mAutoSyncEnabled;
    /**
     * True from getLog until its answer arrives; attemptStop waits for it to clear.
     */
    private boolean mSyncInProgress;
    /**
     * Consecutive failed log requests, reset by any good answer; more than 10 stop the automatic
     * sync.
     */
    private int mErrorCounter;
    private int mTotalRequestCounter;
    private int mTotalErrorCounter;
    private int mTotalRecordCounter;
    /**
     * Set by getLogInfo so the log-info answer knows whether to start firstSynch.
     */
    private boolean mSyncAfterGetInfo;
    /**
     * Rollover flag reported by the instrument; when set, the whole buffer holds data and the walk
     * must wrap from index 0 to the top.
     */
    private boolean mRollover;
    /**
     * Set when a block was clipped at index 0 during rollover, so the next request for index 0
     * jumps to MAX_RECORDS and continues from the top of the buffer.
     */
    private boolean mNeedsCircularRequest;

    private EditText edtInstrumentMemoryState;
    private ProgressBar barInstrumentMemoryState;
    private TextView txtInstrumentRecords;
    private EditText edtInstrumentSynchState;
    private ProgressBar barInstrumentSynchState;
    private EditText edtDateStart;
    private EditText edtDateEnd;
    private Date mDateStart;
    private Date mDateEnd;
    /**
     * Created with the activity on the UI thread; used for the 200 ms polling in attemptStop and
     * to post error handling from the save thread to the UI thread.
     */
    private final Handler mAttemptHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_data);

        // One writable database shared by the save transactions on StoreThread and by the export
        // queries.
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
        // Automatic sync is only allowed while an instrument is connected.
        mAutoSyncEnabled = mInstrumentConnection.isConnected();
        mSyncInProgress = false;

        final Instrument iTmp = mInstrumentConnection.getInstrument();
        mModbusUtil = new ModbusUtil();
        mThreadHandler = new ThreadHandler();
        // For STND instruments the Modbus config is read once here for later export conversions;
        // if the lookup throws, the field keeps its previous value.
        try {
            if (iTmp.isStnd()) {
                ModbusCfgStruct mt = (ModbusCfgStruct)
                        mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
                mActualModbusCfgStruct = mt;
            } else {
                mActualModbusCfgStruct = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled here because onPause clears it.
        mAutoSyncEnabled = mInstrumentConnection.isConnected();
        mInstrument = mInstrumentConnection.getInstrument();
        // Cached for the export task, which runs off the UI thread and picks the Modbus conversion
        // path from this flag.
        mIsInstrumentStnd = mInstrumentConnection.getInstrument().isStnd();
        if (mInstrumentConnection.isConnected()) {
            final String iId = mInstrumentConnection.getIdInstrumentAsString();
            // The partition table must exist before any log-info answer leads to records being
            // saved.
            mLogDataService.createInstrumentPartitionTable(iId);
            // Only refreshes the memory and sync displays; false means no download starts.
            getLogInfo(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops request chaining while the activity is hidden; a request already in flight still
        // gets its answer, but no new one follows.
        mAutoSyncEnabled = false;
    }


    /**
     * Click handler for the layout buttons: F2 starts a full sync, F3 exports what is already
     * stored, and the clean buttons erase local data or, after a password check, the instrument
     * log.
     */
    public void doClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnBack) {                                   // BACK
            finish();
        } else if (id == R.id.btnF2) {
            startSynch();
        } else if (id == R.id.btnF3) {
            exportCsv();
        } else if (id == R.id.btnCleanDeviceMemory) {
            eraseDB();
        } else if (id == R.id.btnCleanInstrumentMemory) {
            resetLog();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }


    // #############################################################################################
    // REQUEST LOG INFO
    // #############################################################################################


    private void getLogInfo(boolean fullSync) {
        // Both a plain refresh and a sync start with this request; the flag below decides which
        // one the answer handler performs.
        mWaitDialog.show(R.string.dialog_one_moment);
        mSyncAfterGetInfo = fullSync;
        sendInstrumentPacket(REQUEST_GET_LOG_INFO, Operation.MSG_GET_LOGINFO, new EmptyStruct(), null);
    }


    // #############################################################################################
    // REQUEST GET LOG
    // #############################################################################################

    private void getLog(long requestRecordStart) {
        Log.d(TAG, " ------------------------------------------------------------------------------------");
        Log.d(TAG, " get log " + requestRecordStart);
        mSyncInProgress = true;
        // Indices outside the buffer end the sync instead of sending a malformed request.
        if ((requestRecordStart < 0) || (requestRecordStart >= MAX_RECORDS)) {
            mSyncInProgress = false;
            stopSynch();
            Log.e(TAG, "Get LOG index error");
            return;
        }

        // Wrap around to the end of the circular buffer
        if (requestRecordStart == 0 && mNeedsCircularRequest) {
            Log.d(TAG, "Circular request");
            mNeedsCircularRequest = false;
            requestRecordStart = MAX_RECORDS;
        }

        // No circular request if buffer start, no rollover or end of cycle
        if (!mRollover && requestRecordStart == 0) {
            mSyncInProgress = false;
            stopSynch();
            Log.d(TAG, "No more records to synch: no rollover - start buffer");
            return;
        } else if (mRollover && requestRecordStart == (mInstrumentRecordEnd + 1) % MAX_RECORDS) {
            mSyncInProgress = false;
            stopSynch();
            Log.d(TAG, "No more records to synch: rollover - cycle overrun");
            return;
        }

        // Find interval already saved
        mCurrentLogDataInterval =
                mLogDataService.getExistingInterval(mInstrumentConnection.getIdInstrumentAsString(), requestRecordStart);
        // Reset request start to save download if necessary
        if (mCurrentLogDataInterval != null) {
            requestRecordStart = mCurrentLogDataInterval.getRecordStart();
        }

        mLastRequestRecordStart = requestRecordStart - RECORD_PER_REQUEST;

        // A start below zero is clipped to 0, so the block is shorter than 100 records; under
        // rollover the records that would have come before it are at the top of the buffer, which
        // the circular flag makes the next call fetch.
        if (mLastRequestRecordStart < 0) {
            Log.d(TAG, "negative record start:");
            if (mRollover) {
                mNeedsCircularRequest = true;
                Log.d(TAG, " - Rollover: circular request is necessary");
            } else {
                Log.d(TAG, " - NO Rollover: buffer start");
            }
            mLastRequestRecordStart = 0;
        }

        // Avoid endRecord overrun
        if (requestRecordStart > mInstrumentRecordEnd && mLastRequestRecordStart <= mInstrumentRecordEnd) {
            mLastRequestRecordStart = (mInstrumentRecordEnd + 1) % MAX_RECORDS;
            Log.d(TAG, "left endRecord overrun " + mLastRequestRecordStart);
        }

        Log.d(TAG, "[REQ] " + mLastRequestRecordStart + " > " + (requestRecordStart - 1) + " ");

        Structure req = new RawStruct(4);
        final Operation op = Operation.REQ_LOG_FROM_IND;
        try {
            // The start index is sent as 4 bytes in little-endian order in the DATA field of a
            // 4-byte raw structure; a failure here is only logged, and the packet is sent anyway.
            req.setValue("DATA", HexUtil.littleEndian(HexUtil.longToByteArray(mLastRequestRecordStart, 4)), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Counts every attempt, retries included, for the R figure in the progress and summary
        // messages.
        mTotalRequestCounter++;
        sendInstrumentPacket(REQUEST_GET_LOG, op, req, 5000);
    }


    // #############################################################################################
    // Instrument responses
    // #############################################################################################

    @Override
    public void onProcessFinish(final AsyncResponse result, final int requestCode) {
        // A data-less error always returns before the packet cast, and each branch dismisses the
        // wait dialog on its failure paths.
        super.onProcessFinish(result, requestCode);
        switch (requestCode) {
            default:
                break;
            case REQUEST_RESET_LOGGER:
                if (result.isError()) {
                    mWaitDialog.dismiss();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    return;
                }
                final InstrumentPacket iPacketResetLH = (InstrumentPacket) result.getData();
                // After a reset is acknowledged, the log info is read again so the displays show
                // the emptied memory.
                if (iPacketResetLH.getOperation() == Operation.ACK) {
                    mWaitDialog.show(R.string.dialog_one_moment);
                    Utils.infoToast(R.string.act_kpt_data_msg_instrument_memory_cleaned);
                    getLogInfo(false);
                } else {
                    mWaitDialog.dismiss();
                    makeAlertDialog(R.string.dialog_error, R.string.err_instrument_response);
                }
                break;
            case REQUEST_GET_LOG_INFO:
                if (result.isError()) {
                    mWaitDialog.dismiss();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    return;
                }
                final InstrumentPacket iPacketInfoLH = (InstrumentPacket) result.getData();
                if (iPacketInfoLH.getOperation() == Operation.MSG_GET_LOGINFO) {

                    final LoggerNodeStruct struct = (LoggerNodeStruct) iPacketInfoLH.getStructure();

                    // A missing or non-Boolean ROLLOVER value counts as no rollover.
                    try {
                        mRollover = (Boolean) struct.getValue("ROLLOVER");
                    } catch (Exception e) {
                        mRollover = false;
                    }

                    final long dataEnd = struct.getLongValue("END_INDEX");
                    final long dataStartIndex = struct.getLongValue("START_INDEX");

                    long totalRecords = 0L;
                    long syncedRecords = 0L;

                    // Without rollover, valid data runs from 0 to END_INDEX and START_INDEX is
                    // taken as the synced count; with end 250 and start 100 the sync bar shows
                    // 40%. With rollover the buffer is full and the oldest record is at end + 1,
                    // wrapping to 0 when end is the last slot.
                    if (!mRollover) {
                        mInstrumentRecordEnd = dataEnd;
                        mInstrumentRecordStart = 0;
                        totalRecords = mInstrumentRecordEnd;
                        syncedRecords = dataStartIndex;
                    } else {
                        mInstrumentRecordEnd = dataEnd;
                        mInstrumentRecordStart = (1 + dataEnd) % MAX_RECORDS;
                        totalRecords = MAX_RECORDS;
                        // With rollover the synced count is the distance between the two indices
                        // around the ring: end 500 and start 200 give 200 + MAX_RECORDS - 500, and
                        // end 200 and start 500 give 300.
                        if (dataEnd > dataStartIndex) {
                            syncedRecords = dataStartIndex + (MAX_RECORDS - dataEnd);
                        } else {
                            syncedRecords = dataStartIndex - dataEnd;
                        }
                    }

                    Log.d(TAG, "[LOG] start: " + dataStartIndex + " - end: " + dataEnd + " - rollover: " + mRollover);

                    // Log memory Status
                    if (!mRollover) {
                        // Percentage of buffer slots in use, rounded to a whole number; under
                        // rollover the bar is simply shown full.
                        final double perc = Math.round((double) totalRecords / (double) MAX_RECORDS * 100);
                        edtInstrumentMemoryState.setText(
                                getString(R.string.act_kpt_data_instrument_memory_use, (int) perc));
                        barInstrumentMemoryState.setMax((int) MAX_RECORDS);
                        barInstrumentMemoryState.setProgress((int) totalRecords);
                        txtInstrumentRecords.setText(getString(R.string.act_kpt_data_instrument_memory_records,
                                mInstrumentRecordStart, mInstrumentRecordEnd));
                    } else {
                        edtInstrumentMemoryState.setText(getString(R.string.act_kpt_data_instrument_memory_use,
                                100));
                        barInstrumentMemoryState.setMax(100);
                        barInstrumentMemoryState.setProgress(100);
                        txtInstrumentRecords.setText(R.string.act_kpt_data_instrument_memory_records_rollover);
                    }

                    // Sync status
                    if (totalRecords > 0) {
                        final double perc = Math.round(((double) syncedRecords / (double) totalRecords) * 100);
                        edtInstrumentSynchState.setText(
                                getString(R.string.act_kpt_data_instrument_memory_use, (int) perc));
                        barInstrumentSynchState.setMax((int) totalRecords);
                        barInstrumentSynchState.setProgress((int) syncedRecords);
                    } else {
                        edtInstrumentSynchState.setText(
                                getString(R.string.act_kpt_data_instrument_memory_use, 0));
                        barInstrumentSynchState.setMax(100);
                        barInstrumentSynchState.setProgress(0);
                    }

                    // Prepare synch LOG
                    mRecordStart = mInstrumentRecordEnd;
                    mRecordEnd =  mInstrumentRecordEnd;

                    // Start sync process
                    if (mSyncAfterGetInfo) {
                        firstSynch();
                    }

                }
                mWaitDialog.dismiss();
                break;
            case REQUEST_GET_LOG:
                // Cleared before anything else so attemptStop no longer waits on this request,
                // whatever the outcome.
                mSyncInProgress = false;
                if (result.isError()) {
                    mErrorCounter++;
                    mTotalErrorCounter++;
                    // Above 10 consecutive failures the sync stops and the user chooses;
                    // otherwise, while auto sync is on, the same request is retried after 150 ms
                    // per consecutive error (the third error waits 450 ms).
                    if (mErrorCounter > 10) {
                        mAutoSyncEnabled = false;
                        mWaitProgressDialog.hide();
                        startCaseStateCheck();
                        showRetryDialog();
                    } else if (mAutoSyncEnabled) {
                        final long delay = mErrorCounter * 150;
                        Log.d(TAG, "Request delayed due to communication error (" + delay + "ms)");
                        new Handler().postDelayed(new Runnable() {
                            // Il metodo run() verrà chiamato dopo 150 ms per ogni errore
                            @Override
                            public void run() {
                                // Azioni da eseguire dopo il ritardo
                                Log.d(TAG, "Delayed request");
                                // Repeats the request for the block below the last stored one.
                                getLog(mRecordStart);
                            }
                        }, delay); // Ritardo in millisecondi
                    }
                } else {
                    mErrorCounter = 0;
                    final InstrumentPacket iPacketLogLH = (InstrumentPacket) result.getData();
                    if (iPacketLogLH.getOperation() == Operation.GET_LOG_IND) {
                        // mLastRequestRecordStart is still the start of the block just answered,
                        // because getLog only changes it when the next request is sent.
                        storeLogData(iPacketLogLH.getStructure(), mLastRequestRecordStart);
                    } else {
                        // Non dovrebbe mai accadere
                        Log.d(TAG, "Saving exception: silent retry");
                        getLog(mRecordStart);
                    }
                }
                break;
        }
    }


    // #############################################################################################
    // Synch
    // #############################################################################################


    private void resetDateStartEnd() {
        // Cleared so the date range shown reflects only the records saved by the next sync.
        mDateStart = null;
        mDateEnd = null;
        edtDateStart.setText("");
        edtDateEnd.setText("");
    }


    /**
     * Indices are read again before every sync so the walk starts from the instrument's current
     * newest record.
     */
    private void startSynch() {
        resetDateStartEnd();
        getLogInfo(true);
    }


    /**
     * Resets the counters, opens the progress dialog, whose Suspend button calls stopSynch, and
     * sends the first request. The progress maximum is the full buffer under rollover, otherwise
     * end minus start records.
     */
    private void firstSynch() {
        stopCaseStateCheck();
        mStartTime = SystemClock.elapsedRealtime();
        mErrorCounter = 0;
        mTotalRequestCounter = 0;
        mTotalErrorCounter = 0;
        mTotalRecordCounter = 0;
        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle(R.string.dialog_wait);
        mWaitProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_suspend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSynch();
            }
        });
        mAutoSyncEnabled = true;
        final int nRecords = mRollover ? (int) MAX_RECORDS : (int) (mInstrumentRecordEnd - mInstrumentRecordStart);
        mWaitProgressDialog.show(R.string.act_kpt_data_msg_downloading_recent_records, nRecords);
        mNeedsCircularRequest = false;
        // Start request from debug configured starting point
        final int startLog = new AdvancedSettingsUtil().getDownloadStartLog();
        // A positive start index from the advanced settings replaces the newest record as the
        // starting point; mRecordStart is not changed, so retries before the first stored block
        // still use the instrument end.
        if (startLog > 0) {
            mRecordEnd = startLog;

        }
        getLog(mRecordEnd); // Prepare sync process - PRIMARY METHOD is update mRecordEnd
    }


    /**
     * Only stops further chaining; the final dialog waits until in-flight work has finished.
     */
    private void stopSynch() {
        mAutoSyncEnabled = false;
        attemptStop();
    }


    // Waits for the request in progress and the store thread before stopping
    private void attemptStop() {
        // Polls every 200 ms until no answer is pending and the last save thread has ended, so the
        // summary counts include every stored block.
        if (mSyncInProgress || (mStoreThread != null && mStoreThread.isAlive())) {
            mAttemptHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptStop();
                }
            }, 200);
        } else {
            mWaitProgressDialog.dismiss();
            startCaseStateCheck();
            // The elapsed milliseconds are formatted as a time of day in UTC so that they read as
            // hours, minutes and seconds without a local offset; durations of 24 hours or more
            // wrap.
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
            tf.setTimeZone(tz);
            final String msg = "T: " + tf.format(new Date(SystemClock.elapsedRealtime() - mStartTime))
                    + " - Record: " + mTotalRecordCounter
                    + " - R: " + mTotalRequestCounter
                    + " - E: " + mTotalErrorCounter;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_info)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Continue always leads to the export confirmation; the summary itself
                            // has no cancel option.
                            exportRequest();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Asks whether the local data should be exported now; saving runs the same permission checks
     * as the F3 button.
     */
    private void exportRequest() {
        final AlertDialog.Builder saveConfirmDialog = new AlertDialog.Builder(this);
        saveConfirmDialog.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_data_msg_confirm_save_csv)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        exportCsv();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        saveConfirmDialog.create().show();
    }


    /**
     * Shown after the error limit: Retry re-enables auto sync and asks again for the block below
     * mRecordStart, the last stored block; OK closes the progress dialog and leaves the sync
     * stopped.
     */
    private void showRetryDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_data_err_connection_lost)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mWaitProgressDialog.show();
                        stopCaseStateCheck();
                        mAutoSyncEnabled = true;
                        Log.d(TAG, "Richiesta ripetuta (dialog retry)");
                        getLog(mRecordStart); // Start sync process
                    }
                })
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mWaitProgressDialog.dismiss();
                    }
                });
        dialog.create().show();
    }


    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
        // A cancelled request ends automatic chaining, so the sync does not keep requesting
        // without answers.
        mAutoSyncEnabled = false;
    }


    @Override
    public void onProcessUpdate(int requestCode, Object... values) {
        super.onProcessUpdate(requestCode, values);
    }
    // ##################################################
    // DB Storage - Threaded
    // ##################################################


    private void storeLogData(final Structure struct, final long requestStartLog) {
        mStoreThread = new StoreThread(mThreadHandler, struct, requestStartLog);
        mStoreThread.start();
        mRecordStart = requestStartLog;
        if (mAutoSyncEnabled) {
            getLog(mRecordStart);
        }
    }


    /**
     * Splits data into 10-byte records numbered from recordStart, saves them in one transaction
     * and widens the date range shown on screen. Returns the number saved, for example 100 for
     * 1000 bytes; trailing bytes short of a full record are ignored, and 0 is returned after a
     * failure. Runs on StoreThread.
     */
    private int saveData(byte[] data, long recordStart, LogDataInterval currentLogDataInterval) {

        final int lrsl = 10; // LogDataStruct length
        byte[] ld = new byte[lrsl];

        int nRecordSaved = 0;
        int logIndex = 0;
        try {
            mDb.beginTransaction();

            for (int i = 0; i < data.length; i++) {
                ld[logIndex] = data[i];
                if (logIndex == lrsl - 1) {
                    final LogDataStruct logData = new LogDataStruct();
                    logData.setValues(ld);
                    final LogData ldi = new LogData(mInstrumentConnection, logData);
                    ldi.setRecord(recordStart + nRecordSaved);
                    // Keeps the earliest and latest record dates seen since the last reset of the
                    // range; ThreadHandler reads them for display.
                    if (mDateStart == null) {
                        mDateStart = ldi.getDate();
                    } else if (ldi.getDate().before(mDateStart)) {
                        mDateStart = ldi.getDate();
                    }
                    if (mDateEnd == null) {
                        mDateEnd = ldi.getDate();
                    } else if (ldi.getDate().after(mDateEnd)) {
                        mDateEnd = ldi.getDate();
                    }
                    // Salva record
                    mLogDataService.fastSave(ldi);

                    nRecordSaved++;
                    mTotalRecordCounter++;
                }
                logIndex++;
                logIndex %= lrsl;
            }
            // The interval update below runs after this call but still before endTransaction, so
            // it commits together with the records.
            mDb.setTransactionSuccessful();
            // Update or insert time interval table entry
            if (nRecordSaved > 0) {
                // An interval that already covers the block above is extended downward by moving
                // its start to this block; otherwise a new interval is stored with an exclusive
                // end, for example start 150 with 100 records gives end 250.
                if (currentLogDataInterval != null) {
                    // Update existing interval to save download
                    currentLogDataInterval.setRecordStart(recordStart);
                    mLogDataService.intervalFastSave(currentLogDataInterval);
                } else {
                    // Record new interval
                    LogDataInterval interval = new LogDataInterval();
                    interval.setIdInstrumentAsString(mInstrumentConnection.getIdInstrumentAsString());
                    interval.setRecordStart(recordStart);
                    interval.setRecordEnd(recordStart + nRecordSaved);
                    // Save interval
                    mLogDataService.intervalFastSave(interval);
                }
            }
        } catch (Exception e) {
            // An exception before setTransactionSuccessful makes endTransaction roll the records
            // back, so the total counter is corrected and 0 is reported. The toast and stop are
            // posted to the UI thread because this code runs on StoreThread.
            e.printStackTrace();
            mTotalRecordCounter -= nRecordSaved;
            nRecordSaved = 0;
            mAttemptHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.errorToast(R.string.err_general);
                    if (mAutoSyncEnabled) {
                        stopSynch();
                    }
                }
            });
        } finally {
            mDb.endTransaction();
        }
        return nRecordSaved;
    }


    // ########################################################
    // Erase DB
    // ########################################################


    private void eraseDB() {
        // Asks for confirmation before deleting this instrument's stored records.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_data_msg_confirm_clean_device_memory)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        doEraseDB();
                        Utils.infoToast(R.string.dialog_done);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }


    /**
     * The date range is cleared together with the data it described.
     */
    private void doEraseDB() {
        mLogDataService.cleanInstrumentData(mInstrumentConnection.getIdInstrumentAsString());
        resetDateStartEnd();
    }


    // #############################################################################################
    // REQUEST RESET LOG
    // #############################################################################################

    private void resetLog() {
        // The reset is sent only if the numeric password typed matches
        // Config.KPT_RESET_INSTRUMENT_LOG; a mismatch shows an error and sends nothing.
        mPasswordDialog.setTitle(R.string.dialog_confirmation);
        mPasswordDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        mPasswordDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!Config.KPT_RESET_INSTRUMENT_LOG.equals(mPasswordDialog.getPassword())) {
                    makeAlertDialog(R.string.dialog_error, R.string.act_kpt_data_err_invalid_password);
                    return;
                }
                doResetLog();
            }
        });
        final String confirmMsg = getString(R.string.act_kpt_data_msg_confirm_clean_instrument_memory);
        mPasswordDialog.show(confirmMsg, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }


    private void doResetLog() {
        // The answer arrives in the REQUEST_RESET_LOGGER branch, which on ACK reads the log info
        // again.
        mWaitDialog.show(R.string.dialog_one_moment);
        sendInstrumentPacket(REQUEST_RESET_LOGGER, Operation.MSG_RESET_LOGINFO, new EmptyStruct(), null);
    }


    // #############################################################################################
    // Export CSV
    // #############################################################################################

    private void exportCsv() {
        // Up to Android Q the two storage permissions are needed; later versions need all-files
        // access, requested through a settings screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            boolean allPermissionsGranted = true;
            for (String permission : PERMISSIONS) {
                if (!(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                    allPermissionsGranted = false;
                }
            }
            if (allPermissionsGranted) {
                doExportCsv();
            } else {
                requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
            }
        } else {
            if (Environment.isExternalStorageManager()) {
                doExportCsv();
            } else {
                showFileAccessPermissionDialog();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                boolean storagePermissionGranted = true;
                if (grantResults.length != PERMISSIONS.length) {
                    storagePermissionGranted = false;
                } else {
                    for (int i = 0; i < PERMISSIONS.length && storagePermissionGranted; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            storagePermissionGranted = false;
                        }
                    }
                }
                if (storagePermissionGranted) {
                    doExportCsv();
                } else { // Dialog
                    makeAlertDialog(R.string.dialog_error, "ERR 15 - Storage access permission not given");  // OK
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens the all-files-access screen for this app; if that intent cannot be started, it falls
     * back to the generic all-files-access settings screen.
     */
    private void showFileAccessPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info)
                .setMessage(R.string.act_file_folder_picker_msg_needs_file_access_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        try {
                            Uri uri = Uri.parse("package:it.galvezo.easysetup");
                            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the data URI set by the constructor with one built from the
                            // runtime package name.
                            i.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                            startActivityForResult(i, REQUEST_FULL_ACCESS);
                        } catch (Exception ex) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(intent, REQUEST_FULL_ACCESS);
                        }
                    }
                });
        builder.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the access settings starts the export without looking at resultCode or
        // checking access again.
        switch (requestCode) {
            case REQUEST_FULL_ACCESS:
                doExportCsv();
                break;
            default:
                break;
        }
    }


    /**
     * A new progress dialog is made for each export; Suspend calls cancel(false), which only sets
     * the flag that the row loop checks.
     */
    private void doExportCsv() {
        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle(R.string.dialog_wait);
        final ExportCsvTask exportCsvTask = new ExportCsvTask();
        mWaitProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_suspend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportCsvTask.cancel(false);
            }
        });
        exportCsvTask.execute();
    }


    /**
     * Builds the CSV in three steps: onPreExecute on the UI thread prepares the file name, the
     * distinct variable ids and an ordered cursor; doInBackground writes the rows; onPostExecute
     * reports the result and, after a successful export, erases the exported local data.
     */
    private class ExportCsvTask extends AsyncTask {
        private String outPutFileName;
        private String tableName;
        private Cursor cursor;
        /**
         * Per-variable arrays indexed by var log id, sized to the number of VarsUtil.Var
         * constants, so every stored var_id and every getVarLogId value must be below that count.
         */
        boolean[] varUsed;
        String[] varTags;
        int varUsedNumber; // Numero di var registrate al netto dei duplicati
        String[] varLabels;
        String[] varUms;
        FieldFormat[] varFormats;
        int[] varDecimals;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final String dateFormat = "yyyy-MM-dd-HH-mm";
            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            final Date now = new Date();
            final String tDate = sdf.format(now);
            final String idInstrument = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();
            String plantName = "";
            try {
                final GeneralCfgStruct ts = (GeneralCfgStruct)
                        mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
                plantName = (String) ts.getValue("PLANT_NAME");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // File name joins the plant name (empty if the general config cannot be read), the
            // instrument id and the current local time to the minute.
            outPutFileName = "LogData" + "_DEV_"
                    + plantName + "_" + idInstrument + "_" + tDate + ".csv";

            tableName = LogData.getPartitionTableName(idInstrument);

            final int vinstLen = VarsUtil.Var.values().length;
            varUsed = new boolean[vinstLen];
            varTags = new String[vinstLen];
            varLabels = new String[vinstLen];
            varUms = new String[vinstLen];
            varFormats = new FieldFormat[vinstLen];
            varDecimals = new int[vinstLen];

            for (int i = 0; i < vinstLen; i++) {
                varUsed[i] = false;
            }
            varUsedNumber = 0;
            String[] column = {"var_id"};

            try {
                // Distinct var_id values present in the table; varUsedNumber counts them and only
                // affects the number of CSV columns.
                final Cursor c = mDb.query(true, tableName, column, null,
                        null, null, null, null, null);
                while (c.moveToNext()) {
                    int idVar = c.getInt(c.getColumnIndex("var_id"));
                    varUsed[idVar] = true;
                    varUsedNumber++;
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // All rows of the partition table, ordered by record index, which is the order
                // they are written to the file.
                cursor = mDb.query(tableName, null, null,
                        null, null, null, "record");
            } catch (Exception e) {
                cursor = null;
            }

            // With no cursor the task writes nothing; with an empty cursor only the warning is
            // shown, and the progress dialog is not opened.
            if (cursor == null || (cursor != null && cursor.getCount() == 0)) {
                makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_msg_no_db_data);
            } else {
                mWaitProgressDialog.show(R.string.act_kpt_data_msg_saving_csv, cursor.getCount());
            }

            final VarsUtil vinst = VarsUtil.getInstance(getInstrumentConnection().getCurrentProfile());
            for (final VarInfo v : vinst.getSortedVarlogVars()) {
                varTags[v.getVarLogId()] = v.getVarLogStructField().name();
                varLabels[v.getVarLogId()] = v.getLabel();
                varUms[v.getVarLogId()] = v.getMeasureUnit();
                varFormats[v.getVarLogId()] = v.getFormat();
                varDecimals[v.getVarLogId()] = v.getDecimalsNumber();
            }
        }


        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // onPostExecute runs only for an export that was not cancelled; after a Suspend,
            // AsyncTask calls onCancelled instead, so no media scan and no erase happen.
            if (cursor != null && cursor.getCount() != 0) {
                mWaitProgressDialog.dismiss();
                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_data_msg_export_csv_done);
            }
            final String longFileName = (String) o;
            if (longFileName == null) {
                Utils.errorToast(getString(R.string.err_general));
            } else {
                // Makes the new file visible to other apps and to USB file browsing, then deletes
                // the instrument's local records, so each export removes the data it exported.
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{longFileName}, null, null);
                doEraseDB();
            }

        }


        @Override
        protected String doInBackground(Object[] objects) {
            if (cursor == null) {
                return null;
            }
            // Folder from the EXPORT_FOLDER_PATH app setting; mkdir creates only the last level of
            // the path.
            final String outputPath = new AppSettingService(getApplicationContext()).read("EXPORT_FOLDER_PATH").getValue();

            final File exportDir = new File(outputPath);
            if (!exportDir.exists()) {
                exportDir.mkdir();
            }

            final String shortFileName = exportDir.toString() + "/" + outPutFileName;
            FileOutputStream fOut = null;
            try {
                // Support for accents and other characters
                fOut = new FileOutputStream(shortFileName);
                fOut.write(0xef); // i.e. 239
                fOut.write(0xbb); // i.e. 187
                fOut.write(0xbf); // i.e. 191
                // The three bytes written above form the UTF-8 byte order mark, and the writer
                // uses the platform default charset, which on Android is UTF-8, so both agree.
                final OutputStreamWriter fout = new OutputStreamWriter(fOut);
                // - delimiter = ';'
                final CSVWriter writer = new CSVWriter(fout, ';',
                        CSVWriter.DEFAULT_QUOTE_CHARACTER,
                        CSVWriter.DEFAULT_QUOTE_CHARACTER, "\r\n");


                // Header block of 7 rows: row 0 holds the format version, row 1 the instrument
                // label and id, rows 2 to 5 are left null, and row 6 holds the column captions.
                final int headerStart = 6;
                final int headerCaptionDelta = 0;
                final int fixedColumns = 3;
                final int nRows = headerStart + 1 + headerCaptionDelta;
                // Intestazione:
                // VERSION
                // INFO 0 - STRUMENTO, INFO 1 - ID STRUMENTO
                // 3 righe per filtri
                // -
                // Riga intestazione campi
                // Almeno le 6 colonne scritte in intestazione e nelle righe dati
                final int nColumns = Math.max(fixedColumns + varUsedNumber, 6);
                // Rows are at least 6 cells wide, the number of cells each data row fills.
                String[][] strCsv = new String[nRows][nColumns];

                int rowIndex = 0;
                strCsv[rowIndex][0] = "v1.0 - DEV";
                rowIndex++;

                strCsv[rowIndex][0] = mInstrumentConnection.getCurrentProfile().getInstrument().getLabel();
                strCsv[rowIndex][1] = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();

                rowIndex = headerStart;

                strCsv[rowIndex][0] = "RECORD";
                strCsv[rowIndex][headerCaptionDelta + 1] = "DATA";
                strCsv[rowIndex][headerCaptionDelta + 2] = "ORA";
                strCsv[rowIndex][headerCaptionDelta + 3] = "VAR";
                strCsv[rowIndex][headerCaptionDelta + 4] = "VALORE";
                strCsv[rowIndex][headerCaptionDelta + 5] = "U.M.";


                for (int i = 0; i < strCsv.length; i++) {
                    writer.writeNext(strCsv[i]);
                }

                String rawNumericValue;
                int varId;
                String d;
                String h;
                // Checking isCancelled before each row lets Suspend stop the export between rows;
                // the rows already written stay in the file.
                while (!isCancelled() && cursor.moveToNext()) {
                    d = cursor.getString(cursor.getColumnIndex("date"));
                    varId = cursor.getInt(cursor.getColumnIndex("var_id"));
                    rawNumericValue = cursor.getString(cursor.getColumnIndex("value"));
                    int recordInd = cursor.getInt(cursor.getColumnIndex("record"));

                    // Conversione con decimali appropriati
                    // STND: possibili valori analogici interni (NaN); possibili valori modbus esterni (PMT)
                    if (mIsInstrumentStnd && varId >= 19) {
                        if (cursor.getInt(cursor.getColumnIndex("is_modbus_ok")) == 1) {
                            final byte[] modbusValueBytes = HexUtil.littleEndian(HexUtil.hexStringToByteArray(rawNumericValue));
                            try {
                                rawNumericValue = mModbusUtil.convertModbusValue(varId - 19, mActualModbusCfgStruct, modbusValueBytes);
                            } catch (Exception e) {
                                rawNumericValue += "*";
                            }
                        } else {
                            rawNumericValue = "ERROR";
                        }
                    } else {
                        if (cursor.getInt(cursor.getColumnIndex("is_nan")) == 0) {
                            rawNumericValue = convert(rawNumericValue, varFormats[varId], varDecimals[varId], varId);
                        } else {
                            rawNumericValue = "NaN";
                        }
                    }

                    String[] str = new String[nColumns];
                    str[0] = String.valueOf(recordInd);
                    // The stored date text is split by position: the first 10 characters go into
                    // the date column and everything from index 11 into the time column.
                    str[1] = d.substring(0, 10);
                    h = d.substring(11);
                    str[2] = h;
                    str[3] = varTags[varId];
                    str[4] = rawNumericValue;
                    str[5] = varUms[varId];
                    writer.writeNext(str);

                    mWaitProgressDialog.increment();
                }

                // Closed here on the normal path and again in finally for the exception path;
                // writer.close also closes the output streams.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                writer.close();
                return shortFileName;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }


    /**
     * Formats a stored hex value by the variable's field format; each failure or unhandled format
     * gives a short marker string in the cell instead of throwing. Called only from the export's
     * background thread.
     */
    private String convert(String hexValue, FieldFormat ff, int nDecimals, int varId) {

        switch (ff) {
            case RAW:
                // A RAW value is converted as Modbus data only for STND instruments, using the
                // same index offset as the export loop.
                if (mInstrument.isStnd()) {
                    final ModbusUtil mu = new ModbusUtil();
                    try {
                        final byte[] modbusVarDataReversed = HexUtil.littleEndian(HexUtil.hexStringToByteArray(hexValue));
                        hexValue = mu.convertModbusValue(varId - 19, mActualModbusCfgStruct, modbusVarDataReversed);
                    } catch (Exception e) {
                        e.printStackTrace();
                        hexValue = "#e1";
                    }
                } else {
                    hexValue = "#e2";
                }
                break;
            case ASCII_STRING:
                final byte[] t2 = HexUtil.hexStringToByteArray(hexValue);
                hexValue = HexUtil.byteArrayToString(t2);
                // The text NSP is shown as --- in the export.
                if ("NSP".equals(hexValue)) {
                    hexValue = "---";
                }
                break;
            case FLOAT:
                // The bytes are read as an unsigned number, cut to 32 bits and reinterpreted as
                // IEEE-754 float bits. For example, bits 0x3F800000 give 1.0f, which becomes 1.00
                // with 2 decimals; String.format uses the default locale, so the decimal separator
                // follows the device locale.
                final byte[] t3reversed = HexUtil.littleEndian(HexUtil.hexStringToByteArray(hexValue));
                final Integer t3 = Long.valueOf(HexUtil.byteArrayToLongUnsigned(t3reversed)).intValue();
                final float valFloat = Float.intBitsToFloat(t3);
                hexValue = String.format("%." + nDecimals + "f", valFloat);
                break;
            default:
                hexValue = "#e3";
                break;
        }
        return hexValue;
    }


    /**
     * Saves one answered block off the UI thread and reports the count through the handler,
     * because only the UI thread may touch the views.
     */
    class StoreThread extends Thread {
        private int index = 0;
        private Handler handler;
        private Structure structure;
        private long recordStart;
        // The interval found for this block's request: by the time this thread saves, getLog may
        // have moved mCurrentLogDataInterval on to the next block.
        private final LogDataInterval interval = mCurrentLogDataInterval;

        public StoreThread(final Handler handler, final Structure structure, final long recordStart) {
            this.handler = handler;
            this.structure = structure;
            this.recordStart = recordStart;
        }

        @Override
        public void run() {
            try {
                final byte[] data = (byte[]) structure.getValue("DATA");
                notifyMessage(saveData(data, recordStart, interval));
            } catch (InterruptedException e) {
                // Nessun problema: interruzione in fase di attesa
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Sends the count under MSG_RECORD; ThreadHandler adds it to the progress dialog.
         */
        private void notifyMessage(int recordStored) {
            final android.os.Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt(MSG_RECORD, recordStored);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }


    /**
     * Runs on the UI thread for each saved block: it shows the date range of the saved records and
     * the running time and counters, then advances the progress bar by the number saved, which is
     * 0 after a failed save.
     */
    private class ThreadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final Bundle dataFromThread = msg.getData();
            if (dataFromThread.containsKey(MSG_RECORD)) {
                final int recordsStored = dataFromThread.getInt(MSG_RECORD);
                // Record dates are shown in the device time zone, while the elapsed time uses UTC
                // so that it reads as a plain duration.
                final SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                final TimeZone tz = TimeZone.getTimeZone("UTC");
                final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
                tf.setTimeZone(tz);
                final Date timeNow = new Date(SystemClock.elapsedRealtime() - mStartTime);
                if (mDateStart != null && mDateEnd != null) {
                    edtDateStart.setText(sdf1.format(mDateStart));
                    edtDateEnd.setText(sdf1.format(mDateEnd));
                    String updateMessage = getString(R.string.act_kpt_data_msg_downloading_recent_records);
                    updateMessage += "\n" + sdf1.format(mDateStart) + " -> " + sdf1.format(mDateEnd);
                    updateMessage += "\n";
                    updateMessage += ("\nT: " + tf.format(timeNow))
                            + " - Record: " + mTotalRecordCounter
                            + " - R: " + mTotalRequestCounter
                            + " - E: " + mTotalErrorCounter;
                    mWaitProgressDialog.updateMessage(updateMessage);
                }
                mWaitProgressDialog.incrementBy(recordsStored);
            }
        }
    }
}
