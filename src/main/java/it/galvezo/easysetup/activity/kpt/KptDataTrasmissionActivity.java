package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

public class KptDataTrasmissionActivity extends ActivityConfig {

    /**
     * These request codes come back in onProcessFinish to route each response, so they must stay
     * distinct from each other.
     */
    private final int REQUEST_READ_GENERAL_CFG_TO_RESET = 0x02C3;
    private final int REQUEST_READ_GENERAL_CFG_TO_UPDATE = 0x02C6;
    private final int REQUEST_WRITE_GENERAL_CFG = 0x02D0;

    /**
     * MiniFlow firmware prior to this version has no NTP time sync. The same constant decides
     * whether NTP_ENABLED is read or written.
     */
    private final FwVersion MKP_NTP_VERSION = FwVersion.MKP_FLOW_V1R1__1_2_1;

    private Instrument mInstrument;
    private int mGeneralCfgStructIndex;
    private int mConnectionMode;
    private int mGprsCfgStructIndex;
    private int mMqttStructIndex;
    private FwInfo mFwInfo;
    private boolean mSupportsMqtt;
    private boolean mSupportsAdditionalMqttCfgSettings;
    private boolean mSupportsShortTransmissionPeriod;
    private boolean mSupportsHttp2;
    private boolean mSupportsHttpDateUpdate;
    private boolean mSupportsStateVars;
    private boolean mSupportsPhysicalDimensions;
    private boolean mSupportsPhysicalDimensionsEdit;
    private boolean mSupportsSmsStandAlone;
    private boolean mSupportsSyncDataFormat;
    private boolean mSupportsUnixTimeStamp;
    private boolean mUpdateGuiPermitted = true;
    private boolean mCheckSmsClick = false;
    private boolean mUpdateOnCreate;
    /**
     * null means MQTT is not supported. Otherwise this holds CLEAN_SESSION as loaded, or false
     * once the alert has turned it off.
     */
    private Boolean mCleanSessionActive = null;
    private boolean mHideCleanSessionAlert = false;

