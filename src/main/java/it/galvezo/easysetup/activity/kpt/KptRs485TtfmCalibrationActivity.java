/*
 * Calibrates a flow meter reached through the connected instrument. It polls four live variables
 * every 800 ms into on-screen boxes, and it drives the meter's own menu by sending key sequences
 * and reading back the two LCD lines. It then computes a new scale factor from a timed count and a
 * reference volume the user types in. Each button sets mSequence, resets the retry counters and
 * calls enterFlowMeter. From there onProcessFinish acts as a state machine: each response, matched
 * by its request id, schedules the next packet after a short delay. onCommunicationStart stops
 * polling for the length of a chain, and onCommunicationEnd or onCommunicationError brings it back
 * afterwards.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.TtfmMenu;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.TtfmUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Uses mInstrumentConnection, mWaitDialog, sendInstrumentPacket, makeAlertDialog and the base
 * onProcessFinish from ActivityConfig. The four overrides with empty bodies near the end leave its
 * form methods doing nothing on this screen.
 */
public class KptRs485TtfmCalibrationActivity extends ActivityConfig {

    private final String TAG = "KptRs485TtfmCalibrationActivity";

    /**
     * Every request id tags one packet kind so that onProcessFinish can route the response to the
     * right step. They are switch case labels, so the values must stay distinct from each other.
     */
    private final int REQUEST_READ_TTFM_STATE = 100;
    private final int REQUEST_READ_VARS = 101;

    /**
     * The enter-menu response starts every chain. The plain exit is sent only by the
     * save-scale-factor path. The silent exit is sent by onCommunicationError, and its response is
     * only logged.
     */
    private final int REQUEST_ENTER_MENU = 130;
    private final int REQUEST_EXIT_MENU = 131;
    private final int REQUEST_SILENT_EXIT_MENU = 132;
    /**
     * Navigation and reading come in pairs. The GOTO id tags the key packet that moves the menu.
     * Its ACK schedules a packet tagged with the matching READ_LCD id, whose response carries the
     * LCD text to check.
     */
    private final int REQUEST_GOTO_LOCK_STATE_AND_READ = 255;
    private final int REQUEST_READ_LCD_FOR_LOCK_STATE = 256;

    /**
     * Tags the unlock key packet; once it is ACKed, doAfterUnlock runs the write chosen by
     * mSequence.
     */
    private final int REQUEST_UNLOCK_AND_NEXT_OPERATION = 260;

    /**
     * These three pairs are not used by name when sending. They are reached through
     * mTotesGoToRequestIds and mTotesReadLcdRequestIds, indexed by mCurrentTote.
     */
    private final int REQUEST_GOTO_TOTE_NET_STATE_AND_READ = 270;
    private final int REQUEST_READ_LCD_FOR_TOTE_NET_STATE = 271;

    private final int REQUEST_GOTO_TOTE_POS_STATE_AND_READ = 272;
    private final int REQUEST_READ_LCD_FOR_TOTE_POS_STATE = 273;

    private final int REQUEST_GOTO_TOTE_NEG_STATE_AND_READ = 274;
    private final int REQUEST_READ_LCD_FOR_TOTE_NEG_STATE = 275;

    /**
     * Scale factor pair, used as the last step of the read-info sequence.
     */
    private final int REQUEST_GOTO_SCALE_FACTOR_AND_READ = 280;
    private final int REQUEST_READ_LCD_FOR_SCALE_FACTOR = 281;

    /**
     * Write steps. The reset and enable/disable key sequences end with key 20 themselves, so their
     * ACK ends the chain. The scale factor write needs a separate REQUEST_EXIT_MENU afterwards.
     */
    private final int REQUEST_GOTO_MENU_AND_RESET_TOTES = 351;
    private final int REQUEST_GOTO_MENU_AND_ENABLE_TOTES = 400;
    private final int REQUEST_GOTO_MENU_AND_DISABLE_TOTES = 401;
    private final int REQUEST_GOTO_MENU_AND_SET_SCALE_FACTOR = 410;

    /**
     * Delays are in milliseconds and passed to Handler.postDelayed. The meter gets 820 ms after a
     * navigation ACK before its LCD is first read, and 280 ms between re-reads when the label does
     * not match yet.
     */
    private final int DELAY_BEFORE_CHECK_LCD = 820;
    private final int DELAY_BEFORE_RETRY_CHECK_LCD = 280;
    /**
     * Each navigation allows up to 5 LCD reads, since a retry happens while mLcdReadCounter is
     * below 5 after its increment. mGotoCounter starts at 1 and must stay below 2, so one extra
     * navigation is allowed. That gives at most 10 reads before the 6xx error.
     */
    private final int MAX_READ_LCD_ATTEMPTS = 5;
    private final int MAX_GOTO_MENU_ATTEMPTS = 2;

    /**
     * More than 10 consecutive infinite readings turn the live boxes grey. Any finite reading
     * resets the count.
     */
    private final int MAX_READ_VALUE_ERRORS = 10;

    /**
     * Waits applied after the enter-menu ACK, after the unlock ACK, and before the exit key is
     * sent.
     */
    private final int DELAY_AFTER_ENTER_MENU = 200;
    private final int DELAY_BEFORE_WRITE_MENU = 200;
    private final int DELAY_BEFORE_EXIT_MENU = 400;
    private final int DELAY_AFTER_EXIT_MENU = 4000;

    /**
     * The logger exists only when the advanced TTFM log setting is on. Otherwise appendLog writes
     * to Logcat.
     */
    private LoggerUtil mLoggerUtil;
    private boolean mLogActive;

    /**
     * mCountVar (NET) is the value whose difference is counted. mFlowVar (Q) is used for the delay
     * compensation and for computeFlowFactor.
     */
    private VarInfo mCountVar;
    private VarInfo mFlowVar;
    /**
     * Index 0..2 into mTotesMenuIndexes, mTotesLabels and both tote request id arrays. It is
     * advanced only while reading tote states.
     */
    private int mCurrentTote;

    /**
     * Set by each entry method before enterFlowMeter. Later response handlers switch on it to pick
     * the path after entry, after unlock and after exit.
     */
    private Sequence mSequence;
    private enum Sequence {
        SEQUENCE_READ_INFO,
        SEQUENCE_RESET_TOTES,
        SEQUENCE_DISABLE_TOTES,
        SEQUENCE_ENABLE_TOTES,
        SEQUENCE_SAVE_SCALE_FACTOR
    }
    /**
     * mResponseErrorCounter caps errors on reads and navigations, and mWriteErrorCounter caps
     * errors on the unlock packet. In both cases the step fails on the fourth error. mGotoCounter
     * and mLcdReadCounter limit LCD label mismatches.
     */
    private int mResponseErrorCounter;
    private int mWriteErrorCounter;
    private int mGotoCounter;
    private int mLcdReadCounter;

    /**
     * Same order as the four layout boxes: Q, NET, POS, NEG. updateBoxGui writes mTxtValues[i]
     * from mVarsInfo[i].
     */
    private VarInfo[] mVarsInfo;
    /**
     * Expected first LCD line for each tote menu, filled in onCreate from mTotesMenuIndexes. An
     * empty string is stored when the lookup throws.
     */
    private String[] mTotesLabels;

    private enum ConnectionStatus {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }
    /**
     * Set by lcdHasFWError on every LCD read and by the scale factor read. toggleButtons enables
     * everything except btnInitTtfm only when this is CONNECTED.
     */
    private ConnectionStatus mConnectionStatus;
    private enum TotesStatus {
        UNKNOWN,
        ENABLED,
        DISABLED
    }
    /**
     * Set by the read-info sequence and by the enable/disable write. toggleCount refuses to start
     * counting unless it is ENABLED.
     */
    private TotesStatus mTotesStatus;

    /**
     * Menu numbers typed as two digit keys to reach each tote's state page, one entry per tote.
     */
    private final int[] mTotesMenuIndexes = {34, 35, 36};
    /**
     * Parallel to mTotesMenuIndexes. Position i holds the request id used when navigating to tote
     * i.
     */
    private final int[] mTotesGoToRequestIds = {
            REQUEST_GOTO_TOTE_NET_STATE_AND_READ,
            REQUEST_GOTO_TOTE_POS_STATE_AND_READ,
            REQUEST_GOTO_TOTE_NEG_STATE_AND_READ};
    /**
     * Parallel to mTotesMenuIndexes. Position i holds the request id used when reading tote i's
     * LCD.
     */
    private final int[] mTotesReadLcdRequestIds = {
            REQUEST_READ_LCD_FOR_TOTE_NET_STATE,
            REQUEST_READ_LCD_FOR_TOTE_POS_STATE,
            REQUEST_READ_LCD_FOR_TOTE_NEG_STATE};

