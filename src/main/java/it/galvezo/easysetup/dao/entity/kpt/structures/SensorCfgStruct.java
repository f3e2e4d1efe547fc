/*
 * Defines the sensor configuration record: twelve 16-bit or 8-bit integers, four doubles, a
 * boolean flag and further 8-bit settings. Which field occupies slot 23 depends on the firmware
 * version. validate checks field values against limits that the caller supplies in a params map:
 * the critical level and the geometry maximum. SensorGeneralCfgStruct computes those two values
 * and passes them in. Only a failed check surfaces as StructureFieldInvalidException. Missing
 * parameters or values of unexpected types surface as a RuntimeException instead.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.TimingUtil;

import java.util.Map;

public class SensorCfgStruct extends Structure {

	public static final String TABLE_NAME = "KPT_" + SensorCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	private static final Context ctx = App.getContext();
	
	/**
	 * Values stored in TYPE_LVL; validate singles out only LEVEL_TYPE_COMBINATO, where the trigger
	 * level must also fit the geometry.
	 */
	public static final int LEVEL_TYPE_INTEGRATO = 0;
	public static final int LEVEL_TYPE_ESTERNO = 1;
	public static final int LEVEL_TYPE_COMBINATO = 2;
	
	/**
	 * Keys that validate reads from its params map: CRT_LVL and GEOMETRY_MAX must hold Long values
	 * and are always required. PROFILE is read only when timing validation is requested.
	 */
	public static final String SAVE_PARAM_CRT_LVL = "CRT_LVL";
	public static final String SAVE_PARAM_GEOM_MAX = "GEOMETRY_MAX";
	public static final String SAVE_PARAM_PROFILE = "PROFILE";
	
	/**
	 * VALIDATE_TIMING must map to a Boolean. DUMMY_FIELD_INVALID_TIMING is never registered as a
	 * field; it only names the source of a timing error so callers can tell it apart from real
	 * fields.
	 */
	public static final String VALIDATE_TIMING = "SENSOR_VALIDATE_TIMING";
	public static final String DUMMY_FIELD_INVALID_TIMING = "SENSOR_INVALID_TIMING";
	
	public static final String FIELD_TYPE_LVL = "TYPE_LVL";
	public static final String FIELD_IND_SAL = "IND_SAL";
	public static final String FIELD_OFFSET = "OFFSET";
	public static final String FIELD_DEPOS = "DEPOS";
	public static final String FIELD_TEMP = "TEMP";
	public static final String FIELD_QUAL = "QUAL";
	public static final String FIELD_AMPL = "AMPL";
	public static final String FIELD_PRESS = "PRESS";
	public static final String FIELD_POS = "POS";
	public static final String FIELD_START_LVL = "START_LVL";
	public static final String FIELD_TRIG_LVL = "TRIG_LVL";
	public static final String FIELD_STRK_LVL = "STRK_LVL";
	public static final String FIELD_FLOW = "FLOW";
	public static final String FIELD_VEL = "VEL";
	public static final String FIELD_LEVEL = "LEVEL";
	public static final String FIELD_K_CALC = "K_CALC";
	public static final String FIELD_KSIF_CALC_EN = "KSIF_CALC_EN";
	public static final String FIELD_ROUGHNESS = "ROUGHNESS";
	public static final String FIELD_SLOPE = "SLOPE";
	public static final String FIELD_MGL_STEP_TODO = "MGL_STEP_TODO";
	public static final String FIELD_MGL_STEP_MADE = "MGL_STEP_MADE";
	public static final String FIELD_MGT_STCL = "MGT_STCL";
	public static final String FIELD_ONSECCAMP = "ONSECCAMP";
	public static final String FIELD_DAMP_IN_CONTINUO = "DAMP_INCONTINUO";
	public static final String FIELD_FLOW_DIRECTION = "DIRECTION";
	public static final String FIELD_SENS_TYPE = "SENS_TYPE";
	
	public SensorCfgStruct() {
		this(Instrument.GENERIC, null);
	}
	
	public SensorCfgStruct(SensorCfgStruct o) {
		super(o);
	}
	
	public SensorCfgStruct(Instrument device, FwInfo fw) {
		super(device, fw);
		
		// The trailing numbers mark each field's position in registration order; keep them correct
		// when inserting fields.
		addBaseField(new Field(FieldType.U8, FIELD_TYPE_LVL, FieldFormat.INTEGER, 1)); 	//0
		addBaseField(new Field(FieldType.U8, FIELD_IND_SAL, FieldFormat.INTEGER, 1));	//1
		addBaseField(new Field(FieldType.S16, FIELD_OFFSET, FieldFormat.INTEGER, 1));	//2
		addBaseField(new Field(FieldType.S16, FIELD_DEPOS, FieldFormat.INTEGER, 1));	//3
		addBaseField(new Field(FieldType.S16, FIELD_TEMP, FieldFormat.INTEGER, 1));		//4
		addBaseField(new Field(FieldType.U16, FIELD_QUAL, FieldFormat.INTEGER, 1));		//5
		addBaseField(new Field(FieldType.S16, FIELD_AMPL, FieldFormat.INTEGER, 1));		//6
		addBaseField(new Field(FieldType.U16, FIELD_PRESS, FieldFormat.INTEGER, 1));	//7
		addBaseField(new Field(FieldType.U16, FIELD_POS, FieldFormat.INTEGER, 1));		//8
		addBaseField(new Field(FieldType.U16, FIELD_START_LVL, FieldFormat.INTEGER, 1));//9
		addBaseField(new Field(FieldType.U16, FIELD_TRIG_LVL, FieldFormat.INTEGER, 1));	//10
		addBaseField(new Field(FieldType.U16, FIELD_STRK_LVL, FieldFormat.INTEGER, 1));	//11
		
		addBaseField(new Field(FieldType.DOUBLE, FIELD_FLOW, FieldFormat.DOUBLE, 1));		//12
		addBaseField(new Field(FieldType.DOUBLE, FIELD_VEL, FieldFormat.DOUBLE, 1));		//13
		addBaseField(new Field(FieldType.DOUBLE, FIELD_LEVEL, FieldFormat.DOUBLE, 1));		//14
		addBaseField(new Field(FieldType.DOUBLE, FIELD_K_CALC, FieldFormat.DOUBLE, 1));		//15
		addBaseField(new Field(FieldType.U8, FIELD_KSIF_CALC_EN, FieldFormat.BOOLEAN, 1));	//16
		addBaseField(new Field(FieldType.U8, FIELD_ROUGHNESS, FieldFormat.INTEGER, 1));		//17
		addBaseField(new Field(FieldType.U16, FIELD_SLOPE, FieldFormat.INTEGER, 1));		//18
		addBaseField(new Field(FieldType.U8, FIELD_MGL_STEP_TODO, FieldFormat.INTEGER, 1));	//19
		addBaseField(new Field(FieldType.U8, FIELD_MGL_STEP_MADE, FieldFormat.INTEGER, 1));	//20
		addBaseField(new Field(FieldType.U8, FIELD_MGT_STCL, FieldFormat.INTEGER, 1));		//21
		addBaseField(new Field(FieldType.U8, FIELD_ONSECCAMP, FieldFormat.INTEGER, 1));		//22
		// A null fw takes the else branch, so the default constructor gets DIRECTION in slot 23.
		// Only a known firmware older than MKP_FLOW_V1R1__1_3_0 gets DAMP_INCONTINUO there
		// instead. The two names never coexist.
		if (fw!=null && fw.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) 
		  addBaseField(new Field(FieldType.U8, FIELD_DAMP_IN_CONTINUO, FieldFormat.INTEGER, 1));//23
		else
		  addBaseField(new Field(FieldType.U8, FIELD_FLOW_DIRECTION, FieldFormat.INTEGER, 1));  //23
		// SENS_TYPE follows slot 23 whichever field filled it.
		addBaseField(new Field(FieldType.U8, FIELD_SENS_TYPE, FieldFormat.INTEGER, 1));
	}

	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException {
		try {
			// If params is null, or either key is missing, the unboxing throws
			// NullPointerException. The generic catch below turns that into a RuntimeException.
			long crtLvl = ((Long)params.get(SAVE_PARAM_CRT_LVL)).longValue();
			long geomMax = ((Long)params.get(SAVE_PARAM_GEOM_MAX)).longValue();
			
			long tmp = ((Integer) this.getValue(FIELD_OFFSET)).intValue();
			// The fixed range is checked before the geometry limit. With geomMax 400, an offset of
			// 1200 reports the range message, while an offset of 500 reports the geometry message.
			if (tmp < -1000 || tmp > 1000) {
				String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, -1000, 1000);
				throw new StructureFieldInvalidException(FIELD_OFFSET, msg);
			}
			else if (tmp > geomMax) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_offset_geometry, geomMax);
				throw new StructureFieldInvalidException(FIELD_OFFSET, msg);
			}
			
			tmp = ((Integer) this.getValue(FIELD_POS)).intValue();
			if (tmp > geomMax) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_altezza_geometry, geomMax);
				throw new StructureFieldInvalidException(FIELD_POS, msg);
			}
			
			// From here tmp holds DEPOS, and the comparison with the sensor height below depends
			// on it; reading another field into tmp in between would break that check.
			tmp = ((Integer) this.getValue(FIELD_DEPOS)).intValue();
			if (tmp > geomMax) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_deposito_geometry, geomMax);
				throw new StructureFieldInvalidException(FIELD_DEPOS, msg);
			}
			long altezza = ((Integer) this.getValue(FIELD_POS)).intValue();
			// The deposit may not exceed the sensor position, and the error is attributed to POS.
			// Example: DEPOS 300 with POS 250 fails here even when both are under geomMax.
			if (tmp > altezza) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_altezza_deposito);
				throw new StructureFieldInvalidException(FIELD_POS, msg);
			}
			
			boolean ksif = (Boolean) this.getValue(FIELD_KSIF_CALC_EN);
			// Strickler limits apply only when KSIF_CALC_EN is true. STRK_LVL must then lie in
			// [crtLvl, geomMax]; with crtLvl 40 and geomMax 500, a value of 30 fails with the
			// critical-level message and 600 fails with the geometry message.
			if (ksif) {
				long strk = ((Integer) this.getValue(FIELD_STRK_LVL)).intValue();
				if (strk < crtLvl) {
					String msg = ctx.getString(R.string.exc_kpt_sensor_strickler_critico);
					throw new StructureFieldInvalidException(FIELD_STRK_LVL, msg);
				}
				else if (strk > geomMax) {
					String msg = ctx.getString(R.string.exc_kpt_sensor_strickler_geometry, geomMax);
					throw new StructureFieldInvalidException(FIELD_STRK_LVL, msg);
				}
			}
			
			long t = (long) ((Integer)getValue(FIELD_TYPE_LVL)).intValue();
			if (t == LEVEL_TYPE_COMBINATO)
				if (((Integer) this.getValue(FIELD_TRIG_LVL)).intValue() > geomMax) {
					String msg = ctx.getString(R.string.exc_kpt_sensor_trigger_geometry, geomMax);
					throw new StructureFieldInvalidException(FIELD_TRIG_LVL, msg);
				}
			
			
			// Timing is checked only when the flag is present and true and a profile is also
			// supplied; otherwise TimingUtil is never consulted.
			if (params!=null && params.containsKey(VALIDATE_TIMING) && ((Boolean)params.get(VALIDATE_TIMING)).booleanValue()
					&& params.containsKey(SAVE_PARAM_PROFILE)) {
				Profile p = (Profile) params.get(SAVE_PARAM_PROFILE);
				TimingUtil tu = new TimingUtil();
				if (!tu.isValidTiming(p)) {
					String msg = ctx.getString(R.string.exc_kpt_sensor_invalid_time);
					throw new StructureFieldInvalidException(DUMMY_FIELD_INVALID_TIMING, msg);
				}
			}
			
		} catch (StructureFieldInvalidException sfie) {
			// Validation failures pass through unchanged so callers still see which field failed.
			throw sfie;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, such as a ClassCastException from a value of the wrong type,
			// becomes an unchecked exception rather than a field error.
			throw new RuntimeException(e);
		}
	}
}
