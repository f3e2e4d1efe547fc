/*
 * Builds and parses framed Bluetooth packets laid out as preamble, two-byte data length, one-byte
 * request id, two-byte operation, optional data and two-byte checksum. The byte-array constructor
 * walks a received frame field by field. It reverses the byte order of every header field and of
 * the checksum as it reads, then recomputes the checksum from the parsed fields and rejects a
 * mismatch. The other constructors hold fields for sending. getBytes lays these fields out in the
 * same order and computes the length and checksum as it goes, and toString prints that output
 * split per field.
 */
package it.galvezo.easysetup.service.m23.connection.bt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

public class BluetoothPacket {

    private final byte[] preamble = new byte[] {(byte) 0xcc};

    /**
     * Field widths in bytes; parsing, getBytes and toString all use these same widths, so changing
     * one changes the frame layout everywhere.
     */
    private final int preambleSize = this.preamble.length;
    private final int dataLenSize = 2;  // = 0xffff = 65535 possible values
    private final int requestIdSize = 1;  // = 0xff = 255 possible values
    private final int operationSize = BluetoothOperation.getSize();
    private final int checksumSize = 2;  // = 0xffff = 65535 possible values

    /** Request id, from 00 to ff */
    private byte[] requestId;
    private BluetoothOperation operation;
    private byte[] data;
    private byte[] checksum;
    private byte[] dataLen;

    public BluetoothPacket(byte[] payload) throws Exception {

        /** preamble -> min 1 byte = 0xcc */

        int minSize = this.preambleSize +
                      this.dataLenSize +
                      this.requestIdSize +
                      this.operationSize +
                      this.checksumSize;

        // The smallest frame is the header plus the checksum with no data: 1 + 2 + 1 + 2 + 2 = 8
        // bytes.
        if (payload.length < minSize)
            throw new Exception("Packet size too small. Expected min " + minSize + " bytes");

        int headerIndex = 0;

        /* Preamble */

        byte[] tmpPreamble = new byte[this.preambleSize];
        int reverseIndex = this.preambleSize;
        // Copies the field back to front, so the first received byte ends up last in the array;
        // every header field and the checksum are read this way.
        for (int i = 0; i < this.preambleSize; ++i)
            tmpPreamble[--reverseIndex] = payload[headerIndex++];

        // The preamble must match exactly, otherwise parsing stops before any other field is read.
        for (int i = 0; i < this.preambleSize; ++i)
            if (this.preamble[i] != tmpPreamble[i])
                throw new Exception("Invalid Preamble");

        /* Data len */

        byte[] tmpDataLen = new byte[this.dataLenSize];
        reverseIndex = this.dataLenSize;
        for (int i = 0; i < this.dataLenSize; ++i)
            tmpDataLen[--reverseIndex] = payload[headerIndex++];
        int dataPacketSize = HexUtil.byteArrayToInt(tmpDataLen);
        // Rejects a declared data length that cannot fit after the minimum frame, e.g. a 10-byte
        // payload leaves room for 2 data bytes, so a declared length of 3 throws; bytes past the
        // checksum are not checked and are ignored.
        if (dataPacketSize > payload.length - minSize)
            throw new Exception("Packet size too small. Expected " + (minSize + dataPacketSize) + " bytes");

        /* requestId */

        byte[] tmpReqId = new byte[this.requestIdSize];
        reverseIndex = this.requestIdSize;
        for (int i = 0; i < this.requestIdSize; ++i)
            tmpReqId[--reverseIndex] = payload[headerIndex++];
        this.requestId = tmpReqId;

        /* Operation */

        byte[] tmpOp = new byte[this.operationSize];
        reverseIndex = this.operationSize;
        for (int i = 0; i < this.operationSize; ++i)
            tmpOp[--reverseIndex] = payload[headerIndex++];
        int opTmp = HexUtil.byteArrayToInt(tmpOp);
        // An id not listed in BluetoothOperation throws here and aborts the parse.
        this.operation = BluetoothOperation.get(opTmp);

        /* Data */

        byte[] tmpData = null;
        // Data bytes are copied in received order, without reversal; a length of zero leaves data
        // null rather than empty, just as the sending constructors allow.
        if (dataPacketSize > 0) {
            tmpData = new byte[dataPacketSize];
            for (int i = 0; i < dataPacketSize; ++i)
                tmpData[i] = payload[headerIndex++];
        }
        this.data = tmpData;

        /* Checksum */

        byte[] tmpChecksum = new byte[this.checksumSize];
        reverseIndex = this.checksumSize;
        for (int i = 0; i < this.checksumSize; ++i)
            tmpChecksum[--reverseIndex] = payload[headerIndex++];
        this.checksum = tmpChecksum;

        // This must run after request id, operation and data are all set, because getChecksum
        // computes from those fields and not from the raw payload.
        byte[] myChecksum = this.getChecksum();
        for (int i = 0; i < this.checksumSize; ++i) {
            if (myChecksum[i] != this.checksum[i])
                throw new Exception("Invalid Checksum");
        }
    }

