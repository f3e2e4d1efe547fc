/*
 * Provides a way to talk to an instrument over WiFi without callers knowing the transport. The
 * Builder reads the connection mode from an InstrumentConnection and creates a UDP or a TCP
 * subclass. The base constructor gives that subclass the instrument's resolved address and port.
 * Subclasses implement opening, closing, sending, receiving, the read timeout and the
 * available-byte count, and callers must open a connection before sending or receiving. The
 * auto-close flag starts true and is only read and written through its accessors here; the TCP
 * subclass sets it to false.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi;

import android.util.Log;

import it.galvezo.easysetup.service.kpt.InstrumentConnection;

import java.io.IOException;
import java.net.InetAddress;

public abstract class WiFiConnection {
    protected final String TAG = "WiFiConnection";
    public enum ConnectionMode {TCP, UDP}
    protected InetAddress serverAddress;
    protected int serverPort;
    /**
     * Starts true in the constructor; only the TCP subclass changes it here, and callers read it
     * through isAutoCloseConnection.
     */
    private boolean autoCloseConnection;

    protected WiFiConnection(WiFiConnection.Builder builder) {
        InstrumentConnection instrumentConnection = builder.getInstrumentConnection();
        try {
            // A lookup failure is logged with its cause. serverAddress stays null, and the error
            // response comes when a subclass first uses it.
            this.serverAddress = InetAddress.getByName(instrumentConnection.getAddress());
        } catch (Exception e) {
            Log.e(TAG, "Cannot resolve instrument address", e);
        }
        // The port is copied even when name resolution failed, so a connection can carry a valid
        // port with a null address.
        this.serverPort = instrumentConnection.getPort();
        this.autoCloseConnection = true;
    }

    public abstract void openConnection() throws Exception;
    public abstract void closeConnection() throws Exception;
    public abstract void sendBuffer(byte[] buffer) throws Exception;
    public abstract void receiveBuffer(byte[] buffer) throws Exception;
    public abstract void setConnectionTimeOut(int timeOut) throws Exception;
    public abstract int inputAvailable() throws IOException;

    public boolean isAutoCloseConnection() {
        return autoCloseConnection;
    }
    public void setAutoCloseConnection(boolean autoCloseConnection) {
        this.autoCloseConnection = autoCloseConnection;
    }

    public static class Builder {
        private InstrumentConnection instrumentConnection;

        public Builder(InstrumentConnection instrumentConnection) {
            this.instrumentConnection = instrumentConnection;
        }

        public WiFiConnection create() {
            ConnectionMode mode = this.instrumentConnection.getConnectionMode();
            // Every mode other than UDP, TCP included, produces a TCP connection; a null mode
            // makes the switch throw NullPointerException.
            switch (mode) {
                case UDP:
                    return new WiFiConnectionUdp(this);
                case TCP:
                default:
                    return new WiFiConnectionTcp(this);
            }
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }
    }
}
