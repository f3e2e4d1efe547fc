/*
 * Describes the layout of a single instrument reading as an ordered list of typed fields,
 * registered with addBaseField in the constructor. Every layout starts with a four-character state
 * string, then float readings for battery, humidity, temperature, the analog and digital inputs,
 * and pressure. After that it varies by instrument: some models and firmware levels also get AN1I
 * and AN2I, flow instruments get nine more floats, and standard instruments get an 80-byte raw
 * block. The static table name and SQL strings tie the structure to its database table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class LetturaStruct extends Structure {

    public static final String FIELD_STATE = "SENSOR_STATE";
    public static final String FIELD_BATT = "BATTERIA";
    public static final String FIELD_HUM = "UMIDITA";
    public static final String FIELD_TEMP = "TEMP";
    public static final String FIELD_AN1 = "AN1";
    public static final String FIELD_AN1I = "AN1I";
    public static final String FIELD_AN2 = "AN2";
    public static final String FIELD_AN2I = "AN2I";
    public static final String FIELD_DI1 = "DI1";
    public static final String FIELD_DI2 = "DI2";
    public static final String FIELD_DI3 = "DI3";
    public static final String FIELD_DI4 = "DI4";
    public static final String FIELD_DI1T = "DI1T";
    public static final String FIELD_DI2T = "DI2T";
    public static final String FIELD_DI3T = "DI3T";
    public static final String FIELD_DI4T = "DI4T";
    public static final String FIELD_DIEV1 = "DIEV1";
    public static final String FIELD_DIEV2 = "DIEV2";
    public static final String FIELD_DIEV3 = "DIEV3";
    public static final String FIELD_MODBUS_RAW_VARS = "MODBUS_VARS";
    public static final String FIELD_PRESSION = "PRESSION";
    public static final String FIELD_FLOW = "FLOW";
    public static final String FIELD_VEL = "VEL";
    public static final String FIELD_MIX_1 = "MIX1";
    public static final String FIELD_MIX_2 = "MIX2";
    public static final String FIELD_MIX_3 = "MIX3";
    public static final String FIELD_NET = "NET";
    public static final String FIELD_POS = "POS";
    public static final String FIELD_NEG = "NEG";
    public static final String FIELD_LS1 = "LS1";

    /**
     * Nome della tabella della struttura "LetturaStruct"
     */
    public static final String TABLE_NAME = "KPT_"+ LetturaStruct.class.getSimpleName();

    /**
     * The table name is "KPT_LetturaStruct", built from the class's simple name. The column list
     * comes from the static SQLGetColumns when the class is initialised.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +
            "("+SQLGetColumns()+");";

    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+ TABLE_NAME +";";

    /**
     * Crea una nuova e vuota istanza della struttura "LetturaStruct"
     */
    public LetturaStruct() {
        // With GENERIC and a null fwInfo, the KaptorMiniFlow firmware test can never pass. AN1I
        // and AN2I are then added only if GENERIC satisfies the isBjong or isKaptorMiniStnd test.
        this(Instrument.GENERIC, null);
    }

    /**
     * Crea una nuova istanza della struttura "LetturaStruct"
     *
     * @param instr Strumento al quale si riferisce la struttura
     * @param fwInfo Versione FW dello strumento al quale si riferisce la struttura
     *
     **/
    public LetturaStruct(Instrument instr, FwInfo fwInfo) {

        super(instr, fwInfo);

        // Campo 'state' -----------------------------------------------------
        addBaseField(new Field(FieldType.U8, FIELD_STATE, FieldFormat.ASCII_STRING, 4));

        // Campi valori analogici --------------------------------------------
        addBaseField(new Field(FieldType.FLOAT, FIELD_BATT , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_HUM  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_TEMP , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_AN1  , FieldFormat.FLOAT, 1));
        // The same three-way test is repeated before AN2I so that each optional field sits right
        // after its AN field. For example, a KaptorMiniFlow with firmware below
        // MKP_FLOW_V1R1__1_2_2 gets AN1 followed directly by AN2, while at or above that version
        // it gets AN1, AN1I, AN2, AN2I. fwInfo is checked for null before isAtLeast, so a missing
        // firmware simply fails that branch instead of throwing.
        if(instr.isBjong() || (instr.isKaptorMiniFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_2_2)) || instr.isKaptorMiniStnd()) {
            addBaseField(new Field(FieldType.FLOAT, FIELD_AN1I, FieldFormat.FLOAT, 1));
        }
        addBaseField(new Field(FieldType.FLOAT, FIELD_AN2  , FieldFormat.FLOAT, 1));
        if(instr.isBjong() || (instr.isKaptorMiniFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_2_2)) || instr.isKaptorMiniStnd()) {
            addBaseField(new Field(FieldType.FLOAT, FIELD_AN2I, FieldFormat.FLOAT, 1));
        }

        // Ingressi digitali --------------------------------------------
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI1 , FieldFormat.FLOAT, 1));
        // Together with DI1 above, this block holds eleven digital-input values, DI1–DI4,
        // DI1T–DI4T and DIEV1–DIEV3, each stored as a single float.
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI2  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI3  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI4 , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI1T , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI2T  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI3T  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DI4T , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DIEV1 , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DIEV2  , FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_DIEV3  , FieldFormat.FLOAT, 1));

        // Pressione
        addBaseField(new Field(FieldType.FLOAT, FIELD_PRESSION, FieldFormat.FLOAT, 1));

        // Valori solo per strumenti FLOW
        if(instr.isFlow()){
            // Reached only when isFlow is true. Nine floats, from FLOW through LS1, follow
            // PRESSION in this fixed order.
            addBaseField(new Field(FieldType.FLOAT, FIELD_FLOW, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_VEL, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_MIX_1, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_MIX_2, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_MIX_3, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_NET, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_POS, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_NEG, FieldFormat.FLOAT, 1));
            addBaseField(new Field(FieldType.FLOAT, FIELD_LS1, FieldFormat.FLOAT, 1));
            // Valori solo per strumenti STND
        } else if(instr.isStnd()){
            // This test runs only when the instrument is not flow, so an instrument for which both
            // tests hold takes the flow layout. The block is 80 unsigned bytes kept as a byte
            // array rather than as separate values. If neither test holds, the layout ends at
            // PRESSION.
            addBaseField(new Field(FieldType.U8, FIELD_MODBUS_RAW_VARS, FieldFormat.BYTE_ARRAY, 80));
        }
    }
}
