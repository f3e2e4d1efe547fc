/*
 * Reads the modem firmware info from the current profile into two texts, and enables the start
 * button only while connected. On a click, the button chooses between a plain confirmation and a
 * password prompt, using the same info read again at that moment. Both paths end in sendFota, and
 * its reply and the follow-up configuration read come back to onProcessFinish under their own
 * request codes. The shared wait dialog stays up from sending until that chain ends, whether with
 * the refreshed info, an error or an unexpected reply.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemFwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;

/**
 * Modem firmware screen: shows the firmware the current profile says the modem runs and whether a
 * newer one of the same modem type is known, and upgrades it over the air: CMD_FOTA_MODEM makes
 * the modem fetch its maker's firmware. A known update is started on confirmation; otherwise (up
 * to date, or a firmware the app does not know) only with Config.KPT_START_FOTA_PASSWORD. On
 * CMD_OK the general configuration is read again, so the screen shows what the modem runs now.
 */
public class KptUpgradeModemFirmwareActivity extends ActivityConfig {

    /**
     * Request codes of the two steps; onProcessFinish ignores any other code after passing it to
     * the base class.
     */
    private final int REQUEST_FOTA = 1207;
    private final int REQUEST_GET_GENERAL_STRUCT = 1208;

    private TextView txtModemFw;
    private TextView txtModemFwState;
    private View btnStart;
    /**
     * Kept in a field so that the positive button's listener can read the typed password.
     */
    private PasswordDialog mPasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_upgrade_modem_firmware);

        txtModemFw = findViewById(R.id.txtModemFw);
        txtModemFwState = findViewById(R.id.txtModemFwState);
        btnStart = findViewById(R.id.btnStart);

        updateModemFwGui();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile may have been read again meanwhile (reconnection).
        updateModemFwGui();
    }

    /**
     * Reads the modem info from the current profile; a missing profile gives empty texts.
     */
    private void updateModemFwGui() {
        ModemInfo modemInfo = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile());
        ModemFwVersion modemFwVersion = modemInfo.getModemFwVersion();

        String fullMnemonic = modemInfo.getModemFwFullMnemonic();
        txtModemFw.setText(fullMnemonic == null || fullMnemonic.isEmpty() ? "-" : fullMnemonic);

        // Three states: no known version shows the invalid description, an updatable version shows
        // that an update exists, and any other version counts as up to date.
        if (modemFwVersion == null) {
            txtModemFwState.setText(R.string.not_kpt_err_modem_fw_invalid_description);
        } else if (FwAppModemUtil.isModemFwUpdatable(modemFwVersion)) {
            txtModemFwState.setText(R.string.not_kpt_err_modem_fw_update_available);
        } else {
            txtModemFwState.setText(R.string.act_kpt_upgrade_modem_firmware_msg_up_to_date);
        }
        // Enabled only while connected, because the command goes to the instrument; each resume
        // refreshes it.
        btnStart.setEnabled(mInstrumentConnection.isConnected());
    }

    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnStart) {
            startUpgrade();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    private void startUpgrade() {
        // The version is read again here instead of being kept from the screen, so the choice
        // follows the profile as it is at click time.
        ModemFwVersion modemFwVersion = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile()).getModemFwVersion();
        if (FwAppModemUtil.isModemFwUpdatable(modemFwVersion)) {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_confirmation)
                    .setMessage(R.string.act_kpt_upgrade_modem_firmware_msg_confirm).setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendFota();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create().show();
        } else {
            // Not an updatable firmware: a typed password that differs from
            // Config.KPT_START_FOTA_PASSWORD shows an error and sends nothing.
            mPasswordDialog = new PasswordDialog(this);
            mPasswordDialog.setTitle(R.string.dialog_confirmation);
            mPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    (DialogInterface.OnClickListener) null);
            mPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Config.KPT_START_FOTA_PASSWORD.equals(mPasswordDialog.getPassword()))
                                sendFota();
                            else
                                makeAlertDialog(R.string.dialog_error, R.string.act_kpt_dash_service_err_invalid_password);
                        }
                    });
            // Numeric input with password masking.
            mPasswordDialog.show(getString(R.string.act_kpt_upgrade_modem_firmware_msg_force),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
    }

    private void sendFota() {
        // The message changes once sendInstrumentPacket returns, and the dialog stays up until
        // onProcessFinish hides it.
        mWaitDialog.show(R.string.msg_sending_request);
        sendInstrumentPacket(REQUEST_FOTA, Operation.CMD_FOTA_MODEM, new EmptyStruct());
        mWaitDialog.show(R.string.msg_waiting_response);
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);
        // Replies to other requests have already gone through the base class.
        if (requestCode != REQUEST_FOTA && requestCode != REQUEST_GET_GENERAL_STRUCT)
            return;
        if (response.isError()) {
            mWaitDialog.hide();
            makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            return;
        }
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        Operation op = packet.getOperation();
        // Either OK code accepts the command; the modem's download is not awaited, and the general
        // configuration is simply read again.
        if (requestCode == REQUEST_FOTA && (op == Operation.CMD_OK || op == Operation.ANSW_OK)) {
            sendInstrumentPacket(REQUEST_GET_GENERAL_STRUCT, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct());
        } else if (requestCode == REQUEST_GET_GENERAL_STRUCT && op == Operation.MSG_GET_CFG_GENERALI) {
            // The read structure replaces the connection's general configuration, and the profile
            // is checked again before the texts are redrawn from it.
            mInstrumentConnection.updateReadStructure(ProfileService.AvailableStructs.CFG_GENERAL, packet.getStructure());
            mInstrumentConnection.checkProfile();
            updateModemFwGui();
            mWaitDialog.hide();
            makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_modem_firmware_msg_done);
        } else {
            mWaitDialog.hide();
            // A coded-string reply is decoded from the hex text of its structure bytes. Any other
            // operation is shown by its id as four hex digits; for example id 0x2A gives "0x002A",
            // and & 0xFFFF keeps only the low 16 bits.
            String message = op == Operation.ANSW_CODED_STRING
                    ? new InstrumentMessageUtil().decodeInstrumentMessage(HexUtil.byteArrayToString(packet.getStructure().getBytes()))
                    : getString(R.string.dialog_unmanaged_response, String.format("0x%04X", op.getId() & 0xFFFF));
            makeAlertDialog(R.string.dialog_warning, message);
        }
    }

    /**
     * ActivityConfig's form hooks do nothing here, because the screen has no editable fields.
     */
    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String formId, String errorMessage) {

    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    @Override
    protected void updateFieldsFromData() {

    }
}
