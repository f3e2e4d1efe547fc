/*
 * Lists, for four instruments, which firmware and modem app files in the app's download folders
 * are wanted, already present or obsolete, and lets the user download missing files and delete
 * obsolete ones for one instrument or for all. setupSwDefinition rebuilds the instrument list and
 * each instrument's SwInfo entries from the stored keep-lists and from which files exist.
 * updateSwGui then inflates one expandable box per instrument from that state. A sync puts entries
 * in mSyncList and walks them with mSyncIndex through syncNext. Deletions run inline, while each
 * download starts an async request whose completion callback calls syncNext again, so only one
 * download runs at a time.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.DownloadFileAsync;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;

public class KptSoftwareManagerActivity extends ActivityConnected implements AsyncManager {
    /**
     * Marks this screen's download callbacks in onProcessUpdate and onProcessFinish; other request
     * codes are left to the superclass only.
     */
    private final int REQUEST_DOWNLOAD_FILE = 1306;
    private LinearLayoutCompat availableContainerLayout;
    private ArrayList<Instrument> mInstrumentList;
    /**
     * A modem app entry is one SwInfo object added to the list of every instrument that uses modem
     * apps, so it can sit in several lists at once.
     */
    private HashMap<Instrument, ArrayList<SwInfo>> mSwDefinitionMap;
    /**
     * Both arrays are indexed like mInstrumentList; a true status means that instrument's detail
     * panel is expanded.
     */
    private ConstraintLayout[] layoutDetailList;
    private boolean[] layoutDetailStatusList;
    private String mFwDownloadFolder;
    private String mMaDownloadFolder;
    /**
     * Both flags are recomputed by setupSwDefinition; together they enable the sync-all button,
     * and the download flag is also saved to settings.
     */
    private boolean mSomeFileToDownload;
    private boolean mSomeFileToDelete;
    private Button btnSyncAll;
    private WaitDialog mWaitDialog;
    private ArrayList<SwInfo> mSyncList;
    /**
     * Starts at -1 so that the first syncNext call raises it to 0.
     */
    private int mSyncIndex;
    /**
     * Reset in startSync and only ever set afterwards, so one failed download marks the whole sync
     * as failed.
     */
    private boolean mSomeDownloadError;
    private WaitProgressDialog mWaitSyncDialog;
    DownloadFileAsync mDownloadFileAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_software_manager);
        btnSyncAll = (Button) findViewById(R.id.btnSyncAll);
        availableContainerLayout = (LinearLayoutCompat) findViewById(R.id.availableContainerLayout);
        // Both folders must be set before setupSwDefinition, which checks file presence inside
        // them.
        mFwDownloadFolder = getApplicationInfo().dataDir + File.separator + "downloads" + File.separator + "fw";
        mMaDownloadFolder = getApplicationInfo().dataDir + File.separator + "downloads" + File.separator + "modem_app";
        setupSwDefinition();
        updateSwGui();
    }

    /**
     * Recreates the per-index arrays before inflating, because inflateInstrumentView writes into
     * them by index; it must run after setupSwDefinition has filled mInstrumentList.
     */
    private void updateSwGui() {
        int numItems = mInstrumentList.size();
        layoutDetailList = new ConstraintLayout[numItems];
        layoutDetailStatusList = new boolean[numItems];
        availableContainerLayout.removeAllViewsInLayout();
        for (int i = 0; i < numItems; i++)
            inflateInstrumentView(i);
        btnSyncAll.setEnabled(mSomeFileToDelete || mSomeFileToDownload);
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            goBack();
        } else if (id == R.id.btnSyncAll) {
            syncAllSoftware();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Only FwVersion and ModemAppVersion select a folder; any other class returns without touching
     * the disk. The boolean from delete is not checked, so a file that stays on disk is listed as
     * obsolete again on the next rebuild.
     */
    private void deleteSwFile(Class clazz, String fileName) {
        File dir;
        if (clazz == FwVersion.class)
            dir = new File(mFwDownloadFolder);
        else if (clazz == ModemAppVersion.class)
            dir = new File(mMaDownloadFolder);
        else
            return;

        File file = new File(dir + File.separator + fileName);
        file.delete();
    }

    /**
     * The click listeners capture index, which matches mInstrumentList because setupSwDefinition
     * always adds the instruments in the same fixed order.
     */
    private void inflateInstrumentView(final int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.part_available_sw_box, null);
        ConstraintLayout layoutSummary = (ConstraintLayout) view.findViewById(R.id.layoutSummary);
        TextView txtInfo1 = (TextView) view.findViewById(R.id.txtInfo1);
        TextView txtInfo2 = (TextView) view.findViewById(R.id.txtInfo2);
        ImageView imgSummary = (ImageView) view.findViewById(R.id.imgSummary);
        ConstraintLayout layoutDetail = (ConstraintLayout) view.findViewById(R.id.layoutDetail);
        TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        TextView txtDownload = (TextView) view.findViewById(R.id.txtDownload);
        TextView txtNotice = (TextView) view.findViewById(R.id.txtNotice);
        ImageView imgNotice = (ImageView) view.findViewById(R.id.imgNotice);
        View dividerNotice = view.findViewById(R.id.dividerNotice);
        Button btnUpgradeAction = (Button) view.findViewById(R.id.btnUpgradeAction);

        layoutSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleInstrumentDetail(index);
            }
        });

        layoutDetailList[index] = layoutDetail;
        layoutDetailStatusList[index] = false;
        layoutDetail.setVisibility(View.GONE);

        Instrument instrument = mInstrumentList.get(index);

        // Setup instrument data
        ArrayList<String> existsList = new ArrayList<>();
        ArrayList<String> obsoleteList = new ArrayList<>();
        ArrayList<String> toDownloadList = new ArrayList<>();
        boolean someFileToDownload = false;
        // Entries are sorted into lists by status and only the mnemonic is kept; the sizes of
        // these lists decide the texts and the button state below.
        for (SwInfo swInfo : mSwDefinitionMap.get(instrument)) {
            switch (swInfo.status) {
                case EXISTS:
                    existsList.add(swInfo.mnemonic);
                    break;

                case OBSOLETE:
                    obsoleteList.add(swInfo.mnemonic);
                    break;

                case TO_DOWNLOAD:
                    toDownloadList.add(swInfo.mnemonic);
                    someFileToDownload = true;
                    break;
            }
        }

        txtInfo1.setText(instrument.getLabel());
        txtInfo2.setText("");

        // The warning icon depends only on pending downloads, so an instrument with nothing but
        // obsolete files still shows the green check.
        if (someFileToDownload)
            imgSummary.setImageResource(R.drawable.ico32_warning);
        else
            imgSummary.setImageResource(R.drawable.ico32_green_check);

        if (obsoleteList.size() == 0)
            txtInfo.setText(R.string.act_kpt_software_manager_msg_no_deletable_files);
        else
            txtInfo.setText(R.string.act_kpt_software_manager_msg_deletable_files);

        if (toDownloadList.size() == 0)
            txtDownload.setText(R.string.act_kpt_software_manager_msg_no_available_files);
        else
            txtDownload.setText(R.string.act_kpt_software_manager_msg_available_files);

        txtNotice.setVisibility(View.GONE);
        imgNotice.setVisibility(View.GONE);
        dividerNotice.setVisibility(View.GONE);

        btnUpgradeAction.setText(R.string.act_kpt_software_manager_btn_sync);
        btnUpgradeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncInstrumentSoftware(index);
            }
        });
        // If every entry is EXISTS, or the instrument has no entries, the sync button stays
        // disabled.
        btnUpgradeAction.setEnabled(obsoleteList.size() > 0 || toDownloadList.size() > 0);

        availableContainerLayout.addView(view);
    }

    private void toggleInstrumentDetail(int index) {
        // Expansion state comes from the status array rather than from the view's visibility, so
        // both must be updated together.
        if (layoutDetailStatusList[index]) {
            collapseView(layoutDetailList[index]);
            layoutDetailStatusList[index] = false;
        } else {
            expandView(layoutDetailList[index]);
            layoutDetailStatusList[index] = true;
        }
    }

    private void syncInstrumentSoftware(final int index) {
        Instrument instrument = mInstrumentList.get(index);
        // Uses the map's own list, not a copy; the walk is not disturbed because setupSwDefinition
        // installs new lists only after the last entry is handled.
        mSyncList = mSwDefinitionMap.get(instrument);
        startSync();
    }

    private void syncAllSoftware() {
        // A shared modem app entry appears once for each instrument list that holds it, so it is
        // processed once per occurrence; for example, an obsolete file shared by two instruments
        // is deleted, then found already gone.
        mSyncList = new ArrayList<>();
        for (Instrument instrument : mInstrumentList)
            mSyncList.addAll(mSwDefinitionMap.get(instrument));
        startSync();
    }

    private void startSync() {
        int firstDelayMilli;
        mSomeDownloadError = false;

        // An empty list shows a warning and starts no wait dialog or timer.
        if (mSyncList.size() == 0) {
            makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_software_manager_err_nothing_to_sync);
            return;
        }

        // Disconnect instrument
        mWaitDialog = new WaitDialog(this);
        mSyncIndex = -1;
        // A connected instrument is disconnected first and the first step waits 7000 ms; otherwise
        // it waits 1000 ms.
        if (mInstrumentConnection.isConnected()) {
            mWaitDialog.show(R.string.act_kpt_software_manager_msg_disconnecting);
            doDisconnect();
            firstDelayMilli = 7000;
        } else {
            firstDelayMilli = 1000;
        }

        mWaitDialog.show(R.string.act_kpt_software_manager_msg_waiting_net);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncNext();
            }
        }, firstDelayMilli);
    }

    /**
     * EXISTS and OBSOLETE entries recurse straight into the next step, while a download returns
     * here and resumes from onProcessFinish.
     */
    private void syncNext() {
        mSyncIndex++;
        Log.d("TEST", "SYNC " + mSyncIndex);

        if (mSyncIndex >= mSyncList.size()) {
            // setupSwDefinition must run before updateSwGui and updateAppConfigInfo so that both
            // see the flags and statuses after the sync.
            setupSwDefinition();
            updateSwGui();
            // Also update entry in preferences
            updateAppConfigInfo();
            mWaitDialog.dismiss();
            if (mSomeDownloadError)
                makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_software_manager_err_download);
            else
                makeAlertDialog(R.string.dialog_info, R.string.dialog_done);
            return;
        }

        SwInfo swInfo = mSyncList.get(mSyncIndex);
        switch (swInfo.status) {
            case EXISTS:
                syncNext();
                return;

            case OBSOLETE:
                deleteSwFile(swInfo.clazz, swInfo.fileName);
                syncNext();
                return;

            // Only exceptions thrown before the async request starts land here, such as an unknown
            // class or a failed version lookup; they mark an error and move on to the next entry.
            case TO_DOWNLOAD:
                try {
                    downloadSwFile(swInfo.clazz, swInfo.mnemonic);
                } catch (Exception e) {
                    e.printStackTrace();
                    mSomeDownloadError = true;
                    syncNext();
                }
                return;

        }
    }

    /**
     * Target folder and file name come from the same helpers that setupSwDefinition uses, so a
     * completed download is later seen as EXISTS.
     */
    private void downloadSwFile(Class clazz, String mnemonic) throws Exception {
        String urlString;
        File dir;
        String file;

        mWaitDialog.show(getString(R.string.act_kpt_software_manager_msg_downloading_file, mnemonic));
        mDownloadFileAsync = new DownloadFileAsync(getApplicationContext());
        mDownloadFileAsync.setAuth(DownloadFileAsync.Auth.HTTP_BASIC, "YOUR_USERNAME", "YOUR_PASSWORD");
        mDownloadFileAsync.mDelegate = this;

        // The installation id from settings is appended to the service URL as an extra "&esid="
        // query parameter.
        String esid = new AppSettingService(this).read("APP_INSTALLATION_ID").getValue();

        if (clazz == FwVersion.class) {
            FwVersion FwVersion = FwUtil.getFwInfoFromMnemonic(mnemonic).getFwVersion();
            urlString = FwUtil.getUpgradeServiceUrl(FwVersion) + "&esid=" + esid;
            dir = new File(mFwDownloadFolder);
            file = FwUtil.getFwLocalFileName(FwVersion);

        } else if (clazz == ModemAppVersion.class) {
            ModemAppVersion modemAppVersion = FwAppModemUtil.getModemAppVersionFromMnemonic(mnemonic);
            urlString = FwAppModemUtil.getModemAppUpgradeServiceUrl(modemAppVersion) + "&esid=" + esid;
            dir = new File(mMaDownloadFolder);
            file = FwAppModemUtil.getModemAppLocalFileName(modemAppVersion);

        } else {
            throw new Exception("Invalid software class");
        }

        mDownloadFileAsync.download(REQUEST_DOWNLOAD_FILE, urlString, "", dir, file);
    }


    // Just in case...
    public void abortDownload() {
        mDownloadFileAsync.cancel(true);
    }

    @Override
    public void onProcessUpdate(int requestCode, Object... args) {
        super.onProcessUpdate(requestCode, args);
        if (requestCode == REQUEST_DOWNLOAD_FILE) {
            int currentPosition = (int) args[0];  // unused
            int totalPosition = (int) args[1];  // unused
        }
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);
        if (requestCode == REQUEST_DOWNLOAD_FILE) {

            if (response.isError())
                mSomeDownloadError = true;

            syncNext();

        }
    }

    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
    }

    private void goToDash() {
        // NEW_TASK with CLEAR_TASK removes the current task's activities, so the dashboard becomes
        // the only screen left.
        Intent main = new Intent(this, KptDashMainActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    /**
     * Per file the status is chosen as follows: kept and present gives EXISTS, kept and missing
     * gives TO_DOWNLOAD, present but not kept gives OBSOLETE, and a file that is neither is
     * skipped. For example, a downloaded version missing from the keep-list becomes OBSOLETE and
     * sets mSomeFileToDelete.
     */
    private void setupSwDefinition() {
        mSomeFileToDownload = false;
        mSomeFileToDelete = false;
        mInstrumentList = new ArrayList<>();
        mSwDefinitionMap = new HashMap<>();

        mInstrumentList.add(Instrument.KAPTOR_MINI_FLOW);
        mInstrumentList.add(Instrument.KAPTOR_MINI_STND);
        mInstrumentList.add(Instrument.BJONG_FLOW);
        mInstrumentList.add(Instrument.BJONG_STND);
        for (Instrument instrument : mInstrumentList)
            mSwDefinitionMap.put(instrument, new ArrayList<SwInfo>());  // Create instrument list

        // Collects the instruments that have at least one firmware declaring a minimum modem app
        // version; only these receive modem app entries.
        HashSet<Instrument> kptInstrumentHashSet = new HashSet<>();  // Used for adding modem app definition to existing modem fw

        // Check fw downloads and if there is any to delete
        ArrayList<FwVersion> toKeepFwVersionList = getToKeepFwVersions();
        ArrayList<ModemAppVersion> toKeepModemAppVersionList = getToKeepModemAppVersions();
        for (FwVersion FwVersion : FwVersion.values()) {
            if (FwVersion.getMinimumModemAppVersion() != null)
                kptInstrumentHashSet.add(FwVersion.getInstrument());

            String localFileName = FwUtil.getFwLocalFileName(FwVersion);

            boolean fileExists = new File(mFwDownloadFolder, localFileName).exists();
            boolean toKeep = toKeepFwVersionList.contains(FwVersion);

            if (!fileExists && !toKeep)
                continue;

            SwInfo swInfo = new SwInfo();
            swInfo.clazz = FwVersion.class;
            swInfo.mnemonic = FwVersion.getMnemonic();
            swInfo.fileName = localFileName;
            if (toKeep) {
                if (fileExists) {
                    swInfo.status = SwInfo.Status.EXISTS;
                } else {
                    swInfo.status = SwInfo.Status.TO_DOWNLOAD;
                    mSomeFileToDownload = true;
                }
            } else {
                swInfo.status = SwInfo.Status.OBSOLETE;
                mSomeFileToDelete = true;
            }
            try {
                // A firmware whose instrument is not one of the four gets null from the map, and
                // the resulting exception drops the entry after the flags were already set.
                mSwDefinitionMap.get(FwVersion.getInstrument()).add(swInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        for (ModemAppVersion modemAppVersion : ModemAppVersion.values()) {

            String localFileName = FwAppModemUtil.getModemAppLocalFileName(modemAppVersion);

            boolean fileExists = new File(mMaDownloadFolder, localFileName).exists();
            boolean toKeep = toKeepModemAppVersionList.contains(modemAppVersion);

            if (!fileExists && !toKeep)
                continue;

            SwInfo swInfo = new SwInfo();
            swInfo.clazz = ModemAppVersion.class;
            swInfo.mnemonic = modemAppVersion.getMnemonic();
            swInfo.fileName = localFileName;
            if (toKeep) {
                if (fileExists) {
                    swInfo.status = SwInfo.Status.EXISTS;
                } else {
                    swInfo.status = SwInfo.Status.TO_DOWNLOAD;
                    mSomeFileToDownload = true;
                }
            } else {
                swInfo.status = SwInfo.Status.OBSOLETE;
                mSomeFileToDelete = true;
            }
            try {
                // Each modem app entry goes into every collected instrument's list; if the set is
                // empty the entry lands in no list, though the flags above still count it.
                for (Instrument instrument : kptInstrumentHashSet)
                    mSwDefinitionMap.get(instrument).add(swInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void updateAppConfigInfo() {
        try {
            // Saves whether anything is left to download, as computed by the latest
            // setupSwDefinition.
            App.getAppSettingService().set("SW_DOWNLOADS_AVAILABLE", mSomeFileToDownload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a JSON array of FwVersion constant names; any failure, such as a missing setting, bad
     * JSON or an unknown name, stops parsing and returns the names read so far. An empty result
     * marks every downloaded firmware file as obsolete.
     */
    private ArrayList<FwVersion> getToKeepFwVersions() {
        ArrayList<FwVersion> ret = new ArrayList<>();
        try {
            String jsonStringNewVer = App.getAppSettingService().read("KPT_FW_NEW_VERSIONS").getValue();
            JSONArray jsonArray = new JSONArray(jsonStringNewVer);
            for (int i = 0; i < jsonArray.length(); i++)
                ret.add(FwVersion.valueOf(jsonArray.getString(i)));
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Same parsing as getToKeepFwVersions, using the modem app setting key and ModemAppVersion
     * names.
     */
    private ArrayList<ModemAppVersion> getToKeepModemAppVersions() {
        ArrayList<ModemAppVersion> ret = new ArrayList<>();
        try {
            String jsonStringNewVer = App.getAppSettingService().read("KPT_MODEM_APP_NEW_VERSIONS").getValue();
            JSONArray jsonArray = new JSONArray(jsonStringNewVer);
            for (int i = 0; i < jsonArray.length(); i++)
                ret.add(ModemAppVersion.valueOf(jsonArray.getString(i)));
        } catch (Exception e) {
        }

        return ret;
    }


    /**
     * One file entry built by setupSwDefinition, read by the GUI and by the sync steps.
     */
    private static class SwInfo {
        enum Status {
            TO_DOWNLOAD,  // Version to keep, not yet downloaded
            EXISTS,       // Version to keep, already downloaded
            OBSOLETE      // Downloaded file no longer needed
        }

        Class clazz;         // To distinguish between fw and modem app
        /**
         * The mnemonic is used to resolve the version for a download, and fileName is the local
         * name used for deletion.
         */
        String mnemonic;
        String fileName;
        Status status;
    }

}
