/*
 * Lists, deletes and uploads files on an instrument's modem, and uploads instrument firmware, from
 * a background task. doInBackground reads the AsyncMethod in params[0] and runs one of three
 * workflows, each returning an AsyncResponse whose error flag and message report failure. Control
 * commands (modem on/off, file stats, start transfer, delete) go through mStandarPacketExchanger
 * as InstrumentPackets, each tried at most three times. File content goes as ModemFilePacket
 * blocks written straight to wiFiConnection. The modem workflows switch the modem on first and off
 * at the end, an upload sends its start-transfer header before its content, and progress is
 * reported by republishing the shared mProgressUpdate object.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.modem;

import android.util.Log;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.connection.wifi.packet.ModemFilePacket;
import it.galvezo.easysetup.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adds to ModemFileUploader the TCP exchanges for each step; the connection, packet exchanger,
 * context, ACK/NACK packets, buffer size and packet-ID counter used here are all inherited from
 * it.
 */
public class ModemFileUploaderTcp extends ModemFileUploader {

    /**
     * Each raw response is read into an array of this many bytes, and the whole array, including
     * any unused trailing bytes, is logged and handed to the packet parsers.
     */
    private final int RESPONSE_BUFFER_SIZE = 800;

    public ModemFileUploaderTcp(Builder builder) {
        super(builder);
    }

    /**
     * Expects params[0] to be an AsyncMethod and params[1] an InstrumentConnection; params[2] must
     * be a FileDefinition[] for METHOD_SYNCH_FILES or a single FileDefinition for
     * METHOD_WRITE_INSTRUMENT_FW, otherwise the cast throws. METHOD_READ_FILE_INFO ignores
     * params[2].
     */
    @Override
    protected AsyncResponse doInBackground(Object... params) {
        AsyncResponse asyncResponse;
        AsyncMethod asyncMethod = (AsyncMethod) params[0];
        InstrumentConnection instrumentConnection = (InstrumentConnection) params[1];
        switch (asyncMethod) {
            case METHOD_SYNCH_FILES:
                asyncResponse = uploadModemFiles(instrumentConnection,(FileDefinition[])params[2]);
                break;
            case METHOD_READ_FILE_INFO:
                asyncResponse = getFilesInfo(instrumentConnection);
                break;
            case METHOD_WRITE_INSTRUMENT_FW:
                asyncResponse = uploadInstrumentFirmware(instrumentConnection, (FileDefinition)params[2]);
                break;
            default:
                // Any other AsyncMethod gives an error response with no data rather than an
                // exception.
                asyncResponse = new AsyncResponse(idRequest, true, "Invalid asyncMethod executing ModemFileUploaderTcp doInBackground", 0, null);
        }
        return asyncResponse;
    }

    /**
     * Runs the deletes and uploads inside one modem power cycle: modem on, then each file in array
     * order, then modem off. The FileDefinition objects are changed in place, so the caller's
     * array records which files were already deleted or uploaded even when a later file fails. On
     * success that same array is the response data.
     */
    private AsyncResponse uploadModemFiles(InstrumentConnection instrumentConnection, FileDefinition[] filesDefinition){
        // Tells the catch blocks whether the modem still has to be switched off, so a failure
        // before power-on sends no switch-off command.
        boolean modemOn = false;
        try {
            switchOnModem();
            // Set only after switchOnModem returns, because that method throws when the modem
            // cannot be switched on.
            modemOn = true;

            // Files are handled one at a time; the first failure stops the loop, and the files
            // after it are left untouched.
            for(int i=0; i< filesDefinition.length; i++){
                FileDefinition fileDefinition = filesDefinition[i];
                // A fresh progress object for each file resets progress to 0 and reports the file
                // as number i of length, counting from 0: the third of five files is sent as 2 of
                // 5.
                mProgressUpdate = new ProgressUpdate();
                mProgressUpdate.setFileName(fileDefinition.getFileName());
                mProgressUpdate.setTotalFiles(filesDefinition.length);
                mProgressUpdate.setCurrentFileNumber(i);
                mProgressUpdate.setProgress(0);
                mProgressUpdate.setSize(fileDefinition.getSize());
                publishProgress(mProgressUpdate);
                // Deleting takes priority: a file flagged to be deleted is removed from the modem
                // by its type and its content is never sent.
                if (fileDefinition.isToBeDeleted()){
                    removeFile(fileDefinition.getFileType());
                    fileDefinition.setDeleted();
                    filesDefinition[i] = fileDefinition;
                } else {
                    // Files already marked as uploaded are skipped, so running the same array
                    // again after a partial failure sends only what is left.
                    if (!fileDefinition.isUploaded()) {
                        sendStartTransferFileInfo(fileDefinition);
                        sendFileContent(fileDefinition);
                        fileDefinition.setUploaded(true);
                        filesDefinition[i] = fileDefinition;
                    }
                }
            }
            // Cleared before the switch-off so that, if switchOffModem itself throws, the catch
            // does not try a second switch-off.
            modemOn = false;
            switchOffModem();
        } catch (StopException se){
            // A cancellation is reported with the StopException message as the error, after the
            // modem is switched off if it was on.
            appendLog("User cancelled the process");
            if (modemOn) switchOffModemQuietly();
            return new AsyncResponse(idRequest, true, se.getMessage(), 0, null);
        } catch (Exception e) {
            // Any other failure, whether a timeout, an instrument error code or a check mismatch,
            // ends the whole batch with that exception's message.
            appendLog(" - Exception: "+e.getMessage());
            e.printStackTrace();
            if (modemOn) switchOffModemQuietly();
            return new AsyncResponse(idRequest, true, e.getMessage(), 0, null);
        }
        appendLog(" End of process");
        // Success carries the updated FileDefinition array as data with an empty message.
        return new AsyncResponse(idRequest, false, "", 0, filesDefinition);
    }

