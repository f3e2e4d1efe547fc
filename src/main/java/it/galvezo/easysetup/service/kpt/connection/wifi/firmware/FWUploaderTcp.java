/*
 * Runs the firmware upload protocol over TCP on the AsyncTask worker thread. It opens the firmware
 * file and sends the firmware-update command packet. It then waits for a '>' prompt and sends
 * HEXDWL1 followed by CR. After that it sends each file line, retrying until the instrument
 * acknowledges it, and ends with RST. Any exception during the protocol leads to a stop and NOP
 * message and an error AsyncResponse carrying the exception's message. Progress is published as
 * Stats after each accepted line.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.firmware;

import android.util.Log;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("WeakerAccess")
public class FWUploaderTcp extends FWUploader {
    /**
     * Built from the same InstrumentConnection; for TCP it works on the static socket shared with
     * other connections.
     */
    private WiFiConnection wiFiConnection;

    public FWUploaderTcp(InstrumentConnection instrumentConnection, AsyncManager delegate) {
        super(instrumentConnection, delegate);
        this.wiFiConnection = new WiFiConnection.Builder(this.mInstrumentConnection).create();
    }

    @Override
    protected AsyncResponse doInBackground(Object... objects) {
        boolean error = false;
        String scanResponse = "";

        // - - - Define objects - - -
        InstrumentConnection instrumentConnection = (InstrumentConnection) objects[0];
        // Both parameters come from the execute call in startUpload, in this order.
        String fileName = (String) objects[1];

        Instrument instrument = instrumentConnection.getInstrument();
        FwInfo fwFwInfo = instrumentConnection.getFwInfo();

        // - - - Define data structures - - -
        byte[] responseBuffer = new byte[2000];
        // Stays unassigned only on the early-return path, so the close at the end always has a
        // reader.
        BufferedReader br;

        // - - - Open optimized fw file - - -
        File fileHandle = new File(fileName);
        appendLog("Open file");
        try {
            FileInputStream in = new FileInputStream(fileHandle);
            br = new BufferedReader(new InputStreamReader(in));
            appendLog(" - ok");
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            appendLog(" - unable to access file");
            String fileError = App.getContext().getString(R.string.exc_upd_upfw_unable_to_access_optimized_file);
            // A missing file ends the task before any network traffic, with the error flag set.
            return new AsyncResponse(this.mIdRequest, true, fileError, 0, null);
        }

        try {
            // - - - Open a new connection - - -
            this.wiFiConnection.closeConnection();
            // Closing first leaves the shared socket closed, so openConnection always creates and
            // connects a new one rather than reusing an old session.
            this.wiFiConnection.openConnection();

            // - - - Send firmware update command - - -
            appendLog("Send FW update command");
            InstrumentPacket instrumentPacket = new InstrumentPacket(REQUEST_CMD_FIRMWARE_UPDATE, Operation.CMD_FIRMWARE_UPDATE, instrumentConnection.getIdInstrument(), new EmptyStruct());
            byte[] commandToSend = instrumentPacket.getBytes();
            
            this.wiFiConnection.sendBuffer(commandToSend);
            this.wiFiConnection.receiveBuffer(responseBuffer);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(responseBuffer));
            try {
                // The reply is parsed only as a check; the result is discarded and a parse failure
                // is just printed, so the upload continues either way.
                new InstrumentPacket(instrument, fwFwInfo, responseBuffer).getOperation();
            } catch (Exception pe) {
                pe.printStackTrace();
            }

            // - - - Wait for prompt - - -
            appendLog("Waiting prompt...");
            boolean promtFound = false;
            byte[] promptBuffer = new byte[2000];

            // The prompt may come in the same read, after the command's reply (12 header bytes, its
            // data, 2 CRC bytes); only without it is one more read awaited. A '>' anywhere in that
            // read counts, and the zero bytes left unfilled never match 0x3E.
            int replyLength = 12 + HexUtil.byteArrayToInt(new byte[]{responseBuffer[11], responseBuffer[10]}) + 2;
            for (int i = replyLength; i < responseBuffer.length; i++) {
                if (responseBuffer[i] == PROMPT) promtFound = true;
            }
            if (!promtFound) this.wiFiConnection.receiveBuffer(promptBuffer);

            // When the prompt came in the first read, promptBuffer is never filled, so this logs
            // zeros and the loop below finds nothing but leaves promtFound true.
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(promptBuffer));

            for (byte bite : promptBuffer) {
                if (bite == PROMPT) {
                    promtFound = true;
                    appendLog(" - OK");
                    break;
                }
            }
            if (!promtFound) {
                appendLog(" - Fatal error: no prompt");
                String promptError = App.getContext().getString(R.string.exc_upd_upfw_no_prompt_1);
                throw new Exception(promptError);
            }

            // - - - Send command HEXDWL1<cr> - - -
            appendLog("Send "+STR_HEXDWL1);
            // HEXDWL1 and the carriage return go out as two separate writes.
            byte[] cmdHexdlCrByte = HexUtil.stringToByteArray(STR_HEXDWL1, STR_HEXDWL1.length());
            this.wiFiConnection.sendBuffer(cmdHexdlCrByte);
            appendLog(" - OK");

            appendLog("Send CR");
            byte[] cr = {0x0D};
            this.wiFiConnection.sendBuffer(cr);
            appendLog(" - OK");

            appendLog("Wait 1 second...");
            // The sleep is interruptible: if cancel(true) interrupts the thread,
            // InterruptedException reaches the catch and the stop message is sent.
            Thread.sleep(1000);
            appendLog(" - end");

            // - - - Proceed with hex data lines - - -
            boolean allLinesSent = false;
            int countLines = 0;
            String fwLine = "";
            while (!allLinesSent) {
                // The counter and Stats advance before the read, so at end of file both are one
                // past the number of lines sent.
                countLines++;
                appendLog("Send line " + countLines);
                mStats.incrementCurrentLine();
                // Check if user cancelled the process
                if (isCancelled()) {
                    // Cancellation is checked once per line, before reading. Throwing sends the
                    // stop message, and the framework then calls onCancelled rather than
                    // onPostExecute.
                    appendLog("User cancelled the process");
                    String userCancel = App.getContext().getString(R.string.exc_upd_upfw_process_cancelled);
                    throw new Exception(userCancel);
                }

                // Data line
                fwLine = br.readLine();
                appendLog(" - " + fwLine);

                // Check if all lines have been sent
                if(fwLine == null){
                    // RST is written without waiting for a reply, and the loop ends with no error.
                    appendLog(" - end of file");
                    allLinesSent = true;

                    appendLog("Send commit message");
                    byte[] command_RST = HexUtil.stringToByteArray(STR_RESET, STR_RESET.length());
                    this.wiFiConnection.sendBuffer(command_RST);
                    appendLog(" - OK");
                    break;
                }

                // Add line ending
                fwLine += "\n";
                // readLine strips the line terminator, so a newline is added back before sending.
                byte[] fwLineByte = HexUtil.stringToByteArray(fwLine, fwLine.length());

                // Send data line
                boolean lineSent = false;
                for (int tries = 0; !lineSent && tries < mSameLineAttempts; tries++) {
                    appendLog(" - attempt "+ (tries+1));
                    // If the line should be the last :
                    // 1) test if already was sent
                    boolean lastLine = false;
                    // A line whose second character is '8' is treated as the last line, which
                    // enables the already-sent check below.
                    if(fwLineByte[1] == '8') lastLine = true;
                    // 2) send normally

                    this.wiFiConnection.sendBuffer(fwLineByte);
                    // A fresh buffer for each attempt stops bytes from an earlier reply being
                    // mistaken for this one.
                    byte[] responseByte = new byte[2000];
                    this.wiFiConnection.receiveBuffer(responseByte);

                    //if a response occurred
                    if(responseByte.length != 0){
                        // An ACK in the first byte accepts the line; the first five reply bytes
                        // are logged.
                        if(responseByte[0] == ACK) {
                            byte[] prefix = new byte[5];
                            System.arraycopy(responseByte, 0, prefix, 0, prefix.length);
                            lineSent = true;
                            appendLog("   - OK " + HexUtil.byteArrayToHexString(prefix, true));
                        } else if(lastLine && responseByte[0] == 'S' && responseByte[1] == '8'){
                            appendLog("   - OK last line already sent");
                            lineSent = true;
                        } else {
                            // Any other reply counts as a response error and the same line is sent
                            // again, up to mSameLineAttempts sends in all.
                            appendLog("   - KO - Response: " + HexUtil.byteArrayToHexString(responseByte, true));
                            mStats.incrementCurrentLineResponseError();
                        }
                    } else {
                        appendLog("   - no response");
                        mStats.incrementCurrentLineTimeoutError();
                    }
                }

                // After ten rejected sends the upload is aborted, which leads to the stop message.
                if (!lineSent){
                    appendLog(" - unable to send data to instrument");
                    String sendError = App.getContext().getString(R.string.exc_upd_upfw_unable_to_send_data);
                    throw new Exception(sendError);
                }

                // Triggers onProgressUpdate, which passes the Stats to the delegate.
                publishProgress(mStats);
            }

        } catch (Exception ce) {
            /**
                If an error occured, we need to send a stop command to the instrument
             */
            error = true;
            // Becomes the message in the error response; it is null for exceptions that carry no
            // message.
            scanResponse = ce.getMessage();

            appendLog("Send stop message");
            // Stop and NOP are joined and sent in a single write.
            byte[] wrFlashErrMessage = HexUtil.stringToByteArray(STR_STOP + STR_NOP, STR_STOP.length() + STR_NOP.length());
            try {
                // A failure here is only logged, so the original error response is still returned.
                this.wiFiConnection.sendBuffer(wrFlashErrMessage);
                byte[] finalResponse = new byte[2000];
                this.wiFiConnection.receiveBuffer(finalResponse);
                Log.d(TAG, " - OK " + HexUtil.byteArrayToHexString(finalResponse));
            } catch (Exception e) {
                e.printStackTrace();
                appendLog(" - Error: " + e.getMessage());
            }
        }

        try {
            // Runs after both success and error, once the protocol has ended.
            br.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // The error flag is true and the message is set only when the catch ran; a successful
        // upload returns an empty message.
        return new AsyncResponse(this.mIdRequest, error, scanResponse, 0, null);
    }
}
