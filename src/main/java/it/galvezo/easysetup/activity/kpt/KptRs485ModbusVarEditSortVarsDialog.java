/*
 * Shows the add-or-edit form for one Modbus variable used by the sort-vars activity, with the same
 * range filters, slave id lookup and function and data type listeners as the register dialog, but
 * without a slot spinner. The slot is kept as a plain field: show() sets it to -1 for a new
 * variable and show(int, ModbusVar) stores the given position. Only the first two slave types are
 * enabled, and the slave type row is shown or hidden according to a flag read at each show. The
 * getters read the fields back and need a prior show, since onCreate, run by the first show, binds
 * the views.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.SpinnerEnable;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.lib.filter.InputFilterMinMax;
import it.galvezo.easysetup.service.kpt.ModbusVar;

public class KptRs485ModbusVarEditSortVarsDialog extends AlertDialog {
    private final KptRs485ModbusRegistersSortVarsActivity mActivity;

    /**
     * Slot of the variable being edited, or -1 after the no-argument show(), so callers can tell a
     * new variable from an edit by this value.
     */
    private int mVarPosition;

    private EditText edtLabel;
    private EditText edtMeasureUnit;
    private EditText edtDecimals;
    private EditText edtSlaveId;
    private EditText edtRegisterAddress;
    private EditText edtLength;
    private CheckBox chkIsPlc;
    private CheckBox chkErrorEventEnabled;
    private Spinner spnFunction;
    private Spinner spnDataType;
    private SpinnerEnable spnSlaveType;
    private TextView txtSlaveType;

    private EnableArrayAdapter<String> adpSlaveType;
    /** The variable being edited, whose decimals and length the spinner listeners must not replace. */
    private ModbusVar mEditedVar;

    /**
     * Read only when a show method calls toggleSlaveTypeVisibility, so the row starts visible and
     * any change applies at the next show.
     */
    private boolean slaveTypeVisibility = true;

    public KptRs485ModbusVarEditSortVarsDialog(@NonNull KptRs485ModbusRegistersSortVarsActivity mActivity) {
        super(mActivity);
        this.mActivity = mActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_kpt_rs485_modbus_var_edit_sort_vars, null);

        // setView has to precede super.onCreate, which builds the alert around the inflated view
        // that findViewById searches next.
        setView(view);
        setCancelable(false);
        super.onCreate(savedInstanceState);

        edtLabel = findViewById(R.id.edtLabel);
        edtMeasureUnit = findViewById(R.id.edtMeasureUnit);
        edtDecimals = findViewById(R.id.edtDecimals);
        edtSlaveId = findViewById(R.id.edtSlaveId);
        edtRegisterAddress = findViewById(R.id.edtRegisterAddress);
        edtLength = findViewById(R.id.edtLength);
        chkIsPlc = findViewById(R.id.chkIsPlc);
        chkErrorEventEnabled = findViewById(R.id.chkErrorEventEnabled);

        spnFunction = findViewById(R.id.spnFunction);
        spnDataType = findViewById(R.id.spnDataType);
        spnSlaveType = findViewById(R.id.spnSlaveType);

        txtSlaveType = findViewById(R.id.txtSlaveType);

        // The bounds match the register dialog: decimals 0 to 4, slave id 1 to 247, register
        // address 0 to 65535, length 1 to 32.
        edtDecimals.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 4L)});

        edtSlaveId.setFilters(new InputFilter[]{new InputFilterMinMax(1L, 247L)});

        edtRegisterAddress.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 65535L)});

        edtLength.setFilters(new InputFilter[]{new InputFilterMinMax(1L, 32L)});

        spnFunction.setFocusableInTouchMode(true);
        spnDataType.setFocusableInTouchMode(true);
        spnSlaveType.setFocusableInTouchMode(true);

        String[] slaveTypes = mActivity.getResources().getStringArray(R.array.act_kpt_rs485_modbus_slave_type_values);
        adpSlaveType = new EnableArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, slaveTypes);
        adpSlaveType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Only slave type positions 0 and 1 are enabled here, whatever the string array holds.
        adpSlaveType.enablePositions(new int[] {0, 1});
        spnSlaveType.setAdapter(adpSlaveType);

        edtSlaveId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With no text there is no id to look up, so the slave type stays as it is.
                if (charSequence.length() == 0) return;

                try {
                    int slaveId = Integer.parseInt(charSequence.toString());
                    // The sort-vars activity maps the id to a slave type index, which is applied
                    // only when it falls inside the spinner's entries; otherwise the selection is
                    // left unchanged.
                    int slaveType = mActivity.getSlaveType(slaveId);
                    if (slaveType < 0 || slaveType >= spnSlaveType.getCount()) return;
                    spnSlaveType.setSelection(slaveType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        spnFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean isDataTypeEnabled = false;
                boolean isLengthEnabled = false;

                if (i == 2 || i == 3) {
                    // 04-Read Input Registers, 03-Read Holding Registers

                    // access spnDataType
                    isDataTypeEnabled = true;
                } else if (i == 0 || i == 1) {
                    // 01-Read Coils Status, 02-Read Input Status

                    // access edtLength
                    isLengthEnabled = true;
                }

                spnDataType.setEnabled(isDataTypeEnabled);
                // Length-based functions force the first data type, which can fire the data type
                // listener too.
                if (isLengthEnabled)
                    spnDataType.setSelection(0);

                edtLength.setEnabled(isLengthEnabled);

                // adaptLength and toggleDecimalsNumber set defaults first; keepEditedVar must run
                // last to restore the edited variable's values.
                adaptLength();
                toggleDecimalsNumber();
                keepEditedVar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spnDataType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                adaptLength();
                toggleDecimalsNumber();
                keepEditedVar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * For register functions (positions 2 and 3), data types 0 and 1 need length 1 and the others
     * need 2, so data type 4 gives 2; other functions keep the typed length.
     */
    private void adaptLength() {
        int function = spnFunction.getSelectedItemPosition();
        int dataType = spnDataType.getSelectedItemPosition();

        if (function == 2 || function == 3) {
            // 04-Read Input Registers, 03-Read Holding Registers

            int len = (dataType == 0 || dataType == 1) ? 1 : 2;
            edtLength.setText(String.valueOf(len));
        }
    }

    /**
     * Only register functions with data type 6 to 9 enable decimals and default them to 2; all
     * other cases disable the field and write 0, so a bit function reads back 0 decimals.
     */
    private void toggleDecimalsNumber() {
        int dataType = spnDataType.getSelectedItemPosition();
        int function = spnFunction.getSelectedItemPosition();

        boolean v1 = function == 2 || function == 3;
        boolean v2 = dataType == 6 || dataType == 7 || dataType == 8 || dataType == 9;

        if (v1 && v2) {
            edtDecimals.setEnabled(true);
            edtDecimals.setText("2");
        } else {
            edtDecimals.setEnabled(false);
            edtDecimals.setText("0");
        }
    }

    /**
     * The spinner listeners also fire once show() has set the edited variable's function and data
     * type; while those are still selected, its own decimals and length stay in the fields.
     */
    private void keepEditedVar() {
        if (mEditedVar != null && spnFunction.getSelectedItemPosition() == mEditedVar.getFunctionIndex()
                && spnDataType.getSelectedItemPosition() == mEditedVar.getDataTypeIndex()) {
            edtDecimals.setText(String.valueOf(mEditedVar.getDecimalsNumber()));
            edtLength.setText(String.valueOf(mEditedVar.getLength()));
        }
    }

    @Override
    public void show() {
        // The first show creates the dialog and binds the views, so the fields can only be filled
        // after it.
        super.show();
        // With no edited variable, keepEditedVar leaves the defaults written by the listeners.
        mEditedVar = null;

        mVarPosition = -1;

        edtLabel.setText("VAR");
        edtMeasureUnit.setText("");
        edtDecimals.setText("0");
        edtSlaveId.setText("1");
        edtRegisterAddress.setText("1");
        edtLength.setText("1");
        chkIsPlc.setChecked(false);
        chkErrorEventEnabled.setChecked(false);
        spnFunction.setSelection(0);
        spnDataType.setSelection(0);
        spnSlaveType.setSelection(0);
        // Applies the current visibility flag, so a setSlaveTypeVisibility call made before show
        // takes effect here.
        toggleSlaveTypeVisibility();
    }

    public void show(int position, ModbusVar modbusVar) {
        super.show();
        // Stored before the spinner selections so that the listeners they trigger restore this
        // variable's decimals and length.
        mEditedVar = modbusVar;

        mVarPosition = position;

        edtLabel.setText(modbusVar.getLabel());
        edtMeasureUnit.setText(modbusVar.getMeasureUnit());
        edtDecimals.setText(String.valueOf(modbusVar.getDecimalsNumber()));
        edtSlaveId.setText(String.valueOf(modbusVar.getSlaveId()));
        edtRegisterAddress.setText(String.valueOf(modbusVar.getRegisterAddress()));
        edtLength.setText(String.valueOf(modbusVar.getLength()));
        chkIsPlc.setChecked(modbusVar.isPLC());
        chkErrorEventEnabled.setChecked(modbusVar.isErrorEventEnabled());
        spnFunction.setSelection(modbusVar.getFunctionIndex());
        spnDataType.setSelection(modbusVar.getDataTypeIndex());
        spnSlaveType.setSelection(modbusVar.getSlaveType());
        toggleSlaveTypeVisibility();
    }

    private void toggleSlaveTypeVisibility() {
        if (slaveTypeVisibility) {
            txtSlaveType.setVisibility(View.VISIBLE);
            spnSlaveType.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the layout, so the other fields do not shift when
            // it is hidden.
            txtSlaveType.setVisibility(View.INVISIBLE);
            spnSlaveType.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes effect only at the next show, which is where the flag is applied.
     */
    public void setSlaveTypeVisibility(boolean slaveTypeVisibility) {
        this.slaveTypeVisibility = slaveTypeVisibility;
    }

    /**
     * Returns the value stored by the last show: -1 for a new variable, otherwise the position
     * passed in.
     */
    public int getPosition() {
        return mVarPosition;
    }

    public String getLabel() {
        return edtLabel.getText().toString();
    }

    public String getMeasureUnit() {
        return edtMeasureUnit.getText().toString();
    }

    public int getDecimalsNumber() {
        // Throws NumberFormatException on an empty field, as do the other numeric getters.
        return Integer.valueOf(edtDecimals.getText().toString());
    }

    public int getSlaveId() {
        return Integer.valueOf(edtSlaveId.getText().toString());
    }

    public int getRegisterAddress() {
        return Integer.valueOf(edtRegisterAddress.getText().toString());
    }

    public int getLength() {
        return Integer.valueOf(edtLength.getText().toString());
    }

    public boolean getIsPlc() {
        return chkIsPlc.isChecked();
    }

    public boolean getIsErrorEventEnabled() {
        return chkErrorEventEnabled.isChecked();
    }

    public int getFunction() {
        // Function numbers are one-based, so spinner position 2 returns 3.
        return spnFunction.getSelectedItemPosition() + 1;
    }

    public int getDataTypeIndex() {
        return spnDataType.getSelectedItemPosition();
    }

    public int getSlaveTypeIndex() {
        return spnSlaveType.getSelectedItemPosition();
    }
}
