/*
 * Opens the hidden menu with a tap-and-long-press gesture on the dashboard of a connected
 * InstrumentStandIn and checks what its screens do. The relay, set default, HW factory, label,
 * trace and developer screens are covered, along with the database viewer. hiddenMenu() connects
 * with the hidden_menu and devx settings on and saves the profile; open() then follows one menu
 * button. Most uploads are waited for until the instrument receives SET_CFG_VARLOG, and only then
 * are its stored structures read back. As in the flow tests, question() remembers the dialog it
 * returned, and here it also skips WaitDialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.dev.DEV_connectionManagerActivity;
import it.galvezo.easysetup.activity.dev.DEV_dbTableList;
import it.galvezo.easysetup.activity.dev.DEV_dbTableRowList;
import it.galvezo.easysetup.activity.dev.DEV_fileTestActivity;
import it.galvezo.easysetup.activity.dev.DEV_mqttTest;
import it.galvezo.easysetup.activity.dev.DEV_msgs;
import it.galvezo.easysetup.activity.dev.DEV_test;
import it.galvezo.easysetup.activity.dev.DEV_test_fw_versions;
import it.galvezo.easysetup.activity.dev.DEV_test_ttfm_bench;
import it.galvezo.easysetup.activity.dev.DEV_test_wifi;
import it.galvezo.easysetup.activity.dev.DEV_wiFiTesterActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptHdnDashActivity;
import it.galvezo.easysetup.activity.kpt.KptHdnHwFactoryActivity;
import it.galvezo.easysetup.activity.kpt.KptHdnTraceActivity;
import it.galvezo.easysetup.activity.kpt.KptHdnVarLabelsActivity;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.TypeAntenna;
import it.galvezo.easysetup.service.kpt.TypeRadioModule;
import it.galvezo.easysetup.stubs.InstrumentHidden;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The hidden menu from the connection box: relay, set default, HW factory, labels, trace, developer screens. */
@RunWith(RobolectricTestRunner.class)
public class HiddenMenuTest {

    /**
     * Every confirmation in these tests is accepted with the positive button, so it gets a short
     * name.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    private InstrumentStandIn instrument;
    /**
     * Installed on the instrument by hiddenMenu(); it reports relay states and counts resets.
     */
    private InstrumentHidden board;
    /**
     * Held as a Dialog and cast back to AlertDialog. answer(int) replies to it without passing it
     * again.
     */
    private Dialog answered;

    @After
    public void stopInstrument() {
        // The first test's first gesture runs with no instrument started, so the field can still
        // be null when a test fails early.
        if (instrument != null) instrument.close();
    }

