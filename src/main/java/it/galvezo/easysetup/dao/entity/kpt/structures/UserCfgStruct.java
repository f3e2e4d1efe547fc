/*
 * Holds one user entry: an active flag plus fixed-length name and phone strings, all stored as U8
 * units. The SQL strings follow the same pattern as the sibling structures.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class UserCfgStruct extends Structure{
	public static final String TABLE_NAME = "KPT_" + UserCfgStruct.class.getSimpleName();
	
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	public static final String FIELD_ACTIVE = "ACTIVE";
	public static final String FIELD_NAME = "NAME";
	public static final String FIELD_PHONE = "PHONE";
	
	public UserCfgStruct() {
		// Delegates to the full constructor, so the fields still get added.
		this(Instrument.GENERIC, null);
	}
	public UserCfgStruct(UserCfgStruct t) {
		super(t);
	}
	public UserCfgStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);
		addBaseField(new Field(FieldType.U8, FIELD_ACTIVE, FieldFormat.BOOLEAN, 1));
		// For string fields the count is the number of U8 characters: 15 for the name and 16 for
		// the phone.
		addBaseField(new Field(FieldType.U8, FIELD_NAME, FieldFormat.ASCII_STRING, 15));
		addBaseField(new Field(FieldType.U8, FIELD_PHONE, FieldFormat.ASCII_STRING, 16));
	}
	}
