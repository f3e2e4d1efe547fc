/*
 * Describes the calibration record for two analog inputs: per-input cut-offs, low and high raw
 * points for the V and C entries of each input, the VBFS and VDFS floats, and six fill bytes.
 * isCalibrated reports whether all eight raw points fall inside fixed windows. validate accepts
 * every value. The table name and SQL statements come from the class's simple name, as in the
 * other structures.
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
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.HashMap;
import java.util.Map;

public class AnalogCalibrationStruct extends Structure {

    private static final Context ctx = App.getContext();
    private static final Resources r = ctx.getResources();

	public static final String TABLE_NAME = "KPT_" + AnalogCalibrationStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+AnalogCalibrationStruct.TABLE_NAME + "("+SQLGetColumns() +");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+AnalogCalibrationStruct.TABLE_NAME + ";";

    public static final String FIELD_A1_CUT_OFF     = "A1_CUT_OFF";
    public static final String FIELD_A2_CUT_OFF     = "A2_CUT_OFF";
	public static final String FIELD_AI1_LOW_V         = "AI1_LOW_V";
    public static final String FIELD_AI1_HIGH_V        = "AI1_HIGH_V";
    public static final String FIELD_AI1_HIGH_C        = "AI1_HIGH_C";
    public static final String FIELD_AI2_LOW_V         = "AI2_LOW_V";
    public static final String FIELD_AI2_HIGH_V        = "AI2_HIGH_V";
    public static final String FIELD_AI2_HIGH_C        = "AI2_HIGH_C";
    public static final String FIELD_VBFS         	= "VBFS";
    public static final String FIELD_VDFS           = "VDFS";
	public static final String FIELD_AI1_LOW_C		= "AI1_LOW_C";
    public static final String FIELD_AI2_LOW_C     	= "AI2_LOW_C";
    public static final String FIELD_FILL_1       	= "FILL_1";

	/**
	 * The accepted windows for the raw points are: low V 0..30, high V 64850..65535 (the top being
	 * the largest unsigned 16-bit value), high C 59000..65000, and low C 12000..12500.
	 */
	public static final int MIN_LOW_V   = 0;
    public static final int MAX_LOW_V   = 30;
	public static final int MIN_HIGH_V  = 64850;
    public static final int MAX_HIGH_V  = 65535;
    public static final int MIN_HIGH_C  = 59000;
    public static final int MAX_HIGH_C  = 65000;
    public static final int MIN_LOW_C     = 12000;
    public static final int MAX_LOW_C   = 12500;

	public AnalogCalibrationStruct() { this(Instrument.GENERIC,null); }
	public AnalogCalibrationStruct(AnalogCalibrationStruct s) { super(s); }
	
	public AnalogCalibrationStruct(Instrument inst, FwInfo info){
		super(inst,info);
        // One map instance is handed to both cut-off fields, so each of them carries the bounds
        // 0..50.
        HashMap<Field.Property, Object> properties = new HashMap<Field.Property, Object>();
        properties.put(Field.Property.MIN_VALUE, 0);
        properties.put(Field.Property.MAX_VALUE, 50);
        addBaseField(new Field(FieldType.U8, FIELD_A1_CUT_OFF, FieldFormat.INTEGER, 1, properties));
        addBaseField(new Field(FieldType.U8, FIELD_A2_CUT_OFF, FieldFormat.INTEGER, 1, properties));
        // The raw points are unsigned 16-bit fields that isCalibrated reads back as int.
        addBaseField(new Field(FieldType.U16, FIELD_AI1_LOW_V, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI1_HIGH_V, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI1_HIGH_C, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI2_LOW_V, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI2_HIGH_V, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI2_HIGH_C, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_VBFS, FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.FLOAT, FIELD_VDFS, FieldFormat.FLOAT, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI1_LOW_C, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_AI2_LOW_C, FieldFormat.INTEGER, 1));
        // The six FILL bytes carry no value that any method here reads.
        addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL,    6));
	}

    /**
     * Each comparison is ORed into isInvalid, so a single point outside its window makes the
     * result false. For example, AI1_LOW_C = 12600 is greater than MAX_LOW_C (12500), which sets
     * isInvalid and returns false. If a read or cast throws, the trace is printed and the result
     * reflects only the checks made before that point.
     */
    public boolean isCalibrated(){

        boolean isInvalid = false;

        try {
            isInvalid |= (int)getValue(FIELD_AI1_LOW_C) < MIN_LOW_C;
            isInvalid |= (int)getValue(FIELD_AI1_LOW_C) > MAX_LOW_C;
            isInvalid |= (int)getValue(FIELD_AI1_HIGH_C) < MIN_HIGH_C;
            isInvalid |= (int)getValue(FIELD_AI1_HIGH_C) > MAX_HIGH_C;
            isInvalid |= (int) getValue(FIELD_AI2_LOW_C) < MIN_LOW_C;
            isInvalid |= (int) getValue(FIELD_AI2_LOW_C) > MAX_LOW_C;
            isInvalid |= (int) getValue(FIELD_AI2_HIGH_C) < MIN_HIGH_C;
            isInvalid |= (int) getValue(FIELD_AI2_HIGH_C) > MAX_HIGH_C;
            // MIN_LOW_V is 0, so this comparison rejects only negative readings.
            isInvalid |= (int)getValue(FIELD_AI1_LOW_V) < MIN_LOW_V;
            isInvalid |= (int)getValue(FIELD_AI1_LOW_V) > MAX_LOW_V;
            isInvalid |= (int)getValue(FIELD_AI1_HIGH_V) < MIN_HIGH_V;
            isInvalid |= (int)getValue(FIELD_AI1_HIGH_V) > MAX_HIGH_V;
            isInvalid |= (int) getValue(FIELD_AI2_LOW_V) < MIN_LOW_V;
            isInvalid |= (int) getValue(FIELD_AI2_LOW_V) > MAX_LOW_V;
            isInvalid |= (int) getValue(FIELD_AI2_HIGH_V) < MIN_HIGH_V;
            isInvalid |= (int) getValue(FIELD_AI2_HIGH_V) > MAX_HIGH_V;
        } catch (Exception e) { e.printStackTrace(); }

        return !isInvalid;
    }
	
	/**
	 * No checks are made, so any save of this structure passes validation.
	 */
	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException {

    }
}
