/*
 * Describes a configuration record as an ordered set of fields: five one-byte unsigned integers,
 * one one-byte filler, and a DIGITAL field. DIGITAL holds a nested DigitalModalCfgStruct repeated
 * once for each Digital constant. The constructors build this layout, or copy it through the
 * Structure base class. Static strings give the record's KPT_ table name and the SQL to create or
 * drop that table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;
import android.content.res.Resources;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class DigitalModalGeneralCfgStruct extends Structure {

    /**
     * These are resolved once, when the class is first used, so App.getContext() must already
     * return a non-null context or the resources lookup below fails.
     */
    private static final Context context = App.getContext();
    private static final Resources resources = context.getResources();

    public static final String FIELD_NEW_LOG_PERIOD      = "NEW_LOG_PERIOD";
    public static final String FIELD_OLD_LOG_PERIOD      = "OLD_LOG_PERIOD";
    public static final String FIELD_CHANGE_LOG_PERIOD   = "CHANGE_LOG_PERIOD";
    public static final String FIELD_CONTINUOUS          = "CONTINUOUS";
    public static final String FIELD_OLD_WORKING_MODE    = "OLD_WORKING_MODE";
    public static final String FIELD_FILL_1              = "FILL_1";
    public static final String FIELD_DIGITAL             = "DIGITAL";

    /**
     * Fields are added in this order through the Structure helpers. The nested DIGITAL entry is
     * built for the same instrument and firmware info, and its count is Digital.values().length,
     * which is six, so adding a constant lengthens it.
     */
    public DigitalModalGeneralCfgStruct(Instrument instrument, FwInfo firmwareInfo) {
        super(instrument, firmwareInfo);

        /*New Log Period*/
        addBaseField(new Field(FieldType.U8, FIELD_NEW_LOG_PERIOD, FieldFormat.INTEGER, 1));

        /*Old Log Period*/
        addBaseField(new Field(FieldType.U8, FIELD_OLD_LOG_PERIOD, FieldFormat.INTEGER, 1));

        /*Change Log Period*/
        addBaseField(new Field(FieldType.U8, FIELD_CHANGE_LOG_PERIOD, FieldFormat.INTEGER, 1));

        /*Continuous*/
        addBaseField(new Field(FieldType.U8, FIELD_CONTINUOUS, FieldFormat.INTEGER, 1));

        /*Old Working Mode*/
        addBaseField(new Field(FieldType.U8, FIELD_OLD_WORKING_MODE, FieldFormat.INTEGER, 1));

        /*Fill 1*/
        addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 1));

        /*Digital*/
        addStructField(new DigitalModalCfgStruct(instrument, firmwareInfo), FIELD_DIGITAL, Digital.values().length);
    }

    /**
     * This evaluates to KPT_DigitalModalGeneralCfgStruct; the create and drop statements are built
     * once when the class loads, with their columns taken from SQLGetColumns().
     */
    public static final String TABLE_NAME = "KPT_" + DigitalModalGeneralCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Names the six DIGITAL slots; each constant's stored ordinal equals its declaration position,
     * from 0 for EXT_EV1 to 5 for REED_UP.
     */
    public enum Digital {
        EXT_EV1(0), 
        EXT_EV2(1), 
        EXT_EV3(2), 
        MODE_CHANGE(3), 
        OPEN_CASE(4), 
        REED_UP(5);

        private int ordinal;

        Digital(int ordinal) {
            this.ordinal = ordinal;
        }

        public int getOrdinal() {
            return ordinal;
        }
    }

    /*********************************************************************************************************
     * Constructors 
     *********************************************************************************************************/
    public DigitalModalGeneralCfgStruct(){
        // Uses the generic instrument with no firmware info, and that null is also passed on to
        // the nested DIGITAL struct.
        this(Instrument.GENERIC, null);
    }

    /**
     * Copies through Structure only; no fields are added here.
     */
    public DigitalModalGeneralCfgStruct(DigitalModalGeneralCfgStruct structure){
        super(structure);
    }

}
