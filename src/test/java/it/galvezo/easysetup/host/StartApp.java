package it.galvezo.easysetup.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: runs the app from its launcher as a phone would, printing each screen's class and
 * texts and each dialog, answering the dialogs that only wait for OK. Settings: -Dsettings.ini=FILE
 * puts that file where the app reads its settings.ini. The instrument stand-in runs alongside (on
 * -Dinstrument.port, or a free port) and the phone is on its network, so the dashboard is one tap
 * on the connection icon from connecting. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (InstrumentStandIn instrument = new InstrumentStandIn()
                .start(InstrumentStandIn.DEFAULT_ADDRESS, Integer.getInteger("instrument.port", 0))) {
            System.setProperty("instrument.address", instrument.address());
            System.setProperty("instrument.port", String.valueOf(instrument.port()));
            System.out.println("== instrument stand-in: " + instrument.type.getLabel() + " " + instrument.firmware.getFullMnemonic()
                    + " on " + instrument.address() + ":" + instrument.port() + "; the phone is on its network " + instrument.ssid);
            Phone phone = new Phone();
            new WifiRadio().inRange(instrument).join(instrument.ssid);
            String ini = System.getProperty("settings.ini");
            if (ini != null && !ini.isEmpty()) {
                phone.settingsIni(new String(Files.readAllBytes(Paths.get(ini))));
            }
            Activity screen = phone.launch();
            while (screen != null) {
                System.out.println("== " + screen.getClass().getName());
                System.out.println("   " + Phone.texts(screen.getWindow().getDecorView()));
                phone.idle(Duration.ofSeconds(2));
                AlertDialog dialog = phone.dialog();
                if (dialog != null) {
                    System.out.println("   dialog: " + Phone.texts(dialog.getWindow().getDecorView()));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    phone.idle(Duration.ofSeconds(1));
                }
                screen = phone.next();
            }
        }
    }
}
