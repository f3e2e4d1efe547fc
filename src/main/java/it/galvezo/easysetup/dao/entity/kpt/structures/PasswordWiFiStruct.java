/*
 * Defines a structure with one PASSWORD ASCII string field of size 14, plus the SQL to create or
 * drop its KPT_PasswordWiFiStruct table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class PasswordWiFiStruct extends Structure  {

    public static final String FIELD_PASSWORD     = "PASSWORD";
    public static final String TABLE_NAME         = "KPT_" + PasswordWiFiStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public PasswordWiFiStruct() {
        this(Instrument.GENERIC, null);
    }
    /**
     * Only passes s to the superclass copy constructor and adds no field of its own.
     */
    public PasswordWiFiStruct(PasswordWiFiStruct s) {
        super(s);
    }
    public PasswordWiFiStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U8, FIELD_PASSWORD,  FieldFormat.ASCII_STRING, 14));
    }
}
