package it.galvezo.easysetup.lib.connection.bt;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.m23.connection.bt.BluetoothPacket;

/**
 * Sends packets over a BluetoothConnection and reports every outcome to the caller's handler.
 * Except for connection status, each message carries the packet's requestId in arg1.
 */
public class BluetoothPacketExchanger {

    //region Constants

    private final String TAG = "BTPacketExc";

    /**
     * MSG_CONNECTION_STATUS reports ARG1_CONNECTION_DONE or ARG1_CONNECTION_ERROR in arg1.
     */
    public static final int MSG_CONNECTION_STATUS = 1;
    public static final int ARG1_CONNECTION_DONE = 1;
    public static final int ARG1_CONNECTION_ERROR = 2;

    /**
     * MSG_PROGRESS and MSG_CANCEL are not sent by this class. MSG_RESPONSE carries the received
     * bytes in obj.
     */
    public static final int MSG_PROGRESS = 0x10;
    public static final int MSG_RESPONSE = 0x11;
    public static final int MSG_CANCEL = 0x12;
    public static final int MSG_ERROR = 0x13;
    public static final int MSG_TIMEOUT = 0x14;
    public static final int MSG_DONE = 0x20;

    /**
     * In milliseconds. Used when a send is made without an explicit timeout.
     */
    protected final int DEFAULT_TIME_OUT = 3000;
    /**
     * Only the first status after openConnection is forwarded. Statuses caused by the
     * openConnection inside executeSend are dropped.
     */
    private boolean connecting = false;

    //endregion

    //region Logic

    private BluetoothConnection bluetoothConnection;

    private AsyncManager delegate; //TODO use this?
    private Handler delegateMessageHandler;
    /**
     * Bound to the main Looper, so status messages posted from the connection thread are handled
     * on the UI thread.
     */
    private Handler internalMessageHandler = new Handler(Looper.getMainLooper()) {

        /**
         * Gets called on every message that is received
         *
         * @param msg, <ul>When received from BluetoothConnection:<li>
         *             what = MSG_CONNECTING_STATUS
         *             <li>arg1 = ARG1_RESULT_OK | ARG1_RESULT_ERROR</ul>
         */
        @Override
        public void handleMessage(Message msg) {

            Log.e(TAG, "Handler INTERNAL ha ricevuto what <" + msg.what + "> arg1 <" + msg.arg1 + "> arg2 <" + msg.arg2 + ">");

            switch (msg.what) {

                case BluetoothConnection.MSG_CONNECTING_STATUS: // risposta della connessione
                    if (connecting) {
                        // Reset before forwarding, so each openConnection produces at most one
                        // MSG_CONNECTION_STATUS.
                        connecting = false;
                        int status;
                        if (msg.arg1 == BluetoothConnection.ARG1_RESULT_OK) {
                            Log.d(TAG, "connessione OK");
                            status = ARG1_CONNECTION_DONE;
                        } else {
                            Log.d(TAG, "connessione ERRORE");
                            status = ARG1_CONNECTION_ERROR;
                        }

                        Log.d(TAG, "sto inviando CONNECTION STATUS con arg1=" + status);
                        delegateMessageHandler.obtainMessage(MSG_CONNECTION_STATUS,
                                status, 0).sendToTarget();
                    }
                    break;
                default:
                    Log.e(TAG, "Received unknown message: " + msg.what);
                    break;
            }
        }
    };

    //endregion

    //region Constructor

    /**
     * <p>Una classe che si interfaccia al bluetooth di un dispositivo.
     * Con il metodo {#openConnection} viene aperta la connessione verso
     * il dispositivo specificato.
     * <p>
     * Quando si è connessi è possibile inviare pacchetti con il metodo
     * {#send} oppure attendere una risposta dal dispositivo con il metodo
     * {#sendAndListen}
     *
     * @param device,         dispositivo a cui connettersi
     * @param messageHandler, replies are on this handler
     */
    public BluetoothPacketExchanger(BluetoothDevice device, Handler messageHandler) {
        this.delegateMessageHandler = messageHandler;
        bluetoothConnection = new BluetoothConnection(device, internalMessageHandler);
    }

    //endregion

    //region Methods

