package it.galvezo.easysetup.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A phone from the launcher to the dashboard, connected to an instrument stand-in, with the taps a
 * user makes on its questions. Time on the main looper can follow real time (the instrument's own
 * timings count) or run fast (the app's long waits).
 */
public class InstrumentSession {

    public final Phone phone = new Phone();
    public final WifiRadio radio = new WifiRadio();
    private Dialog answered;

    /** The launcher to the dashboard, the first-run greeting answered. */
    public Activity dashboard() throws Exception {
        return phone.dashboard();
    }

    /** The phone joined to the instrument's network from the system settings, then the connection icon: connected, the device's profile used. */
    public Activity connect(InstrumentStandIn instrument) throws Exception {
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = dashboard();
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        answer(question(), DialogInterface.BUTTON_POSITIVE);
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        return connected();
    }

    /** From the connection icon, the instrument picked from the scan list and its password typed: the app joins through its own network request. */
    public Activity connectFromScan(Activity dash, InstrumentStandIn instrument) throws Exception {
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        pickFromScan(instrument);
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        return connected();
    }

    /** The scan list's first network, with the instrument's password when asked for it. */
    public void pickFromScan(InstrumentStandIn instrument) throws Exception {
        org.robolectric.Shadows.shadowOf(question().getListView()).performItemClick(0);
        AlertDialog next = question();
        EditText password = next.findViewById(R.id.edtPassword);
        if (password != null) {
            password.setText(instrument.wifiPassword);
            answer(next, DialogInterface.BUTTON_POSITIVE);
            next = question();
        }
        answer(next, DialogInterface.BUTTON_POSITIVE);
    }

    private Activity connected() throws Exception {
        fast(() -> InstrumentConnection.getInstance().isConnected()
                && org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30);
        Activity dash = phone.next();
        assertEquals(KptDashMainActivity.class, dash.getClass());
        return dash;
    }

    /** Taps a view and gives the screen it opens. */
    public Activity open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        phone.idle(Duration.ZERO);
        return phone.next();
    }

    /** The back key on the top screen; when it finishes, the screen below comes back to the front. */
    public Activity back(Activity top) {
        top.onBackPressed();
        phone.idle(Duration.ZERO);
        return below(top);
    }

    /** When the top screen has finished, the screen below it, back to the front; else the top screen. */
    public Activity below(Activity top) {
        java.util.List<org.robolectric.android.controller.ActivityController<?>> started = ReflectionHelpers.getField(phone, "started");
        if (!top.isFinishing()) {
            return top;
        }
        while (started.get(started.size() - 1).get().isFinishing()) {
            started.remove(started.size() - 1).pause().stop().destroy();
        }
        org.robolectric.android.controller.ActivityController<?> below = started.get(started.size() - 1);
        below.resume();
        phone.idle(Duration.ZERO);
        return below.get();
    }

    /** Runs until a new dialog that asks something (with a button or a list) is showing. */
    public AlertDialog question() throws InterruptedException {
        fast(() -> {
            AlertDialog d = phone.dialog();
            return d != null && d != answered && (d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE
                    || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }, 30);
        answered = phone.dialog();
        return (AlertDialog) answered;
    }

    /** The message of the next question, answered with OK. */
    public String acknowledge() throws InterruptedException {
        AlertDialog d = question();
        String text = String.join("|", Phone.texts(d.getWindow().getDecorView()));
        answer(d, DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    public void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        phone.idle(Duration.ZERO);
    }

    /** The looper's time runs fast (WifiRadio's pace). */
    public void fast(BooleanSupplier done, int seconds) throws InterruptedException {
        radio.runUntil(phone, done, seconds);
    }

    /** The looper's time follows real time, so the app's timers and the instrument's agree. */
    public void realTime(BooleanSupplier done, int seconds) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > seconds * 1000L) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            radio.serve();
            phone.idle(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(10);
        }
    }

    /**
     * Whether what the app sends now reaches the instrument: the phone is on its network and, when
     * the app joined it through its own network request, the app's process is still bound to it
     * (a network requested that way carries only the traffic of the process bound to it).
     */
    public BooleanSupplier reaching(InstrumentStandIn instrument) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        return () -> {
            String ssid = wifi.getConnectionInfo().getSSID().replace("\"", "");
            Object joinedByRequest = ReflectionHelpers.getField(radio, "joinedBy");
            return ssid.equals(instrument.ssid) && (joinedByRequest == null || connectivity.getBoundNetworkForProcess() != null);
        };
    }

    /** Save and upload, until the instrument holds the whole profile (the app's "done"). */
    public void upload(Activity screen) throws InterruptedException {
        ShadowToast.reset();
        screen.findViewById(R.id.btnSaveAndUpload).performClick();
        try {
            fast(() -> screen.getString(R.string.msg_done).equals(ShadowToast.getTextOfLatestToast()), 30);
        } catch (AssertionError e) {
            AlertDialog d = phone.dialog();
            throw new AssertionError("upload: toast " + ShadowToast.getTextOfLatestToast() + ", dialog "
                    + (d == null ? null : Phone.texts(d.getWindow().getDecorView())));
        }
    }

    /** Types into a field of a screen or a dialog. */
    public static void text(Object screen, int id, String value) {
        View field = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((EditText) field).setText(value);
    }

    /** Which of the fields show an error. */
    public static List<Boolean> errors(Activity screen, int... fields) {
        List<Boolean> out = new ArrayList<>();
        for (int id : fields) out.add(((EditText) screen.findViewById(id)).getError() != null);
        return out;
    }

    /** The showing alert that tells that text, if any. */
    public static AlertDialog showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && Phone.texts(d.getWindow().getDecorView()).contains(text)) return (AlertDialog) d;
        }
        return null;
    }
}
