package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;

/**
 * Dialog to inform the user about a pair of pulse inputs.
 * The user has to choose if no math function is applied
 * or if the math function must be defined.
 */
public class KptDigitalPairedErrorDialog extends AlertDialog {

    private final Activity mActivity;

    private TextView txtLblDescription;
    private RadioGroup rgrOption;
    private RadioButton rbtNoMath;
    private RadioButton rbtMath;
    private Spinner spnDialogAverage;
    private TextView txtPulseValueA;
    private TextView txtPulseValueB;
    private EditText edtPulseValueA;
    private EditText edtPulseValueB;

    /**
     * Values returned by getOption().
     */
    public static final int OPTION_DISABLE_MATH = 0;
    public static final int OPTION_USE_SETTINGS = 1;

    public KptDigitalPairedErrorDialog(@NonNull Activity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Create view and assign listeners
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom view must be set before super.onCreate, which builds the AlertDialog content;
        // findViewById works only after that call.
        setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_kpt_digital_paired_error, null));
        // Back and outside taps cannot dismiss it, so the user must choose an option.
        setCancelable(false);
        super.onCreate(savedInstanceState);

        //Views
        txtLblDescription = findViewById(R.id.txtLblDescription);
        rgrOption         = findViewById(R.id.rgrOption);
        rbtNoMath         = findViewById(R.id.rbtNoMath);
        rbtMath           = findViewById(R.id.rbtMath);
        spnDialogAverage  = findViewById(R.id.spnDialogAverage);
        txtPulseValueA    = findViewById(R.id.txtPulseValueA);
        edtPulseValueA    = findViewById(R.id.edtPulseValueA);
        txtPulseValueB    = findViewById(R.id.txtPulseValueB);
        edtPulseValueB    = findViewById(R.id.edtPulseValueB);

        //Defaults
        rbtMath.setChecked(true);
        spnDialogAverage.setFocusableInTouchMode(true);

        //Manage events
        rgrOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateGui();
            }
        });

        // Applies the enabled state for the default Math selection before any change event.
        updateGui();
    }

    /**
     * Show dialog
     * @param txtTitle description string resource
     * @param dialogAverage selected average position
     * @param pulseIndexA index of the first pulse input
     * @param pulseIndexB index of the second pulse input
     * @param pulseValueA value of the first pulse
     * @param pulseValueB value of the second pulse
     */
    public void show(int txtTitle, int dialogAverage, int pulseIndexA, int pulseIndexB,double pulseValueA,double pulseValueB) {
        // onCreate runs on first show, so the views are null until super.show() returns.
        super.show();
        txtLblDescription.setText(txtTitle);

        //pulse value
        txtPulseValueA.setText(getContext().getString(R.string.dlg_kpt_digital_paired_error_pulse_value,pulseIndexA + 1));
        txtPulseValueB.setText(getContext().getString(R.string.dlg_kpt_digital_paired_error_pulse_value,pulseIndexB + 1));
        edtPulseValueA.setText(String.valueOf(pulseValueA));
        edtPulseValueB.setText(String.valueOf(pulseValueB));

        // Out-of-range positions, such as -1, are ignored and the spinner keeps its current
        // selection.
        if(dialogAverage >= 0 && dialogAverage < spnDialogAverage.getCount()) {
            spnDialogAverage.setSelection(dialogAverage);
        }
    }

    /**
     * Enable math settings only when the math option is checked
     */
    private void updateGui() {
        spnDialogAverage.setEnabled(rbtMath.isChecked());
        edtPulseValueA.setEnabled(rbtMath.isChecked());
        edtPulseValueB.setEnabled(rbtMath.isChecked());
    }

    /**
     * Return the selected option
     */
    public int getOption() {
        // Anything other than Math checked, including no selection, means math is disabled.
        if(rbtMath.isChecked()) {
            return OPTION_USE_SETTINGS;
        }

        return OPTION_DISABLE_MATH;
    }

    /**
     * Return the selected average
     */
    public int getAverage() {
        // Same position scale as dialogAverage in show(); -1 if nothing is selected.
        return spnDialogAverage.getSelectedItemPosition();
    }

    /**
     * Return the selected value A
     */
    public double getPulseA() throws NumberFormatException{
        // Parses even while the field is disabled; empty or non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble(edtPulseValueA.getText().toString());
    }

    /**
     * Return the selected value B
     */
    public double getPulseB()  throws NumberFormatException{
        return Double.parseDouble(edtPulseValueB.getText().toString());
    }
}
