/*
 * Lists the modem application updates available for the instrument firmware and lets the user
 * download or install each one. One expandable box is built per update. A box either starts a
 * download through DownloadFileAsync, disconnecting from the instrument first if connected, or
 * starts an installation. Installation is a chain of steps: read the general configuration,
 * validate the downloaded file with checkFile, upload it with ModemFileUploader, write the factory
 * structure with the set-modem-profile flag, then read the general configuration again and save
 * it. The asynchronous steps are told apart by request code in onProcessFinish, and
 * mOperationSequence tells the two general-configuration reads apart.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.common.WaitProgressStoppableDialog;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.DownloadFileAsync;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.modem.ModemFileUploader;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Acts as the AsyncManager delegate for its own requests, so every asynchronous step returns
 * through onProcessUpdate, onProcessFinish or onProcessCancelled, keyed by the REQUEST_ codes
 * below.
 */
public class KptUpgradeModemAppActivity extends ActivityConfig implements AsyncManager {

    /**
     * Intent extra key. When present and non-null, its FwVersion replaces the connected firmware
     * version as the base for the update list.
     */
    public static String PARAM_FW_VERSION = "FW_VERSION";

    /**
     * The request codes are the only way the callbacks tell the steps apart, so all four values
     * (these three and REQUEST_DOWNLOAD_FILE) must stay distinct.
     */
    private final int REQUEST_GET_GENERAL_STRUCT = 1207;
    private final int REQUEST_SET_FACTORY_STRUCT = 1729;
    private final int REQUEST_MODEM_APP_UPGRADE = 1500;
    /**
     * Refreshed from the instrument profile after each general-configuration read, so checkFile
     * compares against the modem firmware that was just read.
     */
    private ModemInfo mInstrumentModemInfo;

    private Group grpUpdated;
    private LinearLayoutCompat availableContainerLayout;

    /**
     * Index returned by mManagedStrustures.addStructures. The fresh general structure is stored at
     * this index after each read and copied back into the profile before saving. If registration
     * throws, it keeps the int default of 0.
     */
    private int mGeneralCfgStructIndex;
    private DownloadFileAsync mDownloadFileAsync;

    private String mDownloadFolder;
    private final int REQUEST_DOWNLOAD_FILE = 1306;
    private WaitProgressStoppableDialog mWaitDownloadDialog;

    private InstrumentMessageUtil mInstrumentMessageUtil;

    /**
     * Set just before each general-configuration read. onProcessFinish uses it to decide between
     * checking and uploading the file, or saving and showing completion.
     */
    private OperationSequence mOperationSequence;
    private WaitDialog mWaitDialog;

    /**
     * mAvailableList, layoutDetailList and layoutDetailStatusList are parallel: entry i of each
     * belongs to the i-th update box, and all three are rebuilt together in updateAvailabilityGui.
     */
    private ArrayList<ModemAppUpdate> mAvailableList;
    private int mAvailableCount;
    private ConstraintLayout[] layoutDetailList;
    private boolean[] layoutDetailStatusList;

    /**
     * Firmware version used to compute the available updates: the connected firmware, unless
     * PARAM_FW_VERSION overrides it.
     */
    private FwVersion mStartingFwVersion;
    private WaitProgressDialog mWaitUpgradeDialog;
    /**
     * The update the user confirmed in installFile. It is read after the first
     * general-configuration read to locate the local file.
     */
    private ModemAppVersion mInstallingModemAppVersion;
    private String mOriginalFileName = "";
    private String mTempFolder;

    /**
     * Sends made so far for the current read or write. Each is reset to 0 by the public entry
     * method and incremented before every send, which allows at most three sends per step.
     */
    private int mGeneralCfgReadAttempt;
    private int mFactoryWriteAttempt;
    /**
     * Factory structure sent with the set-modem-profile flag. It is kept so the same object can be
     * resent on retry and stored in the profile once the instrument acknowledges it.
     */
    private FactoryStruct mTempHwFactoryStruct;

