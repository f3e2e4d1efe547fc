/*
 * Wraps the device's Bluetooth adapter to switch it on, list paired devices and discover nearby
 * ones, reporting through java.util.Observable. Each notification carries an EnablingStatus, a
 * DiscoveryStatus or a diagnostic String, so observers have to check its type. startDiscovery
 * registers a BroadcastReceiver, arms an optional timeout on a Handler and starts adapter
 * discovery. The receiver fills mDiscoveredDeviceList, and when discovery finishes it unregisters
 * itself; stopDiscovery ends the scan early. Runtime permission checks apply only from Android S
 * onward.
 */
package it.galvezo.easysetup.lib.connection.bt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;

/**
  * Questa classe gestisce l'abilitazione del bluetooth, la ricerca e
  * l'associazione dei dispositivi.
* */
public class BluetoothHelper extends Observable {

    //region Types

    public enum DiscoveryStatus {
        UNKNOWN,
        STARTED,
        FINISHED,
        /**
         * Sent when the scan permission is missing at the start of discovery.
         */
        PERMISSION_DENIED
    }

    public enum EnablingStatus {
        UNKNOWN,
        ENABLED,
        /**
         * Sent when enableBluetooth finds the adapter already on.
         */
        ALREADY_ENABLED,
        DISABLED,
        PERMISSION_DENIED
    }

    //endregion

    //region Constants

    private static final UUID BT_MODULE_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    //endregion

    //region Logic

    protected final BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BroadcastReceiver mBroadcastReceiver;
    /**
     * True between the start of discovery and its finish or stop. It keeps the timeout runnable
     * and stopDiscovery from acting on a scan that has already ended.
     */
    protected boolean mBluetoothDiscovering = false;
    protected ArrayList<BluetoothDevice> mBondedDeviceList;
    /**
     * Cleared on every discovery-started broadcast and appended on every found broadcast.
     */
    protected ArrayList<BluetoothDevice> mDiscoveredDeviceList;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so this object
     * must be created on a thread that has one, such as the main thread.
     */
    protected Handler mBluetoothDiscoveryHandler = new Handler();
    protected Activity mContext;

    //endregion

    //region Constructor

    /**
     * Imposta il contesto di riferimento.
     */
    public BluetoothHelper(Activity context) throws Exception {
        this.mContext = context;

        mBluetoothManager = mContext.getApplicationContext().getSystemService(BluetoothManager.class);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Construction fails outright when the device has no adapter, so a built helper always has
        // a non-null adapter.
        if (mBluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            throw new Exception("BT not found on device");
        }
        mBroadcastReceiver = new BluetoothReceiver();
        mBondedDeviceList = new ArrayList<>();
        mDiscoveredDeviceList = new ArrayList<>();
    }

    //endregion

    //region Protected methods

    protected void triggerObservers(EnablingStatus status) {
        // Observable.notifyObservers does nothing unless setChanged was called first; it clears
        // the flag after notifying.
        this.setChanged();
        this.notifyObservers(status);
    }

    protected void triggerObservers(DiscoveryStatus status) {
        this.setChanged();
        this.notifyObservers(status);
    }

    protected void triggerObservers(String message) {
        this.setChanged();
        this.notifyObservers(message);
    }

