/*
 * Records a range of record numbers, from a start to an end, for one instrument, in a table with
 * no uniqueness constraint. The instrument id is held as bytes and reaches its column as hex text
 * through the AsString accessors.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.util.HexUtil;

/**
 * No constructor is declared, so the implicit one leaves every field null until the setters or the
 * mapper fill them.
 */
public class LogDataInterval extends Entity {
    public static final String FIELD_INSTRUMENT_ID = "idInstrumentAsString";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    
    public static final String FIELD_RECORD_START = "recordStart";
    public static final String COLUMN_RECORD_START = "record_start";
    
    public static final String FIELD_RECORD_END = "recordEnd";
    public static final String COLUMN_RECORD_END = "record_end";
    
    public static final String TABLE_NAME = "KPT_" + LogDataInterval.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    
    private byte[] idInstrument;
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String idInstrumentAsString;
    
    @Column(name = COLUMN_RECORD_START)
    private Long recordStart;
    
    @Column(name = COLUMN_RECORD_END)
    private Long recordEnd;
    
    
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
        // The INTEGER column turns an id of digits alone into a number without its leading zeros,
        // so they are put back up to the id's six bytes.
        if (value != null && value.length() < 12) {
            // Example: "1234" has length 4, so substring(4) supplies eight zeros and gives
            // "000000001234". A value of 12 or more characters, or null, passes through unchanged.
            value = "000000000000".substring(value.length()) + value;
        }
        this.idInstrument = HexUtil.hexStringToByteArray(value);
    }
    
    public Long getRecordStart() {
        return this.recordStart;
    }
    
    /**
     * Start and end are nullable Long values, and nothing here relates one to the other.
     */
    public void setRecordStart(Long recordStart) {
        this.recordStart = recordStart;
    }
    
    public Long getRecordEnd() {
        return this.recordEnd;
    }
    
    public void setRecordEnd(Long recordEnd) {
        this.recordEnd = recordEnd;
    }
    
    
    /**
     * Declares all three columns INTEGER, after the columns from Entity.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + LogDataInterval.COLUMN_INSTRUMENT_ID + " INTEGER,"
                + LogDataInterval.COLUMN_RECORD_START + " INTEGER,"
                + LogDataInterval.COLUMN_RECORD_END + " INTEGER";
    }
}