    /**
     * True between a confirmed start and a confirmed stop. While true, the menu actions are
     * refused and updateBoxGui keeps refreshing the count box.
     */
    private boolean mExecutingCount;

    // Layout objects
    private View[] mVariableBoxs;
    /**
     * One label and one value view per entry of mVarsInfo, in the same order.
     */
    private TextView[] mTxtLabels;
    private TextView[] mTxtValues;
    /**
     * Count box whose colour shows grey (idle), green (counting) or red (stopped), chosen by
     * toggleCountBoxColor.
     */
    private View layoutBoxCnt;
    @SuppressWarnings("unused")
    private TextView txtLabelCnt;
    private TextView txtValueCnt;
    private TextView txtConnectionStateValue;
    private TextView txtTotesStateValue;

    /**
     * The mB colours are box backgrounds and the mS colours are box strokes, as setBoxColor uses
     * them.
     */
    private int mBDisabledColor;
    private int mBEnabledColor;
    private int mBGreenColor;
    private int mBRedColor;
    private int mSDisabledColor;
    private int mSEnabledColor;
    private int mSGreenColor;
    private int mSRedColor;

    // Function refresh data real time

    private final Handler mRefreshHandler = new Handler();
    /**
     * Poll period in ms between one response and the next read request.
     */
    private final int mRefreshTime = 800;
    /**
     * Consecutive infinite readings seen by updateBoxGui. It is reset by startRealTimeDataUpdate
     * and by any finite value.
     */
    private int mReadDataErrorCounter = 0;
    /**
     * Gate for the polling loop: scheduleNextRefresh posts nothing when it is false.
     */
    private boolean mRefreshEnabled;

    /**
     * NET in litres from the latest poll. It feeds the start and stop snapshots and the running
     * count.
     */
    private float mLastCountRead = 0f;
    /**
     * Time of the latest NET reading. Null means no reading has arrived since the start button was
     * pressed, and doToggleCount refuses to start in that case.
     */
    private Long mLastReadTime = null;
    /**
     * Snapshots of NET and Q taken when counting starts and stops.
     */
    private float mStartCountValue = 0f;
    private float mStopCountValue = 0f;
    private float mLastFlowRead = 0f;
    private float mStartFlowValue = 0f;
    private float mStopFlowValue = 0f;
    /**
     * Converts Q from its display unit to units per second, as set up by computeFlowFactor.
     */
    private float mFlowFactor = 1f;
    /**
     * Age in ms of the last reading at the moment counting started and stopped. These are used to
     * estimate the volume missed between that reading and the click.
     */
    private long mDelayStart = 0;
    private long mDelayStop = 0;
    /**
     * Created on the first countdown tick and reused for the following ticks.
     */
    private WaitProgressDialog mCountDownDialog = null;
    /**
     * The countdown lasts this many one-second ticks before the start or stop takes effect.
     */
    private final int mCountDownSeconds = 10;

