/*
 * Stand-in for the flow side of a flow instrument (Kaptor Mini Flow, Bjong Flow), added to an
 * InstrumentStandIn by install(s). Not part of the app. Its running variables (level, velocity,
 * flow, totals, sensor state) move with its clock and follow the configuration the app has written
 * (sensor type, offset, geometry, units); GET_REGVAR answers them. A test may hold its level still. Behind its RS485 port it plays a
 * TTFM flow meter: CMD_MENUFLOWMETER opens the meter's keypad menu, MSG_SET_FLOW_KEY(S) press its
 * keys and MSG_GET_FLOW_LCD reads its two 20-character display lines. The meter keeps the menu
 * values, its lock (code 8758), its totalisers, its language and its zero.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InstrumentFlow {

    private static final byte KEY_DN = 0x02, KEY_MENU = 0x06, KEY_UP = 0x0A, KEY_ENTER = 0x0D, KEY_CANC = 0x0E, KEY_ESC = 0x14;
    private static final String UNLOCK_CODE = "8758";
    private static final String[] LANGUAGES = {"English", "Deutsch", "Italiano", "Francais", "Espanol"};
    private static final int ITALIAN = 2;

    private final InstrumentStandIn instrument;
    private final Map<Integer, Window> windows = new LinkedHashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    private boolean attached = true;
    private Double stillLevel;
    private long last = System.currentTimeMillis();
    private double net, pos, neg, dayTotal;
    private double zeroCorrection;

    // the keypad
    private boolean menuMode;
    private int window = -1;
    private String goTo;
    private Edit edit;
    private boolean locked = true;
    private int language;
    private String refused;
    private long zeroStart = -1;
    private boolean zeroAsk;
    private boolean zeroDone;
    /** How long the meter's zero procedure takes. */
    private final long zeroMillis = 4000;

    private InstrumentFlow(InstrumentStandIn instrument) {
        this.instrument = instrument;
        menus();
    }

    /** Adds the flow side to a flow instrument's stand-in and gives it for the test to look at. */
    public static InstrumentFlow install(InstrumentStandIn s) throws Exception {
        InstrumentFlow f = new InstrumentFlow(s);
        f.configured();
        s.on(Operation.GET_REGVAR, r -> s.reply(r.op(), f.reading()));
        s.on(Operation.CMD_MENUFLOWMETER, r -> {
            f.enterMenu();
            return s.ack();
        });
        s.on(Operation.MSG_SET_FLOW_KEYS, r -> {
            f.press(r.payload());
            return s.ack();
        });
        s.on(Operation.MSG_SET_FLOW_KEY, r -> {
            f.press(r.payload());
            return s.ack();
        });
        s.on(Operation.MSG_GET_FLOW_LCD, r -> s.reply(r.op(), f.lcd().getBytes(StandardCharsets.ISO_8859_1)));
        return f;
    }

    /** Connects or disconnects the flow meter from the instrument's RS485 port. */
    public synchronized InstrumentFlow attached(boolean attached) {
        this.attached = attached;
        return this;
    }

    /** Holds the level its sensor measures still at that many mm (null: it moves again). */
    public synchronized InstrumentFlow level(Double mm) {
        stillLevel = mm;
        return this;
    }

    /** Sets the meter's display language (it comes in English), as from its language menu. */
    public synchronized InstrumentFlow language(String name) {
        language = Arrays.asList(LANGUAGES).indexOf(name);
        return this;
    }

    /** The value a meter menu holds: a Double, an Integer, or for a list the index of its item. */
    public synchronized Object value(int menu) {
        return values.get(menu);
    }

    /** The meter's totals (m3): net, positive, negative. */
    public synchronized double[] totals() {
        advance();
        return new double[]{net, pos, neg};
    }

    // ---------------------------------------------------------------------------------- the instrument

    /** What an installed flow instrument holds: a round 500 mm pipe, 100 mm critical level, its level in m with 3 decimals, Q in m3/h. */
    private void configured() throws Exception {
        edit(AvailableStructs.CFG_SENSOR, s -> {
            s.setValue("CRT_LEVEL", 100L, null);
            Structure sensor = s.getSubStructure("SENSOR", null);
            sensor.setValue("POS", 450, null);
            s.setSubStructValues("SENSOR", sensor, null);
            Structure geometry = s.getSubStructure("GEOMETRY", null);
            geometry.setValue("RADIUS", 250.0, null);
            geometry.setValue("HEIGHT", 500, null);
            quietly(() -> geometry.setValue("IDRAULIC_FACTOR", 1.0, null));
            quietly(() -> geometry.setValue("VELOCITY_FACTOR", 1.0, null));
            s.setSubStructValues("GEOMETRY", geometry, null);
        });
        edit(AvailableStructs.CFG_RS485_KDO, s -> {
            Object[] kdo = {"V_SOUND", 1483, "BEAM_ANGLE", 450, "SEND_FREQUENCY", 1000, "V_MIN", -6000, "V_MAX", 6000,
                    "DAMPING", 10, "BUFFER_SIZE", 200, "MIN_Q_DIR", 20, "PEAK_WIDTH", 20, "MIN_Q_HP", 20, "PERMANENCE", 5,
                    "AMPLIFICATION", 550, "CTRL_BITS", 7};
            for (int i = 0; i < kdo.length; i += 2) s.setValue((String) kdo[i], kdo[i + 1], null);
        });
        edit(AvailableStructs.CFG_VARLOG, s -> {
            Structure level = s.getSubStructure("L1", null);
            level.setValue("UM", "m", null);
            level.setValue("N_DECIMALI", 3, null);
            s.setSubStructValues("L1", level, null);
            Structure q = s.getSubStructure("Q", null);
            q.setValue("UM", "mc/h", null); // the meter's unit (menu 31), as the TTFM screen writes it
            s.setSubStructValues("Q", q, null);
        });
    }

    private interface Change {
        void on(Structure s) throws Exception;
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void quietly(Step step) {
        try {
            step.run();
        } catch (Exception absent) {
            // not in this firmware's layout
        }
    }

    private void edit(AvailableStructs struct, Change change) throws Exception {
        if (instrument.memory(struct) == null) return;
        Structure s = instrument.read(struct);
        change.on(s);
        instrument.store(struct, s.getBytes());
    }

    private int sensorType() {
        try {
            return (Integer) instrument.read(AvailableStructs.CFG_HW).getValue("SENSOR_TYPE");
        } catch (Exception e) {
            return 0;
        }
    }

    /** The running variables, as GET_REGVAR gives them. */
    private synchronized byte[] reading() throws Exception {
        advance();
        LetturaStruct r = new LetturaStruct(instrument.type, instrument.firmware);
        r.setValues(new byte[r.getSize()]);
        r.setValue("BATTERIA", 3.61f, null);
        r.setValue("UMIDITA", 38f, null);
        r.setValue("TEMP", 21.5f, null);
        int type = sensorType();
        Map<String, Float> flow = new HashMap<>();
        if (type == 0 || !attached) {
            r.setValue("SENSOR_STATE", "NSP", null);
            for (String f : new String[]{"FLOW", "VEL", "MIX1", "MIX2", "MIX3"}) flow.put(f, Float.POSITIVE_INFINITY);
        } else if (type == 1) {
            r.setValue("SENSOR_STATE", "OK", null);
            double level = levelMm();
            double v = dopplerVelocity();
            Structure sensor = instrument.read(AvailableStructs.CFG_SENSOR);
            int offset = (Integer) sensor.getSubStructure("SENSOR", null).getValue("OFFSET");
            flow.put("MIX1", (float) ((level + offset) / 1000.0));
            flow.put("VEL", (float) v);
            flow.put("FLOW", (float) toUnits(dopplerFlow(), general("VOLUME_MEAS_UNIT"), general("TIME_MEAS_UNIT")));
            // The second and third mixed variables are fixed numbers here; only level, velocity,
            // flow and the totals move.
            flow.put("MIX2", 14.2f);
            flow.put("MIX3", 87f);
            flow.put("LS1", (float) (level / 1000.0));
        } else {
            r.setValue("SENSOR_STATE", "OK", null);
            int units = (Integer) values.get(31);
            flow.put("FLOW", (float) toUnits(ttfmFlow(), units / 100, units % 100));
            flow.put("VEL", (float) ttfmVelocity());
            // Through the meter these mixed variables are also fixed, except MIX3, which carries
            // the day's total that advance accumulates.
            flow.put("MIX1", 100.2f);
            flow.put("MIX2", 78f);
            flow.put("MIX3", (float) dayTotal);
        }
        flow.put("NET", (float) net);
        flow.put("POS", (float) pos);
        flow.put("NEG", (float) neg);
        byte[] bytes = r.getBytes();
        for (Map.Entry<String, Float> e : flow.entrySet()) putFloat(r, bytes, e.getKey(), e.getValue());
        return bytes;
    }

    /** Writes a float at its field's place (setValue refuses an infinite one, which the device sends). */
    private static void putFloat(Structure s, byte[] bytes, String name, float value) {
        int at = 0;
        for (Field f : s.getFields()) {
            int size = f.getFieldType().getSize() * f.getSize();
            if (f.getName().equals(name)) {
                int bits = Float.floatToIntBits(value);
                for (int i = 0; i < 4; i++) {
                    int shift = f.getFieldFormat().isLittleEndian() ? 8 * i : 8 * (3 - i);
                    bytes[at + i] = (byte) (bits >>> shift);
                }
                return;
            }
            at += size;
        }
    }

    private int general(String field) {
        try {
            return (Integer) instrument.read(AvailableStructs.CFG_GENERAL).getValue(field);
        } catch (Exception e) {
            return 0;
        }
    }

    /** m3/s in a volume (0 m3, 1 l) per time (0 s, 1 min, 2 h) unit. */
    private static double toUnits(double m3s, int volume, int time) {
        double v = volume == 1 ? m3s * 1000 : m3s;
        return time == 2 ? v * 3600 : time == 1 ? v * 60 : v;
    }

    private static double wave(double mean, double amplitude, double periodSeconds) {
        // Every moving quantity is a sine of the wall clock, which restarts its phase each hour;
        // nothing here is measured, so the same instant always gives the same value.
        return mean + amplitude * Math.sin(2 * Math.PI * (System.currentTimeMillis() % 3_600_000L) / 1000.0 / periodSeconds);
    }

    private double levelMm() {
        return stillLevel != null ? stillLevel : wave(350, 40, 120);
    }

    private double dopplerVelocity() {
        return wave(0.8, 0.1, 45);
    }

    private double factor(Structure geometry, String field) {
        try {
            return (Double) geometry.getValue(field);
        } catch (Exception absent) {
            return 1;
        }
    }

    /** Velocity times the wetted section of the configured geometry, in m3/s. */
    private double dopplerFlow() throws Exception {
        Structure all = instrument.read(AvailableStructs.CFG_SENSOR);
        Structure g = all.getSubStructure("GEOMETRY", null);
        Structure custom = all.getSubStructure("CUSTOM_PIPE", null);
        double h = levelMm(), area = 0, step = h / 50;
        for (int i = 0; i < 50; i++) area += width(g, custom, (i + 0.5) * step) * step;
        return dopplerVelocity() * factor(g, "VELOCITY_FACTOR") * area / 1e6 * factor(g, "IDRAULIC_FACTOR");
    }

    /** The section's width (mm) at a height (mm) above its bottom. */
    private static double width(Structure g, Structure custom, double y) throws Exception {
        int type = (Integer) g.getValue("PIPE_TYPE");
        double r = (Double) g.getValue("RADIUS");
        switch (type) {
            case 1:
                return (Integer) g.getValue("GBASE");
            case 2: {
                double lo = (Integer) g.getValue("B_MINOR"), hi = (Integer) g.getValue("B_MAJOR"), h = (Integer) g.getValue("HEIGHT");
                return h <= 0 ? hi : lo + (hi - lo) * Math.min(y, h) / h;
            }
            case 3:
                return y >= r ? 2 * r : 2 * Math.sqrt(Math.max(0, r * r - (y - r) * (y - r)));
            case 6: {
                int n = (Integer) custom.getValue("N_POINTS");
                for (int i = 1; i < n; i++) {
                    double y0 = (Long) custom.getValue("LEVEL_" + (i - 1)), y1 = (Long) custom.getValue("LEVEL_" + i);
                    double w0 = (Long) custom.getValue("WIDTH_" + (i - 1)), w1 = (Long) custom.getValue("WIDTH_" + i);
                    if (y <= y1 && y1 > y0) return w0 + (w1 - w0) * (y - y0) / (y1 - y0);
                }
                return n > 0 ? (Long) custom.getValue("WIDTH_" + (n - 1)) : 0;
            }
            default:
                return y > 2 * r ? 0 : 2 * Math.sqrt(Math.max(0, r * r - (y - r) * (y - r)));
        }
    }

    /** What the meter's transducers measure, before its zero is taken off. */
    private double rawVelocity() {
        return wave(1.2, 0.05, 30) + 0.004;
    }

    private double ttfmVelocity() {
        double v = rawVelocity() - zeroCorrection;
        return Math.abs(v) < (Double) values.get(41) ? 0 : v;
    }

    /** m3/s through the meter's pipe, its scale factor applied. */
    private double ttfmFlow() {
        double d = (Double) values.get(13) / 1000;
        return ttfmVelocity() * Math.PI * d * d / 4 * (Double) values.get(45);
    }

    /** Lets the totalisers count what flowed since the last look. */
    private void advance() {
        long now = System.currentTimeMillis();
        double dt = (now - last) / 1000.0;
        last = now;
        int type = sensorType();
        double q;
        try {
            q = type == 2 && attached ? ttfmFlow() : type == 1 && attached ? dopplerFlow() : 0;
        } catch (Exception e) {
            q = 0;
        }
        boolean ttfm = type == 2;
        if (!ttfm || on(34)) net += q * dt;
        if (!ttfm || on(35)) pos += Math.max(q, 0) * dt;
        if (!ttfm || on(36)) neg += Math.max(-q, 0) * dt;
        dayTotal += q * dt;
    }

    private boolean on(int tote) {
        return (Integer) values.get(tote) == 1;
    }

    // ---------------------------------------------------------------------------------- the meter's menus

    private enum Kind {NUMBER, INTEGER, LIST, UNITS, READ_ONLY, LANGUAGE, LOCK, RESET, ZERO}

    private static final class Window {
        final String label;
        final Kind kind;
        final String unit;
        final Map<Integer, String> items;

        Window(String label, Kind kind, String unit, Map<Integer, String> items) {
            this.label = label;
            this.kind = kind;
            this.unit = unit;
            this.items = items;
        }
    }

    /** An entry in progress: what has been typed, the item chosen, its stage. */
    private static final class Edit {
        final StringBuilder typed = new StringBuilder();
        int item;
        int stage;
        int volume;
    }

    private void number(int n, String label, String unit, double value) {
        windows.put(n, new Window(label, Kind.NUMBER, unit, null));
        values.put(n, value);
    }

    private void list(int n, String label, int value, String... items) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (String item : items) {
            int dot = item.indexOf('|');
            m.put(Integer.parseInt(item.substring(0, dot)), item.substring(dot + 1));
        }
        windows.put(n, new Window(label, Kind.LIST, null, m));
        values.put(n, value);
    }

    private void menus() {
        number(10, "CIRCONFERENZA TUBO", "mm", 314.2);
        number(11, "DIAMETRO ESTER. TUBO", "mm", 100.0);
        number(12, "SPESSORE DEL TUBO", "mm", 4.0);
        number(13, "DIAMETRO INTER. TUBO", "mm", 92.0);
        list(14, "MATERIALE DEL TUBO", 0, "0|0. ACCIAIO CARBONIO", "1|1. ACCIAIO INOX", "2|2. GHISA", "3|3. FERRO DOLCE",
                "4|4. RAME", "5|5. PVC-POLIVINILCL.", "6|6. ALLUMINIO", "7|7. FIBROCEMENTO-AMI", "8|8. FIBRA VETROEPOXY",
                "9|9. ALTRI MATERIALI");
        number(15, "VEL.SUONO MAT. TUBO", "m/s", 3206.0);
        list(16, "MATER. RIV. INTERNO", 0, "0|0. NESSUN RIV.INTER", "1|1. CATRAME EPOSSID.", "2|2. GOMMA",
                "3|3.MALTA-RIV.CEMENTO", "4|4. POLIPROPILENE", "5|5. POLISTIROLO", "6|6. POLISTIRENE", "7|7. POLIESTERE",
                "8|8. PE-POLIETILENE", "9|EBANITE-GOMMA DURA", "10|10.  TEFLON", "11|11. ALTRI MATERIALI");
        number(17, "VEL. SUONO RIVESTIM.", "m/s", 2500.0);
        number(18, "SPSSORE RIVESTIMENTO", "mm", 0.0);
        list(20, "TIPO DI LIQUIDO  [20", 0, "0|0. ACQUA NORMALE", "1|1. ACQUA DI MARE", "2|2. KEROSENE", "3|3. BENZINA",
                "4|4. OLIO COMBUSTIB.", "5|5. PETROLIO GREZZO", "6|6. PROPANO", "7|7. BUTANO", "8|8. ALTRI LIQUIDI",
                "9|9. GASOLIO", "10|10. OLIO RICINO", "11|11. OLIO ARACHIDI", "12|12. BENZINA #90", "13|13. BENZINA #93",
                "14|14. ALCOOL", "15|ACQUA CALDA A 125C");
        number(21, "VEL. SUONO NEL LIQ.", "m/s", 1482.0);
        list(23, "TIPO DI TRASDUTTORI", 16, "0|0. INSERZIONE STD", "1|1. CLAMP-ON STD", "2|2. INSERZIONE C",
                "3|3. INSERZIONE STD-B", "4|4. CLAMP-ON M2", "5|5. INSERZIONE B(45)", "6|6. CLAMP-ON PI", "7|7. CLAMP-ON S",
                "8|8. CLAMP-ON M", "9|9. CLAMP-ON L", "10|10.  CLAMP-ON HS", "11|11.  CLAMP-ON HM", "12|12.  CLAMP-ON M1",
                "13|13.  CLAMP-ON S1", "14|14.  CLAMP-ON L1", "15|15.  INSERZIONE PI", "16|16.  CLAMP-ON TM-1",
                "17|17.  INSERZ. TC-1", "18|18.  CLAMP-ON TS-1", "19|19.  CLAMP-ON TS-2", "20|20.  CLAMP-ON TL-1");
        list(24, "MONTAGGIO TRASDUTT.", 0, "0|0. MONTAGGIO A V", "1|1. MONTAGGIO A Z", "2|2. MONT.N TUBI<DN50",
                "3|3. MONT.W TUBI<DN20");
        windows.put(25, new Window("DISTAN. MONT.TRASDUT", Kind.READ_ONLY, "mm", null));
        list(28, "HOLD PER BASSO SEGN.", 1, "0|NO", "1|SI");
        windows.put(29, new Window("SETTAGGIO TUBO VUOTO", Kind.INTEGER, "", null));
        values.put(29, 0);
        list(30, "SEL. UNITA'MISURA", 0, "0|0. METRICO", "1|1. INGLESE");
        windows.put(31, new Window("UNITA'MIS. Q ISTANT.", Kind.UNITS, null, null));
        values.put(31, 2);
        list(33, "FATT.MOLTIP.TOTALIZ.", 3, "0|0.   x0.001(1e-3)", "1|1.   x0.01", "2|2.   x0.1", "3|3.   x1", "4|4.   x10",
                "5|5.   x100", "6|6.   x1000", "7|7.   x10000(1E+4)");
        list(34, "TOTALIZZAZ.NETTA TOT", 1, "0|SPENTO", "1|ACCESO");
        list(35, "TOTALIZZAZ. POSITIVA", 1, "0|SPENTO", "1|ACCESO");
        list(36, "TOTALIZZAZ. NEGATIVA", 1, "0|SPENTO", "1|ACCESO");
        windows.put(37, new Window("AZZERA TOTALIZZATORI", Kind.RESET, null, null));
        windows.put(39, new Window(null, Kind.LANGUAGE, null, null));
        windows.put(40, new Window("SMORZAMENTO SEGNALE", Kind.INTEGER, "sec", null));
        values.put(40, 10);
        number(41, "CUTOFF BASSA PORTATA", "m/s", 0.03);
        windows.put(42, new Window("SETTAGGIO ZERO", Kind.ZERO, null, null));
        number(45, "FATTORE DI SCALA", "", 1.0);
        windows.put(47, new Window("BLOCCO SISTEMA", Kind.LOCK, null, null));
        list(55, "IMPOSTAZ. USCITA mA", 0, "0|0. 4-20mA", "1|1. 0-20mA", "2|2. 0-20mA RS232", "3|3. 4-20mA VELOC.",
                "4|4. 20-4-20mA", "5|5. 0-4-20mA", "6|6. 20-0-20mA");
        number(56, "VALORE RIF. A  4mA", "m3/h", 0.0);
        number(57, "VALORE RIF.  A 20mA", "m3/h", 100.0);
    }

    private static final String[] VOLUMES = {"m3", "l"};
    private static final String[] TIMES = {"s", "m", "h"};
    /** Sound speed (m/s) of each liquid of menu 20; 8 is the one typed in menu 21. */
    private static final double[] LIQUID_SPEEDS = {1482, 1522, 1324, 1250, 1290, 1290, 1000, 1100, 0, 1380, 1477, 1472, 1300,
            1310, 1144, 1550};

    /** Transducer spacing (mm) for the pipe, the liquid and the mounting, from the refraction of a 45-degree wedge. */
    private double spacing() {
        int liquid = (Integer) values.get(20);
        double c = liquid == 8 ? (Double) values.get(21) : LIQUID_SPEEDS[liquid];
        double sin = Math.min(0.99, c / 2720.0 * Math.sin(Math.toRadians(45)));
        double tan = sin / Math.sqrt(1 - sin * sin);
        double[] traverses = {1, 0.5, 1.5, 2};
        return (Double) values.get(13) * tan * traverses[(Integer) values.get(24)];
    }

    // ---------------------------------------------------------------------------------- the keypad

    private synchronized void enterMenu() {
        menuMode = true;
        window = -1;
        goTo = null;
        edit = null;
    }

    private synchronized void press(byte[] keys) {
        if (!menuMode || !attached) return;
        for (byte k : keys) key(k);
    }

    private void key(byte k) {
        refused = null;
        if (zeroStart >= 0 || zeroAsk || zeroDone) {
            zeroKey(k);
            return;
        }
        if (k == KEY_MENU) {
            edit = null;
            goTo = "";
            return;
        }
        if (goTo != null) {
            if (k >= '0' && k <= '9') {
                goTo += (char) k;
                if (goTo.length() == 2) show(Integer.parseInt(goTo));
            } else if (k == KEY_ENTER && goTo.length() == 1) {
                show(Integer.parseInt(goTo));
            } else if (k == KEY_ESC) {
                goTo = null;
            }
            return;
        }
        if (k == KEY_ESC) {
            if (edit != null) {
                edit = null;
            } else {
                menuMode = false; // back to the flow display; the lock closes again
                window = -1;
                locked = true;
            }
            return;
        }
        Window w = windows.get(window);
        if (w == null) return;
        if (edit == null) {
            if (k == KEY_ENTER) begin(w);
            return;
        }
        editKey(w, k);
    }

    private void show(int n) {
        window = n;
        goTo = null;
        edit = null;
    }

    private void begin(Window w) {
        if (w.kind == Kind.READ_ONLY) return;
        if (locked && w.kind != Kind.LOCK && w.kind != Kind.LANGUAGE) {
            refused = "*** BLOCCATO ***";
            return;
        }
        if (w.kind == Kind.ZERO) {
            if (Math.abs(rawVelocity()) > 0.05) zeroAsk = true;
            else zeroStart = System.currentTimeMillis();
            return;
        }
        edit = new Edit();
        if (w.kind == Kind.LIST) edit.item = (Integer) values.get(window);
        if (w.kind == Kind.LANGUAGE) edit.item = language;
        if (w.kind == Kind.UNITS) edit.volume = (Integer) values.get(31) / 100;
    }

    private void editKey(Window w, byte k) {
        switch (w.kind) {
            case NUMBER:
            case INTEGER:
            case LOCK:
                if (k >= '0' && k <= '9' || k == '.') edit.typed.append((char) k);
                else if (k == KEY_DN && w.kind == Kind.NUMBER) edit.typed.append('-');
                else if (k == KEY_CANC && edit.typed.length() > 0) edit.typed.setLength(edit.typed.length() - 1);
                else if (k == KEY_ENTER) {
                    store(w, edit.typed.toString());
                    edit = null;
                }
                return;
            case LIST:
                if (k >= '0' && k <= '9' && w.items.containsKey(k - '0')) edit.item = k - '0';
                else if (k == KEY_DN && w.items.containsKey(edit.item + 1)) edit.item++;
                else if (k == KEY_UP && w.items.containsKey(edit.item - 1)) edit.item--;
                else if (k == KEY_ENTER) {
                    values.put(window, edit.item);
                    edit = null;
                }
                return;
            case LANGUAGE:
                if (k == KEY_DN) edit.item = (edit.item + 1) % LANGUAGES.length;
                else if (k == KEY_UP) edit.item = (edit.item + LANGUAGES.length - 1) % LANGUAGES.length;
                else if (k == KEY_ENTER) {
                    language = edit.item;
                    edit = null;
                }
                return;
            case UNITS:
                if (k >= '0' && k <= '9') {
                    int d = k - '0';
                    if (edit.stage == 0 && d < VOLUMES.length) edit.volume = d;
                    if (edit.stage == 1 && d < TIMES.length) edit.item = d;
                } else if (k == KEY_ENTER && edit.stage == 0) {
                    edit.stage = 1;
                    edit.item = (Integer) values.get(31) % 100;
                } else if (k == KEY_ENTER) {
                    values.put(31, edit.volume * 100 + edit.item);
                    edit = null;
                }
                return;
            case RESET:
                if (k == '0' || k == '1') edit.item = k - '0';
                else if (k == KEY_ENTER && edit.item == 1 && edit.stage == 0) {
                    edit.stage = 1;
                    edit.item = 0;
                } else if (k == KEY_ENTER) {
                    if (edit.item == 1) {
                        advance();
                        net = pos = neg = 0;
                    }
                    edit = null;
                }
                return;
            default:
        }
    }

    private void store(Window w, String typed) {
        try {
            if (w.kind == Kind.LOCK) {
                if (UNLOCK_CODE.equals(typed)) locked = false;
            } else if (w.kind == Kind.INTEGER) {
                values.put(window, Integer.parseInt(typed));
            } else {
                values.put(window, Double.parseDouble(typed));
            }
        } catch (NumberFormatException e) {
            refused = "VALORE NON VALIDO";
        }
    }

    /** The zero procedure: confirm a flowing pipe, count down, take the measured velocity as no flow. */
    private void zeroKey(byte k) {
        if (zeroAsk) {
            if (k == KEY_ENTER) zeroStart = System.currentTimeMillis();
            zeroAsk = false;
            return;
        }
        if (k == KEY_ESC || k == KEY_MENU) {
            zeroStart = -1;
            zeroDone = false;
            key(k);
        }
    }

    private void zeroProgress() {
        if (zeroStart >= 0 && System.currentTimeMillis() - zeroStart >= zeroMillis) {
            zeroCorrection = rawVelocity(); // what flows while it counts is taken as no flow
            zeroStart = -1;
            zeroDone = true;
        }
    }

    // ---------------------------------------------------------------------------------- the display

    private static String line(String text) {
        String t = text == null ? "" : text;
        return t.length() >= 20 ? t.substring(0, 20) : String.format("%-20s", t);
    }

    private static String number(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private String label(int n, Window w) {
        if (w.kind == Kind.LANGUAGE) return language == ITALIAN ? "Language   LINGUA" : "Language   DIL";
        return language == ITALIAN ? w.label : String.format(Locale.ROOT, "MENU %02d", n);
    }

    /** The two display lines, 40 characters. */
    private synchronized String lcd() {
        if (!attached) return line("$40$") + line("");
        advance();
        zeroProgress();
        if (zeroAsk) return line("Q NO IN STOP") + line(" ENT=SI   ESC=NO");
        if (zeroStart >= 0 || zeroDone) {
            String q = number(Math.round(toUnits(ttfmFlow(), 0, 2) * 1000) / 1000.0) + "m3/h";
            long left = zeroDone ? 0 : (zeroMillis - (System.currentTimeMillis() - zeroStart) + 999) / 1000;
            return String.format(Locale.ROOT, "PORT.%-13.13s*R", q)
                    + (zeroDone ? "SETTAGG. ZERO FINITO" : String.format(Locale.ROOT, "ZERO IN CORSO     %02d", left));
        }
        if (goTo != null) return line("MENU " + goTo + "_") + line("");
        if (!menuMode || window < 0) {
            int units = (Integer) values.get(31);
            return line(String.format(Locale.ROOT, "Q %.3f %s/%s", toUnits(ttfmFlow(), units / 100, units % 100),
                    VOLUMES[units / 100], TIMES[units % 100])) + line(String.format(Locale.ROOT, "NET %.3f m3", net));
        }
        Window w = windows.get(window);
        if (w == null) return line(String.format(Locale.ROOT, "MENU %02d", window)) + line("");
        return line(label(window, w)) + line(refused != null ? " " + refused : valueLine(w));
    }

    private String valueLine(Window w) {
        Object v = values.get(window);
        switch (w.kind) {
            case NUMBER:
                return edit != null ? " " + edit.typed + "_" : " " + number((Double) v) + " " + w.unit;
            case INTEGER:
                return edit != null ? " " + edit.typed + "_" : " " + v + " " + w.unit;
            case READ_ONLY:
                return " " + number(Math.round(spacing() * 10) / 10.0) + " " + w.unit;
            case LIST:
                return " " + w.items.get(edit != null ? edit.item : (Integer) v);
            case LANGUAGE:
                return " " + LANGUAGES[edit != null ? edit.item : language];
            case UNITS: {
                int units = (Integer) v;
                if (edit == null) return " " + VOLUMES[units / 100] + "/" + TIMES[units % 100];
                return edit.stage == 0 ? " " + edit.volume + ". " + VOLUMES[edit.volume] : " " + edit.item + ". /" + TIMES[edit.item];
            }
            case LOCK:
                if (edit != null) return " " + "*".repeat(edit.typed.length()) + "_";
                return locked ? "oooo  BLOCCATO  oooo" : "oooo SBLOCCATO  oooo";
            case RESET:
                if (edit == null) return " ENT PER AZZERARE";
                return (edit.stage == 0 ? " AZZERARE? " : " CONFERMA? ") + (edit.item == 1 ? "1. SI" : "0. NO");
            case ZERO:
                return " ENT PER AVVIARE";
            default:
                return "";
        }
    }
}
