/*
 * Uploads a firmware text file to an instrument over UDP, line by line, as the background work of
 * an asynchronous task. doInBackground drives the whole exchange. It sends a firmware-update
 * command, waits for a '>' prompt, sends the download command and a carriage return, then sends
 * each file line with up to ten attempts until the line is acknowledged. At the end it sends a
 * reset command, or a stop message after any failure. Three private helpers each open, use and
 * close their own DatagramSocket bound to the server port, so they must run one after another.
 * Progress is reported through the inherited statistics object and publishProgress.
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
import it.galvezo.easysetup.util.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Adds the UDP transport to the inherited uploader; the server address and port, the request id
 * and the statistics object used below are inherited.
 */
public class FWUploaderUdp extends FWUploader {

    public FWUploaderUdp(InstrumentConnection connection, AsyncManager caller) {
        super(connection, caller);
    }

    /**
     * Expects param[0] to be the InstrumentConnection and param[1] the firmware file path, and
     * returns an AsyncResponse whose error flag and message describe the outcome.
     */
    @Override
    protected AsyncResponse doInBackground(Object... param) {
        InstrumentConnection connection = (InstrumentConnection) param[0];
        String firmwareFileName = (String) param[1];

        Instrument instrument = connection.getInstrument();
        FwInfo fwInfo = connection.getFwInfo();

        File firmwareFile = new File(firmwareFileName);
        BufferedReader fileReader;

        // the response flag signals an error
        boolean error = false;
        // Stays empty on success; only the catch block below replaces it with an exception
        // message.
        String message = "";

        appendLog("Open file");
        String errorMsg;
        // A missing file ends the task at once with an error response, before anything is sent, so
        // no stop message goes out.
        try {
            FileInputStream fIn = new FileInputStream(firmwareFile);
            fileReader = new BufferedReader(new InputStreamReader(fIn));
            appendLog(" - ok");
        } // end try
        catch (FileNotFoundException e) {
            e.printStackTrace();
            appendLog(" - unable to access file");
            errorMsg = App
                    .getContext()
                    .getString(
                            R.string.exc_upd_upfw_unable_to_access_optimized_file);
            error = true;
            return new AsyncResponse(mIdRequest, error, errorMsg, 0, null);
        } // end catch

        InstrumentPacket packToSend;
        InstrumentPacket rxMessage;

        try {
            appendLog("Send FW update command");
            packToSend = new InstrumentPacket(100,
                    Operation.CMD_FIRMWARE_UPDATE,
                    connection.getIdInstrument(), new EmptyStruct());
            // Yields the full 2000-byte receive buffer when any reply arrives, or an empty array
            // on timeout or socket error; the reply is logged here and scanned later for the
            // prompt.
            byte[] rx = sendReceiveDatagramPacket(packToSend.getBytes(), 3000);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(rx));

            // The decoded packet is not used further; a decoding failure is printed and ignored,
            // so a malformed reply does not stop the upload.
            try {
                rxMessage = new InstrumentPacket(instrument, fwInfo, rx);
                rxMessage.getOperation();
            } // end try
            catch (Exception e1) {
                e1.printStackTrace();
            } // end catch

            appendLog("Waiting prompt...");
            // A fresh socket waits up to 3 seconds for a separate datagram; on timeout promptRx is
            // empty and the search below falls back to rx.
            byte[] promptRx = receiveDatagramPacket(3000);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(promptRx));

            // the prompt ('>') may arrive either separately or with the command response
            boolean foundPrompt = false;
            // 62 is the ASCII code of '>'; the search runs over the whole buffer, but the zero
            // bytes after the reply cannot match.
            for (byte b : promptRx) {
                if (b == 62) {
                    appendLog(" - OK");
                    foundPrompt = true;
                    break;
                } // end if
            } // end for
            if (!foundPrompt) {
                for (byte b : rx) {
                    if (b == 62) {
                        appendLog(" - OK");
                        foundPrompt = true;
                        break;
                    } // end if
                } // end for
            } // end if
            if (!foundPrompt) {
                appendLog(" - Fatal error: no prompt");
                errorMsg = App.getContext()
                        .getString(R.string.exc_upd_upfw_no_prompt_1);
                // Throwing sends control to the outer catch, which sends the stop message and puts
                // this text in the response.
                throw new Exception(errorMsg);
            } // end if

