package it.galvezo.easysetup.stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an M23 device on the Bluetooth Serial Port Profile. It reads the frames the app
 * writes (0xCC, data length, request id, operation, data, checksum; multi-byte fields little-endian;
 * the checksum is the 16-bit sum of 0xCC, request id, operation, data length and data bytes) and
 * answers each: a RING with an ACK carrying the same request id, any other or corrupted frame with
 * a NACK. Switched off, it drops the connection: the phone's writes then fail.
 */
public class M23SerialDevice {

    static final int PREAMBLE = 0xCC, RING = 5, ACK = 6, NACK = 0x15;

    public final String name;
    public final String address;
    private volatile InputStream link;

    public M23SerialDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Serves one RFCOMM connection until the phone's side goes away. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        link = in;
        while (true) {
            if (next(in) != PREAMBLE) {
                continue;
            }
            int len = next(in) | next(in) << 8;
            int request = next(in);
            int operation = next(in) | next(in) << 8;
            long sum = PREAMBLE + request + operation + len;
            for (int i = 0; i < len; i++) {
                sum += next(in);
            }
            int checksum = next(in) | next(in) << 8;
            boolean ok = checksum == (sum & 0xFFFF) && operation == RING;
            out.write(frame(request, ok ? ACK : NACK));
            out.flush();
        }
    }

    /** The device is switched off while connected. */
    public void switchOff() throws IOException {
        link.close();
    }

    private static byte[] frame(int request, int operation) {
        int sum = PREAMBLE + request + operation;
        return new byte[]{(byte) PREAMBLE, 0, 0, (byte) request, (byte) operation, (byte) (operation >> 8),
                (byte) sum, (byte) (sum >> 8)};
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
