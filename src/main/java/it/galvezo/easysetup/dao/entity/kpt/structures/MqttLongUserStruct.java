/*
 * Defines a structure holding one ASCII string field named USER, of size 256, together with the
 * SQL that creates or drops its table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class MqttLongUserStruct extends Structure {

    public static final String FIELD_USER = "USER";
    /**
     * The table name is "KPT_" plus the simple class name, giving KPT_MqttLongUserStruct. The
     * create statement wraps the column list returned by the inherited SQLGetColumns().
     */
    public static final String TABLE_NAME         = "KPT_" + MqttLongUserStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public MqttLongUserStruct() {
        // Uses the GENERIC instrument and null firmware info.
        this(Instrument.GENERIC, null);
    }
    public MqttLongUserStruct(MqttLongUserStruct s) {
        super(s);
    }
    public MqttLongUserStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U8, FIELD_USER,  FieldFormat.ASCII_STRING, 256));
    }
}