    private EditText edtMeasured;
    private EditText edtError;
    private EditText edtActualScaleFactor;
    private EditText edtNewScaleFactor;
    /**
     * Validated value formatted with five decimals. It is typed into the meter by
     * doSaveScaleFactor and copied into edtActualScaleFactor once the exit is ACKed.
     */
    private String mScaleFactorToSave;
    /**
     * Records whether polling must restart when the screen comes back, set by onPause or by
     * onCommunicationEnd while paused.
     */
    private boolean mResumeRefresh;
    /**
     * Lets onCommunicationEnd avoid starting polling while the activity is paused.
     */
    private boolean mPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_ttfm_calibration);

        // The logger keep-alive comes from the same advanced settings. Without logging,
        // mLoggerUtil stays null.
        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        mLogActive = advancedSettingsUtil.isLogTtfmEnabled();
        if (mLogActive) {
            int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
            mLoggerUtil = new LoggerUtil(this, "ttfm", logKeepAlive);
        }

        // Vars info
        VarsUtil varsUtil = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile());
        // The profile's var table defines the labels, units, decimals and struct field names used
        // by both the boxes and the counting.
        mVarsInfo = new VarInfo[]{
                varsUtil.get(VarsUtil.Var.Q),
                varsUtil.get(VarsUtil.Var.NET),
                varsUtil.get(VarsUtil.Var.POS),
                varsUtil.get(VarsUtil.Var.NEG)
        };

        // Totes info
        TtfmUtil ttfmUtil = new TtfmUtil();
        // A menu index that TtfmUtil cannot resolve leaves an empty label. That tote's LCD check
        // then matches only a blank first line.
        mTotesLabels = new String[mTotesMenuIndexes.length];
        for (int i = 0; i < mTotesLabels.length; i ++) {
            try {
                TtfmMenu menu = ttfmUtil.getTtfmMenuFromIndex(mTotesMenuIndexes[i]);
                mTotesLabels[i] = menu.getLabel();
            } catch (Exception e) {
                e.printStackTrace();
                mTotesLabels[i] = "";
            }
        }

        // Colors
        mBDisabledColor = ContextCompat.getColor(this, R.color.colorVar06);
        mBEnabledColor = ContextCompat.getColor(this, R.color.colorVar01);
        mBGreenColor = ContextCompat.getColor(this, R.color.colorVar04);
        mBRedColor = ContextCompat.getColor(this, R.color.colorVar02);
        mSDisabledColor = ContextCompat.getColor(this, R.color.colorVar06s);
        mSEnabledColor = ContextCompat.getColor(this, R.color.colorVar01s);
        mSGreenColor = ContextCompat.getColor(this, R.color.colorVar04s);
        mSRedColor = ContextCompat.getColor(this, R.color.colorVar02s);

        // mFlowVar must be set before computeFlowFactor below, which reads its unit.
        mCountVar = varsUtil.get(VarsUtil.Var.NET);
        mFlowVar = varsUtil.get(VarsUtil.Var.Q);

        mVariableBoxs = new View[] {
                findViewById(R.id.layoutBox1),
                findViewById(R.id.layoutBox2),
                findViewById(R.id.layoutBox3),
                findViewById(R.id.layoutBox4)};
        // Needs the colours loaded above. It starts the live boxes grey until the first finite
        // reading arrives.
        toggleRealTimeDataBoxColor(false);
        mTxtLabels = new TextView[] {
                (TextView) findViewById(R.id.txtLabel1),
                (TextView) findViewById(R.id.txtLabel2),
                (TextView) findViewById(R.id.txtLabel3),
                (TextView) findViewById(R.id.txtLabel4)};
        // mTxtLabels and mVarsInfo must have the same length, because the loop indexes both
        // arrays.
        for (int i = 0; i < mTxtLabels.length; i++)
            mTxtLabels[i].setText(mVarsInfo[i].getLabel());
        mTxtValues = new TextView[] {
                (TextView) findViewById(R.id.txtValue1),
                (TextView) findViewById(R.id.txtValue2),
                (TextView) findViewById(R.id.txtValue3),
                (TextView) findViewById(R.id.txtValue4)};
        layoutBoxCnt = findViewById(R.id.layoutBoxCnt);
        txtLabelCnt = (TextView) findViewById(R.id.txtLabelCnt);
        txtValueCnt = (TextView) findViewById(R.id.txtValueCnt);
        txtConnectionStateValue = (TextView) findViewById(R.id.txtConnectionStateValue);
        txtTotesStateValue = (TextView) findViewById(R.id.txtTotesStateValue);

        edtMeasured = (EditText) findViewById(R.id.edtMeasured);
        edtError = (EditText) findViewById(R.id.edtError);
        edtActualScaleFactor = (EditText) findViewById(R.id.edtActualScaleFactor);
        edtNewScaleFactor = (EditText) findViewById(R.id.edtNewScaleFactor);

        // Computed once, so a profile unit change needs a new activity.
        mFlowFactor = computeFlowFactor();

        stopCaseStateCheck();
        startRealTimeDataUpdate();
        // mConnectionStatus is still null at this point, which differs from CONNECTED. Only
        // btnInitTtfm ends up enabled until a read-info succeeds.
        toggleButtons(true);
        mExecutingCount = false;
        toggleCountBoxColor(false);
        // Shows "unknown" for both states on screen. This also replaces the null status with
        // UNKNOWN.
        updateConnectionStatus(ConnectionStatus.UNKNOWN);
        updateTotesStatus(TotesStatus.UNKNOWN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Remember whether polling was running so onResume can restart it. Removing the handler
        // callbacks drops any pending poll.
        mResumeRefresh = mRefreshEnabled;
        stopRealTimeDataUpdate();
        mRefreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The flag is cleared before restarting, so a later pause and resume cycle restarts only
        // if polling was active again.
        if (mResumeRefresh) {
            mResumeRefresh = false;
            startRealTimeDataUpdate();
        }
    }

    /**
     * Dispatches button taps by view id. The menu actions are refused while a count is running.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnInitTtfm) {
            enterFlowMeterAndReadInfo();
        } else if (id == R.id.btnEnableTotes) {
            enterFlowMeterMenuAndEnableTotes();
        } else if (id == R.id.btnDisableTotes) {
            enterFlowMeterMenuAndDisableTotes();
        } else if (id == R.id.btnResetTotes) {
            resetTotes();
        } else if (id == R.id.btnStartCount) {
            // Clearing the timestamp forces a fresh poll during the countdown. Without it,
            // doToggleCount could use a stale reading from before the start.
            if (!mExecutingCount) mLastReadTime = null;
            toggleCount(true);
        } else if (id == R.id.btnStopCount) {
            toggleCount(false);
        } else if (id == R.id.btnCompute) {
            computeScaleFactor();
        } else if (id == R.id.btnSaveScaleFactor) {
            saveScaleFactor();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Splits the unit at '/' into quantity and time. "l" divides by 1000, and "m" or "h" divide by
     * 60 or 3600. For example "l/m" gives 1/1000/60 ≈ 1.667e-5. Unrecognised parts leave the
     * factor unchanged.
     */
    private float computeFlowFactor() {
        float convFactor = 1f;
        String[] measureUnit = mFlowVar.getMeasureUnit().split("/");
        // A unit without exactly one '/' keeps a factor of 1.
        if (measureUnit.length != 2) return convFactor;
        switch (measureUnit[0]) {
            case "l":
                convFactor /= 1000f;
                break;
            case "mc":
                break;
        }
        switch (measureUnit[1]) {
            case "s":
                break;
            case "m":
                convFactor /= 60f;
                break;
            case "h":
                convFactor /= 3600f;
                break;
        }
        return convFactor;
    }

    // Instrument communication functions

    private void readTtfmState() {
        // Reads the registers and judges the meter connected when Q parses to a finite number.
        // This method is called by the retry button in showStateDialog and again by its own error
        // handler.
        mWaitDialog.show(R.string.msg_sending_request);

        Structure regVar = new EmptyStruct();
        sendInstrumentPacket(REQUEST_READ_TTFM_STATE, Operation.GET_REGVAR, regVar);
    }

    /**
     * Asks for confirmation, then enterFlowMeterMenuAndResetTotes starts the chain: enter, lock
     * check, unlock if needed, then doResetTotes.
     */
    private void resetTotes() {
        if (mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_function_disabled);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_ttfm_msg_reset_totes_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enterFlowMeterMenuAndResetTotes();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Unlike the other entry points, this has no counting check, because resetTotes already made
     * one before showing the dialog.
     */
    private void enterFlowMeterMenuAndResetTotes() {
        appendLog("Enter flow meter menu and reset tote");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_RESET_TOTES;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * Sent after the meter is unlocked. The sequence navigates and answers with keys in one
     * packet, then ends with key 20, so the ACK alone completes the reset.
     */
    private void doResetTotes() {
        mWaitDialog.show(R.string.msg_sending_request);

        appendLog("Reset tote");

        // A fixed key script sent as-is. It begins like the lock state navigation, with key 6
        // followed by two digit keys.
        byte[] keys = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[3],
                TtfmUtil.KEY_NMBR[7],
                13,
                49,
                13,
                49,
                13,
                20
        };

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(REQUEST_GOTO_MENU_AND_RESET_TOTES, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Entry for the read-info sequence. After entry it reads the three tote states and then the
     * scale factor, with no unlock step.
     */
    private void enterFlowMeterAndReadInfo() {
        if (mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_function_disabled);
            return;
        }

        appendLog("Enter flow meter menu and read info");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_READ_INFO;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * Entry for disabling totes. It is also reached from askForDisableTotes after a count has
     * stopped.
     */
    private void enterFlowMeterMenuAndDisableTotes() {
        if (mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_function_disabled);
            return;
        }

        appendLog("Enter flow meter menu and reset totes");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_DISABLE_TOTES;
        resetErrorCounters();
        enterFlowMeter();
    }

    private void enterFlowMeterMenuAndEnableTotes() {
        if (mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_function_disabled);
            return;
        }

        appendLog("Enter flow meter menu and reset totes");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_ENABLE_TOTES;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * It has no counting check; saveScaleFactor made that check before confirming.
     */
    private void enterFlowMeterMenuAndSetScaleFactor() {
        appendLog("Enter flow meter menu and set scale factor");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_SAVE_SCALE_FACTOR;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * Writes the same value to all three tote menus in one packet, ending with key 20. The ACK
     * handler updates mTotesStatus directly, without re-reading the LCD.
     */
    private void doToggleTotes(boolean enable) {
        mWaitDialog.show(R.string.msg_sending_request);

        int requestId;
        if (enable) {
            appendLog("Enable totes");
            requestId = REQUEST_GOTO_MENU_AND_ENABLE_TOTES;
        } else {
            appendLog("Disable totes");
            requestId = REQUEST_GOTO_MENU_AND_DISABLE_TOTES;
        }

        // Same menus as mTotesMenuIndexes, in a different order.
        int[] indexes = new int[] {35, 36, 34};
        // Each menu takes 6 keys in either branch: 6, two digits or one digit plus 13, then 13,
        // the value key, and 13. The final 1 is for the trailing 20. With three menus this is
        // 3*6+1 = 19 bytes.
        byte[] keys = new byte[indexes.length * 6 + 1];
        int index = 0;
        for (int i = 0; i < indexes.length; i ++) {
            keys[index ++] = 6;
            int menuIndex = indexes[i];
            // Two digit example: 35 is typed as KEY_NMBR[3], KEY_NMBR[5]. A single digit menu such
            // as 7 would instead be KEY_NMBR[7], 13.
            if (menuIndex < 10) {
                keys[index ++] = TtfmUtil.KEY_NMBR[menuIndex];
                keys[index ++] = 13;
            } else {
                keys[index ++] = TtfmUtil.KEY_NMBR[menuIndex / 10];
                keys[index ++] = TtfmUtil.KEY_NMBR[menuIndex % 10];
            }
            keys[index ++] = 13;

            // Key 49 is sent when enabling and key 48 when disabling.
            if (enable) {
                keys[index ++] = 49;
            } else {
                keys[index ++] = 48;
            }
            keys[index ++] = 13;
        }
        // index equals 18 here, the last slot of the 19-byte array.
        keys[index] = 20;

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(requestId, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Types the new scale factor after the digits 4 and 5. '-' and '.' have their own key codes,
     * and digits go through KEY_NMBR. The text is the value validated by saveScaleFactor. It ends with
     * 13 and no 20, because the exit is sent separately after the ACK.
     */
    private void doSaveScaleFactor() {
        mWaitDialog.show(R.string.msg_sending_request);

        appendLog("Save scale factor");

        // Navigates like gotoScaleFactorMenuAndRead (6, 4, 5) and adds 13 before the digits. For
        // "1.02345" the full list is 6, K4, K5, 13, K1, 46, K0, K2, K3, K4, K5, 13, which is 12
        // keys.
        ArrayList<Byte> prebytes = new ArrayList<>();
        prebytes.add((byte) 6);
        prebytes.add(TtfmUtil.KEY_NMBR[4]);
        prebytes.add(TtfmUtil.KEY_NMBR[5]);
        prebytes.add((byte) 13);

        String measured = mScaleFactorToSave;
        for (int i = 0; i < measured.length(); i ++) {
            char digit = measured.charAt(i);
            switch (digit) {
                case '-':
                    prebytes.add((byte) 2);
                    break;
                case '.':
                    prebytes.add((byte) 46);
                    break;
                default:
                    // For '0'..'9' this gives 0..9, which indexes KEY_NMBR. saveScaleFactor
                    // formats the value with Locale.US, so only digits, '.' and '-' can appear.
                    int value = Character.getNumericValue(digit);
                    prebytes.add(TtfmUtil.KEY_NMBR[value]);
                    break;
            }
        }

        // The value entry is closed here. REQUEST_GOTO_MENU_AND_SET_SCALE_FACTOR's ACK then
        // triggers exitFlowMeterMenu.
        prebytes.add((byte) 13);

        byte[] keys = new byte[prebytes.size()];
        for (int i = 0; i < prebytes.size(); i ++)
            keys[i] = prebytes.get(i);

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(REQUEST_GOTO_MENU_AND_SET_SCALE_FACTOR, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Every sequence starts here. Polling stops and the buttons are disabled before the enter-menu
     * command, so poll traffic does not overlap the menu chain.
     */
    private void enterFlowMeter() {
        onCommunicationStart();
        Structure regVar = new EmptyStruct();
        sendInstrumentPacket(REQUEST_ENTER_MENU, Operation.CMD_MENUFLOWMETER, regVar);
    }

    /**
     * Called once per user action. mGotoCounter starts at 1 because the first navigation counts
     * against MAX_GOTO_MENU_ATTEMPTS.
     */
    private void resetErrorCounters() {
        mResponseErrorCounter = 0;
        mWriteErrorCounter = 0;
        mGotoCounter = 1;
        mLcdReadCounter = 0;
    }

    /**
     * Types the lock state menu number (4, 7). Its ACK leads to readLcdForLockState after
     * DELAY_BEFORE_CHECK_LCD.
     */
    private void gotoLockStateMenuAndRead() {
        appendLog("Go to menu Lock State");

        byte[] keys = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7],
        };

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(REQUEST_GOTO_LOCK_STATE_AND_READ, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Starts from tote 0. The LCD handler advances mCurrentTote until a tote reads off or the last
     * one is checked.
     */
    private void readAllTotesState() {
        Log.d("TTFM2", "inzio procedura lettura");
        mCurrentTote = 0;
        gotoCurrentToteStateAndRead();
    }

    private void gotoCurrentToteStateAndRead() {
        Log.d("TTFM2", "leggo tot " + mCurrentTote);
        gotoToteStateMenuAndRead(mCurrentTote);
    }

    /**
     * Callers must ensure mCurrentTote is below the last index; the tote LCD handler checks this
     * before calling.
     */
    private void gotoNextToteStateAndRead() {
        mCurrentTote ++;
        gotoCurrentToteStateAndRead();
    }

    /**
     * Example: tote 0 uses menu 34, which sends {6, KEY_NMBR[3], KEY_NMBR[4]}. A one digit menu
     * would send the digit followed by 13 to fill the third key.
     */
    private void gotoToteStateMenuAndRead(int toteIndex) {
        appendLog("Go to menu Totes State (" + toteIndex + ")");

        int menuIndex = mTotesMenuIndexes[toteIndex];
        Log.d("TTFM2", "navigo verso menù " + menuIndex);
        byte[] keys = new byte[3];
        keys[0] = 6;
        if (menuIndex < 10) {
            keys[1] = TtfmUtil.KEY_NMBR[menuIndex];
            keys[2] = 13;
        } else {
            keys[1] = TtfmUtil.KEY_NMBR[menuIndex / 10];
            keys[2] = TtfmUtil.KEY_NMBR[menuIndex % 10];
        }

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(mTotesGoToRequestIds[toteIndex], Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Types menu 45 as the keys 4 and 5. The LCD handler later copies the second line into
     * edtActualScaleFactor.
     */
    private void gotoScaleFactorMenuAndRead() {
        appendLog("Go to menu Scale factor menu");
        int menuIndex = 45;
        Log.d("TTFM2", "navigo verso menù " + menuIndex);

        byte[] keys = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[5],
        };

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(REQUEST_GOTO_SCALE_FACTOR_AND_READ, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * The three LCD reads send an empty body and differ only in request id, which selects the
     * handler that checks the label.
     */
    private void readLcdForLockState() {
        appendLog("Read lcd for lock state");
        Structure regVar = new EmptyStruct();
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_LOCK_STATE, Operation.MSG_GET_FLOW_LCD, regVar);
    }

    private void readLcdForToteState() {
        appendLog("Read lcd for tote state");
        Structure regVar = new EmptyStruct();
        sendInstrumentPacket(
                mTotesReadLcdRequestIds[mCurrentTote],
                Operation.MSG_GET_FLOW_LCD, regVar);
    }

    private void readLcdForScaleFactor() {
        appendLog("Read lcd for scale factor");
        Structure regVar = new EmptyStruct();
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_SCALE_FACTOR, Operation.MSG_GET_FLOW_LCD, regVar);
    }

    /**
     * Types the lock state menu, then a fixed key sequence closed by 13. The ACK moves on to
     * doAfterUnlock after DELAY_BEFORE_WRITE_MENU.
     */
    private void unlockTtfmAndNextOperation() {
        appendLog("Unlock ttfm");

        byte[] keys = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7],
                13,
                56,
                55,
                53,
                56,
                13,
        };

        Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);
        sendInstrumentPacket(REQUEST_UNLOCK_AND_NEXT_OPERATION, Operation.MSG_SET_FLOW_KEYS, regVar);
    }

    /**
     * Reached either when the lock state already reads unlocked or after the unlock ACK. The error
     * counter is cleared before each write.
     */
    private void doAfterUnlock() {
        switch (mSequence) {
            case SEQUENCE_RESET_TOTES:
                mResponseErrorCounter = 0;
                doResetTotes();
                break;
            case SEQUENCE_DISABLE_TOTES:
                mResponseErrorCounter = 0;
                doToggleTotes(false);
                break;
            case SEQUENCE_ENABLE_TOTES:
                mResponseErrorCounter = 0;
                doToggleTotes(true);
                break;
            case SEQUENCE_SAVE_SCALE_FACTOR:
                mResponseErrorCounter = 0;
                doSaveScaleFactor();
                break;
            // SEQUENCE_READ_INFO never comes here because its entry ACK reads tote states instead,
            // so that sequence and any unset value end in this error.
            default:
                mWaitDialog.hide();
                appendLog(" - invalid sequence (310)");
                onCommunicationError(R.string.err_system, "Invalid sequence (310)");
                break;
        }
    }

    /**
     * The tote reading always continues with the scale factor read, whichever state was found.
     */
    private void doAfterReadTotesState() {
        gotoScaleFactorMenuAndRead();
    }

    /**
     * Used by onCommunicationError to leave the meter menu. Its response is only logged, so a
     * failed exit does not raise a second error.
     */
    private void exitFlowMeterMenuAfterError() {
        appendLog("Exit menu after error");
        exitFlowMeterMenu(REQUEST_SILENT_EXIT_MENU);
    }

    private void exitFlowMeterMenu() {
        exitFlowMeterMenu(REQUEST_EXIT_MENU);
    }

    /**
     * Sends the single key 20 after DELAY_BEFORE_EXIT_MENU. The request id decides whether the
     * response finishes the save or is only logged.
     */
    private void exitFlowMeterMenu(final int requestId) {
        appendLog("Exit menu");

        byte[] keys = new byte[] {
                20
        };

        final Structure regVar = new RawStruct(keys.length);
        regVar.setValues(keys);

        // regVar and requestId are final so the delayed Runnable can capture them.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                sendInstrumentPacket(requestId, Operation.MSG_SET_FLOW_KEYS, regVar);
            }
        }, DELAY_BEFORE_EXIT_MENU);
    }

    /**
     * Polling bypasses sendInstrumentPacket and builds its own exchanger with this activity as
     * listener. The response still arrives in onProcessFinish under REQUEST_READ_VARS.
     */
    private void sendReadPacket() {
        InstrumentPacket instrumentPacket = new InstrumentPacket(REQUEST_READ_VARS, Operation.GET_REGVAR, mInstrumentConnection.getIdInstrument(), new EmptyStruct());
        StandardPacketExchanger packetExchanger = new StandardPacketExchanger.Builder(mInstrumentConnection, this).create();
        packetExchanger.sendAndListen(instrumentPacket);
    }

    /**
     * Called after each poll response, which keeps a single chain of polls. A disconnected
     * instrument or stopped refresh ends the chain until startRealTimeDataUpdate runs again.
     */
    private void scheduleNextRefresh() {
        if (!mRefreshEnabled || !mInstrumentConnection.isConnected()) return;

        mRefreshHandler.postDelayed(new Runnable() {
            public void run() {
                sendReadPacket();
            }
        }, mRefreshTime);
    }

    /**
     * Starting needs totes ENABLED and no count running, and stopping needs a count running. After
     * confirmation, a 10-second countdown runs before doToggleCount.
     */
    private void toggleCount(final boolean executing) {
        if (executing && mTotesStatus != TotesStatus.ENABLED) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_check_totes);
            return;
        }
        if (executing && mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_counting_already_started);
            return;
        } else if (!executing && !mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_counting_not_started);
            return;
        }

        int msgId;
        if (executing) {
            msgId = R.string.act_kpt_rs485_ttfm_calibration_msg_start_counting;
        } else {
            msgId = R.string.act_kpt_rs485_ttfm_calibration_msg_stop_counting;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doCountDown(executing, mCountDownSeconds);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void doCountDown(final boolean start, final int seconds) {
        doCountDown(start, seconds, true);
    }

    /**
     * Recursive countdown. Each call posts itself one second later with seconds-1, so 10 gives ten
     * ticks, and at 0 it hides the dialog and applies the start or stop. Only the first call, with
     * createDialog set, builds the dialog.
     */
    private void doCountDown(final boolean start, final int seconds, boolean createDialog) {
        // The dialog check means a countdown started with 0 seconds would create a dialog on its
        // first pass instead of finishing immediately.
        if (seconds <= 0 && mCountDownDialog != null) {
            mCountDownDialog.hide();
            doToggleCount(start);
            return;
        }
        if (createDialog) {
            mCountDownDialog = new WaitProgressDialog(this);
            mCountDownDialog.setTitle(R.string.act_kpt_rs485_ttfm_calibration_countdown);
            mCountDownDialog.show(String.valueOf(seconds), seconds);
        } else {
            mCountDownDialog.increment();
            mCountDownDialog.updateMessage(seconds + " ");
        }
        // A new Handler on the UI thread, so the callback can touch views. It is not tied to
        // mRefreshHandler, so onPause does not cancel it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                doCountDown(start, seconds - 1, false);
            }
        }, 1000);
    }

    /**
     * Takes the latest polled NET and Q as the snapshot and measures how old that reading is. The
     * age feeds the delay compensation in updateCountBox.
     */
    private void doToggleCount(boolean executing) {
        long currentTime = new Date().getTime();

        if (executing) {
            // The timestamp was cleared by the start click, so a null here means no poll has
            // succeeded during the countdown.
            if (mLastReadTime == null) {
                Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_err_reading_initial_scale_factor);
                return;
            }
            mStartCountValue = mLastCountRead;
            mStartFlowValue = mLastFlowRead;
            // Example: a reading taken at 10 000 ms with the countdown ending at 10 500 ms gives
            // mDelayStart = 500.
            mDelayStart = currentTime - mLastReadTime;
            mStopFlowValue = 0f;
            // Resetting the stop snapshot to the start makes computeScaleFactor see a delta of 0
            // until the count is stopped, so it refuses to compute mid-count.
            mStopCountValue = mStartCountValue;
            mDelayStop = 0l;
            String sQ = String.format(Locale.US, "%.4f", mStartFlowValue);
            ((TextView) findViewById(R.id.txtDelayOn)).setText("Q on: " + sQ + " T on: " + mDelayStart + " ms");
            ((TextView) findViewById(R.id.txtDelayOff)).setText("....");
        } else {
            // Stopping assumes mLastReadTime is set, which holds after the start check passed.
            // updateCountBox(true) then shows the compensated total.
            mStopCountValue = mLastCountRead;
            mStopFlowValue = mLastFlowRead;
            mDelayStop = currentTime - mLastReadTime;
            String sQ = String.format(Locale.US, "%.4f", mStopFlowValue);
            ((TextView) findViewById(R.id.txtDelayOff)).setText("Q on: " + sQ + " T off: " + mDelayStop + " ms");
            updateCountBox(true);
        }

        mExecutingCount = executing;
        toggleCountBoxColor(true);

        // After a stop, offers to disable the totes so the meter stops counting.
        if (!executing) {
            askForDisableTotes();
        }
    }

    /**
     * The "yes" choice runs the same disable chain as the button.
     */
    private void askForDisableTotes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_ttfm_calibration_msg_disable_totes)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enterFlowMeterMenuAndDisableTotes();
                    }
                })
                .setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Uses the raw NET difference between stop and start in litres, without the delay compensation
     * shown in the count box.
     */
    private void computeScaleFactor() {
        float delta = mStopCountValue - mStartCountValue;
        // The delta is 0 before any stop, because doToggleCount sets the stop value equal to the
        // start.
        if (delta == 0f) {
            Utils.errorToast(R.string.act_kpt_rs485_ttfm_calibration_err_no_counting);
            return;
        }

        float measured;
        try {
            measured = Float.valueOf(edtMeasured.getText().toString());
        } catch (Exception e) {
            Utils.errorToast(R.string.act_kpt_rs485_ttfm_calibration_err_invalid_ref);
            return;
        }

        float actualScaleFactor;
        try {
            actualScaleFactor = Float.valueOf(edtActualScaleFactor.getText().toString());
        } catch (Exception e) {
            Utils.errorToast(R.string.act_kpt_rs485_ttfm_calibration_err_invalid_actual_scale_factor);
            return;
        }

        // Relative error in percent. Example: counted 102 l against a measured 100 l gives
        // (102-100)*100/100 = 2.00.
        float error = (delta - measured) * 100f / measured;
        edtError.setText(String.format(Locale.US, "%.2f", error));

        // Scales the current factor by measured over counted. Example: 1.0 * 100 / 102 = 0.98039.
        // A measured value of 0 is not rejected here; the float result is infinite or NaN, and
        // saveScaleFactor's range check refuses it.
        float newScaleFactor = actualScaleFactor * measured / delta;
        edtNewScaleFactor.setText(String.format(Locale.US, "%.5f", newScaleFactor));
    }

    /**
     * Validates edtNewScaleFactor, stores it formatted, confirms, then starts the save chain:
     * enter, lock check, unlock, type value, exit.
     */
    private void saveScaleFactor() {
        if (mExecutingCount) {
            Utils.infoToast(R.string.act_kpt_rs485_ttfm_calibration_msg_function_disabled);
            return;
        }

        String sValue = edtNewScaleFactor.getText().toString();
        float value;
        try {
            value = Float.valueOf(sValue);
        } catch (Exception e) {
            Utils.errorToast(R.string.act_kpt_rs485_ttfm_calibration_err_invalid_scale_factor);
            return;
        }

        // The negated form also rejects NaN, because every comparison with NaN is false.
        if (!(value >= 0.5f && value <= 1.5f)) {
            Utils.errorToast(getString(R.string.act_kpt_rs485_ttfm_calibration_err_invalid_scale_factor_range, "0.5", "1.5"));
            return;
        }
        // Locale.US keeps '.' as the separator, which doSaveScaleFactor relies on. Example: 0.98
        // becomes "0.98000".
        mScaleFactorToSave = String.format(Locale.US, "%.5f", value);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_ttfm_calibration_msg_save)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enterFlowMeterMenuAndSetScaleFactor();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Every response lands here keyed by request id. Each case either retries, fails through
     * onCommunicationError, or schedules the next step of the chain picked by mSequence.
     */
    @Override
    public void onProcessFinish(AsyncResponse asyncResponse, int requestId) {
        super.onProcessFinish(asyncResponse, requestId);

        switch (requestId) {
            case REQUEST_ENTER_MENU:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (410) [" + mResponseErrorCounter + "]");
                    // The counter starts at 0, so the fourth error aborts with code 410 and the
                    // first three re-send the enter command.
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (410)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 410));
                    } else {
                        enterFlowMeter();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    // Only an ACK counts as success. Any other operation ends the chain with code
                    // 510.
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Runs after DELAY_AFTER_ENTER_MENU. Read-info goes straight to
                                // the tote pages, and every write first checks the lock state.
                                switch (mSequence) {
                                    case SEQUENCE_READ_INFO:
                                        readAllTotesState();
                                        Log.d("TTFM2", "finito enter");
                                        break;
                                    case SEQUENCE_RESET_TOTES:
                                    case SEQUENCE_DISABLE_TOTES:
                                    case SEQUENCE_ENABLE_TOTES:
                                    case SEQUENCE_SAVE_SCALE_FACTOR:
                                        mResponseErrorCounter = 0;
                                        mGotoCounter = 1;
                                        gotoLockStateMenuAndRead();
                                        break;
                                    default:
                                        mWaitDialog.hide();
                                        onCommunicationError(R.string.err_system, "Invalid sequence (300)");
                                        break;
                                }
                            }
                        }, DELAY_AFTER_ENTER_MENU);
                    } else {
                        appendLog(" - invalid response operation (510)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 510));
                    }
                }
                break;
            // Navigation errors retry the navigation up to three times. An ACK resets both
            // counters before the first LCD read.
            case REQUEST_GOTO_LOCK_STATE_AND_READ:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (431) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (431)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 431));
                    } else {
                        gotoLockStateMenuAndRead();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mResponseErrorCounter = 0;
                                mLcdReadCounter = 0;
                                readLcdForLockState();
                            }
                        }, DELAY_BEFORE_CHECK_LCD);
                    } else {
                        appendLog(" - invalid response operation (531)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 531));
                    }
                }
                break;
            // A frame with a firmware error is already handled inside lcdHasFWError, so nothing
            // else happens here in that case.
            case REQUEST_READ_LCD_FOR_LOCK_STATE:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (432) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (432)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 432));
                    } else {
                        readLcdForLockState();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                        String frame = HexUtil.byteArrayToString(response.getStructure().getBytes());
                        if (!lcdHasFWError(frame)) {
                            mLcdReadCounter ++;
                            appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");
                            String line1 = frame.substring(0, 20).trim();
                            if (line1.equals(TtfmUtil.MENU_LBL_LOCK_STATE)) {
                                appendLog(" - lcd match");
                                String line2 = frame.substring(20).trim();
                                // Already unlocked skips the unlock packet and goes straight to
                                // the write.
                                if (line2.equals(TtfmUtil.MENU_STR_LOCK_STATE_UNLOCKED)) {
                                    doAfterUnlock();
                                } else {
                                    mResponseErrorCounter = 0;
                                    unlockTtfmAndNextOperation();
                                }
                            } else {
                                appendLog(" - unrecognized lcd");
                                // A wrong label means the menu has not settled yet. The LCD is
                                // re-read after 280 ms, then one renavigation is tried, then the
                                // chain fails with 632.
                                if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            readLcdForLockState();
                                        }
                                    }, DELAY_BEFORE_RETRY_CHECK_LCD);
                                } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS){
                                    mGotoCounter ++;
                                    gotoLockStateMenuAndRead();
                                } else {
                                    appendLog(" - too many attempts (632)");
                                    mWaitDialog.hide();
                                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 632));
                                }
                            }
                        }
                    } else {
                        appendLog(" - invalid response operation (532)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 532));
                    }
                }
                break;
            // Unlock errors restart the whole chain from the enter-menu command and count against
            // mWriteErrorCounter, not mResponseErrorCounter.
            case REQUEST_UNLOCK_AND_NEXT_OPERATION:
                if (asyncResponse.isError()) {
                    mWriteErrorCounter++;
                    appendLog(" - response error (433) [" + mWriteErrorCounter + "]");
                    if (mWriteErrorCounter > 3) {
                        appendLog(" - too many attempts (433)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 433));
                    } else {
                        enterFlowMeter();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                doAfterUnlock();
                            }
                        }, DELAY_BEFORE_WRITE_MENU);
                    } else {
                        appendLog(" - invalid response operation (533)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 533));
                    }
                }
                break;
            // A navigation error to a tote page fails at once with 481, without retry.
            case REQUEST_GOTO_TOTE_NET_STATE_AND_READ:
            case REQUEST_GOTO_TOTE_POS_STATE_AND_READ:
            case REQUEST_GOTO_TOTE_NEG_STATE_AND_READ:
                Log.d("TTFM2", "risposta lettura");
                if (asyncResponse.isError()) {
                    Log.d("TTFM2", "errore");
                    appendLog(" - response error (481)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 481));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mResponseErrorCounter = 0;
                                mLcdReadCounter = 0;
                                readLcdForToteState();
                            }
                        }, DELAY_BEFORE_CHECK_LCD);
                    } else {
                        appendLog(" - invalid response operation (581)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 581));
                    }
                }
                break;
            // The label to match depends on mCurrentTote. mGotoCounter is not reset between totes,
            // so the one extra navigation is shared across all three totes and the scale factor
            // read.
            case REQUEST_READ_LCD_FOR_TOTE_NET_STATE:
            case REQUEST_READ_LCD_FOR_TOTE_POS_STATE:
            case REQUEST_READ_LCD_FOR_TOTE_NEG_STATE:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (482) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (482)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 482));
                    } else {
                        readLcdForToteState();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                        String frame = HexUtil.byteArrayToString(response.getStructure().getBytes());
                        if (!lcdHasFWError(frame)) {
                            mLcdReadCounter++;
                            appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");
                            String line1 = frame.substring(0, 20).trim();
                            if (line1.equals(mTotesLabels[mCurrentTote])) {
                                appendLog(" - lcd match");
                                String line2 = frame.substring(20).trim();
                                // The first tote reading off marks totes DISABLED and skips the
                                // remaining totes.
                                if (line2.equals(TtfmUtil.MENU_STR_TOTE_OFF)) {
                                    updateTotesStatus(TotesStatus.DISABLED);
                                    doAfterReadTotesState();
                                } else if (mCurrentTote < mTotesMenuIndexes.length - 1) {
                                    gotoNextToteStateAndRead();
                                } else {
                                    updateTotesStatus(TotesStatus.ENABLED);
                                    doAfterReadTotesState();
                                }
                            } else {
                                appendLog(" - unrecognized lcd");
                                if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            readLcdForToteState();
                                        }
                                    }, DELAY_BEFORE_RETRY_CHECK_LCD);
                                } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS){
                                    mGotoCounter ++;
                                    gotoCurrentToteStateAndRead();
                                } else {
                                    appendLog(" - too many attempts (682)");
                                    mWaitDialog.hide();
                                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 682));
                                }
                            }
                        } else {
                            Log.d("TTFM2", "has error");
                        }
                    } else {
                        appendLog(" - invalid response operation (582)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 582));
                    }
                }
                break;
            // Same shape as the tote navigation: an error fails at once with 491, and an ACK
            // schedules the LCD read.
            case REQUEST_GOTO_SCALE_FACTOR_AND_READ:
                Log.d("TTFM2", "risposta lettura");
                if (asyncResponse.isError()) {
                    Log.d("TTFM2", "errore");
                    appendLog(" - response error (491)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 491));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mResponseErrorCounter = 0;
                                mLcdReadCounter = 0;
                                readLcdForScaleFactor();
                            }
                        }, DELAY_BEFORE_CHECK_LCD);
                    } else {
                        appendLog(" - invalid response operation (591)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 591));
                    }
                }
                break;
            // Last step of read-info. A match fills the actual scale factor, marks the meter
            // connected and ends the chain. The menu is left open because no exit is sent here.
            case REQUEST_READ_LCD_FOR_SCALE_FACTOR:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (492) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (492)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 492));
                    } else {
                        readLcdForScaleFactor();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                        String frame = HexUtil.byteArrayToString(response.getStructure().getBytes());
                        if (!lcdHasFWError(frame)) {
                            mLcdReadCounter ++;
                            appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");
                            String line1 = frame.substring(0, 20).trim();
                            // A fixed expected label for the scale factor page, compared after
                            // trimming.
                            if (line1.equals("FATTORE DI SCALA")) {
                                appendLog(" - lcd match");
                                String line2 = frame.substring(20).trim();
                                mWaitDialog.hide();
                                edtActualScaleFactor.setText(line2);
                                updateConnectionStatus(ConnectionStatus.CONNECTED);
                                onCommunicationEnd();
                            } else {
                                appendLog(" - unrecognized lcd");
                                if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            readLcdForScaleFactor();
                                        }
                                    }, DELAY_BEFORE_RETRY_CHECK_LCD);
                                } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS){
                                    mGotoCounter ++;
                                    gotoScaleFactorMenuAndRead();
                                } else {
                                    appendLog(" - too many attempts (692)");
                                    mWaitDialog.hide();
                                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 692));
                                }
                            }
                        } else {
                            Log.d("TTFM2", "has error");
                        }
                    } else {
                        appendLog(" - invalid response operation (592)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 592));
                    }
                }
                break;
            // Uses return instead of break in its error branches; this works because it is a
            // switch inside a void method.
            case REQUEST_READ_TTFM_STATE:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;

                    appendLog(" - response error (101) [" + mResponseErrorCounter + "]");

                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (101)");
                        mWaitDialog.hide();
                        String errcode = getString(R.string.err_instrument_response_code, 101);
                        makeAlertDialog(R.string.err_general, errcode);
                        return;
                    } else {
                        readTtfmState();
                        return;
                    }
                }

                appendLog(" - response ok");
                InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                // Only Q is inspected. A value that does not parse, or parses to infinity, counts
                // as disconnected.
                if (response.getOperation() == Operation.GET_REGVAR) {
                    Structure structure = response.getStructure();

                    String sValue;
                    try {
                        VarsUtil varsUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
                        VarInfo varInfo = varsUtil.get(VarsUtil.Var.Q);
                        String fieldName = varInfo.getLetturaStructFieldName();
                        // If the field cannot be read, the handler prints the stack trace and
                        // returns here.
                        sValue = structure.getValue(fieldName).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    mWaitDialog.hide();
                    boolean isConnected;
                    try {
                        Double value = Double.valueOf(sValue);
                        isConnected = !value.isInfinite();
                    } catch (Exception e) {
                        isConnected = false;
                    }
                    showStateDialog(isConnected);
                } else {
                    appendLog(" - invalid response operation (501)");
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, getResources().getString(R.string.err_instrument_response_code, 501));
                }
                break;
            // Polling keeps going after an error. A response with another operation ends the chain
            // until polling is restarted.
            case REQUEST_READ_VARS:
                if (asyncResponse.isError()) {
                    scheduleNextRefresh();
                } else {
                    // Reuses the response variable declared in the REQUEST_READ_TTFM_STATE case,
                    // since all cases of a switch share one scope. Moving that declaration breaks
                    // this line.
                    response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.GET_REGVAR) {
                        updateBoxGui(response.getStructure());
                        scheduleNextRefresh();
                    }
                }
                break;
            // The reset keys already end with the exit key, so an ACK finishes the chain and tells
            // the user the reset is done.
            case REQUEST_GOTO_MENU_AND_RESET_TOTES:
                if (asyncResponse.isError()) {
                    appendLog(" - response error (471)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 471));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response2 = (InstrumentPacket) asyncResponse.getData();
                    if (response2.getOperation() == Operation.ACK) {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_done, R.string.act_kpt_rs485_ttfm_msg_reset_totes_done);
                        onCommunicationEnd();
                    } else {
                        appendLog(" - invalid response operation (571)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 571));
                    }
                }
                break;
            // Status is updated from the ACK alone, assuming the typed keys took effect, without
            // re-reading the tote pages.
            case REQUEST_GOTO_MENU_AND_ENABLE_TOTES:
            case REQUEST_GOTO_MENU_AND_DISABLE_TOTES:
                if (asyncResponse.isError()) {
                    appendLog(" - response error (471)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 471));
                } else {
                    appendLog(" - response ok");
                    response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        mResponseErrorCounter = 0;
                        if (requestId == REQUEST_GOTO_MENU_AND_ENABLE_TOTES) {
                            updateTotesStatus(TotesStatus.ENABLED);
                        } else {
                            updateTotesStatus(TotesStatus.DISABLED);
                        }
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_done, R.string.dialog_done);
                        onCommunicationEnd();
                    } else {
                        appendLog(" - invalid response operation (571)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 571));
                    }
                }
                break;
            // The scale factor write ends without the exit key, so its ACK sends
            // REQUEST_EXIT_MENU, and only that response completes the save.
            case REQUEST_GOTO_MENU_AND_SET_SCALE_FACTOR:
                if (asyncResponse.isError()) {
                    appendLog(" - response error (440)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 440));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket responseSS = (InstrumentPacket) asyncResponse.getData();
                    if (responseSS.getOperation() == Operation.ACK) {
                        exitFlowMeterMenu();
                    } else {
                        appendLog(" - invalid response operation (540)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 540));
                    }
                }
                break;
            // Only the save-scale-factor path sends this request. Any other mSequence here ends in
            // the invalid sequence errors 320 and 330.
            case REQUEST_EXIT_MENU:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;

                    appendLog(" - response error (413) [" + mResponseErrorCounter + "]");

                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (413)");
                        mWaitDialog.hide();
                        String errcode = getString(R.string.err_instrument_response_code, 413);
                        onCommunicationError(R.string.err_general, errcode);
                    } else {
                        // On error, the exit key is re-sent up to three times before failing with
                        // 413.
                        switch (mSequence) {
                            case SEQUENCE_SAVE_SCALE_FACTOR:
                                exitFlowMeterMenu();
                                break;
                            default:
                                mWaitDialog.hide();
                                appendLog(" - invalid sequence (320)");
                                onCommunicationError(R.string.err_system, "Invalid sequence (320)");
                                break;
                        }
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response3 = (InstrumentPacket) asyncResponse.getData();
                    // On success, the value typed into the meter is shown as the new actual
                    // factor, which spares a re-read.
                    if (response3.getOperation() == Operation.ACK) {
                        switch (mSequence) {
                            case SEQUENCE_SAVE_SCALE_FACTOR:
                                appendLog(" - exit complete");
                                mWaitDialog.hide();
                                edtActualScaleFactor.setText(mScaleFactorToSave);
                                onCommunicationEnd();
                                makeAlertDialog(R.string.dialog_done, R.string.dialog_done);
                                break;
                            default:
                                mWaitDialog.hide();
                                appendLog(" - invalid sequence (330)");
                                onCommunicationError(R.string.err_system, "Invalid sequence (330)");
                                break;
                        }
                    } else {
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 513));
                    }
                }
                break;
            // The exit sent after an error; its outcome only goes to the log.
            case REQUEST_SILENT_EXIT_MENU:
                if (asyncResponse.isError()) {
                    appendLog(" - response error");
                } else {
                    appendLog(" - response ok");
                }
                break;
        }
    }

    /**
     * Paired with onCommunicationEnd or onCommunicationError, which restore polling and buttons
     * after a delay.
     */
    private void onCommunicationStart() {
        stopRealTimeDataUpdate();
        toggleButtons(false);
    }

    /**
     * Polling and the buttons return 7500 ms later; polling waits for onResume if the screen has
     * been left meanwhile.
     */
    private void onCommunicationEnd() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mPaused) mResumeRefresh = true;
                else startRealTimeDataUpdate();
                toggleButtons(true);
            }
        }, 7500);
    }

    /**
     * btnInitTtfm follows enabled in every state. Every other button also needs mConnectionStatus
     * CONNECTED, so a failed LCD read leaves them disabled.
     */
    private void toggleButtons(boolean enabled) {
        findViewById(R.id.btnInitTtfm).setEnabled(enabled);
        // Only the local copy is overridden; btnInitTtfm has already been set from the caller's
        // value.
        if (mConnectionStatus != ConnectionStatus.CONNECTED)
            enabled = false;
        findViewById(R.id.btnDisableTotes).setEnabled(enabled);
        findViewById(R.id.btnEnableTotes).setEnabled(enabled);
        findViewById(R.id.btnResetTotes).setEnabled(enabled);
        findViewById(R.id.btnStartCount).setEnabled(enabled);
        findViewById(R.id.btnStopCount).setEnabled(enabled);
        findViewById(R.id.btnSaveScaleFactor).setEnabled(enabled);
    }

    /**
     * Leaves the meter menu with a silent exit, shows the error, then restores polling and buttons
     * after 7500 ms. Callers hide mWaitDialog before calling.
     */
    private void onCommunicationError(int titleId, String errorDescription) {
        exitFlowMeterMenuAfterError();
        makeAlertDialog(titleId, errorDescription);
        onCommunicationEnd();
    }

    @Override
    protected void setFormError(String key, String message) {

    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    @Override
    protected void updateFieldsFromData() {

    }

    /**
     * The retry button calls readTtfmState again, so the check can be repeated until the user
     * cancels.
     */
    private void showStateDialog(boolean isConnected) {
        int msgId;
        if (isConnected) {
            msgId = R.string.act_kpt_rs485_ttfm_calibration_connection_status_connected;
        } else {
            msgId = R.string.act_kpt_rs485_ttfm_calibration_connection_status_disconnected;
        }

        int titleId;
        if (isConnected) {
            titleId = R.string.dialog_info;
        } else {
            titleId = R.string.dialog_warning;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        readTtfmState();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * The log file is used only when logging is enabled and the logger exists. Otherwise the text
     * goes to Logcat under "TTFM".
     */
    private void appendLog(String text) {
        if (mLogActive && mLoggerUtil != null)
            mLoggerUtil.appendLog(text);
        else
            Log.d("TTFM", text);
    }

    /**
     * Sends the first poll immediately. Every later poll is chained through scheduleNextRefresh
     * from the response.
     */
    private void startRealTimeDataUpdate() {
        mRefreshEnabled = true;
        mReadDataErrorCounter = 0;
        sendReadPacket();
    }

    /**
     * Clearing the flag stops the chain at its next response; a poll already in flight still
     * updates the boxes.
     */
    private void stopRealTimeDataUpdate() {
        mRefreshEnabled = false;
        toggleRealTimeDataBoxColor(false);
    }

    /**
     * Applies the same background and stroke to all four live boxes.
     */
    private void toggleRealTimeDataBoxColor(boolean enabled) {
        int backgroundColor = enabled ? mBEnabledColor : mBDisabledColor;
        int strokeColor = enabled ? mSEnabledColor : mSDisabledColor;
        for (int i = 0; i < mVariableBoxs.length; i ++) {
            setBoxColor(mVariableBoxs[i], backgroundColor, strokeColor);
        }
    }

    /**
     * active=false means grey. Otherwise the box is green while counting and red once stopped.
     */
    private void toggleCountBoxColor(boolean active) {
        int backgroundColor;
        int strokeColor;
        if (!active) {
            backgroundColor = mBDisabledColor;
            strokeColor = mSDisabledColor;
        } else if (mExecutingCount) {
            backgroundColor = mBGreenColor;
            strokeColor = mSGreenColor;
        } else {
            backgroundColor = mBRedColor;
            strokeColor = mSRedColor;
        }
        setBoxColor(layoutBoxCnt, backgroundColor, strokeColor);
    }

    /**
     * Assumes each box background is a GradientDrawable. The stroke width is 2 pixels.
     */
    private void setBoxColor(View box, int backgroundColor, int strokeColor) {
        GradientDrawable drawable = (GradientDrawable) box.getBackground();
        drawable.setColor(backgroundColor);
        drawable.setStroke(2, strokeColor);
    }

    /**
     * Parses each variable from the poll structure and formats it with the var's decimals. It also
     * records NET and Q for counting. A variable that fails to parse is skipped, and the others
     * are still processed.
     */
    private void updateBoxGui(Structure structure) {
        for (int i = 0; i < mVarsInfo.length; i ++) {
            VarInfo varInfo = mVarsInfo[i];
            try {
                String sValue = structure.getValue(varInfo.getLetturaStructFieldName()).toString();
                // An "infinity" reading leaves the shown text unchanged. Only the consecutive
                // error count grows.
                if ("INFINITY".equals(sValue.toUpperCase())) {
                    mReadDataErrorCounter ++;
                    if (mReadDataErrorCounter > MAX_READ_VALUE_ERRORS) {
                        toggleRealTimeDataBoxColor(false);
                    }
                } else {
                    float rawValue = Float.valueOf(sValue);
                    String measureUnit;
                    float value;
                    // Q keeps its own unit. Every other variable is shown in litres, the raw value
                    // times 1000: a raw NET of 1.234 shows as 1234 l.
                    if (varInfo.getVarLogStructField() == VarsUtil.Var.Q) {
                        measureUnit = varInfo.getMeasureUnit();
                        value = rawValue;
                    } else {
                        measureUnit = "l";
                        value = rawValue * 1000f;
                    }
                    String format;
                    // Example: 2 decimals gives the format "%.2f".
                    format = "%." + varInfo.getDecimalsNumber() + "f";
                    String sData = String.format(format, value);
                    mTxtValues[i].setText(sData + " " + measureUnit);
                    mReadDataErrorCounter = 0;
                    toggleRealTimeDataBoxColor(true);
                    // Only NET sets the timestamp, so doToggleCount's delay measures the age of
                    // the count reading itself.
                    if (varInfo.getVarLogId() == mCountVar.getVarLogId()) {
                        mLastCountRead = value;
                        mLastReadTime = new Date().getTime();
                    }
                    if (varInfo.getVarLogId() == mFlowVar.getVarLogId()) {
                        mLastFlowRead = value;
                    }
                }
            } catch (Exception e) {
            }
        }
        // While counting, the box shows the raw difference since start, without delay
        // compensation.
        if (mExecutingCount)
            updateCountBox(false);
    }

    /**
     * The running total is the latest NET minus the start snapshot. showDelays is true only on
     * stop, when the delay compensation is also computed and shown.
     */
    private void updateCountBox(boolean showDelays) {
        Float delta = mLastCountRead - mStartCountValue;
        String format = "%." + mCountVar.getDecimalsNumber() + "f";
        if (showDelays) {
            // Volume flowed during the delay between the last reading and the start/stop
            float onDelta = mStartFlowValue * mFlowFactor * 1000f * (mDelayStart / 1000f);
            float offDelta = mStopFlowValue * mFlowFactor * 1000f * (mDelayStop / 1000f);
            // Example: with unit "mc/h", a Q of 36 gives 36/3600 = 0.01 per second, and a 500 ms
            // start delay gives 0.005 mc, an onDelta of 5 l. That is subtracted, and the stop delay's
            // volume is added.
            delta = delta - onDelta + offDelta;
            String sDelta = "TOT on: ";
            sDelta += String.format(Locale.US, format, onDelta);
            sDelta += " off ";
            sDelta += String.format(Locale.US, format, offDelta);
            ((TextView) findViewById(R.id.txtDelta)).setText(sDelta);
        }
        // Uses the default locale, unlike the delay text, which uses Locale.US.
        String sValue = String.format(format, delta);
        txtValueCnt.setText(sValue + " l");
    }

    /**
     * Stores the status and shows it. DISCONNECTED displays the "check connection" text.
     */
    private void updateConnectionStatus(ConnectionStatus status) {
        mConnectionStatus = status;
        switch (mConnectionStatus) {
            case CONNECTED:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_connection_status_connected);
                break;
            case DISCONNECTED:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_connection_status_check);
                break;
            default:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_connection_status_unknown);
                break;
        }
    }

    /**
     * Stores the status and shows it. toggleCount reads mTotesStatus before a count may start.
     */
    private void updateTotesStatus(TotesStatus status) {
        mTotesStatus = status;
        switch (mTotesStatus) {
            case ENABLED:
                txtTotesStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_totes_status_enabled);
                break;
            case DISABLED:
                txtTotesStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_totes_status_disabled);
                break;
            default:
                txtTotesStateValue.setText(R.string.act_kpt_rs485_ttfm_calibration_totes_status_unknown);
                break;
        }
    }

    /**
     * Logs both LCD lines, then treats a frame starting with '$' and a number up to the next '$'
     * as a firmware error. On error it hides the wait dialog, runs onCommunicationError and sets
     * the connection status itself, so callers just stop. Example: "$40$..." is code 40.
     */
    private boolean lcdHasFWError(String frame) {
        appendLog(" - --------------------");
        appendLog(" - " + frame.substring(0, 20));
        appendLog(" - " + frame.substring(20));
        appendLog(" - --------------------");

        boolean isError = false;
        String msg = "";
        Integer errorCode = 0;
        // Frames not starting with '$', or with no closing '$', are ordinary LCD text and mark the
        // connection CONNECTED.
        if (frame.charAt(0) == '$') {
            int idx = frame.indexOf('$', 1);
            if (idx != -1) {
                String code = frame.substring(1, idx);
                try {
                    // A non-numeric code throws before isError is set, so that frame is treated as
                    // normal LCD text.
                    errorCode = Integer.parseInt(code);
                    isError = true;
                    msg = "FW error " + errorCode;

                    Resources res = getResources();
                    // The message is looked up as string resource "msg_kpt_instrument_<code>". If
                    // no such resource exists, the exception is swallowed and the "FW error" text
                    // set above is used.
                    msg = res.getString(res.getIdentifier("msg_kpt_instrument_" + code, "string", getPackageName()));
                    isError = true;
                } catch (Exception ignored) {
                }
            }
        }

        if (isError) {
            mWaitDialog.hide();
            appendLog(" - FW error " + errorCode);
            onCommunicationError(R.string.err_general, msg);
            // Code 40 is the only code that marks the meter disconnected. Any other firmware error
            // leaves the status unknown.
            if (errorCode == 40) {
                updateConnectionStatus(ConnectionStatus.DISCONNECTED);
            } else {
                updateConnectionStatus(ConnectionStatus.UNKNOWN);
            }
        } else {
            updateConnectionStatus(ConnectionStatus.CONNECTED);
        }
        return isError;
    }

}
