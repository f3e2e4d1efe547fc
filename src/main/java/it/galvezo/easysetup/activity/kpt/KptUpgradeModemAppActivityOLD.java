/*
 * Chains four asynchronous steps through the AsyncManager callbacks, each under its own request
 * code. The picker's result leads to a confirmation, and the confirmed file is checked and
 * uploaded. Each step that succeeds in onProcessFinish starts the next one, so a failure at any
 * step ends the chain with an error dialog. The upload reports progress into its own
 * WaitProgressDialog through onProcessUpdate. The factory write and the configuration read share
 * mWaitDialog, which stays up between them and is hidden when the chain ends.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.modem.ModemFileUploader;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;

import java.io.File;

/**
 * Previous modem app upgrade screen, reached from KptUpgradeModemAppActivity's "old" button. It
 * shows the modem app and modem firmware the current profile reports, and uploads a modem app file
 * the user picks from storage, checked as KptUpgradeModemAppActivity checks its files: the file goes
 * to the modem as "mqtt.bin" (MODEM_APP), then the factory flag that asks for the modem profile to be
 * set again is written (MSG_SET_HW_FACTORY) and the general configuration is read again and shown.
 */
public class KptUpgradeModemAppActivityOLD extends ActivityConfig implements AsyncManager {

    /**
     * Request codes that route the callbacks below; onProcessFinish tells the steps apart by these
     * codes alone, so they must stay distinct.
     */
    private final int REQUEST_PICK_FILE = 451;
    private final int REQUEST_MODEM_APP_UPGRADE = 1500;
    private final int REQUEST_SET_FACTORY_STRUCT = 1729;
    private final int REQUEST_GET_GENERAL_STRUCT = 1730;

