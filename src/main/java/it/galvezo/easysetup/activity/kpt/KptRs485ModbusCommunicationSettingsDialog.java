package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.BaseAlertDialog;

/**
 * Dialog per impostare i parametri di comunicazione modbus RS485.
 */
public class KptRs485ModbusCommunicationSettingsDialog extends BaseAlertDialog {
    /**
     * Spinner per impostare il baudrate.
     */
    private Spinner spnBaudRate;

    /**
     * Spinner per impostare la parità.
     */
    private Spinner spnParity;

    /**
     * Spinner per impostare i bit per il dato.
     */
    private Spinner spnData;

    /**
     * Spinner per impostare i bit di stop.
     */
    private Spinner spnBitStop;

    /**
     * Costruttore.
     * @param builder
     */
    protected KptRs485ModbusCommunicationSettingsDialog(Builder builder) {
        super(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom view must be set before super.onCreate, which is where AlertDialog builds its
        // content.
        setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_kpt_rs485_modbus_communication_settings, null));
        setCancelable(false);
        super.onCreate(savedInstanceState);

        // The spinners exist only after super.onCreate, so findViewById must come after it.
        spnBaudRate = (Spinner) findViewById(R.id.spnBaudRate);
        spnParity = (Spinner) findViewById(R.id.spnParity);
        spnData = (Spinner) findViewById(R.id.spnData);
        spnBitStop = (Spinner) findViewById(R.id.spnBitStop);

        spnBaudRate.setFocusableInTouchMode(true);
        spnParity.setFocusableInTouchMode(true);
        spnData.setFocusableInTouchMode(true);
        spnBitStop.setFocusableInTouchMode(true);
    }

    /**
     * Mostra il dialog e imposta gli indici.
     * @param baudRateIndex
     * @param parity
     * @param data
     * @param bitStop
     */
    public void show(int baudRateIndex, int parity, int data, int bitStop) {
        // super.show comes first because onCreate, which assigns the spinners, runs on the first
        // show. Setting selections before it would hit null fields.
        super.show();
        int cnt = spnBaudRate.getCount();
        // Out-of-range baud indexes fall back to the first entry. Parity and stop bits are passed
        // as given.
        if(baudRateIndex < 0 || baudRateIndex >= cnt) {
            baudRateIndex = 0;
        }
        spnBaudRate.setSelection(baudRateIndex);
        spnParity.setSelection(parity);
        // bit dato
        spnData.setSelection(1);
        // disabilita il bit dato, fisso all'indice 1
        spnData.setEnabled(false);
        spnBitStop.setSelection(bitStop);
    }

    /**
     * Restituisce l'indice della combobox baudrate.
     * @return
     */
    public int getBaudRateIndex() {
        return spnBaudRate.getSelectedItemPosition();
    }

    /**
     * Restituisce l'indice della combobox parità.
     * @return
     */
    public int getParityIndex() {
        return spnParity.getSelectedItemPosition();
    }

    /**
     * Restituisce l'indice della combobox dato.
     * @return
     */
    public int getDataIndex() {
        return spnData.getSelectedItemPosition();
    }

    /**
     * Restituisce l'indice della combobox bit stop.
     * @return
     */
    public int getBitStopIndex() {
        return spnBitStop.getSelectedItemPosition();
    }

    /**
     * Costruttore per il dialog.
     */
    public static class Builder extends BaseAlertDialog.Builder<Builder> {
        /**
         * Costruttore.
         * @param context
         * @param title
         */
        public Builder(@NonNull Activity context, int title) {
            super(context, title);
        }

        @Override
        public KptRs485ModbusCommunicationSettingsDialog build() {
            return new KptRs485ModbusCommunicationSettingsDialog(this);
        }
    }
}
