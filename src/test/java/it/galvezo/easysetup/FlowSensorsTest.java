/*
 * Drives the app under Robolectric from the launcher to the RS485 flow sensor screens of an
 * InstrumentStandIn. Each test changes widgets and answers dialogs, then checks the structures
 * stored on the instrument and the menu values held by its InstrumentFlow. rs485() builds a fresh
 * instrument for a test and the @After hook closes it. doppler(), ttfm() and tool() each extend
 * that path by one upload and one more screen. Asynchronous work advances only through
 * radio.runUntil with a predicate and a limit, and question() remembers the dialog it last
 * returned so an answered dialog is never taken again.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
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

import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptDashRs485TtfmToolsActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485Activity;
import it.galvezo.easysetup.activity.kpt.KptRs485DopplerActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485DopplerCustomPipeActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485DopplerOffsetWizardDialog;
import it.galvezo.easysetup.activity.kpt.KptRs485TtfmActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485TtfmCalibrationWizardDialog;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.TtfmMenu;
import it.galvezo.easysetup.stubs.InstrumentFlow;
import it.galvezo.easysetup.stubs.InstrumentStandIn;
import it.galvezo.easysetup.util.kpt.TtfmUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** RS485 flow sensors (dashboard B1 of a flow instrument): sensor type, Doppler, custom pipe, TTFM and its tools. */
@RunWith(RobolectricTestRunner.class)
public class FlowSensorsTest {

    /**
     * Every confirmation in these tests is accepted with the positive button, so it gets a short
     * name.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * JUnit creates a new test instance per test method, so phone and radio never carry state from
     * one test into the next.
     */
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    /**
     * Set by rs485(). It stays null in the TtfmUtil test, which never starts an instrument, hence
     * the null check when closing.
     */
    private InstrumentStandIn instrument;
    /**
     * Installed on the instrument by rs485(). Tests use it to detach or attach the meter, set the
     * sensor level and read menu values and totals.
     */
    private InstrumentFlow flow;
    /**
     * The dialog question() last returned. Its check skips this dialog, so a dialog still on
     * screen right after answer() is not mistaken for a new question.
     */
    private AlertDialog answered;

    @After
    public void stopInstrument() {
        // Closes the instrument after each test so the next test starts its own.
        if (instrument != null) instrument.close();
    }

    @Test
    public void sensorTypeIsSavedAndUploadedAndOpensItsScreens() throws Exception {
        // alarms on AN1 and on the Doppler's level sensor
        Activity rs485 = rs485("KAPTOR MINI FLOW", "MKP 1.3.10-V1R1", 4, 28);
        // Position 2 is the sensor type that ttfm() relies on to open the TTFM screen; it is later
        // checked as SENSOR_TYPE 2.
        select(rs485, R.id.spnSensorType, 2);
        select(rs485, R.id.spnWarmUpTime, 3);
        // The configuration screen does not open while the sensor type change is unsaved; a
        // mandatory save-and-upload message comes up instead.
        rs485.findViewById(R.id.btnRs485Config).performClick();
        AlertDialog mandatory = question();
        assertEquals(rs485.getString(R.string.act_kpt_config_msg_mandatory_save_and_upload), message(mandatory));
        answer(mandatory, OK);
        // Warm-up position 9 is refused at save with the warm-up time error, so nothing is
        // uploaded until the spinner is moved back to 3.
        select(rs485, R.id.spnWarmUpTime, 9);
        rs485.findViewById(R.id.btnSaveAndUpload).performClick();
        AlertDialog refused = question();
        assertEquals(rs485.getString(R.string.exc_kpt_general_485_warmup_time), message(refused));
        answer(refused, OK);
        select(rs485, R.id.spnWarmUpTime, 3);
        upload(rs485);
        // The spinner positions reach the instrument unchanged: sensor type 2 and warm-up 3 become
        // SENSOR_TYPE 2 and DELAY_TIME 3.
        assertEquals(2, instrument.read(AvailableStructs.CFG_HW).getValue("SENSOR_TYPE"));
        assertEquals(3, instrument.read(AvailableStructs.CFG_GENERAL).getValue("DELAY_TIME"));
        // TTFM has no level sensor: only that alarm is cleared
        Structure alarms = instrument.read(AvailableStructs.CFG_ALARMS);
        // The alarms were set up on variables 4 and 28. After the upload the first keeps 4 and the
        // second is cleared to 0.
        assertEquals(4, alarms.getSubStructure("ALARM", 0).getValue("VAR_ID"));
        assertEquals(0, alarms.getSubStructure("ALARM", 1).getValue("VAR_ID"));
    }

