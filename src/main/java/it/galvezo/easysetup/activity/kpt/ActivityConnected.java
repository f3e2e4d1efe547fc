/*
 * Base screen for activities that work with a connected instrument. It draws a three-part status
 * box (state, working mode, connection) and runs a one-second refresh loop while resumed. It also
 * reads or writes the instrument profile one structure at a time. Every request goes out through a
 * new StandardPacketExchanger with this activity as callback, and each reply comes back to
 * onProcessFinish, which dispatches on the request code. Profile transfers are chains: an index
 * into mStructureComposition advances after each good reply until it passes the end, then a
 * doAfter hook runs. Each tick refreshes the date and sends at most one poll, either a firmware
 * trace read or a case-state read.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.NotificationInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.WifiHelperX;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses supply the layout; the status box is wired only when that layout contains
 * layoutConnectionBox, so screens without it still get the polling and profile transfer logic.
 */
abstract public class ActivityConnected extends ActivityBase implements AsyncManager {
    @SuppressWarnings("unused")
    final private static String TAG = "ActivityConnected";


    /**
     * These codes travel inside each InstrumentPacket and are the switch keys in onProcessFinish;
     * codes used by subclasses must not collide with them, or the base handling would claim those
     * replies.
     */
    protected final static int REQUEST_READ_FW_TRACE = 8888885;
    protected final static int REQUEST_READ_CASE_STATE = 8888886;
    protected final static int REQUEST_READ_PROFILE_STRUCTURE = 8888887;
    protected final static int REQUEST_WRITE_PROFILE_STRUCTURE = 8888888;


    /**
     * Ordered structure list for the running read or write chain, replaced at the start of each
     * chain and indexed by mCurrentStructureRequestIndex.
     */
    private ArrayList<ProfileService.AvailableStructs> mStructureComposition;
    /**
     * Profile assembled during a read chain; each good reply is stored under the structure at the
     * current index, and the profile is handed to the connection when the chain ends.
     */
    private Profile mTempInstrumentProfile;
    /**
     * Starts at -1 so the first sendNext call moves it to 0; a retry resends the same index
     * without moving it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int mCurrentStructureRequestIndex;
    /**
     * Failed replies in a row for the current read or write step, shared by both chains. Trace:
     * errors one to three each trigger a resend, and the fourth (counter 4 > 3) opens the error
     * dialog, so a step gets four attempts. A good reply or the dialog resets it to 0.
     */
    private int attemptCounter = 0;


    protected WaitDialog mWaitDialog;

    protected ImageView imgOperatingMode;
    protected ImageView imgWarning;
    protected ImageView imgConnection;

    /**
     * A plain Handler binds to the looper of the thread that builds the activity, so ticks run on
     * that thread and can touch views.
     */
    private final Handler mRefreshStateDateHandler = new Handler();
    /**
     * True only between onResume and onPause; refreshLoop posts its next tick only while this is
     * set.
     */
    private boolean mRefreshStateDate;
    /**
     * While set, case-state and trace polls are skipped, but the date keeps refreshing each tick.
     */
    private boolean mBlockRefreshCaseState;

    protected TextView txtInfo1;
    protected TextView txtInfo2;


    /**
     * Last read LOG_ENABLED flag of the open-case digital input; the case is reported open only
     * while this is true.
     */
    private boolean mCheckCaseEnabled = false;
    /**
     * The counter cycles 1, 2, 0, so a case poll is sent on every third tick.
     */
    private final int mCheckCaseFrequency = 3;
    private int mCheckCaseFrequencyCounter = 0;
    /**
     * Read from settings; 0 or less turns trace reads off.
     */
    private int mReadFwTraceFrequency = 0;
    private int mReadFwTraceFrequencyCounter = 0;

    /**
     * Counts case-state failures seen while the phone's Wi-Fi SSID differs from the instrument's;
     * reaching mWifiMaxFails declares the connection lost.
     */
    private int mWifiFailCounter = 0;
    private final int mWifiMaxFails = 3;

    private LoggerUtil traceLogger;

    /**
     * Hidden menu gesture: five taps on the state box, each within 600 ms of the previous one,
     * then a long press within 2000 ms of the last tap.
     */
    private boolean mHiddenMenuEnabled = false;
    private int mTapCounter;
    private long mLastTap;
    private boolean mLongTapEnabled;
    private final int mTaps = 5;
    private final int mTapExpireTime = 600;
    private final int mLongTapExpireTime = 2000;

