/*
 * Drives the settings screen, reached through the dashboard's A2 button, under Robolectric.
 * Spinner choices are checked against the values AppSettingService stores and against their
 * effects: the keep-screen-on window flag, the pending update job across a restart, and the export
 * folder path. It also walks the export-folder browse path through a permission refusal, a grant
 * and a new folder, and covers the settings.ini editor, whose saved flag shows the M23 button
 * after the next start. Every helper works on the shared phone, app and settings fields.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import it.galvezo.easysetup.activity.common.InstrumentChooserActivity;
import it.galvezo.easysetup.activity.kpt.KptAppSettingsActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.util.JobUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App settings (dashboard A2): options, update mode, export folder, site, settings.ini editor. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the screens, so assertions read back exactly what the UI
     * saved.
     */
    private final AppSettingService settings = new AppSettingService(app);

    private Activity openSettings() throws Exception {
        // phone.next() returns the activity that the click started; the class check fails early if
        // A2 leads elsewhere.
        Activity dash = phone.start(new Intent(app, KptDashMainActivity.class));
        dash.findViewById(R.id.btnA2).performClick();
        Activity screen = phone.next();
        assertEquals(KptAppSettingsActivity.class, screen.getClass());
        return screen;
    }

    private void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Lets queued work run for 100 ms after setSelection, so the selection handler has saved
        // before the caller asserts.
        phone.idle(Duration.ofMillis(100));
    }

    private static int selected(Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItemPosition();
    }

    private boolean updateCheckScheduled() {
        // A pending job with JobUtil.UPDATE_APP_JOB_ID is taken as automatic update checks being
        // scheduled.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getId() == JobUtil.UPDATE_APP_JOB_ID) return true;
        }
        return false;
    }

    private void restart() {
        ((App) app).onCreate();
    }

    @Test
    public void optionsAreShownSavedAndTakeEffect() throws Exception {
        // With no change made yet, the job is already pending, matching the AUTOMATIC default
        // asserted on the screen.
        assertTrue(updateCheckScheduled());
        Activity screen = openSettings();
        // Positions are compared with enum ordinals, so each spinner lists its options in the
        // enum's declaration order.
        assertEquals(AppSettingService.VAL_UPDATE_MODE.AUTOMATIC.ordinal(), selected(screen, R.id.spnCheckUpdate));
        assertEquals(AppSettingService.VAL_KEEP_AWAKE.YES.ordinal(), selected(screen, R.id.spnKeepAwake));
        assertEquals(AppSettingService.VAL_SAVE_PROFILE.ASK.ordinal(), selected(screen, R.id.spnProfileSaving));
        assertEquals(0, selected(screen, R.id.spnExportFolder));

        choose(screen, R.id.spnCheckUpdate, AppSettingService.VAL_UPDATE_MODE.MANUAL.ordinal());
        choose(screen, R.id.spnKeepAwake, AppSettingService.VAL_KEEP_AWAKE.NO.ordinal());
        choose(screen, R.id.spnProfileSaving, AppSettingService.VAL_SAVE_PROFILE.NEVER.ordinal());
        // Export folder position 1 stores the public Downloads directory, as the assertion on its
        // path shows.
        choose(screen, R.id.spnExportFolder, 1);
        assertEquals("MANUAL", settings.read("UPDATE_MODE").getValue());
        assertEquals("NO", settings.read("KEEP_AWAKE").getValue());
        // Choosing NO clears FLAG_KEEP_SCREEN_ON on the screen that is already open, without a
        // restart.
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("NEVER", settings.read("SAVE_PROFILE").getValue());
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(downloads, settings.read("EXPORT_FOLDER_PATH").getValue());

        screen.findViewById(R.id.btnOpenSite).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());

        restart();
        // After the restart the update job is no longer pending, so startup follows the stored
        // MANUAL mode.
        assertFalse(updateCheckScheduled());
        screen = openSettings();
        assertEquals(AppSettingService.VAL_UPDATE_MODE.MANUAL.ordinal(), selected(screen, R.id.spnCheckUpdate));
        assertEquals(AppSettingService.VAL_KEEP_AWAKE.NO.ordinal(), selected(screen, R.id.spnKeepAwake));
        assertEquals(AppSettingService.VAL_SAVE_PROFILE.NEVER.ordinal(), selected(screen, R.id.spnProfileSaving));
        // The export spinner comes back at position 1 from the stored setting, and the stored path
        // is unchanged.
        assertEquals(1, selected(screen, R.id.spnExportFolder));
        assertEquals(downloads, settings.read("EXPORT_FOLDER_PATH").getValue());

        choose(screen, R.id.spnCheckUpdate, AppSettingService.VAL_UPDATE_MODE.AUTOMATIC.ordinal());
        choose(screen, R.id.spnKeepAwake, AppSettingService.VAL_KEEP_AWAKE.YES.ordinal());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Activity dash = phone.start(new Intent(app, KptDashMainActivity.class));
        // A freshly started dashboard also gets the flag, so YES applies to screens opened later,
        // not only the current one.
        assertTrue((dash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        restart();
        assertTrue(updateCheckScheduled());
    }

    @Test
    public void browsedFolderIsMadeChosenAndRemembered() throws Exception {
        Storage.mount();
        Activity screen = openSettings();
        // Position 2 is the browse choice; refusing permissions starts no picker and puts the
        // spinner back at 0.
        choose(screen, R.id.spnExportFolder, 2);
        Storage.answerPermissions(screen, false);
        phone.idle(Duration.ofMillis(100));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertEquals(0, selected(screen, R.id.spnExportFolder));
        choose(screen, R.id.spnExportFolder, 2);
        Storage.answerPermissions(screen, true);
        Activity picker = phone.next();
        // After the grant, the picker's dialog is accepted and access is allowed through Storage
        // before its rows are read.
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Storage.allowFromSettings(picker);
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        // The picker lists a single storage row; its name is the base of the path expected later.
        assertEquals(1, rows.getAdapter().getCount());
        String storage = ((FileFolder) rows.getAdapter().getItem(0)).getName();
        shadowOf(rows).performItemClick(0);

        picker.findViewById(R.id.btnNewFolder).performClick();
        AlertDialog name = phone.dialog();
        // The new folder "Exports" is added as the last row, then opened and selected;
        // returnResult hands the picker's result to the settings screen.
        ProfilesTest.editText(name.getWindow().getDecorView()).setText("Exports");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        assertEquals("Exports", ((FileFolder) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).getLabel());
        shadowOf(rows).performItemClick(rows.getAdapter().getCount() - 1);
        picker.findViewById(R.id.btnSelect).performClick();
        Storage.returnResult(picker, screen);
        // The stored path is the storage name and the new folder joined with File.separator, and
        // the spinner stays on 2.
        String exports = storage + File.separator + "Exports";
        assertEquals(exports, settings.read("EXPORT_FOLDER_PATH").getValue());
        assertEquals(2, selected(screen, R.id.spnExportFolder));

        choose(screen, R.id.spnExportFolder, 2);
        picker = phone.next();
        picker.findViewById(R.id.btnSelect).performClick();
        // Browsing again and selecting without moving returns the remembered path in the "data"
        // extra.
        assertEquals(exports, shadowOf(picker).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void settingsIniFlagWrittenInTheEditorTakesEffectOnTheNextStart() throws Exception {
        // settings.ini is seeded with "log_wifi: 0", which the editor must show exactly.
        phone.settingsIni("log_wifi: 0");
        Activity screen = openSettings();
        screen.findViewById(R.id.btnOpenSettingsIni).performClick();
        Activity editor = phone.next();
        EditText text = editor.findViewById(R.id.edtContent);
        assertEquals("log_wifi: 0", text.getText().toString());
        // Adds the line "m23: 1" and saves it through the editor.
        text.setText("log_wifi: 0\nm23: 1");
        editor.findViewById(R.id.btnSave).performClick();

        restart();
        phone.launch();
        phone.idle(Duration.ofSeconds(1));
        Activity chooser = phone.next();
        // After a restart and launch, the chooser shows btnM23, so the flag saved in the editor is
        // read at startup.
        assertEquals(InstrumentChooserActivity.class, chooser.getClass());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.btnM23).getVisibility());
    }
}
