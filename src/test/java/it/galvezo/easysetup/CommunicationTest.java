/*
 * Drives the communication dashboard's SIM, connection/TLS and transmission screens against an
 * InstrumentStandIn with an InstrumentModem installed. startInstrument starts the instrument and
 * joins its Wi-Fi before every test, and stopInstrument closes it after. Each test reaches a
 * sub-screen through open, edits fields and uploads. It then checks what the instrument stored,
 * through value, or what files the modem holds. Waiting always goes through radio.runUntil.
 * awaitDone counts an operation before a step and waits until the count grows and no wait dialog
 * shows. dialog hands out each asking dialog only once, by recording it in answered.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertArrayEquals;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitProgressDialog;
import it.galvezo.easysetup.activity.common.WaitStoppableDialog;
import it.galvezo.easysetup.activity.kpt.KptDashCommunicationActivity;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.service.kpt.connection.wifi.modem.ModemFileUploader;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentModem;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Communication dashboard: SIM, connection with its TLS certificates, data transmission, against the stand-in's modem. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    /**
     * The set compares by identity, so dialogs are told apart by instance rather than by equals;
     * dialog() adds each dialog it returns, so the same one is never handed out twice in a test.
     */
    private final Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private InstrumentStandIn instrument;
    private InstrumentModem modem;

    @Before
    public void startInstrument() throws Exception {
        // The instrument is started and joined here because open connects to it right away through
        // the dashboard.
        instrument = new InstrumentStandIn().start();
        modem = InstrumentModem.install(instrument);
        radio.inRange(instrument).join(instrument.ssid);
    }

    @After
    public void stopInstrument() {
        instrument.close();
    }

    @Test
    public void simApnUploadedOperatorsSearchedModemTestedAndCcidRead() throws Exception {
        // btnB2 opens the SIM screen.
        Activity sim = open(R.id.btnB2);
        sim.findViewById(R.id.imgApnWizard).performClick();
        AlertDialog apns = dialog();
        // item finds the row whose label equals "Tim"; it fails with an AssertionError if no row
        // matches.
        shadowOf(apns.getListView()).performItemClick(item(apns, "Tim"));
        ((Spinner) sim.findViewById(R.id.spnType)).setSelection(1);
        // Idling lets the spinner's selection handling run before the upload reads the form.
        phone.idle(Duration.ZERO);
        // Waits until one more SET_CFG_VARLOG has reached the instrument and the wait dialogs are
        // gone.
        clickAndAwait(sim, R.id.btnSaveAndUpload, Operation.SET_CFG_VARLOG);
        assertEquals("ibox.tim.it", value(AvailableStructs.CFG_GPRS, "APN"));
        // Spinner position 1 is stored as SIM TYPE 1.
        assertEquals(1, value(AvailableStructs.CFG_SIM, "TYPE"));

        assertTrue(sim.findViewById(R.id.btnSearchOperators).isEnabled());
        sim.findViewById(R.id.btnSearchOperators).performClick();
        // Each SIM command first asks for confirmation; the positive button starts it.
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Search operators done", message(dialog()));
        // The operators the modem reports are listed one per line, numbered from 1.
        assertEquals("1. Alpha Mobile [*]\n2. Beta Net\n3. Gamma Tel", ((EditText) sim.findViewById(R.id.edtOperators)).getText().toString());

        sim.findViewById(R.id.btnSearchOperatorsAndTest).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Signal quality and network registration: 17 $BER$: 0 $CREG$: 0,1\n", message(dialog()));

        sim.findViewById(R.id.btnGetCcid).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Get ccid done", message(dialog()));
        // The CCID field must show exactly what the modem holds.
        assertEquals(modem.ccid, ((EditText) sim.findViewById(R.id.edtCcid)).getText().toString());
    }

    /** Opens the SIM screen on a modem SIM, starts the search by the given button and aborts it once the signal shows. */
    private Activity abortDuringTheSearch(int button) throws Exception {
        // SIM TYPE 1 is stored on the instrument before the screen opens, so the screen loads it
        // as a modem SIM.
        instrument.set(AvailableStructs.CFG_SIM, "TYPE", 1);
        // Slows each modem step so the search is still running when the abort is pressed.
        modem.stepMillis = 20_000;
        Activity sim = open(R.id.btnB2);
        sim.findViewById(button).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The array has one cell because a lambda may capture only effectively final locals, yet
        // the dialog it finds is needed after the wait.
        AlertDialog[] wait = new AlertDialog[1];
        // Waits until a stoppable wait dialog is showing and its text already includes the signal
        // report with registration 0,2.
        radio.runUntil(phone, () -> (wait[0] = showing(WaitStoppableDialog.class)) != null
                && Phone.texts(wait[0].getWindow().getDecorView()).toString().contains("\nSignal quality and network registration: 17 $BER$: 0 $CREG$: 0,2"), 30);
        // The neutral button of the stoppable wait dialog is the abort.
        wait[0].getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return sim;
    }

    @Test
    public void searchAbortedOnTheInstrumentThenOfflineTheSimCommandsStayOff() throws Exception {
        Activity sim = abortDuringTheSearch(R.id.btnSearchOperators);
        // Waits until the instrument has read the SIM config again after the abort command and no
        // WaitDialog remains.
        radio.runUntil(phone, () -> instrument.received().lastIndexOf(Operation.MSG_GET_CFG_SIM) > instrument.received().indexOf(Operation.CMD_ABORT_NOW)
                && showing(WaitDialog.class) == null, 30);
        // The abort message may be on any showing AlertDialog, not only the newest, so all shown
        // dialogs are searched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog a && "Action aborted".equals(message(a))));
        // The aborted search leaves no operators stored on the instrument and none in the field.
        assertEquals(0, value(AvailableStructs.CFG_SIM, "N_OP"));
        assertEquals("", ((EditText) sim.findViewById(R.id.edtOperators)).getText().toString());

        // The connection icon, then a confirmation, takes the screen offline.
        sim.findViewById(R.id.imgConnection).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        Spinner type = sim.findViewById(R.id.spnType);
        // The type is switched to 0 and back to 1, idling after each change, so the handling runs
        // while offline; none of the four SIM commands may become enabled.
        type.setSelection(0);
        phone.idle(Duration.ZERO);
        type.setSelection(1);
        phone.idle(Duration.ZERO);
        for (int id : new int[]{R.id.btnSearchOperators, R.id.btnSearchOperatorsAndTest, R.id.btnGetCcid, R.id.btnSetNetType}) {
            assertFalse(sim.findViewById(id).isEnabled());
        }
    }

    @Test
    public void searchAndTestAbortedDuringTheSearchStartsNoModemTest() throws Exception {
        abortDuringTheSearch(R.id.btnSearchOperatorsAndTest);
        // The wait also ends as soon as a CMD_TEST_MODEM arrives, so the check below fails at once
        // instead of waiting for the dialog to close.
        radio.runUntil(phone, () -> instrument.received().lastIndexOf(Operation.MSG_GET_CFG_SIM) > instrument.received().indexOf(Operation.CMD_ABORT_NOW)
                && (showing(WaitDialog.class) == null || instrument.received().contains(Operation.CMD_TEST_MODEM)), 30);
        assertFalse(instrument.received().contains(Operation.CMD_TEST_MODEM));
    }

    @Test
    public void mqttWithLongUserUploadedThenServerCertificateUploadedListedBackAndDeleted() throws Exception {
        Activity connection = open(R.id.btnB1);
        ((Spinner) connection.findViewById(R.id.spnConnectionMode)).setSelection(2);
        phone.idle(Duration.ZERO);
        String user = "station-07.north-basin@plant.test";
        type(connection, R.id.edtMqttHost, "mqtt.plant.test");
        type(connection, R.id.edtMqttPort, "8883");
        type(connection, R.id.edtMqttUser, user);
        type(connection, R.id.edtMqttPwd, "s3cret");
        type(connection, R.id.edtMqttTimeOut, "30");
        type(connection, R.id.edtMqttKeepAliveTime, "120");
        clickAndAwait(connection, R.id.btnSaveAndUpload, Operation.SET_CFG_VARLOG);
        assertEquals(2, value(AvailableStructs.CFG_GENERAL, "CONNECTION_MODE"));
        assertEquals("mqtt.plant.test", value(AvailableStructs.CFG_MQTT, "MQTT_HOST"));
        // The user is kept in CFG_LONG_MQTT_USER with USE_LONG_USER set, while MQTT_USER stays
        // empty.
        assertEquals(true, value(AvailableStructs.CFG_MQTT, "USE_LONG_USER"));
        assertEquals("", value(AvailableStructs.CFG_MQTT, "MQTT_USER"));
        assertEquals(user, value(AvailableStructs.CFG_LONG_MQTT_USER, "USER"));
        assertEquals("s3cret", value(AvailableStructs.CFG_MQTT, "MQTT_PASSWORD"));

        connection.findViewById(R.id.btnTlsConfig).performClick();
        Activity tls = phone.next();
        // Opening the TLS screen asks a question; once it is confirmed, the screen issues a
        // CMD_SWITCH_OFF_MODEM, and awaitDone waits for it.
        awaitDone(Operation.CMD_SWITCH_OFF_MODEM, () -> answer(dialog(), DialogInterface.BUTTON_POSITIVE));
        assertEquals("Connection tls file not loaded", text(tls, R.id.txtServerCertificateDescription));

        byte[] certificate = "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIUY2Etc3RhbmQtaW4=\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII);
        // Storage is mounted and all-files access granted so the picker can browse shared storage.
        Storage.mount();
        Storage.allFilesAccess(true);
        // Gets the shared storage root by removing the "/Android/data/<package>/files" suffix from
        // the app's first external files directory, then writes the certificate into its Download
        // folder.
        File root = new File(ContextCompat.getExternalFilesDirs(tls, null)[0].getAbsolutePath().replace("/Android/data/" + tls.getPackageName() + "/files", ""));
        File downloads = new File(root, "Download");
        downloads.mkdirs();
        Files.write(new File(downloads, "server-ca.pem").toPath(), certificate);
        ((Spinner) tls.findViewById(R.id.spnTlsMode)).setSelection(2);
        tls.findViewById(R.id.btnSelectServerCertificate).performClick();
        Activity picker = phone.next();
        // The first row is tapped by position, then rows are tapped by label: Download, then the
        // file.
        tap(picker, 0);
        tap(picker, "Download");
        tap(picker, "server-ca.pem");
        // Returns the picker's choice to the TLS screen as its activity result.
        Storage.returnResult(picker, tls);
        clickAndAwait(tls, R.id.btnUploadFiles, Operation.CMD_SWITCH_OFF_MODEM);
        // The modem must hold the file under the server-certificate id, with the same name and
        // bytes.
        InstrumentModem.ModemFile stored = modem.file(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
        assertEquals("server-ca.pem", stored.name());
        assertArrayEquals(certificate, stored.content());
        assertEquals("server-ca.pem", text(tls, R.id.txtServerCertificateDescription));

        clickAndAwait(tls, R.id.btnReadFilesInfo, Operation.CMD_SWITCH_OFF_MODEM);
        // instrumentFiles is a private field of the TLS screen, read by reflection, that maps file
        // ids to the definitions read back from the instrument.
        Map<Integer, ModemFileUploader.FileDefinition> listed = ReflectionHelpers.getField(tls, "instrumentFiles");
        ModemFileUploader.FileDefinition server = listed.get(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId());
        assertEquals(certificate.length, server.getSize());
        // The checksum is masked with 0xFF to compare it as 0 to 255; for example, a byte of -1
        // becomes 255.
        assertEquals(stored.checksum(), server.getCheckSum() & 0xFF);
        assertTrue(server.isUploaded());
        clickAndAwait(tls, R.id.btnSaveAndUpload, Operation.SET_CFG_VARLOG);
        // TLS mode spinner position 2 is stored as TLS 2.
        assertEquals(2, value(AvailableStructs.CFG_MQTT, "TLS"));

        tls.findViewById(R.id.btnDeleteServerCertificate).performClick();
        // After a delete, the upload removes the file from the modem instead of sending one.
        clickAndAwait(tls, R.id.btnUploadFiles, Operation.CMD_SWITCH_OFF_MODEM);
        assertNull(modem.file(ModemFileUploader.FileType.SERVER_CERTIFICATE.getId()));
        assertEquals("Connection tls file not loaded", text(tls, R.id.txtServerCertificateDescription));
    }

    @Test
    public void sendPeriodUploadedAndSmsCounterReadAndReset() throws Exception {
        Activity transmission = open(R.id.btnB3);
        ((Spinner) transmission.findViewById(R.id.spnTransmissionPeriod)).setSelection(2);
        ((CheckBox) transmission.findViewById(R.id.chkSendData)).setChecked(true);
        phone.idle(Duration.ZERO);
        clickAndAwait(transmission, R.id.btnSaveAndUpload, Operation.SET_CFG_VARLOG);
        // SEND_PERIOD holds the firmware index that GeneralCfgStruct.getTransmissionPeriodFwIndex
        // gives for spinner position 2, not the position itself.
        assertEquals(GeneralCfgStruct.getTransmissionPeriodFwIndex(2), value(AvailableStructs.CFG_GENERAL, "SEND_PERIOD"));
        assertEquals(true, value(AvailableStructs.CFG_GENERAL, "SEND_GPRS"));

        // The counter is set directly on the instrument, so the value shown must come from the
        // MSG_GET_CFG_GENERALI read.
        instrument.set(AvailableStructs.CFG_GENERAL, "SMS_DAY_SENT", 4);
        clickAndAwait(transmission, R.id.btnUpdateSentSms, Operation.MSG_GET_CFG_GENERALI);
        assertEquals("4", text(transmission, R.id.edtSentSms));
        transmission.findViewById(R.id.btnResetSentSms).performClick();
        // Reset asks for confirmation, then writes the general config; awaitDone waits for that
        // MSG_SET_CFG_GENERALI.
        awaitDone(Operation.MSG_SET_CFG_GENERALI, () -> answer(dialog(), DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, value(AvailableStructs.CFG_GENERAL, "SMS_DAY_SENT"));
        // Rewriting the general config for the reset leaves the uploaded SEND_PERIOD unchanged.
        assertEquals(GeneralCfgStruct.getTransmissionPeriodFwIndex(2), value(AvailableStructs.CFG_GENERAL, "SEND_PERIOD"));
        assertEquals("0", text(transmission, R.id.edtSentSms));
    }

    /**
     * Works like Runnable, but may throw checked exceptions, so a step can await dialogs.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Does the step, then runs until the instrument has had one more op and the app waits no more. */
    private void awaitDone(Operation op, Step step) throws Exception {
        // Counting before the step means operations received earlier cannot satisfy the wait; the
        // count must grow by at least one.
        int before = Collections.frequency(instrument.received(), op);
        step.run();
        // Both kinds of wait dialog must be gone as well, so the app has handled the reply before
        // the test checks the screen; the limit is 60.
        radio.runUntil(phone, () -> Collections.frequency(instrument.received(), op) > before
                && showing(WaitDialog.class) == null && showing(WaitProgressDialog.class) == null, 60);
    }

    /** Clicks a view, then as awaitDone. */
    private void clickAndAwait(Activity screen, int id, Operation op) throws Exception {
        awaitDone(op, () -> screen.findViewById(id).performClick());
    }

    /**
     * Returns the first shown dialog that is of the given type and still showing, or null when
     * none is.
     */
    private static AlertDialog showing(Class<? extends AlertDialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * row is either an Integer position or a label. row.equals(i) matches a position through
     * autoboxing; otherwise each item's label is compared. After the click it idles, and it throws
     * AssertionError if no row matches.
     */
    private void tap(Activity picker, Object row) {
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (row.equals(i) || ((FileFolder) rows.getAdapter().getItem(i)).getLabel().equals(row)) {
                shadowOf(rows).performItemClick(i);
                phone.idle(Duration.ZERO);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /**
     * Checked exceptions from reading the instrument are wrapped, so callers such as the
     * assertions need no throws clause.
     */
    private Object value(AvailableStructs struct, String field) {
        try {
            return instrument.read(struct).getValue(field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher to the connected dashboard, the communication dashboard (D1), then one of its buttons. */
    private Activity open(int button) throws Exception {
        Activity dash = phone.dashboard();
        // The connection icon starts connecting; the first dialog is confirmed and the second
        // declined before the dashboard opens again.
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        answer(dialog(), DialogInterface.BUTTON_NEGATIVE);
        dash = phone.next();
        // Fails here if the D1 button is not enabled on the dashboard reached after connecting.
        assertTrue(dash.findViewById(R.id.btnD1).isEnabled());
        dash.findViewById(R.id.btnD1).performClick();
        Activity communication = phone.next();
        assertEquals(KptDashCommunicationActivity.class, communication.getClass());
        communication.findViewById(button).performClick();
        return phone.next();
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button's handlers run before the test goes on.
        phone.idle(Duration.ZERO);
    }

    private static int item(AlertDialog list, String label) {
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (label.equals(list.getListView().getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(label + " not listed");
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs until a dialog not seen before asks something (a button to answer or a list) and gives it. */
    private AlertDialog dialog() throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        radio.runUntil(phone, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans newest first, so the most recently shown unanswered dialog wins. A dialog
            // qualifies if its positive or negative button is visible or it has a list view.
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof AlertDialog d && d.isShowing() && !answered.contains(d)
                        && (d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE
                        || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE || d.getListView() != null)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        }, 30);
        // Recording the dialog stops later calls from returning it again while it is still
        // showing.
        answered.add(found[0]);
        return found[0];
    }
}
