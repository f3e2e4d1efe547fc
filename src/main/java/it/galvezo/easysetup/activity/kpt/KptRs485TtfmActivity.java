package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.TtfmMenu;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.TtfmUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on members not declared here and so inherited through ActivityConfig:
 * mInstrumentConnection, mWaitDialog, mManagedStrustures, mActualProfile, sendInstrumentPacket,
 * closeWithError, makeAlertDialog, hasChanged, saveAndUpload, restoreInstrumentProfile and the
 * case state check. The overridden updateDataFromFields, updateFieldsFromData, clearFormErrors,
 * setFormError and goBack are hooks declared by that base class.
 */
public class KptRs485TtfmActivity extends ActivityConfig {

    private final String TAG = "KptRs485TtfmActivity";
    /**
     * Request codes tag each packet passed to sendInstrumentPacket and come back as the request
     * argument of onProcessFinish, whose switch picks the next step from them. Every code must
     * stay distinct. The retry paths re-send with the same code, so a repeated reply lands in the
     * same case.
     */
    private final int REQUEST_READ_TTFM_STATE = 100;
    /**
     * Real-time polls for the calibration wizard; their replies never touch the error counters and
     * only schedule the next poll while refresh is enabled.
     */
    private final int REQUEST_READ_REAL_TIME_DATA = 120;
    /**
     * Entering the menu is shared by all three sequences; the reply handler branches on the
     * sequence field to choose language selection or the lock-state check.
     */
    private final int REQUEST_ENTER_MENU = 130;
    /**
     * Normal exit, whose acknowledgement finishes the current sequence. REQUEST_SILENT_EXIT_MENU
     * sends the same bytes after an error, but its reply is only logged, so an error path cannot
     * restart a finished sequence.
     */
    private final int REQUEST_EXIT_MENU = 131;
    private final int REQUEST_SILENT_EXIT_MENU = 132;
    /**
     * The four language codes form a loop: navigate to the language menu and read the LCD. If the
     * value shown is not the wanted language, step to the next one and read again, until it
     * appears or the first value returns.
     */
    private final int REQUEST_GOTO_LANGUAGE_AND_SET = 150;
    private final int REQUEST_READ_LCD_FOR_LANGUAGE = 151;
    private final int REQUEST_SET_NEXT_LANGUAGE = 152;
    private final int REQUEST_READ_LCD_FOR_NEXT_LANGUAGE = 153;
    /**
     * Per-menu read pair: navigate to a menu, then read and parse the LCD; a successful parse
     * advances to the next entry of mMenus.
     */
    private final int REQUEST_GOTO_MENU_AND_READ_LCD = 181;
    private final int REQUEST_READ_LCD_AND_NEXT_MENU = 182;
    /**
     * Lock-state pair and unlock packet, used only by the write and reset sequences before they
     * send any change to the device.
     */
    private final int REQUEST_GOTO_LOCK_STATE_AND_READ = 255;
    private final int REQUEST_READ_LCD_FOR_LOCK_STATE = 256;
    private final int REQUEST_UNLOCK_AND_NEXT_OPERATION = 260;
    /**
     * One packet per changed menu, carrying navigation, value keys and closing bytes; its
     * acknowledgement advances to the next entry of mMenusToBeSaved.
     */
    private final int REQUEST_GOTO_MENU_AND_WRITE = 270;
    /**
     * After all writes, menu 25 is navigated to and its LCD parsed into mTtfmUtilSaved, so the
     * form and calibration wizard show the value now on the device.
     */
    private final int REQUEST_GOTO_T_DISTANCE_AND_READ = 300;
    private final int REQUEST_READ_LCD_FOR_T_DISTANCE = 301;
    /**
     * The totals reset sends one key packet and, unlike the other steps, gives up on the first
     * error response.
     */
    private final int REQUEST_GOTO_MENU_AND_RESET_TOTES = 351;
    /**
     * Milliseconds between the reply to one real-time poll and the sending of the next one.
     */
    private final int TIME_REFRESH_READ_DATA = 1000;
    /**
     * Wait after an acknowledged navigation before the first LCD read, and the shorter wait before
     * each reread of a display that did not match the expected text.
     */
    private final int DELAY_BEFORE_CHECK_LCD = 820;
    private final int DELAY_BEFORE_RETRY_CHECK_LCD = 280;
    /**
     * With 5 reads per navigation and 2 navigations, a menu gets at most 5 × 2 = 10 LCD reads,
     * because mGotoCounter starts at 1 and mLcdReadCounter restarts at 0 after every acknowledged
     * navigation.
     */
    private final int MAX_READ_LCD_ATTEMPTS = 5;
    private final int MAX_GOTO_MENU_ATTEMPTS = 2;
    /**
     * Delays in milliseconds: 200 before reading the transducer distance after the last write, 350
     * after entering the menu, 500 between an acknowledged write or unlock and the next step, and
     * 4000 between the acknowledged exit of a write sequence and its completion.
     */
    private final int DELAY_BEFORE_READ_TRASNDUCER_DISTANCE = 200;
    private final int DELAY_AFTER_ENTER_MENU = 350;
    private final int DELAY_BEFORE_WRITE_MENU = 500;
    private final int DELAY_AFTER_EXIT_MENU = 4000;
    /**
     * Selects what the shared steps do next: the REQUEST_ENTER_MENU and REQUEST_EXIT_MENU handlers
     * and the doAfter methods switch on it. It is assigned by the three enterFlowMeterMenuAnd
     * methods before any packet is sent. It starts as null, and switching on a null enum throws
     * NullPointerException, so those handlers must run only after one of these methods.
     */
    private enum Sequence {
        SEQUENCE_READ_MENUS,
        SEQUENCE_WRITE_MENUS,
        SEQUENCE_RESET_TOTES
    }
    private Sequence sequence = null;


    /**
     * Shows menu 25 as read back from the device; updateDataFromFields never copies it into
     * mTtfmUtilActual, so edits to this field are not written.
     */
    private EditText edtTransducerDistance;

    /**
     * Each form field maps to one menu index; updateDataFromFields and setFormError show which
     * index belongs to which widget.
     */
    private EditText edtCircumference;
    private EditText edtExternalDiameter;
    private EditText edtPipeThickness;
    private EditText edtInternalDiameter;
    private Spinner spnPipeMaterial;
    private EditText edtPipeSoundSpeed;
    private Spinner spnCoatingMaterial;
    private EditText edtCoatingSoundSpeed;
    private EditText edtCoatingThickness;
    private Spinner spnLiquidType;
    private EditText edtLiquidSoundSpeed;
    private Spinner spnTransducerType;
    private Spinner spnMountingMode;
    private Spinner spnHoldLowSignal;
    private EditText edtEmptyPipe;
    private Spinner spnMeasurementSystem;
    private Spinner spnVolumeMu;
    private Spinner spnTimeMu;
    private Spinner spnToteMultiplier;
    private Spinner spnEnableTotes;
    private EditText edtDamping;
    private EditText edtLowFlowCutoff;
    private EditText edtScaleFactor;

    /**
     * Unit labels beside the optional sound speed and coating thickness fields; they are enabled
     * and disabled together with their field.
     */
    private TextView txtPipeSoundSpeedMu;
    private TextView txtCoatingSoundSpeedMu;
    private TextView txtCoatingThicknessMu;
    private TextView txtLiquidSoundSpeedMu;
    private Button btnSaveAndUpload;


    /**
     * mTtfmUtilSaved holds the values read from the device, updated after a successful write;
     * mTtfmUtilActual holds the values taken from the form. populateToBeSaved compares the two
     * menu by menu, and only the differences are written.
     */
    private TtfmUtil mTtfmUtilSaved;
    private TtfmUtil mTtfmUtilActual;

    /**
     * Gates the real-time poll chain. It is true from onCreate and false only while the
     * calibration wizard is open; onPause and the wizard's close button set it back to true.
     * readRealTimeData checks it at send time, so a poll already scheduled stops the chain once it
     * is set.
     */
    private boolean mRefreshDisabled;
    /**
     * Created during construction, so its delayed runnables run on the thread that built the
     * activity.
     */
    private final Handler mRefreshHandler = new Handler();

    private KptRs485TtfmCalibrationWizardDialog mKptRs485TtfmCalibrationWizardDialog;

    /**
     * mResponseErrorCounter counts failed replies for the current navigation or read step; the
     * handlers give up when it exceeds 3, so four consecutive failures end the sequence.
     * mWriteErrorCounter does the same for unlock and write packets. mGotoCounter counts
     * navigations to the current menu, and mLcdReadCounter counts LCD reads since the last
     * navigation.
     */
    private int mResponseErrorCounter;
    private int mWriteErrorCounter;
    private int mGotoCounter;
    private int mLcdReadCounter;
    /**
     * mMenus is the list walked during a read; mMenusToBeSaved is rebuilt by populateToBeSaved and
     * walked during a write. The two request indices point into those lists and start at -1, so
     * the first increment lands on 0.
     */
    private ArrayList<TtfmMenu> mMenus;
    private ArrayList<TtfmMenu> mMenusToBeSaved;
    private int mCurrentMenuReadRequestIndex;
    private int mCurrentMenuWriteRequestIndex;

    /**
     * Language search state: firstLanguage is the value shown when the search began and
     * previousLanguage the last value seen. Together they let the loop tell an unchanged display
     * from a full cycle back to the start.
     */
    private String firstLanguage             = "";
    private String previousLanguage          = "";
    /**
     * Prefix matched with startsWith against the LCD value to decide that the wanted language is
     * already set.
     */
    private final String ITALIAN          = "Italiano";

    /**
     * Indices returned by mManagedStrustures.addStructures in onCreate; saveMeasureUnits later
     * uses them to fetch the actual general and varlog structures. They stay 0 if the structure
     * setup in onCreate throws.
     */
    private int mGeneralStructIndex;
    private int mVarlogStructIndex;

    /**
     * Set once a full read has completed; until then goBack closes without comparing anything.
     */
    private boolean mTtfmReaded;

    /**
     * True while code is filling fields, so the four geometry TextWatchers return at once instead
     * of recomputing from half-updated values and setting each other's text in a loop.
     */
    private boolean mBlockTextChange;

    private LoggerUtil mLoggerUtil;
    /**
     * When false, or when no LoggerUtil was made, appendLog writes to logcat instead of the file
     * log.
     */
    private boolean mLogActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hardware and connection checks come before any state is built; closeWithError
        // followed by return stops onCreate, leaving the views and listeners unset.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_ttfm);

        if( ! FactoryConfig.getInstance().hasRS485() ) {
            closeWithError(R.string.act_kpt_rs485_err_no_hardware);
            return;
        }

        if( ! mInstrumentConnection.isConnected() ) {
            closeWithError(R.string.act_kpt_rs485_ttfm_err_connection_mandatory);
            return;
        }

        // Both menu holders exist before the state probe is sent, since every later step reads or
        // writes them.
        mTtfmUtilSaved = new TtfmUtil();
        mTtfmUtilActual = new TtfmUtil();

        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        // File logging is an advanced setting; the keep-alive value is passed on to LoggerUtil
        // boxed as an Integer.
        mLogActive = advancedSettingsUtil.isLogTtfmEnabled();

        if( mLogActive ) {

            int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
            mLoggerUtil = new LoggerUtil(this, "ttfm", Integer.valueOf(logKeepAlive));
        }
        // Two empty entries separate this session from earlier ones in the log.
        appendLog("");
        appendLog("");
        appendLog("TTFM init");

        // Polling stays off until the wizard opens, and the probe starts its retry count at zero.
        // readTtfmState shows the wait dialog and sends GET_REGVAR; if a device answers, its reply
        // starts the read sequence.
        mRefreshDisabled = true;
        appendLog(" - mResponseErrorCounter = 0");
        mResponseErrorCounter = 0;
        readTtfmState();