    @Test
    public void gestureOpensTheMenuOnlyWithItsFlagWhichSwitchesRelay2AndSetsDefaults() throws Exception {
        // Without the hidden_menu setting the gesture opens no screen.
        Activity dash = phone.dashboard();
        tapTapLongPress(dash);
        assertNull(phone.next());

        Activity menu = hiddenMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnDevTest).getVisibility());
        // Switching relay 2 on leaves relay 1 off, and the reply is Italian.
        menu.findViewById(R.id.btnRelay2on).performClick();
        assertEquals("Stato del relay modificato", message(question()));
        assertTrue(board.relay(2));
        assertFalse(board.relay(1));
        answer(OK);

        // no answer from the instrument: the error is shown and the wait dialog does not block the screen
        instrument.on(Operation.MSG_SET_RELAY, r -> List.of());
        // The instrument answers MSG_SET_RELAY with an empty reply, so the app shows an error
        // starting "ERRORE". No wait dialog stays open and relay 2 keeps its state.
        menu.findViewById(R.id.btnRelay2off).performClick();
        assertTrue(message(question()).startsWith("ERRORE"));
        assertFalse(waitDialogShowing());
        assertTrue(board.relay(2));
        answer(OK);

        // Set default asks for confirmation, tells the user to wait for the restart, resets the
        // board once and leaves the app disconnected.
        menu.findViewById(R.id.btnSetDefault).performClick();
        answer(question(), OK);
        assertEquals("Set default eseguito. Attendere il riavvio dello strumento", message(question()));
        assertEquals(1, board.resets());
        assertFalse(InstrumentConnection.getInstance().isConnected());
    }

    @Test
    public void hwFactoryIsSavedAndUploaded() throws Exception {
        // A spinner position equal to the number of TypeRadioModule constants saves the code of
        // the last constant.
        Activity factory = open(R.id.btnHwFactory, KptHdnHwFactoryActivity.class);
        ((Spinner) factory.findViewById(R.id.spnRadioModuleType)).setSelection(TypeRadioModule.values().length);
        ((Spinner) factory.findViewById(R.id.spnAntennaType)).setSelection(1);
        ((CheckBox) factory.findViewById(R.id.chkConnectorAnalogs)).setChecked(false);
        // The toggle shows the serial fields, which start hidden.
        factory.findViewById(R.id.btnToggleView).performClick();
        ((Spinner) factory.findViewById(R.id.spnSerialYear)).setSelection(1); // 2018: no other data needed
        ((EditText) factory.findViewById(R.id.edtSerial)).setText("153");
        // Year 2018 and serial 153 give V2018 followed by the serial padded to eight digits.
        assertEquals("V201800000153", ((TextView) factory.findViewById(R.id.txtStringSerial)).getText().toString());
        factory.findViewById(R.id.btnSaveAndUpload).performClick();
        // SET_CFG_VARLOG is the message waited for, and the factory structure is read back only
        // after it arrives.
        radio.runUntil(phone, () -> instrument.received().contains(Operation.SET_CFG_VARLOG), 30);

        FactoryConfig saved = new FactoryConfig((FactoryStruct) instrument.read(AvailableStructs.CFG_HW_FACTORY));
        assertEquals(TypeRadioModule.values()[TypeRadioModule.values().length - 1].getCode(), saved.getRadioModuleType());
        assertEquals(TypeAntenna.values()[1].getCode(), saved.getAntennaType());
        assertFalse(saved.hasAnalogs());
        // Only the analog connector was unticked, so RS485 is still reported as present.
        assertTrue(saved.hasRS485());
        assertEquals(2018, saved.getHardwareFeaturesData().getProductionYear());
        assertEquals(153, saved.getHardwareFeaturesData().getSerialNumber());
    }

    @Test
    public void hwFactoryWithoutSerialIsNotSaved() throws Exception {
        Activity factory = open(R.id.btnHwFactory, KptHdnHwFactoryActivity.class);
        // Saving without a serial shows two alerts. The invalid value one is the question waited
        // for; the other asks for the production year and serial.
        factory.findViewById(R.id.btnSaveAndUpload).performClick();
        // the spinner just shown has no selected view to mark yet, so its error comes as an alert too
        assertEquals("Valore non valido", message(question()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && "Compila anno di produzione e numero seriale strumento".equals(message((AlertDialog) d))));
        // The details stay visible, and nothing is uploaded.
        assertEquals(View.VISIBLE, factory.findViewById(R.id.layoutDetails).getVisibility());
        assertFalse(instrument.received().contains(Operation.SET_CFG_VARLOG));
    }

    @Test
    public void labelsSwitchedToItalianReachVarlog() throws Exception {
        // Language position 1 gives English labels and position 0 Italian ones. The Italian ones
        // are uploaded.
        Activity labels = open(R.id.btnVarLabelsSettings, KptHdnVarLabelsActivity.class);
        ((Spinner) labels.findViewById(R.id.spnLanguage)).setSelection(1);
        phone.idle(Duration.ZERO);
        String english = ((TextView) labels.findViewById(R.id.txtVarLabels)).getText().toString();
        ((Spinner) labels.findViewById(R.id.spnLanguage)).setSelection(0);
        phone.idle(Duration.ZERO);
        String italian = ((TextView) labels.findViewById(R.id.txtVarLabels)).getText().toString();
        assertTrue(english, english.startsWith("VBATT - Battery\nHUM - Humidity\n"));
        assertTrue(italian, italian.startsWith("VBATT - Batteria\n"));
        labels.findViewById(R.id.btnSaveAndUpload).performClick();
        radio.runUntil(phone, () -> instrument.received().contains(Operation.SET_CFG_VARLOG), 30);
        VarCfgStruct battery = (VarCfgStruct) instrument.read(AvailableStructs.CFG_VARLOG).getSubStructure("VBATT", null);
        // The VBATT variable's label in VARLOG becomes the Italian "Batteria".
        assertEquals("Batteria", battery.getValue("ETICHETTA"));
    }

    @Test
    public void traceMaskAndFlagsAreUploaded() throws Exception {
        Activity trace = open(R.id.btnTraceSettings, KptHdnTraceActivity.class);
        // Clearing every bit and then ticking bits 0 and 2 gives the mask 1 + 4 = 5, shown in the
        // label and stored as TRACE.
        trace.findViewById(R.id.btnTraceNone).performClick();
        ((CheckBox) trace.findViewById(R.id.chk0)).setChecked(true);
        ((CheckBox) trace.findViewById(R.id.chk2)).setChecked(true);
        assertEquals("Trace (5)", ((TextView) trace.findViewById(R.id.txtLabelTrace)).getText().toString());
        ((CheckBox) trace.findViewById(R.id.chkMqtt)).setChecked(true);
        trace.findViewById(R.id.btnSaveAndUpload).performClick();
        radio.runUntil(phone, () -> instrument.received().contains(Operation.SET_CFG_VARLOG), 30);
        assertEquals(5, instrument.read(AvailableStructs.CFG_GENERAL).getValue("TRACE"));
        // The MQTT tick is stored in the MQTT structure, not with the trace mask.
        assertEquals(true, instrument.read(AvailableStructs.CFG_MQTT).getValue("MQTT_TRACE_ENABLED"));
    }

    @Test
    public void developerButtonsOpenTheirScreensAndTheDatabaseScreensListATableAndItsRows() throws Exception {
        Activity menu = hiddenMenu();
        // Each button is paired with the screen it must open. The database list comes last, so the
        // loop ends on it.
        Object[][] buttons = {{R.id.btnFwVersions, DEV_test_fw_versions.class}, {R.id.btnTestReadTtfm, DEV_test_ttfm_bench.class},
                {R.id.btnTestMqtt, DEV_mqttTest.class}, {R.id.btnMsgs, DEV_msgs.class}, {R.id.btnWifi, DEV_test_wifi.class},
                {R.id.btnFileFolderTest, DEV_fileTestActivity.class}, {R.id.btnDevTest, DEV_test.class},
                {R.id.btnWifiTester, DEV_wiFiTesterActivity.class}, {R.id.btnConnectionManager, DEV_connectionManagerActivity.class},
                {R.id.btnDb, DEV_dbTableList.class}};
        Activity last = null;
        for (Object[] b : buttons) {
            menu.findViewById((Integer) b[0]).performClick();
            last = phone.next();
            assertEquals(b[1], last.getClass());
        }
        android.widget.ListView tables = last.findViewById(R.id.list);
        int row = -1;
        for (int i = 0; i < tables.getCount(); i++) {
            // Finds the row of the factory structure table. If the table were missing, row would
            // stay -1.
            if ("KPT_FactoryStruct".equals(tables.getItemAtPosition(i))) row = i;
        }
        shadowOf(tables).performItemClick(row);
        Activity rows = phone.next();
        assertEquals(DEV_dbTableRowList.class, rows.getClass());
        TableLayout table = rows.findViewById(R.id.mainTable);
        // The header row must have a bytes column, and at least one data row follows it.
        assertTrue(Phone.texts((TableRow) table.getChildAt(0)).contains("bytes"));
        assertTrue("a row per saved profile", table.getChildCount() > 1);
        String data = Phone.texts((TableRow) table.getChildAt(1)).toString();
        assertTrue(data, data.contains("0BF8"));
    }

    // ------------------------------------------------------------------------------------ helpers

    private static void tapTapLongPress(Activity screen) {
        // Five clicks on the state area followed by a long press make the gesture.
        View state = screen.findViewById(R.id.layoutState);
        for (int i = 0; i < 5; i++) state.performClick();
        state.performLongClick();
    }

    /** Connected to the stand-in (its profile saved as "Bench board"), then the gesture with hidden_menu and devx on. */
    private Activity hiddenMenu() throws Exception {
        // Both settings are on, and the first test finds the developer test button visible.
        phone.settingsIni("hidden_menu: 1\ndevx: 1\n");
        instrument = new InstrumentStandIn().start();
        board = InstrumentHidden.install(instrument);
        // a configured instrument: its Modbus timings are within their ranges, as a save checks
        instrument.set(AvailableStructs.CFG_MODBUS, "FIELD_TIME_OUT_CONTINUOS", 500, "FIELD_TIME_OUT_DISCONTINUOS", 500,
                "FIELD_DELAY_CONTINUOS", 100, "FIELD_DELAY_DISCONTINUOS", 100);
        // The instrument must be in range and joined before the connection icon is tapped.
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = phone.dashboard();
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        // Both connection questions are accepted. The profile options dialog that follows is given
        // a name and closed with its first option.
        answer(question(), OK);
        answer(question(), OK);
        Dialog options = ShadowDialog.getLatestDialog();
        ((EditText) options.findViewById(R.id.edtProfileName)).setText("Bench board");
        options.findViewById(R.id.btnFirstOption).performClick();
        phone.idle(Duration.ZERO);
        dash = phone.next();
        assertEquals(KptDashMainActivity.class, dash.getClass());
        // On the dashboard reached this way, the gesture opens the hidden menu.
        tapTapLongPress(dash);
        Activity menu = phone.next();
        assertEquals(KptHdnDashActivity.class, menu.getClass());
        return menu;
    }

    private Activity open(int button, Class<?> screen) throws Exception {
        // Every call connects again from the launcher through hiddenMenu().
        hiddenMenu().findViewById(button).performClick();
        Activity opened = phone.next();
        assertEquals(screen, opened.getClass());
        return opened;
    }

    private boolean waitDialogShowing() {
        // Reports whether a wait dialog is still on screen; dismissed ones stay in the shadow
        // list.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof WaitDialog && d.isShowing()) return true;
        }
        return false;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void answer(int button) {
        // Replies to the dialog the last question() returned.
        answer((AlertDialog) answered, button);
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        phone.idle(Duration.ZERO);
    }

    /** Runs until a new dialog that asks something (with a button) is showing. */
    private AlertDialog question() throws InterruptedException {
        radio.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            // Wait dialogs are skipped, so only a dialog that asks something ends the wait.
            return d != null && d != answered && !(d instanceof WaitDialog) && (d.getButton(OK).getVisibility() == View.VISIBLE
                    || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }, 30);
        answered = phone.dialog();
        return (AlertDialog) answered;
    }
}
