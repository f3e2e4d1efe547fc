package it.galvezo.easysetup.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.util.kpt.InstrumentWifiNetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;

/**
 * Base of the Wi-Fi helpers: switches Wi-Fi on and off, scans for instrument networks and reports
 * scan and connection progress to its observers as ScanStatus, ConnectionStatus or String
 * messages. How a network is joined and left depends on the API level, see getInstance.
 */
public abstract class WifiHelperX extends Observable {

    //region Types

    public enum ConnectionStatus {
        CONNECTING,
        CONNECTED,
        /**
         * The phone joined a network other than the one being connected.
         */
        CONNECTED_OTHER,
        /**
         * A saved configuration of the network being connected could not be removed.
         */
        UNABLE_TO_REMOVE,
        INVALID_PASSWORD
    }

    public enum ScanStatus {
        /**
         * The SSID list is ready to be read with getSsidList.
         */
        SCAN_AVAILABLE
    }

    public enum Encryption {
        NONE,
        WEP,
        WPA,
        WPA2
    }

    //endregion

    //region Constants

    /**
     * Supplicant events that bring the connection no closer (disconnected, scanning, inactive)
     * tolerated before the attempt is reported as INVALID_PASSWORD.
     */
    protected static final int MAX_SUPPLICANT_NO_ACTION = 8;

    //endregion

    //region Logic

    private static WifiHelperX sInstance;

    protected final Context mContext;
    protected final WifiManager mWifiManager;
    protected final ConnectivityManager mConnectivityManager;

    /**
     * Supplicant events without progress seen since the last connect.
     */
    protected int mSupplicantNoActionCounter = 0;
    /**
     * The SSID as given to connect or setConnectingSSID, without added quotes.
     */
    protected String mConnectingSSID;
    protected ArrayList<String> mSsidList = new ArrayList<>();

