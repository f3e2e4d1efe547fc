/*
 * Shows and edits the connection settings of the connected instrument's profile: the connection
 * mode, the HTTP host and pages, the FTP server, the MQTT broker, TLS, and the NTP time source.
 * onCreate reads firmware capability flags from the profile and limits which connection modes can
 * be chosen. It also registers working GPRS and general structures with mManagedStrustures, plus
 * NTP and long MQTT structures where the firmware allows them. onResume adds the MQTT structure,
 * fills the form through updateFieldsFromData, and then shows the widget groups for the selected
 * mode. updateDataFromFields copies widgets back into the working structures and then into
 * mActualProfile, while setFormError routes validation messages by struct field name to widgets.
 * The capability flags and struct indexes are set once and read by every later method.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongPwdStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongUserStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.NtpCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Uses mInstrumentConnection, mActualProfile, mManagedStrustures and mSaveParams from
 * ActivityConfig, together with its helpers updateDataValue, updateText, updateSpinner,
 * updateCheckbox, setFieldError and doActionIfSaved.
 */
public class KptConnectionActivity extends ActivityConfig {

    private final String TAG = KptConnectionActivity.class.getSimpleName();

    /**
     * When isKaptorMiniFlow() holds and the firmware is prior to this version, the mode list
     * enables only HTTP, and choosing FTP is undone with a warning.
     */
    private final FwVersion MKP_FTP_VERSION = FwVersion.MKP_FLOW_V1R1__1_2_0;
    /**
     * When isKaptorMiniFlow() holds and the firmware is at least this version, the NTP struct is
     * managed and the NTP and GMT fields are read and written. isBjong() and isKaptorMiniStnd()
     * instruments get them at any version.
     */
    private final FwVersion MKP_NTP_VERSION = FwVersion.MKP_FLOW_V1R1__1_2_1;

    /**
     * Firmware info of the current profile; it is used for comparisons against the two versions
     * above and for supportsUtc.
     */
    private FwInfo mFwInfo;

    /**
     * Capability flags are computed once in onCreate from mActualProfile. Each flag decides which
     * struct fields are read and written and which widgets are shown or enabled.
     */
    private boolean mSupportsMqtt;
    private boolean mSupportsMqttLongParameters;
    private boolean mSupportsHttpDateUpdate;
    private boolean mSupportsLongApnUser;
    private boolean mSupportsTls;
    private boolean mSupportsGprsStructV2;
    private boolean mSupportsHttp2;
    private boolean mSupportsSniFlag;

    /**
     * Indexes returned by mManagedStrustures.addStructures; every structure read and write passes
     * one of them. mMqttStructIndex is only set in onResume when MQTT is supported. The long MQTT
     * indexes are only set when long parameters are supported.
     */
    private int mGprsStructIndex;
    private int mGeneralStructIndex;
    private int mMqttStructIndex;
    private int mMqttLongUserStructIndex;
    private int mMqttLongPwdStructIndex;
    /**
     * Set to -100 in onCreate and replaced only when the NTP condition holds. That same three-way
     * condition guards every later use of this index.
     */
    private int mNtpStructIndex;

    /**
     * Sizes of the MQTT_USER and MQTT_PASSWORD fields, read in onResume. With long parameters, a
     * trimmed value at least this long goes to the long struct instead. Both stay 0 until onResume
     * reads them.
     */
    private int mUserStructLen = 0;
    private int mPasswordStructLen = 0;
    
    private EditText edtId;
    private Spinner spnConnectionMode;
    private EnableArrayAdapter<String> adpConnectionMode;

    private Group grpHttp;
    private Group grpHttpPageGetTime;
    private Group grpHttp1Pages;
    private EditText edtHostName;
    private EditText edtHostPort;
    private EditText edtPageData;
    private EditText edtPageAlarm;
    private EditText edtPageGetTime;
    private EditText edtPageSms;

    private Group grpFtp;
    private Spinner spnFtpMode;
    private EditText edtFtpIp;
    private EditText edtFtpPort;
    private EditText edtFtpUser;
    private EditText edtFtpPwd;
    private EditText edtFtpDir;
    private EditText edtFtpTimeOut;

    private Group grpTls;
    private Spinner spnTlsMode;
    private Button btnTlsConfig;

    private Group grpMqtt;
    private Group grpMqttLastWill;
    private EditText edtMqttHost;
    private CheckBox chkSniEnabled;
    private EditText edtMqttPort;
    private EditText edtMqttUser;
    private EditText edtMqttPwd;
    private EditText edtMqttRootTopic;
    private Spinner spnMqttQos;
    private Spinner spnMqttRetain;
    private EditText edtMqttTimeOut;
    private CheckBox chkMqttCleanSession;
    private EditText edtMqttKeepAliveTime;
    private CheckBox chkMqttLastWill;
    private EditText edtMqttLastWillTopic;
    private EditText edtMqttLastWillMessage;
    private Spinner spnMqttLastWillQos;
    private Spinner spnMqttLastWillRetain;

    private Group grpNtp;
    private EditText edtNtpIp;
    private EditText edtNtpPort;
    private EditText edtNtpTimeOut;

    private Group grpNtpUtc;
    private Spinner spnUtc;

