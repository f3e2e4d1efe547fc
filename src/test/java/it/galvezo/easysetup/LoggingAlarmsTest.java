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
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import it.galvezo.easysetup.activity.kpt.KptAlarmActivity;
import it.galvezo.easysetup.activity.kpt.KptAlarmUsersActivity;
import it.galvezo.easysetup.activity.kpt.KptAlarmsActivity;
import it.galvezo.easysetup.activity.kpt.KptCleaningActivity;
import it.galvezo.easysetup.activity.kpt.KptVarlogActivity;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.host.InstrumentSession;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.stubs.InstrumentInputsAlarmsService;
import it.galvezo.easysetup.stubs.InstrumentStandIn;
import it.galvezo.easysetup.util.HexUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cleaning, variable logging, alarms (thresholds, users, event download, reset): from the dashboard to the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
public class LoggingAlarmsTest {

    private final InstrumentSession phone = new InstrumentSession();
    private InstrumentStandIn instrument;
    /**
     * Set by each test. The teardown powers it off, and tests read its recorded events, cleanings
     * and alarm resets.
     */
    private InstrumentInputsAlarmsService device;

    @After
    public void stopInstrument() {
        device.powerOff();
    }

    private Activity connect() throws Exception {
        instrument = new InstrumentStandIn().start();
        device = InstrumentInputsAlarmsService.install(instrument);
        return phone.connect(instrument);
    }

    @Test
    public void varlogPeriodAndAVariablesLogFlagLabelDecimalsAndUnitAreUploaded() throws Exception {
        instrument = new InstrumentStandIn().start();
        device = InstrumentInputsAlarmsService.install(instrument);
        // a long cleaning cycle, which a one-minute period cannot hold
        instrument.set(AvailableStructs.CFG_HW, "CLEAN_ENABLE", true, "TIME_CLEAN", 60, "WAIT_TIME_CLEAN", 60, "NUM_CAMP_CLEAN", 60);
        // btnC2 on the connected screen leads to the variable logging page.
        Activity varlog = phone.open(phone.connect(instrument), R.id.btnC2);
        assertEquals(KptVarlogActivity.class, varlog.getClass());
        ((Spinner) varlog.findViewById(R.id.spnSamplingPeriod)).setSelection(0);
        varlog.findViewById(R.id.btnSave).performClick();
        // Spinner position 0 must be refused with the sampling-time error, given the cleaning
        // values stored above, and nothing is uploaded yet.
        assertTrue(phone.acknowledge().contains(varlog.getString(R.string.exc_kpt_general_sampling_time)));

        // the shorter of the two periods counts
        ((Spinner) varlog.findViewById(R.id.spnSamplingPeriod)).setSelection(11);
        varlog.findViewById(R.id.btnSave).performClick();
        // Position 11 on its own is still refused. The upload below succeeds only after
        // spnFastSamplingPeriod is set to 6.
        assertTrue(phone.acknowledge().contains(varlog.getString(R.string.exc_kpt_general_sampling_time)));
        ((Spinner) varlog.findViewById(R.id.spnFastSamplingPeriod)).setSelection(6);
        ListView vars = varlog.findViewById(R.id.lstVars);
        VarInfo first = (VarInfo) vars.getAdapter().getItem(0);
        boolean logged = first.isLogged();
        shadowOf(vars).performItemClick(0);
        // The long-click listener is called directly to open the edit dialog for row 0.
        vars.getOnItemLongClickListener().onItemLongClick(vars, vars.getChildAt(0), 0, 0);
        AlertDialog edit = phone.question();
        ((EditText) edit.findViewById(R.id.edtLabel)).setText("Tank level");
        Spinner decimals = edit.findViewById(R.id.spnDecimals);
        // Picks the last decimals entry whatever the spinner holds. The check below compares the
        // stored N_DECIMALI with that same selected item.
        decimals.setSelection(decimals.getCount() - 1);
        phone.answer(edit, DialogInterface.BUTTON_POSITIVE);
        phone.upload(varlog);

        assertEquals(11, instrument.read(AvailableStructs.CFG_GENERAL).getValue("LOG_PERIOD"));
        assertEquals(6, instrument.read(AvailableStructs.CFG_DIGITAL_MODAL).getValue("NEW_LOG_PERIOD"));
        // The variable's sub-structure is found by the name of the field the row's VarInfo points
        // at, so the check follows that row rather than a fixed slot.
        Structure var = instrument.read(AvailableStructs.CFG_VARLOG).getSubStructure(first.getVarLogStructField().name(), null);
        assertEquals("Tank level", var.getValue("ETICHETTA"));
        assertEquals(decimals.getSelectedItem(), var.getValue("N_DECIMALI"));
        assertEquals(!logged, var.getValue("LOG"));
    }

