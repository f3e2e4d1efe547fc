/*
 * Shows a splash layout whose progress bar fills over about 650 ms in 10 ms steps, then opens
 * InstrumentChooserActivity and closes itself. onResume starts the count again from zero, and
 * onPause clears every pending callback on the shared Handler, so leaving the screen stops the
 * step chain and coming back restarts it. The progress bar's maximum is the wait in milliseconds,
 * so the progress value and the elapsed time use one scale.
 */
package it.galvezo.easysetup.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import it.galvezo.easysetup.R;

/**
 * Simple activity to show while app loading.
 * Start automatically the {@link InstrumentChooserActivity}.
 */
public class SplashActivity extends Activity {
    /**
     * Total wait in milliseconds, also used as the progress bar maximum.
     */
    private final int mWaitMillis = 650;
    private int mTimePassed;
    private ProgressBar progressBar;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startWait();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback, which stops the scheduled waitDelay step;
        // without this the chain would keep running and would open the next activity after the
        // user has left.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Start counter for delay
     */
    private void startWait() {
        progressBar.setProgress(0);
        progressBar.setMax(mWaitMillis);
        mTimePassed = 0;
        waitDelay();
    }

    /**
     * Function for delay with progress increment
     */
    private void waitDelay() {
        // Each pass adds 10 and schedules itself 10 ms later, so with 650 it takes 65 passes
        // before the check fails. Real time can be longer, because each post waits at least its
        // delay plus queue time.
        if (mTimePassed < mWaitMillis) {
            int timeStep = 10;
            mTimePassed += timeStep;
            progressBar.setProgress(mTimePassed);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitDelay();
                }
            }, timeStep);
        } else {
            // Finish splash screen
            goToInstrumentChooserActivity();
        }
    }

    // ======== private methods

    private void goToInstrumentChooserActivity() {
        Intent intent = new Intent(this, InstrumentChooserActivity.class);
        // CLEAR_TOP drops any activities above an existing InstrumentChooserActivity in the task,
        // and finish() removes the splash so Back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