    private boolean hasConnectPermission() {
        // Before S no runtime check is made and the permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same rule as for connect: before S the scan permission counts as granted.
     */
    private boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    protected void registerToDiscoveryResult() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        triggerObservers("register scan receiver");
        // Registered on the Activity, so it must be unregistered before the Activity goes away.
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws, for example when stopDiscovery runs
     * after the finished broadcast already unregistered it; that case is reported as failed.
     */
    protected void unregisterReceiver() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
            triggerObservers("unregister receiver: OK");
        } catch (Exception e) {
            triggerObservers("unregister receiver: failed!");
        }
    }

    //endregion

    //region Public methods

    /**
     * Abilita la funzionalità BT del dispositivo.
     */
    @SuppressLint("MissingPermission")
    public void enableBluetooth(int requestId) {
        // When the adapter is off and permission is present, the result comes back through the
        // Activity's onActivityResult with requestId; no observer notification is sent on that
        // path.
        if (!mBluetoothAdapter.isEnabled()) {
            if( !hasConnectPermission() ) { //TODO spostare al livello di Activity
                triggerObservers(EnablingStatus.PERMISSION_DENIED);
                return;
            } else {
                Intent oIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivityForResult(oIntent, requestId); //TODO spostare al livello di Activity
            }
        }
        else {
            triggerObservers(EnablingStatus.ALREADY_ENABLED);
        }
    }

    /**
     * Restituisce i device già associati.
     */
    public ArrayList<BluetoothDevice> getBondedDevices() throws Exception {

        // Missing connect permission is signalled by an exception with the message NO-PERMISSION.
        if( !hasConnectPermission() ) throw new Exception("NO-PERMISSION"); //TODO spostare al livello di Activity

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Builds a fresh list on each call, so a list returned earlier is not changed by later
        // calls.
        mBondedDeviceList = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices) {
            mBondedDeviceList.add(device);
        }
        return mBondedDeviceList;
    }

    /**
     * Restituisce i dispositivi trovati in seguito allo scan.
     * **/
    public ArrayList<BluetoothDevice> getDiscoveredDevices() {
        // Returns the live list, whose contents change while discovery is running.
        return mDiscoveredDeviceList;
    }

    /**
     * Avvia la ricerca dei dispositivi bluetooth disponibili.
     *
     * @param secondsForTimeout, durata in secondi della ricerca.
     * Se null la ricerca dura fino a chiamata di #stopDiscovery.
     */
    public void startDiscovery(@Nullable final Integer secondsForTimeout) {

        if( !hasScanPermission() ) {
            triggerObservers(DiscoveryStatus.PERMISSION_DENIED);
            return;
        }

        // The receiver is registered before discovery starts, so the started broadcast is not
        // missed.
        registerToDiscoveryResult();
        mBluetoothDiscovering = true;

        // Drops any timeout left by an earlier call, so an old timer cannot stop this new scan.
        mBluetoothDiscoveryHandler.removeCallbacksAndMessages(null);
        if (secondsForTimeout != null) {
            // For example, secondsForTimeout 12 posts the stop 12000 ms later; if the scan has
            // already ended by then, it does nothing.
            mBluetoothDiscoveryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothDiscovering) stopDiscovery();
                }
            }, secondsForTimeout * 1000);
        }

        // The message includes the boolean returned by startDiscovery, which is false when the
        // adapter could not start a scan.
        triggerObservers(" **** STARTED: "+ mBluetoothAdapter.startDiscovery());
    }

    /**
     *  Ferma la ricerca dei dispositivi.
     * */
    public void stopDiscovery() {
        // FINISHED is sent only if the scan is still flagged, so a scan that already finished is
        // not reported twice.
        if(mBluetoothDiscovering) {
            triggerObservers(DiscoveryStatus.FINISHED);
        }
        mBluetoothDiscovering = false;
        // cancelDiscovery is skipped without scan permission, but the receiver is still
        // unregistered.
        if (hasScanPermission()) mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver();
    }

    public void removeBondedDevice(BluetoothDevice device) {
        try {
            // removeBond is looked up by reflection at runtime; any failure, including a missing
            // method, is logged and not thrown.
            Method m = device.getClass() .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("Removing has been failed.", String.valueOf(e.getMessage()), e);        }
    }

    /**
     * Maps the bond-state constants to labels; any other value gives "invalid state".
     */
    public String getBondStateString(int state) {

        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "none";
            case BluetoothDevice.BOND_BONDING:
                return "bonding";
            case BluetoothDevice.BOND_BONDED:
                return "bonded";
        }
        return "invalid state";
    }

    /**
     * Maps the device-type constants to labels; any other value gives "invalid type".
     */
    public String getDeviceTypeString(int state) {

        switch (state) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "classic";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "low energy";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "dual";
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                return "unknown";
        }
        return "invalid type";
    }

    //endregion

    //region Receiver

    class BluetoothReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDev = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the device
                mDiscoveredDeviceList.add(btDev);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {
                // When discovery cycle starts
                mDiscoveredDeviceList.clear();
                mBluetoothDiscovering = true;
                triggerObservers(DiscoveryStatus.STARTED);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                // When discovery cycle finishes
                unregisterReceiver();
                mBluetoothAdapter.cancelDiscovery();
                // The flag is cleared before observers are notified, so an observer that calls
                // stopDiscovery in response does not send a second FINISHED.
                mBluetoothDiscovering = false;
                triggerObservers(DiscoveryStatus.FINISHED);
            }
        }
    }

    //endregion
}