            appendLog("Send HEXDWL1");
            // The command goes out as its 7 ASCII characters, and its reply is only logged, so a
            // missing reply does not stop the upload.
            appendLog(" - Response: "
                    + HexUtil.byteArrayToHexString(sendReceiveDatagramPacket(
                    HexUtil.stringToByteArray("HEXDWL1", 7), 3000)));

            appendLog("Send CR");
            // The CR is sent without waiting for a reply, and the one-second sleep below is the
            // only delay before the first data line.
            sendDatagramPacket(new byte[]{13});
            appendLog(" - OK");

            appendLog("Wait 1 second...");
            Thread.sleep(1000);
            appendLog(" - end");

            // send firmware update to instrument

            int n = 0;
            // Each pass sends one line; cancellation is checked before reading, so a cancel takes
            // effect between lines and goes through the stop-message path.
            while (true) {
                n++;
                appendLog("Send line " + n);
                // The statistic is incremented before the read, so the final pass that reaches end
                // of file also counts as a line.
                mStats.incrementCurrentLine();

                boolean userCancelled = this.isCancelled();

                if (userCancelled) {
                    appendLog("User cancelled the process");
                    errorMsg = App.getContext().getString(
                            R.string.exc_upd_upfw_process_cancelled);
                    throw new Exception(errorMsg);
                } // end if

                String line = fileReader.readLine();
                appendLog(" - " + line);
                if (line == null) {
                    appendLog(" - end of file");
                    break;
                } // end if
                // readLine strips the line terminator, so a newline is put back; a 20-character
                // line is therefore sent as 21 bytes.
                String lineOfData = line + '\n';
                byte[] lineToSend = HexUtil.stringToByteArray(lineOfData,
                        lineOfData.length());

                boolean dataSent = false;
                int i = 0;
                // Ten attempts per line at most; i is incremented at the top, so a timeout also
                // uses up an attempt and ten timeouts in a row fail the whole upload.
                while (!dataSent && i < 10) {
                    i++;
                    appendLog(" - attempt " + i);
                    // A line whose second character is '8', such as one beginning "S8", is treated
                    // as the last line.
                    boolean isLastLine = lineToSend[1] == '8';
                    byte[] r = sendReceiveDatagramPacket(lineToSend, 3000);
                    // An empty array means the helper hit a timeout or a socket error, and it is
                    // counted as a timeout error.
                    if (r.length == 0) {
                        appendLog("   - no response");
                        mStats.incrementCurrentLineTimeoutError();
                        continue;
                    } // end if
                    // A first byte of 0x06 counts as acknowledgement; copying 5 bytes stays in
                    // range because a non-empty reply is always the full 2000-byte buffer.
                    if (r[0] == 0x06) {
                        byte[] responseToShow = new byte[5];
                        System.arraycopy(r, 0, responseToShow, 0, 5);
                        appendLog("   - OK "
                                + HexUtil.byteArrayToHexString(responseToShow,
                                true));
                        dataSent = true;
                        continue;
                    } else if (isLastLine && r[0] == 'S' && r[1] == '8') {
                        appendLog("   - OK last line already sent");
                        dataSent = true;
                        continue;
                    } // end if
                    appendLog("   - KO - Response: "
                            + HexUtil.byteArrayToHexString(r, true));
                    // Any other reply counts as a response error, and the same bytes are sent
                    // again.
                    mStats.incrementCurrentLineResponseError();
                } // end while
                if (!dataSent) {
                    appendLog(" - unable to send data to instrument");
                    errorMsg = App.getContext().getString(
                            R.string.exc_upd_upfw_unable_to_send_data);
                    throw new Exception(errorMsg);
                } // end if
                // Reached only after the line was accepted, so progress is published once for each
                // accepted line.
                publishProgress(mStats);
            } // end while

