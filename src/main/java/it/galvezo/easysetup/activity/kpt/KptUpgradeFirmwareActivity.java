/*
 * Guides the user through replacing the connected instrument's firmware, from choosing a build to
 * waiting for the instrument to reboot. Builds come from the list of updates for the current
 * firmware and modem app version, from an optional list of alternative builds, or from a file the
 * user picks. The install path is a chain of asynchronous steps, each started by the previous
 * one's callback and routed by request code. The chain runs convertMhx, then the
 * REQUEST_CONVERT_MHX result, then saveUpgradeData, then REQUEST_SAVE_UPGRADE_DATA, then
 * startUpgrade, then REQUEST_FW_UPGRADE, then waitReboot and finally the dashboard. Fields such as
 * mRequiresSetDefault, mOriginalFileName, mConvertedFileUri, mConvertedFileLines and
 * mUserProvidedFile are set early in that chain and read by later steps, so the steps must run in
 * this order. Downloading a build is a separate path: it disconnects from the instrument first and
 * always ends back on the dashboard.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.common.WaitProgressStoppableDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.bean.kpt.SoftwareUpgradeData;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.Variant;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.DownloadFileAsync;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.MhxConverter;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.TypeModem;
import it.galvezo.easysetup.service.kpt.connection.wifi.firmware.FWUploader;
import it.galvezo.easysetup.service.kpt.connection.wifi.modem.ModemFileUploader;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives both activity results and asynchronous callbacks (progress, finish, cancel) and tells
 * them apart only by the integer id, so every step of the chain reports under one of the request
 * codes below.
 */
public class KptUpgradeFirmwareActivity extends ActivityConfig implements AsyncManager {

    /**
     * Request codes shared between startActivityForResult and the async tasks; they must stay
     * distinct, because onActivityResult, onProcessUpdate, onProcessFinish and onProcessCancelled
     * each pick their branch by these numbers alone.
     */
    private final int REQUEST_PICK_CUSTOM_FILE = 450;
    private final int REQUEST_DOWNLOAD_FILE = 1306;
    private final int REQUEST_CONVERT_MHX = 1450;
    private final int REQUEST_SAVE_UPGRADE_DATA = 1455;
    private final int REQUEST_FW_UPGRADE = 1500;

    /**
     * mDownloadFolder and mTempFolder are assigned in onCreate; mOriginalFileName is the name
     * handed to the light-protocol uploader, set from the FwVersion or from the picked path.
     */
    private String mDownloadFolder, mTempFolder, mOriginalFileName = "";
    private File mOriginalFile = null;
    /**
     * mRequiresSetDefault is copied from the clicked update box and read both by installFile, to
     * choose the confirmation dialog, and by saveUpgradeData, to write the set-default flag.
     */
    private boolean mRequiresSetDefault, mAlternativeVersionsAdmitted;
    /**
     * mConvertedFileLines comes from the converter result and sizes the upload progress;
     * mCountDown holds the seconds left in the reboot wait; mFactoryStructIndex locates the
     * factory structure registered in onCreate.
     */
    private int mConvertedFileLines, mCountDown, mFactoryStructIndex;
    /**
     * Despite its name this holds a filesystem path string, not a URI; startUpgrade wraps it with
     * Uri.fromFile or passes it as a filename.
     */
    private String mConvertedFileUri;
    /**
     * Set when conversion starts, so the elapsed time shown during the legacy upload also counts
     * conversion and saving the upgrade data.
     */
    private Date mStartUpgradeDate;
    /**
     * Filled once in onCreate from the modem type and the firmware variant; updateAlternativesGui
     * keeps only builds whose instrument and variant appear in these lists.
     */
    private ArrayList<Instrument> mCompatibleInstruments;
    private ArrayList<Variant> mCompatibleVariants;
    /**
     * mUserProvidedFile picks the error handling when conversion fails; mSupportsLightProtocol,
     * fixed in onCreate, picks which uploader startUpgrade creates and which one stopUpgrade
     * stops.
     */
    private boolean mUserProvidedFile, mSupportsLightProtocol;

    private Group grpUpdated;
    private LinearLayoutCompat availableContainerLayout, alternativeContainerLayout;
    /**
     * Both lists are rebuilt on every resume and turned into one inflated box per entry.
     */
    private ArrayList<FwUpdate> mAvailableList, mAlternativeList;
    private ConstraintLayout alternativeVersionsLayout, otherOptionsLayout;
    private ImageView imgToggleAlternativeVersions, imgToggleOtherOptions;

