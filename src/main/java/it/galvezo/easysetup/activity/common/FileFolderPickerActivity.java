/*
 * Lets the user browse storage volumes and folders, then returns a chosen folder, or a file when
 * pickFiles is set, to the caller in the "data" extra of the launching intent. onCreate reads the
 * optional title, location and pickFiles extras, falling back to the last folder stored in
 * AppSettingService. It then obtains storage access: runtime read/write permissions up to API 29,
 * all-files access above it. Once access is available, loadAvailableStorages shows the storage
 * list and, if a start folder is known, loadLists replaces it with that folder's contents.
 * mFolderAndFileList backs the list shown by showList and is indexed by listClick, while
 * mIsStorageRoot tells goBack whether the storage list is on screen.
 */
package it.galvezo.easysetup.activity.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.lib.adapter.FileFolderArrayAdapter;
import it.galvezo.easysetup.service.kpt.AppSettingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileFolderPickerActivity extends Activity {

    ListView lstFileFolder;
    Button btnSelect;
    Intent mReceivedIntent;
    /**
     * Absolute path of the folder being shown, empty when none is set; listClick builds child and
     * file paths by appending a separator and a name to it.
     */
    String mCurrentLocation;
    /**
     * Current rows of the list view, in the same order as the adapter, so a click position indexes
     * straight into it; in a folder view index 0 is the parent-folder entry.
     */
    ArrayList<FileFolder> mFolderAndFileList;

    AppSettingService mAppSettingService;

    /**
     * When true, files are listed and tapping one finishes with its path, and the select button is
     * hidden; when false only folders are listed.
     */
    boolean mPickFiles;
    String mRootLocation;
    /**
     * Volume root paths built by loadAvailableStorages; goBack returns to the storage list when
     * the current folder equals one of them.
     */
    ArrayList<String> mRootLocations;

    private final int REQUEST_PERMISSION = 550;
    private final int REQUEST_FULL_ACCESS = 560;
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    boolean mIsResumeAfterPermission = false;
    /**
     * True while the storage list rather than a folder is shown; goBack does nothing in that
     * state.
     */
    boolean mIsStorageRoot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_folder_picker);

        // The media state must be mounted, read-write or read-only, before any browsing; otherwise
        // an error dialog closes the picker with RESULT_CANCELED.
        if (!isExternalStorageReadable()) {
            // errore
            closeWithError("ERR 10 - Storage access permission not given");
            return;
        }

        // Settings store, used here only for the last-seen folder.
        mAppSettingService = new AppSettingService(getApplicationContext());

        mRootLocation = "";
        mCurrentLocation = "";

        lstFileFolder = (ListView)findViewById(R.id.lstFileFolder);
        btnSelect = (Button)findViewById(R.id.btnSelect);

        String title = null;
        try {
            mReceivedIntent = getIntent();
            if (mReceivedIntent.hasExtra("title"))
            {
                Bundle extras = mReceivedIntent.getExtras();
                title = extras.getString("title");
            }

            // An explicit location is used only if that path exists; when the extra is present but
            // the path is missing, mCurrentLocation stays empty and the stored last folder is not
            // consulted.
            if (mReceivedIntent.hasExtra("location")) {
                Bundle extras = mReceivedIntent.getExtras();
                String location = extras.getString("location");
                if (location != null) {
                    File params = new File(location);
                    if (params.exists()) {
                        mCurrentLocation = location;
                    }
                }
            }
            else {
                // carica l'ultima cartella usata
                String location = loadLastSeenFolder();
                if (!"".equals(location)) {
                    File locationFile = new File(location);
                    if (locationFile.exists()) {
                        mCurrentLocation = location;
                    }
                }
            }

            // pickFiles is read inside the try block, so an exception thrown earlier in it leaves
            // mPickFiles false, which means folder mode.
            if (mReceivedIntent.hasExtra("pickFiles")) {
                Bundle extras = mReceivedIntent.getExtras();
                mPickFiles = extras.getBoolean("pickFiles");
                if (mPickFiles) {
                    btnSelect.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // permessi
        if (Build.VERSION.SDK_INT <= 29) {
            // richiede storage permission se API <= 29
            boolean granted = true;
            // The loop stops at the first permission that is not granted.
            for (int i = 0; (i < PERMISSIONS.length) && granted; i++) {
                granted = checkSelfPermission(PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
            }

            if (granted) {
                loadAvailableStorages();
                if (!"".equals(mCurrentLocation))
                    loadLists(mCurrentLocation);
            }
            else {
                // The lists are loaded later, in onRequestPermissionsResult, once the user
                // answers.
                requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
            }
        }
        else {
            // richiede manage all files permission se API > 29
            if (Environment.isExternalStorageManager()) {
                loadAvailableStorages();
                if (!"".equals(mCurrentLocation))
                    loadLists(mCurrentLocation);
            }
            else {
                // The lists are loaded in onActivityResult when the settings screen returns.
                showFileAccessPermissionDialog();
            }
        }

        // A caller-supplied title takes precedence over the default title for the current mode.
        if (title != null) {
            setTitle(title);
        }
        else if (mPickFiles) {
            setTitle(R.string.act_file_folder_picker_select_file);
        }
        else {
            setTitle(R.string.act_file_folder_picker_select_folder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // Every requested permission must have a grant result and all must be granted; a
            // shorter results array counts as a denial and closes the picker.
            boolean granted = grantResults.length == PERMISSIONS.length;
            for (int i = 0; (i < PERMISSIONS.length) && granted; i++) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }

            if (!granted) {
                closeWithError("ERR 15 - Storage access permission not given");
            }
            else {
                loadAvailableStorages();
                if (!"".equals(mCurrentLocation))
                    loadLists(mCurrentLocation);
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_FULL_ACCESS) {
            // The lists are loaded whatever the user chose in settings; the result code is not
            // examined.
            loadAvailableStorages();
            if (!"".equals(mCurrentLocation))
                loadLists(mCurrentLocation);
        }
    }

    /**
     * Button handler; ids other than cancel and select are ignored.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancel) {
            cancel();
        }
        else if (id == R.id.btnSelect) {
            select();
        }
    }


    boolean isExternalStorageReadable(){

        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Lists the entries of currentLocation and shows them: a parent-folder entry first, then the
     * folders sorted by name, then, in file mode, the files sorted by name. Any exception is
     * swallowed, which leaves the previous list on screen.
     */
    void loadLists(String currentLocation) {

        try{
            File filelist = new File(currentLocation);
            if (filelist.isDirectory() == false) {
                exit();
            }

            File[] accessFiles = filelist.listFiles();
            // Besides moving mCurrentLocation up, nothing is reloaded, so the list on screen stays
            // as it was; for example, /storage/X/locked becomes /storage/X.
            if (accessFiles == null) {
                // cartella non leggibile: si imposta la cartella padre come corrente
                mCurrentLocation = getParentFolder(currentLocation);

                // da qui non andare avanti
                return;
            }

            // Reset once the folder is readable so goBack walks folders again instead of staying
            // on the storage list.
            mIsStorageRoot = false;

            ArrayList<FileFolder> folderList = new ArrayList<>();
            ArrayList<FileFolder> fileList = new ArrayList<>();
            // Anything that is not a directory counts as a file.
            for (File item : accessFiles) {
                if (item.isDirectory()) {
                    folderList.add(new FileFolder(item.getName(), FileFolder.Type.FOLDER));
                }
                else {
                    // i file sono mostrati solo se richiesto
                    fileList.add(new FileFolder(item.getName(), FileFolder.Type.FILE));
                }
            }

            Collections.sort(folderList, comparatorAscending);

            // la lista contiene cartelle e file
            mFolderAndFileList = new ArrayList<FileFolder>();

            // aggiunge cartella padre
            mFolderAndFileList.add(new FileFolder(getString(R.string.act_file_folder_picker_parent_folder), FileFolder.Type.FOLDER));

            // aggiunge cartelle
            mFolderAndFileList.addAll(folderList);

            if (mPickFiles) {
                // aggiunge file
                Collections.sort(fileList, comparatorAscending);
                mFolderAndFileList.addAll(fileList);
            }

            // mostra la lista
            showList();

        } catch (Exception e) {
        }
    }

    /**
     * Builds the storage list from the app's external files directories, one per volume; null
     * entries, which stand for volumes that are not available, are skipped.
     */
    private void loadAvailableStorages() {

        // Set first so that goBack ignores back presses while the storage list is shown.
        mIsStorageRoot = true;

        mRootLocations = new ArrayList<>();
        ArrayList<FileFolder> storageList = new ArrayList<>();
        File[] accessFiles = ContextCompat.getExternalFilesDirs(this, null);
        for (int i = 0; i < accessFiles.length; i++) {
            File file = accessFiles[i];

            if (file != null) {
                String path = file.getAbsolutePath();

                // rimuove ultima parte del path dopo cui ci sono i permessi di accesso
                String temp = path.replaceAll("/Android/data/" + getPackageName() + "/files", "");
                mRootLocations.add(temp);
                String name;

                FileFolder.Type type;
                // Only the primary emulated volume is labelled internal memory; every other path
                // is labelled external.
                if (path.startsWith("/storage/emulated/0")) {
                    // memoria interna
                    name = getString(R.string.act_file_folder_picker_internal_memory);
                    type = FileFolder.Type.STORAGE_INTERNAL;
                }
                else {
                    // memoria esterna
                    name = getString(R.string.act_file_folder_picker_external_memory);
                    type = FileFolder.Type.STORAGE_EXTERNAL;
                }

                // aggiunge memoria alla lista
                storageList.add(new FileFolder(temp, name, type));
            }
        }

        // la lista contiene le memorie disponibili
        mFolderAndFileList = new ArrayList<>();

        // aggiunge memorie
        mFolderAndFileList.addAll(storageList);

        // mostra la lista
        showList();
    }

    /**
     * Applies the same internal/external labelling rule as loadAvailableStorages, keyed on the
     * path prefix.
     */
    private String getStorageName(String path) {
        String name;
        if (path.startsWith("/storage/emulated/0")) {
            name = getString(R.string.act_file_folder_picker_internal_memory);
        }
        else {
            name = getString(R.string.act_file_folder_picker_external_memory);
        }
        return name;
    }

    /**
     * Non-cancelable dialog whose only button opens the per-app all-files-access settings. If that
     * intent cannot be started, the general all-files settings screen opens instead. Either way
     * the result comes back to onActivityResult with REQUEST_FULL_ACCESS.
     */
    private void showFileAccessPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info)
                .setMessage(R.string.act_file_folder_picker_msg_needs_file_access_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Uri uri = Uri.parse("package:it.galvezo.easysetup");
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // setData replaces the URI given to the constructor with one
                                    // built from the runtime package name.
                                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                                    startActivityForResult(intent, REQUEST_FULL_ACCESS);
                                } catch (Exception ex){
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                    startActivityForResult(intent, REQUEST_FULL_ACCESS);
                                }
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every list rebuild saves mCurrentLocation as the last folder. This includes rebuilds from
     * loadAvailableStorages, which leaves mCurrentLocation unchanged.
     */
    private void showList() {
        storeLastSeenFolder(mCurrentLocation);
        try {
            FileFolderArrayAdapter arrayAdapter = new FileFolderArrayAdapter(this, mFolderAndFileList);
            lstFileFolder.setAdapter(arrayAdapter);
            lstFileFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listClick(position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked entry's type: a file ends the picker only in file mode, while a
     * storage or a folder becomes the new current location.
     */
    private void listClick(int position) {
        FileFolder loadedFileFolder = mFolderAndFileList.get(position);

        if (loadedFileFolder.isFile() && mPickFiles) {
            // la selezione e  su un file, si termina subito con la selezione
            String itemLoc = String.format("%s%s%s",
                    mCurrentLocation,
                    File.separator,
                    loadedFileFolder.getName());

            // risposta
            mReceivedIntent.putExtra("data", itemLoc);
            setResult(RESULT_OK, mReceivedIntent);
            finish();
        }
        else if (loadedFileFolder.isStorage()) {
            // selezione su una memoria disponibile, la carica
            mCurrentLocation = loadedFileFolder.getName();
            loadLists(mCurrentLocation);
        }
        else if (loadedFileFolder.isFolder()) {
            // selezione su una cartella
            if (position == 0) {
                // cartella padre, carica cartella padre corrente
                goBack();
            }
            else {
                // aggiunge la cartella selezionata e la mostra
                String itemLoc = mCurrentLocation + File.separator + loadedFileFolder.getName();
                mCurrentLocation = itemLoc;
                loadLists(mCurrentLocation);
            }
        }
    }


    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Steps up one level: from a volume root to the storage list, from any deeper folder to its
     * parent, and closes the picker when no folder is set.
     */
    public void goBack() {
        if (mIsStorageRoot) {
            // se le memorie disponibili sono già mostrate, non cambia
            return;
        }

        // Checked before the empty case, so going back from a volume root shows the storage list
        // instead of walking up past the root.
        if (mRootLocations.contains(mCurrentLocation)) {
            // mostra le memorie disponibili
            loadAvailableStorages();
        }
        else if ("".equals(mCurrentLocation) || "/".equals(mCurrentLocation)) {
            // esce se non c'è cartella precendente
            exit();
        }
        else {
            // torna alla cartella padre
            mCurrentLocation = getParentFolder(mCurrentLocation);
            loadLists(mCurrentLocation);
        }
    }

    private String getParentFolder(String folder) {
        // Cuts at the last '/'; for example, /storage/emulated/0/DCIM gives /storage/emulated/0,
        // and a top-level path such as /data gives an empty string, which goBack treats as no
        // folder.
        return folder.substring(0, folder.lastIndexOf('/'));
    }

    /**
     * Returns the caller's own intent with RESULT_CANCELED and closes the picker.
     */
    void exit() {
        setResult(RESULT_CANCELED, mReceivedIntent);
        finish();
    }

    /**
     * mkdirs also creates missing parents, and the folder is reloaded whether or not it succeeded.
     */
    void createNewFolder(String folderName) {
        try{
            File file = new File(mCurrentLocation+File.separator+folderName);
            file.mkdirs();
            loadLists(mCurrentLocation);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error:"+e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Case-sensitive name order from String.compareTo, shared by the folder and file sorts;
     * uppercase ASCII names come before lowercase ones.
     */
    Comparator<FileFolder> comparatorAscending = new Comparator<FileFolder>() {

        @Override
        public int compare(FileFolder file1, FileFolder file2) {

            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * Asks for a folder name and hands it to createNewFolder; Cancel only dismisses the dialog.
     */
    public void newFolderDialog(View v) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Enter Folder Name");
        final EditText input = new EditText(this);
        dialog.setView(input);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createNewFolder(input.getText().toString());
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });

        dialog.show();
    }

    /**
     * Folder mode returns mCurrentLocation in the "data" extra with RESULT_OK; in file mode the
     * user has to tap a file instead.
     */
    public void select() {
        if(mPickFiles) {
            Toast.makeText(this, "You have to select a file", Toast.LENGTH_LONG).show();
        }
        else if (mReceivedIntent != null) {
            mReceivedIntent.putExtra("data", mCurrentLocation);
            setResult(RESULT_OK, mReceivedIntent);
            finish();
        }
    }

    public void cancel() {
        exit();
    }

    /**
     * Non-cancelable error dialog; its OK button cancels the picker through exit.
     */
    private void closeWithError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.err_system)
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exit();
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    private String loadLastSeenFolder() {
        // Reads LAST_SELECTED_FOLDER; onCreate treats an empty value as no folder.
        return mAppSettingService.read("LAST_SELECTED_FOLDER").getValue();
    }

    private void storeLastSeenFolder(String folder) {
        try {
            // A failure to store the last folder is ignored and browsing continues.
            mAppSettingService.set("LAST_SELECTED_FOLDER", folder);
        }
        catch (Exception ex) {
        }
    }

}
