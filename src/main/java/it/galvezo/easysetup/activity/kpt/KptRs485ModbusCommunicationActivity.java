/*
 * Shows and edits the RS485 Modbus serial and timing settings of the current instrument profile.
 * onCreate copies the CFG_MODBUS and CFG_GENERAL structures into the inherited managed-structures
 * store and keeps their indices, and updateFieldsFromData reads the actual copies back into the
 * value labels. Two dialogs, opened from doClick, edit those copies. On save they call back,
 * through reflection, the public methods updateCommunicationSettings and updateTimeSettings, which
 * write the values, push the structures into mActualProfile and refresh the labels.
 * updateDataFromFields only hands that profile to the save parameters.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldTypeException;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Activity di configurazione modbus per i parametri di comunicazione RS485.
 */
public class KptRs485ModbusCommunicationActivity extends ActivityConfig {
    /**
     * Offset da sommare all'indice col valore della combobox del baudrate per
     * ottenere il valore di baudrate da salvare in configurazione.
     */
    private final int deltaBaudRate = 3;

    /**
     * Dialog per impostare il tempo di warmup e i tempi di timeout e delay per
     * gli ingressi modbus continuo e discontinuo.
     */
    private KptRs485ModbusTimeSettingsDialog mKptRs485ModbusTimeSettingsDialog;

    /**
     * Indice della struttura CFG_MODBUS nella struttura dati gestita.
     */
    private int mModbusCfgStructIndex;

    /**
     * Indice della struttura CFG_GENERAL nella struttura dati gestita.
     */
    private int mGeneralStructIndex;

    /**
     * Dialog per impostare i parametri di connessione.
     */
    private KptRs485ModbusCommunicationSettingsDialog mKptRs485ModbusCommunicationSettingsDialog;

    /**
     * Label valore baudrate.
     */
    private TextView txtValBaudRate;

    /**
     * Label valore parity.
     */
    private TextView txtValParity;

    /**
     * Label valore data.
     */
    private TextView txtValData;

    /**
     * Label valore bit stop.
     */
    private TextView txtValBitStop;

    /**
     * Label valore tempo di warmup.
     */
    private TextView txtValWarmUpTime;

    /**
     * Label valore time out continuo.
     */
    private TextView txtValTimeOutContinuous;

    /**
     * Label valore time out discontinuo.
     */
    private TextView txtValTimeOutDiscontinuous;

    /**
     * Label valore delay continuo.
     */
    private TextView txtValDelayContinuous;

    /**
     * Label valore delay discontinuo.
     */
    private TextView txtValDelayDiscontinuous;


