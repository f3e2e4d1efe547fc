/*
 * Sends one instrument packet over a WiFi connection and, when a time out is given, waits for and
 * parses the reply. Calls run either in the background through TaskExecutor or on the caller's
 * thread through the synch* methods. Both paths end in syncExecute. It opens the connection,
 * writes the packet in delayed blocks, then polls for input, splits each read into packets and
 * keeps listening through progress, abort and ring packets until a final packet arrives.
 * Exceptions become error codes in the returned AsyncResponse. Background runs report to the
 * AsyncManager delegate and toggle a static flag shared by all instances, while each send call
 * overwrites the request id field used in logs and results.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.standard;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.TaskExecutor;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class StandardPacketExchangerV2 extends TaskExecutor<Object, Object, AsyncResponse> {
    /**
     * Result codes placed in the AsyncResponse; syncExecute picks ERROR_SOCKET, ERROR_IO or
     * ERROR_INVALID_RESPONSE from the type of exception caught, and NO_ERROR otherwise.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_SOCKET = 10;
    public static final int ERROR_INVALID_RESPONSE = 20;
    public static final int ERROR_IO = 15;
    public static final int ERROR_INVALID_CONNECTION_MODE = 50;
    protected final String TAG = "StandardPacketExchangerV2";
    /**
     * Used when a listening call passes a null time out; syncExecute hands it to
     * setConnectionTimeOut and also uses it as the number of 1 ms polling rounds.
     */
    protected final int DEFAULT_TIME_OUT = 3000;
    /**
     * Outgoing bytes are written in blocks of at most 512, with a 200 ms pause between blocks and
     * none after the last.
     */
    private final int PACKET_BLOCK_MAX_SIZE = 0x0200; //512
    private final int PACKET_BLOCK_DELAY = 200;  //Milliseconds
    /**
     * A fresh array of this size is read into on each listening pass and then scanned whole by
     * splitBuffer.
     */
    private final int RESPONSE_BUFFER_SIZE = 2000;
    protected InetAddress mServerAddress;
    protected int mServerPort;
    protected InstrumentConnection mInstrumentConnection;
    protected final AsyncManager mDelegate;
    protected boolean mLogActive;
    protected LoggerUtil mLoggerUtil;
    protected boolean mAutoCloseConnection;
    /**
     * Overwritten by every send call and read by the logs, the AsyncResponse and the progress and
     * cancel callbacks, so it holds the id of the latest request.
     */
    protected int mIdRequest;
    protected SimpleDateFormat mDateFormat;

    /**
     * Static, so it is shared by every instance: set by onPreExecute and cleared by onPostExecute
     * or either onCancelled.
     */
    protected static boolean mIsBackgroundProcessing = false;

    protected StandardPacketExchangerV2(Builder builder) {
        super(4);
        mInstrumentConnection = builder.getInstrumentConnection();
        // If the address cannot be resolved, the exception is dropped and mServerAddress stays
        // null.
        try {
            mServerAddress = InetAddress.getByName(mInstrumentConnection.getAddress());
        } catch (Exception ex) {
            //TODO manage exception
        }
        mServerPort = mInstrumentConnection.getPort();
        mDelegate = builder.getDelegate();
        mAutoCloseConnection = true;
        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        mLogActive = advancedSettingsUtil.isLogWiFiEnabled();
        if (mLogActive) {
            // The delegate is cast to Activity for the logger; if this or the logger setup throws,
            // mLoggerUtil stays null and appendLog writes to Logcat instead.
            try {
                Integer logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
                mLoggerUtil = new LoggerUtil((Activity) mDelegate, "wifi", logKeepAlive);
            } catch (Exception ex) {
                //TODO manage exception
            }
        }
        // Built once per exchanger and reused by every syncExecute call; whether it closes after
        // each call depends on the connection's own auto-close setting, checked in the finally
        // block.
        wiFiConnection = new WiFiConnection.Builder(mInstrumentConnection).create();
    }

    public void setAutoCloseConnection(boolean autoCloseConnection) {
        mAutoCloseConnection = autoCloseConnection;
    }

    public WiFiConnection getWiFiConnection() {
        return wiFiConnection;
    }

    public void send(InstrumentPacket packet) {
        send(packet, false);
    }

    /**
     * Passing a null time out in the parameter array tells syncExecute to send without waiting for
     * any reply.
     */
    public void send(InstrumentPacket packet, boolean previousBG) {
        mIdRequest = packet.getIdRequest();
        execute(new Object[]{packet, null});
    }

    public void sendAndListen(InstrumentPacket packet) {
        sendAndListen(packet, null, false);
    }

    public void sendAndListen(InstrumentPacket packet, boolean previousBG) {
        sendAndListen(packet, null, previousBG);
    }

    public void sendAndListen(InstrumentPacket packet, Integer timeOut) {
        sendAndListen(packet, timeOut, false);
    }

    /**
     * A null time out becomes DEFAULT_TIME_OUT, so this path always waits; TaskExecutor then runs
     * doInBackground and the result reaches the delegate in onPostExecute.
     */
    public void sendAndListen(InstrumentPacket packet, @Nullable Integer timeOut, boolean previousBG) {
        if (timeOut == null) timeOut = DEFAULT_TIME_OUT;
        mIdRequest = packet.getIdRequest();
        execute(new Object[]{packet, timeOut});
    }

    public AsyncResponse synchSend(InstrumentPacket packet) {
        return synchSend(packet, false);
    }

    /**
     * Calls syncExecute directly on the calling thread, so onPreExecute and onPostExecute do not
     * run: the static flag is untouched and the response is returned, not sent to the delegate.
     */
    public AsyncResponse synchSend(InstrumentPacket packet, boolean previousBG) {
        mIdRequest = packet.getIdRequest();
        return syncExecute(packet, null);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet) {
        return synchSendAndListen(packet, null, false);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, boolean previousBG) {
        return synchSendAndListen(packet, null, previousBG);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, Integer timeOut) {
        return synchSendAndListen(packet, timeOut, false);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, @Nullable Integer timeOut, boolean previousBG) {
        if (timeOut == null) timeOut = DEFAULT_TIME_OUT;
        mIdRequest = packet.getIdRequest();
        return syncExecute(packet, timeOut);
    }

    public static boolean isBackgroundProcessing() {
        return mIsBackgroundProcessing;
    }

    /**
     * Writes to the file logger only when WiFi logging is enabled and the logger was created;
     * otherwise it goes to Logcat with the same timestamp prefix.
     */
    protected void appendLog(String message) {
        Date date = new Date();
        if (mLogActive && mLoggerUtil != null)
            mLoggerUtil.appendLog(mDateFormat.format(date) + " " + message);
        else Log.d(TAG, mDateFormat.format(date) + " " + message);
    }

    @Override
    protected AsyncResponse doInBackground(Object... objects) {
        // TaskExecutor hands on execute's one parameter: the packet and the time out together.
        Object[] params = (Object[]) objects[0];
        // Cast dell'operation :-)
        InstrumentPacket packet = (InstrumentPacket) params[0];
        Integer timeOut = (Integer) params[1];
        return syncExecute(packet, timeOut);
    }

    private WiFiConnection wiFiConnection;

    public AsyncResponse syncExecute(InstrumentPacket packet, Integer timeOut) {
        // A null time out means send only: the listening block is skipped and responsePacket stays
        // null in the result.
        boolean doResponse = timeOut != null;
        boolean error = false;
        String message = "";
        int errorCode = NO_ERROR;
        boolean closeConnection = false;
        InstrumentPacket responsePacket = null;
        try {
            //1 - Apri la connessione
            wiFiConnection.openConnection();

            //2 - Invia il pacchetto
            byte[] packetBytes = packet.getBytes();

            //3 - Se richiesta la restituisci la risposta
            Instrument instrument = mInstrumentConnection.getInstrument();
            FwInfo fwInfo = mInstrumentConnection.getFwInfo();
            appendLog("Execute " + ((doResponse) ? "send and wait reply" : "send")
                    + " " + packet.getOperation() + " (packet size: " + packetBytes.length + ")");
            boolean continueListening = false;
            if (doResponse) continueListening = true;

            int start = 0;
            int index = 0;
            // For a 1200-byte packet: index 0 sends 512 bytes, index 1 sends 512, index 2 sends
            // 1200 - 1024 = 176, and start reaches 1536, which ends the loop.
            while (start < packetBytes.length) {
                int partialSize = Math.min(PACKET_BLOCK_MAX_SIZE, packetBytes.length - (PACKET_BLOCK_MAX_SIZE * (index)));
                appendLog("loop: " + (index) + " - start: " + start + " - size: " + partialSize);
                byte[] partialLauncher = Arrays.copyOfRange(packetBytes, start, start + partialSize);
                appendLog("SEN (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(partialLauncher));
                wiFiConnection.sendBuffer(partialLauncher);
                start += PACKET_BLOCK_MAX_SIZE;
                if (start < packetBytes.length)
                    Thread.sleep(PACKET_BLOCK_DELAY);
                index++;
            }

            // If the task was cancelled while sending, listening is skipped and the result carries
            // no error and no packet.
            if (continueListening && !isCancelled()) {
                wiFiConnection.setConnectionTimeOut(timeOut);
                while (continueListening) {
                    // Polls roughly once per millisecond until input is available, so the time out
                    // counts polling rounds. An available byte breaks out before the time-out
                    // check.
                    for (int i = 0; ; i++) {
                        try {
                            if (wiFiConnection.inputAvailable() > 0) {
                                break; //Fermati se ricevi qualcosa
                            } else {
                                try {
                                    Thread.sleep(1);
                                } catch (Exception e) {
                                    // Ignored
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                            appendLog("error checking input availability: " + e.getMessage());
                            // Rethrown, so that an error response is returned.
                            throw e;
                        }
                        // With the default 3000, i runs from 0 to 2999 and the 3000th empty poll
                        // throws; as a plain Exception, this ends as ERROR_INVALID_RESPONSE.
                        if (i >= timeOut - 1) {
                            throw new Exception("Waiting stream time out");
                        }

                        // Cancellation is checked only after an empty poll, and it also maps to
                        // ERROR_INVALID_RESPONSE.
                        if (isCancelled()) {
                            throw new Exception("CANCELLED @ms " + (i + 1));
                        }
                    }

                    // Recupero i byte e cerco i pacchetti...
                    byte[] streamBytes = new byte[RESPONSE_BUFFER_SIZE];
                    // A new array is used for every pass, so no bytes carry over from the previous
                    // read.
                    wiFiConnection.receiveBuffer(streamBytes);
                    appendLog("RES (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(streamBytes));

                    // Cerca tutti i pacchetti
                    byte[][] packets = splitBuffer(streamBytes);
                    for (int i = 0, packetsLength = packets.length; i < packetsLength; i++) {
                        // Once a packet ends listening, the remaining packets of the same read are
                        // skipped, so responsePacket is the packet that stopped the loop.
                        if (continueListening) {
                            appendLog("RES (" + mIdRequest + ") " + ((i + 1)) + "/" + packetsLength + ": " + HexUtil.byteArrayToHexString(packets[i]));
                            responsePacket = new InstrumentPacket(instrument, fwInfo, packets[i]);
                            // ==================================================
                            // == CONTROLLO DELLE SITUAZIONI PARTICOLARI
                            // ==================================================
                            switch (responsePacket.getOperation()) {
                                case MSG_GET_CASE_STATE: //EXIT CONDITION
                                    // A case-state packet ends listening only for these two
                                    // request ids; for any other request it resets the time out
                                    // and waits again. The inner break leaves the switch just as
                                    // the outer one does.
                                    if (mIdRequest == 8888886 || mIdRequest == 5793) {
                                        continueListening = false;
                                        break;
                                    } else {
                                        wiFiConnection.setConnectionTimeOut(timeOut);
                                        Log.w(TAG, "ID Request: " + responsePacket.getIdRequest() + " Operation: " + responsePacket.getOperation());
                                    }
                                    break;
                                // The packet's structure bytes are turned into progress text and
                                // passed through publishProgress to onProgressUpdate and the
                                // delegate, while listening continues with a renewed time out.
                                case ANSW_LCDMEM:  //Progress condition
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    String progress = HexUtil.byteArrayToString(responsePacket.getStructure().getBytes());
                                    appendLog("progress: " + progress);
                                    publishProgress(progress); //Update in background
                                    break;
                                // An abort notice is reported as progress with a localized
                                // message; listening goes on for the following packets.
                                case CMD_ABORT_NOW: //Either listening to packet flow
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    String msgAborting = App.getContext().getString(R.string.msg_aborting);
                                    appendLog(msgAborting);
                                    publishProgress(msgAborting); //Update in background
                                    break;
                                // Ring packets only renew the time out, keeping the wait alive
                                // without reporting anything.
                                case RING:  //Either listening to packet flow
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    break;
                                // Any other operation is taken as the final reply and ends
                                // listening after this packet.
                                default:
                                    continueListening = false;
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {

            // SocketException is an IOException, so it must be caught before the IOException
            // handler; only this case forces the connection closed regardless of the auto-close
            // setting.
            closeConnection = true;
            appendLog("(" + mIdRequest + ") Socket Error: " + e);
            errorCode = ERROR_SOCKET;
            message = "Socket error: " + e;
            Log.d(TAG, "SOCKET ERROR");
            e.printStackTrace();
        } catch (IOException e) {
            appendLog("(" + mIdRequest + ") Send Error: " + e);
            errorCode = ERROR_IO;
            message = "Send error: " + e;
            Log.d(TAG, "IO ERROR");
            e.printStackTrace();
        } catch (Exception e) {
            // Catches everything else: the polling time out, cancellation, rethrown availability
            // errors and packet parsing failures.
            appendLog("(" + mIdRequest + ") Invalid response: " + e);
            errorCode = ERROR_INVALID_RESPONSE;
            message = "Invalid response packet: " + e;
            Log.d(TAG, "RESPONSE ERROR");
            e.printStackTrace();
        } finally {
            // A failure while closing is only logged and does not change the result built below.
            if (wiFiConnection.isAutoCloseConnection() || closeConnection) {
                try {
                    Log.d(TAG, "Execute close connection");
                    wiFiConnection.closeConnection();
                } catch (Exception ex) {
                    Log.d(TAG, "EXCEPTION CLOSING CONNECTION");
                    ex.printStackTrace();
                }
            }
        }

        // The error flag follows errorCode alone; responsePacket can be non-null on error if a
        // packet was parsed before the failure.
        if (errorCode != NO_ERROR) error = true;
        return new AsyncResponse(mIdRequest, error, message, errorCode, responsePacket);
    }

    @Override
    @CallSuper
    protected void onPreExecute() {
        // Marks an async run as active for isBackgroundProcessing before TaskExecutor's own
        // pre-execute step.
        mIsBackgroundProcessing = true;
        super.onPreExecute();
    }

    @Override
    @CallSuper
    protected void onPostExecute(AsyncResponse result) {
        mIsBackgroundProcessing = false;
        // The delegate receives the id stored in the result, which syncExecute took from
        // mIdRequest.
        if (result != null)
            mDelegate.onProcessFinish(result, result.getIdRequest());
    }


    @CallSuper
    protected void onCancelled() {
        mIsBackgroundProcessing = false;
        // The delegate is told which request was cancelled using the last recorded request id.
        mDelegate.onProcessCancelled(mIdRequest);
    }


    @CallSuper
    protected void onCancelled(AsyncResponse result) {
        // Only clears the shared flag; the delegate is not notified here.
        mIsBackgroundProcessing = false;
    }

    @Override
    @CallSuper
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Progress values, a progress string or the abort message, are forwarded with the current
        // request id.
        mDelegate.onProcessUpdate(mIdRequest, values);
    }


    /**
     * Method for splitting stream to a collection of packets
     *
     * @param buffer    The bytes to split
     * @return          An array composed by separated byte array packets
     */
    @SuppressWarnings("SameParameterValue")
    protected byte[][] splitBuffer(byte[] buffer) {
        // Each packet is 12 header bytes, a data length read from offsets 10 and 11, then 2
        // trailing bytes; if that length decodes to 20, the packet spans 34 bytes and the next
        // scan starts 34 bytes later.
        ArrayList<byte[]> packets = new ArrayList<>();
        int idx = 0;
        // Parsing stops at the first position that does not begin with the two marker bytes, or
        // that leaves less than the 12 header bytes before the buffer's end. The receive buffer is
        // always 2000 bytes, so any unused tail ends the loop here. An empty buffer yields an
        // empty array.
        while (idx + 12 <= buffer.length && buffer[idx] == '\u0046' && buffer[idx + 1] == '\u0057') {
            //                           FW             OP             DH             DL           DATA
            byte[] dataLength = new byte[]{buffer[idx + 10 + 1], buffer[idx + 10]};
            //                    FW-DT-OP-DH-DL
            int packetLen = 12 + HexUtil.byteArrayToInt(dataLength) + 2;
            // The copy end is clamped to the buffer, so a packet whose declared length runs past
            // the end is still added, truncated.
            packets.add(Arrays.copyOfRange(buffer, idx, Math.min(idx + packetLen, buffer.length)));
            idx += packetLen;
        }
        return packets.toArray(new byte[0][0]);
    }

    /**
     * Collects the connection and the delegate needed by the constructor; create() builds a new
     * exchanger from them.
     */
    public static class Builder {

        private InstrumentConnection instrumentConnection;
        private AsyncManager delegate;

        public Builder(InstrumentConnection instrumentConnection, AsyncManager delegate) {
            this.instrumentConnection = instrumentConnection;
            this.delegate = delegate;
        }

        public StandardPacketExchangerV2 create() {
            return new StandardPacketExchangerV2(this);
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }

        public AsyncManager getDelegate() {
            return delegate;
        }

    }
}
