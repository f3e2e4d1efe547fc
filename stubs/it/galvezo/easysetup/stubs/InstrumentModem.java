/*
 * Stand-in for the modem side of a KPT instrument (InstrumentStandIn): its SIM, the mobile network
 * the modem reaches and the modem's file store. Not part of the app. install() answers:
 * CMD_REC_CCID, the SIM's CCID read into CFG_SIM (CMD_OK); CMD_REC_OPERATORS, a network scan that
 * shows its progress on the instrument's display (ANSW_LCDMEM, coded strings) while it runs, then
 * lists the operators found in CFG_SIM (N_OP, OPERATORS, S_OP the one it registered on) and ends
 * with CMD_OK; CMD_TEST_MODEM, signal quality and registration on the display, then CMD_OK (on
 * Bjong firmware 1.1.0 and later the display gives each value after a label between '$' signs);
 * CMD_ABORT_NOW, which stops a running scan or test (CMD_ABORT_OK). The file store answers
 * CMD_MODEM_FILE_STATS (a record a file: type, size, checksum, name), CMD_DELETE_MODEM_FILE (echoed)
 * and CMD_UPLOAD_MODEM_FILE (type, size, checksum, name: CMD_OK), then takes the file's blocks
 * (modem-file packets: CMD_ACK a block, a resent block acknowledged again, a bad checksum CMD_NACK)
 * and, once the announced size has come, answers ANSW_MDM_FILE_END with the size and checksum it
 * received; the app's ACK keeps the file, its NACK drops it. Switching the modem on and off is the
 * stand-in's CMD_OK. Long commands go on answering on the request's link after it has returned.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.connection.wifi.packet.ModemFilePacket;
import it.galvezo.easysetup.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InstrumentModem {

    /** A file in the modem's store: its type (ModemFileUploader.FileType id), name and bytes. */
    public record ModemFile(int type, String name, byte[] content) {
        /** The low byte of the bytes' sum, as the app and the instrument check it. */
        public int checksum() {
            int sum = 0;
            for (byte b : content) sum += b & 0xFF;
            return sum & 0xFF;
        }
    }

    /** What the display shows while the modem looks at the network: code 56, signal quality and registration. */
    private static final String SIGNAL = "$56$:[+CSQ:%d,0]:[+CREG:0,%d]";
    /** The same on Bjong firmware 1.1.0 and later: signal quality, bit error rate, registration (n,stat). */
    private static final String REPORT = "$56$: %d $BER$: 0 $CREG$: 0,%d";

    private final InstrumentStandIn instrument;
    public final String ccid = "89390100001234567890";
    /** The operators the network scan finds (name, MCC+MNC); the modem registers on the first. */
    public final String[][] operators = {{"Alpha Mobile", "00101"}, {"Beta Net", "00102"}, {"Gamma Tel", "00103"}};
    /** Received signal strength, as AT+CSQ gives it (0 or 99: no signal, so it cannot register). */
    public volatile int csq = 17;
    /** How long each step of a scan or test takes. */
    public long stepMillis = 300;

    private final Map<Integer, ModemFile> files = new TreeMap<>();
    private int uploadType;
    private String uploadName;
    private int uploadSize;
    private ByteArrayOutputStream uploaded;
    private int lastBlock;
    private ModemFile ended;
    /** The long command running (a later one, or an abort, ends it). */
    private int command;

    private InstrumentModem(InstrumentStandIn instrument) {
        this.instrument = instrument;
    }

    /** Gives the instrument the modem's behaviour, and the MQTT root topic a configured instrument sends under. */
    public static InstrumentModem install(InstrumentStandIn instrument) throws Exception {
        InstrumentModem modem = new InstrumentModem(instrument);
        instrument.set(AvailableStructs.CFG_GPRS, "LONG_MQTT_ROOT_TOPIC", "plants/" + instrument.ssid);
        instrument.on(Operation.CMD_REC_CCID, r -> modem.readCcid());
        instrument.on(Operation.CMD_REC_OPERATORS, r -> modem.scan());
        instrument.on(Operation.CMD_TEST_MODEM, r -> modem.test());
        instrument.on(Operation.CMD_ABORT_NOW, r -> modem.abort());
        instrument.on(Operation.CMD_MODEM_FILE_STATS, r -> modem.stats());
        instrument.on(Operation.CMD_DELETE_MODEM_FILE, r -> modem.delete(r.payload()));
        instrument.on(Operation.CMD_UPLOAD_MODEM_FILE, r -> modem.announce(r.payload()));
        instrument.on(Operation.ACK, r -> modem.confirm(true));
        instrument.on(Operation.NACK, r -> modem.confirm(false));
        instrument.onRaw(modem::take);
        return modem;
    }

    /** The file of that type it holds, or null. */
    public synchronized ModemFile file(int type) {
        return files.get(type);
    }

    // ---------------------------------------------------------------------------------- the SIM

    private List<byte[]> readCcid() throws Exception {
        instrument.set(AvailableStructs.CFG_SIM, "CCID", ccid);
        return instrument.reply(Operation.CMD_OK, null);
    }

    /** Searching, then registered on the first operator found. */
    private List<byte[]> scan() {
        return longCommand(new String[]{signal(2), signal(2), signal(registration())}, () -> {
            List<Object> fields = new ArrayList<>(List.of("N_OP", operators.length, "S_OP", 0));
            for (int i = 0; i < operators.length; i++) {
                fields.addAll(List.of("OPERATORS_" + i + "_NAME", operators[i][0], "OPERATORS_" + i + "_NUMBER", operators[i][1]));
            }
            instrument.set(AvailableStructs.CFG_SIM, fields.toArray());
        });
    }

    private List<byte[]> test() {
        return longCommand(new String[]{signal(registration())}, () -> {});
    }

    /** AT+CREG's stat: registered (1) with signal, still searching (2) without. */
    private int registration() {
        return csq > 0 && csq < 99 ? 1 : 2;
    }

    /** The display's code-56 line, in the layout of the instrument's firmware. */
    private String signal(int stat) {
        boolean report = (instrument.type.isBjongStnd() || instrument.type.isBjongFlow())
                && instrument.firmware.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0); // ordinal 10100, as Bjong Flow's 1.1.0
        return String.format(report ? REPORT : SIGNAL, csq, stat);
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * A command that takes a while: its display steps go back one each stepMillis on the request's
     * link, then done() and CMD_OK end it, unless CMD_ABORT_NOW came first.
     */
    private List<byte[]> longCommand(String[] display, Work done) {
        InstrumentStandIn.Link link = instrument.link();
        int mine;
        synchronized (this) {
            mine = ++command;
        }
        Thread t = new Thread(() -> {
            try {
                for (int i = 0; i <= display.length; i++) {
                    if (i > 0) Thread.sleep(stepMillis);
                    synchronized (this) { // not while the abort's answer goes out
                        if (command != mine) return;
                        if (i < display.length) {
                            link.send(instrument.frame(Operation.ANSW_LCDMEM, display[i].getBytes(StandardCharsets.ISO_8859_1)));
                        } else {
                            done.run();
                            command++;
                            link.send(instrument.frame(Operation.CMD_OK, null));
                        }
                    }
                }
            } catch (Exception gone) {
                // the link closed
            }
        }, "instrument-modem");
        t.setDaemon(true);
        t.start();
        return List.of();
    }

    private synchronized List<byte[]> abort() {
        command++;
        return instrument.reply(Operation.CMD_ABORT_OK, null);
    }

    // ---------------------------------------------------------------------------------- the file store

    private synchronized List<byte[]> stats() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ModemFile f : files.values()) {
            out.write(f.type());
            out.writeBytes(HexUtil.longToByteArray(f.content().length, 4));
            out.write(f.checksum());
            out.writeBytes(f.name().getBytes(StandardCharsets.ISO_8859_1));
            out.write(0);
        }
        return instrument.reply(Operation.CMD_MODEM_FILE_STATS, out.toByteArray());
    }

    private synchronized List<byte[]> delete(byte[] payload) {
        files.remove((int) payload[0]);
        return instrument.reply(Operation.CMD_DELETE_MODEM_FILE, payload);
    }

    /** type, size (4 bytes), checksum, name (zero-ended): the blocks that follow make the file. */
    private synchronized List<byte[]> announce(byte[] payload) {
        uploadType = payload[0];
        uploadSize = (int) HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(payload, 1, 5));
        uploadName = HexUtil.byteArrayToString(Arrays.copyOfRange(payload, 6, payload.length));
        uploaded = new ByteArrayOutputStream();
        lastBlock = -1;
        ended = null;
        if (uploadSize == 0) end();
        return instrument.reply(Operation.CMD_OK, null);
    }

    private synchronized List<byte[]> confirm(boolean keep) {
        if (ended != null && keep) files.put(ended.type(), ended);
        ended = null;
        return List.of();
    }

    /** A modem-file packet: preamble 8 and length (12 bits), command, id, payload, checksum. */
    private synchronized int take(byte[] data, int at, List<byte[]> answers) {
        if ((data[at] & 0xF0) != 0x80) return 0;
        if (data.length - at < 5) return -1;
        int length = (data[at] & 0x0F) << 8 | (data[at + 1] & 0xFF);
        if (data.length - at < length + 5) return -1;
        int sum = 0;
        for (int i = at; i < at + 4 + length; i++) sum += data[i];
        int id = data[at + 3] & 0xFF;
        boolean write = (data[at + 2] & 0xFF) == ModemFilePacket.Command.CMD_WRITE.getId();
        if ((sum & 0xFF) != (data[at + 4 + length] & 0xFF) || !write || uploaded == null) {
            answers.add(packet(ModemFilePacket.Command.CMD_NACK, id));
        } else {
            if (id != lastBlock) uploaded.write(data, at + 4, length);
            lastBlock = id;
            if (uploaded.size() < uploadSize) {
                answers.add(packet(ModemFilePacket.Command.CMD_ACK, id));
            } else {
                end();
                byte[] summary = Arrays.copyOf(HexUtil.longToByteArray(ended.content().length, 4), 5);
                summary[4] = (byte) ended.checksum();
                answers.add(instrument.frame(Operation.ANSW_MDM_FILE_END, summary));
            }
        }
        return length + 5;
    }

    private void end() {
        ended = new ModemFile(uploadType, uploadName, uploaded.toByteArray());
        uploaded = null;
    }

    private static byte[] packet(ModemFilePacket.Command command, int id) {
        try {
            return new ModemFilePacket.Builder(null).setCommand(command).setPacketId(id).create().getBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