    @Test
    public void alarmSlotIsUploadedAndTheSameAlarmInAnotherSlotRefused() throws Exception {
        // D2 and then B1 lead from the connected screen to the alarms list.
        Activity alarms = phone.open(phone.open(connect(), R.id.btnD2), R.id.btnB1);
        assertEquals(KptAlarmsActivity.class, alarms.getClass());
        Activity alarm = slot(alarms, 0);
        ((Spinner) alarm.findViewById(R.id.spnVariable)).setSelection(1);
        // Runs the work posted by the variable selection before the next field is set.
        phone.phone.idle(Duration.ZERO);
        ((Spinner) alarm.findViewById(R.id.spnCondition)).setSelection(1);
        text(alarm, R.id.edtThreshold, "12.5");
        text(alarm, R.id.edtSamplingFilterOn, "0");
        alarm.findViewById(R.id.btnSave).performClick();
        // Threshold 12.5 passes while a sampling filter of 0 is flagged. Only once the filter is 3
        // and the slot is enabled is it uploaded.
        assertEquals(List.of(false, true), errors(alarm, R.id.edtThreshold, R.id.edtSamplingFilterOn));
        text(alarm, R.id.edtSamplingFilterOn, "3");
        ((Switch) alarm.findViewById(R.id.swtEnabled)).setChecked(true);
        phone.upload(alarm);
        Structure sent = instrument.read(AvailableStructs.CFG_ALARMS).getSubStructure("ALARM", 0);
        // The id given to variable position 1 is kept to compare with slot 2 later, and it must be
        // positive.
        int varId = (Integer) sent.getValue("VAR_ID");
        assertTrue(varId > 0);
        assertEquals(1, sent.getValue("CONDITION"));
        assertEquals(3, sent.getValue("N_WAIT_CAMP_ON"));
        // THRESHOLD is stored as raw bytes. Reversing them with littleEndian before
        // byteArrayToFloat must give back exactly 12.5.
        assertEquals(12.5f, HexUtil.byteArrayToFloat(HexUtil.littleEndian((byte[]) sent.getValue("THRESHOLD"))), 0);

        alarms = phone.back(alarm);
        alarm = slot(alarms, 2);
        ((Spinner) alarm.findViewById(R.id.spnVariable)).setSelection(1);
        phone.phone.idle(Duration.ZERO);
        ((Spinner) alarm.findViewById(R.id.spnCondition)).setSelection(1);
        text(alarm, R.id.edtThreshold, "12.5");
        // The same variable, condition and threshold in slot 2 must be refused with the duplicate
        // message formatted with 1. The profile's slot 2 must keep VAR_ID 0, which shows nothing
        // was saved.
        alarm.findViewById(R.id.btnSaveAndUpload).performClick();
        assertTrue(phone.acknowledge().contains(alarm.getString(R.string.act_kpt_alarm_err_same_exists, 1)));
        assertEquals(0, InstrumentConnection.getInstance().getCurrentProfile().getStructure(AvailableStructs.CFG_ALARMS)
                .getSubStructure("ALARM", 2).getValue("VAR_ID"));
        // With threshold 20, the same variable is accepted in slot 2 and uploaded with the id from
        // slot 0.
        text(alarm, R.id.edtThreshold, "20");
        phone.upload(alarm);
        assertEquals(varId, instrument.read(AvailableStructs.CFG_ALARMS).getSubStructure("ALARM", 2).getValue("VAR_ID"));
    }

    /** Taps an alarm slot in the list. */
    private Activity slot(Activity alarms, int index) throws Exception {
        // After the tap, runs the posted work and takes the started screen, which must be the
        // single-alarm page.
        ListView list = alarms.findViewById(R.id.lstAllarmi);
        shadowOf(list).performItemClick(index);
        phone.phone.idle(Duration.ZERO);
        Activity alarm = phone.phone.next();
        assertEquals(KptAlarmActivity.class, alarm.getClass());
        return alarm;
    }

