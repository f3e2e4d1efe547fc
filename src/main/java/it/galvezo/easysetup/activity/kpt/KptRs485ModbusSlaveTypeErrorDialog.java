/*
 * A non-cancelable alert dialog that shows the description built from a slave id and lets the user
 * pick a slave type from a spinner. The caller opens it with show(slaveId), then reads getSlaveId
 * and the spinner position from its own positive-button handler.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

public class KptRs485ModbusSlaveTypeErrorDialog extends AlertDialog {
    private TextView txtLblDescription;
    private Spinner spnSlaveType;

    private int mSlaveId;

    public KptRs485ModbusSlaveTypeErrorDialog(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView runs before super.onCreate so that the AlertDialog includes this content when it
        // builds its layout.
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_kpt_rs485_modbus_slave_type_error, null);

        setView(contentView);
        setCancelable(false);

        super.onCreate(savedInstanceState);

        txtLblDescription = findViewById(R.id.txtLblDescription);

        spnSlaveType = findViewById(R.id.spnSlaveType);
        spnSlaveType.setFocusableInTouchMode(true);
    }

    public void show(int tmpSlaveId) {
        // super.show runs first because onCreate, which looks up txtLblDescription, runs during
        // the first show; only then can the text be set.
        super.show();

        mSlaveId = tmpSlaveId;

        String tmpDescription = getContext().getString(R.string.dlg_kpt_rs485_modbus_slave_type_error_description, tmpSlaveId);
        txtLblDescription.setText(tmpDescription);
    }

    public int getSlaveId() {
        return mSlaveId;
    }

    public int getSlaveTypeIndex() {
        return spnSlaveType.getSelectedItemPosition();
    }
}