    /**
     * Order matters here: the labels must be bound and both structure indices set before
     * updateFieldsFromData runs at the end, because it reads the structures by index and writes
     * into the labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_communication);

        txtValBaudRate = findViewById(R.id.txtValBaudRate);
        txtValParity = findViewById(R.id.txtValParity);
        txtValData = findViewById(R.id.txtValData);
        txtValBitStop = findViewById(R.id.txtValBitStop);
        txtValWarmUpTime = findViewById(R.id.txtValWarmUpTime);
        txtValTimeOutContinuous = findViewById(R.id.txtValTimeOutContinuous);
        txtValTimeOutDiscontinuous = findViewById(R.id.txtValTimeOutDiscontinuous);
        txtValDelayContinuous = findViewById(R.id.txtValDelayContinuous);
        txtValDelayDiscontinuous = findViewById(R.id.txtValDelayDiscontinuous);

        // creo il dialog CommunicationSettings
        initCommunicationSettingsDialog();
        // creo il dialog TimeSettings
        initTimeSettingsDialog();

        // Each structure is read from the connection's current profile and registered as two
        // separate copies made with the copy constructor, together with the operation set of its
        // structure type.
        try {
            ProfileService.AvailableStructs structType = ProfileService.AvailableStructs.CFG_MODBUS;
            ModbusCfgStruct struct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structType);
            // addStructures returns the slot index that every later getActualStructure and
            // setActualStructure call for the Modbus data uses.
            mModbusCfgStructIndex = mManagedStrustures.addStructures(
                    new ModbusCfgStruct(struct),
                    new ModbusCfgStruct(struct),
                    structType.getOperationSet()
            );

            structType = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct generalStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structType);
            mGeneralStructIndex = mManagedStrustures.addStructures(
                    new GeneralCfgStruct(generalStruct),
                    new GeneralCfgStruct(generalStruct),
                    structType.getOperationSet()
            );
        } catch (Exception e) {
            // A failure here is only logged; an index not yet assigned keeps the Java default of
            // 0, so later lookups for it use slot 0.
            e.printStackTrace();
        }

        // parametri di salvataggio: richiede la validazione dei tempi
        mSaveParams = new HashMap<>();
        // Carried to the save step together with the profile that updateDataFromFields adds.
        mSaveParams.put("GEN_VALIDATE_TIMING", true);

        updateFieldsFromData();
    }

    /**
     * Nothing is read from the labels here, because the dialog callbacks already write every
     * change into the structures and into mActualProfile.
     */
    @Override
    protected void updateDataFromFields() throws Exception {
        // i dati sono gia' aggiornati in load e in modifica, li uso soltanto
        // qui per salvare il profilo
        mSaveParams.put("PROFILE", mActualProfile);
    }

    /**
     * Called at the end of onCreate and after each successful dialog save, so the labels follow
     * the actual copies rather than the profile as first loaded.
     */
    @Override
    protected void updateFieldsFromData() {
        try {
            ModbusCfgStruct modbusCfgStruct = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);
            GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex);

