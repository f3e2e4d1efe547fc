/*
 * Builds the upgrades dashboard for a connected instrument: one back button and three upgrade
 * buttons, one for firmware and two for the modem, with the other grid slots hidden. onCreate
 * labels the buttons and then calls updateConnectionGui, which enables each one from the current
 * connection. The firmware button needs only a connection. The two modem buttons also need the
 * instrument type's firmware version to be recent enough and the factory config to report a modem.
 * doClick maps the clicked view's id to finishing the screen or starting the matching upgrade
 * activity.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;

public class KptDashUpgradesActivity extends ActivityDash {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row A
        btnA1.setText(R.string.btn_go_back);
        Drawable ico_arrow_left = getResources()
                .getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, ico_arrow_left,
                null, null);
        // INVISIBLE rather than GONE keeps the empty slots in the layout, so the visible buttons
        // stay in their grid positions.
        btnA2.setVisibility(View.INVISIBLE);
        btnA3.setVisibility(View.INVISIBLE);

        // Row B
        btnB1.setText(R.string.act_kpt_dash_btn_firmware_upgrade);
        Drawable ico_binary_B1 = getResources().getDrawable(
                R.drawable.ico64_binary);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, ico_binary_B1,
                null, null);

        btnB2.setText(R.string.act_kpt_dash_btn_modem_app_upgrade);
        Drawable ico_app = getResources().getDrawable(R.drawable.ico64_binary);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, ico_app, null,
                null);

        btnB3.setText(R.string.act_kpt_dash_btn_modem_upgrade);
        Drawable ico_binary_B3 = getResources().getDrawable(
                R.drawable.ico64_binary);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, ico_binary_B3,
                null, null);

        // Row C
        btnC1.setVisibility(View.INVISIBLE);
        btnC2.setVisibility(View.INVISIBLE);
        btnC3.setVisibility(View.INVISIBLE);
        // Row D
        btnD1.setVisibility(View.INVISIBLE);
        btnD2.setVisibility(View.INVISIBLE);
        btnD3.setVisibility(View.INVISIBLE);

        // Sets the enabled states at startup, so the buttons match the connection before the first
        // click.
        updateConnectionGui();
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        Instrument instrument = mInstrumentConnection.getInstrument();
        FwInfo fwInfo = mInstrumentConnection.getFwInfo();
        FactoryConfig fc = FactoryConfig.getInstance();

        boolean connected = mInstrumentConnection.isConnected();

        // Firmware upgrade is gated only on the connection, unlike the modem buttons below.
        btnB1.setEnabled(connected);

        // modem upgrades need a modem and a recent enough firmware
        if ((instrument.isBjongFlow() && fwInfo
                .isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0))
                || (instrument.isBjongStnd() && fwInfo
                        .isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0))) {
            // For example, a connected flow-type instrument on a firmware older than 1.3.0 takes
            // the else branch and gets both modem buttons disabled, whatever hasModem returns.
            btnB2.setEnabled(connected && fc.hasModem());
            btnB3.setEnabled(connected && fc.hasModem());
        } else {
            btnB2.setEnabled(false);
            btnB3.setEnabled(false);
        }
    }

    /**
     * Any id not handled here shows a "not managed" toast instead of doing nothing.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnA1) {
            // Closing this activity returns to the screen that started it.
            this.finish();
        } else if (id == R.id.btnB1) {
            startActivity(new Intent(this, KptUpgradeFirmwareActivity.class));
        } else if (id == R.id.btnB2) {
            startActivity(new Intent(this, KptUpgradeModemAppActivity.class));
        } else if (id == R.id.btnB3) {
            startActivity(new Intent(this, KptUpgradeModemFirmwareActivity.class));
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

}
