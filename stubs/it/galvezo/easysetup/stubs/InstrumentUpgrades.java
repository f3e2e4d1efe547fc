/*
 * Stand-in for the parts of a KPT instrument (InstrumentStandIn) that take upgrades. Not part of
 * the app. install() plays:
 * - its boot loader: CMD_FIRMWARE_UPDATE is answered CMD_OK, then the boot loader starts and
 *   prompts ">" (with promptWithReply, in the same write as the reply); it takes "HEXDWL1",
 *   then S-record text lines, each checked (count, checksum) and answered 0x06 or, when wrong,
 *   0x6E; "RST" reboots it into the image it took, a stop record followed by "NOP_" leaves the
 *   old firmware in place;
 * - its file store (the light protocol): CMD_UPLOAD_MODEM_FILE announces a file (type, size,
 *   checksum, name), its modem-file blocks are acknowledged (a resent block again, a bad checksum
 *   CMD_NACK) until the announced size has come, answered ANSW_MDM_FILE_END with the size and
 *   checksum taken; the app's ACK installs it, its NACK drops it. An instrument firmware file (rows
 *   of a 4-byte address and data) reboots the instrument into it; a modem app file puts the version
 *   after its "#MQVER:" tag in CFG_GENERAL MODEM_V_SOFT2;
 * - its modem's firmware over the air: CMD_FOTA_MODEM fetches the firmware that the modem maker's
 *   server offers (fotaOffer) into CFG_GENERAL MODEM_V_SOFT1, then CMD_OK;
 * - CMD_SET_PROF_MDM refused with the coded "$68$:(Err 6)" while the modem app is below the
 *   minimum that the running firmware needs (CMD_OK otherwise).
 * After a reboot the instrument reports the firmware whose version text the image holds, with that
 * firmware's structures.
 * Run alone with main (arguments as InstrumentStandIn's).
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.connection.wifi.packet.ModemFilePacket;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class InstrumentUpgrades {

    private static final int MODEM_APP = 5, INSTRUMENT_FW = 6;
    private static final byte ACK = 0x06, NACK = 0x6E;
    private static final Pattern FW_TEXT = Pattern.compile("[A-Z]+( [A-Z]+)* \\d+\\.\\d+\\.\\d+-V\\dR\\d");

    /** How long the boot loader takes to start after CMD_FIRMWARE_UPDATE. */
    private static final long LOADER_START_MILLIS = 300;

    private final InstrumentStandIn s;
    /** The modem firmware the modem maker's server offers over the air. */
    private final String fotaOffer;

    private String running;
    private int reboots;
    private boolean loader;
    private boolean promptWithReply;
    private final Map<Long, byte[]> image = new TreeMap<>();
    // the file being taken, and the one taken whole that waits for the app's ACK
    private int fileType, fileSize = -1, lastBlock = -1;
    private final List<byte[]> blocks = new ArrayList<>();
    private int received;
    private boolean ended;

    private InstrumentUpgrades(InstrumentStandIn s, String fotaOffer) {
        this.s = s;
        this.fotaOffer = fotaOffer;
        this.running = s.firmware.getFullMnemonic();
    }

    public static InstrumentUpgrades install(InstrumentStandIn s, String fotaOffer) {
        InstrumentUpgrades u = new InstrumentUpgrades(s, fotaOffer);
        s.on(Operation.MSG_GET_FW_VERS, r -> s.reply(r.op(), u.running().getBytes(StandardCharsets.ISO_8859_1)));
        s.on(Operation.CMD_FIRMWARE_UPDATE, r -> u.startLoader());
        s.on(Operation.CMD_UPLOAD_MODEM_FILE, r -> u.announce(r.payload()));
        s.on(Operation.ACK, r -> u.confirm(true));
        s.on(Operation.NACK, r -> u.confirm(false));
        s.on(Operation.CMD_FOTA_MODEM, r -> u.fota());
        s.on(Operation.CMD_SET_PROF_MDM, r -> u.setModemProfile());
        s.onRaw(u::take);
        return u;
    }

    /** The firmware it runs now, as it reports it. */
    public synchronized String running() {
        return running;
    }

    /** Its boot loader starts at once: the prompt goes out in the same write as CMD_FIRMWARE_UPDATE's reply. */
    public synchronized InstrumentUpgrades promptWithReply() {
        promptWithReply = true;
        return this;
    }

    /** How many times it has rebooted into a new firmware. */
    public synchronized int reboots() {
        return reboots;
    }

    // ---------------------------------------------------------------------------------- boot loader

    private List<byte[]> startLoader() {
        InstrumentStandIn.Link link = s.link();
        synchronized (this) {
            loader = true;
            image.clear();
            if (promptWithReply) {
                byte[] reply = s.frame(Operation.CMD_OK, null);
                byte[] both = Arrays.copyOf(reply, reply.length + 1);
                both[reply.length] = '>';
                return List.of(both);
            }
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(LOADER_START_MILLIS);
                link.send(new byte[]{'>'});
            } catch (Exception gone) {
                // the app has closed its link
            }
        }, "instrument-boot-loader");
        t.setDaemon(true);
        t.start();
        return s.reply(Operation.CMD_OK, null);
    }

    /** One text line for the boot loader; its answer, or null for none. */
    private byte[] line(String line) {
        if (line.isEmpty() || line.equals("HEXDWL1")) return null;
        if (line.equals("RST")) {
            reboot(image);
            loader = false;
            return null;
        }
        if (line.equals("NOP_")) {
            loader = false;
            image.clear();
            return null;
        }
        try {
            int type = line.charAt(0) == 'S' ? Character.digit(line.charAt(1), 10) : -1;
            byte[] b = HexUtil.hexStringToByteArray(line.substring(2));
            int sum = 0;
            for (int i = 0; i < b.length - 1; i++) sum += b[i] & 0xFF;
            if (type < 0 || (b[0] & 0xFF) != b.length - 1 || (~sum & 0xFF) != (b[b.length - 1] & 0xFF))
                return new byte[]{NACK};
            if (type >= 1 && type <= 3) {
                int width = type + 1;
                image.put(HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(b, 1, 1 + width)),
                        Arrays.copyOfRange(b, 1 + width, b.length - 1));
            }
            return new byte[]{ACK};
        } catch (RuntimeException bad) {
            return new byte[]{NACK};
        }
    }

    /** Boots the image: the firmware whose version text it holds, for this instrument. */
    private void reboot(Map<Long, byte[]> flashed) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] data : flashed.values()) all.write(data, 0, data.length);
        Matcher m = FW_TEXT.matcher(new String(all.toByteArray(), StandardCharsets.ISO_8859_1));
        while (m.find()) {
            try {
                FwInfo fw = FwUtil.getFwInfoFromMnemonic(m.group());
                if (fw.getFwVersion().getInstrument() == s.type) {
                    running = m.group();
                    reboots++;
                    s.runFirmware(fw);
                    return;
                }
            } catch (Exception unknown) {
                // not a firmware's text
            }
        }
    }

    // ---------------------------------------------------------------------------------- file store

    private synchronized List<byte[]> announce(byte[] p) {
        fileType = p[0];
        fileSize = (int) HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(p, 1, 5));
        blocks.clear();
        received = 0;
        lastBlock = -1;
        ended = false;
        return s.reply(Operation.CMD_OK, null);
    }

    private synchronized List<byte[]> confirm(boolean keep) throws Exception {
        if (ended && keep) {
            if (fileType == INSTRUMENT_FW) {
                Map<Long, byte[]> flashed = new TreeMap<>();
                for (byte[] row : blocks)
                    flashed.put(HexUtil.byteArrayToLongUnsigned(Arrays.copyOf(row, 4)), Arrays.copyOfRange(row, 4, row.length));
                reboot(flashed);
            } else if (fileType == MODEM_APP) {
                String text = new String(content(), StandardCharsets.ISO_8859_1);
                int tag = text.indexOf("#MQVER:");
                if (tag >= 0) {
                    String version = text.substring(tag + 7).split("[\\x00\\r\\n]", 2)[0].trim();
                    s.set(AvailableStructs.CFG_GENERAL, "MODEM_V_SOFT2", version);
                }
            }
        }
        ended = false;
        fileSize = -1;
        return List.of();
    }

    private byte[] content() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : blocks) all.write(b, 0, b.length);
        return all.toByteArray();
    }

    // ---------------------------------------------------------------------------------- modem

    private List<byte[]> fota() throws Exception {
        if (fotaOffer != null) s.set(AvailableStructs.CFG_GENERAL, "MODEM_V_SOFT1", fotaOffer);
        return s.reply(Operation.CMD_OK, null);
    }

    private List<byte[]> setModemProfile() throws Exception {
        ModemAppVersion minimum = FwUtil.getFwInfoFromMnemonic(running()).getFwVersion().getMinimumModemAppVersion();
        String app = ((String) s.read(AvailableStructs.CFG_GENERAL).getValue("MODEM_V_SOFT2")).trim();
        if (minimum != null && (app.isEmpty() || Integer.parseInt(app) < minimum.getOrdinal()))
            return s.reply(Operation.ANSW_CODED_STRING, "$68$:(Err 6)".getBytes(StandardCharsets.ISO_8859_1));
        return s.reply(Operation.CMD_OK, null);
    }

    // ---------------------------------------------------------------------------------- the link

    /** What is no frame: the boot loader's lines, or modem-file blocks. */
    private synchronized int take(byte[] data, int at, List<byte[]> answers) {
        if ((data[at] & 0xF0) == 0x80 && fileSize >= 0) return block(data, at, answers);
        if (!loader || (data[at] == 'F' && at + 1 < data.length && data[at + 1] == 'W')) return 0;
        int end = at;
        while (end < data.length && data[end] != '\r' && data[end] != '\n') end++;
        if (end == data.length) return -1;
        byte[] answer = line(new String(data, at, end - at, StandardCharsets.ISO_8859_1));
        if (answer != null) answers.add(answer);
        return end + 1 - at;
    }

    private int block(byte[] data, int at, List<byte[]> answers) {
        if (data.length - at < 5) return -1;
        int length = (data[at] & 0x0F) << 8 | (data[at + 1] & 0xFF);
        if (data.length - at < length + 5) return -1;
        int id = data[at + 3] & 0xFF;
        try {
            ModemFilePacket p = new ModemFilePacket.Builder(null).create(Arrays.copyOfRange(data, at, at + length + 5));
            if (p.getCommand() == ModemFilePacket.Command.CMD_CANCEL) {
                fileSize = -1;
                answers.add(packet(ModemFilePacket.Command.CMD_ACK, id));
            } else if (p.getCommand() == ModemFilePacket.Command.CMD_WRITE) {
                if (id != lastBlock) {
                    blocks.add(p.getPayload());
                    received += p.getPayload().length;
                }
                lastBlock = id;
                if (received < fileSize) {
                    answers.add(packet(ModemFilePacket.Command.CMD_ACK, id));
                } else {
                    ended = true;
                    byte[] got = content();
                    int sum = 0;
                    for (byte b : got) sum += b & 0xFF;
                    byte[] summary = Arrays.copyOf(HexUtil.longToByteArray(got.length, 4), 5);
                    summary[4] = (byte) sum;
                    answers.add(s.frame(Operation.ANSW_MDM_FILE_END, summary));
                }
            }
        } catch (Exception badChecksum) {
            answers.add(packet(ModemFilePacket.Command.CMD_NACK, id));
        }
        return length + 5;
    }

    private static byte[] packet(ModemFilePacket.Command command, int id) {
        try {
            return new ModemFilePacket.Builder(null).setCommand(command).setPacketId(id).create().getBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------- alone

    /** As InstrumentStandIn's main, with these upgrades installed (fotaOffer from -Dfota.offer). */
    public static void main(String[] args) {
        System.setProperty("instrument.standin.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Main.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Main {
        @Test
        public void run() throws Exception {
            String[] a = Arrays.copyOf(System.getProperty("instrument.standin.args").split("\n", -1), 6);
            for (int i = 0; i < a.length; i++) if (a[i] != null && a[i].isEmpty()) a[i] = null;
            InstrumentStandIn s = new InstrumentStandIn(a[0] != null ? a[0] : InstrumentStandIn.DEFAULT_TYPE,
                    a[1] != null ? a[1] : InstrumentStandIn.DEFAULT_FIRMWARE, a[2] != null ? a[2] : InstrumentStandIn.DEFAULT_SSID, a[3]);
            install(s, System.getProperty("fota.offer"));
            s.log(System.out).start(a[4] != null ? a[4] : InstrumentStandIn.DEFAULT_ADDRESS,
                    a[5] != null ? Integer.parseInt(a[5]) : InstrumentStandIn.DEFAULT_PORT);
            System.out.println("instrument " + s.firmware.getFullMnemonic() + " on " + s.address() + ":" + s.port() + " (UDP, TCP)");
            Thread.currentThread().join();
        }
    }
}
