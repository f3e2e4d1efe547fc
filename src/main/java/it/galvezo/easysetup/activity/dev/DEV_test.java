/*
 * A developer screen built on ActivityConfig for testing Modbus settings on the connected
 * instrument. setModbusVar takes the current profile's CFG_MODBUS structure, enables one variable,
 * fills register and variable slot 0 from a ModbusVar, and sends it with that structure's set
 * operation; resetModbusVar sends the same structure with zero enabled variables. readRealTimeData
 * asks for GET_REGVAR, and onProcessFinish reads the first four bytes of MODBUS_VARS as a float
 * and shows it. onActivityResult reports a folder-pick result, and the ActivityConfig form hooks
 * are left empty.
 */
package it.galvezo.easysetup.activity.dev;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConfig;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.ModbusVar;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

public class DEV_test extends ActivityConfig {

    private final int REQUEST_SEND = 981000, REQUEST_OPEN_DIR = 981001;

    private final int FOLDER_PICKER_CODE = 456789;

    /**
     * onProcessFinish only branches on REQUEST_READ_VAR, so replies to the set and reset requests
     * get only the base class handling.
     */
    private final int REQUEST_SET_MODBUS_VAR = 982000;
    private final int REQUEST_RESET_MODBUS_VAR = 982001;
    private final int REQUEST_READ_VAR = 982500;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test);
    }

    public void doClick(View view) {
        switch(view.getId()) {
            case R.id.btnBack:                  finish();                   break;

            case R.id.btnChoose:                chooseFolder();             break;

            case R.id.btnModbusStruct:          checkStructure();           break;

            case R.id.btnSetModbusVar:          setModbusVar();             break;

            case R.id.btnResetModbusVar:        resetModbusVar();           break;

            case R.id.btnBench:                 readRealTimeData();         break;
        }
    }

    private void checkStructure() {
    }

    private void readRealTimeData() {
        // The request carries no payload; the reply is decoded in onProcessFinish.
        sendInstrumentPacket(REQUEST_READ_VAR, Operation.GET_REGVAR, new EmptyStruct());
    }

    private void setModbusVar() {
        try {
            ProfileService.AvailableStructs structId = ProfileService.AvailableStructs.CFG_MODBUS;
            // If the profile holds another type for CFG_MODBUS, the cast fails and the catch below
            // shows the error dialog.
            ModbusCfgStruct modbus = (ModbusCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(structId);

            // One enabled variable, matching the single slot at index 0 filled below.
            modbus.setValue("ENABLED_VARS", 1, null);

            // ModbusVar holds the values before they are copied field by field into the two
            // index-0 sub-structures.
            ModbusVar var = new ModbusVar();

            var.setSlaveId(1);
            var.setRegisterAddress(1);
            var.setLabel("Portata");
            var.setMeasureUnit("m3/h");
            var.setDecimalsNumber(2);
            var.setFunction(3);
            var.setDataTypeIndex(6);

            ModbusRegisterStruct str = (ModbusRegisterStruct)modbus.getSubStructure("REGISTERS", 0);
            ModbusVarStruct var_2 = (ModbusVarStruct)modbus.getSubStructure("VARS", 0);

            var_2.setValue("LABEL", var.getLabel(), null);
            var_2.setValue("MEASURE_UNIT", var.getMeasureUnit(), null);
            var_2.setValue("DECIMALS", var.getDecimalsNumber(), null);

            str.setValue("SLAVE_ID", var.getSlaveId(), null);
            str.setValue("ADDRESS", var.getRegisterAddress(), null);
            // PLC addressing, the alarm flag and the length are never set above, so whatever
            // ModbusVar returns for them by default is written.
            str.setValue("ADDR_PLC", var.isPLC(), null);

            var_2.setValue("ENABLE_ALARM", var.isErrorEventEnabled(), null);    // TODO CONTROLLARE SE QUESTI SONO I CAMPI CORRETTI !!!

            str.setValue("LEN", var.getLength(), null);
            var_2.setValue("LOG_ENABLED", true, null);                       // TODO CONTROLLARE SE RIMUOVERLI !!!

            str.setValue("FUNCTION", var.getFunction(), null);
            str.setValue("DATA_TYPE", var.getDataTypeIndex(), null);

            // The edited sub-structures are written back into slot 0 of the parent structure
            // before it is sent.
            modbus.setSubStructValues("REGISTERS", str, 0);
            modbus.setSubStructValues("VARS", var_2, 0);

            // getOperationSet supplies the write operation that matches CFG_MODBUS.
            sendInstrumentPacket(REQUEST_SET_MODBUS_VAR, structId.getOperationSet(), modbus);

        } catch (Exception e) {
            makeAlertDialog(R.string.dialog_error, "Errore");
            e.printStackTrace();
        }
    }

    private void resetModbusVar() {
        try {
            ProfileService.AvailableStructs structId = ProfileService.AvailableStructs.CFG_MODBUS;
            ModbusCfgStruct modbus = (ModbusCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(structId);

            // send message 0 modbus vars
            modbus.setValue("ENABLED_VARS", 0, null);

            // Only the count changes; slot contents stay as they are in the profile structure.
            sendInstrumentPacket(REQUEST_RESET_MODBUS_VAR, structId.getOperationSet(), modbus);

        } catch (Exception e) {
            makeAlertDialog(R.string.dialog_error, "Errore");
            e.printStackTrace();
        }
    }

    private void chooseFolder() {
    }

    /**
     * This screen has no form fields, so the ActivityConfig hooks do nothing.
     */
    @Override protected void updateFieldsFromData() {

    }

    @Override protected void clearFormErrors() {

    }

    @Override protected void setFormError(String s, String s1) {

    }

    @Override protected void updateDataFromFields() throws Exception {

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the folder-pick result is handled; other codes just reach the superclass.
        if (requestCode == REQUEST_OPEN_DIR) {
            // The toast only reports the result code; processing goes on either way.
            if (resultCode == RESULT_OK)
                Utils.infoToast("result ok");

            else
                Utils.errorToast("KO");

            if (data == null) {
                makeAlertDialog("folderLocation", "data is null");
                return;
            }

            Log.i("Test", "Result URI " + data.getData());

            if (data != null)
                data.getData();

            // The chosen location is read from the "data" string extra, so a result without extras
            // stops here with a dialog.
            if(data.getExtras() == null) {
                makeAlertDialog("folderLocation", "no selection");
                return;
            }

            makeAlertDialog("folderLocation", data.getExtras().getString("data"));
        }
    }

    @Override public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);

        switch (requestCode) {
            case REQUEST_READ_VAR:
                // A null packet means no reply was received, and it is reported as not connected.
                InstrumentPacket packet = (InstrumentPacket)response.getData();

                if (packet == null) {
                    makeAlertDialog(R.string.dialog_error, "Non sono connesso");
                    return;
                }

                // A reply with another operation is only logged; decoding still goes ahead.
                if (packet.getOperation() != Operation.GET_REGVAR)
                    Log.d("mannaja", "invalid operation");

                Structure returnedStruct = packet.getStructure();

                try {
                    byte[] value = (byte[])returnedStruct.getValue("MODBUS_VARS");
                    // Bytes 0 to 3 go through HexUtil.littleEndian and then become a float; if the
                    // array has fewer than 4 bytes, copyOfRange pads the rest with zeros, and a
                    // null array throws into the catch.
                    double readValue = HexUtil.byteArrayToFloat(HexUtil.littleEndian(Arrays.copyOfRange(value, 0, 4)));

                    makeAlertDialog(R.string.dialog_info, "Valore letto: " + readValue);

                } catch (Exception e) {
                    makeAlertDialog(R.string.dialog_error, "Errore");
                    e.printStackTrace();
                }

                break;
        }
    }
}
