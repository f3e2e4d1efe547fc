package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

/**
 * Struttura per dati logger.
 * <p>
 *     Esempio di struttura ritornata:
 * <ul>
 *     <li>GEN_INSTRUMENT (U8) [Integer, 1]</li>
 *     <li>VAR_ID: (U8) [Integer, 1]</li>
 *     <li>YEAR: (U8) [Integer, 1]</li>
 *     <li>MIXED_1: (U16) [Long, 1]</li>
 *     <li>MIXED_2: (U16) [Long, 1]</li>
 *     <li>VALUE: (U8) [Byte Array, 4]</li>
 * </ul>
 * </p>
 *
 * Campi della classe:
 * <ul>
 *     <li>{@link #FIELD_VAR_ID} = "VAR_ID"</li>
 *     <li>{@link #FIELD_YEAR} = "YEAR" </li>
 *     <li>{@link #FIELD_MIXED_1} = "MIXED_1" </li>
 *     <li>{@link #FIELD_MIXED_2} = "MIXED_2"</li>
 *     <li>{@link #FIELD_VALUE} = "VALUE"</li>
 * </ul>
 */
public class LogDataStruct extends Structure {

	public static final String FIELD_VAR_ID = "VAR_ID";
	public static final String FIELD_YEAR = "YEAR";
	public static final String FIELD_MIXED_1 = "MIXED_1";
	public static final String FIELD_MIXED_2 = "MIXED_2";
	public static final String FIELD_VALUE = "VALUE";

	/**
	 * The table name is "KPT_LogDataStruct" and follows the class name.
	 */
	public static final String TABLE_NAME = "KPT" + "_" + LogDataStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public LogDataStruct() {
		this(Instrument.GENERIC, null);
	}

	public LogDataStruct(LogDataStruct logDataStruct){
		super(logDataStruct);
	}

	/**
	 * Fixed layout, the same for every instrument and firmware: 1 + 1 + 2 + 2 + 4 = 10 bytes in
	 * this order. Reordering the calls changes which bytes each field reads.
	 */
	public LogDataStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);

		this.addBaseField(new Field(FieldType.U8, FIELD_VAR_ID, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_YEAR, FieldFormat.INTEGER, 1));
        // MIXED_1 and MIXED_2 are U16 in the layout but held as LONG.
        this.addBaseField(new Field(FieldType.U16, FIELD_MIXED_1, FieldFormat.LONG, 1));
        this.addBaseField(new Field(FieldType.U16, FIELD_MIXED_2, FieldFormat.LONG, 1));
        // This struct does not decode VALUE; it stays 4 raw bytes.
        this.addBaseField(new Field(FieldType.U8, FIELD_VALUE, FieldFormat.BYTE_ARRAY, 4));
	}

}
