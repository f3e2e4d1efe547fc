/*
 * Describes a configuration structure with PORT, TIMEOUT, ZULU and IP_DNS fields, plus the SQL to
 * create or drop its table. The constructor adds the four fields in a fixed order. validate reads
 * ZULU back through getValue and rejects any value outside -12..12 with a localized message.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

public class NtpCfgStruct extends Structure {

    public static final String FIELD_PORT       = "PORT";
    public static final String FIELD_TIMEOUT    = "TIMEOUT";
    public static final String FIELD_ZULU       = "ZULU";
    public static final String FIELD_IP_DNS     = "IP_DNS";

    /**
     * Fetched once when the class loads and used only to build the localized error text in
     * validate.
     */
    private static final Context ctx = App.getContext();

    public static final String TABLE_NAME         = "KPT_" + NtpCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public NtpCfgStruct() {
        this(Instrument.GENERIC, null);
    }
    public NtpCfgStruct(NtpCfgStruct s) {
        super(s);
    }
    public NtpCfgStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U16, FIELD_PORT, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_TIMEOUT, FieldFormat.INTEGER, 1));
        // ZULU is the only signed field (S8), so the negative half of the -12..12 range that
        // validate checks can be stored.
        this.addBaseField(new Field(FieldType.S8,  FIELD_ZULU, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8,  FIELD_IP_DNS, FieldFormat.ASCII_STRING, 64));
    }
    @Override
    public void validate(Map<String, Object> composedFields) throws StructureFieldInvalidException {
        // A ZULU of 13 or -13 throws, while -12 and 12 pass.
        try {
            int zulu = (int) getValue(FIELD_ZULU);
            if (zulu < -12 || zulu > 12) {
                String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, -12, 12);
                throw new StructureFieldInvalidException(FIELD_ZULU, msg);
            }
        } catch (StructureFieldInvalidException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
