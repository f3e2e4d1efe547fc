/*
 * Runs the chooser's M23 mode against a simulated Bluetooth radio, on which peripherals advertise
 * or classic devices are paired. Each test writes an m23 setting, launches the app, confirms its
 * first dialog, then picks a screen or starts the M23 dashboard directly. The BLE screens go
 * through scanAndConnect, which uses their A1 to A3 buttons to scan, stop and connect. Every wait
 * goes through radio.until, with a named condition read from the screen's log, button labels,
 * dialogs or toasts. The radio is switched off after each test.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import it.galvezo.easysetup.activity.m23.M23DashMainActivity;
import it.galvezo.easysetup.activity.m23.NanoTestActivity;
import it.galvezo.easysetup.activity.m23.WaterLoggerTestActivity;
import it.galvezo.easysetup.host.BluetoothRadio;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.stubs.M23SerialDevice;
import it.galvezo.easysetup.stubs.NanoTestPeripheral;
import it.galvezo.easysetup.stubs.WaterLoggerPeripheral;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The chooser's M23 mode: water logger and Nano tests over BLE, the M23 dashboard over SPP. */
@RunWith(RobolectricTestRunner.class)
public class M23BluetoothTest {

    private final Phone phone = new Phone();
    /**
     * The simulated radio that peripherals advertise on and classic devices pair with. It is
     * switched off after each test.
     */
    private final BluetoothRadio radio = new BluetoothRadio();

    @After
    public void radioOff() {
        radio.off();
    }

    /** From the launcher to the chooser's four buttons. */
    private Activity chooser() throws Exception {
        // Writes the settings file with m23 enabled before launch. It then waits a second for the
        // chooser and confirms its opening dialog with the positive button.
        phone.settingsIni("m23: 1\n");
        phone.launch();
        phone.idle(Duration.ofSeconds(1));
        Activity chooser = phone.next();
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        return chooser;
    }

