/*
 * Dashboard screen for a connected instrument that opens the related setup, bench and hardware
 * screens, and sends two direct commands: a factory reset and a relay switch. Each command shows
 * the wait dialog and sends a packet tagged with a request code. The reply comes back through
 * onProcessFinish, which uses that code to pick the outcome message. The developer button group is
 * shown only when the advanced settings enable it.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.dev.DEV_connectionManagerActivity;
import it.galvezo.easysetup.activity.dev.DEV_dbTableList;
import it.galvezo.easysetup.activity.dev.DEV_fileTestActivity;
import it.galvezo.easysetup.activity.dev.DEV_mqttTest;
import it.galvezo.easysetup.activity.dev.DEV_msgs;
import it.galvezo.easysetup.activity.dev.DEV_test_fw_versions;
import it.galvezo.easysetup.activity.dev.DEV_test_ttfm_bench;
import it.galvezo.easysetup.activity.dev.DEV_test;
import it.galvezo.easysetup.activity.dev.DEV_test_wifi;
import it.galvezo.easysetup.activity.dev.DEV_wiFiTesterActivity;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;

public class KptHdnDashActivity extends ActivityConnected implements AsyncManager {

    private TextView tvLog;

    private Group grpDevButtons;

    /**
     * Request codes passed to sendInstrumentPacket and matched in onProcessFinish, so each reply
     * is tied to the command that caused it.
     */
    private final int
            REQUEST_SET_DEFAULT = 500,
            REQUEST_SWITCH_RELAY = 501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_hdn_dash);

        grpDevButtons = findViewById(R.id.grpDevButtons);

        tvLog = findViewById(R.id.tvLog);
        resetLog();

        // The group is set to VISIBLE or GONE each time the activity is created, so a change to
        // the setting shows up the next time this screen opens.
        if (App.getAdvancedSettingsUtil().isDevxEnabled()) {
            grpDevButtons.setVisibility(View.VISIBLE);
        } else {
            grpDevButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the action from the clicked view's id. Navigation buttons only start another activity,
     * while the set-default and relay buttons send packets. Any id not listed here gets a "not
     * managed" toast.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnSetDefault) {
            setDefault();
        } else if (id == R.id.btnRelay2on) {
            toggleRelay2(true);
        } else if (id == R.id.btnRelay2off) {
            toggleRelay2(false);
        } else if (id == R.id.btnTester) {
            startActivity(new Intent(this, KptHdnBenchActivity.class));
        } else if (id == R.id.btnHwFactory) {
            startActivity(new Intent(this, KptHdnHwFactoryActivity.class));
        } else if (id == R.id.btnVarLabelsSettings) {
            startActivity(new Intent(this, KptHdnVarLabelsActivity.class));
        } else if (id == R.id.btnTraceSettings) {
            startActivity(new Intent(this, KptHdnTraceActivity.class));
        } else if (id == R.id.btnFwVersions) {
            startActivity(new Intent(this, DEV_test_fw_versions.class));
        } else if (id == R.id.btnTestReadTtfm) {
            startActivity(new Intent(this, DEV_test_ttfm_bench.class));
        } else if (id == R.id.btnTestMqtt) {
            startActivity(new Intent(this, DEV_mqttTest.class));
        } else if (id == R.id.btnMsgs) {
            startActivity(new Intent(this, DEV_msgs.class));
        } else if (id == R.id.btnWifi) {
            startActivity(new Intent(this, DEV_test_wifi.class));
        } else if (id == R.id.btnFileFolderTest) {
            startActivity(new Intent(this, DEV_fileTestActivity.class));
        } else if (id == R.id.btnDb) {
            startActivity(new Intent(this, DEV_dbTableList.class));
        } else if (id == R.id.btnDevTest) {
            startActivity(new Intent(this, DEV_test.class));
        } else if (id == R.id.btnWifiTester) {
            startActivity(new Intent(this, DEV_wiFiTesterActivity.class));
        } else if (id == R.id.btnConnectionManager) {
            startActivity(new Intent(this, DEV_connectionManagerActivity.class));
        } else {
            Utils.infoToast(R.string.dialog_not_managed);
        }
    }

    private void resetLog() {
        tvLog.setText("");
    }

    /**
     * Sends the text and then a newline through log, so whatever log does with text applies to
     * both.
     */
    private void logLn(String log) {
        log(log);
        log("\n");
    }

    // Logging is currently disabled
    private void log(String log) {
    }

    private void setDefault() {
        // The confirmation dialog is offered only while connected. Otherwise an error toast
        // reading "not connected" is shown and nothing is sent.
        if (!mInstrumentConnection.isConnected()) {
            Utils.errorToast("Non connesso");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancellable, so the user must choose Yes or Cancel. The message warns that all
            // data and settings will be lost and the user will be disconnected. Only Yes goes on
            // to doSetDefault.
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage("Tutti i dati e le impostazioni VERRANNO PERSI. Verrai disconnesso. Vuoi continuare?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSetDefault();
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void doSetDefault() {
        // Called before the wait dialog and the packet, so the case-state check is stopped before
        // the reset request goes out.
        stopCaseStateCheck();

        // The dialog first shows the sending text and is switched to the waiting text once
        // sendInstrumentPacket returns. onProcessFinish hides it when the REQUEST_SET_DEFAULT
        // reply or an error arrives.
        mWaitDialog.show(R.string.msg_sending_request);

        sendInstrumentPacket(
                REQUEST_SET_DEFAULT,
                Operation.MSG_SET_DEFAULT,
                new EmptyStruct(),
                null
        );

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    private void toggleRelay2(boolean open) {
        mWaitDialog.show(R.string.msg_sending_request);

        // Two-byte payload: the first byte is always 0 and the second is 1 for open or 0 for
        // closed. For example, toggleRelay2(true) sends {0, 1}.
        RawStruct rawStruct = new RawStruct(2);
        try {
            byte[] data = new byte[2];
            data[0] = 0;
            if (open) {
                data[1] = 1;
            } else {
                data[1] = 0;
            }
            rawStruct.setValue("DATA", data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendInstrumentPacket(
                REQUEST_SWITCH_RELAY,
                Operation.MSG_SET_RELAY,
                rawStruct,
                null
        );

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    @Override
    public void onProcessFinish(AsyncResponse output, int requestCode) {
        // The superclass handles the result first. On error the dialog is hidden, an alert shows
        // the message, and the method returns before the data is cast to a packet.
        super.onProcessFinish(output, requestCode);

        if (output.isError()) {
            mWaitDialog.hide();
            logLn("ERRORE: " + output.getErrorMessage());
            makeAlertDialog(R.string.err_general, "ERRORE: " + output.getErrorMessage());
            return;
        }

        logLn("Risposta ricevuta: ");
        InstrumentPacket packet = (InstrumentPacket) output.getData();
        logLn(packet.toString());

        switch (requestCode) {
            case REQUEST_SET_DEFAULT:
                packet = (InstrumentPacket) output.getData();
                mWaitDialog.hide();
                // The reset counts as done on either CMD_OK or ACK. After the info alert the app
                // disconnects, because the instrument restarts.
                if (packet.getOperation() == Operation.CMD_OK || packet.getOperation() == Operation.ACK) {
                    makeAlertDialog(R.string.dialog_info, "Set default eseguito. Attendere il riavvio dello strumento");
                    doDisconnect();
                } else {
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                break;
            case REQUEST_SWITCH_RELAY:
                mWaitDialog.hide();
                // Unlike set default, the relay command accepts only ACK. Any other operation code
                // shows the instrument-response warning.
                if (packet.getOperation() == Operation.ACK) {
                    makeAlertDialog(R.string.dialog_info, "Stato del relay modificato");
                } else {
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... argv) {
        super.onProcessUpdate(requestCode, argv);
        // Only the first update argument is logged, and only when one is present.
        if (argv.length > 0) {
            logLn(argv[0].toString());
        }
    }

    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
        logLn("Procedura cancellata");
    }
}
