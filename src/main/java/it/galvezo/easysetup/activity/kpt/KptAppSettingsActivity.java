/*
 * Shows the app's settings screen, where each spinner change is saved at once through
 * AppSettingService and the screen is re-read from stored settings by updateGuiValues. Choosing
 * the export folder either stores one of two fixed folders or, after a storage-permission check,
 * opens a folder picker whose result comes back in onActivityResult. The update button asks a
 * WebService for a newer build, and onProcessFinish receives that reply as the delegate. When a
 * download is confirmed, DownloadFileAsync reports progress, completion or cancellation through
 * the same delegate callbacks, and a finished download is handed to the system package installer.
 * The request-code constants route each of these asynchronous replies to its branch, and fields
 * such as mApkUrl and mApkName carry data from one step to the next.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.AppSettingsIniActivity;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitProgressStoppableDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.dao.entity.AppSetting;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.DownloadFileAsync;
import it.galvezo.easysetup.lib.SpinnerReselect;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.WebService;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class KptAppSettingsActivity extends ActivityBase implements AsyncManager
{
    /**
     * Log tag for this screen; the permission-denied logs use their own tag.
     */
    private static final String TAG = "KptAppSettingsActivity";

    /**
     * Request codes must stay distinct, because onActivityResult, onRequestPermissionsResult and
     * onProcessFinish each pick a branch by code alone.
     */
    private static final int INTENT_FOLDER = 290;
    private static final int REQUEST_DOWNLOAD_PERMISSION = 274;
    private static final int REQUEST_FOLDER_PERMISSION = 275;
    private static final int REQUEST_DOWNLOAD_APK = 306;
    private static final int REQUEST_REMOTE_CHECK_UPDATE = 305;
    /**
     * Field initializers run before onCreate, so these three paths are fixed per instance;
     * updateGuiValues compares the stored export path with them by exact string equality.
     */
    private final String mStorageRoot = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * App-private Documents folder, offered as export-folder choice 0.
     */
    private final String mDocumentAppFolder = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    /**
     * Public Downloads folder, offered as export-folder choice 1.
     */
    private final String mDownloadFolder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    private AppSettingService mAppSettingService;
    private TextView txtAppVersionValue, txtDbVersionValue, txtInstallationIdValue, txtExportFolder;
    private Spinner spnCheckUpdate, spnKeepAwake, spnProfileSaving, spnLanguage, spnTimeFormat, spnDateFormat;
    private Button btnOpenSite, btnCheckAppUpdate;
    private WaitDialog mWaitDialog;
    private WaitProgressStoppableDialog mWaitProgressDialog;
    private SpinnerReselect spnExportFolder;
    /**
     * When true, the next selection event from the export-folder spinner is swallowed once, so
     * that a selection set by code does not save a path or reopen the picker; it is raised before
     * each call to updateGuiValues.
     */
    private boolean mBlockListener;
    /**
     * Filled from the update-check reply and read later by doDownloadApk, the installer step and
     * the cancel cleanup; mApkName is stored only after isInsideFolder accepts it.
     */
    private String mApkUrl;
    private String mApkName;
    private File mLocalDownloadFolder;
    private ArrayAdapter adpLanguage;
    private ArrayAdapter adpTimeFormat;
    private ArrayAdapter adpDateFormat;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_app_settings);

        mAppSettingService = new AppSettingService(getApplicationContext());
        // Indeterminate dialog shown while the remote update check runs, and hidden when its reply
        // or cancellation arrives.
        mWaitDialog = new WaitDialog(KptAppSettingsActivity.this);
        mWaitDialog.setCancelable(false);
        mWaitDialog.setTitle(R.string.dialog_one_moment);

        Method abortMethod = null;
        try
        {
            // getMethod only finds public methods, so abortDownload must stay public and keep this
            // name; if the lookup fails, the stoppable dialog gets a null Method.
            abortMethod = KptAppSettingsActivity.class.getMethod("abortDownload");
        } catch (NoSuchMethodException e)
        {
            Log.d(TAG, "method exception");
            e.printStackTrace();
        }
        mWaitProgressDialog = new WaitProgressStoppableDialog(KptAppSettingsActivity.this, abortMethod);
        mWaitProgressDialog.setCancelable(false);
        mWaitProgressDialog.setTitle(R.string.dialog_one_moment);

        txtAppVersionValue = (TextView) findViewById(R.id.txtAppVersionValue);
        txtDbVersionValue = (TextView) findViewById(R.id.txtDbVersionValue);
        txtInstallationIdValue = (TextView) findViewById(R.id.txtInstallationIdValue);
        spnCheckUpdate = (Spinner) findViewById(R.id.spnCheckUpdate);
        spnKeepAwake = (Spinner) findViewById(R.id.spnKeepAwake);
        txtExportFolder = (TextView) findViewById(R.id.txtExportFolder);
        spnExportFolder = (SpinnerReselect) findViewById(R.id.spnExportFolder);
        spnProfileSaving = (Spinner) findViewById(R.id.spnProfileSaving);
        btnOpenSite = (Button) findViewById(R.id.btnOpenSite);
        btnCheckAppUpdate = (Button) findViewById(R.id.btnCheckAppUpdate);


        // One shared listener serves all four spinners and tells them apart by view id.
        spnCheckUpdate.setOnItemSelectedListener(spnListener);
        spnKeepAwake.setOnItemSelectedListener(spnListener);
        spnProfileSaving.setOnItemSelectedListener(spnListener);
        spnExportFolder.setOnItemSelectedListener(spnListener);

        // Raised so the selection that updateGuiValues sets on the export-folder spinner is not
        // treated as a user choice.
        mBlockListener = true;
        updateGuiValues();
    }

    private AdapterView.OnItemSelectedListener spnListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            String key;
            String value;

            int spinnerId = parent.getId();
            if (spinnerId == R.id.spnCheckUpdate)
            {
                key = "UPDATE_MODE";
                value = AppSettingService.VAL_UPDATE_MODE.values()[pos].toString();
            }
            else if (spinnerId == R.id.spnKeepAwake)
            {
                key = "KEEP_AWAKE";
                value = AppSettingService.VAL_KEEP_AWAKE.values()[pos].toString();
                // The keep-screen-on flag is applied to this window right away, in addition to
                // being saved.
                if (value.equals(AppSettingService.VAL_KEEP_AWAKE.YES.toString())) {
                    KptAppSettingsActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    KptAppSettingsActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            else if (spinnerId == R.id.spnProfileSaving)
            {
                key = "SAVE_PROFILE";
                value = AppSettingService.VAL_SAVE_PROFILE.values()[pos].toString();
            }
            else if (spinnerId == R.id.spnExportFolder)
            {
                // The first event after the flag is raised comes from code, not from the user; it
                // clears the flag and saves nothing.
                if (mBlockListener) {
                    mBlockListener = false;
                    return;
                }
                updateExportFolder(pos);
                return;
            }
            else
            {
                Utils.errorToast(getString(R.string.dialog_unmanaged_error, "undefined spinner " + view.getId()));
                return;
            }
            // Only the three enum-backed spinners reach this point; a failed write shows a toast
            // and leaves the spinner where the user put it.
            try {
                mAppSettingService.set(key, value);
            } catch (Exception e) {
                Utils.errorToast(R.string.act_kpt_app_settings_err_saving);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {}
    };


    /**
     * Handles a user choice on the export-folder spinner: 0 stores the app Documents folder, 1
     * stores the public Downloads folder, and 2 starts the folder picker, first asking for storage
     * permission on API 23 and above if it is missing.
     */
    private void updateExportFolder(int pos)
    {
        String newValue = "";

        if (pos == 2) // Cerca cartella
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                String[] neededPermissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // Without write permission the request is made and this method returns;
                // onRequestPermissionsResult then opens the picker or restores the spinner.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(neededPermissions, REQUEST_FOLDER_PERMISSION);
                    return;
                }
                openSelectFolderActivity();
            } else {
                openSelectFolderActivity();
            }
            return;
        }

        // An unexpected position leaves newValue as an empty string, which is then stored as the
        // path.
        switch (pos)
        {
            case 0:
                newValue = mDocumentAppFolder;
                break;

            case 1:
                newValue = mDownloadFolder;
                break;
        }
        try {
            mAppSettingService.set("EXPORT_FOLDER_PATH", newValue);
            // The label is updated only when the save succeeds, so on failure it keeps showing the
            // previous path.
            updateTxtExportFolder(newValue);
        } catch (java.lang.Exception e) {
            Utils.errorToast(R.string.act_kpt_app_settings_err_saving);
        }
    }

    private void openSelectFolderActivity()
    {
        startActivityForResult(new Intent(this, FileFolderPickerActivity.class), INTENT_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both outcomes refresh the GUI; when the picker is cancelled, that refresh moves the
        // spinner back to the position matching the path still stored.
        if (requestCode == INTENT_FOLDER)
        {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The picker returns the chosen directory as the extra "data".
                String selectedDir = bundle.getString("data");
                try {
                    mAppSettingService.set("EXPORT_FOLDER_PATH", selectedDir);
                    mBlockListener = true;
                    updateGuiValues();
                } catch (java.lang.Exception e) {
                    Utils.errorToast(R.string.act_kpt_app_settings_err_saving);
                }
            } else {
                mBlockListener = true;
                updateGuiValues();
            }
        }
    }

    /**
     * Re-reads every setting and pushes it into the views; the version label, database version and
     * installation id are display-only.
     */
    private void updateGuiValues()
    {
        AppSettingService appSettingService = new AppSettingService(KptAppSettingsActivity.this);
        AppSetting appSetting;

        txtAppVersionValue.setText("1.8.19 (25080109)");
        txtDbVersionValue.setText(String.valueOf(DBManager.DATABASE_VERSION));
        appSetting = appSettingService.read("APP_INSTALLATION_ID");
        txtInstallationIdValue.setText(appSetting.getValue());

        String buttonTitleId, buttonBackgroundId;
        AppSetting lastAvailableVersion = appSettingService.read("LAST_AVAILABLE_VERSION");
        boolean updatesAvailable = false;
        try {
            // A stored value that is null or not numeric leaves updatesAvailable false; a stored
            // value of the literal build code plus one makes it true, while an equal value does
            // not.
            updatesAvailable = (Long.parseLong(lastAvailableVersion.getValue()) > 25080109L);
        } catch (java.lang.Exception e) {}

        if (updatesAvailable)
        {
            buttonBackgroundId = "@drawable/btn_rounded_alert";
            buttonTitleId = getString(R.string.act_kpt_app_settings_btn_app_update_available);
        }
        else
        {
            buttonBackgroundId = "@drawable/btn_rounded";
            buttonTitleId = getString(R.string.act_kpt_app_settings_btn_check_app_update);
        }
        // getIdentifier accepts the full "@drawable/name" form, so the background is chosen by
        // name at run time.
        int buttonBackgroundJId = getResources().getIdentifier(buttonBackgroundId, null, getPackageName());
        Drawable buttonBackground = getResources().getDrawable(buttonBackgroundJId);
        btnCheckAppUpdate.setText(buttonTitleId);
        btnCheckAppUpdate.setBackground(buttonBackground);

        String valOnSystem = mAppSettingService.read("UPDATE_MODE").getValue();
        // valueOf throws unless the stored string is exactly the name of a constant, so these
        // settings must hold enum names.
        AppSettingService.VAL_UPDATE_MODE enumUpdateMode = AppSettingService.VAL_UPDATE_MODE.valueOf(valOnSystem);
        spnCheckUpdate.setSelection(enumUpdateMode.ordinal());

        valOnSystem = mAppSettingService.read("KEEP_AWAKE").getValue();
        AppSettingService.VAL_KEEP_AWAKE enumKeepAwake = AppSettingService.VAL_KEEP_AWAKE.valueOf(valOnSystem);
        spnKeepAwake.setSelection(enumKeepAwake.ordinal());

        valOnSystem = mAppSettingService.read("EXPORT_FOLDER_PATH").getValue();
        updateTxtExportFolder(valOnSystem);
        // Exact matches pick position 0 or 1; any other path, for example one returned by the
        // picker, shows position 2.
        int valOnSpinner = 0;
        if (mDocumentAppFolder.equals(valOnSystem)) {
            valOnSpinner = 0;
        } else if (mDownloadFolder.equals(valOnSystem)) {
            valOnSpinner = 1;
        } else {
            valOnSpinner = 2;
        }
        spnExportFolder.setSelection(valOnSpinner);

        valOnSystem = mAppSettingService.read("SAVE_PROFILE").getValue();
        AppSettingService.VAL_SAVE_PROFILE enumProfileSaving = AppSettingService.VAL_SAVE_PROFILE.valueOf(valOnSystem);
        spnProfileSaving.setSelection(enumProfileSaving.ordinal());
    }

    /**
     * Shortens paths under the external storage root for display: with root "/storage/emulated/0",
     * the value "/storage/emulated/0/Download" becomes the localized internal-memory label
     * followed by "/Download".
     */
    private void updateTxtExportFolder(String valOnSystem)
    {
        if (valOnSystem.startsWith(mStorageRoot)) {
            valOnSystem = getString(R.string.act_file_folder_picker_internal_memory) + valOnSystem.substring(mStorageRoot.length());
        }
        txtExportFolder.setText(getString(R.string.act_kpt_app_settings_export_folder, valOnSystem));
    }

    /**
     * Click handler for the screen's buttons, dispatched by view id; any other id shows a
     * not-managed toast.
     */
    public void doClick(View view)
    {
        int viewId = view.getId();

        if (viewId == R.id.btnBack) {
            finish();
        } else if (viewId == R.id.btnOpenSite) {
            openSite();
        } else if (viewId == R.id.btnCheckAppUpdate) {
            checkAppUpdate();
        } else if (viewId == R.id.btnOpenSettingsIni) {
            openSettingsIni();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    private void openSite()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://products.example/software/easysetup"));
        startActivity(intent);
    }

    private void checkAppUpdate()
    {
        // The wait dialog stays up until onProcessFinish hides it for REQUEST_REMOTE_CHECK_UPDATE,
        // or until onProcessCancelled runs.
        mWaitDialog.show(R.string.dialog_one_moment);
        boolean downloadAppDevVersion = App.getAdvancedSettingsUtil().isDownloadAppDevVersionEnabled();
        WebService web = new WebService(this.getApplicationContext());
        web.mDelegate = this;
        // The current build code is sent so the service can decide whether a newer build exists;
        // the flag chooses whether development builds count.
        web.checkAppUpdates(REQUEST_REMOTE_CHECK_UPDATE, 25080109, downloadAppDevVersion);
    }

    private void openSettingsIni()
    {
        startActivity(new Intent(this, AppSettingsIniActivity.class));
    }



    /**
     * Reached from the confirmation dialog's Yes button, so mApkUrl, mApkName and
     * mLocalDownloadFolder are already set.
     */
    private void downloadApk() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] neededPermissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(neededPermissions, REQUEST_DOWNLOAD_PERMISSION);
                return;
            }
            doDownloadApk();
        } else {
            doDownloadApk();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOWNLOAD_PERMISSION: {
                // Only the first grant result, which belongs to READ_EXTERNAL_STORAGE, decides the
                // outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownloadApk();
                } else {
                    Log.e("ZZZ", "Permesso negato");
                }
                break;
            }
            case REQUEST_FOLDER_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSelectFolderActivity();
                } else {
                    // On denial the GUI is refreshed so the export-folder spinner returns to the
                    // position matching the stored path.
                    updateGuiValues();
                    Log.e("ZZZ", "Permesso negato");
                }
                break;
            }
        }
    }

    /**
     * Held so abortDownload can cancel the running transfer.
     */
    DownloadFileAsync mDownloadFileAsync;



    private void doDownloadApk()
    {
        // The progress bar starts with a maximum of 100, and onProcessUpdate replaces it with the
        // real maximum reported during the download.
        mWaitProgressDialog.show(R.string.act_kpt_app_settings_msg_downloading, 100);
        mDownloadFileAsync = new DownloadFileAsync(this.getApplicationContext());
        mDownloadFileAsync.mDelegate = this;
        mDownloadFileAsync.download(REQUEST_DOWNLOAD_APK, mApkUrl, mApkName, mLocalDownloadFolder);
    }

    /**
     * Called through the Method handle given to the stoppable progress dialog; it cancels the
     * task, which then reports through onProcessCancelled.
     */
    public void abortDownload() {
        mDownloadFileAsync.cancel(true);
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... progress)
    {
        if (requestCode == REQUEST_DOWNLOAD_APK)
        {
            // Progress arrives as two Integers: progress[0] is the amount done and progress[1] is
            // the total, which is reapplied on every tick.
            int newProgress = (Integer) progress[0];
            int max = (Integer) progress[1];
            mWaitProgressDialog.updateMax(max);
            mWaitProgressDialog.setProgress(newProgress);
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode)
    {
        JSONObject json = null;
        String versionNameAvailable;
        AlertDialog.Builder builder;
        boolean available;
        File localApkDownloaded;
        Intent intent;

        switch (requestCode)
        {
            case REQUEST_REMOTE_CHECK_UPDATE:
                mWaitDialog.hide();
                if (! response.isError())
                {
                    try
                    {
                        json = (JSONObject) response.getData();
                        // The reply must contain "available"; when it is true, "version", "url"
                        // and "name" must also be present, or the catch below shows a generic
                        // error dialog.
                        available = json.getBoolean("available");
                        if (! available)
                        {
                            makeAlertDialog(R.string.dialog_info, R.string.act_kpt_app_settings_msg_alredy_updated);
                        }
                        else
                        {
                            versionNameAvailable = json.getString("version");
                            mApkUrl = json.getString("url");
                            String apkName = json.getString("name");
                            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            // Rejects names that resolve outside Downloads: "../x.apk" escapes the
                            // folder, and an empty name resolves to the folder itself; both raise
                            // the exception, whose dialog is shown by the catch below.
                            if (!isInsideFolder(downloadFolder, apkName)) {
                                throw new IllegalArgumentException("Invalid file name");
                            }
                            // Stored only after validation, so a rejected reply leaves the values
                            // from any earlier check unchanged.
                            mApkName = apkName;
                            mLocalDownloadFolder = downloadFolder;
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.dialog_confirmation)
                                    .setMessage(getString(R.string.act_kpt_app_settings_msg_new_version_available, versionNameAvailable))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            downloadApk();
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    catch (Exception e)
                    {
                        makeAlertDialog(R.string.dialog_error, "Errore 2");
                    }
                }
                else
                {
                    // -1: no connection to the server
                    makeAlertDialog(R.string.dialog_error, response.getErrorCode() != -1 ? response.getErrorMessage() : getString(R.string.err_server_no_connection));
                }
                break;


            case REQUEST_DOWNLOAD_APK:
                mWaitProgressDialog.hide();

                if (response.isError())
                {
                    makeAlertDialog(R.string.dialog_error, R.string.act_kpt_app_settings_err_downloading);
                    return;
                }


                // Rebuilt from the same folder and name that were passed to the download.
                localApkDownloaded = new File(mLocalDownloadFolder, mApkName);
                // Up to API 23, a file URI with ACTION_INSTALL_PACKAGE is used; from API 24, file
                // URIs passed to another app throw, so a FileProvider content URI with a read
                // grant is used instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(Uri.fromFile(localApkDownloaded));
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                {
                    // The authority string must match the FileProvider declared in the app
                    // manifest, and the file must lie under a path that the provider exposes.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "it.galvezo.easysetup.fileprovider", localApkDownloaded);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the test;
     * adding the separator means a sibling such as "Downloads2" does not match "Downloads".
     */
    private static boolean isInsideFolder(File folder, String name) throws IOException
    {
        String base = folder.getCanonicalPath();
        String target = new File(folder, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    @Override
    public void onProcessCancelled(int requestCode) {
        // Both dialogs are hidden because either kind of request may be the one cancelled.
        mWaitDialog.hide();
        mWaitProgressDialog.hide();
        if (requestCode == REQUEST_DOWNLOAD_APK) {
            try {
                // Removes the partly written APK; a failure to delete is ignored.
                new File(mLocalDownloadFolder, mApkName).delete();
            } catch (Exception e) {}
        }
    }
}