    private final BroadcastReceiver mScanReceiver = new ScanReceiver();
    private final BroadcastReceiver mStateReceiver = new StateReceiver();
    private boolean mScanReceiverRegistered = false;
    private boolean mStateReceiverRegistered = false;
    /**
     * True from startScan until the results are delivered, so SCAN_AVAILABLE is sent once per
     * scan even when the timeout and the broadcast both fire.
     */
    private boolean mScanning = false;
    private final Handler mScanTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            triggerObservers("scan timeout: using the last results");
            onScanFinished();
        }
    };

    //endregion

    //region Constructor

    protected WifiHelperX(Context mContext) {
        this.mContext = mContext;
        // The system services come from the application context, so they do not hold the
        // activity.
        Context appContext = mContext.getApplicationContext();
        mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the helper bound to context: WifiHelper23 below API 29, WifiHelper29 from 29 on.
     * The same instance is returned while the context stays the same; a different context gets a
     * new instance, with no observers, that replaces the stored one.
     */
    public static synchronized WifiHelperX getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                sInstance = new WifiHelper23(context);
            } else {
                sInstance = new WifiHelper29(context);
            }
        }
        return sInstance;
    }

    //endregion

    //region Protected methods

    protected void triggerObservers(ConnectionStatus status) {
        // Observable drops notifyObservers unless setChanged was called first.
        this.setChanged();
        this.notifyObservers(status);
    }

    protected void triggerObservers(ScanStatus status) {
        this.setChanged();
        this.notifyObservers(status);
    }

    protected void triggerObservers(String message) {
        this.setChanged();
        this.notifyObservers(message);
    }

    /**
     * Listens to supplicant and network state changes until the connection to the connecting SSID
     * succeeds or fails. Undone by unregisterReceiver.
     */
    protected void registerToStateChange() {
        if (mStateReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        triggerObservers("register state change receiver");
        mContext.registerReceiver(mStateReceiver, filter);
        mStateReceiverRegistered = true;
    }

    protected void unregisterStateReceiver() {
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            try {
                mContext.unregisterReceiver(mStateReceiver);
                triggerObservers("unregister state receiver: OK");
            } catch (Exception e) {
                triggerObservers("unregister state receiver: failed!");
            }
        }
    }

    protected void unregisterScanReceiver() {
        if (mScanReceiverRegistered) {
            mScanReceiverRegistered = false;
            try {
                mContext.unregisterReceiver(mScanReceiver);
                triggerObservers("unregister scan receiver: OK");
            } catch (Exception e) {
                triggerObservers("unregister scan receiver: failed!");
            }
        }
    }

    //endregion

    //region Public methods

    /**
     * Records SSID as the connecting SSID and reports CONNECTING. Subclasses join the network and
     * report CONNECTED, INVALID_PASSWORD or UNABLE_TO_REMOVE.
     */
    @CallSuper
    public void connect(String SSID, Encryption encryption, String password) {
        mConnectingSSID = SSID;
        triggerObservers(ConnectionStatus.CONNECTING);
    }

    public abstract void disconnect();

    public abstract void reconnect();

    public boolean isWiFiOn() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * From API 29 apps cannot switch Wi-Fi on, so the system Wi-Fi panel is opened instead.
     */
    public void turnOn() {
        boolean done = mWifiManager.setWifiEnabled(true);
        triggerObservers("turn on: " + done);
        if (!done && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
                triggerObservers("unable to open the Wi-Fi panel");
            }
        }
    }

    /**
     * Has no effect from API 29 on, where apps cannot switch Wi-Fi off.
     */
    public void turnOff() {
        triggerObservers("turn off: " + mWifiManager.setWifiEnabled(false));
    }

    public boolean isWiFiConnected() {
        return isWiFiConnected(null);
    }

    /**
     * With a null SSID, true when connected to any network; otherwise only when connected to SSID
     * (given without quotes).
     */
    public boolean isWiFiConnected(@Nullable String SSID) {
        if (!isWiFiOn())
            return false;

        WifiInfo currentWiFi = mWifiManager.getConnectionInfo();
        if (currentWiFi == null || currentWiFi.getNetworkId() == -1)
            return false;

        if (null == SSID)
            return true;

        // getSSID returns the name in double quotes.
        return String.format("\"%s\"", SSID).equals(currentWiFi.getSSID());
    }

    /**
     * Returns the SSID in double quotes, or "" when no network is connected.
     */
    public String getCurrentWifiSSID() {
        if (isWiFiConnected(null))
            return mWifiManager.getConnectionInfo().getSSID();
        else
            return "";
    }

    public String getCurrentWifiBSSID() {
        if (isWiFiConnected(null))
            return mWifiManager.getConnectionInfo().getBSSID();
        else
            return "";
    }

    public String getConnectingSSID() {
        return mConnectingSSID;
    }

    public void setConnectingSSID(String SSID) {
        mConnectingSSID = SSID;
    }

    /**
     * Starts a scan and reports SCAN_AVAILABLE when its results arrive, or after
     * secondsForTimeout (none if 0 or less) with the last known results. A scan the system refuses,
     * e.g. when throttled, reports the last known results at once.
     */
    public void startScan(int secondsForTimeout) {
        mScanTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        if (!mScanReceiverRegistered) {
            triggerObservers("register scan receiver");
            mContext.registerReceiver(mScanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mScanReceiverRegistered = true;
        }
        mScanning = true;

        boolean started;
        try {
            started = mWifiManager.startScan();
        } catch (Exception e) {
            started = false;
        }
        triggerObservers("start scan: " + started);

        if (!started) {
            onScanFinished();
        } else if (secondsForTimeout > 0) {
            mScanTimeoutHandler.postDelayed(mScanTimeoutRunnable, secondsForTimeout * 1000L);
        }
    }

    /**
     * The instrument SSIDs (without quotes) found by the last scan, strongest signal first, each
     * once.
     */
    public ArrayList<String> getSsidList() {
        return mSsidList;
    }

    /**
     * Stops listening to scan results and state changes. Safe to call when nothing is registered.
     */
    public void unregisterReceiver() {
        mScanTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        mScanning = false;
        unregisterScanReceiver();
        unregisterStateReceiver();
    }

    //endregion

    //region Private methods

    private void onScanFinished() {
        if (!mScanning) {
            return;
        }
        mScanning = false;
        mScanTimeoutHandler.removeCallbacks(mScanTimeoutRunnable);
        unregisterScanReceiver();
        mSsidList = readInstrumentSsids();
        triggerObservers("scan found " + mSsidList.size() + " instrument networks");
        triggerObservers(ScanStatus.SCAN_AVAILABLE);
    }

    @SuppressLint("MissingPermission")
    private ArrayList<String> readInstrumentSsids() {
        List<ScanResult> results;
        try {
            results = new ArrayList<>(mWifiManager.getScanResults());
        } catch (Exception e) {
            // Without location permission the results cannot be read.
            triggerObservers("unable to read scan results: " + e.getMessage());
            results = new ArrayList<>();
        }

        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult r1, ScanResult r2) {
                return Integer.compare(r2.level, r1.level);
            }
        });

        // An SSID seen from several access points is listed once.
        LinkedHashSet<String> ssids = new LinkedHashSet<>();
        for (ScanResult result : results) {
            if (InstrumentWifiNetworkUtil.isInstrumentSsid(result.SSID)) {
                ssids.add(result.SSID);
            }
        }
        return new ArrayList<>(ssids);
    }

    private void onSupplicantStateChanged(Intent intent) {
        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
        triggerObservers("supplicant state: " + state + (error != -1 ? " (error " + error + ")" : ""));

        if (error == WifiManager.ERROR_AUTHENTICATING) {
            unregisterStateReceiver();
            triggerObservers(ConnectionStatus.INVALID_PASSWORD);
            return;
        }

        if (state == SupplicantState.DISCONNECTED
                || state == SupplicantState.SCANNING
                || state == SupplicantState.INACTIVE) {
            // Not reset by progress states: a wrong key on devices that send no error makes the
            // supplicant loop between handshake and disconnection.
            mSupplicantNoActionCounter++;
            if (mSupplicantNoActionCounter >= MAX_SUPPLICANT_NO_ACTION) {
                triggerObservers("no progress after " + mSupplicantNoActionCounter + " supplicant events");
                unregisterStateReceiver();
                triggerObservers(ConnectionStatus.INVALID_PASSWORD);
            }
        }
    }

    private void onNetworkStateChanged(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return;
        }

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String currentSsid = wifiInfo != null ? wifiInfo.getSSID() : "";
        triggerObservers("network connected: " + currentSsid);
        unregisterStateReceiver();
        if (mConnectingSSID != null && String.format("\"%s\"", mConnectingSSID).equals(currentSsid)) {
            triggerObservers(ConnectionStatus.CONNECTED);
        } else {
            triggerObservers(ConnectionStatus.CONNECTED_OTHER);
        }
    }

    //endregion

    //region Receivers

    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // EXTRA_RESULTS_UPDATED is false when the scan failed and the results are old.
                triggerObservers("scan results updated: "
                        + intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
                onScanFinished();
            }
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NETWORK_STATE_CHANGED_ACTION is sticky: the copy delivered on registration describes
            // the network held before the connect and is ignored.
            if (isInitialStickyBroadcast()) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                onSupplicantStateChanged(intent);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                onNetworkStateChanged(intent);
            }
        }
    }

    //endregion
}