    private TextView txtModemApp;
    private TextView txtModemFw;
    /**
     * Progress dialog of the upload only: each startUpgrade creates a new one, and it is dismissed
     * when the upload finishes or is cancelled, or when starting it fails.
     */
    private WaitProgressDialog mWaitUpgradeDialog;
    /**
     * The factory struct sent with MSG_SET_HW_FACTORY, kept until the ACK arrives so that the same
     * values can then go into mActualProfile.
     */
    private FactoryStruct mHwFactoryStruct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_upgrade_modem_app_old);

        txtModemApp = findViewById(R.id.txtModemApp);
        txtModemFw = findViewById(R.id.txtModemFw);

        updateModemInfoGui();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every return to the screen, so the texts follow the current profile as
        // other screens may have left it.
        updateModemInfoGui();
    }

    /**
     * Reads the modem info from the current profile; a missing profile gives empty texts.
     */
    private void updateModemInfoGui() {
        ModemInfo modemInfo = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile());
        txtModemApp.setText(orDash(modemInfo.getModemAppFullMnemonic()));
        txtModemFw.setText(orDash(modemInfo.getModemFwFullMnemonic()));
    }

    /**
     * Null and "" both give "-"; any other text is shown unchanged.
     */
    private static String orDash(String text) {
        return text == null || text.isEmpty() ? "-" : text;
    }

    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnSelectFile) {
            Intent intent = new Intent(this, FileFolderPickerActivity.class);
            intent.putExtra("pickFiles", true);
            // The picker's chosen path comes back in the "data" extra, which onActivityResult
            // reads.
            startActivityForResult(intent, REQUEST_PICK_FILE);
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick is handled; a cancelled picker or any other request code leaves
        // the screen as it is.
        if (requestCode != REQUEST_PICK_FILE || resultCode != Activity.RESULT_OK)
            return;
        final File file = new File(data.getExtras().getString("data"));
        // Not cancelable, so the dialog ends only through Yes, which starts the upload, or Cancel,
        // which does nothing.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_confirmation)
                .setMessage(getString(R.string.act_kpt_upgrade_modem_app_old_msg_confirm, file.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startUpgrade(Uri.fromFile(file));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    private void startUpgrade(Uri fileUri) {
        try {
            // checkFile throws when the file does not fit the modem and firmware the profile
            // reports; nothing is then sent, and the catch below shows its message.
            KptUpgradeModemAppActivity.checkFile(this, fileUri, FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile()), mInstrumentConnection.getFwInfo());
            ModemFileUploader.FileDefinition fileDefinition = new ModemFileUploader.FileDefinition(ModemFileUploader.FileType.MODEM_APP, fileUri, "mqtt.bin");
            fileDefinition.readFile(this);
            mWaitUpgradeDialog = new WaitProgressDialog(this);
            mWaitUpgradeDialog.setTitle(R.string.dialog_wait);
            // The bar starts at 0, and onProcessUpdate moves it as the uploader reports progress.
            mWaitUpgradeDialog.show(R.string.act_kpt_upgrade_firmware_msg_loading_firmware, 0);
            // The single file goes through the uploader, whose progress, end and cancellation all
            // come back under REQUEST_MODEM_APP_UPGRADE.
            new ModemFileUploader.Builder(mInstrumentConnection, this).create()
                    .startSynch(REQUEST_MODEM_APP_UPGRADE, new ModemFileUploader.FileDefinition[]{fileDefinition});
        } catch (Exception e) {
            e.printStackTrace();
            if (mWaitUpgradeDialog != null)
                mWaitUpgradeDialog.dismiss();
            makeAlertDialog(R.string.dialog_error, e.getMessage());
        }
    }

    /** Sets the requires-set-modem-profile flag in the hardware factory struct, as the upload asks. */
    private void writeSetModemProfileFlag() {
        mWaitDialog.show(R.string.msg_sending_request);
        try {
            // A failure to get the struct from the current profile hides the wait dialog and ends
            // the chain before anything is sent.
            mHwFactoryStruct = (FactoryStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
        } catch (Exception e) {
            mWaitDialog.hide();
            makeAlertDialog(R.string.dialog_error, e.getMessage());
            return;
        }
        // The factory values are rebuilt from the current profile with the flag set, then written
        // into the struct's values, so the other factory settings come from that same profile.
        FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
        factoryConfig.setRequiresSetModemProfile(true);
        mHwFactoryStruct.setValues(factoryConfig.fromValuesToByteData());
        sendInstrumentPacket(REQUEST_SET_FACTORY_STRUCT, Operation.MSG_SET_HW_FACTORY, mHwFactoryStruct, null);
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... data) {
        super.onProcessUpdate(requestCode, data);
        // The uploader sends either a ProgressUpdate, which moves the bar, or a plain String,
        // which becomes the dialog's message; other payloads are ignored.
        if (requestCode == REQUEST_MODEM_APP_UPGRADE && data.length > 0) {
            if (data[0] instanceof ModemFileUploader.ProgressUpdate)
                ((ModemFileUploader.ProgressUpdate) data[0]).updateWaitProgressDialog(mWaitUpgradeDialog);
            else if (data[0] instanceof String)
                mWaitUpgradeDialog.updateMessage(data[0].toString());
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse result, int requestCode) {
        super.onProcessFinish(result, requestCode);
        if (requestCode == REQUEST_MODEM_APP_UPGRADE) {
            // The upload dialog closes on both outcomes, and only a successful upload goes on to
            // the flag write.
            mWaitUpgradeDialog.dismiss();
            if (!result.isError())
                writeSetModemProfileFlag();
            else
                makeAlertDialog(R.string.dialog_error, getString(R.string.act_kpt_upgrade_firmware_err_generic_error, result.getErrorMessage()));
        } else if (requestCode == REQUEST_SET_FACTORY_STRUCT) {
            // A transport error and any reply other than ACK both count as a failure.
            if (!result.isError() && ((InstrumentPacket) result.getData()).getOperation() == Operation.ACK) {
                // The edited profile gets the struct only after the ACK, so it never holds a flag
                // the instrument refused.
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY, mHwFactoryStruct);
                sendInstrumentPacket(REQUEST_GET_GENERAL_STRUCT, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct(), null);
            } else {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            }
        } else if (requestCode == REQUEST_GET_GENERAL_STRUCT) {
            mWaitDialog.hide();
            if (!result.isError() && ((InstrumentPacket) result.getData()).getOperation() == Operation.MSG_GET_CFG_GENERALI) {
                // the general configuration read again holds the modem app now installed
                Structure general = ((InstrumentPacket) result.getData()).getStructure();
                // Stored in both the instrument's profile and the edited one, then saved, so the
                // modem app texts redrawn next read the new values.
                mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_GENERAL, general);
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, general);
                save();
                updateModemInfoGui();
                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_modem_app_msg_upgrade_complete);
            } else {
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            }
        }
    }

    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
        // Only the upload can be cancelled here: its dialog is closed and the user is told that
        // loading was aborted.
        if (requestCode == REQUEST_MODEM_APP_UPGRADE) {
            mWaitUpgradeDialog.dismiss();
            makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_firmware_msg_loading_aborted);
        }
    }

    /**
     * ActivityConfig's form hooks are left empty because this screen has no editable fields.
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