    /**
     * <p>Instaura una connessione con il dispositivo impostato nel costruttore.
     * Dopo aver avviato la connessione, quest'ultima si trova in uno stato di
     * "connecting/connected" al quale il Manager risponde con un messaggio.
     * <p>
     */
    public void openConnection() {
        // Set before connecting because the status may arrive on another thread before
        // openConnection returns.
        connecting = true;
        bluetoothConnection.openConnection();
    }

    public BluetoothConnection getBluetoothConnection() {
        return bluetoothConnection;
    }

    /**
     * <p>Invia il BluetoothPacket.
     */
    public void send(BluetoothPacket packet) {
        send(packet, false);
    }

    public void send(BluetoothPacket packet, boolean secondaryComm) {
        executeSend(packet, null, secondaryComm, true);
    }

    public void sendAndListen(BluetoothPacket packet) {
        sendAndListen(packet, false);
    }

    /**
     * <p>Invia il BluetoothPacket e si mette in ascolto
     * per una durata limite di timeout di millisecondi.
     * Quando arriva una risposta i byte ricevuti vengono inoltrati
     * all'handler indicato nel costruttore.
     */
    public void sendAndListen(BluetoothPacket packet, @Nullable final Integer timeoutMillis) {
        sendAndListen(packet, timeoutMillis, false);
    }

    public void sendAndListen(BluetoothPacket packet, boolean secondaryComm) {
        sendAndListen(packet, null, secondaryComm);
    }

    public void sendAndListen(BluetoothPacket packet, @Nullable final Integer timeoutMillis, boolean secondaryComm) {
        executeSend(packet, timeoutMillis, secondaryComm, false);
    }

    /**
     * Runs the whole exchange on the calling thread, which blocks for up to the timeout while
     * waiting for a reply.
     */
    private void executeSend(BluetoothPacket packet, @Nullable final Integer timeoutMillis, boolean secondaryComm, boolean sendAndForget) {

        final int requestId = packet.getRequestId();
        final int timeout = (timeoutMillis != null) ? timeoutMillis : DEFAULT_TIME_OUT;

        // When the socket is already connected, this only starts a thread that logs, and no status
        // is sent.
        bluetoothConnection.openConnection();

        //svuota il buffer di lettura
        try {
            // Drops stale input so the reply read below belongs to this packet. Only one read of
            // up to 1024 bytes is discarded.
            if (bluetoothConnection.inputAvailable() > 0) {
                bluetoothConnection.receiveBuffer(); //viene scartato
            }
        } catch (Exception e) {
            // Could not read from buffer - continue with write
        }

        //send packet
        try {
            bluetoothConnection.sendBuffer(packet.getBytes(), secondaryComm);
        } catch (Exception e) {
            e.printStackTrace();
            delegateMessageHandler
                    .obtainMessage(MSG_ERROR, requestId, 0)
                    .sendToTarget();
            return;
        }

        // MSG_DONE is posted right after the write, without any reply from the device.
        if (sendAndForget) {
            delegateMessageHandler
                    .obtainMessage(MSG_DONE, requestId, 0)
                    .sendToTarget();
            return;
        }

        //wait for response
        byte[] buff;
        long new_Time = System.currentTimeMillis();
        // Polls roughly every millisecond. The timeout is measured from after the write.
        do {
            try {
                int availableBytes = bluetoothConnection.inputAvailable();
                if (availableBytes > 0) {
                    Log.d(TAG, "now available " + availableBytes);
                    try {
                        // The 25 ms pause lets more of the reply arrive so that one read returns
                        // it whole. The read is still capped at 1024 bytes.
                        Thread.sleep(25);
                        buff = bluetoothConnection.receiveBuffer();
                        delegateMessageHandler
                                .obtainMessage(MSG_RESPONSE,
                                        requestId, 0, buff)
                                .sendToTarget();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegateMessageHandler
                                .obtainMessage(MSG_ERROR, requestId, 0)
                                .sendToTarget();
                        return;
                    }
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (Exception Ignore) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                // arg2 is 12 here and 0 on a read failure, so the handler can tell the two error
                // paths apart.
                delegateMessageHandler.obtainMessage(MSG_ERROR, requestId, 12).sendToTarget();
                return;
            }
        } while (System.currentTimeMillis() - new_Time < timeout);

        // arg2 carries the timeout that was applied, for example 3000 when none was given.
        delegateMessageHandler.obtainMessage(MSG_TIMEOUT, requestId, timeout).sendToTarget();
    }

    //endregion
}
