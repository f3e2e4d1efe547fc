/*
 * Tests the way into the app and the dashboards' navigation with a bare Phone and no instrument.
 * The Phone's launch starts the splash, idle advances the looper clock, next returns the next
 * started activity and dialog the current dialog. The tests cover the splash timing against the
 * activity lifecycle, the greeting shown only on first start, the chooser's four-button M23 mode
 * turned on by a settings line, and a table check that every dashboard button starts its own
 * screen. The last test skips connecting and places a handmade profile into the
 * InstrumentConnection singleton instead.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import it.galvezo.easysetup.activity.common.InstrumentChooserActivity;
import it.galvezo.easysetup.activity.common.SplashActivity;
import it.galvezo.easysetup.activity.kpt.KptCleaningActivity;
import it.galvezo.easysetup.activity.kpt.KptConnectionActivity;
import it.galvezo.easysetup.activity.kpt.KptDashAlarmActivity;
import it.galvezo.easysetup.activity.kpt.KptDashCommunicationActivity;
import it.galvezo.easysetup.activity.kpt.KptDashInputOutputActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptDashServiceActivity;
import it.galvezo.easysetup.activity.kpt.KptDataRealTimeActivity;
import it.galvezo.easysetup.activity.kpt.KptDataTrasmissionActivity;
import it.galvezo.easysetup.activity.kpt.KptPressureActivity;
import it.galvezo.easysetup.activity.kpt.KptProfilesActivity;
import it.galvezo.easysetup.activity.kpt.KptAppSettingsActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485Activity;
import it.galvezo.easysetup.activity.kpt.KptSimActivity;
import it.galvezo.easysetup.activity.kpt.KptSoftwareManagerActivity;
import it.galvezo.easysetup.activity.kpt.KptVarlogActivity;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the chooser's M23 mode, and the dashboards' buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Phone phone = new Phone();
    /**
     * The shared Robolectric application, whose shadow records activities started outside a
     * specific screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startGoesFromSplashToDashboardGreetingOnce() throws Exception {
        assertEquals(SplashActivity.class, phone.launch().getClass());
        phone.idle(Duration.ofSeconds(1));
        // One second after launch the splash has handed over to the chooser. On the first start a
        // greeting dialog appears, and its positive button leads to the main dashboard.
        assertEquals(InstrumentChooserActivity.class, phone.next().getClass());
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        assertEquals(KptDashMainActivity.class, phone.next().getClass());

        // The second launch follows the same path. The activity after the splash is taken without
        // a class check, and the point is that no greeting dialog appears before the dashboard.
        phone.launch();
        phone.idle(Duration.ofSeconds(1));
        phone.next();
        assertNull("greeting shown once", phone.dialog());
        assertEquals(KptDashMainActivity.class, phone.next().getClass());
    }

    @Test
    public void leavingTheSplashDuringItsCountdownStartsTheChooserOnlyOnceBackOnIt() throws Exception {
        Activity splash = phone.launch();
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        // The splash is paused and stopped 300 ms into its countdown. A full second in the
        // background must start nothing, so the countdown must not fire while stopped.
        phone.idle(Duration.ofMillis(300));
        screen.callActivityOnPause(splash); // home pressed
        screen.callActivityOnStop(splash);
        phone.idle(Duration.ofSeconds(1));
        assertNull("nothing started in the background", shadowOf(app).getNextStartedActivity());
        screen.callActivityOnRestart(splash);
        screen.callActivityOnStart(splash);
        screen.callActivityOnResume(splash);
        // After the full restart, start and resume sequence and another second, the chooser is
        // started, and the second poll returning null proves it was started exactly once.
        phone.idle(Duration.ofSeconds(1));
        assertEquals(InstrumentChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chooserInM23ModeShowsItsFourButtons() throws Exception {
        // A settings file holding "m23: 1" switches the chooser into M23 mode. After the greeting
        // it starts no screen of its own and instead shows all four instrument buttons.
        phone.settingsIni("m23: 1\n");
        phone.launch();
        phone.idle(Duration.ofSeconds(1));
        Activity chooser = phone.next();
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(Duration.ZERO);
        assertNull(phone.next());
        for (int id : new int[]{R.id.btnKaptorMini, R.id.btnBjong, R.id.btnM23, R.id.btnNanoTest}) {
            assertEquals(View.VISIBLE, chooser.findViewById(id).getVisibility());
        }
        chooser.findViewById(R.id.btnBjong).performClick();
        assertEquals(KptDashMainActivity.class, phone.next().getClass());
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        // A profile is built by hand for a Bjong flow instrument at a fixed firmware version.
        // Empty structs are created first so that getStructure can return the factory structure
        // that the byte block is written into.
        Profile profile = new Profile();
        profile.setInstrument(Instrument.BJONG_FLOW);
        profile.setFwInfo(new FwInfo(FwVersion.BJN_FLOW_V1R1_1_0_11));
        profile.setEmptyStructs();
        // The 32-byte factory block is zero except for the bytes marked below.
        byte[] factory = new byte[32];
        factory[0] = 1;             // hardware revision
        factory[1] = (byte) 0xF8;   // power supply, RS485, analogs, digitals, relay
        factory[3] = 10;            // pressure full scale
        factory[5] = (byte) 0x65;   // modem, radio module, antenna
        profile.getStructure(AvailableStructs.CFG_HW_FACTORY).setValue("DATA", factory, null);
        // The dashboard reads the current profile and instrument from the connection singleton, so
        // both must be set before it is started.
        InstrumentConnection.getInstance().setCurrentProfile(profile);
        InstrumentConnection.getInstance().setInstrument(Instrument.BJONG_FLOW);

        Activity dash = phone.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), KptDashMainActivity.class));
        // The table holds twelve pairs of button id and expected screen. Each click's started
        // intent is taken before the next click, so every button is matched to its own intent and
        // the row order does not matter.
        Object[][] buttons = {
                {R.id.btnA1, KptProfilesActivity.class}, {R.id.btnA2, KptAppSettingsActivity.class},
                {R.id.btnA3, KptSoftwareManagerActivity.class}, {R.id.btnB1, KptRs485Activity.class},
                {R.id.btnB2, KptPressureActivity.class}, {R.id.btnB3, KptDashInputOutputActivity.class},
                {R.id.btnC1, KptCleaningActivity.class}, {R.id.btnC2, KptVarlogActivity.class},
                {R.id.btnC3, KptDataRealTimeActivity.class}, {R.id.btnD1, KptDashCommunicationActivity.class},
                {R.id.btnD2, KptDashAlarmActivity.class}, {R.id.btnD3, KptDashServiceActivity.class}};
        for (Object[] b : buttons) {
            Button button = dash.findViewById((Integer) b[0]);
            // The button text goes into the failure message, so a disabled button is named in the
            // report.
            assertTrue(button.getText() + " enabled", button.isEnabled());
            button.performClick();
            Intent started = shadowOf(dash).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
        }

        // On the communication dashboard each started intent is also launched, and the screen it
        // opens must come up non-null under the handmade profile.
        Activity communication = phone.start(new Intent(dash, KptDashCommunicationActivity.class));
        Object[][] comm = {{R.id.btnB1, KptConnectionActivity.class}, {R.id.btnB2, KptSimActivity.class},
                {R.id.btnB3, KptDataTrasmissionActivity.class}};
        for (Object[] b : comm) {
            communication.findViewById((Integer) b[0]).performClick();
            Intent started = shadowOf(communication).getNextStartedActivity();
            assertNotNull(phone.start(started));
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
        }
    }
}