    // Components
    private Spinner spnTransmissionPeriod;
    private EnableArrayAdapter<String> adpTransmissionPeriod;
    private Group grpTransmission;
    private CheckBox chkSendData;
    private CheckBox chkSendConfiguration;
    private CheckBox chkSendEvents;
    private CheckBox chkSendStateVars;
    private Group grpFastSend;
    private CheckBox chkFastSend;
    private EditText edtFastSendSamples;
    private Group grpTransmissionOptions;
    private CheckBox chkTransmissionDataCompact;
    private CheckBox chkTransmissionDataMacId;
    private CheckBox chkTransmissionDataPhysical;
    private Spinner spnDateTimeFormat;
    private Group grpRemoteOptions;
    private Spinner spnRemoteMode;
    private CheckBox chkRemoteConfig;
    private CheckBox chkRemoteUpdate;
    private CheckBox chkSendSms;
    private Group grpSms;
    private EditText edtMaxDailySms;
    private EditText edtSmsAttempts;
    private EditText edtSmsDelay;
    private EditText edtSentSms;
    private Button btnUpdateSentSms;
    private Button btnResetSentSms;
    private CheckBox chkSyncDate;
    private Group grpSyncDate;
    private Spinner spnSyncDateMode;
    private EnableArrayAdapter<String> adpSyncDateMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_data_transmission);

        // Components
        spnTransmissionPeriod = (Spinner) findViewById(R.id.spnTransmissionPeriod);
        grpTransmission = (Group) findViewById(R.id.grpTransmission);
        chkSendData = (CheckBox) findViewById(R.id.chkSendData);
        chkSendConfiguration = (CheckBox) findViewById(R.id.chkSendConfiguration);
        chkSendEvents = (CheckBox) findViewById(R.id.chkSendEvents);
        chkSendStateVars = (CheckBox) findViewById(R.id.chkSendStateVars);
        grpFastSend = (Group) findViewById(R.id.grpFastSend);
        chkFastSend = (CheckBox) findViewById(R.id.chkFastSend);
        edtFastSendSamples = (EditText) findViewById(R.id.edtFastSendSamples);
        grpTransmissionOptions = (Group) findViewById(R.id.grpTransmissionOptions);
        chkTransmissionDataCompact = (CheckBox) findViewById(R.id.chkTransmissionDataCompact);
        chkTransmissionDataMacId = (CheckBox) findViewById(R.id.chkTransmissionDataMacId);
        chkTransmissionDataPhysical = (CheckBox) findViewById(R.id.chkTransmissionDataPhysical);
        spnDateTimeFormat = (Spinner) findViewById(R.id.spnDateTimeFormat);
        grpRemoteOptions = (Group) findViewById(R.id.grpRemoteOptions);
        spnRemoteMode = (Spinner) findViewById(R.id.spnRemoteMode);
        chkRemoteConfig = (CheckBox) findViewById(R.id.chkRemoteConfig);
        chkRemoteUpdate = (CheckBox) findViewById(R.id.chkRemoteUpdate);
        chkSendSms = (CheckBox) findViewById(R.id.chkSendSms);
        grpSms = (Group) findViewById(R.id.grpSms);
        edtMaxDailySms = (EditText) findViewById(R.id.edtMaxDailySms);
        edtSmsAttempts = (EditText) findViewById(R.id.edtSmsAttempts);
        edtSmsDelay = (EditText) findViewById(R.id.edtSmsDelay);
        edtSentSms = (EditText) findViewById(R.id.edtSentSms);
        btnUpdateSentSms = (Button) findViewById(R.id.btnUpdateSentSms);
        btnResetSentSms = (Button) findViewById(R.id.btnResetSentSms);
        chkSyncDate = (CheckBox) findViewById(R.id.chkSyncDate);
        grpSyncDate = (Group) findViewById(R.id.grpSyncDate);
        spnSyncDateMode = (Spinner) findViewById(R.id.spnSyncDateMode);

        // Configura lo spinner per il periodo di trasmissione
        String[] transmissionPeriodValues = getResources().getStringArray(R.array.act_kpt_data_transmission_transmission_period_values);
        adpTransmissionPeriod = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, transmissionPeriodValues);
        adpTransmissionPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTransmissionPeriod.setAdapter(adpTransmissionPeriod);

        // Configura lo spinner per la modalità di sincronizzazione della data e ora
        String[] syncDateModeValues = getResources().getStringArray(R.array.act_kpt_data_transmission_sync_date_mode_values);
        adpSyncDateMode = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, syncDateModeValues);
        adpSyncDateMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSyncDateMode.setAdapter(adpSyncDateMode);

        spnTransmissionPeriod.setFocusableInTouchMode(true);
        spnDateTimeFormat.setFocusableInTouchMode(true);
        spnRemoteMode.setFocusableInTouchMode(true);
        spnSyncDateMode.setFocusableInTouchMode(true);

        // Recupera il modello strumentale e la versione firmware
        mInstrument = mActualProfile.getInstrument();
        mFwInfo = mActualProfile.getFwInfo();

        // Controlla le funzionalità disponibili per il firmware
        mSupportsSyncDataFormat = FwFunctionAvailabilityUtil.supportsSyncDataFormat(mActualProfile);
        mSupportsHttpDateUpdate = FwFunctionAvailabilityUtil.supportsHttpDateUpdate(mActualProfile);
        mSupportsStateVars = FwFunctionAvailabilityUtil.supportsStateVars(mActualProfile);
        mSupportsMqtt = FwFunctionAvailabilityUtil.supportsMqtt(mActualProfile);
        mSupportsAdditionalMqttCfgSettings = FwFunctionAvailabilityUtil.supportsAdditionalMqttCfgSettings(mActualProfile);
        mSupportsShortTransmissionPeriod = FwFunctionAvailabilityUtil.supportsShortTransmissionPeriod(mActualProfile);
        mSupportsHttp2 = FwFunctionAvailabilityUtil.supportsHttp2(mActualProfile);
        mSupportsPhysicalDimensions = FwFunctionAvailabilityUtil.supportsPhysicalDimensions(mActualProfile);
        mSupportsPhysicalDimensionsEdit = FwFunctionAvailabilityUtil.supportsPhysicalDimensionsEdit(mActualProfile);
        mSupportsSmsStandAlone = FwFunctionAvailabilityUtil.supportsSmsStandAlone(mActualProfile);
        mSupportsUnixTimeStamp = FwFunctionAvailabilityUtil.supportsUnixTimeStamp(mActualProfile);

        // Disabilita il checkbox relativo alle unità fisiche
        // se le funzioni avanzate non sono abilitate
        if (!App.getAdvancedSettingsUtil().isDevxEnabled()) {
            chkTransmissionDataPhysical.setChecked(false);
            chkTransmissionDataPhysical.setEnabled(false);
        }

        // Controlla se il periodo di trasmissione è stato selezionato
        spnTransmissionPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Controlla il supporto alle funzionalità riguardanti i campioni veloci
        if (mInstrument.isKaptorMiniFlow() && mFwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_1)) {
            // Le funzionalità non sono supportate
            chkFastSend.setChecked(false);
            // The same version test in updateDataFromFields and updateFieldsFromData keeps
            // EN_FAST_PERIOD_TX and FIELD_FAST_NCAMP_TX from being read or written on this
            // firmware.
            chkFastSend.setEnabled(false);
            edtFastSendSamples.setText("");
            edtFastSendSamples.setEnabled(false);
        }

        // Controlla il supporto ai periodi di trasmissione brevi
        if (mSupportsShortTransmissionPeriod) {
            // Abilita tutti i periodi di trasmissione
            adpTransmissionPeriod.enableAll();
        } else {
            // Disabilita i periodi di trasmissione brevi (posizioni da 1 a 3)
            int[] indices = new int[transmissionPeriodValues.length - 3];
            // Keeps position 0 and every position from 4 on, so positions 1 to 3 are excluded.
            // With 8 periods the list is {0, 4, 5, 6, 7}. The resource array needs at least four
            // entries; with fewer, the allocation or the write to indices[0] throws.
            indices[0] = 0;
            for (int i = 1; i < indices.length; i++) {
                indices[i] = i + 3;
            }
            adpTransmissionPeriod.enablePositions(indices);
        }

        // Controlla se l'HTTP/2 è supportato
        if (mSupportsHttp2) {
            // Abilita solo il NTP per aggiornare data e ora
            adpSyncDateMode.enablePositions(new int[]{1});

            // Seleziona il NTP senza eseguire i controlli del listener
            mUpdateGuiPermitted = false;
            // The flag is lowered before NTP is selected, so the sync-mode listener ignores this
            // selection made by code. No connection-mode or HTTP-page warning is raised during
            // setup.
            spnSyncDateMode.setSelection(1);
        } else {
            // Abilita tutti i metodi per aggiornare data e ora
            adpSyncDateMode.enableAll();
        }

        // Controlla il supporto al formato data/ora in stile POSIX-like (UNIX TIME)
        spnDateTimeFormat.setEnabled(mSupportsUnixTimeStamp);

        // Controlla il supporto all'opzione che permette di ottenere i dati in formato
        // con indicazioni sulle unità di misura reali (non ASCII)
        if (mSupportsPhysicalDimensions && mSupportsPhysicalDimensionsEdit && App.getAdvancedSettingsUtil().isDevxEnabled()) {
            chkTransmissionDataPhysical.setEnabled(true);
        } else {
            chkTransmissionDataPhysical.setEnabled(false);
        }

        // Controlla se la checkbox di invio dati è stata cliccata
        chkSendData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGui();
            }
        });

        // Controlla se la checkbox di invio configurazione è stata cliccata
        chkSendConfiguration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGui();
            }
        });

        // Controlla se la checkbox di invio eventi è stata cliccata
        chkSendEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGui();
            }
        });

        // Controlla se la checkbox di invio variabili di stato è stata cliccata
        chkSendStateVars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGui();
            }
        });

        // Controlla se la checkbox di invio campioni veloci è stata cliccata
        chkFastSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateGui();
            }
        });

        // Controlla se il tipo dello spinner per la gestione remota è stato selezionato
        // Controlla se una delle checkbox per la gestione remota è stata cliccata
        spnRemoteMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkCleanSession();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        chkRemoteConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCleanSession();
            }
        });
        chkRemoteUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkCleanSession();
            }
        });

        // Controlla se la checkbox di invio messaggi SMS è stata cliccata
        chkSendSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag tells updateGui that the change came from this checkbox, so a refused
                // SMS setting is explained with a dialog. When another control makes SMS
                // unsendable, updateGui shows only a toast. updateGui may uncheck this box, which
                // re-enters this listener before the flag is reset.
                mCheckSmsClick = true;
                updateGui();
                mCheckSmsClick = false;
            }
        });

        // Controlla se la checkbox di sync della data e ora è stata cliccata
        chkSyncDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Controlla per i Kaptor MiniFlow con firmware antecedente alla 1.2.1
                    // la modalità di connessione
                    int connectionMode = (int) mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).getValue("CONNECTION_MODE");
                    if (mInstrument.isKaptorMiniFlow()) {
                        if (connectionMode != 0  &&  mFwInfo.isPriorThan(MKP_NTP_VERSION)) {
                            // Modalità di connessione non supportata,
                            // visualizza un avviso e disattiva la sincronizzazione
                            makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_transmission_msg_sync_unsupported);
                            chkSyncDate.setChecked(false);
                        } else if (mFwInfo.isPriorThan(MKP_NTP_VERSION)  &&  spnSyncDateMode.getSelectedItemPosition() != 0) {
                            // Antecedente alla 1.2.1, seleziona solo HTTP
                            mUpdateGuiPermitted = false;
                            spnSyncDateMode.setSelection(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateGui();
            }
        });

        // Controlla se lo spinner della modalità di sync della data e ora è stato selezionato
        spnSyncDateMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A false flag means the last selection was set by code. This callback consumes
                // the flag, resets it to true and skips every check below. Each code path that
                // calls setSelection on this spinner lowers the flag first, so its own change does
                // not trigger these warnings again.
                if (!mUpdateGuiPermitted) {
                    mUpdateGuiPermitted = true;
                    return;
                }

                // Controlla se la casella di spunta per abilitare il sync della data e ora non è spuntata
                // In tal senso selezione l'HTTP per aggiornare data e ora
                if (!chkSyncDate.isChecked()) {
                    if (spnSyncDateMode.getSelectedItemPosition() != 0) {
                        mUpdateGuiPermitted = false;
                        spnSyncDateMode.setSelection(0);
                    }
                    return;
                }

                if (position == 1) {
                    // Il modello strumentale non supporta la modalità di sync della data e ora
                    // tramite il NTP
                    if (mInstrument.isKaptorMiniFlow() && mFwInfo.isPriorThan(MKP_NTP_VERSION)) {
                        // Visualizza un avviso, disattiva il controllo corrente, ripristina la modalità HTTP
                        makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_transmission_msg_ntp_unsupported);
                        // NTP on MiniFlow prior to MKP_NTP_VERSION is refused and the selection
                        // returns to HTTP. The flag keeps that change from running these checks
                        // again.
                        mUpdateGuiPermitted = false;
                        spnSyncDateMode.setSelection(0);
                    }
                } else {
                    // Controlla la modalità di connessione, se non è supportata
                    // notifica l'utente
                    try {
                        // The connection mode is read from the working structure on each
                        // selection, not from mConnectionMode, which keeps the value loaded in
                        // onCreate. A failed read or cast is only logged, and the selection is
                        // kept.
                        int connectionMode = (int) mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).getValue("CONNECTION_MODE");
                        if (connectionMode != 0) {
                            // Modalità di connessione non supportata,
                            // visualizza un avviso e seleziona la modalità NTP
                            // (Solo per Bjong e Kaptor MiniStnd)
                            // Per Kaptor MiniFlow seleziona il NTP a partire dalla versione 1.2.1 del firmware
                            makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_transmission_msg_http_unsupported);
                            // Bjong, MiniStnd and MiniFlow from MKP_NTP_VERSION on are moved to
                            // NTP (position 1). Every other case goes back to HTTP (position 0).
                            // The warning is shown in both cases.
                            if (!mInstrument.isBjong() && !mInstrument.isKaptorMiniStnd() && (!mInstrument.isKaptorMiniFlow() || !mFwInfo.isAtLeast(MKP_NTP_VERSION))) {
                                mUpdateGuiPermitted = spnSyncDateMode.getSelectedItemPosition() == 0;
                                spnSyncDateMode.setSelection(0);
                            } else {
                                mUpdateGuiPermitted = false;
                                spnSyncDateMode.setSelection(1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Controlla se la pagina per la richiesta di data e ora HTTP è stata impostata
                if (position == 0 && mSupportsHttpDateUpdate) {

                    try {
                        String getTime = (String) mManagedStrustures.getActualStructure(mGprsCfgStructIndex).getValue("PAGE_GET_TIME");
                        // An empty or blank PAGE_GET_TIME leaves HTTP sync with no page to query,
                        // so the user is warned but the selection is kept. A null value throws and
                        // is only logged.
                        if ("".equals(getTime.trim())) {
                            makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_transmission_msg_unavailable_http_sync_page);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Carica la struttura della configurazione d'impianto (GENERAL)
        try {
            // Carica la configurazione d'impianto attuale
            ProfileService.AvailableStructs structParam = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct originalGeneralCfgStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structParam);
            // Each structure is registered twice, as original and as working copy. The form reads
            // and writes only the working copy, which goes back into the profile in
            // updateDataFromFields. The returned index identifies the pair for every later access.
            mGeneralCfgStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(originalGeneralCfgStruct), // originale
                    new GeneralCfgStruct(originalGeneralCfgStruct), // attuale
                    structParam.getOperationSet());

            // The connection mode is read once here; updateGui bases the remote and data-format
            // options on this value.
            mConnectionMode = (int) originalGeneralCfgStruct.getValue("CONNECTION_MODE");

            // Carica la configurazione GPRS attuale
            structParam = ProfileService.AvailableStructs.CFG_GPRS;
            GprsCfgStruct originalGprsCfgStruct = (GprsCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structParam);
            mGprsCfgStructIndex = mManagedStrustures.addStructures(new GprsCfgStruct(originalGprsCfgStruct), // originale
                    new GprsCfgStruct(originalGprsCfgStruct), // attuale
                    structParam.getOperationSet());

            // Carica la struttura della configurazione d'impianto MQTT
            mMqttStructIndex = -10;
            if (mSupportsMqtt) {
                structParam = ProfileService.AvailableStructs.CFG_MQTT;
                MqttCfgStruct originalMqttfgStruct = (MqttCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structParam);
                mMqttStructIndex = mManagedStrustures.addStructures(new MqttCfgStruct(originalMqttfgStruct), // original
                        new MqttCfgStruct(originalMqttfgStruct), // attuale
                        structParam.getOperationSet());

                // Without MQTT, mCleanSessionActive stays null, and checkCleanSession treats null
                // as no alert.
                mCleanSessionActive = (Boolean) originalMqttfgStruct.getValue("CLEAN_SESSION");
            } else {
                mCleanSessionActive = null;
            }
        } catch (Exception e) {
            // A failure while loading is only logged. Indices assigned before it keep their
            // values, and the others keep their defaults.
            e.printStackTrace();
        }

        // Disabilita l'opzione per l'abilitazione all'invio del campione con variabili di stato
        if (!mSupportsStateVars) {
            chkSendStateVars.setEnabled(false);
            chkSendStateVars.setChecked(false);
        }

        // While this is true, updateGui neither warns about nor unchecks SMS, and
        // checkCleanSession shows no alert, so loaded values raise no dialogs. It covers only the
        // calls made synchronously before it is reset below.
        mUpdateOnCreate = true;

        updateFieldsFromData();
        updateGui();

        mUpdateOnCreate = false;
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // Aggiorna nei dati della "struttura generale" il periodo di trasmissione
        int sendPeriodFwIndex = 0;

        // Position 0 means no periodic transmission, so every kind of data to send is cleared.
        // Each setChecked fires its listener and runs updateGui.
        if (spnTransmissionPeriod.getSelectedItemPosition() == 0) {
            // Pulisci tutte le caselle di spunta
            chkSendData.setChecked(false);
            chkSendConfiguration.setChecked(false);
            chkSendEvents.setChecked(false);
            chkSendStateVars.setChecked(false);
            chkFastSend.setChecked(false);
        }

        // The reverse rule: with no data, configuration, events or state variables selected, the
        // period is forced to 0. Fast send alone does not keep a period.
        if (!chkSendData.isChecked()
                && !chkSendConfiguration.isChecked()
                && !chkSendEvents.isChecked()
                && !chkSendStateVars.isChecked()) {
            spnTransmissionPeriod.setSelection(0);
        }

        // SEND_PERIOD stores the firmware index, not the spinner position. GeneralCfgStruct
        // converts between the two, and updateFieldsFromData applies the inverse mapping.
        sendPeriodFwIndex = GeneralCfgStruct.getTransmissionPeriodFwIndex(spnTransmissionPeriod.getSelectedItemPosition());
        mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).setValue("SEND_PERIOD", sendPeriodFwIndex, null);

        // Aggiorna nei dati della "struttura generale" le opzioni per la trasmissione dati
        updateDataValue(chkSendData, "SEND_GPRS", mGeneralCfgStructIndex);
        updateDataValue(chkSendConfiguration, "SEND_CFG", mGeneralCfgStructIndex);
        updateDataValue(chkSendEvents, "SEND_EVT", mGeneralCfgStructIndex);
        updateDataValue(chkSyncDate, "SYNC_TIME", mGeneralCfgStructIndex);
        updateDataValue(chkSendSms, "SEND_SMS", mGeneralCfgStructIndex);
        updateDataValue(edtMaxDailySms, "SMS_DAY_MAX", mGeneralCfgStructIndex);
        updateDataValue(edtSmsAttempts, "N_TENT_SMS_SEND", mGeneralCfgStructIndex);
        updateDataValue(edtSmsDelay, "EVERY_CAMP_SMS_SEND", mGeneralCfgStructIndex);

        // Controlla il supporto alle funzionalità del campionamento veloce
        if (mInstrument.isBjong() || mInstrument.isKaptorMiniStnd() || (mInstrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_1))) {
            updateDataValue(chkFastSend, "EN_FAST_PERIOD_TX", mGeneralCfgStructIndex);
            updateDataValue(edtFastSendSamples, "FIELD_FAST_NCAMP_TX", mGeneralCfgStructIndex);
        }

        // Controlla il supporto alla modalità NTP per aggiornare data e ora
        if (mInstrument.isBjong() || mInstrument.isKaptorMiniStnd() || (mInstrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(MKP_NTP_VERSION))) {
            // NTP_ENABLED is true only when position 1 (NTP) is selected; position 0 is HTTP. The
            // instrument and firmware test matches the one in updateFieldsFromData.
            mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).setValue("NTP_ENABLED", spnSyncDateMode.getSelectedItemPosition() == 1, null);
        }

        // Controlla il supporto alle opzioni avanzate MQTT
        if (mSupportsAdditionalMqttCfgSettings) {
            // The spinner position is shifted by one to give the stored mode: position 0 writes 1,
            // position 1 writes 2, and an unchecked option writes 0.
            int remoteMode = spnRemoteMode.getSelectedItemPosition() + 1;
            int remoteUpdateMode = chkRemoteUpdate.isChecked() ? remoteMode : 0;
            int remoteConfigMode = chkRemoteConfig.isChecked() ? remoteMode : 0;
            mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("REMOTE_UPDATE_MODE", remoteUpdateMode, null);
            mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("REMOTE_CONFIG_MODE", remoteConfigMode, null);
        }

        // Controlla il supporto da parte del firmware al protocollo HTTP/2
        if (mSupportsHttp2) {
            // The GPRS structure takes only on/off values. When both extra MQTT settings and
            // HTTP/2 are supported, both blocks run and the same checkboxes feed both structures.
            int remoteUpdateMode = chkRemoteUpdate.isChecked() ? 1 : 0;
            int remoteConfigMode = chkRemoteConfig.isChecked() ? 1 : 0;
            mManagedStrustures.getActualStructure(mGprsCfgStructIndex).setValue("REMOTE_UPDATE_MODE", remoteUpdateMode, null);
            mManagedStrustures.getActualStructure(mGprsCfgStructIndex).setValue("REMOTE_CONFIG_MODE", remoteConfigMode, null);
        }

        // Controlla il supporto al formato di sincronizzazione dei dati
        if (mSupportsSyncDataFormat) {
            updateDataValue(chkTransmissionDataCompact, "COMPACT_SEND", mGprsCfgStructIndex);
            updateDataValue(chkTransmissionDataMacId, "REPEAT_MAC_ID", mGprsCfgStructIndex);
            updateDataValue(chkTransmissionDataPhysical, "ADD_PHYSICAL_NAME", mGprsCfgStructIndex);
        }

        // Controlla il supporto al formato data/ora in stile POSIX-like (UNIX TIME)
        if (mSupportsUnixTimeStamp) {
            updateDataValue(spnDateTimeFormat, "DATE_TIME_FORMAT", mGprsCfgStructIndex);
        }

        // Controlla il supporto alle variabili di stato
        if (mSupportsStateVars) {
            // Aggiorna l'opzione per l'abilitazione all'invio del campione con variabili di stato
            updateDataValue(chkSendStateVars, "SEND_STATE", mGeneralCfgStructIndex);
        }

        // Salva le modifiche alla struttura generale nel profilo
        try {
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralCfgStructIndex));

            // Salva le modifiche alla struttura MQTT nel profilo
            if (mSupportsMqtt) {
                // Only the structures this firmware handles are stored back. GPRS is stored when
                // sync data format or HTTP/2 is supported, the features whose blocks above write
                // it.
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MQTT, mManagedStrustures.getActualStructure(mMqttStructIndex));
            }

            // Controlla il supporto al formato di sincronizzazione dei dati
            // Controlla il supporto da parte del firmware degli strumenti al protocollo HTTP/2
            if (mSupportsSyncDataFormat || mSupportsHttp2) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GPRS, mManagedStrustures.getActualStructure(mGprsCfgStructIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void updateFieldsFromData() {
        // Ottiene il periodo di trasmissione
        int sendPeriod = 0;
        try {
            // If SEND_PERIOD cannot be read, 0 is mapped to a spinner position.
            sendPeriod = (int) mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).getValue("SEND_PERIOD");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int transmissionPeriodSpinnerIndex = GeneralCfgStruct.getTransmissionPeriodSpinnerIndex(sendPeriod);
        spnTransmissionPeriod.setSelection(transmissionPeriodSpinnerIndex);

        updateCheckbox(chkSendData, "SEND_GPRS", mGeneralCfgStructIndex);
        updateCheckbox(chkSendConfiguration, "SEND_CFG", mGeneralCfgStructIndex);
        updateCheckbox(chkSendEvents, "SEND_EVT", mGeneralCfgStructIndex);

        updateCheckbox(chkSendSms, "SEND_SMS", mGeneralCfgStructIndex);
        updateTextAsInt(edtMaxDailySms, "SMS_DAY_MAX", mGeneralCfgStructIndex);
        updateTextAsInt(edtSmsAttempts, "N_TENT_SMS_SEND", mGeneralCfgStructIndex);
        updateTextAsInt(edtSmsDelay, "EVERY_CAMP_SMS_SEND", mGeneralCfgStructIndex);
        updateTextAsInt(edtSentSms, "SMS_DAY_SENT", mGeneralCfgStructIndex);

        updateCheckbox(chkSyncDate, "SYNC_TIME", mGeneralCfgStructIndex);

        // Controlla il supporto alle funzionalità del campionamento veloce
        if (mInstrument.isBjong() || mInstrument.isKaptorMiniStnd() || (mInstrument.isKaptorMiniFlow() && mFwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_1))) {
            updateCheckbox(chkFastSend, "EN_FAST_PERIOD_TX", mGeneralCfgStructIndex);
            updateTextAsInt(edtFastSendSamples, "FIELD_FAST_NCAMP_TX", mGeneralCfgStructIndex);
        }

        // Controlla il supporto alla modalità NTP per aggiornare data e ora
        if (mInstrument.isKaptorMiniFlow() && mFwInfo.isPriorThan(MKP_NTP_VERSION)) {
            // MiniFlow firmware prior to MKP_NTP_VERSION has no NTP choice, so HTTP is shown
            // without reading NTP_ENABLED.
            spnSyncDateMode.setSelection(0);
        } else {
            boolean isNtpEnabled = false;
            try {
                // If NTP_ENABLED cannot be read, HTTP stays selected.
                isNtpEnabled = (boolean) mManagedStrustures.getActualStructure(mGeneralCfgStructIndex).getValue("NTP_ENABLED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            spnSyncDateMode.setSelection(isNtpEnabled ? 1 : 0);
        }

        // Controlla il supporto alle opzioni avanzate MQTT
        if (mSupportsAdditionalMqttCfgSettings) {
            int remoteUpdateMode = 0;
            int remoteConfigMode = 0;

            try {
                remoteUpdateMode = (int) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("REMOTE_UPDATE_MODE");
                remoteConfigMode = (int) mManagedStrustures.getActualStructure(mMqttStructIndex).getValue("REMOTE_CONFIG_MODE");
            } catch (Exception e) {
                e.printStackTrace();
            }

            chkRemoteUpdate.setChecked(remoteUpdateMode != 0);
            chkRemoteConfig.setChecked(remoteConfigMode != 0);

            // This is the inverse of the mapping in updateDataFromFields: only both modes equal to
            // 1 select position 0. Any other pair selects position 1, including both 0 with both
            // boxes unchecked.
            if (remoteUpdateMode == 1 && remoteConfigMode == 1) {
                spnRemoteMode.setSelection(0);
            } else {
                spnRemoteMode.setSelection(1);
            }
        }

        // Controlla il supporto da parte del firmware al protocollo HTTP/2
        if (mSupportsHttp2) {
            // This runs after the MQTT block, so with both features the checkbox states come from
            // the GPRS structure.
            int remoteUpdateMode = 0;
            int remoteConfigMode = 0;

            try {
                remoteUpdateMode = (int) mManagedStrustures.getActualStructure(mGprsCfgStructIndex).getValue("REMOTE_UPDATE_MODE");
                remoteConfigMode = (int) mManagedStrustures.getActualStructure(mGprsCfgStructIndex).getValue("REMOTE_CONFIG_MODE");
            } catch (Exception e) {
                e.printStackTrace();
            }

            chkRemoteUpdate.setChecked(remoteUpdateMode != 0);
            chkRemoteConfig.setChecked(remoteConfigMode != 0);
        }

        // Controlla il supporto al formato di sincronizzazione dei dati
        if (mSupportsSyncDataFormat) {
            updateCheckbox(chkTransmissionDataCompact, "COMPACT_SEND", mGprsCfgStructIndex);
            updateCheckbox(chkTransmissionDataMacId, "REPEAT_MAC_ID", mGprsCfgStructIndex);

            // Without both physical-dimension flags, ADD_PHYSICAL_NAME is not loaded and the box
            // is shown unchecked.
            if (mSupportsPhysicalDimensions && mSupportsPhysicalDimensionsEdit) {
                updateCheckbox(chkTransmissionDataPhysical, "ADD_PHYSICAL_NAME", mGprsCfgStructIndex);
            } else {
                chkTransmissionDataPhysical.setChecked(false);
            }
        }

        // Controlla il supporto al formato data/ora in stile POSIX-like (UNIX TIME)
        if (mSupportsUnixTimeStamp) {
            updateSpinner(spnDateTimeFormat, "DATE_TIME_FORMAT", mGprsCfgStructIndex);
        }

        // Controlla il supporto alle variabili di stato
        if (mSupportsStateVars) {
            // Aggiorna l'opzione per l'abilitazione all'invio del campione con variabili di stato
            updateCheckbox(chkSendStateVars, "SEND_STATE", mGeneralCfgStructIndex);
        }

    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();

        // Both SMS counter buttons send requests to the instrument, so they follow the connection
        // state.
        boolean yes = mInstrumentConnection.isConnected();
        btnUpdateSentSms.setEnabled(yes);
        btnResetSentSms.setEnabled(yes);
    }

    @Override
    protected void clearFormErrors() {
        clearFieldError(edtMaxDailySms);
        clearFieldError(edtSmsAttempts);
        clearFieldError(edtSmsDelay);
    }

    @Override
    protected void setFormError(String errorTag, String msg) {
        // Each known field tag opens the group holding that field so the error is visible. Unknown
        // tags are shown as a toast with the tag and the message.
        switch (errorTag) {
            case "FIELD_FAST_NCAMP_TX":
                // Apri il gruppo per trasmissione
                grpTransmission.setVisibility(View.VISIBLE);
                grpFastSend.setVisibility(View.VISIBLE);

                setFieldError(edtFastSendSamples, msg);
                break;
            case "SMS_DAY_MAX":
                // Apri il gruppo per la gestione SMS
                grpSms.setVisibility(View.VISIBLE);

                setFieldError(edtMaxDailySms, msg);
                break;
            case "N_TENT_SMS_SEND":
                // Apri il gruppo per la gestione SMS
                grpSms.setVisibility(View.VISIBLE);

                setFieldError(edtSmsAttempts, msg);
                break;
            case "EVERY_CAMP_SMS_SEND":
                // Apri il gruppo per la gestione SMS
                grpSms.setVisibility(View.VISIBLE);

                setFieldError(edtSmsDelay, msg);
                break;

            default:
                Utils.errorToast(errorTag + " " + msg);
        }
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.btnResetSentSms:
                resetSentSms();
                break;
            case R.id.btnUpdateSentSms:
                doUpdateSentSms();
                break;
            default:
                Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Aggiorna la GUI in base agli altri componenti dipendenti
     */
    private void updateGui() {
        // Attiva il div per la trasmissione se è stato impostato un periodo
        if (spnTransmissionPeriod.getSelectedItemPosition() == 0) {
            // Position 0 hides every transmission group, including remote options, whatever the
            // checkboxes say.
            grpTransmission.setVisibility(View.GONE);
            grpFastSend.setVisibility(View.GONE);
            grpTransmissionOptions.setVisibility(View.GONE);
            grpRemoteOptions.setVisibility(View.GONE);
        } else {
            grpTransmission.setVisibility(View.VISIBLE);

            if (chkFastSend.isChecked()) {
                grpFastSend.setVisibility(View.VISIBLE);
            } else {
                grpFastSend.setVisibility(View.GONE);
            }

            grpRemoteOptions.setVisibility(View.VISIBLE);
            // Mode 2 enables every remote option. Mode 0 with HTTP/2 enables only the two
            // checkboxes, because the GPRS structure stores no mode choice. Any other value
            // disables all of them.
            if (mConnectionMode == 2) {
                // Abilita tutte le opzioni per la gestione remota
                spnRemoteMode.setEnabled(true);
                chkRemoteConfig.setEnabled(true);
                chkRemoteUpdate.setEnabled(true);
            } else if (mConnectionMode == 0 && mSupportsHttp2) {
                // Limita la gestione remota se è supportato HTTP/2
                spnRemoteMode.setEnabled(false);
                chkRemoteConfig.setEnabled(true);
                chkRemoteUpdate.setEnabled(true);
            } else {
                // Altrimenti per le modalità di connessione non supportate
                // disabilita le caselle per la gestione remota
                spnRemoteMode.setEnabled(false);
                chkRemoteConfig.setEnabled(false);
                chkRemoteUpdate.setEnabled(false);
            }

            // Connection mode 1 never shows the data-format options.
            if (mSupportsSyncDataFormat && mConnectionMode != 1) {
                grpTransmissionOptions.setVisibility(View.VISIBLE);
            } else {
                grpTransmissionOptions.setVisibility(View.GONE);
            }
        }

        // Mostra il gruppo SMS se l'opzione di spedizione degli SMS è abilitata e utilizzabile
        if (chkSendSms.isChecked()) {
            // Without stand-alone SMS support, SMS needs either periodic transmission of some data
            // or time sync (see areSmsSendable). While onCreate fills the form, nothing is shown
            // or unchecked. A loaded SEND_SMS therefore stays checked with its group hidden.
            if (!mSupportsSmsStandAlone && !areSmsSendable()) {
                if (!mUpdateOnCreate) {
                    // Il firmware non supporta l'invio degli SMS quando non vengono periodicamente
                    // trasmessi dati, visualizza un avviso
                    if (mCheckSmsClick) {
                        makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_transmission_msg_sms_not_stand_alone);
                    } else {
                        Utils.infoToast(R.string.act_kpt_data_transmission_msg_send_sms_disabled);
                    }


                // Annulla la selezione della casella di spunta
                chkSendSms.setChecked(false);
                }
            } else {
                grpSms.setVisibility(View.VISIBLE);
            }
        } else {
            grpSms.setVisibility(View.GONE);
        }

        // Apri il gruppo per il riallineamento dei dati e ora se richiesto dalla trasmissione
        // Solo se l'HTTP è supportato dal firmware
        if (chkSyncDate.isChecked() && mSupportsHttpDateUpdate) {
            // The sync-mode choice appears only when the firmware supports HTTP date update;
            // otherwise it stays hidden even with sync on.
            grpSyncDate.setVisibility(View.VISIBLE);
        } else {
            grpSyncDate.setVisibility(View.GONE);
        }
    }

    /**
     * Mostra a video un avviso se l'opzione clean session per la connessione MQTT è attiva,
     * proponendo di disattivarla
     */
    private void checkCleanSession() {
        // Controlla se l'avviso non deve essere visualizzato, se è in corso la procedura di caricamento dei dati o se il clean session non è attivo
        if (mHideCleanSessionAlert || mUpdateOnCreate || mCleanSessionActive == null || !mCleanSessionActive) {
            return;
        }

        // Controlla la modalità selezionata per la gestione remota
        if (spnRemoteMode.getSelectedItemPosition() == 1) {
            // With remote mode position 1 selected, no alert is shown.
            return;
        }

        // Visualizza un messaggio all'utente
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_data_transmission_msg_clean_session_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disattiva l'opzione clean session
                        try {
                            // Only the working MQTT structure changes; it reaches the profile at
                            // the next updateDataFromFields. Clearing mCleanSessionActive stops
                            // further alerts.
                            mManagedStrustures.getActualStructure(mMqttStructIndex).setValue("CLEAN_SESSION", false, null);
                            mCleanSessionActive = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.act_kpt_data_transmission_btn_dont_ask, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nasconde l'avviso
                        mHideCleanSessionAlert = true;

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        AlertDialog alert = adb.create();
        alert.show();
    }

    private void resetSentSms() {
        // Conferma il reset da parte dell'utente
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_data_transmission_msg_confirm_reset)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doResetSentSms();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Legge i contenuti della struttura GENERAL per poi salvarli con
     * il parametro SMS_DAY_SENT a zero
     */
    private void doResetSentSms() {
        // Richiede la struttura della configurazione d'impianto
        mWaitDialog.show(R.string.msg_sending_request);
        mWaitDialog.show(R.string.msg_waiting_response);
        sendInstrumentPacket(REQUEST_READ_GENERAL_CFG_TO_RESET, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct(), null);
    }

    /**
     * Aggiorna nella GUI il parametro SMS_DAY_SENT mediante la richiesta in lettura della struttura GENERAL dallo strumento
     */
    private void doUpdateSentSms() {
        mWaitDialog.show(R.string.msg_sending_request);
        mWaitDialog.show(R.string.msg_waiting_response);
        sendInstrumentPacket(REQUEST_READ_GENERAL_CFG_TO_UPDATE, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct(), null);
    }

    /**
     * GENERAL is read first and only SMS_DAY_SENT is changed, so the write sends the instrument's
     * current values for every other field.
     */
    private void changeGeneralCfgValueAndSend(GeneralCfgStruct generalCfgStruct) {
        // Imposta il campo SMS_DAY_SENT a zero
        try {
            generalCfgStruct.setValue("SMS_DAY_SENT", 0, null);
            // The structure just read from the instrument replaces the working copy. Edits to
            // GENERAL not yet saved in this form are replaced by the instrument's values before
            // the write.
            mManagedStrustures.setActualStructure(mGeneralCfgStructIndex, generalCfgStruct);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Invia i dati al dispositivo
        mWaitDialog.show(R.string.msg_waiting_response);
        sendInstrumentPacket(REQUEST_WRITE_GENERAL_CFG, Operation.MSG_SET_CFG_GENERALI, generalCfgStruct, null);
    }

    /**
     * SMS can be sent when a period is set and at least one of data, configuration, events or
     * state variables is selected, or when time sync is on. Fast send does not count.
     */
    private boolean areSmsSendable() {
        boolean sendable = false;
        boolean transmissionEnabled = spnTransmissionPeriod.getSelectedItemPosition() > 0 ? true : false;
        boolean dataToTransmitEnabled = false;

        dataToTransmitEnabled |= chkSendData.isChecked();
        dataToTransmitEnabled |= chkSendConfiguration.isChecked();
        dataToTransmitEnabled |= chkSendEvents.isChecked();
        dataToTransmitEnabled |= chkSendStateVars.isChecked();

        boolean timeSynchEnabled = chkSyncDate.isChecked();

        sendable |= transmissionEnabled && dataToTransmitEnabled;
        sendable |= timeSynchEnabled;

        return sendable;
    }

    //---------------//
    // AsyncResponse //
    //---------------//

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);

        switch (requestCode) {
            case REQUEST_READ_GENERAL_CFG_TO_RESET:
                callbackReadGeneralCfgToReset(response);
                break;

            case REQUEST_READ_GENERAL_CFG_TO_UPDATE:
                callbackReadGeneralCfgToUpdate(response);
                break;

            case REQUEST_WRITE_GENERAL_CFG:
                callbackWriteGeneralCfg(response);
                break;

            default:
                break;
        }
    }

    /**
     * Callback per la richiesta alla lettura della struttura Cfg_Generali
     * @param response
     */
    private void callbackReadGeneralCfgToReset(AsyncResponse response) {
        // On error the wait dialog is closed here, because no write follows.
        if (response.isError()) {
            // Nasconde la finestra di dialogo
            mWaitDialog.hide();

            // Visualizza un dialogo con l'errore
            makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
        } else {
            // Verifica l'operazione
            InstrumentPacket instrumentPacket = (InstrumentPacket) response.getData();
            // On success the wait dialog stays open because the write request follows. Only the
            // error paths hide it.
            if (instrumentPacket.getOperation() == Operation.MSG_GET_CFG_GENERALI) {
                changeGeneralCfgValueAndSend((GeneralCfgStruct) instrumentPacket.getStructure());
            } else {
                mWaitDialog.hide();

                // Restituisce un messaggio di errore pertinente
                makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
            }
        }
    }

    /**
     * Callback per la richiesta alla lettura della struttura Cfg_Generali per poi aggiornare il parametro SMS_DAY_SENT
     * @param response
     */
    private void callbackReadGeneralCfgToUpdate(AsyncResponse response) {
        // Nasconde la finestra di dialogo
        mWaitDialog.hide();

        if (response.isError()) {
            // Visualizza un dialogo con l'errore
            makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
        } else {
            // Verifica l'operazione
            InstrumentPacket instrumentPacket = (InstrumentPacket) response.getData();
            if (instrumentPacket.getOperation() == Operation.MSG_GET_CFG_GENERALI) {
                try {
                    // A null or non-Integer value throws; it is only logged and no success toast
                    // appears.
                    Integer value = (Integer) instrumentPacket.getStructure().getValue("SMS_DAY_SENT");
                    edtSentSms.setText(value.toString());

                    // Visualizza un avviso che indica che l'operazione è avvenuta con successo
                    Utils.infoToast(R.string.dialog_done);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Restituisce un messaggio di errore pertinente
                makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
            }

        }
    }

    /**
     * Callback per la scrittura della struttura Cfg_Generali
     * @param response
     */
    private void callbackWriteGeneralCfg(AsyncResponse response) {
        // Nasconde la finestra di dialogo
        mWaitDialog.hide();

        if (response.isError()) {
            // Visualizza un dialogo con l'errore
            makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
        } else {
                // Aggiorna la struttura nel profilo dello strumento
                mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralCfgStructIndex));

                // Conferma l'operazione all'utente
                Utils.infoToast(R.string.dialog_done);
                updateFieldsFromData();

                // Salva i dati
                save();
        }
    }
}
