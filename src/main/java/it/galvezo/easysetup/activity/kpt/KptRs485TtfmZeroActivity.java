/*
 * Runs a zero-set procedure on a flow meter as a chain of asynchronous requests. Each step sends a
 * packet tagged with a request code, and onProcessFinish routes the reply by that code to the next
 * step. The chain enters the flow-meter menu, goes to the lock-state screen and reads its LCD, and
 * sends an unlock key sequence if the screen does not show the unlocked text. It then goes to the
 * zero-set screen and polls the LCD until the end message appears, then exits the menu. Shared
 * counters, reset at start, limit the retries, and every failure goes through
 * onCommunicationError, which sends a silent menu exit, shows an alert and re-enables the start
 * button after a pause.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.TtfmUtil;

/**
 * Uses only the start button and the flow-error checkbox from its layout; the form hooks inherited
 * from ActivityConfig are empty, and all the work happens in the request chain.
 */
public class KptRs485TtfmZeroActivity extends ActivityConfig {

    /**
     * Set to its single value when the procedure starts and read by the switches that decide what
     * follows menu entry, unlock and exit.
     */
    private enum Sequence {
        SEQUENCE_GO_TO_ZERO_SET_MENU
    }

    /**
     * Logcat tag for the direct Log.d calls and for appendLog when file logging is off.
     */
    private final String TAG = "ZEROSET";

    /**
     * Each packet carries one of these codes, and onProcessFinish returns it to choose the reply
     * handler, so all the values must differ.
     */
    private final int REQUEST_ENTER_MENU = 130;
    private final int REQUEST_EXIT_MENU = 131;
    private final int REQUEST_SILENT_EXIT_MENU = 132;
    private final int REQUEST_GOTO_ZERO_SET_AND_START_READ = 370;
    private final int REQUEST_READ_LCD_FOR_ZERO_SET = 371;
    private final int REQUEST_CONFIRM_FLOW_ERROR_EXECUTION = 372;
    private final int REQUEST_GOTO_LOCK_STATE_AND_READ = 255;
    private final int REQUEST_READ_LCD_FOR_LOCK_STATE = 256;
    private final int REQUEST_UNLOCK_AND_NEXT_OPERATION = 260;

    /**
     * Milliseconds to wait before the first LCD read after a navigation ACK, and between retries
     * after an unrecognized screen.
     */
    private final int DELAY_BEFORE_CHECK_LCD = 820;
    private final int DELAY_BEFORE_RETRY_CHECK_LCD = 280;

    /**
     * mGotoCounter starts at 1, so an unrecognized screen is read up to 5 times per navigation and
     * navigated to at most twice. After 10 unrecognized reads the step fails.
     */
    private final int MAX_READ_LCD_ATTEMPTS = 5;
    private final int MAX_GOTO_MENU_ATTEMPTS = 2;
    /**
     * Number of bad status fields, or of countdowns that will not parse, that checkExecution
     * accepts in a row before it gives up.
     */
    private final int MAX_EXECUTION_STATUS_ERRORS = 10;
    private final int MAX_EXECUTION_COUNTDOWN_ERRORS = 10;

    /**
     * Pauses in milliseconds after the menu-entry ACK, after the unlock ACK and before the exit
     * key is sent.
     */
    private final int DELAY_AFTER_ENTER_MENU = 200;
    private final int DELAY_BEFORE_WRITE_MENU = 200;
    private final int DELAY_BEFORE_EXIT_MENU = 400;
    private final int DELAY_AFTER_EXIT_MENU = 4000;

    /**
     * Null until the start button launches the procedure.
     */
    private Sequence mSequence = null;

    /**
     * mResponseErrorCounter is shared by the menu-entry, exit, lock-state and zero-set read steps
     * and is cleared at several step changes. mWriteErrorCounter counts only unlock failures and
     * is cleared only at start.
     */
    private int mResponseErrorCounter;
    private int mWriteErrorCounter;
    /**
     * mGotoCounter counts navigations to the current screen, starting at 1 for the first one;
     * mLcdReadCounter counts readable LCD replies on that screen.
     */
    private int mGotoCounter;
    private int mLcdReadCounter;
    /**
     * Consecutive bad status fields and bad countdowns seen by checkExecution; a good reading
     * clears each one.
     */
    private int mNoValidStatus;
    private int mNoValidCountdown;

    // impostazioni avanzate
    private boolean mLogActive;
    /**
     * Created only when TTFM logging is on in advanced settings; otherwise appendLog writes to
     * logcat.
     */
    private LoggerUtil mLoggerUtil;

