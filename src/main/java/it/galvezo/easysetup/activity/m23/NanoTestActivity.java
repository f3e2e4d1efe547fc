/*
 * Drives a test screen for a BLE peripheral. It scans for devices that advertise one fixed name,
 * lets the user pick one and connect, then reads, writes and subscribes to two LED characteristics
 * and runs a request/response data stream. Button clicks arrive in doClick, which dispatches to
 * scan, connect and GATT actions. Results come back on scanCallback and gattCallback, which post
 * UI changes through runOnUiThread and refresh the labels with updateButtonGui. The fields hold
 * the state that the UI and the callbacks share. A connection goes connect, then MTU request, then
 * service discovery; a stream loops by writing a request, receiving the buffer notification and
 * writing the next request while the stream flag stays on.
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

import androidx.core.app.ActivityCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class NanoTestActivity extends ActivityBase {
    /**
     * Only the A, B and C rows are looked up in onCreate, and doClick dispatches on their ids.
     */
    protected Button btnA1, btnA2, btnA3, btnB1, btnB2, btnB3, btnC1, btnC2, btnC3, btnD1, btnD2, btnD3;
    private TextView txtLog;

    private final String TAG = "NANO-TEST";

    private final int ENABLE_BT_REQUEST = 123;
    /**
     * Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult; any
     * other request code is reported as unknown.
     */
    private final int RUNTIME_PERMISSION_REQUEST = 645;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * The LED service and its two characteristics. Each LED value is one byte where nonzero means
     * on, as read in updateAfterCharacteristicChange and written by toggleGreenLed.
     */
    private final UUID SERVICE_LED_UUID = UUID.fromString("8b1405ae-38a6-495e-8c36-405a0edaa8f8");
    private final UUID CHAR_GLED_UUID = UUID.fromString("2a9a0ac1-36f2-44a9-98d7-5c3b0c299753");
    private final UUID CHAR_RLED_UUID = UUID.fromString("8e65c4fa-da0a-4c06-a455-422ad81beb46");

    /**
     * In the data service, the request characteristic is written with 0x01 to ask for data, and
     * the buffer characteristic delivers that data as notifications.
     */
    private final UUID SERVICE_DATA_UUID = UUID.fromString("a7d45c00-e117-4f42-92a3-fea50fb6adc0");
    private final UUID CHAR_DATA_REQUEST_UUID = UUID.fromString("3c6a2f4f-5ea1-4f43-8130-da32348f268d");
    private final UUID CHAR_DATA_BUFFER_UUID = UUID.fromString("6a54c5ea-1cd8-449d-88cd-ebd2d769f72e");
    private final UUID CHAR_DATA_BUFFER1_UUID = UUID.fromString("6a54c5eb-1cd8-449d-88cd-ebd2d769f72e");
    private final UUID CHAR_DATA_BUFFER2_UUID = UUID.fromString("6a54c5ec-1cd8-449d-88cd-ebd2d769f72e");
    private final UUID CHAR_DATA_BUFFER3_UUID = UUID.fromString("6a54c5ed-1cd8-449d-88cd-ebd2d769f72e");

    /**
     * The standard client characteristic configuration descriptor; writing it tells the peer to
     * start or stop sending notifications.
     */
    private final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only when a connection reaches STATE_CONNECTED, and cleared on disconnect or connection
     * error; every GATT action checks it for null before doing anything.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * The permissions last requested; onRequestPermissionsResult compares grant results against
     * this array position by position.
     */
    private String[] mPermissionToCheck;
    private boolean mIsScanning = false;
    /**
     * Time in ms of the last scan result, or of the scan start, used to print the gap between
     * consecutive results.
     */
    private long mLastScanResultTime = 0;
    /**
     * Devices seen in the current scan. BluetoothDevice compares by address, so repeated
     * advertisements from one device leave a single entry.
     */
    private HashSet<BluetoothDevice> mDiscoveredDevices = new HashSet<BluetoothDevice>();
    /**
     * Flipped when the user asks, before the descriptor write is confirmed, so the button labels
     * show the requested state.
     */
    private boolean mGreenNotificationEnabled = false;
    private boolean mRedNotificationEnabled = false;

    /**
     * Last known LED states, updated from reads, notifications and confirmed writes;
     * toggleGreenLed writes the opposite of the green value.
     */
    private boolean mGreenLedState = false;
    private boolean mRedLedState = false;

    /**
     * While mIsStreamActive is false, writeDataRequest returns at once, which ends the request
     * loop. mStreamWaitingResponse is true between a confirmed request write and the arrival of
     * the next buffer.
     */
    private boolean mIsStreamActive = false;
    private boolean mStreamWaitingResponse = false;
    /**
     * Byte total and start time for the throughput figure; both are reset in onDescriptorWrite
     * when buffer notifications are confirmed.
     */
    private long mStreamBytes;
    private Date mStreamStart;

    /**
     * Queue of characteristics to read one after another. mProcessIndex points at the read in
     * flight and is advanced from onCharacteristicRead, so each read is issued only after the
     * previous one completes.
     */
    ArrayList<ServiceCharCouple> mProcessList = new ArrayList<>();
    int mProcessIndex = 0;

    /**
     * Binds the views, sets fixed labels and icons, and gets the adapter and LE scanner;
     * updateButtonGui then sets the labels of the toggle buttons from the flags.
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
        Drawable img3 = getResources().getDrawable(R.drawable.ico64_restart);
        btnA1.setCompoundDrawablesWithIntrinsicBounds( null, img3, null, null);

        btnA2.setText("Stop scan");
        Drawable img2 = getResources().getDrawable(R.drawable.ico64_exit);
        btnA2.setCompoundDrawablesWithIntrinsicBounds( null, img2, null, null);

        btnA3.setText("Connect");
        Drawable img1 = getResources().getDrawable(R.drawable.ico64_communication);
        btnA3.setCompoundDrawablesWithIntrinsicBounds( null, img1, null, null);

        btnB1.setText("Manual read");
        Drawable img4 = getResources().getDrawable(R.drawable.ico64_alarm);
        btnB1.setCompoundDrawablesWithIntrinsicBounds( null, img4, null, null);

        Drawable img5 = getResources().getDrawable(R.drawable.ico64_alarm);
        btnB2.setCompoundDrawablesWithIntrinsicBounds( null, img5, null, null);

        Drawable img6 = getResources().getDrawable(R.drawable.ico64_alarm);
        btnB3.setCompoundDrawablesWithIntrinsicBounds( null, img6, null, null);

        Drawable img7 = getResources().getDrawable(R.drawable.ico64_binary);
        btnC1.setCompoundDrawablesWithIntrinsicBounds( null, img7, null, null);

        // getBluetoothLeScanner returns null while Bluetooth is off, which is why doBleScan
        // fetches the scanner again at scan time.
        mBluetoothManager = getApplicationContext().getSystemService(BluetoothManager.class);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        updateButtonGui();
    }

    /**
     * Only shows a warning when the adapter is disabled; it does not ask to enable it.
     */
    protected void onResume() {
        super.onResume();

        if(!mBluetoothAdapter.isEnabled()) {
            // BT non abilitato
            makeAlertDialog(R.string.err_general, "BT non abilitato");
        }
    }

    /**
     * Stops an active scan and closes the GATT client, so that neither callback keeps writing into
     * a destroyed activity.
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
     * Derives every label and enabled state from the flags and must run on the UI thread. The two
     * scan buttons are exclusive: while scanning, Start is disabled and Stop is enabled. This also
     * re-enables btnC2 after toggleGreenLed has disabled it.
     */
    private void updateButtonGui() {
        btnA1.setEnabled(mIsScanning? false : true);
        btnA2.setEnabled(mIsScanning? true : false);

        if(mGreenNotificationEnabled) {
            btnB2.setText("verde Auto:\nON");
        } else {
            btnB2.setText("verde Auto:\nOFF");
        }

        if(mRedNotificationEnabled) {
            btnB3.setText("rosso Auto:\nON");
        } else {
            btnB3.setText("rosso Auto:\nOFF");
        }

        if(mIsStreamActive) {
            btnC1.setText("Stream:\nON");
        } else {
            btnC1.setText("Stream:\nOFF");
        }

        if(mGreenLedState) {
            btnC2.setText("verde:\nON");
        } else {
            btnC2.setText("verde:\nOFF");
        }
        btnC2.setEnabled(true);

        if(mRedLedState) {
            btnC3.setText("rosso:\nON");
        } else {
            btnC3.setText("rosso:\nOFF");
        }
        btnC3.setEnabled(true);
    }

    /**
     * Dispatches on the clicked view's id. Any id not matched above, including btnC3, falls
     * through to toggleRedLed. readLedStatus can throw, so its errors are shown as a toast.
     */
    public void doClick(View view) {
        int id = view.getId();

        if(id == R.id.btnA1)
            startBleScan();
        else if(id == R.id.btnA2)
            stopBleScan();
        else if(id == R.id.btnA3)
            connect();
        else if(id == R.id.btnB1) {
            try {
                readLedStatus();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.errorToast(e.getMessage());
            }
        } else if(id == R.id.btnB2)
            toggleGreenLedNotification();
        else if(id == R.id.btnB3)
            toggleRedLedNotification();
        else if(id == R.id.btnC1)
            toggleStream();
        else if(id == R.id.btnC2)
            toggleGreenLed();
        else
            toggleRedLed();
    }

    /**
     * From Android 12 (S), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
     * older versions need fine location before they deliver scan results.
     */
    private boolean hasRequiredRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermission(Manifest.permission.BLUETOOTH_SCAN) && hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When permissions are missing, the scan is not started here; onRequestPermissionsResult
     * starts it once every permission is granted.
     */
    private void startBleScan() {
        if(!hasRequiredRuntimePermissions()) {
            requestRelevantRuntimePermissions();
        } else {
            doBleScan();
        }
    }

    /**
     * Picks the explanation text and the permission list that match the running Android version.
     */
    private void requestRelevantRuntimePermissions() {
        if (hasRequiredRuntimePermissions()) { return; }

        String pTitle, pMsg;
        String[] pList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pTitle = "Bluetooth permissions required";
            pMsg = "Starting from Android 12, the system requires apps to be granted " +
                            "Bluetooth access in order to scan for and connect to BLE devices.";
            pList = new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        } else {
            pTitle = "Location permission required";
            pMsg = "Starting from Android M (6.0), the system requires apps to be granted " +
                    "location access in order to scan for BLE devices.";
            pList = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        }

        requestPermissions(pTitle, pMsg, pList);
    }

    /**
     * Stores the list for the later result check, then shows a non-cancelable dialog whose OK
     * button opens the system permission prompt.
     */
    private void requestPermissions(String title, String msg, String[] pList) {
        mPermissionToCheck = pList;
        Activity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(activity, pList, RUNTIME_PERMISSION_REQUEST);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // allGranted becomes true only when the lengths match and every entry is granted. For
        // example, requesting {SCAN, CONNECT} and getting {GRANTED, DENIED} stops the loop at i=1
        // with false. A cancelled prompt returns an empty array, whose length does not match.
        if(requestCode == RUNTIME_PERMISSION_REQUEST) {
            boolean allGranted = false;

            // fast check values
            if(grantResults.length == mPermissionToCheck.length) {
                allGranted = true;
                for(int i=0; i < mPermissionToCheck.length && allGranted; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
            }

            if(allGranted) {
                doBleScan();
                Utils.errorToast("Permissions checked");
            } else {
                Utils.errorToast("Missing BT permissions");
            }
        } else {
            Utils.errorToast("Unknown request permission code response");
        }
    }

    @SuppressLint("MissingPermission")
    private void doBleScan() {
        // Low-latency mode plus an exact device-name filter, so only devices advertising that name
        // reach onScanResult.
        ScanSettings sset = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        ArrayList<ScanFilter> filterList = new ArrayList<>();
        filterList.add((new ScanFilter.Builder()).setDeviceName("NanoTest").build());

        // A new set discards devices from earlier scans, so connect offers only the devices seen
        // in this scan.
        mDiscoveredDevices = new HashSet<>();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothLeScanner.startScan(filterList, sset, scanCallback);

        // Baseline for the gap printed with the first result.
        mLastScanResultTime = new Date().getTime();
        mIsScanning = true;
        txtLog.setText("Scan start");
        updateButtonGui();
    }

    @SuppressLint("MissingPermission")
    private void stopBleScan() {
        // The same callback instance given to startScan identifies which scan to stop.
        mBluetoothLeScanner.stopScan(scanCallback);
        mIsScanning = false;
        txtLog.append("\nScan stop");
        updateButtonGui();
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.i(TAG, "BLE onBatchScanResults");
            for (ScanResult result : results) {
                Log.i(TAG, result.toString());
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.i(TAG, "BLE onScanResult");
            Log.i(TAG, String.valueOf(callbackType) + " - " + result.toString());

            // Holds the current time. For example, a previous value of 1000 and a current value of
            // 1250 print "[250ms]" and then become the new baseline.
            long diffTime = new Date().getTime();
            String diffTimeStr = "[" + String.valueOf(diffTime - mLastScanResultTime) + "ms]";
            mLastScanResultTime = diffTime;

            // A device with no known name is still logged and added, labelled "NULL name".
            String name = result.getDevice().getName();
            if(name == null) {
                txtLog.append("\nNULL name " + diffTimeStr);
            } else {
                txtLog.append("\n" + name + " " + diffTimeStr);
            }

            mDiscoveredDevices.add(result.getDevice());
        }

        // A failure is only logged, and mIsScanning stays true, so the Stop button stays enabled.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i(TAG, "BLE onScanFailed");
            Log.i(TAG, "Error Code: " + errorCode);
        }
    };

    /**
     * These callbacks run off the UI thread, so log output goes through appendText and state shown
     * in the UI is changed inside runOnUiThread.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt  gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceAddress = gatt.getDevice().getAddress();

            appendText("\nConnection state changed");

            // The status is checked before newState: any status other than success closes the
            // connection, whatever the new state is.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    appendText("\nSuccessfully connected to " + deviceAddress);

                    // Stored here, not from the return value of connectGatt, so mBluetoothGatt is
                    // non-null only after a successful connection.
                    mBluetoothGatt = gatt;

                    // Requests a 512-byte MTU; the negotiated result arrives in onMtuChanged,
                    // which starts service discovery, so discovery always follows the MTU
                    // exchange.
                    Runnable mtuRequest = new Runnable() {
                        public void run() {
                            mBluetoothGatt.requestMtu(512);
                        }
                    };

                    appendText("\nChanging MTU...");
                    runOnUiThread(mtuRequest);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    appendText("\nSuccessfully disconnected from " + deviceAddress);

                    // The stored client and gatt can be the same object; both are closed and the
                    // field is cleared so later actions report "Not connected".
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    mBluetoothGatt = null;

                    gatt.close();
                }

            } else {
                appendText("\nError <" + status + "> encountered for " + deviceAddress + ". Disconnecting...");

                // the connection may fail before any gatt has been stored
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;

                gatt.close();
            }
        }

        // Starts discovery whatever the status. The reported mtu is the negotiated value, which
        // can be below the 512 requested.
        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            appendText("\nStatus <" + status + "> changing MTU. Result: " + mtu);

            appendText("\nDiscovering services...");
            mBluetoothGatt.discoverServices();
        }

        // Only lists the discovered services and characteristics in the log; later getService
        // lookups use the same discovered set. The status is not checked.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            final List<BluetoothGattService> services = mBluetoothGatt.getServices();
            appendText("\n\nSERVICES:");

            if (services.isEmpty()) {
                appendText("\nNo service and characteristic available for device");
                return;
            }

            for (BluetoothGattService s : services) {
                List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
                appendText("\n-- " + s.getUuid());

                for (BluetoothGattCharacteristic ch : characteristics) {
                    appendText("\n   |-- " + ch.getUuid());
                }
            }
        }

        // On success this updates state and advances the read queue; on failure the next read is
        // never issued, so the queue stops there. With readLedStatus: read index 0 succeeds, index
        // becomes 1 and red is read; after that succeeds, index 2 reaches the size and the chain
        // ends.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            switch(status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d(TAG, "Read success");
                    updateAfterCharacteristicChange(characteristic);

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
            }
        }

        // Notifications use the same update as reads; for the buffer characteristic this is what
        // sends the next stream request.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            updateAfterCharacteristicChange(characteristic);
        }

        // On success the characteristic still holds the value just written. An LED write therefore
        // updates the LED state, and a request write marks the stream as waiting.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            switch(status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.i(TAG, "Wrote to characteristic");
                    updateAfterCharacteristicChange(characteristic);
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    Log.e(TAG, "Write exceeded connection ATT MTU!");
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Log.e(TAG, "Write not permitted for " + characteristic.getUuid() + "!");
                    break;
                default:
                    Log.e(TAG, "Characteristic write failed for " + characteristic.getUuid() + ", error: " + status);
            }
        }

        // A confirmed CCC write on the buffer characteristic starts the stream: it resets the
        // counters and sends the first request, and writeDataRequest returns early if the stream
        // was switched off in the meantime.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Descriptor changed");

                if (descriptor.getCharacteristic().getUuid().equals(CHAR_DATA_BUFFER_UUID)) {
                    mStreamStart = new Date();
                    mStreamBytes = 0;
                    writeDataRequest();
                }
            } else {
                Log.e(TAG, "Descriptor write failed for " + descriptor.getUuid() + ", error: " + status);
            }
        }
    };

    /**
     * Routes a read, notified or written value by characteristic UUID. For the LEDs, byte 0 is
     * applied on the UI thread, for example {0x01} giving on. For the data request and buffer, it
     * updates the stream flags and counters.
     */
    @SuppressLint("MissingPermission")
    private void updateAfterCharacteristicChange(BluetoothGattCharacteristic c) {
        final byte[] value = c.getValue();
        UUID uuid = c.getUuid();

        if (uuid.equals(CHAR_GLED_UUID)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mGreenLedState = (value[0] != 0)? true : false;
                    updateButtonGui();
                }
            });
        } else if (uuid.equals(CHAR_RLED_UUID)){
            runOnUiThread(new Runnable() {
                public void run() {
                    mRedLedState = (value[0] != 0)? true : false;
                    updateButtonGui();
                }
            });
        } else if (uuid.equals(CHAR_DATA_REQUEST_UUID)) {
            // The request write was confirmed, so the stream is now waiting for the buffer
            // notification.
            mStreamWaitingResponse = true;
        } else if (uuid.equals(CHAR_DATA_BUFFER_UUID)) {
            mStreamWaitingResponse = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    // Throughput is the total bytes over the time since mStreamStart. For example,
                    // 20000 bytes after 2000 ms gives 20000*1000/2000 = 10000 B/s.
                    long time = new Date().getTime() - mStreamStart.getTime();
                    int bytes = value.length;
                    mStreamBytes += value.length;
                    txtLog.setText("Receiving data\n" +
                            "Time: " + time + "[ms]\n" +
                            "Bytes: " + bytes + "\n" +
                            "Total bytes: " + mStreamBytes + "\n" +
                            "Stream speed: " + (mStreamBytes * 1000 / time) + " [B/s]");
                }
            });
            // Issued from the callback thread, outside the posted Runnable, so the next request
            // does not wait for the UI update.
            writeDataRequest();
        }
    }

    /**
     * Posts the append to the UI thread, because most callers are GATT callbacks.
     */
    private void appendText(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                txtLog.append(str);
            }
        });
    }

    /**
     * Needs the scan stopped and at least one discovered device, then offers the devices in a
     * single-choice dialog.
     */
    @SuppressLint("MissingPermission")
    private void connect() {
        // Prima controllo che non sia in atto una scansione
        if(mIsScanning) {
            makeAlertDialog(R.string.dialog_error, "Unable to connect to device while scan is in progress. Stop scan first.");
            return;
        }

        // controllo se ci sono dispositivi scoperti
        if(mDiscoveredDevices.isEmpty()) {
            makeAlertDialog(R.string.dialog_error, "No devices discovered. Perform a scan first.");
            return;
        }

        // Both lists are filled in the same loop, so dialog position item maps to the device shown
        // at that position.
        final ArrayList<BluetoothDevice> discoveredDeviceList = new ArrayList<>();
        ArrayList<String> discoveredDeviceStrings = new ArrayList<>();

        // ottengo la lista con il nome dei dispositivi scoperti
        for(BluetoothDevice d : mDiscoveredDevices) {
            discoveredDeviceStrings.add(d.getAddress() + "\n" + d.getName());
            discoveredDeviceList.add(d);
        }

        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.select_dialog_singlechoice,
                discoveredDeviceStrings);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Discovered devices");
        builder.setCancelable(true);
        final Activity activity = this;

        builder.setAdapter(listViewAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                BluetoothDevice dev = discoveredDeviceList.get(item);

                // A bonding device is refused; bonded and unbonded devices are connected; any
                // other bond state does nothing.
                switch (dev.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        makeAlertDialog(R.string.dialog_info, "The device is bonding. It's not possible to connect right now");
                        break;

                    case BluetoothDevice.BOND_BONDED:
                    case BluetoothDevice.BOND_NONE: // anyway you can try to connect
                        txtLog.setText("Connecting...");
                        // Closes any previous client first, so at most one connection is open.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on
                        // dual-mode devices. The outcome arrives in
                        // gattCallback.onConnectionStateChange.
                        dev.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Flips the flag and the label before toggleNotification runs, so the label shows the request
     * even when toggleNotification returns early.
     */
    private void toggleGreenLedNotification() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        if (mBluetoothGatt.getService(SERVICE_LED_UUID) == null) {
            Utils.errorToast("Invalid service");
            return;
        }

        // cambio lo stato della request
        mGreenNotificationEnabled = !mGreenNotificationEnabled;
        updateButtonGui();

        toggleNotification(
                mBluetoothGatt.getService(SERVICE_LED_UUID).getCharacteristic(CHAR_GLED_UUID),
                mGreenNotificationEnabled);
    }

    private void toggleRedLedNotification() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        if (mBluetoothGatt.getService(SERVICE_LED_UUID) == null) {
            Utils.errorToast("Invalid service");
            return;
        }

        // cambio lo stato della request
        mRedNotificationEnabled = !mRedNotificationEnabled;
        updateButtonGui();

        toggleNotification(
                mBluetoothGatt.getService(SERVICE_LED_UUID).getCharacteristic(CHAR_RLED_UUID),
                mRedNotificationEnabled);
    }

    /**
     * Always asks to enable buffer notifications. When the data service is missing, it clears the
     * stream flag, and toggleStream then refreshes the label.
     */
    private void activateStreamNotification() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        if (mBluetoothGatt.getService(SERVICE_DATA_UUID) == null) {
            Utils.errorToast("Invalid service");
            mIsStreamActive = false;
            return;
        }

        toggleNotification(
                mBluetoothGatt.getService(SERVICE_DATA_UUID).getCharacteristic(CHAR_DATA_BUFFER_UUID),
                true);
    }

    /**
     * setCharacteristicNotification enables local delivery of notifications, and the CCC write
     * tells the peer; status true writes the enable value and false the disable value. The write
     * is confirmed in onDescriptorWrite.
     */
    @SuppressLint("MissingPermission")
    private void toggleNotification(BluetoothGattCharacteristic c, boolean status) {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        if (!isNotifiable(c)) {
            Utils.errorToast("Characteristic " + c.getUuid().toString() + "doesn't support notifications");
            return;
        }

        BluetoothGattDescriptor cccDescriptor = c.getDescriptor(CCC_DESCRIPTOR_UUID);

        if(cccDescriptor == null) {
            Utils.errorToast("Characteristic doesn't contain the CCC descriptor!");
            return;
        }

        if(!mBluetoothGatt.setCharacteristicNotification(c, true)) {
            Utils.errorToast("setCharacteristicNotification failed");
            return;
        }

        cccDescriptor.setValue(status? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(cccDescriptor);
    }

    /**
     * Queues green then red, so one button press reads both LEDs in sequence.
     */
    private void readLedStatus() throws Exception {
        // read values
        ArrayList<ServiceCharCouple> readList = new ArrayList<ServiceCharCouple>();
        readList.add(new ServiceCharCouple(SERVICE_LED_UUID, CHAR_GLED_UUID));
        readList.add(new ServiceCharCouple(SERVICE_LED_UUID, CHAR_RLED_UUID));

        startReadCharacteristicList(readList);
    }

    /**
     * Replaces any queue in progress and starts again at the first entry.
     */
    private void startReadCharacteristicList(ArrayList<ServiceCharCouple> readList) throws Exception {
        mProcessList = readList;
        mProcessIndex = 0;
        readCharacteristic();
    }

    /**
     * Called from onCharacteristicRead after each successful read.
     */
    private void readNextCharacteristic() throws Exception {
        mProcessIndex++;
        readCharacteristic();
    }

    /**
     * Returns quietly past the end of the queue. If the characteristic lacks the read property, no
     * read is issued, so onCharacteristicRead never fires and the queue stops at that entry.
     */
    @SuppressLint("MissingPermission")
    private void readCharacteristic() throws Exception {
        if(mProcessIndex >= mProcessList.size()) {
            return;
        }

        if (mBluetoothGatt == null) {
            throw new Exception("Non connected");
        }

        BluetoothGattService ledService = mBluetoothGatt.getService(mProcessList.get(mProcessIndex).serviceUuid);

        if (ledService == null) {
            throw new Exception("Unable to get led service");
        }

        BluetoothGattCharacteristic c = ledService.getCharacteristic(mProcessList.get(mProcessIndex).characteristicUuid);

        if(isReadable(c)) {
            mBluetoothGatt.readCharacteristic(c);
        }
    }

    /**
     * Disables the button until updateButtonGui re-enables it, for example after the write is
     * confirmed. A current state of false writes 0x01, and true writes 0x00.
     */
    private void toggleGreenLed() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        btnC2.setEnabled(false);

        BluetoothGattService ledService = mBluetoothGatt.getService(SERVICE_LED_UUID);

        if (ledService == null) {
            return;
        }

        byte[] value;
        value = mGreenLedState? new byte[] { 0x00 } : new byte[] { 0x01 };
        BluetoothGattCharacteristic c = ledService.getCharacteristic(CHAR_GLED_UUID);

        try {
            writeCharacteristic(c, value);
        } catch (Exception e) {
            e.printStackTrace();
            makeAlertDialog(R.string.dialog_error, e.getMessage());
        }
    }

    private void toggleRedLed() {
        Utils.errorToast("Not available");
    }

    /**
     * WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports the
     * outcome. The connection and the write property are checked first and throw with a message
     * that callers show to the user.
     */
    @SuppressLint("MissingPermission")
    private void writeCharacteristic(BluetoothGattCharacteristic c, byte[] payload) throws Exception {
        if (mBluetoothGatt == null) {
            throw new Exception("Non connected");
        }

        if (!isWritable(c)) {
            throw new Exception("Non writable characteristic");
        }

        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue(payload);

        mBluetoothGatt.writeCharacteristic( c);
    }

    /**
     * Each test masks one property bit; the flag constants are positive, so any set bit gives a
     * value above zero.
     */
    private boolean isReadable(BluetoothGattCharacteristic c) {
        int prop = c.getProperties();
        return (prop & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    private boolean isWritable(BluetoothGattCharacteristic c) {
        int prop = c.getProperties();
        return (prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
    }

    private boolean isWritableWithoutResponse(BluetoothGattCharacteristic c) {
        int prop = c.getProperties();
        return (prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
    }

    private boolean isIndicatable(BluetoothGattCharacteristic c) {
        int prop = c.getProperties();
        return (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
    }

    private boolean isNotifiable(BluetoothGattCharacteristic c) {
        int prop = c.getProperties();
        return (prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
    }

    /**
     * Turning the stream on enables buffer notifications, and the stream starts only when
     * onDescriptorWrite confirms. Turning it off clears the flag, so the next writeDataRequest
     * returns and the loop ends after the exchange in flight. The enable step is skipped while a
     * request is still waiting for its buffer.
     */
    private void toggleStream() {
        if (mBluetoothGatt == null) {
            Utils.errorToast("Not connected");
            return;
        }

        mIsStreamActive = !mIsStreamActive;

        if(mIsStreamActive) {
            txtLog.setText("Stream ON...");
        } else {
            txtLog.append("\nStream OFF");
            mStreamWaitingResponse = false;
        }

        if(mIsStreamActive && !mStreamWaitingResponse) {
            activateStreamNotification();
        }
        updateButtonGui();
    }

    /**
     * Writes 0x01 to the request characteristic. Confirmation sets the waiting flag, and the next
     * buffer notification calls this again. If the write throws, both stream flags are cleared,
     * which ends the loop.
     */
    private void writeDataRequest() {
        if(!mIsStreamActive) {
            return;
        }

        if (mBluetoothGatt == null) {
            appendText("\nNot connected");
            return;
        }

        BluetoothGattService dataService = mBluetoothGatt.getService(SERVICE_DATA_UUID);

        if (dataService == null) {
            appendText("\nInvalid service");
            return;
        }

        BluetoothGattCharacteristic c = dataService.getCharacteristic(CHAR_DATA_REQUEST_UUID);
        try {
            writeCharacteristic(c, new byte[]{0x01});
        } catch (Exception e) {
            e.printStackTrace();
            appendText("Writing request error");
            mIsStreamActive = false;
            mStreamWaitingResponse = false;
        }
    }

    /**
     * Names one characteristic within one service, as an entry of the read queue.
     */
    class ServiceCharCouple
    {
        UUID serviceUuid;
        UUID characteristicUuid;

        ServiceCharCouple(UUID su, UUID cu) {
            serviceUuid = su;
            characteristicUuid = cu;
        }
    }
}
