/*
 * Stand-in part: the log and the live readings of the KPT data logger that InstrumentStandIn plays.
 * Not part of the app: a test calls install(instrument) before the app connects. The instrument
 * keeps a ring of 10-byte records (CAPACITY of them, indexes wrapping to 0 with ROLLOVER set) that
 * it writes itself: at each boundary of its log period (CFG_GENERAL LOG_PERIOD) on its own clock,
 * one record per variable its configuration logs, holding that variable's running value. It answers
 * MSG_GET_LOGINFO (END_INDEX, START_INDEX, ROLLOVER, ACTIVE), REQ_LOG_FROM_IND (GET_LOG_IND with
 * the records from the asked index), MSG_RESET_LOGINFO (an empty log, ACK), GET_REGVAR (the running
 * values now) and, on standard instruments, MSG_GET_MODBUS_VARS (the state of each Modbus slave
 * variable).
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LoggerNodeStruct;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstrumentLog {

    /** Records the ring holds; indexes run from 0 to CAPACITY - 1. */
    public static final int CAPACITY = 838859;
    private static final int RECORD_SIZE = 10;
    /** Most records one GET_LOG_IND carries. */
    private static final int PER_REPLY = 100;
    /** LOG_PERIOD codes, in minutes. */
    private static final int[] PERIOD_MINUTES = {1, 2, 3, 4, 5, 6, 10, 15, 20, 25, 30, 60, 120, 240, 360, 480, 720, 1440};
    /** What the configuration logs out of the box (with the first Modbus variable on standard instruments). */
    private static final List<String> LOGGED = List.of("VBATT", "TBRD", "AN1", "PRES", "TOT1");

    /** One record as the instrument wrote it: its variable, time on its clock and value bytes. */
    public record Record(int varId, ZonedDateTime time, byte[] value) {}

    private final InstrumentStandIn instrument;
    private final ZoneId zone;
    private final List<VarInfo> vars;
    private byte[] ring;
    private int end;
    private int start;
    private boolean rollover;
    private long lastTick;
    private long lastReadAt;
    private final List<Integer> asked = new ArrayList<>();
    private int lost;

    private InstrumentLog(InstrumentStandIn instrument) throws Exception {
        this.instrument = instrument;
        this.zone = FwFunctionAvailabilityUtil.supportsUtc(instrument.type, instrument.firmware) ? ZoneOffset.UTC : ZoneId.systemDefault();
        this.vars = VarsUtil.getUninitializedInstance(instrument.type, instrument.firmware).getSortedVarlogVars();
        this.lastTick = tickAt(instrument.clockMillis());
    }

    /** Configures the instrument as one that logs (labels, units, decimals, log flags) and answers its log and readings. */
    public static InstrumentLog install(InstrumentStandIn s) throws Exception {
        InstrumentLog log = new InstrumentLog(s);
        log.configure();
        s.on(Operation.MSG_GET_LOGINFO, r -> s.reply(r.op(), log.info()));
        s.on(Operation.REQ_LOG_FROM_IND, r -> {
            byte[] records = log.from(index(r.payload()));
            return records == null ? List.of() : s.reply(Operation.GET_LOG_IND, records);
        });
        s.on(Operation.MSG_RESET_LOGINFO, r -> {
            log.reset();
            return s.ack();
        });
        s.on(Operation.GET_REGVAR, r -> s.reply(r.op(), log.reading()));
        if (s.type.isStnd()) {
            s.on(Operation.MSG_GET_MODBUS_VARS, r -> s.reply(r.op(), log.modbusStates()));
        }
        return log;
    }

    /**
     * The instrument has been logging for that long, its last record written a second ago: its clock
     * is set one second past its last log period (call it once, before the app asks).
     */
    public synchronized InstrumentLog history(Duration running) throws Exception {
        long now = tickAt(instrument.clockMillis());
        instrument.clockMillis(now + 1000);
        lastTick = now - running.toMillis();
        catchUp();
        return this;
    }

    /** The replies to the next n REQ_LOG_FROM_IND requests are lost on the way (the app hears nothing). */
    public synchronized InstrumentLog loseReplies(int n) {
        lost = n;
        return this;
    }

    /** The start indexes of the REQ_LOG_FROM_IND requests received, in order. */
    public synchronized List<Integer> asked() {
        return new ArrayList<>(asked);
    }

    public synchronized int endIndex() throws Exception {
        catchUp();
        return end;
    }

    public synchronized boolean rollover() throws Exception {
        catchUp();
        return rollover;
    }

    /** The record at an index of the ring, or null where nothing has been written. */
    public synchronized Record record(int index) throws Exception {
        catchUp();
        if (ring == null || (!rollover && index >= end)) return null;
        byte[] b = Arrays.copyOfRange(ring, index * RECORD_SIZE, (index + 1) * RECORD_SIZE);
        int mixed1 = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
        int mixed2 = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
        ZonedDateTime time = ZonedDateTime.of(2000 + (b[1] & 0xFF), mixed2 & 0xF, mixed1 & 0x1F, (mixed1 >> 5) & 0x1F,
                (mixed1 >> 10) & 0x3F, (mixed2 >> 4) & 0x3F, 0, zone);
        return new Record(b[0] & 0xFF, time, Arrays.copyOfRange(b, 6, 10));
    }

    /** The variables its configuration logs, in record order. */
    private List<VarInfo> logged() throws Exception {
        Structure varlog = instrument.read(AvailableStructs.CFG_VARLOG);
        Structure general = instrument.read(AvailableStructs.CFG_GENERAL);
        Structure modbus = instrument.type.isStnd() ? instrument.read(AvailableStructs.CFG_MODBUS) : null;
        List<VarInfo> out = new ArrayList<>();
        for (VarInfo v : vars) {
            boolean on;
            if (v.getVarType() == VarInfo.VarType.RS485_STND) {
                int i = v.getVarLogId() - VarsUtil.FIRST_MODBUS_VAR_ID;
                on = flag(modbus, "VARS_" + i + "_LOG_ENABLED") && slave(modbus, i);
            } else if (instrument.type.isFlow()) {
                on = flag(general, "LOG_0_" + v.getLogCfgStructFieldName());
            } else {
                on = flag(varlog, v.getVarLogStructField().name() + "_0_LOG");
            }
            if (on) out.add(v);
        }
        return out;
    }

    private static boolean flag(Structure s, String name) {
        try {
            return (Boolean) s.getValue(name);
        } catch (Exception absent) {
            return false; // not in this instrument's layout
        }
    }

    /** The time (on its clock) of the last GET_REGVAR it answered. */
    public synchronized long lastReadAt() {
        return lastReadAt;
    }

    /**
     * A running value at a time on its clock (second resolution): of a GET_REGVAR field (BATTERIA,
     * PRESSION...) or of a Modbus variable's slave (VAR1...).
     */
    public static float value(String key, long atMillis) {
        long s = Math.floorDiv(atMillis, 1000);
        int h = Math.abs(key.hashCode());
        switch (key) {
            case "BATTERIA":
                return wave(3.6, 0.05, 86400, h, s);
            case "UMIDITA":
                return wave(45, 8, 43200, h, s);
            case "TEMP":
                return wave(21, 4, 86400, h, s);
            case "PRESSION":
                return wave(2.5, 0.4, 3600, h, s);
            case "AN1": case "AN2":
                return wave(5, 2, 1800, h, s);
            case "AN1I": case "AN2I":
                return wave(12, 4, 1800, h, s);
            case "DI1": case "DI2": case "DI3": case "DI4":
                return (s / 300 + key.charAt(2)) % 2;
            case "DI1T": case "DI2T": case "DI3T": case "DI4T": case "DIEV1": case "DIEV2": case "DIEV3":
                return (Math.floorMod(s / 60, 900000) + h % 100) / 10f;
            default:
                return wave(10 + h % 40, 1 + h % 5, 600 * (1 + h % 6), h, s);
        }
    }

    private static float wave(double base, double amplitude, int periodSeconds, int phase, long s) {
        return (float) (base + amplitude * Math.sin(2 * Math.PI * (Math.floorMod(s + phase, periodSeconds)) / periodSeconds));
    }

    // ---------------------------------------------------------------------------------- the device

    private void configure() throws Exception {
        Structure varlog = instrument.read(AvailableStructs.CFG_VARLOG);
        Structure general = instrument.read(AvailableStructs.CFG_GENERAL);
        for (VarInfo v : vars) {
            if (v.getVarType() == VarInfo.VarType.RS485_STND) continue;
            String p = v.getVarLogStructField().name() + "_0_";
            boolean logs = LOGGED.contains(v.getVarLogStructField().name());
            set(varlog, p + "VAR_ID", v.getVarLogId());
            set(varlog, p + "N_DECIMALI", Math.max(v.getDecimalMin(), Math.min(2, v.getDecimalMax())));
            set(varlog, p + "ETICHETTA", label(v.getVarLogStructField().name()));
            set(varlog, p + "UM", unit(v.getLetturaStructFieldName()));
            set(varlog, p + "NOME", v.getVarLogStructField().name());
            set(varlog, p + "LOG", logs);
            set(general, "LOG_0_" + v.getLogCfgStructFieldName(), logs);
        }
        instrument.store(AvailableStructs.CFG_VARLOG, varlog.getBytes());
        instrument.store(AvailableStructs.CFG_GENERAL, general.getBytes());
        if (instrument.type.isStnd()) {
            // one Modbus slave: a level sensor, a float in two holding registers, logged
            Structure modbus = instrument.read(AvailableStructs.CFG_MODBUS);
            set(modbus, "ENABLE", true);
            set(modbus, "ENABLED_VARS", 1);
            set(modbus, "LOGGED_VARS", 1);
            set(modbus, "REGISTERS_0_SLAVE_ID", 1);
            set(modbus, "REGISTERS_0_FUNCTION", 3);
            set(modbus, "REGISTERS_0_LEN", 2);
            set(modbus, "REGISTERS_0_DATA_TYPE", 6);
            set(modbus, "VARS_0_VAR_ID", VarsUtil.FIRST_MODBUS_VAR_ID);
            set(modbus, "VARS_0_LOG_ENABLED", true);
            set(modbus, "VARS_0_DECIMALS", 2);
            set(modbus, "VARS_0_LABEL", "Level");
            set(modbus, "VARS_0_MEASURE_UNIT", "m");
            set(modbus, "VARS_0_NAME", "LVL");
            instrument.store(AvailableStructs.CFG_MODBUS, modbus.getBytes());
        }
    }

    private static void set(Structure s, String name, Object value) {
        try {
            s.setValue(name, value, null);
        } catch (Exception absent) {
            // not in this instrument's layout
        }
    }

    private static String label(String var) {
        switch (var) {
            case "VBATT": return "Battery";
            case "HUM": return "Humidity";
            case "TBRD": return "Board temperature";
            case "PRES": return "Pressure";
            default: return var.startsWith("TOT") ? "Total " + var.substring(3) : var;
        }
    }

    private static String unit(String field) {
        switch (field) {
            case "BATTERIA": case "AN1": case "AN2": return "V";
            case "UMIDITA": return "%";
            case "TEMP": return "C";
            case "AN1I": case "AN2I": return "mA";
            case "PRESSION": return "bar";
            default: return field.matches("DI\\dT") ? "m3" : "";
        }
    }

    private long periodMillis() throws Exception {
        int code = (Integer) instrument.read(AvailableStructs.CFG_GENERAL).getValue("LOG_PERIOD");
        return PERIOD_MINUTES[Math.min(code, PERIOD_MINUTES.length - 1)] * 60_000L;
    }

    private long tickAt(long millis) throws Exception {
        long period = periodMillis();
        return Math.floorDiv(millis, period) * period;
    }

    /** Writes the records of each log period that its clock has passed since the last one. */
    private synchronized void catchUp() throws Exception {
        long period = periodMillis();
        long now = tickAt(instrument.clockMillis());
        if (now <= lastTick) {
            lastTick = now; // its clock was set back: it logs again from there
            return;
        }
        List<VarInfo> logged = logged();
        if (!logged.isEmpty() && ring == null) ring = new byte[CAPACITY * RECORD_SIZE];
        Structure modbus = instrument.type.isStnd() ? instrument.read(AvailableStructs.CFG_MODBUS) : null;
        for (long t = (Math.floorDiv(lastTick, period) + 1) * period; t <= now; t += period) {
            ZonedDateTime at = Instant.ofEpochMilli(t).atZone(zone);
            int mixed1 = at.getDayOfMonth() | at.getHour() << 5 | at.getMinute() << 10;
            for (VarInfo v : logged) {
                int w = end;
                int o = w * RECORD_SIZE;
                int flags = 0;
                byte[] value;
                if (v.getVarType() == VarInfo.VarType.RS485_STND) {
                    int i = v.getVarLogId() - VarsUtil.FIRST_MODBUS_VAR_ID;
                    value = modbusValue(modbus, i, t);
                    flags = ((Integer) modbus.getValue("REGISTERS_" + i + "_DATA_TYPE") & 0xF) << 1;
                } else {
                    value = HexUtil.littleEndian(HexUtil.floatToByteArray(value(v.getLetturaStructFieldName(), t)));
                }
                int mixed2 = at.getMonthValue() | at.getSecond() << 4 | flags << 10;
                ring[o] = (byte) v.getVarLogId();
                ring[o + 1] = (byte) (at.getYear() - 2000);
                ring[o + 2] = (byte) mixed1;
                ring[o + 3] = (byte) (mixed1 >> 8);
                ring[o + 4] = (byte) mixed2;
                ring[o + 5] = (byte) (mixed2 >> 8);
                System.arraycopy(value, 0, ring, o + 6, 4);
                end = w + 1;
                if (end == CAPACITY) {
                    end = 0;
                    rollover = true;
                }
                // START_INDEX marks the oldest record not yet sent on; this instrument sends none,
                // so once the ring turns it follows the oldest record.
                if (rollover && w == start) start = end;
            }
        }
        lastTick = now;
    }

    private synchronized byte[] info() throws Exception {
        catchUp();
        LoggerNodeStruct node = new LoggerNodeStruct(instrument.type, instrument.firmware);
        node.setValue("END_INDEX", (long) end, null);
        node.setValue("START_INDEX", (long) start, null);
        node.setValue("ROLLOVER", rollover, null);
        node.setValue("ACTIVE", !logged().isEmpty(), null);
        return node.getBytes();
    }

    private static int index(byte[] payload) {
        return (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 24;
    }

    /** Up to PER_REPLY records from an index, as far as the written part of the ring goes; null when the reply is lost. */
    private synchronized byte[] from(int index) throws Exception {
        catchUp();
        asked.add(index);
        if (lost > 0) {
            lost--;
            return null;
        }
        int top = rollover ? CAPACITY : end;
        int n = index < 0 ? 0 : Math.max(0, Math.min(PER_REPLY, top - index));
        return n == 0 ? new byte[0] : Arrays.copyOfRange(ring, index * RECORD_SIZE, (index + n) * RECORD_SIZE);
    }

    private synchronized void reset() throws Exception {
        catchUp();
        end = 0;
        start = 0;
        rollover = false;
        ring = null;
    }

    private synchronized byte[] reading() throws Exception {
        long now = instrument.clockMillis();
        lastReadAt = now;
        LetturaStruct reading = new LetturaStruct(instrument.type, instrument.firmware);
        Structure modbus = instrument.type.isStnd() ? instrument.read(AvailableStructs.CFG_MODBUS) : null;
        for (Field f : reading.getFields()) {
            if (f.getFieldFormat() == FieldFormat.FLOAT) {
                reading.setValue(f.getName(), value(f.getName(), now), null);
            } else if (f.getName().equals(LetturaStruct.FIELD_STATE)) {
                reading.setValue(f.getName(), "OK", null);
            } else if (f.getName().equals(LetturaStruct.FIELD_MODBUS_RAW_VARS)) {
                byte[] all = new byte[f.getSize()];
                for (int i = 0; i * 4 < all.length; i++) {
                    System.arraycopy(modbusValue(modbus, i, now), 0, all, i * 4, 4);
                }
                reading.setValue(f.getName(), all, null);
            }
        }
        return reading.getBytes();
    }

    /** Per Modbus variable, its slave's state: 0 when it answers, 5 (I/O error) where no slave is set. */
    private byte[] modbusStates() throws Exception {
        Structure modbus = instrument.read(AvailableStructs.CFG_MODBUS);
        byte[] states = new byte[20];
        for (int i = 0; i < states.length; i++) states[i] = (byte) (slave(modbus, i) ? 0 : 5);
        return states;
    }

    private static boolean slave(Structure modbus, int i) throws Exception {
        int function = (Integer) modbus.getValue("REGISTERS_" + i + "_FUNCTION");
        return function >= 1 && function <= 4;
    }

    /** What a Modbus variable's slave holds, as the instrument stores it (least significant byte first). */
    private static byte[] modbusValue(Structure modbus, int i, long atMillis) throws Exception {
        if (!slave(modbus, i)) return new byte[4];
        int type = (Integer) modbus.getValue("REGISTERS_" + i + "_DATA_TYPE");
        int function = (Integer) modbus.getValue("REGISTERS_" + i + "_FUNCTION");
        float v = value("VAR" + (i + 1), atMillis);
        byte[] be;
        if (function <= 2) {
            be = new byte[]{(byte) Math.round(v), 0, 0, 0}; // coils: one bit each, first coil lowest
        } else if (type >= 6) {
            be = HexUtil.floatToByteArray(v);
        } else {
            be = HexUtil.longToByteArray(Math.round(v), 4);
        }
        return HexUtil.littleEndian(be);
    }
}
