/*
 * Start screen that routes the user to an instrument dashboard or test screen. Its four instrument
 * buttons are shown only when the advanced settings enable M23; otherwise doAfterOperations sends
 * the user straight to the Kaptor dashboard. On first run, when NEW_VERSION_GREETING_SHOWN is not
 * true, a non-cancelable greeting appears first. Its button records the flag before
 * doAfterOperations runs, so the redirect waits for the user. Each route starts its target with
 * CLEAR_TOP and NEW_TASK and finishes this screen.
 */
package it.galvezo.easysetup.activity.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.m23.M23DashMainActivity;
import it.galvezo.easysetup.activity.m23.NanoTestActivity;
import it.galvezo.easysetup.activity.m23.WaterLoggerTestActivity;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.ActivityBaseCompat;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;

public class InstrumentChooserActivity extends ActivityBaseCompat {

    private Button btnKaptorMini, btnBjong, btnM23, btnNanoTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrument_chooser);

        btnKaptorMini = findViewById(R.id.btnKaptorMini);
        btnBjong = findViewById(R.id.btnBjong);
        btnM23 = findViewById(R.id.btnM23);
        btnNanoTest = findViewById(R.id.btnNanoTest);
        // A long press on the M23 button opens the M23 dashboard and keeps this screen open, while
        // a short press goes to WaterLoggerTestActivity.
        btnM23.setOnLongClickListener(v -> { startActivity(new Intent(this, M23DashMainActivity.class)); return true; });

        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        AppSettingService appSettings = App.getAppSettingService();

        boolean m23Enab = advancedSettingsUtil.isM23Enabled();

        if (!m23Enab) {
            btnKaptorMini.setVisibility(View.GONE);
            btnBjong.setVisibility(View.GONE);
            btnM23.setVisibility(View.GONE);
            btnNanoTest.setVisibility(View.GONE);
        }

        // parseBoolean yields false for any value other than "true", ignoring case, so an empty
        // value shows the greeting.
        boolean isShown = Boolean.parseBoolean(appSettings.read("NEW_VERSION_GREETING_SHOWN").getValue());
        if (!isShown) {
            showGreetingDialog();
        }
        else {
            doAfterOperations();
        }
    }

    public void doClick(View v) {
        Intent intent = null;
        int id = v.getId();
        // Kaptor Mini and Bjong share the same dashboard.
        if (id == R.id.btnKaptorMini || id == R.id.btnBjong) {
            intent = new Intent(this, KptDashMainActivity.class);
        }
        else if (id == R.id.btnM23) {
            intent = new Intent(this, WaterLoggerTestActivity.class);
        }
        else if (id == R.id.btnNanoTest) {
            intent = new Intent(this, NanoTestActivity.class);
        }
        else {
            Utils.errorToast(R.string.dialog_not_managed);
        }

        if (intent != null) {
            // Finishing after the start removes the chooser, so pressing back in the target does
            // not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // nothing
        return true;
    }

    private void doAfterOperations() {
        Intent intent = null;

        // With M23 enabled, no intent is built and the chooser stays on screen for a manual
        // choice.
        boolean m23Enab = App.getAdvancedSettingsUtil().isM23Enabled();
        if (!m23Enab) {
            // è abilitata solo la modalità bjong/kaptor mini
            intent = new Intent(this, KptDashMainActivity.class);
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showGreetingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info)
                .setMessage(R.string.msg_thanks_for_installing)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    AppSettingService service = App.getAppSettingService();
                                    // Stored before doAfterOperations so the greeting is not shown
                                    // again; a failed write is only logged, and the redirect still
                                    // runs.
                                    service.set("NEW_VERSION_GREETING_SHOWN", true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                doAfterOperations();
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }
}
