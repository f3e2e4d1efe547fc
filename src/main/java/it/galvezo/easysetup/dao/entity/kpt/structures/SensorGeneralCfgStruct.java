/*
 * Defines a composite sensor configuration: three own fields (the Strickler mode, a critical-level
 * flag and the critical level) plus three nested structures for the sensor, geometry and custom
 * pipe. validate coordinates the nested checks. It first checks the critical level against a
 * minimum threshold and against the geometry maximum. It then forwards both values to
 * SensorCfgStruct.validate. Geometry is validated next, and the custom pipe only when the geometry
 * uses one and the mode allows it. Every failure reaches the caller as
 * StructureFieldInvalidException.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;
import android.util.Log;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.HashMap;
import java.util.Map;

public class SensorGeneralCfgStruct extends Structure {

	public static final String TABLE_NAME = "KPT_" + SensorGeneralCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
	
	/**
	 * validate requires an Integer under this key; FULL and any value other than the two special
	 * modes let the custom pipe be validated when the geometry uses it.
	 */
	public static final String VALIDATE_PARAM_MODE = "VALIDATE_PARAM_MODE";
	public static final int VALIDATE_PARAM_MODE_FULL = 1;
	public static final int VALIDATE_PARAM_MODE_NO_CUSTOM_PIPE = 2;
	public static final int VALIDATE_PARAM_MODE_ONLY_CUSTOM_PIPE = 3;
	
	private final String TAG = "SensorGeneralCfgStruct";
	private static final Context ctx = App.getContext();
	
	public static final String FIELD_STKL_MODE = "STKL_MODE";
	public static final String FIELD_SEL_CRT_LEVEL = "SEL_CRT_LEVEL";
	public static final String FIELD_CRT_LEVEL = "CRT_LEVEL";
	public static final String FIELD_SENSOR = "SENSOR";
	public static final String FIELD_GEOMETRY = "GEOMETRY";
	public static final String FIELD_CUSTOM_PIPE = "CUSTOM_PIPE";
	
	public SensorGeneralCfgStruct() {
		this(Instrument.GENERIC, null);
	}
	
	public SensorGeneralCfgStruct(SensorGeneralCfgStruct o) {
		super(o);
	}
	
	public SensorGeneralCfgStruct(Instrument device, FwInfo fw) {
		super(device, fw);
		
		addBaseField( new Field(FieldType.U8, FIELD_STKL_MODE, FieldFormat.INTEGER, 1) );
		addBaseField( new Field(FieldType.U8, FIELD_SEL_CRT_LEVEL, FieldFormat.BOOLEAN, 1) );
		addBaseField( new Field(FieldType.U16, FIELD_CRT_LEVEL, FieldFormat.LONG, 1) );
		
		addStructField( new SensorCfgStruct(device, fw), FIELD_SENSOR, 1);
		addStructField( new GeometryCfgStruct(device, fw), FIELD_GEOMETRY);
		addStructField( new CustomPipeCfgStruct(device, fw), FIELD_CUSTOM_PIPE);

	}

	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException {
		// A null map is replaced by an empty one, which then fails the mode check below with field
		// "_id".
		if (params==null)
			params = new HashMap<String, Object>();
		
		if (!params.containsKey(VALIDATE_PARAM_MODE))
			throw new StructureFieldInvalidException("_id", "No validate param mode");

		try {
			
			boolean onlyCustomPipe = ((Integer)params.get(VALIDATE_PARAM_MODE)).intValue() == VALIDATE_PARAM_MODE_ONLY_CUSTOM_PIPE;
			// In this mode no other checks run; the sensor and geometry values are left
			// unvalidated.
			if (onlyCustomPipe) {
				Log.d(TAG, "Effettuo solo validazione canale personalizzato");
				getSubStructure(FIELD_CUSTOM_PIPE, null).validate(null);
				return;
			}
			
			long crtLevel = ((Long) getValue(FIELD_CRT_LEVEL)).longValue();
			// The maximum comes from the geometry structure, which is given the custom pipe
			// structure to work with.
			long geomMax = ((GeometryCfgStruct) getSubStructure(FIELD_GEOMETRY, null)).getGeometryMax( (CustomPipeCfgStruct) getSubStructure(FIELD_CUSTOM_PIPE, null) );
			// The minimum critical level is 40, or 20 when the advanced setting is on. Example: a
			// level of 30 fails by default, but passes with the setting on provided it does not
			// exceed geomMax.
			int critico = 40;
			if (App.getAdvancedSettingsUtil().isLevel20Enabled())
				critico = 20;
			if (crtLevel < critico) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_critic, critico);
				throw new StructureFieldInvalidException(FIELD_CRT_LEVEL, msg);
			}
			if (crtLevel > geomMax) {
				String msg = ctx.getString(R.string.exc_kpt_sensor_critic_geometry, geomMax);
				throw new StructureFieldInvalidException(FIELD_CRT_LEVEL, msg);
			}
			
			// SensorCfgStruct.validate unboxes both keys without null checks, so both must always
			// be put here.
			Map<String, Object> sensorParams = new HashMap<String, Object>();
			sensorParams.put(SensorCfgStruct.SAVE_PARAM_CRT_LVL, Long.valueOf(crtLevel));
			sensorParams.put(SensorCfgStruct.SAVE_PARAM_GEOM_MAX, Long.valueOf(geomMax));
			
			if (params!=null && params.containsKey(SensorCfgStruct.VALIDATE_TIMING) && params.containsKey(SensorCfgStruct.SAVE_PARAM_PROFILE)) {
				// The flag is copied as is; SensorCfgStruct still requires it to be true before
				// checking the profile.
				sensorParams.put(SensorCfgStruct.VALIDATE_TIMING, params.get(SensorCfgStruct.VALIDATE_TIMING));
				sensorParams.put(SensorCfgStruct.SAVE_PARAM_PROFILE, params.get(SensorCfgStruct.SAVE_PARAM_PROFILE));
			}
			
			getSubStructure(FIELD_SENSOR, null).validate(sensorParams);
			
			getSubStructure(FIELD_GEOMETRY, null).validate(null);
			
			boolean customPipeEnabled = ((GeometryCfgStruct) getSubStructure(FIELD_GEOMETRY, null)).usesCustomPipe();
			// Only NO_CUSTOM_PIPE suppresses the check; ONLY_CUSTOM_PIPE has already returned
			// above.
			boolean validatePipe = ((Integer)params.get(VALIDATE_PARAM_MODE)).intValue() == VALIDATE_PARAM_MODE_NO_CUSTOM_PIPE ? false : true;
			if (customPipeEnabled && validatePipe) {
				Log.d(TAG, "Effettuo validazione canale personalizzato");
				getSubStructure(FIELD_CUSTOM_PIPE, null).validate(null);
			}
			else
				Log.d(TAG, "Ignoro validazione canale personalizzato");
			
		} catch (StructureFieldInvalidException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			// This also catches the RuntimeException that SensorCfgStruct throws for bad
			// parameters, so callers receive a field error on "_id" carrying the exception text
			// instead.
			throw new StructureFieldInvalidException("_id", String.valueOf(e));
		}
	}
}
