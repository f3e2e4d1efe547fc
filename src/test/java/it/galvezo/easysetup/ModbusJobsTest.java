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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.activity.kpt.KptRs485ModbusCommunicationActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusProbesActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusRegistersActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusRegistersSortVarsActivity;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusSlaveTypeErrorDialog;
import it.galvezo.easysetup.activity.kpt.KptRs485ModbusWriteActivity;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardDoneActivity;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardSlaveScannerActivity;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardVarLogActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.ToolsValeportType804Activity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.ToolsValeportType804AdvancedSettingsActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.ToolsValeportType804InsertionCalculator;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804DoneActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804InitActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804SettingsActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804WriteActivity;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentModbus;
import it.galvezo.easysetup.stubs.InstrumentModbus.Slave;
import it.galvezo.easysetup.stubs.InstrumentModbus.Valeport804;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** RS485 Modbus jobs, from the dashboard's B1 to the stand-in instrument and the slaves on its bus. */
@RunWith(RobolectricTestRunner.class)
public class ModbusJobsTest {

    /**
     * Short names for the two dialog buttons the helpers press.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
    /**
     * FW is the firmware string most tests start with. One test starts with an older string
     * instead and reaches the sorting registers screen.
     */
    private static final String FW = "BJONG STND 1.3.12-V1R1", REAL_SPINNERS = "robolectric.useRealSpinnerSelection";
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    private InstrumentStandIn instrument;
    private InstrumentModbus bus;
    /**
     * The dialog that question() returned last, so the next call waits for a different one rather
     * than returning it again.
     */
    private Dialog answered;

    /** Spinners tell their listener once, after layout, as on a phone (Robolectric also tells it at setSelection). */
    @Before
    public void realSpinners() {
        System.setProperty(REAL_SPINNERS, "true");
    }

    @After
    public void stopInstrument() {
        // Cleared so the system property does not stay set for later tests in the same JVM.
        // close() relies on start() having set the instrument.
        System.clearProperty(REAL_SPINNERS);
        instrument.close();
    }

    @Test
    public void communicationPortAndTimesAreUploaded() throws Exception {
        start(FW);
        instrument.set(AvailableStructs.CFG_MODBUS, "BAUDRATE", 0);
        Activity com = open(modbusDash(), R.id.btnB1);
        assertEquals(KptRs485ModbusCommunicationActivity.class, com.getClass());
        answer(question(), OK); // the stored baud rate is out of range: shown as the first one
        assertEquals("2400", text(com, R.id.txtValBaudRate));

        // Picks baud position 4, shown as 38400, and parity position 2. The upload stores them as
        // BAUDRATE 7 and PARITY 2.
        com.findViewById(R.id.btnConnectionSettings).performClick();
        AlertDialog port = dialog();
        ((Spinner) port.findViewById(R.id.spnBaudRate)).setSelection(4);
        ((Spinner) port.findViewById(R.id.spnParity)).setSelection(2);
        port.getButton(OK).performClick();
        assertEquals("38400", text(com, R.id.txtValBaudRate));

        com.findViewById(R.id.btnTimeSettings).performClick();
        AlertDialog times = dialog();
        ((EditText) times.findViewById(R.id.edtWarmUpTime)).setText("10");
        ((EditText) times.findViewById(R.id.edtDelayDiscontinuous)).setText("600");
        // A discontinuous delay of 600 keeps the dialog open with a range error of 10 to 500. 200
        // is accepted and closes it.
        times.getButton(OK).performClick();
        assertTrue(times.isShowing());
        assertEquals("Integer value not in range: 10 500", String.valueOf(((EditText) times.findViewById(R.id.edtDelayDiscontinuous)).getError()));
        ((EditText) times.findViewById(R.id.edtDelayDiscontinuous)).setText("200");
        times.getButton(OK).performClick();
        assertFalse(times.isShowing());

        // Besides the port values, N_BITS must be 1, and the warm-up time must land in
        // CFG_GENERAL's DELAY_TIME as 10.
        uploading(() -> com.findViewById(R.id.btnSaveAndUpload).performClick());
        Structure port485 = instrument.read(AvailableStructs.CFG_MODBUS);
        assertEquals(List.of(7, 2, 1, 200), List.of(port485.getValue("BAUDRATE"), port485.getValue("PARITY"),
                port485.getValue("N_BITS"), port485.getValue("FIELD_DELAY_DISCONTINUOS")));
        assertEquals(10, instrument.read(AvailableStructs.CFG_GENERAL).getValue("DELAY_TIME"));
    }

