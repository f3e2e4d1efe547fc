/*
 * Sends one InstrumentPacket over UDP to the connection's address and port on a background thread,
 * can wait for the reply, and reports to an AsyncManager delegate. A caller builds the task and
 * then calls send or sendAndListen once; either call records the request id and starts execution,
 * serially or on the thread pool. doInBackground splits the packet into 512-byte datagrams and
 * then reads replies until one arrives whose operation is not interim. It wraps the outcome, error
 * code and reply in an AsyncResponse. Progress, completion and cancellation reach the delegate
 * tagged with the request id, after the base class has updated its shared running-task state.
 */
package it.galvezo.easysetup.service.kpt;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@Deprecated
public class UdpSendInstrumentPacket extends UdpManager {

    /**
     * Error codes placed in the AsyncResponse; the exception handling in doInBackground picks one
     * per failure class, and NO_ERROR means everything succeeded.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_SOCKET = 10;
    public static final int ERROR_IO = 15;
    public static final int ERROR_INVALID_RESPONSE = 20;
    
    /**
     * Reply timeout in milliseconds, used when sendAndListen gets no timeout or a null one. It is
     * re-armed after each interim reply, so it bounds the wait between datagrams, not the whole
     * exchange.
     */
    private final int mTimeout = 3000;

    private final AsyncManager mDelegate;
    private final String TAG = "UPD-SIP";
    /**
     * Set by send or sendAndListen before execution and repeated in every log line and delegate
     * callback; one instance carries one request, since an AsyncTask runs only once.
     */
    private int mIdRequest;
    private boolean mIsPoolRequest;
    private LoggerUtil mLoggerUtil;
    private boolean mLogActive;
    private SimpleDateFormat mDateFormat;

    /**
     * Constructor
     *
     * @param asyncManager The delegate (where response and callback is managed)
     */
    public UdpSendInstrumentPacket(AsyncManager asyncManager) {
        this(asyncManager, false);
    }

    /**
     * Constructor
     *
     * @param asyncManager  The delegate (where response and callback is managed)
     * @param isPoolRequest The request has to be added to pool (exec parallel)
     *                      Default false
     */
    public UdpSendInstrumentPacket(AsyncManager asyncManager, boolean isPoolRequest) {
        super();
        mDelegate = asyncManager;
        mIsPoolRequest = isPoolRequest;
        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        mLogActive = advancedSettingsUtil.isLogWiFiEnabled();
        // File logging needs the delegate to be an Activity; if the cast or the logger setup
        // throws, mLoggerUtil stays null and appendLog writes to logcat instead.
        if (mLogActive) {
            try {
                int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
                mLoggerUtil = new LoggerUtil((Activity) mDelegate, "udp", logKeepAlive);
            } catch (Exception e) {
            }
        }
    }

    public void send(InstrumentPacket instrumentPacket, InstrumentConnection connection) {
        mIdRequest = instrumentPacket.getIdRequest();
        if (mIsPoolRequest) {
            // Parameters are passed by position as packet, connection and listen flag. With no
            // timeout element, doInBackground leaves the timeout at 0, which goes unused because
            // nothing is received.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instrumentPacket, connection, false);
        } else {
            execute(instrumentPacket, connection, false);
        }
    }

    public void sendAndListen(InstrumentPacket instrumentPacket, InstrumentConnection connection) {
        sendAndListen(instrumentPacket, connection, mTimeout);
    }

