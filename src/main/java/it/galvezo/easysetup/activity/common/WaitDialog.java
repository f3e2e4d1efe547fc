/*
 * Shows a non-cancelable alert dialog whose body is a text view that collects messages: each show
 * call appends a line instead of replacing the text, then scrolls so the last line is visible.
 * dismiss and hide wipe the text, so the next display starts empty. Subclasses reuse mActivity for
 * resource lookup and for callbacks.
 */
package it.galvezo.easysetup.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

/**
 * Show a read-only, not cancelable dialog with appended messages.
 */
public class WaitDialog extends AlertDialog {
    private final String TAG = "WaitDialog";
    protected final Activity mActivity;

    protected TextView txtMessages;

    public WaitDialog(@NonNull Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and title are set before super.onCreate, because AlertDialog builds its content
        // from what has been set at that moment.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wait, null);
        setView(view);

        setCancelable(false);
        setTitle(R.string.dialog_one_moment);
        super.onCreate(savedInstanceState);
    }

    /**
     * If the lookup fails, the dialog still shows, with an empty message.
     */
    public void show(int stringResId) {
        String message = "";
        try {
            message = mActivity.getText(stringResId).toString();
        } catch (Exception e) {
        }
        show(message);
    }

    /**
     * Set label message and start dialog
     */
    public void show(String message) {
        super.show();
        // Looked up after super.show(), because the dialog's views exist only once show has
        // created the dialog the first time.
        txtMessages = findViewById(R.id.txtMessages);

        // Append on message text view
        if (!txtMessages.getText().toString().isEmpty())
            txtMessages.append("\n"); // Go to the new line
        txtMessages.append(message);

        // Scroll down
        Layout layout = txtMessages.getLayout();
        if (layout != null) {
            // Gap between the bottom of the last line and the bottom of the visible area. For
            // example, a line bottom of 300, scrollY 0 and height 200 give 100, so the view
            // scrolls down 100 px. A gap of zero or less means the last line is already visible.
            // The layout can be null before the first measure, and then no scroll is done.
            int scrollDelta = layout.getLineBottom(txtMessages.getLineCount() - 1) - txtMessages.getScrollY() - txtMessages.getHeight();
            if (scrollDelta > 0)
                txtMessages.scrollBy(0, scrollDelta);
        }
    }

    @Override
    public void dismiss() {
        // Looked up again because dismiss can run before show has ever created the view; in that
        // case it is null and the clear is skipped.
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
