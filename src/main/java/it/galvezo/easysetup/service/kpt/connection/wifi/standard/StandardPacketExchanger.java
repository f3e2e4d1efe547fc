/*
 * Sends an InstrumentPacket to an instrument over a WiFiConnection and, when a time out is given,
 * waits for the reply and parses it. The asynchronous path runs execute or executeOnExecutor, then
 * doInBackground, then syncExecute, then onPostExecute, which passes the AsyncResponse to the
 * AsyncManager delegate; the synch* methods call syncExecute directly on the calling thread.
 * syncExecute writes the packet in chunks of the WiFi module's buffer size, then polls for input,
 * splits each read into frames starting with "FW" and decides frame by frame whether the wait is
 * over. Each send method sets mIdRequest before running, and the static busy flag is shared by
 * every instance.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.standard;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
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

/**
 * Exchanges packets with a KPT instrument over a WiFi connection.
 */
public class StandardPacketExchanger extends AsyncTask<Object, Object, AsyncResponse> {

    /**
     * Error codes returned in the AsyncResponse; syncExecute picks one from the kind of exception
     * it catches.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_SOCKET = 10;
    public static final int ERROR_BROKEN_PIPE = 12;
    public static final int ERROR_IO = 15;
    public static final int ERROR_INVALID_RESPONSE = 20;

    public static final int ERROR_INVALID_CONNECTION_MODE = 50;

    /**
     * Receives the finish, update and cancel callbacks; the constructor also casts it to Activity
     * to build the file logger.
     */
    protected final AsyncManager mDelegate;
    protected final String TAG = "StandardPacketExchanger";

    protected InetAddress mServerAddress;
    protected int mServerPort;

    /**
     * Copied from the packet by every send method before execution; used in log lines and in all
     * delegate callbacks.
     */
    protected int mIdRequest;

    protected SimpleDateFormat mDateFormat;
    /**
     * Static, so it is shared by all exchangers: it is set in onPreExecute and cleared in
     * onPostExecute or onCancelled, and synchronous sends never touch it.
     */
    protected static boolean mIsBackgroundProcessing;
    protected boolean mAutoCloseConnection;

    protected InstrumentConnection mInstrumentConnection;
    /**
     * Built in the constructor from the same InstrumentConnection; every open, send, read and
     * close in syncExecute goes through it.
     */
    private WiFiConnection wiFiConnection;

    protected boolean mLogActive;
    /**
     * Stays null when file logging is off or its creation throws; appendLog then writes to logcat
     * instead.
     */
    protected LoggerUtil mLoggerUtil;

    //----------------------------------------------------------------------------------------------



    protected StandardPacketExchanger(Builder builder) {

        // The port and the default reply time out come from this connection, so it must be
        // non-null.
        mInstrumentConnection = builder.getInstrumentConnection();
        try {
            mServerAddress = InetAddress.getByName(mInstrumentConnection.getAddress());
        } catch (Exception ex){

        }
        mServerPort = mInstrumentConnection.getPort();
        mDelegate = builder.getDelegate();
        mAutoCloseConnection = true;


        mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        mLogActive = advancedSettingsUtil.isLogWiFiEnabled();
        if (mLogActive){
            try {
                int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
                // The delegate must be an Activity for the cast to succeed; any exception here
                // leaves mLoggerUtil null.
                mLoggerUtil = new LoggerUtil((Activity) mDelegate, "wifi",  logKeepAlive);
            } catch (Exception ex){

            }
        }
        wiFiConnection = new WiFiConnection.Builder(mInstrumentConnection).create();

    }


    public void setAutoCloseConnection(boolean autoCloseConnection){
        mAutoCloseConnection = autoCloseConnection;
    }


    public WiFiConnection getWiFiConnection() {
        return wiFiConnection;
    }

    /**
     * build standard packet exchanger
     */
    public static class Builder {

        private InstrumentConnection instrumentConnection;

        private AsyncManager delegate;

