/*
 * Handles the instrument Wi-Fi reset step with no network callbacks. The reset dialog offers
 * working offline, retrying or choosing another network, and every button calls doDisconnect
 * first. Retry shows the waiting dialog and restarts the Wi-Fi scan after 1.5 s, while choosing
 * another network restarts the scan at once.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import it.galvezo.easysetup.R;

public class KptConnectionMaker29Activity extends KptConnectionMakerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only labels the screen; unlike the callback-based variant, nothing about network changes
        // is set up here.
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.txtInfo)).setText("Wi-Fi connection v 29.1");
    }

    /**
     * ##########################################################################
     * ### DIALOG CALLS #########################################################
     * ##########################################################################
     */

    @Override
    protected void showResetInstrumentWifiDialog() {
        // Chiudo il progress dalog
        mWaitDialog.hide();
        // Creo il nuovo dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_warning)
                .setMessage(R.string.act_kpt_connection_maker_msg_use_magnet)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_work_offline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each button calls doDisconnect before moving on, so none of them leaves
                        // the current connection in place.
                        doDisconnect();
                        goToDashboard();
                    }
                })
                .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mostro il dialog, mi disconnetto e riavvio la scansione dopo 1,5s
                        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_waiting_wifi_restart);
                        // Retry does not check the instrument again; it disconnects and restarts
                        // the scan.
                        Log.e("ConnectionMaker", "RETRY BUTTON");
                        doDisconnect();
                        // A new Handler on the UI thread runs startWifiScan 1.5 s after
                        // doDisconnect, whereas the other-network button scans immediately.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startWifiScan();
                            }
                        }, 1500L);
                    }
                })
                .setNegativeButton(R.string.btn_use_another_network, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same disconnect as Retry, but the scan starts with no delay and no
                        // waiting dialog.
                        doDisconnect();
                        startWifiScan();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

}