    protected ConstraintLayout layoutConnectionBox;
    protected ConstraintLayout layoutState;
    protected ConstraintLayout layoutMode;
    protected ConstraintLayout layoutConnection;

    /**
     * Shared singleton, so connection state, profiles and notifications carry over from one screen
     * to the next.
     */
    protected InstrumentConnection mInstrumentConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the rest of setup because every later step, including the GUI update in
        // onPostCreate, reads from it.
        mInstrumentConnection = InstrumentConnection.getInstance();

        AdvancedSettingsUtil advancedSetting = App.getAdvancedSettingsUtil();
        mHiddenMenuEnabled = advancedSetting.isHiddenMenuEnabled();
        mReadFwTraceFrequency = advancedSetting.getReadFwTraceFrequency();
        int logKeepAlive = advancedSetting.getLogKeepAlive();
        // Firmware trace lines go to their own log; dates are not prepended, so each appended
        // trace is stored as received.
        traceLogger = new LoggerUtil(this, "fw_trace", logKeepAlive);
        traceLogger.setPrependDateTime(false);


        mWaitDialog = new WaitDialog(this);


        // Each new screen starts with polling unblocked and both tick counters at 0, so the first
        // tick sends a poll at once.
        startCaseStateCheck();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Views are looked up here rather than in onCreate because onPostCreate runs after the
        // subclass onCreate, so any layout set there is already in place.
        layoutConnectionBox = findViewById(R.id.layoutConnectionBox);
        layoutState = findViewById(R.id.layoutState);
        layoutMode = findViewById(R.id.layoutMode);
        layoutConnection = findViewById(R.id.layoutConnection);



        txtInfo1 = findViewById(R.id.txtInfo1);
        txtInfo2 = findViewById(R.id.txtInfo2);


        imgConnection = findViewById(R.id.imgConnection);
        imgWarning = findViewById(R.id.imgWarning);
        imgOperatingMode = findViewById(R.id.imgOperatingMode);

        resetTapSequence();


        // Only the box itself is checked; a layout that has it must also have layoutState,
        // layoutMode, layoutConnection and the three icons, or the listeners and GUI update fail.
        if (layoutConnectionBox != null) {
            layoutState.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!mHiddenMenuEnabled) return;