    public void sendAndListen(InstrumentPacket instrumentPacket, InstrumentConnection connection, Integer timeout) {
        // A null timeout falls back to the 3000 ms default, so setSoTimeout never gets 0, which
        // would make receive block without limit.
        if (timeout == null) {
            timeout = mTimeout;
        }
        mIdRequest = instrumentPacket.getIdRequest();
        if (mIsPoolRequest) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instrumentPacket, connection, true, timeout);
        } else {
            execute(instrumentPacket, connection, true, timeout);
        }
    }

    @Override
    protected AsyncResponse doInBackground(Object... params) {
        // true when the request failed
        boolean toReturn;
        String message = "";
        DatagramSocket socket = null;
        InstrumentPacket instrumentPacketResponse = null;
        int errorNumber = NO_ERROR;

        InstrumentPacket instrumentPacket = (InstrumentPacket) params[0];
        InstrumentConnection connection = (InstrumentConnection) params[1];
        boolean sendAndListen = (boolean) params[2];
        int timeout = 0;
        // Only sendAndListen passes a fourth parameter.
        if (params.length > 3) {
            timeout = (int) params[3];
        }

        try {
            InetAddress address = InetAddress.getByName(connection.getAddress());
            int port = connection.getPort();
            byte[] dataStream = instrumentPacket.getBytes();

            byte[] buffer = new byte[2000];
            // The socket is created unbound so that address reuse can be enabled before binding;
            // it then binds locally to the same port number it sends to.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));

            Instrument instrument = connection.getInstrument();
            FwInfo fwInfo = connection.getFwInfo();

            appendLog("Execute " + (sendAndListen ? "send and wait reply" : "send") + " " +
                    instrumentPacket.getOperation() + " (packet size: " + dataStream.length + ")");

            // Loop for packets larger than buffer size
            // Send a small quantity of bytes and wait a short time
            int loopIndex = 0;
            for (int start = 0; start < dataStream.length; ) {
                // Chunks are 512 bytes with a shorter last one. For 1300 bytes the loop sends 512
                // from 0, 512 from 512, then min(512, 1300-1024)=276 from 1024; start then reaches
                // 1536 and the loop ends. An empty packet sends nothing.
                int realChunkSize = Math.min(512, dataStream.length - (loopIndex * 512));
                appendLog("loop: " + loopIndex + " - start: " + start + " - size: " + realChunkSize);
                byte[] dataStreamTmp = Arrays.copyOfRange(dataStream, start, start + realChunkSize);

                appendLog("SEN (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(dataStreamTmp));
                DatagramPacket packet = new DatagramPacket(dataStreamTmp, dataStreamTmp.length, address, port);
                socket.send(packet);
                loopIndex++;
                start += 512;
                // Pauses 200 ms only between chunks, not after the last one; an interruption of
                // this sleep lands in the generic catch as ERROR_INVALID_RESPONSE.
                if (start < dataStream.length) {
                    Thread.sleep(200);
                }
            }

            // A task cancelled during sending skips listening and still returns a success
            // response.
            if (sendAndListen && !isCancelled()) {
                socket.setSoTimeout(timeout);
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

                boolean toReceive = true;
                while (toReceive) {
                    // Blocks until a datagram arrives or the timeout expires; a timeout throws
                    // SocketTimeoutException, which is an IOException, so the request ends as
                    // ERROR_IO.
                    socket.receive(datagramPacket);
                    // The full 2000-byte buffer is logged and parsed, not just the datagram's
                    // received length, and the same buffer is reused for every receive.
                    appendLog("RES (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(buffer));
                    instrumentPacketResponse = new InstrumentPacket(instrument, fwInfo, buffer);

                    // RING, ANSW_LCDMEM and CMD_ABORT_NOW are interim replies: each re-arms the
                    // timeout and keeps reading. Any other operation ends the loop and becomes the
                    // final response.
                    switch (instrumentPacketResponse.getOperation()) {
                        case RING:
                            socket.setSoTimeout(timeout);
                            break;

                        case ANSW_LCDMEM:
                            socket.setSoTimeout(timeout);
                            // The reply structure's bytes become a progress string, forwarded to
                            // the delegate through onProgressUpdate.
                            @SuppressWarnings("UnusedAssignment") String progress = HexUtil.byteArrayToString(instrumentPacketResponse.getStructure().getBytes());
                            appendLog("progress: " + progress);
                            publishProgress(progress);
                            break;

                        case CMD_ABORT_NOW:
                            socket.setSoTimeout(timeout);
                            String abortMessage = App.getContext().getString(R.string.msg_aborting);
                            appendLog(abortMessage);
                            publishProgress(abortMessage);
                            break;

                        default:
                            toReceive = false;
                            break;
                    }
                }
            }

            // Reached only if sending, and any listening, finished without an exception.
            toReturn = false;
        } catch (SocketException e) {
            // SocketException is caught before IOException because it is a subclass; errors from
            // socket creation, options or bind end up here.
            toReturn = true;
            errorNumber = ERROR_SOCKET;
            appendLog("(" + mIdRequest + ") UDP Socket Error: " + e);
            message = "UDP Socket error: " + e;
        } catch (IOException e) {
            toReturn = true;
            // Other IOExceptions, including receive timeouts and an unresolvable host from
            // InetAddress.getByName.
            errorNumber = ERROR_IO;
            appendLog("(" + mIdRequest + ") UDP Send Error: " + e);
            message = "UDP Send error: " + e;
        } catch (Exception e) {
            toReturn = true;
            // Everything else, such as a failing InstrumentPacket parse or an interrupted sleep,
            // is reported as an invalid response.
            errorNumber = ERROR_INVALID_RESPONSE;
            appendLog("(" + mIdRequest + ") Invalid response: " + e);
            message = "Invalid response packet: " + e;
        } finally {
            // Closing in finally frees the bound port on every path.
            if (socket != null) {
                socket.close();
            }
        }

        // After a failure that follows interim replies, the response still holds the last interim
        // packet; it stays null for send-only requests.
        return new AsyncResponse(mIdRequest, toReturn, message, errorNumber, instrumentPacketResponse);
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        super.onProgressUpdate(params);
        // Progress reaches the delegate tagged with this task's request id.
        mDelegate.onProcessUpdate(mIdRequest, params);
    }

    @Override
    protected void onPostExecute(AsyncResponse asyncResponse) {
        // The base class updates the shared running-task count before the delegate runs, so the
        // delegate already sees the state without this task.
        super.onPostExecute(asyncResponse);
        mDelegate.onProcessFinish(asyncResponse, asyncResponse.getIdRequest());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The shared count is updated first, so the delegate's cancellation handling sees this
        // task as no longer running.
        mDelegate.onProcessCancelled(mIdRequest);
    }

    private void appendLog(String message) {
        Date date = new Date();
        // Writes to the file logger when logging is enabled and the logger was built, otherwise to
        // logcat, with the same timestamp format either way.
        if (mLogActive && (mLoggerUtil != null)) {
            mLoggerUtil.appendLog(mDateFormat.format(date) + " " + message);
        } else {
            Log.d(TAG, mDateFormat.format(date) + " " + message);
        }
    }

}
