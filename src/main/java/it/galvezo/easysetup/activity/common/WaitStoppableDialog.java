/*
 * Adds a neutral cancel button to the appending wait dialog, and that button calls a method on the
 * owning activity through reflection. The button is declared with no listener, and its view click
 * listener is set in onShow, after AlertDialog has created it. Because this skips AlertDialog's
 * click handling, which dismisses after a press, the dialog stays open until the callback closes
 * it. A failed invoke is logged and shows a general error toast.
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
 * Wait dialog with a cancel button that invokes an activity callback.<br>
 * For configuration see {@link WaitDialog}.
 */
public class WaitStoppableDialog extends WaitDialog {
    private final String TAG = "StoppableDialog";
    /**
     * Callback run on mActivity by the cancel button; when null, pressing the button has no
     * effect.
     */
    protected Method mCallbackMethod;

    /**
     * @param callback activity method to invoke when stop button is pressed
     */
    public WaitStoppableDialog(@NonNull Activity activity, @Nullable Method callback) {
        super(activity);
        mCallbackMethod = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Declared before super.onCreate, because WaitDialog's onCreate ends in AlertDialog's,
        // which creates the buttons from what has been declared.
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Only available once the dialog has been shown and its buttons created, which is
                // why this runs in the show listener.
                Button button = getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallbackMethod != null)
                            try {
                                // No arguments are passed and mActivity is the receiver, so the
                                // target must be a no-parameter method that mActivity can run.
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