    /**
     * False means the next mode-spinner selection event comes from a setSelection(0) made by this
     * class. The listener consumes that event without side effects and sets the flag back to true.
     */
    private boolean mUpdateGuiPermitted = true;
    private boolean mCleanSessionClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_kpt_connection);

        /**
         * Initializing views
         */
        edtId = findViewById(R.id.edtId);

        spnConnectionMode = findViewById(R.id.spnConnectionMode);

        grpHttp = findViewById(R.id.grpHttp);
        grpHttpPageGetTime = findViewById(R.id.grpHttpPageGetTime);
        grpHttp1Pages = findViewById(R.id.grpHttp1Pages);
        edtHostPort = findViewById(R.id.edtHostPort);
        edtHostName = findViewById(R.id.edtHostName);
        edtPageData = findViewById(R.id.edtPageData);
        edtPageAlarm = findViewById(R.id.edtPageAlarm);
        edtPageGetTime = findViewById(R.id.edtPageGetTime);
        edtPageSms = findViewById(R.id.edtPageSms);

        grpFtp = findViewById(R.id.grpFtp);
        spnFtpMode = findViewById(R.id.spnFtpMode);
        edtFtpIp = findViewById(R.id.edtFtpIp);
        edtFtpPort = findViewById(R.id.edtFtpPort);
        edtFtpUser = findViewById(R.id.edtFtpUser);
        edtFtpPwd = findViewById(R.id.edtFtpPwd);
        edtFtpDir = findViewById(R.id.edtFtpDir);
        edtFtpTimeOut = findViewById(R.id.edtFtpTimeOut);

        grpTls = findViewById(R.id.grpTls);
        spnTlsMode = findViewById(R.id.spnTlsMode);
        btnTlsConfig = findViewById(R.id.btnTlsConfig);

        grpMqtt = findViewById(R.id.grpMqtt);
        grpMqttLastWill = findViewById(R.id.grpMqttLastWill);
        edtMqttHost = findViewById(R.id.edtMqttHost);
        chkSniEnabled = findViewById(R.id.chkSniEnabled);
        edtMqttPort = findViewById(R.id.edtMqttPort);
        edtMqttUser = findViewById(R.id.edtMqttUser);
        edtMqttPwd = findViewById(R.id.edtMqttPwd);
        edtMqttRootTopic = findViewById(R.id.edtMqttRootTopic);
        spnMqttQos = findViewById(R.id.spnMqttQos);
        spnMqttRetain = findViewById(R.id.spnMqttRetain);
        edtMqttTimeOut = findViewById(R.id.edtMqttTimeOut);
        chkMqttCleanSession = findViewById(R.id.chkMqttCleanSession);
        edtMqttKeepAliveTime = findViewById(R.id.edtMqttKeepAliveTime);
        chkMqttLastWill = findViewById(R.id.chkMqttLastWill);
        edtMqttLastWillTopic = findViewById(R.id.edtMqttLastWillTopic);
        edtMqttLastWillMessage = findViewById(R.id.edtMqttLastWillMessage);
        spnMqttLastWillQos = findViewById(R.id.spnMqttLastWillQos);
        spnMqttLastWillRetain = findViewById(R.id.spnMqttLastWillRetain);

        grpNtp = findViewById(R.id.grpNtp);
        edtNtpIp = findViewById(R.id.edtNtpIp);
        edtNtpPort = findViewById(R.id.edtNtpPort);
        edtNtpTimeOut = findViewById(R.id.edtNtpTimeOut);

        grpNtpUtc = findViewById(R.id.grpNtpUtc);
        spnUtc = findViewById(R.id.spnUtc);

        /**
         * Initializing spinners and adapters
         */
        spnConnectionMode.setFocusableInTouchMode(true);

        spnFtpMode.setFocusableInTouchMode(true);

        // Display only: the spinner is filled from TLS_MODE or TLS in updateFieldsFromData and is
        // never copied back in updateDataFromFields.
        spnTlsMode.setEnabled(false);

        spnMqttQos.setFocusableInTouchMode(true);
        spnMqttRetain.setFocusableInTouchMode(true);
        spnMqttLastWillQos.setFocusableInTouchMode(true);
        spnMqttLastWillRetain.setFocusableInTouchMode(true);

        spnUtc.setFocusableInTouchMode(true);

        // Positions in this array are the mode numbers used everywhere in this class: 0 HTTP, 1
        // FTP, 2 MQTT. The spinner position is also what is stored in CONNECTION_MODE.
        String[] connectionModeArray = getResources().getStringArray(R.array.act_kpt_connection_connection_mode_values);
        
        adpConnectionMode = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, connectionModeArray);
        adpConnectionMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnConnectionMode.setAdapter(adpConnectionMode);

        mFwInfo = mInstrumentConnection.getCurrentProfile().getFwInfo();
        Instrument instrument = mInstrumentConnection.getInstrument();

        // The flags are computed before the listeners and the structure registration below,
        // because both depend on them.
        mSupportsMqtt = FwFunctionAvailabilityUtil.supportsMqtt(mActualProfile);
        mSupportsMqttLongParameters = FwFunctionAvailabilityUtil.supportsMqttLongParameters(mActualProfile);
        mSupportsHttpDateUpdate = FwFunctionAvailabilityUtil.supportsHttpDateUpdate(mActualProfile);
        mSupportsLongApnUser = FwFunctionAvailabilityUtil.supportsLongApnUser(mActualProfile);
        mSupportsTls = FwFunctionAvailabilityUtil.supportsTls(mActualProfile);
        mSupportsGprsStructV2 = FwFunctionAvailabilityUtil.supportsGprsStructV2(mActualProfile);
        mSupportsHttp2 = FwFunctionAvailabilityUtil.supportsHttp2(mActualProfile);
        mSupportsSniFlag = FwFunctionAvailabilityUtil.supportsSniFlag(mActualProfile);

        mSaveParams = new HashMap<>();

        // The modem info is put under PARAM_MODEM_INFO only when one is found for the profile;
        // otherwise the key is left absent.
        ModemInfo modemInfo = FwAppModemUtil.getFromProfile(mActualProfile);
        if (modemInfo != null) {
            mSaveParams.put("PARAM_MODEM_INFO", modemInfo);
        }

        // Positions: 0 = HTTP, 1 = FTP, 2 = MQTT
        if (mSupportsMqtt) { // Supports MQTT
            // For example, MQTT-capable firmware gets only position 2. An isKaptorMiniFlow()
            // instrument prior to MKP_FTP_VERSION gets only 0. Any other instrument gets 0 and 1.
            adpConnectionMode.enablePositions(new int[]{2});
        } else if (instrument.isKaptorMiniFlow() && mFwInfo.isPriorThan(MKP_FTP_VERSION)) {
            adpConnectionMode.enablePositions(new int[]{0});
        } else { // mKptorMiniFlow supports FTP since the fw version 1.2.0
            adpConnectionMode.enablePositions(new int[]{0, 1});
        }

        // With the flag unsupported the checkbox cannot be changed, and updateFieldsFromData shows
        // it checked.
        chkSniEnabled.setEnabled(mSupportsSniFlag);

        btnTlsConfig.setEnabled(mSupportsTls);

        // The HTTP data page accepts 56 characters when mSupportsHttp2 holds, and then maps to
        // PATH. Otherwise it accepts 28 characters and maps to PAGE_DATA.
        int dataLen = (mSupportsHttp2) ? 56 : 28;
        edtPageData.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dataLen)});

        /**
         * Listeners
         */
        spnConnectionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Handling alert warning (ok/canceled)
                if (!mUpdateGuiPermitted) {
                    // Swallows the event caused by a reset to HTTP and re-arms the flag, so the
                    // next user choice is handled normally.
                    mUpdateGuiPermitted = true;
                    return;
                }

                Instrument instrument = mInstrumentConnection.getInstrument();

                // Position 1 is FTP. The selection is pushed back to HTTP and the GUI is updated
                // here directly, because the event fired by setSelection will be skipped.
                if (i == 1 && instrument.isKaptorMiniFlow() && mFwInfo.isPriorThan(MKP_FTP_VERSION)) {

                    makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_connection_msg_ftp_unsupported);

                    // Skip the selection event fired by setSelection
                    mUpdateGuiPermitted = false;

                    spnConnectionMode.setSelection(0);
                    updateConnectionModeGui();
                    return;
                }
                // FTP is incompatible with time sync unless NTP is enabled
                try {
                    // Both values are cast to boolean. If a value cannot be read or cast, the
                    // exception is printed and the code falls through to the GUI update, so FTP is
                    // accepted.
                    boolean generalSyncTime = (boolean) mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("SYNC_TIME");
                    boolean generlaNtpEnabled = (boolean) mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("NTP_ENABLED");

                    // Example: SYNC_TIME true and NTP_ENABLED false with FTP chosen opens the
                    // dialog, and the GUI update waits for its buttons. With NTP_ENABLED true, the
                    // GUI switches at once.
                    if (i == 1 &&
                            generalSyncTime &&
                            !generlaNtpEnabled) {
                        alertIncompatibleSyncDateSettings();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateConnectionModeGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs on every change of the box, whether made by the user or by code. checkRemoteConfig
        // returns early when the box is unchecked, so its own reset does not reopen the dialog.
        chkMqttCleanSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                checkRemoteConfig();
            }
        });

        // Toggling last will only changes what updateConnectionModeGui shows; the flag itself is
        // written to the struct on save.
        chkMqttLastWill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                updateConnectionModeGui();
            }
        });

        /**
         * Adding managed structures
         */
        try {
            // GPRS and general structs are always registered. If any step in this try fails, the
            // remaining registrations are skipped and the exception is only printed.
            ProfileService.AvailableStructs gprsCfg = ProfileService.AvailableStructs.CFG_GPRS;
            GprsCfgStruct romGprsStruct = (GprsCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(gprsCfg);
            // Each registration passes two structs built from the profile's struct plus its
            // operation set. The returned index is what all later reads and writes use.
            mGprsStructIndex = mManagedStrustures.addStructures(new GprsCfgStruct(romGprsStruct), new GprsCfgStruct(romGprsStruct), gprsCfg.getOperationSet());

            ProfileService.AvailableStructs generalCfg = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct mRomGeneralStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(generalCfg);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(mRomGeneralStruct), new GeneralCfgStruct(mRomGeneralStruct), generalCfg.getOperationSet());

            mNtpStructIndex = -100;
            // The NTP condition holds for isBjong(), for isKaptorMiniStnd(), and for
            // isKaptorMiniFlow() at or after MKP_NTP_VERSION. The same test is repeated in
            // updateDataFromFields and updateFieldsFromData.
            if (instrument.isBjong() ||
                    (instrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(MKP_NTP_VERSION)) ||
                    instrument.isKaptorMiniStnd()) {

                ProfileService.AvailableStructs ntpCfg = ProfileService.AvailableStructs.CFG_NTP;
                NtpCfgStruct mRomNtpStruct = (NtpCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ntpCfg);
                mNtpStructIndex = mManagedStrustures.addStructures(new NtpCfgStruct(mRomNtpStruct), new NtpCfgStruct(mRomNtpStruct), ntpCfg.getOperationSet());

                grpNtp.setVisibility(View.VISIBLE);

                // Ntp group visibility
                if (FwFunctionAvailabilityUtil.supportsUtc(instrument, mFwInfo)) {
                    grpNtpUtc.setVisibility(View.GONE);
                } else {
                    grpNtpUtc.setVisibility(View.VISIBLE);
                }
            } else {
                grpNtp.setVisibility(View.GONE);
                grpNtpUtc.setVisibility(View.GONE);
            }


            // Getting the managed structures
            if (mSupportsMqttLongParameters) {
                ProfileService.AvailableStructs longMqttCfgUser = ProfileService.AvailableStructs.CFG_LONG_MQTT_USER;
                MqttLongUserStruct mRomLongMqttUserStruct = (MqttLongUserStruct) mInstrumentConnection.getCurrentProfile().getStructure(longMqttCfgUser);
                mMqttLongUserStructIndex = mManagedStrustures.addStructures(new MqttLongUserStruct(mRomLongMqttUserStruct), new MqttLongUserStruct(mRomLongMqttUserStruct), longMqttCfgUser.getOperationSet());

                ProfileService.AvailableStructs longMqttCfgPwd = ProfileService.AvailableStructs.CFG_LONG_MQTT_PWD;
                MqttLongPwdStruct mRomLongMqttPwdStruct = (MqttLongPwdStruct) mInstrumentConnection.getCurrentProfile().getStructure(longMqttCfgPwd);
                mMqttLongPwdStructIndex = mManagedStrustures.addStructures(new MqttLongPwdStruct(mRomLongMqttPwdStruct), new MqttLongPwdStruct(mRomLongMqttPwdStruct), longMqttCfgPwd.getOperationSet());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * Add the ManagedStruct
         */
        try {
            // The MQTT struct is registered here rather than in onCreate, so it runs on every
            // resume and replaces mMqttStructIndex with the newly returned index.
            if (mSupportsMqtt) {
                ProfileService.AvailableStructs mqttCfg = ProfileService.AvailableStructs.CFG_MQTT;
                MqttCfgStruct mRomMqttStruct = (MqttCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(mqttCfg);
                mMqttStructIndex = mManagedStrustures.addStructures(new MqttCfgStruct(mRomMqttStruct), new MqttCfgStruct(mRomMqttStruct), mqttCfg.getOperationSet());

                // Scans the MQTT struct for the user and password field sizes; other fields leave
                // both lengths unchanged.
                for (Field f : mManagedStrustures.getActualStructure(mMqttStructIndex).getFields()) {
                    switch (f.getName()) {
                        case "MQTT_USER":
                            mUserStructLen = f.getSize();
                            break;

                        case "MQTT_PASSWORD":
                            mPasswordStructLen = f.getSize();
                            break;

                        default:
                            // Inside a switch within the loop, continue moves to the next field,
                            // which here has the same effect as break.
                            continue;
                    }
                }
            }

            // With HTTP2 support, the GPRS struct is registered again from the profile's current
            // GPRS struct. mGprsStructIndex then points at this new entry instead of the one from
            // onCreate.
            if (mSupportsHttp2) {
                ProfileService.AvailableStructs gprsCfg = ProfileService.AvailableStructs.CFG_GPRS;
                GprsCfgStruct romGprsStruct = (GprsCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(gprsCfg);
                mGprsStructIndex = mManagedStrustures.addStructures(new GprsCfgStruct(romGprsStruct), new GprsCfgStruct(romGprsStruct), gprsCfg.getOperationSet());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Set fields
         */
        updateFieldsFromData();

        updateConnectionModeGui();
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        Instrument instrument = mInstrumentConnection.getInstrument();

        int selectedConnectionMode = spnConnectionMode.getSelectedItemPosition();

        // Tells the save step to validate the MQTT struct only when position 2 (MQTT) is selected.
        mSaveParams.put("VALIDATE_MQTT_STRUCT", selectedConnectionMode == 2);

        // Clamp the FTP time-out to 1..180 (10 if not a number) before the fields are validated
        try {
            // Example: "0" becomes "1", "500" becomes "180", and an empty or non-numeric text
            // becomes "10". The clamped text is what FTP_TO receives below.
            int timeOut = Integer.parseInt(edtFtpTimeOut.getText().toString());
            if (timeOut < 1) {
                edtFtpTimeOut.setText("1");
            } else if (timeOut > 180) {
                edtFtpTimeOut.setText("180");
            }
        } catch (Exception e) {
            edtFtpTimeOut.setText("10");
        }

        updateDataValue(edtId, "ID", mGprsStructIndex);
        // The mode is stored as the spinner position, 0 to 2, in the general struct.
        updateDataValue(spnConnectionMode, "CONNECTION_MODE", mGeneralStructIndex);

        // The HTTP host and page fields exist only without GPRS struct v2. With HTTP2, a single
        // PATH replaces the data, alarm, get-time and SMS pages.
        if (!mSupportsGprsStructV2) {
            updateDataValue(edtHostPort, "HOST_PORT", mGprsStructIndex);
            updateDataValue(edtHostName, "HOST_NAME", mGprsStructIndex);

            if (mSupportsHttp2) {
                updateDataValue(edtPageData, "PATH", mGprsStructIndex);
            } else {
                updateDataValue(edtPageData, "PAGE_DATA", mGprsStructIndex);
                updateDataValue(edtPageAlarm, "PAGE_ALARM", mGprsStructIndex);

                if (mSupportsHttpDateUpdate) {
                    updateDataValue(edtPageGetTime, "PAGE_GET_TIME", mGprsStructIndex);
                }

                if (!mSupportsLongApnUser) {
                    updateDataValue(edtPageSms, "PAGE_SMS", mGprsStructIndex);
                }
            }
        }

        // The FTP fields are written whatever mode is selected, so their values are kept when HTTP
        // or MQTT is chosen.
        updateDataValue(spnFtpMode, "FTP_MODE", mGprsStructIndex);
        updateDataValue(edtFtpTimeOut, "FTP_TO", mGprsStructIndex);
        updateDataValue(edtFtpIp, "FTP_IP", mGprsStructIndex);
        updateDataValue(edtFtpPort, "FTP_PORT", mGprsStructIndex);
        updateDataValue(edtFtpUser, "FTP_USR", mGprsStructIndex);
        updateDataValue(edtFtpPwd, "FTP_PWD", mGprsStructIndex);
        updateDataValue(edtFtpDir, "FTP_DIR", mGprsStructIndex);

        if (mSupportsMqtt) {
            updateDataValue(edtMqttHost, "MQTT_HOST", mMqttStructIndex, true);
            updateDataValue(edtMqttPort, "MQTT_PORT", mMqttStructIndex, true);
            updateDataValue(spnMqttQos, "QOS", mMqttStructIndex);
            updateDataValue(spnMqttRetain, "RETAIN", mMqttStructIndex);
            updateDataValue(edtMqttTimeOut, "TIME_OUT", mMqttStructIndex);
            updateDataValue(chkMqttCleanSession, "CLEAN_SESSION", mMqttStructIndex);
            updateDataValue(edtMqttKeepAliveTime, "KEEP_ALIVE_TIME", mMqttStructIndex);
            updateDataValue(chkMqttLastWill, "LAST_WILL_FLAG", mMqttStructIndex);
            updateDataValue(edtMqttLastWillTopic, "MQTT_LAST_WILL_TOPIC", mMqttStructIndex);
            updateDataValue(edtMqttLastWillMessage, "MQTT_LAST_WILL_MSG", mMqttStructIndex);
            updateDataValue(spnMqttLastWillQos, "LAST_WILL_QOS", mMqttStructIndex);
            updateDataValue(spnMqttLastWillRetain, "LAST_WILL_RETAIN", mMqttStructIndex);

            if (mSupportsMqttLongParameters) {
                // With long parameters, the root topic lives in the GPRS struct under
                // LONG_MQTT_ROOT_TOPIC. updateFieldsFromData reads it back from the same place.
                updateDataValue(edtMqttRootTopic, "LONG_MQTT_ROOT_TOPIC", mGprsStructIndex, true);
            } else {
                updateDataValue(edtMqttRootTopic, "MQTT_ROOT_TOPIC", mMqttStructIndex, true);
            }

            try {
                // Example: without the flag, isEnabled is true and NSI_DISABLED is written false.
                // With the flag, NSI_DISABLED is the inverse of the checkbox. A failing write is
                // ignored.
                boolean isEnabled = !mSupportsSniFlag || chkSniEnabled.isChecked();

                mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("NSI_DISABLED", !isEnabled, null);
            } catch (Exception e) {
            }

            if (!mSupportsMqttLongParameters) {
                updateDataValue(edtMqttUser, "MQTT_USER", mMqttStructIndex, true);
                updateDataValue(edtMqttPwd, "MQTT_PASSWORD", mMqttStructIndex, true);
            } else { // Extended parameters are supported

                // extended user
                String user = edtMqttUser.getText().toString().trim();

                // Example: with a field size of 32, a 31-character user stays in MQTT_USER, while
                // a 32-character one is moved to the long struct. Because the size stays 0 before
                // onResume, every user takes the long branch until then.
                if (user.length() >= mUserStructLen) { // set long user
                    // The unused slot is cleared, so the user is held in only one place.
                    // USE_LONG_USER tells updateFieldsFromData which one to read.
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("MQTT_USER", "", null);
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("USE_LONG_USER", true, null);
                    mManagedStrustures.getActualStructure(mMqttLongUserStructIndex).setValue("USER", user, null);
                } else { // set short user
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("MQTT_USER", user, null);
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("USE_LONG_USER", false, null);
                    mManagedStrustures.getActualStructure(mMqttLongUserStructIndex).setValue("USER", "", null);
                }

                // extended password
                String pwd = edtMqttPwd.getText().toString().trim();

                // Same rule as the user: a trimmed password at least mPasswordStructLen long goes
                // to the long struct with USE_LONG_PASSWORD true, and the short field is cleared.
                if (pwd.length() >= mPasswordStructLen) { // set long password
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("MQTT_PASSWORD", "", null);
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("USE_LONG_PASSWORD", true, null);
                    mManagedStrustures.getActualStructure(mMqttLongPwdStructIndex).setValue("PASSWORD", pwd, null);
                } else { // set short password
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("MQTT_PASSWORD", pwd, null);
                    mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("USE_LONG_PASSWORD", false, null);
                    mManagedStrustures.getActualStructure(mMqttLongPwdStructIndex).setValue("PASSWORD", "", null);
                }
            }
        }

        if (instrument.isBjong() ||
                (instrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(MKP_NTP_VERSION)) ||
                instrument.isKaptorMiniStnd()) {

            updateDataValue(edtNtpIp, "IP_DNS", mNtpStructIndex);
            updateDataValue(edtNtpPort, "PORT", mNtpStructIndex);
            updateDataValue(edtNtpTimeOut, "TIMEOUT", mNtpStructIndex);

            // GMT is taken from the UTC spinner position and stored in the GPRS struct, not the
            // NTP struct.
            updateDataValue(spnUtc, "GMT", mGprsStructIndex);
        } else {
            // Instruments outside the NTP condition always get GMT 0 in the GPRS struct.
            mManagedStrustures.getActualStructure(mGprsStructIndex).setValue("GMT", 0, null);
        }

        try {
            // Stores the working copies into mActualProfile in this order. A failure prints the
            // exception and skips the remaining stores.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GPRS, mManagedStrustures.getActualStructure(mGprsStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));

            if (mSupportsMqtt) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MQTT, mManagedStrustures.getActualStructure(mMqttStructIndex));
            }

            if (mSupportsMqttLongParameters) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_LONG_MQTT_USER, mManagedStrustures.getActualStructure(mMqttLongUserStructIndex));
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_LONG_MQTT_PWD, mManagedStrustures.getActualStructure(mMqttLongPwdStructIndex));
            }

            if (instrument.isBjong() ||
                    (instrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(MKP_NTP_VERSION)) ||
                    instrument.isKaptorMiniStnd()) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_NTP, mManagedStrustures.getActualStructure(mNtpStructIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {

        Instrument instrument = mInstrumentConnection.getInstrument();

        // The ID and numeric fields are shown through updateTextAsInt, while host names, pages and
        // credentials go through updateText.
        updateTextAsInt(edtId, "ID", mGprsStructIndex);
        updateSpinner(spnConnectionMode, "CONNECTION_MODE", mGeneralStructIndex);

        if (!mSupportsGprsStructV2) {
            updateText(edtHostPort, "HOST_PORT", mGprsStructIndex);
            updateText(edtHostName, "HOST_NAME", mGprsStructIndex);

            if (mSupportsHttp2) {
                updateText(edtPageData, "PATH", mGprsStructIndex);
            } else {
                updateText(edtPageData, "PAGE_DATA", mGprsStructIndex);
                updateText(edtPageAlarm, "PAGE_ALARM", mGprsStructIndex);

                if (mSupportsHttpDateUpdate) {
                    updateText(edtPageGetTime, "PAGE_GET_TIME", mGprsStructIndex);
                }

                if (!mSupportsLongApnUser) {
                    updateText(edtPageSms, "PAGE_SMS", mGprsStructIndex);
                }
            }
        }

        updateSpinner(spnFtpMode, "FTP_MODE", mGprsStructIndex);
        updateTextAsInt(edtFtpTimeOut, "FTP_TO", mGprsStructIndex);
        updateText(edtFtpIp, "FTP_IP", mGprsStructIndex);
        updateTextAsInt(edtFtpPort, "FTP_PORT", mGprsStructIndex);
        updateText(edtFtpUser, "FTP_USR", mGprsStructIndex);
        updateText(edtFtpPwd, "FTP_PWD", mGprsStructIndex);
        updateText(edtFtpDir, "FTP_DIR", mGprsStructIndex);

        if (mSupportsHttp2) {
            // With HTTP2 support, the TLS spinner shows TLS_MODE from the GPRS struct. If MQTT is
            // also supported, the TLS value below is set later and is the one shown.
            updateSpinner(spnTlsMode, "TLS_MODE", mGprsStructIndex);
        }

        if (mSupportsMqtt) {
            updateSpinner(spnTlsMode, "TLS", mMqttStructIndex);

            updateText(edtMqttHost, "MQTT_HOST", mMqttStructIndex);
            updateTextAsInt(edtMqttPort, "MQTT_PORT", mMqttStructIndex);

            // These texts are set again by the branch further down, which decides the final user
            // and password shown.
            updateText(edtMqttUser, "MQTT_USER", mMqttStructIndex);
            updateText(edtMqttPwd, "MQTT_PASSWORD", mMqttStructIndex);

            updateSpinner(spnMqttQos, "QOS", mMqttStructIndex);
            updateSpinner(spnMqttRetain, "RETAIN", mMqttStructIndex);

            updateTextAsInt(edtMqttTimeOut, "TIME_OUT", mMqttStructIndex);
            updateCheckbox(chkMqttCleanSession, "CLEAN_SESSION", mMqttStructIndex);

            updateTextAsInt(edtMqttKeepAliveTime, "KEEP_ALIVE_TIME", mMqttStructIndex);
            updateCheckbox(chkMqttLastWill, "LAST_WILL_FLAG", mMqttStructIndex);

            updateText(edtMqttLastWillTopic, "MQTT_LAST_WILL_TOPIC", mMqttStructIndex);
            updateText(edtMqttLastWillMessage, "MQTT_LAST_WILL_MSG", mMqttStructIndex);
            updateSpinner(spnMqttLastWillQos, "LAST_WILL_QOS", mMqttStructIndex);
            updateSpinner(spnMqttLastWillRetain, "LAST_WILL_RETAIN", mMqttStructIndex);

            if (mSupportsMqttLongParameters) {
                updateText(edtMqttRootTopic, "LONG_MQTT_ROOT_TOPIC", mGprsStructIndex);
            } else {
                updateText(edtMqttRootTopic, "MQTT_ROOT_TOPIC", mMqttStructIndex);
            }

            try {
                // Example: without the flag, isDisabled is false and the box shows checked. With
                // the flag, it shows the inverse of NSI_DISABLED. Read errors leave the box
                // unchanged.
                boolean isDisabled = mSupportsSniFlag && (boolean) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("NSI_DISABLED");
                chkSniEnabled.setChecked(!isDisabled);
            } catch (Exception e) {
            }

            if (!mSupportsMqttLongParameters) {
                updateText(edtMqttUser, "MQTT_USER", mMqttStructIndex);
                updateText(edtMqttPwd, "MQTT_PASSWORD", mMqttStructIndex);
            } else {
                // is using long parameters
                boolean isUsingLongUser = false;
                try {
                    // If USE_LONG_USER cannot be read, the value stays false and the short
                    // MQTT_USER is shown.
                    isUsingLongUser = (boolean) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("USE_LONG_USER");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isUsingLongUser) {
                    updateText(edtMqttUser, "USER", mMqttLongUserStructIndex);
                } else { // user is short => update from mqtt structure
                    updateText(edtMqttUser, "MQTT_USER", mMqttStructIndex);
                }

                // is using long password
                boolean isUsingLongPwd = false;
                try {
                    // Same fallback as the user: an unreadable USE_LONG_PASSWORD shows the short
                    // MQTT_PASSWORD field.
                    isUsingLongPwd = (boolean) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("USE_LONG_PASSWORD");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isUsingLongPwd) {
                    updateText(edtMqttPwd, "PASSWORD", mMqttLongPwdStructIndex);
                } else { // password is short => update from mqtt structure
                    updateText(edtMqttPwd, "MQTT_PASSWORD", mMqttStructIndex);
                }
            }
        }

        if (instrument.isBjong() ||
                (instrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(MKP_NTP_VERSION)) ||
                instrument.isKaptorMiniStnd()) {

            updateText(edtNtpIp, "IP_DNS", mNtpStructIndex);
            updateTextAsInt(edtNtpPort, "PORT", mNtpStructIndex);
            updateTextAsInt(edtNtpTimeOut, "TIMEOUT", mNtpStructIndex);

            // The GMT spinner is filled from the GPRS struct, matching where updateDataFromFields
            // stores it.
            updateSpinner(spnUtc, "GMT", mGprsStructIndex);
        }
    }

    @Override
    protected void clearFormErrors() {
        clearFieldError(edtHostName);
        clearFieldError(edtHostPort);

        clearFieldError(edtPageData);
        clearFieldError(edtPageAlarm);
        clearFieldError(edtPageGetTime);
        clearFieldError(edtPageSms);

        clearFieldError(edtFtpIp);
        clearFieldError(edtFtpPort);
        clearFieldError(edtFtpUser);
        clearFieldError(edtFtpPwd);
        clearFieldError(edtFtpDir);
        clearFieldError(edtFtpTimeOut);

        clearFieldError(edtMqttHost);
        clearFieldError(edtMqttPort);
        clearFieldError(edtMqttUser);
        clearFieldError(edtMqttPwd);
        clearFieldError(edtMqttRootTopic);
        clearFieldError(edtMqttTimeOut);
        clearFieldError(edtMqttKeepAliveTime);
        clearFieldError(edtMqttLastWillTopic);
        clearFieldError(edtMqttLastWillMessage);

        clearFieldError(edtNtpIp);
        clearFieldError(edtNtpPort);
        clearFieldError(edtNtpTimeOut);
    }

    @Override
    protected void setFormError(String structField, String errorMessage) {

        switch (structField) {
            case "HOST_NAME":
                setFieldError(edtHostName, errorMessage);
                break;

            case "HOST_PORT":
                setFieldError(edtHostPort, errorMessage);
                break;

            case "PAGE_DATA":
                setFieldError(edtPageData, errorMessage);
                break;

            case "PAGE_ALARM":
                setFieldError(edtPageAlarm, errorMessage);
                break;

            case "PAGE_GET_TIME":
                setFieldError(edtPageGetTime, errorMessage);
                break;

            case "PAGE_SMS":
                setFieldError(edtPageSms, errorMessage);
                break;

            case "FTP_IP":
                setFieldError(edtFtpIp, errorMessage);
                break;

            case "FTP_PORT":
                setFieldError(edtFtpPort, errorMessage);
                break;

            case "FTP_USR":
                setFieldError(edtFtpUser, errorMessage);
                break;

            case "FTP_PWD":
                setFieldError(edtFtpPwd, errorMessage);
                break;

            case "FTP_DIR":
                setFieldError(edtFtpDir, errorMessage);
                break;

            case "FTP_TO":
                setFieldError(edtFtpTimeOut, errorMessage);
                break;

            case "MQTT_HOST":
                setFieldError(edtMqttHost, errorMessage);
                break;

            case "MQTT_PORT":
                setFieldError(edtMqttPort, errorMessage);
                break;

            case "MQTT_USER":
                setFieldError(edtMqttUser, errorMessage);
                break;

            case "MQTT_PASSWORD":
                setFieldError(edtMqttPwd, errorMessage);
                break;

            case "MQTT_ROOT_TOPIC":
            // The short and long root-topic names both map to the same field, since which one is
            // stored depends on mSupportsMqttLongParameters.
            case "LONG_MQTT_ROOT_TOPIC":
                setFieldError(edtMqttRootTopic, errorMessage);
                break;

            case "TIME_OUT":
                setFieldError(edtMqttTimeOut, errorMessage);
                break;

            case "KEEP_ALIVE_TIME":
                setFieldError(edtMqttKeepAliveTime, errorMessage);
                break;

            case "MQTT_LAST_WILL_TOPIC":
                setFieldError(edtMqttLastWillTopic, errorMessage);
                break;

            case "MQTT_LAST_WILL_MSG":
                setFieldError(edtMqttLastWillMessage, errorMessage);
                break;

            case "IP_DNS":
                setFieldError(edtNtpIp, errorMessage);
                break;

            case "PORT":
                setFieldError(edtNtpPort, errorMessage);
                break;

            case "TIMEOUT":
                setFieldError(edtNtpTimeOut, errorMessage);
                break;

            default:
                // Names without a widget here, such as "ID" or "PATH", are shown as a toast of the
                // field name followed by the message.
                Utils.errorToast(structField + " " + errorMessage);
                break;
        }
    }

    /**
     * Button clicked
     *
     * @param view
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btnTlsConfig) {
            if (mSupportsTls) {

                Method saveAction = null;
                Method dontSaveAction = null;
                try {
                    // getMethod finds only public methods, so goToCertificatesActivity must stay
                    // public, take no parameters and keep this name. The same method is given for
                    // both the save and don't-save actions.
                    dontSaveAction = saveAction = KptConnectionActivity.class.getMethod("goToCertificatesActivity");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                if (saveAction != null) {
                    // An empty argument array matches the no-argument target method.
                    Object[] args = {};
                    doActionIfSaved(saveAction, args, dontSaveAction, args);
                }
            } else {
                Utils.errorToast(R.string.act_kpt_connection_msg_tls_nsupported);
            }
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * go to certificates activity
     */
    public void goToCertificatesActivity() {
        // Starts KptConnectionTlsActivity with no extras; this screen stays on the back stack.
        Intent intent = new Intent(this, KptConnectionTlsActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the necessary gui
     */
    private void updateConnectionModeGui() {
        // Sets group visibility for the selected mode and the FTP time-out validation flag.
        // Example: FTP shows only the FTP group with VALIDATE_FTP_TIMEOUT true. MQTT shows the
        // MQTT and TLS groups. HTTP shows the HTTP and TLS groups.
        switch (spnConnectionMode.getSelectedItemPosition()) {
            case 1: // FTP
                mSaveParams.put("VALIDATE_FTP_TIMEOUT", true);

                grpHttp.setVisibility(View.GONE);
                grpHttp1Pages.setVisibility(View.GONE);
                grpHttpPageGetTime.setVisibility(View.GONE);
                grpFtp.setVisibility(View.VISIBLE);
                grpMqtt.setVisibility(View.GONE);
                grpMqttLastWill.setVisibility(View.GONE);
                grpTls.setVisibility(View.GONE);
                break;

            case 2: // MQTT
                mSaveParams.put("VALIDATE_FTP_TIMEOUT", false);

                grpHttp.setVisibility(View.GONE);
                grpHttp1Pages.setVisibility(View.GONE);
                grpHttpPageGetTime.setVisibility(View.GONE);
                grpFtp.setVisibility(View.GONE);
                grpMqtt.setVisibility(View.VISIBLE);

                // The last-will topic, message, QoS and retain group appears only while the
                // last-will box is checked.
                if (chkMqttLastWill.isChecked()) {
                    grpMqttLastWill.setVisibility(View.VISIBLE);
                } else {
                    grpMqttLastWill.setVisibility(View.GONE);
                }

                grpTls.setVisibility(View.VISIBLE);
                break;

            case 0: // HTTP
                mSaveParams.put("VALIDATE_FTP_TIMEOUT", false);

                grpHttp.setVisibility(View.VISIBLE);
                // With HTTP2, only the host group stays, since the pages collapse into the single
                // data path. Otherwise the page-1 group shows, and get-time appears only with HTTP
                // date update support.
                if (mSupportsHttp2) {
                    grpHttp1Pages.setVisibility(View.GONE);
                    grpHttpPageGetTime.setVisibility(View.GONE);
                } else {
                    grpHttp1Pages.setVisibility(View.VISIBLE);

                    if (mSupportsHttpDateUpdate) {
                        grpHttpPageGetTime.setVisibility(View.VISIBLE);
                    } else {
                        grpHttpPageGetTime.setVisibility(View.GONE);
                    }
                }

                grpFtp.setVisibility(View.GONE);
                grpMqtt.setVisibility(View.GONE);
                grpMqttLastWill.setVisibility(View.GONE);
                grpTls.setVisibility(View.VISIBLE);
                break;

            // Any other position, such as the -1 a spinner reports with nothing selected, leaves
            // all groups and flags unchanged.
            default:
                break;
        }
    }

    /**
     * An alert to inform the user about the incompatibility
     * between SyncTime and Ftp
     */
    private void alertIncompatibleSyncDateSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the user must pick Continue or Cancel, and each button finishes the
        // GUI update that the listener skipped.
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_connection_msg_incompatible_date_sinc_method)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Continue turns SYNC_TIME off in the working general struct, which
                            // removes the conflict with FTP. The spinner stays on FTP.
                            mManagedStrustures.getActualStructure(mGeneralStructIndex).setValue("SYNC_TIME", false, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateConnectionModeGui();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is set before setSelection(0), so the listener swallows the
                        // resulting event instead of re-running its checks.
                        mUpdateGuiPermitted = false;

                        spnConnectionMode.setSelection(0);

                        updateConnectionModeGui();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Warns about clean session when remote config or remote update is enabled
     */
    private void checkRemoteConfig() {

        // Warns only when MQTT is selected and clean session has just been turned on; unchecking
        // never warns.
        if (spnConnectionMode.getSelectedItemPosition() != 2) {
            return;
        }

        if (!chkMqttCleanSession.isChecked()) {
            return;
        }

        try {
            // Both modes are read as int from the MQTT struct. Any failure, for example when the
            // MQTT struct is absent, is swallowed and no warning is shown.
            int mqttRemoteConfig = (int) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("REMOTE_CONFIG_MODE");
            int mqttRemoteUpdate = (int) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("REMOTE_UPDATE_MODE");

            // Example: REMOTE_CONFIG_MODE 1 with REMOTE_UPDATE_MODE 0 still warns, since either
            // being 1 is enough.
            if (mqttRemoteUpdate == 1 || mqttRemoteConfig == 1) {
                /**
                 * Make a new alert dialog
                 */
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.dialog_warning)
                        .setMessage(R.string.act_kpt_connection_msg_clean_session_warning)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Answering No unchecks the box. The resulting listener call
                                // returns at the unchecked test, so the dialog does not reopen.
                                chkMqttCleanSession.setChecked(false);
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception cse) {
        }
    }
}
