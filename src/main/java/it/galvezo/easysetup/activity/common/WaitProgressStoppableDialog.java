/*
 * Extends the progress dialog with a neutral cancel button that calls a method on the owning
 * activity through reflection. The button is declared with a null listener, and in onShow its view
 * click listener is replaced. This bypasses AlertDialog's own button handling, which dismisses the
 * dialog after a click, so pressing cancel keeps the dialog open until the callback closes it. If
 * the reflective call fails, the error is logged and a general error toast appears.
 */
package it.galvezo.easysetup.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Progress dialog with a cancel button that invokes an activity callback
 */
public class WaitProgressStoppableDialog extends WaitProgressDialog {
    private final String TAG = "ProgressStoppableDialog";
    /**
     * Method run on mActivity when cancel is pressed; null makes the button do nothing.
     */
    protected Method mCallbackMethod;

    /**
     * @param callback activity method to invoke when stop button is pressed
     */
    public WaitProgressStoppableDialog(@NonNull Activity activity, @Nullable Method callback) {
        super(activity);
        mCallbackMethod = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which is when AlertDialog creates its buttons from what
        // has been declared.
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the content is installed, so it is
                // fetched in onShow and not in onCreate.
                Button button = getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbackMethod != null)
                            try {
                                // Called with mActivity as receiver and no arguments, so the
                                // method must take no parameters.
                                mCallbackMethod.invoke(mActivity);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                e.printStackTrace();
                                Utils.errorToast(R.string.err_general);
                            }
                    }
                });
            }
        });
        super.onCreate(savedInstanceState);
    }
}
