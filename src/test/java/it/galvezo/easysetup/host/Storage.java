package it.galvezo.easysetup.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a phone's shared storage and of the user's answers about it. Robolectric
 * mounts no shared-storage volume (Environment.isExternalStorageManager then fails), grants no
 * runtime permission, has no settings page for all-files access and returns no activity's result
 * to the activity that asked for it: this class plays them.
 */
public class Storage {

    /** Mounts the primary shared storage of a phone on which the app has no all-files access yet. */
    public static void mount() {
        ShadowEnvironment.addExternalDir("storage/emulated/0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allFilesAccess(false);
    }

    /** The app's switch on the all-files access settings page. */
    public static void allFilesAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Plays the all-files access settings page that the activity opened for a result: the user
     * turns the switch on and goes back, and the page returns no result, as Android's does.
     */
    public static void allowFromSettings(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (page == null || !Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(page.getAction())) {
            throw new AssertionError("the all-files access page was not opened: " + page);
        }
        allFilesAccess(true);
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
    }

    /**
     * Answers the activity's pending runtime permission request as the user does, with Allow or
     * Deny: the permission dialog returns its answer to the activity as Android's does.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        if (asked == null || dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            throw new AssertionError("no permission was requested: " + dialog);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    /** Returns what a finished activity set as its result to the activity that started it for one. */
    public static void returnResult(Activity finished, Activity caller) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " has not finished");
        }
        ShadowActivity result = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
    }
}