    /**
     * Constructor without data
     */
    public BluetoothPacket(long request_id, BluetoothOperation operation) {
        this(request_id, operation, null);
    }

    /**
     * Normal constructor
     */
    public BluetoothPacket(long request_id, BluetoothOperation operation, @Nullable byte[] data) {
        // The request id is stored at the one-byte request id width that getBytes and getRequestId
        // expect.
        this.requestId = HexUtil.longToByteArray(request_id, this.requestIdSize);
        this.operation = operation;
        // The array is kept as given, not copied, so later changes by the caller change the output
        // of getBytes and the checksum.
        this.data = data;
    }

    public BluetoothOperation getOperation() {
        return this.operation;
    }

    public int getRequestId() {
        return HexUtil.byteArrayToInt(this.requestId);
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getBytes() {

        // Null data is sent as length 0 with no data section.
        int dataLen = (this.data != null ? this.data.length : 0);
        int index = 0;

        // Total size is the header plus data plus checksum, e.g. 3 data bytes give 1 + 2 + 1 + 2 +
        // 3 + 2 = 11 bytes.
        byte[] payload = new byte[this.preambleSize +
                                  this.dataLenSize +
                                  this.requestIdSize +
                                  this.operationSize +
                                  dataLen +
                                  this.checksumSize];

        /* Preamble */
        byte[] tmp = HexUtil.littleEndian(this.preamble);
        for (int preIndex = 0; preIndex < tmp.length; ++preIndex)
            payload[index++] = tmp[preIndex];

        /* Data len */
        tmp = HexUtil.littleEndian(HexUtil.longToByteArray(dataLen, this.dataLenSize));
        for (int dataLenIndex = 0; dataLenIndex < tmp.length; ++dataLenIndex)
            payload[index++] = tmp[dataLenIndex];

        /* Request id */
        tmp = HexUtil.littleEndian(this.requestId);
        for (int reqIdIndex = 0; reqIdIndex < tmp.length; ++reqIdIndex)
            payload[index++] = tmp[reqIdIndex];

        /* Operation */
        tmp = HexUtil.littleEndian(this.getIdOperationByte());
        for (int opIndex = 0; opIndex < tmp.length; ++opIndex)
            payload[index++] = tmp[opIndex];

        /* Data */
        for (int dIndex = 0; dIndex < dataLen; ++dIndex)
            payload[index++] = this.data[dIndex];

        /* Checksum */
        tmp = HexUtil.littleEndian(this.getChecksum());
        // The checksum written here is always recomputed from the current fields; the checksum
        // stored by the parsing constructor is not used.
        for (int chIndex = 0; chIndex < tmp.length; ++chIndex)
            payload[index++] = tmp[chIndex];

        return payload;
    }

    @Override
    public String toString() {

        byte[] payload = this.getBytes();

        int dataLen = (this.data != null ? this.data.length : 0);
        // Each section is cut out of the serialized frame with the same widths; with no data the
        // sections are 1, 2, 1, 2, 0, 2, and the empty data section prints as <void>.
        int[] sections = new int[] {
                this.preambleSize,
                this.dataLenSize,
                this.requestIdSize,
                this.operationSize,
                dataLen,
                this.checksumSize
        };
        int index = 0;

        String string = "";

        for (int i = 0; i < sections.length; ++i) {

            if (i != 0)
                string += "- ";

            if (sections[i] == 0)
                string += "<void> ";
            else
                string += HexUtil.byteArrayToHexString(
                        Arrays.copyOfRange(payload, index, index + sections[i]));

            index += sections[i];
        }

        return string;
    }

    private byte[] getIdOperationByte() {
        return HexUtil.longToByteArray(this.operation.getId(), this.operationSize);
    }

    /**
     * The checksum is the sum of the preamble, the request id, the operation id,
     * the data length and every data byte, cut to the checksum size
     */
    private byte[] getChecksum() {

        // A long accumulator cannot overflow here: even 65535 data bytes of value 255 sum to about
        // 16.7 million before the cut to two bytes.
        long sum = 0;

        /* Preamble */
        sum += HexUtil.byteArrayToLongUnsigned(this.preamble);
        /* Request id */
        sum += HexUtil.byteArrayToLongUnsigned(this.requestId);
        /* Operation */
        sum += this.operation.getId();
        /* Data */
        if (this.data != null) {
            // With null data neither a length nor any byte is added, which gives the same sum as a
            // length of 0.
            sum += this.data.length;
            for (byte b : this.data)
                sum += HexUtil.byteToLongUnsigned(b);
        }

        return HexUtil.longToByteArray(sum, this.checksumSize);
    }
}
