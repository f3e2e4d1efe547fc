package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;

/**
 * Previous modem app upgrade screen, reached from KptUpgradeModemAppActivity's "old" button. It
 * shows the modem app and modem firmware the current profile reports; the manual file upload is
 * not offered here yet.
 */
public class KptUpgradeModemAppActivityOLD extends ActivityConfig {

    private TextView txtModemApp;
    private TextView txtModemFw;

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

    private static String orDash(String text) {
        return text == null || text.isEmpty() ? "-" : text;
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
