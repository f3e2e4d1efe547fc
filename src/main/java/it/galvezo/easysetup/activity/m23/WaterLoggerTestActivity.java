/*
 * Drives a Bluetooth LE test bench from a grid of buttons: it scans for advertisers named
 * BM_WaterLog, lets the user pick one and connect, then negotiates the MTU and lists the remote
 * services in a log view. Scan and GATT callbacks run off the UI thread and post their log text
 * and button updates back through runOnUiThread. A stream starts by enabling notifications on the
 * read characteristic. The descriptor-write callback then sends the first payload to the write
 * characteristic, and each notification that comes back either triggers the next random payload
 * or, for a single request, ends the stream. mBluetoothGatt, mIsStreamActive,
 * mStreamWaitingResponse and mProcess are the state shared by the click handlers and the
 * callbacks, and most operations toast or log and return when no connection is stored.
 */
package it.galvezo.easysetup.activity.m23;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.util.HexUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class WaterLoggerTestActivity extends ActivityBase {

    private final String TAG = "WL-MB23";
    private final int ENABLE_BT_REQUEST = 123;
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult only
     * acts on results carrying this value.
     */
    private final int RUNTIME_PERMISSION_REQUEST = 645;

    /**
     * Service that must expose both characteristics below; writeDataRequest and
     * enableNotificationOnReadBuffer look it up on the connected GATT and stop if it is missing.
     */
    private final UUID SERVICE_DATA_UUID = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a67");
    /**
     * Characteristic whose notifications carry the device's replies; the write of its descriptor
     * starts a stream, and each value arriving on it drives the next step.
     */
    private final UUID CHAR_DATA_READ_UUID = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a67");
    /**
     * Characteristic that receives the payloads; a successful write to it marks the stream as
     * waiting for a reply.
     */
    private final UUID CHAR_DATA_WRITE_UUID = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a67");

    /**
     * Client configuration descriptor whose value turns notifications on the read characteristic
     * on or off.
     */
    private final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Single log view shared by the scan, connection and stream output; callbacks reach it only
     * through runOnUiThread.
     */
    private TextView txtLog;
    private TextView txtLed1;
    private TextView txtLed2;
    /**
     * Grid buttons: onCreate looks up the A, B and C rows, relabels them and hides B3, C2 and C3,
     * and doClick dispatches on their ids.
     */
    protected Button btnA1;
    protected Button btnA2;
    protected Button btnA3;

    protected Button btnB1;
    protected Button btnB2;
    protected Button btnB3;

    protected Button btnC1;
    protected Button btnC2;
    protected Button btnC3;

    protected Button btnD1;
    protected Button btnD2;
    protected Button btnD3;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Set in the connected callback and cleared on disconnect, on error and in onDestroy, so most
     * methods test it as the connected flag and the connect button reads its state from it.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private String[] mPermissionToCheck;

    /**
     * mLastScanResultTime is reset when a scan starts, so the first result's interval is measured
     * from the scan start.
     */
    private boolean mIsScanning = false;
    private long mLastScanResultTime = 0;

    /**
     * Devices with a non-null name seen in the current scan; the set collapses repeated
     * advertisements of the same device, and doBleScan replaces it on each new scan.
     */
    private HashSet<BluetoothDevice> mDiscoveredDevices = new HashSet<>();
    /**
     * Selects what the stream does once notifications are on and each reply arrives; toggleStream
     * sets it only when starting a stream that is not waiting for a reply.
     */
    private Process mProcess;

    private boolean mGreenNotificationEnabled = false;
    private boolean mRedNotificationEnabled = false;

    private boolean mGreenLedState = false;
    private boolean mRedLedState = false;
    /**
     * mIsStreamActive gates writeDataRequest, so turning the stream off stops the write/notify
     * loop at its next write; mStreamWaitingResponse is true between a successful write and the
     * matching notification.
     */
    private boolean mIsStreamActive = false;
    private boolean mStreamWaitingResponse = false;
    /**
     * MTU asked for on connection and by the MTU button; the dialog replaces it, and the value is
     * kept even without a connection so the next connection requests it.
     */
    private int mMtuRequestSize = 200;
    /**
     * Payload size for streamed packets, recomputed as MTU minus the 3-byte ATT header; the
     * initial 20 matches the BLE default MTU of 23 under the same rule.
     */
    private int mBufferSize = 20;
    /**
     * mWriteString keeps the last string typed so the input dialog can be shown with it again;
     * mDataBuffer holds the payload most recently sent or queued.
     */
    private String mWriteString = "";
    private byte[] mDataBuffer;
    /**
     * Queue of service/characteristic pairs read one after another: each successful read advances
     * mProcessIndex and issues the next read until the index reaches the list size.
     */
    ArrayList<ServiceCharCouple> mProcessList = new ArrayList<>();
    int mProcessIndex = 0;
    /**
     * Start time and running byte total of the current stream, reset when the read
     * characteristic's descriptor is written and used for the speed figure.
     */
    private Date mStreamStart;
    private long mStreamBytes;

    /**
     * STREAM_DATA keeps sending random packets after every reply; SINGLE_REQUEST sends the user's
     * bytes once and turns the stream off when the reply comes.
     */
    private enum Process {STREAM_DATA, SINGLE_REQUEST}

    ;

    /**
     * Binds the log and button grid, sets labels and icons, and takes the default adapter and its
     * LE scanner; the scanner is fetched again at each scan start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m23_test_nano);
        txtLog = (TextView) findViewById(R.id.txtLog);
        btnA1 = (Button) findViewById(R.id.btnA1);
        btnA2 = (Button) findViewById(R.id.btnA2);
        btnA3 = (Button) findViewById(R.id.btnA3);
        btnB1 = (Button) findViewById(R.id.btnB1);
        btnB2 = (Button) findViewById(R.id.btnB2);
        btnB3 = (Button) findViewById(R.id.btnB3);
        btnC1 = (Button) findViewById(R.id.btnC1);
        btnC2 = (Button) findViewById(R.id.btnC2);
        btnC3 = (Button) findViewById(R.id.btnC3);

        btnA1.setText("Start scan");
        Drawable icon = getResources().getDrawable(R.drawable.ico64_restart);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        btnA2.setText("Stop scan");
        icon = getResources().getDrawable(R.drawable.ico64_exit);
        btnA2.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        btnA3.setText("Connect");
        icon = getResources().getDrawable(R.drawable.ico64_communication);
        btnA3.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        icon = getResources().getDrawable(R.drawable.ico64_binary);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        btnB2.setText("MTU request");
        icon = getResources().getDrawable(R.drawable.ico64_settings);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        btnB3.setVisibility(View.GONE);

        btnC1.setText("Single write/read");
        icon = getResources().getDrawable(R.drawable.ico64_settings);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        btnC2.setVisibility(View.GONE);
        btnC3.setVisibility(View.GONE);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Puts the buttons in the idle state: scan start enabled, stop disabled, Connect and
        // Stream OFF labels.
        updateButtonGui();
    }

    /**
     * Checks the adapter on every resume, so returning with Bluetooth still off shows the alert
     * again; nothing here turns Bluetooth on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mBluetoothAdapter.isEnabled()) {
            makeAlertDialog(R.string.err_general, "BT non abilitato");
        }
    }

    /**
     * Releases the scan registration and the GATT client held by this activity before the
     * superclass tears it down.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        if (mIsScanning) {
            mBluetoothLeScanner.stopScan(scanCallback);
            mIsScanning = false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        super.onDestroy();
    }

    /**
     * Derives every button label and enabled state from mIsScanning, mBluetoothGatt and
     * mIsStreamActive; it touches views, so callbacks call it through runOnUiThread.
     */
    private void updateButtonGui() {
        btnA1.setEnabled(!mIsScanning);
        btnA2.setEnabled(mIsScanning);
        if (mBluetoothGatt == null) {
            btnA3.setText("Connect");
        } else {
            btnA3.setText("Disconnect");
        }
        if (mIsStreamActive) {
            btnB1.setText("Stream:\nON");
        } else {
            btnB1.setText("Stream:\nOFF");
        }
    }

    /**
     * Click handler shared by the grid, dispatching on view id; the connect button either opens
     * the device picker or asks for a disconnect, depending on whether a GATT object is stored.
     */
    @SuppressLint("MissingPermission")
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnA1) {
            startBleScan();
        } else if (id == R.id.btnA2) {
            stopBleScan();
        } else if (id == R.id.btnA3) {
            if (mBluetoothGatt == null) {
                connect();
            } else {
                mBluetoothGatt.disconnect();
                // The gatt object will be closed in the callback
            }
        } else if (id == R.id.btnB1) {
            toggleStream(Process.STREAM_DATA);
        } else if (id == R.id.btnB2) {
            // The log is cleared before the MTU change and the single write so their output starts
            // on an empty view.
            txtLog.setText("");
            changeMtu();
        } else if (id == R.id.btnC1) {
            txtLog.setText("");
            writeString();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /* SCAN CALLBACK */
    private ScanCallback scanCallback = new ScanCallback() {

        // Batch results are only written to the system log, not to the view or the device set.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.i(TAG, "BLE onBatchScanResults");
            for (ScanResult sr : results) {
                Log.i(TAG, sr.toString());
            }
        }

        // Logs each match with the milliseconds since the previous result, e.g. results at 1000
        // and 1250 ms show [250ms], and keeps named devices for the connect picker.
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i(TAG, "BLE onScanResult");
            Log.i(TAG, String.valueOf(callbackType) + " - " + result.toString());
            long now = new Date().getTime();
            String elap;
            long msInterval = now - mLastScanResultTime;
            elap = "[" + msInterval + "ms]";
            mLastScanResultTime = now;
            BluetoothDevice device = result.getDevice();
            String devName = device.getName();
            String devAddress = device.getAddress();
            // Only devices reporting a name go into the set, so the connect picker never lists an
            // unnamed device.
            if (devName != null) {
                txtLog.append("\nDN: " + devName + " " + elap);
                mDiscoveredDevices.add(result.getDevice());
            }
            ScanRecord scanRecord = result.getScanRecord();
            // The advertised name from the scan record is printed separately from the device's
            // cached name.
            txtLog.append("\nrDN: " + result.getScanRecord().getDeviceName());
            // Ricerca dei valori relativ ai nuovi advertising
            if (devName == null) {
                byte[] manufSdPrototipo = scanRecord.getManufacturerSpecificData(8);
                byte[] manufSdPatente = scanRecord.getManufacturerSpecificData(9);
            }
        }

        // Failure is only logged; mIsScanning stays true, so the stop button remains enabled.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i(TAG, "BLE onScanFailed");
            Log.i(TAG, "Error Code: " + errorCode);
        }
    };

    /* GATT CALLBACK */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Runs off the UI thread, so all view updates go through appendText or runOnUiThread. A
        // successful connect stores the GATT object and starts the MTU exchange; a clean
        // disconnect or any error status closes the client and clears the stored reference.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int nextState) {
            super.onConnectionStateChange(gatt, status, nextState);

            Log.d(TAG, " ** BGC onConnectionStateChange callback");
            BluetoothDevice device = gatt.getDevice();
            String devAddress = device.getAddress();
            appendText("\nConnection state changed");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (nextState == BluetoothProfile.STATE_CONNECTED) {
                    // Successfully connected to the GATT Server: store a reference to BluetoothGatt
                    appendText("\nSuccessfully connected to " + devAddress);
                    mBluetoothGatt = gatt;
                    // Setup continues as a chain: requestMTU, then onMtuChanged starts discovery,
                    // then onServicesDiscovered prints the table.
                    requestMTU();
                } else {
                    if (nextState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Successfully disconnected from the GATT Server
                        appendText("\nSuccessfully disconnected from " + devAddress);
                        // Releare the connection and free up the allocated resources.
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        gatt.close();
                    }
                }
            } else {
                // Error encountered -> disconnect
                appendText("\nError <" + status + "> encountered for " + devAddress + ". Disconnecting...");
                // Releare the connection and free up the allocated resources.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                // Cleared whether or not a reference existed, since an error can arrive before the
                // connected state was ever stored.
                mBluetoothGatt = null;
                gatt.close();
            }
            // Refreshes the Connect/Disconnect label after every state change, on the UI thread.
            runOnUiThread(() -> updateButtonGui());
        }

        // The payload size follows the MTU the stack reports, whatever the status: an MTU of 200
        // gives 197-byte stream packets.
        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, " ** BGC onMtuChanged callback ");
            Log.d(TAG, " Status <" + status + "> changing MTU. Result: " + mtu);
            appendText("\nStatus <" + status + "> changing MTU. Result: " + mtu);
            mBufferSize = mtu - 3; // Eliminate 3 bytes for the ATT header
            appendText("\nDiscovering services...");
            // Discovery starts here rather than on connect, so each MTU change, including one made
            // later from the MTU button, lists the services again.
            mBluetoothGatt.discoverServices();
        }

        // Prints a two-level tree of service UUIDs and their characteristic UUIDs; the status
        // argument is not examined, and an empty list only prints a notice.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Log.d(TAG, " ** BGC onServicesDiscovered callback");
            List<BluetoothGattService> services = mBluetoothGatt.getServices();
            appendText("\n\nSERVICES:");
            if (services.isEmpty()) {
                appendText("\nNo service and characteristic available for device");
                return;
            }

            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                appendText("\n-- " + service.getUuid());
                for (BluetoothGattCharacteristic character : characteristics) {
                    appendText("\n   |-- " + character.getUuid());
                }
            }
        }

        /**
         * Read operation callback
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // On success the value is handled like a notification and the next queued read is
            // issued; a failed or refused read is only logged, and since no read follows, the
            // queue stops there.
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.d(TAG, " ** BGC onCharacteristicRead callback");
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d(TAG, "Read success");
                    updateAfterCharacteristicChange(characteristic);
                    // readNextCharacteristic throws when the connection or the service is gone;
                    // the message is shown in an alert instead of leaving the callback as an
                    // exception.
                    try {
                        readNextCharacteristic();
                    } catch (Exception e) {
                        e.printStackTrace();
                        makeAlertDialog(R.string.dialog_error, e.getMessage());
                    }
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Log.e(TAG, "Read not permitted");
                    break;
                default:
                    Log.e(TAG, "Read failed");
                    break;
            }
        }

        /**
         * Notification operation callback
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            Log.d(TAG, " ** BGC onCharacteristicChanged callback");
            // Notifications from the device, including each reply on the read characteristic, go
            // to the same handler as reads and writes.
            updateAfterCharacteristicChange(characteristic);
        }

        /**
         * Write operation callback
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Log.d(TAG, " ** BGC onCharacteristicWrite callback");

            // Only a successful write reaches updateAfterCharacteristicChange, which marks the
            // stream as waiting for the reply; each failure is only logged and leaves the stream
            // flags as they were.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.i(TAG, "Wrote to characteristic");
                    updateAfterCharacteristicChange(characteristic);
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Log.e(TAG, "Write not permitted for " + characteristic.getUuid() + "!");
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    Log.e(TAG, "Write exceeded connection ATT MTU!");
                    break;
                default:
                    Log.e(TAG, "Characteristic write failed for " + characteristic.getUuid() + ", error: " + status);
                    break;
            }
        }

        /**
         * Descriptor write operation notification
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.d(TAG, " ** BGC onDescriptorWrite callback");
            // Completes notification setup, and only the read characteristic's descriptor starts a
            // stream: the stream clock and byte count restart, then the first payload is written,
            // chosen by mProcess.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Descriptor changed");
                UUID charUuid = descriptor.getCharacteristic().getUuid();
                if (charUuid.equals(CHAR_DATA_READ_UUID)) {
                    // Set the start timestamp
                    mStreamStart = new Date();
                    mStreamBytes = 0;
                    switch (mProcess) {
                        case STREAM_DATA:
                            Log.i(TAG, "I'll try do write some data");
                            // The first streamed packet is a fixed 50 random bytes; later packets
                            // use mBufferSize from the MTU.
                            mDataBuffer = randomBuffer(50);
                            writeDataRequest(SERVICE_DATA_UUID, CHAR_DATA_WRITE_UUID, mDataBuffer);
                            break;
                        case SINGLE_REQUEST:
                            Log.i(TAG, "I'll try do write insert string");
                            // A single request sends the bytes prepared from the input dialog in
                            // writeString.
                            writeDataRequest(SERVICE_DATA_UUID, CHAR_DATA_WRITE_UUID, mDataBuffer);
                            break;
                    }
                }
            } else {
                Log.e(TAG, "Descriptor write failed for " + descriptor.getUuid() + ", error: " + status);
            }
        }
    };

    /**
     * True only when every permission from getRelevantRuntimePermissions is granted; the loop
     * stops at the first missing one.
     */
    private boolean hasRequiredRuntimePermissions() {
        String[] permissions = this.getRelevantRuntimePermissions();

        boolean granted = true;
        for (String p : permissions) {
            if (!hasPermission(p)) {
                granted = false;
                break;
            }
        }

        return granted;
    }

    private boolean hasPermission(String permission) {
        return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Either starts the scan directly or, when a permission is missing, shows the rationale
     * dialog; the scan then starts from onRequestPermissionsResult once all are granted.
     */
    private void startBleScan() {
        if (!hasRequiredRuntimePermissions()) {
            requestRelevantRuntimePermissions();
        } else {
            doBleScan();
        }
    }

    /**
     * From Android 12 (API 31) scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
     * on older releases both location permissions are required instead.
     */
    private String[] getRelevantRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }

        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    private void requestRelevantRuntimePermissions() {
        // Repeats the caller's check, so the rationale dialog is not shown when everything is
        // already granted.
        if (hasRequiredRuntimePermissions()) {
            return;
        }
        String title, message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            title = "Bluetooth permissions required";
            message = "Starting from Android 12, the system requires apps to be granted " +
                    "Bluetooth access in order to scan for and connect to BLE devices.";
        } else {
            title = "Location permission required";
            message = "Starting from Android M (6.0), the system requires apps to be granted " +
                    "location access in order to scan for BLE devices.";
        }

        requestPermissions(title, message);
    }

    /**
     * Shows a non-cancelable rationale dialog on the UI thread; its only button launches the
     * system permission request tagged with RUNTIME_PERMISSION_REQUEST.
     */
    private void requestPermissions(String title, String message) {
        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String[] permissionsToAskFor = getRelevantRuntimePermissions();
                builder.setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(activity, permissionsToAskFor, RUNTIME_PERMISSION_REQUEST);
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Counts the request as granted only when the result array has one entry per requested
     * permission and all are granted; an empty array counts as refused. On success the scan starts
     * without asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RUNTIME_PERMISSION_REQUEST) {
            String[] permissionsToAskFor = this.getRelevantRuntimePermissions();
            boolean granted = false;
            if (grantResults.length == permissionsToAskFor.length) {
                granted = true;
                for (int i = 0; i < permissionsToAskFor.length; i++) {
                    if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        granted = false;
                        break;
                    }
                }
            }
            if (granted) {
                doBleScan();
                Utils.errorToast("Permissions checked");
            } else {
                // Don't have the permission -> hangup
                Utils.errorToast("Missing BT permissions");
            }
        } else {
            Utils.errorToast("Unknown request permission code response");
        }
    }

    /**
     * To scan BLE devices
     */
    @SuppressLint("MissingPermission")
    private void doBleScan() {
        // Starts a low-latency scan filtered to advertisers named BM_WaterLog, so onScanResult
        // sees only those devices. The device set is replaced and the interval clock reset before
        // any result can arrive.
        ScanSettings.Builder setBuilder = new ScanSettings.Builder();
        setBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings scanSettings = setBuilder.build();
        // Prepare filter list
        ArrayList<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("BM_WaterLog").build();
        filters.add(scanFilter);
        // Clear set before starting the scan
        mDiscoveredDevices = new HashSet<BluetoothDevice>();
        // Fetching the scanner again here picks one up even if Bluetooth was off when onCreate
        // ran, when the adapter returns null for it.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
        mLastScanResultTime = new Date().getTime();
        mIsScanning = true;
        txtLog.setText("Scan start");
        updateButtonGui();
    }

    /**
     * Stop the BT scan
     */
    @SuppressLint("MissingPermission")
    private void stopBleScan() {
        // Stops using the same callback instance passed to startScan, which is how the scanner
        // identifies the scan; the discovered set is kept for connect.
        mBluetoothLeScanner.stopScan(scanCallback);
        mIsScanning = false;
        txtLog.append("\nScan stop");
        updateButtonGui();
    }

    /**
     * Central step of the stream loop, called from the read, write and notification callbacks off
     * the UI thread. A write to the write characteristic sets the waiting flag; a value on the
     * read characteristic clears it, posts the timing figures, and then either sends the next
     * random packet or ends a single request.
     */
    @SuppressLint("MissingPermission")
    private void updateAfterCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID charUuid = characteristic.getUuid();
        if (charUuid.equals(CHAR_DATA_WRITE_UUID)) {
            Log.i(TAG, "WRITE changed");
            mStreamWaitingResponse = true;
        } else if (charUuid.equals(CHAR_DATA_READ_UUID)) {
            Log.i(TAG, "READ changed");
            mStreamWaitingResponse = false;
            // Update UI with new characteristic
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Date now = new Date();
                    long time = now.getTime() - mStreamStart.getTime();
                    int bytes = value.length;
                    // The running total grows with each reply since the descriptor write reset it
                    // to zero.
                    mStreamBytes += bytes;
                    String response = "Receiving data";
                    txtLog.setText(response);
                    response = "\nTime: " + time + "[ms]" +
                            "\nBytes: " + bytes;
                    txtLog.append(response);
                    // Speed is total bytes times 1000 over elapsed milliseconds: 4000 bytes after
                    // 2000 ms shows 2000 B/s.
                    response = "\nTotal bytes: " + mStreamBytes +
                            "\nStream speed: " + mStreamBytes * 1000 / time + " [B/s]";
                    txtLog.append(response);
                    // The reply is shown both as hex and through HexUtil's string conversion.
                    response = "\n\n" + HexUtil.byteArrayToHexString(value);
                    txtLog.append(response);
                    response = "\n" + HexUtil.byteArrayToString(value);
                    txtLog.append(response);
                }
            });
            switch (mProcess) {
                case STREAM_DATA:
                    // Each following packet fills one MTU's worth of payload, e.g. 197 bytes after
                    // an MTU of 200.
                    mDataBuffer = randomBuffer(mBufferSize);
                    writeDataRequest(SERVICE_DATA_UUID, CHAR_DATA_WRITE_UUID, mDataBuffer);
                    break;
                case SINGLE_REQUEST:
                    // A single request ends by toggling the stream, which flips mIsStreamActive
                    // back off on the UI thread.
                    runOnUiThread(() -> toggleStream(mProcess));
                    break;
            }
        }
    }

    /**
     * Returns a new array of the given length filled by java.util.Random; a new generator is
     * created on each call.
     */
    private byte[] randomBuffer(int bytes) {
        byte[] buffer = new byte[bytes];
        Random rnd = new Random();
        rnd.nextBytes(buffer);
        return buffer;
    }

    /**
     * Posts text to the log on the UI thread, so GATT callbacks can write to the view from their
     * own thread.
     */
    private void appendText(String newText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtLog.append(newText);
            }
        });
    }

    /**
     * Requires that scanning has stopped and at least one named device was found, then lists each
     * device as address and name. The two lists are filled in the same order, so the dialog's
     * position picks the matching device.
     */
    @SuppressLint("MissingPermission")
    private void connect() {
        Log.d(TAG, " ** connect call");
        if (mIsScanning) {
            makeAlertDialog(R.string.dialog_error, "Unable to connect to device while scan is in progress. Stop scan first.");
            return;
        }
        if (mDiscoveredDevices.isEmpty()) {
            makeAlertDialog(R.string.dialog_error, "No devices discovered. Perform a scan first.");
            return;
        }
        ArrayList<BluetoothDevice> discoveredDeviceList = new ArrayList<BluetoothDevice>();
        ArrayList<String> deviceNameList = new ArrayList<>();
        for (BluetoothDevice device : mDiscoveredDevices) {
            deviceNameList.add(device.getAddress() + "\n" + device.getName());
            discoveredDeviceList.add(device);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, deviceNameList);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Discovered devices");
        builderSingle.setCancelable(true);
        // Activity reference for gattCallback
        Activity activity = this;
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothDevice device = discoveredDeviceList.get(which);
                // Check bond state, can't connect while bonding
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        makeAlertDialog(R.string.dialog_info, "The device is bonding. It's not possible to connect right now");
                        return;
                    case BluetoothDevice.BOND_NONE:
                    case BluetoothDevice.BOND_BONDED:
                        // If connectGatt returns null -> connection error
                        txtLog.setText("Connecting...");
                        Log.d(TAG, "Connecting...");
                        // The returned client is not kept; mBluetoothGatt is set only when the
                        // connected callback arrives, so the button still reads Connect until
                        // then.
                        device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        break;
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Pairs a service UUID with one of its characteristics as one entry in the read queue.
     */
    class ServiceCharCouple {
        UUID serviceUuid;
        UUID characteristicUuid;

        ServiceCharCouple(UUID serviceUuid, UUID characteristicUuid) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
        }

    }

    /**
     * Offers MTU values from 50 to 530 in steps of 30 (17 choices), stores the chosen one and
     * requests it at once when connected.
     */
    private void changeMtu() {
        final ArrayList<String> stringList = new ArrayList<>();
        for (int i = 50; i < 550; i += 30)
            stringList.add(String.valueOf(i));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, stringList);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Choose value");
        builderSingle.setCancelable(true);
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMtuRequestSize = Integer.valueOf(stringList.get(which));
                requestMTU();
            }
        });
        builderSingle.show();

    }

    /**
     * Without a connection it only reports the stored size, which the next successful connection
     * requests. The request is posted to the UI thread; its boolean only says whether it was
     * started, and the negotiated size comes back in onMtuChanged.
     */
    @SuppressLint("MissingPermission")
    private void requestMTU() {
        if (mBluetoothGatt == null) {
            appendText("\nGATT is null: no request!" + "\nMTU size changed to: " + mMtuRequestSize);
            return;
        }
        Runnable myRun = new Runnable() {
            @Override
            public void run() {
                boolean res = mBluetoothGatt.requestMtu(mMtuRequestSize);
                appendText("\nRequest: " + res);
            }
        };
        appendText("\nChanging MTU to " + mMtuRequestSize);
        runOnUiThread(myRun);
    }

    /**
     * Looks up the data service and turns notifications on for its read characteristic; a missing
     * service also clears mIsStreamActive, so the stream label returns to OFF when toggleStream
     * refreshes the buttons.
     */
    private void enableNotificationOnReadBuffer() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(SERVICE_DATA_UUID);
        if (gattService == null) {
            Utils.errorToast("Invalid service");
            mIsStreamActive = false;
            return;
        }
        BluetoothGattCharacteristic readCharacteristic = gattService.getCharacteristic(CHAR_DATA_READ_UUID);
        toggleNotification(readCharacteristic, true);
    }

    /**
     * Turning notifications on needs both the local setCharacteristicNotification call and a write
     * of the CCC descriptor; the write result comes back in onDescriptorWrite, which starts the
     * stream.
     */
    @SuppressLint("MissingPermission")
    private void toggleNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }
        if (!isNotifiable(characteristic)) {
            Utils.errorToast("Characteristic " + characteristic.getUuid() + "doesn't support notifications");
            return;
        }
        BluetoothGattDescriptor cccDeschriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (cccDeschriptor == null) {
            Utils.errorToast("Characteristic doesn't contain the CCC descriptor!");
            return;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            Utils.errorToast("setCharacteristicNotification failed");
            return;
        }

        // 0x01 Notification - 0x02 Indication
        cccDeschriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(cccDeschriptor);
    }

    /**
     * Replaces the queue, rewinds to its first entry and reads it; later entries are read from
     * onCharacteristicRead.
     */
    private void startReadCharacteristicList(ArrayList<ServiceCharCouple> processList) throws Exception {
        mProcessList = processList;
        mProcessIndex = 0;
        readCharacteristic();
    }

    /**
     * Advances past the entry just read; the bounds check is in readCharacteristic.
     */
    private void readNextCharacteristic() throws Exception {
        mProcessIndex++;
        readCharacteristic();
    }

    /**
     * Reads the queue entry at mProcessIndex. Past the end it returns quietly; a missing
     * connection or service throws. An entry that is not readable issues no read, so no callback
     * follows and the queue stops there.
     */
    @SuppressLint("MissingPermission")
    private void readCharacteristic() throws Exception {
        Log.d(TAG, " ** readCharacteristic call");
        if (mProcessIndex >= mProcessList.size()) {
            // End of list
            return;
        }
        if (mBluetoothGatt == null) {
            throw new Exception("Non connected");
        }
        // Get the BluetoothGattService and BluetoothGattCharacteristic object from the BluetoothGatt object
        BluetoothGattService service = mBluetoothGatt.getService(mProcessList.get(mProcessIndex).serviceUuid);
        if (service == null) {
            throw new Exception("Unable to get led service");
        }
        BluetoothGattCharacteristic character = service.getCharacteristic(mProcessList.get(mProcessIndex).characteristicUuid);
        // Check the characteristic properties
        if (isReadable(character)) {
            mBluetoothGatt.readCharacteristic(character);
        }
    }

    /**
     * Writes with response and requires the characteristic to allow that kind of write; the
     * outcome arrives in onCharacteristicWrite.
     */
    @SuppressLint("MissingPermission")
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] payload) throws Exception {
        if (mBluetoothGatt == null) {
            throw new Exception("Non connected");
        }
        if (!isWritable(characteristic)) {
            throw new Exception("Non writable characteristic");
        }
        Log.d(TAG, "Writing characteristic " + characteristic.getUuid());
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(payload);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Each property test masks the characteristic's property bits with one flag; any nonzero
     * result means the operation is supported.
     */
    private boolean isReadable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    private boolean isWritable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
    }

    private boolean isWritableWithoutResponse(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
    }

    private boolean isIndicatable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
    }

    private boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
    }

    /**
     * Asks for a string and, on the positive button, turns it into bytes and starts a single
     * request with them; the last string entered is passed back into the dialog's show call.
     */
    private void writeString() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }
        PasswordDialog dialog = new PasswordDialog(this);
        dialog.setTitle("Input");
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_connect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                mWriteString = dialog.getPassword();
                mDataBuffer = HexUtil.stringToByteArray(mWriteString, mWriteString.length());
                toggleStream(Process.SINGLE_REQUEST);
                dialog.dismiss();
            }
        });
        dialog.show("Inserisci una stringa", 1, mWriteString);
    }

    /**
     * Each call flips mIsStreamActive (false ^ true = true, and back). Turning on with no reply
     * pending records the process and enables notifications, which leads to the first write from
     * onDescriptorWrite. Turning off clears the waiting flag, and writeDataRequest then refuses
     * further writes.
     */
    private void toggleStream(Process process) {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }
        mIsStreamActive ^= true;
        if (mIsStreamActive) {
            txtLog.setText("Stream ON...");
        } else {
            // Force an eventual waiting response
            txtLog.append("\nStream OFF");
            mStreamWaitingResponse = false;
        }
        if (mIsStreamActive && !mStreamWaitingResponse) {
            mProcess = process;
            enableNotificationOnReadBuffer();
        }
        updateButtonGui();
    }

    /**
     * Last gate of the loop: nothing is written once the stream is off, and a write that throws
     * turns the stream off and clears the waiting flag. Connection and service problems are
     * reported in the log.
     */
    private void writeDataRequest(UUID service, UUID characteristic, byte[] data) {
        Log.d(TAG, " ** writeDataRequest call");
        if (!mIsStreamActive) {
            // User interrupt interaction
            return;
        }
        if (mBluetoothGatt == null) {
            appendText("\nNot connected");
            return;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(service);
        if (gattService == null) {
            appendText("\nInvalid service");
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(characteristic);
        Log.i(TAG, "Writing data on " + writeCharacteristic.getUuid());
        try {
            writeCharacteristic(writeCharacteristic, data);
        } catch (Exception e) {
            e.printStackTrace();
            appendText("Writing request error");
            mIsStreamActive = false;
            mStreamWaitingResponse = false;
        }
    }
}
