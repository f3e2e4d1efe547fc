/*
 * Stand-in for the parts of a KPT data logger that the inputs and outputs, alarms, logging and
 * service screens drive: its live readings (battery, analog inputs), the analog calibration points
 * it takes from the signal on an input, the digital totalisers it clears, the alarm relay it
 * switches for a test, the cleaning cycles it runs, the alarm state it resets, the sent-SMS event
 * log it pages out, its reboot, factory default and modem profile. Not part of the app: a test installs it on an InstrumentStandIn and sets the signals the instrument sees.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class InstrumentInputsAlarmsService {

    /** What the modem says while it takes its profile, as coded texts; the last step ends the command. */
    public static final String[] MODEM_PROFILE_STEPS = {"$60$", "$61$", "$62$"};
    /** The frame payload it fills with event lines, at most. */
    private static final int EVENT_PAGE_BYTES = 240;

    private final InstrumentStandIn s;

    /** The supply it runs on, in volts, before its correction factor; on an external supply (6 V and up) VDFS applies, else VBFS. */
    public volatile float supplyVolts = 3.9f;
    /** The converter counts of the signal on each analog input: [input][0 voltage, 1 current]. */
    public final int[][] analogCounts = {{10, 12250}, {10, 12250}};
    /** The sent-SMS event lines it keeps, oldest first. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Whether a frame the app sends now reaches it (the phone on its network, the app's traffic on it). */
    public volatile BooleanSupplier reachable = () -> true;

    /** What it has done: relay tests (seconds each), cleaning cycles, alarm resets, factory defaults, modem profiles set (reboots: the stand-in's). */
    public final List<Integer> relayTests = Collections.synchronizedList(new ArrayList<>());
    public volatile int cleanings, alarmResets, defaults, modemProfiles;

    /** The command waiting for the app's ACK before it takes effect, and the link it came on. */
    private volatile Operation pending;
    private volatile InstrumentStandIn.Link pendingLink;

    private InstrumentInputsAlarmsService(InstrumentStandIn s) {
        this.s = s;
    }

    public static InstrumentInputsAlarmsService install(InstrumentStandIn s) throws Exception {
        InstrumentInputsAlarmsService d = new InstrumentInputsAlarmsService(s);
        // a calibrated instrument (its supply factors near 1) whose RS485 timings are set
        s.set(AvailableStructs.CFG_CAL_ANALOG, "VBFS", 1.0f, "VDFS", 1.0f);
        s.set(AvailableStructs.CFG_MODBUS, ModbusCfgStruct.FIELD_TIME_OUT_CONTINUOS, 500, ModbusCfgStruct.FIELD_TIME_OUT_DISCONTINUOS, 500,
                ModbusCfgStruct.FIELD_DELAY_CONTINUOS, 100, ModbusCfgStruct.FIELD_DELAY_DISCONTINUOS, 100);
        s.on(Operation.GET_REGVAR, r -> s.reply(r.op(), d.reading()));
        s.on(Operation.MSG_CAL_ANALOG, r -> d.calibrate(r.payload()[0], r.payload()[1]));
        s.on(Operation.MSG_CLR_DIG_CNT, r -> d.clearTotaliser(r.payload()[0]));
        s.on(Operation.CMD_RELAY_TEST, r -> d.relayTest(((r.payload()[1] & 0xFF) << 8) | (r.payload()[2] & 0xFF)));
        s.on(Operation.CMD_CLEAN_NOW, r -> d.cleanNow());
        s.on(Operation.CMD_RESET_ALARMS, r -> d.resetAlarms());
        s.on(Operation.REQ_SMS_FROM_IND, r -> s.reply(Operation.MSG_GET_SMS_IND,
                d.eventPage((int) HexUtil.byteArrayToLongUnsigned(HexUtil.littleEndian(r.payload())))));
        s.on(Operation.CMD_RESET_BOARD, r -> d.await(Operation.CMD_RESET_BOARD, s.reply(Operation.CMD_OK, null)));
        s.on(Operation.MSG_SET_DEFAULT, r -> d.await(Operation.MSG_SET_DEFAULT, s.ack()));
        s.on(Operation.ACK, r -> d.acknowledged());
        s.on(Operation.CMD_SET_PROF_MDM, r -> d.setModemProfile());
        return d;
    }

    // ---------------------------------------------------------------------------------- inputs

    /** Its live reading: the supply through the factor of the supply it is on. */
    private byte[] reading() throws Exception {
        LetturaStruct reading = new LetturaStruct(s.type, s.firmware);
        Structure cal = s.read(AvailableStructs.CFG_CAL_ANALOG);
        float factor = (Float) cal.getValue(supplyVolts >= 6 ? "VDFS" : "VBFS");
        reading.setValue(LetturaStruct.FIELD_BATT, supplyVolts * factor, null);
        return reading.getBytes();
    }

    /** Takes the signal now on the input as one calibration point: 0 zero V, 1 full V, 2 full mA, 3 zero mA. */
    private List<byte[]> calibrate(int input, int point) throws Exception {
        String field = "AI" + (input + 1) + (point == 0 || point == 3 ? "_LOW_" : "_HIGH_") + (point < 2 ? "V" : "C");
        s.set(AvailableStructs.CFG_CAL_ANALOG, field, analogCounts[input][point < 2 ? 0 : 1]);
        return s.ack();
    }

    private List<byte[]> clearTotaliser(int digital) throws Exception {
        Structure counters = s.read(AvailableStructs.CFG_DIGITAL_COUNTER);
        Structure one = counters.getSubStructure("DIGITAL", digital);
        one.setValue("COUNTER", 0L, null);
        counters.setSubStructValues("DIGITAL", one, digital);
        s.store(AvailableStructs.CFG_DIGITAL_COUNTER, counters.getBytes());
        return s.ack();
    }

    /** Closes the relay for the seconds asked, a RING each second to keep the link, then CMD_OK. */
    private List<byte[]> relayTest(int seconds) {
        InstrumentStandIn.Link back = s.link();
        later(() -> {
            for (int i = 0; i < seconds; i++) {
                Thread.sleep(1000);
                back.send(s.frame(Operation.RING, null));
            }
            relayTests.add(seconds);
            back.send(s.frame(Operation.CMD_OK, null));
        });
        return List.of();
    }

    // ---------------------------------------------------------------------------------- logging, alarms

    /** A cleaning cycle runs with the settings it holds; with cleaning off or no time it refuses. */
    private List<byte[]> cleanNow() throws Exception {
        Structure hw = s.read(AvailableStructs.CFG_HW);
        if (!(Boolean) hw.getValue("CLEAN_ENABLE") || (Integer) hw.getValue("TIME_CLEAN") < 1) {
            return s.reply(Operation.NACK, null);
        }
        cleanings++;
        return s.reply(Operation.CMD_OK, null);
    }

    /** Every alarm is no longer tripped nor sent. */
    private List<byte[]> resetAlarms() throws Exception {
        Structure alarms = s.read(AvailableStructs.CFG_ALARMS);
        for (int i = 0; i < 8; i++) {
            Structure alarm = alarms.getSubStructure("ALARM", i);
            alarm.setValue("TRIPPED", false, null);
            alarm.setValue("SENT", alarm.getValue("SENT") instanceof Boolean ? (Object) false : (Object) 0, null);
            alarms.setSubStructValues("ALARM", alarm, i);
        }
        s.store(AvailableStructs.CFG_ALARMS, alarms.getBytes());
        alarmResets++;
        return s.reply(Operation.CMD_OK, null);
    }

    /** The lines from index on, each ended by "\n", as many as fit; nothing past the last. */
    private byte[] eventPage(int index) {
        StringBuilder page = new StringBuilder();
        synchronized (events) {
            for (int i = index; i < events.size() && page.length() + events.get(i).length() + 1 <= EVENT_PAGE_BYTES; i++) {
                page.append(events.get(i)).append('\n');
            }
        }
        return page.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------------------------- service

    private List<byte[]> await(Operation command, List<byte[]> answer) {
        pending = command;
        pendingLink = s.link();
        return answer;
    }

    /**
     * The app's ACK lets a reboot or a factory default go ahead, when it reaches the instrument: on
     * the command's own link it has (sent before the app let the link go), on a new link (each UDP
     * datagram is one) only while the app's traffic reaches it.
     */
    private List<byte[]> acknowledged() throws Exception {
        Operation command = pending;
        if (command == null || s.link() != pendingLink && !reachable.getAsBoolean()) {
            return List.of();
        }
        pending = null;
        if (command == Operation.MSG_SET_DEFAULT) {
            factoryDefault();
        }
        s.reboot();
        return List.of();
    }

    /** Its configuration as it left the factory; the factory data, calibration and hardware settings stay. */
    private void factoryDefault() throws Exception {
        InstrumentStandIn fresh = new InstrumentStandIn(s.typeName, s.firmware.getFullMnemonic(), s.ssid,
                HexUtil.byteArrayToHexString(s.id, false).replace(" ", ""));
        for (AvailableStructs struct : ProfileService.getStructuresByFwVersion(s.type, s.firmware)) {
            if (struct != AvailableStructs.CFG_HW_FACTORY && struct != AvailableStructs.CFG_CAL_ANALOG && struct != AvailableStructs.CFG_HW) {
                s.store(struct, fresh.memory(struct));
            }
        }
        defaults++;
    }

    /** Switches it off for good (use it instead of the stand-in's close, so that a reboot under way does not bring it back). */
    public void powerOff() {
        s.powerOff();
    }

    /**
     * The modem takes its profile, telling each step; a modem application older than the
     * firmware needs stops it with "$68$...(Err 6)".
     */
    private List<byte[]> setModemProfile() throws Exception {
        InstrumentStandIn.Link back = s.link();
        String app = (String) s.read(AvailableStructs.CFG_GENERAL).getValue("MODEM_V_SOFT2");
        ModemAppVersion needed = s.firmware.getFwVersion().getMinimumModemAppVersion();
        boolean tooOld = needed != null && !app.trim().isEmpty() && appOrdinal(app.trim()) < needed.getOrdinal();
        later(() -> {
            for (String step : MODEM_PROFILE_STEPS) {
                Thread.sleep(300);
                back.send(s.frame(Operation.ANSW_LCDMEM, ascii(step)));
                if (tooOld) break;
            }
            if (tooOld) {
                back.send(s.frame(Operation.ANSW_CODED_STRING, ascii("$68$ " + app.trim() + " < " + needed.getMnemonic() + " (Err 6)")));
            } else {
                modemProfiles++;
                back.send(s.frame(Operation.CMD_OK, null));
            }
        });
        return List.of();
    }

    private static int appOrdinal(String mnemonic) {
        for (ModemAppVersion v : ModemAppVersion.values()) {
            if (v.getMnemonic().equals(mnemonic)) return v.getOrdinal();
        }
        return 0;
    }

    // ---------------------------------------------------------------------------------- helpers

    private interface Work {
        void run() throws Exception;
    }

    private static void later(Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
                // the link went away
            }
        }, "instrument-work");
        t.setDaemon(true);
        t.start();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