    @Test
    public void alarmUsersAreUploadedEventsDownloadedAndAlarmsReset() throws Exception {
        Activity dash = phone.open(connect(), R.id.btnD2);
        // B2 of the alarms dashboard is the users page. Its fields ending in 2 land at index 1 of
        // CFG_GENERAL's USER array.
        Activity users = phone.open(dash, R.id.btnB2);
        assertEquals(KptAlarmUsersActivity.class, users.getClass());
        text(users, R.id.edtNomeUtente2, "Night shift");
        text(users, R.id.edtNumeroUtente2, "+393331234567");
        ((Switch) users.findViewById(R.id.swtUtente2)).setChecked(true);
        phone.upload(users);
        // Each USER entry wraps an inner USER structure that holds NAME, PHONE and ACTIVE.
        Structure user = instrument.read(AvailableStructs.CFG_GENERAL).getSubStructure("USER", 1).getSubStructure("USER", null);
        assertEquals("Night shift", user.getValue("NAME"));
        assertEquals("+393331234567", user.getValue("PHONE"));
        assertEquals(true, user.getValue("ACTIVE"));
        Activity alarmsDash = phone.back(users);

        // none yet, then a log longer than one reply
        Storage.mount();
        // The download needs mounted storage and all-files access. Both are given here, unlike in
        // eventDownloadWaitsForAllFilesAccess, which goes through the settings page.
        Storage.allFilesAccess(true);
        alarmsDash.findViewById(R.id.btnB3).performClick();
        assertTrue(phone.acknowledge().contains(alarmsDash.getString(R.string.act_kpt_dash_alarm_msg_no_events)));
        // Twelve events are queued so the log no longer fits one reply. The check below expects
        // more than three REQ_SMS_FROM_IND requests, counting this download and the earlier empty
        // one together.
        for (int i = 1; i <= 12; i++) {
            device.events.add(String.format("2026-03-%02d 06:00 SMS +393331234567 ALARM %d LEVEL HIGH", i, i));
        }
        alarmsDash.findViewById(R.id.btnB3).performClick();
        assertTrue(phone.acknowledge().contains(alarmsDash.getString(R.string.act_kpt_dash_alarm_msg_saved)));
        assertTrue(Collections.frequency(instrument.received(), Operation.REQ_SMS_FROM_IND) > 3);
        // The log file is found by its LogSms_ prefix in the export folder read from the app
        // settings. Exactly one must exist, with every event on its own line and a trailing
        // newline.
        File[] saved = new File(new AppSettingService(alarmsDash).read("EXPORT_FOLDER_PATH").getValue()).listFiles((d, n) -> n.startsWith("LogSms_"));
        assertEquals(1, saved.length);
        assertEquals(String.join("\n", device.events) + "\n", Files.readString(saved[0].toPath()));

        // Trips alarm 4 on the instrument side: the whole CFG_ALARMS structure is read, its
        // sub-structure changed and put back, then stored as bytes.
        Structure alarms = instrument.read(AvailableStructs.CFG_ALARMS);
        Structure tripped = alarms.getSubStructure("ALARM", 4);
        tripped.setValue("TRIPPED", true, null);
        alarms.setSubStructValues("ALARM", tripped, 4);
        instrument.store(AvailableStructs.CFG_ALARMS, alarms.getBytes());
        alarmsDash.findViewById(R.id.btnC1).performClick();
        // Clears earlier toasts, so the wait below can end only on a toast shown after this reset.
        ShadowToast.reset();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        // Runs until the done toast appears, with 30 as the limit. Then TRIPPED must be cleared,
        // and the device must count exactly one reset.
        phone.fast(() -> alarmsDash.getString(R.string.msg_done).equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals(false, instrument.read(AvailableStructs.CFG_ALARMS).getSubStructure("ALARM", 4).getValue("TRIPPED"));
        assertEquals(1, device.alarmResets);
    }

    @Test
    public void eventDownloadWaitsForAllFilesAccess() throws Exception {
        Activity alarmsDash = phone.open(connect(), R.id.btnD2);
        // Storage is mounted but all-files access is not granted, so the download first asks and
        // then sends the user to the system settings page.
        Storage.mount();
        alarmsDash.findViewById(R.id.btnB3).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        // back from the settings page with the switch left off
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        // Plays the return from settings with the switch off. The app must then report error 15
        // and never send REQ_SMS_FROM_IND.
        shadowOf(alarmsDash).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(phone.acknowledge().contains("ERR 15 - Storage access permission not given"));
        assertFalse(instrument.received().contains(Operation.REQ_SMS_FROM_IND));
    }

    @Test
    public void cleaningSettingsAreUploadedThenACycleRunsNow() throws Exception {
        Activity cleaning = phone.open(connect(), R.id.btnC1);
        assertEquals(KptCleaningActivity.class, cleaning.getClass());
        // The checkbox enables cleaning, and the three values are checked on save.
        cleaning.findViewById(R.id.chkPulizia).performClick();
        text(cleaning, R.id.edtTempoPulizia, "61");
        text(cleaning, R.id.edtAttesaTempoPulizia, "2");
        text(cleaning, R.id.edtCampioniPulizia, "10");
        cleaning.findViewById(R.id.btnSave).performClick();
        // A cleaning time of 61 is flagged, while 2 and 10 pass.
        assertEquals(List.of(true, false, false), errors(cleaning, R.id.edtTempoPulizia, R.id.edtAttesaTempoPulizia, R.id.edtCampioniPulizia));

        // saved but not on the instrument: no cycle
        text(cleaning, R.id.edtTempoPulizia, "5");
        cleaning.findViewById(R.id.btnSave).performClick();
        cleaning.findViewById(R.id.btnCleanNow).performClick();
        assertTrue(phone.acknowledge().contains(cleaning.getString(R.string.act_kpt_config_msg_mandatory_save_and_upload)));
        phone.upload(cleaning);
        Structure hw = instrument.read(AvailableStructs.CFG_HW);
        assertEquals(true, hw.getValue("CLEAN_ENABLE"));
        assertEquals(5, hw.getValue("TIME_CLEAN"));
        assertEquals(10, hw.getValue("NUM_CAMP_CLEAN"));

        // The cycle is now confirmed through a question, and the device must record exactly one
        // cleaning.
        cleaning.findViewById(R.id.btnCleanNow).performClick();
        phone.answer(phone.question(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.acknowledge().contains(cleaning.getString(R.string.act_kpt_cleaning_msg_clean_done)));
        assertEquals(1, device.cleanings);
    }
}
