/*
 * Describes one variable's configuration (id, optional log flag, decimal count, label, unit and
 * name) and checks the decimal count when the record is saved. validate reads its bounds from the
 * map the caller passes, so the caller must fill both SAVE_PARAM keys before calling it.
 */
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

import java.util.Map;

public class VarCfgStruct extends Structure{
	/**
	 * Fetched once when the class loads; used only to format the error messages in validate.
	 */
	private static final Context ctx = App.getContext();
	
	public static final String TABLE_NAME = "KPT_" + VarCfgStruct.class.getSimpleName();
	
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	public static final String FIELD_VAR_ID = "VAR_ID";
	public static final String FIELD_LOG_ENABLED = "LOG";
	public static final String FIELD_N_DECIMALI = "N_DECIMALI";
	public static final String FIELD_ETICHETTA = "ETICHETTA";
	public static final String FIELD_UM = "UM";
	public static final String FIELD_NOME = "NOME";
	
	/**
	 * Keys the caller must put into saveParams, each mapped to an Integer.
	 */
	public static final String SAVE_PARAM_N_DECIMALI_MIN = "DECIMALI_MIN";
	public static final String SAVE_PARAM_N_DECIMALI_MAX = "DECIMALI_MAX";

	public VarCfgStruct() {
		this(Instrument.GENERIC, null);
	}
	
	public VarCfgStruct(VarCfgStruct t) {
		super(t);
	}
	
	public VarCfgStruct(Instrument instrument, FwInfo fwInfo) {
		super(instrument, fwInfo);
		addBaseField(new Field(FieldType.U8, FIELD_VAR_ID, FieldFormat.INTEGER, 1));
		// Only KAPTOR_MINI_STND and BJONG_STND get the LOG field, so the field layout differs
		// between instruments.
		if(instrument.isStnd())
			addBaseField(new Field(FieldType.U8, FIELD_LOG_ENABLED, FieldFormat.BOOLEAN, 1));
		addBaseField(new Field(FieldType.U8, FIELD_N_DECIMALI, FieldFormat.INTEGER, 1));
		addBaseField(new Field(FieldType.U8, FIELD_ETICHETTA, FieldFormat.ASCII_STRING, 21));
		addBaseField(new Field(FieldType.U8, FIELD_UM, FieldFormat.ASCII_STRING, 7));
		addBaseField(new Field(FieldType.U8, FIELD_NOME, FieldFormat.ASCII_STRING, 9));
	}
	
	@Override
	public void validate(Map<String, Object> saveParams) throws StructureFieldInvalidException {
		try {
			// If a key is missing or not an Integer, this cast or unboxing throws, and the generic
			// catch below prints the trace and returns without signalling an error.
			int nDecimaliMin = (Integer)saveParams.get(SAVE_PARAM_N_DECIMALI_MIN);
			int nDecimaliMax = (Integer)saveParams.get(SAVE_PARAM_N_DECIMALI_MAX);
			
			int nDecimali = (Integer)getValue(FIELD_N_DECIMALI);
			// Equal bounds mean a fixed value. For example, with min=max=2 and 3 decimals the
			// fixed-value message is raised; with min 0, max 4 and 5 decimals the range message is
			// raised instead.
			if(nDecimaliMin == nDecimaliMax && nDecimali != nDecimaliMin) {
				String msg = ctx.getString(R.string.exc_kpt_valore_intero_prefissato, nDecimaliMin);
				throw new StructureFieldInvalidException(FIELD_N_DECIMALI, msg);
			} else if(nDecimali < nDecimaliMin || nDecimali > nDecimaliMax) {
				String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, nDecimaliMin, nDecimaliMax);
				throw new StructureFieldInvalidException(FIELD_N_DECIMALI, msg);
			}
		} catch(StructureFieldInvalidException e) {
			// Rethrown here so the next catch does not swallow real validation failures.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	}