    /**
     * Says which of the two general-configuration reads is in flight, because both share
     * REQUEST_GET_GENERAL_STRUCT.
     */
    private enum OperationSequence {
        READ_BEFORE_START,
        READ_AFTER_FILE_UPLOADED,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //init view
        setContentView(R.layout.activity_kpt_upgrade_modem_app);

        Bundle extras = getIntent().getExtras();

        // The connected firmware is the default; the intent extra below may replace it.
        mStartingFwVersion = mInstrumentConnection.getFwInfo().getFwVersion();

        if (extras != null) {
            FwVersion firmwareVersion = (FwVersion) extras.get(PARAM_FW_VERSION);
            if (firmwareVersion != null) {
                mStartingFwVersion = firmwareVersion;
            }
        }

        mInstrumentMessageUtil = new InstrumentMessageUtil();

        grpUpdated = findViewById(R.id.grpUpdated);
        availableContainerLayout = findViewById(R.id.availableContainerLayout);

        // Single location for update files. It is checked for existence when boxes are built, used
        // as the target of downloads, and read again before installing.
        mDownloadFolder = getApplicationInfo().dataDir + File.separator + "downloads" + File.separator + "modem_app";
        mTempFolder = getApplicationInfo().dataDir + File.separator + "temp";

        // Registers two copies of the current general structure with mManagedStrustures. Onlythe
        // stack trace is printed on failure, so the screen still opens.
        try {
            ProfileService.AvailableStructs struct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct structureCurrent = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(struct);
            mGeneralCfgStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(structureCurrent), new GeneralCfgStruct(structureCurrent), struct.getOperationSet());
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.btnOld).setVisibility(View.VISIBLE);
        updateAvailabilityGui();
    }

    /**
     * Rebuilds the update boxes from scratch. It runs on creation and again after a completed
     * installation, so the list reflects the modem app version now in the profile.
     */
    private void updateAvailabilityGui() {

        ModemAppVersion modemAppVersion = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile()).getModemAppVersion();

        // Updates are derived from the starting firmware and the modem app version recorded in the
        // current profile.
        mAvailableList = FwAppModemUtil.getModemAppUpdateList(mStartingFwVersion, modemAppVersion);
        mAvailableCount = mAvailableList.size();
        int index;

        // Fresh arrays sized to the new list, so indexes captured by earlier listeners are never
        // reused against stale arrays.
        layoutDetailList = new ConstraintLayout[mAvailableCount];
        layoutDetailStatusList = new boolean[mAvailableCount];

        // With no updates, only the up-to-date group is shown and the container is hidden.
        if (mAvailableCount == 0) {

            grpUpdated.setVisibility(View.VISIBLE);
            availableContainerLayout.setVisibility(View.GONE);

        } else {

        grpUpdated.setVisibility(View.GONE);
        availableContainerLayout.setVisibility(View.VISIBLE);

        // Old boxes are removed before inflating, so a rebuild after an upgrade does not add
        // duplicates.
        availableContainerLayout.removeAllViewsInLayout();


            for (index = 0; index < mAvailableCount; index++) {
                inflateUpdateFwView(index);
            }
        }
    }

    public void doClick(View v) {
        // Dispatches by view id. Any id other than the back and old-screen buttons only shows a
        // toast.
        int id = v.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnOld) {
            startActivity(new Intent(this, KptUpgradeModemAppActivityOLD.class));
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Builds the box for mAvailableList entry index. The detail part starts collapsed. The action
     * button installs when the file already exists in mDownloadFolder and downloads it otherwise.
     */
    private void inflateUpdateFwView(final int index) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View fwView = inflater.inflate(R.layout.part_available_sw_box, null);

        ConstraintLayout layoutSummary = fwView.findViewById(R.id.layoutSummary);
        TextView txtInfo1 = fwView.findViewById(R.id.txtInfo1);
        TextView txtInfo2 = fwView.findViewById(R.id.txtInfo2);
        ImageView imgSummary = fwView.findViewById(R.id.imgSummary);

        ConstraintLayout layoutDetail = fwView.findViewById(R.id.layoutDetail);

        TextView txtInfo = fwView.findViewById(R.id.txtInfo);
        TextView txtDownload = fwView.findViewById(R.id.txtDownload);
        ImageView imgDownload = fwView.findViewById(R.id.imgDownload);

        TextView txtNotice = fwView.findViewById(R.id.txtNotice);
        ImageView imgNotice = fwView.findViewById(R.id.imgNotice);

        Button btnUpgradeAction = fwView.findViewById(R.id.btnUpgradeAction);

        // index is captured by the listener, so each summary row toggles its own detail layout.
        layoutSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleModemAppDetail(index);
            }
        });

        // Registers the detail view and its collapsed state so toggleModemAppDetail can find them
        // by index.
        layoutDetailList[index] = layoutDetailList[index] = layoutDetail;
        layoutDetailStatusList[index] = false;

        layoutDetail.setVisibility(View.GONE);

        ModemAppUpdate modemAppUpdate = mAvailableList.get(index);
        ModemAppVersion modemAppVersion = modemAppUpdate.getModemAppVersion();
        // Final copy so the anonymous click listeners below can capture it.
        final ModemAppVersion finalfwVersion = modemAppVersion;
        String downloadFileName = FwAppModemUtil.getModemAppLocalFileName(modemAppVersion);
        // The existence of the local file is the only thing that decides the download or install
        // branch and the texts shown.
        boolean isDownloaded = new File(mDownloadFolder, downloadFileName).exists();

        txtInfo1.setText(modemAppVersion.name());

                // Day without a leading zero, abbreviated month name and four-digit year, in the
                // default locale. A null release date leaves txtInfo2 unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
            if (modemAppVersion.getReleaseDate() != null) {
                txtInfo2.setText("Data rilascio " + sdf.format(modemAppVersion.getReleaseDate()));
            }
        imgSummary.setImageResource(R.drawable.ico32_info);
        txtInfo.setText("Nessuna informazione aggiuntiva disponibile");

        if (isDownloaded) {
            imgDownload.setImageResource(R.drawable.ico32_green_check);
            txtDownload.setText("Il file di aggiornamento è pronto per essere installato");
        } else {
            imgDownload.setImageResource(R.drawable.ico32_warning);
            txtDownload.setText("Il file di aggiornamento deve essere scaricato dal server. Verrà eseguita la disconnessione dallo strumento");
        }
        imgNotice.setImageResource(R.drawable.ico32_green_check);
        txtNotice.setText("L'aggiornamento può essere installato senza eseguire operazioni aggiuntive");

        // The button is enabled explicitly only in the install branch; the download branch keeps
        // the layout's own state.
        if (isDownloaded) {
            btnUpgradeAction.setText("Installa");
            btnUpgradeAction.setEnabled(true);
                btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        installFile(finalfwVersion);
                    }
                });
        }
        else {
            btnUpgradeAction.setText("Scarica");
            btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile(finalfwVersion);
                }
            });
        }

        availableContainerLayout.addView(fwView);
    }

    /**
     * The boolean array mirrors each detail view's visibility, so expand and collapse alternate
     * for each box on its own.
     */
    private void toggleModemAppDetail(int index) {
        if (layoutDetailStatusList[index]) {
            collapseView(layoutDetailList[index]);
            layoutDetailStatusList[index] = false;
        } else {
            expandView(layoutDetailList[index]);
            layoutDetailStatusList[index] = true;
        }
    }


    /**
     * Asks for confirmation, then disconnects if connected and waits before downloading. The wait
     * gives the network time to become available after the instrument link drops.
     */
    private void downloadFile(final ModemAppVersion modemAppVersion) {

        mWaitDialog = new WaitDialog(this);
        mWaitDialog.setTitle(R.string.dialog_wait);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation)
                .setMessage("Vuoi scaricare l'aggiornamento? Proseguendo verrai disconnesso dallo strumento.")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // disconnects before downloading file if connected

                                int delay;
                                // Connected: disconnect and wait 7000 ms. Otherwise a 1000 ms wait
                                // is used. Example: a connected user confirms, doDisconnect runs,
                                // and doDownloadFile starts about seven seconds later.
                                if (mInstrumentConnection.isConnected()) {
                                    mWaitDialog.show("Disconnessione...");
                                    doDisconnect();
                                    delay = 7000;//7sec
                                } else {
                                    delay = 1000;//1sec default
                                }
                                mWaitDialog.show("Attesa disponibilità rete...");
                                // The Handler binds to the looper of the thread running onClick,
                                // so the delayed download start runs on that same thread.
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWaitDialog.dismiss();
                                        doDownloadFile(modemAppVersion);
                                    }
                                }, delay);
                            }
                        })
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Starts the download with a stoppable progress dialog. Progress arrives in onProcessUpdate
     * and the outcome in onProcessFinish or onProcessCancelled, all under REQUEST_DOWNLOAD_FILE.
     */
    private void doDownloadFile(ModemAppVersion modemAppVersion) {

        Method cancel = null;
        try {
            // getMethod finds only public methods, which is why abortDownload is public. The
            // dialog receives it as the action of its stop control.
            cancel = KptUpgradeModemAppActivity.class.getMethod("abortDownload");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        mWaitDownloadDialog = new WaitProgressStoppableDialog(this, cancel);
        mWaitDownloadDialog.setTitle(R.string.dialog_wait);
        // The dialog starts with a maximum of 100. The real size replaces it through updateMax
        // once progress is reported.
        mWaitDownloadDialog.show(R.string.act_kpt_app_settings_msg_downloading, 100);

        mDownloadFileAsync = new DownloadFileAsync(getApplicationContext());
        mDownloadFileAsync.setAuth(DownloadFileAsync.Auth.HTTP_BASIC, "<download-user>", "<download-password>");
        mDownloadFileAsync.mDelegate = this;
        String url = FwAppModemUtil.getModemAppUpgradeServiceUrl(modemAppVersion);
        // The installation id is appended with "&", so the service URL is expected to already
        // carry a query string.
        url += "&esid=" + new AppSettingService(this).read("APP_INSTALLATION_ID").getValue();
        File storagePath = new File(mDownloadFolder);
        String fileName = FwAppModemUtil.getModemAppLocalFileName(modemAppVersion);
        // The file is saved under the same name that inflateUpdateFwView and the pre-install check
        // look for, so a finished download turns the box into an install box on the next rebuild.
        mDownloadFileAsync.download(REQUEST_DOWNLOAD_FILE, url, "", storagePath, fileName);
    }

    /**
     * delegate of mWaitDownloadDialog to abort File Download, accessing mDownloadFileAsync
     */
    public void abortDownload() {
        mDownloadFileAsync.cancel(true);
    }

    /**
     * Only records the chosen version and starts the first general-configuration read. Everything
     * after that happens in onProcessFinish.
     */
    private void installFile(final ModemAppVersion fwVersion) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation)
                .setMessage("Vuoi aggiornare l'applicativo del modem? La procedura richiede qualche minuto.")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mInstallingModemAppVersion = fwVersion;
                                readGeneralCfgBeforeStart();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    protected void clearFormErrors() {

    }

    @Override
    protected void setFormError(String fromHtml, String equals) {

    }

    @Override
    protected void updateDataFromFields() throws Exception {

    }

    @Override
    protected void updateFieldsFromData() {

    }

    /**
     * Entry point for the pre-install read. It sets the sequence and resets the attempt counter;
     * doReadGeneralCfg is the method that retries.
     */
    public void readGeneralCfgBeforeStart() {

        mOperationSequence = OperationSequence.READ_BEFORE_START;
        mGeneralCfgReadAttempt = 0;
        doReadGeneralCfg();
    }

    /**
     * Entry point for the read after the upload and factory write. Its response is saved to the
     * profile and ends the installation.
     */
    public void readGeneralCfgAfterFileUploaded() {

        mOperationSequence = OperationSequence.READ_AFTER_FILE_UPLOADED;
        mGeneralCfgReadAttempt = 0;
        doReadGeneralCfg();
    }

    /**
     * Counts the attempt and sends the read request. A retry calls this method directly, so the
     * counter is not reset. mWaitDialog is created here if no download dialog was made earlier,
     * and startUpgrade relies on it existing.
     */
    private void doReadGeneralCfg() {

        mGeneralCfgReadAttempt++;

        if (mWaitDialog == null) mWaitDialog = new WaitDialog(this);
        mWaitDialog.setTitle(R.string.dialog_wait);
        mWaitDialog.show("Aggiornamento informazioni");
        mWaitDialog.show(R.string.msg_sending_request);
        // The read request carries an empty structure as its payload.
        sendInstrumentStandardPacket(REQUEST_GET_GENERAL_STRUCT, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct(), null);
        mWaitDialog.show(R.string.msg_waiting_response);
    }

    /**
     * Resets the counter for the factory write. Retries call doWriteSetModemProfileFlag directly.
     */
    public void writeSetModemProfileFlag() {

        mFactoryWriteAttempt = 0;
        doWriteSetModemProfileFlag();
    }

    public void doWriteSetModemProfileFlag() {

        int requestCode = REQUEST_SET_FACTORY_STRUCT;

        mFactoryWriteAttempt++;

        if (mWaitDialog == null) mWaitDialog = new WaitDialog(this);
        mWaitDialog.setTitle(R.string.dialog_wait);
        mWaitDialog.show(R.string.msg_sending_request);

        ProfileService.AvailableStructs struct = ProfileService.AvailableStructs.CFG_HW_FACTORY;

        try {

            // If the profile lookup throws, mTempHwFactoryStruct keeps the structure from the
            // previous attempt.
            mTempHwFactoryStruct = (FactoryStruct) mInstrumentConnection.getCurrentProfile().getStructure(struct);

        } catch (Exception e) {
            // keep the previously read struct
        }

        // A FactoryConfig built from the current profile gets the set-modem-profile flag. Its
        // serialized bytes then overwrite the factory structure's values.
        FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
        factoryConfig.setRequiresSetModemProfile(true);
        mTempHwFactoryStruct.setValues(factoryConfig.fromValuesToByteData());

        sendInstrumentPacket(requestCode, Operation.MSG_SET_HW_FACTORY, mTempHwFactoryStruct, null);
    }

    /**
     * Validates a local modem app file: the fixed 4-byte header, then the version block after the
     * marker, then compatibility with the modem firmware and with the instrument firmware. Every
     * failure is thrown as an Exception whose message is shown to the user. The OLD screen checks
     * its picked file with it too.
     */
    static void checkFile(Context context, Uri uri, ModemInfo modemInfo, FwInfo fwInfo) throws Exception {

        // The stream is opened through the ContentResolver, so both file URIs and content URIs are
        // accepted.
        ContentResolver cr = context.getContentResolver();
        InputStream inputStream;

        //open file & read start
        try {
             inputStream = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_unable_to_open_file));
        }

        // The finally block closes the stream on every path, including each validation exception
        // thrown below.
        try {

        final int HEADER_SIZE_TO_REAR = 4; //"UDOM"
        // Expected first four bytes of the file, compared one by one.
        byte headerToRead[] = {85, 68, 79, 77};

        //check "known" header
        try {
            byte buffer[] = new byte[HEADER_SIZE_TO_REAR];
            // A read returning fewer than four bytes, including -1 on an empty file, is reported
            // as a file with no content.
            if (inputStream.read(buffer) < HEADER_SIZE_TO_REAR)
                throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_invalid_no_content));
            for (int i = 0; i < HEADER_SIZE_TO_REAR; i++) {
                if (headerToRead[i] != buffer[i])
                    throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_invalid_header));
            }

        } catch (IOException e) {
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_unable_to_read_file));
        }

        //find #MQVER:
        final int VERSION_SIZE_TO_REAR = 45;
        // The buffer holds the 7 marker bytes followed by the 45 bytes after them, 52 in total.
        // The whole buffer, marker included, is handed to getModemAppVersionFromByteArray.
        final byte marker[] = {35, 77, 81, 86, 69, 82, 58}; //#MQVER:
        boolean foundStart = false;
        boolean foundToRead = false;
        int foundStartOffsetDelta = 0;
        byte buffer[] = new byte[VERSION_SIZE_TO_REAR + marker.length];

        // Reads 100-byte chunks until 52 bytes are collected or the stream ends.
        // foundStartOffsetDelta survives across chunks, so a marker split between two chunks is
        // still matched.
        while (!foundToRead) {

            //read next 100 bytes
            byte chunk[] = new byte[100];
            int readed;
            try {
                readed = inputStream.read(chunk);
            } catch (Exception e) {
                throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_unable_to_read_file));
            }

            if (readed <= 0) break;

            //look for marker
            for (int i = 0; i < readed; i++) {

                if (!foundStart) {
                    // Each matching byte advances the match position. Example: after the first
                    // three marker bytes match, the offset is 3, and the next byte is compared
                    // with marker[3].
                    if (chunk[i] == marker[foundStartOffsetDelta]) {
                        buffer[foundStartOffsetDelta] = chunk[i];
                        foundStartOffsetDelta++;
                        if (foundStartOffsetDelta == marker.length) {
                            foundStart = true;
                        }
                    } else {
                        // On a mismatch the partial match and the buffer are cleared and matching
                        // restarts at marker[0].
                        buffer = new byte[buffer.length];//reset find
                        foundStartOffsetDelta = 0;
                    }
                } else {
                    // After the marker, bytes are copied until the offset reaches 52. The next
                    // byte seen then ends the search.
                    if (foundStartOffsetDelta >= buffer.length) {
                        foundToRead = true;//found
                        break;

                    } else {
                        buffer[foundStartOffsetDelta] = chunk[i];
                        foundStartOffsetDelta++;
                    }
                }
            }
        }

        // Only a missing marker is rejected here. Once the marker is found, the buffer is passed
        // on even if the stream ended before all 45 bytes arrived.
        if (!foundStart) {
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_no_app_version));
        }

        ModemAppVersion versionRead;
        try {
            // Any parse failure is reported with the same no-version message as a missing marker.
            versionRead = FwAppModemUtil.getModemAppVersionFromByteArray(buffer);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_no_app_version));
        }

        //check if modem app version is compatible with modem version
        if (!FwAppModemUtil.areModemFwModemAppCompatible(modemInfo.getModemFwVersion(), versionRead)) {
            // The version is checked against the modem firmware first, then against the instrument
            // firmware. The message names both the version read and the conflicting firmware.
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_incompatible_app_version, versionRead, modemInfo.getModemFwFullMnemonic()));
        }

        //check if modem app version is compatible with instrument version
        if (!FwAppModemUtil.areInstrumentFwModemAppCompatible(fwInfo, versionRead)) {
            throw new Exception(context.getString(R.string.act_kpt_upgrade_modem_app_err_incompatible_fw_version, versionRead, fwInfo.getMnemonic()));
        }
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

    } //checkFile


    /**
     * Called only after checkFile succeeds. It uses mWaitDialog created in doReadGeneralCfg.
     * Upload progress and the result arrive under REQUEST_MODEM_APP_UPGRADE.
     */
    public void startUpgrade(Uri fileUri) {

        mWaitDialog.show("Avvio upload file...");

        ModemFileUploader modemFileUploader = new ModemFileUploader.Builder(mInstrumentConnection, KptUpgradeModemAppActivity.this).create();

        try {

            ModemFileUploader.FileDefinition fileDefinition = new ModemFileUploader.FileDefinition(ModemFileUploader.FileType.MODEM_APP, fileUri, "mqtt.bin");
            // Loads the file content before the upload starts. An error here skips the upload and
            // goes to the catch block.
            fileDefinition.readFile(this);

            //TODO:get data in chunks avoiding to read whole file (necessary?)

            int requestCode = REQUEST_MODEM_APP_UPGRADE;

            ModemFileUploader.FileDefinition[] fileDefinitionArr = {fileDefinition};

            // The spinner is swapped for a progress dialog starting at 0, so progress callbacks
            // have a dialog to update.
            mWaitDialog.dismiss();
            mWaitUpgradeDialog = new WaitProgressDialog(this);
            mWaitUpgradeDialog.setTitle(R.string.dialog_wait);
            mWaitUpgradeDialog.show(R.string.act_kpt_upgrade_firmware_msg_loading_firmware, 0);

            // TODO: disable actions
            modemFileUploader.startSynch(requestCode, fileDefinitionArr);

        } catch (Exception e) {
            // Any failure closes both dialogs and shows the exception message to the user.
            e.printStackTrace();
            mWaitDialog.dismiss();
            if (mWaitUpgradeDialog != null) {
                mWaitUpgradeDialog.dismiss();
            }
            makeAlertDialog(R.string.dialog_error, e.getMessage());
        }
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... data) {

        super.onProcessUpdate(requestCode, data);

        switch (requestCode) {

            case REQUEST_DOWNLOAD_FILE:
                // Download progress arrives as data[0] = bytes so far and data[1] = total. The
                // maximum is applied before the progress so each value is shown against the
                // reported size.
                int progress = (int) data[0];
                int max = (int) data[1];
                mWaitDownloadDialog.updateMax(max);
                mWaitDownloadDialog.setProgress(progress);
                break;

            case REQUEST_MODEM_APP_UPGRADE:

                if (data.length > 0) {

                    // Upload updates are either a ProgressUpdate that updates the dialog itself or
                    // a raw instrument message string, decoded before display. Other types and
                    // empty data are ignored.
                    if (data[0] instanceof ModemFileUploader.ProgressUpdate) {
                        ((ModemFileUploader.ProgressUpdate) data[0]).updateWaitProgressDialog(mWaitUpgradeDialog);
                    } else if (data[0] instanceof String) {
                        String messageDecoded = mInstrumentMessageUtil.decodeInstrumentMessage(data[0].toString());
                        mWaitUpgradeDialog.updateMessage(messageDecoded);

                    }
                }

                break;
        }
    }


    @Override
    public void onProcessFinish(AsyncResponse result, int requestCode) {

        super.onProcessFinish(result, requestCode);

        switch (requestCode) {

            // A transport error and a reply with an unexpected operation are both retried while
            // fewer than three attempts were made. Example: attempt 1 fails and a resend makes it
            // 2; attempt 2 fails and a resend makes it 3; after attempt 3 fails, 3 < 3 is false
            // and the error alert is shown.
            case REQUEST_GET_GENERAL_STRUCT:
                if (result.isError()) {
                    if (mGeneralCfgReadAttempt < 3) {
                        doReadGeneralCfg();
                    } else {
                        mWaitDialog.dismiss();
                        makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    }

                } else {
                    InstrumentPacket instrumentPacket = (InstrumentPacket) result.getData();
                    if (instrumentPacket.getOperation() == Operation.MSG_GET_CFG_GENERALI) {

                        // The fresh structure goes both to the managed index and to the instrument
                        // profile, and modem info is then rebuilt from that profile.
                        mManagedStrustures.setActualStructure(mGeneralCfgStructIndex, instrumentPacket.getStructure());
                        mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_GENERAL, instrumentPacket.getStructure());

                        mInstrumentModemInfo = FwAppModemUtil.getFromProfile(mInstrumentConnection.getInstrumentProfile());

                        switch (mOperationSequence) {

                            case READ_BEFORE_START:

                                mWaitDialog.show(R.string.act_kpt_upgrade_modem_app_msg_checking_file);

                                // The local file path is rebuilt from the version confirmed in
                                // installFile, matching the name used by the download.
                                mOriginalFileName = FwAppModemUtil.getModemAppLocalFileName(mInstallingModemAppVersion);

                                Uri uri = Uri.fromFile(new File(mDownloadFolder, mOriginalFileName));

                                try {
                                    checkFile(this, uri, mInstrumentModemInfo, mInstrumentConnection.getFwInfo());
                                    startUpgrade(uri);
                                } catch (Exception e) {
                                    mWaitDialog.dismiss();
                                    makeAlertDialog(R.string.dialog_error, e.getMessage());
                                    // Returns so nothing after the switch runs once validation or
                                    // upload start has failed.
                                    return;
                                }

                                break;

                            case READ_AFTER_FILE_UPLOADED:

                                mWaitDialog.show(R.string.act_kpt_upgrade_modem_app_msg_saving_app_info);

                                // The freshly read general structure, which now reflects the new
                                // modem app, is copied into the actual profile before saving.
                                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralCfgStructIndex));
                                save();

                                mWaitDialog.dismiss();
                                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_modem_app_msg_upgrade_complete);

                                // Rebuilds the boxes, so the update just installed is no longer
                                // offered if the list no longer contains it.
                                updateAvailabilityGui();
                        }

                    } else {
                        if (mGeneralCfgReadAttempt < 3) {
                            doReadGeneralCfg();
                        } else {
                            mWaitDialog.dismiss();
                            makeAlertDialog(R.string.dialog_error, R.string.err_instrument_response);
                        }
                    }
                }

                break;

            case REQUEST_MODEM_APP_UPGRADE:

                // The progress dialog closes on both outcomes. Only success goes on to the factory
                // write.
                mWaitUpgradeDialog.dismiss();

                if (!result.isError()) {
                    writeSetModemProfileFlag();
                } else {
                    makeAlertDialog(R.string.dialog_error, getString(R.string.act_kpt_upgrade_firmware_err_generic_error, result.getErrorMessage()));
                }

                break;

            case REQUEST_SET_FACTORY_STRUCT:
                if (result.isError()) {
                    if (mFactoryWriteAttempt < 3) {
                        doWriteSetModemProfileFlag();
                    } else {
                        mWaitDialog.dismiss();
                        makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    }

                } else {
                    InstrumentPacket instrumentPacket = (InstrumentPacket) result.getData();
                    // Only an ACK counts as success. Any other operation is retried like a
                    // transport error, with the same three-attempt limit.
                    if (instrumentPacket.getOperation() == Operation.ACK) {

                        try {
                            // A failed profile save is only printed, and the final
                            // general-configuration read still runs.
                            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY, mTempHwFactoryStruct);
                            save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        readGeneralCfgAfterFileUploaded();

                    } else {
                        if (mFactoryWriteAttempt < 3) {
                            doWriteSetModemProfileFlag();
                        } else {
                            mWaitDialog.dismiss();
                            makeAlertDialog(R.string.dialog_error, R.string.err_instrument_response);
                        }
                    }
                }

                break;

            case REQUEST_DOWNLOAD_FILE:

                // After a successful download the user is sent to the dashboard, because the
                // instrument was disconnected before downloading and must be reconnected.
                mWaitDownloadDialog.dismiss();

                if (result.isError()) {
                    makeAlertDialog(R.string.dialog_error, R.string.act_kpt_app_settings_err_downloading);
                } else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.dialog_info)
                            .setMessage("Il file di aggiornamento è stato scaricato ed è disponibile per essere usato. Ora è necessario connettersi di nuovo allo strumento.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            goToDash();
                                        }
                                    });

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }

                break;
        }
    }

    @Override
    public void onProcessCancelled(int requestCode) {

        super.onProcessCancelled(requestCode);

        switch (requestCode) {

            case REQUEST_DOWNLOAD_FILE:
                mWaitDownloadDialog.dismiss();
                break;

            case REQUEST_MODEM_APP_UPGRADE:

                mWaitUpgradeDialog.dismiss();
                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_upgrade_firmware_msg_loading_aborted);
                break;
        }
    }

    private void goToDash() {
        // start the dashboard as the root of a new, cleared task
        Intent intent = new Intent(this, KptDashMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
