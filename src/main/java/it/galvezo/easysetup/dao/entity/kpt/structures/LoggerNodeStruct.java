package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

/**
 * Struttura del nodo
 *
 * <ul>
 * <li>END_INDEX (U32) [Long, 1]</li>
 * <li>START_INDEX (U32) [Long, 1]</li>
 * <li>ROLLOVER (U8) [Boolean, 1]</li>
 * <li>ACTIVE (U8) [Boolean, 1]</li>
 * </ul>
 *
 * Campi della classe:
 *
 * <ul>
 * <li>{@link #FIELD_END_INDEX} = "END_INDEX"</li>
 * <li>{@link #FIELD_START_INDEX} = "START_INDEX"</li>
 * <li>{@link #FIELD_ROLLOVER} = "ROLLOVER"</li>
 * <li>{@link #FIELD_ACTIVE} = "ACTIVE"</li>
 * </ul>
 */
public class LoggerNodeStruct extends Structure {

	/**
	 * The declaration order here is not the byte order. The constructor's addBaseField calls set
	 * the byte order.
	 */
	public static final String FIELD_ACTIVE = "ACTIVE";
	public static final String FIELD_ROLLOVER = "ROLLOVER";
	public static final String FIELD_START_INDEX = "START_INDEX";
	public static final String FIELD_END_INDEX = "END_INDEX";

	public static final String TABLE_NAME = "KPT" + "_" + LoggerNodeStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public LoggerNodeStruct() {
		this(Instrument.GENERIC, null);
	}

	public LoggerNodeStruct(LoggerNodeStruct loggerNodeStruct){
		super(loggerNodeStruct);
	}

	public LoggerNodeStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);

		// END_INDEX comes before START_INDEX in the layout: 4 + 4 + 1 + 1 = 10 bytes. Swapping
		// these calls swaps the values read into each index.
		this.addBaseField(new Field(FieldType.U32, FIELD_END_INDEX, FieldFormat.LONG, 1));
		this.addBaseField(new Field(FieldType.U32, FIELD_START_INDEX, FieldFormat.LONG, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_ROLLOVER, FieldFormat.BOOLEAN, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_ACTIVE, FieldFormat.BOOLEAN, 1));
	}
}
