/*
 * Stand-in for a KPT data logger (Kaptor Mini / Bjong), the instrument the app configures over Wi-Fi.
 * Not part of the app: tests start it in-process, StartApp starts it for the README's start, and
 * `main` runs it alone. It listens on a loopback address (UDP and TCP, same port; under a TCP SSID
 * it takes no datagram), speaks the frame that InstrumentPacket builds, keeps its structures in
 * memory at the sizes the app's own structure classes give for its type and firmware, and answers
 * each operation through a handler that the dispatch table holds (add one with on(op, handler)).
 * A reboot (MSG_SET_PASSWORD's, or a command's) brings its access point back with the PWD_WIFI it
 * holds and the SSID of the transport its firmware speaks.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.TypeModem;
import it.galvezo.easysetup.service.kpt.TypePressureSensor;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;
import it.galvezo.easysetup.util.kpt.InstrumentWifiNetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class InstrumentStandIn implements AutoCloseable {

    /** Same-host UDP: the app binds 0.0.0.0 on the instrument's port, so the stand-in takes another loopback address. */
    public static final String DEFAULT_ADDRESS = "127.0.0.2";
    public static final int DEFAULT_PORT = 9000;
    public static final String DEFAULT_TYPE = "BJONG STND";
    public static final String DEFAULT_FIRMWARE = "BJONG STND 1.3.12-V1R1";
    public static final String DEFAULT_SSID = "BJONG-0A1B2C3D4E5F";
    /** Its Wi-Fi passphrase, kept in CFG_HW PWD_WIFI; the phone's radio checks it on joining. */
    public static final String DEFAULT_WIFI_PASSWORD = "kptwifi01";
    /** How long a reboot keeps it off the air, in ms. */
    public static final long REBOOT_MILLIS = 1500;

    /** One request as it arrived: its operation, the id it carries and its payload. */
    public record Request(Operation op, byte[] id, byte[] payload) {}

    /** Answers a request with the frames to send back, in order (none for silence). */
    public interface Handler {
        List<byte[]> answer(Request request) throws Exception;
    }

    public final String typeName;
    public final Instrument type;
    public volatile FwInfo firmware;
    /** Its access point's SSID and passphrase: on each boot, the transport its firmware speaks and the PWD_WIFI it holds. */
    public volatile String ssid;
    public final byte[] id;
    public volatile String wifiPassword;

    private final Map<Operation, Handler> handlers = new HashMap<>();
    private final Map<AvailableStructs, byte[]> memory = new EnumMap<>(AvailableStructs.class);
    private final List<Operation> received = new ArrayList<>();
    private long clockOffsetMs;
    private PrintStream log;
    private int reboots;
    private boolean poweredOff;

    private DatagramSocket udp;
    private ServerSocket tcp;
    private final List<Socket> clients = new ArrayList<>();

    /** The defaults: a Bjong Standard on firmware 1.3.12, SSID BJONG-0A1B2C3D4E5F (TCP). */
    public InstrumentStandIn() throws Exception {
        this(DEFAULT_TYPE, DEFAULT_FIRMWARE, DEFAULT_SSID, null);
    }

    /**
     * type is one of Instrument's fwName texts, firmware a mnemonic FwUtil accepts; id (12 hex
     * digits) defaults to the last 12 characters of the SSID, as the app reads it.
     */
    public InstrumentStandIn(String type, String firmware, String ssid, String id) throws Exception {
        this.typeName = type;
        this.type = Instrument.getInstrumentByFwName(type);
        this.firmware = FwUtil.getFwInfoFromMnemonic(firmware);
        this.ssid = ssid;
        this.id = HexUtil.hexStringToByteArray(id != null ? id : ssid.substring(ssid.length() - 12));
        this.wifiPassword = DEFAULT_WIFI_PASSWORD;
        factoryState();
        standardHandlers();
    }

    // ---------------------------------------------------------------------------------- API

    /** Sets (or replaces) the handler of an operation. */
    public synchronized InstrumentStandIn on(Operation op, Handler handler) {
        handlers.put(op, handler);
        return this;
    }

    /** A copy of the bytes it holds for a structure, or null when its firmware has no such structure. */
    public synchronized byte[] memory(AvailableStructs struct) {
        byte[] bytes = memory.get(struct);
        return bytes == null ? null : bytes.clone();
    }

    /** What it holds for a structure, decoded by the app's own structure class. */
    public Structure read(AvailableStructs struct) throws Exception {
        Structure s = newStructure(struct);
        s.setValues(memory(struct));
        return s;
    }

    /** The operations of the requests received so far, in order. */
    public synchronized List<Operation> received() {
        return new ArrayList<>(received);
    }

    /** A frame from this instrument: op with the payload as it goes on the wire. */
    public byte[] frame(Operation op, byte[] payload) {
        Structure s = new EmptyStruct();
        if (payload != null && payload.length > 0) {
            s = new RawStruct(payload.length);
            s.setValues(payload);
        }
        return new InstrumentPacket(0, op, id, s).getBytes();
    }

    public List<byte[]> reply(Operation op, byte[] payload) {
        return List.of(frame(op, payload));
    }

    public List<byte[]> ack() {
        return reply(Operation.ACK, null);
    }

    /** Replaces what it holds for a structure, as the instrument's own work (a command, a reset) changes it. */
    public synchronized void store(AvailableStructs struct, byte[] bytes) {
        memory.put(struct, bytes.clone());
    }

    /** Its clock now, in ms since the epoch (what it stamps its own work with). */
    public synchronized long clockMillis() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /** Sets its clock, as SET_DATA does. */
    public synchronized void clockMillis(long millis) {
        clockOffsetMs = millis - System.currentTimeMillis();
    }

    /** The way back to a request's sender, for frames a handler sends after it has returned (keep-alive, progress). */
    public interface Link {
        void send(byte[] frame) throws IOException;
    }

    private final ThreadLocal<Link> link = new ThreadLocal<>();

    /** The link of the request being answered (call it from a handler). */
    public Link link() {
        return link.get();
    }

    /** Takes bytes that are no frame of the app's (e.g. modem-file blocks): how many it took (answering into answers), 0 when not its own, -1 to wait for more. */
    public interface RawTaker {
        int take(byte[] data, int from, List<byte[]> answers);
    }

    private final List<RawTaker> rawTakers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Offers what arrives to taker (after those added before) before it is read as frames. */
    public InstrumentStandIn onRaw(RawTaker taker) {
        rawTakers.add(taker);
        return this;
    }

    /** Prints each request and answer there (null: quiet). */
    public InstrumentStandIn log(PrintStream out) {
        this.log = out;
        return this;
    }

    /** Starts listening; port 0 takes a free port (read it back with port()). */
    public InstrumentStandIn start(String address, int port) throws IOException {
        InetAddress host = InetAddress.getByName(address);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, port));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, udp.getLocalPort()));
        thread("udp", this::serveUdp);
        thread("tcp", this::acceptTcp);
        return this;
    }

    public InstrumentStandIn start() throws IOException {
        return start(DEFAULT_ADDRESS, 0);
    }

    public String address() {
        return udp.getLocalAddress().getHostAddress();
    }

    public int port() {
        return udp.getLocalPort();
    }

    /** The BSSID its access point shows, as the app derives the id from it. */
    public String bssid() {
        return HexUtil.byteArrayToHexString(id, true).trim().replace(' ', ':').toLowerCase();
    }

    /**
     * Goes off the air now (its links dropped) for REBOOT_MILLIS, then boots where it was: its
     * access point takes the PWD_WIFI it holds and the SSID of the transport its firmware speaks.
     */
    public synchronized void reboot() {
        String address = address();
        int port = port();
        close();
        reboots++;
        thread("reboot", () -> {
            try {
                Thread.sleep(REBOOT_MILLIS);
                synchronized (this) {
                    try {
                        wifiPassword = (String) read(AvailableStructs.CFG_HW).getValue("PWD_WIFI");
                    } catch (Exception noneKept) {
                        // its firmware keeps no Wi-Fi password: the old one stays
                    }
                    if (ssid.startsWith("BJONG")) ssid = (FwFunctionAvailabilityUtil.supportsWiFiTcp(type, firmware) ? "BJONG-" : "BJONG_") + ssid.substring(6);
                    if (!poweredOff) start(address, port);
                }
            } catch (Exception e) {
                if (log != null) log.println("[instrument] reboot: " + e);
            }
        });
    }

    /** Whether it is on the air (neither off for a reboot nor closed). */
    public synchronized boolean onAir() {
        return udp != null && !udp.isClosed();
    }

    /** How many times it has rebooted. */
    public synchronized int reboots() {
        return reboots;
    }

    /** Switches it off for good (a reboot under way does not bring it back). */
    public synchronized void powerOff() {
        poweredOff = true;
        close();
    }

    @Override
    public synchronized void close() {
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
            for (Socket s : clients) s.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Arguments: type, firmware mnemonic, SSID, id, address, port (each optional, in that order; ""
     * keeps the default). The app's structure classes read their texts from an Android context, so
     * the stand-in runs under Robolectric's runner; it stops when the process is ended.
     */
    public static void main(String[] args) {
        System.setProperty("instrument.standin.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Main.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Main {
        @Test
        public void run() throws Exception {
            String[] a = Arrays.copyOf(System.getProperty("instrument.standin.args").split("\n", -1), 6);
            for (int i = 0; i < a.length; i++) if (a[i] != null && a[i].isEmpty()) a[i] = null;
            InstrumentStandIn s = new InstrumentStandIn(a[0] != null ? a[0] : DEFAULT_TYPE,
                    a[1] != null ? a[1] : DEFAULT_FIRMWARE, a[2] != null ? a[2] : DEFAULT_SSID, a[3]);
            s.log(System.out).start(a[4] != null ? a[4] : DEFAULT_ADDRESS, a[5] != null ? Integer.parseInt(a[5]) : DEFAULT_PORT);
            System.out.println("instrument " + s.type.getLabel() + " " + s.firmware.getFullMnemonic() + " SSID " + s.ssid
                    + " id " + HexUtil.byteArrayToHexString(s.id, false) + " on " + s.address() + ":" + s.port() + " (UDP, TCP)");
            Thread.currentThread().join();
        }
    }

    // ---------------------------------------------------------------------------------- the device

    private void standardHandlers() {
        on(Operation.RING, r -> ack());
        on(Operation.MSG_GET_HW_TYPE, r -> reply(r.op(), ascii(typeName)));
        on(Operation.MSG_GET_FW_VERS, r -> reply(r.op(), ascii(firmware.getFullMnemonic())));
        on(Operation.GET_DATA, r -> reply(r.op(), clock().getBytes()));
        on(Operation.SET_DATA, r -> {
            setClock(r.payload());
            return ack();
        });
        on(Operation.MSG_GET_CASE_STATE, r -> reply(r.op(), new byte[]{0}));
        on(Operation.MSG_GET_MDM_FULL_INFO, r -> reply(Operation.ANSW_MDM_FULL_INFO, ascii(modemInfo())));
        on(Operation.MSG_SET_PASSWORD, r -> { // the new (zero-padded) Wi-Fi password, taken on the reboot that follows
            set(AvailableStructs.CFG_HW, "PWD_WIFI", HexUtil.byteArrayToString(r.payload()));
            thread("set-password", () -> {
                try {
                    Thread.sleep(200);
                    reboot();
                } catch (InterruptedException ignored) {
                }
            });
            return ack();
        });
        for (AvailableStructs s : memory.keySet()) structureHandlers(s);
        for (Operation op : Operation.values()) {
            if (op.name().startsWith("CMD_") && !handlers.containsKey(op)) {
                on(op, r -> reply(Operation.CMD_OK, null));
            }
        }
    }

    private void structureHandlers(AvailableStructs s) {
        on(s.getOperationGet(), r -> reply(r.op(), memory(s)));
        on(s.getOperationSet(), r -> {
            synchronized (this) {
                memory.put(s, r.payload().clone());
            }
            return ack();
        });
    }

    /**
     * Runs another firmware from now on (as after flashing it and rebooting): its structures laid
     * out as that firmware has them, keeping what it holds where a structure keeps its size.
     */
    public synchronized void runFirmware(FwInfo fw) throws Exception {
        firmware = fw;
        Map<AvailableStructs, byte[]> held = new EnumMap<>(memory);
        memory.clear();
        for (AvailableStructs s : it.galvezo.easysetup.service.kpt.ProfileService.getStructuresByFwVersion(type, firmware)) {
            byte[] laid = newStructure(s).getBytes();
            memory.put(s, held.containsKey(s) && held.get(s).length == laid.length ? held.get(s) : laid);
            if (!held.containsKey(s)) structureHandlers(s);
        }
    }

    /** What a configured instrument holds: its structures at their classes' sizes, with the values its jobs read. */
    private void factoryState() throws Exception {
        for (AvailableStructs s : it.galvezo.easysetup.service.kpt.ProfileService.getStructuresByFwVersion(type, firmware)) {
            memory.put(s, newStructure(s).getBytes());
        }
        // hw revision 11; power supply, RS485, analogs, digitals, relay; 25 bar; internal battery;
        // a 4G modem; GS2200 Wi-Fi module.
        byte[] factory = new byte[32];
        factory[0] = 11;
        factory[1] = (byte) 0xF8;
        factory[3] = (byte) TypePressureSensor.P_25.getFullScale();
        factory[4] = 1;
        factory[5] = (byte) (TypeModem.M_TELIT_4G_LTE_GLO.getCode() << 5);
        factory[6] = 1;
        memory.put(AvailableStructs.CFG_HW_FACTORY, factory);
        ModemAppVersion app = firmware.getFwVersion().getMinimumModemAppVersion();
        set(AvailableStructs.CFG_GENERAL, "N_TENT_SMS_SEND", 3, "EVERY_CAMP_SMS_SEND", 1, "OUT_RELE_ALARM", 1,
                "MODEM_TYPE", TypeModem.M_TELIT_4G_LTE_GLO.getFwCode(), "IMEI_MDM", "354033090000001",
                "MODEM_V_SOFT1", "M0B.660006", "MODEM_V_SOFT2", app != null ? app.getMnemonic() : "");
        set(AvailableStructs.CFG_HW, "DCT_TYPE", TypePressureSensor.P_25.getFwIndex(), "PWD_WIFI", DEFAULT_WIFI_PASSWORD,
                "POWERON_DELAY", 60);
        set(AvailableStructs.CFG_CAL_ANALOG, "AI1_LOW_V", 10, "AI1_HIGH_V", 65000, "AI1_LOW_C", 12250, "AI1_HIGH_C", 62000,
                "AI2_LOW_V", 10, "AI2_HIGH_V", 65000, "AI2_LOW_C", 12250, "AI2_HIGH_C", 62000);
    }

    /** Sets named fields of a structure it holds, skipping those its firmware's layout does not have. */
    public void set(AvailableStructs struct, Object... namesAndValues) throws Exception {
        if (!memory.containsKey(struct)) return;
        Structure s = read(struct);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            try {
                s.setValue((String) namesAndValues[i], namesAndValues[i + 1], null);
            } catch (Exception absent) {
                // not in this firmware's layout
            }
        }
        memory.put(struct, s.getBytes());
    }

    private Structure newStructure(AvailableStructs struct) throws Exception {
        return (Structure) struct.getOperationGet().getStructureClass()
                .getConstructor(Instrument.class, FwInfo.class).newInstance(type, firmware);
    }

    private String modemInfo() throws Exception {
        Structure g = read(AvailableStructs.CFG_GENERAL);
        return "Modem " + TypeModem.getByFwCode((Integer) g.getValue("MODEM_TYPE")).getShortLabel()
                + "\nIMEI " + g.getValue("IMEI_MDM") + "\nFW " + g.getValue("MODEM_V_SOFT1") + "\nAPP " + g.getValue("MODEM_V_SOFT2");
    }

    /** Its clock, in UTC on firmware that keeps UTC and in local time otherwise, as the app reads it. */
    private Calendar calendar() {
        Calendar c = Calendar.getInstance();
        if (FwFunctionAvailabilityUtil.supportsUtc(type, firmware)) c.setTimeZone(TimeZone.getTimeZone("UTC"));
        return c;
    }

    private synchronized TimeStruct clock() throws Exception {
        Calendar c = calendar();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        TimeStruct t = new TimeStruct(type, firmware);
        t.setValue("Y", c.get(Calendar.YEAR) - 2000, null);
        t.setValue("M", c.get(Calendar.MONTH) + 1, null);
        t.setValue("D", c.get(Calendar.DAY_OF_MONTH), null);
        t.setValue("H", c.get(Calendar.HOUR_OF_DAY), null);
        t.setValue("MI", c.get(Calendar.MINUTE), null);
        t.setValue("S", c.get(Calendar.SECOND), null);
        return t;
    }

    private synchronized void setClock(byte[] payload) throws Exception {
        TimeStruct t = new TimeStruct(type, firmware);
        t.setValues(payload);
        Calendar c = calendar();
        c.clear();
        c.set((Integer) t.getValue("Y") + 2000, (Integer) t.getValue("M") - 1, (Integer) t.getValue("D"),
                (Integer) t.getValue("H"), (Integer) t.getValue("MI"), (Integer) t.getValue("S"));
        clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------------------------- the link

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, "instrument-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void serveUdp() {
        Map<SocketAddress, ByteArrayOutputStream> pending = new HashMap<>();
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                // a Wi-Fi module that speaks TCP (its SSID says so) takes no datagram
                if (InstrumentWifiNetworkUtil.getConnectionModeFromSsid(ssid) == WiFiConnection.ConnectionMode.TCP) continue;
                SocketAddress from = in.getSocketAddress();
                link.set(frame -> udp.send(new DatagramPacket(frame, frame.length, from)));
                ByteArrayOutputStream acc = pending.computeIfAbsent(from, k -> new ByteArrayOutputStream());
                acc.write(in.getData(), in.getOffset(), in.getLength());
                for (byte[] out : drain(acc)) {
                    udp.send(new DatagramPacket(out, out.length, from));
                }
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                synchronized (this) {
                    clients.add(s);
                }
                thread("tcp-client", () -> serveTcp(s));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            link.set(out::write);
            ByteArrayOutputStream acc = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                acc.write(buffer, 0, n);
                for (byte[] frame : drain(acc)) {
                    out.write(frame); // one write per frame
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // the app closed its link
        }
    }

    /** Takes the whole requests out of what arrived so far and gives the answers' frames. */
    private List<byte[]> drain(ByteArrayOutputStream acc) {
        List<byte[]> answers = new ArrayList<>();
        byte[] data = acc.toByteArray();
        int at = 0;
        raw:
        while (true) {
            for (RawTaker taker : rawTakers) {
                int took = at < data.length ? taker.take(data, at, answers) : 0;
                if (took < 0) break raw;
                if (took > 0) {
                    at += took;
                    continue raw;
                }
            }
            while (at + 1 < data.length && !(data[at] == 0x46 && data[at + 1] == 0x57)) at++; // "FW"
            if (data.length - at < 12) break;
            int length = (data[at + 10] & 0xFF) | (data[at + 11] & 0xFF) << 8;
            if (data.length - at < 14 + length) break;
            answers.addAll(handle(Arrays.copyOfRange(data, at, at + 14 + length)));
            at += 14 + length;
        }
        acc.reset();
        acc.write(data, at, data.length - at);
        return answers;
    }

    /** One frame: preamble, op, reversed id, length (all byte-reversed), payload, checksum. */
    private List<byte[]> handle(byte[] f) {
        int code = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
        byte[] reqId = HexUtil.littleEndian(Arrays.copyOfRange(f, 4, 10));
        int length = f.length - 14;
        byte[] payload = Arrays.copyOfRange(f, 12, 12 + length);
        long sum = 0x5746L + code + length;
        for (int i = 0; i < 6; i += 2) sum += (reqId[i] & 0xFF) << 8 | (reqId[i + 1] & 0xFF);
        for (byte b : payload) sum += b & 0xFF;
        int checksum = (f[12 + length] & 0xFF) | (f[13 + length] & 0xFF) << 8;
        try {
            if ((sum & 0xFFFF) != checksum) throw new IOException("bad checksum");
            Operation op = Operation.get(code);
            Handler h;
            synchronized (this) {
                received.add(op);
                h = handlers.get(op);
            }
            if (log != null) log.println("[instrument] <- " + op + " (" + length + " bytes)");
            if (h == null) {
                if (log != null) log.println("[instrument]    no handler: no answer");
                return List.of();
            }
            List<byte[]> out = h.answer(new Request(op, reqId, payload));
            if (log != null) for (byte[] o : out) log.println("[instrument] -> " + Operation.get((o[2] & 0xFF) | (o[3] & 0xFF) << 8));
            return out;
        } catch (Exception e) {
            if (log != null) log.println("[instrument] dropped frame " + String.format("0x%04X", code) + ": " + e);
            return List.of();
        }
    }
}
