/*
 * Calibrates the instrument's battery-voltage reading by adjusting one of two scale factors: VBFS
 * for internal supply and VDFS for external supply. Both are kept in a working CFG_CAL_ANALOG
 * structure held by mManagedStrustures. Each read shows a wait dialog and, 1200 ms later, sends a
 * GET_REGVAR request. The reply's BATTERIA value fills the read field and sets the detected
 * supply, which the spinner mirrors. On Set, the factor for the selected supply is rescaled from
 * the read and measured voltages, written into the working structure and the edited profile, and
 * uploaded. An ACK saves, updates the instrument profile and starts a fresh read.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;

import java.util.Locale;

public class KptBatteryCalibrationActivity extends ActivityConfig {
    /**
     * Log tag used by the debug output of the uploaded factors.
     */
    private final String TAG = "BatteryCalibrationAct";

    /**
     * Request codes tag outgoing packets, and onProcessFinish switches on them to tell a voltage
     * reply from an upload reply, so the two values must stay distinct.
     */
    private final int REQUEST_READ_VBATT = 100;
    private final int REQUEST_UPLOAD_STRUCT = 101;

    private EditText edtReadedVoltage;
    private EditText edtMeasuredVoltage;
    private Spinner spnPowerSupplyType;

    /**
     * Current calibration factors: internal (VBFS) and external (VDFS). updateFieldsFromData loads
     * them, the Set button changes one of them, and updateDataFromFields writes both back.
     */
    private float mInternalFactor;
    private float mExternalFactor;
    /**
     * Handle returned by addStructures, used with getActualStructure to reach the working
     * calibration structure.
     */
    private int mAnalogCalibrationStructIndex;

    /**
     * Decimals shown for the read voltage; with 2 the format is "%.2f", so 12.3456 is shown as
     * "12.35".
     */
    private int mVbattDecimals = 2;
    private int mCalibDecimals = 4;

    /**
     * INTERNAL and EXTERNAL double as spinner positions: updateGui passes mActualPowerSupply
     * straight to setSelection, and doClick compares the selected position with
     * POWER_SUPPLY_INTERNAL. UNKNOWN means no voltage has been read yet.
     */
    private final int POWER_SUPPLY_UNKNOWN = -1;
    private final int POWER_SUPPLY_INTERNAL = 0;
    private final int POWER_SUPPLY_EXTERNAL = 1;
    /**
     * Supply detected from the last voltage read. It stays UNKNOWN until the first successful
     * reply, so checkPowerSupply asks for no confirmation before then.
     */
    private int mActualPowerSupply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_battery_calibration);

        // GUI INIT
        edtReadedVoltage = (EditText) findViewById(R.id.edtReadedVoltage);
        edtMeasuredVoltage = (EditText) findViewById(R.id.edtMeasuredVoltage);
        spnPowerSupplyType = (Spinner) findViewById(R.id.spnPowerSupplyType);
        spnPowerSupplyType.setFocusableInTouchMode(true);

        // LISTENER INIT
        mActualPowerSupply = POWER_SUPPLY_UNKNOWN;
        // Every change of spinner selection goes through checkPowerSupply, which compares it with
        // the detected supply.
        spnPowerSupplyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkPowerSupply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // COMMON ACTIVITY SETTINGS
        try {
            // Two structures built from the instrument's analog calibration structure are
            // registered along with its operation set. getActualStructure later returns the one
            // edited here.
            ProfileService.AvailableStructs ast = ProfileService.AvailableStructs.CFG_CAL_ANALOG;
            AnalogCalibrationStruct st = (AnalogCalibrationStruct) mInstrumentConnection.getInstrumentProfile().getStructure(ast);
            mAnalogCalibrationStructIndex = mManagedStrustures.addStructures(
                    new AnalogCalibrationStruct(st),
                    new AnalogCalibrationStruct(st),
                    ast.getOperationSet());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The factors are loaded once here; the voltage itself is read in onResume.
        updateFieldsFromData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an instrument profile there is nothing to calibrate, so the activity closes;
        // otherwise every resume refreshes the voltage.
        if (mInstrumentConnection.getInstrumentProfile() == null) {
            closeWithError(R.string.act_kpt_battery_err_not_connected);
        } else {
            readVbatt();
        }
    }

    @Override
    protected void clearFormErrors() {

    }

    /**
     * Metodo necessario per aggiornare la struttura dati locale con i valori in GUI
     */
    @Override
    protected void updateDataFromFields() throws Exception {
        // Both factors are written every time, even if only one changed, so the working structure
        // always matches the two fields.
        mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex).setValue("VBFS", mInternalFactor, null);
        mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex).setValue("VDFS", mExternalFactor, null);
        // The edited profile gets the same structure. A failure here is only printed, so the
        // upload still goes ahead with the working structure.
        try {
            // Ricostruisco il profilo
            mActualProfile.setStructure(
                    ProfileService.AvailableStructs.CFG_CAL_ANALOG,
                    mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo necessario per aggiornare i campi della GUI con i valori del profile
     */
    @Override
    protected void updateFieldsFromData() {
        // Uso la struttura duplicata di lavoro
        try {
            // Casting these Object values to float needs Float instances. Any other type, or a
            // failed lookup, throws and ends in the general-error dialog, leaving the previous
            // factors in place.
            mInternalFactor = (float) (mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex).getValue("VBFS"));
            mExternalFactor = (float) (mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex).getValue("VDFS"));
        } catch (Exception e) {
            makeAlertDialog(getString(R.string.dialog_system_error), getString(R.string.err_general));
        }
    }

    private void updateGui() {
        // Moves the spinner to the detected supply. It is only called once mActualPowerSupply
        // holds 0 or 1.
        spnPowerSupplyType.setSelection(mActualPowerSupply);
    }

    /**
     * Metodo che consente l'impostazione di errori sulle componenti della GUI.
     *
     * @param fieldKey
     * @param errorDescription
     */
    @Override
    protected void setFormError(String fieldKey, String errorDescription) {
        // Every key falls to the default branch, so any validation error appears as a toast of the
        // key followed by its description.
        switch (fieldKey) {

            default:
                Utils.errorToast(fieldKey + " " + errorDescription);
        }
    }

    @Override
    protected void doAfterStructureWriteComplete() {
        super.doAfterStructureWriteComplete();
        // After the base class completes a structure write, the voltage is read again so the field
        // reflects the stored factors.
        readVbatt();
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        // Each failure branch below hides the wait dialog before alerting, because readVbatt and
        // saveAndUploadCalibrationStruct leave it showing until a reply arrives.
        super.onProcessFinish(response, requestCode);
        switch (requestCode) {
            case REQUEST_UPLOAD_STRUCT:
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                } else {
                    InstrumentPacket packet = (InstrumentPacket) response.getData();
                    // Only an ACK counts as accepted. After save() succeeds, the instrument
                    // profile takes the working structure and a new read starts; that read's reply
                    // hides the dialog. If save() fails, the dialog is just hidden.
                    if (packet.getOperation() == Operation.ACK) {
                        if (save()) {
                            mInstrumentConnection.getInstrumentProfile().setStructure(
                                    ProfileService.AvailableStructs.CFG_CAL_ANALOG,
                                    mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex));
                            readVbatt();
                        } else {
                            mWaitDialog.hide();
                        }
                    } else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }
                break;
            case REQUEST_READ_VBATT:
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                } else {
                    InstrumentPacket packet = (InstrumentPacket) response.getData();
                    if (packet.getOperation() == Operation.GET_REGVAR) {
                        Structure vbattStruct = packet.getStructure();
                        try {
                            // BATTERIA must hold a Float; otherwise the cast throws, and only the
                            // dialog is hidden, leaving the fields unchanged.
                            float vbatt = (float) vbattStruct.getValue("BATTERIA");
                            String vbattFmt = "%." + mVbattDecimals + "f"; //mVbattDecimals: numero di decimali
                            // Locale.US keeps the decimal separator a period, which Float.valueOf
                            // in doClick can parse back.
                            edtReadedVoltage.setText(String.format(Locale.US, vbattFmt, vbatt));
                            // The supply is inferred from the reading: below 6 (e.g. 4.20) means
                            // internal; 6 or more (e.g. 12.30) means external.
                            if (vbatt < 6) {
                                mActualPowerSupply = POWER_SUPPLY_INTERNAL;
                            } else {
                                mActualPowerSupply = POWER_SUPPLY_EXTERNAL;
                            }
                            mWaitDialog.hide();
                            // Setting the spinner here can fire onItemSelected, but the selection
                            // then equals mActualPowerSupply, so no confirmation appears.
                            updateGui();
                        } catch (Exception e) {
                            mWaitDialog.hide();
                            e.printStackTrace();
                        }
                    } else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }
                break;
        }
    }

    /**
     * Cancellation and progress are left entirely to the base class.
     */
    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... update) {
        super.onProcessUpdate(requestCode, update);
    }

    public void doClick(View view) {
        final int id = view.getId();
        if (id == R.id.btnRead) {
            readVbatt();
        } else if (id == R.id.btnSet) {
            clearFieldError(edtMeasuredVoltage);
            try {
                // Both texts must parse as floats. An empty or non-numeric value in either throws
                // NumberFormatException, which marks only the measured field.
                float readedVoltage = Float.valueOf(edtReadedVoltage.getText().toString());
                float measuredVoltage = Float.valueOf(edtMeasuredVoltage.getText().toString());
                float newFactor;

                if (spnPowerSupplyType.getSelectedItemPosition() == POWER_SUPPLY_INTERNAL) {
                    // Dividing the read value by the current factor gives the uncorrected reading,
                    // and the new factor scales that to the measured value. Example: read 12.00,
                    // measured 12.60, factor 1.0 gives 12.60 / (12.00 / 1.0) = 1.05.
                    newFactor = measuredVoltage / (readedVoltage / mInternalFactor);
                } else {
                    newFactor = measuredVoltage / (readedVoltage / mExternalFactor);
                }
                // Example: a read of 0.00 makes the divisor 0, giving Infinity (or NaN if the
                // measured value is also 0), so the factor resets to 1.
                if (Float.isNaN(newFactor) || Float.isInfinite(newFactor)) {
                    newFactor = 1;
                }
                // Assegno il valore alla variabile corretta: quella corrispondente al tipo di alimentazione corrente
                if (spnPowerSupplyType.getSelectedItemPosition() == POWER_SUPPLY_INTERNAL) {
                    mInternalFactor = newFactor;
                } else {
                    mExternalFactor = newFactor;
                }
                // Salva e scrive direttamente nello strumento
                saveAndUploadCalibrationStruct();
            } catch (NumberFormatException e) {
                setFieldError(edtMeasuredVoltage, getString(R.string.exc_kpt_valore_non_valido));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other view wired to doClick only gets a not-managed toast.
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    private void checkPowerSupply() {
        int selectedPowerSupply = spnPowerSupplyType.getSelectedItemPosition();

        // A confirmation appears only once a supply has been detected and the user picks the other
        // one. Yes calls updateGui, moving the spinner back to the detected supply. No dismisses
        // and keeps the user's choice, so Set will then rescale that supply's factor.
        if (mActualPowerSupply != POWER_SUPPLY_UNKNOWN && mActualPowerSupply != selectedPowerSupply) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage(R.string.act_kpt_battery_msg_change_power_supply_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updateGui();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    private void saveAndUploadCalibrationStruct() {
        // The wait dialog stays up until onProcessFinish handles the upload reply.
        mWaitDialog.show(R.string.dialog_one_moment);
        try {
            // Pushes the factors into the working structure and the profile before the packet is
            // built from that structure.
            updateDataFromFields();
        } catch (Exception e) {
            Utils.errorToast(R.string.dialog_system_error);
            return;
        }
        // The upload carries the CFG_CAL_ANALOG operation set and the working structure; its reply
        // arrives under REQUEST_UPLOAD_STRUCT.
        sendInstrumentPacket(
                REQUEST_UPLOAD_STRUCT,
                ProfileService.AvailableStructs.CFG_CAL_ANALOG.getOperationSet(),
                mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex));

        // Logs both factors as sent, for debugging.
        Structure calibrationStruct = mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex);
        try {
            Log.d(TAG, "vbfs (int): " + calibrationStruct.getValue("VBFS"));
            Log.d(TAG, "vdfs (ext): " + calibrationStruct.getValue("VDFS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readVbatt() {
        mWaitDialog.show(R.string.act_kpt_battery_msg_reading_voltage);
        // Handler() binds to the calling thread's looper; the request goes out 1200 ms after the
        // dialog appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doReadVBatt();
            }
        }, 1200);
    }

    private void doReadVBatt() {
        // Builds a GET_REGVAR request with an empty payload, tagged REQUEST_READ_VBATT. It hands
        // the request to a new StandardPacketExchanger built with this activity, which sends it
        // and listens for the reply.
        InstrumentPacket packet = new InstrumentPacket(REQUEST_READ_VBATT, Operation.GET_REGVAR, mInstrumentConnection.getIdInstrument(), new EmptyStruct());
        StandardPacketExchanger sender = new StandardPacketExchanger.Builder(mInstrumentConnection, this).create();
        sender.sendAndListen(packet);
    }
}
