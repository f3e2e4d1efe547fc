/*
 * Shows a calibration form with a transducer distance and four live readings, all of them text
 * fields filled in by the hosting activity.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

public class KptRs485TtfmCalibrationWizardDialog extends AlertDialog {
    private final KptRs485TtfmActivity activity;

    private TextView txtQMu;

    private EditText edtTT;
    private EditText edtQual;
    private EditText edtVel;
    private EditText edtQ;

    private EditText edtTransducerDistance;

    public KptRs485TtfmCalibrationWizardDialog(@NonNull KptRs485TtfmActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_kpt_rs485_ttfm_calibration_wizard, null);

        setView(view);
        // The wizard can't be dismissed by a back press or a touch outside it.
        setCancelable(false);
        super.onCreate(savedInstanceState);

        edtTT = findViewById(R.id.edtTT);
        edtQual = findViewById(R.id.edtQual);
        edtVel = findViewById(R.id.edtVel);
        edtQ = findViewById(R.id.edtQ);

        edtTransducerDistance = findViewById(R.id.edtTransducerDistance);

        txtQMu = findViewById(R.id.txtQMu);
    }

    public void show(String transDistance, String measureUnit) {
        super.show();

        edtTransducerDistance.setText(transDistance);
        // The unit is wrapped in brackets, so m3/h becomes [m3/h].
        txtQMu.setText("[" + measureUnit + "]");

        // Requested only after super.show(), since onCreate, run by the first show, binds the
        // fields that updateVals writes.
        activity.readRealTimeData();
    }

    /**
     * Writes the four readings as given; the dialog must have been shown once, otherwise the
     * fields are still null.
     */
    public void updateVals(String tt, String qual, String vel, String q) {
        edtTT.setText(tt);
        edtQual.setText(qual);
        edtVel.setText(vel);
        edtQ.setText(q);
    }
}