        // The wizard dialog is created once and reused; showCalibrationWizard sets its title and
        // close button each time it is shown.
        mKptRs485TtfmCalibrationWizardDialog = new KptRs485TtfmCalibrationWizardDialog(this);

        btnSaveAndUpload = (Button) findViewById(R.id.btnSaveAndUpload);

        edtTransducerDistance = (EditText) findViewById(R.id.edtTransducerDistance);

        edtCircumference = (EditText) findViewById(R.id.edtCircumference);
        edtExternalDiameter = (EditText) findViewById(R.id.edtExternalDiameter);
        edtPipeThickness = (EditText) findViewById(R.id.edtPipeThickness);
        edtInternalDiameter = (EditText) findViewById(R.id.edtInternalDiameter);
        spnPipeMaterial = (Spinner) findViewById(R.id.spnPipeMaterial);
        edtPipeSoundSpeed = (EditText) findViewById(R.id.edtPipeSoundSpeed);
        txtPipeSoundSpeedMu = (TextView) findViewById(R.id.txtPipeSoundSpeedMu);
        spnCoatingMaterial = (Spinner) findViewById(R.id.spnCoatingMaterial);
        edtCoatingSoundSpeed = (EditText) findViewById(R.id.edtCoatingSoundSpeed);
        txtCoatingSoundSpeedMu = (TextView) findViewById(R.id.txtCoatingSoundSpeedMu);
        edtCoatingThickness = (EditText) findViewById(R.id.edtCoatingThickness);
        txtCoatingThicknessMu = (TextView) findViewById(R.id.txtCoatingThicknessMu);
        spnLiquidType = (Spinner) findViewById(R.id.spnLiquidType);
        edtLiquidSoundSpeed = (EditText) findViewById(R.id.edtLiquidSoundSpeed);
        txtLiquidSoundSpeedMu = (TextView) findViewById(R.id.txtLiquidSoundSpeedMu);
        spnTransducerType = (Spinner) findViewById(R.id.spnTransducerType);
        spnMountingMode = (Spinner) findViewById(R.id.spnMountingMode);
        spnHoldLowSignal = (Spinner) findViewById(R.id.spnHoldLowSignal);
        edtEmptyPipe = (EditText) findViewById(R.id.edtEmptyPipe);
        spnMeasurementSystem = (Spinner) findViewById(R.id.spnMeasurementSystem);
        spnVolumeMu = (Spinner) findViewById(R.id.spnVolumeMu);
        spnTimeMu = (Spinner) findViewById(R.id.spnTimeMu);
        spnToteMultiplier = (Spinner) findViewById(R.id.spnToteMultiplier);
        spnEnableTotes = (Spinner) findViewById(R.id.spnEnableTotes);
        edtDamping = (EditText) findViewById(R.id.edtDamping);
        edtLowFlowCutoff = (EditText) findViewById(R.id.edtLowFlowCutoff);
        edtScaleFactor = (EditText) findViewById(R.id.edtScaleFactor);

        // Each of the four geometry fields recomputes the others when it changes; the TextWatcher
        // fields at the end of the class hold the formulas.
        edtCircumference.addTextChangedListener(edtCircumferenceTextWatcher);
        edtExternalDiameter.addTextChangedListener(edtExternalDiameterTextWatcher);
        edtPipeThickness.addTextChangedListener(edtPipeThicknessTextWatcher);
        edtInternalDiameter.addTextChangedListener(edtInternalDiameterTextWatcher);

        // Spinners are made focusable in touch mode, as the edit fields are.
        spnPipeMaterial.setFocusableInTouchMode(true);
        spnCoatingMaterial.setFocusableInTouchMode(true);
        spnLiquidType.setFocusableInTouchMode(true);
        spnTransducerType.setFocusableInTouchMode(true);
        spnMountingMode.setFocusableInTouchMode(true);
        spnHoldLowSignal.setFocusableInTouchMode(true);
        spnMeasurementSystem.setFocusableInTouchMode(true);
        spnVolumeMu.setFocusableInTouchMode(true);
        spnTimeMu.setFocusableInTouchMode(true);
        spnToteMultiplier.setFocusableInTouchMode(true);
        spnEnableTotes.setFocusableInTouchMode(true);

        spnPipeMaterial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions sit one above the menu value (see updateDataFromFields), so
                // position 10 here is pipe material value 9. Only that choice enables the pipe
                // sound speed field and its unit label.
                boolean enable = spnPipeMaterial.getSelectedItemPosition() == 10 ? true : false;
                edtPipeSoundSpeed.setEnabled(enable);
                txtPipeSoundSpeedMu.setEnabled(enable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnCoatingMaterial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 12 (coating value 11) enables coating sound speed. Positions above 1
                // (values above 0) enable coating thickness, so positions 0 and 1 disable it.
                boolean enable = spnCoatingMaterial.getSelectedItemPosition() == 12 ? true : false;
                edtCoatingSoundSpeed.setEnabled(enable);
                txtCoatingSoundSpeedMu.setEnabled(enable);
                enable = spnCoatingMaterial.getSelectedItemPosition() > 1 ? true : false;
                edtCoatingThickness.setEnabled(enable);
                txtCoatingThicknessMu.setEnabled(enable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnLiquidType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 4 (liquid value 3) is the only choice that enables the liquid sound
                // speed field.
                boolean enable = spnLiquidType.getSelectedItemPosition() == 4 ? true : false;
                edtLiquidSoundSpeed.setEnabled(enable);
                txtLiquidSoundSpeedMu.setEnabled(enable);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Takes the general and varlog structures of the current profile and registers two new
        // structures built from each, together with that structure's operation set.
        // saveMeasureUnits later edits the actual structure by the returned index. A failure here
        // is only printed, leaving both indices at 0.
        try {
            ProfileService.AvailableStructs availableStructs = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct original = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(original), new GeneralCfgStruct(original), availableStructs.getOperationSet());

            availableStructs = ProfileService.AvailableStructs.CFG_VARLOG;
            VarlogCfgStruct varlogOriginal = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);
            mVarlogStructIndex = mManagedStrustures.addStructures(new VarlogCfgStruct(varlogOriginal), new VarlogCfgStruct(varlogOriginal), availableStructs.getOperationSet());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll chain when the screen leaves the foreground; a poll already posted sees
        // the flag and does not send.
        mRefreshDisabled = true;
    }

