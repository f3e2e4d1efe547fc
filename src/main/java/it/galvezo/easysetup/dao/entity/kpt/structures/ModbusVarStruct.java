/*
 * Describes one Modbus variable as a Structure. It holds a one-unit VAR_ID, then a packed union of
 * a log flag, a slave type and filler. After these come decimals, an alarm flag and three
 * fixed-length ASCII strings: label (21), measure unit (7) and name (9). Fields are registered in
 * the order the constructor calls appear, and the copy constructor takes its field set from
 * Structure rather than rebuilding it.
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

public class ModbusVarStruct extends Structure {
    public static final String TABLE_NAME = "KPT_".concat(ModbusVarStruct.class.getSimpleName());
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public static final String FIELD_VAR_ID = "VAR_ID";
    public static final String FIELD_UNION_FILL = "UNION_FILL";
    public static final String FIELD_LOG_ENABLED = "LOG_ENABLED";
    public static final String FIELD_SLAVE_TYPE = "SLAVE_TYPE";
    public static final String FIELD_DECIMALS_NUMBER = "DECIMALS";
    public static final String FIELD_ENABLE_ALARM = "ENABLE_ALARM";
    public static final String FIELD_LABEL = "LABEL";
    public static final String FIELD_MEASURE_UNIT = "MEASURE_UNIT";
    public static final String FIELD_NAME = "NAME";

    public ModbusVarStruct() {
        this(Instrument.GENERIC, null);
    }

    public ModbusVarStruct(ModbusVarStruct modbusVarStruct) {
        super(modbusVarStruct);
    }

    public ModbusVarStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);
        addBaseField(new Field(FieldType.U8, FIELD_VAR_ID, FieldFormat.INTEGER, 1));
        // The union widths add up to 1 + 2 + 5 = 8, and UNION_FILL takes the slack left after the
        // two real members.
        ArrayList<Union.Def> unionDefs = new ArrayList<>();
        unionDefs.add(new Union.Def(FIELD_LOG_ENABLED, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_SLAVE_TYPE, FieldFormat.INTEGER, 2));
        unionDefs.add(new Union.Def(FIELD_UNION_FILL, FieldFormat.FILL, 5));

        // If the Union cannot be built, the stack trace is printed and construction goes on,
        // registering the later base fields without the union.
        try {
            addUnionFields(new Union(unionDefs));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addBaseField(new Field(FieldType.U8, FIELD_DECIMALS_NUMBER, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_ENABLE_ALARM, FieldFormat.BOOLEAN, 1));
        addBaseField(new Field(FieldType.U8, FIELD_LABEL, FieldFormat.ASCII_STRING, 21));
        addBaseField(new Field(FieldType.U8, FIELD_MEASURE_UNIT, FieldFormat.ASCII_STRING, 7));
        addBaseField(new Field(FieldType.U8, FIELD_NAME, FieldFormat.ASCII_STRING, 9));

    }
}
