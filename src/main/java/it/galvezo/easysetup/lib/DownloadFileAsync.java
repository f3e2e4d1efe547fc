package it.galvezo.easysetup.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import it.galvezo.easysetup.lib.iface.AsyncManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * AsyncTask that streams hostname + file into fileDest/fileDestName and reports progress and
 * result to mDelegate on the UI thread. mDelegate must be set before execute, because every
 * callback uses it without a null check.
 */
public class DownloadFileAsync extends AsyncTask<Object, Object, AsyncResponse> {


    /** AuthType */
    public enum Auth { NONE, HTTP_BASIC }

    /** The app context */
    private final Context mContext;

    /** Async listeners */
    // The listener reference.
    public AsyncManager mDelegate = null;

    /** Request code */
    private int mRequestCode;


    /** Auth */
    private Auth auth;

    /** Auth user */
    private String authUser;

    /** Auth password */
    private String authPassword;


    /**
     * Class constructor.
     *
     * @param context Is the context of appllication.
     */
    public DownloadFileAsync(final Context context) {
        super();

        mContext = context;

        // With the default NONE, no Authorization header is sent.
        auth = Auth.NONE;
        authUser = "";
        authPassword = "";
    }


    /**
     * Sets the auth parameters
     *
     * @param auth Auth
     * @param user User
     * @param password Password
     */
    public void setAuth(final Auth auth, final String user, final String password) {
        this.auth = auth;
        this.authUser = user;
        this.authPassword = password;
    }


    /**
     * Download a file.
     *
     * @param requestCode Is the request code
     * @param hostname Is the hostname of the server to which call
     * @param file Is the path of the file on the server
     * @param fileDest Is the destination file path where to place the downloaded file
     * @param fileDestName Is the destination file name
     */
    public void download(final int requestCode, final String hostname, final String file, final File fileDest, final String fileDestName) {
        // An AsyncTask instance can be executed only once, so each download needs a new object.
        this.execute(requestCode, hostname, file, fileDest, fileDestName);
    }

    /**
     * Download a file.
     *
     * @param requestCode Is the request code
     * @param hostname Is the hostname of the server to which call
     * @param file Is the path of the file on the server
     * @param fileDest Is the destination file path where to place the downloaded file
     */
    public void download(final int requestCode, final String hostname, final String file, final File fileDest) {
        // The remote path doubles as the local file name under fileDest.
        this.execute(requestCode, hostname, file, fileDest, file);
    }


    /**
     * Invoked by the Android system "on background" in order to
     * download the file.
     *
     * @param params Is the param to pass to the function
     *
     * @return the result of the download.
     */
    @Override
    protected AsyncResponse doInBackground(final Object... params) {
        int count;

        // Init
        mRequestCode = (Integer) params[0];
        // Indexes must match the argument order used in the download methods.
        final String hostname = (String) params[1];
        final String file = (String) params[2];
        final File fileDest = (File) params[3];
        final String fileDestName = (String) params[4];

        InputStream input = null;
        OutputStream output = null;

        try {

            // Prepare
            final URL url = new URL(hostname + file);
            final URLConnection connection = url.openConnection();

            // Authentication
            if (auth == Auth.HTTP_BASIC) {
                // HTTP Basic credentials are Base64 of "user:password".
                final String userpass = authUser + ":" + authPassword;
                final String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", basicAuth);
            }
            // Request properties must be set before connect; afterwards they can no longer be
            // changed.
            connection.connect();

            // Download file
            final int fileLength = connection.getContentLength();
            // fileLength is -1 when the server sends no Content-Length, and progress then reports
            // that -1 as the total.
            input = new BufferedInputStream(connection.getInputStream(), 8192);
            final byte[] data = new byte[1024];
            int total = 0;

            final File outputFile = new File(fileDest, fileDestName);

            // The result of mkdirs is not checked, so a folder that cannot be created shows up as
            // FileNotFoundException when the file is opened.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            output = new FileOutputStream(outputFile);

            // Cancellation is checked after each read, so one chunk read at cancel time is not
            // written. The partial file stays on disk, and onCancelled runs instead of
            // onPostExecute.
            while ((count = input.read(data)) != -1 && !isCancelled()) {
                // Progress is published once per chunk of up to 1024 bytes as (bytes so far,
                // content length).
                total += count;

                // publishing the progress....
                publishProgress(total, fileLength);

                // Writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            
        } catch (final FileNotFoundException e) {
            Log.e("Error: " , String.valueOf(e.getMessage()));

            e.printStackTrace();

            // Failures are told apart by the error flag, not the code: this failure and success
            // both carry 100. HttpURLConnection also reports an HTTP 404 as FileNotFoundException.
            return new AsyncResponse(mRequestCode, true, "Unable to download the file", 100, null);
        } catch (final Exception e) {
            Log.e("Error: " , String.valueOf(e.getMessage()));

            e.printStackTrace();

            return new AsyncResponse(mRequestCode, true, "errore generico", 101, null);
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }

        return new AsyncResponse(mRequestCode, false, "", 100, null);

    } // doInBackground


    /**
     * Closes the given stream, ignoring errors.
     *
     * @param closeable Is the stream to close, may be null
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException ignored) {
            // nothing to do
        }
    }


    /**
     * Invoked before the actual background thread begins is executed.
     */
    @Override
    protected void onPreExecute() {} // on pre execute


    /**
     * Invoked by the Android system on the UI thread. Its responsibility
     * is for updating the main activity UI thread.
     *
     * @param values Is the values to pass to the function
     */
    @Override
    protected void onProgressUpdate(final Object... values) {
        // values holds (Integer bytes so far, Integer content length).
        mDelegate.onProcessUpdate(mRequestCode, values);
    }


    /**
     * Invoked by the Android system on the UI thread. Its responsibility is
     * for updating the main activity UI thread.
     *
     * @param response lis the result of the asynchronous thread.
     */
    @Override
    protected void onPostExecute(final AsyncResponse response) {
        mDelegate.onProcessFinish(response, mRequestCode);
    }


    /**
     * Invoked by the Android system on the UI thread. Its responsibility
     * is for updating the main activity UI thread.
     */
    @Override
    protected void onCancelled() {
        mDelegate.onProcessCancelled(mRequestCode);
    }

} // class DownloadFileAsync