        public Builder(InstrumentConnection instrumentConnection, AsyncManager delegate) {
            this.instrumentConnection = instrumentConnection;
            this.delegate = delegate;
        }

        /**
         * Returns a new exchanger on each call; an AsyncTask can be executed only once, so each
         * asynchronous send needs its own instance.
         */
        public StandardPacketExchanger create() {
            return new StandardPacketExchanger(this);
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }

        public AsyncManager getDelegate() {
            return delegate;
        }
    }

    //----------------------------------------------------------------------------------------------

    public void send(InstrumentPacket packet) {
        // Passes no time out, so syncExecute only writes the packet and does not wait for a reply.
        send(packet, false);
    }

    public void send(InstrumentPacket packet, boolean background) {
        mIdRequest = packet.getIdRequest();

        if (background) {
            // The thread pool executor lets this task run in parallel with others, while execute
            // queues it on the serial executor behind earlier tasks.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packet, null);
        } else {
            this.execute(packet, null);
        }
    }

    public void sendAndListen(InstrumentPacket packet) {
        sendAndListen(packet, null, false);
    }

    public void sendAndListen(InstrumentPacket packet, boolean background) {
        sendAndListen(packet, null, background);
    }

    public void sendAndListen(InstrumentPacket packet, Integer timeOut) {
        sendAndListen(packet, timeOut, false);
    }

