/*
 * Shows a non-cancelable, full-width dialog with a primary message, a secondary message and a
 * determinate progress bar. The views are bound once in onCreate, which runs on the first show, so
 * show sets texts only after super.show. The two message-update methods post their change to the
 * UI thread through the activity, so background work can call them. The progress methods act on
 * the bar directly. dismiss and hide clear only the primary message; the next show resets the
 * rest.
 */
package it.galvezo.easysetup.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

/**
 * Simple dialog with progress bar.
 */
public class WaitProgressDialog extends AlertDialog {
    private final String TAG = "WaitProgressDialog";
    protected final Activity mActivity;

    protected ProgressBar progressBar;
    protected TextView txtMessages;
    protected TextView txtSecondaryMessage;

    public WaitProgressDialog(@NonNull Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress_wait, null);
        setView(mView);
        setCancelable(false);
        super.onCreate(savedInstanceState);
        // Widens the window to the parent's width; it is done after super.onCreate, once the
        // dialog's window content is in place.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        txtMessages = findViewById(R.id.txtMessages);
        txtSecondaryMessage = findViewById(R.id.txtSecondaryMessage);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
    }

    /**
     * A failed lookup leaves the message empty, but the dialog still shows.
     */
    public void show(int stringResId, int max) {
        String message = "";
        try {
            message = mActivity.getText(stringResId).toString();
        } catch (Exception e) {
        }
        show(message, max);
    }

    /**
     * Set label message and start dialog
     */
    public void show(String message, int max) {
        // super.show() must come first: on the first call it runs onCreate, which binds
        // txtMessages, txtSecondaryMessage and progressBar. Each show then clears the secondary
        // text and resets the progress to 0 before applying the new max.
        super.show();
        txtMessages.setText(message);
        txtSecondaryMessage.setText("");
        progressBar.setProgress(0);
        progressBar.setMax(max);
    }

    public void updateMessage(final String message) {
        // The field is null until onCreate has run, so calls made before the first show are
        // dropped, not queued.
        if (txtMessages != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtMessages.setText(message);
                }
            });
        }
    }

    public void updateSecondaryMessage(final String message) {
        if (txtSecondaryMessage != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtSecondaryMessage.setText(message);
                }
            });
        }
    }

    /**
     * Needs progressBar to be bound, which means show must have been called at least once.
     */
    public void updateMax(int max) {
        progressBar.setMax(max);
    }

    public void increment() {
        incrementBy(1);
    }

    public void incrementBy(int value) {
        // Adds to the current value, and ProgressBar keeps the result inside its range: with max 5
        // and progress 4, incrementBy(3) leaves 5.
        progressBar.incrementProgressBy(value);
    }

    /**
     * Set progress to value
     *
     * @param value new progress value
     */
    public void setProgress(int value) {
        progressBar.setProgress(value);
    }

    @Override
    public void dismiss() {
        // Only the primary message is cleared here; the secondary message and the progress are
        // reset by the next show.
        txtMessages = findViewById(R.id.txtMessages);
        if (txtMessages != null) txtMessages.setText("");
        super.dismiss();
    }

    @Override
    public void hide() {
        txtMessages = findViewById(R.id.txtMessages);
        if (txtMessages != null) txtMessages.setText("");
        super.hide();
    }
}