    @Test
    public void registerEditedDeletedWithItsAlarmAddedAndUploaded() throws Exception {
        start(FW);
        // Presets Flow in slot 0 (slave 10, function 3) and Level in slot 1 (slave 5, function 4),
        // plus alarms on VAR_IDs 20 and 21. The checks below show 20 following slot 0 and 21
        // following slot 1.
        variable(0, 10, 3, 586, 6, 2, 3, "Flow");
        variable(1, 5, 4, 30, 1, 1, 0, "Level");
        preset(AvailableStructs.CFG_ALARMS, "ALARM", 0, "VAR_ID", 20, "CONDITION", 1);
        preset(AvailableStructs.CFG_ALARMS, "ALARM", 1, "VAR_ID", 21, "CONDITION", 1);
        Activity regs = open(modbusDash(), R.id.btnC1);
        assertEquals(KptRs485ModbusRegistersActivity.class, regs.getClass());
        ListView list = regs.findViewById(R.id.lstVars);
        assertEquals(2, list.getAdapter().getCount());

        // the edited variable's decimals and length stay, though the spinner listeners fire after show()
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog edit = dialog();
        // Flow was preset with 3 decimals and length 2, and the dialog must still show them after
        // its spinner listeners have run.
        assertEquals("3", text(edit, R.id.edtDecimals));
        assertEquals("2", text(edit, R.id.edtLength));
        edit.getButton(NO).performClick(); // delete
        assertEquals(1, list.getAdapter().getCount());

        // Pump goes to slave 5, register 40, length 4, with slave type position 1. Level already
        // sits on slave 5 with SLAVE_TYPE 0, from function 4 in variable(), so slave 5 ends up
        // with two types.
        regs.findViewById(R.id.btnAddVar).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.edtLabel)).setText("Pump");
        ((EditText) add.findViewById(R.id.edtSlaveIdNew)).setText("5");
        ((EditText) add.findViewById(R.id.edtRegisterAddress)).setText("40");
        ((EditText) add.findViewById(R.id.edtLength)).setText("4");
        ((Spinner) add.findViewById(R.id.spnSlaveType)).setSelection(1);
        add.getButton(OK).performClick();
        run(100);
        // slave 5 now has two slave types: the user picks one for all its variables
        assertTrue(ShadowDialog.getLatestDialog() instanceof KptRs485ModbusSlaveTypeErrorDialog);
        AlertDialog types = dialog();
        ((Spinner) types.findViewById(R.id.spnSlaveType)).setSelection(1);
        answer(types, OK);

        // After the upload, Pump fills slot 0, freed by the deletion. Level keeps slot 1 but takes
        // the chosen type 1. Alarm 0, which named the deleted variable, is cleared to 0 and 0, and
        // alarm 1 still names 21.
        uploading(() -> regs.findViewById(R.id.btnSaveAndUpload).performClick());
        Structure cfg = instrument.read(AvailableStructs.CFG_MODBUS);
        Structure r0 = cfg.getSubStructure("REGISTERS", 0), v0 = cfg.getSubStructure("VARS", 0);
        assertEquals(List.of(5, 1, 40, 4, "Pump", 1), List.of(r0.getValue("SLAVE_ID"), r0.getValue("FUNCTION"),
                r0.getValue("ADDRESS"), r0.getValue("LEN"), v0.getValue("LABEL"), v0.getValue("SLAVE_TYPE")));
        assertEquals(1, cfg.getSubStructure("VARS", 1).getValue("SLAVE_TYPE"));
        Structure alarms = instrument.read(AvailableStructs.CFG_ALARMS);
        assertEquals(List.of(0, 0), List.of(alarms.getSubStructure("ALARM", 0).getValue("VAR_ID"),
                alarms.getSubStructure("ALARM", 0).getValue("CONDITION")));
        assertEquals(21, alarms.getSubStructure("ALARM", 1).getValue("VAR_ID"));
    }

    @Test
    public void sortedRegistersOnOlderFirmwareCloseTheGapAndMoveTheAlarms() throws Exception {
        // The older firmware string opens the sorting registers screen. ENABLED_VARS 2 counts the
        // two preset variables.
        start("BJONG STND 1.0.12-V1R1");
        instrument.set(AvailableStructs.CFG_MODBUS, "ENABLED_VARS", 2);
        variable(0, 10, 3, 586, 6, 2, 3, "Flow");
        variable(1, 5, 4, 30, 1, 1, 0, "Level");
        preset(AvailableStructs.CFG_ALARMS, "ALARM", 0, "VAR_ID", 20, "CONDITION", 1);
        preset(AvailableStructs.CFG_ALARMS, "ALARM", 1, "VAR_ID", 21, "CONDITION", 1);
        Activity regs = open(modbusDash(), R.id.btnC1);
        assertEquals(KptRs485ModbusRegistersSortVarsActivity.class, regs.getClass());
        ListView list = regs.findViewById(R.id.lstVars);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog edit = dialog();
        assertEquals("3", text(edit, R.id.edtDecimals));
        // Deleting Flow here closes the gap: Level moves to slot 0, ENABLED_VARS drops to 1 and
        // register slot 1 is emptied with FUNCTION 0.
        answer(edit, NO);

        uploading(() -> regs.findViewById(R.id.btnSaveAndUpload).performClick());
        Structure cfg = instrument.read(AvailableStructs.CFG_MODBUS);
        assertEquals(1, cfg.getValue("ENABLED_VARS"));
        assertEquals("Level", cfg.getSubStructure("VARS", 0).getValue("LABEL"));
        assertEquals(0, cfg.getSubStructure("REGISTERS", 1).getValue("FUNCTION"));
        // Alarm 0, which named the deleted Flow, loses its condition. Alarm 1 now names 20 where
        // it named 21, following Level down one slot.
        Structure alarms = instrument.read(AvailableStructs.CFG_ALARMS);
        assertEquals(0, alarms.getSubStructure("ALARM", 0).getValue("CONDITION"));
        assertEquals(20, alarms.getSubStructure("ALARM", 1).getValue("VAR_ID"));
    }

    @Test
    public void oneOffWriteReachesTheSlaveAndTheFormIsKept() throws Exception {
        start(FW);
        Slave slave = bus.add(new Slave(7, 100, 101, 102, 103));
        Activity regs = open(modbusDash(), R.id.btnC1);
        regs.findViewById(R.id.btnGoToWrite).performClick();
        answer(question(), OK); // the unused slots are stored as the app clears them: save first
        Activity write = phone.next();
        assertEquals(KptRs485ModbusWriteActivity.class, write.getClass());
        ((Spinner) write.findViewById(R.id.spnFunction)).setSelection(3); // multiple registers
        ((Spinner) write.findViewById(R.id.spnDataType)).setSelection(7); // float CDAB
        // Lets the spinners' listeners run before the fields are typed, since with real selection
        // they fire after layout rather than at setSelection.
        run(100);
        type(write, R.id.edtSlaveId, "7");
        type(write, R.id.edtStartRegisterAddress, "100");
        type(write, R.id.edtLength, "2");
        type(write, R.id.edtRegister0, "1.5");
        type(write, R.id.edtRegister1, "-2.25");
        // With a float data type each value takes two registers, so the second value is labelled
        // 102-103.
        assertEquals("102-103", text(write, R.id.txtRegister1));
        write.findViewById(R.id.btnWriteModbus).performClick();
        // Waits up to 20 seconds for the slave to record one write.
        radio.runUntil(phone, () -> slave.writes().size() == 1, 20);
        // CDAB puts each float's low word first. 1.5f is 0x3FC00000, so register 100 must hold 0
        // and 101 must hold 0x3FC0. -2.25f is 0xC0100000, giving 0 and 0xC010 at 102 and 103.
        int one = Float.floatToIntBits(1.5f), two = Float.floatToIntBits(-2.25f);
        assertEquals(List.of(one & 0xFFFF, one >>> 16, two & 0xFFFF, two >>> 16),
                List.of(slave.word(100), slave.word(101), slave.word(102), slave.word(103)));
        run(100);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // Reopening the write screen must bring back the last value and the data type position.
        write.finish();
        Activity again = open(regs, R.id.btnGoToWrite);
        assertEquals("-2.25", text(again, R.id.edtRegister1));
        assertEquals(7, ((Spinner) again.findViewById(R.id.spnDataType)).getSelectedItemPosition());
        // No slave with id 8 is on the bus, so the write ends in a question dialog holding the
        // timeout error.
        type(again, R.id.edtSlaveId, "8"); // nobody on the bus answers
        again.findViewById(R.id.btnWriteModbus).performClick();
        assertTrue(texts(question()).contains("Error write: timeout error"));
    }

    @Test
    public void probeWizardArrangesOneProbeAndInstallsAValeportEndToEnd() throws Exception {
        start(FW);
        // The probe answers as slave 11, the id given to the second probe below.
        Valeport804 probe = bus.add(new Valeport804(11));
        Activity probes = open(modbusDash(), R.id.btnB2);
        Activity wizard = open(probes, R.id.btnWizard);
        next(wizard);
        ((Spinner) wizard.findViewById(R.id.spnProbeNumber)).setSelection(2);
        next(wizard);
        shadowOf((ListView) wizard.findViewById(R.id.lstProbeTypes)).performItemClick(0);
        next(wizard);
        next(wizard); // the only combination: two Type 804
        Activity varLog = configure(wizard, 0, 0, "Canale A", "10"); // arrangement: registers only
        uploading(() -> next(varLog)); // the third application: every variable
        // started() waits up to 10 seconds for the app's next screen and returns it.
        Activity done = started(10);
        assertEquals(KptRs485ModbusWizardDoneActivity.class, done.getClass());
        next(done); // one probe left: back to the list
        // The second probe uses mode position 2 at slave 11, where the probe answers, so the probe
        // install screens follow its upload.
        Activity varLog2 = configure(phone.next(), 1, 2, "Canale B", "11"); // complete: the probe too
        uploading(() -> next(varLog2));
        assertEquals(WizardValeportType804InitActivity.class, started(10).getClass());
        // The init screen writes to and reads from the probe before settings start, so up to 60
        // seconds are allowed.
        Activity settings = started(60); // after the preliminary writes and the reading
        assertEquals(WizardValeportType804SettingsActivity.class, settings.getClass());
        run(100);
        assertNull(phone.dialog()); // the pipe diameter read from the probe is taken
        // The 300 shown is replaced with 250, which must later be read back from the probe as the
        // float at 185.
        assertEquals("300", text(settings, R.id.edtPipeDiameter));
        type(settings, R.id.edtPipeDiameter, "250");
        next(settings);
        ((Spinner) settings.findViewById(R.id.spnFlowMu)).setSelection(1); // l/s
        next(settings);
        assertEquals("0.860", text(settings, R.id.edtProfileFactor)); // the probe's own: custom
        next(settings);
        ((Spinner) settings.findViewById(R.id.spnDirection)).setSelection(1);
        next(settings);
        next(settings);
        uploading(() -> next(settings)); // the flow's unit
        assertEquals(WizardValeportType804WriteActivity.class, started(10).getClass());
        Activity installed = started(60);
        assertEquals(WizardValeportType804DoneActivity.class, installed.getClass());
        next(installed);
        assertEquals(KptRs485ModbusProbesActivity.class, phone.next().getClass());

        // After the install the probe must be unlocked and hold the new diameter. The word at 613
        // must be 2 << 8 = 512.
        assertTrue(probe.unlocked());
        assertEquals(250f, probe.floatAt(185), 0);
        assertEquals(List.of(0, 0, 1, 2 << 8), List.of(probe.word(230), probe.word(236), probe.word(208), probe.word(613)));
        assertFalse(probe.writes().contains(194)); // the unchanged profile factor is not written again
        // Both probes are stored with PROBE_TYPE 1, slave ids 10 and 11, their labels and CONFIG
        // true.
        Structure probesCfg = instrument.read(AvailableStructs.CFG_PROBE);
        for (int i = 0; i < 2; i++) {
            Structure p = probesCfg.getSubStructure("PROBE", i);
            assertEquals(List.of(1, 10 + i, i == 0 ? "Canale A" : "Canale B", true), List.of(p.getValue("PROBE_TYPE"),
                    p.getValue("SLAVE_ID"), p.getValue("LABEL"), p.getValue("CONFIG")));
        }
        // Register slots 5 and 6 carry slaves 10 and 11. Slot 6 reads address 586, and VARS 6 gets
        // the l/s unit picked on the settings screen.
        Structure cfg = instrument.read(AvailableStructs.CFG_MODBUS);
        assertEquals(List.of(10, 11, 586, "l/s"), List.of(cfg.getSubStructure("REGISTERS", 5).getValue("SLAVE_ID"),
                cfg.getSubStructure("REGISTERS", 6).getValue("SLAVE_ID"), cfg.getSubStructure("REGISTERS", 6).getValue("ADDRESS"),
                cfg.getSubStructure("VARS", 6).getValue("MEASURE_UNIT")));
    }

    @Test
    public void probeToolsResetTotesAndSetCutOffAndGain() throws Exception {
        start(FW);
        Valeport804 probe = bus.add(new Valeport804(10));
        configuredProbe();
        // Tools is reached from the menu on the probe list's first row, which configuredProbe
        // filled.
        Activity tools = menu(open(modbusDash(), R.id.btnB2), "Tools");
        assertEquals(ToolsValeportType804Activity.class, tools.getClass());
        tools.findViewById(R.id.btnResetTotes).performClick();
        answer(question(), OK);
        assertTrue(texts(question()).toString().contains("Reset totes done"));
        // Reset totes must zero the three floats at 0x232, 0x236 and 0x23A.
        assertEquals(List.of(0f, 0f, 0f), List.of(probe.floatAt(0x232), probe.floatAt(0x236), probe.floatAt(0x23A)));

        Activity advanced = open(tools, R.id.btnAdvancedSettings);
        assertEquals(ToolsValeportType804AdvancedSettingsActivity.class, advanced.getClass());
        // The advanced page reads the probe first. Waiting for the gain to show 1.0 makes sure the
        // read is over before the cut-off is checked and both values are changed.
        radio.runUntil(phone, () -> text(advanced, R.id.edtGainFactor).equals("1.0"), 30);
        assertEquals("5", text(advanced, R.id.edtCutOff));
        type(advanced, R.id.edtCutOff, "12");
        type(advanced, R.id.edtGainFactor, "1.5");
        next(advanced);
        radio.runUntil(phone, () -> advanced.findViewById(R.id.txtDone).getVisibility() == View.VISIBLE, 30);
        // The new values must land on the probe as floats: cut-off 12 at 0xDA and gain 1.5 at
        // 0xD6.
        assertEquals(List.of(12f, 1.5f), List.of(probe.floatAt(0xDA), probe.floatAt(0xD6)));

        Activity calculator = open(tools, R.id.btnInsertionCalculator);
        assertEquals(ToolsValeportType804InsertionCalculator.class, calculator.getClass());
        type(calculator, R.id.edtHeight, "200");
        type(calculator, R.id.edtThickness, "5");
        type(calculator, R.id.edtInternalDiameter, "100");
        // The expected values equal π × (bore + 2 × wall) with the fraction dropped: 100 + 2 × 5 =
        // 110 gives 345.6, shown as 345. A wall of 10 gives 120 and 376.99, shown as 376.
        assertEquals("345", text(calculator, R.id.edtCircumference));
        assertTrue(text(calculator, R.id.txtValue1).startsWith("258 "));
        type(calculator, R.id.edtThickness, "10"); // a thicker wall round the same bore
        assertEquals("376", text(calculator, R.id.edtCircumference));
    }

    @Test
    public void probesListEditsTheVarLogAndDeletesTheProbe() throws Exception {
        start(FW);
        bus.add(new Valeport804(10));
        configuredProbe();
        Activity probes = open(modbusDash(), R.id.btnB2);
        Activity varLog = menu(probes, "Edit var log");
        assertEquals(KptRs485ModbusWizardVarLogActivity.class, varLog.getClass());
        ListView vars = varLog.findViewById(R.id.lstVars);
        // After the upload, register slots 0, 1 and 3 must read addresses 586, 578 and 0x232.
        shadowOf(vars).performItemClick(1); // add the velocity to the saved flow and forward total
        uploading(() -> next(varLog));
        Structure cfg = instrument.read(AvailableStructs.CFG_MODBUS);
        assertEquals(List.of(586, 578, 0x232), List.of(cfg.getSubStructure("REGISTERS", 0).getValue("ADDRESS"),
                cfg.getSubStructure("REGISTERS", 1).getValue("ADDRESS"), cfg.getSubStructure("REGISTERS", 3).getValue("ADDRESS")));

        // Deleting the probe must clear PROBE 0's type and register slot 0's function, and the
        // empty-list text must show.
        menu(probes, "Delete");
        AlertDialog sure = question();
        uploading(() -> answer(sure, OK));
        assertEquals(0, instrument.read(AvailableStructs.CFG_PROBE).getSubStructure("PROBE", 0).getValue("PROBE_TYPE"));
        assertEquals(0, instrument.read(AvailableStructs.CFG_MODBUS).getSubStructure("REGISTERS", 0).getValue("FUNCTION"));
        assertEquals(View.VISIBLE, probes.findViewById(R.id.txtNoProbes).getVisibility());
    }

    @Test
    public void slaveScannerFindsTheProbeAndGivesItANewId() throws Exception {
        start(FW);
        Activity scanner = open(modbusDash(), R.id.btnB3);
        assertEquals(KptRs485ModbusWizardSlaveScannerActivity.class, scanner.getClass());
        // Two steps lead to the scan, whose confirmation is answered. With no slave on the bus
        // yet, the error sends the wizard back.
        next(scanner);
        next(scanner);
        answer(question(), OK);
        AlertDialog none = question(); // nobody on the bus: back to the probe type
        assertTrue(texts(none).contains(scanner.getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_err_no_slave)));
        answer(none, OK);
        // The probe is added at id 3, and the repeated scan must offer to change that id.
        Valeport804 probe = bus.add(new Valeport804(3));
        next(scanner);
        answer(question(), OK);
        AlertDialog found = question();
        assertTrue(texts(found).contains(scanner.getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_msg_change_slave_id, 3)));
        answer(found, OK);
        assertEquals("3", text(scanner, R.id.edtSlaveIdOld));
        type(scanner, R.id.edtSlaveIdNew, "12");
        next(scanner);
        radio.runUntil(phone, () -> scanner.findViewById(R.id.txtDone).getVisibility() == View.VISIBLE, 30);
        // probe.id must become 12, and the probe's word 484 must hold 12 in its high byte (12 << 8
        // = 3072).
        assertEquals(List.of(12, 12 << 8), List.of(probe.id, probe.word(484)));
    }

    @Test
    public void slaveScannerGoesBackWhenTheInstrumentIsSilentAndTakesAnIdAbove127() throws Exception {
        start(FW);
        // Replies to CMD_MODBUS_WRITE with nothing, so the scan gets no answer until the bus is
        // installed again below.
        instrument.on(Operation.CMD_MODBUS_WRITE, r -> List.of()); // the scan gets no answer
        Activity scanner = open(modbusDash(), R.id.btnB3);
        next(scanner);
        next(scanner);
        answer(question(), OK);
        answer(question(), OK); // the error, once the scan times out
        // After the timeout the next-step button must be enabled again, so the scan can be
        // repeated.
        assertTrue(scanner.findViewById(R.id.btnNextStep).isEnabled());
        bus = InstrumentModbus.install(instrument);
        // Id 200 is above 127. The scan must still find it, and it can be changed to 12.
        Valeport804 probe = bus.add(new Valeport804(200));
        next(scanner);
        answer(question(), OK);
        AlertDialog found = question();
        assertTrue(texts(found).contains(scanner.getString(R.string.act_kpt_rs485_modbus_wizard_slave_scanner_msg_change_slave_id, 200)));
        answer(found, OK);
        assertEquals("200", text(scanner, R.id.edtSlaveIdOld));
        type(scanner, R.id.edtSlaveIdNew, "12");
        next(scanner);
        radio.runUntil(phone, () -> scanner.findViewById(R.id.txtDone).getVisibility() == View.VISIBLE, 30);
        assertEquals(12, probe.id);
    }

    // ---------------------------------------------------------------------------------- helpers

    private void start(String firmware) throws Exception {
        instrument = new InstrumentStandIn("BJONG STND", firmware, InstrumentStandIn.DEFAULT_SSID, null).start();
        bus = InstrumentModbus.install(instrument);
    }

    /** What the instrument holds in a sub-structure before the app connects. */
    private void preset(AvailableStructs struct, String sub, int index, Object... namesAndValues) throws Exception {
        Structure all = instrument.read(struct);
        Structure part = all.getSubStructure(sub, index);
        for (int i = 0; i < namesAndValues.length; i += 2) part.setValue((String) namesAndValues[i], namesAndValues[i + 1], null);
        all.setSubStructValues(sub, part, index);
        instrument.store(struct, all.getBytes());
    }

    /**
     * Presets one Modbus variable in both its REGISTERS and VARS slot, with logging on. SLAVE_TYPE
     * is 2 for function 3 and 0 for any other function.
     */
    private void variable(int slot, int slaveId, int function, int address, int dataType, int length, int decimals, String label) throws Exception {
        preset(AvailableStructs.CFG_MODBUS, "REGISTERS", slot, "SLAVE_ID", slaveId, "FUNCTION", function, "ADDRESS", address,
                "DATA_TYPE", dataType, "LEN", length);
        preset(AvailableStructs.CFG_MODBUS, "VARS", slot, "LABEL", label, "DECIMALS", decimals, "LOG_ENABLED", true,
                "SLAVE_TYPE", function == 3 ? 2 : 0);
    }

    /** A Type 804 probe at slave 10, configured, logging its flow and forward total. */
    private void configuredProbe() throws Exception {
        // Slots 0 and 3 are used. The var-log edit test expects register slot 3 to still hold
        // 0x232 after its upload.
        preset(AvailableStructs.CFG_PROBE, "PROBE", 0, "PROBE_TYPE", 1, "SLAVE_ID", 10, "LABEL", "Canale A", "CONFIG", true);
        variable(0, 10, 3, 586, 6, 2, 2, "Portata");
        variable(3, 10, 3, 0x232, 6, 2, 2, "Totale positivo");
    }

    /** From the launcher to the connected dashboard (the instrument's own profile), then its B1. */
    private Activity modbusDash() throws Exception {
        // Puts the instrument's network in range, joins it and taps the connection icon. The first
        // question is confirmed and the second refused, and then the connection must be up.
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = phone.dashboard();
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        answer(question(), OK);
        answer(question(), NO);
        assertTrue(InstrumentConnection.getInstance().isConnected());
        return open(phone.next(), R.id.btnB1);
    }

    /**
     * Idling for zero time runs the click's posted work, so the started screen can be taken.
     */
    private Activity open(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        phone.idle(Duration.ZERO);
        return phone.next();
    }

    /** A tap on the probes list's first row, then one of its actions. */
    private Activity menu(Activity probes, String action) throws Exception {
        // Matches the action against the text of each menu item. A label that is not offered fails
        // the test.
        shadowOf((ListView) probes.findViewById(R.id.lstProbes)).performItemClick(0);
        AlertDialog menu = dialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (action.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                // Runs 100 ms so the chosen action can start its screen.
                run(100);
                return phone.next();
            }
        }
        throw new AssertionError(action + " not offered");
    }

    /** The wizard's steps for one probe of the list: mode (spinner position), label and slave id; gives the var log. */
    private Activity configure(Activity wizard, int probe, int mode, String label, String slaveId) throws Exception {
        // Each field is set on its own step page, followed by next(). The screen that follows must
        // be the wizard's var log.
        shadowOf((ListView) wizard.findViewById(R.id.lstProbes)).performItemClick(probe);
        next(wizard);
        ((Spinner) wizard.findViewById(R.id.spnConfigMode)).setSelection(mode);
        next(wizard);
        type(wizard, R.id.edtLabel, label);
        next(wizard);
        type(wizard, R.id.edtSlaveId, slaveId);
        next(wizard);
        Activity varLog = phone.next();
        assertEquals(KptRs485ModbusWizardVarLogActivity.class, varLog.getClass());
        return varLog;
    }

    private void next(Activity wizard) {
        // 100 ms lets the step's listeners and posted work run before the next action.
        wizard.findViewById(R.id.btnNextStep).performClick();
        run(100);
    }

    /** Runs until the app starts its next screen, and starts it. */
    private Activity started(int seconds) throws Exception {
        // Peeks without taking the intent, so phone.next() still gets the started screen.
        radio.runUntil(phone, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, seconds);
        return phone.next();
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Does a step that saves the profile and uploads it, and runs until the upload is done. */
    private void uploading(Step step) throws Exception {
        // The step counts as done once the instrument has received one more SET_CFG_VARLOG than
        // before it. The wait has a 30-second limit.
        int sets = setsOfVarlog();
        step.run();
        radio.runUntil(phone, () -> setsOfVarlog() > sets, 30);
        run(100);
    }

    private int setsOfVarlog() {
        return (int) instrument.received().stream().filter(op -> op == Operation.SET_CFG_VARLOG).count();
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // Runs 50 ms so any work the text change posts is done before the next step.
        run(50);
    }

    private static String text(Object owner, int id) {
        // Works for screens and dialogs alike. Any other owner fails the cast.
        View v = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static List<String> texts(Dialog d) {
        // Collects every text in the dialog's view tree, so tests can look for a message without
        // knowing which view holds it.
        return Phone.texts(d.getWindow().getDecorView());
    }

    private void run(long ms) {
        phone.idle(Duration.ofMillis(ms));
    }

    /** The dialog just shown, once its views have been laid out and their listeners have run. */
    private AlertDialog dialog() {
        run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(AlertDialog dialog, int button) {
        // Idles for zero time so the click's posted work runs.
        dialog.getButton(button).performClick();
        phone.idle(Duration.ZERO);
    }

    /** Runs until a new dialog that asks something (with a button) is showing. */
    private AlertDialog question() throws InterruptedException {
        // A dialog counts only if it differs from the one returned last and shows a positive or
        // negative button, so dialogs without either are passed over. The wait has a 30-second
        // limit.
        radio.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            return d != null && d != answered && (d.getButton(OK).getVisibility() == View.VISIBLE
                    || d.getButton(NO).getVisibility() == View.VISIBLE);
        }, 30);
        // Remembered so the next call will not return this same dialog.
        answered = phone.dialog();
        return (AlertDialog) answered;
    }
}
