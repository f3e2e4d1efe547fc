/*
 * Drives the production bench reached from the hidden menu, end to end under Robolectric. Each
 * test starts an InstrumentStandIn, pairs a ProductionBench over the BenchLink and joins the
 * instrument's Wi-Fi. It then opens the bench screen through benchScreen and picks the bench from
 * the list. Next it waits for the connection maker through connectionMaker and passes the maker's
 * result back to the bench with Storage.returnResult. From there it answers each dialog through
 * question, passing the last answered dialog so the next call waits for a newer one. switchOff
 * releases the link, Bluetooth and any instrument after every test.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.kpt.KptConnectionMaker29Activity;
import it.galvezo.easysetup.activity.kpt.KptHdnBenchActivity;
import it.galvezo.easysetup.activity.kpt.KptHdnDashActivity;
import it.galvezo.easysetup.host.BenchLink;
import it.galvezo.easysetup.host.BluetoothRadio;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentHidden;
import it.galvezo.easysetup.stubs.InstrumentModem;
import it.galvezo.easysetup.stubs.InstrumentStandIn;
import it.galvezo.easysetup.stubs.ProductionBench;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The production bench from the hidden menu: the bench over SPP and the instrument over Wi-Fi, both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BenchTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own phone, radios
     * and link.
     */
    private final Phone phone = new Phone();
    private final WifiRadio wifi = new WifiRadio();
    private final BluetoothRadio bluetooth = new BluetoothRadio();
    private final BenchLink link = new BenchLink();
    /**
     * Set by each test, and null until a test starts one; switchOff checks for null before closing
     * it.
     */
    private InstrumentStandIn instrument;

    /**
     * JUnit runs this after every test, failed or not, so one test's link, Bluetooth and
     * instrument never carry over to the next.
     */
    @After
    public void switchOff() {
        link.off();
        bluetooth.off();
        if (instrument != null) instrument.close();
    }

    @Test
    public void aRunPassesTheGeneralTestCalibratesTheBatteryAndAnalogsAndChecksModemConnectorsPressureAndCase() throws Exception {
        // a board on firmware 1.0.12, whose modem test the bench reads as text
        instrument = new InstrumentStandIn(InstrumentStandIn.DEFAULT_TYPE, "BJONG STND 1.0.12-V1R1",
                InstrumentStandIn.DEFAULT_SSID, null).start();
        // The modem and hidden-board handlers are installed on the instrument; board is kept so
        // the test can set the case state and read the relays later.
        InstrumentModem.install(instrument);
        InstrumentHidden board = InstrumentHidden.install(instrument);
        // The name and address given here reappear, joined by a newline, as the first row of the
        // bench list asserted below.
        link.pair(new ProductionBench("KPT-BENCH", "00:80:25:00:0B:01", board));
        // The instrument must be in range and joined before the screen opens, because the run
        // connects to it over Wi-Fi.
        wifi.inRange(instrument).join(instrument.ssid);
        Activity bench = benchScreen();
        ((CheckBox) bench.findViewById(R.id.chkSkipWait)).setChecked(true);
        ((Switch) bench.findViewById(R.id.swStepByStep)).setChecked(true);
        // The wait is skipped and step-by-step is on, so the first dialog offered is the list of
        // paired benches.
        bench.findViewById(R.id.btnStart).performClick();
        AlertDialog benches = phone.dialog();
        assertEquals("KPT-BENCH\n00:80:25:00:0B:01", benches.getListView().getItemAtPosition(0));
        shadowOf(benches).clickOnItem(0);
        // step by step, the run stops at state 0 before the connection maker opens; the stop can end the step mode
        AlertDialog stop = question(null);
        assertEquals("Fermo allo stato 0", shadowOf(stop).getMessage());
        // No activity has been queued yet, which shows the stop comes before the connection maker
        // is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Negative is pressed here; after this, the loop below expects only the listed questions,
        // with no further stop dialogs between them.
        stop.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Activity maker = connectionMaker();
        // Passing stop makes question wait for a different dialog, the one the connection maker
        // shows; OK lets it connect.
        AlertDialog asked = question(stop);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the simulated Wi-Fi until the maker finishes, within a limit of 30, before its
        // result is handed to the bench.
        wifi.runUntil(phone, maker::isFinishing, 30);
        Storage.returnResult(maker, bench);

        // the operator's answers: the manometer agrees, the case is opened then closed, the LEDs and the REED work
        String[][] answers = {{"La pressione su manometro è compresa fra 2.250 e 2.750?", null},
                {"Eseguire simulazione case APERTO e premere OK per proseguire", "250"},
                {"Eseguire simulazione case CHIUSO e premere OK per proseguire", "3"},
                {"Lo strumento ha i LED?", null}, {"Lo strumento si risveglia avvicinando la calamita al sensore REED?", null}};
        // Each pair holds the expected question and an optional case state that the board reports
        // before OK is pressed. For example, "250" becomes board.caseState(250) for the open case
        // and "3" becomes caseState(3) for the closed case.
        for (String[] a : answers) {
            asked = question(asked);
            assertEquals(a[0], shadowOf(asked).getMessage());
            if (a[1] != null) board.caseState(Integer.parseInt(a[1]));
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // After the last question, the next dialog with a button is the summary: the board and
        // four connector verdicts, one per line.
        AlertDialog result = question(asked);
        assertEquals("Scheda: PASS\nCN5 Connettore Analogs: PASS\nCN2 Connettore RS485 + AUX12: PASS\n"
                + "CN6 Connettore Digital input + AUX34: PASS\nCN4 Connettore Relay + Input event: PASS", shadowOf(result).getMessage());

        String log = ((TextView) bench.findViewById(R.id.txtLog)).getText().toString();
        for (String line : new String[]{"Temperatura misurata: 23.50°C - riferimento: 15.00-35.00°C [PASS]",
                "Umidità misurata: 48.00% - riferimento: 15.00-90.00% [PASS]",
                "Calibrazione batteria\n fattore: 1.0000(atteso 0.9000 < f < 1.1000) [PASS]",
                "Esecuzione test modem:\nTest modem - CSQ: 17 - R: 0,2\nTest modem - CSQ: 17 - R: 0,1\n"
                        + " CSQ: 17.0 (atteso CSQ > 15.0) - R: 1.0 (atteso 5 o 1)", "Esito complessivo test modem [PASS]",
                "Calibrazione AN1 in corrente effettuata\n min: 12200 (atteso 12000 <= cal <= 12500)\n max: 61000 (atteso 59000 <= cal <= 65000)",
                "Calibrazione AN2 in tensione effettuata\n min: 0 (atteso 0 <= cal <= 30)\n max: 65400 (atteso 64850 <= cal <= 65535)",
                "Esito complessivo calibrazione [PASS]", "AN1 misurata: 5.0000mA - riferimento: 5.0000mA (+/-0.2%) [PASS]",
                "AN2 misurata: 5.0000mA - riferimento: 5.0000mA (+/-0.2%) [PASS]", "Verifica alimentazione AN2 [PASS]",
                "Verifica corretta apertura RL1 su AUX CN2 [PASS]",
                "Verifica totale contatore digitale 4 - letto: 150.0 - atteso multiplo di: 150.0 [PASS]",
                "RL2 su AUX CN6 - Verifica corretta chiusura [PASS]", "Verifica connessione polo Batt Ext [SKIP]",
                "Verifica corretta chiusura RL2 su CN4 [PASS]", "Verifica evento digitale 2 (din9) su CN4 [PASS]",
                "Sensore di pressione integrato [PASS]", "Sensore REED [PASS]", "Rilevamento case aperto [PASS]",
                "Rilevamento case chiuso [PASS]"}) {
            // Each line must appear whole, with a newline on both sides, so a prefix of a longer
            // line does not count; on failure the message shows the full log.
            assertTrue(line + " in\n" + log, log.contains("\n" + line + "\n"));
        }
        // The stored VBFS of 1.0 matches the logged battery factor 1.0000, which the log shows
        // falls between 0.9 and 1.1.
        assertEquals(1.0f, instrument.read(AvailableStructs.CFG_CAL_ANALOG).getValue("VBFS"));
        assertEquals(1, instrument.read(AvailableStructs.CFG_GENERAL).getValue("WORKING_MODE"));
        // Both relays must be released at the end of the run.
        assertFalse(board.relay(1) || board.relay(2));
        // The start button is enabled again once the run is over, so another run can begin.
        assertTrue(bench.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void onFirmware1_1_0AndLaterTheModemCheckReadsTheModemsReportAndFailsWithoutSignal() throws Exception {
        instrument = new InstrumentStandIn().start(); // Bjong Standard 1.3.12
        // modem is kept so each run can set the csq value it reports.
        InstrumentModem modem = InstrumentModem.install(instrument);
        link.pair(new ProductionBench("KPT-BENCH", "00:80:25:00:0B:01", InstrumentHidden.install(instrument)));
        wifi.inRange(instrument).join(instrument.ssid);
        Activity bench = benchScreen();
        // Every box listed is cleared; the modem test still runs, as the log checks below show.
        for (int box : new int[]{R.id.chkGeneral, R.id.chkPressure, R.id.chkManualCheck, R.id.chkBatteryCalibration,
                R.id.chkCn2, R.id.chkCn4, R.id.chkCn5, R.id.chkCn6}) {
            ((CheckBox) bench.findViewById(box)).setChecked(false);
        }
        // asked carries the last answered dialog across both runs, so each question call waits for
        // a newer dialog; null also marks the first run.
        AlertDialog asked = null;
        // Each row holds csq, the registration value expected in the report, and the verdict: csq
        // 17 with R 1 passes, while csq 0 with R 2 fails.
        for (String[] run : new String[][]{{"17", "1", "PASS"}, {"0", "2", "FAIL"}}) {
            modem.csq = Integer.parseInt(run[0]);
            bench.findViewById(R.id.btnStart).performClick();
            if (asked == null) shadowOf(phone.dialog()).clickOnItem(0); // the bench, on the first run
            Activity maker = connectionMaker();
            (asked = question(asked)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            wifi.runUntil(phone, maker::isFinishing, 30);
            Storage.returnResult(maker, bench);
            do { // the LEDs and the REED work, then the result
                (asked = question(asked)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } while (!shadowOf(asked).getMessage().toString().startsWith("Scheda: "));
            String log = ((TextView) bench.findViewById(R.id.txtLog)).getText().toString();
            // The modem's report appears word for word, then the parsed values as decimals; for
            // example, csq 17 and R 1 show as "CSQ: 17.0" and "R: 1.0".
            assertTrue(log, log.contains("\nSignal quality and network registration: " + run[0] + " $BER$: 0 $CREG$: 0," + run[1]
                    + "\n CSQ: " + run[0] + ".0 (atteso CSQ > 15.0) - R: " + run[1] + ".0 (atteso 5 o 1)\n"));
            assertTrue(log, log.contains("\nEsito complessivo test modem [" + run[2] + "]\n"));
        }
    }

    @Test
    public void aBenchThatDoesNotAnswerStopsTheTestAfterItsRetries() throws Exception {
        instrument = new InstrumentStandIn().start();
        InstrumentHidden board = InstrumentHidden.install(instrument);
        // This anonymous subclass replaces serve so the bench reads every byte until the stream
        // ends and writes nothing back.
        link.pair(new ProductionBench("KPT-BENCH", "00:80:25:00:0B:01", board) {
            @Override
            public void serve(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
                while (in.read() >= 0) {
                    // powered off: it hears the frames and answers nothing
                }
            }
        });
        wifi.inRange(instrument).join(instrument.ssid);
        Activity bench = benchScreen();
        bench.findViewById(R.id.btnStart).performClick();
        shadowOf(phone.dialog()).clickOnItem(0);
        Activity maker = connectionMaker();
        // Passing null means any dialog with a visible positive button counts, since none has been
        // answered on this path yet.
        question(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wifi.runUntil(phone, maker::isFinishing, 30);
        Storage.returnResult(maker, bench);

        // With no replies, the retries run out and the run ends in this error dialog.
        AlertDialog error = question(null);
        assertEquals("[507] Troppi tentativi", shadowOf(error).getMessage());
        String log = ((TextView) bench.findViewById(R.id.txtLog)).getText().toString();
        // The log also records the failure seen on each attempt.
        assertTrue(log, log.contains("[307] PreMethodFail (11)"));
        // The state line still shows the instrument as connected, state 5.
        assertEquals("5 - strumento connesso",
                ((TextView) bench.findViewById(R.id.txtState)).getText().toString());
        // No GET_REGVAR reached the instrument, so the run stopped before that request.
        assertFalse(instrument.received().contains(Operation.GET_REGVAR));
        assertTrue(bench.findViewById(R.id.btnStart).isEnabled());
    }

    /** From the launcher: the connection box's gesture opens the hidden menu, whose Tester button opens the bench. */
    private Activity benchScreen() throws Exception {
        // The settings file enables the hidden menu; without it, the clicks below open nothing.
        phone.settingsIni("hidden_menu: 1\n");
        View state = phone.dashboard().findViewById(R.id.layoutState);
        // The gesture is five clicks on the state box followed by one long click.
        for (int i = 0; i < 5; i++) state.performClick();
        state.performLongClick();
        Activity menu = phone.next();
        assertEquals(KptHdnDashActivity.class, menu.getClass());
        menu.findViewById(R.id.btnTester).performClick();
        Activity bench = phone.next();
        assertEquals(KptHdnBenchActivity.class, bench.getClass());
        return bench;
    }

    /** Once the bench is linked, the connection maker opens in its bench mode. */
    private Activity connectionMaker() throws Exception {
        // Polls until the app has queued a new activity; this is needed because the bench links
        // over SPP before the maker starts.
        wifi.runUntil(phone, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30);
        Activity maker = phone.next();
        assertEquals(KptConnectionMaker29Activity.class, maker.getClass());
        return maker;
    }

    /** Runs until a dialog other than the last one, with a button, is showing. */
    private AlertDialog question(AlertDialog last) throws InterruptedException {
        // A dialog qualifies only if it is a different instance from last, is not a WaitDialog,
        // and shows a positive button; the limit is 60.
        wifi.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            return d != null && d != last && !(d instanceof WaitDialog)
                    && d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
        }, 60);
        // phone.dialog() is read again here, so the dialog returned is whichever one is current
        // when the wait ends.
        return phone.dialog();
    }
}
