/*
 * Provides a developer form for MQTT settings built on ActivityConfig. It binds host, port, user,
 * password, QoS, retain and timeout fields, disables the QoS and retain spinners and sets retain
 * to its second entry. The ActivityConfig hooks that sync fields with data or clear errors do
 * nothing here, and every form error becomes a toast. In doClick only the back button has an
 * action; any other id shows the not-managed toast.
 */
package it.galvezo.easysetup.activity.dev;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConfig;
import it.galvezo.easysetup.lib.Utils;

public class DEV_mqttTest extends ActivityConfig {
    private final String TAG = "DEVmqttTestAct";

    private EditText edtMqttHost;
    private EditText edtMqttPort;
    private EditText edtMqttUser;
    private EditText edtMqttPwd;
    private Spinner spnMqttQos;
    private Spinner spnMqttRetain;
    private EditText edtMqttTimeOut;
    private Button btnSendMessage;

    private int mVarlogStructIndex;
    private int mGprsStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_mqtt_test);

        edtMqttHost = findViewById(R.id.edtMqttHost);
        edtMqttPort = findViewById(R.id.edtMqttPort);
        edtMqttUser = findViewById(R.id.edtMqttUser);
        edtMqttPwd = findViewById(R.id.edtMqttPwd);
        spnMqttQos = findViewById(R.id.spnMqttQos);
        spnMqttRetain = findViewById(R.id.spnMqttRetain);
        edtMqttTimeOut = findViewById(R.id.edtMqttTimeOut);

        // The spinners are made focusable in touch mode and then disabled, so they show fixed
        // values the user cannot change.
        spnMqttQos.setFocusableInTouchMode(true);
        spnMqttRetain.setFocusableInTouchMode(true);
        spnMqttQos.setEnabled(false);
        // Index 1 selects the second entry of the retain spinner before it is locked.
        spnMqttRetain.setSelection(1);
        spnMqttRetain.setEnabled(false);

        btnSendMessage = findViewById(R.id.btnSendMessage);
    }

    @Override
    protected void setFormError(final String fieldError, String text) {
        // Every listed key falls through to default, so all keys reach the same toast. For
        // example, ("MQTT_PORT", "invalid") shows "MQTT_PORT invalid". fieldError must not be
        // null, because a switch on a null String throws.
        switch (fieldError) {
            case "MQTT_URL":
            case "MQTT_TIMEOUT":
            case "MQTT_PORT":
            case "MQTT_USER":
            case "MQTT_PASSWORD":
            default:
                Utils.errorToast(fieldError + " " + text);
                break;
        }
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void updateFieldsFromData() {

    }

    @Override
    protected void updateDataFromFields() {

    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                this.finish();
                break;
            default:
                // Any view other than btnBack that routes here only gets this toast.
                Utils.errorToast(R.string.dialog_not_managed);
                break;
        }
    }
}
