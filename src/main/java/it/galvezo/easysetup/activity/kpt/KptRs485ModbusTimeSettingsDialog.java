/*
 * An alert dialog, created through its Builder, for editing five RS485 Modbus timing values as
 * text fields. The caller fills the fields with show, marks validation errors with setError using
 * field keys, and reads the raw strings back with the getters. It does no parsing or validation
 * itself, and each show clears any errors left from a previous display.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.BaseAlertDialog;

public class KptRs485ModbusTimeSettingsDialog extends BaseAlertDialog {
    private EditText edtWarmUpTime;
    private EditText edtTimeOutContinuous;
    private EditText edtTimeOutDiscontinuous;
    private EditText edtDelayContinuous;
    private EditText edtDelayDiscontinuous;

    protected KptRs485ModbusTimeSettingsDialog(Builder builder) {
        super(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is set before super.onCreate so that it becomes part of the built dialog; the
        // setCancelable(false) call keeps the dialog open on back press or outside touch.
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_kpt_rs485_modbus_time_settings, null);

        setView(contentView);
        setCancelable(false);

        super.onCreate(savedInstanceState);

        edtWarmUpTime = findViewById(R.id.edtWarmUpTime);
        edtTimeOutContinuous = findViewById(R.id.edtTimeOutContinuous);
        edtTimeOutDiscontinuous = findViewById(R.id.edtTimeOutDiscontinuous);
        edtDelayContinuous = findViewById(R.id.edtDelayContinuous);
        edtDelayDiscontinuous = findViewById(R.id.edtDelayDiscontinuous);
    }

    public void show(int warmUpTime, int timeOutContinuous, int timeOutDiscontinuous, int delayContinuous, int delayDiscontinuous) {
        // super.show comes first because the EditText fields are assigned in onCreate, which runs
        // during the first show.
        super.show();

        edtWarmUpTime.setText(String.valueOf(warmUpTime));
        edtTimeOutContinuous.setText(String.valueOf(timeOutContinuous));
        edtTimeOutDiscontinuous.setText(String.valueOf(timeOutDiscontinuous));
        edtDelayContinuous.setText(String.valueOf(delayContinuous));
        edtDelayDiscontinuous.setText(String.valueOf(delayDiscontinuous));

        // Clears error marks left from an earlier display, since the same dialog instance can be
        // shown again.
        clearFormErrors();
    }

    public void clearFormErrors() {
        edtWarmUpTime.setError(null);
        edtTimeOutContinuous.setError(null);
        edtTimeOutDiscontinuous.setError(null);
        edtDelayContinuous.setError(null);
        edtDelayDiscontinuous.setError(null);
    }

    public void setError(String key1, String errorText) {
        EditText editText;

        editText = null;

        // Maps a validation key to its field, and DELAY_TIME marks the warm-up field. An unmatched
        // key leaves editText null, so nothing is marked.
        switch (key1) {
            case "DELAY_TIME":
                editText = edtWarmUpTime;
                break;
            case "FIELD_TIME_OUT_CONTINUOS":
                editText = edtTimeOutContinuous;
                break;
            case "FIELD_TIME_OUT_DISCONTINUOS":
                editText = edtTimeOutDiscontinuous;
                break;
            case "FIELD_DELAY_CONTINUOS":
                editText = edtDelayContinuous;
                break;
            case "FIELD_DELAY_DISCONTINUOS":
                editText = edtDelayDiscontinuous;
                break;
        }

        if (editText != null)
            editText.setError(errorText);
    }

    /**
     * Each getter returns the unparsed field text, which may be empty or non-numeric; converting
     * it is left to the caller.
     */
    public String getWarmUp() {
        return edtWarmUpTime.getText().toString();
    }

    public String getTimeOutContinuous() {
        return edtTimeOutContinuous.getText().toString();
    }

    public String getTimeOutDiscontinuous() {
        return edtTimeOutDiscontinuous.getText().toString();
    }

    public String getDelayContinuous() {
        return edtDelayContinuous.getText().toString();
    }

    public String getDelayDiscontinuous() {
        return edtDelayDiscontinuous.getText().toString();
    }

    // Used to build and instantiate the AlertDialog
    public static class Builder extends BaseAlertDialog.Builder<Builder> {
        /**
         * The message resource id is passed on to the BaseAlertDialog builder.
         */
        public Builder(@NonNull Activity activity, int messageId) {
            super(activity, messageId);
        }

        @Override
        public KptRs485ModbusTimeSettingsDialog build() {
            return new KptRs485ModbusTimeSettingsDialog(this);
        }
    }
}