    /**
     * Starts from a fresh chooser and returns the screen that the given button starts.
     */
    private Activity open(int button) throws Exception {
        Activity chooser = chooser();
        chooser.findViewById(button).performClick();
        return phone.next();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The stream's total of bytes received, as the screen shows it. */
    private static long received(Activity a) {
        // Reads the running total from the log. While no total is shown it reports 0, so waits for
        // a minimum simply keep going.
        Matcher m = Pattern.compile("Total bytes: (\\d+)").matcher(text(a, R.id.txtLog));
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** Scans, stops, connects to the only device listed and waits for its services. */
    private void scanAndConnect(Activity screen, String name, String mtu) throws Exception {
        // A1 scans until the wanted name shows in the log, A2 stops the scan and A3 lists devices.
        // Exactly one device must be listed, and its entry must end in the name.
        screen.findViewById(R.id.btnA1).performClick();
        radio.until("advertisement", () -> text(screen, R.id.txtLog).contains(name));
        screen.findViewById(R.id.btnA2).performClick();
        screen.findViewById(R.id.btnA3).performClick();
        AlertDialog list = phone.dialog();
        assertEquals("devices listed", 1, list.getListView().getCount());
        assertTrue(list.getListView().getItemAtPosition(0).toString().endsWith(name));
        shadowOf(list).clickOnItem(0);
        // A line with |-- in the log marks that services were listed. The MTU result must then
        // match the value passed in, 200 or 512 in these tests.
        radio.until("services", () -> text(screen, R.id.txtLog).contains("|--"));
        assertTrue(text(screen, R.id.txtLog).contains("Result: " + mtu));
    }

    @Test
    public void waterLoggerStreamsRandomDataAndEchoesAString() throws Exception {
        // Both peripherals advertise, yet scanAndConnect demands a one-entry list, so this screen
        // must show only the water logger.
        radio.advertise(new WaterLoggerPeripheral("C0:FF:EE:00:00:01"));
        radio.advertise(new NanoTestPeripheral("C0:FF:EE:00:00:02"));
        Activity logger = open(R.id.btnM23);
        assertEquals(WaterLoggerTestActivity.class, logger.getClass());
        scanAndConnect(logger, "BM_WaterLog", "200");
        assertEquals("Disconnect", text(logger, R.id.btnA3));

        logger.findViewById(R.id.btnB1).performClick();
        // Waits until the total reaches at least 50 + 197 = 247 bytes. It then stops the stream
        // and waits for the radio to fall quiet before checking the label.
        radio.until("two packets echoed", () -> received(logger) >= 50 + 197);
        logger.findViewById(R.id.btnB1).performClick();
        radio.until("stream stopped", radio::quiet);
        assertEquals("Stream:\nOFF", text(logger, R.id.btnB1));

        // C1 asks for a string in a dialog whose field is edtPassword. The log must end with the
        // echoed text followed by Stream OFF, and must contain the sent text's bytes in hex.
        logger.findViewById(R.id.btnC1).performClick();
        AlertDialog input = phone.dialog();
        ((EditText) input.findViewById(R.id.edtPassword)).setText("level 42");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        radio.until("string echoed", () -> text(logger, R.id.txtLog).endsWith("\nlevel 42\nStream OFF"));
        radio.until("single request over", radio::quiet);
        assertTrue(text(logger, R.id.txtLog).contains("6C 65 76 65 6C 20 34 32 "));
        assertEquals("Stream:\nOFF", text(logger, R.id.btnB1));
    }

    @Test
    public void nanoLedIsReadWrittenAndNotifiedAndItsBufferStreams() throws Exception {
        NanoTestPeripheral nano = new NanoTestPeripheral("C0:FF:EE:00:00:02");
        radio.advertise(nano);
        radio.advertise(new WaterLoggerPeripheral("C0:FF:EE:00:00:01"));
        Activity screen = open(R.id.btnNanoTest);
        assertEquals(NanoTestActivity.class, screen.getClass());
        scanAndConnect(screen, "NanoTest", "512");

        // The red LED is switched on from the peripheral's side before B1 reads the LEDs, so the
        // read must show it ON.
        nano.switchRedLed(true);
        screen.findViewById(R.id.btnB1).performClick();
        radio.until("LEDs read", () -> text(screen, R.id.btnC3).equals("rosso:\nON"));
        screen.findViewById(R.id.btnC2).performClick();
        radio.until("green LED written", () -> text(screen, R.id.btnC2).equals("verde:\nON"));
        // B3 turns on notifications. Switching the red LED off on the peripheral then has to reach
        // the C3 label without another read.
        screen.findViewById(R.id.btnB3).performClick();
        radio.until("notifications on", radio::quiet);
        assertEquals("rosso Auto:\nON", text(screen, R.id.btnB3));
        nano.switchRedLed(false);
        radio.until("red LED notified", () -> text(screen, R.id.btnC3).equals("rosso:\nOFF"));

        screen.findViewById(R.id.btnC1).performClick();
        // C1 streams buffers. The total must reach 2 × 509 = 1018 bytes, and the log must show a
        // buffer of 509 bytes.
        radio.until("buffers streamed", () -> received(screen) >= 2 * 509);
        assertTrue(text(screen, R.id.txtLog).contains("Bytes: 509\n"));
        screen.findViewById(R.id.btnC1).performClick();
        radio.until("stream stopped", radio::quiet);
        assertEquals("Stream:\nOFF", text(screen, R.id.btnC1));
    }

    @Test
    public void m23DashboardListsDevicesAndShowsTheAnswerToRing() throws Exception {
        // The classic device is paired, not advertised. A long press on the M23 button opens the
        // serial dashboard rather than the BLE screen that a plain click opens.
        radio.pair(new M23SerialDevice("M23", "00:80:25:00:00:23"));
        Activity chooser = chooser();
        chooser.findViewById(R.id.btnM23).performLongClick();
        Activity dash = phone.next();
        assertEquals(M23DashMainActivity.class, dash.getClass());

        dash.findViewById(R.id.btnA2).performClick();
        AlertDialog bonded = phone.dialog();
        // A2 lists bonded devices, with address, name, type and state on separate lines.
        assertEquals("00:80:25:00:00:23\nM23\nType: classic - State: bonded", bonded.getListView().getItemAtPosition(0));
        bonded.dismiss();

        dash.findViewById(R.id.btnA3).performClick();
        // A3 runs an inquiry. The wait ends once a dialog with a list view is showing, and the
        // list must hold the one device.
        radio.until("inquiry over", () -> phone.dialog() != null && phone.dialog().getListView() != null);
        assertEquals(1, phone.dialog().getListView().getCount());
        shadowOf(phone.dialog()).clickOnItem(0);
        radio.until("connected", () -> "connessione eseguita".equals(ShadowToast.getTextOfLatestToast()));

        // C1 sends a request. The answer arrives as a dialog titled risposta, whose message is the
        // reply's bytes in hex.
        dash.findViewById(R.id.btnC1).performClick();
        radio.until("answer", () -> phone.dialog() != null && "risposta".equals(shadowOf(phone.dialog()).getTitle()));
        assertEquals("CC 00 00 7F 06 00 51 01 ", shadowOf(phone.dialog()).getMessage());
    }

    @Test
    public void nanoStreamTappedBeforeServicesAreDiscoveredStaysOff() throws Exception {
        // The latch holds the peripheral inside exchangeMtu, so the connection stops after
        // Changing MTU... and before any services are found.
        CountDownLatch mtu = new CountDownLatch(1);
        radio.advertise(new NanoTestPeripheral("C0:FF:EE:00:00:02") {
            @Override
            public int exchangeMtu(int requested) {
                try {
                    mtu.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.exchangeMtu(requested);
            }
        });
        Activity screen = open(R.id.btnNanoTest);
        screen.findViewById(R.id.btnA1).performClick();
        radio.until("advertisement", () -> text(screen, R.id.txtLog).contains("NanoTest"));
        screen.findViewById(R.id.btnA2).performClick();
        screen.findViewById(R.id.btnA3).performClick();
        shadowOf(phone.dialog()).clickOnItem(0);
        radio.until("connected", () -> text(screen, R.id.txtLog).contains("Changing MTU..."));
        // Tapping the stream button in this state must leave it OFF.
        screen.findViewById(R.id.btnC1).performClick();
        assertEquals("Stream:\nOFF", text(screen, R.id.btnC1));
        // Releases the blocked MTU exchange so the radio's thread is not left waiting on the
        // latch.
        mtu.countDown();
    }

    @Test
    public void m23SendToADeviceSwitchedOffIsReportedAsAnError() throws Exception {
        M23SerialDevice m23 = new M23SerialDevice("M23", "00:80:25:00:00:23");
        radio.pair(m23);
        // Starts the dashboard directly, without the chooser. Picking the device from A2's bonded
        // list is enough to connect.
        Activity dash = phone.start(new Intent(RuntimeEnvironment.getApplication(), M23DashMainActivity.class));
        dash.findViewById(R.id.btnA2).performClick();
        shadowOf(phone.dialog()).clickOnItem(0);
        radio.until("connected", () -> "connessione eseguita".equals(ShadowToast.getTextOfLatestToast()));

        // With the device switched off, B1's send must show the connection error dialog without a
        // new toast, so the latest toast is still the connection one.
        m23.switchOff();
        dash.findViewById(R.id.btnB1).performClick();
        radio.until("error shown", () -> phone.dialog() != null
                && "Si è verificato un errore di connessione".equals(shadowOf(phone.dialog()).getMessage()));
        assertEquals("connessione eseguita", ShadowToast.getTextOfLatestToast());
        dash.findViewById(R.id.btnB3).performClick();
    }

    @Test
    public void discoveryWithoutScanPermissionIsReportedAsDenied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Denying BLUETOOTH_SCAN before the dashboard starts makes A3 report PERMISSION_DENIED in
        // a dialog.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Activity dash = phone.start(new Intent(app, M23DashMainActivity.class));
        dash.findViewById(R.id.btnA3).performClick();
        assertEquals("PERMISSION_DENIED", shadowOf(phone.dialog()).getMessage());
    }
}
