/*
 * Uploads a firmware hex file to an instrument over UDP as a background task, reporting progress,
 * cancellation and the final result to an AsyncManager delegate tagged with the request id.
 * startUpload resolves the address, creates the Stats counters and starts the task, so
 * doInBackground depends on the fields it sets. doInBackground sends the firmware-update command
 * and looks for a prompt byte. It then sends HEXDWL1 and a lone CR, waits one second, sends each
 * non-blank file line with up to ten attempts until it is acknowledged, and finally sends RST. Any
 * failure or cancellation raises an exception that sends the stop string plus NOP instead.
 */
package it.galvezo.easysetup.service.kpt;

import android.app.Activity;
import android.util.Log;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Uses the execute, publishProgress, cancel and isCancelled machinery inherited from UdpManager;
 * every datagram exchange opens and closes its own socket.
 */
@Deprecated
public class UdpUploadFirmware extends UdpManager {

    /***** Private constants *****/

    private final String TAG = "UDP_WU";
    /**
     * Socket timeout during hex uploads
     */
    private final int mTimeOut = 3000;

    /** Short socket timeout */
    private final int mShortTimeOut = 400;

    /**
     * Max number of retries for upload the same line of the hex file
     */
    private final int mSameLineAttempts = 10;

    /**
     * Codes
     */
    private final byte PROMPT = 0x3E;
    /**
     * Sent on its own, as a separate datagram, right after HEXDWL1.
     */
    private final byte CR = 0x0D;
    /**
     * Only the first byte of a reply is compared with ACK; any other first byte counts as a
     * response error unless the S8 case below applies.
     */
    private final byte ACK = 0x06;
    private final byte NACK = 0x6e;
    private final byte WR_FLASH_ERR = 0x66;

    /** Strings */
    private final String STR_HEXDWL1 = "HEXDWL1";
    /**
     * Joined with STR_NOP into a single datagram, sent only from the error path.
     */
    private final String STR_STOP = "S804000001FA\r";
    /**
     * Sent once the file is exhausted; its reply is logged but not checked.
     */
    private final String STR_RESET = "RST\r";
    private final String STR_NOP = "NOP_\r\n";

    /** UDP commands */
    private final int REQUEST_CMD_FIRMWARE_UPDATE = 100;

    /***** Private variables *****/

    /** Server network parameters */
    private InetAddress mServerAddr;
    /**
     * Also used as the local port that every socket binds, so replies are expected on the same
     * port number.
     */
    private int mServerPort;

    /** TaskDelegate */
    private final AsyncManager mDelegate;

    /**
     * Log enable/disable
     */
    private boolean mLogActive;

    /***** Public classes *****/

    public class Stats {

        /**
         * Given by the caller and never changed.
         */
        private int totalLines;

        /**
         * Incremented once per loop pass, including blank lines and the final end-of-file read, so
         * it ends one past the line count.
         */
        private int currentLine;
        /**
         * Cleared each time a new line starts, so it counts failures for the current line only.
         */
        private int currentLineErrors;

        private int timeoutErrors;

        private int responseErrors;

        /**
         * All counters except the total start at zero; a new Stats is built for each upload.
         */
        public Stats(int totalLines) {
            this.totalLines = totalLines;
            this.currentLine = 0;
            this.currentLineErrors = 0;
            this.timeoutErrors = 0;
            this.responseErrors = 0;
        }

        /**
         * Resets the per-line error count together with advancing the line.
         */
        public void incrementCurrentLine() {
            this.currentLine++;
            this.currentLineErrors = 0;
        }

        /**
         * Increments both the per-line count and the running timeout total.
         */
        public void incrementCurrentLineTimeoutError() {
            this.currentLineErrors++;
            this.timeoutErrors++;
        }

        /**
         * Increments both the per-line count and the running count of unexpected replies.
         */
        public void incrementCurrentLineResponseError() {
            this.currentLineErrors++;
            this.responseErrors++;
        }

        public int getTotalLines() {
            return totalLines;
        }

        public int getCurrentLine() {
            return currentLine;
        }

        public int getCurrentLineErrors() {
            return currentLineErrors;
        }

        public int getTimeoutErrors() {
            return timeoutErrors;
        }

        public int getResponseErrors() {
            return responseErrors;
        }

    }

    /***** Private variables *****/

    private Stats mStats;
    /**
     * Stays null when logging is disabled; appendLog checks for that.
     */
    private LoggerUtil mLoggerUtil;
    /**
     * Echoed in the AsyncResponse and in every delegate callback so the caller can match the
     * results.
     */
    private int mIdRequest;