    @Override
    protected void updateDataFromFields() {
        // In mTtfmUtilActual
        try {
            // Writes form text into mTtfmUtilActual by menu index, leaving parsing and validity to
            // TtfmUtil. One try covers every call, so the first exception skips every menu after
            // it. Menu 25, the transducer distance, is never taken from the form.
            mTtfmUtilActual.setMenuValue(10, edtCircumference.getText().toString());
            mTtfmUtilActual.setMenuValue(11, edtExternalDiameter.getText().toString());
            mTtfmUtilActual.setMenuValue(12, edtPipeThickness.getText().toString());
            mTtfmUtilActual.setMenuValue(13, edtInternalDiameter.getText().toString());
            // Spinners store position - 1: position 3 becomes "2", and the leading position 0
            // becomes "-1".
            mTtfmUtilActual.setMenuValue(14, String.valueOf(spnPipeMaterial.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(15, edtPipeSoundSpeed.getText().toString());
            mTtfmUtilActual.setMenuValue(16, String.valueOf(spnCoatingMaterial.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(17, edtCoatingSoundSpeed.getText().toString());
            mTtfmUtilActual.setMenuValue(18, edtCoatingThickness.getText().toString());
            mTtfmUtilActual.setMenuValue(20, String.valueOf(spnLiquidType.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(21, edtLiquidSoundSpeed.getText().toString());
            mTtfmUtilActual.setMenuValue(23, String.valueOf(spnTransducerType.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(24, String.valueOf(spnMountingMode.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(28, String.valueOf(spnHoldLowSignal.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(29, edtEmptyPipe.getText().toString());
            mTtfmUtilActual.setMenuValue(30, String.valueOf(spnMeasurementSystem.getSelectedItemPosition() - 1));

            // Menu 31 packs both units as time + volume × 100. Volume position 2 and time position
            // 3 give 1 and 2, so "102". updateFieldsFromData and saveMeasureUnits split it back
            // with /100 and %100.
            int volumeMu = (spnVolumeMu.getSelectedItemPosition() - 1);
            int timeMu = (spnTimeMu.getSelectedItemPosition() - 1);
            mTtfmUtilActual.setMenuValue(31, String.valueOf(timeMu + volumeMu * 100));

            mTtfmUtilActual.setMenuValue(33, String.valueOf(spnToteMultiplier.getSelectedItemPosition() - 1));
            // One spinner drives menus 34, 35 and 36, so here all three get the same value.
            mTtfmUtilActual.setMenuValue(34, String.valueOf(spnEnableTotes.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(35, String.valueOf(spnEnableTotes.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(36, String.valueOf(spnEnableTotes.getSelectedItemPosition() - 1));
            mTtfmUtilActual.setMenuValue(40, edtDamping.getText().toString());
            mTtfmUtilActual.setMenuValue(41, edtLowFlowCutoff.getText().toString());
            mTtfmUtilActual.setMenuValue(45, edtScaleFactor.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {

        // Stops the geometry watchers while saved values are placed in the fields; without it,
        // setting the circumference would overwrite the diameters before their own saved values
        // are set.
        mBlockTextChange = true;

        try {
            // Fields come from mTtfmUtilSaved, the device values, not from the form copy.
            edtTransducerDistance.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(25));
            edtCircumference.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(10));
            edtExternalDiameter.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(11));
            edtPipeThickness.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(12));
            edtInternalDiameter.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(13));
            // Adds 1 to undo the position - 1 mapping; a menu value of -1 selects the leading
            // position 0.
            spnPipeMaterial.setSelection(mTtfmUtilSaved.getPositionMenuValue(14) + 1);

            edtPipeSoundSpeed.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(15));
            // The enabled state of the sound speed fields follows TtfmUtil.isEnabled for the saved
            // menu, while coating thickness uses isDisabled negated. These match the checks made
            // in validateMenus and readMenu.
            edtPipeSoundSpeed.setEnabled(mTtfmUtilSaved.isEnabled(15));
            txtPipeSoundSpeedMu.setEnabled(mTtfmUtilSaved.isEnabled(15));

            spnCoatingMaterial.setSelection(mTtfmUtilSaved.getPositionMenuValue(16) + 1);

            edtCoatingSoundSpeed.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(17));
            edtCoatingSoundSpeed.setEnabled(mTtfmUtilSaved.isEnabled(17));
            txtCoatingSoundSpeedMu.setEnabled(mTtfmUtilSaved.isEnabled(17));

            edtCoatingThickness.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(18));
            edtCoatingThickness.setEnabled(! mTtfmUtilSaved.isDisabled(18));
            txtCoatingThicknessMu.setEnabled(! mTtfmUtilSaved.isDisabled(18));

            spnLiquidType.setSelection(mTtfmUtilSaved.getPositionMenuValue(20) + 1);

            edtLiquidSoundSpeed.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(21));
            edtLiquidSoundSpeed.setEnabled(mTtfmUtilSaved.isEnabled(21));
            txtLiquidSoundSpeedMu.setEnabled(mTtfmUtilSaved.isEnabled(21));

            spnTransducerType.setSelection(mTtfmUtilSaved.getPositionMenuValue(23) + 1);
            spnMountingMode.setSelection(mTtfmUtilSaved.getPositionMenuValue(24) + 1);
            spnHoldLowSignal.setSelection(mTtfmUtilSaved.getPositionMenuValue(28) + 1);

            edtEmptyPipe.setText(mTtfmUtilSaved.getIntegerMenuValueAsText(29));

            spnMeasurementSystem.setSelection(mTtfmUtilSaved.getPositionMenuValue(30) + 1);


            // Splits menu 31: 102 gives volume 1 and time 2, so positions 2 and 3. A negative
            // value leaves both at -1, which selects position 0 in both spinners.
            int valumeTimeUm = mTtfmUtilSaved.getPositionMenuValue(31);
            int volumeUm = -1;
            int timeUm = -1;
            if( valumeTimeUm >= 0 ){
                volumeUm = valumeTimeUm/100;
                timeUm = valumeTimeUm%100;
            }
            spnVolumeMu.setSelection(volumeUm + 1);
            spnTimeMu.setSelection(timeUm + 1);

            spnToteMultiplier.setSelection(mTtfmUtilSaved.getPositionMenuValue(33) + 1);
            // The single totes spinner can show one value only when menus 34, 35 and 36 agree.
            int enableTotes1 = mTtfmUtilSaved.getPositionMenuValue(34);
            int enableTotes2 = mTtfmUtilSaved.getPositionMenuValue(35);
            int enableTotes3 = mTtfmUtilSaved.getPositionMenuValue(36);
            if( enableTotes1 == enableTotes2 && enableTotes2 == enableTotes3  ) {
                spnEnableTotes.setSelection(enableTotes1 + 1);
            }
            else {
                // On disagreement position 0 is shown; a later updateDataFromFields then writes -1
                // to all three menus.
                spnEnableTotes.setSelection(0);
            }

            edtDamping.setText(mTtfmUtilSaved.getIntegerMenuValueAsText(40));
            edtLowFlowCutoff.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(41));
            edtScaleFactor.setText(mTtfmUtilSaved.getDoubleMenuValueAsText(45));
        }
        catch( Exception e ) {
            // Any exception stops filling the remaining fields and shows a system error. The flag
            // below is cleared after the catch, so the watchers resume in both cases.
            e.printStackTrace();
            makeAlertDialog(getString(R.string.dialog_system_error), R.string.act_kpt_rs485_ttfm_err_gui);
        }

        mBlockTextChange = false;

    }

    /**
     * After a read, warns about saved menus whose value is not valid although the menu is enabled
     * and not disabled, listing each label under one heading. An exception on one menu skips only
     * that menu, and no dialog appears when none are invalid.
     */
    private void checkInvalidFields() {
        String invalidFields = getString(R.string.act_kpt_rs485_ttfm_err_invalid_vars);
        boolean allValid = true;

        for (TtfmMenu ttfmMenu : mTtfmUtilSaved.getMenus()) {

            try {
                if ( ! ttfmMenu.isValid() && mTtfmUtilSaved.isEnabled(ttfmMenu.getIndex()) && ! mTtfmUtilSaved.isDisabled(ttfmMenu.getIndex())) {
                    Log.i("CHECKFIELDS", ttfmMenu.getLabel());
                    allValid = false;
                    invalidFields += "\n - " + getString(ttfmMenu.getAppLabelResourceId());
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        if( ! allValid ) {
            makeAlertDialog(R.string.dialog_warning, invalidFields);
        }
    }

    @Override
    protected void clearFormErrors() {
        // Clears every widget that setFormError can mark.
        clearFieldError(edtCircumference);
        clearFieldError(edtExternalDiameter);
        clearFieldError(edtPipeThickness);
        clearFieldError(edtInternalDiameter);
        clearFieldError(spnPipeMaterial);
        clearFieldError(edtPipeSoundSpeed);
        clearFieldError(spnCoatingMaterial);
        clearFieldError(edtCoatingSoundSpeed);
        clearFieldError(edtCoatingThickness);
        clearFieldError(spnLiquidType);
        clearFieldError(edtLiquidSoundSpeed);
        clearFieldError(spnTransducerType);
        clearFieldError(spnMountingMode);
        clearFieldError(spnHoldLowSignal);
        clearFieldError(edtEmptyPipe);
        clearFieldError(spnMeasurementSystem);
        clearFieldError(spnVolumeMu);
        clearFieldError(spnTimeMu);
        clearFieldError(spnToteMultiplier);
        clearFieldError(spnEnableTotes);
        clearFieldError(edtDamping);
        clearFieldError(edtLowFlowCutoff);
        clearFieldError(edtScaleFactor);
    }

    @Override
    protected void setFormError(String fieldID, String error) {

        // fieldID is the menu index as text, as validateMenus produces it from its errorIndex.
        // "310" and "311" are not menu indices but the ids validateMenus uses for the volume and
        // time spinners, which together form menu 31. Any other id falls back to a toast carrying
        // the id and the message.
        switch (fieldID) {
            case "10":
                setFieldError(edtCircumference, error);
                break;

            case "11":
                setFieldError(edtExternalDiameter, error);
                break;

            case "12":
                setFieldError(edtPipeThickness, error);
                break;

            case "13":
                setFieldError(edtInternalDiameter, error);
                break;

            case "14":
                setFieldError(spnPipeMaterial, error);
                break;

            case "15":
                setFieldError(edtPipeSoundSpeed, error);
                break;

            case "16":
                setFieldError(spnCoatingMaterial, error);
                break;

            case "17":
                setFieldError(edtCoatingSoundSpeed, error);
                break;

            case "18":
                setFieldError(edtCoatingThickness, error);
                break;

            case "20":
                setFieldError(spnLiquidType, error);
                break;

            case "21":
                setFieldError(edtLiquidSoundSpeed, error);
                break;

            case "23":
                setFieldError(spnTransducerType, error);
                break;

            case "24":
                setFieldError(spnMountingMode, error);
                break;

            case "28":
                setFieldError(spnHoldLowSignal, error);
                break;

            case "29":
                setFieldError(edtEmptyPipe, error);
                break;

            case "30":
                setFieldError(spnMeasurementSystem, error);
                break;

            case "310":
                setFieldError(spnVolumeMu, error);
                break;

            case "311":
                setFieldError(spnTimeMu, error);
                break;

            case "33":
                setFieldError(spnToteMultiplier, error);
                break;

            case "34":
                setFieldError(spnEnableTotes, error);
                break;

            case "40":
                setFieldError(edtDamping, error);
                break;

            case "41":
                setFieldError(edtLowFlowCutoff, error);
                break;

            case "45":
                setFieldError(edtScaleFactor, error);
                break;

            default:
                Utils.errorToast(fieldID + " " + error);
        }

    }

    /* ********************************************************************************************
     * Gestione chiusura activity
     * ********************************************************************************************/

    @Override
    public void goBack(View v) {
        // The view-based back handler forwards to goBack().
        this.goBack();
    }

    @Override
    public void goBack() {
        // Before a complete read there are no device values to compare, so the screen closes
        // directly.
        if( ! mTtfmReaded ) {
            finish();
            return;
        }

        // Refreshes mTtfmUtilActual from the form and rebuilds the diff, then also asks hasChanged
        // about the managed structures; either kind of change brings up the confirmation.
        updateDataFromFields();
        populateToBeSaved();
        boolean changesMade = hasChanged();
        boolean hasChanges = mMenusToBeSaved.size() != 0;

        if(! changesMade && ! hasChanges ) {
            finish();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_ttfm_msg_changes_made)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_dont_save, new DialogInterface.OnClickListener() {
                    // Leaving without saving restores the instrument profile before finishing; the
                    // neutral button only closes the dialog and stays on the screen.
                    public void onClick(DialogInterface dialog,int id) {
                        restoreInstrumentProfile();
                        KptRs485TtfmActivity.this.finish();
                    }
                })
                .setNeutralButton(R.string.btn_dont_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Routes the three buttons by view id. Read and save need a live connection and otherwise show
     * a toast; reset goes through a confirmation dialog first.
     */
    public void doClick(View view) {
        int id = view.getId();

        if( id == R.id.btnRead ){
            if( mInstrumentConnection.isConnected() ) {
                appendLog("");
                appendLog("");
                appendLog("TTFM read");
                enterFlowMeterMenuAndRead();
            }
            else
                Utils.errorToast(R.string.dialog_not_connected);
        }
        else if( id == R.id.btnSaveAndUpload ){
            if( mInstrumentConnection.isConnected() ) {
                appendLog("");
                appendLog("");
                appendLog("TTFM save");
                saveToInstrument();
            }
            else
                Utils.errorToast(R.string.dialog_not_connected);
        }
        else if( id == R.id.btnResetTotes ){
            resetTotes();
        }
        else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /* ********************************************************************************************
     * Metodi di salvataggio su strumento
     * ********************************************************************************************/

    public void saveToInstrument() {

        // The wait dialog stays up for the whole write. It is hidden at once on failed validation,
        // and otherwise by the end or error steps of the sequence.
        mWaitDialog.show(R.string.msg_sending_request);

        // Pulisco eventuali errore sul form
        clearFormErrors();

        // Riporto i dati dei campi in mTtfmUtilActual
        updateDataFromFields();

        // Validazione dei dati
        if( ! validateMenus() ) {
            mWaitDialog.hide();
            return;
        }

        // Preparo i menu modificati da scrivere
        populateToBeSaved();

        // With no changed menus the sequence still runs: it enters the menu and checks the lock,
        // then writeMenu finds the empty list and goes straight to reading the transducer
        // distance.
        enterFlowMeterMenuAndWrite();
    }

    private void populateToBeSaved() {

        // Rebuilt from scratch on each call, so goBack and saveToInstrument see only the current
        // differences.
        mMenusToBeSaved = new ArrayList<TtfmMenu>();

        for( TtfmMenu actualMenu : mTtfmUtilActual.getMenus() ) {

            Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") " + actualMenu.getLabel());

            int menuIndex = actualMenu.getIndex();

            // Prelevo la variabile corrispondente tra quelle salvate
            TtfmMenu savedMenu;
            // Menus missing from the saved set throw here and are skipped.
            try {
                savedMenu = mTtfmUtilSaved.getTtfmMenuFromIndex(menuIndex);
            }
            catch( Exception e ) {
                continue;
            }

            // Scarto le variabili non editabili
            if( ! actualMenu.isEditable() ) {
                Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [S] non editabile");
                continue;
            }

            // scarto le variabili non abilitate
            try {
                // An exception from isEnabled or isDisabled is logged and the menu is kept, so it
                // goes on to the comparison.
                if ( ! mTtfmUtilActual.isEnabled(actualMenu) ) {
                    Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [S] non abilitato");
                    continue;
                }
            } catch (Exception e) {
                String TAG="KptRs485TtfmActivity";
                Log.e(TAG, e.getMessage());
            }

            // scarto le variabili disabilitate
            try {
                if ( mTtfmUtilActual.isDisabled(actualMenu) ) {
                    Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [S] non abilitato");
                    continue;
                }
            } catch (Exception e) {
                String TAG="KptRs485TtfmActivity";
                Log.e(TAG, e.getMessage());
            }

            // Confrontro le 2 variabili
            switch (actualMenu.getVarType())
            {
                // An invalid value counts as 0 on either side, and an invalid saved value always
                // forces a write. Saved 12.5 against actual 12.5 is skipped; saved invalid against
                // actual 12.5 queues 12.5. The queued entry is a new TtfmMenu holding only index,
                // label, label resource, type and value.
                case DOUBLE:
                    double actualDoubleValue = 0;
                    if( actualMenu.isValid() ) {
                        actualDoubleValue = (Double) actualMenu.getValue();
                    }

                    double savedDoubleValue = 0;
                    if( savedMenu.isValid() ) {
                        savedDoubleValue = (Double) savedMenu.getValue();
                    }

                    if( savedDoubleValue != actualDoubleValue || ! savedMenu.isValid() ) {
                        TtfmMenu toBeSaved = new TtfmMenu(actualMenu.getIndex(), actualMenu.getLabel(), actualMenu.getAppLabelResourceId(), actualMenu.getVarType());
                        toBeSaved.setValue(actualDoubleValue);
                        mMenusToBeSaved.add(toBeSaved);
                        Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [A] saved "+ savedDoubleValue+" actual "+ actualDoubleValue + " actualIsValid " + actualMenu.isValid() );
                    }
                    break;

                // Same rule as DOUBLE, with Integer values and 0 for invalid ones.
                case INTEGER:
                    int actualIntegerValue = 0;
                    if( actualMenu.isValid() ) {
                        actualIntegerValue = (Integer) actualMenu.getValue();
                    }
                    int savedIntegerValue = 0;
                    if( savedMenu.isValid() ) {
                        savedIntegerValue = (Integer) savedMenu.getValue();
                    }

                    if( savedIntegerValue != actualIntegerValue || ! savedMenu.isValid() ) {
                        TtfmMenu toBeSaved = new TtfmMenu(actualMenu.getIndex(), actualMenu.getLabel(), actualMenu.getAppLabelResourceId(), actualMenu.getVarType());
                        toBeSaved.setValue(actualIntegerValue);
                        mMenusToBeSaved.add(toBeSaved);
                        Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [A] saved "+ savedIntegerValue +" actual "+ actualIntegerValue + " actualIsValid " + actualMenu.isValid() );
                    }
                    break;

                // Selection types cast both values without a validity check, and also carry the
                // actual menu's admitted values over to the queued entry.
                case MULTI_SELECT:
                case MULTI_SELECT_COMBINED:
                    int actualMultiSelectValue = (Integer) actualMenu.getValue();
                    int savedMultiSelectValue = (Integer) savedMenu.getValue();

                    if( savedMultiSelectValue != actualMultiSelectValue || ! savedMenu.isValid() ) {
                        TtfmMenu toBeSaved = new TtfmMenu(actualMenu.getIndex(), actualMenu.getLabel(), actualMenu.getAppLabelResourceId(), actualMenu.getVarType());
                        toBeSaved.setValue(actualMultiSelectValue);
                        toBeSaved.setAdmittedValues(actualMenu.getAdmittedValues());
                        mMenusToBeSaved.add(toBeSaved);
                        Log.i("CONFRONTO: ", "("+actualMenu.getIndex()+") [A] saved "+ savedMultiSelectValue +" actual "+ actualMultiSelectValue + " actualIsValid " + actualMenu.isValid() );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private boolean validateMenus() {
        // Checks menus in a fixed order and stops at the first failure. errorIndex names the field
        // being checked, so the catch can mark it through setFormError. Returns true only when
        // every check passes.
        int errorIndex = 10;
        try {
            TtfmMenu ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(10);
            // Circumference
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            double doubleValue = (Double)ttfmMenu.getValue();
            // Circumference must be above 0; the external diameter must be 0 to 18000 and the pipe
            // thickness above 0.
            if( doubleValue <= 0 ) {
                throw new Exception(getString(R.string.exc_kpt_integer_positive_value));
            }

            // External Diameter
            errorIndex = 11;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(11);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            doubleValue = (Double)ttfmMenu.getValue();
            if( doubleValue < 0 || doubleValue > 18000 ) {
                throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 18000));
            }

            // Pipe Thickness
            errorIndex = 12;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(12);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            doubleValue = (Double)ttfmMenu.getValue();
            if( doubleValue <= 0 ) {
                throw new Exception(getString(R.string.exc_kpt_integer_positive_value));
            }

            // Internal Diameter
            errorIndex = 13;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(13);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            // The watchers derive internal diameter as external minus twice the thickness, so a
            // non-positive internal diameter is reported on the thickness field. External 100 with
            // thickness 50 gives internal 0 and marks thickness.
            doubleValue = (Double)ttfmMenu.getValue();
            if( doubleValue <= 0 ) {
                // Diametro interno non positivo: l'errore va sullo spessore del tubo
                errorIndex = 12;
                throw new Exception("Spessore tubo eccessivo");
            }

            // Pipe material
            errorIndex = 14;
            // For selection menus only isValid is checked here.
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(14);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_pipe_material) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Pipe Sound Speed
            errorIndex = 15;
            // Optional values are checked only when their menu is enabled (15, 17, 21, 40, 41) or,
            // for coating thickness, when it is not disabled. Sound speeds must be 0 to 15000.
            if( mTtfmUtilActual.isEnabled(15) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(15);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                doubleValue = (Double)ttfmMenu.getValue();
                if( doubleValue < 0 || doubleValue > 15000) {
                    throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 15000));
                }
            }

            // Coating material
            errorIndex = 16;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(16);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_coating_material) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Coating Sound Speed
            errorIndex = 17;
            if( mTtfmUtilActual.isEnabled(17) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(17);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                doubleValue = (Double)ttfmMenu.getValue();
                if( doubleValue < 0 || doubleValue > 15000) {
                    throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 15000));
                }
            }

            // Coating Thickness
            errorIndex = 18;
            // Coating thickness must be 0 to 100.
            if( ! mTtfmUtilActual.isDisabled(18) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(18);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                doubleValue = (Double)ttfmMenu.getValue();
                if( doubleValue < 0 || doubleValue > 100) {
                    throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 100));
                }
            }

            // Liquid type
            errorIndex = 20;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(20);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_liquid_type) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Liquid sound Speed
            errorIndex = 21;
            if( mTtfmUtilActual.isEnabled(21) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(21);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                doubleValue = (Double)ttfmMenu.getValue();
                if( doubleValue < 0 || doubleValue > 15000) {
                    throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 15000));
                }
            }

            // Transducer Type
            errorIndex = 23;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(23);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_transducer_type) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Mounting Mode
            errorIndex = 24;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(24);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_mounting_mode) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Hold Low Signal
            errorIndex = 28;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(28);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_hold_low_signal) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // MAX_ALLOWED_EMPTY_PIPE
            errorIndex = 29;
            // Integer menus: the empty-pipe value must be 0 to 99 and damping 0 to 999.
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(29);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            int intValue = (Integer)ttfmMenu.getValue();
            if( intValue < 0 || intValue > 99) {
                throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 99));
            }

            // Measure system
            errorIndex = 30;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(30);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_measure_sytem) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // VOLUME TIME UM
            if( spnVolumeMu.getSelectedItemPosition() == 0 ) {
                // Volume and time units are checked on the spinner positions, not on menu 31.
                // Position 0 in either is rejected, under ids 310 and 311, which match the
                // setFormError cases.
                errorIndex = 310;
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_volume_mu) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            if( spnTimeMu.getSelectedItemPosition() == 0 ) {
                errorIndex = 311;
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_time_mu) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Tote Multiplier
            errorIndex = 33;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(33);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_tote_multiplier) + ": " + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Enable Totes
            errorIndex = 34;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(34);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.act_kpt_rs485_ttfm_enable_totes) + ": "  + getString(R.string.exc_kpt_valore_non_valido));
            }

            // Damping
            errorIndex = 40;
            if( mTtfmUtilActual.isEnabled(40) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(40);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                intValue = (Integer)ttfmMenu.getValue();
                if( intValue < 0 || intValue > 999) {
                    throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 999));
                }
            }

            // LOW FLOW CUT OFF
            errorIndex = 41;
            // Low-flow cutoff must be 0 to 0.25. The scale factor must lie in 0.5 to 1.5 and is
            // checked whatever its enabled state.
            if( mTtfmUtilActual.isEnabled(41) ) {
                ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(41);
                if( ! ttfmMenu.isValid() ) {
                    throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                }
                doubleValue = (Double)ttfmMenu.getValue();
                if( doubleValue < 0 || doubleValue > 0.25) {
                    throw new Exception(getString(R.string.exc_kpt_float_value_not_in_range, 0.0f, 0.25));
                }
            }

            // Scale Factor
            errorIndex = 45;
            ttfmMenu = mTtfmUtilActual.getTtfmMenuFromIndex(45);
            if( ! ttfmMenu.isValid() ) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            doubleValue = (Double)ttfmMenu.getValue();
            if( doubleValue < 0.5 || doubleValue > 1.5) {
                throw new Exception(getString(R.string.exc_kpt_float_value_not_in_range, 0.5, 1.5));
            }

        } catch (NumberFormatException nE) {
            // NumberFormatException gets a generic invalid-value text; every other exception,
            // including the ones thrown above, shows its own message on the field that errorIndex
            // names.
            setFormError(String.valueOf(errorIndex), getString(R.string.exc_kpt_valore_non_valido));
            return false;

        } catch (Exception e) {
            setFormError(String.valueOf(errorIndex), e.getMessage());
            return false;
        }

        return true;
    }

    /* ********************************************************************************************
     * Interazioni con strumento
     * ********************************************************************************************/

    /**
     * Verifico che ci sia un TTFM connesso
     */
    private void readTtfmState() {
        // The probe is sent from onCreate and resent by its own error handler; the reply checks
        // the flow reading to decide whether a device is attached.
        appendLog("Read TTFM state");
        mWaitDialog.show(R.string.msg_sending_request);
        sendInstrumentPacket(REQUEST_READ_TTFM_STATE, Operation.GET_REGVAR, new EmptyStruct());
    }

    /**
     * Read real time data whit GET_REGVAR
     */
    public void readRealTimeData() {

        // Checked at send time, so switching polling off takes effect even for a run already
        // posted by scheduleNextRead.
        if( mRefreshDisabled )
            return;

        sendInstrumentPacket(REQUEST_READ_REAL_TIME_DATA, Operation.GET_REGVAR, new EmptyStruct());
    }

    private void scheduleNextRead() {
        // Posts a single delayed poll. The chain continues only through the poll reply handler,
        // and ends when a reply arrives while refresh is disabled.
        mRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readRealTimeData();
            }
        }, TIME_REFRESH_READ_DATA);
    }

    /**
     * Mostro KptRs485TtfmCalibrationWizardDialog
     */
    private void showCalibrationWizard(String transducerDistance) {
        // The close button only switches polling off. Refresh is enabled before show, so
        // readRealTimeData calls made while the wizard is open are sent. The flow unit comes from
        // the Q variable of the current profile.
        appendLog("Show calibration wizard");
        mKptRs485TtfmCalibrationWizardDialog.setTitle(R.string.dlg_lbl_kpt_rs485_ttfm_calibration);
        mKptRs485TtfmCalibrationWizardDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRefreshDisabled = true;
            }
        });

        VarsUtil varsUtil = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile());
        String qUm = varsUtil.get(VarsUtil.Var.Q).getMeasureUnit();

        mRefreshDisabled = false;
        mKptRs485TtfmCalibrationWizardDialog.show(transducerDistance, qUm);
    }

    /**
     * Accede al menu di lettura
     */
    private void enterFlowMeterMenuAndRead() {
        // The save button stays disabled until doAfterMenuReadComplete, so a write cannot start
        // from a half-read form.
        btnSaveAndUpload.setEnabled(false);
        mWaitDialog.show(R.string.msg_sending_request);
        appendLog("Enter flow meter menu and read");
        sequence = Sequence.SEQUENCE_READ_MENUS;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * No wait dialog here, as saveToInstrument already shows it.
     */
    private void enterFlowMeterMenuAndWrite() {
        appendLog("Enter flow meter menu and write");
        sequence = Sequence.SEQUENCE_WRITE_MENUS;
        resetErrorCounters();
        enterFlowMeter();
    }

    /**
     * The reset shows its own wait dialog, since it is reached straight from the confirmation
     * dialog.
     */
    private void enterFlowMeterMenuAndResetTotes() {
        appendLog("Enter flow meter menu and reset tote");
        mWaitDialog.show(R.string.msg_sending_request);
        sequence = Sequence.SEQUENCE_RESET_TOTES;
        resetErrorCounters();
        enterFlowMeter();
    }

    private void resetErrorCounters() {
        mResponseErrorCounter = 0;
        mWriteErrorCounter = 0;
        // mGotoCounter starts at 1 because the navigation about to be sent counts as the first of
        // MAX_GOTO_MENU_ATTEMPTS.
        mGotoCounter = 1;
        mLcdReadCounter = 0;
    }

    private void enterFlowMeter() {
        // Pauses the case state check for the duration of menu traffic; onCommunicationEnd
        // restarts it at the end of a sequence or on error.
        onCommunicationStart();
        sendInstrumentPacket(REQUEST_ENTER_MENU, Operation.CMD_MENUFLOWMETER, new EmptyStruct());
    }

    private void gotoTransducerDistanceMenuAndRead() {
        appendLog("Go to menu Transducer distance");
        mWaitDialog.show(
                getString(R.string.act_kpt_connection_maker_msg_reading,
                        getString(R.string.act_kpt_rs485_ttfm_transducer_distance))
        );
        // Same layout readMenu builds for a two-digit index: the leading byte 6, then the key
        // bytes for 2 and 5, which address menu 25.
        byte[] commandBytes = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[2],
                TtfmUtil.KEY_NMBR[5]
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_T_DISTANCE_AND_READ, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void readLcdForTransducerDistance() {
        appendLog("Read lcd for trasducer distance");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_T_DISTANCE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void gotoLockStateMenuAndRead() {
        // Addresses menu 47 with the same three-byte layout; the LCD read that follows tells
        // whether the device is locked.
        appendLog("Go to menu Lock State");
        byte[] commandBytes = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7]
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_LOCK_STATE_AND_READ, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void readLcdForLockState() {
        appendLog("Read lcd for lock state");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_LOCK_STATE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void unlockTtfmAndNextOperation() {
        appendLog("Unlock ttfm");
        // Repeats the menu 47 navigation, then frames the entry bytes with 13 before and after,
        // the way writeMenu frames a value.
        byte[] commandBytes = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[4],
                TtfmUtil.KEY_NMBR[7],

                // Inserire valore: 8758
                13,
                56,
                55,
                53,
                56,
                13,
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_UNLOCK_AND_NEXT_OPERATION, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void doAfterUnlock() {
        // Only the write and reset sequences pass through the lock check; any other sequence value
        // ends with error 310. Both branches reset the response counter, so the next step starts
        // its own retry count.
        switch (sequence) {

            case SEQUENCE_WRITE_MENUS:
                mResponseErrorCounter = 0;
                writeMenus();
                break;

            case SEQUENCE_RESET_TOTES:
                mResponseErrorCounter = 0;
                doResetTotes();
                break;

            default:
                mWaitDialog.hide();
                appendLog(" - invalid sequence (310)");
                onCommunicationError(R.string.err_system, "Invalid sequence (310)");
                break;
        }
    }

    private void resetTotes() {
        // Asks before resetting; only the continue button starts the sequence.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_ttfm_msg_reset_totes_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        enterFlowMeterMenuAndResetTotes();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void doResetTotes() {
        mWaitDialog.show(R.string.msg_sending_request);
        appendLog("Reset tote");
        // Navigates to menu 37 with the same layout, then sends two entries, each followed by 13,
        // in one packet. The reply handler moves straight to the exit without reading the LCD.
        byte[] commandBytes = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[3],
                TtfmUtil.KEY_NMBR[7],

                // Inserire valore: 1, poi 1
                13,
                49,
                13,
                49,
                13,
        };

        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_MENU_AND_RESET_TOTES, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void exitFlowMeterMenuAfterResetTotes() {
        appendLog("Exit menu after write");

        // Single-byte exit like exitFlowMeterMenu, but with its own wait message. The
        // REQUEST_EXIT_MENU reply then shows the done dialog, because the sequence is
        // SEQUENCE_RESET_TOTES.
        byte[] commandBytes = new byte[]{
                20
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        mWaitDialog.show(R.string.act_kpt_rs485_ttfm_msg_waiting_save_on_ttfm);
        sendInstrumentPacket(REQUEST_EXIT_MENU, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void gotoLanguageAndSet() {
        appendLog("Go to menu language");
        // Addresses menu 39, whose LCD value shows the current language.
        byte[] commandBytes = new byte[] {
                6,
                TtfmUtil.KEY_NMBR[3],
                TtfmUtil.KEY_NMBR[9]
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_LANGUAGE_AND_SET, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void readLcdForLanguage() {
        appendLog("Read lcd for language");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_LANGUAGE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void readLcdForNextLanguage() {
        appendLog("Read lcd for language");
        sendInstrumentPacket(REQUEST_READ_LCD_FOR_NEXT_LANGUAGE, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void changeLanguageAndCheck() {
        appendLog("Change Language");
        // Fixed three-byte sequence sent on the language menu; the value is then reread to see
        // whether the shown language changed.
        byte[] commandBytes = new byte[] {
                13,
                2,
                13
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_SET_NEXT_LANGUAGE, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void doAfterSetLanguage() {
        // Only the read sequence sets the language; any other value ends with error 320.
        switch (sequence) {

            case SEQUENCE_READ_MENUS:
                readMenus();
                break;

            default:
                mWaitDialog.hide();
                appendLog(" - invalid sequence (320)");
                onCommunicationError(R.string.err_system, "Invalid sequence (320)");
                break;
        }
    }

    private void readMenus() {
        mWaitDialog.show(R.string.msg_sending_request);

        // The read walks the saved menu list, filling mTtfmUtilSaved from the LCD; the index
        // starts at -1 so the increment in readNextMenu reaches 0.
        mMenus = mTtfmUtilSaved.getMenus();
        mCurrentMenuReadRequestIndex = -1;
        onCommunicationStart();
        readNextMenu();
    }

    private void readNextMenu() {
        // Moving to a new menu resets the response count and the navigation count. readMenu on its
        // own, used for retries, keeps the current index and counters.
        mCurrentMenuReadRequestIndex++;
        appendLog(" - read next menu (mResponseErrorCounter = 0)");
        mResponseErrorCounter = 0;
        mGotoCounter = 1;
        readMenu();
    }

    private void readMenu() {

        // Past the last menu, the read ends by exiting the menu with a fresh response count; the
        // exit reply then calls doAfterMenuReadComplete.
        if( mCurrentMenuReadRequestIndex >= mMenus.size() ) {
            mResponseErrorCounter = 0;
            exitFlowMeterMenuAfterRead();
            return;
        }

        TtfmMenu menu = mMenus.get(mCurrentMenuReadRequestIndex);
        int index = menu.getIndex();
        mWaitDialog.show(
                getString(R.string.act_kpt_connection_maker_msg_reading,
                        getString(menu.getAppLabelResourceId()))
        );
        appendLog("");
        appendLog("Go to menu '" + getString(menu.getAppLabelResourceId()) + "' (" + index + ")");

        // Enabled and disabled are decided from mTtfmUtilSaved as it stands, including values
        // already read in this pass. An exception from isEnabled counts as not enabled, so the
        // menu is skipped; one from isDisabled counts as not disabled, so the menu is read.
        boolean isEnabled = false;
        try {
            isEnabled = mTtfmUtilSaved.isEnabled(index);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        if( ! isEnabled ) {
            appendLog(" - Skip: not enabled");
            readNextMenu();
            return;
        }

        boolean isDisabled = false;
        try {
            isDisabled = mTtfmUtilSaved.isDisabled(index);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        if( isDisabled ) {
            appendLog(" - Skip: disabled");
            readNextMenu();
            return;
        }

        // Navigation bytes: a one-digit index is sent as 6, its digit key, 13; a two-digit index
        // as 6, tens key, units key. Index 7 gives [6, KEY_NMBR[7], 13] and index 24 gives [6,
        // KEY_NMBR[2], KEY_NMBR[4]].
        byte[] commandBytes = new byte[3];
        commandBytes[0] = 6;
        if( index < 10 ) {
            commandBytes[1] = TtfmUtil.KEY_NMBR[index];
            commandBytes[2] = 13;
        }
        else {
            commandBytes[1] = TtfmUtil.KEY_NMBR[index/10];
            commandBytes[2] = TtfmUtil.KEY_NMBR[index%10];
        }
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_MENU_AND_READ_LCD, Operation.MSG_SET_FLOW_KEYS, s);
    }

    private void exitFlowMeterMenuAfterRead() {
        appendLog("Exit menu after read");
        exitFlowMeterMenu();
    }

    private void doAfterMenuReadComplete() {
        // Runs when the exit after a read is acknowledged. It marks the read done, fills the form,
        // warns about invalid values, pushes measure units into the profile and uploads it, then
        // re-enables saving and restarts the case state check.
        mTtfmReaded = true;
        updateFieldsFromData();
        checkInvalidFields();
        saveMeasureUnits();
        btnSaveAndUpload.setEnabled(true);
        mWaitDialog.hide();
        onCommunicationEnd();
    }

    private void saveMeasureUnits() {
        // Maps menu 31 to the unit codes of the general structure. A volume of 0 or 1 is kept and
        // anything else becomes 0; a time of 0, 1 or 2 is kept and anything else becomes 0. For
        // 205, volume 2 and time 5 both become 0. MEAS_SYSTEM is set to 0 in every case.
        GeneralCfgStruct generalStructActual = (GeneralCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex);
        try {
            generalStructActual.setValue("MEAS_SYSTEM", 0, null);
            int volumeTime = mTtfmUtilSaved.getPositionMenuValue(31);
            int volume = volumeTime/100;
            int time = volumeTime%100;

            int volumeMUCode;
            switch (volume) {
                case 0:
                    volumeMUCode = 0;
                    break;
                case 1:
                    volumeMUCode = 1;
                    break;
                default:
                    volumeMUCode = 0;
                    break;
            }

            int timeMUCode;
            switch (time) {
                case 0:
                    timeMUCode = 0;
                    break;
                case 1:
                    timeMUCode = 1;
                    break;
                case 2:
                    timeMUCode = 2;
                    break;
                default:
                    timeMUCode = 0;
            }

            generalStructActual.setValue("VOLUME_MEAS_UNIT", volumeMUCode, null);
            generalStructActual.setValue("TIME_MEAS_UNIT", timeMUCode, null);

            // Unit strings are read back from the structure after the codes are set, so Q gets the
            // units matching the new codes, as volume/time.
            String lenghtMu = generalStructActual.getLenghtMu();
            String volumeMu = generalStructActual.getVolumeMu();
            String timeMu = generalStructActual.getTimeMu();

            // Velocity, daily total and the three totals get fixed unit strings, not values from
            // the device.
            String velMU = "m/s";
            String dayMU = "mc/d";

            HashMap<String, String> vars = new HashMap<String, String>();
            vars.put(VarsUtil.Var.Q.name(), volumeMu+"/"+timeMu);
            vars.put(VarsUtil.Var.VEL.name(), velMU);
            vars.put(VarsUtil.Var.DAYT.name(), dayMU);
            vars.put(VarsUtil.Var.NET.name(), "mc");
            vars.put(VarsUtil.Var.POS.name(), "mc");
            vars.put(VarsUtil.Var.NEG.name(), "mc");

            // Each variable's UM field is set on its substructure of the varlog structure and
            // written back, so the change is kept in the managed actual structure.
            for( Map.Entry<String,String> entry : vars.entrySet() )  {
                String varName = entry.getKey();
                String varUm = entry.getValue();
                VarCfgStruct varCfgStruct;

                // Get varlog struct
                varCfgStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varName, null);
                varCfgStruct.setValue("UM", varUm, null);
                mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varName, varCfgStruct, null);
            }

            // Both edited structures go into mActualProfile. Any exception above skips the
            // remaining steps, but saveAndUpload still runs.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_VARLOG, mManagedStrustures.getActualStructure(mVarlogStructIndex));
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        saveAndUpload();
    }

    private void writeMenus() {
        mWaitDialog.show(R.string.msg_sending_request);

        // The index starts at -1 so writeNextMenu reaches entry 0 of mMenusToBeSaved.
        mMenus = mTtfmUtilSaved.getMenus();
        mCurrentMenuWriteRequestIndex = -1;
        onCommunicationStart();
        writeNextMenu();
    }

    private void writeNextMenu() {
        // Each new menu gets a fresh write error count; writeMenu on its own is the retry for the
        // same entry.
        mCurrentMenuWriteRequestIndex++;
        appendLog(" - write next menu (mWriteErrorCounter = 0)");
        mWriteErrorCounter = 0;
        writeMenu();
    }

    private void writeMenu() {

        // Once every entry is written, waits 200 ms and reads menu 25 before exiting. With three
        // changes, indices 0 to 2 are written and index 3 takes this branch.
        if( mCurrentMenuWriteRequestIndex >= mMenusToBeSaved.size() ) {

            Handler hRead = new Handler();
            hRead.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mResponseErrorCounter = 0;
                    gotoTransducerDistanceMenuAndRead();
                }
            }, DELAY_BEFORE_READ_TRASNDUCER_DISTANCE);

            return;
        }

        TtfmMenu toBeSavedMenu = mMenusToBeSaved.get(mCurrentMenuWriteRequestIndex);
        mWaitDialog.show(
                getString(R.string.act_kpt_connection_maker_msg_writing,
                        getString(toBeSavedMenu.getAppLabelResourceId()))
        );
        int index = toBeSavedMenu.getIndex();
        appendLog("");
        appendLog("Go to menu '" + getString(toBeSavedMenu.getAppLabelResourceId()) + "' (" + index + ")");

        // Packet: navigation as in readMenu, then 13, the value keys from
        // TtfmUtil.getValueKeySequence, then 13. For index 5 that is 6, KEY_NMBR[5], 13, 13, value
        // keys, 13; for index 24 it is 6, KEY_NMBR[2], KEY_NMBR[4], 13, value keys, 13.
        ArrayList<Byte> menuCommand = new ArrayList<Byte>();
        if( index < 10 ) {
            menuCommand.add((byte) 6);
            menuCommand.add(TtfmUtil.KEY_NMBR[index]);
            menuCommand.add((byte) 13);
        }
        else {
            menuCommand.add((byte) 6);
            menuCommand.add(TtfmUtil.KEY_NMBR[index/10]);
            menuCommand.add(TtfmUtil.KEY_NMBR[index%10]);
        }

        // Insert command
        menuCommand.add((byte) 13);

        // Get value key sequence
        menuCommand.addAll(TtfmUtil.getValueKeySequence(toBeSavedMenu));

        // Insert command
        menuCommand.add((byte) 13);

        // Unboxes the list into the byte array that RawStruct takes.
        byte[] commandBytes = new byte[menuCommand.size()];
        for( int i=0; i<menuCommand.size(); i++) {
            commandBytes[i] = menuCommand.get(i);
        }
        Structure structure = new RawStruct(commandBytes.length);
        structure.setValues(commandBytes);

        sendInstrumentPacket(REQUEST_GOTO_MENU_AND_WRITE, Operation.MSG_SET_FLOW_KEYS, structure);
    }

    private void exitFlowMeterMenuAfterWrite() {
        appendLog("Exit menu after write");
        exitFlowMeterMenu();
    }

    private void doAfterMenuWriteComplete() {
        // Copies the value of every written menu from mTtfmUtilActual into mTtfmUtilSaved through
        // its text form, so a following goBack or save sees it as saved. A failure on one menu is
        // ignored.
        for( TtfmMenu ttfmMenu : mMenusToBeSaved) {
            int varIndex = ttfmMenu.getIndex();

            try {
                TtfmMenu ttfmMenuActual = mTtfmUtilActual.getTtfmMenuFromIndex(varIndex);

                mTtfmUtilSaved.setMenuValue(varIndex, String.valueOf(ttfmMenuActual.getValue()));
            }
            catch (Exception e) {

            }
        }

        // Units then go into the profile and upload. The transducer distance read just before the
        // exit goes to its field, and the calibration wizard opens with it before the wait dialog
        // closes.
        saveMeasureUnits();

        String transducerDistance = "";

        try {
            transducerDistance = mTtfmUtilSaved.getDoubleMenuValueAsText(25);
        } catch (Exception e) {
            e.printStackTrace();
        }

        edtTransducerDistance.setText(transducerDistance);

        showCalibrationWizard(transducerDistance);

        mWaitDialog.hide();
        onCommunicationEnd();
    }

    private void readLcdAndNextMenu() {
        appendLog("Read lcd (and go to next menu)");
        sendInstrumentPacket(REQUEST_READ_LCD_AND_NEXT_MENU, Operation.MSG_GET_FLOW_LCD, new EmptyStruct());
    }

    private void exitFlowMeterMenuAfterError() {
        appendLog("Exit menu after error");
        // Uses the silent request code, whose reply is only logged, so exiting after an error
        // never re-enters the sequence switch or retries.
        exitFlowMeterMenu(REQUEST_SILENT_EXIT_MENU);
    }

    private void exitFlowMeterMenu() {
        exitFlowMeterMenu(REQUEST_EXIT_MENU);
    }

    private void exitFlowMeterMenu(int requestExitMenu) {
        appendLog("Exit menu");
        // Every exit is the single byte 20; the request code decides what the reply triggers.
        byte[] commandBytes = new byte[]{
                20
        };
        Structure s = new RawStruct(commandBytes.length);
        s.setValues(commandBytes);

        sendInstrumentPacket(requestExitMenu, Operation.MSG_SET_FLOW_KEYS, s);
    }


    @Override
    public void onProcessFinish(AsyncResponse output, final int request) {
        // Calls the base handler first, then switches on the request code. Most cases follow one
        // pattern: an error reply increments a counter and re-sends the same step until the
        // counter passes 3. A good reply must carry the expected operation (ACK after keys,
        // MSG_GET_FLOW_LCD after an LCD read), or the sequence ends with a numbered error. An ACK
        // posts the next step after a fixed delay.
        super.onProcessFinish(output, request);

        switch (request) {

            // REQUEST_READ_TTFM_STATE
            case REQUEST_READ_TTFM_STATE:
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (101) [" + mResponseErrorCounter + "]");
                    // The fourth failed probe closes the screen with code 101; earlier failures
                    // resend the probe.
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (101)");
                        mWaitDialog.hide();
                        closeWithError(getString(R.string.act_kpt_rs485_ttfm_err_connection_mandatory) + " (101)");
                    }
                    else {
                        readTtfmState();
                    }
                    return;
                }
                appendLog(" - response ok");

                // The probe reply must be GET_REGVAR; any other operation closes the screen with
                // 501.
                InstrumentPacket instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.GET_REGVAR ) {
                    Structure structure = instrumentPacket.getStructure();
                    boolean isConnected = false;
                    try {
                        // Reads Q through the field name given by the profile's variable table. An
                        // infinite reading, or any failure to read or parse it, means no device,
                        // and the screen closes with 102.
                        double q = Double.valueOf(structure.getValue(VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile()).get(VarsUtil.Var.Q).getLetturaStructFieldName()).toString());
                        isConnected = ! Double.isInfinite(q);
                    }
                    catch( Exception e ) {}
                    if( isConnected ) {
                        enterFlowMeterMenuAndRead();
                    }
                    else {
                        appendLog(" - no TTFM connected (102)");
                        closeWithError(getString(R.string.act_kpt_rs485_ttfm_err_not_connected) + " (102)");
                    }
                }
                else {
                    appendLog(" - invalid response operation (501)");
                    mWaitDialog.hide();
                    closeWithError(getString(R.string.err_instrument_response_code, 501));
                }
                break;

            // REQUEST_READ_REAL_TIME_DATA
            case REQUEST_READ_REAL_TIME_DATA:
                // Poll errors are not counted; polling just continues while enabled.
                if( output.isError() ) {
                    if( ! mRefreshDisabled )
                        scheduleNextRead();
                    return;
                }

                // A reply with another operation schedules nothing, so the poll chain stops there.
                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.GET_REGVAR ) {
                    Structure structure = instrumentPacket.getStructure();
                    try {
                        String m1 = structure.getValue("MIX1").toString();
                        String m2 = structure.getValue("MIX2").toString();
                        String v = structure.getValue("VEL").toString();
                        String f = structure.getValue("FLOW").toString();
                        String errors = structure.getValue("SENSOR_STATE").toString();


                        // When SENSOR_STATE is "NSP", the wizard shows dashes for all four values.
                        if( "NSP".equals(errors) ) {

                            mKptRs485TtfmCalibrationWizardDialog.updateVals(
                                    "---", "---", "---", "---");
                            if( ! mRefreshDisabled )
                                scheduleNextRead();
                            return;
                        }
                        else {

                            // Each value shows dashes for INFINITY in any letter case. Otherwise
                            // it gets two decimals with Locale.US, so the separator is a dot:
                            // 3.14159 becomes "3.14". A parse failure on any value skips the
                            // wizard update, but polling continues.
                            if( "INFINITY".equals(m1.toUpperCase()) ) {
                                m1 = "---";
                            }
                            else {
                                double value = Double.valueOf(m1);
                                m1 = String.format(Locale.US, "%.2f", value);
                            }

                            if( "INFINITY".equals(m2.toUpperCase()) ) {
                                m2 = "---";
                            }
                            else {
                                double value = Double.valueOf(m2);
                                m2 = String.format(Locale.US, "%.2f", value);
                            }

                            if( "INFINITY".equals(v.toUpperCase()) ) {
                                v = "---";
                            }
                            else {
                                double value = Double.valueOf(v);
                                v = String.format(Locale.US, "%.2f", value);
                            }

                            if( "INFINITY".equals(f.toUpperCase()) ) {
                                f = "---";
                            }
                            else {
                                double value = Double.valueOf(f);
                                f = String.format(Locale.US, "%.2f", value);
                            }

                            mKptRs485TtfmCalibrationWizardDialog.updateVals(
                                    m1, m2, v, f);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    if( ! mRefreshDisabled )
                        scheduleNextRead();
                }
                break;

            // ENTER_MENU
            case REQUEST_ENTER_MENU:
                if( output.isError() ) {
                    // Retries the menu entry on error; the fourth failure ends with 410.
                    mResponseErrorCounter++;
                    appendLog(" - response error (410) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (410)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 410));
                    }

                    else {
                        enterFlowMeter();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    // After 350 ms, the read sequence goes to the language menu and the write and
                    // reset sequences go to the lock-state check, each with fresh counters.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch (sequence) {
                                case SEQUENCE_READ_MENUS:
                                    mResponseErrorCounter = 0;
                                    mGotoCounter = 1;
                                    gotoLanguageAndSet();
                                    break;

                                case SEQUENCE_RESET_TOTES:
                                case SEQUENCE_WRITE_MENUS:
                                    mResponseErrorCounter = 0;
                                    mGotoCounter = 1;
                                    gotoLockStateMenuAndRead();
                                    break;

                                default:
                                    mWaitDialog.hide();
                                    appendLog(" - invalid sequence (300)");
                                    onCommunicationError(R.string.err_system, "Invalid sequence (300)");
                                    break;
                            }
                        }
                    }, DELAY_AFTER_ENTER_MENU);
                }
                else {
                    appendLog(" - invalid response operation (510)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 510));
                }
                break;

            case REQUEST_GOTO_LANGUAGE_AND_SET:
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (450) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (450)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 450));
                    }
                    else {
                        gotoLanguageAndSet();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                // After an acknowledged navigation, waits before reading the LCD and resets the
                // LCD count for this navigation.
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            readLcdForLanguage();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (550)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 550));
                }
                break;

            case REQUEST_READ_LCD_FOR_LANGUAGE:
                // A failed LCD reply is re-requested directly; the fourth failure ends with 451.
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (451) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (451)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 451));
                    }
                    else {
                        readLcdForLanguage();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.MSG_GET_FLOW_LCD ) {

                    // The code reads the label from characters 0 to 19 and the value from
                    // characters 21 to 39. A firmware error ends the sequence inside
                    // lcdHasFWError, so the handler just returns.
                    String lcd = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());

                    if( lcdHasFWError(lcd) ) {
                        return;
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");

                    String lnValue = lcd.substring(0, 20).trim();
                    // Either of two label texts counts as the language menu. A value already
                    // starting with the wanted language moves on to reading menus. Otherwise the
                    // value is stored as both first and previous, and the language is stepped.
                    if (lnValue.equals(TtfmUtil.MENU_LBL_LANGUAGE_1) || lnValue.equals(TtfmUtil.MENU_LBL_LANGUAGE_2)) {
                        appendLog(" - lcd match");
                        mResponseErrorCounter = 0;

                        String straightValue = lcd.substring(21, 40).trim();
                        if (straightValue.startsWith(ITALIAN)) {
                            appendLog(" - language already set to Italian");
                            doAfterSetLanguage();
                        } else {
                            appendLog(" - need to change language setting ");
                            firstLanguage = straightValue;
                            previousLanguage = straightValue;
                            appendLog(" - first: >" + firstLanguage + "<");
                            appendLog(" - previous: >" + previousLanguage + "<");
                            changeLanguageAndCheck();
                        }
                    } else {
                        appendLog(" - unrecognized lcd");
                        String editValue = lcd.substring(21, 35).trim();
                        // This path navigates again without touching mGotoCounter.
                        if (editValue.endsWith("9_")) { // Recovery from insert value
                            appendLog(" - recovery from insert value");
                            gotoLanguageAndSet();
                        } else {
                            // For an unrecognised display, the LCD is reread up to
                            // MAX_READ_LCD_ATTEMPTS times, then the menu is navigated to once
                            // more, and after that the sequence gives up with 651.
                            if (mLcdReadCounter < MAX_READ_LCD_ATTEMPTS) {
                                Handler hReadLcd = new Handler();
                                hReadLcd.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        readLcdForLanguage();
                                    }
                                }, DELAY_BEFORE_RETRY_CHECK_LCD);
                            } else if (mGotoCounter < MAX_GOTO_MENU_ATTEMPTS) {
                                mGotoCounter++;
                                gotoLanguageAndSet();
                            } else {
                                appendLog(" - too many attempts (651)");
                                mWaitDialog.hide();
                                onCommunicationError(R.string.err_general,
                                        getString(R.string.err_instrument_response_code, 651));
                            }
                        }
                    }
                } else {
                    appendLog(" - invalid response operation (551)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 551));
                }
                break;

            case REQUEST_SET_NEXT_LANGUAGE:
                // A failed language step is sent again; four failures end with 453.
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (453) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (453)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 453));
                    }
                    else {
                        changeLanguageAndCheck();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                // Once the step is acknowledged, the LCD is read after DELAY_BEFORE_CHECK_LCD with
                // a fresh read count.
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            readLcdForNextLanguage();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (553)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 553));
                }
                break;

            case REQUEST_READ_LCD_FOR_NEXT_LANGUAGE:
                // A failed reread is requested again; four failures end with 454.
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (454) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (454)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 454));
                    }
                    else {
                        readLcdForNextLanguage();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.MSG_GET_FLOW_LCD ) {
                    String lcd = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());

                    if( lcdHasFWError(lcd) ) {
                        return;
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");

                    // Any readable LCD resets the response error count, even when the value has
                    // not changed yet.
                    mResponseErrorCounter = 0;

                    String straightValue = lcd.substring(21, 40).trim();
                    // Decision order: a value unchanged from previousLanguage means reread, up to
                    // 5 times, then 655. A return to firstLanguage means the whole list was cycled
                    // without a match, 656. A value starting with the wanted language finishes.
                    // Anything else becomes previousLanguage and the language is stepped again.
                    // With values A, B, Italiano: first = A; the step shows B, so previous = B and
                    // it steps again, which shows Italiano and moves on.
                    if (straightValue.equals(previousLanguage)) {
                        appendLog(" - actual is as previous: retry");
                        if( mLcdReadCounter < MAX_READ_LCD_ATTEMPTS ) {
                            Handler hReadLcd = new Handler();
                            hReadLcd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readLcdForNextLanguage();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else {
                            appendLog(" - too many attempts (655)");
                            mWaitDialog.hide();
                            onCommunicationError(R.string.err_general,
                                    getString(R.string.err_instrument_response_code, 655));
                        }
                    }
                    else if (straightValue.equals(firstLanguage)) {
                        appendLog(" - actual is as first. Unable to find Italian language (656)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 656));
                    }
                    else {
                        if(straightValue.startsWith(ITALIAN)) {
                            appendLog(" - language set to Italian");
                            doAfterSetLanguage();
                        }
                        else {
                            previousLanguage = straightValue;
                            changeLanguageAndCheck();
                        }
                    }
                } else{
                    appendLog(" - invalid response operation (554)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 554));
                }
                break;

            case REQUEST_GOTO_MENU_AND_READ_LCD:
                if( output.isError() ) {
                    // A failed navigation reply re-sends readMenu for the same index; after four
                    // failures the read ends with 411.
                    mResponseErrorCounter++;
                    appendLog(" - response error (411) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (411)");
                        mWaitDialog.hide();

                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 411));
                    }
                    else {
                        readMenu();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Fresh LCD count for this navigation; the response count is left as
                            // it is.
                            mLcdReadCounter = 0;
                            readLcdAndNextMenu();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (511)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 511));
                }
                break;

            case REQUEST_READ_LCD_AND_NEXT_MENU:
                if( output.isError() ) {

                    mResponseErrorCounter++;
                    appendLog(" - response error (412) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        mWaitDialog.hide();

                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 412));
                    }
                    else {
                        readLcdAndNextMenu();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.MSG_GET_FLOW_LCD ) {
                    String lcd = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());

                    if( lcdHasFWError(lcd) ) {
                        return;
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");

                    // Parses the LCD into the current entry of mMenus. Any exception from the
                    // parse counts as an unrecognised display, while success moves to the next
                    // menu.
                    int index = mMenus.get(mCurrentMenuReadRequestIndex).getIndex();
                    try {
                        mTtfmUtilSaved.setMenuValueFromLCD(index, lcd);
                        appendLog(" - lcd match");
                        readNextMenu();
                    } catch (Exception e) {
                        appendLog(" - unrecognized lcd");
                        // Rileggo l'LCD; dopo troppi tentativi ritorno al menu e riprovo
                        if( mLcdReadCounter < MAX_READ_LCD_ATTEMPTS ) {
                            Handler hReadLcd = new Handler();
                            hReadLcd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readLcdAndNextMenu();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else if( mGotoCounter < MAX_GOTO_MENU_ATTEMPTS ) {
                            // readMenu re-sends the navigation for the same index without
                            // resetting mGotoCounter, unlike readNextMenu.
                            mGotoCounter++;
                            readMenu();
                        }
                        else {
                            appendLog(" - too many attempts (612)");
                            mWaitDialog.hide();
                            onCommunicationError(R.string.err_general,
                                    getString(R.string.err_instrument_response_code, 612));
                        }
                    }
                }
                else{
                    appendLog(" - invalid response operation (512)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 512));
                }
                break;

            case REQUEST_GOTO_LOCK_STATE_AND_READ:
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (431) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (431)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 431));
                    }
                    else {
                        gotoLockStateMenuAndRead();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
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
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 531));
                }
                break;

            case REQUEST_READ_LCD_FOR_LOCK_STATE:
                // A failed lock-state read is requested again; four failures end with 432.
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (432) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (432)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 432));
                    }
                    else {
                        readLcdForLockState();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.MSG_GET_FLOW_LCD ) {
                    String lcd = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());

                    if( lcdHasFWError(lcd) ) {
                        return;
                    }

                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ [" + mGotoCounter + "." + mLcdReadCounter + "]");

                    // The label must equal the lock-state label, and the text from character 20 on
                    // is compared to the unlocked text. Unlocked goes straight on to writing or
                    // resetting; anything else sends the unlock packet first.
                    String value = lcd.substring(0, 20).trim();
                    if (value.equals(TtfmUtil.MENU_LBL_LOCK_STATE)) {
                        appendLog(" - lcd match");
                        value = lcd.substring(20).trim();
                        if (value.equals(TtfmUtil.MENU_STR_LOCK_STATE_UNLOCKED)) {
                            doAfterUnlock();
                        }
                        else {
                            mResponseErrorCounter = 0;
                            unlockTtfmAndNextOperation();
                        }
                    }
                    else {
                        appendLog(" - unrecognized lcd");
                        // Same ladder as the other LCD reads, ending with 632.
                        if( mLcdReadCounter < MAX_READ_LCD_ATTEMPTS ) {
                            Handler hReadLcd = new Handler();
                            hReadLcd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readLcdForLockState();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else if( mGotoCounter < MAX_GOTO_MENU_ATTEMPTS ) {
                            mGotoCounter++;
                            gotoLockStateMenuAndRead();
                        }
                        else {
                            appendLog(" - too many attempts (632)");
                            mWaitDialog.hide();
                            onCommunicationError(R.string.err_general,
                                    getString(R.string.err_instrument_response_code, 632));
                        }
                    }
                }
                else {
                    appendLog(" - invalid response operation (532)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 532));
                }
                break;

            case REQUEST_UNLOCK_AND_NEXT_OPERATION:
                if( output.isError() ) {
                    // Unlock errors count on mWriteErrorCounter and restart from entering the
                    // menu, so the lock state is checked again. That counter is cleared only by
                    // resetErrorCounters and writeNextMenu, so it keeps counting across these
                    // restarts and gives up with 433 after the fourth failure.
                    mWriteErrorCounter++;
                    appendLog(" - response error (433) [" + mWriteErrorCounter + "]");
                    if( mWriteErrorCounter > 3 ) {
                        appendLog(" - too many attempts (433)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 433));
                    }
                    else {
                        enterFlowMeter();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                // After the unlock is acknowledged, waits DELAY_BEFORE_WRITE_MENU and continues
                // without reading the lock state again.
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doAfterUnlock();
                        }
                    }, DELAY_BEFORE_WRITE_MENU);
                }
                else {
                    appendLog(" - invalid response operation (533)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 533));
                }
                break;

            case REQUEST_GOTO_MENU_AND_WRITE:
                if( output.isError() ) {
                    // A failed write re-sends the full packet for the same entry; after four
                    // failures the write ends with 440.
                    mWriteErrorCounter++;
                    appendLog(" - response error (440) [" + mWriteErrorCounter + "]");
                    if( mWriteErrorCounter > 3 ) {
                        appendLog(" - too many attempts (440)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 440));
                    }
                    else {
                        writeMenu();
                    }
                    return;
                }

                appendLog(" - response ok");
                InstrumentPacket response = (InstrumentPacket) output.getData();

                // Each acknowledged write waits 500 ms before the next one is sent.
                if( response.getOperation() == Operation.ACK ) {
                    Handler hWrite = new Handler();
                    hWrite.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeNextMenu();
                        }
                    }, DELAY_BEFORE_WRITE_MENU);
                }
                else {
                    appendLog(" - invalid response operation (540)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 540));
                }
                break;

            case REQUEST_GOTO_T_DISTANCE_AND_READ:
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (420) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (420)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 420));
                    }
                    else {
                        gotoTransducerDistanceMenuAndRead();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    instrumentPacket.getStructure();
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mResponseErrorCounter = 0;
                            mLcdReadCounter = 0;
                            readLcdForTransducerDistance();
                        }
                    }, DELAY_BEFORE_CHECK_LCD);
                }
                else {
                    appendLog(" - invalid response operation (520)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 520));
                }
                break;

            case REQUEST_READ_LCD_FOR_T_DISTANCE:
                // A failed transducer distance read is requested again; four failures end with
                // 421.
                if( output.isError() ) {
                    mResponseErrorCounter++;
                    appendLog(" - response error (421) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (421)");
                        mWaitDialog.hide();
                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 421));
                    }
                    else {
                        readLcdForTransducerDistance();
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.MSG_GET_FLOW_LCD ) {
                    String lcd = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());

                    if( lcdHasFWError(lcd) ) {
                        return;
                    }
                    mLcdReadCounter++;
                    appendLog(" - mLcdReadCounter++ [" + mLcdReadCounter + "]");

                    // Parses menu 25 into mTtfmUtilSaved and exits through the write exit. Unlike
                    // the menu reads, there is no second navigation, so five unrecognised displays
                    // end with 621.
                    try {
                        mTtfmUtilSaved.setMenuValueFromLCD(25, lcd);
                        appendLog(" - lcd match");
                        mResponseErrorCounter = 0;
                        exitFlowMeterMenuAfterWrite();
                    } catch (Exception e) {
                        Log.d(TAG, "  ERRORE LCD ["+mLcdReadCounter+"]");
                        appendLog(" - unrecognized lcd");
                        if( mLcdReadCounter < MAX_READ_LCD_ATTEMPTS ) {
                            Handler hReadLcd = new Handler();
                            hReadLcd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    readLcdForTransducerDistance();
                                }
                            }, DELAY_BEFORE_RETRY_CHECK_LCD);
                        }
                        else {
                            appendLog(" - too many attempts (621)");
                            mWaitDialog.hide();
                            onCommunicationError(R.string.err_general,
                                    getString(R.string.err_instrument_response_code, 621));
                        }
                    }
                }
                else{
                    appendLog(" - invalid response operation (521)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 521));
                }
                break;

            // EXIT_MENU
            case REQUEST_EXIT_MENU:
                if( output.isError() ) {
                    // Exit errors are counted like the others; the fourth ends with 413.
                    mResponseErrorCounter++;
                    appendLog(" - response error (413) [" + mResponseErrorCounter + "]");
                    if( mResponseErrorCounter > 3 ) {
                        appendLog(" - too many attempts (413)");
                        mWaitDialog.hide();

                        onCommunicationError(R.string.err_general,
                                getString(R.string.err_instrument_response_code, 413));
                    }
                    else {
                        // On an exit error, the exit matching the current sequence is sent again.
                        switch (sequence) {
                            case SEQUENCE_WRITE_MENUS:
                                exitFlowMeterMenuAfterWrite();
                                break;

                            case SEQUENCE_RESET_TOTES:
                                exitFlowMeterMenuAfterResetTotes();
                                break;

                            case SEQUENCE_READ_MENUS:
                                exitFlowMeterMenuAfterRead();
                                break;

                            default:
                                mWaitDialog.hide();
                                appendLog(" - invalid sequence (320)");
                                onCommunicationError(R.string.err_system, "Invalid sequence (320)");
                                break;
                        }
                    }
                    return;
                }
                appendLog(" - response ok");

                instrumentPacket = (InstrumentPacket) output.getData();
                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    // Once the exit is acknowledged, a write completes after
                    // DELAY_AFTER_EXIT_MENU, a reset shows the done message and restarts the case
                    // state check, and a read completes at once.
                    switch (sequence) {
                        case SEQUENCE_WRITE_MENUS:
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doAfterMenuWriteComplete();
                                }
                            }, DELAY_AFTER_EXIT_MENU);
                            break;

                        case SEQUENCE_RESET_TOTES:
                            mWaitDialog.hide();
                            makeAlertDialog(R.string.dialog_done, R.string.act_kpt_rs485_ttfm_msg_reset_totes_done);
                            onCommunicationEnd();
                            break;

                        case SEQUENCE_READ_MENUS:
                            doAfterMenuReadComplete();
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
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 513));
                }
                break;

            case REQUEST_SILENT_EXIT_MENU:
                // The silent exit only logs: the error that led to it was already reported, and no
                // further step follows.
                if( output.isError() ) {
                    appendLog(" - response error");
                }
                else {
                    appendLog(" - response ok");
                }
                break;

            case REQUEST_GOTO_MENU_AND_RESET_TOTES:
                // The reset gets no retry: one error reply ends it with 471.
                if( output.isError() ) {
                    appendLog(" - response error (471)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 471));
                    return;
                }

                appendLog(" - response ok");
                instrumentPacket = (InstrumentPacket) output.getData();


                if( instrumentPacket.getOperation() == Operation.ACK ) {
                    // An acknowledged reset moves to the exit with a fresh response count.
                    mResponseErrorCounter = 0;
                    exitFlowMeterMenuAfterResetTotes();
                }
                else {
                    appendLog(" - invalid response operation (571)");
                    mWaitDialog.hide();
                    onCommunicationError(R.string.err_general,
                            getString(R.string.err_instrument_response_code, 571));
                }
                break;
        }
    }

    /**
     * Checks whether the LCD shows a firmware error ($code$) and, if so, reports it.
     *
     * @param lcd LCD content
     * @return true if a firmware error was found
     */
    private boolean lcdHasFWError(String lcd) {

        // Logs the text split at character 20. A firmware error is text that starts with '$' and
        // whose characters up to the next '$' parse as an integer: "$12$..." gives code 12. The
        // message is looked up as the string resource named msg_kpt_instrument_ followed by that
        // text; if the lookup throws, hasError is already true and the message stays "FW error
        // 12". A non-numeric code throws before hasError is set, so such text is not treated as an
        // error.
        appendLog(" - --------------------");
        appendLog(" - " + lcd.substring(0, 20));
        appendLog(" - " + lcd.substring(20));
        appendLog(" - --------------------");
        Integer errorCode = 0;
        String errorMsg = "";
        boolean hasError = false;
        if( lcd.charAt(0) == '$' ) {
            int secondDollar = lcd.indexOf('$', 1);
            if( secondDollar != -1 ) {
                String errorMsgId = lcd.substring(1, secondDollar);
                try {
                    errorCode = Integer.parseInt(errorMsgId);
                    hasError = true;
                    errorMsg = "FW error " + errorCode;

                    Resources res = getResources();
                    errorMsg = res.getString(res.getIdentifier("msg_kpt_instrument_"+errorMsgId, "string", getPackageName()));

                    hasError = true;
                }
                catch( Exception e ) {
                }
            }
        }
        // On error the wait dialog closes, and onCommunicationError exits the menu and shows the
        // message; callers return at once, so the sequence stops.
        if( hasError ) {
            mWaitDialog.hide();
            appendLog(" - FW error " + errorCode);
            onCommunicationError(R.string.err_general, errorMsg);
        }
        return hasError;
    }

    /**
     * These two bracket all menu traffic. The case state check is stopped while keys are sent, and
     * started again at the end of a read, write or reset, or on error.
     */
    private void onCommunicationStart() {
        stopCaseStateCheck();
    }

    private void onCommunicationEnd() {
        startCaseStateCheck();
    }

    private void onCommunicationError(int title, String message) {
        // Sends the silent exit first so the device leaves its menu, then shows the alert and
        // restarts the case state check.
        exitFlowMeterMenuAfterError();
        makeAlertDialog(title, message);
        onCommunicationEnd();
    }

    private String round(float f, int decimaliDopoLaVirgola) {
        // Scales by 10^n, rounds to the nearest whole number with Math.round, and scales back:
        // 31.8309886 with 1 decimal gives 318.309886, then 318, then 31.8. String.valueOf keeps a
        // trailing .0, so 100 gives "100.0".
        double potenza = Math.pow(10, decimaliDopoLaVirgola);
        double d = (Math.round(f * potenza)) / potenza;
        return String.valueOf(d);
    }

    /**
     * Double overload used by the geometry watchers, which pass doubleValue(); the steps match the
     * float version.
     */
    private String round(double f, int decimaliDopoLaVirgola) {
        double potenza = Math.pow(10, decimaliDopoLaVirgola);
        double d = (Math.round(f * potenza)) / potenza;
        return String.valueOf(d);
    }

    private void appendLog(String log) {
        // Writes to the file log only when logging was enabled in onCreate and the LoggerUtil
        // exists; otherwise it logs to logcat under the TTFM tag.
        if( mLogActive && mLoggerUtil != null)
            mLoggerUtil.appendLog(log);
        else
            Log.d("TTFM", log);
    }

    /**
     * On a circumference change, external diameter = circumference / π and internal = external - 2
     * × thickness. Circumference 314.159 with thickness 5 gives 100.0 and 90.0.
     */
    TextWatcher edtCircumferenceTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if( mBlockTextChange )
                return;

            // Set before the setText calls so the other watchers return instead of recomputing,
            // and cleared at the end.
            mBlockTextChange = true;

            // An empty or unparsable field throws before any setText, so nothing is updated; if
            // the thickness is empty, even the external diameter stays unchanged.
            try {
                Double circumferenza = Double.valueOf(edtCircumference.getText().toString());
                Double diametroEsterno = circumferenza / Math.PI;
                Double spessoreTubo = Double.valueOf(edtPipeThickness.getText().toString());
                Double diametroInterno = diametroEsterno - (2 * spessoreTubo);

                edtExternalDiameter.setText(round(diametroEsterno.doubleValue(), 1));
                edtInternalDiameter.setText(round(diametroInterno.doubleValue(), 1));
            }
            catch( Exception e ) {
                // parziale, non ha valenza
            }

            mBlockTextChange = false;
        }
    };

    /**
     * On an external diameter change, internal = external - 2 × thickness and circumference =
     * external × π. 100 with thickness 5 gives 90.0 and 314.2.
     */
    TextWatcher edtExternalDiameterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if( mBlockTextChange )
                return;

            mBlockTextChange = true;

            try {
                Double diametroEsterno = Double.valueOf(edtExternalDiameter.getText().toString());
                Double spessoreTubo = Double.valueOf(edtPipeThickness.getText().toString());
                Double diametroInterno = diametroEsterno - ( 2*spessoreTubo );
                Double circumferenza = diametroEsterno * Math.PI;

                edtInternalDiameter.setText(round(diametroInterno.doubleValue(), 1));
                edtCircumference.setText(round(circumferenza.doubleValue(), 1));
            }
            catch( Exception e ) {
                // parziale, non ha valenza
            }

            mBlockTextChange = false;
        }
    };

    /**
     * A thickness change updates only the internal diameter, as external - 2 × thickness;
     * circumference does not depend on thickness.
     */
    TextWatcher edtPipeThicknessTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if( mBlockTextChange )
                return;

            mBlockTextChange = true;

            try {
                Double spessoreTubo = Double.valueOf(edtPipeThickness.getText().toString());
                Double diametroEsterno = Double.valueOf(edtExternalDiameter.getText().toString());
                Double diametroInterno = diametroEsterno - ( 2*spessoreTubo );

                edtInternalDiameter.setText(round(diametroInterno.doubleValue(), 1));
            }
            catch( Exception e ) {
                // parziale, non ha valenza
            }

            mBlockTextChange = false;
        }
    };

    /**
     * On an internal diameter change, thickness = (external - internal) / 2 and circumference is
     * recomputed from the external diameter. 100 and 90 give 5.0 and 314.2. The external diameter
     * is left as it is.
     */
    TextWatcher edtInternalDiameterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if( mBlockTextChange )
                return;

            mBlockTextChange = true;

            try {
                Double diametroInterno = Double.valueOf(edtInternalDiameter.getText().toString());
                Double diametroEsterno = Double.valueOf(edtExternalDiameter.getText().toString());
                Double spessoreTubo = (diametroEsterno - diametroInterno) / 2;
                Double circumferenza = diametroEsterno * Math.PI;

                edtCircumference.setText(round(circumferenza.doubleValue(), 1));
                edtPipeThickness.setText(round(spessoreTubo.doubleValue(), 1));
            }
            catch( Exception e ) {
                // parziale, non ha valenza
            }

            mBlockTextChange = false;
        }
    };
}
