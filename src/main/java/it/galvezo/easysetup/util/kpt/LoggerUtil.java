/*
 * Appends lines to one log file per log name and per day, in a "log" folder under the app's
 * external Documents directory. It also deletes prefixed log files older than a given number of
 * days. appendLog checks the storage permission on Android M and later and only then calls append.
 * append builds the line, echoes it to logcat, writes it and asks the media scanner to index the
 * file. Purging runs once from the constructor when maxDays is given and can be called again at
 * any time.
 */
package it.galvezo.easysetup.util.kpt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggerUtil {

    private final String TAG = "LOGGERUTIL";
    private final String FILE_NAME_PREFIX = "applog_";
    private final String LOG_FOLDER = "log";

    private final Activity mActivity;
    private final String mLogName;
    /**
     * Request code sent with the storage permission request; the result is delivered to the
     * hosting activity.
     */
    private final int REQUEST_PERMISSION = 999;
    /**
     * When true, each non-empty line starts with the timestamp followed by " | ".
     */
    private boolean prependDateTime = true;

    public LoggerUtil(Activity activity, String logName) {
        this(activity, logName, null);
    }

    /**
     * A null maxDays skips purging; otherwise purgeLogFiles runs before any line is written.
     */
    public LoggerUtil(Activity activity, String logName, @Nullable Integer maxDays) {
        mActivity = activity;
        mLogName = logName;
        this.prependDateTime = true;
        if (maxDays != null)
            purgeLogFiles(maxDays);
    }

    public void setPrependDateTime(boolean prependDateTime) {
        this.prependDateTime = prependDateTime;
    }

    public void appendLog(String text) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] storagePermissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            int storagePermission1 = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only WRITE_EXTERNAL_STORAGE is checked, though both permissions are requested; when
            // it is missing, the text of this call is not written.
            if (storagePermission1 != PackageManager.PERMISSION_GRANTED) {
                mActivity.requestPermissions(storagePermissions, REQUEST_PERMISSION);
            } else {
                append(text);
            }
        } else {
            append(text);
        }
    }

    private void append(String text) {

        String date = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS").format(new Date());
        String dateStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The name changes each day: logName wifi gives applog_wifi_yyyyMMdd.log, and every call
        // on the same day appends to that one file.
        String fileName = FILE_NAME_PREFIX + mLogName + "_" + dateStamp + ".log";

        File root = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // getExternalFilesDir returns null when external storage is unavailable; then the line is
        // neither written nor sent to logcat.
        if (root == null)
            return;
        if (!root.exists())
            root.mkdir();
        File logFolder = new File(root, LOG_FOLDER);
        if (!logFolder.exists())
            logFolder.mkdir();
        // An empty text produces an empty line with no timestamp.
        String textToAppend = "";
        if (!"".equals(text)) {
            if (prependDateTime)
                textToAppend += date + " | ";
            textToAppend += text;
        }
        Log.d(TAG, textToAppend);
        textToAppend += '\n';
        File file = null;
        try {
            file = new File(logFolder, fileName);
            // Opening the writer in append mode keeps earlier lines; try-with-resources closes it
            // after each line, and write errors are only printed.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(textToAppend);
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // file is assigned before the write is attempted, so the scan is requested even when
        // writing failed.
        if (file != null)
            MediaScannerConnection.scanFile(mActivity, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Purge Log files older then the maximum number of days received
     *
     * @param maxDays the max number of days to log
     */
    public void purgeLogFiles(int maxDays) {

        // Zero disables purging.
        if (maxDays == 0)
            return;
        try {
            File root = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            File filePath = new File(root, LOG_FOLDER);
            File[] listFile = filePath.listFiles();
            if (listFile == null) return;
            // The 24L forces long arithmetic, so large day counts don't overflow int; for example,
            // maxDays 7 subtracts 604,800,000 ms from now.
            long maxMillis = System.currentTimeMillis() - maxDays * 24L * 60 * 60 * 1000;
            for (int i = 0; i < listFile.length; i++) {
                String filename = listFile[i].getName();
                long modifiedFile = listFile[i].lastModified();
                // Only files starting with applog_ are removed; other files in the folder are kept
                // whatever their age.
                if (filename.startsWith(FILE_NAME_PREFIX) && modifiedFile < maxMillis)
                    listFile[i].delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "Logger purge error");
            e.printStackTrace();
        }
    }

    /**
     * Scans a single path: it connects on creation, scans once the connection is up and
     * disconnects when that scan completes.
     */
    private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private String mPath;

        SingleMediaScanner(Context context, String path) {
            mPath = path;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {

            mMs.scanFile(mPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            mMs.disconnect();
        }
    }
}
