/*
 * Drives the app's input and output screens under Robolectric through an InstrumentSession,
 * against an InstrumentStandIn that each test starts with an InstrumentInputsAlarmsService
 * installed on it. A test connects, reaches a screen from the dashboard by button id, fills
 * fields, picks spinner items or answers dialogs, and uploads. It then checks the result by
 * reading the instrument's stored structures or the list of operations it received. start must
 * come first in every test, since it sets the instrument and device fields that the test bodies,
 * the helpers and the @After method all use. The relay tests wait with phone.realTime, in seconds
 * of wall-clock time, rather than only idling the looper.
 */
package it.galvezo.easysetup;

import static it.galvezo.easysetup.host.InstrumentSession.errors;
import static it.galvezo.easysetup.host.InstrumentSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import it.galvezo.easysetup.activity.kpt.KptAlarmRelayTestActivity;
import it.galvezo.easysetup.activity.kpt.KptAnalogActivity;
import it.galvezo.easysetup.activity.kpt.KptAnalogCalibrationActivity;
import it.galvezo.easysetup.activity.kpt.KptAnalogCustomCurveActivity;
import it.galvezo.easysetup.activity.kpt.KptDigitalActivity;
import it.galvezo.easysetup.activity.kpt.KptDigitalModalActivity;
import it.galvezo.easysetup.activity.kpt.KptDigitalPairedErrorDialog;
import it.galvezo.easysetup.activity.kpt.KptMathActivity;
import it.galvezo.easysetup.activity.kpt.KptPressureActivity;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.host.InstrumentSession;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentInputsAlarmsService;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pressure sensor; analog and digital inputs, events, math, alarm relay test: from the dashboard to the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
public class InputsOutputsTest {

    /**
     * Holds the Robolectric phone (phone.phone) that the tests use for idle, next and dialog, and
     * offers the open, upload, question, answer and back steps.
     */
    private final InstrumentSession phone = new InstrumentSession();
    /**
     * Stays null until start runs; relayRings and digital use it as well as the tests.
     */
    private InstrumentStandIn instrument;
    /**
     * Set by start; analogCounts lets a test feed a raw reading, and relayTests records the relay
     * tests the instrument ran.
     */
    private InstrumentInputsAlarmsService device;

    @After
    public void stopInstrument() {
        // Relies on start having run in the test, because device is only set there.
        device.powerOff();
    }

    /** A Bjong Standard on that firmware; before 1.3.0 it speaks UDP, and its SSID says so. */
    private InstrumentStandIn start(String firmware) throws Exception {
        // The SSID depends on the firmware text: a firmware containing " 1.3." gets DEFAULT_SSID,
        // any other gets the fixed SSID. For example "BJONG STND 1.2.0-V1R1" has no " 1.3." and so
        // gets the fixed one.
        String ssid = firmware.contains(" 1.3.") ? InstrumentStandIn.DEFAULT_SSID : "BJONG_0A1B2C3D4E5F";
        // The started instrument is both stored and returned, so a test can chain set on the call.
        instrument = new InstrumentStandIn(InstrumentStandIn.DEFAULT_TYPE, firmware, ssid, null).start();
        // A new service is installed on each test's instrument, so its counts and relay records
        // start afresh.
        device = InstrumentInputsAlarmsService.install(instrument);
        return instrument;
    }

    @Test
    public void pressureSensorSwitchedOffIsUploaded() throws Exception {
        // The pressure sensor is enabled in the instrument first, so the checkbox must load
        // checked before the click turns it off.
        start("BJONG STND 1.2.0-V1R1").set(AvailableStructs.CFG_GENERAL, "EN_SENS_PRES", true);
        // connect returns the dashboard, and btnB2 on it opens the pressure screen.
        Activity pressure = phone.open(phone.connect(instrument), R.id.btnB2);
        assertEquals(KptPressureActivity.class, pressure.getClass());
        CheckBox enabled = pressure.findViewById(R.id.chkSensorEnabled);
        assertTrue(enabled.isEnabled() && enabled.isChecked());
        enabled.performClick();
        phone.upload(pressure);
        // The value is read back from the instrument itself, so it proves that the unchecked box
        // reached it through the upload.
        assertFalse((Boolean) instrument.read(AvailableStructs.CFG_GENERAL).getValue("EN_SENS_PRES"));
    }

