package it.galvezo.easysetup.lib;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.wifi.WifiManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptAppSettingsActivity;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.util.kpt.InstrumentNetworkUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Scheduled job that asks the server for the latest version code and posts a notification at most
 * once per newer version.
 */
public class CheckUpdateAppService extends JobService {

    /** Request code of the remote update check */
    private final int REQUEST_REMOTE_CHECK_UPDATE = 13;

    /** App settings service */
    private AppSettingService appSettingService;


    /** Job is started */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        appSettingService = new AppSettingService(getApplicationContext());

        // With this flag set, the query covers development builds as well as releases.
        final boolean testEnvironment = App.getAdvancedSettingsUtil().isDownloadAppDevVersionEnabled();

        // While the SSID is an instrument network, no request is sent and the job ends at once.
        // Otherwise the job is finished through the response callback below.
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Check for eventual updates, unless connected to an instrument network
        if (!InstrumentNetworkUtil.isInstrumentSsid(wifiManager.getConnectionInfo().getSSID())) {
            final WebService ws = new WebService(getApplicationContext());
            ws.mDelegate = new CheckAppUpdatesAsyncManager(jobParameters);
            ws.getLatestAppVersion(REQUEST_REMOTE_CHECK_UPDATE, Utils.getAppVersionCode(), testEnvironment);
            // True tells the scheduler the work continues asynchronously until jobFinished is called.
            return true;
        }

        // False tells the scheduler no work is pending.
        return false;
    }

    /** Job stopped */
    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // False means a stopped job is not rescheduled.
        return false;
    }

    /**
     * Create a notification on the bar to warn the user about application update
     */
    private void createUserNotification(String title, String content) {
        // Intent
        final Intent intent = new Intent(this, KptAppSettingsActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK makes
        // the settings screen open as a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Build notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "es-chid")
                        .setSmallIcon(R.drawable.ico24_arrow_down)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // Notify
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // With a fixed id, a later update notice replaces the earlier one instead of adding
        // another.
        notificationManager.notify(App.NOTIFICATION_UPDATE_AVAILABLE, builder.build());
    }

    /**
     * Class management of the asynchronous calls.
     */
    private class CheckAppUpdatesAsyncManager implements AsyncManager {

        JobParameters jobParameters;

        public CheckAppUpdatesAsyncManager(final JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void onProcessFinish(final AsyncResponse response, final int requestCode) {

            // Other request codes are ignored. For this code jobFinished runs whether or not the
            // response is an error, and never asks for a reschedule.
            if (requestCode == REQUEST_REMOTE_CHECK_UPDATE) {

                // If there is no error
                if (!response.isError()) {
                    try {
                        // Read the latest available version
                        final String latestAvailableVersion = ((JSONObject) response.getData()).getString("versionCode");

                        // setting last app check
                        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final String lastCheckUpdate = dateFormat.format(new Date());
                        // The raw string is stored before it is parsed, so a non-numeric
                        // versionCode is still saved but stops processing at the parse below, with
                        // no notification.
                        appSettingService.set("LAST_AVAILABLE_VERSION", latestAvailableVersion);
                        appSettingService.set("LAST_UPDATE_CHECK", lastCheckUpdate);

                        // New version available
                        final long newVersion = Long.parseLong(latestAvailableVersion);
                        // Without a readable stored value, the installed version code is the
                        // baseline. Example: installed 100, server 101 means notify; once 101 is
                        // stored, a later 101 response stays silent.
                        long lastVersionNotified = Utils.getAppVersionCode();
                        try {
                            lastVersionNotified = Long.parseLong(appSettingService.read("LAST_NOTIFIED_VERSION").getValue());
                        } catch (Exception e) {}

                        // There is a new version and I had not previously notified the user, so let's notify him
                        if (newVersion > lastVersionNotified) {
                            createUserNotification(getString(R.string.app_update_available_title), getString(R.string.app_update_available_text));
                            // Saving only after notifying is what limits the notice to once per
                            // version.
                            appSettingService.set("LAST_NOTIFIED_VERSION", latestAvailableVersion);
                        }

                    } catch (final Exception e) {}
                }

                // Work completed
                jobFinished(jobParameters, false);
            }
        }

        @Override
        public void onProcessCancelled(final int requestCode) {}

        @Override
        public void onProcessUpdate(final int requestCode, final Object... params) {}

    }
}
