/*
 * Holds a single 256-character ASCII password field, stored in the KPT_MqttLongPwdStruct table.
 * The no-argument constructor uses the GENERIC instrument with no firmware info, and the copy
 * constructor takes its field from the Structure copy constructor.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class MqttLongPwdStruct extends Structure {
    public static final String TABLE_NAME = "KPT_".concat(MqttLongPwdStruct.class.getSimpleName());
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public static final String FIELD_PASSWORD  = "PASSWORD";

    public MqttLongPwdStruct() {
        this(Instrument.GENERIC, null);
    }

    public MqttLongPwdStruct(MqttLongPwdStruct mqttLongPwdStruct) { super(mqttLongPwdStruct); }

    public MqttLongPwdStruct(Instrument ist, FwInfo fw) {
        super(ist, fw);
        // Far longer than the 16-character password field in MqttCfgStruct.
        addBaseField(new Field(FieldType.U8, FIELD_PASSWORD, FieldFormat.ASCII_STRING, 256));
    }

}
