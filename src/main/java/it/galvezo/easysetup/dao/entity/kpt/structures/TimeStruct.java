/*
 * Describes a time record as six one-unit U8 integer fields (year, month, day, hour, minute,
 * second, going by the field keys) for a given instrument and firmware, and carries the SQL text
 * that creates or drops its table. The column list comes from the parent's static SQLGetColumns,
 * which takes no argument and so cannot vary with the calling subclass.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class TimeStruct extends Structure{
	/**
	 * Resolves to "KPT_TimeStruct", so renaming the class also renames the table.
	 */
	public static final String TABLE_NAME = "KPT_" + TimeStruct.class.getSimpleName();
	
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	public static final String FIELD_Y = "Y";
	public static final String FIELD_M = "M";
	public static final String FIELD_D = "D";
	public static final String FIELD_H = "H";
	public static final String FIELD_MI = "MI";
	public static final String FIELD_S = "S";
	
	public TimeStruct() {
		// With no arguments the record is built for GENERIC with null firmware info.
		this(Instrument.GENERIC, null);
	}
	public TimeStruct(TimeStruct t) {
		// Adds no fields of its own, so the copy's layout comes entirely from the parent copy of
		// t.
		super(t);
	}
	public TimeStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);
		addBaseField(new Field(FieldType.U8, FIELD_Y, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_M, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_D, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_H, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_MI, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_S, FieldFormat.INTEGER, 1));
	}
	}
