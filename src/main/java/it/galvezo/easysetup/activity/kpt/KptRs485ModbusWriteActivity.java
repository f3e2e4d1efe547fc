/*
 * An Android screen that builds a Modbus write request from a form and sends it to the connected
 * instrument. The form holds the function, data type, slave id, start address, PLC addressing,
 * slave type, a length and up to four data values, each with its own number format. In onCreate
 * the views are bound and listeners are attached. Changes to function, data type, address or
 * length go through updateRegistersDataGui, which recomputes the length limit and the labels and
 * enabled state of the data fields. onPause saves the form to a map obtained from App and onResume
 * restores it. The write button runs doWriteRegister, which validates and packs the form through
 * updateStructFromField, and onProcessFinish reports the instrument's reply.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusWriteStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.SpinnerEnable;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.lib.filter.InputFilterMinMax;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.ModbusUtil;

import java.util.HashMap;

/**
 * Schermata di scrittura dei registri in modbus
 */
public class KptRs485ModbusWriteActivity extends ActivityConnected {

    /**
     * Request code passed to sendInstrumentPacket and checked again in onProcessFinish, so that
     * only replies to this write are handled here.
     */
    private final int REQUEST_CMD_WRITE_MODBUS = 203;

    /**
     * Positions in the function spinner. updateStructFromField maps them to the Modbus function
     * codes 5, 6, 15 and 16 declared below, while getData and updateRegistersDataGui work on the
     * positions themselves.
     */
    private final int FUN_SINGLE_COIL_INDEX = 0;
    private final int FUN_SINGLE_REGISTER_INDEX = 1;
    private final int FUN_MULTIPLE_COIL_INDEX = 2;
    private final int FUN_MULTIPLE_REGISTER_INDEX = 3;

    /**
     * Positions in each data field's format spinner, which getData turns into radix 2, 10 or 16.
     */
    private final int FORMAT_BIN_INDEX = 0;
    private final int FORMAT_DEC_INDEX = 1;
    private final int FORMAT_HEX_INDEX = 2;

    /**
     * Position in the slave type spinner that sets WAKEUP_CHAR in the request. It is enabled only
     * when the firmware profile supports it.
     */
    private final int SLAVE_TYPE_VALEPORT = 2;

    /**
     * Data type spinner positions for 16-bit values. Positions 2 to 9 are handled by number in
     * getDataCategory and getData.
     */
    private final int DATA_S16_INDEX = 0;
    private final int DATA_U16_INDEX = 1;
    /**
     * Categories returned by getDataCategory. They share values with the spinner indexes above
     * (DATA_COIL equals DATA_U16_INDEX), so the two must not be compared with each other.
     */
    private final int DATA_COIL = 1;
    private final int DATA_SHORT = 2;
    private final int DATA_LONG = 3;
    private final int DATA_FLOAT = 4;
    private final int FUN_SINGLE_COIL = 5;
    private final int FUN_SINGLE_REGISTER = 6;
    private final int FUN_MULTIPLE_COIL = 15;
    private final int FUN_MULTIPLE_REGISTER = 16;

    /**
     * Keys into the map from App.getRs485WriteTempSettings(), where onPause stores the form as
     * strings and onResume reads it back.
     */
    private final int KEY_FUNCTION = 1;
    private final int KEY_DATA_TYPE = 2;
    private final int KEY_SLAVE_ID = 3;
    private final int KEY_REGISTER = 4;
    private final int KEY_IS_PLC = 5;
    private final int KEY_LENGTH = 6;
    private final int KEY_SLAVE_TYPE = 7;
    private final int KEY_DATA_0 = 8;
    private final int KEY_FORMAT_DATA_0 = 9;
    private final int KEY_DATA_1 = 10;
    private final int KEY_FORMAT_DATA_1 = 11;
    private final int KEY_DATA_2 = 12;
    private final int KEY_FORMAT_DATA_2 = 13;
    private final int KEY_DATA_3 = 14;
    private final int KEY_FORMAT_DATA_3 = 15;

    //region Views
    private Spinner spnFunction;
    private Spinner spnDataType;
    private EditText edtSlaveId;
    private EditText edtStartRegisterAddress;
    private TextView txtLength;
    private TextView txtLengthLimits;
    private EditText edtLength;
    private CheckBox chkIsPlc;
    private SpinnerEnable spnSlaveType;

    /**
     * Four slots, one per data field. Index i of each array belongs to the same field, and the
     * views are found by the names suffixed 0 to 3 in onCreate.
     */
    private Group[] grpRegisters;
    private TextView[] txtRegisters;
    private SpinnerEnable[] spnRegisterFormats;
    private EditText[] edtRegisters;
    //endregion

