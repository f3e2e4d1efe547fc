/*
 * Opens a Bluetooth serial connection to a device, writes one serialized BTPacket and closes the
 * connection, all in the background task inherited from BTManager. sendAndListen starts the task
 * with the device, packet and timeout in the order doInBackground casts them; the socket is closed
 * after the write without reading any reply. The outcome is an AsyncResponse whose error flag is
 * set if connecting or writing failed, and onPostExecute hands it to the delegate on the main
 * thread.
 */
package it.galvezo.easysetup.service.kpt.connection.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BTSendPacket extends BTManager {

    static final String TAG = "BTSendPacket";
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Default connect timeout in milliseconds, used when sendAndListen gets no timeout.
     */
    private final int timeout = 3000;
    private final AsyncManager mDelegate;
    private int mIdRequest;

    private boolean isBtConnected = false;

    public BTSendPacket(AsyncManager delegate) {
        mDelegate = delegate;
    }

    public void sendAndListen(BluetoothDevice device, BTPacket data) {
        sendAndListen(device, data, null);
    }

    public void sendAndListen(BluetoothDevice device, BTPacket data, Integer timeout) {
        // An AsyncTask can run only once, so each send needs a new BTSendPacket.
        this.execute(device, data, timeout != null ? timeout : this.timeout);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncResponse doInBackground(Object... objs) {
        BluetoothDevice device = (BluetoothDevice) objs[0];
        BTPacket packet = (BTPacket) objs[1];
        Integer timeout = (Integer) objs[2];

        boolean error = false;

        BluetoothSocket tmp = null;

        try {
            //L'indirizzo indicato è per il protocollo SPP (serial bt)
            tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            final BluetoothSocket connectingSocket = tmp;
            // connect() blocks with no timeout of its own; closing the socket from this timer
            // after the timeout makes it fail with an IOException, handled below as a connect
            // error.
            Timer connectTimer = new Timer();
            connectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        connectingSocket.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "Could not close the client socket", closeException);
                    }
                }
            }, timeout);
            try {
                tmp.connect();
            } finally {
                // Cancelled in both outcomes so a late timer cannot close a socket that connected
                // and is being written to.
                connectTimer.cancel();
            }
            isBtConnected = true;
            Log.d(TAG,"connected");
        } catch (IOException e) {
            e.printStackTrace();
            isBtConnected = false;
            Log.e(TAG,"IOexception connecting");
            error = true;
            if (tmp != null) {
                try {
                    tmp.close();
                    Log.d(TAG,"socket closed");
                } catch (IOException closeException) {
                    Log.e(TAG, "Could not close the client socket", closeException);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"general exception connecting");
            isBtConnected = false;
            error = true;
        }

        // Writing is attempted only after a successful connect.
        if(!error && tmp!=null) {
            Log.d(TAG, "before send");
            OutputStream outputStream = null;
            try {
                byte[] dataSend = packet.getBytes();
                outputStream = tmp.getOutputStream();
                outputStream.write(dataSend);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG,"IOexception writing");
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "general exception writing");
                error = true;
            } finally {
                if (outputStream != null) {
                    try {
                        Log.d(TAG, "closing outputstrem");
                        outputStream.close();
                    } catch (IOException e) {
                        Log.d(TAG, "closing outputstrem exception");
                        e.printStackTrace();
                    }
                }
            }
        }

        // The socket is closed whatever happened above, so no connection is left open after the
        // task.
        if (tmp != null) {
            try {
                tmp.close();
            } catch (IOException closeException) {
                Log.e(TAG, "Could not close the client socket", closeException);
            }
        }
        // Only the error flag varies; every other argument is fixed.
        return new AsyncResponse(mIdRequest,error,"",0,null);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Forwards progress values to the delegate on the main thread; doInBackground itself
        // publishes none.
        mDelegate.onProcessUpdate(mIdRequest,values);
    }

    @Override
    protected void onPostExecute(AsyncResponse response) {
        super.onPostExecute(response);
        // Runs after super clears the shared busy flag, so the delegate sees
        // isBackgroudProcessing() as false.
        mDelegate.onProcessFinish(response,response.getIdRequest());
    }
}
