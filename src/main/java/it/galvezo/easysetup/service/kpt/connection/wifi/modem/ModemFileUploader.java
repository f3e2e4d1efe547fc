/*
 * An abstract AsyncTask base for sending files to an instrument's Wi-Fi modem over an
 * InstrumentConnection. The constructor, fed by the Builder, resolves the server address and port,
 * sets up optional upload logging, builds the Wi-Fi connection, the ACK/NACK packets and a packet
 * exchanger, and sizes the payload buffer. Each public entry point records the request id and
 * calls execute with an AsyncMethod tag plus arguments, which AsyncTask hands to doInBackground.
 * Cancellation, progress and completion are then relayed to the delegate under that same id.
 * FileDefinition holds each file's chunks, size and 8-bit checksum, and ProgressUpdate turns
 * progress state into wait dialog text.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.modem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.CallSuper;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.service.kpt.connection.wifi.packet.ModemFilePacket;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class ModemFileUploader extends AsyncTask<Object, Object, AsyncResponse> {

    protected final String TAG = "ModemFileUploader";

    protected ModemFilePacket modemFilePacket;
    protected InstrumentConnection instrumentConnection;
    protected AsyncManager delegate;
    protected InetAddress serverAddress;
    protected int serverPort;
    protected boolean mLogActive;
    protected LoggerUtil mLoggerUtil;
    protected WiFiConnection wiFiConnection;
    protected StandardPacketExchanger standardPacketExchanger;
    /**
     * Payload limit per packet, set in the constructor to the Wi-Fi module buffer size minus 5;
     * for example, a buffer size of 1024 gives 1019.
     */
    protected final int mBufferSize;

    protected Context ctx;
    /**
     * Built once in the constructor with the REQUEST_ACK and REQUEST_NACK ids, the instrument id
     * and an empty body, so the same packets can be reused.
     */
    InstrumentPacket mAckPacket;
    InstrumentPacket mNackPacket;

    protected InstrumentMessageUtil instrumentMessageUtil;

    protected final int REQUEST_SWITCH_ON_MODEM = 10;
    protected final int REQUEST_SWITCH_OFF_MODEM = 11;
    protected final int REQUEST_ACK = 15;
    protected final int REQUEST_NACK = 16;
    protected final int REQUEST_UPLOAD_MODEM_FILE = 17;
    protected final int REQUEST_DELETE_MODEM_FILE = 18;

    /**
     * Created in the constructor from the same connection and delegate as the rest of the task.
     */
    StandardPacketExchanger mStandarPacketExchanger;

    protected int idRequest;
    protected InstrumentPacket instrumentPacket;

    /**
     * Shared progress state that is read back when the wait dialog is refreshed.
     */
    protected ProgressUpdate mProgressUpdate = new ProgressUpdate();

    public static class ProgressUpdate {
        /**
         * Ticks per second in countdown mode; this matches the 250 ms delay used to reschedule
         * updateWaitProgressDialog.
         */
        private final int stepsPerSecond = 4;

        // Name of the file shown under the message
        String fileName = "";
        // Message to display
        String message = "";
        // Total number of files to upload
        int totalFiles = 0;
        // Progress update: current file being processed
        int currentFileNumber = 0;
        // Progressing bar: current progress
        int progress = 0;
        // Progressing bar: maximum value
        int size = 0;

        /**
         * When true, progress counts timer ticks instead of bytes, and the byte counter text is
         * hidden.
         */
        private boolean isCountDown = false;

        private Handler mWaitHandler;

        public ProgressUpdate() {

        }

        /**
         * Builds the dialog text from message, then a newline, an "(n/total) " counter only when
         * more than one file is queued, and the file name. For example, "Uploading", 3 files,
         * index 0 and "a.pem" give "Uploading\n(1/3) a.pem".
         */
        public void updateWaitProgressDialog(final WaitProgressDialog waitProgressDialog) {
            try {
                String currentMessage = message;
                if (!"".equals(fileName)) {
                    currentMessage += "\n";
                    if (totalFiles > 1) {
                        currentMessage += "(" + (currentFileNumber + 1) + "/" + (totalFiles) + ") ";
                    }
                    currentMessage += fileName;
                }
                waitProgressDialog.updateMessage(currentMessage);
                waitProgressDialog.updateMax(size);
                waitProgressDialog.setProgress(progress);

                // Example: progress 512 and size 2048 show "512/2048 Bytes (25%)". A size of zero
                // also clears the text, which avoids dividing by zero.
                if (size > 0 && !isCountDown) {
                    int currentPercent = (int) (((float) progress / size) * 100);
                    waitProgressDialog.updateSecondaryMessage(progress + "/" + size + " Bytes (" + currentPercent + "%)");
                } else {
                    waitProgressDialog.updateSecondaryMessage("");
                }
            } catch (Exception e) {
                // Errors are printed and swallowed, so the countdown rescheduling below still
                // runs.
                e.printStackTrace();
            }

            // Each call in countdown mode posts one tick 250 ms later; that tick increments
            // progress and calls back here, so the chain runs until stopCountDown clears the flag.
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            if (isCountDown) {
                mWaitHandler = new Handler();
                mWaitHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!isCountDown)
                            return;
                        progress++;
                        updateWaitProgressDialog(waitProgressDialog);
                    }
                }, 250);
            }
        }

        /**
         * Only arms countdown mode and sets the range; for example, 30 seconds gives 120 ticks.
         * Ticking starts with the next updateWaitProgressDialog call.
         */
        public void startCountDown(int seconds) {
            this.size = seconds * stepsPerSecond;
            this.progress = 0;
            this.isCountDown = true;
        }

        public void stopCountDown() {
            isCountDown = false;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getTotalFiles() {
            return totalFiles;
        }

        public void setTotalFiles(int totalFiles) {
            this.totalFiles = totalFiles;
        }

        public int getCurrentFileNumber() {
            return currentFileNumber;
        }

        public void setCurrentFileNumber(int currentFileNumber) {
            this.currentFileNumber = currentFileNumber;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

    }

    public enum FileType {
        SERVER_CERTIFICATE(1),
        CLIENT_CERTIFICATE(2),
        CLIENT_KEY(3),
        INTERMEDIATE_CERTIFICATE(4),
        MODEM_APP(5),
        INSTRUMENT_FW(6);

        private int id;

        FileType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search over the constants; an unknown id throws instead of returning null.
         */
        public static FileType get(int id) throws Exception {
            for (FileType value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            throw new Exception("Invalid file type id");
        }
    }

    /**
     * content is an array of chunks: readFile produces one chunk, and readPlainFile produces one
     * chunk per text line.
     */
    public static class FileDefinition {
        private FileType fileType;
        private Uri fileUri;
        private String fileName;
        private boolean uploaded;
        private byte[][] content;
        private int size;
        private int checkSum;
        private boolean toBeDeleted;

        public FileDefinition(FileType fileType, Uri fileUri, String filename) {
            this.fileType = fileType;
            this.fileUri = fileUri;
            // The name is cut to 60 characters and then NUL-terminated, so the stored name is at
            // most 61 characters; a 70-character name becomes 60 characters plus NUL.
            if (filename.length() > 60)
                filename = filename.substring(0, 60);
            this.fileName = filename + ((char) 0);
            this.uploaded = false;
            this.content = new byte[0][0];
            this.size = 0;
            this.checkSum = 0;
            this.toBeDeleted = false;
        }

        /**
         * Describes a file by metadata only, with no Uri, so readFile and readPlainFile return
         * without reading anything.
         */
        public FileDefinition(FileType fileType, String filename, int size, int checkSum) {
            this.fileType = fileType;
            this.fileUri = null;
            if (filename.length() > 60)
                filename = filename.substring(0, 60);
            this.fileName = filename + ((char) 0);
            this.uploaded = false;
            this.content = new byte[0][0];
            this.size = size;
            this.checkSum = checkSum;
            this.toBeDeleted = false;
        }

        /**
         * Reads the whole stream in 4096-byte blocks into a single chunk.
         */
        public void readFile(Context ctx) throws Exception {
            if (fileUri == null)
                return;
            InputStream inputStream = null;
            try {
                try {
                    inputStream = ctx.getContentResolver().openInputStream(fileUri);

                    ByteArrayOutputStream byteArrayOutputStream;
                    int nRead;
                    byte[] data;

                    byteArrayOutputStream = new ByteArrayOutputStream();

                    data = new byte[4096];

                    while ((nRead = inputStream.read(data)) != -1) {
                        byteArrayOutputStream.write(data, 0, nRead);
                    }

                    content = new byte[1][];
                    content[0] = byteArrayOutputStream.toByteArray();

                    // The sum of signed bytes, masked to its low 8 bits, equals the unsigned byte
                    // sum modulo 256; for example, 0x10 and 0x20 give 0x30.
                    long checkSum = 0;
                    for (int i = 0; i < content[0].length; i++) {
                        checkSum += content[0][i];
                    }
                    this.checkSum = (int) (checkSum & 0xFF);
                    this.size = content[0].length;
                } catch (Exception e) {
                    // Any failure, including opening the stream, is rethrown with the "#MFU 011#"
                    // prefix, and the stream is closed in finally.
                    String error = "#MFU 011# " + e.getMessage();
                    Log.e("ERROR", "Reading file error");
                    e.printStackTrace();
                    throw new Exception(error);
                }
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        }

        /**
         * Reads a text file line by line and hex-decodes each line into its own chunk. size is the
         * total number of decoded bytes, and the checksum is computed as in readFile.
         */
        public void readPlainFile(Context ctx) throws Exception {
            if (fileUri == null)
                return;
            List<byte[]> buffers = new ArrayList<byte[]>();
            InputStream inputStream = null;
            try {
                inputStream = ctx.getContentResolver().openInputStream(fileUri);

                BufferedReader br
                        = new BufferedReader(new InputStreamReader(inputStream));

                String line = null;
                byte[] buffer;
                long checkSum = 0;
                int totalSize = 0;
                while ((line = br.readLine()) != null) {
                    buffer = HexUtil.hexStringToByteArray(line);
                    for (int i = 0; i < buffer.length; i++) {
                        checkSum += buffer[i];
                    }
                    totalSize += buffer.length;
                    buffers.add(buffer);
                }

                int numRows = buffers.size();
                content = new byte[numRows][];
                for (int i = 0; i < numRows; i++) {
                    content[i] = buffers.get(i);
                }
                this.checkSum = (int) (checkSum & 0xFF);
                this.size = totalSize;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Context c = App.getContext();
                String errorMessage = c.getString(R.string.exc_upd_upfw_unable_to_access_optimized_file);
                throw new Exception(errorMessage);
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        }

        /**
         * Marks a deleted entry as done: it counts as uploaded, its content and checksum are
         * cleared, and the delete request flag is reset.
         */
        public void setDeleted() {
            this.uploaded = true;
            this.content = new byte[0][0];
            this.size = 0;
            this.checkSum = 0;
            this.toBeDeleted = false;
        }

        public FileType getFileType() {
            return fileType;
        }

        public Uri getFileUri() {
            return fileUri;
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isUploaded() {
            return uploaded;
        }

        public void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }

        public byte[][] getContent() {
            return content;
        }

        public int getSize() {
            return size;
        }

        public int getCheckSum() {
            return checkSum;
        }

        public boolean isToBeDeleted() {
            return toBeDeleted;
        }

        public void setToBeDeleted(boolean toBeDeleted) {
            this.toBeDeleted = toBeDeleted;
        }
    }

    /**
     * Passed as the first execute argument to pick the operation that the background work
     * performs.
     */
    protected enum AsyncMethod {
        METHOD_SYNCH_FILES,
        METHOD_READ_FILE_INFO,
        METHOD_WRITE_INSTRUMENT_FW
    }

    protected ModemFileUploader(Builder builder) {
        delegate = builder.getDelegate();
        instrumentConnection = builder.getInstrumentConnection();
        try {
            // If the host can't be resolved, serverAddress stays null with no error reported.
            serverAddress = InetAddress.getByName(instrumentConnection.getAddress());
        } catch (Exception e) {
        }
        serverPort = instrumentConnection.getPort();

        {
            AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
            mLogActive = advancedSettingsUtil.isLogUploadMdmEnabled();
            // The file logger exists only when the upload-log setting is on. Any failure,
            // including the delegate not being an Activity, leaves mLoggerUtil null, and appendLog
            // checks for that.
            if (mLogActive) {
                try {
                    int mLogFileNumLimit = advancedSettingsUtil.getLogKeepAlive();
                    mLoggerUtil = new LoggerUtil((Activity) delegate, "upmdm", mLogFileNumLimit);
                } catch (Exception e) {
                }
            }
        }

        wiFiConnection = new WiFiConnection.Builder(instrumentConnection).create();

        mBufferSize = instrumentConnection.getWifiModuleType().getBufferSize() - 5;

        ctx = App.getContext();
        instrumentMessageUtil = new InstrumentMessageUtil();

        mAckPacket = new InstrumentPacket(REQUEST_ACK, Operation.ACK, instrumentConnection.getIdInstrument(), new EmptyStruct());
        mNackPacket = new InstrumentPacket(REQUEST_NACK, Operation.NACK, instrumentConnection.getIdInstrument(), new EmptyStruct());

        mStandarPacketExchanger = new StandardPacketExchanger.Builder(instrumentConnection, delegate).create();
    }

    private Integer packetId = null;

    /**
     * Ids start lazily at 0 and wrap modulo 256, giving 0, 1, …, 255, 0.
     */
    protected int getPacketIdAndNext() {
        if (packetId == null)
            packetId = 0;
        int currentPacketId = packetId;
        packetId = (packetId + 1) % 256;
        return currentPacketId;
    }

    @CallSuper
    public void startSynch(int idRequest, FileDefinition[] fd) throws UnknownHostException {
        appendLog("");
        appendLog("");
        appendLog("Start upload");
        this.idRequest = idRequest;
        execute(AsyncMethod.METHOD_SYNCH_FILES, instrumentConnection, fd);
    }

    @CallSuper
    public void readFilesInfo(int idRequest) throws UnknownHostException {
        appendLog("");
        appendLog("");
        appendLog("Start read files info");
        this.idRequest = idRequest;
        execute(AsyncMethod.METHOD_READ_FILE_INFO, instrumentConnection);
    }

    @CallSuper
    public void uploadInstrumentFirmware(int idRequest, FileDefinition fd) throws UnknownHostException {
        appendLog("");
        appendLog("");
        appendLog("Start upload firmware");
        this.idRequest = idRequest;
        execute(AsyncMethod.METHOD_WRITE_INSTRUMENT_FW, instrumentConnection, fd);
    }

    @CallSuper
    public void stopUpload() {
        this.cancel(true);
    }

    @CallSuper
    @Override
    protected void onCancelled() {
        super.onCancelled();
        delegate.onProcessCancelled(idRequest);
    }

    @CallSuper
    @Override
    protected void onProgressUpdate(Object... progress) {
        super.onProgressUpdate(progress);
        delegate.onProcessUpdate(idRequest, progress);
    }

    @CallSuper
    @Override
    protected void onPostExecute(AsyncResponse result) {
        super.onPostExecute(result);
        delegate.onProcessFinish(result, idRequest);
    }

    /**
     * Always logs to logcat under tag GPTP, and also to the file logger when it is active.
     */
    protected void appendLog(String msg) {
        if (mLogActive && mLoggerUtil != null)
            mLoggerUtil.appendLog(msg);
        Log.d("GPTP", msg);
    }

    public static class Builder {
        private InstrumentConnection instrumentConnection;
        private AsyncManager delegate;

        public Builder(InstrumentConnection instrumentConnection, AsyncManager delegate) {
            this.instrumentConnection = instrumentConnection;
            this.delegate = delegate;
        }

        /**
         * Always builds the TCP implementation.
         */
        public ModemFileUploader create() {
            return new ModemFileUploaderTcp(this);
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }

        public AsyncManager getDelegate() {
            return delegate;
        }
    }
}
