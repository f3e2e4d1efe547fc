/*
 * Stand-in for the production test bench, a Bluetooth device on the Serial Port Profile wired to
 * the board under test (InstrumentHidden). It reads the frames the app writes (preamble 0x24 0x31,
 * request id 8 bytes, operation 2, data length 2, each little-endian; data; checksum 2, the sum of
 * 0x3124, the request id as four 16-bit words, the operation, the data length and the data bytes)
 * and answers each with the same request id and operation, carrying what the operation reads from
 * its own state: its temperature and humidity (two little-endian floats), the supply on the
 * analog connector, the ground and external-battery contacts, and the relays of the board it is
 * wired to. Commands set its outputs (AUX wiring), drive the board's analog inputs (a current or
 * a voltage), its event inputs or send pulses to its digital inputs, and carry no data back. A corrupted frame or an unknown
 * operation gets a NACK.
 */
package it.galvezo.easysetup.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProductionBench {

    static final int PREAMBLE = 0x3124, NACK = 0x15;

    public final String name;
    public final String address;
    private final InstrumentHidden board;
    private final float temperature = 22.8f, humidity = 51.5f;
    private int auxWiring;

    public ProductionBench(String name, String address, InstrumentHidden board) {
        this.name = name;
        this.address = address;
        this.board = board;
    }

    /** Serves one RFCOMM connection until the phone's side goes away. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            if (next(in) != (PREAMBLE & 0xFF) || next(in) != PREAMBLE >> 8) {
                continue;
            }
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id |= (long) next(in) << (8 * i);
            }
            int operation = next(in) | next(in) << 8;
            int length = next(in) | next(in) << 8;
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) next(in);
            }
            int checksum = next(in) | next(in) << 8;
            byte[] answer = checksum == checksum(id, operation, data) ? answer(operation) : null;
            out.write(answer == null ? frame(id, NACK, new byte[0]) : frame(id, operation, answer));
            out.flush();
        }
    }

    /** What an operation reads (empty for a command), or null for one it does not know. */
    private byte[] answer(int operation) {
        switch (operation) {
            case 0x20: case 0x21: case 0x22: case 0x23: // AUX 1-2 and 3-4 as events or relays
                auxWiring = operation;
                return new byte[0];
            case 0x30: // temperature and humidity
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(temperature).putFloat(humidity).array();
            case 0x40: case 0x41: case 0x42: case 0x43: case 0x44: case 0x45: // 4, 12 or 20 mA on AN1, then AN2
                board.analog((operation - 0x40) / 3 + 1, true, 4 + 8 * ((operation - 0x40) % 3));
                return new byte[0];
            case 0x46: case 0x47: case 0x48: case 0x49: case 0x4A: case 0x4B: // 0, 5 or 10 V on AN1, then AN2
                board.analog((operation - 0x46) / 3 + 1, false, 5 * ((operation - 0x46) % 3));
                return new byte[0];
            case 0x4C: case 0x4D: // 12 mA on both, or both off
                board.analog(1, true, operation == 0x4C ? 12 : 0);
                board.analog(2, true, operation == 0x4C ? 12 : 0);
                return new byte[0];
            case 0x50: // 150 pulses on each digital input
                board.pulses(150);
                return new byte[0];
            case 0x4E: // supply on AN1 and AN2
                return new byte[]{1, 1};
            case 0x51: case 0x70: // ground on CN6, on CN4
                return new byte[]{1};
            case 0x71: // external battery on CN4: none on this bench
                return new byte[]{0};
            case 0x55: // relay 2 on AUX 3-4
                return new byte[]{bit(board.relay(2))};
            case 0x65: // relay 1 on AUX 1-2
                return new byte[]{bit(board.relay(1))};
            case 0x72: // relays 1 and 2 on CN4
                return new byte[]{bit(board.relay(1)), bit(board.relay(2))};
            case 0x66: case 0x67: case 0x73: case 0x74: // events 1 and 2 (din8, din9) on AUX 1-2 or CN4
                board.event(1, operation == 0x66 || operation == 0x73);
                board.event(2, operation == 0x66 || operation == 0x73);
                return new byte[0];
            case 0x56: case 0x57: // input 5 (mode change) and event 3 (din6) on AUX 3-4
                board.digin5(operation == 0x56);
                board.event(3, operation == 0x56);
                return new byte[0];
            default:
                return null;
        }
    }

    private static byte bit(boolean on) {
        return (byte) (on ? 1 : 0);
    }

    private static int checksum(long id, int operation, byte[] data) {
        long sum = PREAMBLE + operation;
        for (int i = 0; i < 4; i++) {
            sum += (id >> (16 * i)) & 0xFFFF;
        }
        if (data.length > 0) {
            sum += data.length;
            for (byte b : data) {
                sum += b & 0xFF;
            }
        }
        return (int) (sum & 0xFFFF);
    }

    private static byte[] frame(long id, int operation, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(PREAMBLE & 0xFF);
        f.write(PREAMBLE >> 8);
        for (int i = 0; i < 8; i++) {
            f.write((int) (id >> (8 * i)));
        }
        f.write(operation);
        f.write(operation >> 8);
        f.write(data.length);
        f.write(data.length >> 8);
        f.write(data, 0, data.length);
        int sum = checksum(id, operation, data);
        f.write(sum);
        f.write(sum >> 8);
        return f.toByteArray();
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