    @Test
    public void ttfmMenusAreReadAndAChangedValueIsWrittenToTheMeter() throws Exception {
        Activity ttfm = ttfm();
        EditText damping = ttfm.findViewById(R.id.edtDamping);
        // Waits until the damping read from the meter, 10, is shown and the save button is
        // enabled. Only then are the fields edited.
        radio.runUntil(phone, () -> "10".equals(damping.getText().toString()) && ttfm.findViewById(R.id.btnSaveAndUpload).isEnabled(), 120);
        // The transducer distance read from the meter before any edit; the wizard later shows
        // 19.2.
        assertEquals("38.4", text(ttfm.getWindow().getDecorView(), R.id.edtTransducerDistance));
        damping.setText("25");
        select(ttfm, R.id.spnTimeMu, 2);
        select(ttfm, R.id.spnMountingMode, 2);
        // Saving the TTFM screen writes the changed menus to the meter and then opens the
        // calibration wizard.
        ttfm.findViewById(R.id.btnSaveAndUpload).performClick();
        InstrumentConnection c = InstrumentConnection.getInstance();
        // Three conditions must hold together: the wizard is showing, the instrument profile
        // matches the current one, and the wizard has filled its Q field.
        radio.runUntil(phone, () -> shown(KptRs485TtfmCalibrationWizardDialog.class) != null && c.getInstrumentProfile().sameConfiguration(c.getCurrentProfile())
                && !text(shown(KptRs485TtfmCalibrationWizardDialog.class), R.id.edtQ).isEmpty(), 120);
        Dialog wizard = shown(KptRs485TtfmCalibrationWizardDialog.class);
        // After the edits the wizard shows 19.2, where 38.4 was read on the screen before.
        assertEquals("19.2", text(wizard, R.id.edtTransducerDistance));
        // The unit label follows the time unit chosen at position 2 of spnTimeMu.
        assertEquals("[mc/m]", text(wizard, R.id.txtQMu));
        // Meter menu 40 holds the damping typed, 25. Menus 31 and 24 both hold 1 after their
        // spinners moved to position 2.
        assertEquals(25, flow.value(40));
        assertEquals(1, flow.value(31));
        assertEquals(1, flow.value(24));
        // The same choices reach the instrument's own config: TIME_MEAS_UNIT 1, and the Q
        // variable's unit is mc/m.
        assertEquals(1, instrument.read(AvailableStructs.CFG_GENERAL).getValue("TIME_MEAS_UNIT"));
        assertEquals("mc/m", instrument.read(AvailableStructs.CFG_VARLOG).getSubStructure("Q", null).getValue("UM"));
    }