    //region Adapters
    private EnableArrayAdapter adpSlaveType;
    /**
     * A single adapter is shared by all four format spinners, so enabling positions on it changes
     * every data field at once.
     */
    private EnableArrayAdapter adpRegisterFormats;
    //endregion

    private boolean lockLenUpdate = false;

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_write);

        int id;
        String pkgName = getPackageName();

        // Creo riferimenti a strutture principali
        spnFunction = findViewById(R.id.spnFunction);
        spnDataType = findViewById(R.id.spnDataType);
        edtSlaveId = findViewById(R.id.edtSlaveId);
        edtStartRegisterAddress = findViewById(R.id.edtStartRegisterAddress);
        txtLength = findViewById(R.id.txtLength);
        txtLengthLimits = findViewById(R.id.txtLengthLimits);
        edtLength = findViewById(R.id.edtLength);
        chkIsPlc = findViewById(R.id.chkIsPlc);
        spnSlaveType = findViewById(R.id.spnSlaveType);

        // Sized four, which matches the four data fields and the 8-byte packing buffer in
        // updateStructFromField.
        grpRegisters = new Group[4];
        txtRegisters = new TextView[4];
        spnRegisterFormats= new SpinnerEnable[4];
        edtRegisters = new EditText[4];

        // Creo riferimenti ai 4 gruppi di dati sui registri, alle rispettive etichette alle varie impostazioni
        for (int i = 0; i < 4; i++) {
            // Looks up ids by name at runtime, so the layout must define grpRegister0..3,
            // txtRegister0..3, spnRegisterFormat0..3 and edtRegister0..3, or findViewById returns
            // null and the loops below fail.
            id = getResources().getIdentifier("grpRegister" + i, "id", pkgName);
            grpRegisters[i] = findViewById(id);
            id = getResources().getIdentifier("txtRegister" + i, "id", pkgName);
            txtRegisters[i] = findViewById(id);
            id = getResources().getIdentifier("spnRegisterFormat" + i, "id", pkgName);
            spnRegisterFormats[i] = findViewById(id);
            id = getResources().getIdentifier("edtRegister" + i, "id", pkgName);
            edtRegisters[i] = findViewById(id);
        }

        spnFunction.setFocusableInTouchMode(true);
        spnDataType.setFocusableInTouchMode(true);
        spnSlaveType.setFocusableInTouchMode(true);
        for (SpinnerEnable spn: spnRegisterFormats) {
            spn.setFocusableInTouchMode(true);
        }

        String[] items = getResources().getStringArray(R.array.act_kpt_rs485_modbus_slave_type_values);
        adpSlaveType = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adpSlaveType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Positions 0 and 1 are always selectable. The slave type that sends a wakeup character is
        // offered only if the current firmware profile supports it.
        if (FwFunctionAvailabilityUtil.supportsModbusSlaveType2(mInstrumentConnection.getCurrentProfile())) {
            adpSlaveType.enablePositions(0,1, SLAVE_TYPE_VALEPORT);
        }
        else {
            adpSlaveType.enablePositions(0, 1);
        }
        spnSlaveType.setAdapter(adpSlaveType);

        // Placeholder text until updateRegistersDataGui fills in the real register or bit ranges.
        for (TextView txt: txtRegisters) {
            txt.setText("?");
        }

        items = getResources().getStringArray(R.array.act_kpt_rs485_modbus_write_format_values);
        adpRegisterFormats = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adpRegisterFormats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Every format starts enabled. updateRegistersDataGui later narrows this to decimal only
        // for float data.
        adpRegisterFormats.enableAll();
        for (SpinnerEnable spn: spnRegisterFormats) {
            spn.setAdapter(adpRegisterFormats);
        }

        // region Listeners per modifiche ai dati
        spnFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The data type matters only for register writes. Coil functions ignore it, and
                // getDataCategory returns DATA_COIL for them whatever the type is.
                spnDataType.setEnabled(position == FUN_SINGLE_REGISTER_INDEX ||
                        position == FUN_MULTIPLE_REGISTER_INDEX);

                // Single-item functions force a length of 1 and lock the field. Setting the text
                // here also triggers the length watcher, which refreshes the data fields.
                if(position == FUN_SINGLE_COIL_INDEX ||
                        position == FUN_SINGLE_REGISTER_INDEX) {
                    edtLength.setEnabled(false);
                    edtLength.setText("1");
                }
                else {
                    edtLength.setEnabled(true);

                    // Multiple-item functions clear the length so that it is chosen again, except
                    // on the first callback after onResume, when the restored length must survive.
                    if (!lockLenUpdate)
                        edtLength.setText("");
                }

                // The lock covers only one callback, so later user changes to the function clear
                // the length again.
                lockLenUpdate = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spnDataType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new data type changes the maximum length, the register step (1 or 2) and the
                // allowed formats, so the data fields are recomputed.
                updateRegistersDataGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edtStartRegisterAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The register labels show absolute addresses, so they are recomputed on every
                // keystroke in the address field.
                updateRegistersDataGui();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        edtLength.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length decides how many data fields are enabled.
                updateRegistersDataGui();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //endregion
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Caricamento impostazioni
        lockLenUpdate = true;
        // Restored in this order so that the function and data type are set before the length and
        // data fields. Missing keys give position 0 or an empty string.
        spnFunction.setSelection(getIntSetting(KEY_FUNCTION));
        spnDataType.setSelection(getIntSetting(KEY_DATA_TYPE));
        edtSlaveId.setText(getStringSetting(KEY_SLAVE_ID));
        edtStartRegisterAddress.setText(getStringSetting(KEY_REGISTER));
        chkIsPlc.setChecked(getIntSetting(KEY_IS_PLC) == 1);
        edtLength.setText(getStringSetting(KEY_LENGTH));
        spnSlaveType.setSelection(getIntSetting(KEY_SLAVE_TYPE));

        edtRegisters[0].setText(getStringSetting(KEY_DATA_0));
        // Missing or unparsable formats default to decimal instead of position 0, which is binary.
        spnRegisterFormats[0].setSelection(getIntSetting(KEY_FORMAT_DATA_0, FORMAT_DEC_INDEX));
        edtRegisters[1].setText(getStringSetting(KEY_DATA_1));
        spnRegisterFormats[1].setSelection(getIntSetting(KEY_FORMAT_DATA_1, FORMAT_DEC_INDEX));
        edtRegisters[2].setText(getStringSetting(KEY_DATA_2));
        spnRegisterFormats[2].setSelection(getIntSetting(KEY_FORMAT_DATA_2, FORMAT_DEC_INDEX));
        edtRegisters[3].setText(getStringSetting(KEY_DATA_3));
        spnRegisterFormats[3].setSelection(getIntSetting(KEY_FORMAT_DATA_3, FORMAT_DEC_INDEX));
    }

    /**
     * Same as the two-argument form with 0 as the default.
     */
    private int getIntSetting(int key) {
        return getIntSetting(key, 0);
    }

    /**
     * Returns the default both when the key is missing and when the stored string is not an
     * integer. For example, a stored "abc" falls back to defaultValue.
     */
    private int getIntSetting(int key, int defaultValue) {
        HashMap<Integer, String> settings = App.getRs485WriteTempSettings();

        if (settings.containsKey(key)) {
            try {
                return Integer.valueOf(settings.get(key));
            } catch (Exception ignored) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns an empty string for a missing key, which leaves the restored field blank.
     */
    private String getStringSetting(int key) {
        HashMap<Integer, String> settings = App.getRs485WriteTempSettings();

        if (settings.containsKey(key)) {
            return settings.get(key);
        } else {
            return "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Salvataggio impostazioni
        HashMap<Integer, String> settings = App.getRs485WriteTempSettings();

        // Spinners are saved as their selected positions in string form, to match getIntSetting on
        // restore.
        settings.put(KEY_FUNCTION, String.valueOf(spnFunction.getSelectedItemPosition()));
        settings.put(KEY_DATA_TYPE, String.valueOf(spnDataType.getSelectedItemPosition()));
        settings.put(KEY_SLAVE_ID, edtSlaveId.getText().toString());
        settings.put(KEY_REGISTER, edtStartRegisterAddress.getText().toString());
        // The checkbox is stored as "1" or "0". onResume treats only "1" as checked.
        settings.put(KEY_IS_PLC, chkIsPlc.isChecked() ? "1" : "0");
        settings.put(KEY_LENGTH, edtLength.getText().toString());
        settings.put(KEY_SLAVE_TYPE, String.valueOf(spnSlaveType.getSelectedItemPosition()));

        settings.put(KEY_DATA_0, edtRegisters[0].getText().toString());
        settings.put(KEY_FORMAT_DATA_0, String.valueOf(spnRegisterFormats[0].getSelectedItemPosition()));
        settings.put(KEY_DATA_1, edtRegisters[1].getText().toString());
        settings.put(KEY_FORMAT_DATA_1, String.valueOf(spnRegisterFormats[1].getSelectedItemPosition()));
        settings.put(KEY_DATA_2, edtRegisters[2].getText().toString());
        settings.put(KEY_FORMAT_DATA_2, String.valueOf(spnRegisterFormats[2].getSelectedItemPosition()));
        settings.put(KEY_DATA_3, edtRegisters[3].getText().toString());
        settings.put(KEY_FORMAT_DATA_3, String.valueOf(spnRegisterFormats[3].getSelectedItemPosition()));
    }
    //endregion

    /**
     * Gestisce click pulsanti
     *
     * @param view the view
     */
    public void doClick(View view) {
        // Only the write button is handled. Clicks from any other view are ignored.
        if (view.getId() == R.id.btnWriteModbus) {
            doWriteRegister();
        }
    }

    //region Scrittura registri
    /**
     * Esegue scrittura registro
     */
    private void doWriteRegister() {
        // Clears the errors on the three parameter fields. Errors on the data fields are cleared
        // inside updateStructFromField.
        clearFormErrors();
        ModbusWriteStruct struct;

        try {
            // Passing true makes the validation errors show on the fields. Any exception means
            // they are already displayed, so nothing is sent.
            struct = updateStructFromField(true);
        } catch (Exception e) {
            return;
        }

        // The case state check is stopped while the request is pending. onProcessFinish restarts
        // it and hides the wait dialog, whatever the outcome.
        mWaitDialog.show(R.string.msg_sending_request);
        stopCaseStateCheck();
        sendInstrumentPacket(REQUEST_CMD_WRITE_MODBUS, Operation.CMD_MODBUS_WRITE, struct, 20000);
    }

    /**
     * Metodo richiamato dopo l'esecuzione del task in background per gestire la risposta del device
     *
     * @param output  Risposta dell'operazione
     * @param request Codice identificativo della richiesta in corso
     */
    @Override
    public void onProcessFinish(AsyncResponse output, int request) {
        // The parent class sees every reply first. Only the write request code is handled below.
        super.onProcessFinish(output, request);

        if (request == REQUEST_CMD_WRITE_MODBUS) {
            mWaitDialog.hide();
            startCaseStateCheck();

            if (!output.isError()) {
                InstrumentPacket packetOut = (InstrumentPacket) output.getData();
                // Two success paths exist. A plain CMD_OK, or ANSW_MODBUS_WRITE carrying a status
                // byte in the first byte of its raw structure, which ModbusUtil.checkState checks
                // and which throws ModbusVarException with the message shown to the user.
                if (packetOut.getOperation() == Operation.CMD_OK) {
                    Utils.infoToast(getString(R.string.dialog_done));
                } else if (packetOut.getOperation() == Operation.ANSW_MODBUS_WRITE) {
                    RawStruct struct = (RawStruct) packetOut.getStructure();
                    byte res = struct.getBytes()[0];
                    ModbusUtil util = new ModbusUtil();
                    try {
                        util.checkState(res);
                        Utils.infoToast(getString(R.string.dialog_done));
                    } catch (ModbusVarException e) {
                        makeAlertDialog(
                                R.string.dialog_error,
                                getString(R.string.act_kpt_rs485_modbus_write_err_write, e.getMessage())
                        );
                    }
                } else {
                    // Any other operation in the reply is treated as an unexpected instrument
                    // response.
                    Utils.errorToast(R.string.err_instrument_response);
                }
            } else {
                // Transport or processing errors carry their own message, which is appended to the
                // dialog text.
                makeAlertDialog(R.string.dialog_unmanaged_error, "Errore nella risposta ricevuta: " + output.getErrorMessage());
            }
        }
    }

    /**
     * Crea una {@link ModbusWriteStruct} in base ai valori delle viste grafiche e la restituisce
     *
     * @param syntaxCheck Se true mostra gli errori di validazione nei campi
     * @return struct updated entity
     * @throws Exception if errors
     */
    private ModbusWriteStruct updateStructFromField(boolean syntaxCheck) throws Exception {
        // A new struct is built from the instrument and firmware info of the current connection on
        // every call.
        ModbusWriteStruct struct = new ModbusWriteStruct(
                mInstrumentConnection.getInstrument(),
                mInstrumentConnection.getFwInfo()
        );

        // Indica se una impostazione è invalida
        boolean err = false;

        //region Validazione parametri
        int length = 0;
        // Each parameter is validated on its own and err only accumulates, so every invalid field
        // gets its error in the same pass before anything is thrown.
        try {
            length = getLength();
        } catch (Exception e) {
            if (syntaxCheck) {
                edtLength.setError(e.getMessage());
            }

            err = true;
        }

        // The raw spinner position is sent as DATA_TYPE, so the order of the spinner items matters
        // to the instrument.
        int dataType = spnDataType.getSelectedItemPosition();

        // Maps the spinner position to the Modbus function code. For example, position 3 becomes
        // 16, write multiple registers.
        int function = 0xFF;
        int fun = spnFunction.getSelectedItemPosition();
        if(fun == FUN_SINGLE_COIL_INDEX)
            function = FUN_SINGLE_COIL;
        else if(fun == FUN_MULTIPLE_COIL_INDEX)
            function = FUN_MULTIPLE_COIL;
        else if(fun == FUN_SINGLE_REGISTER_INDEX)
            function = FUN_SINGLE_REGISTER;
        else if(fun == FUN_MULTIPLE_REGISTER_INDEX)
            function = FUN_MULTIPLE_REGISTER;

        int slaveId = 0;
        try {
            slaveId = getSlaveId();
        } catch (Exception e) {
            if(syntaxCheck) {
                edtSlaveId.setError(e.getMessage());
            }

            err = true;
        }

        int regAddr = 0;
        try {
            regAddr = getStartRegisterAddress();
        } catch (Exception e) {
            if(syntaxCheck) {
                edtStartRegisterAddress.setError(e.getMessage());
            }

            err = true;
        }

        // With PLC addressing the entered address is 1-based, so it is made 0-based here and
        // ADDR_PLC is sent as false. For example, 1 becomes 0, while 0 becomes -1 and is rejected
        // just below.
        boolean addrPlc = chkIsPlc.isChecked();
        if(addrPlc) {
            regAddr--;
            addrPlc = false;
        }

        // Also catches a negative address typed directly, because getStartRegisterAddress does no
        // range check.
        if(regAddr < 0) {
            if(syntaxCheck) {
                edtStartRegisterAddress.setError(getString(R.string.exc_kpt_valore_non_valido));
            }

            err = true;
        }

        boolean wakeupChar = spnSlaveType.getSelectedItemPosition() == SLAVE_TYPE_VALEPORT;
        //endregion

        if (!err) {
            // Eight bytes hold the largest payload allowed by getLength: four 16-bit registers,
            // two 32-bit values, or 32 coils packed into 4 bytes. Unused bytes stay zero.
            byte[] registersData = new byte[8];

            // Data field errors are reset here because clearFormErrors does not cover them.
            for (int i = 0; i < edtRegisters.length; i++) {
                edtRegisters[i].setError(null);
            }

            int regsLength;

            if (function == FUN_SINGLE_COIL || function == FUN_MULTIPLE_COIL) {
                // Coils are packed eight per data field and byte. For example, a length of 10
                // gives ceil(1.25) = 2 fields. For registers each field is one value.
                regsLength = (int)Math.ceil(length / 8.00);
            }
            else if(function == FUN_SINGLE_REGISTER || function == FUN_MULTIPLE_REGISTER) {
                regsLength = length;
            }
            else {
                regsLength = 0;
            }

            int ptrBuff = 0;
            for (int i = 0; i < regsLength; i++) {
                // Validazione semantica e sintattica...
                // ...valori singoli
                try {
                    // getData takes the function spinner position, not the Modbus code. Its last
                    // argument is not read.
                    byte[] regBuff = getData(i, fun, dataType, 0);
                    System.arraycopy(regBuff, 0, registersData, ptrBuff, regBuff.length);
                    ptrBuff += regBuff.length;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (syntaxCheck) {
                        // Each failing field is marked. Focus ends on the last failing one because
                        // requestFocus runs for each in turn.
                        edtRegisters[i].setError(e.getMessage());
                        edtRegisters[i].requestFocus();
                    }
                    err = true;
                }
            }
            if (err)
                throw new Exception("Invalid data");

            // Swap dati
            for (int i = 0; i < registersData.length; i += 2) {
                byte tmp = registersData[i];
                registersData[i] = registersData[i + 1];
                registersData[i + 1] = tmp;
            }

            try {
                // Field names must match those defined by ModbusWriteStruct. Any failure here is
                // reported only as "Structure error".
                struct.setValue("SLAVE_ID", slaveId, null);
                struct.setValue("FUNCTION", function, null);
                struct.setValue("ADDR_PLC", addrPlc, null);
                struct.setValue("DATA_TYPE", dataType, null);
                struct.setValue("REGISTERS", length, null);
                struct.setValue("WAKEUP_CHAR", wakeupChar, null);
                struct.setValue("ADDRESS", regAddr, null);
                struct.setValue("DATA", registersData, null);
            } catch (Exception e) {
                e.printStackTrace();

                // L'eccezione non dovrebbe verificarsi...
                throw new Exception("Structure error");
            }
        } else {
            throw new Exception("Invalid parameters");
        }

        return struct;
    }

    /**
     * Recupera numero di slave
     * @return Numero dello slave
     * @throws Exception lancia un eccezione in caso di errore
     */
    private int getSlaveId() throws Exception {
        // Only checks that the text is an integer. An empty field also fails with "not a number",
        // and the value is not range-checked here.
        String sSlaveId = edtSlaveId.getText().toString();
        int res;

        try {
            res = Integer.valueOf(sSlaveId);
        } catch (java.lang.NumberFormatException e) {
            throw new Exception("not a number");
        }
        return res;
    }

    /**
     * Recupera indirizzo da cui scrivere valori
     * @return Indirizzo iniziale
     * @throws Exception lancia un eccezione in caso di errore
     */
    private int getStartRegisterAddress() throws Exception {
        String sRegAddr = edtStartRegisterAddress.getText().toString();
        int res;

        try {
            // Negative values pass here. updateStructFromField rejects them after the PLC
            // adjustment.
            res = Integer.valueOf(sRegAddr);
        } catch (java.lang.NumberFormatException e) {
            throw new Exception("not a number");
        }

        return res;
    }

    /**
     * Recupera numero di registri/coil da scrivere
     * @return Numero di registri da scrivere
     * @throws Exception lancia un eccezione in caso di errore
     */
    private int getLength() throws Exception {
        // Parses the length and checks it against the current data category: 1–32 for coils, 1–4
        // for 16-bit registers, 1–2 for 32-bit long or float values. An empty or non-numeric field
        // gives the invalid-value message. A range error is not a NumberFormatException, so it
        // passes the catch unchanged.
        String sLength = edtLength.getText().toString();
        int length;
        try {
            length = Integer.valueOf(sLength);

            switch (getSelectedDataCategory()) {
                case DATA_COIL:
                    if(length < 1 || length > 32)
                        throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 1, 32));
                    break;
                case DATA_SHORT:
                    if(length < 1 || length > 4)
                        throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 1, 4));
                    break;
                case DATA_LONG:
                case DATA_FLOAT:
                    if(length < 1 || length > 2)
                        throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 1, 2));
                    break;
            }
        } catch (java.lang.NumberFormatException e) {
            throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
        }

        return length;
    }

    /**
     * Recupera il valore scritto in un registro
     * @param index indice campo DATA
     * @param function indice della funzione selezionata
     * @param type tipo di dati
     * @param tot_registers non usato
     * @return byte del dato
     * @throws Exception lancia un eccezione in caso di errore
     */
    private byte[] getData(int index, int function, int type, int tot_registers) throws Exception {
        // The format chosen for this field sets both the radix and the pattern the text must
        // match.
        int format = spnRegisterFormats[index].getSelectedItemPosition();
        int radix;
        byte[] result;
        String data = edtRegisters[index].getText().toString().trim();

        if (format == FORMAT_BIN_INDEX)
            radix = 2;
        else {
            if (format == FORMAT_DEC_INDEX)
                radix = 10;
            else
                radix = 16;
        }

        //validazione valori
        if (format == FORMAT_BIN_INDEX) {
            // Binary accepts only 0 and 1. Decimal allows a sign and a fractional part. Hex allows
            // digits and letters a–f in either case, with no prefix or sign.
            if(!data.matches("[0-1]+")) {
                throw new Exception(getString(R.string.exc_kpt_binary_value_representation));
            }
        }
        else if(format == FORMAT_DEC_INDEX){
            if(!data.matches("[-+]?[0-9]+(\\.[0-9]+)?")) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
        }
        else {
            if(!data.matches("([0-9]|[A-F]|[a-f])+")) {
                throw new Exception(getString(R.string.exc_kpt_hex_value_representation));
            }
        }

        // Coil values are parsed in the chosen radix. A decimal with a fraction matches the
        // pattern above but makes parseLong throw a NumberFormatException.
        if(function == FUN_SINGLE_COIL_INDEX || function == FUN_MULTIPLE_COIL_INDEX) {
            long val;
            val = Long.parseLong(data, radix);

            // Controllo che il bit di ordine più alto sia 0
            int shl = getLength() - (index * 8);
            if(shl > 8)
                shl = 8;
            shl = (int)Math.pow(2, shl) - 1;

            if(val < 0 || val > shl)
                throw new Exception(getString(R.string.exc_kpt_binary_value_not_in_range, 0, shl));

            result = new byte[1];
            // The converted bytes are requested with length 1 and only the first is kept.
            byte[] buffRes = HexUtil.longToByteArray(val, 1);
            result[0] = buffRes[0];
        }
        else if(function == FUN_SINGLE_REGISTER_INDEX || function == FUN_MULTIPLE_REGISTER_INDEX) {
            long val;
            byte [] buffRes;

            // Esegue cast a uint16_t se non è sui registri a 32bit
            result = null;
            // Parsing and range checks depend on the category. For 16-bit values, for example, hex
            // FFFF gives 65535, which passes for unsigned and fails for signed.
            switch (getSelectedDataCategory()) {
                case DATA_SHORT:
                    try {
                        val = Long.parseLong(data, radix);
                    }
                    catch (Exception ex) {
                        throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                    }

                    if(type == DATA_S16_INDEX && (val < -32768 || val > 32767))
                        throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, -32768, 32767));

                    if(type == DATA_U16_INDEX && (val < 0 || val > 65535))
                        throw new Exception(getString(R.string.exc_kpt_integer_value_not_in_range, 0, 65535));

                    buffRes = HexUtil.longToByteArray(val, 2);
                    break;

                case DATA_LONG:
                    try {
                        val = Long.parseLong(data, radix);
                    }
                    catch (Exception ex) {
                        throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
                    }

                    // 32-bit integers are parsed into a long and converted to 4 bytes with no
                    // range check here.
                    buffRes = HexUtil.longToByteArray(val, 4);
                    break;

                default:
                    // Float parsing ignores the radix. updateRegistersDataGui limits float fields
                    // to the decimal format.
                    float val_f = Float.parseFloat(data);
                    buffRes = HexUtil.floatToByteArray(val_f);
                    break;
            }

            // The data type picks the byte order of 32-bit values. With converted bytes {A,B,C,D},
            // types 2/6 keep the order, 3/7 give {C,D,A,B}, 4/8 give {B,A,D,C} and 5/9 give
            // {D,C,B,A}. 16-bit types keep the first two bytes.
            switch (type) {
                case DATA_S16_INDEX:
                case DATA_U16_INDEX:
                    result = new byte[2];
                    result[0] = buffRes[0];
                    result[1] = buffRes[1];
                    break;
                case 2:
                case 6:
                    result = new byte[4];
                    result[0] = buffRes[0];
                    result[1] = buffRes[1];
                    result[2] = buffRes[2];
                    result[3] = buffRes[3];
                    break;
                case 3:
                case 7:
                    result = new byte[4];
                    result[0] = buffRes[2];
                    result[1] = buffRes[3];
                    result[2] = buffRes[0];
                    result[3] = buffRes[1];
                    break;
                case 4:
                case 8:
                    result = new byte[4];
                    result[0] = buffRes[1];
                    result[1] = buffRes[0];
                    result[2] = buffRes[3];
                    result[3] = buffRes[2];
                    break;
                case 5:
                case 9:
                    result = new byte[4];
                    result[0] = buffRes[3];
                    result[1] = buffRes[2];
                    result[2] = buffRes[1];
                    result[3] = buffRes[0];
                    break;
                default:
                    throw new Exception("Error");
            }
        }
        else {
            throw new Exception("Error");
        }

        return result;
    }

    /**
     * Ottiene la categoria dei dati in base a funzione e tipo dati selezionati
     * @return Categoria dati
     * 1 - Coil
     * 2 - Short (16-bit)
     * 3 - Long (32-bit)
     * 4 - Float (32-bit)
     */
    private int getSelectedDataCategory() {
        // Reads both spinners each time, so the result always follows the current selection.
        return getDataCategory(
                spnFunction.getSelectedItemPosition(),
                spnDataType.getSelectedItemPosition()
        );
    }
    //endregion

    /**
     * Ripulisce errori nelle viste dei campi del form
     */
    private void clearFormErrors() {
        // Only the three parameter fields are cleared here.
        clearFieldError(edtSlaveId);
        clearFieldError(edtStartRegisterAddress);
        clearFieldError(edtLength);
    }

    /**
     * Abilita/disabilita viste dei gruppi di dati per scrittura registri in base a tipo di funzione
     * e quantit&agrave; di registri selezionati
     */
    private void updateRegistersDataGui() {
        // Works on spinner positions. Runs on every change to the data type, start address or
        // length.
        int function = spnFunction.getSelectedItemPosition();
        int type = spnDataType.getSelectedItemPosition();

        int maxLength = 1;

        // Single functions allow one item and multiple coils allow up to 32. Multiple registers
        // allow 4 for 16-bit values and 2 for 32-bit values, with 1 as the fallback.
        switch(function) {
            case FUN_SINGLE_COIL_INDEX:
                maxLength = 1;
                txtLength.setText(R.string.act_kpt_rs485_modbus_write_length_coil);
                break;

            case FUN_SINGLE_REGISTER_INDEX:
                maxLength = 1;
                txtLength.setText(R.string.act_kpt_rs485_modbus_write_length_register);
                break;

            case FUN_MULTIPLE_COIL_INDEX:
                maxLength = 32;
                txtLength.setText(R.string.act_kpt_rs485_modbus_write_length_coil);
                break;

            case FUN_MULTIPLE_REGISTER_INDEX:
                txtLength.setText(R.string.act_kpt_rs485_modbus_write_length_register);
                maxLength = 1;
                switch (getSelectedDataCategory()) {
                    case DATA_SHORT:
                        maxLength = 4;
                        break;

                    case DATA_LONG:
                    case DATA_FLOAT:
                        maxLength = 2;
                        break;
                }
                break;
        }

        // The limit is shown to the user, and an input filter for 1..maxLength is installed on the
        // length field, replacing the previous one.
        txtLengthLimits.setText(getString(R.string.act_kpt_rs485_modbus_write_length_limits, 1, maxLength));
        edtLength.setFilters(new InputFilter[]{new InputFilterMinMax(1, maxLength)});

        int address;
        int length;
        int step;

        // If the address or length is not valid (empty, non-numeric or out of range), all four
        // data fields are disabled and their labels cleared.
        try {
            address = getStartRegisterAddress();
            length = getLength();
        } catch (Exception e) {
            // Disabilita ogni input e azzera descrizione
            for (int i = 0; i < grpRegisters.length; i++) {
                edtRegisters[i].setEnabled(false);
                spnRegisterFormats[i].setEnabled(false);
                txtRegisters[i].setText("---");
            }
            return;
        }

        switch (function) {
            case FUN_SINGLE_COIL_INDEX:
            case FUN_MULTIPLE_COIL_INDEX:
                //region Modalit&agrave; coil
                for (int i = 0; i < grpRegisters.length; i++) {
                    // Each field covers eight coils. Labels run from the highest bit to the
                    // lowest. For example, address 100 and length 10 give "bit 107-100" on field
                    // 0, "bit 109-108" on field 1, and the rest disabled.
                    int left = (length - (8 * i));

                    if (left > 0) {
                        edtRegisters[i].setEnabled(true);
                        spnRegisterFormats[i].setEnabled(true);
                        int regAddress = i * 8 + address;
                        int regEndAddress = regAddress + Math.min(left, 8) - 1;
                        txtRegisters[i].setText("bit " + regEndAddress + "-" + regAddress);
                    } else {
                        edtRegisters[i].setEnabled(false);
                        spnRegisterFormats[i].setEnabled(false);
                        txtRegisters[i].setText("---");
                    }
                }
                //endregion
                break;

            case FUN_SINGLE_REGISTER_INDEX:
            case FUN_MULTIPLE_REGISTER_INDEX:
                //region Modalit&agrave; registri
                step = 1;

                // Se 32 bit i registri occupati da ogni dato sono 2
                if(type != DATA_U16_INDEX && type != DATA_S16_INDEX)
                    step = 2;

                for (int i = 0; i < grpRegisters.length; i++) {
                    if (i < length) {
                        edtRegisters[i].setEnabled(true);
                        spnRegisterFormats[i].setEnabled(true);

                        int regAddress = (i * step) + address;
                        txtRegisters[i].setText(regAddress + "-" + (regAddress + step - 1));
                    } else {
                        edtRegisters[i].setEnabled(false);
                        spnRegisterFormats[i].setEnabled(false);
                        txtRegisters[i].setText("---");
                    }
                }
                //endregion
                break;
        }

        // Float values can be entered only in decimal, so decimal is the only format left enabled
        // and every field is switched to it. Every other category re-enables all formats.
        switch (getDataCategory(function, type)) {
            case DATA_COIL:
            case DATA_SHORT:
            case DATA_LONG:
                //  Scrittura coil o scrittura registro short/long
                adpRegisterFormats.enableAll();
                break;

            case DATA_FLOAT:
                // Scrittura registro float
                adpRegisterFormats.enablePositions(FORMAT_DEC_INDEX);
                for (int i = 0; i < grpRegisters.length; i++) {
                    spnRegisterFormats[i].setSelection(FORMAT_DEC_INDEX);
                }
                break;
        }
    }

    /**
     * Calcola tipo di dati in base a tipo di funzione e dati
     * @param function Tipo di funzione
     * @param type Tipo di dati
     * @return 1 - Coil
     * 2 - C16
     * 3 - C32
     * 4 - F32
     */
    private int getDataCategory(int function, int type) {
        // Defaults to the 16-bit category when the function or type position matches no case. Both
        // register functions use the same table: types 0–1 are 16-bit, 2–5 are 32-bit integer, and
        // 6–9 are float, so position 7, for example, gives DATA_FLOAT. Coil functions ignore the
        // type.
        int result = DATA_SHORT;
        // Calcolo categoria
        switch (function) {
            case FUN_SINGLE_COIL_INDEX:
            case FUN_MULTIPLE_COIL_INDEX:
                // Scrittura coil
                result = DATA_COIL;
                break;

            case FUN_SINGLE_REGISTER_INDEX:
                // Scrittura registro singolo generico
                switch (type) {
                    case 0: // Short (16-bit) signed
                    case 1: // Short (16-bit) unsigned
                        result = 2;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        result = 3;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 4;
                        break;
                }
                break;

            case FUN_MULTIPLE_REGISTER_INDEX:
                // Scrittura registro multiplo
                switch (type) {
                    case 0: // Short (16-bit) signed
                    case 1: // Short (16-bit) unsigned
                        result = 2;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        result = 3;
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 4;
                        break;
                }
                break;
        }

        return result;
    }

}
