/*
 * Lets the user choose the TLS mode and version for the instrument's connection profile and manage
 * the certificate and key files held on the modem. On creation it registers either the GPRS or the
 * MQTT configuration structure, chosen by whether the firmware supports HTTP2, and fills the
 * spinners from it. Two maps keyed by file type id track the files: instrumentFiles holds what the
 * modem last reported, and selectedFiles holds what the user wants, edited by pick and remove
 * actions. Reading and syncing both run through ModemFileUploader, and both report back in
 * onProcessFinish, which refreshes the maps and labels. Leaving the screen is held back while
 * changes are unsynced or while files required by the chosen TLS mode are missing.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.SpinnerEnable;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.modem.ModemFileUploader;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KptConnectionTlsActivity extends ActivityConfig {

    /**
     * Index of the registered GPRS structure in mManagedStrustures, used only in HTTP2 mode;
     * onCreate sets it to -1 in the other mode.
     */
    private int mGprsStructIndex;
    /**
     * Index of the registered MQTT structure, used only when HTTP2 is not supported; onCreate sets
     * it to -1 in HTTP2 mode.
     */
    private int mMqttStructIndex;
    private EnableArrayAdapter<String> adpTlsMode;
    private TextView txtServerCertificateDescription;
    private TextView txtClientCertificateDescription;
    private TextView txtClientKeyDescription;
    private TextView txtIntermediateCertificateDescription;
    private Button btnReadFilesInfo;
    private Button btnUploadFiles;
    private ImageButton btnDeleteIntermediateCertificate;
    private ImageButton btnSelectIntermediateCertificate;
    private SpinnerEnable spnTlsMode;
    private Spinner spnTlsVersion;
    private boolean mSupportHTTP2;

    private final int REQUEST_PERMISSION = 98;
    private final int REQUEST_OPEN_FILE = 99;
    /**
     * Passed to the uploader with a sync request and returned as fromInterface in onProcessFinish,
     * so the reply can be told apart from other async callbacks.
     */
    private final int REQUEST_START_UPLOAD = 100;
    /**
     * Request code for a modem file info read; onProcessFinish handles it exactly like
     * REQUEST_START_UPLOAD.
     */
    private final int REQUEST_READ_FILES_INFO = 101;
    private InstrumentMessageUtil mInstrumentMessageUtil;
    private WaitProgressDialog mWaitProgressDialog;
    /**
     * Slot the file picker was opened for; openFile sets it and storeFileInfo reads it when the
     * picker result returns, so only one pick may be pending at a time.
     */
    private ModemFileUploader.FileType mFileType;
    /**
     * Files as last reported by the modem, keyed by FileType id; removeFile uses it to restore a
     * slot after a local selection is dropped.
     */
    private HashMap<Integer,ModemFileUploader.FileDefinition> instrumentFiles = new HashMap<>();
    /**
     * Working set shown in the GUI and fed to sync: an entry is either a modem-reported file, a
     * locally picked file not yet uploaded, or an uploaded file marked for deletion.
     */
    private HashMap<Integer,ModemFileUploader.FileDefinition> selectedFiles = new HashMap<>();

    private int mBufferSize = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_connection_tls);

        btnReadFilesInfo = (Button) findViewById(R.id.btnReadFilesInfo);
        btnUploadFiles = (Button) findViewById(R.id.btnUploadFiles);

        btnDeleteIntermediateCertificate = (ImageButton) findViewById(R.id.btnDeleteIntermediateCertificate);
        btnSelectIntermediateCertificate = (ImageButton) findViewById(R.id.btnSelectIntermediateCertificate);

        txtServerCertificateDescription = (TextView) findViewById(R.id.txtServerCertificateDescription);
        txtClientCertificateDescription = (TextView) findViewById(R.id.txtClientCertificateDescription);
        txtClientKeyDescription = (TextView) findViewById(R.id.txtClientKeyDescription);
        txtIntermediateCertificateDescription = (TextView) findViewById(R.id.txtIntermediateCertificateDescription);

        spnTlsMode = (SpinnerEnable) findViewById(R.id.spnTlsMode);

        String[] tlsModeArray = getResources().getStringArray(R.array.act_kpt_connection_tls_tls_mode_values);
        adpTlsMode = new EnableArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, tlsModeArray);
        adpTlsMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTlsMode.setAdapter(adpTlsMode);

        // This flag decides, everywhere in the class, which structure and which field names are
        // used, and which TLS modes and buttons are offered.
        mSupportHTTP2 = FwFunctionAvailabilityUtil.supportsHttp2(mActualProfile);

        if(mSupportHTTP2){
            // With HTTP2 only spinner positions 0 to 4 can be chosen, so position 5, the only mode
            // that requires an intermediate certificate in checkFiles, is unavailable, and the
            // intermediate certificate buttons are disabled to match.
            adpTlsMode.enablePositions(new int[]{0,1,2,3,4});

            btnDeleteIntermediateCertificate.setEnabled(false);
            btnSelectIntermediateCertificate.setEnabled(false);
        }else
            adpTlsMode.enableAll();

        spnTlsVersion = (Spinner) findViewById(R.id.spnTlsVersion);


        spnTlsMode.setFocusableInTouchMode(true);
        spnTlsVersion.setFocusableInTouchMode(true);

        mInstrumentMessageUtil = new InstrumentMessageUtil();

        mWaitProgressDialog = new WaitProgressDialog(this);
        mWaitProgressDialog.setTitle(R.string.dialog_wait);

        try {
            if(mSupportHTTP2){
                ProfileService.AvailableStructs structEnum = ProfileService.AvailableStructs.CFG_GPRS;
                GprsCfgStruct currentStruct = (GprsCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structEnum);
                // Two structures built from the profile's current one are registered together with
                // the struct's operation set; the returned index is what updateSpinner and
                // updateDataValue use to reach them.
                mGprsStructIndex = mManagedStrustures.addStructures(new GprsCfgStruct(currentStruct),
                        new GprsCfgStruct(currentStruct), structEnum.getOperationSet());

                mMqttStructIndex = -1;
            }else {
                ProfileService.AvailableStructs structEnum = ProfileService.AvailableStructs.CFG_MQTT;
                MqttCfgStruct currentStruct = (MqttCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(structEnum);
                mMqttStructIndex = mManagedStrustures.addStructures(new MqttCfgStruct(currentStruct),
                        new MqttCfgStruct(currentStruct), structEnum.getOperationSet());

                mGprsStructIndex = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: the spinners are filled from the just-registered structure, the file
        // labels start as unknown because both maps are still empty, and the buttons follow the
        // connection state before the user is offered a read.
        updateFieldsFromData();
        updateFilesGui();
        updateButtonsEnabling();

        askForReadFilesInfo();
    }

    /**
     * Reading and uploading both need a live instrument link, so both buttons follow isConnected;
     * updateConnectionGui re-runs this whenever the connection state changes.
     */
    private void updateButtonsEnabling() {
        boolean canDoReadWrite = mInstrumentConnection.isConnected();

        btnReadFilesInfo.setEnabled(canDoReadWrite);
        btnUploadFiles.setEnabled(canDoReadWrite);
    }


    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String key, String errorMessage) {

    }

    @Override
    protected void updateDataFromFields() throws Exception {
        // The GPRS structure names the mode field "TLS_MODE" while the MQTT structure names it
        // "TLS"; the version field is "TLS_VERSION" in both.
        if(mSupportHTTP2) {
            updateDataValue(spnTlsMode, "TLS_MODE", mGprsStructIndex);
            updateDataValue(spnTlsVersion, "TLS_VERSION", mGprsStructIndex);
        }else {
            updateDataValue(spnTlsMode, "TLS", mMqttStructIndex);
            updateDataValue(spnTlsVersion, "TLS_VERSION", mMqttStructIndex);
        }
        // After the spinner values are written into the working structure, it is set back onto the
        // profile so the change is seen outside this screen; a failure is only printed.
        try{
            if(mSupportHTTP2){
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GPRS, mManagedStrustures.getActualStructure(mGprsStructIndex));
            }else
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MQTT, mManagedStrustures.getActualStructure(mMqttStructIndex));
        }catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    protected void updateFieldsFromData() {
        if(mSupportHTTP2) {
            updateSpinner(spnTlsMode, "TLS_MODE", mGprsStructIndex);
            updateSpinner(spnTlsVersion, "TLS_VERSION", mGprsStructIndex);
        }else {
            updateSpinner(spnTlsMode, "TLS", mMqttStructIndex);
            updateSpinner(spnTlsVersion, "TLS_VERSION", mMqttStructIndex);
        }
    }

    /**
     * Routes button clicks by view id to read, sync, pick or remove actions; each pick and remove
     * pair is bound to one file type slot, and an unknown id shows an error toast.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnReadFilesInfo) {
            readFilesInfo();
        } else if (id == R.id.btnUploadFiles) {
            startSynch();
        } else if (id == R.id.btnSelectServerCertificate) {
            openFile(ModemFileUploader.FileType.SERVER_CERTIFICATE);
        } else if (id == R.id.btnDeleteServerCertificate) {
            removeFile(ModemFileUploader.FileType.SERVER_CERTIFICATE);
        } else if (id == R.id.btnSelectClientCertificate) {
            openFile(ModemFileUploader.FileType.CLIENT_CERTIFICATE);
        } else if (id == R.id.btnDeleteClientCertificate) {
            removeFile(ModemFileUploader.FileType.CLIENT_CERTIFICATE);
        } else if (id == R.id.btnSelectClientKey) {
            openFile(ModemFileUploader.FileType.CLIENT_KEY);
        } else if (id == R.id.btnDeleteClientKey) {
            removeFile(ModemFileUploader.FileType.CLIENT_KEY);
        } else if (id == R.id.btnSelectIntermediateCertificate) {
            openFile(ModemFileUploader.FileType.INTERMEDIATE_CERTIFICATE);
        } else if(id== R.id.btnDeleteIntermediateCertificate){
            removeFile(ModemFileUploader.FileType.INTERMEDIATE_CERTIFICATE);
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();
        updateButtonsEnabling();
    }

    /**
     * Pending sync is checked first; only when nothing is pending are the files required by the
     * current TLS mode verified, and only if both checks pass does the parent goBack run.
     */
    @Override
    protected void goBack() {
        // Verifica se ci sono file non sincronizzati
        if(needsSync()){
            showSyncAlert();
        } else {
            ArrayList<String> notUploaded = checkFiles();
            if (notUploaded.size() > 0) {
                showCheckAlert(notUploaded);
            } else
                super.goBack();
        }

    }

    /**
     * Uses the same filter as startSynch: an entry needs sync when it is not on the modem yet or
     * is marked for deletion. An empty selection returns false.
     */
    private boolean needsSync(){
        for (Map.Entry<Integer, ModemFileUploader.FileDefinition> entry : selectedFiles.entrySet()) {
            ModemFileUploader.FileDefinition fileDefinition = entry.getValue();
            if(!fileDefinition.isUploaded() || fileDefinition.isToBeDeleted())
                return true;
        }

        return false;
    }

    /**
     * Maps the TLS mode spinner position to the files that mode needs, adding one more file per
     * step: 2 needs the server certificate, 3 adds the client certificate, 4 adds the client key,
     * 5 adds the intermediate certificate, and 0, 1 or any other position need none. Returns the
     * display names of the required files that are missing.
     */
    private ArrayList<String> checkFiles(){

        int tlsMode = spnTlsMode.getSelectedItemPosition();

        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        ArrayList<String> missing = new ArrayList<>();

        switch (tlsMode){
            case 2:
                ids.add(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_server_certificate));
                break;
            case 3:
                ids.add(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_server_certificate));
                ids.add(ModemFileUploader.FileType.CLIENT_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_client_certificate));
                break;
            case 4:
                ids.add(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_server_certificate));
                ids.add(ModemFileUploader.FileType.CLIENT_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_client_certificate));
                ids.add(ModemFileUploader.FileType.CLIENT_KEY.getId());
                names.add(getString(R.string.act_kpt_connection_tls_client_key));

                break;
            case 5:
                ids.add(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_server_certificate));
                ids.add(ModemFileUploader.FileType.CLIENT_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_client_certificate));
                ids.add(ModemFileUploader.FileType.CLIENT_KEY.getId());
                names.add(getString(R.string.act_kpt_connection_tls_client_key));
                ids.add(ModemFileUploader.FileType.INTERMEDIATE_CERTIFICATE.getId());
                names.add(getString(R.string.act_kpt_connection_tls_intermediate_certificate));
                break;
            default:
                // Nessun file richiesto
                break;

        }

        int id;
        String name;

        for (int i = 0; i < ids.size(); i++) {
            id = ids.get(i);
            name = names.get(i);

            // A slot counts as missing when nothing is selected or when the modem reported it with
            // size 0. Example: mode 3 with a non-empty uploaded server certificate and no client
            // certificate returns only the client certificate name.
            if (!selectedFiles.containsKey(id)
                    || (selectedFiles.get(id).isUploaded() && selectedFiles.get(id).getSize() == 0))
                missing.add(name);

        }

        return missing;
    }

    /**
     * Inside the anonymous dialog listeners super refers to the listener's superclass, so this
     * helper is how they reach the parent goBack and skip this class's checks.
     */
    private void superGoBack(){
        super.goBack();
    }

    /**
     * Offers three choices for unsynced changes: sync now, leave without syncing, or cancel and
     * stay.
     */
    private void showSyncAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_connection_tls_msg_what_before_exit_synch)
                .setCancelable(false)
                .setPositiveButton(R.string.act_kpt_connection_tls_btn_synch_files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Syncing does not leave the screen; the user must press back again once
                        // the upload has finished.
                        startSynch();
                    }
                })
                .setNegativeButton(R.string.act_kpt_connection_tls_btn_discard_files, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        superGoBack();
                    }
                }).setNeutralButton(R.string.btn_dont_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Joins the missing file names into one bullet per line, e.g. ["A", "B"] becomes "\n - A\n -
     * B", and passes it as the format argument of the message string.
     */
    private void showCheckAlert(ArrayList<String> notUploaded){

        String lines = "";
        for (String name : notUploaded)
            lines += "\n - " + name;
        String message = getString(R.string.act_kpt_connection_tls_msg_what_before_exit_mode, lines);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_dont_exit, new DialogInterface.OnClickListener() {
                    // The positive button keeps the user here so the missing files can be
                    // supplied; the negative button leaves anyway.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.act_kpt_connection_tls_btn_ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        superGoBack();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The slot is remembered before launching the picker because onActivityResult only receives
     * the path; the "pickFiles" extra asks the picker for files.
     */
    private void openFile(ModemFileUploader.FileType fileType) {
        mFileType = fileType;
        Intent intent = new Intent(this, FileFolderPickerActivity.class);
        intent.putExtra("pickFiles", true);
        startActivityForResult(intent, REQUEST_OPEN_FILE);
    }

    /**
     * Undoes a slot's state: an uploaded file is only marked for deletion so the next sync removes
     * it from the modem, while a picked but unsent file is replaced by the modem's copy if one is
     * known, or dropped. An empty slot is ignored.
     */
    private void removeFile(ModemFileUploader.FileType type) {

        int typeId = type.getId();

        ModemFileUploader.FileDefinition selectedFileDefinition = selectedFiles.get(typeId);

        if(selectedFileDefinition == null)
            return;

        if(selectedFileDefinition.isUploaded()){
            // Se è su strumento contrassegna il file per la cancellazione
            selectedFileDefinition.setToBeDeleted(true);
            selectedFiles.put(typeId,selectedFileDefinition);
            updateFilesGui();
        }else if (!selectedFileDefinition.isUploaded()){
            // Il file è stato selezionato ma non caricato quindi si ripristina con
            // il file presente sullo strumento (se c'è) oppure lo si rimuove dalla selezione
            ModemFileUploader.FileDefinition fileDefinition = instrumentFiles.get(typeId);
            if(fileDefinition!=null){
                selectedFiles.put(typeId, fileDefinition);
            } else {
                selectedFiles.remove(typeId);
            }
            updateFilesGui();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only successful picker results are handled; the picker returns the chosen path under the
        // "data" extra.
        if(requestCode == REQUEST_OPEN_FILE && resultCode == Activity.RESULT_OK){
            Bundle bundle = resultData.getExtras();
            String filePath = bundle.getString("data");
            storeFileInfo(filePath);
        }
    }

    /**
     * Until a read completes both file maps are empty and every slot shows as unknown, so the user
     * is offered a read as soon as the screen opens.
     */
    private void askForReadFilesInfo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Per conoscere i file caricati sullo strumento è necessario eseguire una lettura delle informazioni sul modem. Vuoi seguirla ora?")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        readFilesInfo();
                    }
                })
                .setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The case state check is stopped while the modem is busy and restarted either on an immediate
     * failure here or when the result arrives in onProcessFinish under REQUEST_READ_FILES_INFO.
     */
    public void readFilesInfo() {

        ModemFileUploader uploader = new ModemFileUploader.Builder(mInstrumentConnection, this).create();
        try {
            mWaitProgressDialog.show("Avvio lettura info files...", 0);
            stopCaseStateCheck();
            uploader.readFilesInfo(REQUEST_READ_FILES_INFO);
        } catch (Exception e) {
            startCaseStateCheck();
            mWaitProgressDialog.hide();
            makeAlertDialog(R.string.err_general, e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Builds a definition for the remembered slot from the picked path and loads its content. The
     * name is the text after the last '/', e.g. "/sdcard/certs/ca.pem" gives "ca.pem", and a path
     * without '/' is used whole.
     */
    private void storeFileInfo(String filePath){
            Uri uri = Uri.fromFile(new File(filePath));
            String name = filePath.substring(filePath.lastIndexOf('/')+1);

            ModemFileUploader.FileDefinition newFileDefinition = new ModemFileUploader.FileDefinition(mFileType, uri, name);

            try {
                // Marked as not uploaded so needsSync and startSynch pick it up; if reading the
                // file fails, an alert is shown and the previous selection for the slot is kept.
                newFileDefinition.setUploaded(false);
                newFileDefinition.readFile(this);
            } catch (Exception e) {
                makeAlertDialog(R.string.dialog_error, e.getMessage());
                return;
            }

            selectedFiles.put(mFileType.getId(), newFileDefinition);
            updateFilesGui();

    }

    /**
     * Refreshes the four file slots in a fixed order that pairs each type id with its label. An
     * absent slot shows the unknown text; an uploaded non-empty file shows its name; an uploaded
     * empty file shows the not-loaded text; a local file shows its name in the not-uploaded color;
     * a file marked for deletion is struck through with its own color, which overrides the others.
     */
    private void updateFilesGui() {

        int ids[] = { ModemFileUploader.FileType.SERVER_CERTIFICATE.getId(),
                ModemFileUploader.FileType.CLIENT_CERTIFICATE.getId(),
                ModemFileUploader.FileType.CLIENT_KEY.getId(),
                ModemFileUploader.FileType.INTERMEDIATE_CERTIFICATE.getId()};

        TextView[] fileDescriptionTextViews = {txtServerCertificateDescription,
                txtClientCertificateDescription,
                txtClientKeyDescription,
                txtIntermediateCertificateDescription};

        String name;
        int color;

        int colorUnknown = getResources().getColor(R.color.colorUnknown);
        int colorUploaded = getResources().getColor(R.color.colorUploaded);
        int colorNotUploaded = getResources().getColor(R.color.colorNotUploaded);
        int colorToBeDeleted = getResources().getColor(R.color.colorToBeDeleted);

        for (int i = 0; i < ids.length; i++) {
            int typeId = ids[i];
            if(selectedFiles.containsKey(typeId)){
                ModemFileUploader.FileDefinition selectedFileDefinition = selectedFiles.get(typeId);
                name = selectedFileDefinition.getFileName();

                if(selectedFileDefinition.isUploaded()){

                    if(selectedFileDefinition.getSize()!=0){
                        color = colorUploaded;
                    } else {
                        name = getString(R.string.act_kpt_connection_tls_file_not_loaded);
                        color = colorUnknown;
                    }

                } else {
                    color = colorNotUploaded;
                }

                if(selectedFileDefinition.isToBeDeleted()){
                    // The strike-through flag is set or cleared on every refresh because the same
                    // TextView is reused as the slot changes state.
                    fileDescriptionTextViews[i].setPaintFlags(fileDescriptionTextViews[i].getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    color = colorToBeDeleted;
                }else
                    fileDescriptionTextViews[i].setPaintFlags(fileDescriptionTextViews[i].getPaintFlags() &(~ Paint.STRIKE_THRU_TEXT_FLAG));


            }else {
                name = getString(R.string.act_kpt_connection_tls_file_unknown);
                color = colorUnknown;
            }

            // The label is parsed as HTML, so any markup in the names or resource strings is
            // rendered rather than shown as text.
            fileDescriptionTextViews[i].setText(Html.fromHtml(name));
            fileDescriptionTextViews[i].setTextColor(color);
        }
    }


    /**
     * Sends every selected entry that is not uploaded or is marked for deletion to the uploader in
     * one call; the result comes back in onProcessFinish under REQUEST_START_UPLOAD.
     */
    public void startSynch() {

        ArrayList<ModemFileUploader.FileDefinition> files = new ArrayList<>();

        // Filtra solo i file da sincronizzare
        for (Map.Entry<Integer, ModemFileUploader.FileDefinition> entry : selectedFiles.entrySet()) {
            ModemFileUploader.FileDefinition fileDefinition = entry.getValue();

            if(!fileDefinition.isUploaded() || fileDefinition.isToBeDeleted())
                files.add(fileDefinition);
        }

        // With nothing pending an info alert is shown and no connection work starts.
        if(files.size() == 0){
            makeAlertDialog(R.string.dialog_info, "Nessun file da sincronizzare");
            return;
        }

        mWaitProgressDialog.show("Avvio sincronizzazione dei file...", 0);
        stopCaseStateCheck();
        ModemFileUploader uploader = new ModemFileUploader.Builder(mInstrumentConnection, this).create();

        // Only an unknown host error is caught here; it restarts the case state check and closes
        // the progress dialog that was opened before the call.
        try {
            uploader.startSynch(REQUEST_START_UPLOAD, files.toArray(new ModemFileUploader.FileDefinition[0]));
        } catch (UnknownHostException e) {
            startCaseStateCheck();
            e.printStackTrace();
            mWaitProgressDialog.hide();
            Utils.errorToast(e.getMessage());
        }
    }

    /**
     * Both requests are handled the same way: the case state check is resumed, and on success the
     * definitions the uploader returned overwrite both maps slot by slot, while slots absent from
     * the returned array keep their previous entries.
     */
    @Override
    public void onProcessFinish(AsyncResponse response, int fromInterface) {
        super.onProcessFinish(response, fromInterface);

        switch (fromInterface) {
            case REQUEST_READ_FILES_INFO:
            case REQUEST_START_UPLOAD: {
                startCaseStateCheck();
                if (!response.isError()) {
                    ModemFileUploader.FileDefinition[] definitions = ((ModemFileUploader.FileDefinition[]) response.getData());
                    for (int j = 0; j < definitions.length; j++) {
                        instrumentFiles.put(definitions[j].getFileType().getId(), definitions[j]);
                        // Storing the same returned definition in both maps makes the selection
                        // match the modem again, which clears pending upload and deletion marks
                        // for those slots.
                        selectedFiles.put(definitions[j].getFileType().getId(), definitions[j]);
                    }
                    updateFilesGui();
                    mWaitProgressDialog.hide();
                    Utils.infoToast(R.string.dialog_done);
                } else {
                    mWaitProgressDialog.hide();
                    makeAlertDialog(R.string.err_general, response.getErrorMessage());
                }
            }
            break;
        }
    }

    /**
     * Progress from the uploader arrives as the first argument: a ProgressUpdate drives the wait
     * dialog directly, while a String is an instrument message decoded for display; an empty
     * argument list is ignored.
     */
    @Override
    public void onProcessUpdate(int fromInterface, Object... objects) {
        super.onProcessUpdate(fromInterface, objects);
        if (objects.length > 0) {
            Object obj = objects[0];
            if (obj instanceof ModemFileUploader.ProgressUpdate)
                ((ModemFileUploader.ProgressUpdate) obj).updateWaitProgressDialog(mWaitProgressDialog);
            else if (obj instanceof String) {
                String string = mInstrumentMessageUtil.decodeInstrumentMessage(objects[0].toString());
                mWaitProgressDialog.updateMessage(string);
            }
        }
    }
}