    @Test
    public void ttfmWizardReadsAgainWhenTheMeterComesBack() throws Exception {
        Activity ttfm = ttfm();
        // Waits for the damping field to be filled and saving to be enabled before clicking save.
        radio.runUntil(phone, () -> !text(ttfm.getWindow().getDecorView(), R.id.edtDamping).isEmpty()
                && ttfm.findViewById(R.id.btnSaveAndUpload).isEnabled(), 120);
        ttfm.findViewById(R.id.btnSaveAndUpload).performClick();
        // Q must look like a signed decimal such as -0.5 or 12.0, meaning a real reading rather
        // than a placeholder.
        radio.runUntil(phone, () -> shown(KptRs485TtfmCalibrationWizardDialog.class) != null
                && text(shown(KptRs485TtfmCalibrationWizardDialog.class), R.id.edtQ).matches("-?\\d+\\.\\d+"), 120);
        Dialog wizard = shown(KptRs485TtfmCalibrationWizardDialog.class);
        // While the meter is detached the wizard shows "---" for Q. It shows a decimal again once
        // the meter is attached, so the wizard keeps polling instead of stopping at the first
        // failure.
        flow.attached(false);
        radio.runUntil(phone, () -> "---".equals(text(wizard, R.id.edtQ)), 30);
        flow.attached(true);
        radio.runUntil(phone, () -> text(wizard, R.id.edtQ).matches("-?\\d+\\.\\d+"), 30);
    }

    @Test
    public void ttfmScreenClosesWhenNoMeterAnswers() throws Exception {
        // The sensor type is uploaded while the meter is still attached; it is detached only
        // before the TTFM screen opens.
        Activity rs485 = rs485("BJONG FLOW", "BJONG FLOW 1.3.12-V1R1");
        select(rs485, R.id.spnSensorType, 2);
        upload(rs485);
        flow.attached(false);
        rs485.findViewById(R.id.btnRs485Config).performClick();
        Activity ttfm = phone.next();
        AlertDialog error = question();
        // The not-connected text carries the code 102 in brackets, and accepting the message
        // finishes the TTFM screen.
        assertEquals(ttfm.getString(R.string.act_kpt_rs485_ttfm_err_not_connected) + " (102)", message(error));
        answer(error, OK);
        assertTrue(ttfm.isFinishing());
    }

    @Test
    public void dopplerGeometryOffsetAndFactorsAreUploaded() throws Exception {
        // The instrument runs BJONG FLOW firmware 1.0.11; the next test repeats the wizard on
        // 1.3.12.
        Activity doppler = doppler("BJONG FLOW", "BJONG FLOW 1.0.11-V1R1");
        EditText offset = doppler.findViewById(R.id.edtOffset);
        // 45 lies outside the allowed -30 to 30, so saving asks for confirmation. The negative
        // answer cancels the save and keeps the screen open.
        offset.setText("45");
        doppler.findViewById(R.id.btnSaveAndUpload).performClick();
        AlertDialog warning = question();
        assertEquals(doppler.getString(R.string.act_kpt_rs485_doppler_msg_offset_warning, -30, 30), message(warning));
        answer(warning, DialogInterface.BUTTON_NEGATIVE);

        doppler.findViewById(R.id.imgOffsetWizard).performClick();
        Dialog wizard = shown(KptRs485DopplerOffsetWizardDialog.class);
        // Waits for the wizard's level L1 to show three decimals, that is, a sensor reading rather
        // than a placeholder.
        radio.runUntil(phone, () -> text(wizard, R.id.edtL1).matches("\\d+\\.\\d{3}"), 30);
        double level = Double.parseDouble(text(wizard, R.id.edtL1));
        ((EditText) wizard.findViewById(R.id.edtReadedVal)).setText(String.format(Locale.US, "%.3f", level + 0.012));
        // The reading typed is L1 plus 0.012, and the wizard shows the difference in thousandths:
        // for example 0.262 typed against 0.250 read gives 12.
        assertEquals("12", text(wizard, R.id.edtOffsetVal));
        // Accepting the wizard copies its offset into the screen's offset field.
        answer((AlertDialog) wizard, OK);
        assertEquals("12", offset.getText().toString());

        // Geometry position 1 is uploaded as PIPE_TYPE 1. The two dimensions become GBASE 800 and
        // HEIGHT 600.
        select(doppler, R.id.spnTipoGeometria, 1);
        ((EditText) doppler.findViewById(R.id.edtDim1)).setText("800");
        ((EditText) doppler.findViewById(R.id.edtDim2)).setText("600");
        ((EditText) doppler.findViewById(R.id.edtIdraulicFactor)).setText("0.95");
        ((EditText) doppler.findViewById(R.id.edtDampInContinuo)).setText("20");
        upload(doppler);
        Structure sensor = instrument.read(AvailableStructs.CFG_SENSOR);
        assertEquals(12, sensor.getSubStructure("SENSOR", null).getValue("OFFSET"));
        Structure geometry = sensor.getSubStructure("GEOMETRY", null);
        assertEquals(1, geometry.getValue("PIPE_TYPE"));
        assertEquals(800, geometry.getValue("GBASE"));
        assertEquals(600, geometry.getValue("HEIGHT"));
        assertEquals(0.95, geometry.getValue("IDRAULIC_FACTOR"));
        // The continuous damping is stored in the RS485 Doppler structure, not in the sensor
        // structure.
        assertEquals(20, instrument.read(AvailableStructs.CFG_RS485_KDO).getValue("DAMPING"));

        // calibrated again on the same screen: the sensor measures 250 mm, the water stands at 262 mm
        flow.level(250.0);
        doppler.findViewById(R.id.imgOffsetWizard).performClick();
        // With the level set to 250.0 the wizard must read about 0.250, so this waits for L1 to
        // start with "0.2".
        radio.runUntil(phone, () -> text(wizard, R.id.edtL1).startsWith("0.2"), 30);
        ((EditText) wizard.findViewById(R.id.edtReadedVal)).setText("0.262");
        // 0.262 typed minus 0.250 read gives 12 again.
        assertEquals("12", text(wizard, R.id.edtOffsetVal));
        answer((AlertDialog) wizard, OK);
    }

