/*
 * Drives the connection to a measuring instrument over Wi-Fi, from the first permission check to
 * handing a chosen profile to the dashboard. onCreate checks permissions, Wi-Fi and location, then
 * either sends a RING on the instrument network the phone is already on or scans and connects
 * through WifiHelperX, whose statuses reach update(). Each packet carries a request code, and
 * onProcessFinish uses that code to pick the handler for the reply. The reads run in a fixed
 * order: hardware type, firmware version, factory struct, date, then the inherited profile read.
 * doAfterStructureReadComplete then checks the upgrade state, writes back any structs that were
 * flagged, and lets the user use, save or pick a profile. The counters mSendRingCount, mReadCount
 * and mWriteCount are shared across these steps, and each step resets its counter when it starts.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.SoftwareUpgradeData;
import it.galvezo.easysetup.dao.entity.kpt.PasswordWiFi;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.WifiHelperX;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.PasswordWiFiService;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;
import it.galvezo.easysetup.util.kpt.InstrumentWifiNetworkUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.ProfileChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Relies on members it does not declare, such as mWaitDialog, mInstrumentConnection and
 * readInstrumentProfile, so those come from ActivityConnected. It also implements Observer so it
 * can receive the notifications that WifiHelperX publishes.
 */
public class KptConnectionMakerActivity extends ActivityConnected implements Observer{

    protected final String TAG = "ConnectionMaker";
    /**
     * Intent extra that says where to go once connected. If it is missing, or the intent has no
     * extras at all, onCreate falls back to AFTER_CONNECTION_DASHBOARD.
     */
    public final static String PARAM_AFTER_CONNECTION = "param_after_connection";

    public final static int AFTER_CONNECTION_DASHBOARD = 10;
    /**
     * With BENCH, goToDashboard only finishes this activity, and doAfterProfileCheck skips every
     * saved-profile dialog.
     */
    public final static int AFTER_CONNECTION_BENCH = 11;

    private final int REQUEST_PERMISSION = 50;

    /**
     * Request codes are stored in each InstrumentPacket and come back to onProcessFinish, which
     * uses them to choose the handler, so each value must be unique among the codes below.
     */
    private final int REQUEST_SEND_RING = 100;
    private final int REQUEST_READ_HW = 120;
    private final int REQUEST_READ_FW = 121;
    private final int REQUEST_READ_FACTORY_STRUCT = 122;
    private final int REQUEST_READ_HW_STRUCT = 130;
    private final int REQUEST_READ_DATE = 150;
    private final int REQUEST_SEND_SET_PWD = 180;
    private final int REQUEST_WRITE_STRUCT = 190;
    private final int REQUEST_WRITE_FACTORY_STRUCT = 191;
    private final int REQUEST_SET_DEFAULT = 200;

    /**
     * onCreate checks these one by one, and onRequestPermissionsResult expects a result for each
     * of them.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        };

    /**
     * Makes the Wi-Fi power toggle happen at most once in a row. The first time the RING retries
     * run out in a non-TCP mode, it is set and the radio is toggled. The next time, it is cleared
     * and the error dialog is shown.
     */
    private boolean mWifiToggleTry = false;
    protected WifiHelperX mWifiHelper;
    private PasswordDialog mPasswordDialog;
    /**
     * Structs to write back to the instrument, rebuilt after every profile read. A factory struct
     * queued by the upgrade check comes first, then whatever ProfileChecker returns.
     * mToUpdateIndex walks through the list.
     */
    private ArrayList<ProfileService.AvailableStructs> mStructToUpdateList;
    private ProfileService mProfileService;
    /**
     * Saved profiles that match the connected instrument. The pos arguments of useDeviceProfile
     * and saveAndUseInstrumentProfile index into this list.
     */
    private ArrayList<ProfileSummary> mDeviceSavedProfileList = new ArrayList<>();
    /**
     * Number of the current RING attempt. It is 1 on a reset and goes up by one on each retry, and
     * onRing compares it with MAX_SEND_RING_RETRY.
     */
    private int mSendRingCount;
    /**
     * Shared by every read step. Each step sets it to 1 when started with reset true and adds one
     * on each retry.
     */
    private int mReadCount;
    private int mWriteCount;
    /**
     * Set to -1 before the write loop so the first writeNextCheckedStruct moves it to 0.
     */
    private int mToUpdateIndex;

    private int mParamAfterConnection;
    private int mCountDown;

    /**
     * Allows five RING attempts. The first goes out with count 1, and each failure below 5 resends
     * with the next count. A failure at count 5 escalates to a dialog, or to toggling Wi-Fi.
     */
    private final int MAX_SEND_RING_RETRY = 5;
    private final int SEND_RING_DELAY_NORMAL = 150;
    /**
     * Delays in milliseconds before a RING retry. The long delay follows the socket error (code
     * 10) and the broken pipe (code 12); any other error uses the normal delay.
     */
    private final int SEND_RING_DELAY_LONG = 1800;
    /**
     * Three attempts per read or write step. Attempts run with counts 1, 2 and 3, and a failure at
     * count 3 shows the connection error dialog.
     */
    private final int MAX_READ_RETRY = 3;
    private final int MAX_WRITE_RETRY = 3;

    protected final int DELAY_AFTER_MAGNET = 1000;
    /**
     * Wait in milliseconds between a CONNECTED or CONNECTED_OTHER status and the first RING.
     */
    protected final int DELAY_AFTER_CONNECTED = 1000;

    // logging
    private boolean mLogActive;
    /**
     * Created only when Wi-Fi connection logging is enabled. Otherwise appendLog writes to Logcat.
     */
    private LoggerUtil mLoggerUtil;

