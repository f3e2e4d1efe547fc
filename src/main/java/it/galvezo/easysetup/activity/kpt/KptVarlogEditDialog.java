/*
 * A modal AlertDialog that edits one logged variable's label, decimals, physical dimension and
 * measure unit. The activity calls show with a list position and its VarInfo; the dialog fills and
 * enables its widgets from that VarInfo and remembers the position. The activity's save button
 * then reads the values back through the getters.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

public class KptVarlogEditDialog
        extends AlertDialog {
    private final KptVarlogActivity mActivity;
    private EditText edtLabel;
    private EditText edtMeasureUnit;
    private int mVarPosition;
    private Spinner  spnDecimals;
    private Spinner spnPhysicalDimension;

    public KptVarlogEditDialog(@NonNull KptVarlogActivity context) {
        super(context);
        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AlertDialog installs its content view in onCreate, so setView must precede
        // super.onCreate, and the views can be found only after it.
        setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_kpt_varlog_edit, null));
        setCancelable(false);
        super.onCreate(savedInstanceState);
        edtLabel = findViewById(R.id.edtLabel);
        spnPhysicalDimension = findViewById(R.id.spnPhysicalDimension);
        spnDecimals = findViewById(R.id.spnDecimals);
        edtMeasureUnit = findViewById(R.id.edtMeasureUnit);

        spnPhysicalDimension.setFocusableInTouchMode(true);
    }

    public void show(int varPosition, VarInfo varInfo) {
        // super.show() runs onCreate on first display, so the widgets exist before they are filled
        // below.
        super.show();
        mVarPosition = varPosition;
        edtLabel.setText(varInfo.getLabel());

        int min = varInfo.getDecimalMin();
        int max = varInfo.getDecimalMax();
        int size = max - min;
        // One entry for each value from min to max inclusive, e.g. min 0 and max 3 gives [0, 1, 2,
        // 3]. If max is below min the array is empty, or negative-sized, which throws.
        Integer[] decimals = new Integer[size + 1];
        for (int i = 0; i < decimals.length; i++) {
            decimals[i] = min + i;
        }
        ArrayAdapter<Integer> adpDecimals;
        adpDecimals = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item,
                                         decimals);
        adpDecimals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDecimals.setAdapter(adpDecimals);

        // ArrayAdapter.getPosition returns -1 when the current decimals value lies outside the
        // offered range.
        spnDecimals.setSelection(adpDecimals
                                         .getPosition(varInfo.getDecimalsNumber()));
        // Decimals are fixed for Modbus variables.
        spnDecimals.setEnabled(varInfo.getVarType() != VarInfo.VarType.RS485_STND);

        spnPhysicalDimension.setSelection(varInfo.getPhysicalDimension());
        boolean hasPdEditPermission =
                FwFunctionAvailabilityUtil.supportsPhysicalDimensionsEdit(mActivity.mActualProfile);
        // Editable only when the profile's firmware allows physical-dimension editing and the
        // variable itself permits it.
        spnPhysicalDimension.setEnabled(hasPdEditPermission && varInfo.isPdEditable());

        edtMeasureUnit.setText(varInfo.getMeasureUnit());
        edtMeasureUnit.setEnabled(varInfo.isMuEditable());
    }

    public int getPosition() {
        return mVarPosition;
    }

    public String getLabel() {
        return edtLabel.getText().toString();
    }

    public int getPhysicalDimensionIndex() {
        return spnPhysicalDimension.getSelectedItemPosition();
    }

    public int getDecimals() {
        // Unboxing fails with NullPointerException if no item is selected, for example when the
        // decimals list is empty.
        return (Integer) spnDecimals.getSelectedItem();
    }

    public String getMeasureUnit() {
        return edtMeasureUnit.getText().toString();
    }
}