    @Test
    public void dopplerOffsetWizardReadsAgainWhenTheSensorComesBack() throws Exception {
        Activity doppler = doppler("BJONG FLOW", "BJONG FLOW 1.3.12-V1R1");
        doppler.findViewById(R.id.imgOffsetWizard).performClick();
        Dialog wizard = shown(KptRs485DopplerOffsetWizardDialog.class);
        radio.runUntil(phone, () -> text(wizard, R.id.edtL1).matches("\\d+\\.\\d{3}"), 30);
        flow.attached(false);
        // A detached sensor is shown as "NSP". The wizard reads a level again once the sensor is
        // attached.
        radio.runUntil(phone, () -> "NSP".equals(text(wizard, R.id.edtL1)), 30);
        flow.attached(true);
        radio.runUntil(phone, () -> text(wizard, R.id.edtL1).matches("\\d+\\.\\d{3}"), 30);
    }

    @Test
    public void customPipeIsImportedFromAFileAndUploaded() throws Exception {
        // Mounts storage and grants all-files access so the file picker can list folders and the
        // import can read the CSV.
        Storage.mount();
        Storage.allFilesAccess(true);
        Activity doppler = doppler("KAPTOR MINI FLOW", "MKP 1.3.10-V1R1");
        // Geometry position 6 is the custom pipe, uploaded as PIPE_TYPE 6. Its button asks a
        // question before opening the custom pipe screen.
        select(doppler, R.id.spnTipoGeometria, 6);
        doppler.findViewById(R.id.btnGeometriaCustom).performClick();
        answer(question(), OK);
        Activity pipe = phone.next();
        assertEquals(KptRs485DopplerCustomPipeActivity.class, pipe.getClass());

        pipe.findViewById(R.id.btnImport).performClick();
        answer(question(), OK);
        Activity picker = phone.next();
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        // The name of the picker's first row is used as the folder the CSV is written into.
        String root = ((FileFolder) rows.getAdapter().getItem(0)).getName();
        // A header, three numeric level;width rows (0;800, 250;900 and 500;1000) and, on the
        // fourth line, the non-numeric row x;1.
        Files.writeString(Paths.get(root, "pipe.csv"), "level;width\n0;800\n250;900\nx;1\n500;1000\n");
        // Row 0 is clicked to enter the folder, and the loop clicks pipe.csv wherever it appears
        // in the new listing.
        shadowOf(rows).performItemClick(0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("pipe.csv".equals(((FileFolder) rows.getAdapter().getItem(i)).getName())) shadowOf(rows).performItemClick(i);
        }
        // Hands the picker's result back to the custom pipe screen, which then imports the file
        // and reports the outcome.
        Storage.returnResult(picker, pipe);
        AlertDialog result = question();
        // The import result message must be formatted with 1, 3 and "4" for this file.
        assertEquals(pipe.getString(R.string.act_kpt_rs485_doppler_custom_pipe_msg_import_result, 1, 3, "4"), message(result));
        answer(result, OK);
        ((EditText) pipe.findViewById(R.id.edtQuota)).setText("750");
        ((EditText) pipe.findViewById(R.id.edtAmpiezza)).setText("1100");
        // One point (750, 1100) is added and one deleted, so three points remain. That is why the
        // fourth delete button is hidden.
        pipe.findViewById(R.id.btnAdd).performClick();
        pipe.findViewById(R.id.btnDelete1).performClick();
        assertEquals(View.GONE, pipe.findViewById(R.id.btnDelete3).getVisibility());
        upload(pipe);
        Structure sensor = instrument.read(AvailableStructs.CFG_SENSOR);
        assertEquals(6, sensor.getSubStructure("GEOMETRY", null).getValue("PIPE_TYPE"));
        Structure custom = sensor.getSubStructure("CUSTOM_PIPE", null);
        assertEquals(3, custom.getValue("N_POINTS"));
        // The custom pipe stores levels and widths as long values, so the expected values must be
        // long literals.
        assertEquals(500L, custom.getValue("LEVEL_1"));
        assertEquals(750L, custom.getValue("LEVEL_2"));
        assertEquals(1100L, custom.getValue("WIDTH_2"));
    }

