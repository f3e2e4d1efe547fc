/*
 * Builds the RS485 Modbus sub-dashboard with four visible buttons, for communication settings,
 * probes, slave scanner and registers, plus a back button; all other grid cells are hidden. The
 * overridden updateConnectionGui sets the probe and scanner enablement from firmware capabilities
 * of the current profile and from the connection state, and onCreate calls it once at the end.
 * doClick starts the matching screen, picking the registers variant by a firmware check made at
 * click time.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardSlaveScannerActivity;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

public class KptDashRs485ModbusActivity extends ActivityDash {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Button A1
        btnA1.setText(R.string.btn_go_back);
        Drawable icoBack = getResources().getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, icoBack, null, null);

        // Button A2
        btnA2.setVisibility(View.INVISIBLE); // Hidden button
        // Button A3
        btnA3.setVisibility(View.INVISIBLE); // Hidden button


        // Button B1
        btnB1.setText(R.string.act_kpt_dash_rs485_modbus_communication);
        Drawable icoSettings = getResources().getDrawable(R.drawable.ico64_communication);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings, null, null);
        // Button B2
        btnB2.setText(R.string.act_kpt_dash_rs485_modbus_probe);
        Drawable icoLevel = getResources().getDrawable(R.drawable.ico64_check_list);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, icoLevel, null, null);
        // Button B3
        btnB3.setText(R.string.act_kpt_dash_rs485_modbus_scanner);
        Drawable icoScanner = getResources().getDrawable(R.drawable.ico64_settings_advanced);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, icoScanner, null, null);

        // Button C1
        btnC1.setText(R.string.act_kpt_dash_rs485_modbus_registers);
        Drawable icoRegistersModbus = getResources().getDrawable(R.drawable.ico64_binary);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, icoRegistersModbus, null, null);
        // Button C2
        btnC2.setVisibility(View.INVISIBLE); // Hidden button
        // Button C3
        btnC3.setVisibility(View.INVISIBLE); // Hidden button

        // Button D1
        btnD1.setVisibility(View.INVISIBLE); // Hidden button
        // Button D2
        btnD2.setVisibility(View.INVISIBLE); // Hidden button
        // Button D3
        btnD3.setVisibility(View.INVISIBLE); // Hidden button

        // Called once at the end of onCreate so the B2 and B3 states are set before the screen is
        // first shown.
        updateConnectionGui();
    }

    @Override
    protected void updateConnectionGui() {
        // The base update runs first and is kept. Then B2 follows only firmware support for the
        // Modbus wizard, even when offline, while B3 also needs a live connection and support for
        // slave scanning; B1 and C1 are not changed here.
        super.updateConnectionGui();

        boolean isConnected = mInstrumentConnection.isConnected();
        Profile currentProfile = mInstrumentConnection.getCurrentProfile();
        boolean supportsModbusWizard = FwFunctionAvailabilityUtil.supportsModbusWizard(currentProfile);
        boolean supportsModbusSlaveScan = FwFunctionAvailabilityUtil.supportsModbusSlaveScan(currentProfile);

        btnB2.setEnabled(supportsModbusWizard);
        btnB3.setEnabled(isConnected && supportsModbusSlaveScan);
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnA1) {
            // Torna indietro con back!
            finish();
        } else if (id == R.id.btnB1) {
            // RS485 Modbus Communication
            startActivity(new Intent(this, KptRs485ModbusCommunicationActivity.class));
        } else if (id == R.id.btnB2) {
            // RS485 Modbus Probes
            startActivity(new Intent(this, KptRs485ModbusProbesActivity.class));
        } else if (id == R.id.btnB3) {
            // RS485 Modbus Scanner
            startActivity(new Intent(this, KptRs485ModbusWizardSlaveScannerActivity.class));


        } else if (id == R.id.btnC1) {
            // RS485 Modbus Registers
            Profile currentProfile = mInstrumentConnection.getCurrentProfile();
            // Decided at click time from the current profile: with unsorted-variable support the
            // plain registers screen opens, otherwise the sort-vars variant opens.
            boolean hasUnsortedVars = FwFunctionAvailabilityUtil.supportsModbusUnsortedVars(currentProfile);
            if (hasUnsortedVars == false) {
                startActivity(new Intent(this, KptRs485ModbusRegistersSortVarsActivity.class));
            } else {
                startActivity(new Intent(this, KptRs485ModbusRegistersActivity.class));
            }




        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }



}