    /**
     * Asks the instrument for the list of files stored on the modem and returns it as a
     * FileDefinition array. The list first holds one placeholder per certificate or key type,
     * marked uploaded and deleted, followed by one entry for each record in the reply. So a type
     * stored on the modem shows up twice, once as placeholder and once with its real name, size
     * and checksum.
     */
    private AsyncResponse getFilesInfo(InstrumentConnection instrumentConnection){
        ArrayList<FileDefinition> fileDefinitionList = new ArrayList<>();
        FileDefinition[] fileDefinitions;
        FileType[] fileTypes = new FileType[]{FileType.SERVER_CERTIFICATE, FileType.CLIENT_CERTIFICATE, FileType.CLIENT_KEY, FileType.INTERMEDIATE_CERTIFICATE};
        for (FileType fileType: fileTypes){
            // Placeholders have an empty name, size 0 and checksum 0.
            FileDefinition fileDefinition = new FileDefinition(fileType,"", 0, 0);
            fileDefinition.setUploaded(true);
            fileDefinition.setDeleted();
            fileDefinitionList.add(fileDefinition);
        }

        try {
            switchOnModem();
            AsyncResponse asyncResponse;
            RawStruct structure = new RawStruct(0);
            // The stats request carries a zero-length RawStruct as its payload.
            InstrumentPacket packet = new InstrumentPacket(10, Operation.CMD_MODEM_FILE_STATS, instrumentConnection.getIdInstrument(), structure);

            // Loops until a CMD_MODEM_FILE_STATS reply is parsed; a reply flagged as an error,
            // such as a timeout, only triggers another pass.
            boolean finito = false;
            int numRetry = 0;
            while (!finito){
                mProgressUpdate = new ProgressUpdate();
                mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_request_info_file));
                publishProgress(mProgressUpdate);
                numRetry++;
                // The fourth pass stops with a "no response" error after switching the modem off,
                // so at most three requests are sent, each waiting up to 20000 ms.
                if (numRetry>3){
                    appendLog(" - Troppi tentativi");
                    String err = ctx.getString(R.string.mdm_file_uploader_err_request_info_file_no_response);
                    switchOffModemQuietly();
                    return new AsyncResponse(idRequest, true, err, 0, null);
                } else {
                    appendLog("Send get info file ("+numRetry+"/3)");
                    asyncResponse = mStandarPacketExchanger.synchSendAndListen(packet, 20000);
                    if (!asyncResponse.isError()) {
                        InstrumentPacket pkt = (InstrumentPacket) asyncResponse.getData();
                        // An ANSW_CODED_STRING reply is acknowledged, decoded into a message
                        // through instrumentMessageUtil and returned as the error; any other
                        // unexpected operation is reported with its 16-bit id in hex.
                        switch (pkt.getOperation()) {
                            case ANSW_CODED_STRING:
                                //invio ack
                                mStandarPacketExchanger.synchSend(mAckPacket);
                                String codedResponse = HexUtil.byteArrayToString(pkt.getStructure().getBytes());
                                String errMsg = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                                appendLog(" - KO: " + errMsg);
                                appendLog(" - send ack");
                                switchOffModemQuietly();
                                return new AsyncResponse(idRequest, true, errMsg, 0, null);
                            // The reply payload is a sequence of records, each a 6-byte header
                            // (type byte, 4-byte length, checksum byte) followed by the file name
                            // bytes and a 0 terminator.
                            case CMD_MODEM_FILE_STATS:
                                appendLog(" - " + HexUtil.byteArrayToHexString(pkt.getBytes(), true));
                                appendLog(" - OK");
                                byte[] bytes = pkt.getStructure().getBytes();
                                boolean typeLenCs = true;
                                int type = 0;
                                int fileLen = 0;
                                int checkSum = 0;
                                int j = 0;
                                String fileName = "";
                                // typeLenCs toggles between reading a header and reading name
                                // bytes. Example: a record of type 2 named "ab" takes 9 bytes; j
                                // moves 0 to 6 after the header, then 7 and 8 for the name, then 9
                                // past the terminator.
                                while (j < bytes.length) {
                                    if (typeLenCs) {
                                        type = bytes[j];
                                        byte b[] = new byte[4];
                                        System.arraycopy(bytes, j + 1, b, 0, b.length);
                                        // The four length bytes at offsets 1 to 4 are converted by
                                        // HexUtil.byteArrayToInt.
                                        fileLen = HexUtil.byteArrayToInt(b);
                                        checkSum = bytes[j + 5];
                                        // j now points at the first name byte, and the next loop
                                        // passes collect characters until a 0 byte.
                                        j = j + 6;
                                        typeLenCs = false;
                                    } else {
                                        // A 0 byte closes the current name and turns the just-read
                                        // header, length and name into an entry.
                                        if (bytes[j] == 0) {
                                            //fileName terminato
                                            //aggiungo il fileDefinition
                                            try {
                                                // Any exception while building an entry drops that
                                                // record only; parsing goes on with the next header.
                                                FileDefinition fd = new FileDefinition(FileType.get((byte) type), fileName, fileLen, checkSum);
                                                fd.setUploaded(true);
                                                fileDefinitionList.add(fd);
                                            } catch (Exception e){}
                                            j++;
                                            fileName = "";
                                            typeLenCs = true;
                                        } else {
                                            // Each name byte becomes a single char appended to the
                                            // name, one byte per character.
                                            fileName = fileName + new Character((char) bytes[j]);
                                            j++;
                                        }
                                    }
                                }
                                // Leaving the loop after one parsed reply lets the normal
                                // switch-off and the success response follow.
                                finito = true;
                                break;
                            default:
                                String opHex = String.format("0x%04X", pkt.getOperation().getId() & 0xFFFF);
                                String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                                appendLog(" - KO: " + err);
                                switchOffModemQuietly();
                                return new AsyncResponse(idRequest, true, err, 0, null);
                        }
                    }
                }
            }
            // If this switch-off throws, the exception goes to the catch below and the whole call
            // is reported as an error, even though the file list was already read.
            switchOffModem();
        } catch (Exception e){
            appendLog(" - Exception: "+e.getMessage());
            e.printStackTrace();
            // The catch does not switch the modem off, so the modem stays on when switchOnModem or
            // switchOffModem throws.
            return new AsyncResponse(idRequest, true, e.getMessage(), 0, null);
        }
        appendLog(" End of process");
        // The placeholders come first, then the reply's records in the order they were received.
        fileDefinitions = fileDefinitionList.toArray(new FileDefinition[]{});
        return new AsyncResponse(idRequest, false, "", 0, fileDefinitions);
    }

    /**
     * Uploads one firmware file in the same two steps as a modem file, start-transfer header and
     * then content blocks, but without switching the modem on or off. It is reported as file 0 of
     * 1. On cancellation a CMD_CANCEL packet is sent to the instrument before the error is
     * returned.
     */
    private AsyncResponse uploadInstrumentFirmware(InstrumentConnection instrumentConnection, FileDefinition fileDefinition){
        try {
            mProgressUpdate = new ProgressUpdate();
            mProgressUpdate.setFileName(fileDefinition.getFileName());
            mProgressUpdate.setTotalFiles(1);
            mProgressUpdate.setCurrentFileNumber(0);
            mProgressUpdate.setProgress(0);
            mProgressUpdate.setSize(fileDefinition.getSize());
            publishProgress(mProgressUpdate);

            sendStartTransferFileInfo(fileDefinition);
            sendFileContent(fileDefinition);
            fileDefinition.setUploaded(true);
        } catch (StopException stopException) {
            appendLog("User cancelled the process");
            // Sent only for user cancellation; other failures return straight away without
            // notifying the instrument.
            sendCancelProcessCommand();
            return new AsyncResponse(idRequest, true, stopException.getMessage(), 0, null);
        } catch (Exception e) {
            appendLog(" - Exception: "+e.getMessage());
            e.printStackTrace();
            // On success the data is the same FileDefinition, now marked as uploaded.
            return new AsyncResponse(idRequest, true, e.getMessage(), 0, null);
        }
        appendLog(" End of process");
        return new AsyncResponse(idRequest, false, "", 0, fileDefinition);
    }

    /**
     * Sends the switch-on command up to three times, waiting 7500 ms for each reply. Replies
     * flagged as errors are retried, CMD_OK ends the loop, and a coded error or an unexpected
     * operation throws at once without retrying. After three failed sends it throws a localized
     * error.
     */
    private void switchOnModem() throws Exception {
        Operation op;
        EmptyStruct structure;
        InstrumentPacket packet;

        structure = new EmptyStruct();

        packet = new InstrumentPacket(10, Operation.CMD_SWITCH_ON_MODEM, instrumentConnection.getIdInstrument(), structure);
        boolean finito = false;
        int numRetry = 0;
        while (!finito) {
            mProgressUpdate = new ProgressUpdate();
            mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_switching_on_modem));
            // Each attempt restarts a 20-unit countdown on the progress object, which is stopped
            // and republished once the exchange returns, whatever the result.
            mProgressUpdate.startCountDown(20);
            publishProgress(mProgressUpdate);

            numRetry++;
            // The check comes after the increment, so the fourth pass throws without sending:
            // three sends in all.
            if (numRetry > 3) {
                appendLog(" - Troppi tentativi");
                String err = ctx.getString(R.string.mdm_file_uploader_err_switching_on_modem);
                throw new Exception(err);
            } else {
                appendLog("Send switch ON modem ("+numRetry+"/3)");

                // A timeout or transport failure shows up as an error response rather than an
                // exception, which is why it leads to another attempt.
                AsyncResponse asyncResponse = mStandarPacketExchanger.synchSendAndListen(packet, 7500);
                mProgressUpdate.stopCountDown();
                publishProgress(mProgressUpdate);
                if (!asyncResponse.isError()) {
                    InstrumentPacket pkt = (InstrumentPacket) asyncResponse.getData();
                    op = pkt.getOperation();
                    switch (op) {
                        case CMD_OK:
                            appendLog(" - OK");
                            finito = true;
                            break;
                        // The coded payload is converted to a string and decoded through
                        // instrumentMessageUtil, and the resulting text becomes the exception
                        // message.
                        case ANSW_CODED_STRING:
                            String codedResponse = HexUtil.byteArrayToString(pkt.getStructure().getBytes());
                            String errCode = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                            appendLog(" - KO: " + errCode);
                            throw new Exception(errCode);
                        default:
                            String opHex = String.format("0x%04X", pkt.getOperation().getId() & 0xFFFF);
                            String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                            appendLog(" - KO: " + err);
                            throw new Exception(err);
                    }
                }
            }
        }
    }

    /**
     * Sends the switch-off command with the same three-attempt, 7500 ms scheme as switchOnModem.
     * Here a CMD_OK reply is answered with an ACK packet before returning, and so is a coded error
     * reply before it throws.
     */
    private void switchOffModem() throws Exception {
        Operation op;
        EmptyStruct structure;
        InstrumentPacket packet;
        structure = new EmptyStruct();
        packet = new InstrumentPacket(11, Operation.CMD_SWITCH_OFF_MODEM, instrumentConnection.getIdInstrument(), structure);
        boolean finito = false;
        int numRetry = 0;
        while (!finito) {
            numRetry++;
            if (numRetry>3){
                appendLog(" - Troppi tentativi");
                String err = ctx.getString(R.string.mdm_file_uploader_err_switching_off_modem);
                throw new Exception(err);
            } else {
                appendLog("Send switch OFF modem ("+numRetry+"/3)");
                AsyncResponse synchAsyncResponse = mStandarPacketExchanger.synchSendAndListen(packet, 7500);
                if (!synchAsyncResponse.isError()) {
                    InstrumentPacket pkt = (InstrumentPacket) synchAsyncResponse.getData();
                    op = pkt.getOperation();

                    switch (op) {
                        case CMD_OK:
                            // The ACK is sent before the loop ends; if synchSend throws, the
                            // exception leaves this method even though the modem already answered
                            // OK.
                            mStandarPacketExchanger.synchSend(mAckPacket);
                            appendLog(" - OK");
                            appendLog(" - send ACK");
                            finito = true;
                            break;
                        case ANSW_CODED_STRING:
                            //invio ack
                            mStandarPacketExchanger.synchSend(mAckPacket);
                            // The ACK has already been sent, so the error is thrown only after the
                            // instrument has been answered.
                            String codedResponse = HexUtil.byteArrayToString(pkt.getStructure().getBytes());
                            String errCode = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                            appendLog(" - KO: " + errCode);
                            appendLog(" - send ACK");
                            throw new Exception(errCode);
                        default:
                            String opHex = String.format("0x%04X", pkt.getOperation().getId() & 0xFFFF);
                            String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                            appendLog(" - KO: " + err);
                            throw new Exception(err);
                    }
                }
            }
        }
    }

    /**
     * Best-effort switch-off used on error paths: a failure is only logged, so the first error
     * stays the one reported to the caller.
     */
    private void switchOffModemQuietly() {
        try {
            switchOffModem();
        } catch (Exception e) {
            appendLog(" - Exception: " + e.getMessage());
        }
    }

    /**
     * Announces an upload by sending the file type, size, checksum and name, and waits for CMD_OK.
     * It is tried up to three times with a 20000 ms wait each, and the cancel flag is checked
     * before every attempt. A coded error or an unexpected reply throws at once, and a missing
     * reply three times throws a "no response" error.
     */
    private void sendStartTransferFileInfo(FileDefinition fileDefinition) throws Exception {
        Operation op;
        RawStruct structure;
        InstrumentPacket packet;

        boolean finito;
        int numRetry;

        finito = false;
        numRetry=0;

        // The name is converted for exactly its String length, and no terminator is added here,
        // unlike the 0-terminated names in the stats reply.
        byte[] fileNameBytes = HexUtil.stringToByteArray(fileDefinition.getFileName(), fileDefinition.getFileName().length());
        // Payload layout: byte 0 type id, bytes 1 to 4 size, byte 5 checksum, then the name. A
        // 6-character name gives 12 bytes, with the name at offsets 6 to 11.
        structure = new RawStruct(fileNameBytes.length+6);
        byte[] data = new byte[fileNameBytes.length+6];
        data[0] = (byte) fileDefinition.getFileType().getId();
        // The size is written in 4 bytes and the checksum in 1 by HexUtil.longToByteArray,
        // matching the header read in getFilesInfo.
        byte[] fileLenBytes = HexUtil.longToByteArray(fileDefinition.getSize(), 4);
        byte[] cs = HexUtil.longToByteArray(fileDefinition.getCheckSum(), 1);
        System.arraycopy(fileLenBytes, 0, data, 1,  fileLenBytes.length);
        System.arraycopy(cs, 0, data, 5,  cs.length);
        System.arraycopy(fileNameBytes, 0, data, 6, fileNameBytes.length);
        // The layout is built in a separate array and stored as the structure's DATA value, so the
        // structure is sized to the same name length plus 6.
        structure.setValue("DATA", data, null);

        packet = new InstrumentPacket(17, Operation.CMD_UPLOAD_MODEM_FILE, instrumentConnection.getIdInstrument(), structure);
        while (!finito){
            // Checked at the top of each pass, so a cancellation is noticed before the first send
            // and between retries, but not during a 20000 ms wait.
            if (isCancelled())
                throw new StopException();

            mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_request_send_file));
            publishProgress(mProgressUpdate);
            numRetry ++;
            if (numRetry>3) {
                appendLog(" - Troppi tentativi");
                String err = ctx.getString(R.string.mdm_file_uploader_err_request_send_file_no_response);
                throw new Exception(err);
            } else {
                appendLog("Send start transfer file ("+numRetry+"/3)");
                appendLog(" - "+HexUtil.byteArrayToHexString(packet.getBytes(), true));
                AsyncResponse synchAsyncResponse = mStandarPacketExchanger.synchSendAndListen(packet, 20000);
                if (!synchAsyncResponse.isError()) {
                    InstrumentPacket pkt = (InstrumentPacket) synchAsyncResponse.getData();
                    op = pkt.getOperation();
                    switch (op) {
                        case CMD_OK:
                            appendLog(" - OK");
                            finito = true;
                            break;
                        case ANSW_CODED_STRING:
                            //invio ack
                            mStandarPacketExchanger.synchSend(mAckPacket);
                            String codedResponse = HexUtil.byteArrayToString(pkt.getStructure().getBytes());
                            String errCode = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                            appendLog(" - KO: " + errCode);
                            appendLog(" - send ack");
                            throw new Exception(errCode);
                        default:
                            String opHex = String.format("0x%04X", pkt.getOperation().getId() & 0xFFFF);
                            String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                            appendLog(" - KO: " + err);
                            throw new Exception(err);
                    }
                }
            }
        }
    }
    
    /**
     * Streams the file content as ModemFilePacket CMD_WRITE blocks straight over wiFiConnection,
     * then checks the size and checksum reported by the instrument. Each row of getContent() is
     * cut into blocks of at most mBufferSize bytes, and each block is tried up to four times. A
     * retry of the same block reuses its packet ID. After the last row the method answers the
     * instrument with an ACK, or with a NACK and an exception when the reported size or checksum
     * does not match.
     */
    private void sendFileContent(FileDefinition fileDefinition) throws Exception {
        ModemFilePacket.Builder modemFilePacketBuilder = new ModemFilePacket.Builder(instrumentConnection);
        // A separate builder is used only to parse incoming responses, so the outgoing builder
        // keeps its CMD_WRITE command and settings.
        ModemFilePacket.Builder modemFilePacketResponseBuilder = new ModemFilePacket.Builder(instrumentConnection);

        ModemFilePacket modemFilePacket;

        modemFilePacketBuilder.setCommand(ModemFilePacket.Command.CMD_WRITE);

        appendLog("Start transmission "+fileDefinition.getFileType()+" "+fileDefinition.getFileName());
        mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_sending_file));
        publishProgress(mProgressUpdate);

        // Counts bytes over all rows and feeds the progress value; a block is counted before it is
        // sent, so progress can run ahead of what the instrument has acknowledged.
        int transmittedBytes = 0;
        boolean success;
        byte[][] fileBytes = fileDefinition.getContent();
        // Holds the packet ID of the current block so every retry of that block sends the same ID.
        int lasId = 0;
        // Both stay 0 until an ANSW_MDM_FILE_END reply fills them, and they carry across rows, so
        // the final check uses the last such reply received.
        long fileCheckSum=0;
        long fileSize = 0;
        for (int i = 0; i < fileBytes.length; i++) {
            byte[] rowContentArray = fileBytes[i];
            appendLog("row "+(i+1)+"/"+fileBytes.length);
            boolean lastRow = false;
            int blockCount=0;
            // lastRow here means the last block of the current row. It ends the loop once a block
            // reaches the row's end.
            while (!lastRow) {
                blockCount ++;
                appendLog("Send row "+(i)+" block "+blockCount);
                int startPos;
                int endPos;
                int rowContentArrayLength;
                byte currentByteArray[];
                rowContentArrayLength = rowContentArray.length;

                // Blocks are taken by index. Example: with mBufferSize 256 and a 600-byte row,
                // block 1 is 0-255, block 2 is 256-511, block 3 is 512-599, and lastRow turns true
                // on block 3 because 600 >= 600.
                startPos = mBufferSize * (blockCount - 1);
                endPos = startPos + mBufferSize;
                // Only a zero-length row reaches the else branch, since any other row sets lastRow
                // on its final block and the loop stops before startPos can reach the row length.
                if (startPos < rowContentArrayLength) {
                    endPos = Math.min(endPos, rowContentArrayLength);
                    currentByteArray = Arrays.copyOfRange(rowContentArray, startPos, endPos);
                    appendLog(" - chars " + startPos + "-" + (endPos - 1) + " of " + rowContentArrayLength);
                    // When the row length is an exact multiple of mBufferSize, the final full
                    // block already ends the row, so no empty block is sent.
                    lastRow = endPos >= rowContentArrayLength;
                    transmittedBytes += (endPos - startPos);
                    mProgressUpdate.setProgress(transmittedBytes);
                    publishProgress(mProgressUpdate);

                    success = false;
                    boolean rowTransmitted = false;
                    // errori segnalati dallo strumento: interrompo senza ritentare
                    boolean fatalError = false;
                    // With count starting at 0 and the test count <= 3, a block gets at most four
                    // attempts.
                    int count = 0;
                    // Each attempt ends in one of three ways: success (ACK or a valid file-end
                    // reply), a caught exception that allows a retry, or a fatal error that is
                    // thrown on.
                    while (!success && (count <= 3) && !rowTransmitted){
                        //comando di annullamento
                        if (isCancelled()){
                            throw new StopException();
                        }
                        count++;
                        appendLog(" - attempt "+count);
                        // A new ID is taken from getPacketIdAndNext only on the first attempt, so
                        // the instrument can recognise a resent block by its repeated ID.
                        if(count==1) {
                            lasId = getPacketIdAndNext();
                            appendLog("  - new packet ID: "+lasId);
                        } else
                            appendLog("  - same packet ID: "+lasId);
                        modemFilePacketBuilder.setPacketId(lasId);
                        modemFilePacketBuilder.setPayload(currentByteArray);
                        modemFilePacket = modemFilePacketBuilder.create();
                        try {

                            // The connection is opened again on every attempt, because a failed
                            // attempt closes it in the catch below.
                            wiFiConnection.openConnection();
                            appendLog("SEND " + HexUtil.byteArrayToHexString(modemFilePacket.getBytes(), true));
                            wiFiConnection.sendBuffer(modemFilePacket.getBytes());
                            appendLog(" - sent");
                            appendLog("Waiting response...");
                            byte[] bytes = new byte[RESPONSE_BUFFER_SIZE];
                            int responseTimeout = 3000;
                            // Only the last block of a row of a MODEM_APP file waits 20000 ms,
                            // with a 20-unit countdown shown; every other block waits 3000 ms.
                            if ((lastRow)&&(fileDefinition.getFileType()==FileType.MODEM_APP)){
                                mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_checking_file));
                                mProgressUpdate.startCountDown(20);
                                publishProgress(mProgressUpdate);
                                responseTimeout = 20000;
                            }
                            wiFiConnection.setConnectionTimeOut(responseTimeout);
                            wiFiConnection.receiveBuffer(bytes);
                            appendLog("RESPONSE " + HexUtil.byteArrayToHexString(bytes, true));
                            mProgressUpdate.stopCountDown();
                            publishProgress(mProgressUpdate);

                            //verifico eventuale risposta con errore
                            if (bytes[0]==(byte)0x46) {
                                // A response starting with byte 0x46 is parsed as an
                                // InstrumentPacket built with the instrument and firmware info;
                                // any other response is parsed as a ModemFilePacket.
                                InstrumentPacket instrumentPacket = new InstrumentPacket(instrumentConnection.getInstrument(),instrumentConnection.getFwInfo(),bytes);
                                switch (instrumentPacket.getOperation()){
                                    case ANSW_CODED_STRING:
                                        String codedResponse = HexUtil.byteArrayToString(instrumentPacket.getStructure().getBytes());
                                        String errCode = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                                        appendLog(" - KO: " + errCode);
                                        //invio ack
                                        mStandarPacketExchanger.synchSend(mAckPacket);
                                        // Marked fatal before throwing, so the catch rethrows it
                                        // instead of retrying: an error code from the instrument
                                        // ends the upload after it is acknowledged.
                                        fatalError = true;
                                        throw new Exception(errCode);
                                    // The file-end reply ends the block's retries and sets both
                                    // flags.
                                    case ANSW_MDM_FILE_END:
                                        byte[] fileEndContentBytes = instrumentPacket.getStructure().getBytes();
                                        // The payload must be exactly 5 bytes, a 4-byte unsigned
                                        // size and 1 unsigned checksum byte; any other length is a
                                        // fatal error.
                                        if (fileEndContentBytes.length==5){
                                            byte fileSizeBytes[] = new byte[4];
                                            System.arraycopy(fileEndContentBytes, 0, fileSizeBytes, 0, fileSizeBytes.length);
                                            // Read as unsigned, so a size with the top bit set
                                            // stays positive as a long.
                                            fileSize = HexUtil.byteArrayToLongUnsigned(fileSizeBytes);
                                            fileCheckSum = HexUtil.byteToLongUnsigned(fileEndContentBytes[4]);
                                            success=true;
                                            rowTransmitted = true;
                                        } else {
                                            String err = ctx.getString(R.string.mdm_file_uploader_err_invalid_check_response, HexUtil.byteArrayToHexString(fileEndContentBytes,true));
                                            appendLog(" - KO: " + err);
                                            fatalError = true;
                                            throw new Exception(err);
                                        }
                                        break;
                                    // An unexpected operation is not marked fatal, so the catch
                                    // closes the connection and the block is tried again.
                                    default:
                                        String opHex = String.format("0x%04X", instrumentPacket.getOperation().getId() & 0xFFFF);
                                        String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                                        appendLog(" - KO: " + err);
                                        throw new Exception(err);
                                }
                            } else {
                                // For ModemFilePacket responses only CMD_ACK counts as success;
                                // any other command, treated as a NACK, leads to another attempt
                                // with the same packet ID.
                                modemFilePacket = modemFilePacketResponseBuilder.create(bytes);
                                switch (modemFilePacket.getCommand()) {
                                    case CMD_ACK:
                                        appendLog(" cmd ACK (OK)");
                                        success = true;
                                        break;
                                    default:
                                        appendLog(" CMD NACK");
                                        success = false;
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Timeouts, send failures and non-fatal reply errors all end up here:
                            // the connection is closed, success is cleared, and the loop decides
                            // whether to retry.
                            appendLog("Exception: " + e.getMessage());
                            appendLog("Trying to close connection...");
                            wiFiConnection.closeConnection();
                            appendLog(" - closed");
                            success = false;
                            e.printStackTrace();
                            // Only errors the instrument reported, a coded error or a malformed
                            // file-end reply, propagate at once.
                            if (fatalError) {
                                throw e;
                            }
                        }
                    }
                    // Reached after four failed attempts, or after a NACK on the fourth attempt,
                    // and ends the whole upload with a localized error.
                    if (!success) {
                        appendLog(" - unable to send data to instrument");
                        throw new Exception(App.getContext().getString(R.string.exc_upd_upfw_unable_to_send_data));
                    }
                } else {
                    // Leaves the block loop for an empty row without sending anything.
                    appendLog(" - end of row");
                    break;
                }
            } //fine invio riga
            appendLog("fine while");
        } //fine for delle righe
        //verifica dimensioni e check del file
        appendLog(" Checking file info");
        mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_checking_file_response));
        mProgressUpdate.setSize(0);
        publishProgress(mProgressUpdate);

        // If no file-end reply arrived, fileSize is still 0, so any file with a non-zero expected
        // size fails here.
        if (fileDefinition.getSize()!=fileSize){
            appendLog(" - invalid response length. Computed: "+fileDefinition.getSize()+" received: "+fileSize);
            String err = ctx.getString(R.string.mdm_file_uploader_err_invalid_file_length);
            //invio nack
            mStandarPacketExchanger.synchSend(mNackPacket);
            throw new Exception(err);
        }
        // The expected checksum is compared as a long with the unsigned byte from the file-end
        // reply, so a file whose checksum is 200 must receive byte 0xC8.
        if (fileDefinition.getCheckSum()!=fileCheckSum){
            appendLog(" - invalid response checksum. Computed: "+fileDefinition.getCheckSum()+" received: "+fileCheckSum);
            String err = ctx.getString(R.string.mdm_file_uploader_err_invalid_file_checksum);
            //invio nack
            mStandarPacketExchanger.synchSend(mNackPacket);
            throw new Exception(err);
        }
        // Both checks passed, so the ACK below confirms the file to the instrument.
        appendLog(" - OK");
        appendLog(" - send ACK");
        //invio ack
        mStandarPacketExchanger.synchSend(mAckPacket);
    }

    /**
     * Asks the instrument to delete the modem file of the given type, sending the type id as the
     * only payload byte. It is tried up to three times with a 20000 ms wait each. Success is a
     * reply that echoes CMD_DELETE_MODEM_FILE; a coded error is acknowledged and thrown, and an
     * unexpected operation throws at once.
     */
    private void removeFile(FileType fileType) throws Exception{
        Operation op;
        RawStruct structure;
        InstrumentPacket packet;

        boolean finito;
        int numRetry;
        finito = false;
        numRetry=0;

        structure = new RawStruct(1);
        structure.setValue("DATA", new byte[] {(byte)fileType.getId()}, null);

        // Unlike sendStartTransferFileInfo, this loop does not check for cancellation, so a delete
        // already started runs to its end.
        packet = new InstrumentPacket(18, Operation.CMD_DELETE_MODEM_FILE, instrumentConnection.getIdInstrument(), structure);
        while (!finito){
            mProgressUpdate.setMessage(ctx.getString(R.string.mdm_file_uploader_msg_deleting_file));
            publishProgress(mProgressUpdate);
            numRetry ++;
            if (numRetry>3) {
                appendLog(" - Troppi tentativi");
                String err = ctx.getString(R.string.mdm_file_uploader_err_deleting_file);
                throw new Exception(err);
            } else {
                appendLog("Send remove file ("+numRetry+"/3)");
                appendLog(" - "+HexUtil.byteArrayToHexString(packet.getBytes(), true));
                AsyncResponse synchAsyncResponse = mStandarPacketExchanger.synchSendAndListen(packet, 20000);
                if (!synchAsyncResponse.isError()) {
                    InstrumentPacket pkt = (InstrumentPacket) synchAsyncResponse.getData();
                    op = pkt.getOperation();
                    switch (op) {
                        // The confirming reply carries the same operation as the request and is
                        // only logged; its payload is not checked.
                        case CMD_DELETE_MODEM_FILE:
                            appendLog(" - " + HexUtil.byteArrayToHexString(pkt.getBytes(), true));
                            appendLog(" - OK");
                            finito = true;
                            break;
                        case ANSW_CODED_STRING:
                            //invio ack
                            mStandarPacketExchanger.synchSend(mAckPacket);
                            String codedResponse = HexUtil.byteArrayToString(pkt.getStructure().getBytes());
                            String errCode = instrumentMessageUtil.decodeInstrumentMessage(codedResponse);
                            appendLog(" - KO: " + errCode);
                            appendLog(" - send ack");
                            throw new Exception(errCode);
                        default:
                            String opHex = String.format("0x%04X", pkt.getOperation().getId() & 0xFFFF);
                            String err = ctx.getString(R.string.dialog_unmanaged_response, opHex);
                            appendLog(" - KO: " + err);
                            throw new Exception(err);
                    }
                }
            }
        }
    }
    /**
     * Best-effort cancellation: sends one CMD_CANCEL ModemFilePacket under a fresh packet ID and
     * waits up to 3000 ms for a reply. The reply is only logged, and any failure is logged,
     * followed by an attempt to close the connection, and then swallowed. So this method never
     * throws and never changes the result of the upload it ends.
     */
    private void sendCancelProcessCommand(){
        ModemFilePacket modemFilePacket;
        ModemFilePacket.Builder modemFilePacketBuilder = new ModemFilePacket.Builder(instrumentConnection);
        ModemFilePacket.Builder modemFilePacketResponseBuilder = new ModemFilePacket.Builder(instrumentConnection);
        modemFilePacketBuilder.setCommand(ModemFilePacket.Command.CMD_CANCEL);

        int lasId;
        try {
            // Takes the next ID from the shared counter, so the cancel never reuses the ID of the
            // block that was interrupted.
            lasId = getPacketIdAndNext();
            modemFilePacketBuilder.setPacketId(lasId);
            modemFilePacket = modemFilePacketBuilder.create();
            wiFiConnection.openConnection();
            Log.e("GPTP", "SEND " + HexUtil.byteArrayToHexString(modemFilePacket.getBytes(), true));
            wiFiConnection.sendBuffer(modemFilePacket.getBytes());
            Log.e("GPTP", "Waiting response...");
            byte[] bytes = new byte[RESPONSE_BUFFER_SIZE];
            int responseTimeout = 3000;
            wiFiConnection.setConnectionTimeOut(responseTimeout);
            // The reply is read only so it can be logged to the Android log; neither its command
            // nor its content is checked.
            wiFiConnection.receiveBuffer(bytes);
            Log.e("GPTP", "RESPONSE " + HexUtil.byteArrayToHexString(bytes, true));
        } catch (Exception e) {
            // Logging here goes to the Android log under its own tag rather than through
            // appendLog, so it does not appear in the uploader's own log.
            Log.e("GPTP", "Exception: " + e.getMessage());
            try {
                wiFiConnection.closeConnection();
            } catch (Exception e1) {

            }
            e.printStackTrace();
        }
        // Logged on both the normal and the failed path, marking the end of the cancellation
        // attempt.
        Log.e("GPTP", "END****");
    }

}