    @Test
    public void calibrationCountsAVolumeAndWritesTheScaleFactor() throws Exception {
        // B1 on the tools dashboard opens the calibration tool.
        Activity cal = tool(R.id.btnB1);
        cal.findViewById(R.id.btnInitTtfm).performClick();
        // Initialising reads the meter. Counting can start only once that finishes, and the scale
        // factor read is 1.
        radio.runUntil(phone, () -> cal.findViewById(R.id.btnStartCount).isEnabled(), 60);
        assertEquals("1", text(cal.getWindow().getDecorView(), R.id.edtActualScaleFactor));
        cal.findViewById(R.id.btnStartCount).performClick();
        answer(question(), OK);
        // Waits for the delay text to report "Q on" before letting time pass.
        radio.runUntil(phone, () -> text(cal.getWindow().getDecorView(), R.id.txtDelayOn).startsWith("Q on"), 60);
        // Real time passes so the count gathers a volume above zero before it is stopped.
        Thread.sleep(1500);
        // Stopping asks three questions in a row, and each is accepted.
        cal.findViewById(R.id.btnStopCount).performClick();
        answer(question(), OK);
        answer(question(), OK);
        answer(question(), OK);
        // After the stop, meter menus 34, 35 and 36 all hold 0.
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(flow.value(34), flow.value(35), flow.value(36)));
        // The counted volume is shown with a " l" suffix, which is stripped before parsing.
        double counted = Double.parseDouble(text(cal.getWindow().getDecorView(), R.id.txtValueCnt).replace(" l", ""));
        assertTrue(counted > 0);
        ((EditText) cal.findViewById(R.id.edtMeasured)).setText(String.valueOf(counted * 1.02));
        cal.findViewById(R.id.btnCompute).performClick();
        String factor = text(cal.getWindow().getDecorView(), R.id.edtNewScaleFactor);
        cal.findViewById(R.id.btnSaveScaleFactor).performClick();
        answer(question(), OK);
        AlertDialog done = question();
        assertEquals(cal.getString(R.string.dialog_done), message(done));
        // Saving writes the new factor to meter menu 45 as a Double and shows it as the actual
        // factor.
        assertEquals(Double.parseDouble(factor), (Double) flow.value(45), 1e-9);
        assertEquals(factor, text(cal.getWindow().getDecorView(), R.id.edtActualScaleFactor));
        answer(done, OK);

