/*
 * Defines a structure made of two ASCII string fields, NAME (size 17) and NUMBER (size 6),
 * followed by two single-count U8 integer fields, STAT and ACT. It also holds the SQL to create or
 * drop its table. The fields are added in the constructor in that order.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class OperatorCfgStruct extends Structure {

    public static final String FIELD_NAME = "NAME";
    public static final String FIELD_NUMBER = "NUMBER";
    public static final String FIELD_STAT = "STAT";
    public static final String FIELD_ACT = "ACT";

    public static final String TABLE_NAME         = "KPT_" + OperatorCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Delegates with the GENERIC instrument and null firmware info. This constructor and the one
     * below are the only ways to build the class.
     */
    public OperatorCfgStruct() {
        this(Instrument.GENERIC, null);
    }
    public OperatorCfgStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U8, FIELD_NAME, FieldFormat.ASCII_STRING, 17));
        this.addBaseField(new Field(FieldType.U8, FIELD_NUMBER, FieldFormat.ASCII_STRING, 6));
        this.addBaseField(new Field(FieldType.U8, FIELD_STAT, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_ACT, FieldFormat.INTEGER, 1));
    }
}