    /**
     * Returns the subclass to launch for the running API level: the 23 variant below API 29, the
     * 29 variant from 29 up.
     */
    public static Class getProperClass(){
        if(Build.VERSION.SDK_INT < 29){
            return KptConnectionMaker23Activity.class;
        } else{
            return KptConnectionMaker29Activity.class;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_maker);

        mWifiHelper = WifiHelperX.getInstance(this);
        // The observer is registered before any scan or connect starts, so no status is missed.
        // onDestroy removes it.
        mWifiHelper.addObserver(this);

        mPasswordDialog  = new PasswordDialog(this);
        mProfileService = new ProfileService(getApplicationContext());

        // start log services
        AdvancedSettingsUtil utils = App.getAdvancedSettingsUtil();
        mLogActive = utils.isLogWiFiConnectionEnabled();
        if(mLogActive){
            int maxCount = utils.getLogKeepAlive();
            // The setting's keep-alive value is passed to LoggerUtil as its maximum count.
            mLoggerUtil = new LoggerUtil(this, "wifi_connX", maxCount);
        }

        // retrieve activity params
        Bundle activityParams = getIntent().getExtras();
        if(activityParams != null){
            mParamAfterConnection = activityParams.getInt(PARAM_AFTER_CONNECTION, AFTER_CONNECTION_DASHBOARD);
        }else{
            mParamAfterConnection = AFTER_CONNECTION_DASHBOARD;
        }

        // check for permissions
        boolean havePermission = true;
        // The loop stops at the first permission that is not granted. Any missing permission means
        // the whole set is requested again.
        for(int i=0; i<PERMISSIONS.length && havePermission; i++){
            if(checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED){
                havePermission = false;
            }
        }

        if(havePermission){
            startCheckWifiProcess();
        }else{
            // The flow continues in onRequestPermissionsResult, which restarts the Wi-Fi check
            // only if every permission was granted.
            requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        mWifiHelper.unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addObserver call in onCreate, so the helper stops notifying an activity that
        // has been destroyed.
        mWifiHelper.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_PERMISSION) {
            // Starts as false, so a result array shorter than PERMISSIONS (for example an empty
            // one) counts as a denial and closes the activity with the permission message.
            boolean allGranted = false;
            if (grantResults.length == PERMISSIONS.length) {
                allGranted = true;
                for (int i = 0; i < PERMISSIONS.length && allGranted; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
            }
            if (allGranted) {
                startCheckWifiProcess();
            } else {
                closeWithError(getString(R.string.act_kpt_connection_maker_msg_need_permission));
            }
        }
    }

    // OBSERVER
    @Override
    public void update(Observable o, Object arg) {
        // Dispatches on the type of the notification: a String is only logged, a ScanStatus can
        // open the network list, and a ConnectionStatus moves the connection forward.
        if(arg instanceof String){
            Log.d(TAG, (String)arg);
        }else if(arg instanceof WifiHelperX.ScanStatus){
            WifiHelperX.ScanStatus scanStatus = (WifiHelperX.ScanStatus)arg;
            switch (scanStatus){
                case SCAN_AVAILABLE:
                    ArrayList<String> ssidList = mWifiHelper.getSsidList();
                    // Builds a single-choice list from the SSIDs the helper collected. Picking an
                    // entry triggers doConnect in showWifiListDialog.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>
                            (this, android.R.layout.select_dialog_singlechoice, ssidList);
                    showWifiListDialog(adapter);
                    break;
                default:
                    Log.e(TAG, "unmanaged scan status " + scanStatus.name());
                    break;
            }
        }else if (arg instanceof WifiHelperX.ConnectionStatus){
            final WifiHelperX.ConnectionStatus connectStatus = (WifiHelperX.ConnectionStatus)arg;
            switch(connectStatus){
                case CONNECTED_OTHER:
                case CONNECTED:
                    // Both kinds of connection status lead to a RING with a fresh retry count,
                    // after DELAY_AFTER_CONNECTED.
                    checkInstrumentConnection(true, DELAY_AFTER_CONNECTED);
                    break;
                case UNABLE_TO_REMOVE:
                    // Posted with runOnUiThread so the dialog is built on the UI thread, whatever
                    // thread the notification arrives on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUnmodifiableNetErrorDialog();
                        }
                    });
                    break;
                case INVALID_PASSWORD:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Asks again for the password of the network being joined. The dialog
                            // saves the new password and retries doConnect.
                            showPasswordDialog(mWifiHelper.getConnectingSSID());
                        }
                    });

                    break;
                case CONNECTING:
                    // do nothing
                    break;
                default:
                    Log.e(TAG, "unmanaged connecting status " + connectStatus.name());
                    break;
            }
        }
    }

    private void startCheckWifiProcess(){
        appendLog("Start check WiFi Process");
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_checking_wifi);
        // Cleared first so a previous session's connected state does not survive a new attempt.
        mInstrumentConnection.setConnected(false);

        // check for Wifi availability
        if(mWifiHelper.isWiFiOn()){
                // check for GPS
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsOK = false; // True if GPS provider is enabled
                try {
                    // If the provider query throws, isGpsOK stays false and the activity closes
                    // with the message asking for location to be turned on.
                    isGpsOK = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (!isGpsOK) {
                    mWaitDialog.hide();
                    closeWithError(getString(R.string.act_kpt_connection_maker_msg_need_gps_on));
                }else{
                    // start wifi process
                    checkWifiConnection();
                }
        }else{
            // ask the user to turn on Wi-Fi
            mWaitDialog.hide();
            // Wi-Fi is off, so the flow stops here until the user answers the dialog.
            showWifiOffDialog();
        }
    }

    private void checkWifiConnection(){
        appendLog("Checking WiFi connection");
        // check for already connected Wifi
        String currentSsid = mWifiHelper.getCurrentWifiSSID();
        appendLog("Current SSID: " + currentSsid);

        // The phone is already on an instrument network. The SSID is recorded as the connecting
        // one so checkInstrumentConnection derives the connection mode from it, and no scan is
        // needed.
        if(InstrumentWifiNetworkUtil.isInstrumentSsid(currentSsid)) {
            mWifiHelper.setConnectingSSID(currentSsid);
            // start check instrument connection - force reset count
            checkInstrumentConnection(true, null);
        }
        else{
            startWifiScan();
        }
    }

    protected void startWifiScan(){
        appendLog("Start Wi-Fi scan");
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_retrieving_nets);
        // The list of networks arrives later through update() with SCAN_AVAILABLE.
        mWifiHelper.startScan(30);
    }

    protected void doConnect(String ssid, String password){
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_trying_to_access_wifi);
        // Always asks for WPA. The outcome comes back through update() as a ConnectionStatus.
        mWifiHelper.connect(ssid, WifiHelperX.Encryption.WPA, password);
    }

    protected void checkInstrumentConnection(boolean reset, @Nullable Integer delay){
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_trying_to_connect);
        // reset true starts counting at 1, while false continues. After three failed RINGs the
        // next call with false sends attempt 4.
        mSendRingCount = reset ? 1 : mSendRingCount + 1;
        if(delay == null){
            // A null delay means 10 ms before the RING is sent.
            delay = 10;
        }
        String currentSSID = mWifiHelper.getCurrentWifiSSID();
        String currentBSSID = mWifiHelper.getCurrentWifiBSSID();
        String connectingSSID = mWifiHelper.getConnectingSSID();
        // The mode is taken from the SSID being joined, not the current one, and stored on the
        // connection. onRing and onReadFwComplete read it back from there.
        WiFiConnection.ConnectionMode mode = InstrumentWifiNetworkUtil.getConnectionModeFromSsid(connectingSSID);
        mInstrumentConnection.setConnectionMode(mode);

        appendLog("Checking " + mode + " current " + currentSSID + " connecting " + connectingSSID + " (send RING) - " + mSendRingCount);

        // start instrument connection
        final byte[] idInstrument = InstrumentWifiNetworkUtil.evalIdInstrumentFromBssid(currentBSSID);
        Handler handler = new Handler();
        final Integer _delay = delay;
        // The RING is sent after the delay, and its reply arrives in onProcessFinish as
        // REQUEST_SEND_RING.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendPacket(REQUEST_SEND_RING, Operation.RING, idInstrument);
            }
        }, _delay);
    }

    private void tryOffOn(){
        // Turns the Wi-Fi radio off and, one second later, back on. A reset RING follows 500 ms
        // after that, so the instrument gets a fresh set of five attempts.
        appendLog("Unable to connect. Toggle Wi-Fi power.");
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_try_reset);
        mWifiHelper.turnOff();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWifiHelper.turnOn();
                checkInstrumentConnection(true, 500);
            }
        }, 1000);
    }

    private void setInstrumentPassword(String password){
        mWaitDialog.show(R.string.msg_sending_request);
        FwInfo fwInfo = mInstrumentConnection.getFwInfo();
        Instrument instrument = mInstrumentConnection.getInstrument();
        // The password payload is 14 bytes for the instruments matched by the three checks (the
        // second and third require firmware older than the named version) and 15 bytes for all
        // others.
        int packetSize = (instrument.isKaptorMini()
                            || (instrument.isBjongFlow() && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_2_0))
                            || (instrument.isBjongStnd() && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_2_0)))
                ? 14 : 15;
        RawStruct struct = new RawStruct(packetSize);
        // The password string becomes a byte array of exactly packetSize bytes, which is sent as a
        // raw struct.
        struct.setValues(HexUtil.stringToByteArray(password, packetSize));

        sendInstrumentPacket(REQUEST_SEND_SET_PWD, Operation.MSG_SET_PASSWORD, struct);
    }

    /**
     * Counts down from 20 on the wait dialog. continueWait shows 20 down to 1, one value per
     * second, and after showing 1 it sends a reset RING right away.
     */
    @Deprecated
    private void startWait(){
        mCountDown = 20;
        continueWait();
    }

    private void continueWait(){
        mWaitDialog.show(String.valueOf(mCountDown));
        mCountDown--;
        if(mCountDown > 0){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueWait();
                }
            }, 1000);
        }else{
            checkInstrumentConnection(true, null);
        }
    }

    protected void goToDashboard(){
        // In bench mode the activity just returns to its caller. Otherwise the dashboard is opened
        // with CLEAR_TOP and NEW_TASK, and this activity finishes.
        if(mParamAfterConnection == AFTER_CONNECTION_BENCH){
            finish();
        }else{
            // The app-wide flag is cleared before the dashboard opens.
            App.setHiddenNotificationsAlertDone(false);
            Intent intent = new Intent(this, KptDashMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    // EVENT PROCESSOR
    private void onConnectionDone(AsyncResponse output){
        InstrumentPacket packet = (InstrumentPacket)output.getData();
        // The SSID and the instrument id from the RING reply are stored on the shared connection
        // before the first read, and later reads address the instrument with that id.
        mInstrumentConnection.setSsid(mWifiHelper.getConnectingSSID());
        mInstrumentConnection.setIdInstrument(packet.getIdInstrument());
        readInstrumentHw(true);
    }

    private void onRing(AsyncResponse output){
        if(!output.isError()){
            onConnectionDone(output);
        }else{
            // The retries are used up. In TCP mode the reset dialog is called; in other modes,
            // Wi-Fi is toggled once before the error dialog is shown.
            if(mSendRingCount >= MAX_SEND_RING_RETRY){
                if(mInstrumentConnection.getConnectionMode() == WiFiConnection.ConnectionMode.TCP){
                    // apri la schermata di attivazione rete con calamita
                    Log.e(TAG, "RING FAILED - Apro la schermata di reset Wifi con calamita");
                    showResetInstrumentWifiDialog();
                }else{
                    // prova a spegnere e riaccendere Wi-Fi
                    if(mWifiToggleTry == false) {
                        mWifiToggleTry = true;
                        tryOffOn();
                    }else{
                        mWifiToggleTry = false;
                        showConnectionErrorDialog();
                    }
                }
            }else{
                int errorCode = output.getErrorCode();
                appendLog("Response error: " + output.getErrorMessage() + " (code " + errorCode + ")");
                // The error code picks the delay before the next RING. Both codes handled here
                // wait SEND_RING_DELAY_LONG, and a broken pipe also asks the helper to reconnect
                // first.
                switch (errorCode){
                    case 10: // socket error
                        appendLog("Socket error");
                        checkInstrumentConnection(false, SEND_RING_DELAY_LONG);
                        break;
                    case 12: // Broken pipe
                        appendLog("Broken pipe - reconnect");
                        mWifiHelper.reconnect();
                        checkInstrumentConnection(false, SEND_RING_DELAY_LONG);
                        break;
                    default:
                        checkInstrumentConnection(false, SEND_RING_DELAY_NORMAL);
                        break;
                }
            }
        }
    }

    private void onReadHwComplete(AsyncResponse output){
        if(output.isError()){
            // With MAX_READ_RETRY at 3, a failure at count 3 ends the read. Below that, the same
            // read is resent with its count raised.
            if(mReadCount >= MAX_READ_RETRY){
                showConnectionErrorDialog();
            }else{
                readInstrumentHw(false);
            }
        }else{
            InstrumentPacket packet = (InstrumentPacket) output.getData();
            String hwTypeMnemonic = "";
            try{
                // The DATA field's bytes are turned into a string that names the hardware type.
                // Any exception, whether from a missing field, a cast or an unknown name, closes
                // the flow with an error that includes the mnemonic (empty if extraction failed).
                hwTypeMnemonic = HexUtil.byteArrayToString((byte[])packet.getStructure().getValue("DATA"));
                Instrument instrument = Instrument.getInstrumentByFwName(hwTypeMnemonic);
                mInstrumentConnection.setInstrument(instrument);
            }catch(Exception ex){
                closeWithError(getString(R.string.act_kpt_connection_maker_err_unmanaged_instrument, hwTypeMnemonic));
                return;
            }
            readInstrumentFw(true);
        }
    }

    private void onReadFwComplete(AsyncResponse output){
        if(output.isError()){
            if(mReadCount >= MAX_READ_RETRY){
                showConnectionErrorDialog();
            }else{
                readInstrumentFw(false);
            }
        }else{
            InstrumentPacket packet = (InstrumentPacket) output.getData();
            String fullFwMnemonic = "";
            // If extraction fails, the mnemonic stays empty and is still passed to the parser
            // below.
            try{
                fullFwMnemonic = HexUtil.byteArrayToString((byte[])packet.getStructure().getValue("DATA"));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            FwInfo fwInfo = null;
            try{
                // The wait dialog is hidden on both paths. If parsing fails, showUnmanagedFwDialog
                // decides whether to stop or to use a compatible firmware.
                fwInfo = FwUtil.getFwInfoFromMnemonic(fullFwMnemonic);
                mInstrumentConnection.setFwInfo(fwInfo);
                mWaitDialog.hide();
            }catch(Exception ex){
                mWaitDialog.hide();
                showUnmanagedFwDialog(fullFwMnemonic);
                return;
            }

            Instrument instrument = mInstrumentConnection.getInstrument();
            WiFiConnection.ConnectionMode connectionMode = mInstrumentConnection.getConnectionMode();
            // A mismatch triggers the dialog: firmware that supports TCP reached in UDP mode, or
            // firmware without TCP support reached in TCP mode. Every other combination goes on to
            // the factory struct read.
            boolean instrumentSupportWifiTcp = FwFunctionAvailabilityUtil.supportsWiFiTcp(instrument, fwInfo);
            if( (instrumentSupportWifiTcp && connectionMode == WiFiConnection.ConnectionMode.UDP)
             || (!instrumentSupportWifiTcp && connectionMode == WiFiConnection.ConnectionMode.TCP)
              ){
                // cambia connessione
                showChangeConnectionModeDialog();
            }else{
                readFactoryConfigStruct(true);
            }
        }
    }

    private void onReadFactoryStructComplete(AsyncResponse output){
        if(output.isError()){
            if(mReadCount >= MAX_READ_RETRY){
                showConnectionErrorDialog();
            }else{
                readFactoryConfigStruct(false);
            }
        }else{
            InstrumentPacket packet = (InstrumentPacket) output.getData();
            FactoryStruct pws = (FactoryStruct)packet.getStructure();
            // The Wi-Fi module type read here is stored on the connection. doAfterProfileCheck
            // sets it again from the full profile.
            FactoryConfig factoryConfig = new FactoryConfig(pws);

            FactoryConfig.WifiModuleType wifiModuleType = factoryConfig.getWifiModuleType();
            Log.d("MALEDIZIONE", "Read Wi-Fi module on connection: " + wifiModuleType.getLabel());
            mInstrumentConnection.setWifiModuleType(wifiModuleType);

            // Waits for the user. Continue starts the date read.
            showInstrumentDetailDialog();
        }
    }

    private void onReadHwStructComplete(AsyncResponse output){
        if(output.isError()){
            if(mReadCount >= MAX_READ_RETRY){
                showConnectionErrorDialog();
            }else{
                readHwStruct(false);
            }
        }else{
            InstrumentPacket packet = (InstrumentPacket) output.getData();
            HwCfgStruct pws = (HwCfgStruct)packet.getStructure();
            String pwd = "";
            try{
                // If the field is missing or is not a String, an empty password is sent.
                pwd = (String)pws.getValue("PWD_WIFI");
            }catch (Exception ex){
                ex.printStackTrace();
            }
            setInstrumentPassword(pwd);
        }
    }

    private void onSetPasswordComplete(AsyncResponse output){
        if(output.isError()){
            showConnectionErrorDialog();
        }else{
            // The instrument was asked to take the password, so the activity counts down and then
            // sends a reset RING.
            mWaitDialog.show(R.string.msg_request_accepted);
            mWaitDialog.show(R.string.msg_waiting_reboot);
            startWait();
        }
    }

    private void onReadDateComplete(AsyncResponse output){
        if(output.isError()){
            if(mReadCount >= MAX_READ_RETRY){
                showConnectionErrorDialog();
            }else{
                readInstrumentDate(false);
            }
        }else{
            InstrumentPacket packet = (InstrumentPacket) output.getData();
            TimeStruct timeStruct = (TimeStruct) packet.getStructure();
            Calendar calendar = Calendar.getInstance();
            // The instrument time is treated as UTC when the firmware supports it, and as the
            // device's default zone otherwise.
            if(FwFunctionAvailabilityUtil.supportsUtc(mInstrumentConnection.getInstrument(), mInstrumentConnection.getFwInfo())){
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try{
                // The stored year is an offset from 2000, and the month is 1-based, so 1 is taken
                // off to fit Calendar's 0-based months: M of 1 becomes Calendar month 0.
                calendar.set(
                        ((Integer)timeStruct.getValue("Y") + 2000),
                        ((Integer)timeStruct.getValue("M") - 1),
                        ((Integer)timeStruct.getValue("D")),
                        ((Integer)timeStruct.getValue("H")),
                        ((Integer)timeStruct.getValue("MI")),
                        ((Integer)timeStruct.getValue("S"))
                );
                // Keeps the date read at connection time and starts the inherited profile read.
                // Its success is handled in doAfterStructureReadComplete.
                mInstrumentConnection.setDateAtConnection(calendar.getTime());
                readInstrumentProfile();
            }catch(Exception ex){
                ex.printStackTrace();
                mWaitDialog.hide();
                // A missing or non-Integer field ends up here and shows the date-format error
                // instead of the default message.
                showConnectionErrorDialog(R.string.act_kpt_connection_maker_err_date_format);
            }
        }
    }

    private void onWriteStructComplete(AsyncResponse output){
        if(output.isError()){
            // mWriteCount is 1 on the first send of each struct. A failure below MAX_WRITE_RETRY
            // resends the same index without moving it forward.
            if(mWriteCount >= MAX_WRITE_RETRY){
                showConnectionErrorDialog();
            }else{
                writeCheckedStruct();
            }
        }else{
            writeNextCheckedStruct();
        }
    }

    // MESSAGE SENDER
    private void readInstrumentHw(boolean reset){
        // reset is true when a read step starts and false on its retries, so the shared counter
        // counts attempts per step.
        mReadCount = (reset ? 1 : mReadCount + 1);
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_getting_instrument_type);
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        sendPacket(REQUEST_READ_HW, Operation.MSG_GET_HW_TYPE, idInstrument);
    }

    private void readInstrumentFw(boolean reset){
        mReadCount = (reset ? 1 : mReadCount + 1);
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_getting_firmware);
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        sendPacket(REQUEST_READ_FW, Operation.MSG_GET_FW_VERS, idInstrument);
    }

    private void readHwStruct(boolean reset){
        mReadCount = (reset ? 1 : mReadCount + 1);
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_getting_password);
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        sendPacket(REQUEST_READ_HW_STRUCT, Operation.GET_CFG_HW, idInstrument);
    }

    private void readFactoryConfigStruct(boolean reset){
        mReadCount = (reset ? 1 : mReadCount + 1);
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_getting_factory_info);
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        sendPacket(REQUEST_READ_FACTORY_STRUCT, Operation.MSG_GET_HW_FACTORY, idInstrument);
    }

    private void readInstrumentDate(boolean reset){
        mReadCount = (reset ? 1 : mReadCount + 1);
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_reading_instrument_date);
        byte[] idInstrument = mInstrumentConnection.getIdInstrument();
        sendPacket(REQUEST_READ_DATE, Operation.GET_DATA, idInstrument);
    }

    private void sendPacket(int requestCode, Operation operation, byte[] idInstrument){
        // Every request built here carries an empty struct, so only the operation and the
        // instrument id matter. A new exchanger is created for each packet and given this activity
        // as the callback.
        InstrumentPacket packet = new InstrumentPacket(requestCode, operation, idInstrument, new EmptyStruct());
        new StandardPacketExchanger.Builder(mInstrumentConnection, this)
                .create()
                .sendAndListen(packet);
    }

    // Response Handler
    @Override
    public void onProcessFinish(AsyncResponse output, int requestCode) {
        // The superclass sees each reply first, and then the request code chooses the handler.
        // Unknown codes pass through with no further action.
        super.onProcessFinish(output, requestCode);
        switch (requestCode){
            case REQUEST_SEND_RING:
                onRing(output);
                break;
            case REQUEST_READ_FW:
                onReadFwComplete(output);
                break;
            case REQUEST_READ_DATE:
                onReadDateComplete(output);
                break;
            case REQUEST_READ_HW:
                onReadHwComplete(output);
                break;
            case REQUEST_READ_HW_STRUCT:
                onReadHwStructComplete(output);
                break;
            case REQUEST_READ_FACTORY_STRUCT:
                onReadFactoryStructComplete(output);
                break;
            case REQUEST_SEND_SET_PWD:
                onSetPasswordComplete(output);
                break;
            case REQUEST_WRITE_STRUCT:
                onWriteStructComplete(output);
                break;
            case REQUEST_WRITE_FACTORY_STRUCT:
                // The reply to the factory struct write is not checked here: the set-default
                // command is sent next.
                doSetDefault();
                break;
            case REQUEST_SET_DEFAULT:
                // Once the set-default reply arrives, the link is dropped before the dialog is
                // shown.
                doDisconnect();
                showSetDefaultDoneDialog();
                break;
        }
    }

    @Override
    @CallSuper
    protected void doAfterStructureReadComplete() {
        super.doAfterStructureReadComplete();
        // A fresh list on every profile read, so structs queued in an earlier pass are not written
        // twice.
        mStructToUpdateList = new ArrayList<>();
        checkInstrumentUpgradeState();
    }

    private void checkInstrumentUpgradeState(){
        Profile instrumentProfile = mInstrumentConnection.getInstrumentProfile();
        FactoryConfig factoryConfig = new FactoryConfig(instrumentProfile);

        SoftwareUpgradeData upgradeData = factoryConfig.getSoftwareUpgradeData();

        // Without upgrade data, or without a pending upgrade request, the flow goes straight to
        // the profile check.
        if(upgradeData != null && upgradeData.isUpgradeRequest()){
            FwVersion fwVersion = mInstrumentConnection.getFwInfo().getFwVersion();
            // True when the recorded instrument id or any of major, minor or patch differs from
            // the running firmware. For example, a recorded patch of 3 with a running patch of 4
            // gives true. When every value matches, the not-updated dialog is shown.
            boolean softwareToUpdate = (
                       upgradeData.getInstrumentId() != mInstrumentConnection.getInstrument().getId()
                    || upgradeData.getvMajor() != fwVersion.getMajor()
                    || upgradeData.getvMinor() != fwVersion.getMinor()
                    || upgradeData.getvPatch() != fwVersion.getPatch()
            );

            if(!softwareToUpdate){
                updateInstrumentUpgradeRequestFlag(false);
                showSoftwareNotUpdatedDialog();
            }else if(upgradeData.isSetDefaultMandatory() == false){
                updateInstrumentUpgradeRequestFlag(false);
                showSoftwareUpdatedDialog();
            }else{
                // Both dates start as the current time. If the instrument date or the parse fails,
                // the comparison uses those values instead.
                Date strumentDate = new Date();
                Date testDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try{
                    strumentDate = mInstrumentConnection.getCalculatedInstrumentDate();
                    testDate = sdf.parse("2020-01-01");
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // An instrument date before the cutoff, with set-default already requested, counts
                // as done. The upgrade flag is cleared and the success dialog shown; otherwise
                // set-default is demanded.
                if(upgradeData.isSetDefaultRequest() && (strumentDate.compareTo(testDate) < 0) ){
                    updateInstrumentUpgradeRequestFlag(false);
                    showSoftwareUpdatedDialog();
                }else{
                    showMandatorySetDefaultDialog();
                }
            }

        }else{
            doAfterInstrumentUpgradeStateCheck();
        }
    }

    /**
     * Changes the upgrade flag inside the profile's factory struct bytes and queues that struct
     * for the write loop. Nothing is sent here, so mStructToUpdateList must already exist; any
     * exception is only printed.
     */
    private void updateInstrumentUpgradeRequestFlag(boolean upgradeRequestFlag){
        try{
            Structure structure = mInstrumentConnection.getInstrumentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
            FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getInstrumentProfile());
            factoryConfig.getSoftwareUpgradeData().setUpgradeRequest(upgradeRequestFlag);
            structure.setValues(factoryConfig.fromValuesToByteData());
            mStructToUpdateList.add(ProfileService.AvailableStructs.CFG_HW_FACTORY);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets the set-default flag in the factory struct and sends it at once. Its reply,
     * REQUEST_WRITE_FACTORY_STRUCT, leads to doSetDefault, then disconnect and the done dialog, so
     * this path never reaches the profile write loop.
     */
    private void updateInstrumentSetDefaultRequestFlag(boolean upgradeRequestFlag){
        try{
            Structure structure = mInstrumentConnection.getInstrumentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
            FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getInstrumentProfile());
            factoryConfig.getSoftwareUpgradeData().setSetDefaultRequest(upgradeRequestFlag);
            structure.setValues(factoryConfig.fromValuesToByteData());

            InstrumentPacket packet = new InstrumentPacket(
                    REQUEST_WRITE_FACTORY_STRUCT,
                    ProfileService.AvailableStructs.CFG_HW_FACTORY.getOperationSet(),
                    mInstrumentConnection.getIdInstrument(),
                    structure
            );
            new StandardPacketExchanger.Builder(mInstrumentConnection, this)
                    .create()
                    .sendAndListen(packet);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    private void doSetDefault(){
        try{
            // Sends the set-default command with an empty payload. Its reply is handled as
            // REQUEST_SET_DEFAULT.
            InstrumentPacket packet = new InstrumentPacket(
                    REQUEST_SET_DEFAULT,
                    Operation.MSG_SET_DEFAULT,
                    mInstrumentConnection.getIdInstrument(),
                    new EmptyStruct()
            );
            new StandardPacketExchanger.Builder(mInstrumentConnection, this)
                    .create()
                    .sendAndListen(packet);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void doAfterInstrumentUpgradeStateCheck(){
        mWaitDialog.show("Checking profile");
        // The structs ProfileChecker flags are appended after any factory struct the upgrade check
        // queued, and the loop writes them in list order.
        mStructToUpdateList.addAll(
                ProfileChecker.check(mInstrumentConnection.getInstrumentProfile())
        );
        mToUpdateIndex = -1;
        writeNextCheckedStruct();
    }

    private void writeNextCheckedStruct(){
        mToUpdateIndex++;
        mWriteCount = 0;
        writeCheckedStruct();
    }

    private void writeCheckedStruct(){
        mWriteCount++;
        // Once the index passes the end, the loop is over, and an empty list goes straight on.
        // With two queued structs, indexes 0 and 1 are sent, and index 2 calls
        // doAfterProfileCheck.
        if(mToUpdateIndex >= mStructToUpdateList.size()){
            doAfterProfileCheck();
        }else{
            ProfileService.AvailableStructs struxType = mStructToUpdateList.get(mToUpdateIndex);

            Profile profile = mInstrumentConnection.getInstrumentProfile();
            try{
                Structure struct = profile.getStructure(struxType);
                // Each struct is sent with its own set operation. The reply returns as
                // REQUEST_WRITE_STRUCT to onWriteStructComplete, which moves to the next index or
                // retries.
                InstrumentPacket packet = new InstrumentPacket(
                        REQUEST_WRITE_STRUCT,
                        struxType.getOperationSet(),
                        mInstrumentConnection.getIdInstrument(),
                        struct
                );
                new StandardPacketExchanger.Builder(mInstrumentConnection, this)
                        .create()
                        .sendAndListen(packet);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void doAfterProfileCheck(){
        Profile currentProfile = mInstrumentConnection.getInstrumentProfile();


        String idInstrument = currentProfile.getIdInstrumentAsString();
        String fwVersion = currentProfile.getFirmwareVersion();
        // Sets the module type again from the factory data in the profile that was just read,
        // replacing the value stored during the connection reads.
        FactoryConfig.WifiModuleType wifiModuleType = new FactoryConfig(currentProfile).getWifiModuleType();
        mInstrumentConnection.setWifiModuleType(wifiModuleType);

        if(mParamAfterConnection == AFTER_CONNECTION_BENCH){
            useInstrumentProfile();
        }else{
            // Saved profiles are matched by instrument id and firmware version. If any match, the
            // select dialog is shown; if none do, the save setting decides.
            mDeviceSavedProfileList = mProfileService.getSummaryList(idInstrument, fwVersion);
            if(mDeviceSavedProfileList.size() > 0){
                showSelectOptionsDialog();
            }else{
                // salva il profilo in locale?
                manageProfileSaving();
            }
        }
    }

    @Override
    @CallSuper
    protected void doAfterStructureReadError() {
        super.doAfterStructureReadError();
        // Any failure of the inherited structure read ends at the connection error dialog, with
        // the retry and offline options.
        showConnectionErrorDialog();
    }

    @Override
    @CallSuper
    protected void doAfterStructureWriteComplete() {
        super.doAfterStructureWriteComplete();
        // A completed structure write leaves the activity, through goToDashboard.
        goToDashboard();
    }

    @Override
    @CallSuper
    protected void doAfterStructureWriteError() {
        super.doAfterStructureWriteError();
        showConnectionErrorDialog();
    }


    public void manageProfileSaving(){
        // Reads the SAVE_PROFILE setting. ALWAYS opens the save dialog, NEVER uses the instrument
        // profile, and ASK asks first. A value matching none of the three takes no action.
        String saveProfileConf = new AppSettingService(getApplicationContext()).read("SAVE_PROFILE").getValue();
        if(saveProfileConf.equals(AppSettingService.VAL_SAVE_PROFILE.ALWAYS.toString())){
            showSaveOptionsDialog();
        }else if(saveProfileConf.equals(AppSettingService.VAL_SAVE_PROFILE.NEVER.toString())){
            useInstrumentProfile();
        }else if(saveProfileConf.equals(AppSettingService.VAL_SAVE_PROFILE.ASK.toString())){
            showSaveInstrumentProfileQuestion();
        }
    }

    private void useInstrumentProfile(){
        // The current profile is the value returned by clone(), not the instrument-read profile
        // object itself.
        Profile profile = mInstrumentConnection.getInstrumentProfile().clone();
        mInstrumentConnection.setCurrentProfile(profile);
        mWaitDialog.hide();
        goToDashboard();
    }

    public void useDeviceProfile(int pos) throws Exception {
        // pos must index mDeviceSavedProfileList. Anything outside 0 to size-1 throws before any
        // profile is read.
        if(pos < 0 || pos >= mDeviceSavedProfileList.size()){
            throw new Exception("Invalid index");
        }
        long idprofile = mDeviceSavedProfileList.get(pos).get_id();
        Profile profile = (Profile) mProfileService.read(idprofile);
        mInstrumentConnection.setCurrentProfile(profile);
        mWaitDialog.hide();
        goToDashboard();
    }

    public void saveAndUseInstrumentProfile(int pos) throws Exception {
        saveAndUseInstrumentProfile(pos, "");
    }

    public void saveAndUseInstrumentProfile(int pos, String overrideName) throws Exception {
        // pos -1 means a new profile with a null id and the given name. 0 to size-1 overwrites
        // that saved entry and keeps its id, name and creation date. With two saved profiles, pos
        // 2 or -2 throws.
        if(pos < -1 || pos >= mDeviceSavedProfileList.size()){
            throw new Exception("Invalid index");
        }
        Profile profile = mInstrumentConnection.getInstrumentProfile().clone();
        if(pos < 0){
            // override name for new profile
            profile.set_id(null);
            profile.setName(overrideName);
        }else{
            profile.set_id(mDeviceSavedProfileList.get(pos).get_id());
            profile.setName(mDeviceSavedProfileList.get(pos).getName());
            profile.setCreationDate(mDeviceSavedProfileList.get(pos).getCreationDate());
        }
        mProfileService.save(profile);
        mInstrumentConnection.setCurrentProfile(profile);
        mWaitDialog.hide();
        goToDashboard();
    }

    private void saveInstrumentProfile(){
        Profile profile = mInstrumentConnection.getInstrumentProfile();
        // Saves the instrument profile object itself. Any exception is only printed.
        try{
            Log.d("ACT", "salvataggio profilo strumento su tablet");
            mProfileService.save(profile);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }



    // DIALOGS
    private void showWifiOffDialog(){
        // The positive button turns Wi-Fi on and reruns the connection check at once. The negative
        // button leaves the activity as not connected.
        appendLog("showWifiOffDialog");
        mWaitDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_connection_maker_msg_wifi_is_off)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_turn_on_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mWifiHelper.turnOn();
                        checkWifiConnection();
                    }
                })
                .setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mInstrumentConnection.setConnected(false);
                        goToDashboard();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showWifiListDialog(final ArrayAdapter<String> listAdapter){
        appendLog("showing wifi list dialog");
        mWaitDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_select_network);
        // Refresh starts a new scan, and the offline button disconnects and leaves.
        builder.setNegativeButton(R.string.btn_refresh_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startWifiScan();
            }
        });
        builder.setNeutralButton(R.string.btn_work_offline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDisconnect();
                goToDashboard();
            }
        });

        builder.setCancelable(false);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String ssid = listAdapter.getItem(which);
                // The current network is dropped when a different SSID is picked, and on API 29
                // and later in every case.
                if(!ssid.equals(mWifiHelper.getCurrentWifiSSID()) || Build.VERSION.SDK_INT >= 29){
                    Log.e(TAG, "cambio strumento, quindi disconnetto...");
                    doDisconnect();
                }
                // The stored password is found by the instrument id derived from the SSID. If the
                // connect is rejected, update() opens the password dialog.
                byte[] idInstrument = InstrumentWifiNetworkUtil.evalIdInstrumentFromSsid(ssid);
                PasswordWiFiService service = new PasswordWiFiService(getApplicationContext());
                String pwd = service.getPassword(idInstrument);

                doConnect(ssid, pwd);
            }
        });
        builder.show();
    }

    private void showUnmodifiableNetErrorDialog(){
        appendLog("showUnmodifiableNetErrorDialog");
        mWaitDialog.hide();
        mInstrumentConnection.setConnected(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both choices leave the instrument as not connected. Opening the system Wi-Fi picker
        // first sends the user to the dashboard, and the other button rescans.
        builder.setTitle(R.string.dialog_warning)
                .setMessage(getString(R.string.act_kpt_connection_maker_err_unmodifiable_network, mWifiHelper.getConnectingSSID()))
                .setCancelable(false)
                .setPositiveButton(R.string.act_kpt_connection_maker_btn_open_wifi_manager, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToDashboard();
                        Intent wifiAct = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                        startActivity(wifiAct);
                    }
                })
                .setNegativeButton(R.string.btn_use_another_network, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startWifiScan();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showPasswordDialog(final String ssid){
        appendLog("showPasswordDialog");
        mWaitDialog.hide();
        mPasswordDialog.setTitle(R.string.dialog_warning);
        // Cancel gives up on connecting and leaves the activity.
        mPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToDashboard();
                finish();
            }
        });
        mPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_connect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = mPasswordDialog.getPassword();
                byte[] idInstrument = InstrumentWifiNetworkUtil.evalIdInstrumentFromSsid(ssid);

                // save password
                PasswordWiFi wifiPwd = new PasswordWiFi(idInstrument, password);
                PasswordWiFiService wifiPwdService = new PasswordWiFiService(getApplicationContext());
                try {
                    wifiPwdService.save(wifiPwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mPasswordDialog.dismiss();
                // do connect
                doConnect(ssid, password);
            }
        });
        String message = getString(R.string.act_kpt_connection_maker_msg_need_password, ssid);
        mPasswordDialog.show(message);
    }

    protected void showConnectionErrorDialog(){
        // The overloads fill in the default message and a null delay, which
        // checkInstrumentConnection turns into 10 ms.
        showConnectionErrorDialog(R.string.act_kpt_connection_maker_msg_not_connected_to_instrument, null);
    }

    protected void showConnectionErrorDialog(@Nullable Integer delay){
        showConnectionErrorDialog(R.string.act_kpt_connection_maker_msg_not_connected_to_instrument, delay);
    }

    protected void showConnectionErrorDialog(int messageId){
        showConnectionErrorDialog(messageId, null);
    }

    protected void showConnectionErrorDialog(int messageId, @Nullable final Integer delay){
        mWaitDialog.hide();
        // Clears the connected state before showing the choices.
        mInstrumentConnection.setConnected(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_work_offline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToDashboard();
                    }
                })
                .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_waiting_wifi_restart);
                        // Retry restarts the RING count at 1, so five more attempts are made.
                        checkInstrumentConnection(true, delay);
                    }
                })
                .setNegativeButton(R.string.btn_use_another_network, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startWifiScan();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showResetInstrumentWifiDialog(){
        Log.e(TAG, "showResetInstrumentWifiDialog NOT IMPLEMENTED");
    }

    private void showUnmanagedFwDialog(final String mnemonic){
        mWaitDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Compatibility mode changes the outcome. With it off, the firmware is rejected and Close
        // rescans. With it on, Yes maps the mnemonic to a compatible firmware and goes straight to
        // the detail dialog, skipping the connection-mode comparison and the factory read of the
        // normal path.
        if(!App.getAdvancedSettingsUtil().isCompatibilityModeEnabled()) {
            String message = getString(R.string.act_kpt_connection_maker_err_unmanaged_firmware, mnemonic);

            builder.setTitle(R.string.dialog_error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startWifiScan();
                        }
                    });
        }else{
            String message = getString(R.string.act_kpt_connection_maker_err_compatible_firmware, mnemonic);
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startWifiScan();
                        }
                    })
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FwInfo compatibleFw = FwUtil.getCompatibleFirmware(mnemonic);
                            mInstrumentConnection.setFwInfo(compatibleFw);
                            showInstrumentDetailDialog();
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showChangeConnectionModeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_connection_maker_err_incompatible_connection_mode)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    // The only way on from here is to read the hardware config struct and push its
                    // Wi-Fi password to the instrument.
                    public void onClick(DialogInterface dialog, int id) {
                        readHwStruct(true);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showInstrumentDetailDialog(){
        String instrumentLabel = mInstrumentConnection.getInstrument().getLabel();
        // Builds the detail message from the instrument label, the hex instrument id, the firmware
        // mnemonic and the SSID. All four must already be set on the connection.
        String idInstrument = HexUtil.byteArrayToHexString(mInstrumentConnection.getIdInstrument());
        String firmwareMnemonic = mInstrumentConnection.getFwInfo().getFullMnemonic();
        String ssidName = mInstrumentConnection.getSsid();

        String message = getString(R.string.act_kpt_connection_maker_msg_instrument_detail,
                instrumentLabel,
                idInstrument,
                firmwareMnemonic,
                ssidName
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_connection_done)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        readInstrumentDate(true);
                    }
                })
                .setNegativeButton(R.string.btn_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startWifiScan();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSaveInstrumentProfileQuestion(){
        // dismiss is called here rather than hide, before asking whether to save.
        mWaitDialog.dismiss();
        String message = getString(R.string.dlg_kpt_profile_option_msg_save_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showSaveOptionsDialog();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        useInstrumentProfile();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSaveOptionsDialog(){
        // mode 1: save
        KptProfileOptionDialog optionDialog = new KptProfileOptionDialog(
                this,
                1,
                mDeviceSavedProfileList
        );
        mWaitDialog.hide();
        optionDialog.show();
        // The full-screen size is applied after show(), once the window has been created.
        optionDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void showSelectOptionsDialog(){
        // mode 2: select
        KptProfileOptionDialog optionDialog = new KptProfileOptionDialog(
                this,
                2,
                mDeviceSavedProfileList
        );
        mWaitDialog.hide();
        optionDialog.show();
        optionDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void showSoftwareNotUpdatedDialog(){
        String message = "L'ultima richiesta di aggiornamento software non è andata a buon fine. Se necessario, avviare di nuovo il processo.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_warning)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Either answer clears the way to the profile check and the structs queued
                        // for writing.
                        doAfterInstrumentUpgradeStateCheck();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSoftwareUpdatedDialog(){
        String message = "L'ultima richiesta di aggiornamento software è andata a buon fine.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_info)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doAfterInstrumentUpgradeStateCheck();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showMandatorySetDefaultDialog(){
        String message = "A seguito dell'aggiornamento del software appena eseguito è necessario eseguire un ripristino delle impostazioni di fabbrica";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_warning)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Continue sends the set-default flag, which ends in the set-default
                        // command and a disconnect.
                        updateInstrumentSetDefaultRequestFlag(true);
                    }
                });

        // The button that skips set-default exists only when isDevxEnabled is true.
        if(new AdvancedSettingsUtil().isDevxEnabled()) {
            builder.setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    doAfterInstrumentUpgradeStateCheck();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showSetDefaultDoneDialog(){
        mWaitDialog.hide();
        String message = "La richiesta è stata inviata allo strumento. Ora è possibile riconnettersi";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_info)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The instrument was reset, so the user leaves the activity and reconnects
                        // later.
                        goToDashboard();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void closeWithError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.err_system)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goToDashboard();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // LOG
    protected void appendLog(String log){
        // Writes to the file log only when logging is on and the logger exists. Otherwise the
        // message goes to Logcat under TAG.
        if(mLogActive && mLoggerUtil != null){
            mLoggerUtil.appendLog(log);
        }else{
            Log.d(TAG, log);
        }
    }
}
