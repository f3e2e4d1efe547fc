/*
 * Drives the connection, instrument-info and working-mode flows under Robolectric with a Phone and
 * a WifiRadio that puts an InstrumentStandIn in range. Each test builds and starts its own
 * instrument, and the @After method closes it. question runs the radio until a new dialog with a
 * visible positive or negative button is showing, and it stores that dialog in answered so it is
 * never returned twice. answer clicks a button and idles the looper. connect walks from the
 * connection icon to the connected dashboard, either saving a named profile or declining to save
 * one. Checks read the instrument's stored structures, the operations it received, or the
 * InstrumentConnection singleton.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.activity.kpt.KptConnectionMaker29Activity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptInstrumentInfoActivity;
import it.galvezo.easysetup.activity.kpt.KptProfileOptionDialog;
import it.galvezo.easysetup.activity.kpt.KptWorkingModeActivity;
import it.galvezo.easysetup.host.InstrumentSession;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.PasswordWiFiService;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection.ConnectionMode;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Connect and disconnect, instrument info, working mode: from the dashboard to the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentJobsTest {

    private static final int BUTTON_OK = DialogInterface.BUTTON_POSITIVE;
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    private InstrumentStandIn instrument;
    /**
     * The last dialog that question returned; the next call waits until a different dialog is
     * showing.
     */
    private Dialog answered;

    @After
    public void stopInstrument() {
        // Each test assigns instrument before anything can fail, so it is set here.
        instrument.close();
    }

    @Test
    public void connectOverTcpAfterTheModeChangeSavingTheProfileThenDisconnectAndReconnectWithIt() throws Exception {
        // TCP firmware behind a UDP SSID: on Continue it takes its Wi-Fi password again and reboots as BJONG-…
        instrument = new InstrumentStandIn(InstrumentStandIn.DEFAULT_TYPE, InstrumentStandIn.DEFAULT_FIRMWARE, "BJONG_0A1B2C3D4E5F", null).start();
        // The phone is put on the instrument's network as well as having it in range.
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = phone.dashboard();
        dash.findViewById(R.id.imgConnection).performClick();
        // Moves to the connection activity that the icon started, before its first question.
        phone.next();
        answer(question(), BUTTON_OK);
        // the app's ten RINGs to the network that is gone (6 s each: its Wi-Fi module is not known yet), then another network
        String notConnected = dash.getString(R.string.act_kpt_connection_maker_msg_not_connected_to_instrument);
        // Allows up to 90 s: as the comment above says, ten RINGs at 6 s each take about 60 s.
        radio.runUntil(phone, () -> InstrumentSession.showing(notConnected) != null, 90);
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        // Picks the first network that the list dialog offers, and its password dialog follows.
        shadowOf(question().getListView()).performItemClick(0);
        AlertDialog password = question();
        ((EditText) password.findViewById(R.id.edtPassword)).setText(instrument.wifiPassword);
        answer(password, BUTTON_OK);
        // A null dash tells connect that the maker activity is already running, so it skips the
        // icon click.
        dash = connect(null, "Plant A");
        assertEquals(ConnectionMode.TCP, InstrumentConnection.getInstance().getConnectionMode());
        assertTrue(instrument.received().contains(Operation.MSG_GET_CFG_PROBE));
        // Once connected, each of these six dashboard buttons is enabled.
        for (int id : new int[]{R.id.btnB1, R.id.btnB2, R.id.btnB3, R.id.btnC1, R.id.btnD1, R.id.btnD3}) {
            assertTrue(dash.findViewById(id).isEnabled());
        }

        dash.findViewById(R.id.imgConnection).performClick();
        // Confirming the disconnect leaves the connection closed and the info text set to
        // disconnected.
        answer(question(), BUTTON_OK);
        assertFalse(InstrumentConnection.getInstance().isConnected());
        assertEquals(dash.getString(R.string.act_kpt_connected_disconnected), ((TextView) dash.findViewById(R.id.txtInfo2)).getText());

        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        answer(question(), BUTTON_OK);
        // On reconnecting, the profile dialog appears because "Plant A" was saved earlier; it
        // holds one entry.
        radio.runUntil(phone, () -> ShadowDialog.getLatestDialog() instanceof KptProfileOptionDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30);
        ListView saved = ShadowDialog.getLatestDialog().findViewById(R.id.lstProfiles);
        assertEquals(1, saved.getAdapter().getCount());
        shadowOf(saved).performItemClick(0);
        phone.idle(Duration.ZERO);
        assertEquals("Plant A", InstrumentConnection.getInstance().getCurrentProfile().getName());
        assertEquals(KptDashMainActivity.class, phone.next().getClass());
        assertTrue(InstrumentConnection.getInstance().isConnected());
    }

    @Test
    public void connectOverUdpFromTheScanListAfterARefusedPassword() throws Exception {
        instrument = new InstrumentStandIn("KAPTOR MINI FLOW", "MKP 1.3.10-V1R1", "MKP_0A1B2C3D4E60", null).start();
        // In range but not joined, so the instrument has to be chosen from the scan list.
        radio.inRange(instrument);
        phone.dashboard().findViewById(R.id.imgConnection).performClick();
        assertEquals(KptConnectionMaker29Activity.class, phone.next().getClass());
        shadowOf(question().getListView()).performItemClick(0);

        AlertDialog password = question();
        assertTrue(Phone.texts(password.getWindow().getDecorView()).contains("Need password: MKP_0A1B2C3D4E60"));
        ((EditText) password.findViewById(R.id.edtPassword)).setText(instrument.wifiPassword);
        answer(password, BUTTON_OK);
        // The first question is confirmed, and the second, whether to save a profile, is declined.
        answer(question(), BUTTON_OK);
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        radio.runUntil(phone, () -> InstrumentConnection.getInstance().getCurrentProfile() != null, 30);

        assertEquals(KptDashMainActivity.class, phone.next().getClass());
        assertEquals(ConnectionMode.UDP, InstrumentConnection.getInstance().getConnectionMode());
        assertTrue(instrument.received().contains(Operation.MSG_GET_KDO));
        // The accepted password is saved under the instrument's id.
        assertEquals(instrument.wifiPassword, new PasswordWiFiService(RuntimeEnvironment.getApplication()).getPassword(instrument.id));
    }

    @Test
    public void instrumentInfoUploadsPlantNameAndGpsHidesANotificationAndReadsTheModem() throws Exception {
        instrument = new InstrumentStandIn().start();
        radio.inRange(instrument).join(instrument.ssid);
        // connect with a null profile name declines to save one; the warning icon then opens the
        // instrument info screen.
        connect(phone.dashboard(), null).findViewById(R.id.imgWarning).performClick();
        Activity info = phone.next();
        assertEquals(KptInstrumentInfoActivity.class, info.getClass());
        assertEquals("BJONG STND 1.3.12-V1R1", ((EditText) info.findViewById(R.id.edtFW)).getText().toString());
        assertEquals("ME910 (Global)", ((EditText) info.findViewById(R.id.edtModemModel)).getText().toString());

        ViewGroup notifications = info.findViewById(R.id.notificationContainerLayout);
        assertTrue(Phone.texts(notifications).contains("Error fw update available"));
        notifications.getChildAt(0).findViewById(R.id.layoutSummary).performClick();
        AlertDialog actions = question();
        // The action is found by its label, so the test does not depend on its position in the
        // list.
        shadowOf(actions.getListView()).performItemClick(item(actions, "Action hide notification"));
        assertEquals(0, notifications.getChildCount());

        ((EditText) info.findViewById(R.id.edtName)).setText("Pump station 7");
        info.findViewById(R.id.imgRefreshGpsCoords).performClick();
        // The GPS fix is uploaded as two values with six decimals each, as the assertion below
        // shows.
        radio.gpsFix(45.4642, 9.19);
        answer(question(), BUTTON_OK);
        // the accurate fix ended the search: its two minutes' time-out reports nothing more
        phone.idle(Duration.ofMinutes(2));
        assertNull(phone.dialog());
        info.findViewById(R.id.btnSaveAndUpload).performClick();
        // Waits up to 30 s until the instrument has received SET_CFG_VARLOG, which the upload
        // sends.
        radio.runUntil(phone, () -> instrument.received().contains(Operation.SET_CFG_VARLOG), 30);
        assertEquals("Pump station 7", instrument.read(AvailableStructs.CFG_GENERAL).getValue("PLANT_NAME"));
        assertEquals("45.464200,9.190000", instrument.read(AvailableStructs.CFG_GENERAL).getValue("GPS_COORD"));

        // the modem's full info; the case state polling, stopped for it, goes on after its reply
        info.findViewById(R.id.btnFullModemInfo).performClick();
        answer(question(), BUTTON_OK);
        AlertDialog modem = question();
        assertTrue(Phone.texts(modem.getWindow().getDecorView()).toString().contains("IMEI 354033090000001"));
        int polls = Collections.frequency(instrument.received(), Operation.MSG_GET_CASE_STATE);
        // Waits up to 20 s for one more case-state poll than before the modem request.
        radio.runUntil(phone, () -> Collections.frequency(instrument.received(), Operation.MSG_GET_CASE_STATE) > polls, 20);
    }

    @Test
    public void workingModeChangeIsUploaded() throws Exception {
        instrument = new InstrumentStandIn().start();
        radio.inRange(instrument).join(instrument.ssid);
        connect(phone.dashboard(), null).findViewById(R.id.imgOperatingMode).performClick();
        Activity mode = phone.next();
        assertEquals(KptWorkingModeActivity.class, mode.getClass());
        ((Spinner) mode.findViewById(R.id.spnWorkingMode)).setSelection(1);
        mode.findViewById(R.id.btnSaveAndUpload).performClick();
        radio.runUntil(phone, () -> instrument.received().contains(Operation.SET_CFG_VARLOG), 30);
        // Working mode 1 is stored, the same index as the spinner item that was selected.
        assertEquals(1, instrument.read(AvailableStructs.CFG_GENERAL).getValue("WORKING_MODE"));
    }

    /** From the connection icon (or, with no dash, the maker already on its way) to the dashboard, connected: saving the profile as profileName, or using the device's. */
    private Activity connect(Activity dash, String profileName) throws Exception {
        // With a dash, the icon is clicked first; without one, the flow starts at the first
        // question.
        if (dash != null) {
            dash.findViewById(R.id.imgConnection).performClick();
            phone.next();
        }
        answer(question(), BUTTON_OK);
        AlertDialog save = question();
        if (profileName == null) {
            answer(save, DialogInterface.BUTTON_NEGATIVE);
        } else {
            answer(save, BUTTON_OK);
            // Confirming the save opens the profile option dialog; the name is typed in and its
            // first option is pressed.
            Dialog options = ShadowDialog.getLatestDialog();
            ((EditText) options.findViewById(R.id.edtProfileName)).setText(profileName);
            options.findViewById(R.id.btnFirstOption).performClick();
        }
        // Runs the pending tasks so the dashboard activity is started before next returns it.
        phone.idle(Duration.ZERO);
        Activity connected = phone.next();
        assertEquals(KptDashMainActivity.class, connected.getClass());
        assertTrue(InstrumentConnection.getInstance().isConnected());
        return connected;
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after each click lets the dialog's handlers and any next dialog run before the
        // test goes on.
        phone.idle(Duration.ZERO);
    }

    /**
     * Compares the label with each adapter item by equals, so the items must match it exactly; if
     * none matches, it throws an AssertionError.
     */
    private static int item(AlertDialog list, String label) {
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (label.equals(list.getListView().getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Runs until a new dialog that asks something (with a button or a list) is showing. */
    private AlertDialog question() throws InterruptedException {
        // Waits up to 30 s; a dialog that shows neither a positive nor a negative button, such as
        // a bare progress message, is not accepted.
        radio.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            return d != null && d != answered && (d.getButton(BUTTON_OK).getVisibility() == View.VISIBLE
                    || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }, 30);
        answered = phone.dialog();
        return (AlertDialog) answered;
    }
}
