/*
 * Runs a multi-step Modbus probe setup wizard and reads or writes a list of probe registers one at
 * a time through the instrument. Subclasses fill mRegisterNameValueList and mGuiGroups, then call
 * startReading or startWriting. Each request goes out through sendInstrumentPacket, and its reply
 * reaches onProcessFinish, which retries, moves to the next entry or ends the run in a success or
 * error hook. Both runs share one list index, slave id and wakeup flag, so only one run should be
 * in progress at a time. Helpers build request structures, order value bytes, show step errors and
 * save the probe table.
 */
package it.galvezo.easysetup.activity.kpt.wizard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConfig;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.dao.bean.Register.DataType;
import it.galvezo.easysetup.dao.bean.Register.DataTypeFamily;
import it.galvezo.easysetup.dao.bean.Register.Function;
import it.galvezo.easysetup.dao.bean.SavedModbusProbe;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusWriteStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbesStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.ModbusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply goToPreviousStep and goToNextStep. They may override the progress hooks,
 * and may override the success and error hooks as long as they call super.
 */
public abstract class ActivityModbusWizard extends ActivityConfig {

    private final String TAG = "ACT_MDB_WIZ";

    // limite massimo di tentativi di lettura, dopo questo valore
    // lettura abortita
    protected final int MAX_READING_ATTEMPTS = 5;
    // limite massimo di tentativi di scrittura, dopo questo valore
    // scrittura aborittia
    protected final int MAX_WRITING_ATTEMPTS = 5;

    // timeout, in millisecondi
    protected final int DEFAULT_READING_TIMEOUT = 5000;
    protected final int DEFAULT_WRITING_TIMEOUT = 5000;

    /**
     * These request codes are passed to sendInstrumentPacket and matched in onProcessFinish to
     * tell a register read reply from a register write reply. Any other code is handled only by
     * the superclass.
     */
    protected final int REQUEST_READ_PROBE_REGISTER = 10027;
    protected final int REQUEST_WRITE_PROBE_REGISTER = 10028;

    /**
     * Looked up in onPostCreate and stays null when the layout has no view with that id. The
     * message helpers then fall back to a dialog.
     */
    private TextView txtStepMessage;
    /**
     * Struttura dati utilizzata nel wizard per la gestione della configurazione sonde
     */
    protected ModbusProbeWizardSession mModbusProbeWizardSession;
    /**
     * Holds the step id last passed to goToStep, the same id used as a key in mGuiGroups.
     */
    protected int mCurrentStep;

    // lista utilizzata per gestione eletture/scritture in serie dei registri transducer
    protected ArrayList<RegisterNameValue> mRegisterNameValueList;
    // mappa utilizzata per la gestione GUI delle configurazioni sonda
    protected HashMap<Integer, Group> mGuiGroups;
    // ultimo indice utilizzato in lista
    private int mCurrentRegisterIndex;
    // carattere WakeUp
    private boolean mWakeupChar;
    // slave id
    private int mSlaveId;
    // contatori tentativi esecuzioni
    protected int mReadingCounter;
    /**
     * Each counter counts attempts on the current register only. readRegister or writeRegister
     * increments it before sending, and readNextRegister or writeNextRegister resets it to 0, so
     * the MAX constants are checked per register in onProcessFinish.
     */
    protected int mWritingCounter;

