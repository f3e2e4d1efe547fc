/*
 * Describes the configuration record for an analog input: warm-up time, the custom-curve and 4-20
 * flags, a signed 16-bit VAL, three doubles for scale start, scale end and offset, and padding.
 * usesCustomCurve reads the custom-curve flag and falls back to false on any error. validate
 * checks nothing in this record itself; on request it asks TimingUtil whether the profile passed
 * in the params has valid timing. A timing failure is reported under a field name that the record
 * does not contain.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.TimingUtil;

import java.util.Map;

public class AnalogCfgStruct extends Structure {

    private static final Context ctx = App.getContext();

	public static final String TABLE_NAME = "KPT_" + AnalogCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+AnalogCfgStruct.TABLE_NAME + "("+SQLGetColumns() +");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+AnalogCfgStruct.TABLE_NAME + ";";

    public static final String FIELD_TEMPO_WARM_UP      = "TEMPO_WARM_UP";
    public static final String FIELD_CURVA_CUSTOM       = "CURVA_CUSTOM";
    public static final String FIELD_INPUT_4_20         = "INPUT_4_20";
    public static final String FIELD_FILL_1             = "FILL_1";
    public static final String FIELD_VAL                = "VAL";
    public static final String FIELD_INIZIO_SCALA       = "INIZIO_SCALA";
    public static final String FIELD_FONDO_SCALA        = "FONDO_SCALA";
    public static final String FIELD_OFFSET             = "OFFSET";
    public static final String FIELD_FILL_2             = "FILL_2";

    public static final String SAVE_PARAM_PROFILE       = "PROFILE";

    /**
     * VALIDATE_TIMING is a key in the validate params map. DUMMY_FIELD_INVALID_TIMING is only the
     * name attached to the raised exception and is never added as a field.
     */
    public static final String VALIDATE_TIMING          = "AN_VALIDATE_TIMING";
    public static final String DUMMY_FIELD_INVALID_TIMING = "AN_INVALID_TIMING";

    public static final int INPUT_0_10_V = 0;
    public static final int INPUT_4_20_MA = 1;

	public AnalogCfgStruct() { this(Instrument.GENERIC,null); }
	public AnalogCfgStruct(AnalogCfgStruct s) { super(s); }
	public AnalogCfgStruct (Instrument inst, FwInfo info){
		super(inst,info);
        addBaseField(new Field(FieldType.U8,     FIELD_TEMPO_WARM_UP,   FieldFormat.INTEGER,      1));
        addBaseField(new Field(FieldType.U8,     FIELD_CURVA_CUSTOM,    FieldFormat.BOOLEAN,      1));
        addBaseField(new Field(FieldType.U8,     FIELD_INPUT_4_20,      FieldFormat.BOOLEAN,      1));
        addBaseField(new Field(FieldType.U8,     FIELD_FILL_1,          FieldFormat.FILL,         1));
        // S16 is the only signed integer field in the record; the others are U8 flags, doubles or
        // fill.
        addBaseField(new Field(FieldType.S16,    FIELD_VAL,             FieldFormat.INTEGER,      1));
        addBaseField(new Field(FieldType.DOUBLE, FIELD_INIZIO_SCALA,    FieldFormat.DOUBLE,       1));
        addBaseField(new Field(FieldType.DOUBLE, FIELD_FONDO_SCALA,     FieldFormat.DOUBLE,       1));
        addBaseField(new Field(FieldType.DOUBLE, FIELD_OFFSET,          FieldFormat.DOUBLE,       1));
        addBaseField(new Field(FieldType.U8,     FIELD_FILL_2,          FieldFormat.FILL,         2));
	}

    /**
     * Callers get false both when the flag is stored as false and when it cannot be read or cast.
     */
    public boolean usesCustomCurve(){
        try {
            return (boolean) getValue(FIELD_CURVA_CUSTOM);
        }catch (Exception e){ e.printStackTrace(); }

        return false;
    }

	/**
	 * There is no try block here, so a null value under VALIDATE_TIMING throws
	 * NullPointerException on unboxing, and a non-Boolean value throws ClassCastException. Both
	 * propagate as runtime exceptions rather than as a field error.
	 */
	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException {
        // Timing is checked only when VALIDATE_TIMING is true and a PROFILE entry exists.
        if( params != null && params.containsKey(VALIDATE_TIMING) && (Boolean)params.get(VALIDATE_TIMING)
                && params.containsKey(SAVE_PARAM_PROFILE) ) {
            // The PROFILE entry is cast without a null check and handed straight to TimingUtil.
            Profile profile = (Profile) params.get(SAVE_PARAM_PROFILE);
            // A new TimingUtil is created on every call. The error is filed under the dummy field
            // name because the check covers the whole profile rather than one field of this
            // record.
            if (!(new TimingUtil().isValidTiming(profile))) {
                String errMsg = ctx.getString(R.string.exc_kpt_analog_invalid_time);
                throw new StructureFieldInvalidException(DUMMY_FIELD_INVALID_TIMING, errMsg);
            }
        }
    }
}
