/*
 * Drives the service dashboard end to end through an InstrumentSession and checks, after each user
 * action, what the instrument object received, counted or now stores. Each test must call start()
 * before anything else: it creates the instrument and installs the inputs and alarms service on
 * it, and the @After hook powers that service off, so a test that skipped start() would hit a null
 * device in teardown. Screens are reached by opening them with a button id from the previous
 * activity. Confirmations go through answer(question(), button), and asynchronous results are
 * awaited with fast(condition, bound) instead of fixed sleeps.
 */
package it.galvezo.easysetup;

import static it.galvezo.easysetup.host.InstrumentSession.errors;
import static it.galvezo.easysetup.host.InstrumentSession.showing;
import static it.galvezo.easysetup.host.InstrumentSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.activity.kpt.KptAdvancedSettingsActivity;
import it.galvezo.easysetup.activity.kpt.KptBatteryCalibrationActivity;
import it.galvezo.easysetup.activity.kpt.KptConnectionMaker29Activity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptDashServiceActivity;
import it.galvezo.easysetup.activity.kpt.KptDiagnosticsActivity;
import it.galvezo.easysetup.activity.kpt.KptPasswordActivity;
import it.galvezo.easysetup.activity.kpt.KptUpgradeModemAppActivity;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.host.InstrumentSession;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.PasswordWiFiService;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.stubs.InstrumentInputsAlarmsService;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Service dashboard: reboot, factory default, modem profile, date; password; diagnostics; battery calibration; advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own session
     * and never sees dialogs or activities from an earlier test.
     */
    private final InstrumentSession phone = new InstrumentSession();
    /**
     * Assigned only in start(). It stays null until then.
     */
    private InstrumentStandIn instrument;
    /**
     * Holds the counters the tests assert on (defaults, modemProfiles); set by start() and powered
     * off after every test.
     */
    private InstrumentInputsAlarmsService device;

    /**
     * Relies on start() having run; without it device is null and teardown throws.
     */
    @After
    public void stopInstrument() {
        device.powerOff();
    }

    /**
     * The instrument is started before the service is installed on it, and it is returned so a
     * test can chain a setter or pass it straight to the radio.
     */
    private InstrumentStandIn start() throws Exception {
        instrument = new InstrumentStandIn().start();
        device = InstrumentInputsAlarmsService.install(instrument);
        return instrument;
    }

    @Test
    public void rebootAndFactoryDefaultReachTheInstrumentAndTheAppReconnects() throws Exception {
        // A recognizable plant name is stored first, so the factory default can later be proven by
        // that value coming back cleared.
        start().set(AvailableStructs.CFG_GENERAL, "PLANT_NAME", "Pump station 7");
        // The device is given the session's reach to this instrument before the instrument is put
        // in radio range and the scan-based connection starts.
        device.reachable = phone.reaching(instrument);
        phone.radio.inRange(instrument);
        Activity service = phone.open(phone.connectFromScan(phone.dashboard(), instrument), R.id.btnD3);
        assertEquals(KptDashServiceActivity.class, service.getClass());

        // On the service screen btnB1 is the reboot; the positive answer confirms it, and the
        // screen is expected to finish within the bound of 40.
        service.findViewById(R.id.btnB1).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        phone.fast(() -> service.isFinishing(), 40);
        assertEquals(1, instrument.reboots());
        // After a reboot the connection singleton must report disconnected, and the next screen
        // must be the connection maker rather than a dashboard.
        assertFalse(InstrumentConnection.getInstance().isConnected());
        Activity maker = phone.phone.next();
        assertEquals(KptConnectionMaker29Activity.class, maker.getClass());
        phone.pickFromScan(instrument);
        // After the instrument is picked again from the scan, the question that follows is
        // declined, and the test then waits up to 30 for the reconnection.
        phone.answer(phone.question(), DialogInterface.BUTTON_NEGATIVE);
        phone.fast(() -> InstrumentConnection.getInstance().isConnected(), 30);
        Activity again = phone.open(phone.phone.next(), R.id.btnD3);

        // On the service screen btnD3 is the factory default, guarded by a PasswordDialog. With
        // "4321" only the invalid-password acknowledgement appears and MSG_SET_DEFAULT is never
        // sent, while "1234" is accepted.
        again.findViewById(R.id.btnD3).performClick();
        PasswordDialog password = (PasswordDialog) phone.question();
        ((EditText) password.findViewById(R.id.edtPassword)).setText("4321");
        phone.answer(password, DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.acknowledge().contains(again.getString(R.string.act_kpt_dash_service_err_invalid_password)));
        assertFalse(instrument.received().contains(Operation.MSG_SET_DEFAULT));
        again.findViewById(R.id.btnD3).performClick();
        password = (PasswordDialog) phone.question();
        ((EditText) password.findViewById(R.id.edtPassword)).setText("1234");
        phone.answer(password, DialogInterface.BUTTON_POSITIVE);
        phone.fast(() -> again.isFinishing(), 40);
        assertEquals(1, device.defaults);
        // The count is cumulative. One reboot came from btnB1 and the second follows the factory
        // default, so the total is 2.
        assertEquals(2, instrument.reboots());
        assertEquals("", instrument.read(AvailableStructs.CFG_GENERAL).getValue("PLANT_NAME"));
    }

    @Test
    public void modemProfileIsSetShowingItsProgressOrAsksForAModemAppUpgradeAndTheDateIsSet() throws Exception {
        // The instrument clock starts 3_600_000 ms, one hour, behind the phone, so the date update
        // at the end of this test has a gap to close. The final check then requires the two clocks
        // to be under 5000 ms apart.
        start().clockMillis(System.currentTimeMillis() - 3_600_000);
        Activity service = phone.open(phone.connect(instrument), R.id.btnD3);
        service.findViewById(R.id.btnC1).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        String done = service.getString(R.string.act_kpt_dash_service_msg_set_modem_profile_done);
        // Progress dialogs replace one another while the profile is set, so the texts of every
        // dialog seen during polling are collected into one set. Polling stops only when the done
        // text appears, and the earlier progress message must be in the same set.
        Set<String> shown = new HashSet<>();
        phone.fast(() -> {
            AlertDialog d = phone.phone.dialog();
            if (d != null) shown.addAll(Phone.texts(d.getWindow().getDecorView()));
            return shown.contains(done);
        }, 30);
        assertTrue(shown.toString(), shown.toString().contains(service.getString(R.string.msg_kpt_instrument_61)));
        assertEquals(1, device.modemProfiles);
        assertTrue(instrument.received().contains(Operation.MSG_SET_HW_FACTORY));
        // The done dialog is closed before the same button is pressed again.
        phone.answer(phone.phone.dialog(), DialogInterface.BUTTON_POSITIVE);

        // With MODEM_V_SOFT2 set to this value, the same modem profile action must end in the
        // mandatory modem app update message instead of applying a profile.
        instrument.set(AvailableStructs.CFG_GENERAL, "MODEM_V_SOFT2", "20017");
        service.findViewById(R.id.btnC1).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        String upgrade = service.getString(R.string.act_kpt_dash_service_err_mandatory_app_modem_update);
        // The wait holds until the update message is showing and the packet exchanger reports no
        // background processing left.
        phone.fast(() -> showing(upgrade) != null && !StandardPacketExchanger.isBackgroundProcessing(), 30);
        phone.answer(showing(upgrade), DialogInterface.BUTTON_POSITIVE);
        assertEquals(KptUpgradeModemAppActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The count stays at 1, so the refused second attempt applied no profile.
        assertEquals(1, device.modemProfiles);

        // btnD2 sets the instrument date; the acknowledgement must carry the date-updated text.
        service.findViewById(R.id.btnD2).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.acknowledge().contains(service.getString(R.string.act_kpt_dash_service_msg_date_updated)));
        assertTrue(Math.abs(instrument.clockMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void newWifiPasswordIsCheckedSentAndKeptThenTheAppLeavesTheInstrument() throws Exception {
        // The instrument is put in radio range as soon as start() returns, then the test goes from
        // dashboard to service screen (btnD3) to the password screen (btnB3).
        phone.radio.inRange(start());
        Activity screen = phone.open(phone.open(phone.connectFromScan(phone.dashboard(), instrument), R.id.btnD3), R.id.btnB3);
        assertEquals(KptPasswordActivity.class, screen.getClass());
        // The checks are ordered. "short" flags only the first field; a long but different repeat
        // flags only the second; only a matching pair gets to the confirmation question.
        text(screen, R.id.edtPsw, "short");
        screen.findViewById(R.id.btnSetPwd).performClick();
        assertEquals(List.of(true, false), errors(screen, R.id.edtPsw, R.id.edtPsw2));
        text(screen, R.id.edtPsw, "river-gauge-9");
        text(screen, R.id.edtPsw2, "river-gauge-8");
        screen.findViewById(R.id.btnSetPwd).performClick();
        assertEquals(List.of(false, true), errors(screen, R.id.edtPsw, R.id.edtPsw2));
        text(screen, R.id.edtPsw2, "river-gauge-9");
        screen.findViewById(R.id.btnSetPwd).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        // Sending the password ends the session. The screen finishes within 60, the instrument
        // stores the new value, and the app lands on the main dashboard disconnected.
        phone.fast(screen::isFinishing, 60);
        assertEquals("river-gauge-9", instrument.read(AvailableStructs.CFG_HW).getValue("PWD_WIFI"));
        Activity dash = phone.phone.next();
        assertEquals(KptDashMainActivity.class, dash.getClass());
        assertFalse(InstrumentConnection.getInstance().isConnected());
        // back from its reboot, its network takes the new password, which the app joins with (asking for none)
        phone.fast(() -> instrument.reboots() == 1 && instrument.onAir(), 30);
        phone.connectFromScan(dash, instrument);
        // The password joined with is kept by PasswordWiFiService under the instrument's id.
        assertEquals("river-gauge-9", new PasswordWiFiService(screen).getPassword(instrument.id));
    }

    @Test
    public void diagnosticsBatteryCalibrationAndPowerOnDelayReachTheInstrument() throws Exception {
        start();
        Activity service = phone.open(phone.connect(instrument), R.id.btnD3);
        Activity diagnostics = phone.open(service, R.id.btnC2);
        assertEquals(KptDiagnosticsActivity.class, diagnostics.getClass());
        // Clicking the open-case checkbox and uploading the screen must set LOG_ENABLED on the
        // DIGITAL sub-structure at the OPEN_CASE ordinal.
        diagnostics.findViewById(R.id.chkEventCase).performClick();
        phone.upload(diagnostics);
        assertEquals(true, instrument.read(AvailableStructs.CFG_DIGITAL_MODAL).getSubStructure("DIGITAL",
                DigitalModalGeneralCfgStruct.Digital.OPEN_CASE.getOrdinal()).getValue("LOG_ENABLED"));

        // Back on the service screen, btnC3 opens battery calibration. The test first waits for
        // the read voltage to show 3.90.
        Activity battery = phone.open(phone.back(diagnostics), R.id.btnC3);
        assertEquals(KptBatteryCalibrationActivity.class, battery.getClass());
        EditText read = battery.findViewById(R.id.edtReadedVoltage);
        phone.fast(() -> "3.90".equals(read.getText().toString()), 30);
        // Pressing set with the measured field still empty flags that field.
        battery.findViewById(R.id.btnSet).performClick();
        assertEquals(List.of(true), errors(battery, R.id.edtMeasuredVoltage));
        text(battery, R.id.edtMeasuredVoltage, "4.02");
        battery.findViewById(R.id.btnSet).performClick();
        phone.fast(() -> "4.02".equals(read.getText().toString()), 30);
        // After the measured 4.02 is sent, the read field shows 4.02, and VBFS must be the ratio
        // measured over read: 4.02 / 3.90 ≈ 1.030769, within 1e-5.
        assertEquals(4.02f / 3.90f, (Float) instrument.read(AvailableStructs.CFG_CAL_ANALOG).getValue("VBFS"), 1e-5);

        Activity advanced = phone.open(phone.back(battery), R.id.btnD1);
        assertEquals(KptAdvancedSettingsActivity.class, advanced.getClass());
        // A power-on delay of 20 is flagged on save. After 90 is uploaded, the instrument stores
        // 90 in CFG_HW POWERON_DELAY.
        text(advanced, R.id.edtPoweronDelay, "20");
        advanced.findViewById(R.id.btnSave).performClick();
        assertEquals(List.of(true), errors(advanced, R.id.edtPoweronDelay));
        text(advanced, R.id.edtPoweronDelay, "90");
        phone.upload(advanced);
        assertEquals(90, instrument.read(AvailableStructs.CFG_HW).getValue("POWERON_DELAY"));
    }

}
