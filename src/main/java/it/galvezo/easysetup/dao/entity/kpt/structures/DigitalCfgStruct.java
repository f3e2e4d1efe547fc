package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

/**
 * Configuration of one digital input. DigitalGeneralCfgStruct holds four of these in a row.
 */
public class DigitalCfgStruct extends Structure {

    public static final String FIELD_COUNTER_ENABLED = "COUNTER_ENABLED";
    public static final String FIELD_START_COUNT = "START_COUNT";
    public static final String FIELD_BIDIRECTIONAL = "BIDIRECTIONAL";
    public static final String FIELD_SIGN = "SIGN";
    public static final String FIELD_AVERAGE = "AVERAGE";
    public static final String FIELD_FILL_1 = "FILL_1";
    public static final String FIELD_COUNTER = "COUNTER";
    public static final String FIELD_TIME = "TIME";
    public static final String FIELD_IC = "IC";
    public static final String FIELD_INCR = "INCR";
    public static final String FIELD_SCALE_FACTOR = "SCALE_FACTOR";
    public static final String FIELD_FILL_2 = "FILL_2";

    public static final String TABLE_NAME = "KPT_"+DigitalCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";

    public DigitalCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public DigitalCfgStruct(DigitalCfgStruct structure) {
        super(structure);
    }

    /**
     * The order of the addBaseField calls is the byte order of the structure.
     */
    public DigitalCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        //COUNTER_ENABLED --> se ABILITATO, l'ingresso è configurato come ingresso impulsivo
        //quando INIBITO, l'ingresso è configurato come ingresso digitale
        addBaseField(new Field(FieldType.U8, FIELD_COUNTER_ENABLED, FieldFormat.BOOLEAN, 1));

        //START_COUNT--> definisce se il conteggio è attivo dopo l’avvio dell’apparecchiatura
        addBaseField(new Field(FieldType.U8, FIELD_START_COUNT, FieldFormat.INTEGER, 1));

        //BIDIRECTIONAL --> definisce se il conteggio può avvenire in entrambi i sensi oppure solo in positivo
        addBaseField(new Field(FieldType.U8, FIELD_BIDIRECTIONAL, FieldFormat.BOOLEAN, 1));

        //SIGN--> definisce il segno del conteggio, positivo o negativo
        addBaseField(new Field(FieldType.U8, FIELD_SIGN, FieldFormat.BOOLEAN, 1));

        //AVERAGE--> definisce quale filtro applicare all'ingresso
        addBaseField(new Field(FieldType.U8, FIELD_AVERAGE, FieldFormat.INTEGER, 1));

        //FILL_1 --> riservato/allineamento
        addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 1));


        //COUNTER--> definisce il valore del conteggio
        addBaseField(new Field(FieldType.U32, FIELD_COUNTER, FieldFormat.LONG, 1));

        //TIME --> definisce la base tempi per la misura
        addBaseField(new Field(FieldType.U32, FIELD_TIME, FieldFormat.LONG, 1));

        //IC --> definisce quanto conta ogni impulso in ingresso
        addBaseField(new Field(FieldType.U32, FIELD_IC, FieldFormat.LONG, 1));

        //INCR --> definisce il valore sommato al conteggio ad ogni impulso
        addBaseField(new Field(FieldType.DOUBLE, FIELD_INCR, FieldFormat.DOUBLE, 1));


        // Without SCALE_FACTOR the tail is 6 filler bytes. With it, FILL_2 shrinks by the 4 bytes
        // of the float, so the structure keeps the same size on every firmware.
        int fillSize = 6;
        // Whether SCALE_FACTOR exists depends on the instrument and firmware, so the field can be
        // absent on older devices.
        if( FwFunctionAvailabilityUtil.supportsDigitalScaleFactor(instrument, fwInfo) ) {
            addBaseField(new Field(FieldType.FLOAT, FIELD_SCALE_FACTOR, FieldFormat.FLOAT, 1));
            fillSize = 2;
        }


        //FILL_2 --> riservato/allineamento
        addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, fillSize));
    }
}