    private PasswordDialog mPasswordDialog;
    private WaitDialog mWaitDialog;
    private WaitProgressDialog mWaitRebootDialog;
    private WaitProgressStoppableDialog mWaitDownloadDialog, mWaitUpgradeDialog;
    /**
     * Only one of these two uploaders is created per upgrade, chosen by mSupportsLightProtocol.
     */
    private FWUploader mFwUploader;
    private ModemFileUploader mModemFileUploader;
    /**
     * Kept so that abortDownload can cancel the running download.
     */
    DownloadFileAsync mDownloadFileAsync;

    ModemAppVersion mCurrentModemAppVersion;
    TypeModem mTypeModem;
    Variant mVariant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_upgrade_firmware);

        grpUpdated = findViewById(R.id.grpUpdated);
        availableContainerLayout = findViewById(R.id.availableContainerLayout);
        alternativeVersionsLayout = findViewById(R.id.alternativeVersionsLayout);
        imgToggleAlternativeVersions = findViewById(R.id.imgToggleAlternativeVersions);
        alternativeContainerLayout = findViewById(R.id.alternativeContainerLayout);
        otherOptionsLayout = findViewById(R.id.otherOptionsLayout);
        imgToggleOtherOptions = findViewById(R.id.imgToggleOtherOptions);

        // Downloaded firmware lives here under the name from FwUtil.getFwLocalFileName; whether
        // that file exists decides if a box offers Download or Install.
        mDownloadFolder = getApplicationInfo().dataDir
                + File.separator + "downloads"
                + File.separator + "fw";
        // Holds the converted file written by convertMhx.
        mTempFolder = getApplicationInfo().dataDir
                + File.separator + "temp";

        // Decided once from the connected instrument and its firmware info; it chooses between
        // ModemFileUploader and FWUploader for the whole session.
        mSupportsLightProtocol = FwFunctionAvailabilityUtil.supportsUploadFwLightProtocol(mInstrumentConnection.getInstrument(),
                mInstrumentConnection.getFwInfo());
        mAlternativeVersionsAdmitted = App.getAdvancedSettingsUtil().isBmFactoryEnabled();

        imgToggleAlternativeVersions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLayout(alternativeVersionsLayout, null);
            }
        });
        imgToggleOtherOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLayout(otherOptionsLayout, null);
            }
        });

        // Both sections start collapsed by an explicit false, so their first state does not depend
        // on the visibility set in the layout.
        toggleLayout(alternativeVersionsLayout, false);
        toggleLayout(otherOptionsLayout, false);

        // Without the advanced setting, the alternative versions header and its toggle are hidden,
        // and updateAlternativesGui leaves its list empty.
        if (!mAlternativeVersionsAdmitted) {
            findViewById(R.id.txtAlternativeVersions).setVisibility(View.GONE);
            imgToggleAlternativeVersions.setVisibility(View.GONE);
        }

        mTypeModem = null;
        mVariant = null;
        // A failure here leaves mTypeModem and mVariant null, which yields empty compatibility
        // lists and so no alternative versions.
        try {
            FactoryStruct factory = (FactoryStruct) mInstrumentConnection.getCurrentProfile()
                    .getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
            // Registers two new FactoryStruct objects built from the profile's factory structure
            // with the CFG_HW_FACTORY operation set; saveUpgradeData later edits the actual
            // structure at the returned index.
            mFactoryStructIndex = mManagedStrustures.addStructures(new FactoryStruct(factory), new FactoryStruct(factory),
                    ProfileService.AvailableStructs.CFG_HW_FACTORY.getOperationSet());

            GeneralCfgStruct general = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile()
                    .getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
            // The general configuration's MODEM_TYPE code is mapped to a TypeModem, which drives
            // the instrument compatibility below.
            mTypeModem = TypeModem.getByFwCode((Integer) general.getValue("MODEM_TYPE"));
            mVariant = mInstrumentConnection.getFwInfo().getFwVersion().getVariant();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ModemInfo f = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile());
        mCurrentModemAppVersion = f.getModemAppVersion();

        mCompatibleInstruments = new ArrayList<>();
        // Maps the modem to the instrument families whose firmware can be offered as an
        // alternative: either Telit 3G modem gives KAPTOR_MINI_FLOW, the Telit 4G LTE modem gives
        // both BJONG instruments, and any other modem gives an empty list.
        if (mTypeModem != null) switch (mTypeModem) {
            case M_TELIT_3G_EU:
            case M_TELIT_3G_GLO:
                mCompatibleInstruments.add(Instrument.KAPTOR_MINI_FLOW);
                break;
            case M_TELIT_4G_LTE_GLO:
                mCompatibleInstruments.add(Instrument.BJONG_FLOW);
                mCompatibleInstruments.add(Instrument.BJONG_STND);
                break;
            default:
        }

        mCompatibleVariants = new ArrayList<>();
        // Variants are grouped by family: the two WIFI2 variants accept each other, and HTTP_1,
        // HTTP_2 and MQTT accept one another. Any other variant leaves the list empty, so no
        // alternative passes the filter.
        if (mVariant != null) switch (mVariant) {
            case HTTP_WIFI2:
            case MQTT_WIFI2:
                mCompatibleVariants.add(Variant.HTTP_WIFI2);
                mCompatibleVariants.add(Variant.MQTT_WIFI2);
                break;
            case HTTP_1:
            case HTTP_2:
            case MQTT:
                mCompatibleVariants.add(Variant.HTTP_1);
                mCompatibleVariants.add(Variant.HTTP_2);
                mCompatibleVariants.add(Variant.MQTT);
                break;
        }
    }

    /**
     * The form hooks required by ActivityConfig are empty here, so this screen reads and writes no
     * form data.
     */
    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String formId, String errorMessage) {

    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    @Override
    protected void updateFieldsFromData() {

    }

    /**
     * Rebuilding both lists on each resume recomputes every box from the current profile and from
     * the files on disk, for example after returning from KptUpgradeModemAppActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateAvailabilityGui();
        updateAlternativesGui();
    }

    /**
     * Asks FwUtil for the updates that apply to the current firmware version and modem app
     * version. Any exception produces an empty list, which shows the up-to-date group instead of
     * the list.
     */
    private void updateAvailabilityGui() {
        ModemAppVersion mAppVer;
        try {
            // Aggiungo l'attuale modem app version qualunque essa sia
            ModemInfo f = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile());
            mAppVer = f.getModemAppVersion();
            // Controllo le lista di aggiornamenti (chiederò all'utente se procedere o se aggiornare prima il modem app)
            mAvailableList = FwUtil.getFwUpdateList(mInstrumentConnection.getFwInfo().getFwVersion(), mAppVer);
        } catch (Exception e) {
            mAvailableList = new ArrayList<>();
        }

        int count = mAvailableList.size();
        if (count == 0) {
            grpUpdated.setVisibility(View.VISIBLE);
            availableContainerLayout.setVisibility(View.GONE);
        } else {
            grpUpdated.setVisibility(View.GONE);
            availableContainerLayout.setVisibility(View.VISIBLE);
            // Clears the boxes from the previous resume before inflating new ones; otherwise every
            // resume would append duplicates.
            availableContainerLayout.removeAllViewsInLayout();
            // Genera l'elenco delle possibili versioni contenute nel service
            for (int i = 0; i < count; i++) {
                FwUpdate fwUpdate = mAvailableList.get(i);
                inflateUpdateFwView(availableContainerLayout, fwUpdate);
            }
        }
    }

    /**
     * Resets the list before the admission check, so mAlternativeList is empty when alternatives
     * are not allowed. The existing boxes are then not cleared because the method returns early.
     */
    private void updateAlternativesGui() {
        mAlternativeList = new ArrayList<>();
        if (!mAlternativeVersionsAdmitted)
            return;

        // Dalla lista delle più recenti cerco le versioni compatibili con il modem e la variante attuali
        try {
            for (FwVersion fw : FwUtil.getMostRecentFwVersions(null, null)) {
                if (!mCompatibleInstruments.contains(fw.getInstrument()))
                    continue;
                if (!mCompatibleVariants.contains(fw.getVariant()))
                    continue;
                // The label names the protocol family and is shown after the mnemonic, so an
                // MQTT_WIFI2 build appears as its mnemonic followed by " (MQTT)".
                String additionalLabel = "";
                switch (fw.getVariant()) {
                    case HTTP_1:
                    case HTTP_2:
                    case HTTP_WIFI2:
                        additionalLabel = "HTTP";
                        break;
                    case MQTT:
                    case MQTT_WIFI2:
                        additionalLabel = "MQTT";
                        break;
                }
                FwUpdate fwUpdate = new FwUpdate(fw, false, true, additionalLabel);
                mAlternativeList.add(fwUpdate);
            }
        } catch (Exception e) {
            // Any failure while reading the recent versions drops the partial list, so no
            // alternatives are shown.
            mAlternativeList = new ArrayList<>();
        }

        alternativeContainerLayout.removeAllViewsInLayout();
        for (int i = 0; i < mAlternativeList.size(); i++)
            inflateUpdateFwView(alternativeContainerLayout, mAlternativeList.get(i));
    }

    /**
     * A null value flips the current visibility, and true or false force the view open or closed.
     */
    private void toggleLayout(@NonNull View view, @Nullable Boolean show) {
        if (show == null)
            show = view.getVisibility() != View.VISIBLE;
        if (show)
            expandView(view);
        else
            collapseView(view);
    }

    /**
     * Dispatches on the clicked view's id; an id not handled here shows a not-managed error toast.
     */
    public void doClick(View view) {
        // riconoscimento del controllo
        int id = view.getId();

        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnSelectAndStart) {
            pickCustomFile();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Removes the download and temp folders together with everything inside them.
     */
    private void cleanFolders() {
        deleteRecursive(new File(mDownloadFolder));
        deleteRecursive(new File(mTempFolder));
    }

    /**
     * Deletes depth-first, so a directory's children are gone before the directory itself is
     * deleted, because File.delete does not remove a non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Inflates one box for an update, with a summary row that toggles a detail panel. The action
     * button has three cases: the file is missing (Download), the file is present but a newer
     * modem app is needed (open KptUpgradeModemAppActivity), or the file is present with no modem
     * app requirement (Install).
     */
    private void inflateUpdateFwView(LinearLayoutCompat container, FwUpdate fwUpdate) {
        // Inflated without a parent; the box is attached to the container only at the end of this
        // method.
        View view = LayoutInflater.from(this).inflate(R.layout.part_available_sw_box, null);
        ConstraintLayout layoutSummary = view.findViewById(R.id.layoutSummary);
        TextView txtInfo1 = view.findViewById(R.id.txtInfo1);
        TextView txtInfo2 = view.findViewById(R.id.txtInfo2);
        ImageView imgSummary = view.findViewById(R.id.imgSummary);

        ConstraintLayout layoutDetail = view.findViewById(R.id.layoutDetail);
        TextView txtInfo = view.findViewById(R.id.txtInfo);
        TextView txtDownload = view.findViewById(R.id.txtDownload);
        ImageView imgDownload = view.findViewById(R.id.imgDownload);
        TextView txtNotice = view.findViewById(R.id.txtNotice);
        ImageView imgNotice = view.findViewById(R.id.imgNotice);
        Button btnUpgradeAction = view.findViewById(R.id.btnUpgradeAction);

        layoutSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFwDetail(layoutDetail);
            }
        });
        layoutDetail.setVisibility(View.GONE);

        final FwVersion fwVersion = fwUpdate.getFwVersion();
        final boolean requiresSetDefault = fwUpdate.isRequiresSetDefault(),
                requiresNewAppModem = fwUpdate.isRequiresNewAppModem();

        // Either requirement makes the level 1, which switches the summary and notice icons to the
        // warning icon.
        int warningLevel = requiresSetDefault || requiresNewAppModem ? 1 : 0;
        // Uses the same file name as doDownloadFile and convertMhx, so a file downloaded earlier
        // is found here.
        String filename = FwUtil.getFwLocalFileName(fwVersion);
        boolean fileExists = new File(mDownloadFolder, filename).exists();

        String title = fwVersion.getMnemonic();
        // A non-empty additional label is added in parentheses; an empty label leaves only the
        // mnemonic.
        if (!"".equals(fwUpdate.getAdditionalLabel()))
            title = title + " (" + fwUpdate.getAdditionalLabel() + ")";
        txtInfo1.setText(title);
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
        // With no release date, the second info line keeps its layout text.
        if (fwVersion.getReleaseDate() != null)
            txtInfo2.setText(getString(R.string.act_kpt_upgrade_firmware_release_date,
                    dateFormat.format(fwVersion.getReleaseDate())));

        if (warningLevel != 0) {
            imgSummary.setImageResource(R.drawable.ico32_warning);
        } else {
            imgSummary.setImageResource(R.drawable.ico32_green_check);
        }

        txtInfo.setText(R.string.act_kpt_upgrade_firmware_no_info);

        if (fileExists) {
            imgDownload.setImageResource(R.drawable.ico32_green_check);
            txtDownload.setText(R.string.act_kpt_upgrade_firmware_file_exists);
        } else {
            imgDownload.setImageResource(R.drawable.ico32_warning);
            txtDownload.setText(R.string.act_kpt_upgrade_firmware_file_doesnt_exists);
        }

        if (warningLevel != 0) {
            imgNotice.setImageResource(R.drawable.ico32_warning);
            String notice = "";
            // When both requirements hold, the modem app warning comes first and the set-default
            // warning goes on a new line.
            if (requiresNewAppModem)
                notice = getString(R.string.act_kpt_upgrade_firmware_warning_modem_app);
            if (requiresSetDefault) {
                if (!"".equals(notice))
                    notice += "\n";
                notice += getString(R.string.act_kpt_upgrade_firmware_warning_set_default);
            }
            txtNotice.setText(notice);
        } else {
            imgNotice.setImageResource(R.drawable.ico32_green_check);
            txtNotice.setText(R.string.act_kpt_upgrade_firmware_no_warning);
        }

        if (fileExists) {
            if (requiresNewAppModem) {
                btnUpgradeAction.setText(R.string.act_kpt_upgrade_firmware_btn_upgrade_modem_app);
                btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putSerializable(KptUpgradeModemAppActivity.PARAM_FW_VERSION, fwVersion);
                        Intent intent = new Intent(KptUpgradeFirmwareActivity.this, KptUpgradeModemAppActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                });
            } else {
                btnUpgradeAction.setText(R.string.btn_install);
                btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box's flag is copied into the field at click time, because
                        // installFile and later saveUpgradeData read the field rather than this
                        // box.
                        mRequiresSetDefault = requiresSetDefault;
                        installFile(fwVersion);
                    }
                });
            }
        } else {
            btnUpgradeAction.setText(R.string.btn_download);
            btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile(fwVersion);
                }
            });
        }

        container.addView(view);
    }

    /**
     * Same effect as toggleLayout with null, for the detail panel of one box.
     */
    private void toggleFwDetail(@NonNull ConstraintLayout layout) {
        boolean show = layout.getVisibility() == View.VISIBLE;
        if (show)
            collapseView(layout);
        else
            expandView(layout);
    }

    /**
     * Confirms the download and, if connected, disconnects first and waits 7000 ms before
     * downloading; without a connection the wait is 1000 ms. The wait dialog stays up until the
     * delayed runnable dismisses it and starts doDownloadFile.
     */
    private void downloadFile(final FwVersion fwVersion) {
        mWaitDialog = new WaitDialog(this);
        mWaitDialog.setTitle(R.string.dialog_wait);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation).setMessage("Vuoi scaricare la versione Firmware? Proseguendo verrai disconnesso dallo strumento.").setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int millis = 1000;
                        if (mInstrumentConnection.isConnected()) {
                            mWaitDialog.show("Disconnessione...");
                            doDisconnect();
                            millis = 7000;
                        }
                        mWaitDialog.show("Attesa disponibilità rete...");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mWaitDialog.dismiss();
                                doDownloadFile(fwVersion);
                            }
                        }, millis);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The stop button of the progress dialog invokes abortDownload by reflection, so that method
     * must stay public, take no arguments and keep its name; otherwise getMethod throws and the
     * dialog receives null.
     */
    private void doDownloadFile(FwVersion fwVersion) {
        Method abort = null;
        try {
            abort = KptUpgradeFirmwareActivity.class.getMethod("abortDownload");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        mWaitDownloadDialog = new WaitProgressStoppableDialog(this, abort);
        mWaitDownloadDialog.setTitle(R.string.dialog_wait);
        mWaitDownloadDialog.show(R.string.act_kpt_app_settings_msg_downloading, 100);

        mDownloadFileAsync = new DownloadFileAsync(getApplicationContext());
        mDownloadFileAsync.setAuth(DownloadFileAsync.Auth.HTTP_BASIC, "esUser", "YOUR_PASSWORD");
        // Setting the delegate routes this download's progress, completion and cancellation to
        // this activity under REQUEST_DOWNLOAD_FILE.
        mDownloadFileAsync.mDelegate = this;
        // The service URL for the version is extended with an esid parameter taken from the stored
        // APP_INSTALLATION_ID setting.
        String url = FwUtil.getUpgradeServiceUrl(fwVersion) + "&esid=" +
                new AppSettingService(this).read("APP_INSTALLATION_ID").getValue();

        File folder = new File(mDownloadFolder);
        String filename = FwUtil.getFwLocalFileName(fwVersion);
        mDownloadFileAsync.download(REQUEST_DOWNLOAD_FILE, url, "", folder, filename);
    }

    /**
     * Called through reflection from the download progress dialog's stop action.
     */
    public void abortDownload() {
        mDownloadFileAsync.cancel(true);
    }

    /**
     * The picker is asked for files; the chosen path returns in onActivityResult under
     * REQUEST_PICK_CUSTOM_FILE.
     */
    public void pickCustomFile() {
        Intent fileImportChooserIntent = new Intent(this, FileFolderPickerActivity.class);
        fileImportChooserIntent.putExtra("pickFiles", true);
        startActivityForResult(fileImportChooserIntent, REQUEST_PICK_CUSTOM_FILE);
    }

    /**
     * Both branches end in convertMhx. When a factory reset will be required, a numeric code must
     * be entered in a PasswordDialog; a wrong code shows an invalid-password error and nothing
     * starts. Otherwise a plain yes/cancel dialog is enough.
     */
    private void installFile(FwVersion fwVersion) {
        if (mRequiresSetDefault) {
            String message = "Vuoi aggiornare il firmware dello strumento? La " +
                    "procedura richiede qualche minuto."
                    + "\nATTENZIONE: la procedura richiede che alla riconnessione " +
                    "venga eseguito un ripristino delle impostazioni di fabbrica."
                    + "\nTutti i "
                    + "dati e le impostazioni VERRANNO PERSI. Inserisci il codice per continuare…";
            mPasswordDialog = new PasswordDialog(this);
            mPasswordDialog.setTitle(R.string.dialog_confirmation);
            mPasswordDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Non fare niente
                        }
                    });
            mPasswordDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ("1234".equals(mPasswordDialog.getPassword()))
                                convertMhx(fwVersion);
                            else
                                makeAlertDialog(R.string.dialog_error,
                                        R.string.act_kpt_dash_service_err_invalid_password);
                        }
                    });
            // The input is numeric with password variation, so only digits are offered and they
            // are masked.
            mPasswordDialog.show(message, InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_confirmation).setMessage("Vuoi aggiornare il firmware dello strumento? La " +
                    "procedura richiede qualche minuto.").setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            convertMhx(fwVersion);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * For a listed version the source is the file in the download folder, marked as not
     * user-provided, so a conversion failure deletes it.
     */
    private void convertMhx(FwVersion fwVersion) {
        mOriginalFileName = FwUtil.getFwLocalFileName(fwVersion);
        mOriginalFile = new File(mDownloadFolder, mOriginalFileName);
        convertMhx(Uri.fromFile(mOriginalFile), false);
    }

    /**
     * For a picked file the name comes from the path, and the file is marked as user-provided, so
     * a conversion failure only reports the error.
     */
    private void convertMhx(Uri uri, String filename) {
        mOriginalFileName = filename;
        convertMhx(uri, true);
    }

    /**
     * The wait dialog opened here stays visible through conversion and the save of upgrade data;
     * it is dismissed in onProcessFinish either when conversion fails or when the save reply
     * arrives.
     */
    private void convertMhx(Uri uri, boolean userProvidedFile) {
        // Prima converto il file, poi se tutto va bene carico i dati di aggiornamento e faccio partire l'aggiornamento vero e proprio
        mWaitDialog = new WaitDialog(this);
        mWaitDialog.setTitle(R.string.dialog_wait);
        mWaitDialog.show(R.string.act_kpt_upgrade_firmware_msg_optimizing_file);

        mUserProvidedFile = userProvidedFile;

        File outputFolder = new File(mTempFolder);
        if (!outputFolder.exists())
            outputFolder.mkdirs();
        // Utilizzo sempre lo stesso nome per il file temporaneo
        mConvertedFileUri = outputFolder + File.separator + "temp_mini.mhx";

        mStartUpgradeDate = new Date();
        MhxConverter mhxConverter = new MhxConverter
                .Builder(mInstrumentConnection, this)
                .create();
        // The converter's result arrives in onProcessFinish under REQUEST_CONVERT_MHX, with the
        // number of converted lines as its data on success.
        mhxConverter.convert(uri, mConvertedFileUri, REQUEST_CONVERT_MHX);
    }

    /**
     * Writes the upgrade information into the factory structure before any firmware is sent. The
     * set-default mandatory flag mirrors mRequiresSetDefault, and the set-default request flag is
     * false. FactoryConfig serializes the values to bytes, which go into the structure at
     * mFactoryStructIndex and are sent with MSG_SET_HW_FACTORY. The reply comes back as
     * REQUEST_SAVE_UPGRADE_DATA.
     */
    public void saveUpgradeData() {
        FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
        SoftwareUpgradeData data = new SoftwareUpgradeData(mInstrumentConnection.getInstrument(),
                mInstrumentConnection.getFwInfo().getFwVersion());
        // DA CONTROLLARE secondo me l'upgrade request è sempre true
        data.setUpgradeRequest(true);
        data.setSetDefaultMandatory(mRequiresSetDefault);
        data.setSetDefaultRequest(false);
        factoryConfig.setSoftwareUpgradeData(data);

        Structure structure = mManagedStrustures.getActualStructure(mFactoryStructIndex);
        structure.setValues(factoryConfig.fromValuesToByteData());

        sendInstrumentPacket(REQUEST_SAVE_UPGRADE_DATA, Operation.MSG_SET_HW_FACTORY, structure);
    }

    /**
     * The dialog's maximum is the converted line count. In the light protocol, ModemFileUploader
     * reads the converted file itself and labels it with the original name. Otherwise FWUploader
     * is given the path and the line count. A setup exception closes the dialog and shows its
     * message.
     */
    public void startUpgrade(String filename, int lines) {
        Method stop = null;
        try {
            // As with abortDownload, the stop action relies on stopUpgrade remaining a public,
            // argument-less method with this exact name.
            stop = KptUpgradeFirmwareActivity.class.getMethod("stopUpgrade");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        mWaitUpgradeDialog = new WaitProgressStoppableDialog(this, stop);
        mWaitUpgradeDialog.setTitle(R.string.dialog_wait);
        mWaitUpgradeDialog.show(R.string.act_kpt_upgrade_firmware_msg_loading_firmware, lines);
        try {
            if (mSupportsLightProtocol) {
                mModemFileUploader = new ModemFileUploader
                        .Builder(mInstrumentConnection, this)
                        .create();
                Uri uri = Uri.fromFile(new File(mConvertedFileUri));
                ModemFileUploader.FileDefinition fd = new ModemFileUploader.FileDefinition(
                        ModemFileUploader.FileType.INSTRUMENT_FW,
                        uri,
                        mOriginalFileName);
                fd.readPlainFile(this);
                mModemFileUploader.uploadInstrumentFirmware(REQUEST_FW_UPGRADE, fd);
            } else {
                mFwUploader = new FWUploader
                        .Builder(mInstrumentConnection, this)
                        .create();
                mFwUploader.startUpload(filename, lines, REQUEST_FW_UPGRADE);
            }
        } catch (Exception e) {
            mWaitUpgradeDialog.dismiss();
            Utils.errorToast(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops whichever uploader startUpgrade created, chosen by the same flag.
     */
    public void stopUpgrade() {
        if (mSupportsLightProtocol)
            mModemFileUploader.stopUpload();
        else
            mFwUploader.stopUpload();
    }

    /**
     * Starts a 75-second countdown whose dialog maximum is also 75, so the bar fills one step per
     * second. The connection is dropped and the current profile cleared before counting starts.
     */
    private void waitReboot() {
        mWaitRebootDialog = new WaitProgressDialog(this);
        mWaitRebootDialog.setTitle(R.string.dialog_wait);

        mCountDown = 75;
        mWaitRebootDialog.show(R.string.act_kpt_upgrade_firmware_msg_loading_done, mCountDown);
        doDisconnect();
        mInstrumentConnection.setCurrentProfile(null);

        updateWaitReboot();
    }

    /**
     * Each tick shows the remaining time as m:ss, advances the bar and schedules the next tick one
     * second later with the count lowered by one. For example 75 shows "1:15" and 9 shows "0:09".
     * At zero the dialog closes and the dashboard opens.
     */
    private void updateWaitReboot() {
        if (mCountDown > 0) {
            String message = getString(R.string.act_kpt_upgrade_firmware_msg_waiting_reboot,
                    (mCountDown / 60) + ":" + String.format("%02d", mCountDown % 60));
            mWaitRebootDialog.updateSecondaryMessage(message);
            mWaitRebootDialog.increment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCountDown--;
                    updateWaitReboot();
                }
            }, 1000);
        } else {
            mWaitRebootDialog.dismiss();

            goToDash();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PICK_CUSTOM_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // Il path del file è restituito come stringa, quindi ritorna un istanza di file
                    // e utilizzo il supporto nativo uri di android
                    String filepath = data.getExtras().getString("data");
                    Uri uri = Uri.fromFile(new File(filepath));
                    // The name is the text after the last slash, so a path ending in
                    // "/fw/build.mhx" gives "build.mhx".
                    String filename = filepath.substring(filepath.lastIndexOf('/') + 1);

                    convertMhx(uri, filename);
                }
                break;
        }
    }

    @Override
    public void onProcessUpdate(int id, Object... objects) {
        super.onProcessUpdate(id, objects);
        switch (id) {
            case REQUEST_DOWNLOAD_FILE:
                int done = (int) objects[0];
                int fileLength = (int) objects[1];
                mWaitDownloadDialog.updateMax(fileLength);
                mWaitDownloadDialog.setProgress(done);
                break;
            case REQUEST_FW_UPGRADE:
                if (mSupportsLightProtocol) {
                    Object o = objects[0];
                    if (o instanceof ModemFileUploader.ProgressUpdate) {
                        ModemFileUploader.ProgressUpdate progressUpdate = (ModemFileUploader.ProgressUpdate) objects[0];
                        progressUpdate.updateWaitProgressDialog(mWaitUpgradeDialog);
                    } else if (o instanceof String) {
                        String message = objects[0].toString();
                        mWaitUpgradeDialog.updateMessage(message);
                    }
                } else {
                    FWUploader.Stats stats = (FWUploader.Stats) objects[0];
                    int currentLine = stats.getCurrentLine();
                    int totalLines = stats.getTotalLines();
                    int progress = currentLine * 100 / totalLines;
                    int timeoutErrors = stats.getTimeoutErrors();
                    int responseErrors = stats.getResponseErrors();
                    Date now = new Date();
                    long elapsedSeconds = (now.getTime() - mStartUpgradeDate.getTime()) / 1000;
                    String elapsedTime = (elapsedSeconds / 60) + ":" + String.format("%02d", elapsedSeconds % 60);
                    String message = currentLine + "/" + totalLines + " (" + progress + "%) " +
                            "\nTempo trascorso: " + elapsedTime +
                            "\nCE: " + responseErrors + " TE: " + timeoutErrors;
                    // The dialog maximum was set to the line count in startUpgrade, so one
                    // increment per update matches one line sent.
                    mWaitUpgradeDialog.increment();
                    mWaitUpgradeDialog.updateSecondaryMessage(message);
                }
                break;
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int id) {
        super.onProcessFinish(response, id);
        switch (id) {
            case REQUEST_DOWNLOAD_FILE:
                mWaitDownloadDialog.dismiss();
                if (!response.isError()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The connection was dropped before downloading, so confirming returns to the
                    // dashboard to reconnect.
                    builder.setTitle(R.string.dialog_info).setMessage("Il file di aggiornamento è stato scaricato ed è disponibile per essere usato. Ora è necessario connettersi di nuovo allo strumento.").setCancelable(false)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    goToDash();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    makeAlertDialog(R.string.dialog_error, R.string.act_kpt_app_settings_err_downloading);
                }
                break;
            case REQUEST_CONVERT_MHX:
                if (!response.isError()) {
                    // The wait dialog is deliberately left open here, because the save of upgrade
                    // data follows and closes it.
                    mConvertedFileLines = (int) response.getData();
                    saveUpgradeData();
                } else {
                    mWaitDialog.dismiss();
                    // A picked file only gets the converter's error message. A downloaded file is
                    // deleted and the list rebuilt, so its box offers Download again.
                    if (mUserProvidedFile)
                        makeAlertDialog(R.string.dialog_warning, getString(R.string.act_kpt_upgrade_firmware_err_invalid_file, response.getErrorMessage()));
                    else {
                        makeAlertDialog(R.string.dialog_warning, "Il file in memoria risulta corrotto, scaricare di nuovo il file");
                        deleteRecursive(mOriginalFile);
                        updateAvailabilityGui();
                    }
                }
                break;
            case REQUEST_SAVE_UPGRADE_DATA:
                mWaitDialog.dismiss();
                if (!response.isError()) {
                    startUpgrade(mConvertedFileUri, mConvertedFileLines);
                } else {
                    makeAlertDialog(R.string.dialog_error, getString(R.string.
                                    act_kpt_upgrade_firmware_err_generic_error,
                            "Errore salvataggio dati di aggiornamento su strumento"));
                }
                break;
            case REQUEST_FW_UPGRADE:
                mWaitUpgradeDialog.dismiss();
                if (!response.isError()) {
                    waitReboot();
                } else {
                    makeAlertDialog(R.string.dialog_error, getString(R.string.
                            act_kpt_upgrade_firmware_err_generic_error, response.getErrorMessage()));
                }
                break;
        }
    }

    @Override
    public void onProcessCancelled(int id) {
        super.onProcessCancelled(id);
        switch (id) {
            case REQUEST_DOWNLOAD_FILE:
                mWaitDownloadDialog.dismiss();
                break;
            case REQUEST_FW_UPGRADE:
                mWaitUpgradeDialog.dismiss();
                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_firmware_msg_loading_aborted);
                break;
        }
    }

    /**
     * The new-task and clear-task flags remove this activity and the rest of the back stack, so
     * the dashboard becomes the only screen.
     */
    private void goToDash() {
        Intent intent = new Intent(this, KptDashMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
