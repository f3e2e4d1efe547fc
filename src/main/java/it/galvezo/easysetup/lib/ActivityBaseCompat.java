package it.galvezo.easysetup.lib;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.core.exception.ExceptionHandler;
import it.galvezo.easysetup.service.kpt.AppSettingService;

/**
 * AppCompat counterpart of {@link ActivityBase}: it installs the crash-report handler. It needs an
 * AppCompat theme.
 */
public class ActivityBaseCompat extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen re-installs the handler, so the report is started from the newest one.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app setting KEEP_AWAKE keeps the screen on while the app shows it.
        if (App.getAppSettingService().read(AppSettingService.KEY_KEEP_AWAKE).getValue().equals(AppSettingService.VAL_KEEP_AWAKE.YES.toString())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
