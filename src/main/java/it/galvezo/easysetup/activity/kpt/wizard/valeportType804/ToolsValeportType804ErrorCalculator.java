/*
 * Estimates a length in millimetres from a probe model, an insertion position, a height, a wall
 * thickness and an internal diameter, recomputing after every spinner or text change. The internal
 * diameter and the circumference are kept in sync in both directions. mAutoEdit stops each
 * programmatic setText from re-triggering the opposite watcher. calculate reads all inputs, writes
 * the result to txtValue1 and tints layoutBox1 with one colour pair for a valid result and another
 * when any input is missing or invalid.
 */
package it.galvezo.easysetup.activity.kpt.wizard.valeportType804;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.ActivityConnected;

public class ToolsValeportType804ErrorCalculator extends ActivityConnected {

	/**
	 * True only while a sync watcher is writing into the other field; both sync watchers return at
	 * once while it is set, which stops them from calling each other endlessly.
	 */
	private boolean mAutoEdit = false;

	private Spinner spnProbeModel;
	private Spinner spnInsertionPosition;
	private EditText edtHeight;
	private EditText edtThickness;
	private EditText edtInternalDiameter;
	private EditText edtCircumference;
	private View layoutBox1;
	private TextView txtValue1;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools_valeport_type804_insertion_calculator);

		spnProbeModel = findViewById(R.id.spnProbeModel);
		spnInsertionPosition = findViewById(R.id.spnInsertionPosition);
		edtHeight = findViewById(R.id.edtHeight);
		edtThickness = findViewById(R.id.edtThickness);
		edtInternalDiameter = findViewById(R.id.edtInternalDiameter);
		edtCircumference = findViewById(R.id.edtCircumference);

		layoutBox1 = findViewById(R.id.layoutBox1);
		txtValue1 = findViewById(R.id.txtValue1);

		spnProbeModel.setFocusableInTouchMode(true);
		spnInsertionPosition.setFocusableInTouchMode(true);
		// Position 1 selects the half-diameter factor in calculate.
		spnInsertionPosition.setSelection(1);


		// Define watchers
		Spinner.OnItemSelectedListener itemListener = new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				calculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};

		TextWatcher textListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				calculate();
			}
		};

		// Diameter -> Circumference
		TextWatcher diameterListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mAutoEdit)
					return;

				mAutoEdit = true;

				try {
					int thickness = Integer.parseInt(edtThickness.getText().toString());
					int internalDiameter = Integer.parseInt(edtInternalDiameter.getText().toString());

					// Outer circumference from the outer diameter, truncated: d = 200, t = 10
					// gives 220 * π ≈ 691.15, shown as 691.
					int circumference = (int)((internalDiameter + (2 * thickness)) * Math.PI);

					edtCircumference.setText(String.valueOf(circumference));
				} catch (Exception e) {
				}

				// Reset even when parsing failed, since the empty catch swallows blank or
				// non-numeric input; calculate runs either way.
				mAutoEdit = false;
				calculate();
			}
		};

		// Circumference -> Diameter
		TextWatcher circumferenceListener = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mAutoEdit)
					return;

				mAutoEdit = true;

				try {
					int thickness = Integer.parseInt(edtThickness.getText().toString());
					int circumference = Integer.parseInt(edtCircumference.getText().toString());

					// Inverse of the diameter formula, truncating before the walls are subtracted:
					// c = 700, t = 10 gives 700 / π ≈ 222.8, so 222 - 20 = 202.
					int internalDiameter = (int)((float) circumference / Math.PI) - (2 * thickness);

					edtInternalDiameter.setText(String.valueOf(internalDiameter));
				} catch (Exception e) {
				}

				mAutoEdit = false;
				calculate();
			}
		};

		// Bind to views
		spnProbeModel.setOnItemSelectedListener(itemListener);
		spnInsertionPosition.setOnItemSelectedListener(itemListener);

		edtHeight.addTextChangedListener(textListener);
		// Thickness shares the diameter watcher, so changing it recomputes the circumference from
		// the current diameter.
		edtThickness.addTextChangedListener(diameterListener);
		edtInternalDiameter.addTextChangedListener(diameterListener);
		edtCircumference.addTextChangedListener(circumferenceListener);


		// Fills the result box once at start-up, before any input has changed.
		calculate();
	}



	private void calculate() {

		int color1Fill = ContextCompat.getColor(this, R.color.colorVar01);
		int color1Stroke = ContextCompat.getColor(this, R.color.colorVar01s);
		String value1 = "";

		try {
			int probeModel = spnProbeModel.getSelectedItemPosition();
			int insertionPosition = spnInsertionPosition.getSelectedItemPosition();

			// Any blank or non-numeric field throws, which sends the result to the
			// dashes-and-warning-colour path below.
			int h = Integer.parseInt(edtHeight.getText().toString());

			int t = Integer.parseInt(edtThickness.getText().toString());

			int d = Integer.parseInt(edtInternalDiameter.getText().toString());

			// Only the diameter is range-checked; height and thickness may be negative.
			if (d < 0)
				throw new Exception("Invalid");

			// Insertion depth as a fraction of the internal diameter
			double x = 0.1;

			// A position outside 0 to 2 keeps the default factor of 0.1.
			switch (insertionPosition) {
				case 0: x = 0.125; break; // 1/8
				case 1: x = 0.5; break; // 1/2
				case 2: x = 0.875; break; // 7/8
			}


			// - E
			int k;
			// Model 0 uses k = 21 and i = 24; any other position, including 1, uses 48 and 29.
			switch (probeModel) {
				case 0:
					k =(21);
					break;
				case 1: /* Fallthrough */
				default:
					k =(48);
					break;
			}

			// D
			int i;
			switch (probeModel) {
				case 0:
					i = (24);
					break;
				case 1: /* Fallthrough */
				default:
					i = (29);
					break;
			}


			// Model 0, position 1, h = 100, t = 10, d = 200 gives 100 + 10 + 100 + 24 - 21 = 213
			// mm; model 1 with the same inputs gives 191.
			long result = h + t + Math.round(x * d) + i - k;

			value1 = result + " " + getString(R.string.lbl_kpt_um_millimiters_short);

		} catch (Exception e) {
			value1 = getString(R.string.lbl_empty_dashes);
			color1Fill = ContextCompat.getColor(this, R.color.colorVar06);
			color1Stroke = ContextCompat.getColor(this, R.color.colorVar06s);
		}

		txtValue1.setText(value1);
		// The box background must be a GradientDrawable; this cast is outside the try, so any
		// other drawable type throws here.
		GradientDrawable gd1 = (GradientDrawable)layoutBox1.getBackground();
		gd1.setColor(color1Fill);
		gd1.setStroke(2, color1Stroke);
	}

}
