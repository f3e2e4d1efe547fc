/*
 * Base AsyncTask that counts running instances in static state, so any code can ask whether
 * background work is in progress. Subclasses must call super in each overridden callback, as
 * @CallSuper marks, or the count drifts.
 */
package it.galvezo.easysetup.service.kpt;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.CallSuper;

import it.galvezo.easysetup.lib.AsyncResponse;

@Deprecated
public abstract class UdpManager extends AsyncTask<Object, Object, AsyncResponse> {

    private final String TAG = "UdpManager";

    /**
     * Static, so one flag is shared by every instance. Any task starting sets it, and it is
     * cleared once the last running task finishes or is cancelled.
     */
    protected static boolean backgroudProcessing;

    /**
     * Incremented on start and decremented on finish or cancel; these AsyncTask callbacks run on
     * the main thread, so the counter is only touched there.
     */
    private static int runningTasks;

    public UdpManager() {
        super();
    }

    public static boolean isBackgroudProcessing() {
        return UdpManager.backgroudProcessing;
    }

    @Override
    @CallSuper
    protected void onPreExecute() {
        UdpManager.runningTasks++;
        UdpManager.backgroudProcessing = true;
        Log.d(TAG,"preExecute -> processing is now " + UdpManager.backgroudProcessing);
        super.onPreExecute();
    }

    @Override
    @CallSuper
    protected void onPostExecute(AsyncResponse asyncResponse) {
        super.onPostExecute(asyncResponse);
        UdpManager.runningTasks--;
        // The flag follows the count, so with two tasks running, the first one finishing leaves it
        // true.
        UdpManager.backgroudProcessing = UdpManager.runningTasks > 0;
        Log.d(TAG,"postExecute -> processing is now " + UdpManager.backgroudProcessing);
    }

    @Override
    @CallSuper
    protected void onCancelled() {
        super.onCancelled();
        UdpManager.runningTasks--;
        UdpManager.backgroudProcessing = UdpManager.runningTasks > 0;
        Log.d(TAG,"cancelled -> processing is now " + UdpManager.backgroudProcessing);
    }

    @Override
    @CallSuper
    protected void onCancelled(AsyncResponse asyncResponse) {
        // AsyncTask's default onCancelled(Result) calls onCancelled(), which decrements the count;
        // this override then recomputes the flag.
        super.onCancelled(asyncResponse);
        UdpManager.backgroudProcessing = UdpManager.runningTasks > 0;
        Log.d(TAG,"cancelled (ar) -> processing is now " + UdpManager.backgroudProcessing);
    }

    @Override
    @CallSuper
    protected void onProgressUpdate(Object... params) {
        super.onProgressUpdate(params);
    }

}
