/*
 * Follows an uncaught exception through the app on a simulated phone. The dashboard is started, an
 * exception is thrown on the main looper, and the test follows the report screen that opens.
 * ShadowProcessDeath, installed through @Config, lets the throw end the simulated process and
 * reports whether it did; Phone hands over each activity started afterwards. The report text, its
 * saving to the documents folder once storage permission is granted, and its return to a fresh
 * dashboard task are checked in that order.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import it.galvezo.easysetup.activity.common.ExceptionHandlerActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.ShadowProcessDeath;
import it.galvezo.easysetup.host.Storage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ExceptionHandler: an uncaught exception in a screen opens the crash report screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessDeath.class)
public class CrashScreenTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thrownExceptionReachesTheCrashScreenWhichSavesItAndGoesToTheDashboard() throws Exception {
        phone.start(new Intent(app, KptDashMainActivity.class));
        // The returned flag says whether the throw ended the simulated process.
        assertTrue("process killed", ShadowProcessDeath.runOnMainLooper(() -> {
            throw new IllegalStateException("broken screen");
        }));
        Activity report = phone.next();
        assertEquals(ExceptionHandlerActivity.class, report.getClass());
        String text = ((TextView) report.findViewById(R.id.txtErrorLog)).getText().toString();
        assertTrue(text, text.contains("java.lang.IllegalStateException: broken screen"));
        // The report also carries the app's release number.
        assertTrue(text, text.contains("Release: 25080109"));

        report.findViewById(R.id.btnF2).performClick();
        // btnF2 asks for storage permission; once it is granted, exactly one crash_report_ file is
        // written, holding exactly the text shown on screen.
        Storage.answerPermissions(report, true);
        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles((dir, name) -> name.startsWith("crash_report_"));
        assertEquals(1, saved.length);
        assertEquals(text, new String(Files.readAllBytes(saved[0].toPath())));

        report.findViewById(R.id.btnF1).performClick();
        Intent dashboard = shadowOf(app).peekNextStartedActivity();
        // btnF1 starts the dashboard in a new task that replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());
        assertEquals(KptDashMainActivity.class, phone.next().getClass());
    }
}