    /**
     * Copy of the checkbox taken at start, so ticking the box during a run changes nothing until
     * the next run.
     */
    private boolean mIgnoreFlowError;
    private CheckBox chkIgnoreFlowError;

    /**
     * Reads the logging settings once per creation; the log file name and how long logs are kept
     * come from advanced settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_rs485_ttfm_zero);

        AdvancedSettingsUtil advancedSettings = App.getAdvancedSettingsUtil();

        mLogActive = advancedSettings.isLogTtfmEnabled();
        if (mLogActive) {
            int logKeepAlive = advancedSettings.getLogKeepAlive();
            mLoggerUtil = new LoggerUtil(this,"zerottfm", logKeepAlive);
        }

        chkIgnoreFlowError = (CheckBox) findViewById(R.id.chkIgnoreFlowError);

        // The button starts enabled; onCommunicationStart disables it and onCommunicationEnd
        // enables it again.
        toggleButtons(true);

    }

    /**
     * Acts by view id: only the start button is handled, and the procedure runs only while the
     * instrument connection reports connected.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btnStartProcedure) {
            if (mInstrumentConnection.isConnected()) {
                enterFlowMeterAndSetZero();
            } else {
                Utils.errorToast(R.string.dialog_not_connected);
            }
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Resets the per-run state before the first request, so the counters and ignore flag of an
     * earlier run do not carry over.
     */
    private void enterFlowMeterAndSetZero() {

        appendLog("Enter flow meter menu and go to zero menu");

        mWaitDialog.show(R.string.msg_sending_request);

        mSequence = Sequence.SEQUENCE_GO_TO_ZERO_SET_MENU;

        mIgnoreFlowError = chkIgnoreFlowError.isChecked();

        resetErrorCounters();

        enterFlowMeter();

    }

    /**
     * Also used to restart the whole chain after a failed unlock; every call disables the start
     * button again.
     */
    private void enterFlowMeter() {
        onCommunicationStart();
        sendInstrumentPacket(REQUEST_ENTER_MENU, Operation.CMD_MENUFLOWMETER, new EmptyStruct());
    }

    private void resetErrorCounters() {
        mResponseErrorCounter = 0;
        mWriteErrorCounter = 0;
        // Starts at 1 because the first navigation already counts as one attempt against
        // MAX_GOTO_MENU_ATTEMPTS.
        mGotoCounter = 1;
        mLcdReadCounter = 0;
        mNoValidStatus = 0;
        mNoValidCountdown = 0;
    }

    /**
     * Sends the keys that lead to the lock-state screen. The reply only confirms the keys, so the
     * screen is read separately after the ACK handler waits DELAY_BEFORE_CHECK_LCD.
     */
    private void gotoLockStateMenuAndRead() {
        appendLog("Go to menu Lock State");

        byte[] menuKeysSequence = new byte[]{
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7]
        };
        Structure strMenuKeys = new RawStruct(menuKeysSequence.length);
        strMenuKeys.setValues(menuKeysSequence);

