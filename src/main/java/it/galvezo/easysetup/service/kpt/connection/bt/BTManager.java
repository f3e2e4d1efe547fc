/*
 * Base for Bluetooth background tasks that raises a static busy flag when a task starts and lowers
 * it when the task finishes or is cancelled, so callers can ask isBackgroudProcessing() whether
 * work is under way. Subclasses must call super in each overridden hook, as @CallSuper marks, or
 * the flag is left stale.
 */
package it.galvezo.easysetup.service.kpt.connection.bt;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.CallSuper;

import it.galvezo.easysetup.lib.AsyncResponse;

public abstract class BTManager extends AsyncTask<Object,Object,AsyncResponse> {
    private final String TAG = "UdpManager";
    /**
     * One flag shared by every BTManager instance, not kept per task.
     */
    protected static boolean backgroudProcessing = false;

    public static boolean isBackgroudProcessing() {
        return backgroudProcessing;
    }

    @CallSuper
    @Override
    protected void onPreExecute() {
        backgroudProcessing = true;
        Log.d(TAG,"preExecute processing: "+backgroudProcessing);
        super.onPreExecute();
    }

    @CallSuper
    @Override
    protected void onPostExecute(AsyncResponse response) {
        super.onPostExecute(response);
        backgroudProcessing = false;
        Log.d(TAG,"postExecute processing: "+backgroudProcessing);
    }

    @CallSuper
    @Override
    protected void onCancelled() {
        super.onCancelled();
        backgroudProcessing = false;
        Log.d(TAG,"cancelled processing: "+backgroudProcessing);
    }

    @CallSuper
    @Override
    protected void onCancelled(AsyncResponse response) {
        super.onCancelled(response);
        backgroudProcessing = false;
        Log.d(TAG,"cancelled (ar) processing: "+backgroudProcessing);
    }
}
