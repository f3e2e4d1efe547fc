/*
 * Reads an S-record file, checks each data record's byte count and checksum the same way as
 * MhxConverterV1, and writes contiguous data as hex lines holding only the address followed by the
 * data, with no 'S' prefix, count or checksum. Header (S0) lines are skipped, and a termination
 * (S7 to S9) line only writes out whatever is still buffered. The data per line is capped by the
 * WiFi module's buffer size given by MhxConverter.Builder. The number of lines written, or an
 * error message, becomes the AsyncResponse sent to the delegate.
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

public class MhxConverterV2 extends MhxConverter {
    /**
     * Merged data builds up here until a flush; a record is appended only after the flush check.
     */
    private final int TEMP_DATA_SIZE = 700;
    private final int MAX_DATA_BYTES;
    private final String endLine = "\r\n";

    public MhxConverterV2(MhxConverter.Builder builder, FactoryConfig.WifiModuleType wifiModuleType) {
        super(builder);
        // The limit is the module's buffer size minus 10, so a buffer size of 256 allows 246 data
        // bytes per line.
        MAX_DATA_BYTES = wifiModuleType.getBufferSize() - 10;
    }

    @Override
    protected AsyncResponse doInBackground(Object... params) {
        Uri uri = (Uri) params[0];
        String baseName = (String) params[1];
        PrintStream out = null;
        BufferedReader br = null;
        try {
            File fileDest = null;
            try {
                fileDest = new File(baseName);
            } catch (Exception e) {
                // new File does no disk access and throws only for a null path, which is reported
                // with this message.
                throw new Exception("Impossibile creare il file: " + baseName);
            }
            byte[] data = new byte[TEMP_DATA_SIZE];
            int bufferSize = 0;
            //tipo di record del file e lunghezza in byte dell'indirizzo
            int mhfRecordType = 0;
            int mhfRecordLength = 0;
            //indirizzo iniziale dei dati nel buffer
            long mhfAddress = 0;
            //indirizzo atteso per il prossimo record
            long fileAddress = 0;
            long mhxAddress = 0;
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
            int recordType = 0;
            int recordCount = 0;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                // An empty line makes substring throw, and the outer catch turns that into an
                // error response.
                if (!"S".equals(line.substring(0, 1)))
                    throw new Exception("Unexpected initial char at line " + lineNumber + ". Must be 'S'");

                try {
                    recordType = Integer.parseInt(line.substring(1, 2));
                } catch (NumberFormatException e) {
                    throw new Exception("Invalid record type at line " + lineNumber);
                }

                //finché non è noto, salva il tipo di mhf
                if (mhfRecordType == 0) {
                    // S1, S2 and S3 use 2, 3 and 4 address bytes, hence recordType + 1. A leading
                    // S0 leaves mhfRecordType at 0, so the next line sets the values again.
                    mhfRecordLength = recordType + 1;
                    mhfRecordType = recordType;
                }
                // Unlike MhxConverterV1, header lines are neither written nor counted.
                if (recordType == 0) {
                    //le righe di intestazione non vengono scritte
                    continue;
                } else {

                    // Types 7 to 9 end the data. All others must be 1 to 3 and equal the locked
                    // type, so 4, 5 and 6 are rejected.
                    if (recordType < 7 || recordType > 9) {
                        if (recordType >= 1 && recordType <= 3) {
                            if (recordType == mhfRecordType) {
                                // After the two-character prefix come the count byte,
                                // mhfRecordLength address bytes, the data and the checksum byte,
                                // all in hex.
                                byte[] bytes = HexUtil.hexStringToByteArray(line.substring(2, line.length()));

                                byte[] address;
                                byte lineLength = Arrays.copyOfRange(bytes, 0, 1)[0];
                                address = Arrays.copyOfRange(bytes, 1, 1 + mhfRecordLength);
                                byte[] dataChunk = Arrays.copyOfRange(bytes, 1 + mhfRecordLength, bytes.length - 1);
                                byte checksum = Arrays.copyOfRange(bytes, bytes.length - 1, bytes.length)[0];
                                int dataLineLength = dataChunk.length;

                                //indirizzo del record
                                mhxAddress = HexUtil.byteArrayToLongUnsigned(address);

                                //esegue il controllo matematico sulla lunghezza del dato
                                int lengthCheck = address.length + dataChunk.length + 1;
                                // The mask reads the count as unsigned. An S1 line with 16 data
                                // bytes must declare 2 + 16 + 1 = 19.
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

                                    // A flush happens when the record would pass MAX_DATA_BYTES or
                                    // does not start where the buffered data ends. With a limit of
                                    // 246, 128-byte records at 0x0000 and 0x0080 would total 256,
                                    // so the first is written alone. On the first record the
                                    // buffer is empty, so only the addresses are reset.
                                    if (bufferSize > 0) {
                                        // The output line is the buffer's start address in
                                        // mhfRecordLength bytes followed by the data, both as hex.
                                        // For S2, each line begins with a 3-byte address.
                                        byte[] chunkAddress = HexUtil.longToByteArray(mhfAddress, mhfRecordLength);
                                        byte[] chunkData = Arrays.copyOfRange(data, 0, bufferSize);
                                        String temp = "";
                                        //scrive l'indirizzo e il dato come è
                                        temp += HexUtil.byteArrayToHexString(chunkAddress, false);
                                        temp += HexUtil.byteArrayToHexString(chunkData, false);
                                        out.print(temp + endLine);
                                        recordCount++;
                                    }
                                    data = new byte[TEMP_DATA_SIZE];
                                    // The current record starts the new buffer, so both the line
                                    // address and the expected next address move to it.
                                    mhfAddress = mhxAddress;
                                    fileAddress = mhxAddress;
                                    bufferSize = 0;
                                }
                                // A record larger than the limit still goes into the empty buffer
                                // alone. fileAddress advances by the data length, so 128 bytes at
                                // 0x0000 make 0x0080 the expected next address.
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

                        //record di terminazione: scrive i dati rimasti nel buffer
                        if (bufferSize > 0) {
                            // Only the remaining data is written; the termination line itself is
                            // neither written nor counted.
                            byte[] chunkAddress;
                            chunkAddress = HexUtil.longToByteArray(mhfAddress, mhfRecordLength);
                            byte[] chunkData = Arrays.copyOfRange(data, 0, bufferSize);
                            String temp = "";
                            temp += HexUtil.byteArrayToHexString(chunkAddress, false);
                            temp += HexUtil.byteArrayToHexString(chunkData, false);
                            out.print(temp + endLine);
                            recordCount++;
                        }
                    }
                }
            }
            // recordCount counts only the data lines written.
            return new AsyncResponse(idRequest, false, "", 0, recordCount);
        } catch (Exception e) {
            // Any parse or I/O exception becomes an error response that carries its message
            // instead of a count.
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
