/*
 * Dialog that turns a value typed by the user into an offset against a reference level shown by
 * the calling activity. On show it sets a unit label and asks that activity to read real-time
 * data. updateVals fills the three displayed fields. Each edit of the read value recomputes the
 * offset, and getOffset returns it to the caller.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

public class KptRs485DopplerOffsetWizardDialog extends AlertDialog {

    private EditText edtL1, edtQ1, edtV1, edtReadVal, edtOffsetVal;
    private TextView txtQ1Mu;

    private final KptRs485DopplerActivity activity;

    public KptRs485DopplerOffsetWizardDialog(@NonNull KptRs485DopplerActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view must be set before super.onCreate, which installs the dialog content, and the
        // fields are looked up only after that.
        setView(inflater.inflate(R.layout.dialog_kpt_rs485_doppler_offset_wizard, null));
        setCancelable(false);
        super.onCreate(savedInstanceState);

        edtL1 = findViewById(R.id.edtL1);
        edtQ1 = findViewById(R.id.edtQ1);
        edtV1 = findViewById(R.id.edtV1);
        edtReadVal = findViewById(R.id.edtReadedVal);
        edtOffsetVal = findViewById(R.id.edtOffsetVal);
        txtQ1Mu = findViewById(R.id.txtQ1Mu);
        edtReadVal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    edtOffsetVal.setText("");
                else
                    try {
                        double l = Double.valueOf(edtL1.getText().toString());
                        double r = Double.valueOf(edtReadVal.getText().toString());
                        // The offset is the difference times 1000, rounded. For example, L1 1.250
                        // and a read value of 1.300 give 50. Edits to L1 alone do not recompute
                        // it.
                        double o = (r - l) * 1000D;
                        edtOffsetVal.setText(String.valueOf(Math.round(o)));
                    } catch (Exception e){
                        // A non-numeric L1 or read value clears the offset instead of failing.
                        edtOffsetVal.setText("");
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void show(String measureUnit){
        // super.show runs onCreate on first display, so txtQ1Mu exists only after this call.
        super.show();
        txtQ1Mu.setText("[" + measureUnit + "]");
        activity.readRealTimeData();
    }

    public void updateVals(String l1, String q1, String v1){
        edtL1.setText(l1);
        edtV1.setText(q1);
        edtQ1.setText(v1);
    }

    public int getOffset() {
        // Throws NumberFormatException when the offset field is empty, for example after invalid
        // input.
        return Integer.valueOf(edtOffsetVal.getText().toString());
    }

}
