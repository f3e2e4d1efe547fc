/*
 * Computes an insertion depth in millimetres from a probe model, an insertion position, a height,
 * a wall thickness and an internal diameter, and shows it in a coloured result box. Every spinner
 * or text change leads to calculate(), which reads all inputs again each time. The internal
 * diameter and circumference fields are kept in step through the thickness. A shared mAutoEdit
 * flag stops one field's programmatic update from setting off the other's watcher.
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

public class ToolsValeportType804InsertionCalculator extends ActivityConnected {
	private Spinner spnProbeModel;
	private Spinner spnInsertionPosition;
	private EditText edtHeight;
	private EditText edtThickness;
	private EditText edtInternalDiameter;
	private EditText edtCircumference;
	private View layoutBox1;
	private TextView txtValue1;

	/**
	 * True only while one of the diameter/circumference watchers is writing the other field; the
	 * watcher fired by that setText sees the flag and returns at once, so the pair never loops.
	 */
	private boolean mAutoEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools_valeport_type804_insertion_calculator);

		spnProbeModel = (Spinner) findViewById(R.id.spnProbeModel);
		spnInsertionPosition = (Spinner) findViewById(R.id.spnInsertionPosition);
		edtHeight = (EditText) findViewById(R.id.edtHeight);
		edtThickness = (EditText) findViewById(R.id.edtThickness);
		edtInternalDiameter = (EditText) findViewById(R.id.edtInternalDiameter);
		edtCircumference = (EditText) findViewById(R.id.edtCircumference);
		layoutBox1 = (View) findViewById(R.id.layoutBox1);
		txtValue1 = (TextView) findViewById(R.id.txtValue1);

		spnProbeModel.setFocusableInTouchMode(true);
		spnInsertionPosition.setFocusableInTouchMode(true);
		// Preselects index 1, which calculate() maps to a diameter fraction of 0.5.
		spnInsertionPosition.setSelection(1);

		AdapterView.OnItemSelectedListener onItemSelectionChanged = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
				calculate();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		};

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				calculate();
			}
		};

		// Also attached to the thickness field, so a thickness change recomputes the circumference
		// from the current diameter and leaves the diameter as typed.
		final TextWatcher onInternalDiameterChanged = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (mAutoEdit)
					return;

				mAutoEdit = true;

				try {
					int th = Integer.parseInt(edtThickness.getText().toString());
					int id = Integer.parseInt(edtInternalDiameter.getText().toString());
					// Outer circumference = (diameter + 2 * thickness) * PI, truncated: diameter
					// 100 and thickness 5 give 110 * PI = 345.57, shown as 345.
					int cf = (int) ((double) (id + th * 2) * Math.PI);
					edtCircumference.setText(String.valueOf(cf));
				} catch (Exception ex) {}

				// The catch swallows parse errors from empty or non-numeric fields, so the
				// circumference is left as it was and the flag is still cleared here.
				mAutoEdit = false;

				// The nested watcher call returned early without recalculating, so the result is
				// refreshed once here after both fields are written.
				calculate();
			}
		};

		final TextWatcher onCircumferenceChanged = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (mAutoEdit)
					return;

				mAutoEdit = true;

				try {
					int th = Integer.parseInt(edtThickness.getText().toString());
					int cf = Integer.parseInt(edtCircumference.getText().toString());
					// Inverse of the diameter formula, also truncating: circumference 345 and
					// thickness 5 give 345 / PI = 109.8, cut to 109, minus 10 = 99.
					int id = (int) ((float) cf / Math.PI) - th * 2;
					edtInternalDiameter.setText(String.valueOf(id));
				} catch (Exception ex) {}

				mAutoEdit = false;

				calculate();
			}
		};

		spnProbeModel.setOnItemSelectedListener(onItemSelectionChanged);
		spnInsertionPosition.setOnItemSelectedListener(onItemSelectionChanged);
		edtHeight.addTextChangedListener(textWatcher);
		edtThickness.addTextChangedListener(onInternalDiameterChanged);
		edtInternalDiameter.addTextChangedListener(onInternalDiameterChanged);
		edtCircumference.addTextChangedListener(onCircumferenceChanged);

		calculate();
	}

	/**
	 * Rebuilds the result from scratch on every call. Any parse failure, including an empty field,
	 * or a negative diameter lands in the catch, which shows dashes and switches the box from the
	 * colorVar01 pair to the colorVar06 pair.
	 */
	private void calculate() {
		int bgColor = ContextCompat.getColor(this, R.color.colorVar01);
		int strokeColor = ContextCompat.getColor(this, R.color.colorVar01s);

		String result;

		try {
			int modelPosition = spnProbeModel.getSelectedItemPosition();
			int insertionPosition = spnInsertionPosition.getSelectedItemPosition();
			int height = Integer.parseInt(edtHeight.getText().toString());
			int tickness = Integer.parseInt(edtThickness.getText().toString());
			int internalDiameter = Integer.parseInt(edtInternalDiameter.getText().toString());

			if (internalDiameter < 0) {
				throw new Exception("Invalid");
			}

			double ip;
			// Turns the position index into a fraction of the internal diameter; any index outside
			// 0 to 2, including -1 when nothing is selected, uses 0.1.
			switch (insertionPosition) {
				case 0: ip = 0.125; break;
				case 1: ip = 0.5; break;
				case 2: ip = 0.875; break;
				default: ip = 0.1; break;
			}

			// Model index 0 uses the 21 and 24 offsets, any other index 48 and 29. Example: model
			// 0, position 1, height 100, thickness 5, diameter 200 give 100 - 21 + 5 + round(200 *
			// 0.5) + 24 = 208 mm.
			result = (height - (modelPosition == 0 ? 21 : 48) + tickness +
					Math.round(internalDiameter * ip) + (modelPosition == 0 ? 24 : 29)) +
					" " + getString(R.string.lbl_kpt_um_millimiters_short);
		} catch (Exception ex) {
			result = getString(R.string.lbl_empty_dashes);
			bgColor = ContextCompat.getColor(this, R.color.colorVar06);
			strokeColor = ContextCompat.getColor(this, R.color.colorVar06s);
		}

		txtValue1.setText(result);

		// Recolours the box's own background in place, so layoutBox1 must have a GradientDrawable
		// background or this cast throws a ClassCastException.
		GradientDrawable gradientDrawable = (GradientDrawable) layoutBox1.getBackground();
		gradientDrawable.setColor(bgColor);
		gradientDrawable.setStroke(2, strokeColor);
	}
}
