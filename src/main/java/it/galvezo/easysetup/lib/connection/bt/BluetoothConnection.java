/*
 * Keeps one RFCOMM socket to a Bluetooth device and offers blocking byte-level send and receive on
 * it. openConnection reuses the socket if it is already connected; otherwise it replaces the
 * socket. It then starts a ConnectionThread, which connects in the background and reports the
 * result to the handler as MSG_CONNECTING_STATUS. The socket and the handler are static, so every
 * instance shares them, and the handler passed to the most recent constructor receives all status
 * messages. Reads and writes go through a main or a secondary CommunicationThread that wraps the
 * current socket's streams, and they run on the caller's thread.
 */
package it.galvezo.easysetup.lib.connection.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothConnection {

    //region Constants

    private final String TAG = "BluetoothConnection";

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord to choose the service on the remote
     * device.
     */
    private static final UUID BT_MODULE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final static int MSG_ENABLE_BT = 1;
    public static final int MSG_READ = 2;
    public static final int MSG_WRITE = 3;
    /**
     * Status message what-code; its arg1 is ARG1_RESULT_OK (0) or ARG1_RESULT_ERROR (1), and arg2
     * is always 0.
     */
    public static final int MSG_CONNECTING_STATUS = 4;
    public static final int ARG1_RESULT_OK = 0;
    public static final int ARG1_RESULT_ERROR = 1;

    //endregion

    //region Logic

    //Receives the connection status on this handler
    private static Handler messageHandler;

    /**
     * Static, so a socket opened through one instance is reused by later instances; the thread
     * getters compare against it by identity.
     */
    private static BluetoothSocket socket = null;

    /**
     * Remembered so that closeConnection can close the socket that the last started thread used.
     */
    private ConnectionThread connectionThread;
    /**
     * Both are created lazily on the socket current at first use, and are recreated when the socket changes.
     */
    private CommunicationThread mainCommunicationThread;
    private CommunicationThread secondaryCommunicationThread;

    private BluetoothDevice device;
    private List<CommunicationThread> commThreadList;

    //endregion

    //region Constructor

    @SuppressLint("MissingPermission")
    public BluetoothConnection(BluetoothDevice btDev, Handler _messageHandler) {
        Log.d(TAG, "New BT connection:");
        this.device = btDev;
        // Overwrites the static handler, so status for every instance now goes to this handler.
        BluetoothConnection.messageHandler = _messageHandler;
    }

    //endregion

    //region Methods

    @SuppressLint("MissingPermission")
    public void openConnection() {
        // A connected socket is kept, but a ConnectionThread is still started below; its connect()
        // sees isConnected and only logs, so no status message is sent in this case.
        if ( socket != null && socket.isConnected() ) {
            Log.d(TAG, "OPEN CONNECTION - SOCKET EXISTS: "+ socket.toString());
        }
        else {
            // A socket that exists but is not connected (for example, after closeConnection) is
            // closed and replaced. A new socket makes both communication wrappers rebuild on their
            // next use.
            if ( socket != null ) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.d(TAG, "OPEN CONNECTION - CLOSE ERROR ", e);
                }
            }
            try {
                socket = device.createRfcommSocketToServiceRecord(BT_MODULE_UUID);
                Log.d(TAG, "OPEN CONNECTION - NEW SOCKET "+ socket.toString());
            }
            catch (IOException e) {
                Log.d(TAG, "OPEN CONNECTION - ERROR ", e);
                // Creation failure is reported at once, and no connection thread is started.
                messageHandler.obtainMessage(MSG_CONNECTING_STATUS, ARG1_RESULT_ERROR, 0).sendToTarget();
                return;
            }
        }

        // BluetoothSocket.connect blocks, so it runs on its own thread and the result arrives
        // later through the handler.
        connectionThread = new ConnectionThread(socket);
        connectionThread.start();
    }

    public void closeConnection() throws Exception {
        // Closes the socket but keeps the field, so the next openConnection finds it not connected
        // and creates a fresh one.
        connectionThread.cancel();
    }

    private CommunicationThread getMainCommunicationThread() {
        // The identity check replaces a wrapper built on an older socket, so writes never go to
        // the streams of a replaced socket.
        if( mainCommunicationThread == null || mainCommunicationThread.mmSocket != socket ) mainCommunicationThread = new CommunicationThread(socket);
        return mainCommunicationThread;
    }

    private CommunicationThread getSecondaryCommunicationThread() {
        if( secondaryCommunicationThread == null || secondaryCommunicationThread.mmSocket != socket ) secondaryCommunicationThread = new CommunicationThread(socket);
        return secondaryCommunicationThread;
    }

    public void sendBuffer(final byte[] buffer) throws Exception {
        sendBuffer(buffer, false);
    }

    public void sendBuffer(final byte[] buffer, boolean secondary) throws Exception {
        // Both wrappers take their streams from the same current socket, so secondary selects a
        // separate wrapper object, not a separate channel.
        CommunicationThread commThread = secondary ? getSecondaryCommunicationThread() : getMainCommunicationThread();
        commThread.write(buffer);
    }

    public byte[] receiveBuffer() throws Exception {
        return receiveBuffer(false);
    }

    /**
     * Blocks until at least one byte arrives and returns at most 1024 bytes per call.
     */
    public byte[] receiveBuffer(boolean secondary) throws Exception {
        CommunicationThread commThread = secondary ? getSecondaryCommunicationThread() : getMainCommunicationThread();
        return commThread.read();
    }

    public int inputAvailable() throws IOException {
        // Number of bytes readable without blocking; callers poll this before calling
        // receiveBuffer to avoid blocking.
        return socket.getInputStream().available();
    }

    public void setConnectionTimeOut(final int secondes) throws Exception {

    }

    //endregion

    //region Private tasks

    private class ConnectionThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectionThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            Log.d(TAG, "thread connection started");
            connect();
        }

        @SuppressLint("MissingPermission")
        public void connect() {
            try {
                // ARG1_RESULT_OK is sent only after a real connect; an already connected socket
                // produces no message.
                if( !mmSocket.isConnected() ) {
                    mmSocket.connect();
                    Log.d(TAG, " - socket connected");
                    messageHandler.obtainMessage(MSG_CONNECTING_STATUS, ARG1_RESULT_OK, 0).sendToTarget();
                }
                else {
                    Log.d(TAG, " - socket already connected");
                }
            }
            catch (IOException connectException) {
                Log.d(TAG, " - socket error");
                connectException.printStackTrace();
                messageHandler.obtainMessage(MSG_CONNECTING_STATUS, ARG1_RESULT_ERROR, 0).sendToTarget();
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            }
        }
    }

    private class CommunicationThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final int BUFFER_SIZE = 1024;

        /**
         * If obtaining a stream fails, the failure is logged and that stream field stays null.
         */
        public CommunicationThread(BluetoothSocket socket) {
            mmSocket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when creating input stream", e);
            }
            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred when creating output stream", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
        }

        public void write(final byte[] bytes) throws IOException {
            Log.d(TAG, "Write call on thread "+ getName());
            mmOutStream.write(bytes);
        }

        public byte[] read() throws IOException {
            Log.d(TAG, "Read call on thread "+ getName());
            byte[] buffer = new byte[BUFFER_SIZE];
            // The buffer is trimmed to the count actually read. For example, if 5 bytes are
            // waiting, read returns 5 and the result has length 5. A message longer than 1024
            // bytes needs several calls.
            return Arrays.copyOfRange(buffer, 0, mmInStream.read(buffer));
        }
    }

    //endregion

}
