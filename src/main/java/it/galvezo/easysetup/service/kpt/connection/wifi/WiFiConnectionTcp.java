/*
 * Talks to the instrument over one TCP socket held in a static field, so every WiFiConnectionTcp
 * instance shares it and it outlives them. openConnection reuses that socket while it is open and
 * connected, and otherwise creates and connects a new one. closeConnection shuts down output, then
 * input, then closes the socket. Sending, receiving, the timeout and the available count all act
 * on that shared socket, so openConnection must have run first or the field is still null.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WiFiConnectionTcp extends WiFiConnection {
    private final String TAG = "WiFiConnection";
    /**
     * Shared by all instances; whichever instance opens it last decides the address it is
     * connected to.
     */
    private static Socket socket;

    public WiFiConnectionTcp(Builder builder) {
        super(builder);
        // Unlike the base default, a TCP connection reports auto-close as false.
        setAutoCloseConnection(false);
    }

    public void openConnection() throws Exception {
        // A closed Java socket cannot be reconnected, so a new one is created both on first use
        // (null) and after closeConnection.
        if (socket == null || (socket.isClosed())) {
            socket = new Socket();
            socket.setReuseAddress(true);
            Log.d(TAG, "OPEN CONNECTION - NEW SOCKET " + socket.toString());
        } else {
            Log.d(TAG, "OPEN CONNECTION - SOCKET EXISTS: " + socket.toString());
        }

        // connect without a timeout argument blocks until it succeeds or the platform gives up.
        if (!socket.isConnected()) {
            socket.connect(new InetSocketAddress(this.serverAddress, this.serverPort));
            Log.d(TAG, " - CONNECT SOCKET: " + socket.toString());
        } else {
            Log.d(TAG, " - SOCKET ALREADY CONNECTED: " + socket.toString());
        }
        // Set on every open, whether the socket is new or reused.
        socket.setKeepAlive(true);
    }

    public void closeConnection() throws IOException {
        // Each step has its own catch so that a failure in one shutdown still lets close run; the
        // field is not set to null, so the next openConnection sees isClosed and builds a fresh
        // socket.
        if(socket != null){
            Log.d(TAG, "CLOSING SOCKET " + socket.toString());
            try {
                socket.shutdownOutput();
                Log.d(TAG, " - OUTPUT SHUT DOWN");
            } catch (Exception ee){
                Log.d(TAG, " - OUTPUT SHUT DOWN ERROR");
            }
            try {
                socket.shutdownInput();
                Log.d(TAG, " - INPUT SHUT DOWN");
            } catch (Exception ee){
                Log.d(TAG, " - INPUT SHUT DOWN ERROR");
            }
            try {
                socket.close();
                Log.d(TAG, " - CLOSED");
            } catch (Exception ee){
                Log.d(TAG, " - CLOSE ERROR");
            }
        }
    }

    public void sendBuffer(byte[] buffer) throws Exception {
        Log.d(TAG, "SEND BUFFER " + socket.toString());
        socket.getOutputStream().write(buffer);
    }

    public void receiveBuffer(byte[] buffer) throws Exception {
        Log.d(TAG, "RECEIVE BUFFER " + socket.toString());
        // The read fills as many bytes as have arrived, up to the buffer length, and the count is
        // discarded; bytes past that keep their earlier contents. It blocks until data, end of
        // stream or the SO_TIMEOUT set below expires.
        socket.getInputStream().read(buffer);
    }

    public void setConnectionTimeOut(int timeOut) throws SocketException{
        // Milliseconds applied to later reads; 0 means reads wait indefinitely.
        socket.setSoTimeout(timeOut);
    }

    public int inputAvailable() throws IOException {
        // An estimate of bytes readable without blocking, not a message length.
        return socket.getInputStream().available();
    }
}