        sendInstrumentPacket(REQUEST_GOTO_LOCK_STATE_AND_READ, Operation.MSG_SET_FLOW_KEYS, strMenuKeys);

    }

    /**
     * Sends the keys for the zero-set screen, which also starts the procedure's LCD polling once
     * the reply is an ACK.
     */
    private void gotoZeroMenuAndStartRead() {
        appendLog("Go to menu Zero");
        Log.d(TAG,"navigo verso menù " + TtfmUtil.MENU_ZERO_SET);

        byte[] menuKeysSequence = new byte[]{
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[2],
                13
        };
        Structure strMenuKeys = new RawStruct(menuKeysSequence.length);
        strMenuKeys.setValues(menuKeysSequence);

        sendInstrumentPacket(REQUEST_GOTO_ZERO_SET_AND_START_READ, Operation.MSG_SET_FLOW_KEYS, strMenuKeys);

    }

    /**
     * Sends a single key to go on despite the non-null flow screen; used only when the ignore box
     * was ticked at start.
     */
    private void confirmFlowErrorExecution() {
        appendLog("Confirm flow not null execution");

        byte[] menuKeysSequence = new byte[]{
                13
        };
        Structure strMenuKeys = new RawStruct(menuKeysSequence.length);
        strMenuKeys.setValues(menuKeysSequence);

        sendInstrumentPacket(REQUEST_CONFIRM_FLOW_ERROR_EXECUTION, Operation.MSG_SET_FLOW_KEYS, strMenuKeys);
    }


    /**
     * Both LCD reads send an empty MSG_GET_FLOW_LCD request, and the reply's structure holds the
     * screen bytes.
     */
    private void readLcdForLockState() {
        appendLog("Read lcd for lock state");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_LOCK_STATE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void readLcdForZeroSet() {
        appendLog("Read lcd zero set");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_ZERO_SET, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    /**
     * Sends the navigation keys and the unlock keys together in one packet. On ACK the handler
     * waits DELAY_BEFORE_WRITE_MENU and then calls doAfterUnlock.
     */
    private void unlockTtfmAndNextOperation() {

        appendLog("Unlock ttfm");

        byte[] menuKeysSequence = new byte[]{
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7],
                13,
                56,
                55,
                53,
                56,
                13
        };
        Structure strMenuKeys = new RawStruct(menuKeysSequence.length);
        strMenuKeys.setValues(menuKeysSequence);

        sendInstrumentPacket(REQUEST_UNLOCK_AND_NEXT_OPERATION, Operation.MSG_SET_FLOW_KEYS, strMenuKeys);

    }

    /**
     * Common continuation after the lock check. It is reached both when the screen already shows
     * unlocked and after the unlock ACK.
     */
    private void doAfterUnlock() {
        switch (mSequence) {
            case SEQUENCE_GO_TO_ZERO_SET_MENU:
                gotoZeroMenuAndStartRead();
                break;
            default:
                mWaitDialog.hide();
                appendLog(" - invalid sequence (310)");
                onCommunicationError(R.string.err_system, "Invalid sequence (310)");
        }
    }

    /**
     * Exit used on failure: its reply is only logged, so a failed exit during error handling
     * cannot start another error cycle.
     */
    private void exitFlowMeterMenuAfterError() {
        appendLog("Exit menu after error");
        exitFlowMeterMenu(REQUEST_SILENT_EXIT_MENU);
    }

    private void exitFlowMeterMenu() {
        exitFlowMeterMenu(REQUEST_EXIT_MENU);
    }

    /**
     * Builds the key packet now but sends it after DELAY_BEFORE_EXIT_MENU, through a Handler bound
     * to the calling thread's looper. requestId decides whether the reply is handled as the normal
     * exit or the silent one.
     */
    private void exitFlowMeterMenu(final int requestId) {
        appendLog("Exit menu");
        byte[] menuKeysSequence = new byte[]{20};
        final Structure strMenuKeys = new RawStruct(menuKeysSequence.length);
        strMenuKeys.setValues(menuKeysSequence);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendInstrumentPacket(requestId, Operation.MSG_SET_FLOW_KEYS, strMenuKeys);
            }
        }, DELAY_BEFORE_EXIT_MENU);
    }

    /**
     * Checks one zero-set LCD reading and then polls again, finishes or fails. For text of at
     * least 40 characters, characters 18-19 are the status, 38-39 the countdown and 20 onward the
     * second line. Shorter text leaves all three empty, which counts as a bad status. Example: if
     * the second line ends in "07", parseInt gives 7 and the wait dialog shows "Esecuzione in
     * corso [7]".
     */
    private void checkExecution(String lcdValue) {
        String strStatusSystem = "";
        String strProcedureProcess = "";
        String strMessage = "";

        // two lcd lines of 20 characters: status at the end of the first, countdown at the end of the second
        if (lcdValue.length() >= 40) {
            strStatusSystem = lcdValue.substring(18, 20);
            strProcedureProcess = lcdValue.substring(38, 40);
            strMessage = lcdValue.substring(20);
        }

        // On a bad status the screen is read again at once, with no delay, until 10 bad readings
        // in a row end the run.
        if (!TtfmUtil.MENU_ZERO_SET_NORMAL_READING.equals(strStatusSystem)) {
            mNoValidStatus++;
            Log.d(TAG, "Errore stato *R");
            if (mNoValidStatus >= MAX_EXECUTION_STATUS_ERRORS) {
                mWaitDialog.dismiss();
                onCommunicationError(R.string.dialog_error, "Errore lettura trasduttori (" + strStatusSystem + ")");
            } else {
                readLcdForZeroSet();
            }
        } else {
            mNoValidStatus = 0;
            int zeroSetCountdown;
            // Below the limit, a countdown that will not parse is only counted, and execution goes
            // on to the end-message check, so the end can still be seen.
            try {
                zeroSetCountdown = Integer.parseInt(strProcedureProcess);
                mWaitDialog.show("Esecuzione in corso [" + zeroSetCountdown + "]");
                mNoValidCountdown = 0;
            } catch (Exception e) {
                Log.d(TAG, "Errore countdown");
                mNoValidCountdown++;
                if (mNoValidCountdown >= MAX_EXECUTION_COUNTDOWN_ERRORS) {
                    mWaitDialog.dismiss();
                    onCommunicationError(R.string.dialog_error, "Non è stato possibile determinare la fine della procedura");
                    return;
                }
            }

            // The whole second line must equal the end message; otherwise the next read is sent as
            // soon as this one is handled.
            if (TtfmUtil.MENU_ZERO_SET_END.equals(strMessage)) {
                Log.d(TAG, "Raggiunta fine procedura");
                exitFlowMeterMenu();
            } else {
                readLcdForZeroSet();
            }

        }

    }

    /**
     * Routes each reply by its request code after the superclass has seen it; codes not listed
     * here are not handled further. In the steps that retry, the fourth error on the relevant
     * counter fails the run; an ACK usually schedules the next step after a delay.
     */
    @Override
    public void onProcessFinish(AsyncResponse asyncResponse, int requestCode) {

        super.onProcessFinish(asyncResponse, requestCode);

        switch (requestCode) {
            // Menu-entry reply: an ACK leads, after DELAY_AFTER_ENTER_MENU, to the lock-state
            // navigation. The runnable reads mSequence when it runs, not when the reply arrived.
            case REQUEST_ENTER_MENU:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (410) [" + mResponseErrorCounter + "]");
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
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switch (mSequence) {
                                    case SEQUENCE_GO_TO_ZERO_SET_MENU: gotoLockStateMenuAndRead(); Log.d(TAG, "finito enter");break;
                                    default:
                                        mWaitDialog.hide();
                                        onCommunicationError(R.string.err_system, "Invalid sequence (300)");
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
            // Reply to the exit sent by onCommunicationError; it is only logged, because the error
            // has already been shown.
            case REQUEST_SILENT_EXIT_MENU:
                if (asyncResponse.isError()) {
                    appendLog(" - response error");
                } else {
                    appendLog(" - response ok");
                }
                break;
            // An error resends the exit, and each retry waits DELAY_BEFORE_EXIT_MENU again. An ACK
            // ends the run with the done dialog, and the button comes back after
            // onCommunicationEnd's pause.
            case REQUEST_EXIT_MENU:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (413) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (413)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 413));
                    } else {
                        switch (mSequence) {
                            case SEQUENCE_GO_TO_ZERO_SET_MENU: exitFlowMeterMenu(); break;
                            default:
                                mWaitDialog.hide();
                                appendLog(" - invalid sequence (320)");
                                onCommunicationError(R.string.err_system, "Invalid sequence (320)");
                        }
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        switch (mSequence) {
                            case SEQUENCE_GO_TO_ZERO_SET_MENU:
                                appendLog(" - exit complete");
                                mWaitDialog.hide();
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
            // The ACK runnable clears both counters just before the read. This also gives a
            // repeated navigation a fresh budget of LCD reads.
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
                            @Override
                            public void run() {
                                mResponseErrorCounter = 0; // ripristino il counter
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
                        // Turns the structure bytes into the LCD text that the checks below cut up
                        // by position.
                        String strLcdData = HexUtil.byteArrayToString(response.getStructure().getBytes());
                        // controllo se ci sono errori emessi dall'interfaccia
                        if (lcdHasFWError(strLcdData)) {
                            // non è possibile continuare
                            return;
                        }
                        // Only readable replies raise this counter; error replies count against
                        // mResponseErrorCounter instead.
                        mLcdReadCounter++;
                        appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");
                        // The first 20 characters, trimmed, identify the lock-state screen. The
                        // rest, trimmed, must equal the unlocked text to skip unlocking.
                        if (strLcdData.substring(0, 20).trim().equals(TtfmUtil.MENU_LBL_LOCK_STATE)) {
                            appendLog(" - lcd match");
                            if (strLcdData.substring(20).trim().equals(TtfmUtil.MENU_STR_LOCK_STATE_UNLOCKED)) {
                                // è ancora sbloccato, posso proseguire la prossima operazione
                                doAfterUnlock();
                            } else {
                                // ora è bloccato, dobbiamo sbloccare e poi proseguire con la prossima operazione
                                mResponseErrorCounter = 0;
                                unlockTtfmAndNextOperation();
                            }
                        } else {
                            appendLog(" - unrecognized lcd");
                            // non riconosciuto, riproviamo
                            if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                // Example: with MAX_READ_LCD_ATTEMPTS at 5, unmatched reads 1 to 4
                                // are retried after DELAY_BEFORE_RETRY_CHECK_LCD. The fifth starts
                                // one more navigation while mGotoCounter is 1, and otherwise fails
                                // with 632.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        readLcdForLockState();
                                    }
                                }, DELAY_BEFORE_RETRY_CHECK_LCD);
                            } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS) {
                                mGotoCounter++;
                                gotoLockStateMenuAndRead();
                            } else {
                                appendLog(" - too many attempts (632)");
                                mWaitDialog.hide();
                                onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 632));
                            }
                        }
                    } else {
                        appendLog(" - invalid response operation (532)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 532));
                    }
                }
                break;
            case REQUEST_UNLOCK_AND_NEXT_OPERATION:
                if (asyncResponse.isError()) {
                    mWriteErrorCounter++;
                    appendLog(" - response error (433) [" + mWriteErrorCounter + "]");
                    if (mWriteErrorCounter > 3) {
                        appendLog(" - too many attempts (433)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 433));
                    } else {
                        // An unlock error restarts from menu entry instead of resending the unlock
                        // keys. Its own counter is reset only when the procedure starts, so the
                        // retries add up across those steps.
                        enterFlowMeter();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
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
            // Unlike the other navigation steps, an error reply here is not retried and ends the
            // run at once.
            case REQUEST_GOTO_ZERO_SET_AND_START_READ:
                Log.d(TAG,"risposta lettura");
                if (asyncResponse.isError()) {
                    Log.d(TAG, "errore");
                    appendLog(" - response error (481)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 481));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        // The read counters are cleared only after the delay, just before the
                        // first poll of the zero-set screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mResponseErrorCounter = 0; // ripristino il counter
                                mLcdReadCounter = 0;
                                readLcdForZeroSet();
                            }
                        }, DELAY_BEFORE_CHECK_LCD);
                    } else {
                        appendLog(" - invalid response operation (581)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 581));
                    }
                }
                break;
            case REQUEST_READ_LCD_FOR_ZERO_SET:
                if (asyncResponse.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (482) [" + mResponseErrorCounter + "]");
                    if (mResponseErrorCounter > 3) {
                        appendLog(" - too many attempts (482)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 482));
                    } else {
                        readLcdForZeroSet();
                    }
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                        String strLcdData = HexUtil.byteArrayToString(response.getStructure().getBytes());
                        // controllo se ci sono errori emessi dall'interfaccia
                        if (lcdHasFWError(strLcdData)) {
                            // non è possibile continuare
                            Log.d(TAG,"has error");
                            return;
                        }
                        mLcdReadCounter++;
                        appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");
                        // Either known prefix clears the read counters, so only unrecognized
                        // screens seen in a row count toward the retry limit.
                        if (strLcdData.startsWith(TtfmUtil.MENU_ZERO_SET_NORMAL_PREFIX)) {
                            // la procedura è proseguita correttamente, continuo
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            checkExecution(strLcdData);
                        } else if (strLcdData.startsWith(TtfmUtil.MENU_ZERO_SET_FLOW_ERR)) {
                            // il sistema ha rilevato una quantità di flusso non nulla
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            // Without the ignore flag, the run stops with a message asking the
                            // user to tick the box. With it, the confirm key is sent and polling
                            // resumes after its ACK.
                            if (mIgnoreFlowError) {
                                confirmFlowErrorExecution();
                            } else {
                                mWaitDialog.dismiss();
                                onCommunicationError(R.string.dialog_error,
                                        "Il flusso rilevato non è nullo. Per procedere selezionare la casella di 'ignora errore'"
                                );
                            }
                        } else {
                            appendLog(" - unrecognized lcd");
                            // non riconosciuto, riproviamo
                            if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        readLcdForZeroSet();
                                    }
                                }, DELAY_BEFORE_RETRY_CHECK_LCD);
                            } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS) {
                                mGotoCounter++;
                                gotoZeroMenuAndStartRead();
                            } else {
                                appendLog(" - too many attempts (692)");
                                mWaitDialog.hide();
                                onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 692));
                            }
                        }
                    } else {
                        appendLog(" - invalid response operation (582)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 582));
                    }

                }
                break;
            // A failed confirm is not retried. An ACK waits DELAY_BEFORE_CHECK_LCD and then
            // resumes zero-set polling with cleared counters.
            case REQUEST_CONFIRM_FLOW_ERROR_EXECUTION:
                if (asyncResponse.isError()) {
                    appendLog(" - response error (471)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 471));
                } else {
                    appendLog(" - response ok");
                    InstrumentPacket response = (InstrumentPacket) asyncResponse.getData();
                    if (response.getOperation() == Operation.ACK) {
                        Log.d(TAG,"ack enter conferma esecuzione");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mResponseErrorCounter = 0; // ripristino il counter
                                mLcdReadCounter = 0;
                                readLcdForZeroSet();
                            }
                        }, DELAY_BEFORE_CHECK_LCD);
                    } else {
                        appendLog(" - invalid response operation (571)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 571));
                    }
                }
                break;
        }
    }

    /**
     * Disables the start button so a second run cannot overlap the chain in progress.
     */
    private void onCommunicationStart() {
        toggleButtons(false);
    }

    /**
     * Unchecks the ignore box, so each run must opt in again. It re-enables the start button only
     * after 7.5 seconds, so no new run can start during that pause.
     */
    private void onCommunicationEnd() {
        chkIgnoreFlowError.setChecked(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleButtons(true);
            }
        }, 7500L);
    }

    private void toggleButtons(boolean value) {
        findViewById(R.id.btnStartProcedure).setEnabled(value);
    }

    /**
     * Common failure exit: schedules a silent menu exit, shows the alert with the given title
     * resource and text, then runs the normal end handling. Callers hide or dismiss the wait
     * dialog themselves before calling it.
     */
    private void onCommunicationError(int err1, String err2) {
        exitFlowMeterMenuAfterError();
        makeAlertDialog(err1, err2);
        onCommunicationEnd();
    }

    /**
     * ActivityConfig form hooks; this screen edits no fields, so all four stay empty.
     */
    @Override
    protected void clearFormErrors() {
        /* non necessario */
    }

    @Override
    protected void setFormError(String err1, String err2) {
        /* non necessario */
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        /* non necessario */
    }

    @Override
    protected void updateFieldsFromData() {
        /* non necessario */
    }

    /**
     * Writes to the logger file when logging is active and the logger exists, otherwise to logcat
     * under TAG, never to both.
     */
    private void appendLog(String value) {
        if (mLogActive && mLoggerUtil != null) {
            mLoggerUtil.appendLog(value);
        } else {
            Log.d(TAG, value);
        }
    }

    /**
     * Logs both LCD lines, then looks for a firmware error written as $<code>$ at the start of the
     * text. When it finds one, it reports the error itself through onCommunicationError, so
     * callers only have to stop.
     */
    private boolean lcdHasFWError(String lcd) {
        boolean result = false;

        appendLog(" - --------------------");
        appendLog(" - " + lcd.substring(0, 20));
        appendLog(" - " + lcd.substring(20));
        appendLog(" - --------------------");

        Integer errCode = 0;
        String errMessage = "";

        // firmware errors are shown as $<code>$
        if (lcd.charAt(0) == '$') {
            // Example: for "$12$..." the code string is "12", errCode is 12, and the translation
            // is looked up as the string resource msg_kpt_instrument_12. The raw string is used in
            // the name, so "$012$" looks up msg_kpt_instrument_012.
            int pos2nd = lcd.indexOf('$', 1);
            if (pos2nd != -1) {
                String strErrCode = lcd.substring(1, pos2nd);
                try {
                    errCode = Integer.parseInt(strErrCode);
                    result = true;
                    errMessage = "FW error " + errCode;
                    // traduco il messagio
                    Resources aResources = getResources();
                    String sReference = "msg_kpt_instrument_" + strErrCode;
                    // getIdentifier returns 0 when no such resource exists, and getString then
                    // throws, leaving the generic "FW error" text with result already true. A
                    // non-numeric code throws at parseInt before result is set, so no error is
                    // reported.
                    int resourceID = aResources.getIdentifier(sReference, "string", getPackageName());
                    errMessage = aResources.getString(resourceID);
                    result = true;
                } catch (Exception e) {
                    // non-numeric code: no error; missing translation: generic message kept
                }
            }
        }

        // Hides the wait dialog before reporting, as the other error points in this class do.
        if (result) {
            mWaitDialog.hide();
            appendLog(" - FW error " + errCode);
            onCommunicationError(R.string.err_general, errMessage);
        }

        return result;
    }

}
