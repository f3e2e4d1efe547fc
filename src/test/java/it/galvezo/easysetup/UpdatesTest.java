/*
 * Tests app updates, the background update job and the software manager against files that
 * UpdatesHost serves from a temporary folder. Tests wait with UpdatesHost.until, because downloads
 * finish off the main thread. The dashboard() helper gets past the splash and the greeting.
 * dialogText() flattens the current dialog's texts into one string, so a poll can match a message
 * by substring. Each test publishes its files in the server folder before the screen or service
 * that reads them is started.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Button;

import it.galvezo.easysetup.activity.kpt.KptAppSettingsActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.UpdatesHost;
import it.galvezo.easysetup.lib.CheckUpdateAppService;
import it.galvezo.easysetup.util.JobUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** App update check and download, background check, software manager: against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    private final Phone phone = new Phone();

    /**
     * Launches, waits out the splash, accepts the greeting and returns the main dashboard. It
     * assumes the greeting is shown, as it is on a fresh application.
     */
    private Activity dashboard() throws Exception {
        phone.launch();
        phone.idle(Duration.ofSeconds(1));
        phone.next();
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        return phone.next();
    }

    /**
     * Returns an empty string when no dialog is up, so a polling condition stays false instead of
     * throwing while the dialog has not yet appeared.
     */
    private String dialogText() {
        AlertDialog d = phone.dialog();
        return d == null ? "" : String.join("|", Phone.texts(d.getWindow().getDecorView()));
    }

    @Test
    public void appUpdateOfferedOnlyForANewerPackageThenDownloadedAndInstalled() throws Exception {
        File server = UpdatesHost.folder();
        UpdatesHost.sharedStorage();
        // The first package published, version code 25080109 named 1.8.19, must lead to the
        // already-updated message.
        UpdatesHost.apk(new File(server, "app"), 25080109, "1.8.19");
        dashboard().findViewById(R.id.btnA2).performClick();
        Activity settings = phone.next();
        Button check = settings.findViewById(R.id.btnCheckAppUpdate);

        check.performClick();
        UpdatesHost.until(() -> dialogText().contains(settings.getString(R.string.act_kpt_app_settings_msg_alredy_updated)));
        phone.dialog().dismiss();

        // A second package with the higher code 25090100 is then offered by its version name,
        // 1.8.20.
        File apk = UpdatesHost.apk(new File(server, "app"), 25090100, "1.8.20");
        check.performClick();
        UpdatesHost.until(() -> dialogText().contains("1.8.20"));
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        // the phone asks the user for the storage permission, who grants it
        assertTrue(Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The storage permission request is answered as granted, which lets the download continue.
        Storage.answerPermissions(settings, true);

        // A one-element array lets the polling lambda store the intent it finds. The install
        // intent must be a view action on the APK MIME type through the app's file provider, with
        // read permission granted, pointing at the downloaded file's name under Download.
        Intent[] install = new Intent[1];
        UpdatesHost.until(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("it.galvezo.easysetup.fileprovider", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(install[0].getData().getPath().endsWith("/Download/" + apk.getName()));
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk.getName());
        // The downloaded copy must be byte-for-byte the file on the server.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void backgroundCheckNotifiesOncePerNewerVersionAndOpensSettings() throws Exception {
        File server = UpdatesHost.folder();
        UpdatesHost.apk(new File(server, "app"), 25090100, "1.8.20");
        Application app = RuntimeEnvironment.getApplication();
        // The scheduler must already hold a pending job under UPDATE_APP_JOB_ID that runs
        // CheckUpdateAppService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(JobUtil.UPDATE_APP_JOB_ID);
        assertEquals(CheckUpdateAppService.class.getName(), job.getService().getClassName());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        Notification notice = null;
        // The service runs twice against the same newer package. The first run must post exactly
        // one notice and the second none. Notifications are cancelled after each run, so each
        // count covers that run only.
        for (int run = 0; run < 2; run++) {
            CheckUpdateAppService service = Robolectric.buildService(CheckUpdateAppService.class).create().get();
            service.onStartJob(null);
            UpdatesHost.until(() -> shadowOf(service).getIsJobFinished());
            assertEquals("one notice for one version", run == 0 ? 1 : 0, shadowOf(notifications).size());
            if (run == 0)
                notice = shadowOf(notifications).getAllNotifications().get(0);
            notifications.cancelAll();
        }
        // The saved content intent of the first notice must open app settings with the button
        // relabelled as update available.
        Activity settings = phone.start(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(KptAppSettingsActivity.class, settings.getClass());
        assertEquals(settings.getString(R.string.act_kpt_app_settings_btn_app_update_available),
                ((Button) settings.findViewById(R.id.btnCheckAppUpdate)).getText().toString());
    }

    @Test
    public void backgroundCheckOnAnInstrumentNetworkEndsAtOnce() throws Exception {
        UpdatesHost.folder();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The phone reports Wi-Fi joined to an SSID of this form.
        shadowOf(info).setSSID("BJONG-0A1B2C3D4E5F");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        CheckUpdateAppService service = Robolectric.buildService(CheckUpdateAppService.class).create().get();
        // Under the JobService contract, false from onStartJob means the job is already finished,
        // so the check ends at once with nothing left running.
        assertFalse("no request is sent, so no work is left pending", service.onStartJob(null));
    }

    @Test
    public void softwareManagerDeletesObsoleteFilesAndDownloadsMissingOnes() throws Exception {
        File server = UpdatesHost.folder();
        // Each pair holds a server file and the local path it must be synced to under the app's
        // data dir in downloads. Every installable firmware and modem app version gets one pair.
        ArrayList<File[]> expected = new ArrayList<>();
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "downloads");
        for (FwUpdate u : FwUtil.getInstallableVersionsList()) {
            String name = FwUtil.getFwLocalFileName(u.getFwVersion());
            expected.add(new File[]{write(new File(server, "fw/" + name)), new File(data, "fw/" + name)});
        }
        for (ModemAppUpdate u : FwAppModemUtil.getInstallableAppVersionsList()) {
            String name = FwAppModemUtil.getModemAppLocalFileName(u.getModemAppVersion());
            expected.add(new File[]{write(new File(server, "modem_app/" + name)), new File(data, "modem_app/" + name)});
        }
        // A local file for a firmware version outside the installable list must be deleted by the
        // sync.
        File obsolete = write(new File(data, "fw/" + FwUtil.getFwLocalFileName(FwVersion.BJN_FLOW_V1R1_1_0_4)));

        Activity dash = dashboard();
        // Before syncing, the software manager button uses the alert background; after syncing, a
        // newly started dashboard must show the plain one.
        assertEquals(R.drawable.btn_rounded_alert, shadowOf(dash.findViewById(R.id.btnA3).getBackground()).getCreatedFromResId());
        dash.findViewById(R.id.btnA3).performClick();
        Activity manager = phone.next();
        manager.findViewById(R.id.btnSyncAll).performClick();
        phone.idle(Duration.ofSeconds(1));
        UpdatesHost.until(() -> dialogText().contains(manager.getString(R.string.dialog_done)));

        assertFalse(obsolete.exists());
        for (File[] pair : expected)
            assertArrayEquals(pair[0].getName(), Files.readAllBytes(pair[0].toPath()), Files.readAllBytes(pair[1].toPath()));
        // With everything in sync, the sync-all button ends disabled.
        assertFalse(manager.findViewById(R.id.btnSyncAll).isEnabled());
        dash = phone.start(new Intent(manager, KptDashMainActivity.class));
        assertEquals(R.drawable.btn_rounded, shadowOf(dash.findViewById(R.id.btnA3).getBackground()).getCreatedFromResId());
    }

    /**
     * Creates missing parent folders and writes a line holding the file's own name. Every file
     * therefore has different content, and a mixed-up pair fails the byte comparison.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("S0 " + file.getName() + "\n").getBytes());
        return file;
    }
}
