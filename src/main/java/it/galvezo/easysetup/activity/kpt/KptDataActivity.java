/*
 * Downloads an instrument's data log into a local SQLite partition table, shows memory and sync
 * progress, exports the stored records to a semicolon-separated CSV file, and can clear either the
 * local copy or the instrument's log. A sync starts with a log-info request whose reply sets the
 * newest index and the rollover state. getLog then walks backwards from the newest index in
 * windows of RECORD_PER_REQUEST. Each GET_LOG reply goes to a StoreThread that saves it while the
 * next window is already being requested, and the saved count comes back through ThreadHandler on
 * the main thread. attemptStop waits for both the outstanding request and the last store before
 * showing a summary, and all replies arrive in onProcessFinish keyed by the REQUEST_* ids passed
 * to sendInstrumentPacket.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class KptDataActivity extends ActivityConnected implements AsyncManager {
	
	private final String TAG = "LogDataActivity";
	
	// Instrument reset log request REQ ID 
	private final int REQUEST_RESET_LOGGER = 429;
		
	// Instrument get log info request REQ ID 
	private final int REQUEST_GET_LOG_INFO = 430;
	
	// Instrument get log data request REQ ID 
	private final int REQUEST_GET_LOG = 433;
				
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it is
	 * used only on Android Q and below.
	 */
	private final int REQUEST_PERMISSION = 654;

	/**
	 * Request code for the all-files-access settings screen; onActivityResult retries the export
	 * when this code comes back, whatever the result code.
	 */
	private final int REQUEST_FULL_ACCESS = 655;

	/**
	 * Checked one by one before exporting on Android Q and below.
	 */
	private final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Size of the instrument's circular record index space: valid indices run from 0 to
	 * MAX_RECORDS - 1, and the rollover arithmetic wraps with % MAX_RECORDS.
	 */
	private final long MAX_RECORDS = 838859;
	
	/**
	 * Step by which getLog moves back for each request; the request carries only the window's
	 * first index, so how many records come back depends on the instrument's reply.
	 */
	private final long RECORD_PER_REQUEST = 100;
	
	/**
	 * Recreated by both firstSynch and doExportCsv, so sync and export share this field, and the
	 * dialog created last is the one that other methods show, hide or increment.
	 */
	private WaitProgressDialog mWaitProgressDialog;

	/**
	 * True from the start of getLog until the GET_LOG reply arrives or getLog decides to stop;
	 * attemptStop polls it so that the summary waits for the outstanding request.
	 */
	private boolean mSyncInProgress;

	/**
	 * Writable database shared by saveData, which runs on StoreThread, and by the export task's
	 * queries.
	 */
	private SQLiteDatabase mDb;
	
	private EditText edtInstrumentMemoryState;
	private EditText edtInstrumentSynchState;
	
	private EditText edtDateStart;
	private EditText edtDateEnd;
	
	private ProgressBar barInstrumentMemoryState;
	private ProgressBar barInstrumentSynchState;
	private TextView txtInstrumentRecords;
	
	/**
	 * Refreshed in onResume; convert uses it to decide whether RAW values are decoded as Modbus
	 * values.
	 */
	private Instrument mInstrument;
	
	/**
	 * Counts consecutive GET_LOG failures; a successful reply or firstSynch resets it, and the
	 * sync pauses once it exceeds 10.
	 */
	private int mErrorCounter;
	
	/**
	 * Gate for chaining requests: storeLogData and the delayed retry issue the next getLog only
	 * while this is true; stopSynch, onPause and onProcessCancelled clear it.
	 */
	private boolean mAutoSyncEnabled;
	
	private PasswordDialog mPasswordDialog;
	
	/**
	 * Start index of the last window handed to storeLogData; both the next step and the error
	 * retries resume from here.
	 */
	private long mRecordStart;		
	/**
	 * Index the download starts from: set to the newest instrument index by the log-info reply, or
	 * replaced by the advanced-settings start index in firstSynch.
	 */
	private long mRecordEnd;
		
	private ModbusUtil mModbusUtil;	

	/**
	 * Read from the current profile in onCreate; it stays null for non-standard instruments or
	 * when reading throws.
	 */
	private ModbusCfgStruct mActualModbusCfgStruct;

	/**
	 * Set when a window was clamped at index 0 on a rolled-over log, so that the next getLog(0)
	 * jumps to MAX_RECORDS and continues from the top of the ring.
	 */
	private boolean mNeedsCircularRequest;
	
	/**
	 * Bundle key under which StoreThread reports how many records it saved.
	 */
	private final String MSG_RECORD = "RECORD";
	
	/**
	 * Created in onCreate on the main thread, so messages posted by StoreThread are handled on the
	 * UI thread.
	 */
	private Handler mThreadHandler;
	
	/**
	 * Only the most recently started store thread is kept; attemptStop checks whether that one is
	 * still alive.
	 */
	private StoreThread mStoreThread;
	
	private LogDataService mLogDataService;	
	
	/**
	 * Earliest and latest sample dates seen by saveData during this sync; written on StoreThread,
	 * shown by ThreadHandler, cleared by resetDateStartEnd.
	 */
	private Date mDateStart;
	
	private Date mDateEnd;
	
	/**
	 * elapsedRealtime at the start of the sync, used for the T: duration shown while syncing and
	 * in the summary.
	 */
	private long mStartTime;
	
	/**
	 * Whether the log-info reply goes on to start the download: true from startSynch, false from
	 * onResume and after a log reset.
	 */
	private boolean mSyncAfterGetInfo;
	
	/**
	 * Read in onResume; the export uses it to send variables with id 19 or above through the
	 * Modbus decoder.
	 */
	private boolean mIsInstrumentStnd;

	/**
	 * Instrument's ROLLOVER flag from the last log-info reply; false when the value can't be read.
	 */
	private boolean mRollover;
	
	/**
	 * Oldest index on the instrument: 0 without rollover, otherwise the slot right after the
	 * newest one, (END_INDEX + 1) % MAX_RECORDS.
	 */
	private long mInstrumentRecordStart;
	
	/**
	 * Newest index, as reported in END_INDEX.
	 */
	private long mInstrumentRecordEnd;
	
	/**
	 * First index of the window just requested; the reply is stored with record numbers starting
	 * here.
	 */
	private long mLastRequestRecordStart;
	
	/**
	 * Stored interval that contains the current request's start, if any; StoreThread captures it
	 * when created so that saveData can extend it.
	 */
	private LogDataInterval mCurrentLogDataInterval;

	
	/**
	 * Totals for the summary line: failed requests, requests sent and records saved; firstSynch
	 * resets all three.
	 */
	private int mTotalErrorCounter;
	
	private int mTotalRequestCounter;
	
	private int mTotalRecordCounter;


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		setContentView(R.layout.activity_kpt_data);
				
		// Opened once and kept for the activity's lifetime; saveData wraps each window in a
		// transaction on it.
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
		
		// Automatic chaining is allowed only if the instrument is connected at creation; onResume
		// reads this again.
		mAutoSyncEnabled = mInstrumentConnection.isConnected();
		
		mSyncInProgress = false;

		Instrument instrument = mInstrumentConnection.getInstrument();
		
		mModbusUtil = new ModbusUtil();
		
		// Bound to the main thread's looper because it is created here in onCreate.
		mThreadHandler = new ThreadHandler();
		
		
		
		//--- Read actual ModbusCfgStruct structure
		
		try {

			// Only standard instruments get a Modbus configuration; any exception is printed and
			// leaves the field unset.
			if( instrument.isStnd() ) {

				mActualModbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().
						getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
				
			} else {
				
				mActualModbusCfgStruct = null;
			}

		} catch(Exception e) {
			
			e.printStackTrace();			
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		mAutoSyncEnabled = mInstrumentConnection.isConnected();
		
		mInstrument = mInstrumentConnection.getInstrument();
		
		// Cached for the export, part of which runs on a background thread.
		mIsInstrumentStnd = mInstrumentConnection.getInstrument().isStnd();
				
		if( mInstrumentConnection.isConnected() ) {

			String idInstrumentAsString = mInstrumentConnection.getIdInstrumentAsString();

			// Creates the per-instrument partition table before any records are read or stored.
			mLogDataService.createInstrumentPartitionTable(idInstrumentAsString);

			// Refreshes the memory and sync bars without starting a download.
			getLogInfo(false);
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Stops automatic chaining: a reply that arrives while paused is still stored, but no
		// further window is requested.
		mAutoSyncEnabled = false;
	}

		
	/**
	 * doClick
	 * 
	 */
	public void doClick(View view) {

		// Dispatches the screen's buttons; any other view id shows a not-managed error toast.
		int viewId = view.getId();

		if( viewId == R.id.btnBack ) {

			finish();

		} else if( viewId == R.id.btnF2 ) {

			startSynch();

		} else if( viewId == R.id.btnF3 ) {

			exportCsv();

		} else if( viewId == R.id.btnCleanDeviceMemory ) {

			eraseDB();

		} else if( viewId == R.id.btnCleanInstrumentMemory ) {

			resetLog();
			
		} else {
			
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}
		
	/**
	 * getLogInfo
	 * 
	 */
	private void getLogInfo(boolean syncAfterGetInfo) {

		// Waits
		mWaitDialog.show(R.string.dialog_one_moment);
		
		// Kept in a field because the reply is handled later in onProcessFinish, which decides
		// from it whether to call firstSynch.
		mSyncAfterGetInfo = syncAfterGetInfo;

		// The reply arrives in onProcessFinish under REQUEST_GET_LOG_INFO.
		sendInstrumentPacket(REQUEST_GET_LOG_INFO, Operation.MSG_GET_LOGINFO, new EmptyStruct(), null);
	}
	
	/**
	 * getLog
	 * 
	 */
	private void getLog(long recordStart) {
		
		// Marked busy first so that attemptStop waits; each early exit below clears the flag again
		// before stopping.
		mSyncInProgress = true;

		// An index outside the ring ends the sync, for example an advanced-settings start index at
		// or above MAX_RECORDS.
		if( recordStart < 0 || recordStart >= MAX_RECORDS ) {

			mSyncInProgress = false;
			
			stopSynch();
			
			return;
		}
		
		// After the previous window was clamped at 0 on a rolled-over log, the walk continues from
		// the top: recordStart = MAX_RECORDS makes the next window start at MAX_RECORDS - 100.
		if( recordStart == 0 && mNeedsCircularRequest ) {
			
			mNeedsCircularRequest = false;
			
			recordStart = MAX_RECORDS;
		}
		
		// Without rollover, index 0 is the bottom of the log, so everything below the newest index
		// has been read.
		if( !mRollover && recordStart == 0 ) {
			
			mSyncInProgress = false;
			
			stopSynch();
			
			return;
		}
		
		// With rollover the walk stops on reaching the oldest slot. Example with END_INDEX 10:
		// requests start at 0, then at MAX_RECORDS - 100, then 100 lower each time down to 59,
		// then at 11 (see below); the next call, with 11, stops here.
		if( mRollover && recordStart == (mInstrumentRecordEnd + 1) % MAX_RECORDS  ) {
			
			mSyncInProgress = false;
			
			stopSynch();
			
			return;
		}
		

		// If this index already lies in a stored interval, the walk jumps to that interval's
		// start, so records already in the database are not fetched again.
		mCurrentLogDataInterval = mLogDataService.getExistingInterval(mInstrumentConnection.getIdInstrumentAsString(), recordStart);
		
		if(mCurrentLogDataInterval != null) {
			
			recordStart = mCurrentLogDataInterval.getRecordStart();
		}
		
		// Each window ends just below recordStart: for recordStart 250 the request starts at 150.
		mLastRequestRecordStart = recordStart - RECORD_PER_REQUEST;
		
		// A window that would reach below 0 is clamped to 0; on a rolled-over log, the flag sends
		// the next call to the top of the ring.
		if( mLastRequestRecordStart < 0 ) {
			
			if( mRollover ) {
				
				mNeedsCircularRequest = true;
			}
			
			mLastRequestRecordStart = 0;
		}
		
		// On a rolled-over log a window from the upper part must not cross into the newest records
		// at or below END_INDEX. Example: END_INDEX 10 and recordStart 59 give -41, clamped to 0
		// above and raised here to 11, so only 11 to 58 is requested.
		if( recordStart > mInstrumentRecordEnd && mLastRequestRecordStart <= mInstrumentRecordEnd ) {
			
			mLastRequestRecordStart = (mInstrumentRecordEnd + 1) % MAX_RECORDS;  
		}		
				
		// The request payload is the window start as a 4-byte little-endian integer.
		RawStruct raw = new RawStruct(4);
		
		try {
			
			raw.setValue("DATA", 
					HexUtil.littleEndian(HexUtil.longToByteArray(mLastRequestRecordStart, 4)), null);					
			
		} catch( Exception e ) {
			
			e.printStackTrace();
		}
		
		mTotalRequestCounter++;

		// The reply is handled under REQUEST_GET_LOG; 5000 is passed as the last argument, where
		// the log-info and reset requests pass null.
		sendInstrumentPacket(REQUEST_GET_LOG, Operation.REQ_LOG_FROM_IND, raw, 5000);
	}

	
	/* (non-Javadoc)
	 * @see it.galvezo.easysetup.lib.iface.AsyncManager#onProcessFinish(it.galvezo.easysetup.lib.AsyncResponse, int)
	 */
	@Override
	public void onProcessFinish(AsyncResponse response, int idRequest) {

		super.onProcessFinish(response, idRequest);

		switch( idRequest ) {

			case REQUEST_RESET_LOGGER:

				if( response.isError() ) {

					// Error from Instrument
					
					mWaitDialog.dismiss();
					
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
										
					return;
				} 			

				// Handle response
				
				InstrumentPacket instrumentResponse = (InstrumentPacket) response.getData();

				// ACK means the instrument cleared its log; the info is read again to refresh the
				// bars, without starting a sync.
				if( instrumentResponse.getOperation() == Operation.ACK ) {
					
					// Waits
					mWaitDialog.show(R.string.dialog_one_moment);
										
					// Instrument memory cleaned
					Utils.infoToast(R.string.act_kpt_data_msg_instrument_memory_cleaned);
										
					getLogInfo(false);

				} else {

					// Error from Instrument

					mWaitDialog.dismiss();

					makeAlertDialog(R.string.dialog_error, R.string.err_instrument_response);
				}	

				break;

				
			case REQUEST_GET_LOG_INFO:
				
				if( response.isError() ) {

					// Error from Instrument
					
					mWaitDialog.dismiss();
					
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
										
					return;
				} 			

				// Handle response
				
				InstrumentPacket logInfoPacket = (InstrumentPacket) response.getData();

				// Any other operation skips straight to dismissing the wait dialog and leaves the
				// bars unchanged.
				if( logInfoPacket.getOperation() == Operation.MSG_GET_LOGINFO ) {
							
					LoggerNodeStruct loggerNodeStruct = ((LoggerNodeStruct) logInfoPacket.getStructure());

					long endIndex = 0;
					long startIndex = 0;
					long maxIndex = 0;
					
					try {
						
						// ROLLOVER is read as a Boolean; a failed read or cast counts as no
						// rollover.
						mRollover = (Boolean) loggerNodeStruct.getValue("ROLLOVER");
						
					} catch(Exception e) {
						mRollover = false;
					}
						
					endIndex = loggerNodeStruct.getLongValue("END_INDEX");
					startIndex = loggerNodeStruct.getLongValue("START_INDEX");
					maxIndex = MAX_RECORDS;
							
					// Without rollover, the instrument holds records 0 to END_INDEX; for example,
					// END_INDEX 500 shows the range 0 to 500.
					if( !mRollover ) {
						
						mInstrumentRecordStart = 0;
						mInstrumentRecordEnd = endIndex; 
						
					} else {

						// With rollover the ring is full and the oldest record sits just after the
						// newest one: END_INDEX 10 gives start 11 and end 10.
						mInstrumentRecordStart = (endIndex + 1) % MAX_RECORDS;
						mInstrumentRecordEnd = endIndex;
						
						// START_INDEX is shifted by END_INDEX around the ring, and the ring size
						// becomes the total. Example with END_INDEX 100: START_INDEX 50 becomes
						// 838809, and START_INDEX 300 becomes 200.
						if( endIndex > startIndex ) {
							
							startIndex += (maxIndex  - endIndex);
							
						} else {
							
							startIndex -= endIndex;
						}

						endIndex = maxIndex;
					}
										
					if( !mRollover ) {
						
						// Memory use as a percentage of the ring; for example, END_INDEX 83886
						// rounds to 10%.
						double p = ((double) endIndex) / ((double) maxIndex) * 100.0;
						int progress = (int) Math.round(p);
						
						edtInstrumentMemoryState.setText(getString(R.string.act_kpt_data_instrument_memory_use, progress));					
						barInstrumentMemoryState.setMax((int)maxIndex);
						barInstrumentMemoryState.setProgress((int)endIndex);

						// Records interval
						
						txtInstrumentRecords.setText(getString(R.string.act_kpt_data_instrument_memory_records, mInstrumentRecordStart, mInstrumentRecordEnd));
						
						
					} else {
						
						// No record counters with rollover enabled
						edtInstrumentMemoryState.setText(getString(R.string.act_kpt_data_instrument_memory_use, 100));					
						barInstrumentMemoryState.setMax(100);
						barInstrumentMemoryState.setProgress(100);
						
						// Records interval
						
						txtInstrumentRecords.setText(R.string.act_kpt_data_instrument_memory_records_rollover);
					}

										
					// The sync bar shows startIndex as a share of endIndex; a zero endIndex (an
					// empty log without rollover) shows 0% instead of dividing by zero.
					if( endIndex > 0 ) {

						double p = ((double) startIndex) / ((double) endIndex) * 100.0;
						int progress = (int) Math.round(p);
						
						edtInstrumentSynchState.setText(getString(R.string.act_kpt_data_instrument_memory_use, progress));					
						barInstrumentSynchState.setMax((int)endIndex);
						barInstrumentSynchState.setProgress((int)startIndex);						
						
					} else {
						
						edtInstrumentSynchState.setText(getString(R.string.act_kpt_data_instrument_memory_use, 0));					
						barInstrumentSynchState.setMax(100);
						barInstrumentSynchState.setProgress(0);
					}
					
					// Downloads start from the newest index; firstSynch may still replace
					// mRecordEnd.
					mRecordStart = mRecordEnd = mInstrumentRecordEnd;
					
					// Only startSynch sets this, so the download begins from the info just parsed.
					if( mSyncAfterGetInfo ) {
											
						firstSynch();
					}
									
				} 
				
				// A sync that was just started uses its own progress dialog, so the plain wait
				// dialog is closed in every case.
				mWaitDialog.dismiss();

				break;
				
			case REQUEST_GET_LOG:
				
				// Cleared before the outcome is known, so that attemptStop can proceed whichever
				// branch runs.
				mSyncInProgress = false;
				
				if( response.isError() ) {

					// Error from Instrument
					
					mErrorCounter++;
					mTotalErrorCounter++;

					// After the 11th consecutive failure the sync pauses: chaining stops, and the
					// progress dialog is hidden rather than dismissed so that Retry can show it
					// again.
					if( mErrorCounter > 10 ) {
						
						mAutoSyncEnabled = false;

						mWaitProgressDialog.hide();

						startCaseStateCheck();

						showRetryDialog();
						
					} else {

						// Retries from mRecordStart after a growing delay of mErrorCounter × 150
						// ms, from 150 ms on the first failure up to 1500 ms on the tenth; the
						// retry is skipped if chaining was turned off in the meantime.
						if( mAutoSyncEnabled ) {

							Handler handler = new Handler();
							Runnable runnable = new Runnable() {

								@Override
								public void run() {

									getLog(mRecordStart);
								}
							};

							handler.postDelayed(runnable, mErrorCounter * 150);
						}
					}
					
					return;
				} 			
				
				// A good reply ends the run of consecutive errors.
				mErrorCounter = 0;

				// Handle response
				
				InstrumentPacket readResponse = (InstrumentPacket) response.getData();

				if( readResponse.getOperation() ==  Operation.GET_LOG_IND ) {
					
					Structure structure = readResponse.getStructure();

					// The reply is saved under the window start sent in the request; getLog
					// overwrites mLastRequestRecordStart as soon as storeLogData asks for the next
					// window, which is why the value is passed here by copy.
					storeLogData(structure, mLastRequestRecordStart); 
									
				} else {
					
					// Unexpected answer: request the same window again
					
					getLog(mRecordStart);
				} 				
				
				break;

			default:

				break;
		}		

	}
	
	/**
	 * resetDateStartEnd
	 * 
	 */
	private void resetDateStartEnd() {
		
		mDateStart = null;
		mDateEnd = null;
		edtDateStart.setText("");
		edtDateEnd.setText("");
	}
	
	/**
	 * startSynch
	 * 
	 */
	private void startSynch() {
				
		// Clears the date range of the previous sync; the download itself starts only after the
		// log-info reply, through firstSynch.
		resetDateStartEnd();
		
		getLogInfo(true);
	}
		
	/**
	 * firstSynch
	 * 
	 */
	private void firstSynch() {
				
		// Pauses the case-state check during the download; attemptStop and the give-up path in
		// onProcessFinish start it again.
		stopCaseStateCheck();
		
		mStartTime = SystemClock.elapsedRealtime();
		mErrorCounter = 0;
		mTotalRequestCounter = 0;
		mTotalErrorCounter = 0;
		mTotalRecordCounter = 0;
		
		mWaitProgressDialog = new WaitProgressDialog(this);
		mWaitProgressDialog.setTitle(R.string.dialog_wait);
		mWaitProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_suspend), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Suspend only stops chaining; the dialog closes once attemptStop finds no request
				// or store still running.
				KptDataActivity.this.stopSynch();
			}
		});

		mAutoSyncEnabled = true;
		
		// Compute records to synchronise
		int progressMax = (mRollover) ? (int) MAX_RECORDS : (int) (mInstrumentRecordEnd - mInstrumentRecordStart); 
		
		// The bar's maximum is the whole ring with rollover, otherwise the instrument's record
		// count; ThreadHandler advances it by each saved batch.
		mWaitProgressDialog.show(R.string.act_kpt_data_msg_downloading_recent_records, progressMax);
		
		// Reset so that a flag left over from an earlier sync does not make getLog(0) wrap around.
		mNeedsCircularRequest = false;
		
		AdvancedSettingsUtil advancedSettingsUtil = new AdvancedSettingsUtil();
		int startIndex = advancedSettingsUtil.getDownloadStartLog();
		
		// A positive advanced-settings start index replaces the newest index as the download's
		// starting point.
		if( startIndex > 0 ) {
		
			mRecordEnd = startIndex;
		}
		
		getLog(mRecordEnd);
	}
	
	/**
	 * stopSynch
	 * 
	 */
	private void stopSynch() {
		
		mAutoSyncEnabled = false;

		attemptStop();
	}
	
	/**
	 * Main-thread handler used both to poll attemptStop and to post saveData's failure toast from
	 * StoreThread.
	 */
	private final Handler mAttemptHandler = new Handler();
	
	/**
	 * attemptStop
	 * 
	 */
	private void attemptStop() {
		
		// A request may still be in flight, or the store thread still saving the last reply. The
		// dialog is closed and the summary shown only after both, polling every 200 ms.
		if( mSyncInProgress || ( mStoreThread != null && mStoreThread.isAlive() ) ) {
			
			Runnable doAttemptStop = new Runnable() { 

				@Override
				public void run() {

					attemptStop();	
				}
			};
			
			mAttemptHandler.postDelayed(doAttemptStop, 200);
			
		} else {
			
			// With nothing left running, closes the sync dialog, restarts the case-state check and
			// shows the totals; Continue leads on to the CSV export prompt.
			mWaitProgressDialog.dismiss();
			
			startCaseStateCheck();			
			
			// Elapsed milliseconds are formatted as a UTC clock time so they read as a duration:
			// 3725000 ms shows 01:02:05, and runs of 24 hours or more wrap around.
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(tz);
			
			long elapsedTimeInMillis = SystemClock.elapsedRealtime() - mStartTime;
						
			String message = "T: " + df.format(new Date(elapsedTimeInMillis))
			+ " - Record: " + mTotalRecordCounter
			+ " - R: " + mTotalRequestCounter
			+ " - E: " + mTotalErrorCounter;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder	.setTitle(R.string.dialog_info)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
							KptDataActivity.this.exportRequest();
						}
					});				
			
			builder.create().show();
		}
	}
	
	/**
	 * exportRequest
	 * 
	 */
	private void exportRequest() {

		// Save leads to exportCsv, which checks storage permissions before anything is written.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder	.setTitle(R.string.dialog_confirmation)
				.setMessage(R.string.act_kpt_data_msg_confirm_save_csv)
	    		.setCancelable(false)
	    		.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    				KptDataActivity.this.exportCsv();
	    				}
					})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
	    		});

		AlertDialog dialog = builder.create();
		dialog.show();		
	}

	/**
	 * showRetryDialog
	 * 
	 */
	private void showRetryDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder	.setTitle(R.string.dialog_warning)
				.setMessage(R.string.act_kpt_data_err_connection_lost)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Retry resumes from mRecordStart; mErrorCounter is still above 10, so
						// only a successful reply clears it, and another failure brings this
						// dialog back at once.
						mWaitProgressDialog.show();

						stopCaseStateCheck();
						
						mAutoSyncEnabled = true;
						
						getLog(mRecordStart);
					}
	    		})
				.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// OK abandons the paused sync; chaining is already off and attemptStop is
						// not called, so no summary is shown.
						dialog.dismiss();
						mWaitProgressDialog.dismiss();
					}
	    		});

		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	
	/* (non-Javadoc)
	 * @see it.galvezo.easysetup.activity.kpt.ActivityConnected#onProcessCancelled(int)
	 */
	@Override
	public void onProcessCancelled(int idRequest) {

		super.onProcessCancelled(idRequest);
		
		// A cancelled request turns off chaining, so no further windows are requested.
		mAutoSyncEnabled = false;
	}
	
	
	/* (non-Javadoc)
	 * @see it.galvezo.easysetup.activity.kpt.ActivityConnected#onProcessUpdate(int, java.lang.Object[])
	 */
	@Override
	public void onProcessUpdate( int update, Object... values ) {
		
		super.onProcessUpdate(update, values);
	}

	
	
	/**
	 * storeLogData
	 * 
	 * @param structure
	 */
	private void storeLogData(final Structure structure, long recordStart) {
		
		// Saving runs on its own thread while the next window is requested at once, so each
		// reply's database write overlaps the next round trip.
		mStoreThread = new StoreThread(mThreadHandler, structure, recordStart);
		mStoreThread.start();
		
		// The next getLog steps back from this window's start.
		mRecordStart = recordStart;
		
		if( mAutoSyncEnabled ) { 

			getLog(mRecordStart);	
		}
	}
	
	/**
	 * Runs on StoreThread. Splits the reply bytes into 10-byte samples and saves each one as a
	 * LogData with consecutive record numbers from recordStart, then records the covered interval,
	 * all in one transaction. Returns the number saved, or 0 if anything threw. Example: 1005
	 * bytes give 100 samples numbered recordStart to recordStart + 99, and the last 5 bytes are
	 * ignored.
	 */
	private int saveData(byte[] byteArray, long recordStart, LogDataInterval currentLogDataInterval) {
		
		int counter = 0;
		int sampleByteIndex = 0;		
		long recordOffset = 0;
		
		byte[] sampleByteArray = new byte[10];

		try { 
			
			// All samples of a window commit together; endTransaction in finally rolls back unless
			// setTransactionSuccessful was reached.
			mDb.beginTransaction();
						
			for( int  i = 0; i < byteArray.length; i++ ) {
					
				sampleByteArray[sampleByteIndex] = byteArray[i];
				
				// A full sample is ready once its tenth byte (index 9) is written; the modulo
				// below then wraps the index back to 0.
				if( sampleByteIndex == 9 ) {
					
					LogDataStruct logDataStruct = new LogDataStruct();
					logDataStruct.setValues(sampleByteArray);
					
					// Record numbers run upward from the window start, so sample n gets
					// recordStart + n.
					LogData logData = new LogData(mInstrumentConnection, logDataStruct);

					// Record
					
					logData.setRecord(recordStart + recordOffset);
										
					// Min Date
					
					if( mDateStart == null || logData.getDate().before(mDateStart) ) {
						
						// Widens the sync's date range, which ThreadHandler displays.
						mDateStart = logData.getDate();
					}
					
					// Max Date
					
					if( mDateEnd == null || logData.getDate().after(mDateEnd) ) {

						mDateEnd = logData.getDate();
					}


					mLogDataService.fastSave(logData);	
					
					recordOffset++;
					counter++;
					mTotalRecordCounter++;
				}

				sampleByteIndex++;
				sampleByteIndex %= 10;
			}
			
			// Marked successful before the interval is saved, so the interval rows share this
			// transaction.
			mDb.setTransactionSuccessful();
			
			// Save interval
			if(recordOffset > 0) {
				
				// An interval that getLog found is extended down to this window's start; otherwise
				// a new interval from recordStart to recordStart plus the saved count is created,
				// for example 150 to 250 for 100 samples saved at 150.
				if(currentLogDataInterval != null) {
					
					currentLogDataInterval.setRecordStart(recordStart);
					mLogDataService.intervalFastSave(currentLogDataInterval);
					
				} else {
					
					LogDataInterval logDataInterval = new LogDataInterval();
					logDataInterval.setIdInstrumentAsString(mInstrumentConnection.getIdInstrumentAsString());
					logDataInterval.setRecordStart(recordStart);
					logDataInterval.setRecordEnd( recordStart + recordOffset );
					
					mLogDataService.intervalFastSave(logDataInterval);
				}
				
			}
			
		} catch( Exception e ) {
			
			e.printStackTrace();
			
			// Records of a failed window are taken back out of the total and 0 is returned, so the
			// progress bar does not advance for them.
			mTotalRecordCounter -= counter;
			counter = 0;
			
			// This runs on StoreThread, so the toast and stopSynch are posted to the main thread.
			mAttemptHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.errorToast(R.string.err_general);
					if( mAutoSyncEnabled ) {
						stopSynch();
					}
				}
			});
			
		} finally {

			mDb.endTransaction();
		}
		
		return counter;
	}	

	/**
	 * eraseDB
	 * 
	 */		
	private void eraseDB() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder	.setTitle(R.string.dialog_warning)
				.setMessage(R.string.act_kpt_data_msg_confirm_clean_device_memory)
	    		.setCancelable(false)
	    		.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {



					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Removes the stored records of the connected instrument and clears the
						// date fields.
						doEraseDB();

						Utils.infoToast(R.string.dialog_done);
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		});
				
		AlertDialog dialog = builder.create();
		dialog.show();			
	}	

	/**
	 * doEraseDB
	 * 
	 */		
	private void doEraseDB() {

		// Also called after each CSV export that returns a file path, so exported data leaves the
		// device database.
		mLogDataService.cleanInstrumentData(mInstrumentConnection.getIdInstrumentAsString());
		resetDateStartEnd();
	}	
	
	/**
	 * resetLog
	 * 
	 */		
	private void resetLog() {
		
		// Ask confirmation
		
		mPasswordDialog.setTitle(R.string.dialog_confirmation);
		// Cancel does nothing beyond closing the dialog.
		mPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//NOP				
			}
		});		
		mPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The reset is sent only when the typed password equals the fixed password;
				// anything else shows an error and sends nothing.
				if(Config.KPT_RESET_INSTRUMENT_LOG.equals(mPasswordDialog.getPassword())) {

					doResetLog();

				} else {

					makeAlertDialog(R.string.dialog_error, R.string.act_kpt_data_err_invalid_password);
				}
			}
		});
		
		String text = getString(R.string.act_kpt_data_msg_confirm_clean_instrument_memory);
		
		// The password field accepts numeric entry.
		mPasswordDialog.show(text, PasswordDialog.NUMERIC_PASSWORD);	
	}	
	
	/**
	 * doResetLog
	 * 
	 */	
	private void doResetLog() {
		
		// Waits
		mWaitDialog.show(R.string.dialog_one_moment);
		
		// The ACK reply refreshes the log info in onProcessFinish.
		sendInstrumentPacket(REQUEST_RESET_LOGGER, Operation.MSG_RESET_LOGINFO, new EmptyStruct(), null);
	}
			
	/**
	 * exportCsv
	 * 
	 */	
	private void exportCsv() {
		
		// Up to Android Q the read and write storage permissions are checked; later versions
		// require all-files access instead.
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

			// Up to Android Q

			boolean allPermissionsGranted = true;

			for( int i = 0; i < PERMISSIONS.length; i++ ) {

				// Once one permission is found missing, the remaining ones are not checked.
				if( allPermissionsGranted ) {

					allPermissionsGranted = (checkSelfPermission(PERMISSIONS[i])
							== PackageManager.PERMISSION_GRANTED);
				}
			}

			// If permissions given
			
			if( allPermissionsGranted ) {

				doExportCsv();

			} else {

				requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
			}
			
		} else {
			
			// Above Android Q
			
			boolean permissionGranted = Environment.isExternalStorageManager();

			if( permissionGranted ) {

				doExportCsv();

			} else {

				showFileAccessPermissionDialog();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		if (requestCode == REQUEST_PERMISSION) {

			// A result with fewer entries than were requested counts as not granted.
			boolean allPermissionsGranted = (grantResults.length == PERMISSIONS.length);


			for (int i = 0; i < PERMISSIONS.length && allPermissionsGranted; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
				}
			}

			if (!allPermissionsGranted) {

				makeAlertDialog(R.string.dialog_error, "ERR 15 - Storage access permission not given");

			} else {
				doExportCsv();
			}
		}
	}
	
	private void showFileAccessPermissionDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder	.setTitle(R.string.dialog_info)
				.setMessage(R.string.act_file_folder_picker_msg_needs_file_access_permission)
	    		.setCancelable(false)
	    		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						 try {
			                    Uri uri = Uri.parse("package:it.galvezo.easysetup");
			                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
			                    intent.addCategory(Intent.CATEGORY_DEFAULT);
			                    intent.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
			                    // First tries the app-specific settings page; if starting it
			                    // throws, falls back to the general all-files-access screen.
			                    startActivityForResult(intent, REQUEST_FULL_ACCESS);
			                } catch (Exception e) {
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

		if (requestCode == REQUEST_FULL_ACCESS) {

			doExportCsv();
		}
	}
	
	private void doExportCsv() {
		
		// Progress Dialog
		mWaitProgressDialog = new WaitProgressDialog(this);
		mWaitProgressDialog.setTitle(R.string.dialog_wait);
		final ExportCsvTask exportCsvTask = new ExportCsvTask();
		mWaitProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_suspend), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// cancel(false) lets the write loop see isCancelled and stop; AsyncTask then calls
				// onCancelled instead of onPostExecute, so neither the done message nor the
				// database erase runs.
				exportCsvTask.cancel(false);
			}
		});
		
		exportCsvTask.execute();
	}
	
	/**
	 * Exports the instrument's partition table as one CSV line per distinct date, with one column
	 * for each variable present. onPreExecute gathers metadata and opens the cursor on the main
	 * thread, doInBackground writes the file, and onPostExecute reports the result and erases the
	 * exported data.
	 */
	private class ExportCsvTask extends AsyncTask {
		
		/**
		 * All rows of the partition table, ordered by date and then var_id; opened in onPreExecute
		 * and closed in doInBackground.
		 */
		private Cursor cursor;

		private String outPutFileName;

		private String tableName;

		/**
		 * The per-variable arrays are indexed by var id, sized to VarsUtil.Var.values().length,
		 * and filled from the profile's varlog variables.
		 */
		private String[] varLabels;

		private String[] varUms;
		
		private String[] varTags;

		private FieldFormat[] varFormats;

		private int[] varDecimals;

		/**
		 * Marks the var ids present in the table; only those get columns.
		 */
		private boolean[] varUsed;

		/**
		 * Number of distinct var ids in the table, which is the number of value columns.
		 */
		private int varUsedNumber;
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			// Get DB info
			
			String dateString = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
			String idInstrument = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();
			
			String plantName;
			
			try {
			 
				GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct)

				mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
				// When the plant name can't be read, the file name gets an empty segment in its
				// place.
				plantName = (String) generalCfgStruct.getValue("PLANT_NAME");
			
			} catch(Exception e) {
							
				e.printStackTrace();
				
				plantName = "";
			}
			
			// For plant P and instrument id X this gives LogData_P_X_ followed by the
			// yyyy-MM-dd-HH-mm timestamp and .csv.
			outPutFileName = "LogData_" + plantName + "_" +
							 idInstrument + "_" + 
					  		 dateString + ".csv";
			
			tableName = LogData.getPartitionTableName(idInstrument);		
			
			// Init array from VAR enums
			
			int varCounter = VarsUtil.Var.values().length;
			
			varUsed = new boolean[varCounter];
			varTags= new String[varCounter];
			varLabels = new String[varCounter];
			varUms= new String[varCounter];
			varFormats= new FieldFormat[varCounter];
			varDecimals= new int[varCounter];
			
			for( int i = 0; i < varCounter; i++ ) {
				
				varUsed[i] = false;	
			}
			varUsedNumber = 0; 			
			
			// Find the variables present in the table
			
			String[] columns = {"var_id" };
	
			Cursor verIdCursor = null;
			
			try {
			
				// The distinct query returns each var_id once, so varUsedNumber counts each
				// variable only once.
				verIdCursor = mDb.query(true, tableName, columns, null, null, null, null, null, null);
				
				while( verIdCursor.moveToNext() ) {
					
					int varId = verIdCursor.getInt(verIdCursor.getColumnIndex("var_id"));
					
					varUsed[varId] = true;
					varUsedNumber++;
				}
					
				if( verIdCursor != null && !verIdCursor.isClosed() ) {
					
					verIdCursor.close();
				}

			} catch( Exception e ) {
				
				e.printStackTrace();
			} 

			try {
				
				// Ordering by date and then var_id places all values of one sample time next to
				// each other; doInBackground relies on this to group them into one line.
				cursor = mDb.query(tableName, null, null, null, null, null, "date,var_id" );
					
			} catch( Exception e ) {
				
				cursor = null;
			}
				
			// The progress bar counts cursor rows; an empty or unreadable table shows only a
			// warning, but doInBackground still runs.
			if( cursor != null && cursor.getCount() != 0 ) {

				mWaitProgressDialog.show(R.string.act_kpt_data_msg_saving_csv, cursor.getCount());

			} else {

				makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_msg_no_db_data);
			}
			
			// Read datasheet info
			
            for( VarInfo	 varInfo : VarsUtil.getInstance(getInstrumentConnection().getCurrentProfile()).getSortedVarlogVars()) {
    			
    			// Metadata is stored at the variable's varlog id, the same id found in var_id, so
    			// lookups by varId line up.
    			int index = varInfo.getVarLogId();
    			
    			varTags[index] = varInfo.getVarLogStructField().name();
    			varLabels[index] = varInfo.getLabel();
    			varUms[index] = varInfo.getMeasureUnit();
    			varFormats[index] = varInfo.getFormat();
    			varDecimals[index] = varInfo.getDecimalsNumber();
    		}
			
		}
		
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
			
			// The progress dialog was shown only when there were rows, so it is dismissed only in
			// that case.
			if (cursor != null && cursor.getCount() != 0 ) {
				
				mWaitProgressDialog.dismiss();				
				makeAlertDialog(R.string.dialog_info, R.string.act_kpt_data_msg_export_csv_done);
			}			
						
			// A null result means there was no cursor or a file error. Otherwise the new file goes
			// to the media scanner and the instrument's stored records are erased; this also
			// happens for a table with no rows, whose file holds only the header.
			if (((String) result) == null) {
				
				Utils.errorToast(getString(R.string.err_general));
				
			} else {				
				
				// Update Media library
				
				MediaScannerConnection.scanFile(
						getApplicationContext(),  
						new String[]{(String) result}, // Request
						null, // MimeType
						null  // Instance of OnScanCompletedListener
						);
				
				// Erase data
				doEraseDB();
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			
            // Check data
            
           if( cursor == null ) {
				
				return null;
			} 
            				
			// Get save directory
			
			AppSettingService appSettingService = new AppSettingService(getApplicationContext());

			// The target folder comes from the EXPORT_FOLDER_PATH app setting; mkdir creates only
			// the last folder level.
			String dirPath = appSettingService.read("EXPORT_FOLDER_PATH").getValue();
			File dir = new File(dirPath);
	    	if( !dir.exists() ) {
	    		
	    		dir.mkdir();
	    	}
	    	
	    	// Open stream
	    	
			dirPath = dir.toString() + "/" + outPutFileName;
	    	
	    	FileOutputStream os;
   			
	    	try {

	    		// Three fixed bytes are written to the stream before any CSV text.
	    		os = new FileOutputStream(dirPath);
		        os.write(0xef);
		        os.write(0xbb);
		        os.write(0xbf);    
	    			    		
	    	} catch (IOException e) {

	    		e.printStackTrace();
	    		
	    		// The cursor is closed here because the close at the end of the method is never
	    		// reached on this path.
	    		cursor.close();
	    		
	    		return null;
	    	}
				
			// Uses semicolon separators, the double quote as both quote and escape character, and
			// CRLF line endings.
			CSVWriter writer = new CSVWriter(new OutputStreamWriter(os), ';', '"', '"', "\r\n");
			
			// Header versione/modello/id
			int rowNumber = 7;
			// Seven header rows, each as wide as a data line: date, time and record range,
			// followed by one column per variable present.
			int columnNumber = varUsedNumber + 3;
    		String[][] rows = (String[][]) Array.newInstance(String.class, rowNumber, columnNumber);
    		
    		// Version
    		rows[0][0] = "v1.0";
    		    		
    		// Model
    		rows[1][0] = mInstrumentConnection.getCurrentProfile().getInstrument().getLabel();

    		// Id
    		rows[1][1] = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();

    		// Labels
    		
    		rows[6][0] = "DATA";
    		rows[6][1] = "ORA";
    		rows[6][2] = "INFO";
    		
    		// Rows 2 and 3 stay empty; rows 4, 5 and 6 carry labels, units and tags in the same
    		// column order as the data.
    		int templateCounter = 0;
    		
    		// Walking the var ids in ascending order sets the column order; the data lines use the
    		// same order.
    		for( int i = 0; i < varLabels.length; i ++ ) {
    				    			
    			if( varUsed[i] ) {

    				// Label

    				rows[4][(templateCounter) + 3] = varLabels[i];

    				// Unit of measure

    				rows[5][(templateCounter) + 3] = varUms[i];

    				// Tags

    				rows[6][(templateCounter) + 3] = varTags[i];

    				templateCounter++;
    			}
    		}
    		
            // Write header
    		
    		for( int i = 0; i < rows.length; i++ ) {
    			
    			writer.writeNext(rows[i]);
    		}
	    	
	    	// Write data

    		String[] row = null;
    		String lastRowDate = null;
    		
    		Integer startRecord = null;
    		Integer endRecord = null;
    		
	    	// Each cursor row holds one variable's value at one date. Consecutive rows with the
	    	// same date string are collected into row, indexed by var id, and written out when the
	    	// date changes.
	    	while( !isCancelled() && cursor.moveToNext() ) {					
	            
		    	int varId;
		    	String rawValue;
		    	String value;
		    	
		    	// Get row data
		    	
		    	String date = cursor.getString(cursor.getColumnIndex("date"));
		    	varId = cursor.getInt(cursor.getColumnIndex("var_id"));
		    	rawValue = cursor.getString(cursor.getColumnIndex("value"));
		    	int record = cursor.getInt(cursor.getColumnIndex("record"));
		    	
		    	// Get actual value
				
		    	if( !mIsInstrumentStnd || varId < 19 ) {
	            
		            // Non-standard instruments and var ids below 19 are decoded by their field
		            // format, unless the row is flagged is_nan; on standard instruments, ids from
		            // 19 up are Modbus values at index varId - 19.
		            value = (cursor.getInt(cursor.getColumnIndex("is_nan")) == 0) ? convert(rawValue, varFormats[varId], varDecimals[varId], varId) : "NaN";
	            	
	            } else {		            	

	            	// Modbus values flagged as not ok are written as ERROR; a decoding failure
	            	// keeps the raw hex with a trailing asterisk.
	            	boolean isModbusOk = cursor.getInt(cursor.getColumnIndex("is_modbus_ok")) == 1;

	            	if(isModbusOk) {

	            		byte[] byteArray = HexUtil.hexStringToByteArray(rawValue);
	            		byteArray = HexUtil.littleEndian(byteArray);
	            		
	            		int modbusIndex = varId - 19;
	            		
	            		try {
							
	            			value = mModbusUtil.convertModbusValue(modbusIndex, mActualModbusCfgStruct, byteArray);
	            			
						} catch (Exception e) {
							
							value = rawValue + "*";
						}
	            		
					} else {

						value = "ERROR";
					}
	            }
	            
            	// Start new row
	            
            	if( !date.equals(lastRowDate) ) {
            		
            		// A date change flushes the previous date's values; the very first row has
            		// nothing to flush.
            		if( lastRowDate != null ) {
            		
		            	// Write last row
		            	
            			String[] outputRow = new String[columnNumber];
		            	
		            	// Date
		    			
        				outputRow[0] = lastRowDate.substring(0, 10);
        				// The date string is split at fixed positions: its first ten characters
        				// form the date column, and everything from index 11 forms the time
        				// column.
        				outputRow[1] = lastRowDate.substring(11);
        				
        				// Record range of the grouped values, from the first to the last cursor
        				// row with this date.
        				outputRow[2] = startRecord + " -- " + endRecord;

		            	int counter = 3;
		            	
		            	for( int j = 0; j < varUsed.length; j ++ ) {
		    	    				    			
		            		if( varUsed[j] ) {

		            			// Values are copied in ascending var id order to match the header
		            			// columns; a variable with no value at this date leaves that cell
		            			// null.
		            			outputRow[counter] = row[j];
		            			counter++;
		            		}
		            	}
		                
		            	writer.writeNext(outputRow);
            		}
		            
            		// Starts a new accumulator for the next date; startRecord is the record of its
            		// first row.
            		row = new String[varLabels.length];
            		
            		startRecord = record;
            	} 
	            
            	row[varId] = value;
            	endRecord = record;
            	
            	lastRowDate = date;	            	
            	
            	// Progress advances once per cursor row, matching the maximum that was set from
            	// getCount.
            	mWaitProgressDialog.increment();
	        }
	        
	    	// The last date's values are still pending after the loop, including when the loop
	    	// stopped on cancellation.
	    	if( row != null ) {

	    		// Write last row

    			String[] outputRow = new String[columnNumber];

            	// Date

				outputRow[0] = lastRowDate.substring(0, 10);
				outputRow[1] = lastRowDate.substring(11);

				outputRow[2] = startRecord + " -- " + endRecord;

            	int counter = 3;

            	for( int j = 0; j < varUsed.length; j ++ ) {

            		if( varUsed[j] ) {

            			outputRow[counter] = row[j];
            			counter++;
            		}
            	}

            	writer.writeNext(outputRow);
            }
	    	
	    	if( cursor != null && !cursor.isClosed() ) {
	    		
				cursor.close();
			}
	    	
	    	try {
		    	
		    	// Closing the writer also closes the file stream; a failure here returns null, so
		    	// nothing is erased.
		    	writer.close();
		    	
			} catch (IOException e) {
				e.printStackTrace();
				
				return null;
			}
	    	
	    	// Full path of the written file, which onPostExecute passes to the media scanner.
	    	return dirPath;
		}		
	}
	
	
	/**
	 * convert
	 * 
	 * @param value
	 * @param format
	 * @param decimals
	 * @param i variable id
	 * @return
	 */
	private String convert(String value, FieldFormat format, int decimals, int i) {
		
		// Decodes a stored hex value by its field format; RAW and unlisted formats return the
		// marker strings below instead of throwing.
		switch( format ) {
			
		    case ASCII_STRING:      	
		    			
		    	// ASCII values become text, with NSP shown as ---.
		    	value = HexUtil.byteArrayToString(HexUtil.hexStringToByteArray(value));

		    	// Translation of string values
		    	if("NSP".equals(value)) {

		    		value = "---";
		    	}
		
		    	break;
		    	
		    case FLOAT:	    	
		    	
		    	byte[] byteArray = HexUtil.hexStringToByteArray(value);
		    	
		        byteArray = HexUtil.littleEndian(byteArray);
			    
			    long unsignedLong = HexUtil.byteArrayToLongUnsigned(byteArray);
			    	
			    // The hex is turned into bytes, their order is reversed by littleEndian, the bytes
			    // are read as an unsigned integer, and its low 32 bits are reinterpreted as a
			    // float; with decimals 2 the pattern is %.2f.
			    float floatConverted = Float.intBitsToFloat(Long.valueOf(unsignedLong).intValue());

			    String pattern = "%." + decimals + "f";

			    // String.format uses the default locale, so the decimal separator follows the
			    // device settings.
			    value = String.format(pattern, floatConverted);  

			    break;

			
			case RAW:
				
				// On standard instruments RAW values are decoded as Modbus values at index i - 19,
				// and errors give #e1; other instruments give #e2, and unlisted formats give #e3.
				if(this.mInstrument.isStnd()) {
					
					ModbusUtil astUtil = new ModbusUtil();
					
			        try {
					
					    byte[] modbusRawByteArray = HexUtil.hexStringToByteArray(value);
					    modbusRawByteArray = HexUtil.littleEndian(modbusRawByteArray);
					    int modbusIndex = i - 19;
					    value = astUtil.convertModbusValue(modbusIndex, mActualModbusCfgStruct, modbusRawByteArray);
					
			        } catch (Exception e) {
			
				        e.printStackTrace();
				        value = "#e1";
			        }
					
				} else {
					
					value = "#e2";	
				}
				
				break;

			default:
				
				value = "#e3";				
		
				break;
		}
		
		return value;
	}	 	

	
	/**
	 * Saves one reply's records off the main thread and posts the saved count to the handler.
	 */
	class StoreThread extends Thread {
		
		private Handler handler;
		
		private Structure structure;
		
		private long recordStart;
		
		// The interval found for this window's request: by the time this thread saves, getLog may
		// have moved mCurrentLogDataInterval on to the next window.
		private final LogDataInterval interval = mCurrentLogDataInterval;
		
		public StoreThread(Handler handler, Structure structure, long recordStart) {
			
			this.handler = handler;
			this.structure = structure;	
			this.recordStart = recordStart;
		}
		
		@Override
		public void run() {
			
			try {

				// The reply's DATA field holds the concatenated raw samples.
				byte[] byteArray = (byte[]) structure.getValue("DATA");

				int record = KptDataActivity.this.saveData(byteArray, recordStart, interval);
				
				// Posts the count, 0 when saveData failed, so that the progress bar is updated on
				// the main thread.
				notifyMessage(record);			
			
			} catch( InterruptedException e ) {

				//NOP
				
			} catch( Exception e ) {
									
				e.printStackTrace();					
			} 			
		}
		
		/**
		 * notifyMessage
		 * 
		 * @param record
		 */
		private void notifyMessage(int record) {
			
			// obtainMessage reuses pooled Message objects; the count travels in the message's
			// Bundle under MSG_RECORD.
			Message message = handler.obtainMessage();
			
			Bundle bundle = new Bundle();
			bundle.putInt(MSG_RECORD, record);
		
			message.setData(bundle);

			handler.sendMessage(message);
		}
	}
	
	/**
	 * Runs on the main thread; for each saved batch it updates the date fields, the progress text
	 * with running totals, and the bar.
	 */
	private class ThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {	              

			Bundle b = msg.getData();

			if(b.containsKey(MSG_RECORD)) {

				int increment = b.getInt(MSG_RECORD);
				
				// Sample dates are formatted in the device time zone, while the elapsed time uses
				// UTC so that it reads as a duration.
				DateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				TimeZone tz = TimeZone.getTimeZone("UTC");
				DateFormat df = new SimpleDateFormat("HH:mm:ss");
				df.setTimeZone(tz);

				long elapsedTimeInMillis = SystemClock.elapsedRealtime() - mStartTime;
				
				Date date = new Date(elapsedTimeInMillis);
								

				// The text is refreshed only once saveData has seen at least one sample; the bar
				// still advances either way.
				if(mDateStart != null && mDateEnd != null ) {
										
					// Update date start/end
					edtDateStart.setText(dateTimeFormat.format(mDateStart));
					edtDateEnd.setText(dateTimeFormat.format(mDateEnd));

					// Update wait 
					
					String message = KptDataActivity.this.getString(R.string.act_kpt_data_msg_downloading_recent_records);
					
					message += "\n" + dateTimeFormat.format(mDateStart) + " -> " + dateTimeFormat.format(mDateEnd);
					
					message += "\n";
					
					message += "\nT: " + df.format(date)
					+ " - Record: " + mTotalRecordCounter
					+ " - R: " + mTotalRequestCounter
					+ " - E: " + mTotalErrorCounter;
					
					mWaitProgressDialog.updateMessage(message);
				}

				// Adds the batch count to the bar whose maximum firstSynch set.
				mWaitProgressDialog.incrementBy(increment);
			}				           
		}
	}
}
