/*
 * Combines three SMS counters with a nested user configuration. The nested UserCfgStruct is built
 * with the same instrument and firmware info, so both parts describe the same device. Callers
 * reach the nested record through the USER field key.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class UserSmsCfgStruct extends Structure{
	public static final String TABLE_NAME = "KPT_" + UserSmsCfgStruct.class.getSimpleName();
	
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	public static final String FIELD_SMS_DAILY_CLEAR = "SMS_DAILY_CLEAR";
	public static final String FIELD_SMS_SENDED = "SMS_SENDED";
	public static final String FIELD_SMS_TOT_SENDED = "SMS_TOT_SENDED";
	public static final String FIELD_USER = "USER";

	public UserSmsCfgStruct() {
		// Defaults to GENERIC with null firmware info.
		this(Instrument.GENERIC, null);
	}
	
	public UserSmsCfgStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);
		addBaseField(new Field(FieldType.U8, FIELD_SMS_DAILY_CLEAR, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_SMS_SENDED, FieldFormat.INTEGER, 1));
		// The running total is a U16, while the two counters above are single U8 values.
		addBaseField(new Field(FieldType.U16, FIELD_SMS_TOT_SENDED, FieldFormat.INTEGER, 1));
		// Stores a whole UserCfgStruct as one field under USER rather than as flat base fields.
		addStructField(new UserCfgStruct(instrument, fwInfo), FIELD_USER);
	}
	}
