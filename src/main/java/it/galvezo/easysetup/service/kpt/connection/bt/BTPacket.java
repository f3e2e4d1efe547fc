/*
 * Builds and parses the framed packets exchanged over Bluetooth: a fixed preamble, an 8-byte
 * request id, a 2-byte operation code, a 2-byte data length, the data itself and a 2-byte
 * checksum. One constructor wraps values to send and getBytes() serializes them, reversing the
 * byte order of every field except the data; the other constructor undoes that reversal field by
 * field, then recomputes the checksum with getChecksum() and compares it. Both directions share
 * getChecksum(), so sender and receiver agree only if the fields parse back to the same values.
 */
package it.galvezo.easysetup.service.kpt.connection.bt;

import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

public class BTPacket {

    /**
     * Stored in reading order; on the wire it appears reversed, which the parser checks by
     * reversing the first two received bytes before comparing.
     */
    private final byte[] preamble = new byte[]{(byte)0x31, 0x24};

    private final int preambleSize = preamble.length;
    private final int idRequestSize = 8;
    private final int operationSize = BTOperation.getSize();
    private final int dataLengthSize = 2;
    private final int checksumSize = 2;

    private byte[] idRequest;
    private BTOperation operation;
    private byte[] data;

    public BTOperation getOperation() {
        return operation;
    }

    public byte[] getIdRequest() {
        return idRequest;
    }

    public byte[] getData() {
        return data;
    }

    public BTPacket(long idRequest, BTOperation operation, byte[] data) {
        // The id is held as 8 bytes so getChecksum() can sum it as four 2-byte words.
        this.idRequest = HexUtil.longToByteArray(idRequest,8);
        this.operation = operation;
        this.data = data;
    }

    public BTPacket(byte[] dataReceived) throws Exception {

        // Fixed part only: 2 preamble + 8 id + 2 operation + 2 length + 2 checksum = 16 bytes, the
        // size of a packet with no data.
        int packetSize = preambleSize + idRequestSize + operationSize + dataLengthSize + checksumSize;
        if(dataReceived.length < packetSize) throw new Exception("Packet size too small. Expected min "+packetSize+" bytes");

        int pos =0;
        byte[] preamble = new byte[preambleSize];
        for (int i = 0;i<preambleSize;i++) { //Reverse the bytes
            preamble[preambleSize-1-i] = dataReceived[pos];
            pos++;
        }

        for(int i = 0;i<preambleSize;i++) {
            if(this.preamble[i] != preamble[i])
                throw new Exception("Invalid Preamble");
        }

        byte[] idRequest = new byte[8];
        for (int i = 0;i<idRequestSize;i++) { //Reverse the bytes
            idRequest[idRequestSize-1-i] = dataReceived[pos];
            pos++;
        }

        byte[] operation = new byte[operationSize];
        for (int i = 0;i<operationSize;i++) { //Reverse the bytes
            operation[operationSize-1-i] = dataReceived[pos];
            pos++;
        }

        byte[] dataLength = new byte[dataLengthSize];
        for (int i = 0;i<dataLengthSize;i++) { //Reverse the bytes
            dataLength[dataLengthSize-1-i] = dataReceived[pos];
            pos++;
        }
        int dataLengthINT = HexUtil.byteArrayToInt(dataLength);

        byte[] data = null;
        // A zero length leaves data null, which getBytes() and getChecksum() treat as an empty
        // payload.
        if(dataLengthINT > 0) {
            data = new byte[dataLengthINT];
            // Data bytes are copied in order, not reversed, mirroring getBytes().
            for (int i = 0;i<dataLengthINT;i++) {
                data[i] = dataReceived[pos];
                pos++;
            }
        }

        byte[] checksum = new byte[checksumSize];
        for (int i = 0;i<checksumSize;i++) { //Reverse the bytes
            checksum[checksumSize-1-i] = dataReceived[pos];
            pos++;
        }

        this.idRequest = idRequest;
        // An unknown operation code throws here, before the checksum is verified.
        this.operation = BTOperation.get(HexUtil.byteArrayToInt(operation));
        this.data = data;

        byte[] check = getChecksum();
        for (int i = 0;i<checksumSize;i++) {
            if(check[i]!=checksum[i])
                throw new Exception("Invalid Checksum");
        }
    }

    public byte[] getBytes() {
        int dataSize = data != null ? data.length : 0;
        // Example: with 3 data bytes the buffer is 2+8+2+2+3+2 = 19 bytes.
        byte[] res = new byte[preambleSize + idRequestSize + operationSize + dataLengthSize + dataSize + checksumSize];

        int pos = 0;

        byte[] preambleB = HexUtil.littleEndian(preamble);
        for (int i = 0; i < preambleB.length; i++) {
            res[pos] = preambleB[i];
            pos++;
        }

        byte[] idRequest = HexUtil.littleEndian(this.idRequest);
        for (int i = 0; i < idRequest.length; i++) {
            res[pos] = idRequest[i];
            pos++;
        }

        byte[] op = HexUtil.littleEndian(getIdOperationByte());
        for (int i = 0; i < op.length; i++) {
            res[pos] = op[i];
            pos++;
        }

        byte[] dataLength = HexUtil.littleEndian(HexUtil.longToByteArray(dataSize,2));
        for (int i = 0; i < dataLength.length; i++) {
            res[pos] = dataLength[i];
            pos++;
        }

        for (int i = 0; i < dataSize; i++) {
            res[pos] = data[i];
            pos++;
        }

        byte[] checksum = HexUtil.littleEndian(getChecksum());
        for (int i = 0; i < checksum.length; i++) {
            res[pos] = checksum[i];
            pos++;
        }

        return res;
    }

    @Override
    public String toString() {
        byte[] data = getBytes();
        int dataSize = this.data != null ? this.data.length : 0;
        int[] dataSizes = new int[]{preambleSize,idRequestSize,operationSize,dataLengthSize,dataSize,checksumSize};

        String res = "";
        int start = 0;

        // Slices the serialized bytes by field size so each field prints as its own hex group,
        // with <void> in place of empty data.
        for(int i = 0;i<dataSizes.length;i++) {
            if(i!=0) res+= "- ";
            if(dataSizes[i]==0) res+="<void> ";
            else res+= HexUtil.byteArrayToHexString(Arrays.copyOfRange(data,start,start+dataSizes[i]));
            start += dataSizes[i];
        }

        return res;
    }

    private byte[] getIdOperationByte() {
        return HexUtil.longToByteArray(operation.getId(),operationSize);
    }

    private byte[] getChecksum() {
        // Sums the preamble, the request id as four 2-byte unsigned words, the operation id, the
        // data length and each data byte as an unsigned value, then returns the total converted to
        // a 2-byte array.
        long check = 0;

        check += HexUtil.byteArrayToLongUnsigned(preamble);

        check += (
                HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idRequest,0,2))+
                        HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idRequest,2,4))+
                        HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idRequest,4,6))+
                        HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(idRequest,6,8)));

        check += operation.getId();

        if(data != null) {
            check += data.length;
            for (byte b : data) {
                check += HexUtil.byteToLongUnsigned(b);
            }
        }

        return HexUtil.longToByteArray(check,2);
    }
}