    @Test
    public void analogScaleAndCustomCurveWithImportedPointsAreUploadedThenAPointIsCalibrated() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        // btnB3 on the dashboard opens a screen, and btnB1 on that screen opens the analog input.
        Activity analog = phone.open(phone.open(phone.connect(instrument), R.id.btnB3), R.id.btnB1);
        assertEquals(KptAnalogActivity.class, analog.getClass());
        text(analog, R.id.edtInizioScala, "4");
        text(analog, R.id.edtFondoScala, "250.5");
        ((Spinner) analog.findViewById(R.id.spnTipoCurva)).setSelection(1);
        // Runs the looper's pending tasks so the spinner's selection of curve type 1 is handled
        // before the custom-curve button is pressed.
        phone.phone.idle(Duration.ZERO);
        analog.findViewById(R.id.btnCustomCurve).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        Activity curve = phone.phone.next();
        assertEquals(KptAnalogCustomCurveActivity.class, curve.getClass());

        // A single point (4 analog, 0 engineering) is added by hand; only the first list line may
        // show after it.
        text(curve, R.id.edtValoreAnalogico, "4");
        text(curve, R.id.edtValoreIngegneristico, "0");
        curve.findViewById(R.id.btnAdd).performClick();
        assertEquals(View.VISIBLE, curve.findViewById(R.id.txtLine0).getVisibility());
        assertEquals(View.GONE, curve.findViewById(R.id.txtLine1).getVisibility());

