/*
 * Describes a flowmeter configuration made only of 21-size ASCII string fields. Their number
 * depends on the instrument: six fields always come first, six more follow when the instrument
 * reports isBjongFlow(), and SERIAL_NUMBER is always added last. validate is overridden with an
 * empty body, so no value here is ever rejected or adjusted.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

public class Rs485FlowmeterStruct extends Structure  {

    public static final String FIELD_INTERNAL_DIAMETER = "INTERNAL_DIAMETER";
    public static final String FIELD_PIPE_THICKNESS    = "PIPE_THICKNESS";
    public static final String FIELD_EXTERNAL_DIAMETER = "EXTERNAL_DIAMETER";
    public static final String FIELD_PIPE_MATERIAL     = "PIPE_MATERIAL";
    public static final String FIELD_INTERNAL_COATING  = "INTERNAL_COATING";
    public static final String FIELD_LIQUID_TYPE       = "LIQUID_TYPE";
    public static final String FIELD_COAT_THICKNESS    = "COAT_THICKNESS";
    public static final String FIELD_TRAN_TYPE         = "TRAN_TYPE";
    public static final String FIELD_MOUNT_MODE        = "MOUNT_MODE";
    public static final String FIELD_DUMPING           = "DUMPING";
    public static final String FIELD_CUTOFF            = "CUTOFF";
    public static final String FIELD_SCALE             = "SCALE";
    public static final String FIELD_SERIAL_NUMBER     = "SERIAL_NUMBER";


    public static final String TABLE_NAME         = "KPT_" + Rs485FlowmeterStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE   = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public Rs485FlowmeterStruct() {
        this(Instrument.GENERIC, null);
    }
    /**
     * Accepts a SensorCfgStruct rather than this class and passes it straight to the superclass
     * copy constructor, as the next constructor does. No field is added here.
     */
    public Rs485FlowmeterStruct(SensorCfgStruct s) {
        super(s);
    }
    public Rs485FlowmeterStruct(Rs485FlowmeterStruct s) {
        super(s);
    }
    /**
     * The instrument is dereferenced for isBjongFlow(), so passing a null i fails during
     * construction.
     */
    public Rs485FlowmeterStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U8, FIELD_INTERNAL_DIAMETER, FieldFormat.ASCII_STRING, 21));
        this.addBaseField(new Field(FieldType.U8, FIELD_PIPE_THICKNESS,    FieldFormat.ASCII_STRING, 21));
        this.addBaseField(new Field(FieldType.U8, FIELD_EXTERNAL_DIAMETER, FieldFormat.ASCII_STRING, 21));
        this.addBaseField(new Field(FieldType.U8, FIELD_PIPE_MATERIAL,     FieldFormat.ASCII_STRING, 21));
        this.addBaseField(new Field(FieldType.U8, FIELD_INTERNAL_COATING,  FieldFormat.ASCII_STRING, 21));
        this.addBaseField(new Field(FieldType.U8, FIELD_LIQUID_TYPE,       FieldFormat.ASCII_STRING, 21));
        // A plain instrument gives seven fields, and an isBjongFlow() instrument gives thirteen.
        // So SERIAL_NUMBER is the seventh field in one case and the thirteenth in the other.
        if (i.isBjongFlow()) {
            this.addBaseField(new Field(FieldType.U8, FIELD_COAT_THICKNESS,    FieldFormat.ASCII_STRING, 21));
            this.addBaseField(new Field(FieldType.U8, FIELD_TRAN_TYPE,         FieldFormat.ASCII_STRING, 21));
            this.addBaseField(new Field(FieldType.U8, FIELD_MOUNT_MODE,        FieldFormat.ASCII_STRING, 21));
            this.addBaseField(new Field(FieldType.U8, FIELD_DUMPING,           FieldFormat.ASCII_STRING, 21));
            this.addBaseField(new Field(FieldType.U8, FIELD_CUTOFF,            FieldFormat.ASCII_STRING, 21));
            this.addBaseField(new Field(FieldType.U8, FIELD_SCALE,             FieldFormat.ASCII_STRING, 21));
        }
        this.addBaseField(new Field(FieldType.U8, FIELD_SERIAL_NUMBER,     FieldFormat.ASCII_STRING, 21));
    }

    /**
     * With the empty body every value passes and no StructureFieldInvalidException is ever thrown.
     */
    @Override
    public void validate(Map<String, Object> composedFields) throws StructureFieldInvalidException {

    }
}
