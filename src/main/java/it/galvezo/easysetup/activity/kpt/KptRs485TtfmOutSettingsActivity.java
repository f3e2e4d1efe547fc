/*
 * Reads and writes a connected instrument's output settings (output type, zero-scale value and
 * full-scale value) by sending key presses and reading back its display text. The results are
 * shown in a spinner and two text fields. Two sequences share one callback-driven state machine.
 * Reading enters the instrument menu, visits three menus in turn and parses each display. Saving
 * validates the fields, enters the menu, checks the lock state and clears it if needed, types each
 * new value as keys, and exits the menu. Each step sends one packet tagged with a request id, and
 * onProcessFinish dispatches on that id to retry, wait through a Handler delay or start the next
 * step, so mSequence, mCurrentMenu and the counters carry state between callbacks.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.TtfmUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class KptRs485TtfmOutSettingsActivity extends ActivityConfig {
    private final String TAG = KptRs485TtfmOutSettingsActivity.class.getSimpleName();


    /**
     * CONNECTED is set by doAfterReadMenus and by every display read without a firmware error.
     * DISCONNECTED comes only from firmware error 40. toggleButtons enables the save button only
     * in the CONNECTED state.
     */
    private enum ConnectionStatus {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * Null until onCreate calls updateConnectionStatus, and null counts as not connected in
     * toggleButtons.
     */
    private ConnectionStatus mConnectionStatus;
    private TextView txtConnectionStateValue;
    private Spinner spnOutputType;
    private TextView txtZeroScale;
    private EditText edtZeroScale;
    private TextView txtFullScale;
    private EditText edtFullScale;

    /**
     * Each request id tags one kind of step so onProcessFinish can tell which step a response
     * answers, so the ids must stay distinct. The per-menu ids are also listed in the arrays
     * below, in menu order.
     */
    private final int REQUEST_READ_TTFM_STATE = 100;

    private final int REQUEST_READ_VARS = 101;

    private final int REQUEST_ENTER_MENU = 130;
    private final int REQUEST_EXIT_MENU = 131;
    private final int REQUEST_SILENT_EXIT_MENU = 132;

    private final int REQUEST_GOTO_LOCK_STATE_AND_READ = 255;
    private final int REQUEST_READ_LCD_FOR_LOCK_STATE = 256;

    private final int REQUEST_UNLOCK_AND_NEXT_OPERATION = 260;

    private final int REQUEST_GOTO_OUTPUT_SETTING_AND_READ = 270;
    private final int REQUEST_READ_LCD_FOR_OUTPUT_SETTING = 271;

    private final int REQUEST_GOTO_ZERO_SET_AND_READ = 272;
    private final int REQUEST_READ_LCD_FOR_ZERO_SET = 273;

    private final int REQUEST_GOTO_FULL_SET_AND_READ = 274;
    private final int REQUEST_READ_LCD_FOR_FULL_SET = 275;

    private final int REQUEST_GOTO_MENU_AND_SET_OUTPUT = 410;
    private final int REQUEST_GOTO_MENU_AND_SET_ZERO = 411;
    private final int REQUEST_GOTO_MENU_AND_SET_FULL = 412;

    /**
     * These delays are milliseconds for Handler.postDelayed. DELAY_BEFORE_CHECK_LCD is the wait
     * between a navigation ACK and the first display read, and DELAY_BEFORE_RETRY_CHECK_LCD is the
     * wait before rereading a display that lacked the expected label.
     */
    private final static int DELAY_BEFORE_CHECK_LCD = 820;
    private final static int DELAY_BEFORE_RETRY_CHECK_LCD = 280;
    /**
     * A display is read up to 5 times per navigation. mGotoCounter starts at 1 and must stay below
     * 2 to navigate again, so one re-navigation is allowed, for at most 10 display reads before
     * the step fails.
     */
    private final static int MAX_READ_LCD_ATTEMPTS = 5;
    private final static int MAX_GOTO_MENU_ATTEMPTS = 2;
    private final static int MAX_READ_VALUE_ERRORS = 10;
    private final static int DELAY_AFTER_ENTER_MENU = 200;
    private final static int DELAY_BEFORE_WRITE_MENU = 200;
    private final static int DELAY_BEFORE_EXIT_MENU = 400;
    private final static int DELAY_AFTER_EXIT_MENU = 4000;


    /**
     * mResponseErrorCounter fails a step when it goes above 3, which is on the fourth transport
     * error. mWriteErrorCounter counts unlock failures and is reset only when a sequence starts,
     * so it also bounds how many times the save sequence restarts from entering the menu.
     */
    private int mLcdReadCounter;
    private int mGotoCounter;
    private int mResponseErrorCounter;
    private int mWriteErrorCounter;

    private LoggerUtil mLoggerUtil;
    private final static String LOGGER_TAG = "ttfm";
    /**
     * When false, or when no logger exists, appendLog writes to the Android log instead.
     */
    private boolean mLogActive;

    private enum Sequence {
        SEQUENCE_READ_INFO,
        SEQUENCE_SAVE_SETTINGS,
    }

    /**
     * Set when a sequence starts and read by the ACK handlers to pick the next step. It is never
     * cleared afterwards.
     */
    private Sequence mSequence = null;

    /**
     * Index 0..2 into the parallel arrays below, shared by the read and write walks. The display
     * and write handlers use it, not the request id, to know which menu they are on.
     */
    private int mCurrentMenu;

    /**
     * These five arrays are parallel, one entry per menu in visit order. Adding or reordering a
     * menu means changing every one of them the same way.
     */
    private int[] mMenuIndexes = new int[] {TtfmUtil.MENU_OUTPUT_SETTING,TtfmUtil.MENU_OUTPUT_ZERO_SCALE,TtfmUtil.MENU_OUTPUT_FULL_SCALE,};
    private int[] mGoToRequestIds = new int[] {REQUEST_GOTO_OUTPUT_SETTING_AND_READ,REQUEST_GOTO_ZERO_SET_AND_READ,REQUEST_GOTO_FULL_SET_AND_READ,};
    private int[] mReadLcdRequestIds = new int[] {REQUEST_READ_LCD_FOR_OUTPUT_SETTING,REQUEST_READ_LCD_FOR_ZERO_SET,REQUEST_READ_LCD_FOR_FULL_SET,};
    private int[] mWriteRequestIds = new int[] {REQUEST_GOTO_MENU_AND_SET_OUTPUT,REQUEST_GOTO_MENU_AND_SET_ZERO,REQUEST_GOTO_MENU_AND_SET_FULL,};
    /**
     * The last two labels differ only by a double space. The handler compares the trimmed first
     * label-length characters of the display: a 13-character prefix "VALORE RIF.  " trims to
     * "VALORE RIF.", which does not match label 2, so the spacing tells the two screens apart.
     */
    private String[] mLcdLabels = new String[] {"IMPOSTAZ. USCITA mA","VALORE RIF. A","VALORE RIF.  A",};

    /**
     * Filled by updateMenuValue during a read walk and shown by doAfterReadMenus.
     * mReadSettingsError is cleared only when a read sequence starts, and any parse failure sets
     * it.
     */
    private int mOutputTypeIndex;
    private double mZeroScale;
    private double mFullScale;
    private boolean mReadSettingsError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_ttfm_out_settings);
        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        // The logger is created only when logging is enabled, and its keep-alive value comes from
        // the advanced settings.
        mLogActive = advancedSettingsUtil.isLogTtfmEnabled();
        if (mLogActive) {
            int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
            mLoggerUtil = new LoggerUtil(this, LOGGER_TAG, logKeepAlive);
        }

        txtConnectionStateValue = (TextView)findViewById(R.id.txtConnectionStateValue);
        spnOutputType = (Spinner)findViewById(R.id.spnOutputType);
        txtZeroScale = (TextView)findViewById(R.id.txtZeroScale);
        edtZeroScale = (EditText)findViewById(R.id.edtZeroScale);
        txtFullScale = (TextView)findViewById(R.id.txtFullScale);
        edtFullScale = (EditText)findViewById(R.id.edtFullScale);

        spnOutputType.setFocusableInTouchMode(true);
        // Refreshes the scale labels on every selection, including the one doAfterReadMenus makes
        // after a read.
        spnOutputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                updateScaleLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // mConnectionStatus is still null here, so only the init button is enabled. Save stays
        // disabled until a read succeeds.
        toggleButtons(true);

        updateConnectionStatus(ConnectionStatus.UNKNOWN);
    }

    /**
     * Dispatches on the clicked view's id, and any other id shows a not-managed toast.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnInitTtfm) {
            enterFlowMeterAndReadInfo();
        }
        else if (id == R.id.btnSaveSettings) {
            saveSettings();
        }
        else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * The REQUEST_READ_TTFM_STATE handler judges the connection from the Q variable and calls this
     * again for up to 3 retries.
     */
    private void readTtfmState() {
        mWaitDialog.show(R.string.msg_sending_request);
        sendInstrumentPacket(REQUEST_READ_TTFM_STATE, Operation.GET_REGVAR, new EmptyStruct());
    }

    /**
     * Clears the read-error flag and the counters before entering, so leftovers from an earlier
     * run cannot end this one early.
     */
    private void enterFlowMeterAndReadInfo() {
        appendLog("Enter flow meter menu and read info");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_READ_INFO;
        mReadSettingsError = false;
        resetErrorCounters();
        enterFlowMeter();
    }

    private void enterFlowMeterAndSaveSettings() {
        appendLog("Enter flow meter menu and save settings");
        mWaitDialog.show(R.string.msg_sending_request);
        mSequence = Sequence.SEQUENCE_SAVE_SETTINGS;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * Disables the buttons before the first packet. This is also the retry path for enter-menu and
     * unlock failures, so those restart from entering the menu.
     */
    private void enterFlowMeter() {
        onCommunicationStart();
        sendInstrumentPacket(REQUEST_ENTER_MENU, Operation.CMD_MENUFLOWMETER, new EmptyStruct());
    }

    /**
     * mGotoCounter counts navigations already made, so it starts at 1 and is compared with <
     * MAX_GOTO_MENU_ATTEMPTS.
     */
    private void resetErrorCounters() {
        mResponseErrorCounter = 0;
        mWriteErrorCounter = 0;
        mGotoCounter = 1;
        mLcdReadCounter = 0;
    }

    /**
     * The response only acknowledges the keys, so the lock state is read from the display
     * afterwards, after DELAY_BEFORE_CHECK_LCD.
     */
    private void gotoLockStateMenuAndRead() {
        appendLog("Go to menu Lock State");
        byte [] keys = new byte [] {
                                6, //0x00-1f
                                TtfmUtil.KEY_NMBR[4],
                                TtfmUtil.KEY_NMBR[7],
                                };
        Structure structure = new RawStruct(keys.length);
        structure.setValues(keys);
        sendInstrumentPacket(REQUEST_GOTO_LOCK_STATE_AND_READ, Operation.MSG_SET_FLOW_KEYS, structure);
    }

    /**
     * mGotoCounter is not reset per menu in the read walk, so the single re-navigation allowed is
     * shared by all three menus.
     */
    private void readAllSettings() {
        Log.d("TTFM2","inzio procedura lettura");
        mCurrentMenu = 0;
        gotoCurrentMenuAndRead();
    }

    private void gotoCurrentMenuAndRead() {
        Log.d("TTFM2","leggo menu "+mCurrentMenu);
        gotoMenuAndRead(mCurrentMenu);
    }

    private void gotoNextMenuAndRead() {
        mCurrentMenu++;
        gotoCurrentMenuAndRead();
    }

    /**
     * KEY_NMBR is indexed by one decimal digit. A hypothetical menu 7 sends 6, KEY_NMBR[7], 13,
     * and a menu 23 sends 6, KEY_NMBR[2], KEY_NMBR[3].
     */
    private void gotoMenuAndRead(int index) {
        int menuIndex = mMenuIndexes[index];
        appendLog("Go to menu ("+menuIndex+")");
        byte [] keys;
        if (menuIndex < 10) {
            keys = new byte [] {
                                6, //0x00-1f
                                TtfmUtil.KEY_NMBR[menuIndex],
                                13, //setta menu
                                };
        }
        else {
            keys = new byte [] {
                                    6, //0x00-1f
                                    TtfmUtil.KEY_NMBR[menuIndex/10],
                                    TtfmUtil.KEY_NMBR[menuIndex%10],
                                    };
        }
        Structure structure = new RawStruct(keys.length);
        structure.setValues(keys);
        // The request id comes from mGoToRequestIds at the same index, so the response lands in
        // the shared navigation case.
        sendInstrumentPacket(mGoToRequestIds[index], Operation.MSG_SET_FLOW_KEYS, structure);
    }

    private void saveSettings() {
        // Clears old errors first, and both fields are checked before returning so both errors can
        // show at once.
        edtZeroScale.setError(null);
        edtFullScale.setError(null);

        String zeroVal = edtZeroScale.getText().toString();
        String fullVal = edtFullScale.getText().toString();

        boolean err=false;

        try {
            // Checks that each field parses and holds only digits, '-' and '.'. The values
            // themselves are taken from the text again, character by character, in getWriteMenuKeys.
            Float.valueOf(zeroVal);
            // The two checks reject different inputs. "1e3" and "1.5f" parse as floats but fail
            // the pattern, while "1..2" and "-" match the pattern but fail parsing. An empty field
            // fails parsing.
            if (!zeroVal.matches("[-.0-9]+")) {
                throw new NumberFormatException();
            }
        }
        catch (Exception exc) {
            edtZeroScale.setError(getString(R.string.exc_kpt_valore_non_valido));
            err=true;
        }

        try {
            Float.valueOf(fullVal);
            if (!fullVal.matches("[-.0-9]+")) {
                throw new NumberFormatException();
            }
        }
        catch (Exception exc) {
            edtFullScale.setError(getString(R.string.exc_kpt_valore_non_valido));
            err=true;
        }

        // Nothing is sent when either field is invalid.
        if (err) {
            return;
        }

        enterFlowMeterAndSaveSettings();
    }

    private void writeAllSettings() {
        Log.d("TTFM2","inzio procedura scrittura");
        mCurrentMenu = 0;
        gotoCurrentMenuAndWrite();
    }

    private void gotoCurrentMenuAndWrite() {
        Log.d("TTFM2","scrivo  menu "+mCurrentMenu);
        gotoMenuAndWrite(mCurrentMenu);
    }

    private void gotoNextMenuAndWrite() {
        mCurrentMenu++;
        gotoCurrentMenuAndWrite();
    }

    /**
     * Navigation, confirmation, value and final confirmation go out in one packet, so one ACK
     * covers the whole write of that menu.
     */
    private void gotoMenuAndWrite(int index) {
        int menuIndex = mMenuIndexes[index];
        appendLog("Go to menu ("+menuIndex+")");
        Log.d("TTFM2","navigo verso menù "+menuIndex);
        byte [] keys = getWriteMenuKeys(menuIndex);
        Structure structure = new RawStruct(keys.length);
        structure.setValues(keys);
        sendInstrumentPacket(mWriteRequestIds[index], Operation.MSG_SET_FLOW_KEYS, structure);
    }

    /**
     * Builds the key list as navigation (as in gotoMenuAndRead), a confirm key, the value keys,
     * and a final confirm key. For a one-digit menu the navigation already ends in 13, so that
     * menu gets 13 twice before its value.
     */
    private byte[] getWriteMenuKeys(int menuIndex) {
        List<Byte> keys = new ArrayList<>();

        if (menuIndex < 10) {
            keys.add(Byte.valueOf((byte)6)); //0x00-1f
            keys.add(Byte.valueOf(TtfmUtil.KEY_NMBR[menuIndex]));
            keys.add(Byte.valueOf((byte)13)); //setta menu
        } else {
            keys.add(Byte.valueOf((byte)6)); //0x00-1f
            keys.add(Byte.valueOf(TtfmUtil.KEY_NMBR[menuIndex/10]));
            keys.add(Byte.valueOf(TtfmUtil.KEY_NMBR[menuIndex%10]));
        }
        keys.add(Byte.valueOf((byte)13)); //setta menu


        String val = null;
        int pos;
        char c;
        switch (menuIndex) {
            // Spinner positions 0 and 1 send digits 0 and 1, and positions 2 and 3 send digits 4
            // and 5. This is the inverse of the mapping in doAfterReadMenus.
            case TtfmUtil.MENU_OUTPUT_SETTING:
                pos = spnOutputType.getSelectedItemPosition();
                if (pos>1) {
                    pos+=2;
                }
                keys.add(Byte.valueOf(TtfmUtil.KEY_NMBR[pos]));
                break;
            case TtfmUtil.MENU_OUTPUT_ZERO_SCALE:
            case TtfmUtil.MENU_OUTPUT_FULL_SCALE:
                if (menuIndex==TtfmUtil.MENU_OUTPUT_ZERO_SCALE) {
                    val = edtZeroScale.getText().toString();
                }
                else {
                    val = edtFullScale.getText().toString();
                }
                // Types the field text key by key. "-1.5" becomes 2, KEY_NMBR[1], 46, KEY_NMBR[5].
                // saveSettings has limited the text to '-', '.' and digits, so getNumericValue
                // returns 0..9 here.
                for (int i = 0; i<val.length(); i++) {
                    c = val.charAt(i);
                    switch (c) {
                        case '-':
                            keys.add(Byte.valueOf((byte)2));
                            break;
                        case '.':
                            keys.add(Byte.valueOf((byte)46));
                            break;
                        default:
                            keys.add(Byte.valueOf(TtfmUtil.KEY_NMBR[Character.getNumericValue(c)]));
                    }
                }
                break;
        }

        keys.add(Byte.valueOf((byte)13)); //setta menu

        // Unboxes the list into the array the RawStruct expects.
        byte[] bytesArray = new byte[keys.size()];
        for (int i=0; i<keys.size(); i++){
            bytesArray[i] = keys.get(i);
        }
        Log.e("WRITE", HexUtil.byteArrayToString(bytesArray));
        return bytesArray;
    }

    private void readLcdForLockState() {
        appendLog("Read lcd for lock state");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_LOCK_STATE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    /**
     * The request id follows mCurrentMenu, so the display reply is matched against that menu's
     * label.
     */
    private void readLcdForMenu() {
        appendLog("Read lcd for menu");
        sendInstrumentPacket(mReadLcdRequestIds[mCurrentMenu], Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    /**
     * Repeats the three navigation keys of gotoLockStateMenuAndRead, confirms, types the four keys
     * commented below and confirms again, all in one packet.
     */
    private void unlockTtfmAndNextOperation() {
        appendLog("Unlock ttfm");
        byte [] keys = new byte [] {
                                6, //0x00-1f
                                TtfmUtil.KEY_NMBR[4],
                                TtfmUtil.KEY_NMBR[7],
                                13, //setta menu
                                56,//I (ingresso) tasto "8"
                                55,//M (misura) tasto "7",
                                53,//E (esci) tasto "5"
                                56,//I (ingresso) tasto "8"
                                13, //setta menu
                                };
        Structure structure = new RawStruct(keys.length);
        structure.setValues(keys);
        sendInstrumentPacket(REQUEST_UNLOCK_AND_NEXT_OPERATION, Operation.MSG_SET_FLOW_KEYS, structure);
    }

    /**
     * Only the save sequence continues past the lock check. The response counter is reset so the
     * write steps start with a fresh count.
     */
    private void doAfterUnlock() {
        switch (mSequence) {
            case SEQUENCE_SAVE_SETTINGS:
                mResponseErrorCounter = 0;
                writeAllSettings();
                break;
            default:
                mWaitDialog.hide();
                appendLog(" - invalid sequence (310)");
                onCommunicationError(R.string.err_system, "Invalid sequence (310)");
                break;
        }
    }

    private void doAfterReadMenus() {
        // Any parse failure in the walk aborts here before the fields are touched. The error path
        // also sends the silent menu exit.
        if (mReadSettingsError) {
            updateConnectionStatus(ConnectionStatus.UNKNOWN);
            onCommunicationError(R.string.err_general, getString(R.string.exc_kpt_valore_non_valido));
            return;
        }
        updateConnectionStatus(ConnectionStatus.CONNECTED);

        // maps the instrument's output type index to the spinner position
        int selectedOutput = 0;
        // The instrument reports 0, 1, 4 or 5, which map to spinner positions 0..3.
        switch (mOutputTypeIndex) {
            case 0:
                selectedOutput = 0;
                break;
            case 1:
                selectedOutput = 1;
                break;
            case 4:
                selectedOutput = 2;
                break;
            case 5:
                selectedOutput = 3;
                break;
            default:
                // An unknown type shows an alert, but the spinner still falls back to position 0
                // and the scale fields are still filled.
                makeAlertDialog(R.string.dialog_error, R.string.act_kpt_rs485_ttfm_out_settings_err_output_setting);
                break;
        }
        spnOutputType.setSelection(selectedOutput);
        // This writes 4 as "4.0" and 1.0E7 as "10000000", never in exponent form, which saveSettings
        // refuses. That text is what gets typed back, '.' and trailing zero included, if the user
        // saves without editing.
        edtZeroScale.setText(BigDecimal.valueOf(mZeroScale).toPlainString());
        edtFullScale.setText(BigDecimal.valueOf(mFullScale).toPlainString());
        onCommunicationEnd();
    }

    /**
     * Positions 0 and 2 show a zero scale of 4 and positions 1 and 3 a zero scale of 0, with 20 as
     * full scale in every case. With no selection (position -1) the defaults 0 and 20 stay.
     */
    private void updateScaleLabels() {
        int zeroScale = 0;
        int fullScale = 20;
        switch (spnOutputType.getSelectedItemPosition()) {
            case 0:
                zeroScale = 4;
                fullScale = 20;
            break;
            case 1:
                zeroScale = 0;
                fullScale = 20;
                break;
            case 2:
                zeroScale = 4;
                fullScale = 20;
                break;
            case 3:
                zeroScale = 0;
                fullScale = 20;
                break;
        }
        txtZeroScale.setText(getString(R.string.act_kpt_rs485_ttfm_out_settings_output_zero_scale, zeroScale));
        txtFullScale.setText(getString(R.string.act_kpt_rs485_ttfm_out_settings_output_full_scale, fullScale));
    }

    /**
     * Uses its own request id so its response is only logged, since the error has already been
     * reported.
     */
    private void exitFlowMeterMenuAfterError() {
        appendLog("Exit menu after error");
        exitFlowMeterMenu(REQUEST_SILENT_EXIT_MENU);
    }

    private void exitFlowMeterMenu() {
        exitFlowMeterMenu(REQUEST_EXIT_MENU);
    }

    /**
     * Sends the single key 20 after DELAY_BEFORE_EXIT_MENU. The structure is built before posting
     * and captured as final by the Runnable.
     */
    private void exitFlowMeterMenu(final int requestId) {
        appendLog("Exit menu");
        byte [] keys = new byte [] {
                                20,
                                };
        final Structure structure = new RawStruct(keys.length);
        structure.setValues(keys);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                sendInstrumentPacket(requestId, Operation.MSG_SET_FLOW_KEYS, structure);
            }
        }, DELAY_BEFORE_EXIT_MENU);
    }

    /**
     * Builds and sends the packet directly with the connection's instrument id instead of going
     * through sendInstrumentPacket, and shows no wait dialog.
     */
    private void sendReadPacket() {
        InstrumentPacket packet = new InstrumentPacket(REQUEST_READ_VARS, Operation.GET_REGVAR, mInstrumentConnection.getIdInstrument(), new EmptyStruct());
        new StandardPacketExchanger.Builder(mInstrumentConnection, this)
            .create()
            .sendAndListen(packet);
    }

    /**
     * Calls the superclass first, then dispatches on the request id. Ids without a case, such as
     * REQUEST_READ_VARS, do nothing more here.
     */
    @Override
    public void onProcessFinish(AsyncResponse output, int requestId) {
        super.onProcessFinish(output, requestId);
        switch (requestId) {
            case REQUEST_READ_TTFM_STATE:
                // Transport errors are retried up to 3 times. The fourth ends the check with an
                // alert only, since no menu was entered.
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (101) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (101)");
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.err_general, getString(R.string.err_instrument_response_code, 101));
                    }
                    else {
                        readTtfmState();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket ttfmPacket = (InstrumentPacket)output.getData();
                if (ttfmPacket.getOperation() == Operation.GET_REGVAR) {
                    Structure structure = ttfmPacket.getStructure();
                    try {
                        VarsUtil vars = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
                        final VarInfo varQ = vars.get(VarsUtil.Var.Q);
                        boolean connected = false;
                        // The value of the Q variable decides the state. It counts as connected
                        // only if it parses as a double and is not infinite, and a parse failure
                        // leaves it not connected.
                        String strVal = structure.getValue(varQ.getLetturaStructFieldName()).toString();
                        mWaitDialog.hide();
                        try {
                            double dVal = Double.valueOf(strVal);
                            if (!Double.isInfinite(dVal)) {
                                connected = true;
                            }
                        }
                        catch (Exception exc) {

                        }
                        showStateDialog(connected);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                else {
                    appendLog(" - invalid response operation (501)");
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, getString(R.string.err_instrument_response_code, 501));
                }
                break;

            case REQUEST_ENTER_MENU:
                // Retries by sending the enter-menu command again, up to 3 retries.
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (410) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (410)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 410));
                    }
                    else {
                        enterFlowMeter();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetMenu = (InstrumentPacket)output.getData();
                if (packetMenu.getOperation() == Operation.ACK) {
                    // Waits DELAY_AFTER_ENTER_MENU before the first key packet, then branches on
                    // the sequence: save checks the lock state first, while read goes straight to
                    // the menu walk.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            switch (mSequence) {
                                case SEQUENCE_SAVE_SETTINGS:
                                    // Resets the counters so the lock-state step starts with a
                                    // fresh count.
                                    mResponseErrorCounter = 0;
                                    mGotoCounter = 1;
                                    gotoLockStateMenuAndRead();
                                    break;
                                case SEQUENCE_READ_INFO:
                                    readAllSettings();
                                    Log.d("TTFM2","finito enter");
                                    break;
                                default:
                                    mWaitDialog.hide();
                                    onCommunicationError(R.string.err_system, "Invalid sequence (300)");
                                    break;
                            }
                        }
                    }, DELAY_AFTER_ENTER_MENU);
                }
                else {
                    appendLog(" - invalid response operation (510)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 510));
                }
                break;
            case REQUEST_EXIT_MENU:
                // Exit failures are retried only in the save sequence, which is the only sequence
                // that sends REQUEST_EXIT_MENU.
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (413) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (413)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 413));
                    }
                    else {
                        switch (mSequence) {
                            case SEQUENCE_SAVE_SETTINGS:
                                exitFlowMeterMenu();
                                break;
                            default:
                                mWaitDialog.hide();
                                appendLog(" - invalid sequence (320)");
                                onCommunicationError(R.string.err_system, "Invalid sequence (320)");
                                break;
                        }
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetExitMenu = (InstrumentPacket)output.getData();
                // Only the exit ACK ends a save successfully: it re-enables the buttons later and
                // shows the done dialog.
                if (packetExitMenu.getOperation() == Operation.ACK) {
                    switch (mSequence) {
                        case SEQUENCE_SAVE_SETTINGS:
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
                }
                else {
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 513));
                }
                break;

            case REQUEST_SILENT_EXIT_MENU:
                // The outcome is only logged, because this exit follows an error that has already
                // been reported.
                if (output.isError()) {
                    appendLog(" - response error");
                    break;
                }
                appendLog(" - response ok");
                break;

            case REQUEST_GOTO_LOCK_STATE_AND_READ:
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (431) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (431)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 431));
                    }
                    else {
                        gotoLockStateMenuAndRead();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetGotoLockState = (InstrumentPacket)output.getData();
                if (packetGotoLockState.getOperation() == Operation.ACK) {
                    // Waits for the display to show the new screen before reading it, with a fresh
                    // read count for this navigation.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            readLcdForLockState();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (531)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 531));
                }
                break;

            case REQUEST_READ_LCD_FOR_LOCK_STATE:
                // Transport errors on the display read retry the read itself, not the navigation.
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (432) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (432)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 432));
                    }
                    else {
                        readLcdForLockState();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetReadLockStateLcd = (InstrumentPacket)output.getData();
                if (packetReadLockStateLcd.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                    String lcd = HexUtil.byteArrayToString(packetReadLockStateLcd.getStructure().getBytes());
                    // lcdHasFWError has already hidden the dialog, reported the error and sent the
                    // silent exit, so the sequence simply stops.
                    if (lcdHasFWError(lcd)) {
                        return; //interrompe la sequenza
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ ["+mGotoCounter+"."+mLcdReadCounter+"]");
                    // The code treats the first 20 characters as the label row and the rest as the
                    // value row, so the display string must be at least 20 characters long.
                    String lockState = lcd.substring(0,20).trim();
                    if (lockState.equals(TtfmUtil.MENU_LBL_LOCK_STATE)) {
                        appendLog(" - lcd match");
                        lockState = lcd.substring(20).trim();
                        if (lockState.equals(TtfmUtil.MENU_STR_LOCK_STATE_UNLOCKED)) {
                            doAfterUnlock();
                        }
                        else {
                            // The counter is reset so the unlock step's own retries start from
                            // zero.
                            mResponseErrorCounter = 0;
                            unlockTtfmAndNextOperation();
                        }
                    }
                    else {
                        appendLog(" - unrecognized lcd");
                        // A wrong label is reread up to MAX_READ_LCD_ATTEMPTS times, every
                        // DELAY_BEFORE_RETRY_CHECK_LCD ms. After that, the keys are sent again
                        // once, and then the step fails with code 632.
                        if (mLcdReadCounter<MAX_READ_LCD_ATTEMPTS) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    readLcdForLockState();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else {
                            if (mGotoCounter<MAX_GOTO_MENU_ATTEMPTS) {
                                mGotoCounter++;
                                gotoLockStateMenuAndRead();
                            }
                            else {
                                appendLog(" - too many attempts (632)");
                                mWaitDialog.hide();
                                onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 632));
                            }
                        }
                    }
                }
                else {
                    appendLog(" - invalid response operation (532)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 532));
                }
                break;

            case REQUEST_UNLOCK_AND_NEXT_OPERATION:
                // Unlock failures restart the save sequence from entering the menu, which leads
                // back through the lock check. mWriteErrorCounter is not reset there, so at most 3
                // restarts happen.
                if (output.isError()) {
                    mWriteErrorCounter++;
                    appendLog(" - response error (433) ["+mWriteErrorCounter+"]");
                    if (mWriteErrorCounter>3) {
                        appendLog(" - too many attempts (433)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 433));
                    }
                    else {
                        enterFlowMeter();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetUnlockAndNext = (InstrumentPacket)output.getData();
                if (packetUnlockAndNext.getOperation() == Operation.ACK) {
                    // After an acknowledged unlock, the write starts without reading the lock
                    // state again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            doAfterUnlock();
                        }
                    }, DELAY_AFTER_ENTER_MENU);
                }
                else {
                    appendLog(" - invalid response operation (533)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 533));
                }
                break;

            case REQUEST_GOTO_OUTPUT_SETTING_AND_READ:
            case REQUEST_GOTO_ZERO_SET_AND_READ:
            case REQUEST_GOTO_FULL_SET_AND_READ:
                Log.d("TTFM2","risposta lettura");
                // Unlike the other steps, a navigation error in the read walk fails at once, with
                // no retry.
                if (output.isError()) {
                    Log.d("TTFM2","errore");
                    appendLog(" - response error (481)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 481));
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetGotoMenu = (InstrumentPacket)output.getData();
                if (packetGotoMenu.getOperation() == Operation.ACK) {
                    // A new navigation clears the read count but not mGotoCounter, so the one
                    // re-navigation stays shared across menus.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            readLcdForMenu();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (581)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 581));
                }
                break;

            case REQUEST_READ_LCD_FOR_OUTPUT_SETTING:
            case REQUEST_READ_LCD_FOR_ZERO_SET:
            case REQUEST_READ_LCD_FOR_FULL_SET:
                if (output.isError()) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (482) ["+mResponseErrorCounter+"]");
                    if (mResponseErrorCounter>3) {
                        appendLog(" - too many attempts (482)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 482));
                    }
                    else {
                        readLcdForMenu();
                    }
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetReadMenuLcd = (InstrumentPacket)output.getData();
                if (packetReadMenuLcd.getOperation() == Operation.MSG_GET_FLOW_LCD) {
                    String lcd = HexUtil.byteArrayToString(packetReadMenuLcd.getStructure().getBytes());
                    if (lcdHasFWError(lcd)) {
                        Log.d("TTFM2","has error");
                        return; //interrompe la sequenza
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ ["+mGotoCounter+"."+mLcdReadCounter+"]");
                    // Compares only as many leading characters as the expected label has, after
                    // trimming, against that label.
                    String menuLabel = lcd.substring(0,mLcdLabels[mCurrentMenu].length()).trim();
                    if (menuLabel.equals(mLcdLabels[mCurrentMenu])) {
                        appendLog(" - lcd match");
                        // The value row starts at character 20 and is parsed by updateMenuValue,
                        // which only sets flags on failure. Errors are checked once all menus are
                        // read.
                        updateMenuValue(mMenuIndexes[mCurrentMenu], lcd.substring(20));
                        // Advances to the next menu, or on the last one hides the dialog and
                        // applies the results.
                        if (mCurrentMenu<mMenuIndexes.length-1) {
                            gotoNextMenuAndRead();
                        }
                        else {
                            mWaitDialog.hide();
                            doAfterReadMenus();
                        }
                    }
                    else {
                        appendLog(" - unrecognized lcd");
                        if (mLcdReadCounter<MAX_READ_LCD_ATTEMPTS) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    readLcdForMenu();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else {
                            if (mGotoCounter<MAX_GOTO_MENU_ATTEMPTS) {
                                mGotoCounter++;
                                gotoCurrentMenuAndRead();
                            }
                            else {
                                appendLog(" - too many attempts (682)");
                                mWaitDialog.hide();
                                onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 682));
                            }
                        }
                    }
                }
                else {
                    appendLog(" - invalid response operation (582)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 582));
                }
                break;

            case REQUEST_GOTO_MENU_AND_SET_OUTPUT:
            case REQUEST_GOTO_MENU_AND_SET_ZERO:
            case REQUEST_GOTO_MENU_AND_SET_FULL:
                // A write error fails at once, with no retry.
                if (output.isError()) {
                    appendLog(" - response error (440)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 440));
                    break;
                }
                appendLog(" - response ok");
                InstrumentPacket packetWriteMenu = (InstrumentPacket)output.getData();
                if (packetWriteMenu.getOperation() == Operation.ACK) {
                    // Waits DELAY_BEFORE_WRITE_MENU before the next menu's packet. After the last
                    // menu the dialog is hidden and the exit key is sent, which then finishes the
                    // save.
                    if (mCurrentMenu<mMenuIndexes.length-1) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                gotoNextMenuAndWrite();
                            }
                        }, DELAY_BEFORE_WRITE_MENU);
                    }
                    else {
                        mWaitDialog.hide();
                        exitFlowMeterMenu();
                    }
                }
                else {
                    appendLog(" - invalid response operation (540)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general, getString(R.string.err_instrument_response_code, 540));
                }
                break;
        }
    }

    private void onCommunicationStart() {
        // Stops the periodic state check so it does not interleave with the sequence's packets.
        stopCaseStateCheck();
        toggleButtons(false);
    }

    private void onCommunicationEnd() {
        // Re-enables the buttons 7500 ms later. toggleButtons reads mConnectionStatus when it
        // runs, so status changes made after this call still decide the save button.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toggleButtons(true);
                startCaseStateCheck();
            }
        }, 7500);
    }

    /**
     * The init button follows the flag, while save also requires CONNECTED. A save therefore needs
     * a successful read first.
     */
    private void toggleButtons(boolean enabled) {
        findViewById(R.id.btnInitTtfm).setEnabled(enabled);
        boolean buttonsEnabled = enabled;
        if (mConnectionStatus != ConnectionStatus.CONNECTED) {
            buttonsEnabled = false;
        }
        findViewById(R.id.btnSaveSettings).setEnabled(buttonsEnabled);
    }

    /**
     * Sends the silent exit (itself delayed DELAY_BEFORE_EXIT_MENU) before the alert, so the
     * instrument leaves its menu whichever step failed, and the buttons come back after the usual
     * pause.
     */
    private void onCommunicationError(int titleId, String message) {
        exitFlowMeterMenuAfterError();
        makeAlertDialog(titleId, message);
        onCommunicationEnd();
    }

    /**
     * The form hooks are left empty because the fields are filled and read directly by the
     * sequence code.
     */
    @Override
    protected void setFormError(String fieldName, String message) {
    }

    @Override
    protected void clearFormErrors() {
    }

    @Override
    protected void updateFieldsFromData() {
    }

    @Override
    protected void updateDataFromFields() throws Exception {
    }

    private void showStateDialog(boolean connected) {
        // Retry re-runs readTtfmState, and cancel only closes the dialog. It is not cancelable any
        // other way.
        String msg = connected ? "TTFM connesso" : "TTFM non rilevato";
        int tit = connected ? R.string.dialog_info : R.string.dialog_warning;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tit)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        readTtfmState();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void appendLog(String text) {
        if (mLogActive && mLoggerUtil!=null) {
            mLoggerUtil.appendLog(text);
        }
        else {
            Log.d("TTFM", text);
        }
    }

    /**
     * DISCONNECTED shows the "check" text, and both null and UNKNOWN show the unknown text.
     */
    private void updateConnectionStatus(ConnectionStatus status) {
        mConnectionStatus = status;
        switch (mConnectionStatus) {
            case CONNECTED:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_out_settings_connection_status_connected);
                break;
            case DISCONNECTED:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_out_settings_connection_status_check);
                break;
            default:
                txtConnectionStateValue.setText(R.string.act_kpt_rs485_ttfm_out_settings_connection_status_unknown);
                break;
        }
    }

    private void updateMenuValue(int index, String strValue) {
        TtfmUtil ttfmUtil = new TtfmUtil();
        double dVal;
        switch (index) {
            case TtfmUtil.MENU_OUTPUT_SETTING:
                // The output type must be the trimmed text before the first '.'. A value such as
                // "4.xx" gives 4, while a value with no '.' or a non-numeric prefix sets
                // mReadSettingsError.
                String [] out = strValue.split("\\.");
                try {
                    if (out.length>1) {
                        mOutputTypeIndex = Integer.valueOf(out[0].trim());
                    }
                    else {
                        throw new Exception("invalid");
                    }
                }
                catch (Exception exc) {
                    mReadSettingsError = true;
                }
                break;
            case TtfmUtil.MENU_OUTPUT_ZERO_SCALE:
                try {
                    // Any exception from the conversion sets mReadSettingsError and keeps the
                    // previous value.
                    dVal = ttfmUtil.doubleFromString(strValue);
                    mZeroScale = dVal;
                }
                catch (Exception exc) {
                    mReadSettingsError = true;
                }
                break;
            case TtfmUtil.MENU_OUTPUT_FULL_SCALE:
                try {
                    dVal = ttfmUtil.doubleFromString(strValue);
                    mFullScale = dVal;
                }
                catch (Exception exc) {
                    mReadSettingsError = true;
                }
                break;
        }
    }

    /**
     * Checks the display for a firmware error, reports it, and updates the connection status
     * either way. This is why every display read also marks the connection.
     */
    private boolean lcdHasFWError(String lcd) {
        boolean hasError = false;
        int errCode = 0;
        String errorLabel = "";

        appendLog(" - --------------------");
        appendLog(" - "+lcd.substring(0,20));
        appendLog(" - "+lcd.substring(20));
        appendLog(" - --------------------");

        // firmware errors are shown as "$<code>$..."
        if (lcd.charAt(0)=='$') {
            int i = lcd.indexOf('$', 1);
            if (i!=-1) {
                String strErrCode = lcd.substring(1,i);
                try {
                    errCode = Integer.parseInt(strErrCode);
                    hasError = true;
                    errorLabel = "FW error "+errCode;

                    Resources resources = getResources();
                    final String packageName = getPackageName();
                    // Looks up a string resource named after the code. When none exists,
                    // getIdentifier returns 0 and getString throws, so the label stays "FW error
                    // N" while hasError remains true.
                    int resId = resources.getIdentifier("msg_kpt_instrument_"+strErrCode, "string", packageName);
                    errorLabel = resources.getString(resId);
                }
                catch (Exception exc) {

                }
            }
        }

        if (hasError) {
            mWaitDialog.hide();
            appendLog(" - FW error "+errCode);
            onCommunicationError(R.string.err_general, errorLabel);
            // This status is set after onCommunicationError, which is still before the delayed
            // button update reads it.
            if (errCode==40) {
                updateConnectionStatus(ConnectionStatus.DISCONNECTED);
            }
            else {
                updateConnectionStatus(ConnectionStatus.UNKNOWN);
            }
        }
        else {
            updateConnectionStatus(ConnectionStatus.CONNECTED);
        }
        return hasError;
    }
}