    /**
     * Contiene metodi di utilita` per la gestione delle struture dati per la configurazione dei
     * dispositivi.
     */
    public ActivityModbusWizard() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session comes from App rather than from this activity. onProcessFinish writes every
        // parsed read value into it.
        mModbusProbeWizardSession = App.getModbusProbeWizardSession();
        mRegisterNameValueList = new ArrayList<>();
        mGuiGroups = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up here because onPostCreate runs after the whole onCreate chain, so a layout set
        // there is already in place. findViewById returns null if that layout lacks the id.
        txtStepMessage = findViewById(R.id.txtStepMessage);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to goToPreviousStep instead of the default handling, so whether the
        // activity is left depends on the subclass implementation.
        goToPreviousStep();
    }

    /**
     * These overloads take a View so that they fit a click callback, and they forward to the
     * abstract step methods.
     */
    public void goToPreviousStep(View v) {
        goToPreviousStep();
    }

    public void goToNextStep(View v) {
        goToNextStep();
    }


    protected abstract void goToPreviousStep();

    protected abstract void goToNextStep();

    @CallSuper
    protected void goToStep(int stepId) {
        // Only the group stored under stepId is shown and every other group is hidden. If stepId
        // has no entry, selectedGroup is null, no group equals it and all groups end up GONE. The
        // message is cleared so an error from the previous step does not linger.
        mCurrentStep = stepId;
        clearStepMessage();
        Group selectedGroup = mGuiGroups.get(stepId);
        for (Map.Entry<Integer, Group> set : mGuiGroups.entrySet()) {
            Group group = set.getValue();
            if (group.equals(selectedGroup)) {
                group.setVisibility(View.VISIBLE);
            } else {
                group.setVisibility(View.GONE);
            }
        }
    }

    @CallSuper
    protected void goToNextActivity(Context context, Class activity) {
        clearStepMessage();
        startActivity(new Intent(context, activity));
    }

    /**
     * Legge dallo strumento il valore dei registri associati ai parametri sonda specificati.<br/>
     * La lettura viene eseguita in maniera sequenziale tra tutti i registri specificati.<br/>
     * Viene ignorato qualunque valore sia stato specificato.
     *
     * @param wakeupChar             Usare il WakeUp Char durante la lettura dei registri.
     */
    protected void startReading(boolean wakeupChar) {
        // Uses the slave id stored in the wizard session.
        startReading(wakeupChar, mModbusProbeWizardSession.getSlaveId());
    }

    /**
     * Legge dallo strumento il valore dei registri associati ai parametri sonda specificati.<br/>
     * La lettura viene eseguita in maniera sequenziale tra tutti i registri specificati.<br/>
     * Viene ignorato qualunque valore sia stato specificato.
     *
     * @param wakeupChar Usare il WakeUp Char durante la lettura dei registri.
     * @param slaveId    Slave ID
     */
    protected void startReading(boolean wakeupChar, int slaveId) {
        // The index starts at -1 because readNextRegister increments it before use, so the first
        // entry read is entry 0. With an empty list the run ends at once in onReadingSuccess.
        mCurrentRegisterIndex = -1;
        mWakeupChar = wakeupChar;
        mSlaveId = slaveId;
        // The check is paused for the whole run. Every end path, onReadingSuccess and both
        // onReadingError overloads, calls startCaseStateCheck again.
        stopCaseStateCheck();
        readNextRegister();
    }

    private void readNextRegister() {
        // Resetting here gives every register its own MAX_READING_ATTEMPTS budget. Example: with 3
        // entries the index goes 0, 1, 2; at 3 it equals the size and the run ends in
        // onReadingSuccess.
        mReadingCounter = 0;
        mCurrentRegisterIndex++;
        if (mCurrentRegisterIndex < mRegisterNameValueList.size()) {
            readRegister();
        } else {
            onReadingSuccess();
        }
    }

    private void readRegister() {
        // Incremented on every attempt, including retries started from onProcessFinish. With
        // MAX_READING_ATTEMPTS of 5, a failed reply to the fifth attempt finds the counter at 5,
        // which is not below the limit, so the run ends.
        mReadingCounter++;
        try {
            RegisterNameValue registerNameValue = mRegisterNameValueList.get(mCurrentRegisterIndex);
            // A skipped entry is passed over by calling readNextRegister directly, without sending
            // anything. Consecutive skipped entries recurse once each.
            if (!registerNameValue.isSkipRead()) {
                Register register = registerNameValue.getRegister();
                // This only sends the request. The reply arrives later in onProcessFinish under
                // REQUEST_READ_PROBE_REGISTER, which continues the sequence.
                readProbeRegister(REQUEST_READ_PROBE_REGISTER, mSlaveId, register, mWakeupChar);
            } else {
                readNextRegister();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @CallSuper
    protected void onReadingSuccess() {
        // A subclass override that calls super can then take the converted values from
        // mRegisterNameValueList or from the session.
        startCaseStateCheck();
    }

    @CallSuper
    protected void onReadingError(int message) {
        startCaseStateCheck();
        Log.e(TAG, getString(message));
    }

    @CallSuper
    protected void onReadingError(String message) {
        startCaseStateCheck();
        Log.e(TAG, message);
    }

    /**
     * Called from onProcessFinish for every reply, before the retry or advance decision. It
     * receives the zero-based index, the list size and the attempts made so far; the default does
     * nothing.
     */
    protected void onReadingProgress(Register register, int current, int total, int counter) {

    }

    /**
     * Scrive nello strumento su registri modbus corrispondenti ai parametri sonda specificati.<br/>
     * La scrittura viene eseguita in maniera sequenziale.<br/>
     *
     * @param wakeupChar             Usare il WakeUp Char durante la scritura dei registri.
     */
    protected void startWriting(boolean wakeupChar) {
        startWriting(wakeupChar, mModbusProbeWizardSession.getSlaveId());
    }

    /**
     * Scrive nello strumento su registri modbus corrispondenti ai parametri sonda specificati.<br/>
     * La scrittura viene eseguita in maniera sequenziale.<br/>
     *
     * @param wakeupChar             Usare il WakeUp Char durante la scritura dei registri.
     * @param slaveId                Slave ID
     */
    protected void startWriting(boolean wakeupChar, int slaveId) {
        // Same setup as startReading: the index starts at -1, the wakeup flag and slave id are
        // shared, and the case state check stays paused until a write hook ends the run.
        mCurrentRegisterIndex = -1;
        mWakeupChar = wakeupChar;
        mSlaveId = slaveId;
        stopCaseStateCheck();
        writeNextRegister();
    }

    private void writeNextRegister() {
        // Each register gets its own attempt budget, as in readNextRegister. Past the last entry
        // the run ends in onWritingSuccess.
        mWritingCounter = 0;
        mCurrentRegisterIndex++;
        if (mCurrentRegisterIndex < mRegisterNameValueList.size()) {
            writeRegister();
        } else {
            onWritingSuccess();
        }
    }

    private void writeRegister() {
        mWritingCounter++;
        try {
            RegisterNameValue registerNameValue = mRegisterNameValueList.get(mCurrentRegisterIndex);
            // Entries marked skipWrite are passed over without sending anything, by recursing into
            // writeNextRegister.
            if (!registerNameValue.isSkipWrite()) {
                Register register = registerNameValue.getRegister();
                Object[] values = registerNameValue.getValues();
                // The entry's values are sent as they are. For entries read earlier in a read run,
                // these are the parsed values stored by onProcessFinish.
                writeProbeRegister(REQUEST_WRITE_PROBE_REGISTER, mSlaveId, register, mWakeupChar, values);
            } else {
                writeNextRegister();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @CallSuper
    protected void onWritingSuccess() {
        startCaseStateCheck();
    }

    @CallSuper
    protected void onWritingError(int message) {
        startCaseStateCheck();
        Log.e(TAG, getString(message));
    }

    @CallSuper
    protected void onWritingError(String message) {
        startCaseStateCheck();
        Log.e(TAG, message);
    }

    protected void onWritingProgress(Register register, int current, int total, int counter) {

    }


    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onProcessFinish(AsyncResponse response, int requestId) {
        // The superclass handles the response first. The switch then reacts only to the two
        // register request codes.
        super.onProcessFinish(response, requestId);

        switch (requestId) {
            case REQUEST_READ_PROBE_REGISTER:
                // The entry is found through mCurrentRegisterIndex, so each reply is matched to
                // the register last sent.
                RegisterNameValue registerNameValue = mRegisterNameValueList.get(mCurrentRegisterIndex);
                Register register = registerNameValue.getRegister();
                onReadingProgress(register, mCurrentRegisterIndex, mRegisterNameValueList.size(), mReadingCounter);
                // A transport error retries the same register until the attempt count reaches
                // MAX_READING_ATTEMPTS. At a count of 5 the run ends in onReadingError.
                if (response.isError()) {
                    if (mReadingCounter < MAX_READING_ATTEMPTS) {
                        readRegister();
                    } else {
                        onReadingError(R.string.err_instrument_response);
                    }
                } else {
                    InstrumentPacket instrumentPacket = (InstrumentPacket) response.getData();
                    if (instrumentPacket.getOperation() == Operation.ANSW_MODBUS_READ) {
                        try {
                            byte[] value = instrumentPacket.getStructure().getBytes();
                            // The register converts the raw reply bytes according to its own type.
                            // The result is stored in the entry as a one-element values array, and
                            // in the session as both the probe parameter and the edited parameter
                            // under the entry's parameter name.
                            Object parsedValue = register.convertModbusValue(value);
                            registerNameValue.setValues(parsedValue);
                            mModbusProbeWizardSession.setProbeParam(registerNameValue.getParameterName(), parsedValue);
                            mModbusProbeWizardSession.setEditedParam(registerNameValue.getParameterName(), parsedValue);
                        } catch (Exception e) {
                            // A conversion or session failure is only logged. The run still moves
                            // on to the next register just below.
                            Log.e(TAG, "Unable to set register value. " + e.getMessage());
                        }
                        readNextRegister();
                    } else if (instrumentPacket.getOperation() == Operation.ANSW_MODBUS_READ_ERROR) {
                        // Only the first byte of the raw structure is checked, by
                        // ModbusUtil.checkState.
                        RawStruct raw = (RawStruct) instrumentPacket.getStructure();
                        byte rawByte = raw.getBytes()[0];
                        ModbusUtil modbus = new ModbusUtil();
                        try {
                            // If checkState does not throw, the register is passed over and
                            // reading goes on. A ModbusVarException retries until the attempt
                            // limit, then ends the run with a message that includes the exception
                            // text.
                            modbus.checkState(rawByte);
                            readNextRegister();
                        } catch (ModbusVarException e) {
                            if (mReadingCounter < MAX_READING_ATTEMPTS) {
                                readRegister();
                            } else {
                                onReadingError(getString(R.string.act_kpt_rs485_modbus_write_err_write, e.getMessage()));
                            }
                        }

                    } else {
                        // Any other answer operation counts as a failed attempt and is retried
                        // within the same budget.
                        if (mReadingCounter < MAX_READING_ATTEMPTS) {
                            readRegister();
                        } else {
                            Log.e(TAG, "Errore operazione strumento");
                            onReadingError(R.string.err_instrument_response);
                        }
                    }
                }
                break;

            case REQUEST_WRITE_PROBE_REGISTER:
                registerNameValue = mRegisterNameValueList.get(mCurrentRegisterIndex);
                // Reported before the decision is made. Current is the zero-based index, and
                // counter is the number of attempts made on that entry.
                onWritingProgress(registerNameValue.getRegister(), mCurrentRegisterIndex, mRegisterNameValueList.size(), mWritingCounter);
                if (response.isError()) {
                    if (mWritingCounter < MAX_WRITING_ATTEMPTS) {
                        writeRegister();
                    } else {
                        onWritingError(R.string.err_instrument_response);
                    }
                } else {
                    InstrumentPacket instrumentPacket = (InstrumentPacket) response.getData();
                    // CMD_OK counts as a completed write, and the run moves on.
                    if (instrumentPacket.getOperation() == Operation.CMD_OK) {
                        writeNextRegister();
                    } else if (instrumentPacket.getOperation() == Operation.ANSW_MODBUS_WRITE) {
                        RawStruct raw = (RawStruct) instrumentPacket.getStructure();
                        byte rawByte = raw.getBytes()[0];
                        ModbusUtil modbus = new ModbusUtil();
                        try {
                            // A state byte that checkState accepts also completes the write.
                            modbus.checkState(rawByte);
                            writeNextRegister();
                        } catch (ModbusVarException e) {
                            // Retries come first. The ignoreNonexistentError flag is only looked
                            // at once attempts reach MAX_WRITING_ATTEMPTS, and even then only a
                            // state byte equal to 0x01 lets the run skip this register instead of
                            // failing.
                            if (mWritingCounter < MAX_WRITING_ATTEMPTS) {
                                writeRegister();
                            } else {
                                if (registerNameValue.isIgnoreNonexistentError() && rawByte == (byte) 0x01) {
                                    writeNextRegister();
                                } else {
                                    onWritingError(R.string.err_instrument_response);
                                }
                            }
                        }
                    } else {
                        // Unexpected operations are retried in the same way as transport errors.
                        if (mWritingCounter < MAX_WRITING_ATTEMPTS) {
                            writeRegister();
                        } else {
                            Log.e(TAG, "Errore operazione strumento");
                            onWritingError(R.string.err_instrument_response);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Esegue una lettura modbus da parte dello strumento.
     *
     * @param requestId   Codice richiesta
     * @param slaveId     Slave ID da utilizzare per comunicazione modbus
     * @param register    Registro da leggere.
     * @param wakeUp      Utilizzare WakeUp Char
     * @throws Exception Triggerata errore interno.
     */
    protected void readProbeRegister(int requestId, int slaveId, Register register, boolean wakeUp)
            throws Exception {
        ModbusWriteStruct mws;
        try {
            mws = createReadStructFromRegister(slaveId, register, wakeUp);
        } catch (Exception e) {
            // If the structure cannot be built, nothing is sent and the reading ends with an error.
            Log.e(TAG, "Errore creazione struttura");
            e.printStackTrace();
            onReadingError(R.string.err_instrument_response);
            return;
        }
        // Called again before each send, retries included, in addition to the call in
        // startReading.
        stopCaseStateCheck();
        sendInstrumentPacket(requestId, Operation.CMD_MODBUS_READ,
                mws, DEFAULT_READING_TIMEOUT);

    }

    /**
     * Esegue una scrittura modbus da parte dello strumento.
     *
     * @param requestId       Codice richiesta
     * @param slaveId         Slave ID da utilizzare per comunicazione modbus
     * @param register        Registro da scrivere.
     * @param wakeUp          Utilizzare WakeUp Char
     * @param data2WriteArray Valori da scrivere.
     * @throws Exception Triggerata errore interno.
     */
    protected void writeProbeRegister(int requestId, int slaveId, Register register,
                                      boolean wakeUp, Object[] data2WriteArray)
            throws Exception {
        ModbusWriteStruct mws;
        try {
            // If a value cannot be encoded the builder throws, so nothing is sent and the write
            // run ends in onWritingError.
            mws = createWriteStructFromRegister(slaveId, register, wakeUp, data2WriteArray);
        } catch (Exception e) {
            Log.e(TAG, "Errore creazione registro");
            e.printStackTrace();
            onWritingError(R.string.err_instrument_response);
            return;
        }
        stopCaseStateCheck();
        sendInstrumentPacket(requestId, Operation.CMD_MODBUS_WRITE,
                mws, DEFAULT_WRITING_TIMEOUT);
    }


    /**
     * Crea una struttura di tipo ModbusWriteStruct preformattata con i valori necessari a eseguire
     * una scrittura su di un registro modbus.
     *
     * @param slaveId    Slave ID da utilizzare per comunicazione modbus
     * @param register   Registro da scrivere.
     * @param wakeUpChar Utilizzare WakeUp Char
     * @param dataArray  Valori da scrivere.
     * @return Un oggetto di tipo ModbusWriteStruct con i campi richiesti preparati.
     * @throws Exception Triggerata se i dati specificati non sono corretti.
     */
    private ModbusWriteStruct createWriteStructFromRegister(int slaveId, Register register,
                                                            boolean wakeUpChar, Object[] dataArray) throws Exception {
        ModbusWriteStruct mws = new ModbusWriteStruct(mInstrumentConnection.getInstrument(),
                mInstrumentConnection.getFwInfo());
        // The DATA payload is a fixed 8 bytes. This bounds how many values fit: up to 4 SHORT
        // values of 2 bytes each, or 2 LONG or FLOAT values of 4 bytes each.
        int dataLen = 8;

        int extractedArraySize;
        byte[] bytes2Write = new byte[dataLen];

        DataType dataType = register.getDataType();
        Register.Function function = register.getFunction();
        int address = register.getAddress();
        boolean plc = register.isPlc();

        // extractedArraySize is the number of values sent, and it is also written into REGISTERS.
        // Example: SHORT with 6 values is capped at 8/2 = 4, FLOAT with 3 values at 8/4 = 2, and
        // COIL at 8*4 = 32. Other families keep the array length.
        switch (register.getDataTypeFamily()) {
            case COIL:
                extractedArraySize = dataArray.length;
                if (extractedArraySize > dataLen * 4) {
                    extractedArraySize = dataLen * 4;
                }
                break;
            case SHORT:
                extractedArraySize = dataArray.length;
                if (extractedArraySize > dataLen / 2) {
                    extractedArraySize = dataLen / 2;
                }
                break;
            case LONG:
            case FLOAT:
                extractedArraySize = dataArray.length;
                if (extractedArraySize > dataLen / 4) {
                    extractedArraySize = dataLen / 4;
                }
                break;
            default:
                extractedArraySize = dataArray.length;
                break;
        }

        int loopIterations = 0;
        // For coil functions the loop runs once per started group of 8 values, so 9 values give
        // ceil(9/8) = 2. For register functions it runs once per value. For any other function the
        // loop does not run and DATA stays zero-filled.
        if (function == Function.SINGLE_COIL ||
                function == Function.MULTIPLE_COIL) {
            loopIterations = (int) Math.ceil((double) extractedArraySize / 8);
        } else if (function == Function.SINGLE_REGISTER ||
                function == Function.MULTIPLE_REGISTER) {
            loopIterations = extractedArraySize;
        }

        int dataPointer = 0;
        // Each value's bytes from getData are appended at dataPointer. Example: two SHORT values
        // fill bytes 0–3 and leave bytes 4–7 at zero. A value that throws is logged and skipped,
        // and the following values move forward, because dataPointer only advances on success.
        for (int i = 0; i < loopIterations; i++) {
            try {
                byte[] temp = getData(register, dataArray[i]);
                System.arraycopy(temp, 0, bytes2Write, dataPointer, temp.length);
                dataPointer += temp.length;
            } catch (Exception e) {
                Log.e(TAG, "errore in fase di compilazione struttura da scrivere. Indice valore: " + i);
                e.printStackTrace();
            }
        }

        // inversione LOW-HIGH data
        for (int z = 0; z < bytes2Write.length; z += 2) {
            // Swaps each byte pair across the whole 8-byte buffer, padding included. The length is
            // even, so z + 1 stays in range. Example: a LONG_ABCD value that getData returns as
            // A,B,C,D is stored as B,A,D,C.
            byte temp = bytes2Write[z];
            bytes2Write[z] = bytes2Write[z + 1];
            bytes2Write[z + 1] = temp;
        }

        try {
            // Any setValue failure is rethrown as a plain "Structure error" exception, which
            // writeProbeRegister turns into onWritingError.
            mws.setValue("SLAVE_ID", slaveId, null);
            mws.setValue("FUNCTION", function.getWriteValue(), null);
            mws.setValue("ADDR_PLC", plc, null);
            mws.setValue("DATA_TYPE", dataType.getFwCode(), null);
            mws.setValue("REGISTERS", extractedArraySize, null);
            mws.setValue("WAKEUP_CHAR", wakeUpChar, null);
            mws.setValue("ADDRESS", address, null);
            mws.setValue("DATA", bytes2Write, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Structure error");
        }
        return mws;
    }

    /**
     * Crea una struttura di tipo ModbusWriteStruct preformattata con i valori necessari a eseguire
     * una lettura su di un registro modbus.
     *
     * @param slaveId    Slave ID da utilizzare per comunicazione modbus
     * @param register   Registro da leggere.
     * @param wakeUpChar Utilizzare WakeUp Char
     * @return Un oggetto di tipo ModbusWriteStruct con i campi richiesti preparati.
     * @throws Exception Triggerata se i dati specificati non sono corretti.
     */
    private ModbusWriteStruct createReadStructFromRegister(int slaveId, Register register, boolean wakeUpChar) throws Exception {
        ModbusWriteStruct mws = new ModbusWriteStruct(mInstrumentConnection.getInstrument(),
                mInstrumentConnection.getFwInfo());

        DataType dataType = register.getDataType();
        Function function = register.getFunction();
        int address = register.getAddress();
        boolean plc = register.isPlc();

        try {
            mws.setValue("SLAVE_ID", slaveId, null);
            // Uses the function's read code rather than its write code, and sends an empty 8-byte
            // DATA payload.
            mws.setValue("FUNCTION", function.getReadValue(), null);
            mws.setValue("ADDR_PLC", plc, null);
            mws.setValue("DATA_TYPE", dataType.getFwCode(), null);
            // Fixed at one register, while the write builder sends the value count.
            mws.setValue("REGISTERS", 1, null);
            mws.setValue("WAKEUP_CHAR", wakeUpChar, null);
            mws.setValue("ADDRESS", address, null);
            mws.setValue("DATA", new byte[8], null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Structure error");
        }
        return mws;
    }

    /**
     * Partendo da register e value passati in argomento tramite operazioni di conversione
     * restituisce un byte array contenete il valore da scrivere sul registro modbus in maniera
     * opportunamente formattato.<br/>
     * Se si utilizzano due o un registro; {@code data.length}={@code 4} o {@code 2} rispettivamente.
     *
     * @param register  Registro da scrivere.
     * @param value     Valore da scrivere sul registro.
     * @return L'array contentete i dati da scrivere sul registro.
     * @throws Exception Triggerata qualora si verificasse un errore.
     */
    protected byte[] getData(Register register, Object value) throws Exception {
        byte[] dataArray;

        Function function = register.getFunction();
        DataType dataType = register.getDataType();
        DataTypeFamily dataTypeFamily = register.getDataTypeFamily();

        if (function == Function.SINGLE_COIL ||
                function == Function.MULTIPLE_COIL) {
            // TODO: gestire COIL
            Log.e("TAG", "non ancora implementato");
            return null;
        } else if (function == Function.SINGLE_REGISTER ||
                function == Function.MULTIPLE_REGISTER) {
            // The value is parsed from its string form, so Integer, Long, Float or String inputs
            // all work as long as the text parses. A LONG given as "1.5" fails, and any parse
            // failure becomes an exception with the localized invalid-value message. FLOAT and any
            // unlisted family use the float conversion.
            try {
                switch (dataTypeFamily) {
                    case SHORT:
                        dataArray = HexUtil.longToByteArray(Long.parseLong(value.toString()), 2);
                        break;
                    case LONG:
                        dataArray = HexUtil.longToByteArray(Long.parseLong(value.toString()), 4);
                        break;
                    case FLOAT:
                    default:
                        dataArray = HexUtil.floatToByteArray(Float.parseFloat(value.toString()));
                        break;
                }
            } catch (Exception e) {
                throw new Exception(getString(R.string.exc_kpt_valore_non_valido));
            }
            // The letters name positions in the array from HexUtil, with A = dataArray[0] through
            // D = dataArray[3]. SHORT types keep the first two bytes, CDAB swaps the two halves,
            // DCBA reverses all four, and BADC swaps within each half. Example: A,B,C,D becomes
            // C,D,A,B for CDAB.
            switch (dataType) {
                case SHORT_SIGNED:  // s_short
                case SHORT_UNSIGNED:    // u_short
                    return new byte[]{dataArray[0], dataArray[1]};

                case LONG_CDAB:
                case FLOAT_CDAB:
                    return new byte[]{dataArray[2], dataArray[3],
                            dataArray[0], dataArray[1]};

                case LONG_DCBA:  // long dcba
                case FLOAT_DCBA:  // float dcba
                    return new byte[]{dataArray[3], dataArray[2],
                            dataArray[1], dataArray[0]};

                case LONG_BADC:  // long badc
                case FLOAT_BADC:  // float badc
                    return new byte[]{dataArray[1], dataArray[0],
                            dataArray[3], dataArray[2]};

                case LONG_ABCD:  // long abcd
                case FLOAT_ABCD:  // float abcd
                    return new byte[]{dataArray[0], dataArray[1],
                            dataArray[2], dataArray[3]};
                default:
                    break;
            }
        }
        // Reached for a data type outside the listed cases, or for a function that is neither a
        // coil nor a register function.
        throw new Exception("Error");
    }

    protected void clearStepMessage() {
        // Null-checked because the layout may not contain the message view.
        if (txtStepMessage != null) {
            txtStepMessage.setText("");
        }
    }

    protected void showStepError(int errorMessage) {
        showStepError(getString(errorMessage));
    }

    protected void showStepError(String errorMessage) {
        // Without a message view the error is shown in an alert dialog. With one, the error is
        // written in red and stays until clearStepMessage, which goToStep and goToNextActivity
        // both call.
        if (txtStepMessage == null) {
            makeAlertDialog(R.string.dialog_error, errorMessage);
        } else {
            txtStepMessage.setTextColor(Color.parseColor("#FF0000"));
            txtStepMessage.setText(errorMessage);
        }
    }

    protected int getDataTypeIndex(String dataTypeMnemonic) throws Exception {
        // Maps a mnemonic to a fixed position from 0 to 9: the two SHORT types, then LONG in ABCD,
        // CDAB, BADC, DCBA order, then FLOAT in the same order. For example, "FLOAT_CDAB" gives 7.
        // Any other text, including a lower-case form, throws, and a null argument throws
        // NullPointerException from the string switch.
        int index = 0;
        switch (dataTypeMnemonic) {
            case "S_SHORT":
                index = 0;
                break;
            case "U_SHORT":
                index = 1;
                break;
            case "LONG_ABCD":
                index = 2;
                break;
            case "LONG_CDAB":
                index = 3;
                break;
            case "LONG_BADC":
                index = 4;
                break;
            case "LONG_DCBA":
                index = 5;
                break;
            case "FLOAT_ABCD":
                index = 6;
                break;
            case "FLOAT_CDAB":
                index = 7;
                break;
            case "FLOAT_BADC":
                index = 8;
                break;
            case "FLOAT_DCBA":
                index = 9;
                break;

            default:
                throw new Exception("Invalid dataTypeMnemonic: " + dataTypeMnemonic);
        }
        return index;
    }


    protected void saveProbesInfo() throws Exception {
        // Writes exactly six probe slots. Slots at or past the session's probe count are filled
        // from a new SavedModbusProbe, so their previous settings are overwritten; a probe count
        // above six leaves the extra probes unsaved.
        ProfileService.AvailableStructs structType = ProfileService.AvailableStructs.CFG_PROBE;
        ProbesStruct probesStruct = (ProbesStruct) mInstrumentConnection.getCurrentProfile().getStructure(structType);
        int probesNumber = mModbusProbeWizardSession.getProbesNumber();

        for (int i = 0; i < 6; i++) {
            SavedModbusProbe savedModbusProbe;
            if (i < probesNumber) {
                savedModbusProbe = mModbusProbeWizardSession.getSavedModbusProbe(i);
            } else {
                savedModbusProbe = new SavedModbusProbe();
            }

            // Each slot's sub-structure is read, four of its fields are changed, and it is written
            // back at the same index.
            ProbeStruct probeStruct = (ProbeStruct) probesStruct.getSubStructure("PROBE", i);
            probeStruct.setValue("PROBE_TYPE", savedModbusProbe.getProbeId(), null);
            probeStruct.setValue("SLAVE_ID", savedModbusProbe.getSlaveId(), null);
            probeStruct.setValue("LABEL", savedModbusProbe.getLabel(), null);
            probeStruct.setValue("CONFIG", savedModbusProbe.isConfigured(), null);

            probesStruct.setSubStructValues("PROBE", probeStruct, i);
        }
        // The probe table was taken from the connection's current profile but is stored into
        // mActualProfile before save() is called.
        mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_PROBE, probesStruct);
        save();
    }


    /**
     * Describes one entry of the read/write list: the register to access, its two enum names, the
     * values last read or to be written, and per-entry flags checked by the sequencing code. The
     * flag setters return the entry, so flags can be chained after construction. Because the class
     * is inner and not static, instances need an enclosing activity.
     */
    public class RegisterNameValue {

        private Register register;
        private Enum registerName;
        private Enum parameterName;
        private Object[] values;

        /**
         * By default an entry is both read and written, and a failed write is never skipped.
         */
        private boolean skipRead = false;
        private boolean skipWrite = false;
        private boolean skipWriteIfUnmodified = true;
        private boolean ignoreNonexistentError = false;

        public RegisterNameValue(Register register, Enum registerName, Enum parameterName) {
            this.register = register;
            this.registerName = registerName;
            this.parameterName = parameterName;
            this.values = null;
        }

        /**
         * With varargs, passing a single Object[] argument uses that array as values rather than
         * wrapping it.
         */
        public RegisterNameValue(Register register, Enum registerName, Enum parameterName, Object... values) {
            this.register = register;
            this.registerName = registerName;
            this.parameterName = parameterName;
            this.values = values;
        }

        public Register getRegister() {
            return register;
        }

        public void setRegister(Register register) {
            this.register = register;
        }

        public Enum getRegisterName() {
            return registerName;
        }

        public void setRegisterName(Enum registerName) {
            this.registerName = registerName;
        }

        public Enum getParameterName() {
            return parameterName;
        }

        public void setParameterName(Enum parameterName) {
            this.parameterName = parameterName;
        }

        public Object[] getValues() {
            return values;
        }

        /**
         * A single non-array argument is stored as a one-element array, as onProcessFinish does
         * with each parsed value. setArrayValues stores the given array itself.
         */
        public void setValues(Object... values) {
            this.values = values;
        }

        public void setArrayValues(Object[] values) {
            this.values = values;
        }

        public boolean isSkipRead() {
            return skipRead;
        }

        public boolean isSkipWrite() {
            return skipWrite;
        }

        public boolean isSkipWriteIfUnmodified() {
            return skipWriteIfUnmodified;
        }

        public boolean isIgnoreNonexistentError() {
            return ignoreNonexistentError;
        }

        public RegisterNameValue skipRead(boolean value) {
            this.skipRead = value;
            return this;
        }

        public RegisterNameValue skipWrite(boolean value) {
            this.skipWrite = value;
            return this;
        }

        public RegisterNameValue skipWriteIfUnmodified(boolean value) {
            this.skipWriteIfUnmodified = value;
            return this;
        }

        public RegisterNameValue ignoreNonexistentError(boolean value) {
            this.ignoreNonexistentError = value;
            return this;
        }
    }
}
