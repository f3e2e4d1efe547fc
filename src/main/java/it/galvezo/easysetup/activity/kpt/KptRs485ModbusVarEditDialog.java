/*
 * Shows an add-or-edit form for one Modbus variable read over RS-485 and exposes the entered
 * values through getters for the hosting activity. onCreate inflates the layout, installs range
 * filters and adapters, and wires three listeners. A slave id watcher asks the activity for that
 * slave's type, and the function and data type listeners enable fields and then run adaptLength,
 * toggleDecimalsNumber and keepEditedVar in that order. show() prepares a new variable in a free
 * slot and show(int, ModbusVar) loads an existing one into a locked slot; both must run before any
 * getter, because the views are bound only when the dialog is first created.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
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

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.BaseAlertDialog;
import it.galvezo.easysetup.lib.SpinnerEnable;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.lib.filter.InputFilterMinMax;
import it.galvezo.easysetup.service.kpt.ModbusVar;

public class KptRs485ModbusVarEditDialog extends BaseAlertDialog {
    /**
     * Supplies the slave type for a given slave id and the list of free variable slots; the
     * Builder obtains it by casting the activity it was given.
     */
    private final KptRs485ModbusRegistersActivity mActivity;
    /**
     * Slave type positions to enable in the spinner; when the builder never sets it, it stays null
     * and no enablePositions call is made.
     */
    private int[] mAvailableSlaveTypes;

    private SpinnerEnable spnPosition;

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

    /**
     * Holds the twenty slot labels; show() narrows which of them are enabled, while show(int,
     * ModbusVar) enables every one.
     */
    private EnableArrayAdapter<String> adpPosition;
    private EnableArrayAdapter<String> adpSlaveType;
    /** The variable being edited, whose decimals and length the spinner listeners must not replace. */
    private ModbusVar mEditedVar;

    protected KptRs485ModbusVarEditDialog(Builder builder) {
        super(builder);
        mActivity = builder.activity;
        mAvailableSlaveTypes = builder.availableSlaveTypes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_kpt_rs485_modbus_var_edit, null);

        // The view has to be set before super.onCreate, which builds the alert layout around it;
        // only after that do the findViewById calls below find the inflated fields.
        setView(view);
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
        super.onCreate(savedInstanceState);

        spnPosition = findViewById(R.id.spnPosition);

        edtLabel = findViewById(R.id.edtLabel);
        edtMeasureUnit = findViewById(R.id.edtMeasureUnit);
        edtDecimals = findViewById(R.id.edtDecimals);
        edtSlaveId = findViewById(R.id.edtSlaveIdNew);
        edtRegisterAddress = findViewById(R.id.edtRegisterAddress);
        edtLength = findViewById(R.id.edtLength);
        chkIsPlc = findViewById(R.id.chkIsPlc);
        chkErrorEventEnabled = findViewById(R.id.chkErrorEventEnabled);

        spnFunction = findViewById(R.id.spnFunction);
        spnDataType = findViewById(R.id.spnDataType);
        spnSlaveType = findViewById(R.id.spnSlaveType);

        // Each numeric field gets one InputFilterMinMax with its own bounds: decimals 0 to 4,
        // slave id 1 to 247, register address 0 to 65535, length 1 to 32.
        edtDecimals.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 4L)});

        edtSlaveId.setFilters(new InputFilter[]{new InputFilterMinMax(1L, 247L)});

        edtRegisterAddress.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 65535L)});

        edtLength.setFilters(new InputFilter[]{new InputFilterMinMax(1L, 32L)});

        spnPosition = findViewById(R.id.spnPosition);

        // Lets a touched spinner take focus in touch mode, so the text field being typed into
        // loses it.
        spnFunction.setFocusableInTouchMode(true);
        spnDataType.setFocusableInTouchMode(true);
        spnSlaveType.setFocusableInTouchMode(true);

        // Slot labels are one-based, while getPosition returns the zero-based index: index 0 shows
        // VAR1 and index 19 shows VAR20.
        String[] positions = new String[20];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = "VAR" + (i + 1);
        }
        adpPosition = new EnableArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, positions);
        adpPosition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPosition.setAdapter(adpPosition);

        String[] slaveTypes = mActivity.getResources().getStringArray(R.array.act_kpt_rs485_modbus_slave_type_values);
        adpSlaveType = new EnableArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, slaveTypes);
        adpSlaveType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSlaveType.setAdapter(adpSlaveType);

        if (mAvailableSlaveTypes != null)
            adpSlaveType.enablePositions(mAvailableSlaveTypes);

        edtSlaveId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field has no id to look up, so the current slave type selection is
                // kept.
                if (charSequence.length() == 0) return;

                try {
                    int slaveId = Integer.parseInt(charSequence.toString());
                    // The activity maps the typed id to a slave type index, which becomes the
                    // spinner selection only if the spinner has an entry at that index.
                    int slaveType = mActivity.getSlaveType(slaveId);
                    // A negative or too-large result leaves the selection untouched, so an id
                    // without a known type keeps the previous slave type.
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
                // Functions that use a length instead of a data type reset the data type to its
                // first entry; if that changes the selection, the data type listener runs as well.
                if (isLengthEnabled)
                    spnDataType.setSelection(0);

                edtLength.setEnabled(isLengthEnabled);

                // The order matters: adaptLength and toggleDecimalsNumber write defaults, then
                // keepEditedVar puts the edited variable's own decimals and length back while its
                // function and data type are still selected.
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
     * Only register functions (positions 2 and 3) get a derived length: data types 0 and 1 take
     * one register and every other data type takes two, so data type 6 sets the length to 2. Other
     * functions leave the length field as typed.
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
     * Decimals are editable, with a default of 2, only when a register function is combined with
     * data type 6, 7, 8 or 9; every other combination disables the field and forces 0.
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
        // super.show() comes first because the first show runs onCreate, which binds the fields
        // used below.
        super.show();
        // Clearing the edited variable stops keepEditedVar from restoring an earlier variable's
        // decimals and length when the reset selections fire the listeners.
        mEditedVar = null;
        int[] positions = mActivity.getFreeModbusVarIndexes();
        // The activity must report at least one free index; the first one becomes the preselected
        // slot.
        int firstPos = positions[0];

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

        // Only free slots can be picked for a new variable.
        adpPosition.enablePositions(positions);

        spnPosition.setAdapter(adpPosition);
        spnPosition.setSelection(firstPos);
        spnPosition.setEnabled(true);
    }

    public void show(int position, ModbusVar modbusVar) {
        super.show();
        // Set before the selections below so that the listeners they trigger keep this variable's
        // decimals and length.
        mEditedVar = modbusVar;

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

        // The edited variable's own slot is occupied, so all slots are enabled to let it show as
        // selected; disabling the spinner below then keeps it fixed.
        adpPosition.enableAll();

        spnPosition.setSelection(position);
        spnPosition.setEnabled(false);
    }

    /**
     * Returns the zero-based slot index, so the label VAR3 gives 2.
     */
    public int getPosition() {
        return spnPosition.getSelectedItemPosition();
    }

    public String getLabel() {
        return edtLabel.getText().toString();
    }

    public String getMeasureUnit() {
        return edtMeasureUnit.getText().toString();
    }

    public int getDecimalsNumber() {
        // Like the slave id, register address and length getters, this throws
        // NumberFormatException when the field is empty.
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
        // Converts the zero-based spinner position to a one-based function number: position 0
        // returns 1 and position 3 returns 4.
        return spnFunction.getSelectedItemPosition() + 1;
    }

    public int getDataTypeIndex() {
        return spnDataType.getSelectedItemPosition();
    }

    public int getSlaveTypeIndex() {
        return spnSlaveType.getSelectedItemPosition();
    }

    public static class Builder extends BaseAlertDialog.Builder<Builder> {
        private final KptRs485ModbusRegistersActivity activity;
        private int[] availableSlaveTypes;

        public Builder(@NonNull Activity activity, int themeResId) {
            super(activity, themeResId);
            // The activity must be a KptRs485ModbusRegistersActivity, or this cast throws
            // ClassCastException.
            this.activity = (KptRs485ModbusRegistersActivity) activity;
        }

        /**
         * Returns the builder for chaining; the positions passed here are enabled in the slave
         * type spinner during onCreate.
         */
        public Builder setAvailableSlaveTypes(int[] availableSlaveTypes) {
            this.availableSlaveTypes = availableSlaveTypes;
            return this;
        }

        @Override
        public KptRs485ModbusVarEditDialog build() {
            KptRs485ModbusVarEditDialog dialog = new KptRs485ModbusVarEditDialog(this);
            return dialog;
        }
    }
}
