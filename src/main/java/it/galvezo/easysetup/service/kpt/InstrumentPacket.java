/*
 * Builds and parses the framed packets exchanged with the instrument. Each frame holds a fixed
 * preamble, the operation id, a 6-byte instrument id, a 2-byte structure length, the structure
 * payload and a 2-byte checksum. The first constructor wraps values for sending, and getBytes
 * serialises them. The second constructor validates a received frame and decodes its payload into
 * the structure class tied to the operation. Both directions use the same getChecksum, so the
 * sender and the parser agree on what is checked.
 */
package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.util.HexUtil;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public class InstrumentPacket {

    /**
     * On the wire the preamble bytes are reversed: received bytes 46 57 are reordered by the
     * parser to 57 46 and then compared with this array.
     */
    private final byte[] preamble = new byte[]{0x57, 0x46};
    private final int preambleSize = preamble.length;
    private final int operationSize = Operation.getSize();
    private final int idInstrumentSize = 6;
    private final int structureLengthSize = 2;
    private final int checksumSize = 2;
    private int idRequest;
    private Operation operation;
    private byte[] idInstrument;
    private Structure structure;

    public InstrumentPacket(int idRequest, Operation operation, byte[] idInstrument, Structure structure) {
        this.idRequest = idRequest;
        this.operation = operation;
        this.idInstrument = idInstrument;
        this.structure = structure;
    }

    /**
     * The header fields are reversed back into this array order, while the payload is copied as
     * is. Bytes beyond the checksum are ignored.
     */
    public InstrumentPacket(Instrument instrument, FwInfo fwInfo, byte[] packet) throws Exception {
        // Size of a frame with an empty payload: 12 bytes plus the operation size.
        int minPacketSize = preambleSize + operationSize + idInstrumentSize + structureLengthSize + checksumSize;

        if (packet.length < minPacketSize) {
            throw new Exception("Packet size too small. Expected min " + minPacketSize + " bytes");
        }

        int positoin = 0;

        byte[] packetPreamble = new byte[preambleSize];
        for (int i = 0; i < preambleSize; i++) {
            packetPreamble[preambleSize - 1 - i] = packet[positoin];
            positoin++;
        }
        for (int i = 0; i < preambleSize; i++) {
            if (preamble[i] != packetPreamble[i]) {
                throw new Exception("Invalid Preamble");
            }
        }

        byte[] packetOperation = new byte[operationSize];
        for (int i = 0; i < operationSize; i++) {
            packetOperation[operationSize - 1 - i] = packet[positoin];
            positoin++;
        }

        byte[] packetIdInstrument = new byte[idInstrumentSize];
        for (int i = 0; i < idInstrumentSize; i++) {
            packetIdInstrument[idInstrumentSize - 1 - i] = packet[positoin];
            positoin++;
        }

        byte[] packetStructureLength = new byte[structureLengthSize];
        for (int i = 0; i < structureLengthSize; i++) {
            packetStructureLength[structureLengthSize - 1 - i] = packet[positoin];
            positoin++;
        }

        int structureLength = HexUtil.byteArrayToInt(packetStructureLength);

        if (structureLength < 0) {
            throw new Exception("Invalid structure length: " + structureLength);
        }

        // The bytes left after the fixed fields must hold the whole payload; the subtraction keeps
        // the comparison within int range, and the message widens to long for the same reason.
        if (packet.length - minPacketSize < structureLength) {
            throw new Exception("Packet size too small. Expected min " + ((long) minPacketSize + structureLength) + " bytes");
        }

        byte[] packetStructure = new byte[structureLength];
        for (int i = 0; i < structureLength; i++) {
            packetStructure[i] = packet[positoin];
            positoin++;
        }

        byte[] packetChecksum = new byte[checksumSize];
        for (int i = 0; i < checksumSize; i++) {
            packetChecksum[checksumSize - 1 - i] = packet[positoin];
            positoin++;
        }

        // Received packets carry no request id, so it is fixed at 0.
        this.idRequest = 0;
        this.operation = Operation.get(HexUtil.byteArrayToInt(packetOperation));
        this.idInstrument = packetIdInstrument;
        Class structureClass = this.operation.getStructureClass();
        Structure structure = null;

        // EmptyStruct and RawStruct are built directly, with RawStruct sized to the received
        // length. Any other structure class must declare a constructor taking (Instrument,
        // FwInfo); otherwise reflection throws and the packet is rejected.
        if (structureClass == EmptyStruct.class) {
            structure = new EmptyStruct();
        } else if (structureClass == RawStruct.class) {
            structure = new RawStruct(structureLength);
        } else {
            Constructor structConstructor = structureClass.getDeclaredConstructor(Instrument.class, FwInfo.class);
            structure = (Structure) structConstructor.newInstance(instrument, fwInfo);
        }

        structure.setValues(packetStructure);

        // The structure is assigned before getChecksum, because the checksum includes the
        // structure's size and its own checksum.
        this.structure = structure;
        byte[] checksum = getChecksum();

        for (int i = 0; i < checksumSize; i++) {
            if (checksum[i] != packetChecksum[i]) {
                throw new Exception("Invalid Checksum - Actual: " + HexUtil.byteArrayToHexString(packetChecksum) + " Expected: " + HexUtil.byteArrayToHexString(checksum));
            }
        }
    }

    public int getIdRequest() {
        return idRequest;
    }

    public Operation getOperation() {
        return operation;
    }

    public byte[] getIdInstrument() {
        return idInstrument;
    }

    public Structure getStructure() {
        return structure;
    }

    /**
     * The length field comes from structure.getSize(), not from the payload array. If getBytes
     * returns null, the payload area is left as zeros.
     */
    public byte[] getBytes() {
        int packetLenght = preambleSize + operationSize + idInstrumentSize + structureLengthSize + checksumSize + structure.getSize();
        byte[] packet = new byte[packetLenght];
        int position = 0;

        byte[] b = HexUtil.littleEndian(preamble);
        for (int i = 0; i < b.length; i++) {
            packet[position] = b[i];
            position++;
        }

        b = HexUtil.littleEndian(getIdOperationByte());
        for (int i = 0; i < b.length; i++) {
            packet[position] = b[i];
            position++;
        }

        b = HexUtil.littleEndian(idInstrument);
        for (int i = 0; i < b.length; i++) {
            packet[position] = b[i];
            position++;
        }

        // The structure size is encoded into structureLengthSize (2) bytes before being passed to
        // HexUtil.littleEndian, like the other header fields.
        b = HexUtil.littleEndian(HexUtil.longToByteArray(structure.getSize(), structureLengthSize));
        for (int i = 0; i < b.length; i++) {
            packet[position] = b[i];
            position++;
        }

        byte[] structureStream = structure.getBytes();
        if (structureStream != null) {
            for (int i = 0; i < structureStream.length; i++) {
                packet[position] = structureStream[i];
                position++;
            }
        }

        b = HexUtil.littleEndian(getChecksum());
        for (int i = 0; i < b.length; i++) {
            packet[position] = b[i];
            position++;
        }

        return packet;
    }

    /**
     * Renders each field as hex, separated by "- ", with a zero-length field shown as <void>; f
     * advances by each field length so every slice lines up with getBytes.
     */
    @Override
    public String toString() {
        byte[] packet = this.getBytes();
        String packetString = "";
        int[] len = new int[]{preambleSize, operationSize, idInstrumentSize, structureLengthSize, structure.getSize(), checksumSize};
        int f = 0;

        for (int i = 0; i < len.length; i++) {
            if (i != 0) {
                packetString += "- ";
            }

            if (len[i] == 0) {
                packetString += "<void> ";
            } else {
                packetString += HexUtil.byteArrayToHexString(Arrays.copyOfRange(packet, f, f + len[i]));
            }

            f += len[i];
        }

        return packetString;
    }

    private byte[] getIdOperationByte() {
        return HexUtil.longToByteArray(operation.getId(), operationSize);
    }

    /**
     * Adds the unsigned preamble, the operation id, the instrument id read as three 2-byte words,
     * the structure size and the structure checksum, then encodes the sum into checksumSize bytes.
     * The id is assumed to have 6 bytes.
     */
    private byte[] getChecksum() {
        long checksum = 0;

        checksum += HexUtil.byteArrayToLongUnsigned(preamble);
        checksum += operation.getId();
        checksum += HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idInstrument, 0, 2));
        checksum += HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idInstrument, 2, 4));
        checksum += HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idInstrument, 4, 6));
        checksum += 0;
        checksum += structure.getSize();
        checksum += structure.getChecksum();

        return HexUtil.longToByteArray(checksum, checksumSize);
    }
}
