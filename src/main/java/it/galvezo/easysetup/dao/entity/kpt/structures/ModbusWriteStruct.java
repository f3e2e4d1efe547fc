/*
 * Lays out a Modbus write request as a Structure. It holds a slave id, then a packed union of
 * function, PLC-address flag, data type, register count and wake-up flag, then a U16 address and a
 * fixed byte array for the payload. The payload length comes from the class constants, so changing
 * MAX_WRITABLE_WORDS or BYTE_PER_WORDS resizes DATA.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.Union;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

import java.util.ArrayList;

public class ModbusWriteStruct extends Structure {
    public static final int MAX_WRITABLE_WORDS = 4;
    public static final int BYTE_PER_WORDS = 2;
    public static final int MAX_COILS = 32;

    public static final String FIELD_SLAVE_ID = "SLAVE_ID";
    public static final String FIELD_FUNCTION = "FUNCTION";
    public static final String FIELD_ADDRESS = "ADDRESS";
    public static final String FIELD_ADDR_PLC = "ADDR_PLC";
    public static final String FIELD_DATA_TYPE = "DATA_TYPE";
    public static final String FIELD_WAKEUP_CHAR = "WAKEUP_CHAR";
    public static final String FIELD_REGISTERS = "REGISTERS";
    public static final String FIELD_DATA = "DATA";

    public ModbusWriteStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);
        addBaseField(new Field(FieldType.U8, FIELD_SLAVE_ID, FieldFormat.INTEGER, 1));
        // Widths add up to 5 + 1 + 4 + 5 + 1 = 16; a 4-bit DATA_TYPE holds the ten data-type codes
        // 0–9 defined in ModbusRegisterStruct.
        ArrayList<Union.Def> unionDefs = new ArrayList<>();
        unionDefs.add(new Union.Def(FIELD_FUNCTION, FieldFormat.INTEGER, 5));
        unionDefs.add(new Union.Def(FIELD_ADDR_PLC, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_DATA_TYPE, FieldFormat.INTEGER, 4));
        unionDefs.add(new Union.Def(FIELD_REGISTERS, FieldFormat.INTEGER, 5));
        unionDefs.add(new Union.Def(FIELD_WAKEUP_CHAR, FieldFormat.BOOLEAN, 1));

        // If the Union cannot be built, the stack trace is printed and ADDRESS and DATA are still
        // added.
        try {
            addUnionFields(new Union(unionDefs));
        } catch (Exception e) {
            e.printStackTrace();
        }
        addBaseField(new Field(FieldType.U16, FIELD_ADDRESS, FieldFormat.INTEGER, 1));
        // 2 × 4 = 8 bytes of payload.
        addBaseField(new Field(FieldType.U8, FIELD_DATA, FieldFormat.BYTE_ARRAY, (BYTE_PER_WORDS * MAX_WRITABLE_WORDS)));
    }
}
