/*
 * Lets the user edit a custom pipe cross-section as up to a caller-given number of (level, width)
 * points, kept in a TreeMap sorted by level. onCreate copies the sensor configuration twice, once
 * as a base and once as a working copy, and copies its CUSTOM_PIPE sub-structure.
 * updateFieldsFromData fills the map from that sub-structure and redraws a fixed set of rows. Add,
 * delete and CSV import change only the map. updateDataFromFields writes the map back into the
 * sub-structure, then into the working sensor structure and the active profile.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.dao.entity.kpt.structures.CustomPipeCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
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

public class KptRs485DopplerCustomPipeActivity extends ActivityConfig {

    /**
     * The class's simple name, kept as a log tag.
     */
    private final String TAG = KptRs485DopplerCustomPipeActivity.class.getSimpleName();
    /**
     * Intent extra key for the row count; values below 2 close the screen in onCreate.
     */
    public static String PARAM_MAX_POINTS = "max_points";
    /**
     * Request code matched in onActivityResult to pick out the file picker's result.
     */
    private final int REQUEST_OPEN_FILE = 450;

    private CustomPipeCfgStruct mActualCustomPipeCfgStruct;
    private int mSensorGeneralCfgStructIndex;

    private EditText edtAmpiezza, edtQuota;
    private ImageButton btns[];
    /**
     * Row views, one per point slot, indexed like quote.
     */
    private TextView txts[];

    private int mNMaxPunti;
    /**
     * Maps each visible row index to the level key it shows, so a delete button can find its
     * entry; unused slots hold null.
     */
    private Long[] quote;
    private TreeMap<Long, Long> mPuntiGeometriaCustom;    //mappa quota->ampiezza. Ordinata per quota

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_doppler_custom_pipe);
        Bundle b = getIntent().getExtras();
        // A missing extra yields -1, which the next check rejects.
        mNMaxPunti = b.getInt(PARAM_MAX_POINTS, -1);
        if (mNMaxPunti < 2) {
            closeWithError(getString(R.string.act_kpt_rs485_doppler_custom_pipe_err_max_point));
            return;
        }

        edtQuota = findViewById(R.id.edtQuota);
        edtAmpiezza = findViewById(R.id.edtAmpiezza);
        btns = new ImageButton[mNMaxPunti];
        txts = new TextView[mNMaxPunti];
        for (int i = 0; i < mNMaxPunti; i++){
            // Rows are looked up by the names txtLineN and btnDeleteN; a slot whose view is not in
            // the layout stays null.
            int id = getResources().getIdentifier("txtLine" + i, "id", getPackageName());
            if (id != 0)
                txts[i] = findViewById(id);
            id = getResources().getIdentifier("btnDelete" + i, "id", getPackageName());
            if (id != 0)
                btns[i] = findViewById(id);
        }

        quote = new Long[mNMaxPunti];
        mPuntiGeometriaCustom = new TreeMap<>();
        mSaveParams = new HashMap<>();
        mSaveParams.put("VALIDATE_PARAM_MODE", 3);

        try {
            ProfileService.AvailableStructs[] cmdsToGet = {ProfileService.AvailableStructs.CFG_SENSOR };
            // Reads the sensor configuration from the current connection's profile; any failure
            // here is only logged, leaving mActualCustomPipeCfgStruct null.
            SensorGeneralCfgStruct tmpSensorGeneralCfgStruct = (SensorGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(cmdsToGet[0]);
            //cache della struttura originale e non modificata, nel caso sia necessario riprenderla, e cache della struttura sulla quale fare operazioni
            mSensorGeneralCfgStructIndex = mManagedStrustures.addStructures(
                    new SensorGeneralCfgStruct(tmpSensorGeneralCfgStruct),                 //struttura base da poter riutilizzare in caso di bisogno
                    new SensorGeneralCfgStruct(tmpSensorGeneralCfgStruct),                 //struttura sulla quale lavorare
                    cmdsToGet[0].getOperationSet()
            );
            // Works on a copy of the CUSTOM_PIPE sub-structure, so edits reach the sensor
            // structure only through updateDataFromFields.
            mActualCustomPipeCfgStruct = new CustomPipeCfgStruct((CustomPipeCfgStruct)tmpSensorGeneralCfgStruct.getSubStructure("CUSTOM_PIPE", null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateFieldsFromData();

    }

    @Override
    protected void setFormError(String param, String errorMsg) {
        // N_POINTS and LEVEL_0 errors are shown as the message alone; any other parameter gets its
        // name as a prefix.
        switch (param){
            case "N_POINTS":
            case "LEVEL_0":
                Utils.errorToast(errorMsg);
                break;
            default:
                Utils.errorToast(param + " " + errorMsg);
                break;
        }
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void updateDataFromFields() throws Exception {
        int i;
        try {
            int size = mPuntiGeometriaCustom.size();
            mActualCustomPipeCfgStruct.setValue("N_POINTS", size, null);
            i = 0;
            for (Map.Entry<Long, Long> e : mPuntiGeometriaCustom.entrySet()){
                mActualCustomPipeCfgStruct.setValue("LEVEL", e.getKey(), i);
                mActualCustomPipeCfgStruct.setValue("WIDTH", e.getValue(), i);
                i++;
            }
            //azzera i punti non utilizzati
            for (; i < mNMaxPunti; i++){
                mActualCustomPipeCfgStruct.setValue("LEVEL", 0L, i);
                mActualCustomPipeCfgStruct.setValue("WIDTH", 0L, i);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        try {
            // The edited sub-structure goes into the working copy only, leaving the base copy
            // untouched, and that copy then becomes the profile's CFG_SENSOR.
            mManagedStrustures.getActualStructure(mSensorGeneralCfgStructIndex).setSubStructValues("CUSTOM_PIPE", mActualCustomPipeCfgStruct, null);
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_SENSOR, mManagedStrustures.getActualStructure(mSensorGeneralCfgStructIndex));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected void updateFieldsFromData(){
        try {
            // Points are read by the key names LEVEL_i and WIDTH_i. A point that fails to read is
            // skipped and the rest still load. Equal levels collapse into one entry, and the later
            // width wins.
            int nPunti = (int)mActualCustomPipeCfgStruct.getValue("N_POINTS");
            for (int i = 0; i < nPunti; i++){
                try {
                    long quota = (long)mActualCustomPipeCfgStruct.getValue("LEVEL_" + i);
                    long ampiezza = (long)mActualCustomPipeCfgStruct.getValue("WIDTH_" + i);
                    mPuntiGeometriaCustom.put(quota, ampiezza);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshList();
    }

    public void doClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:goBack(); break;
            case R.id.btnAdd:
                // The limit is checked before parsing, so when the list is full, even a level that
                // would only replace an existing width is refused.
                if (mPuntiGeometriaCustom.size() >= mNMaxPunti){
                    Utils.errorToast(R.string.act_kpt_rs485_doppler_custom_pipe_err_max_points_reached);
                    return;
                }
                try {
                    Long quota = Long.valueOf(edtQuota.getText().toString());
                    Long ampiezza = Long.valueOf(edtAmpiezza.getText().toString());
                    // An existing level keeps its place, and its width is replaced.
                    mPuntiGeometriaCustom.put(quota, ampiezza);
                    edtQuota.setText("");
                    edtAmpiezza.setText("");
                } catch (Exception e) {
                    Utils.errorToast(R.string.act_kpt_rs485_doppler_custom_pipe_err_invalid_values);
                    // Returning here skips refreshList and keeps the bad input in the fields.
                    return;
                }
                break;
            case R.id.btnImport: importPoints(); break;
            default:
                //pulsanti di cancellazione: il tag contiene l'indice della riga
                int idx = Integer.valueOf(view.getTag().toString());
                if (quote[idx] != null)
                    mPuntiGeometriaCustom.remove(quote[idx]);
                break;
        }
        refreshList();
    }

    /**
     * Rows 1..n show the points in ascending level order, and the rest are hidden. For example,
     * {10→5, 30→8} shows rows 1 and 2, sets quote[0]=10 and quote[1]=30, and clears the remaining
     * quote slots.
     */
    private void refreshList() {
        int i = 0;
        for (Map.Entry<Long, Long> e : mPuntiGeometriaCustom.entrySet()){
            Long quota = e.getKey();
            Long ampiezza = e.getValue();
            txts[i].setText(getString(R.string.act_kpt_rs485_doppler_custom_pipe_point_detail, i + 1, quota, ampiezza));
            txts[i].setVisibility(View.VISIBLE);
            btns[i].setVisibility(View.VISIBLE);
            quote[i++] = quota;
        }
        for (int j = i; j < mNMaxPunti; j++){
            txts[j].setVisibility(View.GONE);
            btns[j].setVisibility(View.GONE);
            quote[j] = null;
        }
    }

    /**
     * The user must confirm before the picker opens, because a successful import replaces the
     * whole current list.
     */
    private void importPoints(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation).
                setMessage(R.string.act_kpt_rs485_doppler_custom_pipe_msg_import_confirm).setCancelable(false).
                setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openFile();
                    }
                }).
                setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void openFile(){
        Intent i = new Intent(this, FileFolderPickerActivity.class);
        i.putExtra("pickFiles", true);
        startActivityForResult(i, REQUEST_OPEN_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_FILE)
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The picker returns a file path in the "data" extra, which is turned into a file
                // Uri.
                String stPath = bundle.getString("data");
                Uri mUriDatafileToEdit = Uri.fromFile(new File(stPath));
                doImportPoints(mUriDatafileToEdit);
            }
    }

    private void doImportPoints(Uri mUriDatafileToEdit){
        BufferedReader reader;
        try {
            InputStream stream = getContentResolver().openInputStream(mUriDatafileToEdit);
            reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(stream)));
        } catch (IOException e) {
            e.printStackTrace();
            Utils.errorToast(R.string.act_kpt_rs485_doppler_custom_pipe_msg_file_access_error);
            return;
        }

        String line;
        boolean firstLine = false, maxPointReached = false;
        int i = 0;
        String[] vals;
        long quota, ampiezza;
        // Points are gathered apart from the live list so that a file with no valid point leaves
        // the current list unchanged.
        TreeMap<Long,Long> listaTmp = new TreeMap<>();
        ArrayList<Integer> erroredLines = new ArrayList<>();

        try {
            while ((line = reader.readLine()) != null){
                ++i;
                vals = line.split(";");
                //una prima riga non valida viene considerata intestazione
                if (vals.length != 2) {
                    if (i == 1)
                        firstLine = true;
                    else
                        erroredLines.add(i);
                }
                else{
                    vals[0] = vals[0].trim();
                    vals[1] = vals[1].trim();
                    try {
                        quota = Long.parseLong(vals[0]);
                        ampiezza = Long.parseLong(vals[1]);
                        if (listaTmp.size() < mNMaxPunti)
                            listaTmp.put(quota, ampiezza);
                        else {
                            maxPointReached = true;
                            break;
                        }
                    } catch (Exception e){
                        if (i == 1)
                            firstLine = true;
                        else
                            erroredLines.add(i);
                    }
                }
            }
        } catch (IOException e) {
            // A read failure ends the loop, and the points parsed so far are still used.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String msg;
        if (listaTmp.size() > 0) {
            mPuntiGeometriaCustom.clear();
            mPuntiGeometriaCustom.putAll(listaTmp);
            refreshList();
            String tmp;
            if (erroredLines.size() > 0) {
                tmp = "";
                for (i = 0; i < erroredLines.size(); i++) {
                    tmp += erroredLines.get(i);
                    if (i < erroredLines.size() - 1)
                        tmp += ", ";
                }
            }
            else
                tmp = getString(R.string.act_kpt_rs485_doppler_custom_pipe_msg_import_no_errors);
            // The result shows the header count (0 or 1), the number of imported points, and
            // either the comma-separated bad line numbers or a no-errors text.
            msg = getString(R.string.act_kpt_rs485_doppler_custom_pipe_msg_import_result, firstLine ? 1 : 0, listaTmp.size(), tmp);
            if (maxPointReached)
                msg += "\n" + getString(R.string.act_kpt_rs485_doppler_custom_pipe_err_import_max_point, mNMaxPunti);
        }
        else
            msg = getString(R.string.act_kpt_rs485_doppler_custom_pipe_err_import);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation).
                setMessage(msg).setCancelable(false).
                setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }
}
