package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

/**
 * Per-input settings for logging and continuous mode. Each field takes one byte.
 */
public class DigitalModalCfgStruct extends Structure {

    public static final String FIELD_LOG_ENABLED = "LOG_ENABLED";
    public static final String FIELD_CONTINUOUS_ENABLED = "CONTINUOUS_ENABLED";
    public static final String FIELD_STATE = "STATE";
    public static final String FIELD_EVENTS = "EVENTS";

    public DigitalModalCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public DigitalModalCfgStruct(DigitalModalCfgStruct structure) {
        super(structure);
    }

    /**
     * The order of the addBaseField calls is the byte order.
     */
    public DigitalModalCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        //LOG_ENABLED --> definisce se si vuole registrare ogni evento in memoria
        addBaseField(new Field(FieldType.U8, FIELD_LOG_ENABLED, FieldFormat.BOOLEAN, 1));

        //CONTINUOUS_ENABLED --> definisce, in modalità continuativa, se trasmettere lo stato dell’ingresso
        addBaseField(new Field(FieldType.U8, FIELD_CONTINUOUS_ENABLED, FieldFormat.BOOLEAN, 1));

        //STATE --> definisce lo stato corrente per l’ingresso
        addBaseField(new Field(FieldType.U8, FIELD_STATE, FieldFormat.BOOLEAN, 1));

        //EVENTS --> eventi da registrare
        addBaseField(new Field(FieldType.U8, FIELD_EVENTS, FieldFormat.INTEGER, 1));

    }
}
