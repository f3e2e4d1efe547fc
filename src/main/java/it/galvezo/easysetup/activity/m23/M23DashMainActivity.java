/*
 * Runs a test dashboard where a grid of buttons drives Bluetooth operations: turning the adapter
 * on, listing bonded or discovered devices, connecting, sending a test packet with or without
 * waiting for a reply, disconnecting and removing a bond. BluetoothHelper reports enabling and
 * discovery status through the Observer update callback. The packet exchanger reports connection,
 * read, write and error events as Messages to communicationHandler on the main looper. The device
 * list dialog is the hub: picking an entry either opens a connection or removes the bond,
 * depending on which button opened the list. The send buttons need an exchanger, which only
 * openConnection creates. The wait dialog is shown before long operations and hidden by the
 * handler or by the list dialog.
 */
package it.galvezo.easysetup.activity.m23;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.connection.bt.BluetoothConnection;
import it.galvezo.easysetup.lib.connection.bt.BluetoothHelper;
import it.galvezo.easysetup.lib.connection.bt.BluetoothPacketExchanger;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.m23.connection.bt.BluetoothOperation;
import it.galvezo.easysetup.service.m23.connection.bt.BluetoothPacket;
import it.galvezo.easysetup.util.HexUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class M23DashMainActivity extends ActivityBase implements Observer, AsyncManager {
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
    /**
     * Created at the end of onCreate and shown before discovery, connection and sends; hidden by
     * communicationHandler, by showDeviceListDialog or by error paths.
     */
    protected WaitDialog mWaitDialog;

    private final String TAG = "M23GUI";
    /**
     * Passed to enableBluetooth and matched again in onActivityResult to recognise the answer to
     * the enable request.
     */
    private final int REQUEST_ENABLE_BT = 0xEB;  // 235
    /**
     * Matched in onRequestPermissionsResult, where each entry of PERMISSIONS must come back
     * granted.
     */
    private final int PERMISSION_BT_SCAN = 0xF0; // 240
    private final String [] PERMISSIONS = new String[] {Manifest.permission.BLUETOOTH_SCAN};

    protected ArrayList<BluetoothDevice> mDeviceList;
    private BluetoothHelper mBluetoothHelper;
    protected BluetoothDevice mConnectedDevice;
    private BluetoothConnection mBluetoothConnection;
    /**
     * Null until a device is picked in connect mode; both send methods refuse to run while it is
     * null.
     */
    private BluetoothPacketExchanger mBluetoothPacketExchanger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_m23_dash_main);

        btnA1 = findViewById(R.id.btnA1);
        btnA2 = findViewById(R.id.btnA2);
        btnA3 = findViewById(R.id.btnA3);
        btnB1 = findViewById(R.id.btnB1);
        btnB2 = findViewById(R.id.btnB2);
        btnB3 = findViewById(R.id.btnB3);
        btnC1 = findViewById(R.id.btnC1);
        btnC2 = findViewById(R.id.btnC2);
        btnC3 = findViewById(R.id.btnC3);
        btnD1 = findViewById(R.id.btnD1);
        btnD2 = findViewById(R.id.btnD2);
        btnD3 = findViewById(R.id.btnD3);

        // PRIMA RIGA
        btnA1.setText("Accendi BT");
        // Each button gets its icon drawn above the text; rows A to C are set up here, while row D
        // and btnC3 keep their layout defaults.
        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.ico64_restart);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnA2.setText("Dispositivi già associati");
        drawable = res.getDrawable(R.drawable.ico64_check_list);
        btnA2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnA3.setText("Discover");
        drawable = res.getDrawable(R.drawable.ico64_refresh);
        btnA3.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // SECONDA RIGA
        btnB1.setText("Send");
        res = getResources();
        drawable = res.getDrawable(R.drawable.ico64_binary);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnB2.setText("Send pool");
        res = getResources();
        drawable = res.getDrawable(R.drawable.ico64_binary);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnB3.setText("Disconnetti");
        res = getResources();
        drawable = res.getDrawable(R.drawable.ico64_exit);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // TERZA RIGA
        btnC1.setText("Send Receive");
        res = getResources();
        drawable = res.getDrawable(R.drawable.ico64_binary);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnC2.setText("Rimuovi associazione");
        res = getResources();
        drawable = res.getDrawable(R.drawable.ico64_check_list);
        btnC2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // INIZIO LA PROCEDURA
        mDeviceList = new ArrayList<BluetoothDevice>();
        try {
            // The helper notifies this activity through update(), so the observer is registered
            // right after construction.
            mBluetoothHelper = new BluetoothHelper(this);
            mBluetoothHelper.addObserver(this);
        }catch (Exception e){
            // If the helper cannot be built the screen closes, and the method returns before
            // creating the wait dialog.
            closeWithError("system error: BT not found on device");
            return;
        }

        mWaitDialog = new WaitDialog(this);

    }

    /**
     * The layout routes the button clicks here by view id; btnC3 and the D row fall to the
     * not-managed toast.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnA1) { // Accendi BT
            BTSwitchOn();
        } else if (id == R.id.btnA2) { // Dispositivi gia associati
            getBondedDevices();
        } else if (id == R.id.btnA3) { // DISCOVER
            discover();
        } else if (id == R.id.btnB1) { // SEND
            sendTestPacket(false);
        } else if (id == R.id.btnB2) { // POOL
            sendTestPacket(true);
        } else if (id == R.id.btnB3) { // DISCONNECT
            disconnect();
        } else if (id == R.id.btnC1) { // SEND reveive
            sendReceivePacket(false);
        } else if (id == R.id.btnC2) { // rimuovi il bond con un device
            removeBondedDevices();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    // DEBUG
    private void getBondedDevices() {
        try {
            // showDeviceListDialog hides this wait dialog once the list is built; on failure it is
            // hidden here, before the toast.
            mWaitDialog.show("ricavo i dispositivi associati");
            ArrayList<BluetoothDevice> deviceList = mBluetoothHelper.getBondedDevices();
            showDeviceListDialog(deviceList, true, false);
        } catch (Exception e) {
            mWaitDialog.hide();
            Utils.errorToast("mancano i privilegi");
        }
    }

    private void removeBondedDevices() {
        try {
            ArrayList<BluetoothDevice> deviceList = mBluetoothHelper.getBondedDevices();
            // This uses the same bonded list in remove mode, so picking an entry drops its bond
            // instead of connecting.
            showDeviceListDialog(deviceList, false, true);
        } catch (Exception e) {
            Utils.errorToast("mancano i privilegi");
        }
    }

    private void BTSwitchOn() {
        mBluetoothHelper.enableBluetooth(REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the enable request is handled; RESULT_OK and RESULT_CANCELED get their own
        // messages, and any other result code is reported as an unknown state.
        if (requestCode == REQUEST_ENABLE_BT) {

            String message;
            switch (resultCode) {
                case RESULT_OK: message = "Ora il BT è acceso"; break;
                case RESULT_CANCELED: message = "Privilegi non concessi"; break;
                default: message = "Errore: stato sconosciuto";
            }
            makeAlertDialog(R.string.dialog_info, message);

        }

    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof String) {
            // DEBUG string
            String str = (String) arg;
            Log.d("MANNAJA", str);

        } else if (arg instanceof BluetoothHelper.EnablingStatus) {
            // enabling bluetooth status
            BluetoothHelper.EnablingStatus status = (BluetoothHelper.EnablingStatus) arg;
            switch (status) {
                case ENABLED: makeAlertDialog(R.string.dialog_info, "Abilitato"); break;
                default: makeAlertDialog(R.string.dialog_info, status.toString());
            }
        } else if (arg instanceof BluetoothHelper.DiscoveryStatus) {
            // discovery status
            BluetoothHelper.DiscoveryStatus status = (BluetoothHelper.DiscoveryStatus) arg;
            switch (status) {
                case STARTED:
                    Utils.infoToast("discovery avviato, attendere");
                    break;
                case FINISHED:
                    // When discovery ends, the found devices are shown in connect mode, and that
                    // dialog hides the wait dialog opened by discover().
                    ArrayList<BluetoothDevice> deviceList = mBluetoothHelper.getDiscoveredDevices();
                    showDeviceListDialog(deviceList, true, false);
                    break;
                default:
                    makeAlertDialog(R.string.dialog_info, status.toString());
                    break;
            }
        }
    }

    private void discover() {
        mWaitDialog.show("Discovery avviato");
        mBluetoothHelper.startDiscovery(null);
    }

    private void disconnect() {

        try {
            // With no exchanger the call throws NullPointerException, which the catch only prints.
            // The field is cleared only if closeConnection returns normally.
            mBluetoothPacketExchanger.getBluetoothConnection().closeConnection();
            mBluetoothPacketExchanger = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs every message it receives as unknown, because the switch has only a default branch.
     */
    private Handler connectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {

            switch (m.what) {
                default:
                    Log.e(TAG, "Received unknown message: " + m.what);
            }
        }
    };

    /**
     * Handed to each new exchanger; bound to the main looper, so it can update dialogs and toasts
     * directly.
     */
    private Handler communicationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            Log.e(TAG, "Handler M23 ha ricevuto what <" + m.what+ "> arg1 <" + m.arg1 + "> arg2 <" + m.arg2 + ">");

            switch (m.what) {

                // Connection result: arg1 equal to 1 means the link is up, and any other value
                // shows the error alert.
                case 1:
                    Log.d(TAG, "stato connessione");
                    mWaitDialog.hide();
                    if (m.arg1 == 1) {
                        Utils.infoToast("connessione eseguita");
                    } else {
                        makeAlertDialog("ERRORE", "Si è verificato un errore di connessione");
                    }
                    break;
                case 16: //ConnectionConstants.MESSAGE_READ_PROGRESS:
                    Log.d(TAG, " * progress message - Request " + m.arg1);
                    break;
                // m.obj carries the received bytes, which are logged and shown to the user as a
                // hex string.
                case 17: //ConnectionConstants.MESSAGE_READ_COMPLETE:
                    mWaitDialog.hide();
                    Log.d(TAG, " * lettura ok - Request " + m.arg1);
                    Log.d(TAG, " * " + HexUtil.byteArrayToHexString((byte[]) m.obj));
                    makeAlertDialog("risposta", HexUtil.byteArrayToHexString((byte[]) m.obj));
                    break;
                case 32: //ConnectionConstants.MESSAGE_WRITE_COMPLETE:
                    mWaitDialog.hide();
                    Utils.infoToast("messaggio inviato");
                    break;
                // Exchanger error: the wait dialog is hidden and a generic connection error is
                // shown.
                case 19: //BluetoothPacketExchanger.MSG_ERROR
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_error, "Si è verificato un errore di connessione");
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.e("MANNAJA", "request permission result. request code: " + requestCode);
        if (requestCode == PERMISSION_BT_SCAN) {
            boolean result = true;
            // All permissions must be granted, and in the same count as requested. Example: a
            // grant array that comes back empty, as happens when the request is interrupted, fails
            // the length check and counts as denied.
            if (grantResults.length == PERMISSIONS.length) {
                for (int i = 0; i < PERMISSIONS.length && result; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }

            if (result) {
                Utils.errorToast("DISCOVERRR");
            } else {
                Utils.errorToast("Mancano i permessi BT");
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void showDeviceListDialog(final ArrayList<BluetoothDevice> deviceList, final boolean connect, final boolean remove) {
        // Each label has the address, name, type and bond state on separate lines; labels are
        // added in list order, so the clicked index maps straight back to deviceList.
        ArrayList<String> services = new ArrayList<String>();
        for (BluetoothDevice device: deviceList) {
            services.add(device.getAddress() + "\n" + device.getName() + "\nType: " + mBluetoothHelper.getDeviceTypeString(device.getType()) + " - State: " + mBluetoothHelper.getBondStateString(device.getBondState())  );
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, services);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Lista device");
        builderSingle.setCancelable(true);
        builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The index of the clicked row selects the device in the list passed in.
                BluetoothDevice btDevice = deviceList.get(which);
                String name = btDevice.getName();
                Utils.infoToast(name == null ? "NULL" : name);
                // Bonded and unbonded devices can be used; connect mode is checked before remove
                // mode. A device that is still bonding only shows an info alert.
                switch (btDevice.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                    case BluetoothDevice.BOND_NONE:
                        if (connect) {
                            openConnection(btDevice);
                        } else if (remove) {
                            removeBondedDevice(btDevice);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        makeAlertDialog(R.string.dialog_info, "in corso di associazione. Al momento non utilizzabile");
                        return;
                    default:
                        break;
                }

            }
        });
        // The wait dialog is hidden before the list appears, whichever path showed it.
        mWaitDialog.hide();

        builderSingle.show();
    }

    private void openConnection(BluetoothDevice btDevice) {
        mWaitDialog.show("provo a stabilire la connessione");
        // Any existing exchanger is closed first, so only the latest device stays connected.
        if (mBluetoothPacketExchanger != null) {
            disconnect();
        }
        mBluetoothPacketExchanger = new BluetoothPacketExchanger(btDevice, communicationHandler);
        // The outcome arrives later in communicationHandler as message 1, which hides the wait
        // dialog.
        mBluetoothPacketExchanger.openConnection();
    }

    private void removeBondedDevice(BluetoothDevice btDevice) {
        Log.d(TAG, "provo ad eliminare il device");
        mBluetoothHelper.removeBondedDevice(btDevice);
    }

    private void sendTestPacket(boolean pool) {

        if (mBluetoothPacketExchanger == null) {
            makeAlertDialog(R.string.dialog_error, "BT non ancora connesso");
            return;
        }

        mWaitDialog.show("invio pacchetto dati");

        // Both test sends build the same packet; the pool flag is passed through to the exchanger
        // unchanged.
        BluetoothPacket bluetoothPacket = new BluetoothPacket(0x007FL, BluetoothOperation.RING);
        try {
            mBluetoothPacketExchanger.send(bluetoothPacket, pool);
            Log.d("MANNAJA", "GUI: send buffer done");
        } catch (Exception e) {
            Log.d("MANNAJA", "GUI: exception", e);
            mWaitDialog.hide();
            makeAlertDialog(R.string.dialog_error, "Si è verificato un errore di connessione");
            e.printStackTrace();
        }
    }

    private void sendReceivePacket(boolean pool) {

        if (mBluetoothPacketExchanger == null) {
            makeAlertDialog(R.string.dialog_error, "BT non ancora connesso");
            return;
        }

        BluetoothPacket bluetoothPacket = new BluetoothPacket(0x007FL,BluetoothOperation.RING);
        try {
            // The reply arrives in communicationHandler as message 17. No wait dialog is shown
            // here, and a failure is only logged.
            mBluetoothPacketExchanger.sendAndListen(bluetoothPacket, pool);
            Log.d(TAG, "send buffer done");
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
            e.printStackTrace();
        }

    }

    /**
     * The AsyncManager callbacks are left empty; this screen gets its results through the handler
     * and the observer instead.
     */
    @Override
    public void onProcessCancelled(int processId) {

    }

    @Override
    public void onProcessFinish(AsyncResponse response, int processId) {

    }

    @Override
    public void onProcessUpdate(int processId, Object... values) {

    }

}
