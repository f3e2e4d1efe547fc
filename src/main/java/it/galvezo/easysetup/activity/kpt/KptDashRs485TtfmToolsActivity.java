/*
 * Builds the RS485 TTFM tools sub-dashboard with a back button and three tool buttons, for
 * calibration, zero set and output settings; every other grid cell is hidden. The overridden
 * updateConnectionGui ties the three tools to the live connection state, and onCreate calls it
 * once at the end to set their initial state. doClick starts the tool screen matching the pressed
 * button's id.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;

public class KptDashRs485TtfmToolsActivity extends ActivityDash {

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
        btnB1.setText(R.string.act_kpt_dash_rs485_ttfm_tools_calibration);
        Drawable icoSettings = getResources().getDrawable(R.drawable.ico64_settings);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings, null, null);
        // Button B2
        btnB2.setText(R.string.act_kpt_dash_rs485_ttfm_tools_zero_set);
        Drawable icoSettings2 = getResources().getDrawable(R.drawable.ico64_settings);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings2, null, null);
        // Button B3
        btnB3.setText(R.string.act_kpt_dash_rs485_ttfm_tools_out_settings);
        Drawable icoSettings3 = getResources().getDrawable(R.drawable.ico64_settings);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings3, null, null);

        // Button C1
        btnC1.setVisibility(View.INVISIBLE); // Hidden button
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

        // Sets the initial enabled state of the tool buttons from the connection before the screen
        // is shown.
        updateConnectionGui();
    }

    @Override
    protected void updateConnectionGui() {
        // The base update runs first and is kept. Afterwards B1, B2 and B3 are enabled exactly
        // when isConnected() is true, so no tool screen can be opened offline, while the back
        // button A1 is never disabled here.
        super.updateConnectionGui();

        mInstrumentConnection.getInstrument();
        mInstrumentConnection.getFwInfo();
        FactoryConfig.getInstance();
        boolean isConnected = mInstrumentConnection.isConnected();

        btnB1.setEnabled(isConnected);
        btnB2.setEnabled(isConnected);
        btnB3.setEnabled(isConnected);
    }

    public void doClick(View view) {
        int id = view.getId();
        // A1 just finishes this screen; unknown ids fall through to the not-managed error toast.
        if (id == R.id.btnA1) {
            // Torna indietro con back!
            finish();
        } else if (id == R.id.btnB1) {
            // TTFM calibration
            startActivity(new Intent(this, KptRs485TtfmCalibrationActivity.class));
        } else if (id == R.id.btnB2) {
            // TTFM zero set
            startActivity(new Intent(this, KptRs485TtfmZeroActivity.class));
        } else if (id == R.id.btnB3) {
            // TTFM out settings
            startActivity(new Intent(this, KptRs485TtfmOutSettingsActivity.class));

        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }
}
