package it.galvezo.easysetup.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnectionTcp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run, as a phone plays it: it fires the launcher intent, lets the main looper's
 * time pass and starts each activity that the app asks for. The app's own classes do the rest.
 */
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * A phone whose app process starts fresh: Robolectric keeps the app's static singletons from one
     * test to the next, so what an earlier run left there (the database helper, the instrument
     * connection and its socket, a request marked as running, FileProvider's folders) is dropped and
     * the application is created again on this run's storage.
     */
    public Phone() {
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(InstrumentConnection.class, "instance", null);
        Socket tcp = ReflectionHelpers.getStaticField(WiFiConnectionTcp.class, "socket");
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException ignored) {
            }
        }
        ReflectionHelpers.setStaticField(StandardPacketExchanger.class, "mIsBackgroundProcessing", false);
        forgetFileProviderPaths();
        ((App) app).onCreate();
    }

    /**
     * FileProvider keeps the folders it resolved in a static cache, which on a phone lives as long
     * as the process; Robolectric keeps it from one test to the next while each test has other
     * folders.
     */
    public static void forgetFileProviderPaths() {
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes settings.ini where the app reads it, and starts the app's process again so that it is read. */
    public void settingsIni(String content) throws IOException {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "settings.ini"))) {
            w.write(content);
        }
        ((App) app).onCreate();
    }

    /** Taps the launcher icon. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setComponent(new ComponentName(app, info.activityInfo.name));
        return start(main);
    }

    /** The launcher to the dashboard, the first-run greeting answered. */
    public Activity dashboard() throws Exception {
        launch();
        idle(Duration.ofSeconds(1));
        next();
        AlertDialog greeting = dialog();
        if (greeting != null) {
            greeting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(Duration.ZERO);
        return next();
    }

    /** Starts the activity an intent names, through its whole creation. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As on a phone, the screen below pauses when a new one starts on top of it.
        if (!started.isEmpty()) {
            started.get(started.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle(Duration.ZERO);
        return controller.get();
    }

    /** Lets time pass on the main looper. */
    public void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Starts the next activity that the app has asked for, or gives null when it asked for none. */
    public Activity next() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** The dialog on top, if one is showing. */
    public AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The texts a screen shows: its visible TextViews and Buttons, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
