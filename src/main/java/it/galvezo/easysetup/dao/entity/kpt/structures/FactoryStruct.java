/*
 * Describes the factory record as a single 32-byte DATA field. It validates that record by
 * wrapping the structure in a FactoryConfig and checking its hardware-features data. Integer
 * constants give the codes for battery type and for the two AUX configurations, and each group
 * ends in a count. Static strings give its KPT_ table name and the SQL to create or drop that
 * table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

/********************************************************************************************************************************
FACTORY structure
********************************************************************************************************************************/
public class FactoryStruct extends Structure {

    public static final String FIELD_DATA             = "DATA";


    /**
     * This copy constructor delegates entirely to Structure without re-adding DATA.
     */
    public FactoryStruct(FactoryStruct structure){
        super(structure);
    }

    public FactoryStruct(Instrument instrument, FwInfo firmwareInfo){
        super(instrument, firmwareInfo);

        // The whole record is this one field: 32 U8 values formatted as a byte array.
        addBaseField(new Field(FieldType.U8, FIELD_DATA, FieldFormat.BYTE_ARRAY, 32));

    }

    /*********************************************************************************************************
     * Constructor
     *********************************************************************************************************/
    public FactoryStruct() {
        // Uses the generic instrument with no firmware info.
        this(Instrument.GENERIC, null);
    }

    /**
     * The setters map is not consulted; validation runs on this structure through FactoryConfig,
     * and a StructureFieldInvalidException from the hardware-features check goes to the caller.
     */
    @Override
    public void validate(Map<String, Object> setters) throws StructureFieldInvalidException {
        new FactoryConfig(this).getHardwareFeaturesData().validate();
    }

    /**
     * Battery type codes run from 0 to 6, and BATTERY_TYPES (7) is their count, so it can serve as
     * an exclusive upper bound.
     */
    public static final int BATTERY_EXTERNAL = 0;
    public static final int BATTERY_INTERNAL_3_6_38 = 1;
    public static final int BATTERY_INTERNAL_3_6_19 = 2;
    public static final int BATTERY_INTERNAL_14_4_19 = 3;
    public static final int BATTERY_INTERNAL_3_6_26 = 4;
    public static final int BATTERY_INTERNAL_3_6_52 = 5;
    public static final int BATTERY_INTERNAL_14_4_13 = 6;
    public static final int BATTERY_TYPES = 7;

    /**
     * Each AUX pair has two codes, 0 and 1, and AUX12_CONF_TYPES and AUX34_CONF_TYPES (2) give
     * each pair's count.
     */
    public static final int AUX12_CONF_0 = 0;
    public static final int AUX12_CONF_1 = 1;
    public static final int AUX12_CONF_TYPES = 2;

    public static final int AUX34_CONF_0 = 0;
    public static final int AUX34_CONF_1 = 1;
    public static final int AUX34_CONF_TYPES = 2;

    /**
     * This evaluates to KPT_FactoryStruct, and both SQL statements are fixed when the class loads.
     */
    public static final String TABLE_NAME = "KPT_" + FactoryStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

}
