/*
 * Runs a firmware upload as an AsyncTask whose worker step is written by a subclass. startUpload
 * resolves the instrument address, creates fresh Stats and executes the task with the connection
 * and file path as parameters. Progress, cancellation and completion run on the UI thread and are
 * forwarded to the AsyncManager delegate, tagged with the request id. The Builder picks the TCP or
 * UDP subclass from the connection mode. appendLog always writes to Logcat and, when advanced
 * settings enable upload logging, also to a file logger.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.firmware;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.CallSuper;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressWarnings("WeakerAccess")
public abstract class FWUploader extends AsyncTask<Object, Object, AsyncResponse> {
    protected final String TAG = "FW_UP";
    protected final int mTimeOut = 3000;
    protected final int mShortTimeOut = 400;
    /**
     * Maximum number of sends of one firmware line before the TCP subclass gives up.
     */
    protected final int mSameLineAttempts = 10;
    protected final byte PROMPT = 0x3E;  // '>'
    protected final byte CR = 0x0d;      // carriage return
    protected final byte ACK = 0x06;     // ACK
    protected final byte NACK = 0x6E;    // NACK
    protected final byte WR_FLASH_ERR = 0x66;  // write flash error
    protected final String STR_HEXDWL1 = "HEXDWL1";
    /**
     * Sent together with STR_NOP by the TCP subclass when an upload fails.
     */
    protected final String STR_STOP = "S804000001FA\r";
    protected final String STR_RESET = "RST\r";
    protected final String STR_NOP = "NOP_\r\n";
    /**
     * Request id placed in the packet that carries the firmware-update command.
     */
    protected final int REQUEST_CMD_FIRMWARE_UPDATE = 100;
    protected InstrumentConnection mInstrumentConnection;
    protected AsyncManager mDelegate;
    protected Object mSocket;
    protected int mIdRequest;
    protected InetAddress mServerAddr;
    protected int mServerPort;
    /**
     * Replaced on each startUpload; the subclass advances it and publishes it as progress.
     */
    protected Stats mStats;

    protected boolean mLogActive;
    protected LoggerUtil mLoggerUtil;

    public FWUploader(InstrumentConnection instrumentConnection, AsyncManager delegate) {
        this.mInstrumentConnection = instrumentConnection;
        this.mDelegate = delegate;

        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        mLogActive = advancedSettingsUtil.isLogUploadFwEnabled();
        if(mLogActive){
            int keepAlive = advancedSettingsUtil.getLogKeepAlive();
            // When logging is enabled the delegate must be an Activity, otherwise this cast throws
            // ClassCastException.
            mLoggerUtil = new LoggerUtil((Activity) mDelegate, "upfw", keepAlive);
        }
        // The two blank entries separate this run from earlier ones in the log.
        appendLog("");
        appendLog("");
        appendLog("FWUploader constructor");
    }

    /**
     * Address resolution happens before the task starts, so an unknown host throws here and
     * doInBackground never runs. An AsyncTask executes only once, so a second call on the same
     * uploader throws IllegalStateException.
     */
    @CallSuper
    public void startUpload(String fwFilePath, int totFwLines, int idRequest) throws UnknownHostException {
        appendLog("Start upload");
        mIdRequest = idRequest;
        mServerAddr = InetAddress.getByName(mInstrumentConnection.getAddress());
        mServerPort = mInstrumentConnection.getPort();
        mStats = new Stats(totFwLines);
        execute(this.mInstrumentConnection, fwFilePath);
    }

    @CallSuper
    public void stopUpload() {
        // Interrupting the worker thread lets a blocking sleep or wait end early; afterwards
        // onCancelled runs instead of onPostExecute.
        this.cancel(true);
    }

    @CallSuper
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The delegate learns of cancellation only through this call, not through onProcessFinish.
        mDelegate.onProcessCancelled(mIdRequest);
    }

    @CallSuper
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Values are whatever the subclass publishes; the TCP subclass passes the Stats object.
        mDelegate.onProcessUpdate(mIdRequest, values);
    }

    @CallSuper
    @Override
    protected void onPostExecute(AsyncResponse response) {
        super.onPostExecute(response);
        mDelegate.onProcessFinish(response, mIdRequest);
    }

    protected void appendLog(String sLogEntry) {
        if (mLogActive && mLoggerUtil != null) this.mLoggerUtil.appendLog(sLogEntry);
        Log.d(TAG, sLogEntry);
    }

    /**
     * Counts progress and failures: the per-line error count restarts on each new line, while the
     * timeout and response totals accumulate over the whole upload.
     */
    public class Stats {
        private int totalLines;
        private int currentLine;
        private int currentLineErrors;
        private int timeoutErrors;
        private int responseErrors;

        public Stats(int totalLines) {
            this.totalLines = totalLines;
            this.currentLine = 0;
            this.currentLineErrors = 0;
            this.timeoutErrors = 0;
            this.responseErrors = 0;
        }

        public void incrementCurrentLine() {
            this.currentLine++;
            this.currentLineErrors = 0;
        }
        public void incrementCurrentLineTimeoutError() {
            this.currentLineErrors++;
            this.timeoutErrors++;
        }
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

    public static class Builder {
        private InstrumentConnection instrumentConnection;
        private AsyncManager delegate;

        public Builder(InstrumentConnection instrumentConnection, AsyncManager delegate) {
            this.instrumentConnection = instrumentConnection;
            this.delegate = delegate;
        }

        public FWUploader create() {
            WiFiConnection.ConnectionMode mode = this.instrumentConnection.getConnectionMode();
            // The same rule as WiFiConnection.Builder: anything but UDP yields the TCP uploader.
            switch (mode) {
                case UDP:
                    return new FWUploaderUdp(this.instrumentConnection, this.delegate);
                case TCP:
                default:
                    return new FWUploaderTcp(this.instrumentConnection, this.delegate);
            }
        }
    }
}