        // The net total before the reset sets the tolerance: afterwards it must be within a tenth
        // of that value of zero.
        double net = flow.totals()[0];
        radio.runUntil(phone, () -> cal.findViewById(R.id.btnResetTotes).isEnabled(), 30);
        cal.findViewById(R.id.btnResetTotes).performClick();
        answer(question(), OK);
        answer(question(), OK);
        assertEquals(0, flow.totals()[0], net / 10);
    }

    @Test
    public void zeroProcedureStopsOnFlowUnlessTheErrorIsIgnored() throws Exception {
        // B2 opens the zero procedure.
        Activity zero = tool(R.id.btnB2);
        zero.findViewById(R.id.btnStartProcedure).performClick();
        AlertDialog refused = question();
        // The meter reports flow, so the procedure refuses with an Italian message; the tools read
        // Italian menus.
        assertTrue(message(refused), message(refused).startsWith("Il flusso rilevato non è nullo"));
        answer(refused, OK);
        radio.runUntil(phone, () -> zero.findViewById(R.id.btnStartProcedure).isEnabled(), 30);
        ((CheckBox) zero.findViewById(R.id.chkIgnoreFlowError)).setChecked(true);
        zero.findViewById(R.id.btnStartProcedure).performClick();
        AlertDialog done = question();
        assertEquals(zero.getString(R.string.dialog_done), message(done));
    }

    @Test
    public void outputSettingsAreReadAndWrittenAndADisconnectedMeterIsReported() throws Exception {
        // B3 opens the output settings.
        Activity out = tool(R.id.btnB3);
        // Detaching the meter before initialising makes the read fail with msg_kpt_instrument_40,
        // and the status shows the check-connection text.
        flow.attached(false);
        out.findViewById(R.id.btnInitTtfm).performClick();
        AlertDialog error = question();
        assertEquals(out.getString(R.string.msg_kpt_instrument_40), message(error));
        answer(error, OK);
        assertEquals(out.getString(R.string.act_kpt_rs485_ttfm_out_settings_connection_status_check),
                text(out.getWindow().getDecorView(), R.id.txtConnectionStateValue));

        flow.attached(true);
        radio.runUntil(phone, () -> out.findViewById(R.id.btnInitTtfm).isEnabled(), 30);
        out.findViewById(R.id.btnInitTtfm).performClick();
        // The full scale read from the meter is 100.0. The settings can be saved only after the
        // read finishes.
        radio.runUntil(phone, () -> "100.0".equals(text(out.getWindow().getDecorView(), R.id.edtFullScale)), 60);
        radio.runUntil(phone, () -> out.findViewById(R.id.btnSaveSettings).isEnabled(), 30);
        select(out, R.id.spnOutputType, 3);
        ((EditText) out.findViewById(R.id.edtFullScale)).setText("250");
        out.findViewById(R.id.btnSaveSettings).performClick();
        AlertDialog done = question();
        assertEquals(out.getString(R.string.dialog_done), message(done));
        // Output type position 3 is written to menu 55 as 5. Menu 56 holds 0.0 and menu 57 the new
        // full scale, 250.0.
        assertEquals(5, flow.value(55));
        assertEquals(0.0, flow.value(56));
        assertEquals(250.0, flow.value(57));
    }

    @Test
    public void ttfmDisplaysAreReadOnlyWhenTheyMatchTheirMenu() throws Exception {
        // TtfmUtil parses 40-character displays: the first 20 characters are the menu title and
        // the next 20 the value.
        TtfmUtil u = new TtfmUtil();
        u.setMenuValueFromLCD(10, lcd("CIRCONFERENZA TUBO", " 314.2 mm"));
        u.setMenuValueFromLCD(40, lcd("SMORZAMENTO SEGNALE", " 25 sec"));
        u.setMenuValueFromLCD(31, lcd("UNITA'MIS. Q ISTANT.", " l/m"));
        u.setMenuValueFromLCD(23, lcd("TIPO DI TRASDUTTORI", " 16.  CLAMP-ON TM-1"));
        // Numbers lose their unit: " 314.2 mm" gives "314.2" and " 25 sec" gives "25".
        assertEquals("314.2", u.getDoubleMenuValueAsText(10));
        assertEquals("25", u.getIntegerMenuValueAsText(40));
        // Choice menus give a position instead of text: "l/m" gives 101 and the transducer line
        // gives 1.
        assertEquals(101, u.getPositionMenuValue(31));
        assertEquals(1, u.getPositionMenuValue(23));
        // The key sequence for menu 23's value is the byte '9' followed by seven bytes of 2.
        assertEquals(Arrays.asList((byte) '9', (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2),
                TtfmUtil.getValueKeySequence(u.getTtfmMenuFromIndex(23)));

        // Only the exact display text is accepted as a choice. With one space after "16." and with
        // "gal/h", the position is -1, and a dashed value gives empty text.
        u.setMenuValueFromLCD(23, lcd("TIPO DI TRASDUTTORI", " 16. CLAMP-ON TM-1"));
        u.setMenuValueFromLCD(31, lcd("UNITA'MIS. Q ISTANT.", " gal/h"));
        u.setMenuValueFromLCD(45, lcd("FATTORE DI SCALA", " ------"));
        assertEquals(-1, u.getPositionMenuValue(23));
        assertEquals(-1, u.getPositionMenuValue(31));
        assertEquals("", u.getDoubleMenuValueAsText(45));
        for (TtfmMenu m : new TtfmMenu[]{u.getTtfmMenuFromIndex(23), u.getTtfmMenuFromIndex(31), u.getTtfmMenuFromIndex(45)}) {
            assertTrue(!m.isValid());
        }
        // A display titled for another menu, and one not padded to 40 characters, must both throw.
        // Menu 10 keeps 314.2.
        for (String wrong : new String[]{lcd("DIAMETRO ESTER. TUBO", " 100 mm"), "CIRCONFERENZA TUBO   314.2"}) {
            try {
                u.setMenuValueFromLCD(10, wrong);
                // An AssertionError is an Error, not an Exception, so the catch below does not
                // swallow it and a display that was read fails the test.
                throw new AssertionError("read: " + wrong);
            } catch (Exception refused) {
                assertEquals("314.2", u.getDoubleMenuValueAsText(10));
            }
        }
    }

    // ---------------------------------------------------------------------------------- helpers

    private static String lcd(String line1, String line2) {
        // Pads each line to 20 characters. A longer line is not cut, so it would shift the value.
        return String.format("%-20s%-20s", line1, line2);
    }

    /** The Doppler screen, once the instrument has a Doppler sensor. */
    private Activity doppler(String type, String firmware) throws Exception {
        // Sensor type position 1 is uploaded so the configuration button opens the Doppler screen.
        Activity rs485 = rs485(type, firmware);
        select(rs485, R.id.spnSensorType, 1);
        upload(rs485);
        rs485.findViewById(R.id.btnRs485Config).performClick();
        Activity doppler = phone.next();
        assertEquals(KptRs485DopplerActivity.class, doppler.getClass());
        return doppler;
    }

    /** A screen of the TTFM tools dashboard (B1 calibration, B2 zero, B3 output settings). */
    private Activity tool(int button) throws Exception {
        Activity rs485 = rs485("KAPTOR MINI FLOW", "MKP 1.3.10-V1R1");
        flow.language("Italiano"); // as the TTFM screen leaves it: the tools read Italian menus
        select(rs485, R.id.spnSensorType, 2);
        upload(rs485);
        // The tools dashboard opens from its own button on the RS485 screen.
        rs485.findViewById(R.id.btnRs485TtfmTools).performClick();
        Activity tools = phone.next();
        assertEquals(KptDashRs485TtfmToolsActivity.class, tools.getClass());
        // The button is btnB1, btnB2 or btnB3 of the tools dashboard.
        tools.findViewById(button).performClick();
        return phone.next();
    }

    /** The TTFM screen, once the instrument has TTFM as its RS485 sensor. */
    private Activity ttfm() throws Exception {
        Activity rs485 = rs485("BJONG FLOW", "BJONG FLOW 1.3.12-V1R1");
        select(rs485, R.id.spnSensorType, 2);
        upload(rs485);
        rs485.findViewById(R.id.btnRs485Config).performClick();
        Activity ttfm = phone.next();
        assertEquals(KptRs485TtfmActivity.class, ttfm.getClass());
        return ttfm;
    }

    /** From the launcher to the RS485 screen of a connected flow instrument, its first alarms on the variables of alarmVarIds. */
    private Activity rs485(String type, String firmware, int... alarmVarIds) throws Exception {
        // BJONG instruments use the default SSID of InstrumentStandIn; other types get an MKP
        // SSID.
        String ssid = type.startsWith("BJONG") ? InstrumentStandIn.DEFAULT_SSID : "MKP_0A1B2C3D4E60";
        instrument = new InstrumentStandIn(type, firmware, ssid, null).start();
        flow = InstrumentFlow.install(instrument);
        // Each alarm variable is written into the alarm at the same index and stored before the
        // app connects. With no ids the alarms are stored unchanged.
        Structure alarms = instrument.read(AvailableStructs.CFG_ALARMS);
        for (int i = 0; i < alarmVarIds.length; i++) {
            Structure alarm = alarms.getSubStructure("ALARM", i);
            alarm.setValue("VAR_ID", alarmVarIds[i], null);
            // The edited alarm is written back into the parent structure at index i, since only
            // the parent's bytes are stored.
            alarms.setSubStructValues("ALARM", alarm, i);
        }
        instrument.store(AvailableStructs.CFG_ALARMS, alarms.getBytes());
        // The instrument must be in range and joined before the connection icon is tapped.
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = phone.dashboard();
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        // The first connection question is accepted and the second declined; then the main
        // dashboard opens.
        answer(question(), OK);
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        // Runs the tasks queued on the main looper without moving the clock.
        phone.idle(Duration.ZERO);
        dash = phone.next();
        assertEquals(KptDashMainActivity.class, dash.getClass());
        dash.findViewById(R.id.btnB1).performClick();
        Activity screen = phone.next();
        assertEquals(KptRs485Activity.class, screen.getClass());
        return screen;
    }

    private void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Lets the selection listeners run before the next step reads or saves the screen.
        phone.idle(Duration.ZERO);
    }

    /** Save and upload, then run until the instrument holds the current profile. */
    private void upload(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.btnSaveAndUpload).performClick();
        InstrumentConnection c = InstrumentConnection.getInstance();
        // Runs until the profile read back from the instrument matches the current one, so the
        // assertions that follow read uploaded data.
        radio.runUntil(phone, () -> c.getInstrumentProfile().sameConfiguration(c.getCurrentProfile()), 60);
    }

    /** The dialog of that class that is showing, or null. */
    private static Dialog shown(Class<? extends Dialog> type) {
        // ShadowDialog lists dialogs that were ever shown, so isShowing filters out those already
        // dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // The cast also accepts EditText, which extends TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog d) {
        return text(d, android.R.id.message);
    }

    private void answer(AlertDialog dialog, int button) {
        // Idling after the click lets the dialog's listener and anything it posts run before the
        // test goes on.
        dialog.getButton(button).performClick();
        phone.idle(Duration.ZERO);
    }

    /** Runs until a new dialog that asks something (with a button) is showing. */
    private AlertDialog question() throws InterruptedException {
        // A candidate must differ from the last answered dialog and show a positive or negative
        // button. Messages without buttons are passed over.
        radio.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            return d != null && d != answered && (d.getButton(OK).getVisibility() == View.VISIBLE
                    || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }, 30);
        // Remembered so the next call waits for a different dialog.
        answered = phone.dialog();
        return answered;
    }
}
