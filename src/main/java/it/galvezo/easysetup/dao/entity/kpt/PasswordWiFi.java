/*
 * Keeps one stored password value per instrument, held as bytes and written to its TEXT column as
 * hex. It is filled either from the DATA field of a structure read over an instrument connection
 * or from plain text through the second constructor. The hex setters rebuild the bytes when a row
 * is loaded. The UNIQUE key on the instrument id, with ON CONFLICT REPLACE, keeps a single row per
 * instrument.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.util.HexUtil;

public class PasswordWiFi extends Entity {
    public static final String FIELD_INSTRUMENT_ID = "idInstrumentAsString";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    
    public static final String FIELD_VALUE = "valueAsString";
    public static final String COLUMN_VALUE = "value";
    
    public static final String TABLE_NAME = "KPT_" + PasswordWiFi.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ", UNIQUE (" + COLUMN_INSTRUMENT_ID + ") ON CONFLICT REPLACE);";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    
    private byte[] idInstrument;
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String idInstrumentAsString;
    
    private byte[] value;
    @Column(name = COLUMN_VALUE)
    private String valueAsString;
    
    
    /**
     * A failure, such as the DATA value not being a byte array, is printed and leaves the value
     * null. The id is assigned first, so it survives a failure in the value.
     */
    public PasswordWiFi(InstrumentConnection instrumentConnection, RawStruct struct) {
        try {
            this.idInstrument = instrumentConnection.getIdInstrument();
            setValue((byte[]) struct.getValue("DATA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This form takes the password as text and encodes it with stringToByteArray at length 14.
     */
    public PasswordWiFi(byte[] idInstrument, String value) {
        try {
            this.idInstrument = idInstrument;
            this.value = HexUtil.stringToByteArray(value, 14);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public byte[] getIdInstrument() {
        return this.idInstrument;
    }
    
    public void setIdInstrument(byte[] idInstrument) {
        this.idInstrument = idInstrument;
    }
    
    public String getIdInstrumentAsString() {
        return HexUtil.byteArrayToHexString(this.idInstrument, false);
    }
    
    public void setIdInstrumentAsString(String value) {
        this.idInstrument = HexUtil.hexStringToByteArray(value);
    }
    
    /**
     * Returns the hex of the byte value, whichever constructor produced it.
     */
    public String getValueAsString() {
        return HexUtil.byteArrayToHexString(this.value, false);
    }
    
    public void setValueAsString(String value) {
        // The text is parsed as hex, so the getter's output restores the same bytes.
        this.value = HexUtil.hexStringToByteArray(value);
    }
    
    public byte[] getValue() {
        return this.value;
    }
    
    public void setValue(byte[] value) {
        this.value = value;
    }
    
    
    /**
     * Appends the id and value columns, both TEXT, after the columns from Entity.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + PasswordWiFi.COLUMN_INSTRUMENT_ID + " TEXT,"
                + PasswordWiFi.COLUMN_VALUE + " TEXT";
    }
}
