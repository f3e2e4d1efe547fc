package it.galvezo.easysetup.lib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.galvezo.easysetup.core.exception.ExceptionHandler;

/**
 * AppCompat counterpart of {@link ActivityBase}: it installs the crash-report handler and applies
 * the KEEP_AWAKE setting on resume. It needs an AppCompat theme.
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
        ActivityBase.applyKeepAwake(getWindow());
    }
}
