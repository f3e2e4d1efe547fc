/*
 * Describes one Modbus register entry as a Structure of seven one-unit fields: slave id, function,
 * a U16 address, length, data-type code and two boolean flags. The main constructor registers them
 * with the base Structure in that order. The static SQL strings name the table after the prefixed
 * class name, so renaming the class renames the table. The two static helpers classify a function
 * code and a data-type code without needing an instance.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class ModbusRegisterStruct extends Structure {
    /**
     * Evaluates to "KPT_ModbusRegisterStruct", the table that both SQL statements below use.
     */
    public static final String TABLE_NAME = "KPT_".concat(ModbusRegisterStruct.class.getSimpleName());
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public static final String FIELD_SLAVE_ID = "SLAVE_ID";
    public static final String FIELD_FUNCTION = "FUNCTION";
    public static final String FIELD_ADDRESS = "ADDRESS";
    public static final String FIELD_LEN = "LEN";
    public static final String FIELD_DATA_TYPE = "DATA_TYPE";
    public static final String FIELD_ADDR_PLC = "ADDR_PLC";
    public static final String FIELD_ERROR = "ERROR";

    /**
     * Each _INDEX is its _VALUE minus one; the _VALUE numbers 1 to 4 are the standard Modbus read
     * function codes for coils, discrete inputs, holding registers and input registers.
     */
    public static final int FUNCTION_COILS_INDEX             = 0;
    public static final int FUNCTION_COILS_VALUE             = 1;
    public static final int FUNCTION_DISCRETE_INPUTS_INDEX   = 1;
    public static final int FUNCTION_DISCRETE_INPUTS_VALUE   = 2;
    public static final int FUNCTION_HOLDING_REGISTERS_INDEX = 2;
    public static final int FUNCTION_HOLDING_REGISTERS_VALUE = 3;
    public static final int FUNCTION_INPUT_REGISTERS_INDEX   = 3;
    public static final int FUNCTION_INPUT_REGISTERS_VALUE   = 4;

    /**
     * Ten codes, 0 to 9; for the LONG and FLOAT types the letter suffix gives the byte order.
     */
    public static final int DATA_TYPE_SHORT_SIGNED = 0;
    public static final int DATA_TYPE_SHORT_UNSIGNED = 1;
    public static final int DATA_TYPE_LONG_ABCD = 2;
    public static final int DATA_TYPE_LONG_CDAB = 3;
    public static final int DATA_TYPE_LONG_BADC = 4;
    public static final int DATA_TYPE_LONG_DCBA = 5;
    public static final int DATA_TYPE_FLOAT_ABCD = 6;
    public static final int DATA_TYPE_FLOAT_CDAB = 7;
    public static final int DATA_TYPE_FLOAT_BADC = 8;
    public static final int DATA_TYPE_FLOAT_DCBA = 9;

    /**
     * Copies through the Structure copy constructor only; no addBaseField call runs here.
     */
    public ModbusRegisterStruct(ModbusRegisterStruct registerStruct) {
        super(registerStruct);
    }

    public ModbusRegisterStruct() {
        // Uses the GENERIC instrument with no firmware info.
        this(Instrument.GENERIC, null);
    }

    public ModbusRegisterStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);
        // These calls register the fields with Structure in the order they appear here.
        addBaseField(new Field(FieldType.U8, FIELD_SLAVE_ID, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FUNCTION, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_ADDRESS, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_LEN, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_DATA_TYPE, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_ADDR_PLC, FieldFormat.BOOLEAN, 1));
        addBaseField(new Field(FieldType.U8, FIELD_ERROR, FieldFormat.BOOLEAN, 1));
    }

    /**
     * Expects a _VALUE code, not an _INDEX: 1 and 2 return true and 3 and 4 return false, but
     * passing FUNCTION_HOLDING_REGISTERS_INDEX (2) also returns true.
     */
    public static boolean isCoilOrDiscrete(int function) {
        return (function == FUNCTION_COILS_VALUE || function == FUNCTION_DISCRETE_INPUTS_VALUE);
    }

    /**
     * True only for the two SHORT codes, 0 and 1; every LONG code (2–5) and FLOAT code (6–9)
     * returns false.
     */
    public static boolean isInteger(int dataType) {
        return (dataType == DATA_TYPE_SHORT_SIGNED || dataType == DATA_TYPE_SHORT_UNSIGNED);
    }
}
