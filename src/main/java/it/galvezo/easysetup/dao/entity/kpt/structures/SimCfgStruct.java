/*
 * Defines the SIM configuration record: three 8-bit integers, a 25-byte ASCII CCID field, and a
 * nested array of sixteen operator structures. Only constructors are declared. The
 * device-and-firmware constructor registers the fields, and the other two delegate as in the
 * sibling structures.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class SimCfgStruct extends Structure {

	public static final String TABLE_NAME = "KPT_" + SimCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public static final String FIELD_TYPE = "TYPE";
	public static final String FIELD_SELECTED_OPERATOR = "S_OP";
	public static final String FIELD_N_OPERATORS = "N_OP";
	public static final String FIELD_CCID = "CCID";
	public static final String FIELD_OPERATORS = "OPERATORS";
	
	public SimCfgStruct() {
		this( Instrument.GENERIC, null);
	}
	
	public SimCfgStruct(SimCfgStruct o) {
		super(o);
	}
	
	public SimCfgStruct(Instrument device, FwInfo fw) {
		super(device, fw);
		
		addBaseField( new Field(FieldType.U8, FIELD_TYPE, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_SELECTED_OPERATOR, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_N_OPERATORS, FieldFormat.INTEGER, 1) );
		// The length is given as 24+1, i.e. 25, rather than 24; keep that total if the layout
		// changes.
		addBaseField( new Field(FieldType.U8, FIELD_CCID, FieldFormat.ASCII_STRING, 24+1) );
		
		// The count of 16 is fixed here regardless of the value later stored in N_OP.
		addStructField( new OperatorCfgStruct(device, fw), FIELD_OPERATORS, 16);
	}
}
