/*
 * Stand-in for the RS485 Modbus bus behind a standard instrument (InstrumentStandIn): the slaves
 * wired to it and the instrument's side of a one-off Modbus request. Not part of the app. install()
 * gives the instrument a configured Modbus port (9600 baud, timings within their ranges) and answers
 * CMD_MODBUS_READ and CMD_MODBUS_WRITE (one code, ModbusWriteStruct): a read returns the value in
 * the order the data type names (ANSW_MODBUS_READ) or a state byte (ANSW_MODBUS_READ_ERROR); a write
 * stores the words or coils and answers a state byte (ANSW_MODBUS_WRITE), or CMD_OK on firmware
 * before the slave scanner; a write to slave 0 asks the bus which slave is there (the id in byte 2).
 * Valeport804 is a Type 804 flow meter: it sleeps until the wake-up character, takes writes only
 * after its password register holds the password, and keeps its slave id in register 484.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusWriteStruct;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentModbus {

    /** The gateway's state codes (ModbusUtil.checkState). */
    public static final int OK = 0, ILLEGAL_ADDRESS = 1, TIMEOUT = 7, NO_SLAVE = 8, WRITE_ERROR = 9;

    private final InstrumentStandIn instrument;
    private final List<Slave> slaves = new ArrayList<>();

    private InstrumentModbus(InstrumentStandIn instrument) {
        this.instrument = instrument;
    }

    /** Wires the bus to the instrument; add slaves to it afterwards. */
    public static InstrumentModbus install(InstrumentStandIn instrument) throws Exception {
        InstrumentModbus bus = new InstrumentModbus(instrument);
        instrument.set(AvailableStructs.CFG_MODBUS, "BAUDRATE", 5, "N_BITS", 1, "ENABLE", true,
                "FIELD_TIME_OUT_CONTINUOS", 500, "FIELD_TIME_OUT_DISCONTINUOS", 500,
                "FIELD_DELAY_CONTINUOS", 100, "FIELD_DELAY_DISCONTINUOS", 100);
        instrument.on(Operation.CMD_MODBUS_WRITE, r -> bus.request(r.payload()));
        return bus;
    }

    public synchronized <T extends Slave> T add(T slave) {
        slaves.add(slave);
        return slave;
    }

    // ---------------------------------------------------------------------------------- the gateway

    private synchronized List<byte[]> request(byte[] payload) throws Exception {
        ModbusWriteStruct q = new ModbusWriteStruct(instrument.type, instrument.firmware);
        q.setValues(payload);
        int id = (Integer) q.getValue("SLAVE_ID");
        int function = (Integer) q.getValue("FUNCTION");
        int type = (Integer) q.getValue("DATA_TYPE");
        int count = (Integer) q.getValue("REGISTERS");
        int address = (Integer) q.getValue("ADDRESS") - ((Boolean) q.getValue("ADDR_PLC") ? 1 : 0);
        boolean wakeUp = (Boolean) q.getValue("WAKEUP_CHAR");
        byte[] data = (byte[]) q.getValue("DATA");
        boolean read = function >= 1 && function <= 4;

        List<Slave> answering = new ArrayList<>();
        for (Slave s : slaves) {
            if ((id == 0 || s.id == id) && (wakeUp || !s.sleeps)) answering.add(s);
        }
        if (id == 0) { // who is on the bus
            return answering.size() == 1
                    ? written(new byte[]{OK, (byte) function, (byte) answering.get(0).id})
                    : written(new byte[]{(byte) (answering.isEmpty() ? NO_SLAVE : WRITE_ERROR)});
        }
        if (answering.isEmpty()) {
            return read ? instrument.reply(Operation.ANSW_MODBUS_READ_ERROR, new byte[]{TIMEOUT}) : written(new byte[]{TIMEOUT});
        }
        Slave slave = answering.get(0);
        int words = type <= 1 ? 1 : 2;
        if (function == 3 || function == 4) {
            int[] regs = new int[words];
            for (int i = 0; i < words; i++) {
                Integer w = slave.held(address + i);
                if (w == null) return instrument.reply(Operation.ANSW_MODBUS_READ_ERROR, new byte[]{ILLEGAL_ADDRESS});
                regs[i] = w;
            }
            return instrument.reply(Operation.ANSW_MODBUS_READ, value(regs, type));
        }
        if (read) return instrument.reply(Operation.ANSW_MODBUS_READ_ERROR, new byte[]{ILLEGAL_ADDRESS}); // coils are only written
        // The app sends each 16-bit word low byte first.
        for (int i = 0; i < data.length; i += 2) {
            byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
        int state;
        if (function == 5 || function == 15) {
            state = OK;
            for (int i = 0; i < count; i++) slave.coil(address + i, (data[i / 8] >> (i % 8) & 1) == 1);
        } else if (function == 6 || function == 16) {
            int[] regs = new int[Math.min(count * words, data.length / 2)];
            for (int i = 0; i < regs.length; i++) regs[i] = (data[2 * i] & 0xFF) << 8 | (data[2 * i + 1] & 0xFF);
            state = slave.write(address, regs);
        } else {
            state = ILLEGAL_ADDRESS;
        }
        if (state == OK && !FwFunctionAvailabilityUtil.supportsModbusSlaveScan(instrument.type, instrument.firmware)) {
            return instrument.reply(Operation.CMD_OK, null);
        }
        return written(new byte[]{(byte) state});
    }

    private List<byte[]> written(byte[] answer) {
        return instrument.reply(Operation.ANSW_MODBUS_WRITE, answer);
    }

    /** The value as 4 bytes A..D: a short in C, D; a long or float put back in order from its words. */
    private static byte[] value(int[] regs, int type) {
        byte[] raw = new byte[4];
        for (int i = 0; i < regs.length; i++) {
            raw[4 - 2 * regs.length + 2 * i] = (byte) (regs[i] >> 8);
            raw[5 - 2 * regs.length + 2 * i] = (byte) regs[i];
        }
        switch (type) {
            case 3: case 7: return new byte[]{raw[2], raw[3], raw[0], raw[1]}; // CDAB
            case 4: case 8: return new byte[]{raw[1], raw[0], raw[3], raw[2]}; // BADC
            case 5: case 9: return new byte[]{raw[3], raw[2], raw[1], raw[0]}; // DCBA
            default: return raw;
        }
    }

    // ---------------------------------------------------------------------------------- the slaves

    /** A slave: its holding registers (16-bit words by address) and coils. */
    public static class Slave {
        public int id;
        final boolean sleeps;
        final Map<Integer, Integer> registers = new HashMap<>();
        final Map<Integer, Boolean> coils = new HashMap<>();
        final List<Integer> writes = new ArrayList<>();

        public Slave(int id, int... registerAddresses) {
            this(id, false);
            for (int a : registerAddresses) registers.put(a, 0);
        }

        Slave(int id, boolean sleeps) {
            this.id = id;
            this.sleeps = sleeps;
        }

        synchronized Integer held(int address) {
            return registers.get(address);
        }

        public synchronized int word(int address) {
            return registers.get(address);
        }

        /** Two words as a float, high word first. */
        public synchronized float floatAt(int address) {
            return Float.intBitsToFloat(word(address) << 16 | word(address + 1));
        }

        synchronized void coil(int address, boolean on) {
            coils.put(address, on);
        }

        /** The first address of each write it took, in order. */
        public synchronized List<Integer> writes() {
            return new ArrayList<>(writes);
        }

        synchronized void putFloat(int address, float value) {
            int bits = Float.floatToIntBits(value);
            registers.put(address, bits >>> 16);
            registers.put(address + 1, bits & 0xFFFF);
        }

        /** Stores words from address on: all of them, or none when one is not held. */
        synchronized int write(int address, int[] words) {
            for (int i = 0; i < words.length; i++) {
                if (!registers.containsKey(address + i)) return ILLEGAL_ADDRESS;
            }
            for (int i = 0; i < words.length; i++) registers.put(address + i, words[i]);
            writes.add(address);
            return OK;
        }
    }

    /**
     * A Type 804 electromagnetic flow meter: answers only after the wake-up character; its
     * password register (4 words, "RETAW\r\n\0") unlocks writes until another password is
     * written; register 484 holds its slave id in the high byte.
     */
    public static class Valeport804 extends Slave {
        static final int PASSWORD = 4, SLAVE_ID = 484;
        private static final byte[] KEY = "RETAW\r\n\0".getBytes(StandardCharsets.US_ASCII);
        private boolean unlocked;

        public Valeport804(int id) {
            super(id, true);
            for (int a : new int[]{PASSWORD, PASSWORD + 1, PASSWORD + 2, PASSWORD + 3, 598, 599, 561, 254, 482, 505,
                    228, 232, 434, 234, 230, 236, 204, 206, 208, 613}) {
                registers.put(a, 0);
            }
            registers.put(SLAVE_ID, id << 8);
            registers.put(204, 6);     // samples
            registers.put(206, 59);    // cycle time, s
            registers.put(234, 2);     // totes unit
            registers.put(230, 2);     // flow volume unit: m3
            registers.put(236, 2);     // flow time unit: h
            putFloat(185, 300f);       // pipe diameter, mm
            putFloat(190, 1.04f);      // insertion factor
            putFloat(194, 0.86f);      // profile factor
            putFloat(214, 1f);         // gain factor
            putFloat(218, 5f);         // cut-off, mm/s
            putFloat(562, 1520.5f);    // forward total
            putFloat(566, 12.25f);     // reverse total
            putFloat(570, 1508.25f);   // net total
            putFloat(578, 0.42f);      // velocity
            putFloat(586, 29.7f);      // flow
            putFloat(590, 14.5f);      // temperature
        }

        public synchronized boolean unlocked() {
            return unlocked;
        }

        @Override
        synchronized int write(int address, int[] words) {
            if (address != PASSWORD && !unlocked) return WRITE_ERROR;
            int state = super.write(address, words);
            if (state == OK && address == PASSWORD) {
                ByteBuffer key = ByteBuffer.allocate(8);
                for (int i = 0; i < 4; i++) key.putShort((short) word(PASSWORD + i));
                unlocked = Arrays.equals(key.array(), KEY);
            }
            if (state == OK) id = word(SLAVE_ID) >> 8;
            return state;
        }
    }
}