            // The stored baud rate is offset from the spinner position by deltaBaudRate: a stored
            // 5 maps to array position 2, while a stored 2 gives -1 and is out of range, as is any
            // value of 3 plus the array length or more.
            int baudRate = (int) modbusCfgStruct.getValue("BAUDRATE");
            int arraySize = getResources().getStringArray(R.array.act_kpt_rs485_modbus_baud_rate_values).length;
            // se (baudRate - 3) è minore di zero o maggiore del numero di elementi
            // nel vettore, allora mettilo a 3 (ossìa a zero)
            baudRate -= deltaBaudRate;
            if (baudRate < 0 || baudRate >= arraySize) {
                // An out-of-range value is rewritten as 3 directly in the actual structure. The
                // correction stays in that copy and reaches mActualProfile when a dialog save
                // pushes this structure. An error dialog with only an OK button is then shown.
                modbusCfgStruct.setValue("BAUDRATE", deltaBaudRate, null);

                // mostra errore
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.dialog_error)
                        .setMessage(R.string.act_kpt_rs485_modbus_err_invalid_baudrate)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                alert.create().show();
                // Matches the value 3 written above, since 3 minus deltaBaudRate is 0, so the
                // label shows the first baud rate entry.
                baudRate = 0;
            }

            txtValBaudRate.setText(getArrayStringAtPosition(R.array.act_kpt_rs485_modbus_baud_rate_values, baudRate));
            // Parity, data bits and stop bits are stored directly as array positions with no
            // offset; a position outside its array gives an empty label through
            // getArrayStringAtPosition instead of an exception.
            txtValParity.setText(getArrayStringAtPosition(R.array.act_kpt_rs485_modbus_parity_values, (int) modbusCfgStruct.getValue("PARITY")));
            txtValData.setText(getArrayStringAtPosition(R.array.act_kpt_rs485_modbus_data_values, (int) modbusCfgStruct.getValue("N_BITS")));
            txtValBitStop.setText(getArrayStringAtPosition(R.array.act_kpt_rs485_modbus_bit_stop_values, (int) modbusCfgStruct.getValue("BIT_STOP")));
            // Times are shown as plain integers; the warm-up value comes from CFG_GENERAL, and the
            // two timeouts and two delays come from CFG_MODBUS.
            txtValWarmUpTime.setText(((int) generalCfgStruct.getValue("DELAY_TIME")) + "");
            txtValTimeOutContinuous.setText(((int) modbusCfgStruct.getValue("FIELD_TIME_OUT_CONTINUOS")) + "");
            txtValTimeOutDiscontinuous.setText(((int) modbusCfgStruct.getValue("FIELD_TIME_OUT_DISCONTINUOS")) + "");
            txtValDelayContinuous.setText(((int) modbusCfgStruct.getValue("FIELD_DELAY_CONTINUOS")) + "");
            txtValDelayDiscontinuous.setText(((int) modbusCfgStruct.getValue("FIELD_DELAY_DISCONTINUOS")) + "");
        } catch (Exception e) {
            // Any exception, such as a value that is not an Integer, stops the filling, so the
            // labels after the failing one keep their previous text.
            e.printStackTrace();
        }
    }

    /**
     * Restituisce la stringa di un vettore.
     *
     * @param arrayId  Identificativo dell'array di stringhe.
     * @param position Posizione all'interno dell'array.
     * @return String value.
     */
    private String getArrayStringAtPosition(int arrayId, int position) {
        // Loads the string array again on each call and indexes it directly.
        try {
            return getResources().getStringArray(arrayId)[position];
        } catch (Resources.NotFoundException e) {
            Log.e("MODBUS_ACT", e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            Log.e("MODBUS_ACT", e.getMessage());
        }
        // Reached only when the resource is missing or the position is negative or past the end,
        // for example position 4 in a four-item array.
        return "";
    }

    @Override
    protected void clearFormErrors() {
        // clear field errors
    }

    @Override
    protected void setFormError(String fieldName, String errorMessage) {
        // Every field name falls into the default branch, so form errors appear as a toast
        // prefixed with the field name.
        switch (fieldName) {
            default:
                Utils.errorToast(fieldName + " " + errorMessage);
                break;
        }
    }

    /**
     * Gestore degli eventi on-click.
     * @param v
     */
    public void doClick(View v) {
        // Only the two settings buttons are handled; any other view id gets a not-managed toast.
        int id = v.getId();
        if (id == R.id.btnConnectionSettings) {
            showCommunicationSettingsDialog();
        } else if (id == R.id.btnTimeSettings) {
            showTimeSettingsDialog();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Inizializza il dialog con i parametri di connessione.
     */
    private void initCommunicationSettingsDialog() {
        // The negative action is always left null; only the positive one is resolved.
        Method onPositiveClick = null;
        Method onNegativeClick = null;

        try {
            // getMethod finds only public methods, so updateCommunicationSettings must stay public
            // with no parameters. If it is renamed, the lookup fails, the error is only printed,
            // and the positive action is passed as null.
            onPositiveClick = KptRs485ModbusCommunicationActivity.class.getMethod(
                    "updateCommunicationSettings"
            );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Built once in onCreate and reused; each opening only refreshes its selections through
        // show.
        mKptRs485ModbusCommunicationSettingsDialog =
                new KptRs485ModbusCommunicationSettingsDialog.Builder(this, R.string.dialog_edit)
                        .setPositive(onPositiveClick, getString(R.string.btn_save))
                        .setNegative(onNegativeClick, getString(R.string.btn_cancel))
                        .build();
    }

    /**
     * Inizializza il dialog con i parametri di tempo.
     */
    private void initTimeSettingsDialog() {
        Method onPositiveClick = null;
        Method onNegativeClick = null;

        try {
            onPositiveClick = KptRs485ModbusCommunicationActivity.class.getMethod(
                    "updateTimeSettings"
            );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        mKptRs485ModbusTimeSettingsDialog =
                new KptRs485ModbusTimeSettingsDialog.Builder(this, R.string.dialog_edit)
                        .setPositive(onPositiveClick, getString(R.string.btn_save))
                        .setNegative(onNegativeClick, getString(R.string.btn_cancel))
                        .build();
    }

    /**
     * Visualizza il dialog per i parametri di connessione.
     */
    private void showCommunicationSettingsDialog() {
        ModbusCfgStruct modbusCfgStruct = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);
        try {
            int baudRate = (int) modbusCfgStruct.getValue("BAUDRATE");
            int parity = (int) modbusCfgStruct.getValue("PARITY");
            int nBits = (int) modbusCfgStruct.getValue("N_BITS");
            int bitStop = (int) modbusCfgStruct.getValue("BIT_STOP");
            // The stored baud rate is turned back into a spinner position before opening. The
            // dialog resets any position outside its spinner to 0, so a stored 2 opens at the
            // first entry.
            mKptRs485ModbusCommunicationSettingsDialog.show(
                    baudRate - deltaBaudRate,
                    parity,
                    nBits,
                    bitStop
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visualizza il dialog per i tempi.
     */
    private void showTimeSettingsDialog() {
        // Reads the current actual values, so the dialog opens with what the labels show,
        // including earlier edits made in this activity.
        GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex);
        ModbusCfgStruct modbusCfgStruct = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);
        try {
            int warmup = (int) generalCfgStruct.getValue("DELAY_TIME");
            int timeOutC = (int) modbusCfgStruct.getValue("FIELD_TIME_OUT_CONTINUOS");
            int timeOutD = (int) modbusCfgStruct.getValue("FIELD_TIME_OUT_DISCONTINUOS");
            int delayC = (int) modbusCfgStruct.getValue("FIELD_DELAY_CONTINUOS");
            int delayD = (int) modbusCfgStruct.getValue("FIELD_DELAY_DISCONTINUOS");
            mKptRs485ModbusTimeSettingsDialog.show(
                    warmup,
                    timeOutC,
                    timeOutD,
                    delayC,
                    delayD
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Aggiorna i parametri di connessione nel profilo attuale.
     */
    public void updateCommunicationSettings() {
        // Writes straight into the actual Modbus structure with no validation, unlike
        // updateTimeSettings. If a setValue throws partway, the values already written stay, the
        // dialog stays open and a general error toast appears.
        try {
            ModbusCfgStruct dataStructureActual = (ModbusCfgStruct) mManagedStrustures.getActualStructure(mModbusCfgStructIndex);
            // Adds deltaBaudRate back to the spinner position, so position 0 is stored as 3; this
            // is the inverse of the mapping in updateFieldsFromData.
            dataStructureActual.setValue("BAUDRATE", mKptRs485ModbusCommunicationSettingsDialog.getBaudRateIndex() + deltaBaudRate, null);
            dataStructureActual.setValue("PARITY", mKptRs485ModbusCommunicationSettingsDialog.getParityIndex(), null);
            // show always selects data position 1 and disables that spinner, so N_BITS is stored
            // as 1 on every save from this dialog.
            dataStructureActual.setValue("N_BITS", mKptRs485ModbusCommunicationSettingsDialog.getDataIndex(), null);
            dataStructureActual.setValue("BIT_STOP", mKptRs485ModbusCommunicationSettingsDialog.getBitStopIndex(), null);

            // Pushes the updated actual structure into mActualProfile, which updateDataFromFields
            // later hands to the save step.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, mManagedStrustures.getActualStructure(mModbusCfgStructIndex));
            updateFieldsFromData();
            // Dismissed only after the labels are refreshed; on an exception the dialog remains
            // open.
            mKptRs485ModbusCommunicationSettingsDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.errorToast(R.string.err_general);
        }
    }

    /**
     * Valida e aggiorna i parametri di tempo nel profilo attuale.
     */
    public void updateTimeSettings() {
        // Edits clones of both actual structures, so a failed validation leaves the stored copies
        // and the profile unchanged. Only after every value is set and validation passes are the
        // clones stored.
        try {
            mKptRs485ModbusTimeSettingsDialog.clearFormErrors();
            GeneralCfgStruct dataStructureGeneral =
                    (GeneralCfgStruct) mManagedStrustures
                            .getActualStructure(mGeneralStructIndex)
                            .clone();
            ModbusCfgStruct dataStructureModbus =
                    (ModbusCfgStruct) mManagedStrustures
                            .getActualStructure(mModbusCfgStructIndex)
                            .clone();

            try {
                dataStructureGeneral.setValue("DELAY_TIME", mKptRs485ModbusTimeSettingsDialog.getWarmUp(), null);
                dataStructureModbus.setValue("FIELD_TIME_OUT_CONTINUOS", mKptRs485ModbusTimeSettingsDialog.getTimeOutContinuous(), null);
                dataStructureModbus.setValue("FIELD_TIME_OUT_DISCONTINUOS", mKptRs485ModbusTimeSettingsDialog.getTimeOutDiscontinuous(), null);
                dataStructureModbus.setValue("FIELD_DELAY_CONTINUOS", mKptRs485ModbusTimeSettingsDialog.getDelayContinuous(), null);
                dataStructureModbus.setValue("FIELD_DELAY_DISCONTINUOS", mKptRs485ModbusTimeSettingsDialog.getDelayDiscontinuous(), null);
                // Only the Modbus clone is validated here; the General clone gets its warm-up
                // value set but no separate validation call.
                dataStructureModbus.validate(null);
            } catch (StructureFieldException e) {
                String errorMessage;

                // The field name from the exception decides how the error is shown; a name not
                // listed is dropped silently but still ends the save through the return below.
                switch (e.getFieldName()) {
                    // il caso GEN_INVALID_TIMING si verifica quando il tempo
                    // di warmup mostra un errore in seguito alla validazione
                    // della struttura CFG_MODBUS
                    case "GEN_INVALID_TIMING":
                        makeAlertDialog(R.string.dialog_warning, R.string.exc_kpt_general_485_warmup_time);
                        break;
                    case "DELAY_TIME":
                    case "FIELD_TIME_OUT_CONTINUOS":
                    case "FIELD_TIME_OUT_DISCONTINUOS":
                    case "FIELD_DELAY_CONTINUOS":
                    case "FIELD_DELAY_DISCONTINUOS":
                        // A type error gets a fixed invalid-value text, an invalid-value error
                        // uses its own detail text, and any other field exception falls back to
                        // its message.
                        if (e instanceof StructureFieldTypeException) {
                            errorMessage = getString(R.string.exc_kpt_valore_non_valido);
                        }
                        else if (e instanceof StructureFieldInvalidException) {
                            errorMessage = ((StructureFieldInvalidException) e).getDetail();
                        }
                        else {
                            errorMessage = e.getMessage();
                        }
                        // The message is attached to the matching field inside the dialog rather
                        // than shown as a toast.
                        mKptRs485ModbusTimeSettingsDialog.setError(e.getFieldName(), errorMessage);
                        break;
                    default:
                        break;
                }
                // Returning here skips storing the clones and dismissing, so the dialog stays open
                // with its error for the user to correct.
                return;
            }
            // The clones replace the actual copies only after validation, so a rejected time edit
            // never leaves CFG_GENERAL and CFG_MODBUS partly changed.
            mManagedStrustures.setActualStructure(mGeneralStructIndex, dataStructureGeneral);
            mManagedStrustures.setActualStructure(mModbusCfgStructIndex, dataStructureModbus);
            // Pushes the newly stored structures into mActualProfile so they reach the save
            // parameters through updateDataFromFields.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, mManagedStrustures.getActualStructure(mModbusCfgStructIndex));
            // The refresh comes before dismiss, so the labels show the saved times when the dialog
            // closes.
            updateFieldsFromData();
            mKptRs485ModbusTimeSettingsDialog.dismiss();
        }
        catch (Exception e) {
            // Exceptions outside the field checks, such as one from clone or setActualStructure,
            // keep the dialog open and show a general error toast.
            e.printStackTrace();
            Utils.errorToast(R.string.err_general);
        }
    }
}
