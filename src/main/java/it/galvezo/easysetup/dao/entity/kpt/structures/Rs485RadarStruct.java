/*
 * Defines a radar configuration record of seventeen integer fields, each with count 1, plus the
 * SQL that creates and drops its table. The device-and-firmware constructor registers every field
 * through addBaseField in the order the constants are declared. The no-argument constructor
 * delegates to it with a generic instrument and no firmware info. The copy constructor hands the
 * source straight to the parent. The table name comes from the class's simple name, so renaming
 * the class also renames the table.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

public class Rs485RadarStruct extends Structure {

	public static final String TABLE_NAME = "KPT_" + Rs485RadarStruct.class.getSimpleName();
	/**
	 * Built once at class initialization from the parent's column list; TABLE_NAME evaluates to
	 * KPT_Rs485RadarStruct, so these statements stay in step with the class name.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	private static final Context ctx = App.getContext();
	
	public static final String FIELD_V_CALC = "V_CALC";
	public static final String FIELD_M_POS = "M_POS";
	public static final String FIELD_H_MAX = "H_MAX";
	public static final String FIELD_H_MAX_V = "H_MAX_V";
	public static final String FIELD_H_MIN_V = "H_MIN_V";
	public static final String FIELD_M_DIR = "M_DIR";
	public static final String FIELD_V_MIN = "V_MIN";
	public static final String FIELD_V_MAX = "V_MAX";
	public static final String FIELD_V_MIN_ABS = "V_MIN_ABS";
	public static final String FIELD_APP_FACTOR = "APP_FACTOR";
	public static final String FIELD_TX_CHN = "TX_CHN";
	public static final String FIELD_V_DAMPING = "V_DAMPING";
	public static final String FIELD_STABILITY = "STABILITY";
	public static final String FIELD_DUMMY_01 = "DUMMY_01";
	public static final String FIELD_DUMMY_02 = "DUMMY_02";
	public static final String FIELD_DUMMY_03 = "DUMMY_03";
	public static final String FIELD_DUMMY_04 = "DUMMY_04";
	
	public Rs485RadarStruct() {
		// No firmware-dependent choice happens in this record, so a null FwInfo only reaches the
		// parent constructor.
		this(Instrument.GENERIC, null); 
	}
	
	public Rs485RadarStruct(Rs485RadarStruct o) {
		super(o);
	}
	
	public Rs485RadarStruct(Instrument device, FwInfo fw) {
		super(device, fw);
		
		// Registration order is the only ordering this constructor gives the fields, so insert new
		// ones at the intended position rather than appending by habit. V_MIN and V_MAX are the
		// only S16 entries; all others are U8 or U16.
		addBaseField( new Field(FieldType.U8, FIELD_V_CALC, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_M_POS, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_H_MAX, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_H_MAX_V, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_H_MIN_V, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_M_DIR, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.S16, FIELD_V_MIN, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.S16, FIELD_V_MAX, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_V_MIN_ABS, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_APP_FACTOR, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_TX_CHN, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_V_DAMPING, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_STABILITY, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_DUMMY_01, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_DUMMY_02, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_DUMMY_03, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_DUMMY_04, FieldFormat.INTEGER, 1) );
		
	}

	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException {
		
	}

}
