/*
 * Runs one HTTP call to the setup web service on a background thread and hands the parsed result
 * back to the caller on the main thread. A public method such as checkAppUpdates builds a Request
 * and executes the task. doInBackground then adds the installation id and the parameters as
 * form-encoded data, sends a GET or POST with optional Basic auth, and turns the JSON reply into
 * an AsyncResponse. onPostExecute or onCancelled passes that response and the request code to
 * mDelegate. An AsyncTask can run only once, so each instance serves exactly one call, and
 * mDelegate must be assigned before it finishes.
 */
package it.galvezo.easysetup.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to handle API Requests
 */
public class WebService extends AsyncTask<Object, Void, AsyncResponse> {
    /**
     * Used for the connectivity check and for the localized error strings; the installation id is
     * read through App.getContext() instead.
     */
    private final Context mContext;
    /**
     * Receives both the finish and the cancel callback, which dereference it without a null check,
     * so it must be set before the task ends.
     */
    public AsyncManager mDelegate = null;
    /**
     * Copied from the Request inside doInBackground and echoed to the delegate, so a caller
     * sharing one delegate can tell which call finished.
     */
    private int mRequestCode;
    private enum Auth {
        NONE,
        HTTP_BASIC
    }
    private enum Method {
        GET,
        POST
    }

    /**
     * Describes one call: the base URL, the service path segment, the verb, the auth mode and the
     * parameters, all of them stored as strings.
     */
    private class Request {
        int idRequest;
        String url;
        Method method;
        String service;
        HashMap<String,String> parameters;
        Auth auth;
        String authUser;
        String authPassword;

        public Request(int idRequest, String url, Method method, String service) {
            this.idRequest      = idRequest;
            this.url            = url;
            this.method         = method;
            this.service        = service;
            this.parameters     = new HashMap<>();
            this.auth           = Auth.NONE;
            this.authUser       = "";
            this.authPassword   = "";
        }

        public void setAuth(Auth a, String user, String password) {
            auth            = a;
            authUser        = user;
            authPassword    = password;
        }

        public void setParameter(String name, String value) {
            parameters.put(name, value);
        }
        public void setParameter(String name, int value) {
            parameters.put(name, String.valueOf(value));
        }
        /**
         * Booleans travel as digits, e.g. dev=true is sent as "dev=1".
         */
        public void setParameter(String name, boolean value) {
            parameters.put(name, value ? "1" : "0");
        }

        public int getIdRequest() {
            return idRequest;
        }

        public String getUrl() {
            return url;
        }

        public Method getMethod() {
            return method;
        }

        public String getService() {
            return service;
        }

        public HashMap<String, String> getParameters() {
            return parameters;
        }

        public Auth getAuth() {
            return auth;
        }

        public String getAuthUser() {
            return authUser;
        }

        public String getAuthPassword() {
            return authPassword;
        }
    }


    public WebService(Context context) {
        this.mContext = context;
    }

    /**
     * Sends GET <base>/checkUpdate with versionCode and dev, e.g. version 12 on a normal device
     * adds "versionCode=12&dev=0" after the esid. Calling a second request method on the same
     * instance makes execute throw IllegalStateException.
     */
    public void checkAppUpdates (int idRequest, int currentVersionCode, boolean isTestDevice) {
        Request req = this.new Request(
                idRequest, Config.EASYSETUP_WEB_SERVICE, Method.GET,"checkUpdate"
        );
        req.setParameter("versionCode", currentVersionCode);
        req.setParameter("dev", isTestDevice);
        req.setAuth(Auth.HTTP_BASIC, "<API_USER>","<API_PASSWORD>");
        this.execute(req);
    }

    /**
     * Same shape as checkAppUpdates but targets the latestVersion service.
     */
    public void getLatestAppVersion (int idRequest, int currentVersionCode, boolean isTestDevice) {
        Request req = this.new Request(
                idRequest, Config.EASYSETUP_WEB_SERVICE, Method.GET,"latestVersion"
        );
        req.setParameter("versionCode", currentVersionCode);
        req.setParameter("dev", isTestDevice);
        req.setAuth(Auth.HTTP_BASIC, "<API_USER>","<API_PASSWORD>");
        this.execute(req);
    }

