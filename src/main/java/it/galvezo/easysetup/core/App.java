package it.galvezo.easysetup.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.entity.AppSetting;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.JobUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Application class, to implement global properties and singletons
 */
public class App extends Application {

    /**
     * Every notification posted by the app must use this channel id. The channel itself is created
     * in onCreate, and only on API 26+.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "es-chid";

    /**
     * Posting again with the same id replaces the earlier update notification instead of adding a
     * second one.
     */
    public static final int NOTIFICATION_UPDATE_AVAILABLE = 1500;

    private static AppSettingService appSettingService;

    private static AdvancedSettingsUtil advancedSettingsUtil;

    private static ConnectivityManager.NetworkCallback networkCallback;

    private static ModbusProbeWizardSession modbusProbeWizardSession;

    /**
     * Created empty at every launch, so its entries last only as long as the process.
     */
    private static HashMap<Integer, String> rs485WriteTempSettings;

    private static Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getContext() is set for the code that runs later in onCreate.
        // Before onCreate runs, it returns null.
        App.context = this;
        App.advancedSettingsUtil = new AdvancedSettingsUtil();
        App.rs485WriteTempSettings = new HashMap<Integer, String>();
        App.networkCallback = null;
        App.modbusProbeWizardSession = new ModbusProbeWizardSession();
        // Must exist before the setting reads below. Its getter returns null until onCreate has
        // run.
        App.appSettingService = new AppSettingService(this);

        // Create the NotificationChannel
        createNotificationChannel();

        // Check if update mode is automatic, so enable scheduled background job to check for
        // app updates
        AppSetting appSetting = App.appSettingService.read("UPDATE_MODE");
        JobUtil jobUtil = new JobUtil();
        // Any stored value other than AUTOMATIC clears the job, so the job always follows the
        // setting at each launch.
        if (appSetting.getValue().equals(AppSettingService.VAL_UPDATE_MODE.AUTOMATIC.toString())) {
            // Schedule a job to check for updates in automatic mode
            jobUtil.scheduleUpdateAppJob();
        } else {
            // Clear the (possible) job of automatic updates check
            jobUtil.clearUpdateAppJob();
        }

        // Read the installation ID setting
        App.appSettingService.read("APP_INSTALLATION_ID");

        // Get the version code of the last launched installation
        int lastVersionCode = 0;
        // A missing or non-numeric value leaves lastVersionCode at 0. A first launch therefore
        // counts as an update, since 25080109 > 0.
        AppSetting appSettingLastLaunchedVersion = App.appSettingService.read("LAST_LAUNCHED_VERSION");
        try {
            lastVersionCode = Integer.valueOf(appSettingLastLaunchedVersion.getValue());
        } catch (Exception e) {
            // Keep zero
        }

        // Update the version code of the last launched version, to the current version code
        try {
            // Stored before doOnAppUpdate runs. If this write fails, the next launch sees the old
            // value and repeats the update handling. The same literal appears in the crash report.
            App.appSettingService.set("LAST_LAUNCHED_VERSION", String.valueOf(25080109));
        } catch (Exception e) {
            // Ignored
        }

