/*
 * Handles the instrument Wi-Fi reset step by watching Wi-Fi network changes before it retries the
 * instrument connection. When the reset dialog opens, a callback is registered for Wi-Fi networks.
 * A network that returns after being lost sets mCanReconnect. Retry then either checks the
 * connection at once or sets mWaitingNetworkCallback and arms a 30-second timeout. The waiting
 * flag is cleared by whichever of the callback or the timeout runs first, so the later one neither
 * retries nor shows the error dialog. Pausing the activity always tries to unregister the
 * callback.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import it.galvezo.easysetup.R;

/**
 * Activity utilizzata per effettuare la connessione WiFi all'analizzatore.
 */
public class KptConnectionMaker23Activity extends KptConnectionMakerActivity {

    /**
     * True only between a Retry press that found no reconnection yet and the callback or timeout
     * that ends that wait; it decides whether those two act.
     */
    private boolean mWaitingNetworkCallback;
    /**
     * Set when the callback reports the Wi-Fi network back after a loss; reset when a new wait is
     * registered or the timeout fires.
     */
    private boolean mCanReconnect;
    /**
     * Holds the 30-second Retry timeout; it is cleared before each new registration so a pending
     * timeout from an earlier dialog cannot fire.
     */
    private final Handler mTimeoutHandler = new Handler();
    /**
     * Built once in onCreate and reused for every registration of mNetworkCallback.
     */
    private NetworkRequest mNetworkRequest;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.txtInfo)).setText("Wi-Fi connection v 23.1");
        // Only builds the request and callback; registration happens later, when the reset dialog
        // is shown.
        setNetworkCallback();
    }

    @Override
    protected void onPause() {
        // Stops listening whenever the activity is paused; an unregister with nothing registered
        // is caught and logged inside unregisterToNetworkChange.
        unregisterToNetworkChange();
        super.onPause();
    }

    private void setNetworkCallback() {
        // Requires Wi-Fi transport and drops the internet capability that a request carries by
        // default, so a Wi-Fi network with no internet access still matches.
        mNetworkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) // TRANSPORT_CELLULAR/ETHERNET/BLUETOOTH/WIFI_AWARE
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {

            // Records whether onLost ran since the last onAvailable; it starts false, so the
            // onAvailable that reports an already connected network right after registration is
            // ignored.
            private boolean lost = false;

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Only an onAvailable that follows onLost counts as a reconnection; for example
                // register, onAvailable (ignored), onLost, then onAvailable calls
                // onNetworkReconnectionPossible.
                if (lost) {
                    Log.d("ConnectionMaker", " *** NETWORK AVAILABLE AGAIN");
                    // The callback is not run on the main thread, so the flag changes and any
                    // connection retry are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNetworkReconnectionPossible();
                        }
                    });
                }
                else {
                    Log.d("ConnectionMaker", " *** NETWORK AVAILABLE (ignored)");
                }
                lost = false;
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.d("ConnectionMaker", " *** NETWORK LOSING");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d("ConnectionMaker", " *** NETWORK LOST");
                lost = true;
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d("ConnectionMaker", " *** UNAVAILABLE");
            }
        };
    }

    private void waitNetworkReconnection() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
        // Registration happens only below API 29; from API 29 nothing is registered, so
        // mCanReconnect keeps its earlier value and Retry falls back to the timeout.
        if (Build.VERSION.SDK_INT < 29) {
            // Each new wait starts clean: no reconnection seen yet and no Retry pending.
            mCanReconnect = false;
            Log.d("ConnectionMaker", "REGISTER CALLBACK");
            Log.d("ConnectionMaker", "CALLBACK - WAITING RECONNECTION = FALSE");
            mWaitingNetworkCallback = false;
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.registerNetworkCallback(mNetworkRequest, mNetworkCallback);
        }
        else {
            Log.d("ConnectionMaker", "wait network SKIP");
        }
    }

    private void onNetworkReconnectionPossible() {
        Log.d("ConnectionMaker", "Riconnessione possibile");
        mCanReconnect = true;
        // The flag is read before unregisterToNetworkChange clears it. If Retry is waiting, the
        // connection check restarts now; otherwise mCanReconnect lets the next Retry press connect
        // straight away.
        boolean wasWaiting = mWaitingNetworkCallback;
        unregisterToNetworkChange();
        if (wasWaiting) {
            Log.d("ConnectionMaker", "AUTO RE TRY CONNECTION");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkInstrumentConnection(true, 1000);
                }
            });
        } else {
            Log.d("ConnectionMaker", "UNNECESSARY CONNECTING");
        }
    }

    private void onNetworkReconnectionError() {
        mCanReconnect = false;
        // Reached from the 30-second timeout; the error dialog appears only if the Retry wait is
        // still pending, so it stays silent when the callback already handled it.
        boolean wasWaiting = mWaitingNetworkCallback;
        unregisterToNetworkChange();
        if (wasWaiting) {
            showConnectionErrorDialog();
        }
    }

    private void unregisterToNetworkChange() {
        Log.d("ConnectionMaker", "unregister - WAITING RECONNECTION = FALSE");
        mWaitingNetworkCallback = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // unregisterNetworkCallback throws when the callback is not registered, such as in
            // onPause with no dialog shown or on a second unregister; the catch lets callers
            // unregister without checking first.
            cm.unregisterNetworkCallback(mNetworkCallback);
            Log.d("ConnectionMaker", "UNREGISTER CALLBACK - OK");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("ConnectionMaker", "UNREGISTER CALLBACK - EXCEPTION");
        }
    }

    /**
     * ##########################################################################
     * ### DIALOG SHOWMETHODS ###################################################
     * ##########################################################################
     */

    @Override
    protected void showResetInstrumentWifiDialog() {
        // Chiudo il progress dalog
        mWaitDialog.hide();
        // Listening starts as soon as the dialog opens, so a network that comes back during the
        // instrument reset is seen before the user presses Retry.
        waitNetworkReconnection();
        // Creo il nuovo dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_connection_maker_msg_use_magnet)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_work_offline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving for the dashboard ends the wait and stops the callback.
                        unregisterToNetworkChange();
                        goToDashboard();
                    }
                })
                .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mostro il dialog ed aspetto 30s per la riconnessione della rete
                        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_waiting_wifi_restart);
                        // If the network already came back, check the connection at once;
                        // otherwise wait up to 30 s for the callback, with the timeout as a
                        // fallback.
                        if (mCanReconnect) {
                            Log.d("ConnectionMaker", "RETRY BUTTON - WAITING RECONNECTION = FALSE");
                            mWaitingNetworkCallback = false;
                            checkInstrumentConnection(true, 1000);
                        }
                        else {
                            Log.d("ConnectionMaker", "RETRY BUTTON - WAITING RECONNECTION = TRUE");
                            mWaitingNetworkCallback = true;
                            // This timeout is not removed when the callback arrives first; by then
                            // the waiting flag is false, so it only resets mCanReconnect.
                            mTimeoutHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("ConnectionMaker", "TIMEOUT NETWORK WAITING");
                                    onNetworkReconnectionError();
                                }
                            }, 30000L);

                        }
                    }
                })
                .setNegativeButton(R.string.btn_use_another_network, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switching to another network also ends the wait before the scan
                        // restarts.
                        unregisterToNetworkChange();
                        startWifiScan();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

}
