/*
 * Groups PROBES_NUMBER (six) ProbeStruct entries under one struct field named PROBE, with the SQL
 * to create or drop its table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;

public class ProbesStruct extends Structure {

    public static final int PROBES_NUMBER = 6;

    public static final String FIELD_PROBE       = "PROBE";
    public static final String TABLE_NAME         = "KPT_" + ProbesStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public ProbesStruct() {
        this(Instrument.GENERIC, null);
    }
    public ProbesStruct(ProbesStruct s) {
        super(s);
    }
    public ProbesStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        // A single ProbeStruct built with the same instrument and firmware info is passed as the
        // template, with PROBES_NUMBER as the count.
        this.addStructField(new ProbeStruct(i, fwInfo), FIELD_PROBE, PROBES_NUMBER);
    }
}