        // The storage is mounted and all-files access granted before the import, so the file
        // picker has a folder to list.
        Storage.mount();
        Storage.allFilesAccess(true);
        curve.findViewById(R.id.btnImport).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        Activity picker = phone.phone.next();
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        // The picker's first row is used as the storage folder, and its name is taken as the path
        // to write the file into.
        File storage = new File(((FileFolder) rows.getAdapter().getItem(0)).getName());
        // Holds a header line, three points (one of them with spaces around the separator) and a
        // line that is not a point; it is written after the picker opened, so clicking row 0 lists
        // the folder again with the file in it.
        Files.writeString(new File(storage, "tank.csv").toPath(), "mA;m3\n4;0\n12 ; 100\nnot a point\n20;250.5\n");
        shadowOf(rows).performItemClick(0);
        phone.phone.idle(Duration.ZERO);
        // The file's row position is not fixed, so the rows are searched for a label starting with
        // the file name.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((FileFolder) rows.getAdapter().getItem(i)).getLabel().startsWith("tank.csv")) shadowOf(rows).performItemClick(i);
        }
        phone.phone.idle(Duration.ZERO);
        // Hands the chosen file from the picker back to the curve screen, which then imports it.
        Storage.returnResult(picker, curve);
        // the header line skipped, three points, line 4 refused
        assertTrue(phone.acknowledge().contains(curve.getString(R.string.act_kpt_analog_custom_curve_msg_import_result, 1, 3, "4")));
        phone.upload(curve);
        Structure sent = instrument.read(AvailableStructs.CFG_ANALOG);
        // The scale end is stored as a Double, whereas the curve points below are Floats.
        assertEquals(250.5, sent.getSubStructure("ANALOG", 0).getValue("FONDO_SCALA"));
        Structure points = sent.getSubStructure("CUSTOM_CURVE", 0);
        // Three points in all: index 1 is the "12 ; 100" line with its spaces dropped, and index 2
        // has the assigned value 250.5.
        assertEquals(3, points.getValue("POINT"));
        assertEquals(12f, points.getValue("ANALOG_VAL_1"));
        assertEquals(100f, points.getValue("ASSIGNED_VAL_1"));
        assertEquals(250.5f, points.getValue("ASSIGNED_VAL_2"));

        analog = phone.back(curve);
        analog.findViewById(R.id.btnCalibration).performClick();
        Activity calibration = phone.phone.next();
        assertEquals(KptAnalogCalibrationActivity.class, calibration.getClass());
        // A raw count of 64000 is set on the first analog channel before Set max, and the
        // assertion below finds it stored as AI1_HIGH_V.
        device.analogCounts[0][0] = 64000;
        calibration.findViewById(R.id.btnSetMax).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.acknowledge().contains(calibration.getString(R.string.act_kpt_analog_calibration_msg_calibration_done)));
        assertEquals(64000, instrument.read(AvailableStructs.CFG_CAL_ANALOG).getValue("AI1_HIGH_V"));
        assertTrue(instrument.received().contains(Operation.MSG_GET_CAL_ANALOG));
    }

    @Test
    public void digitalCounterPairedByTheErrorDialogIsUploadedAndItsTotaliserReset() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        // Input 0 starts bidirectional and input 1 starts with a count of 1234, so the upload can
        // be checked for keeping that count.
        digital(0, "BIDIRECTIONAL", true);
        digital(1, "COUNTER", 1234L);
        Activity digital = phone.open(phone.open(phone.connect(instrument), R.id.btnB3), R.id.btnC1);
        assertEquals(KptDigitalActivity.class, digital.getClass());
        ((Spinner) digital.findViewById(R.id.spnOperatingMode)).setSelection(2);
        phone.phone.idle(Duration.ZERO);
        AlertDialog paired = phone.question();
        assertTrue(paired instanceof KptDigitalPairedErrorDialog);
        text(paired, R.id.edtPulseValueA, "0.5");
        text(paired, R.id.edtPulseValueB, "2");
        phone.answer(paired, DialogInterface.BUTTON_POSITIVE);
        // After the dialog, the screen's own pulse field shows pulse value B, written as a double
        // ("2" becomes "2.0").
        assertEquals("2.0", ((EditText) digital.findViewById(R.id.edtPulseValue)).getText().toString());
        phone.upload(digital);
        Structure counters = instrument.read(AvailableStructs.CFG_DIGITAL_COUNTER);
        assertEquals(true, counters.getSubStructure("DIGITAL", 0).getValue("COUNTER_ENABLED"));
        assertEquals(0.5, counters.getSubStructure("DIGITAL", 0).getValue("INCR"));
        assertEquals(2.0, counters.getSubStructure("DIGITAL", 1).getValue("INCR"));
        // The upload keeps input 1's existing count of 1234; only the reset below clears it.
        assertEquals(1234L, counters.getSubStructure("DIGITAL", 1).getValue("COUNTER"));

        digital.findViewById(R.id.btnResetTote).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.acknowledge().contains(digital.getString(R.string.act_kpt_digital_msg_reset_done)));
        // The reset zeroes input 1's count in the instrument, which is then read back as the Long
        // 0.
        assertEquals(0L, instrument.read(AvailableStructs.CFG_DIGITAL_COUNTER).getSubStructure("DIGITAL", 1).getValue("COUNTER"));
    }

    @Test
    public void eventsAndMathAreUploadedAndTheRelayTestRuns() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        Activity io = phone.open(phone.connect(instrument), R.id.btnB3);
        Activity events = phone.open(io, R.id.btnD1);
        assertEquals(KptDigitalModalActivity.class, events.getClass());
        events.findViewById(R.id.chkEvent2).performClick();
        phone.upload(events);
        // Event checkbox 2 maps to DIGITAL sub-structure index 1, since the indices start at 0.
        assertEquals(true, instrument.read(AvailableStructs.CFG_DIGITAL_MODAL).getSubStructure("DIGITAL", 1).getValue("LOG_ENABLED"));

        io = phone.back(events);
        Activity math = phone.open(io, R.id.btnD2);
        assertEquals(KptMathActivity.class, math.getClass());
        // Checking DI3 minus DI4 opens a pairing dialog; its pulse value A of 1.5 ends up on input
        // index 2.
        math.findViewById(R.id.chkDi3MinusDi4).performClick();
        AlertDialog paired = phone.question();
        text(paired, R.id.edtPulseValueA, "1.5");
        phone.answer(paired, DialogInterface.BUTTON_POSITIVE);
        phone.upload(math);
        Structure counters = instrument.read(AvailableStructs.CFG_DIGITAL_COUNTER);
        // The pairing sets index 2 (DI3) to bidirectional and enables the counter on index 3
        // (DI4).
        assertEquals(true, counters.getSubStructure("DIGITAL", 2).getValue("BIDIRECTIONAL"));
        assertEquals(true, counters.getSubStructure("DIGITAL", 3).getValue("COUNTER_ENABLED"));
        assertEquals(1.5, counters.getSubStructure("DIGITAL", 2).getValue("INCR"));

        io = phone.back(math);
        Activity relay = phone.open(io, R.id.btnD3);
        assertEquals(KptAlarmRelayTestActivity.class, relay.getClass());
        text(relay, R.id.edtTimeOn, "2");
        relay.findViewById(R.id.btnStartTest).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        // Just after the confirmation, no relay test has been recorded yet, so the test is still
        // running when this is checked.
        assertTrue(device.relayTests.isEmpty());
        // Waits up to 15 s of real time for a dialog that shows the test-done message, and only
        // then checks the recorded time-on of 2.
        phone.realTime(() -> phone.phone.dialog() != null && Phone.texts(phone.phone.dialog().getWindow().getDecorView())
                .contains(relay.getString(R.string.act_kpt_alarm_relay_test_msg_test_done)), 15);
        assertEquals(List.of(2), device.relayTests);
    }

    @Test
    public void inputFormsShowTheirErrorsOnTheRightFieldAndClearThem() throws Exception {
        // cleaning 15 s + 5 s in the one-minute period it starts with
        start(InstrumentStandIn.DEFAULT_FIRMWARE).set(AvailableStructs.CFG_HW, "TIME_CLEAN", 15, "WAIT_TIME_CLEAN", 5);
        Activity io = phone.open(phone.connect(instrument), R.id.btnB3);
        // On the I/O screen, btnB3 opens the digital input; mode 2 shows both the pulse and the
        // scale fields.
        Activity digital = phone.open(io, R.id.btnB3);
        ((Spinner) digital.findViewById(R.id.spnOperatingMode)).setSelection(2);
        phone.phone.idle(Duration.ZERO);
        text(digital, R.id.edtPulseValue, "ten");
        digital.findViewById(R.id.btnSave).performClick();
        // errors gives one flag per field id in the order given: "ten" flags only the pulse value.
        assertEquals(List.of(true, false), errors(digital, R.id.edtPulseValue, R.id.edtScaleFactor));
        io = phone.back(digital);

        Activity analog = phone.open(io, R.id.btnB1);
        text(analog, R.id.edtInizioScala, "four");
        analog.findViewById(R.id.btnSave).performClick();
        assertEquals(List.of(true, false, false), errors(analog, R.id.edtInizioScala, R.id.edtFondoScala, R.id.edtOffset));
        text(analog, R.id.edtInizioScala, "4");
        // A comma decimal ("0,5") is refused, so only the offset is flagged once the start of
        // scale is valid.
        text(analog, R.id.edtOffset, "0,5");
        analog.findViewById(R.id.btnSave).performClick();
        assertEquals(List.of(false, false, true), errors(analog, R.id.edtInizioScala, R.id.edtFondoScala, R.id.edtOffset));
        // back stays on the analog screen while an unsaved error remains, and shows the
        // fix-and-save message.
        assertEquals(analog, phone.back(analog));
        assertTrue(phone.acknowledge().contains(analog.getString(R.string.act_kpt_config_msg_necessary_fix_and_save)));
        text(analog, R.id.edtOffset, "0.5");
        analog.findViewById(R.id.btnSave).performClick();
        assertEquals(List.of(false, false, false), errors(analog, R.id.edtInizioScala, R.id.edtFondoScala, R.id.edtOffset));
        // a 25 s warm-up leaves the cleaning no room
        ((Spinner) analog.findViewById(R.id.spnTempoWarmUp)).setSelection(7);
        analog.findViewById(R.id.btnSave).performClick();
        // Warm-up item 7 is refused with the invalid-time message, and item 0 is selected again
        // afterwards so the later saves can pass.
        assertTrue(phone.acknowledge().contains(analog.getString(R.string.exc_kpt_analog_invalid_time)));
        ((Spinner) analog.findViewById(R.id.spnTempoWarmUp)).setSelection(0);

        ((Spinner) analog.findViewById(R.id.spnTipoCurva)).setSelection(1);
        phone.phone.idle(Duration.ZERO);
        analog.findViewById(R.id.btnCustomCurve).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        Activity curve = phone.phone.next();
        text(curve, R.id.edtValoreAnalogico, "4");
        text(curve, R.id.edtValoreIngegneristico, "0");
        curve.findViewById(R.id.btnAdd).performClick();
        // Saving a curve with its single point is refused with the curve-points message.
        curve.findViewById(R.id.btnSave).performClick();
        assertTrue(phone.acknowledge().contains(curve.getString(R.string.exc_kpt_analog_punti_curva)));
        // The refused save leaves the current profile's curve at 0 points.
        assertEquals(0, InstrumentConnection.getInstance().getCurrentProfile().getStructure(AvailableStructs.CFG_ANALOG)
                .getSubStructure("CUSTOM_CURVE", 0).getValue("POINT"));
        // back on the analog input, its custom curve is checked again
        curve.onBackPressed();
        // The negative answer to the leaving question still returns to the analog screen, which
        // shows the curve-points error again.
        phone.answer(phone.question(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(analog, phone.below(curve));
        assertTrue(phone.acknowledge().contains(curve.getString(R.string.exc_kpt_analog_punti_curva)));
    }

    /** The relay test keeps the link alive with a RING each second for the given seconds, then sends end (if any) half a second later. */
    private void relayRings(int seconds, Operation end) {
        // Replaces the instrument's handling of CMD_RELAY_TEST: it gives no direct reply, and a
        // background thread sends the RING frames and any end frame over the link.
        instrument.on(Operation.CMD_RELAY_TEST, r -> {
            // The link is taken inside the handler, before the thread starts, so that the thread
            // sends on the link that carried the request.
            InstrumentStandIn.Link back = instrument.link();
            new Thread(() -> {
                try {
                    for (int i = 0; i < seconds; i++) {
                        // One RING every 1000 ms; for example, 6 seconds gives six RINGs, and an
                        // end frame half a second after the last one arrives 6.5 s after the
                        // start.
                        Thread.sleep(1000);
                        back.send(instrument.frame(Operation.RING, null));
                    }
                    if (end != null) {
                        Thread.sleep(500);
                        back.send(instrument.frame(end, null));
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // An empty list is the handler's reply, so every frame the app gets for the test comes
            // from the thread.
            return List.of();
        });
    }

    @Test
    public void relayTestRefusesATimeOutOfRangeAndEndsOnceWhenTheInstrumentNeverFinishes() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        // a relay that never reports the end of its test, while keeping the link alive
        relayRings(12, null);
        Activity relay = phone.open(phone.open(phone.connect(instrument), R.id.btnB3), R.id.btnD3);
        // 301 s is refused, so the time field is flagged and no confirmation dialog opens.
        text(relay, R.id.edtTimeOn, "301");
        relay.findViewById(R.id.btnStartTest).performClick();
        assertEquals(List.of(true), errors(relay, R.id.edtTimeOn));
        assertEquals(null, phone.phone.dialog());

        text(relay, R.id.edtTimeOn, "1");
        relay.findViewById(R.id.btnStartTest).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        String failed = relay.getString(R.string.err_instrument_response);
        // Waits up to 15 s for the first alert with the instrument-response error.
        phone.realTime(() -> failures(failed) > 0, 15);
        // Then it allows 2.5 s more for a second such alert, and the assertion requires that there
        // is exactly one.
        long end = System.currentTimeMillis() + 2500;
        phone.realTime(() -> failures(failed) > 1 || System.currentTimeMillis() > end, 5);
        assertEquals(1, failures(failed));
    }

    @Test
    public void relayTestAnsweredLateShowsItsResultAlone() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        // the relay reports the end of a one-second test 6.5 s after it starts
        relayRings(6, Operation.CMD_OK);
        Activity relay = phone.open(phone.open(phone.connect(instrument), R.id.btnB3), R.id.btnD3);
        text(relay, R.id.edtTimeOn, "1");
        relay.findViewById(R.id.btnStartTest).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        // Waits up to 15 s for the test-done message brought by the CMD_OK that is sent 6.5 s
        // after the start.
        phone.realTime(() -> InstrumentSession.showing(relay.getString(R.string.act_kpt_alarm_relay_test_msg_test_done)) != null, 15);
        String failed = relay.getString(R.string.err_instrument_response);
        long end = System.currentTimeMillis() + 2500;
        // For 2.5 s after the done message, no response-error alert may appear.
        phone.realTime(() -> failures(failed) > 0 || System.currentTimeMillis() > end, 5);
        assertEquals(0, failures(failed));
    }

    @Test
    public void dashboardLeftForAMomentPollsTheCaseStateAtItsPace() throws Exception {
        start(InstrumentStandIn.DEFAULT_FIRMWARE);
        Activity io = phone.open(phone.connect(instrument), R.id.btnB3);
        // Opening the events screen and going back leaves the dashboard for a moment before the
        // count is taken.
        phone.back(phone.open(io, R.id.btnD1));
        // The polls sent before this point are counted here and subtracted later, so that only the
        // 30 s window counts.
        int before = Collections.frequency(instrument.received(), Operation.MSG_GET_CASE_STATE);
        long end = SystemClock.uptimeMillis() + 30000;
        // Advances the simulated uptime by 30000 ms; at one poll every three ticks that is 10
        // polls, and the bound of 11 allows one extra.
        phone.fast(() -> SystemClock.uptimeMillis() >= end, 30);
        // one poll every third one-second tick
        assertTrue(Collections.frequency(instrument.received(), Operation.MSG_GET_CASE_STATE) - before <= 11);
    }

    /** How many alerts telling that text have been shown. */
    private static long failures(String text) {
        // Counts every dialog shown so far in the test, hidden or not, so earlier alerts with the
        // same text are counted as well.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && Phone.texts(d.getWindow().getDecorView()).contains(text)).count();
    }

    /** Sets a field of one digital input's settings in the instrument. */
    private void digital(int index, String field, Object value) throws Exception {
        // Reads the whole counter structure, changes one DIGITAL sub-structure, puts it back at
        // the same index, and stores the structure's bytes in the instrument.
        Structure counters = instrument.read(AvailableStructs.CFG_DIGITAL_COUNTER);
        Structure one = counters.getSubStructure("DIGITAL", index);
        one.setValue(field, value, null);
        // Without this step the changed copy would not be in counters, and getBytes would store
        // the old values.
        counters.setSubStructValues("DIGITAL", one, index);
        instrument.store(AvailableStructs.CFG_DIGITAL_COUNTER, counters.getBytes());
    }
}
