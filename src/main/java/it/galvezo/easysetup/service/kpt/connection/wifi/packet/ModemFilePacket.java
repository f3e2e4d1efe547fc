/*
 * Builds and parses framed modem file packets: a 4-bit preamble of 8 and a 12-bit payload length
 * share two header bytes, followed by one command byte, one packet-id byte, the payload and a
 * one-byte additive checksum. The Builder either supplies the fields for getBytes to serialize, or
 * passes received bytes to the constructor, which decodes and verifies them. Both directions share
 * getChecksum, which is computed over the same fields.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.packet;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.util.HexUtil;

public abstract class ModemFilePacket extends Packet {
    private InstrumentConnection instrumentConnection;
    private ModemFilePacket.Command command;
    private int packetId;
    private byte[] payload;

    /**
     * Sizes are in bits, and getBytes divides each by 8: a 2-byte preamble-plus-length header, a
     * 1-byte command, a 1-byte id and a 1-byte checksum.
     */
    private final int preambleSize = 4;
    private final int payloadLengthSize = 12;
    private final int commandSize = 8;
    private final int packetIdSize = 8;
    private final int checksumSize = 8;
    /**
     * Expected value of the high nibble of the first byte; shifted left by 12 it sets the top bit
     * of the two-byte header value.
     */
    private final int preamble = 0x8;

    /**
     * With a null inputPayload the fields come from the builder. Otherwise only the builder's
     * connection is used, and the fields are decoded from the bytes, throwing on a short input, a
     * wrong preamble, an unknown command or a checksum mismatch.
     */
    protected ModemFilePacket(Builder builder, @Nullable byte[] inputPayload) throws Exception {
        instrumentConnection = builder.getInstrumentConnection();

        if (inputPayload == null) {
            command = builder.getCommand();
            packetId = builder.getPacketId();
            payload = builder.getPayload();
        } else {
            //Controllo lunghezza minima del pacchetto
            if(inputPayload.length < 5) {
                // Five bytes is the frame with an empty payload: two header bytes, then command,
                // id and checksum.
                throw new Exception("Packet size too small. Expected min " + 5 + " bytes");
            }

            //Preamble - Controllo effettivo
            if (((inputPayload[0] & 0xf0) >> 4) != preamble) {
                throw new Exception("Invalid Preamble");
            }

            //Lunghezza Payload
            final int length = (((inputPayload[0]) & 0xf) << 8) |
                    (inputPayload[1] & 0xff);

            // Example: the bytes 0x80 0x03 give preamble 8 and length 3. Because index starts at 1
            // and is pre-incremented, the command is read at 2, the id at 3, the payload at 4 to 6
            // and the checksum at 7.
            int index = 1;

            //Comando
            command = Command.get(inputPayload[++index]);

            //PacketId
            packetId = inputPayload[++index] & 0xff;

            //Payload
            payload = new byte[length];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = inputPayload[++index];
            }

            //Checksum -> Controllo pacchetto
            final int checksumSize = 1;
            // The received checksum is stored in reverse byte order to match the little-endian
            // order getBytes writes; with one byte the reversal changes nothing.
            byte[] packetChecksumBytes = new byte[checksumSize];
            for (int i = 0; i < packetChecksumBytes.length; i++) {
                packetChecksumBytes[packetChecksumBytes.length - 1 - i] = inputPayload[++index];
            }

            // Recomputed from the fields just decoded, so it must run after command, packetId and
            // payload are set.
            byte[] packetChecksum = getChecksum();

            for (int i = 0; i < packetChecksum.length; i++)
                if (packetChecksum[i] != packetChecksumBytes[i]) {
                    throw new Exception("Invalid Checksum - Actual: " + HexUtil.byteArrayToHexString(packetChecksumBytes) + " Expected: " + HexUtil.byteArrayToHexString(packetChecksum));
                }
        }
    }

    public ModemFilePacket.Command getCommand() {
        return command;
    }

    public int getPacketId() {
        return packetId;
    }

    /**
     * Returns the internal array itself, so a caller's changes alter what getBytes and getChecksum
     * use.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Frame length is payload.length + 5; for example, a 3-byte payload gives 8 bytes. Fields are
     * written in the same order the constructor reads them.
     */
    public byte[] getBytes() {
        byte[] packet = new byte[
                commandSize / 8 +
                        packetIdSize / 8 +
                        (preambleSize + payloadLengthSize) / 8 +
                        payload.length +
                        checksumSize / 8
                ];

        int index = 0;

        //Payload lenght e preamble
        byte[] payloadLengthBytes = HexUtil.longToByteArray(payload.length | (preamble << payloadLengthSize), (preambleSize + payloadLengthSize) / 8);
        // The header value is payload.length OR 0x8000, for example 0x8003 for 3 bytes; the length
        // must fit in 12 bits (at most 4095) or it overlaps the preamble bits.
        for (byte b : payloadLengthBytes) packet[index++] = b;

        //Comando
        byte[] commandByte = HexUtil.longToByteArray(command.getId(), commandSize / 8);
        for (byte b : commandByte) packet[index++] = b;

        //Packet id
        byte[] packetIdLBytes = HexUtil.longToByteArray(packetId, packetIdSize / 8);
        for (byte b : packetIdLBytes) packet[index++] = b;

        //Payload
        for (byte b : payload) packet[index++] = b;

        //Controllo pacchetto
        byte[] checksum = HexUtil.littleEndian(getChecksum());
        for (byte b : checksum) packet[index++] = b;

        return packet;
    }

    /**
     * Adds the two header bytes, the command id, the packet id and each payload byte (bytes as
     * signed Java values) into a long, then narrows the sum to one byte through HexUtil.
     */
    private byte[] getChecksum() {
        long checksum = 0;

        byte[] payloadLengthBytes = HexUtil.longToByteArray(payload.length | (preamble << payloadLengthSize), (preambleSize + payloadLengthSize) / 8);
        for (byte b : payloadLengthBytes) checksum += b;

        checksum += command.getId();
        checksum += packetId;
        for (byte b : payload) {
            checksum += b;
        }

        return HexUtil.longToByteArray(checksum, checksumSize / 8);
    }

    public enum Command {
        CMD_ACK(6), /* 0x06 */
        CMD_NACK(21), /* 0x15 */
        CMD_WRITE(22), /* 0x16 */
        CMD_CANCEL(27);

        private int id;

        Command(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear scan over the constants; throws for any id other than 6, 21, 22 or 27.
         */
        public static Command get(int id) throws Exception {
            for (Command c : Command.values()) {
                if (c.id == id) {
                    return c;
                }
            }

            throw new Exception("Invalid command id");
        }
    }

    public static class Builder {
        private InstrumentConnection instrumentConnection;
        /**
         * Defaults yield an ACK packet with id 0 and an empty payload.
         */
        private ModemFilePacket.Command command = ModemFilePacket.Command.CMD_ACK;
        private int packetId = 0;
        private byte[] payload = new byte[0];

        public Builder(InstrumentConnection instrumentConnection) {
            this.instrumentConnection = instrumentConnection;
        }

        public Builder setCommand(Command command) {
            this.command = command;
            return this;
        }

        public Builder setPacketId(int packetId) {
            this.packetId = packetId;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Builds a packet for sending from the builder's current fields.
         */
        public ModemFilePacket create() throws Exception {
            return create(null);
        }

        public ModemFilePacket create(@Nullable byte[] packet) throws Exception {
            // Always produces the TCP subclass; a non-null packet is parsed, and its decoded
            // fields replace the builder's.
            return new ModemFilePacketTcp(this, packet);
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }

        public ModemFilePacket.Command getCommand() {
            return command;
        }

        public int getPacketId() {
            return packetId;
        }

        public byte[] getPayload() {
            return payload;
        }
    }
}
