/*
 * Bench screen that sets the instrument's hardware sensor type through the HW configuration
 * structure, then polls real-time variables and logs the flow rate from each reply. Each request
 * is sent with a request code, and the inherited onProcessFinish routes each response by that
 * code. A set or unset response starts polling. Each read response is logged and triggers the next
 * read until 50 reads have been handled. The buttons in grpButtons are disabled while polling and
 * enabled again at the end, and counter is shared by the click handler and the callback.
 */
package it.galvezo.easysetup.activity.dev;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConfig;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DEV_test_ttfm_bench extends ActivityConfig {
    /**
     * Request codes tell onProcessFinish which request a response belongs to.
     */
    private final int REQUEST_SET_TTFM = 100;
    private final int REQUEST_UNSET_TTFM = 102;
    private final int REQUEST_READ_VAR = 105;

    private Group grpButtons;
    private TextView txtLog;

    /**
     * Result of the latest read: whether the flow value was usable, and the value itself.
     */
    private boolean mCn2Rs485Readed;
    private double mCn2Rs485ReadedValue;
    /**
     * Read responses handled in the current run; every start button resets it to 0.
     */
    private int counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test_ttfm_bench);
        grpButtons = (Group) findViewById(R.id.grpButtons);
        txtLog = (TextView) findViewById(R.id.txtLog);
        txtLog.setText("");
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        // The base class handles the response first; the switch below only drives this screen's
        // sequence.
        super.onProcessFinish(response, requestCode);
        switch (requestCode) {
            case REQUEST_SET_TTFM:
            case REQUEST_UNSET_TTFM:
                // Both configuration writes lead to the same first read.
                setButtonsEnabled(false);
                instrumentReadRealTimeData();
                break;
            case REQUEST_READ_VAR:
                setButtonsEnabled(false);
                // The response is logged, then counted, then a choice is made. From counter 0, the
                // 50th response brings it to 50, which ends the run, so each run handles 50 read
                // responses.
                instrumentStoreRs485FlowData(response);
                counter++;
                if (counter < 50) {
                    instrumentReadRealTimeData();
                } else {
                    setButtonsEnabled(true);
                    makeAlertDialog(R.string.dialog_info, "Fine test");
                }
                break;
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        // Enables or disables each view the Group references. An id not found in this layout is
        // skipped.
        for (int viewId : grpButtons.getReferencedIds()) {
            View v = findViewById(viewId);
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * The form hooks inherited from ActivityConfig do nothing here because the screen has no
     * editable fields.
     */
    @Override protected void clearFormErrors() { }

    @Override protected void setFormError(String section, String field) { }

    @Override protected void updateDataFromFields() throws Exception { }

    @Override protected void updateFieldsFromData() { }

    /**
     * Each start button resets the counter and clears the log before its first request, so runs do
     * not mix.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnSetTtfm) {
            counter = 0;
            txtLog.setText("");
            instrumentSetupRs485ttfm();
        } else if (id == R.id.btnUnsetTtfm) {
            counter = 0;
            txtLog.setText("");
            instrumentSetupRs485none();
        } else if (id == R.id.btnReadVars) {
            counter = 0;
            txtLog.setText("");
            instrumentReadRealTimeData();
        }
    }

    /**
     * Reads the current profile's CFG_HW structure, changes only SENSOR_TYPE, and writes it back
     * with that structure's set operation.
     */
    public void instrumentSetupRs485ttfm() {
        try {
            ProfileService.AvailableStructs structName = ProfileService.AvailableStructs.CFG_HW;
            // If this step throws, an error is shown and nothing is sent, so no response
            // arrives and polling never starts.
            HwCfgStruct s = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structName);
            // Sensor type code 2 selects the RS485 TTFM sensor
            s.setValue("SENSOR_TYPE", HwCfgStruct.SENSOR_TTFM, null);
            // The response arrives in onProcessFinish as REQUEST_SET_TTFM and starts polling.
            sendInstrumentPacket(REQUEST_SET_TTFM, structName.getOperationSet(), s);
        } catch (Exception e) {
            e.printStackTrace();
            makeAlertDialog(R.string.dialog_error, R.string.err_general);
        }
    }

    public void instrumentSetupRs485none() {
        try {
            ProfileService.AvailableStructs structName = ProfileService.AvailableStructs.CFG_HW;
            // Same flow as instrumentSetupRs485ttfm, except for the sensor value and the request
            // code.
            HwCfgStruct s = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structName);
            // Sensor type code 0 means no sensor
            s.setValue("SENSOR_TYPE", HwCfgStruct.SENSOR_NONE, null);
            sendInstrumentPacket(REQUEST_UNSET_TTFM, structName.getOperationSet(), s);
        } catch (Exception e) {
            e.printStackTrace();
            makeAlertDialog(R.string.dialog_error, R.string.err_general);
        }
    }

    public void instrumentReadRealTimeData() {
        // GET_REGVAR is sent with an empty structure; the reply carries the structure that
        // instrumentStoreRs485FlowData reads.
        sendInstrumentPacket(REQUEST_READ_VAR, Operation.GET_REGVAR, new EmptyStruct());
    }

    public void instrumentStoreRs485FlowData(AsyncResponse response) {
        InstrumentPacket inpak = (InstrumentPacket) response.getData();
        // With no packet in the response nothing is logged, but the caller still counts the
        // response.
        if (inpak == null) {
            return;
        }
        // On an unexpected operation an alert is shown and parsing still goes on.
        if (inpak.getOperation() != Operation.GET_REGVAR) {
            makeAlertDialog(R.string.dialog_error, "Response invalid operation");
        }
        Structure struct = inpak.getStructure();
        // The structure field holding the flow variable Q is looked up through VarsUtil for the
        // current profile.
        VarInfo vrPortata = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile()).get(VarsUtil.Var.Q);
        boolean ic;
        try {
            // The value is parsed from its string form. Any failure gives 0 with ic=false. An
            // infinite or NaN value counts as not read but ic stays true.
            mCn2Rs485ReadedValue = Double.valueOf(struct.getValue(vrPortata.getLetturaStructFieldName()).toString());
            mCn2Rs485Readed = !(Double.isInfinite(mCn2Rs485ReadedValue) || Double.isNaN(mCn2Rs485ReadedValue));
            ic = true;
        } catch (Exception e) {
            mCn2Rs485ReadedValue = 0;
            mCn2Rs485Readed = false;
            ic = false;
        }

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss-SSS");
        // Each log line starts with hours, minutes, seconds and milliseconds.
        String logString = sdf.format(new Date()) + " > ";
        if (mCn2Rs485Readed) {
            // A value of 12.345 logs as [12.35]. String.format uses the default locale, so the
            // decimal separator may be a comma.
            logString += "Portata: [" + String.format("%.2f", mCn2Rs485ReadedValue) + "] ic:" + ic;
        } else {
            logString += "NON RILEV. - Portata: [" + String.format("%.2f", mCn2Rs485ReadedValue) + "] ic:" + ic;
        }

        // New lines are appended by rebuilding the whole text, so the log grows by one line for
        // each read.
        txtLog.setText(txtLog.getText() + "\n" + logString);
    }
}
