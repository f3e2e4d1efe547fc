package it.galvezo.easysetup.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;


import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's side of the update server stand-in (stubs/.../UpdateServer): one server per test JVM on
 * a folder of its own, which the app reaches through the web_service.url and updates.url properties
 * (Config reads them once, so they are set before the app first asks). Also the phone's waiting for
 * network work: AsyncTasks run on background threads and post their results to the main looper.
 */
public final class UpdatesHost {

    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private UpdatesHost() {
    }

    /** The stand-in's folder, emptied for this test. */
    public static File folder() throws IOException {
        String path = System.getProperty("updates.folder");
        if (path == null) {
            File dir = Files.createTempDirectory("updates").toFile();
            UpdateServer server = new UpdateServer(dir, 0);
            System.setProperty("web_service.url", server.url() + "ws/");
            System.setProperty("updates.url", server.url());
            System.setProperty("updates.folder", path = dir.getPath());
        }
        if (!Config.INSTRUMENT_UPDATES_ROOT_URL.equals(System.getProperty("updates.url")))
            throw new IllegalStateException("Config was read before the update server stand-in started");
        File dir = new File(path);
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children)
            delete(child);
        return dir;
    }

    /** An app package of this version made by aapt, as the build makes one, in dir. */
    public static File apk(File dir, long versionCode, String versionName) throws Exception {
        dir.mkdirs();
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"it.galvezo.easysetup\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "EasySetup-" + versionName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK_RES,
                "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0)
            throw new IOException("aapt failed");
        return apk;
    }

    /**
     * Lays shared storage out as a phone does, with the public folders (Download...) under the
     * storage root: Robolectric gives the root and the public folders two unrelated directories.
     */
    public static void sharedStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Phone.forgetFileProviderPaths();
    }

    /** Runs the main looper until done holds, as the phone would while network work goes on. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children)
            delete(child);
        f.delete();
    }
}