                    // Example: taps at 0, 300, 600, 900 and 1200 ms raise the counter to 5 and
                    // enable the long press. A tap more than 600 ms after the previous one resets
                    // the sequence and is not counted. After a reset, mLastTap is -1, so the next
                    // tap always counts.
                    long timeStamp = System.currentTimeMillis();
                    if (mLastTap > 0 && timeStamp > mLastTap + mTapExpireTime) {
                        resetTapSequence();
                        return;
                    }
                    mLastTap = timeStamp;
                    mTapCounter++;
                    mLongTapEnabled = mTapCounter >= mTaps;
                }
            });

            layoutState.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!mHiddenMenuEnabled) return false;

                    // A long press without the five taps, or more than 2000 ms after the last tap,
                    // only resets the sequence; returning false leaves the event to other
                    // handlers.
                    if (!mLongTapEnabled) {
                        resetTapSequence();
                        return false;
                    }
                    long timeStamp = System.currentTimeMillis();
                    if (mLastTap > 0 && timeStamp > mLastTap + mLongTapExpireTime) {
                        resetTapSequence();
                        return false;
                    }
                    Intent intent = new Intent(ActivityConnected.this, KptHdnDashActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            imgWarning.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    goToInstrumentInfoActivity();
                }
            });

            imgOperatingMode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    goToWorkingModeActivity();
                }
            });

            imgConnection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleConnection();
                }
            });

            updateConnectionGui();
        }
    }

    /**
     * -1 marks "no tap yet", which makes the expiry checks pass for the first tap.
     */
    private void resetTapSequence() {
        mTapCounter = 0;
        mLastTap = -1;
        mLongTapEnabled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (layoutConnectionBox != null) {
            updateConnectionGui();

            // Set before refreshLoop runs, so the first tick schedules the next one.
            mRefreshStateDate = true;
            Profile currentProfile = mInstrumentConnection.getCurrentProfile();
            // The loop starts only when a profile is loaded; once started, it keeps ticking until
            // onPause even if the profile changes.
            if (currentProfile != null) {
                refreshLoop();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A tick already posted is dropped, so no tick runs after pause. onResume starts the loop
        // again.
        mRefreshStateDate = false;
        mRefreshStateDateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Subclasses that override this must call super, since it holds all status box drawing.
     */
    @CallSuper
    protected void updateConnectionGui() {
        // Handled before the box check so screens without the status box still get the save button
        // tied to the connection state.
        Button btnSaveAndUpload = findViewById(R.id.btnSaveAndUpload);
        if (btnSaveAndUpload != null) {
            btnSaveAndUpload.setEnabled(mInstrumentConnection.isConnected());
        }

        if (layoutConnectionBox == null) return;

        // The backgrounds are cast to GradientDrawable, so these layouts must use shape
        // backgrounds; the colours are changed on the drawables themselves.
        GradientDrawable shapeState = (GradientDrawable) layoutState.getBackground();
        GradientDrawable shapeMode = (GradientDrawable) layoutMode.getBackground();
        GradientDrawable shapeConnection = (GradientDrawable) layoutConnection.getBackground();

        Profile currentProfile = mInstrumentConnection.getCurrentProfile();

        if (currentProfile != null) {
            String iIdInstrumentAsString = mInstrumentConnection.getCurrentProfile().getIdInstrumentAsString();
            String plantName;
            // If the plant name is empty or the lookup throws (for example a missing or
            // differently typed structure), the "no name" text is shown instead.
            try {
                GeneralCfgStruct cfgStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
                plantName = (String) cfgStruct.getValue("PLANT_NAME");
                if ("".equals(plantName)) {
                    plantName = getString(R.string.act_kpt_connected_no_name);
                }
            } catch (Exception e) {
                plantName = getString(R.string.act_kpt_connected_no_name);
                e.printStackTrace();
            }

            txtInfo1.setText(plantName + " [" + iIdInstrumentAsString + "]");
            try {
                GeneralCfgStruct cfgStruct2 = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL);

                // WORKING_MODE 0 selects the continuous look; any other value selects
                // discontinuous. If the lookup throws, the mode box keeps its previous colours.
                switch ((int) cfgStruct2.getValue("WORKING_MODE")) {
                    case 0:
                        shapeMode.setColor(getResources().getColor(R.color.colorConnectionBoxContinuous));
                        shapeMode.setStroke(2, getResources().getColor(R.color.colorConnectionBoxContinuousS));
                        imgOperatingMode.setImageResource(R.drawable.ico32_mode_continuous);
                        break;
                    default:
                        shapeMode.setColor(getResources().getColor(R.color.colorConnectionBoxDiscontinuous));
                        shapeMode.setStroke(2, getResources().getColor(R.color.colorConnectionBoxDiscontinuousS));
                        imgOperatingMode.setImageResource(R.drawable.ico32_mode_discontinuos);
                        break;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            imgOperatingMode.setVisibility(View.VISIBLE);
            imgWarning.setVisibility(View.VISIBLE);
        }else{
            imgOperatingMode.setVisibility(View.INVISIBLE);
            imgWarning.setVisibility(View.INVISIBLE);
            txtInfo1.setText(R.string.act_kpt_connected_no_profile);
        }

        // The connected branch sets both icons visible even with no current profile, so connection
        // state decides their visibility over the profile check above.
        if (mInstrumentConnection.isConnected()) {
            shapeState.setColor(getResources().getColor(R.color.colorConnectionBoxNoError));
            shapeState.setStroke(2, getResources().getColor(R.color.colorConnectionBoxNoErrorS));

            shapeConnection.setColor(getResources().getColor(R.color.colorConnectionBoxConnected));
            shapeConnection.setStroke(2, getResources().getColor(R.color.colorConnectionBoxConnectedS));

            imgConnection.setImageResource(R.drawable.ico32_connected);
            imgWarning.setVisibility(View.VISIBLE);
            imgOperatingMode.setVisibility(View.VISIBLE);

            boolean warning = false;
            boolean error = false;
            // Hidden notifications are skipped, and an error outranks a warning. Example: one
            // hidden error plus one visible warning gives the warning colours.
            for (NotificationInfo notificationInfo : mInstrumentConnection.getNotificationInfoList()) {
                if (notificationInfo.isHidden()) {
                    continue;
                }
                switch (notificationInfo.getLevel()) {
                    case ERROR:
                        error = true;
                        break;
                    case WARNING:
                        warning = true;
                        break;
                }
            }

            if (error) {
                shapeState.setColor(getResources().getColor(R.color.colorConnectionBoxError));
                shapeState.setStroke(2, getResources().getColor(R.color.colorConnectionBoxErrorS));

                imgWarning.setImageResource(R.drawable.ico32_calendar_warning);
            } else if (warning) {
                shapeState.setColor(getResources().getColor(R.color.colorConnectionBoxWarning));
                shapeState.setStroke(2, getResources().getColor(R.color.colorConnectionBoxWarningS));

                imgWarning.setImageResource(R.drawable.ico32_calendar_warning);
            } else {
                imgWarning.setImageResource(R.drawable.ico32_calendar_check);
            }
        } else {
            // When disconnected, the mode box is greyed too and the date line shows the
            // disconnected text, which replaces the date left by refreshDate.
            shapeState.setColor(getResources().getColor(R.color.colorConnectionBoxDisabled));
            shapeState.setStroke(2, getResources().getColor(R.color.colorConnectionBoxDisabledS));
            shapeMode.setColor(getResources().getColor(R.color.colorConnectionBoxDisabled));
            shapeMode.setStroke(2, getResources().getColor(R.color.colorConnectionBoxDisabledS));

            shapeConnection.setColor(getResources().getColor(R.color.colorConnectionBoxDisconnected));
            shapeConnection.setStroke(2, getResources().getColor(R.color.colorConnectionBoxDisconnectedS));

            imgConnection.setImageResource(R.drawable.ico32_disconnected);

            txtInfo2.setText(R.string.act_kpt_connected_disconnected);
        }

        layoutState.setBackground(shapeState);
        layoutMode.setBackground(shapeMode);
    }

    public void goToInstrumentInfoActivity() {
        // Opening the info screen from itself would stack a second copy, so a toast is shown
        // instead.
        if (this instanceof KptInstrumentInfoActivity) {
            Utils.infoToast(R.string.act_kpt_connected_msg_alredy_on_info);
            return;
        }
        startActivity(new Intent(this, KptInstrumentInfoActivity.class));
    }

    private void goToWorkingModeActivity() {
        goToWorkingModeActivity(false);
    }

    /**
     * skipChangesCheck must be non-null, since it is unboxed below.
     */
    public void goToWorkingModeActivity(Boolean skipChangesCheck) {
        if (this instanceof KptWorkingModeActivity) {
            Utils.infoToast(R.string.act_kpt_connected_msg_alredy_on_working_mode);
            return;
        }
        // On config screens with unsaved changes, navigation is handed to showChangesAlert
        // together with a reflective handle to this same method and the argument true, so a later
        // call through that handle skips this check.
        if (!skipChangesCheck && this instanceof ActivityConfig) {
            try {
                // getMethod looks for a Boolean parameter exactly, so the parameter type must stay
                // Boolean. Otherwise NoSuchMethodException is logged and navigation goes ahead
                // without the alert.
                Method method = ActivityConnected.class.getMethod("goToWorkingModeActivity", Boolean.class);
                Object[] args = new Object[]{true};
                if (((ActivityConfig) this).hasChanged()) {
                    ((ActivityConfig) this).showChangesAlert(method, args);
                    return;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        startActivity(new Intent(this, KptWorkingModeActivity.class));
    }

    protected void stopCaseStateCheck() {
        // Only blocks the polls; the loop keeps ticking and the date keeps updating.
        mBlockRefreshCaseState = true;
    }

    protected void startCaseStateCheck() {
        // Counters go back to 0 so both cycles restart, and the next tick sends a poll right away.
        mCheckCaseFrequencyCounter = 0;
        mReadFwTraceFrequencyCounter = 0;
        mBlockRefreshCaseState = false;
    }

    private void toggleConnection() {
        // Disconnecting asks for confirmation; connecting needs no prompt and goes straight to the
        // connection screen.
        if (mInstrumentConnection.isConnected()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.dialog_warning)
                    .setMessage(R.string.act_kpt_connected_msg_disconnect_confirmation)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_disconnect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            doDisconnect();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            doConnect();
        }
    }

    public InstrumentConnection getInstrumentConnection() {
        return mInstrumentConnection;
    }

    protected void doDisconnect() {

        try {
            // A WiFiConnection is built only to close the link. Failures are logged and ignored so
            // the local disconnect below still happens.
            new WiFiConnection.Builder(mInstrumentConnection).create().closeConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mInstrumentConnection.disconnect();

        App.getAdvancedSettingsUtil();
        // The Wi-Fi link is dropped through WifiHelperX after the instrument connection is marked
        // down.
        WifiHelperX.getInstance(this).disconnect();


        // Redraws the box in its disconnected state.
        updateConnectionGui();
    }

    private void doConnect() {
        // This screen is finished, so the connection screen replaces it instead of stacking on
        // top.
        startActivity(new Intent(this, KptConnectionMakerActivity.getProperClass()));
        finish();
    }

    /**
     * Example with trace frequency 5: the trace counter hits 1 on ticks 1, 6, 11 and the case
     * counter on ticks 1, 4, 7. On tick 1 both match, the trace read wins, and the case poll waits
     * until tick 4. The while loop with breaks lets at most one request go out per tick.
     */
    private void refreshLoop() {
        refreshDate();

        mCheckCaseFrequencyCounter = (mCheckCaseFrequencyCounter + 1) % mCheckCaseFrequency;

        if (mReadFwTraceFrequency > 0) {
            mReadFwTraceFrequencyCounter = (mReadFwTraceFrequencyCounter + 1) % mReadFwTraceFrequency;
        } else {
            mReadFwTraceFrequencyCounter = 0;
        }

        while (true) {
            if (mReadFwTraceFrequency > 0 && mReadFwTraceFrequencyCounter == 1) {
                readTrace();
                break;
            }
            if (mCheckCaseFrequencyCounter == 1) {
                refreshCaseState();
                break;
            }
            break;
        }

        // The next tick is posted only while resumed.
        if (mRefreshStateDate) {
            // The delay is 1000 ms, so one tick roughly equals one second. onPause removes any
            // pending tick, so only one chain of ticks exists at a time.
            mRefreshStateDateHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshLoop();
                }
            }, 1000);
        }
    }

    private void refreshDate() {
        // Without a connection, the date line keeps whatever text it has.
        if (!mInstrumentConnection.isConnected()) {
            return;
        }

        // Day, short month name, year and 24-hour time, using the device's default locale.
        final SimpleDateFormat dtF = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
        Date currentDateTime;
        try {
            currentDateTime = mInstrumentConnection.getCalculatedInstrumentDate();
            txtInfo2.setText(dtF.format(currentDateTime));

        } catch (Exception e) {
            // If the instrument date cannot be computed, the error is logged and the old text
            // stays.
            e.printStackTrace();
        }

    }

    private void refreshCaseState() {
        // Both the block flag and the connection are checked here; readTrace checks only the block
        // flag.
        if (mBlockRefreshCaseState) return;
        if (!mInstrumentConnection.isConnected()) {
            return;
        }
        try {
            // LOG_ENABLED is read again on every poll, so a profile change takes effect at the
            // next poll. If the lookup throws, the previous value of mCheckCaseEnabled is kept.
            DigitalModalGeneralCfgStruct cfgStruct = (DigitalModalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_DIGITAL_MODAL);
            DigitalModalCfgStruct digitalStruct = new DigitalModalCfgStruct((DigitalModalCfgStruct) cfgStruct.getSubStructure("DIGITAL", DigitalModalGeneralCfgStruct.Digital.OPEN_CASE.getOrdinal()));
            mCheckCaseEnabled = (boolean) digitalStruct.getValue("LOG_ENABLED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Operation op = Operation.MSG_GET_CASE_STATE;
        // No poll goes out while the exchanger reports background processing; that poll is simply
        // skipped and the next one comes three ticks later.
        if (!StandardPacketExchanger.isBackgroundProcessing()) {
            sendInstrumentPacket(REQUEST_READ_CASE_STATE, op, new EmptyStruct());
        }
    }

    private void readTrace() {
        if (mBlockRefreshCaseState) return;
        Operation op = Operation.CMD_GET_MSG;
        if (!StandardPacketExchanger.isBackgroundProcessing()) {
            sendInstrumentPacket(REQUEST_READ_FW_TRACE, op, new EmptyStruct());
        }
    }


    /**
     * With no timeout given, the four-argument form passes null, which goes through sendAndListen.
     */
    protected void sendInstrumentPacket(int requestCode, Operation operation, Structure structure) {
        sendInstrumentPacket(requestCode, operation, structure, null);
    }


    /**
     * A timeout of 0 sends without listening; any other value, including null, is passed to
     * sendAndListen.
     */
    protected void sendInstrumentPacket(int requestCode, Operation operation, Structure structure, Integer timeout) {
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();

        InstrumentPacket packetToSend = new InstrumentPacket(
                requestCode,
                operation,
                idInstrument,
                structure
        );

        // A new exchanger is made for each packet, with this activity as the AsyncManager that
        // receives onProcessFinish.
        StandardPacketExchanger packetExchanger = new StandardPacketExchanger.Builder(mInstrumentConnection, ActivityConnected.this).create();
        if (timeout != null && timeout == 0) {
            packetExchanger.send(packetToSend);
        } else {
            packetExchanger.sendAndListen(packetToSend, timeout);
        }
    }

    protected void connectionLost() {
        if (!mInstrumentConnection.isConnected()) return; //una volta visualizzato il messaggio, non ripeterlo
        // The connection is marked down before the GUI update, so the box redraws as disconnected.
        mInstrumentConnection.setConnected(false);
        updateConnectionGui();
        Utils.errorToast(R.string.act_kpt_connection_maker_msg_no_longer_connected);
    }

    /**
     * Only EditText errors are cleared; any other view is left unchanged.
     */
    protected void clearFieldError(View field) {
        if (field instanceof EditText) {
            ((EditText) field).setError(null);
        }
    }


    protected void setFieldError(View field, String error) {
        if (field instanceof EditText) {
            ((EditText) field).setError(error);
            field.requestFocus();
        } else if (field instanceof Spinner) {
            try {
                // A spinner shows its error on the selected view. If that view is not a TextView,
                // or nothing is selected, the exception falls back to an alert dialog with the
                // same message.
                TextView errorText = (TextView) ((Spinner) field).getSelectedView();
                errorText.setError(error);
            } catch (Exception e) {
                makeAlertDialog(R.string.err_general, error);
            }

            field.requestFocus();
        }
    }


    @Override
    @CallSuper
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        InstrumentPacket packetReceivedFromInstrument;
        Structure receivedStructure;
        // Subclasses call super for these four codes and handle their own codes after it.
        switch (requestCode) {
            case REQUEST_READ_PROFILE_STRUCTURE: {
                if (response.isError()) {
                    attemptCounter++;
                    if (attemptCounter > 3) {
                        connectionError(requestCode);
                    } else {
                        sendReadStructureRequest();
                    }
                    return;
                } else {
                    packetReceivedFromInstrument = (InstrumentPacket) response.getData();
                    attemptCounter = 0;
                }

                // The reply is stored under the structure at the current index before the index
                // advances, so the order of replies must match mStructureComposition.
                receivedStructure = packetReceivedFromInstrument.getStructure();
                ProfileService.AvailableStructs structIdField = mStructureComposition.get(mCurrentStructureRequestIndex);
                mTempInstrumentProfile.setStructure(structIdField, receivedStructure);

                // Advances the index; past the end, the chain ends in
                // doAfterStructureReadComplete.
                sendNextReadStructureRequest();
            }
            break;

            case REQUEST_WRITE_PROFILE_STRUCTURE: {
                if (response.isError()) {
                    attemptCounter++;
                    if (attemptCounter > 3) {
                        connectionError(requestCode);
                    } else {
                        sendWriteStructureRequest();
                    }
                    return;
                } else {
                    packetReceivedFromInstrument = (InstrumentPacket) response.getData();
                    attemptCounter = 0;
                }
                // The write reply body is not examined; any non-error reply moves the chain on.
                sendNextWriteStructureRequest();
            }
            break;
            case REQUEST_READ_FW_TRACE: {
                // Failed trace reads are dropped without retry or counting; the next one comes on
                // the next trace cycle.
                if (response.isError())
                {
                    return;
                }
                packetReceivedFromInstrument = (InstrumentPacket) response.getData();
                // The reply bytes are turned into text by HexUtil and appended as one log entry.
                String trace = HexUtil.byteArrayToString(packetReceivedFromInstrument.getStructure().getBytes());
                traceLogger.appendLog(trace);
            }
            break;
            case REQUEST_READ_CASE_STATE: {
                // A failure counts only when the instrument's SSID is known and the phone is now
                // on a different one. Failures on the same network neither count nor reset the
                // counter. Example: three polls in a row failing after the phone has moved to
                // another network call connectionLost.
                if (response.isError()) {
                    String currentSsid = WifiHelperX.getInstance(this).getCurrentWifiSSID();
                    String originalSsid = mInstrumentConnection.getSsid();
                    if (originalSsid != null && !originalSsid.equals(currentSsid)) {
                        if (++mWifiFailCounter >= mWifiMaxFails) {
                            connectionLost();
                        }
                    }
                    return;
                }
                packetReceivedFromInstrument = (InstrumentPacket) response.getData();
                // Any good reply clears the Wi-Fi failure count.
                mWifiFailCounter = 0;
                // The reply bytes read as an int above 16 mean open; updateStateCase still
                // requires the open-case log to be enabled.
                boolean caseOpen = HexUtil.byteArrayToInt(packetReceivedFromInstrument.getStructure().getBytes()) > 16;
                updateStateCase(caseOpen);
            }
            break;



            // Any other request code is left to the subclass.
            default:
        }
    }

    private void updateStateCase(boolean caseOpen) {
        boolean originalCaseOpen = mInstrumentConnection.isCaseOpen();
        // A physically open case is reported only when its logging is enabled, so with logging off
        // the case always reads as closed.
        caseOpen = caseOpen && mCheckCaseEnabled;
        // Only a change redraws the box and refreshes the info screen's warnings; repeated equal
        // readings do nothing.
        if (originalCaseOpen == caseOpen) {
            return;
        }
        mInstrumentConnection.setCaseOpen(caseOpen);
        updateConnectionGui();
        if (this instanceof KptInstrumentInfoActivity) {
            ((KptInstrumentInfoActivity) this).refreshWarnings();
        }
    }

    @Override
    @CallSuper
    public void onProcessUpdate(int requestCode, Object... strings) {
    }

    @Override
    @CallSuper
    public void onProcessCancelled(int requestCode) {
    }


    // -- PROFILE_SEND_OPERATION
    protected void readInstrumentProfile() {
        // The placeholder name is replaced by the instrument id when the read chain completes.
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_reading_instrument_profile);
        mTempInstrumentProfile = new Profile(mInstrumentConnection, "-------");

        // Which structures are read depends on the instrument and its firmware info.
        mStructureComposition = ProfileService.getReadableStructuresByFwVersion(mInstrumentConnection.getInstrument(), mInstrumentConnection.getFwInfo());
        // -1 so that sendNextReadStructureRequest starts the chain at index 0.
        mCurrentStructureRequestIndex = -1;
        sendNextReadStructureRequest();
    }

    private void sendNextReadStructureRequest() {
        mCurrentStructureRequestIndex++;
        sendReadStructureRequest();
    }

    public void restoreInstrumentProfile() {

        ProfileService profileService = new ProfileService(getApplicationContext());
        // The last profile read from or written to the instrument becomes the current one, which
        // discards local edits.
        Profile originalProfile = mInstrumentConnection.getInstrumentProfile().clone();

        try {
            // The profile is saved to storage only if it already has an id; an unsaved profile is
            // only set as current.
            if (originalProfile.get_id() != null) {
                profileService.save(originalProfile);
            }
            mInstrumentConnection.setCurrentProfile(originalProfile);
            updateConnectionGui();
        } catch (Exception e) {
            makeAlertDialog(R.string.dialog_error, "Errore in fase di salvataggio");
            e.printStackTrace();
        }
    }

    public void writeInstrumentProfile() {
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_writing_instrument_profile);
        // The write chain uses the writable list, which can differ from the list used for reading.
        mStructureComposition = ProfileService.getWritableStructuresByFwVersion(mInstrumentConnection.getInstrument(), mInstrumentConnection.getFwInfo());
        mCurrentStructureRequestIndex = -1;
        sendNextWriteStructureRequest();
    }

    private void sendNextWriteStructureRequest() {
        mCurrentStructureRequestIndex++;
        sendWriteStructureRequest();
    }

    private void sendReadStructureRequest() {
        // The end check sits here rather than in the sendNext methods, so an empty list completes
        // at once, and a retry at a valid index resends that step.
        if (mCurrentStructureRequestIndex >= mStructureComposition.size()) {
            doAfterStructureReadComplete();
            return;
        }

        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        Operation operationGet = mStructureComposition.get(mCurrentStructureRequestIndex).getOperationGet();

        // The wait dialog text changes for each step to name the structure being read.
        String dialogText = getString(R.string.act_kpt_connection_maker_msg_reading, humanizeOperationName(operationGet.name()));
        mWaitDialog.show(dialogText);


        InstrumentPacket packetToSend = new InstrumentPacket(
                REQUEST_READ_PROFILE_STRUCTURE,
                operationGet,
                idInstrument,
                new EmptyStruct()
        );
        // Uses the exchanger's default listening timeout; writes pass a timeout for each structure
        // instead.
        new StandardPacketExchanger.Builder(mInstrumentConnection, ActivityConnected.this).create().sendAndListen(packetToSend);
    }


    private void sendWriteStructureRequest() {
        if (mCurrentStructureRequestIndex >= mStructureComposition.size()) {
            doAfterStructureWriteComplete();
            return;
        }
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        ProfileService.AvailableStructs profileStruct = mStructureComposition.get(mCurrentStructureRequestIndex);
        Operation operationSet = profileStruct.getOperationSet();
        // Each structure sets its own write timeout, and it goes straight to sendAndListen.
        Integer timeout = profileStruct.getTimeoutSet();

        String dialogText = getString(R.string.act_kpt_connection_maker_msg_writing, humanizeOperationName(operationSet.name()));
        mWaitDialog.show(dialogText);


        Structure structure = null;
        try {
            // The outgoing structure comes from the current profile, so writes send local edits
            // and not the last profile read.
            structure = mInstrumentConnection.getCurrentProfile().getStructure(profileStruct);
        } catch (Exception e) {
            e.printStackTrace();
        }

        InstrumentPacket packetToSend = new InstrumentPacket(
                REQUEST_WRITE_PROFILE_STRUCTURE,
                operationSet,
                idInstrument,
                structure
        );

        new StandardPacketExchanger.Builder(mInstrumentConnection, ActivityConnected.this).create().sendAndListen(packetToSend, timeout);
    }

    private String humanizeOperationName(String operation) {

        // Example: "MSG_GET_CASE_STATE" loses its 8-character prefix and becomes "CASE STATE", and
        // "SET_X_Y" becomes "X Y". Other names only have their underscores turned into spaces.
        if (operation.matches("(MSG_GET_|MSG_SET_).*")) {
            operation = operation.substring(8);
        } else if (operation.matches("(GET_|SET_).*")) {
            operation = operation.substring(4);
        }
        operation = operation.replaceAll("_", " ");

        return operation;
    }


    /**
     * Subclasses must call super; that call stores the read profile and marks the connection up.
     */
    @CallSuper
    protected void doAfterStructureReadComplete() {
        String idInstrumentAsString = mTempInstrumentProfile.getIdInstrumentAsString();
        // The profile is named after the instrument id it was read from.
        mTempInstrumentProfile.setName(idInstrumentAsString);

        mInstrumentConnection.setInstrumentProfile(mTempInstrumentProfile);
        // A completed read chain is what flags the connection as up.
        mInstrumentConnection.setConnected(true);
    }

    @CallSuper
    protected void doAfterStructureWriteComplete() {
        // After a full write, the instrument profile is set to a clone of the current profile, so
        // the two match until the next edit.
        Profile profile = mInstrumentConnection.getCurrentProfile().clone();
        mInstrumentConnection.setInstrumentProfile(profile);
    }

    /**
     * Only the two profile chain codes produce the dialog; any other code does nothing.
     */
    private void connectionError(int reqestCode) {
        switch (reqestCode) {
            case REQUEST_READ_PROFILE_STRUCTURE:
            case REQUEST_WRITE_PROFILE_STRUCTURE: {
                mWaitDialog.hide();
                // Reset here so that Retry gives the step another four attempts.
                attemptCounter = 0;
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.dialog_warning)
                        .setMessage(R.string.err_instrument_response)
                        .setCancelable(false)
                        .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry resends the same index without advancing, so no structure
                                // is skipped.
                                if (reqestCode == REQUEST_READ_PROFILE_STRUCTURE) {
                                    sendReadStructureRequest();
                                } else if (reqestCode == REQUEST_WRITE_PROFILE_STRUCTURE) {
                                    sendWriteStructureRequest();
                                } else {
                                    Utils.errorToast("2131690641 invalid request code");
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel ends the chain at the failed step and hands over to the
                                // matching error hook.
                                if (reqestCode == REQUEST_READ_PROFILE_STRUCTURE) {
                                    doAfterStructureReadError();
                                } else if (reqestCode == REQUEST_WRITE_PROFILE_STRUCTURE) {
                                    doAfterStructureWriteError();
                                } else {
                                    Utils.errorToast("2131690641 invalid request code");
                                }
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
            break;
        }
    }

    /**
     * Empty hooks run when the user cancels after a failed read or write; subclass overrides must
     * call super.
     */
    @CallSuper
    protected void doAfterStructureReadError() {
    }

    @CallSuper
    protected void doAfterStructureWriteError() {
    }



}