    /**
     * Runs off the main thread. It assembles the URL and the form data, checks connectivity,
     * performs the exchange, and maps each failure to a negative error code: -1 for no network, -2
     * for a bad URL, -3 for I/O or HTTP errors, and -4 for a malformed reply.
     */
    @Override
    protected AsyncResponse doInBackground(Object... params) {
        Request req         = (Request)params[0];
        mRequestCode        = req.getIdRequest();
        String url          = req.getUrl();
        Method method       = req.getMethod();
        String service      = req.getService();
        HashMap<String,String> data = req.getParameters();

        // The installation id is sent on every call as the first key, esid.
        AppSettingService settingService = new AppSettingService(App.getContext());
        String esIdValue = settingService.read("APP_INSTALLATION_ID").getValue();
        StringBuilder postData = new StringBuilder();

        try {
            // Adds the separator only when it is missing, so a base with or without a trailing
            // slash yields "<base>/checkUpdate".
            if (!url.endsWith("/")) {
                url += "/";
            }
            url += URLEncoder.encode(service, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        postData.append("esid=");
        try {
            postData.append(URLEncoder.encode(esIdValue, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // HashMap iteration order is unspecified, so the order of the parameters after esid can
        // vary between runs.
        for (Map.Entry<String, String> param : data.entrySet()) {
            try {
                postData.append("&");
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append("=");
                postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For GET the data goes into the query string; for POST the same string is written as the
        // body further down.
        if (method.equals(Method.GET)) {
            url += "?" + postData.toString();
        }

        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Without an active connected network no request is attempted, and the caller gets error
        // code -1.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return new AsyncResponse(
                    mRequestCode, true, mContext.getResources().getString(R.string.err_server_no_connection),-1
            );
        }

        HttpURLConnection conn = null;
        try {
            URL urlRequest = new URL(url);
            conn = (HttpURLConnection) urlRequest.openConnection();
            // Timeouts are in milliseconds: 20 s to read and 25 s to connect.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setRequestMethod(method.toString());
            conn.setDoInput(true);
            conn.setDoOutput(method.equals(Method.POST));

            Auth a = req.getAuth();
            switch (a) {
                case HTTP_BASIC:
                    // The Basic credentials are "user:password" in UTF-8, Base64-encoded with
                    // NO_WRAP so that no newline ends up inside the header value.
                    String auth = req.getAuthUser() + ":" + req.getAuthPassword();
                    byte[] authBytes = auth.getBytes(StandardCharsets.UTF_8);
                    String authEncoded = Base64.encodeToString(authBytes, Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + authEncoded);
                    break;
                default:
                    break;
            }
            // The body is written before connect(); getOutputStream already opens the connection,
            // so headers must be set before this point.
            if (method.equals(Method.POST)) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData.toString());
                writer.flush();
                writer.close();
                os.close();
            }
            conn.connect();

            // For an HTTP error status getInputStream throws IOException, which ends up as code
            // -3.
            InputStream inputStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";
            String result = "";

            while ((line = bReader.readLine()) != null) {
                result += line + "\n";
            }
            bReader.close();

            // The reply must be a JSON object with isError, errorMessage, errorCode and data; if
            // any key is missing a JSONException is thrown, which gives code -4.
            JSONObject jsonResult = new JSONObject(result);
            return new AsyncResponse(
                    mRequestCode,
                    jsonResult.getBoolean("isError"),
                    jsonResult.getString("errorMessage"),
                    jsonResult.getInt("errorCode"),
                    jsonResult.get("data")
            );
        } catch (MalformedURLException e) {
            // All three failure branches show the same user message and differ only in the code.
            e.printStackTrace();
            String msgError = mContext.getResources().getString(R.string.err_server_invalid_response);
            return new AsyncResponse(mRequestCode, true, msgError,-2);
        } catch (IOException e) {
            e.printStackTrace();
            String msgError = mContext.getResources().getString(R.string.err_server_invalid_response);
            return new AsyncResponse(mRequestCode, true, msgError,-3);
        } catch (JSONException e) {
            e.printStackTrace();
            String msgError = mContext.getResources().getString(R.string.err_server_invalid_response);
            return new AsyncResponse(mRequestCode, true, msgError,-4);
        } finally {
            // Runs on every exit from the try, including the successful return, so the connection
            // is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AsyncResponse response) {
        // Called on the main thread with the result from doInBackground.
        mDelegate.onProcessFinish(response, mRequestCode);
    }

    @Override
    protected void onCancelled() {
        mDelegate.onProcessCancelled(mRequestCode);
    }
}
