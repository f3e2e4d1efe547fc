package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.util.Map;

/**
 * Struttura configurazione parametri base della porta ModBus.
 * <p>
 * La struttura e' basata sul tipo di strumento e versione firmware attiva.
 * <p>
 * Esempio di struttura ritornata con supporto al numero di variabili loggate e variabili non ordinate:
 * <ul>
 * <li>GEN_INSTRUMENT (U8) [Integer, 1]</li>
 * <li><b>BAUDRATE</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>N_BITS</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>PARITY</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>BIT_STOP</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>ENABLE</b>: (U8) [Boolean:U8, 1]</li>
 * <li><b>COM</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>LOGGED_VARS</b>: (U8) [Integer:U8, 1]</li>
 * <li><b>FIELD_FILL</b>: (U8) [Fill, 1]</li>
 * <li><b>TOTAL_LEN</b>: (U16) [Integer, 1]</li>
 * <li><b>FIELD_TIME_OUT_CONTINUOS</b>: (U16) [Integer, 1]</li>
 * <li><b>FIELD_TIME_OUT_DISCONTINUOS</b>: (U16) [Integer, 1]</li>
 * <li><b>FIELD_DELAY_CONTINUOS</b>: (U16) [Integer, 1]</li>
 * <li><b>FIELD_DELAY_DISCONTINUOS</b>: (U16) [Integer, 1]</li>
 * <li>REGISTERS: (J) ({@link #MODBUS_VARS_NUMBER} elementi {@link ModbusRegisterStruct})</li>
 * <li>VARS: (J) ({@link #MODBUS_VARS_NUMBER} elementi {@link ModbusVarStruct})</li>
 * </ul>
 * </p>
 * <p>
 * Campi della classe:
 * <ul>
 * <li>{@link #FIELD_BAUDRATE} = "BAUDRATE"</li>
 * <li>{@link #FIELD_N_BITS} = "N_BITS"</li>
 * <li>{@link #FIELD_PARITY} = "PARITY"</li>
 * <li>{@link #FIELD_BIT_STOP} = "BIT_STOP"</li>
 * <li>{@link #FIELD_ENABLE} = "ENABLE"</li>
 * <li>{@link #FIELD_COM} = "COM"</li>
 * <li>{@link #FIELD_TOTAL_LEN} = "TOTAL_LEN"</li>
 * <li>{@link #FIELD_TIME_OUT_CONTINUOS} = "FIELD_TIME_OUT_CONTINUOS"</li>
 * <li>{@link #FIELD_TIME_OUT_DISCONTINUOS} = "FIELD_TIME_OUT_DISCONTINUOS"</li>
 * <li>{@link #FIELD_DELAY_CONTINUOS} = "FIELD_DELAY_CONTINUOS"</li>
 * <li>{@link #FIELD_DELAY_DISCONTINUOS} = "FIELD_DELAY_DISCONTINUOS"</li>
 * <li>{@link #FIELD_FILL} = "FIELD_FILL"</li>
 * <li>{@link #FIELD_ENABLED_VARS} = "ENABLED_VARS"</li>
 * <li>{@link #FIELD_LOGGED_VARS} = "LOGGED_VARS"</li>
 * <li>{@link #FIELD_REGISTERS} = "REGISTERS"</li>
 * <li>{@link #FIELD_VARS} = "VARS"</li>
 * </ul>
 */
public class ModbusCfgStruct extends Structure {

	/**
	 * This is the count of REGISTERS and VARS elements, and also the number of 8-byte blocks
	 * masked in sameConfiguration.
	 */
	public static final int MODBUS_VARS_NUMBER = 20;
    /**
     * The Context is taken once at class load. validate uses it only to build error messages.
     */
    private static final Context ctx = App.getContext();

	public static final String FIELD_BAUDRATE = "BAUDRATE";
	public static final String FIELD_N_BITS = "N_BITS";
	public static final String FIELD_PARITY = "PARITY";
	public static final String FIELD_BIT_STOP = "BIT_STOP";
	public static final String FIELD_ENABLE = "ENABLE";
	public static final String FIELD_COM = "COM";
	public static final String FIELD_FILL = "FIELD_FILL";

	public static final String FIELD_TOTAL_LEN = "TOTAL_LEN";
	public static final String FIELD_TIME_OUT_CONTINUOS = "FIELD_TIME_OUT_CONTINUOS";
	public static final String FIELD_TIME_OUT_DISCONTINUOS = "FIELD_TIME_OUT_DISCONTINUOS";
	public static final String FIELD_DELAY_CONTINUOS = "FIELD_DELAY_CONTINUOS";
	public static final String FIELD_DELAY_DISCONTINUOS = "FIELD_DELAY_DISCONTINUOS";

	public static final String FIELD_ENABLED_VARS = "ENABLED_VARS";
	public static final String FIELD_LOGGED_VARS = "LOGGED_VARS";

	public static final String FIELD_REGISTERS = "REGISTERS";
	public static final String FIELD_VARS = "VARS";

	public static final String TABLE_NAME = "KPT" + "_" + ModbusCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public ModbusCfgStruct() {
		this(Instrument.GENERIC, null);
	}

	public ModbusCfgStruct(ModbusCfgStruct modbusCfgStruct) {
		super(modbusCfgStruct);
	}

