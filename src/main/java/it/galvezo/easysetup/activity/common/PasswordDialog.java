/*
 * Non-cancelable alert dialog with a message and a password field, inflated from dialog_password.
 * Every show overload ends in show(message, inputType, initialPassword). That method calls
 * super.show first so the content view exists, then looks up both views and fills them. setMessage
 * and getPassword look the views up again on each call, so they work only after the dialog has
 * been shown.
 */
package it.galvezo.easysetup.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

public class PasswordDialog extends AlertDialog {

    /**
     * Input types for the show overloads, passed to setInputType; TEXT_PASSWORD is the default
     * when none is given.
     */
    public static final int PLAIN_TEXT = InputType.TYPE_CLASS_TEXT;
    public static final int TEXT_PASSWORD = 129;
    public static final int NUMERIC_PASSWORD = 18;

    private final String TAG = "PasswordDialog";
    private final Activity mActivity;

    private TextView txtMessage;
    private EditText edtPassword;

    public PasswordDialog(@NonNull Activity activity) {
        super(activity);

        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom view must be set before super.onCreate, which builds the dialog's layout from
        // it.
        setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_password, null));
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        show("", TEXT_PASSWORD);
    }

    public void show(int msgId) {
        show(msgId, TEXT_PASSWORD);
    }

    public void show(int msgId, int inputType) {
        String message = "";
        try {
            // getText returns a CharSequence. A missing id throws here and leaves the message
            // empty.
            message = mActivity.getText(msgId).toString();
        }
        catch (Exception ex) {}

        show(message, inputType);
    }

    public void show(String message) {
        show(message, TEXT_PASSWORD);
    }

    public void show(String message, int inputType) {
        show(message, inputType, "");
    }

    public void show(String message, int inputType, String initialPassword) {
        // On the first call super.show runs onCreate, which inflates the layout; the findViewById
        // calls below would find nothing before that.
        super.show();

        txtMessage = findViewById(R.id.txtMessages);
        edtPassword = findViewById(R.id.edtPassword);

        txtMessage.setText(message);
        edtPassword.setText(initialPassword);
        edtPassword.setInputType(inputType);
    }

    public void setMessage(int msgId) {
        String message = "";
        try {
            message = mActivity.getText(msgId).toString();
        }
        catch (Exception ex) {}
        setMessage(message);
    }

    public void setMessage(String message) {
        txtMessage = findViewById(R.id.txtMessages);

        txtMessage.setText(message);
    }

    public String getPassword() {
        edtPassword = findViewById(R.id.edtPassword);

        return edtPassword.getText().toString();
    }
}