    /**
     * When upload logging is enabled, the delegate is cast to Activity for the file logger, so it
     * must then be an Activity.
     */
    public UdpUploadFirmware(AsyncManager delegate) {
        this.mDelegate = delegate;

        AdvancedSettingsUtil settings = App.getAdvancedSettingsUtil();

        // copy logging parameters
        this.mLogActive = settings.isLogUploadFwEnabled();

        // activate logging
        if (this.mLogActive) {
            int keepAlive = settings.getLogKeepAlive();
            this.mLoggerUtil = new LoggerUtil((Activity) this.mDelegate, "upfw", keepAlive);
        }

        // Blank log lines separate one upload session from the previous one.
        appendLog("");
        appendLog("");
        appendLog("UdpUploadFW constructor");
    }

    /***** Public functions definition *****/

    public void startUpload(InstrumentConnection instrument, String filePath, int totalLines, int idRequest) throws UnknownHostException {
        appendLog("Start upload");

        this.mIdRequest = idRequest;
        // Name resolution happens on the caller's thread and can throw before the task is started.
        this.mServerAddr = InetAddress.getByName(instrument.getAddress());
        this.mServerPort = instrument.getPort();
        // Must exist before execute, because the background loop increments it without checking
        // for null.
        this.mStats = new Stats(totalLines);

        // Passes the instrument and path as params[0] and params[1], in the order doInBackground
        // reads them.
        this.execute(instrument, filePath);
    }

    public void stopUpload() {
        cancel(true);
    }


    /***** Private functions definition *****/

    @Override
    protected AsyncResponse doInBackground(Object... params) {
        // Arguments arrive in the order given to execute in startUpload.
        InstrumentConnection instrument = (InstrumentConnection) params[0];
        String filePath = (String) params[1];
        Instrument obj = instrument.getInstrument();
        FwInfo fwInfo = instrument.getFwInfo();

        boolean error = false;
        String errorMessage = "";

        boolean ok;
        int attempts;

        // open hex file
        File hexFile = new File(filePath);

        BufferedReader bufferedReader;

        appendLog("Open file");
        try {
            FileInputStream hexIn = new FileInputStream(hexFile);
            bufferedReader = new BufferedReader(new InputStreamReader(hexIn));
            appendLog(" - ok");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            appendLog(" - unable to access file");

            errorMessage = App.getContext().getString(R.string.exc_upd_upfw_unable_to_access_optimized_file);
            // Returns early without contacting the instrument, so no stop message is sent.
            return new AsyncResponse(mIdRequest, true, errorMessage, 0, null);
        }

        try {
            /***** Send upfw command to instrument *****/
            appendLog("Send FW update command");
            // The request id 100 is fixed; the instrument id comes from the connection.
            InstrumentPacket sentPacket = new InstrumentPacket(REQUEST_CMD_FIRMWARE_UPDATE, Operation.CMD_FIRMWARE_UPDATE, instrument.getIdInstrument(), new EmptyStruct());
            // An empty array here means nothing was received within three seconds.
            byte[] receivedBuf = sendReceiveDatagramPacket(sentPacket.getBytes(), this.mTimeOut);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(receivedBuf));
            // the response is parsed but its operation is not checked
            try {
                // Parse failures are swallowed, so an unexpected reply does not stop the upload.
                InstrumentPacket packetR = new InstrumentPacket(obj, fwInfo, receivedBuf);
                packetR.getOperation();
            } catch (Exception e) {
                e.printStackTrace();
            }

            /***** Send HEXDWL1 *****/

            appendLog("Waiting prompt...");
            // Listens for a second datagram, because the prompt may come separately from the
            // command reply.
            byte[] promptBuf = receiveDatagramPacket(this.mTimeOut);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(promptBuf));

            ok = false;

            // look for the prompt in the separate packet first,
            // then in the response to the update command
            for (byte b : promptBuf) {
                // Any byte equal to '>' anywhere in the buffer counts; the unused zero bytes of
                // the 2000-byte buffer never match.
                if (b == PROMPT) {
                    appendLog(" - OK");
                    ok = true;
                    break;
                }
            }

            if (!ok) {
                // Falls back to the command reply when the separate packet holds no prompt or was
                // empty.
                for (byte b : receivedBuf) {
                    if (b == PROMPT) {
                        appendLog(" - OK");
                        ok = true;
                        break;
                    }
                }
            }

            if (!ok) {
                appendLog(" - Fatal error: no prompt");

                errorMessage = App.getContext().getString(R.string.exc_upd_upfw_no_prompt_1);
                // Thrown into the outer catch, which sends the stop message.
                throw new Exception(errorMessage);
            }