	public ModbusCfgStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);

		// The six U8 fields, the two-byte slot below and the five U16 fields take 6 + 2 + 10 = 18
		// bytes, which is the start offset sameConfiguration uses for REGISTERS.
		this.addBaseField(new Field(FieldType.U8, FIELD_BAUDRATE, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_N_BITS, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_PARITY, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_BIT_STOP, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_ENABLE, FieldFormat.BOOLEAN, 1));
		this.addBaseField(new Field(FieldType.U8, FIELD_COM, FieldFormat.INTEGER, 1));

        // Con il numero di variabili loggate ENABLED_VARS diventa U8,
		// e con le variabili non ordinate e' sostituito da un riempimento
        if (FwFunctionAvailabilityUtil.supportsVarLogNumbers(instrument, fwInfo)) {
            // Both branches occupy two bytes (U8 + U8, or one U16), so TOTAL_LEN and the later
            // fields keep their offsets.
            this.addBaseField(new Field(FieldType.U8, FIELD_LOGGED_VARS, FieldFormat.INTEGER, 1));
            if (FwFunctionAvailabilityUtil.supportsModbusUnsortedVars(instrument, fwInfo))
			    this.addBaseField(new Field(FieldType.U8, FIELD_FILL, FieldFormat.FILL, 1));
			else
				this.addBaseField(new Field(FieldType.U8, FIELD_ENABLED_VARS, FieldFormat.INTEGER, 1));
        }
        else
		    this.addBaseField(new Field(FieldType.U16, FIELD_ENABLED_VARS, FieldFormat.INTEGER, 1));

		this.addBaseField(new Field(FieldType.U16, FIELD_TOTAL_LEN, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U16, FIELD_TIME_OUT_CONTINUOS, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U16, FIELD_TIME_OUT_DISCONTINUOS, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U16, FIELD_DELAY_CONTINUOS, FieldFormat.INTEGER, 1));
		this.addBaseField(new Field(FieldType.U16, FIELD_DELAY_DISCONTINUOS, FieldFormat.INTEGER, 1));

		// REGISTERS must stay directly after the base fields and before VARS for the offsets in
		// sameConfiguration to hold.
		this.addStructField(new ModbusRegisterStruct(instrument, fwInfo), FIELD_REGISTERS, MODBUS_VARS_NUMBER);
		this.addStructField(new ModbusVarStruct(instrument, fwInfo), FIELD_VARS, MODBUS_VARS_NUMBER);
	}

	/**
	 * Checks the four timing fields against the structure's own values and throws on the first one
	 * out of range. Bounds are inclusive: timeouts 100..2000, continuous delay 10..2000,
	 * discontinuous delay 10..500.
	 */
	@Override
	public void validate(Map<String, Object> items) throws StructureFieldInvalidException {
		try {
			int fieldValue;

			// Timeout continuo
			fieldValue = (int) getValue(FIELD_TIME_OUT_CONTINUOS);
			if (fieldValue < 100 || fieldValue > 2000) {
				String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 100, 2000);
				throw new StructureFieldInvalidException(FIELD_TIME_OUT_CONTINUOS, message);
			}

			// Timeout discontinuo
			fieldValue = (int) getValue(FIELD_TIME_OUT_DISCONTINUOS);
			if (fieldValue < 100 || fieldValue > 2000) {
				String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 100, 2000);
				throw new StructureFieldInvalidException(FIELD_TIME_OUT_DISCONTINUOS, message);
			}

			// Delay continuo
			fieldValue = (int) getValue(FIELD_DELAY_CONTINUOS);
			if (fieldValue < 10 || fieldValue > 2000) {
				String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 10, 2000);
				throw new StructureFieldInvalidException(FIELD_DELAY_CONTINUOS, message);
			}

			// Delay discontinuo
			fieldValue = (int) getValue(FIELD_DELAY_DISCONTINUOS);
			if (fieldValue < 10 || fieldValue > 500) {
				String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 10, 500);
				throw new StructureFieldInvalidException(FIELD_DELAY_DISCONTINUOS, message);
			}
		} catch (StructureFieldInvalidException e) {
			// Rethrown so the field error reaches the caller instead of the generic catch below.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a missing value or a non-int cast, is only logged and
			// validate returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Equal when instrument, firmware version and bytes all match, ignoring the last byte of each
	 * 8-byte REGISTERS element.
	 */
	@Override
	public boolean sameConfiguration(Structure otherStruct) {
		String thisHexBytes = this.getBytesAsString();
		String otherHexBytes = otherStruct.getBytesAsString();

		// Maschera l'ultimo byte di ogni blocco da 8 byte prima del confronto
		for (int i = 0; i < MODBUS_VARS_NUMBER; i++) {
			// Example: i = 0 covers bytes 18..25 and masks byte 25 at hex chars 50..51; i = 19
			// covers 170..177 and masks chars 354..355. Both strings need at least 178 bytes (356
			// hex chars).
			int startByte = 18 + 8*i;
			int endByte = startByte + 8;
			// Each byte is two hex chars, so byte n sits at chars 2n and 2n+1. "xx" keeps the
			// length unchanged, so later offsets stay valid.
			thisHexBytes = thisHexBytes.substring(0, (endByte - 1) * 2) + "xx" + thisHexBytes.substring(endByte * 2);
			otherHexBytes = otherHexBytes.substring(0, (endByte - 1) * 2) + "xx" + otherHexBytes.substring(endByte * 2);
		}

		return equalsWithNulls(this.getInstrumentAsString(), otherStruct.getInstrumentAsString()) &&
			equalsWithNulls(this.getFwInfo(), otherStruct.getFwInfo()) &&
			equalsWithNulls(thisHexBytes, otherHexBytes);
	}
}
