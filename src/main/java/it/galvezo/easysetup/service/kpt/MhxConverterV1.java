/*
 * Reads an S-record file line by line, checks each data record's byte count and checksum, and
 * writes an S-record file in which contiguous data records are merged into lines of up to
 * MAX_DATA_BYTES data bytes. Header (S0) and termination (S7 to S9) lines are copied unchanged,
 * and any data still buffered is written just before a termination line. The address width is
 * fixed by the first non-header record type, and every later data record must use that type. The
 * number of lines written, or an error message, is returned as the AsyncResponse that MhxConverter
 * hands to its delegate.
 */
package it.galvezo.easysetup.service.kpt;

import android.net.Uri;

import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.util.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

public class MhxConverterV1 extends MhxConverter {
    /**
     * Merged data builds up here until a flush. A record is appended only after the flush check,
     * and one S1 record holds at most 252 data bytes (a count of 255 minus 2 address bytes and the
     * checksum), so 600 bytes is enough.
     */
    private final int TEMP_DATA_SIZE = 600;
    private final int MAX_DATA_BYTES = 96;
    private final String endLine = "\r\n";

    public MhxConverterV1(Builder builder) {
        super(builder);
    }

    @Override
    protected AsyncResponse doInBackground(Object... params) {
        Uri uri = (Uri) params[0];
        String baseName = (String) params[1];
        PrintStream out = null;
        BufferedReader br = null;
        try {
            // new File does no disk access and throws only for a null path, which is reported with
            // this message.
            File fileDest = null;
            try {
                fileDest = new File(baseName);
            } catch (Exception e) {
                throw new Exception("Impossibile creare il file: " + baseName);
            }
            byte[] data = new byte[TEMP_DATA_SIZE];
            int bufferSize = 0;
            //tipo di record del file e lunghezza in byte dell'indirizzo
            int mhfRecordType = 0;
            int mhfRecordLength = 0;
            //indirizzo iniziale dei dati nel buffer
            long mhfAddress = 0;
            long mhxAddress = 0;
            //indirizzo atteso per il prossimo record
            long fileAddress = 0;
            int recordCount = 0;
            int recordType = 0;
            try {
                FileOutputStream fileOut = new FileOutputStream(fileDest);
                out = new PrintStream(fileOut);
            } catch (Exception e) {
                // Failures to open the output carry the #010# prefix and failures to open the
                // input #011#, so the message shows which step failed.
                throw new Exception("#010# " + e.getMessage());
            }

            try {
                InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                br = new BufferedReader(new InputStreamReader(inputStream));

            } catch (Exception e) {
                throw new Exception("#011# " + e.getMessage());
            }
            String line;
            int lineNumber = 0;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                // An empty line makes substring throw, and the outer catch turns that into an
                // error response like any other parse failure.
                if (!"S".equals(line.substring(0, 1)))
                    throw new Exception("Unexpected initial char at line " + lineNumber + ". Must be 'S'");

                try {
                    // The type is the single digit after 'S'; anything else ends the conversion
                    // with an error.
                    recordType = Integer.parseInt(line.substring(1, 2));
                } catch (NumberFormatException e) {
                    throw new Exception("Invalid record type at line " + lineNumber);
                }

                //finché non è noto, salva il tipo di mhf
                if (mhfRecordType == 0) {
                    // S1, S2 and S3 use 2, 3 and 4 address bytes, hence recordType + 1: S2 gives
                    // 3. A leading S0 passes through here too, but mhfRecordType stays 0, so the
                    // next line sets both values again.
                    mhfRecordLength = recordType + 1;
                    mhfRecordType = recordType;
                }
                // Header lines are copied unchanged and counted as output lines.
                if (recordType == 0) {
                    out.print(line + endLine);
                    recordCount++;
                } else {

                    // Types 7 to 9 are termination records. All others must be 1 to 3 and equal
                    // the locked type, so 4, 5 and 6 are rejected.
                    if (recordType < 7 || recordType > 9) {
                        if (recordType >= 1 && recordType <= 3) {
                            if (recordType == mhfRecordType) {
                                // Everything after the two-character prefix is hex: one count
                                // byte, then mhfRecordLength address bytes, the data, and a final
                                // checksum byte.
                                byte[] bytes = HexUtil.hexStringToByteArray(line.substring(2, line.length()));

                                byte lineLength = Arrays.copyOfRange(bytes, 0, 1)[0];
                                byte[] address = Arrays.copyOfRange(bytes, 1, 1 + mhfRecordLength);
                                byte[] dataChunk = Arrays.copyOfRange(bytes, 1 + mhfRecordLength, bytes.length - 1);
                                byte checksum = Arrays.copyOfRange(bytes, bytes.length - 1, bytes.length)[0];
                                int dataLineLength = dataChunk.length;

                                //indirizzo del record
                                mhxAddress = HexUtil.byteArrayToLongUnsigned(address);

                                //esegue il controllo matematico sulla lunghezza del dato
                                int lengthCheck = address.length + dataChunk.length + 1;
                                // The mask reads the count as unsigned. An S1 line with 16 data
                                // bytes must declare 2 + 16 + 1 = 19, which is 0x13.
                                if ((lineLength & 0xFF) != lengthCheck) {
                                    throw new Exception("Invalid record length at line " + lineNumber + ". Found " + lengthCheck + " declared " + lineLength);
                                }

                                //controlla la validita del checksum
                                byte controlChecksum = checksum(lineLength, address, dataChunk);

                                if (checksum != controlChecksum) {
                                    throw new Exception("Invalid record checksum at line " + lineNumber + ". Found " + controlChecksum + " declared " + checksum);
                                }

                                //scrive il buffer se i nuovi dati superano il limite
                                //oppure se il record non parte dall'indirizzo successivo ai dati nel buffer
                                if (bufferSize + dataChunk.length > MAX_DATA_BYTES || mhxAddress != fileAddress) {

                                    // A flush happens when the record would push the buffer past
                                    // 96 bytes or does not start at fileAddress, the end of the
                                    // buffered data. Example: 32-byte records at 0x0000, 0x0020
                                    // and 0x0040 fill 96 bytes, so a record at 0x0060 flushes them
                                    // as one line at 0x0000. On the first record bufferSize is 0,
                                    // so nothing is written and only the addresses are reset.
                                    if (bufferSize > 0) {

                                        // The count of the rebuilt line is data plus address plus
                                        // checksum byte: 96 + 2 + 1 = 99 (0x63) for S1.
                                        int newLineType = bufferSize + mhfRecordLength + 1;
                                        // The line is addressed at mhfAddress, where the buffered
                                        // data starts, not at the current record.
                                        byte[] chunkAddress = HexUtil.longToByteArray(mhfAddress, mhfRecordLength);
                                        byte[] chunkData = Arrays.copyOfRange(data, 0, bufferSize);
                                        String temp = "S" + recordType;
                                        temp += HexUtil.byteToHexString((byte) newLineType);
                                        temp += HexUtil.byteArrayToHexString(chunkAddress, false);
                                        temp += HexUtil.byteArrayToHexString(chunkData, false);
                                        temp += checksumAsString(newLineType, chunkAddress, chunkData);
                                        out.print(temp + endLine);
                                        recordCount++;
                                    }

                                    //resetta il buffer dell'indirizzo
                                    data = new byte[TEMP_DATA_SIZE];
                                    // The current record becomes the first in the new buffer, so
                                    // both the line start and the expected next address move to
                                    // it.
                                    mhfAddress = mhxAddress;
                                    fileAddress = mhxAddress;
                                    bufferSize = 0;

                                }
                                // A lone record larger than the limit still lands in the empty
                                // buffer, so such a line is written at its full size. fileAddress
                                // advances by the data length: 32 bytes at 0x0020 make 0x0040 the
                                // expected next address.
                                System.arraycopy(dataChunk, 0, data, bufferSize, dataChunk.length);
                                bufferSize += dataLineLength;
                                fileAddress += dataLineLength;
                            } else {
                                throw new Exception("Invalid record type at line " + lineNumber + ". Found " + recordType + " expected " + mhfRecordType);
                            }
                        } else {
                            throw new Exception("Invalid record type at line " + lineNumber + ". Found " + recordType + " expected 1, 2 or 3");
                        }

                    } else {
                        //record di terminazione: scrive i dati rimasti nel buffer e poi la riga stessa
                        if (bufferSize > 0) {
                            // This flush uses mhfRecordType for the prefix because the current
                            // line is a termination record.
                            int newLineType = bufferSize + mhfRecordLength + 1;
                            byte[] chunkAddress;
                            chunkAddress = HexUtil.longToByteArray(mhfAddress, mhfRecordLength);
                            byte[] chunkData = Arrays.copyOfRange(data, 0, bufferSize);
                            String temp = "S" + mhfRecordType;
                            temp += HexUtil.byteToHexString((byte) newLineType);
                            temp += HexUtil.byteArrayToHexString(chunkAddress, false);
                            temp += HexUtil.byteArrayToHexString(chunkData, false);
                            temp += checksumAsString(newLineType, chunkAddress, chunkData);
                            out.print(temp + endLine);
                            recordCount++;
                        }
                        // The termination line is written after the flush so it follows the last
                        // data line.
                        out.print(line + endLine);
                        recordCount++;
                    }
                }
            }
            // recordCount covers copied header and termination lines plus every merged data line.
            return new AsyncResponse(idRequest, false, "", 0, recordCount);
        } catch (Exception e) {
            // Any exception, from parsing or from I/O, becomes an error response that carries its
            // message instead of a count.
            return new AsyncResponse(idRequest, true, e.getMessage(), 0, null);
        } finally {
            // Both streams are closed on success and on error; a failure while closing the reader
            // is swallowed.
            if (out != null) {
                out.close();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
