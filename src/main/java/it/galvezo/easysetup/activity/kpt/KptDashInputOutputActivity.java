/*
 * Builds the input/output sub-dashboard that sends the user to the analog, digital, events, math
 * and alarm-relay-test screens. In onCreate it labels each grid button from the inherited
 * ActivityDash set, hides A2 and A3, and disables buttons by the hardware the current profile's
 * FactoryConfig reports and by firmware support flags. doClick maps the pressed button's id to a
 * target activity, passing a zero-based channel index as an extra for analog and digital screens.
 * Enablement is decided once at creation and is not recomputed when the activity resumes.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

public class KptDashInputOutputActivity extends ActivityDash {
    /**
     * Firmware support flags for the current profile, set once in onCreate; they only gate D2 and
     * D3 and are never refreshed afterwards.
     */
    private boolean mSupportsMathDigital;
    private boolean mSupportsAlarmRelayTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same profile feeds both a FactoryConfig built just for this screen, rather than the
        // shared instance, and the firmware checks below, so every availability decision here
        // refers to one profile.
        final Profile profile = mInstrumentConnection.getCurrentProfile();
        final FactoryConfig factoryConfig = new FactoryConfig(profile);

        mSupportsMathDigital = FwFunctionAvailabilityUtil.supportsMathDigital(profile);
        mSupportsAlarmRelayTest = FwFunctionAvailabilityUtil.supportsAlarmRelayTest(profile);

        // Button A1
        btnA1.setText(R.string.btn_go_back);
        Drawable icoBack = getResources().getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, icoBack, null, null);

        // Button A2
        btnA2.setVisibility(View.INVISIBLE); // Hidden button
        // Button A3
        btnA3.setVisibility(View.INVISIBLE); // Hidden button

        // Button B1
        btnB1.setText(getString(R.string.act_kpt_dash_btn_analog, "1"));
        Drawable icoAnalog = getResources().getDrawable(R.drawable.ico64_chart);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, icoAnalog, null, null);
        // Both analog buttons depend on the same hasAnalogs() check, so without analogs neither B1
        // nor B2 can be pressed.
        if (! factoryConfig.hasAnalogs()) {
            btnB1.setEnabled(false);
        }
        // Button B2
        btnB2.setText(getString(R.string.act_kpt_dash_btn_analog, "2"));
        Drawable icoAnalog2 = getResources().getDrawable(R.drawable.ico64_chart);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, icoAnalog2, null, null);
        if (! factoryConfig.hasAnalogs()) {
            btnB2.setEnabled(false);
        }
        // Button B3
        btnB3.setText(getString(R.string.act_kpt_dash_btn_digital, "1"));
        Drawable icoDigital = getResources().getDrawable(R.drawable.ico64_binary);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, icoDigital, null, null);
        // The four digital buttons B3, C1, C2 and C3 share hasDigitals(), so they are enabled or
        // disabled together.
        if (! factoryConfig.hasDigitals()) {
            btnB3.setEnabled(false);
        }

        // Button C1
        btnC1.setText(getString(R.string.act_kpt_dash_btn_digital, "2"));
        Drawable icoDigital2 = getResources().getDrawable(R.drawable.ico64_binary);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, icoDigital2, null, null);
        if (! factoryConfig.hasDigitals()) {
            btnC1.setEnabled(false);
        }
        // Button C2
        btnC2.setText(getString(R.string.act_kpt_dash_btn_digital, "3"));
        Drawable icoDigital3 = getResources().getDrawable(R.drawable.ico64_binary);
        btnC2.setCompoundDrawablesWithIntrinsicBounds(null, icoDigital3, null, null);
        if (! factoryConfig.hasDigitals()) {
            btnC2.setEnabled(false);
        }
        // Button C3
        btnC3.setText(getString(R.string.act_kpt_dash_btn_digital, "4"));
        Drawable icoDigital4 = getResources().getDrawable(R.drawable.ico64_binary);
        btnC3.setCompoundDrawablesWithIntrinsicBounds(null, icoDigital4, null, null);
        if (! factoryConfig.hasDigitals()) {
            btnC3.setEnabled(false);
        }

        // Button D1
        btnD1.setText(R.string.act_kpt_dash_btn_events);
        // D1 has no availability check here and stays enabled whatever the profile supports.
        Drawable icoEvents = getResources().getDrawable(R.drawable.ico64_config);
        btnD1.setCompoundDrawablesWithIntrinsicBounds(null, icoEvents, null, null);
        // Button D2
        btnD2.setText(R.string.act_kpt_dash_btn_math);
        Drawable icoMath = getResources().getDrawable(R.drawable.ico64_math);
        btnD2.setCompoundDrawablesWithIntrinsicBounds(null, icoMath, null, null);
        // Math needs firmware support for math digital; without it D2 stays visible but disabled.
        if (mSupportsMathDigital == false) {
            btnD2.setEnabled(false);
        }
        // Button D3
        btnD3.setText(R.string.act_kpt_dash_btn_alarm_relay_test);
        Drawable icoAdvanced = getResources().getDrawable(R.drawable.ico64_settings_advanced);
        btnD3.setCompoundDrawablesWithIntrinsicBounds(null, icoAdvanced, null, null);
        if (mSupportsAlarmRelayTest == false) {
            btnD3.setEnabled(false);
        }

    }

    public void doClick(View view) {
        // A1 closes this screen and returns to the caller; B1–B2 open analog indices 0–1; B3 and
        // C1–C3 open digital indices 0–3; D1–D3 start their screens without extras; any other id
        // shows a not-managed error toast.
        int id = view.getId();
        if (id == R.id.btnA1) {
            // Torna indietro con back!
            finish();
        } else if (id == R.id.btnB1) {
            openAnalog(0);
        } else if (id == R.id.btnB2) {
            // For example, B2 calls openAnalog(1), so KptAnalogActivity is started with
            // PARAM_INDEX set to 1.
            openAnalog(1);
        } else if (id == R.id.btnB3) {
            openDigital(0);
        } else if (id == R.id.btnC1) {
            openDigital(1);
        } else if (id == R.id.btnC2) {
            openDigital(2);
        } else if (id == R.id.btnC3) {
            openDigital(3);

        } else if (id == R.id.btnD1) {
            startActivity(new Intent(this, KptDigitalModalActivity.class));
        } else if (id == R.id.btnD2) {
            startActivity(new Intent(this, KptMathActivity.class));
        } else if (id == R.id.btnD3) {
            startActivity(new Intent(this, KptAlarmRelayTestActivity.class));
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }



    /**
     *
     * @param index 0 = I, 1 = II
     */
    private void openAnalog(int index) {
        // The index is the only extra sent, stored as an int under KptAnalogActivity.PARAM_INDEX;
        // doClick passes only 0 or 1 here.
        Bundle bundle = new Bundle();
        bundle.putInt(KptAnalogActivity.PARAM_INDEX, index);

        Intent intent = new Intent(this, KptAnalogActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     *
     * @param index 0 = 1, 1 = 2, and so on..
     */
    private void openDigital(int index) {
        // Same pattern for digital channels under KptDigitalActivity.PARAM_INDEX; doClick passes 0
        // to 3, so pressing C3 starts KptDigitalActivity with index 3.
        Bundle bundle = new Bundle();
        bundle.putInt(KptDigitalActivity.PARAM_INDEX, index);

        Intent intent = new Intent(this, KptDigitalActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     *
     * @param index 0 = 1, 1 = 2, and so on..
     */
    private void openDigitalCoupled(int index) {
        // Same bundle-and-start pattern as openDigital, but the index is stored under
        // KptDigitalCoupledActivity's own PARAM_INDEX key.
        Bundle bundle = new Bundle();
        bundle.putInt(KptDigitalCoupledActivity.PARAM_INDEX, index);

        Intent intent = new Intent(this, KptDigitalCoupledActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