            appendLog("Send commit message");
            // Sent only after end of file; its reply is logged but never checked, so the result is
            // a success whatever comes back.
            byte[] r = sendReceiveDatagramPacket(HexUtil.stringToByteArray(
                    "RST\r", "RST\r".length()), 3000);
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(r));

        } // end try
        catch (Exception e) {
            // Any exception lands here, including an IOException from readLine and an interruption
            // of the sleep, so every failure after the file was opened is reported the same way.
            error = true;
            message = e.getMessage();

            appendLog("Send stop message");
            // The length 19 counts every character of the string, including both carriage returns
            // and the newline; the reply is only logged.
            byte[] r = sendReceiveDatagramPacket(HexUtil.stringToByteArray(
                            "S804000001FA\rNOP_\r\n", 19), 3000
            );
            appendLog(" - Response: " + HexUtil.byteArrayToHexString(r));

        } // end catch
        finally {
            // The reader is closed on both success and failure; the early return above happens
            // before this try, while no reader exists.
            try {
                fileReader.close();
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
        } // end finally

        AsyncResponse asyncResponse = new AsyncResponse(mIdRequest,
                error, message, 0, null);

        return asyncResponse;
    } // end doInBackground

    /**
     * Binds a new socket to mServerPort as its local port and returns the whole 2000-byte buffer
     * whatever the datagram length. It returns an empty array on timeout, because
     * SocketTimeoutException is an IOException, and on any other logged error.
     */
    private byte[] receiveDatagramPacket(int timeout) {
        byte[] receivedData;

        DatagramSocket clientSocket = null;
        try {
            clientSocket = new DatagramSocket(mServerPort);
            receivedData = new byte[2000];

            clientSocket.setSoTimeout(timeout);
            DatagramPacket receivePacket = new DatagramPacket(receivedData,
                    receivedData.length);
            clientSocket.receive(receivePacket);

            // Setting the variable to null after closing keeps the finally block from closing the
            // socket twice; finally closes it only when an exception left it open.
            clientSocket.close();
            clientSocket = null;

            return receivedData;
        } catch (SocketException ex) {
            Log.e("FW_UP", "Socket Error: ", ex);
        } catch (IOException ex) {
            Log.e("FW_UP", "IO Error: ", ex);
        } catch (Exception ex) {
            Log.e("FW_UP", "Invalid response: ", ex);
        } finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }

        return new byte[0];
    }

    /**
     * Sends without waiting for a reply, from a socket bound to the same port number as the
     * target; errors are only logged, so the caller cannot tell whether the datagram left.
     */
    private void sendDatagramPacket(byte[] buf) {
        DatagramSocket clientSocket = null;
        try {
            Log.d("FW_UP", "SEN: " + HexUtil.byteArrayToHexString(buf));
            clientSocket = new DatagramSocket(mServerPort);
            DatagramPacket outPacket = new DatagramPacket(buf, buf.length,
                    mServerAddr, mServerPort);
            clientSocket.send(outPacket);
            clientSocket.close();
            clientSocket = null;
        } catch (SocketException ex) {
            Log.e("FW_UP", "Socket Error: ", ex);
        } catch (IOException ex) {
            Log.e("FW_UP", "IO Error: ", ex);
        } catch (Exception ex) {
            Log.e("FW_UP", "Invalid response: ", ex);
        } finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }
    }

    /**
     * Sends buf and waits up to timeout milliseconds for one reply on the same socket. It returns
     * the full 2000-byte buffer or an empty array, as receiveDatagramPacket does.
     */
    private byte[] sendReceiveDatagramPacket(byte[] buf, int timeout) {
        byte[] receivedData;

        DatagramSocket clientSocket = null;
        try {
            Log.d("FW_UP", "SEN: " + HexUtil.byteArrayToHexString(buf));
            clientSocket = new DatagramSocket(mServerPort);
            DatagramPacket outPacket = new DatagramPacket(buf, buf.length,
                    mServerAddr, mServerPort);
            receivedData = new byte[2000];
            DatagramPacket receivePacket = new DatagramPacket(receivedData,
                    receivedData.length);

            clientSocket.send(outPacket);

            // Set after the send, the timeout bounds only the wait for the reply.
            clientSocket.setSoTimeout(timeout);
            clientSocket.receive(receivePacket);

            clientSocket.close();
            clientSocket = null;

            return receivedData;
        } catch (SocketException ex) {
            Log.e("MANNAJA", "Socket Error: ", ex);
        } catch (IOException ex) {
            Log.e("MANNAJA", "IO Error: ", ex);
        } catch (Exception ex) {
            Log.e("MANNAJA", "Invalid response: ", ex);
        } finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }

        return new byte[0];
    }

}