            // Send HEXDWL1 without CR
            appendLog("Send " + STR_HEXDWL1);
            // The count of 7 equals the length of HEXDWL1, so no terminator is included; the CR
            // follows as its own datagram.
            receivedBuf = sendReceiveDatagramPacket(HexUtil.stringToByteArray(STR_HEXDWL1, 7), this.mTimeOut);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(receivedBuf));

            /***** Send CR *****/
            appendLog("Send CR");
            // Fire-and-forget; no reply is awaited for the CR.
            sendDatagramPacket(new byte[]{CR});
            appendLog(" - OK");

            // wait 1 second before sending the data frames
            appendLog("Wait 1 second...");
            // An interrupt here throws InterruptedException, which the outer catch turns into an
            // error result.
            Thread.sleep(1000);
            appendLog(" - end");

            /***** Send data frames *****/

            int lineNumber = 0;

            // read the file line by line
            while (true) {
                // Counts raw file lines, including blank ones, and is used only in log messages.
                lineNumber++;

                appendLog("Send line " + lineNumber);

                // Runs before the read, so the end-of-file pass is counted as well.
                mStats.incrementCurrentLine();

                // check for user cancel request
                if (isCancelled()) {
                    appendLog("User cancelled the process");

                    errorMessage = App.getContext().getString(R.string.exc_upd_upfw_process_cancelled);
                    throw new Exception(errorMessage);
                }

                // readLine strips the line terminator, which is why "\n" is appended before
                // sending.
                String strDataFrame = bufferedReader.readLine();

                appendLog(" - " + strDataFrame);

                // at the end of file send the reset command
                if (strDataFrame == null) {
                    appendLog(" - end of file");
                    appendLog("Send commit message");
                    receivedBuf = sendReceiveDatagramPacket(
                            HexUtil.stringToByteArray(STR_RESET, STR_RESET.length()), this.mTimeOut);
                    appendLog(" - Response: " + HexUtil.byteArrayToHexString(receivedBuf));
                    break;
                }

                // A blank line, such as a trailing one, holds no record: nothing is sent for it.
                if (strDataFrame.isEmpty()) continue;

                // send data frame, wait for response (ACK or error codes)
                // the frame is terminated by "\n"
                strDataFrame += "\n";
                // The full string length is passed, so the appended "\n" is part of the datagram.
                byte[] sendData = HexUtil.stringToByteArray(strDataFrame, strDataFrame.length());

                ok = false;
                attempts = 0;

                // Example: three timeouts then an ACK ends with attempts at 4, currentLineErrors
                // at 3 and timeoutErrors raised by 3.
                while (!ok && attempts < this.mSameLineAttempts) {
                    attempts++;
                    appendLog(" - attempt " + attempts);

                    boolean contentsUpdated = false;
                    // True when the line's second character is '8' (0x38), as in a line starting
                    // with S8.
                    if ((sendData[1] == 0x38)) {
                        contentsUpdated = true;
                    }

                    receivedBuf = sendReceiveDatagramPacket(
                            sendData, this.mTimeOut);

                    // The helpers return an empty array on timeout or on any socket error, so both
                    // cases are counted as timeouts.
                    if (receivedBuf.length == 0) {
                        appendLog("   - no response");

                        // increment comm error counter
                        mStats.incrementCurrentLineTimeoutError();

                    } else {
                        // received an ACK
                        if (receivedBuf[0] == ACK) {
                            // The receive buffer is always 2000 bytes long, so copying the first
                            // five bytes for the log cannot overrun.
                            byte[] shortData = new byte[5];
                            System.arraycopy(receivedBuf, 0, shortData, 0, 5);
                            appendLog("   - OK " + HexUtil.byteArrayToHexString(shortData, true));
                            ok = true;

                            // the last line was already sent, so consider it
                            // as OK
                        } else if (contentsUpdated
                                && receivedBuf[0] == 'S'
                                && receivedBuf[1] == '8') {

                            // For an S8 line, a reply starting with "S8" is taken as success
                            // instead of an ACK.
                            appendLog("   - OK last line already sent");
                            ok = true;

                        } else {
                            // Every other first byte, such as NACK or a flash-write error code,
                            // counts as a response error and the line is retried.
                            appendLog("   - KO - Response: "
                                    + HexUtil.byteArrayToHexString(receivedBuf, true));

                            // increment comm error counter
                            mStats.incrementCurrentLineResponseError();
                        }
                    }
                }

                // After ten failed attempts the upload aborts and the stop message is sent.
                if (!ok) {
                    appendLog(" - unable to send data to instrument");

                    errorMessage = App.getContext().getString(R.string.exc_upd_upfw_unable_to_send_data);
                    throw new Exception(errorMessage);
                }

                // update progress to the UI
                publishProgress(mStats);
            }

        } catch (Exception e) {
            // Reached on cancel, missing prompt, failed line, read errors or interruption; the
            // exception message becomes the result text.
            error = true;
            errorMessage = e.getMessage();

            appendLog("Send stop message");
            // if an error occurred send the stop command followed by NOP
            byte[] strForStop = HexUtil.stringToByteArray(
                    STR_STOP + STR_NOP, STR_STOP.length() + STR_NOP.length());

            // The stop reply is only logged; this exchange cannot throw, because the helper
            // catches all exceptions.
            byte[] receivedBuf = sendReceiveDatagramPacket(strForStop,
                    this.mTimeOut);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(receivedBuf));
        }

        // On success, error is false and the message stays empty.
        return new AsyncResponse(mIdRequest, error, errorMessage, 0, null);
    }

    /**
     * Returns the whole 2000-byte buffer, with trailing zeros beyond the data, or an empty array
     * on timeout or any error.
     */
    private byte[] receiveDatagramPacket(int timeOut) {
        DatagramSocket socketUDP = null;

        // items to return (0=error)
        byte[] ret = new byte[0];

        try {
            // Binding fails if the port is already in use; the catch below then leaves the empty
            // result.
            socketUDP = new DatagramSocket(this.mServerPort);
            byte[] inBuf = new byte[2000];

            DatagramPacket packetR;
            packetR = new DatagramPacket(inBuf, inBuf.length);

            socketUDP.setSoTimeout(timeOut);
            socketUDP.receive(packetR);

            ret = inBuf;

        } catch (SocketException e) {
            Log.e(TAG, "Socket Error: ", e);
        } catch (IOException e) {
            Log.e(TAG, "IO Error: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Invalid response: ", e);
        } finally {
            if (socketUDP != null) {
                socketUDP.close();
            }
        }

        return ret;
    }

    /**
     * Sends one datagram without waiting for a reply; errors are only logged.
     */
    private void sendDatagramPacket(byte[] buff) {
        DatagramSocket socketUDP = null;

        try {
            Log.d(TAG, "SEN: " + HexUtil.byteArrayToHexString(buff));
            socketUDP = new DatagramSocket(this.mServerPort);

            DatagramPacket packet;
            packet = new DatagramPacket(buff, buff.length, mServerAddr,
                    this.mServerPort);

            socketUDP.send(packet);

        } catch (SocketException e) {
            Log.e(TAG, "Socket Error: ", e);
        } catch (IOException e) {
            Log.e(TAG, "IO Error: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Invalid response: ", e);
        } finally {
            if (socketUDP != null) {
                socketUDP.close();
            }
        }
    }

    /**
     * Sending and receiving on one socket bound to the server port catches a reply aimed at that
     * port; results follow the same rules as receiveDatagramPacket.
     */
    private byte[] sendReceiveDatagramPacket(byte[] sendBuf, int timeOut) {
        DatagramSocket socketUDP = null;

        // items to return (0=error)
        byte[] ret = new byte[0];

        try {
            Log.d("UDP_WU", "SEN: " + HexUtil.byteArrayToHexString(sendBuf));
            socketUDP = new DatagramSocket(this.mServerPort);

            byte[] inBuf = new byte[2000];

            DatagramPacket packet;
            packet = new DatagramPacket(sendBuf, sendBuf.length, mServerAddr,
                    this.mServerPort);

            DatagramPacket packetR;
            packetR = new DatagramPacket(inBuf, inBuf.length);

            socketUDP.send(packet);
            // The timeout is in milliseconds, and the call callers use is 3000.
            socketUDP.setSoTimeout(timeOut);
            socketUDP.receive(packetR);

            ret = inBuf;

        } catch (SocketException e) {
            Log.e("MANNAJA", "Socket Error: ", e);
        } catch (IOException e) {
            Log.e("MANNAJA", "IO Error: ", e);
        } catch (Exception e) {
            Log.e("MANNAJA", "Invalid response: ", e);
        } finally {
            if (socketUDP != null) {
                socketUDP.close();
            }
        }

        return ret;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Reports the cancellation with the request id, so the caller can tell which upload
        // stopped.
        this.mDelegate.onProcessCancelled(this.mIdRequest);
    }

    @Override
    protected void onProgressUpdate(final Object... values) {
        super.onProgressUpdate(values);

        // The values carry the shared Stats object that was passed to publishProgress.
        this.mDelegate.onProcessUpdate(this.mIdRequest, values);
    }

    @Override
    protected void onPostExecute(AsyncResponse res) {
        super.onPostExecute(res);

        // Hands over the result built by doInBackground, whether it succeeded or failed.
        this.mDelegate.onProcessFinish(res, this.mIdRequest);
    }

    /**
     * Always writes to the Android log; the file log is written only when it was enabled at
     * construction.
     */
    private void appendLog(String log_message) {
        if (this.mLogActive && this.mLoggerUtil != null) {
            this.mLoggerUtil.appendLog(log_message);
        }
        Log.d("UDP_WU", log_message);
    }
}
