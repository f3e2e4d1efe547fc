/*
 * Edits the custom analog curve for one of two analog inputs: a set of up to mNMaxPunti pairs,
 * each an analog reading with the engineering value assigned to it. onCreate reads the input index
 * and point limit from the intent, finds the row views and loads the curve substructure from the
 * current profile's analog configuration. Points live in a TreeMap keyed by the scaled analog
 * value, so rows always show in ascending analog order. Points can be added, deleted or imported
 * from a file, and refreshList redraws the rows after each change. updateDataFromFields writes the
 * map back into the structure and the profile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCustomCurveStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class KptAnalogCustomCurveActivity extends ActivityConfig {
    /**
     * Intent extra keys: the zero-based analog input and the most points the curve may hold.
     */
    public static String PARAM_INDEX = "index";
    public static String PARAM_MAX_POINTS = "max_points";

    private EditText edtValoreAnalogico;
    private EditText edtValoreIngegneristico;

    private int mAnalogIndex;
    private int mDisplayAnalogIndex;
    /**
     * Sizes the row arrays and caps both manual adds and imports; onCreate stops before building
     * views when it is below two.
     */
    private int mNMaxPunti;
    private ImageButton[] mBtns;
    private TextView[] mTxts;

    /**
     * Accepted range for mAnalogIndex, so only inputs 0 and 1 are editable.
     */
    private static int MAX_ANALOG_INDEX = 1;
    private static int MIN_ANALOG_INDEX = 0;

    /**
     * Key is the analog value times floatFactor, truncated to long, e.g. 2.5 becomes 25000. The
     * map stays sorted by analog value, and a second point with the same key replaces the first.
     */
    private TreeMap<Long, Float> mPunti;

    private int mAnalogCutomCurveStructIndex;
    private AnalogCustomCurveStruct mActualAnalogCustomCurveStruct;

    /**
     * Maps each visible row to its point's key so a delete button can remove the right entry.
     * refreshList fills it in key order and sets hidden rows to null.
     */
    private Long[] mValoriAn;

    private final String TAG = "KptAnalogCustomCurveAct";

    private final int REQUEST_OPEN_FILE = 450;
    /**
     * Keeps four decimal places in map keys. The long cast truncates toward zero, so 1.23456 is
     * stored as 12345 and read back as 1.2345.
     */
    private final int floatFactor = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_analog_custom_curve);

        Bundle extras = getIntent().getExtras();
        mAnalogIndex = extras.getInt(PARAM_INDEX, -1);
        mNMaxPunti = extras.getInt(PARAM_MAX_POINTS, -1);
        if ((mAnalogIndex < MIN_ANALOG_INDEX) || (mAnalogIndex > MAX_ANALOG_INDEX))
            closeWithError(getString(R.string.act_kpt_analog_custom_curve_err_index));
        mDisplayAnalogIndex = mAnalogIndex + 1;
        if (mNMaxPunti < 2) {
            closeWithError(getString(R.string.act_kpt_analog_custom_curve_err_max_point));
            return;
        }

        edtValoreAnalogico = (EditText) findViewById(R.id.edtValoreAnalogico);
        edtValoreIngegneristico = (EditText) findViewById(R.id.edtValoreIngegneristico);

        mBtns = new ImageButton[mNMaxPunti];
        mTxts = new TextView[mNMaxPunti];
        for(int i = 0; i < mNMaxPunti; i++) {
            // Row views are looked up by name (txtLine0, btnDelete0, and so on). If a name is not
            // found, that row's slot stays null.
            int resID = getResources().getIdentifier("txtLine"+i , "id", getPackageName());
            if (resID != 0/*resource found*/)
                mTxts[i] = (TextView) findViewById(resID);
            resID = getResources().getIdentifier("btnDelete"+i , "id", getPackageName());
            if (resID != 0/*resource found*/)
                mBtns[i] = (ImageButton) findViewById(resID);
        }

        mSaveParams = new HashMap<>();
        mSaveParams.put("ANALOG_INDEX", mAnalogIndex);
        mSaveParams.put("VALIDATE_PARAM_MODE", 3);

        mPunti = new TreeMap<>();
        mValoriAn = new Long[mNMaxPunti];

        // The analog configuration from the current profile is registered with mManagedStrustures.
        // The curve for this input is then taken as a new AnalogCustomCurveStruct, which all later
        // edits work on.
        try {
            AnalogGeneralCfgStruct analogGenCfgStruct = (AnalogGeneralCfgStruct)
                    mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_ANALOG);

            mAnalogCutomCurveStructIndex = mManagedStrustures.addStructures(new AnalogGeneralCfgStruct(analogGenCfgStruct), new AnalogGeneralCfgStruct(analogGenCfgStruct),
                    ProfileService.AvailableStructs.CFG_ANALOG.getOperationSet());

            mActualAnalogCustomCurveStruct = new AnalogCustomCurveStruct((AnalogCustomCurveStruct)
                    analogGenCfgStruct.getSubStructure("CUSTOM_CURVE", mAnalogIndex));

        } catch (Exception e) {
            // Failures are only logged, so mActualAnalogCustomCurveStruct can stay null. The
            // getValue calls in updateFieldsFromData then throw inside their own try, leaving the
            // point list empty.
            e.printStackTrace();
        }

        updateFieldsFromData();
    }

    @Override
    protected void updateDataFromFields() throws Exception {
        try {
            // Writes the point count, then each point in ascending key order at indices 0..n-1,
            // dividing the key back by floatFactor. For example, keys 0 and 25000 give ANALOG_VAL
            // 0.0 at index 0 and 2.5 at index 1.
            int nPunti = mPunti.size();
            mActualAnalogCustomCurveStruct.setValue("POINT", nPunti, null);
            int i = 0;
            for (Map.Entry<Long, Float> entry : mPunti.entrySet()) {
                mActualAnalogCustomCurveStruct.setValue("ANALOG_VAL", (float) entry.getKey() / floatFactor, i);
                mActualAnalogCustomCurveStruct.setValue("ASSIGNED_VAL", entry.getValue(), i);
                i++;
            }
            // Zero-fills the slots after the last point, so values from a previously longer curve
            // are cleared.
            for (; i < mNMaxPunti; i++) {
                mActualAnalogCustomCurveStruct.setValue("ANALOG_VAL", 0f, i);
                mActualAnalogCustomCurveStruct.setValue("ASSIGNED_VAL", 0f, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Puts the edited curve back into the managed analog structure at this input's index,
            // then stores that whole structure in mActualProfile.
            mManagedStrustures.getActualStructure(mAnalogCutomCurveStructIndex).setSubStructValues("CUSTOM_CURVE", mActualAnalogCustomCurveStruct, mAnalogIndex);
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_ANALOG, mManagedStrustures.getActualStructure(mAnalogCutomCurveStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {
        try {
            // Rebuilds the map from the structure's POINT count and its per-index ANALOG_VAL_i and
            // ASSIGNED_VAL_i values.
            int nPunti = (int) mActualAnalogCustomCurveStruct.getValue("POINT");
            mPunti.clear();
            for (int i = 0; i < nPunti; i++) {
                // A point that fails to read is skipped on its own, and the remaining points still
                // load.
                try {
                    float analogVal = ((float) mActualAnalogCustomCurveStruct.getValue("ANALOG_VAL_" + i));
                    float assignedVal = ((float) mActualAnalogCustomCurveStruct.getValue("ASSIGNED_VAL_" + i));
                    // Points whose analog values truncate to the same key collapse into one, so
                    // the map can end up smaller than POINT.
                    mPunti.put((long)(analogVal*floatFactor), assignedVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshList();
    }

    @Override
    protected void clearFormErrors() {

    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                // Adding is refused once the map is full, even if the new analog value would only
                // replace an existing point.
                if (mPunti.size() >= mNMaxPunti) {
                    Utils.errorToast(R.string.act_kpt_analog_custom_curve_err_max_point_reached);
                    return;
                } else {
                    try {
                        // An empty or non-numeric field throws on parsing. A value outside the
                        // open range -100000..100000 throws on purpose. Both show the same
                        // invalid-values toast.
                        Float aValue = Float.valueOf(edtValoreAnalogico.getText().toString());
                        Float igValue = Float.valueOf(edtValoreIngegneristico.getText().toString());
                        if ((aValue <= -100000) || (aValue >= 100000) ||
                            (igValue <= -100000) || (igValue >= 100000))
                            throw new Exception("");
                        // The input fields are cleared only after a successful put.
                        mPunti.put((long)(aValue*floatFactor), igValue);
                        edtValoreAnalogico.setText("");
                        edtValoreIngegneristico.setText("");
                    } catch (Exception e) {
                        Utils.errorToast(R.string.act_kpt_analog_custom_curve_err_invalid_values);
                        return;
                    }
                }
                break;
            case R.id.btnImport:
                importPoints();
                break;
            default:
                // Every other clickable view is treated as a delete button whose tag holds its row
                // number. That row's key comes from mValoriAn, and a hidden row's null key removes
                // nothing.
                int id = Integer.valueOf(v.getTag().toString());
                Log.d(TAG, String.valueOf(id));
                if (mValoriAn[id] != null) {
                    mPunti.remove(mValoriAn[id]);
                }
        }
        // Reached after an add, an import request or a delete; the early returns for errors skip
        // the redraw.
        refreshList();
    }

    /**
     * Shows one row per point, numbered from 1 in ascending analog order, then hides the rest.
     * This needs every row view to have been found and the map to hold at most mNMaxPunti entries,
     * which adding and importing enforce.
     */
    private void refreshList() {
        int i = 0;

        for (Map.Entry<Long, Float> entry : mPunti.entrySet()) {
            Long key = entry.getKey();
            Float value = entry.getValue();
            String displayLine = getString(R.string.act_kpt_analog_custom_curve_point_detail, i+1, (float) key / floatFactor, value);
            mTxts[i].setText(displayLine);
            mTxts[i].setVisibility(View.VISIBLE);
            mBtns[i].setVisibility(View.VISIBLE);
            mValoriAn[i] = key;
            i++;
        }

        for (int j = i; j < mNMaxPunti; j++) {
            mTxts[j].setVisibility(View.GONE);
            mBtns[j].setVisibility(View.GONE);
            mValoriAn[j] = null;
        }
    }

    @Override
    protected void setFormError(String key, String errorMsg) {
        // POINT and ANALOG_VAL_0 errors appear in a warning dialog. Any other key appears in a
        // toast prefixed with the key.
        switch (key) {
            case "POINT":
            case "ANALOG_VAL_0":
                makeAlertDialog(getString(R.string.dialog_warning), errorMsg);
                break;
            default:
                Utils.errorToast(key + " " + errorMsg);
        }
    }

    private void importPoints() {
        // Asks for confirmation first, because a successful import replaces all current points.
        final AlertDialog.Builder dialogToShow = new AlertDialog.Builder(this);
        dialogToShow.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_analog_custom_curve_msg_import_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openFile();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialogToShow.create().show();
    }

    private void openFile() {
        Intent filePickerIntent = new Intent(this, FileFolderPickerActivity.class);
        filePickerIntent.putExtra("pickFiles", true);
        startActivityForResult(filePickerIntent, REQUEST_OPEN_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen path in the "data" extra, which is turned into a file Uri
        // for reading.
        if (requestCode == REQUEST_OPEN_FILE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String fileName = extras.getString("data");
            doImportPoints(Uri.fromFile(new File(fileName)));
        }
    }

    private void doImportPoints(Uri uri) {
        InputStream inputStream;
        BufferedReader bufferedReader;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)));
        } catch (IOException e) {
            e.printStackTrace();
            Utils.errorToast(R.string.act_kpt_analog_custom_curve_err_file_access_error);
            return;
        }

        TreeMap<Long, Float> newPunti = new TreeMap<>();
        int curLine = 0;
        int nErrors = 0;
        boolean maxPointReached = false;
        ArrayList<Integer> errorList = new ArrayList<Integer>();
        String result;

        try {
            String curStringLine;
            String[] values;
            while ((curStringLine = bufferedReader.readLine()) != null) {
                curLine++;
                // split drops trailing empty fields, so "1;" has one field and "1;2;" has two.
                values = curStringLine.split(";");
                if (values.length != 2) {
                    // wrong line content: ignore line, skip to next
                    if (curLine == 1) {
                        // first line: consider it a header and skip to next
                        nErrors++;
                        continue;
                    }
                    // not first line: wrong format
                    errorList.add(curLine);
                    continue;
                }
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].trim();
                }
                try {
                    Float aValue = Float.valueOf(values[0]);
                    Float igValue = Float.valueOf(values[1]);
                    if ((aValue <= -100000) || (aValue >= 100000) ||
                        (igValue <= -100000) || (igValue >= 100000))
                        throw new Exception("");
                    // Stops at the first valid line that arrives when the map is full, leaving any
                    // later lines unread. A repeated analog value replaces its earlier point and
                    // does not add to the count.
                    if (newPunti.size() < mNMaxPunti) {
                        newPunti.put((long)(aValue*floatFactor), igValue);
                    } else {
                        maxPointReached = true;
                        break;
                    }
                } catch (Exception e) {
                    if (curLine == 1){
                        // first line: consider it a header and skip to next
                        nErrors++;
                        continue;
                    }
                    errorList.add(curLine);
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The reader cannot be null here, because a failed open returns before the loop.
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The current points are replaced only when at least one point was read. Otherwise they
        // stay unchanged and a generic import error is shown.
        if (newPunti.size() > 0) {
            // replace the current points with the imported ones
            mPunti.clear();
            mPunti.putAll(newPunti);
            refreshList();
            String errorStr = "";
            if (errorList.size() > 0) {
                for (int i = 0; i < errorList.size(); i++) {
                    errorStr+=errorList.get(i);
                    if (i < (errorList.size() - 1)) {
                        errorStr+=", ";
                    }
                }
            } else {
                errorStr = getString(R.string.act_kpt_analog_custom_curve_msg_import_no_errors);
            }
            // The summary reports the header count, the number of distinct points imported, and
            // either the bad line numbers or a no-errors message, plus the point limit when it was
            // hit.
            result = getString(R.string.act_kpt_analog_custom_curve_msg_import_result, nErrors, newPunti.size(), errorStr);
            if (maxPointReached) {
                result+="\n"+getString(R.string.act_kpt_analog_custom_curve_err_import_max_point, mNMaxPunti);
            }

        } else {
            result = getString(R.string.act_kpt_analog_custom_curve_err_import);
        }

        AlertDialog.Builder doneDialog = new AlertDialog.Builder(this);
        doneDialog.setTitle(R.string.dialog_confirmation)
                .setMessage(result)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        doneDialog.create().show();

    }
}
