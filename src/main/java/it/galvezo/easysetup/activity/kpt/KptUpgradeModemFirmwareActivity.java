package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemFwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;

/**
 * Modem firmware screen: shows the firmware the current profile says the modem runs and whether a
 * newer one of the same modem type is known. The upgrade itself is not offered here yet.
 */
public class KptUpgradeModemFirmwareActivity extends ActivityConfig {

    private TextView txtModemFw;
    private TextView txtModemFwState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_upgrade_modem_firmware);

        txtModemFw = findViewById(R.id.txtModemFw);
        txtModemFwState = findViewById(R.id.txtModemFwState);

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

        if (modemFwVersion == null) {
            txtModemFwState.setText(R.string.not_kpt_err_modem_fw_invalid_description);
        } else if (FwAppModemUtil.isModemFwUpdatable(modemFwVersion)) {
            txtModemFwState.setText(R.string.not_kpt_err_modem_fw_update_available);
        } else {
            txtModemFwState.setText("The modem firmware is up to date");
        }
    }

    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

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
