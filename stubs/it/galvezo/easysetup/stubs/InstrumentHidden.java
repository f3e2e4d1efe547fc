/*
 * Stand-in for the board of the KPT instrument that InstrumentStandIn plays, as the hidden menu and
 * the production bench reach it (install it on a stand-in): its two relays (MSG_SET_RELAY), the
 * factory reset (MSG_SET_DEFAULT: counted, relays opened; the structures are kept), its LED
 * (MSG_LED_ON), its sensors read in real time (GET_REGVAR: battery, humidity, temperature, digital
 * totalisers and events, pressure), the totalisers' reset (MSG_CLR_DIG_CNT), digital input 5
 * (MSG_GET_DIGIN_5) and its case switch (MSG_GET_CASE_STATE). The production bench
 * (ProductionBench) is wired to it: it reads the relays, drives the event inputs and input 5 and
 * sends pulses to the digital inputs. Its two analog inputs read what the bench drives on them (a
 * current or a voltage): MSG_CAL_ANALOG [input, point] stores the input's ADC count as that
 * calibration point of CFG_CAL_ANALOG (0 voltage low, 1 voltage high, 2 current high, 3 current
 * low); its log (MSG_RESET_LOGINFO, MSG_GET_LOGINFO, REQ_LOG_FROM_IND answered by GET_LOG_IND) holds
 * the analog inputs that CFG_VARLOG logs, scaled by CFG_ANALOG, sampled when logging restarts and
 * then once every log period (CFG_GENERAL LOG_PERIOD) on the instrument's clock. The modem is
 * InstrumentModem's, but a firmware before Bjong 1.1.0 shows its CMD_TEST_MODEM on the display
 * as text: code 57 (msg_kpt_instrument_57, "Test modem") then "- CSQ: n - R: 0,r", r 2 while it
 * searches and 1 once registered, then CMD_OK (install it after InstrumentModem).
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LoggerNodeStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class InstrumentHidden {

    private final InstrumentStandIn instrument;
    private final boolean[] relays = new boolean[2];
    private final float[] events = new float[3];
    private final float[] totals = new float[4];
    private final float temperature = 23.5f, humidity = 48.0f, battery = 3.6f, pressure = 2.5f;
    /** The modem's signal quality (AT+CSQ) in the older firmware's modem test. */
    private final int csq = 17;
    private boolean digin5;
    private int caseState;
    private int resets;
    /** What the bench drives on AN1 and AN2: mA when current, V otherwise. */
    private final double[] analogs = new double[2];
    private final boolean[] analogCurrent = new boolean[2];
    private static final String[] CAL_POINTS = {"_LOW_V", "_HIGH_V", "_HIGH_C", "_LOW_C"};
    /** LOG_PERIOD codes, in minutes. */
    private static final int[] PERIOD_MINUTES = {1, 2, 3, 4, 5, 6, 10, 15, 20, 25, 30, 60, 120, 240, 360, 480, 720, 1440};
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private long sampledAt;

    private InstrumentHidden(InstrumentStandIn instrument) {
        this.instrument = instrument;
    }

    /** Registers the board's operations on the stand-in. */
    public static InstrumentHidden install(InstrumentStandIn s) {
        InstrumentHidden board = new InstrumentHidden(s);
        s.on(Operation.MSG_SET_RELAY, r -> {
            board.setRelays(r.payload());
            return s.ack();
        });
        s.on(Operation.MSG_SET_DEFAULT, r -> {
            synchronized (board) {
                board.resets++;
                board.relays[0] = board.relays[1] = false;
            }
            return s.reply(Operation.CMD_OK, null);
        });
        s.on(Operation.GET_REGVAR, r -> s.reply(r.op(), board.reading()));
        s.on(Operation.MSG_LED_ON, r -> s.ack());
        s.on(Operation.MSG_CLR_DIG_CNT, r -> {
            synchronized (board) {
                board.totals[r.payload()[0]] = 0;
            }
            return s.ack();
        });
        s.on(Operation.MSG_GET_DIGIN_5, r -> s.reply(r.op(), new byte[]{(byte) (board.digin5() ? 1 : 0)}));
        s.on(Operation.MSG_GET_CASE_STATE, r -> s.reply(r.op(), new byte[]{(byte) board.caseState()}));
        s.on(Operation.MSG_CAL_ANALOG, r -> {
            int input = r.payload()[0];
            s.set(AvailableStructs.CFG_CAL_ANALOG, "AI" + (input + 1) + CAL_POINTS[r.payload()[1]], board.count(input));
            return s.ack();
        });
        s.on(Operation.MSG_RESET_LOGINFO, r -> {
            board.restartLog();
            return s.ack();
        });
        s.on(Operation.MSG_GET_LOGINFO, r -> s.reply(r.op(), board.logInfo()));
        s.on(Operation.REQ_LOG_FROM_IND, r -> s.reply(Operation.GET_LOG_IND,
                board.records((int) HexUtil.byteArrayToLongUnsigned(HexUtil.littleEndian(r.payload())))));
        if (s.firmware.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) { // ordinal 10100, as Bjong Flow's 1.1.0
            s.on(Operation.CMD_TEST_MODEM, r -> java.util.List.of(board.display(2), board.display(1),
                    s.frame(Operation.CMD_OK, null)));
        }
        return board;
    }

    /** The modem test's line on the display, with the network registration state r. */
    private byte[] display(int registration) {
        String line = "$57$ - CSQ: " + csq + " - R: 0," + registration;
        return instrument.frame(Operation.ANSW_LCDMEM, line.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Relay 1 and relay 2, one byte each (1 closed, 0 open). */
    private synchronized void setRelays(byte[] payload) {
        relays[0] = payload[0] == 1;
        relays[1] = payload[1] == 1;
    }

    public synchronized boolean relay(int number) {
        return relays[number - 1];
    }

    /** How many factory resets it has done. */
    public synchronized int resets() {
        return resets;
    }

    /** What the bench drives on the event inputs 1 to 3 (a closed contact reads 1). */
    public synchronized void event(int number, boolean closed) {
        events[number - 1] = closed ? 1 : 0;
    }

    /** Pulses on each of the four digital inputs, counted by their totalisers. */
    public synchronized void pulses(int count) {
        for (int i = 0; i < totals.length; i++) {
            totals[i] += count;
        }
    }

    /** What the bench drives on digital input 5. */
    public synchronized void digin5(boolean closed) {
        digin5 = closed;
    }

    private synchronized boolean digin5() {
        return digin5;
    }

    /** The case switch as its sensor reads it (242 or more: open; 16 or less: closed). */
    public synchronized void caseState(int value) {
        caseState = value;
    }

    private synchronized int caseState() {
        return caseState;
    }

    /** What the bench drives on analog input 1 or 2: a current (mA) or a voltage (V). */
    public synchronized void analog(int number, boolean current, double level) {
        analogs[number - 1] = level;
        analogCurrent[number - 1] = current;
    }

    /** The 16-bit ADC count of an input (0-based): 3050 a mA through its shunt, 6540 a V. */
    private synchronized int count(int input) {
        return (int) Math.min(65535, Math.round(analogs[input] * (analogCurrent[input] ? 3050 : 6540)));
    }

    private synchronized void restartLog() throws Exception {
        log.reset();
        sampledAt = instrument.clockMillis();
        sample(sampledAt);
    }

    /** Takes the samples of the log periods elapsed since the last one. */
    private synchronized void catchUp() throws Exception {
        int code = (Integer) instrument.read(AvailableStructs.CFG_GENERAL).getValue("LOG_PERIOD");
        long period = PERIOD_MINUTES[Math.min(code, PERIOD_MINUTES.length - 1)] * 60_000L;
        while (log.size() > 0 && instrument.clockMillis() - sampledAt >= period) {
            sampledAt += period;
            sample(sampledAt);
        }
    }

    /** One record for each analog input CFG_VARLOG logs: its reading in CFG_ANALOG's scale. */
    private void sample(long at) throws Exception {
        Structure varlog = instrument.read(AvailableStructs.CFG_VARLOG);
        Structure scale = instrument.read(AvailableStructs.CFG_ANALOG);
        VarsUtil vars = VarsUtil.getUninitializedInstance(instrument.type, instrument.firmware);
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
        for (int i = 0; i < 2; i++) {
            VarsUtil.Var var = i == 0 ? VarsUtil.Var.AN1 : VarsUtil.Var.AN2;
            if (!(Boolean) varlog.getValue(var + "_0_LOG")) continue;
            String p = "ANALOG_" + i + "_";
            double low = (Double) scale.getValue(p + "INIZIO_SCALA"), high = (Double) scale.getValue(p + "FONDO_SCALA");
            double fraction = (Boolean) scale.getValue(p + "INPUT_4_20") ? (analogs[i] - 4) / 16 : analogs[i] / 10;
            LogDataStruct r = new LogDataStruct();
            r.setValue(LogDataStruct.FIELD_VAR_ID, vars.get(var).getVarLogId(), null);
            r.setValue(LogDataStruct.FIELD_YEAR, t.getYear() - 2000, null);
            r.setValue(LogDataStruct.FIELD_MIXED_1, (long) (t.getDayOfMonth() | t.getHour() << 5 | t.getMinute() << 10), null);
            r.setValue(LogDataStruct.FIELD_MIXED_2, (long) (t.getMonthValue() | t.getSecond() << 4), null);
            r.setValue(LogDataStruct.FIELD_VALUE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    .putFloat((float) (low + fraction * (high - low))).array(), null);
            log.writeBytes(r.getBytes());
        }
    }

    private synchronized byte[] logInfo() throws Exception {
        catchUp();
        LoggerNodeStruct info = new LoggerNodeStruct(instrument.type, instrument.firmware);
        info.setValue("END_INDEX", (long) log.size() / 10, null);
        info.setValue("START_INDEX", 0L, null);
        info.setValue("ROLLOVER", false, null);
        info.setValue("ACTIVE", true, null);
        return info.getBytes();
    }

    /** Up to 40 records from an index. */
    private synchronized byte[] records(int from) throws Exception {
        catchUp();
        byte[] all = log.toByteArray();
        int start = Math.min(all.length, from * 10);
        return java.util.Arrays.copyOfRange(all, start, Math.min(all.length, start + 400));
    }

    /** Its sensors' readings, in the record its firmware sends. */
    private synchronized byte[] reading() throws Exception {
        LetturaStruct l = new LetturaStruct(instrument.type, instrument.firmware);
        l.setValue(LetturaStruct.FIELD_BATT, battery, null);
        l.setValue(LetturaStruct.FIELD_HUM, humidity, null);
        l.setValue(LetturaStruct.FIELD_TEMP, temperature, null);
        l.setValue(LetturaStruct.FIELD_DI1T, totals[0], null);
        l.setValue(LetturaStruct.FIELD_DI2T, totals[1], null);
        l.setValue(LetturaStruct.FIELD_DI3T, totals[2], null);
        l.setValue(LetturaStruct.FIELD_DI4T, totals[3], null);
        l.setValue(LetturaStruct.FIELD_DIEV1, events[0], null);
        l.setValue(LetturaStruct.FIELD_DIEV2, events[1], null);
        l.setValue(LetturaStruct.FIELD_DIEV3, events[2], null);
        l.setValue(LetturaStruct.FIELD_PRESSION, pressure, null);
        return l.getBytes();
    }
}
