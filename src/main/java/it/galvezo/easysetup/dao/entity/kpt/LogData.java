/*
 * Decodes one logged sample read from an instrument into a row keyed by instrument id, variable
 * id, timestamp and record number. The constructor takes the instrument id from the connection and
 * unpacks the structure's fields, including a timestamp and status flags packed into two integers.
 * The hex accessors turn the id and value bytes into the text the column mapping stores. Rows go
 * into the main table or into partition tables that share its schema, and the four-column UNIQUE
 * key with ON CONFLICT REPLACE makes a repeated sample overwrite the stored one.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LogData extends Entity {
    public static final String FIELD_INSTRUMENT_ID = "idInstrumentAsString";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    
    public static final String FIELD_VAR_ID = "varId";
    public static final String COLUMN_VAR_ID = "var_id";
    
    public static final String FIELD_DATE = "date";
    public static final String COLUMN_DATE = "date";
    
    public static final String FIELD_RECORD = "record";
    public static final String COLUMN_RECORD = "record";
    
    public static final String FIELD_VALUE = "valueAsString";
    public static final String COLUMN_VALUE = "value";
    
    public static final String FIELD_IS_NAN = "isNan";
    public static final String COLUMN_IS_NAN = "is_nan";
    
    public static final String FIELD_IS_MODBUS_OK = "isModbusOk";
    public static final String COLUMN_IS_MODBUS_OK = "is_modbus_ok";
    
    public static final String FIELD_MODBUS_VAR_TYPE = "modbusVarType";
    public static final String COLUMN_MODBUS_VAR_TYPE = "modbus_var_type";
    
    public static final String TABLE_NAME = "KPT_" + LogData.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ", UNIQUE (" + COLUMN_INSTRUMENT_ID + ", " + COLUMN_VAR_ID + ", " + COLUMN_DATE + ", " + COLUMN_RECORD + ") ON CONFLICT REPLACE);";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    
    private byte[] idInstrument;
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String idInstrumentAsString;
    
    @Column(name = COLUMN_VAR_ID)
    private Integer varId;
    
    @Column(name = COLUMN_DATE)
    private Date date;
    
    @Column(name = COLUMN_RECORD)
    private Long record;
    
    private byte[] value;
    @Column(name = COLUMN_VALUE)
    private String valueAsString;
    
    @Column(name = COLUMN_IS_NAN)
    private Boolean isNan;
    
    @Column(name = COLUMN_IS_MODBUS_OK)
    private Boolean isModbusOk;
    
    @Column(name = COLUMN_MODBUS_VAR_TYPE)
    private Integer modbusVarType;
    
    
    
    public LogData(InstrumentConnection instrumentConnection, LogDataStruct struct) {
        // These are fallback values. If reading the structure throws partway, the parts already
        // decoded are kept and the rest stay at these defaults, so a failure before the year is
        // read gives 1 January 1970 at midnight, month 0 being January.
        int year = 1970, month = 0, day = 1, hour = 0, minute = 0, second = 0;
        
        try {
            this.idInstrument = instrumentConnection.getIdInstrument();
            this.varId = (Integer) struct.getValue("VAR_ID");
            this.value = (byte[]) struct.getValue("VALUE");
            
            // The structure counts years from 2000, so a stored 24 becomes 2024.
            year = 2000 + ((Integer) struct.getValue("YEAR")).intValue();
            
            // MIXED_1 packs day (5 bits), hour (5 bits) and minute (6 bits)
            int mixed1 = ((Long) struct.getValue("MIXED_1")).intValue();
            // Example: MIXED_1 = 31055 gives day 31055 & 31 = 15 and leaves 970 after the shift;
            // hour is 970 & 31 = 10, which leaves 30, so minute is 30.
            day = mixed1 & (int) (Math.pow(2.0, 5) - 1); mixed1 = mixed1 >> 5;
            hour = mixed1 & (int) (Math.pow(2.0, 5) - 1); mixed1 = mixed1 >> 5;
            minute = mixed1 & (int) (Math.pow(2.0, 6) - 1);
            
            // MIXED_2 packs month (4 bits), second (6 bits) and then the status flags
            int mixed2 = ((Long) struct.getValue("MIXED_2")).intValue();
            // The packed month is 1-based while Calendar counts months from 0, hence the minus
            // one. For MIXED_2 = 723, month is (723 & 15) - 1 = 2, which is March, and second is
            // 45 after the shift.
            month = (mixed2 & (int) (Math.pow(2.0, 4) - 1)) - 1; mixed2 = mixed2 >> 4;
            second = mixed2 & (int) (Math.pow(2.0, 6) - 1);
            
            // From bit 10 upward the layout depends on the instrument type. For a non-flow
            // instrument, bit 10 is the Modbus flag, bits 11 to 14 are the Modbus variable type
            // and bit 15 is the NaN flag.
            if (!instrumentConnection.getInstrument().isFlow()) {
                int flags = mixed2 >> 6;
                // A clear bit means the Modbus read was good; a set bit gives false.
                this.isModbusOk = (flags & (int) (Math.pow(2.0, 1) - 1)) < 1;
                flags = flags >> 1;
                this.modbusVarType = flags & (int) (Math.pow(2.0, 4) - 1);
                flags = flags >> 4;
                
                this.isNan = (flags & (int) (Math.pow(2.0, 1) - 1)) > 0;
            } else {
                // For a flow instrument, any set bit among the six from bit 10 upward marks the
                // value as NaN, and the Modbus fields get fixed values.
                this.isNan = ((mixed2 >> 6) & (int) (Math.pow(2.0, 6) - 1)) > 0;
                
                this.modbusVarType = 0;
                this.isModbusOk = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Built after the try block, so a date is set even when decoding failed; the calendar uses
        // the default time zone.
        Calendar c = new GregorianCalendar();
        c.set(year, month, day, hour, minute, second);
        this.date = c.getTime();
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
    
    public Integer getVarId() {
        return this.varId;
    }
    
    public void setVarId(Integer varId) {
        this.varId = varId;
    }
    
    public Date getDate() {
        return this.date;
    }
    
    public void setDate(Date date) {
        this.date = date;
    }
    
    public Long getRecord() {
        return this.record;
    }
    
    public void setRecord(Long record) {
        this.record = record;
    }
    
    public String getValueAsString() {
        return HexUtil.byteArrayToHexString(this.value, false);
    }
    
    public void setValueAsString(String value) {
        this.value = HexUtil.hexStringToByteArray(value);
    }
    
    public byte[] getValue() {
        return this.value;
    }
    
    public void setValue(byte[] value) {
        this.value = value;
    }
    
    public Boolean getIsNan() {
        return this.isNan;
    }
    
    public void setIsNan(Boolean isNan) {
        this.isNan = isNan;
    }
    
    public Boolean getModbusOk() {
        return this.isModbusOk;
    }
    
    public void setModbusOk(Boolean isModbusOk) {
        this.isModbusOk = isModbusOk;
    }
    
    public Integer getModbusVarType() {
        return this.modbusVarType;
    }
    
    public void setModbusVarType(Integer modbusVarType) {
        this.modbusVarType = modbusVarType;
    }
    
    
    /**
     * Uses the same columns and unique key as the main table, under a name from
     * getPartitionTableName; the key columns are written out literally and match the COLUMN
     * constants.
     */
    public static String sqlCreatePartitionTable(String suffix) {
        return "CREATE TABLE IF NOT EXISTS " + getPartitionTableName(suffix) + "(" + SQLGetColumns() + ", UNIQUE (instrument_id, var_id, date, record) ON CONFLICT REPLACE);";
    }
    
    public static String sqlDeletePartitionTable(String suffix) {
        return "DROP TABLE IF EXISTS " + getPartitionTableName(suffix) + ";";
    }
    
    /**
     * Example: suffix "3" gives KPT_LogData_3.
     */
    public static String getPartitionTableName(String suffix) {
        return TABLE_NAME + '_' + suffix;
    }
    
    /**
     * Appends eight columns after those from Entity; the id column is declared INTEGER while
     * getIdInstrumentAsString supplies hex text.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + LogData.COLUMN_INSTRUMENT_ID + " INTEGER,"
                + LogData.COLUMN_VAR_ID + " INTEGER,"
                + LogData.COLUMN_DATE + " TEXT,"
                + LogData.COLUMN_RECORD + " INTEGER,"
                + LogData.COLUMN_VALUE + " TEXT,"
                + LogData.COLUMN_IS_NAN + " INTEGER,"
                + LogData.COLUMN_IS_MODBUS_OK + " INTEGER,"
                + LogData.COLUMN_MODBUS_VAR_TYPE + " INTEGER";
    }
}