        // If the current version code is greater than the last one, we are in a new installation
        doOnAppUpdate(lastVersionCode, 25080109);
    }


    public static Context getContext() {
        return context;
    }


    public static AppSettingService getAppSettingService() {
        return appSettingService;
    }


    public static AdvancedSettingsUtil getAdvancedSettingsUtil() {
        return advancedSettingsUtil;
    }


    public static HashMap<Integer, String> getRs485WriteTempSettings() {
        return rs485WriteTempSettings;
    }


    public static ConnectivityManager.NetworkCallback getNetworkCallback() {
        return networkCallback;
    }


    /**
     * Only one callback reference is kept, and a new value replaces the previous one.
     */
    public static void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        App.networkCallback = networkCallback;
    }


    public static ModbusProbeWizardSession getModbusProbeWizardSession() {
        return modbusProbeWizardSession;
    }


    // Session flag telling whether the alert about hidden app notifications has been shown;
    // being static, it is lost at every new app launch
    private static boolean hiddenNotificationsAlertDone;
    public static boolean isHiddenNotificationsAlertDone() {
        return hiddenNotificationsAlertDone;
    }
    public static void setHiddenNotificationsAlertDone(boolean value) {
        hiddenNotificationsAlertDone = value;
    }


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "EasySetup Default";
            String description = "Default notification channel of EasySetup";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Equal or lower codes return at once, so a relaunch or a downgrade changes nothing. Example:
     * last 0 and current 25080109 runs the update steps.
     */
    private void doOnAppUpdate(int lastVersionCode, int currentVersionCode) {
        // If this is not a newer version, do nothing
        if (currentVersionCode <= lastVersionCode)
            return;

        // If this is an update, signal that we need to show a greetings message for the new version
        try {
            // Reset so that the greeting for the new version is shown once more.
            App.appSettingService.set("NEW_VERSION_GREETING_SHOWN", false);
        } catch (Exception e) {
            // Ignored
        }

        // Check if we have some possible locally downloadable SW
        checkPossibleDownloads();
    }


    // Check if we have some possible locally downloadable SW, checking which of the installable
    // versions are missing from the local downloads directories
    private void checkPossibleDownloads() {

        // Check FW installable versions
        boolean newInstallationAvailable = false;
        ArrayList<FwUpdate> fwInstallableVersionsList = FwUtil.getInstallableVersionsList();
        // The path is <dataDir>/downloads/fw. It is reused below for the modem app directory with
        // a different last segment.
        String dirPath = App.context.getApplicationInfo().dataDir + File.separator + "downloads" + File.separator + "fw";

        ArrayList<String> fwNames = new ArrayList<String>();
        // Every installable name is listed, whether or not its file is present. The stored list
        // therefore holds all installable names, not only the missing ones. An empty list stores
        // "[]" and leaves the flag false.
        for (FwUpdate data : fwInstallableVersionsList) {

            // Build the list of installable names
            fwNames.add(data.getFwVersion().name());

            // Check if the installable is available locally
            String fileName = FwUtil.getFwLocalFileName(data.getFwVersion());
            File file = new File(dirPath, fileName);
            if (!file.exists())
                newInstallationAvailable = true;
        }

        // Update the set of new available FWs
        try {
            // The names are stored as JSON array text, for example ["X","Y"].
            JSONArray jsonArrayNew = new JSONArray(fwNames);
            App.appSettingService.set("KPT_FW_NEW_VERSIONS", jsonArrayNew.toString());
        } catch (Exception e) {
            // Ignored
        }

        // Check Modem Apps installable versions
        ArrayList<ModemAppUpdate> modemAppInstallableVersionsList = FwAppModemUtil.getInstallableAppVersionsList();
        dirPath = App.context.getApplicationInfo().dataDir + File.separator + "downloads" + File.separator + "modem_app";

        ArrayList<String> modemAppNames = new ArrayList<String>();
        for (ModemAppUpdate data : modemAppInstallableVersionsList) {

            // Build the list of installable names
            modemAppNames.add(data.getModemAppVersion().name());

            // Check if the installable is available locally
            String fileName = FwAppModemUtil.getModemAppLocalFileName(data.getModemAppVersion());
            File file = new File(dirPath, fileName);
            if (!file.exists())
                newInstallationAvailable = true;
        }

        // Update the set of new available Modem Apps
        try {
            JSONArray jsonArrayNew = new JSONArray(modemAppNames);
            App.appSettingService.set("KPT_MODEM_APP_NEW_VERSIONS", jsonArrayNew.toString());
        } catch (Exception e) {
            // Ignored
        }

        // If we have a new SW available, set exactly two flags to get an alert about possible
        // SW update downloads
        if (newInstallationAvailable) {
            // Both writes share one try block, so if the first fails the second is skipped.
            try {
                // These flags are only ever raised here, never cleared. Clearing them is left to
                // whoever shows the alert.
                App.appSettingService.set("SW_DOWNLOADS_ALERT_SHOWN", false);
                App.appSettingService.set("SW_DOWNLOADS_AVAILABLE", true);
            } catch (Exception e) {
                // Ignored
            }
        }
    }
}