    public void sendAndListen(InstrumentPacket packet, @Nullable Integer timeOut, boolean background) {

        if (timeOut == null) {
            // A null time out falls back to the module's default, so sendAndListen always waits
            // for a reply.
            timeOut = mInstrumentConnection.getWifiModuleType().getTimeOut();
        }

        mIdRequest = packet.getIdRequest();

        if (background) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packet, timeOut);
        } else {
            this.execute(packet, timeOut);
        }
    }


    //----------------------------------------------------------------------------------------------

    public AsyncResponse synchSend(InstrumentPacket packet) {
        return synchSend(packet, false);
    }

    public AsyncResponse synchSend(InstrumentPacket packet, boolean background) {
        mIdRequest = packet.getIdRequest();
        // Runs on the caller's thread and blocks until the write finishes; no delegate callback is
        // made, and the result is only returned.
        return syncExecute(packet, null);

    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet) {

        return synchSendAndListen(packet, null, false);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, boolean background) {

        return synchSendAndListen(packet, null, background);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, Integer timeOut) {

        return synchSendAndListen(packet, timeOut, false);
    }

    public AsyncResponse synchSendAndListen(InstrumentPacket packet, @Nullable Integer timeOut, boolean background) {


        if (timeOut == null) {
            timeOut = mInstrumentConnection.getWifiModuleType().getTimeOut();
        }

        mIdRequest = packet.getIdRequest();

        // Blocks the calling thread for up to the time out after each received chunk, so it must
        // not be called on the UI thread.
        return syncExecute(packet, timeOut);

    }


    //----------------------------------------------------------------------------------------------

    public static boolean isBackgroundProcessing(){
        // Reports whether any exchanger's asynchronous task is running; synchronous sends are not
        // counted.
        return mIsBackgroundProcessing;
    }

    //----------------------------------------------------------------------------------------------

    protected void appendLog(String text) {
        Date date = new Date();
        // Each line gets a wall clock time prefix with milliseconds, whether it goes to the log
        // file or to logcat.
        if (mLogActive && mLoggerUtil != null){
            mLoggerUtil.appendLog(mDateFormat.format(date) + " " + text);
        } else{
            Log.d(TAG, mDateFormat.format(date) + " " + text);
        }
    }

    //----------------------------------------------------------------------------------------------

    private final int RESPONSE_BUFFER_SIZE = 2000;

    @Override
    protected AsyncResponse doInBackground(Object... objects) {

        // The two arguments come from send and sendAndListen: the packet, then a time out that is
        // null for send only.
        InstrumentPacket packet = (InstrumentPacket) objects[0];
        Integer timeOut = (Integer) objects[1];

        return syncExecute(packet, timeOut);
    }


    /**
     * Sends the packet and, when a time out is given, waits for the response.
     * @param packet packet to send
     * @param timeOut response time out in ms, null to only send
     */
    public AsyncResponse syncExecute(InstrumentPacket packet, Integer timeOut){

        boolean waitResponse = false;
        boolean error = false;
        String errorMessage = "";
        int errorCode = NO_ERROR;

        InstrumentPacket answer;

        boolean close = false;

        if (timeOut != null) {
            waitResponse = true;
        }
        // When the module has response checking enabled and the sent operation is listed here,
        // only a reply with the same operation ends the wait; other frames are skipped.
        Operation[] waitResponseOperationToCheck = {
                Operation.MSG_GET_HW_TYPE,
                Operation.MSG_GET_FW_VERS,
                Operation.MSG_GET_CFG_GENERALI,
                Operation.MSG_GET_CFG_GPRS,
                Operation.MSG_GET_LOGINFO,
                Operation.MSG_GET_KDO,
                Operation.MSG_GET_CFG_SIM,
                Operation.GET_CFG_HW,
                Operation.GET_CFG_SENSOR,
                Operation.MSG_GET_CFG_FLOW,
                Operation.GET_CFG_VARLOG,
                Operation.GET_CFG_ALLARMI,
                Operation.GET_DATA,
                Operation.GET_REGVAR,
                Operation.MSG_GET_CFG_ANALOG,
                Operation.MSG_GET_CAL_ANALOG,
                Operation.MSG_GET_HW_FACTORY,
                Operation.MSG_GET_CFG_DIG_MOD,
                Operation.MSG_GET_CFG_DIG_CNT,
                Operation.MSG_GET_CASE_STATE,
                Operation.MSG_GET_CFG_NTP,
                Operation.MSG_GET_DIGIN_5,
                Operation.MSG_GET_CFG_MODBUS,
                Operation.MSG_GET_MODBUS_VARS,
                Operation.MSG_GET_CFG_MQTT,
                Operation.MSG_GET_CFG_PROBE,
                Operation.MSG_GET_LONG_PWD,
                Operation.MSG_GET_LONG_USER,
                Operation.MSG_GET_FLOW_LCD
        };


        answer = null;

        try{


            // The connection is opened before each exchange; the finally block decides whether it
            // is closed again.
            wiFiConnection.openConnection();

            byte[] data = packet.getBytes();

            int totLength;

            InstrumentConnection instrumentConnection = mInstrumentConnection ;
            Instrument instrument = instrumentConnection.getInstrument();
            FwInfo fwInfo = instrumentConnection.getFwInfo();

            // Buffer size, inter-chunk delay and response checking all depend on the WiFi module
            // type of this connection.
            int bufferSize = instrumentConnection.getWifiModuleType().getBufferSize();
            int timeDelay = instrumentConnection.getWifiModuleType().getDelay();
            boolean checkResponseExist = instrumentConnection.getWifiModuleType().isCheckResponseCommand();

            String log = "INFO - Module: " + instrumentConnection.getWifiModuleType().getLabel()
                    + " Buffer size: " + bufferSize;
            appendLog(log);

            int stop = 0; //offset


            //------------------------------------------------------------------------------------------ WRITE DATA
            log = waitResponse ? "send and wait reply" : "send";
            appendLog("Execute " + log + " " + packet.getOperation() + " (packet size: " + data.length + " - to: " + timeOut + ")");
            int sendIndex = 0;

            totLength = data.length;
            int size = 0;

            while(stop < totLength) {

                // stop always equals sendIndex times bufferSize, so this is the remaining length
                // capped at one buffer. Example: 4500 bytes with buffer 2000 gives chunks of 2000
                // at 0, 2000 at 2000 and 500 at 4000.
                size = Math.min(totLength - sendIndex * bufferSize, bufferSize);
                appendLog("loop: " + sendIndex + " - total size: " + (totLength - sendIndex * bufferSize) + " - start: " + stop + " - size: " + size);

                // The end index is exclusive, so the chunk covers bytes stop to stop plus size
                // minus one.
                byte[] subData = Arrays.copyOfRange(data, stop, size + stop);

                appendLog("SEN (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(subData));
                try {
                    wiFiConnection.sendBuffer(subData);
                } catch (Exception ex){
                    String msg = ex.getMessage();
                    Log.e(TAG,"exception sending buffer >" + msg + "<");

                    // A "broken pipe" message aborts the send as a broken pipe error. Other send
                    // exceptions are logged and rethrown, so no further chunk is sent.
                    if (msg != null && "BROKEN PIPE".equals(msg.toUpperCase())){
                        throw new BrokePipeException();
                    }
                    throw ex;
                }

                sendIndex +=1;
                // Advancing by a full buffer can pass totLength on the last chunk (6000 in the
                // example), which ends the loop.
                stop += bufferSize;

                // The module's delay is applied only between chunks, never after the last one.
                if (stop < totLength) {
                    Thread.sleep(timeDelay);
                }

            } // while

            //------------------------------------------------------------------------------------------
            boolean waitingResponse = false;

            // A task cancelled during the write skips the wait and returns no answer and no error.
            if (waitResponse) {
                if (!isCancelled()) {
                    wiFiConnection.setConnectionTimeOut(timeOut);

                    waitingResponse = true;

                    answer = null;
                }
            }
            while(waitingResponse) {

                // The clock restarts on every pass of the outer loop, and each received read
                // breaks back to it, so the time out counts from the last received data, not from
                // the start of the wait.
                long start = System.currentTimeMillis();
                while(true) {

                    int finalRead;
                    byte[] response;
                    try {
                        // Polls for input; while nothing is available the loop sleeps 1 ms and
                        // checks the time out and cancellation.
                        finalRead = wiFiConnection.inputAvailable();
                    } catch (Exception ex) {

                        Log.e(TAG, ex.getMessage());
                        ex.printStackTrace();
                        appendLog("error checking input availability: " + ex.getMessage());
                        // The exception is rethrown so that an error response is returned.
                        throw ex;
                    }


                    if (finalRead > 0) {

                        // A fixed 2000 byte buffer is used; bytes not filled by the read stay
                        // zero, and splitBuffer stops at them because zero is not a frame start.
                        response = new byte[RESPONSE_BUFFER_SIZE];

                        wiFiConnection.receiveBuffer(response);

                        appendLog("RES (" + mIdRequest + "): " + HexUtil.byteArrayToHexString(response));

                        // A read with no valid frame start yields an empty array, so nothing is
                        // parsed and the wait goes on with a fresh clock.
                        byte[][] results = splitBuffer(response);

                        int tot = results.length;
                        int progr = 0;
                        while(progr < results.length && waitingResponse) {
                            appendLog("RES (" + mIdRequest + ") " + (progr + 1) + "/" + tot + ": " + HexUtil.byteArrayToHexString(results[progr]));

                            try {
                                // A frame that cannot be parsed is skipped and the connection time
                                // out is refreshed, so later frames in the same read are still
                                // examined.
                                answer = new InstrumentPacket(instrument, fwInfo, results[progr]);
                            } catch (Exception e) {
                                appendLog(" -> skip exception response");
                                wiFiConnection.setConnectionTimeOut(timeOut);
                                progr += 1;
                                continue;
                            }

                            if (checkResponseExist && Arrays.asList(waitResponseOperationToCheck).contains(packet.getOperation())) {
                                if (answer.getOperation() != packet.getOperation()) {
                                    appendLog(" -> skip invalid operation response: " + answer.getOperation());
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    progr += 1;
                                    continue;
                                } else {
                                    appendLog(" -> operation response checked (OK): " + answer.getOperation());
                                    // The matching reply ends the wait; the frame loop stops on
                                    // its next check, so later frames in this read are ignored.
                                    waitingResponse = false;
                                    progr += 1;
                                    continue;
                                }
                            }

                            // RING, progress frames and abort notices only refresh the time out
                            // and keep waiting; any other operation ends the wait, and answer
                            // holds that frame.
                            switch (answer.getOperation()) {
                                case RING:
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    break;
                                case ANSW_LCDMEM:
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    // The structure bytes of the frame are turned into text and
                                    // sent to onProgressUpdate, which forwards them to the
                                    // delegate.
                                    String progress = HexUtil.byteArrayToString(answer.getStructure().getBytes());
                                    appendLog("progress: " + progress);
                                    publishProgress(progress);
                                    break;
                                case CMD_ABORT_NOW:
                                    wiFiConnection.setConnectionTimeOut(timeOut);
                                    String aborting = App.getContext().getString(R.string.msg_aborting);
                                    appendLog(aborting);
                                    publishProgress(aborting);
                                    break;
                                case MSG_GET_CASE_STATE:
                                    // For a case state frame, only these two request ids end the
                                    // wait; for any other request the frame is logged and waiting
                                    // continues.
                                    if (mIdRequest != 8888886 && mIdRequest != 5793) { // QUESTE 2 OP DEVO NON ASPETTARE LA RISPOSTA
                                        wiFiConnection.setConnectionTimeOut(timeOut);
                                        Log.w(TAG, "ID Request: " + answer.getIdRequest() + " Operation: " + answer.getOperation());
                                    } else {
                                        waitingResponse = false;
                                    }
                                    break;
                                default:
                                    waitingResponse = false;
                                    break;
                            }

                            progr += 1;
                        }

                        // data received: restart the time out count
                        break;
                    }

                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }

                    long now = System.currentTimeMillis();

                    long lapse = now - start;

                    // Time outs and cancellation throw a plain Exception, which the last catch
                    // reports as ERROR_INVALID_RESPONSE.
                    if ((lapse) > timeOut) {
                        appendLog("TEMPO SCADUTO: " + lapse + "[ms]");
                        throw new Exception("Waiting stream time out");
                    }

                    if (isCancelled()) {
                        throw new Exception("CANCELLED @ms " + lapse);
                    }
                }
            }


        } catch (BrokePipeException ex){
            // Catch order matters: SocketException is a subclass of IOException and must come
            // before it. Only broken pipe and socket errors force the connection closed.
            close = true;
            appendLog("(" + mIdRequest + ") Broken Pipe Error: " + ex);
            errorMessage = "Broken pipe error: " + ex;
            error = true;
            errorCode = ERROR_BROKEN_PIPE;
            Log.d(TAG, "BROKEN PIPE ERROR");
            ex.printStackTrace();
        } catch (SocketException ex){
            close = true;
            appendLog("(" + mIdRequest + ") Socket Error: " + ex);
            errorMessage = "Socket error: " + ex;
            error = true;
            errorCode = ERROR_SOCKET;
            Log.d(TAG, "SOCKET ERROR");
            ex.printStackTrace();
        } catch (IOException ex){
            appendLog("(" + mIdRequest + ") Send Error: " + ex);
            errorMessage = "Send error: " + ex;
            error = true;
            errorCode = ERROR_IO;
            Log.d(TAG, "IO ERROR");
            ex.printStackTrace();
        }
         catch (Exception ex){
            appendLog("(" + mIdRequest + ") Invalid response: " + ex);
            errorMessage = "Invalid response packet: " + ex;
            errorCode = ERROR_INVALID_RESPONSE;
            error = true;
            Log.d(TAG, "RESPONSE ERROR");
            ex.printStackTrace();
            }

        finally {
            // Closing happens when the connection's own auto-close flag is set or an error forced
            // it; a failure while closing is only logged.
            if (wiFiConnection.isAutoCloseConnection() || close) {
                try {
                    Log.d(TAG, "Execute close connection");
                    wiFiConnection.closeConnection();
                } catch (Exception ex1) {
                    Log.d(TAG, "EXCEPTION CLOSING CONNECTION");
                    ex1.printStackTrace();
                }
            }

        }

        // On error, the answer may still hold the last parsed frame, for example when a time out
        // follows skipped frames.
        if (error) {
            return new AsyncResponse(mIdRequest, true, errorMessage, errorCode, answer);
        } else {
            return new AsyncResponse(mIdRequest, false, errorMessage, NO_ERROR, answer);
        }
    }

    /* ****************************************************************************************** */

    @Override
    @CallSuper
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        mIsBackgroundProcessing = true;
        super.onPreExecute();
    }

    @Override
    @CallSuper
    protected void onPostExecute(@Nullable AsyncResponse response) {
        // AsyncTask calls this only for tasks that were not cancelled; a cancelled task goes to
        // onCancelled instead.
        super.onPostExecute(response);
        mIsBackgroundProcessing = false;
        if (response != null) {
            // syncExecute always returns a new response, so the guard only matters if a subclass
            // returns null.
            mDelegate.onProcessFinish(response, response.getIdRequest());
        }
    }

    @Override
    @CallSuper
    protected void onCancelled() {
        // This no-argument version notifies the delegate with the stored request id, since no
        // response is available.
        super.onCancelled();
        mIsBackgroundProcessing = false;
        mDelegate.onProcessCancelled(mIdRequest);
    }

    @Override
    @CallSuper
    protected void onCancelled(AsyncResponse asyncResponse) {
        // The default onCancelled(Result) calls onCancelled(), so the delegate is still notified
        // through the method above.
        super.onCancelled(asyncResponse);
        mIsBackgroundProcessing = false;
    }

    @Override
    @CallSuper
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // The values are the progress or abort strings published by syncExecute, tagged with the
        // current request id.
        mDelegate.onProcessUpdate(mIdRequest, values);
    }


    /**
     * Splits the received buffer into the consecutive frames starting with "FW";
     * stops at the first position that is not a frame start.
     */
    protected byte[][] splitBuffer(byte[] response){

        // Frames are copied out in order, so the caller processes them in the order the instrument
        // sent them.
        ArrayList<byte[]> listResult = new ArrayList();

        byte[] frameStartMark = new byte[] {0x46, 0x57};

        int cursor = 0;
        int toRead = response.length;

        // A header needs 12 bytes: 10 bytes starting with the mark, then a two-byte data length. A
        // cursor beyond length minus 12 or not on "FW" ends the split.
        while(cursor <= toRead - 12 && response[cursor] == frameStartMark[0] && response[cursor + 1] == frameStartMark[1]){
            // The length is read from offsets 10 and 11 of the frame, passed with the byte at
            // offset 11 first.
            byte[] lengthBytes = new byte[] {response[cursor + 10 + 1],response[cursor + 10]};
            int frameDataLen = HexUtil.byteArrayToInt(lengthBytes);
            // A negative decoded length stops the split, and only the frames already found are
            // returned.
            if (frameDataLen < 0) {
                break;
            }
            // Example: a data length of 20 gives 10 + 2 + 20 + 2 = 34 bytes, the last two being
            // the CRC.
            int frameLen = 10 + 2 + frameDataLen + 2; // add crc

            // A frame longer than the remaining buffer is cut at the buffer's end. Example: cursor
            // 1980, data length 30, frame length 44 gives an end of min(2024, 2000) = 2000.
            int frameEnd = frameDataLen > toRead - cursor ? toRead : Math.min(cursor + frameLen, toRead);
            byte[] currentFrame = Arrays.copyOfRange(response, cursor, frameEnd);
            listResult.add(currentFrame);
            cursor = frameEnd;
        }

        // Returns an empty array when the buffer does not start with a frame mark.
        byte[][] results = listResult.toArray(new byte[0][0]);



        return results;
    }

    /**
     * Compares two byte arrays element by element; arrays of different lengths are never equal,
     * and the first mismatch stops the loop.
     */
    private boolean isSameMac(byte[] input, byte[] test){
        boolean result = true;
        if (input.length == test.length){
            for (int i = 0; i < input.length; i++){
                if (!(input[i] == test[i])) {
                    result = false;
                    break;
                }
            }


        } else {
            result = false;
        }

        return result;
    }



}
