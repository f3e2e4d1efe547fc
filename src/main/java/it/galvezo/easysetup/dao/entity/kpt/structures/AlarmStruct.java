/*
 * Describes one alarm record and picks between two layouts by instrument and firmware. Bjong flow
 * and Bjong standard instruments at or above their 1.1.0 firmware thresholds get the newer layout,
 * and everything else gets the older one. Both layouts open with VAR_ID and a union that ends in
 * RELAY_ACTION, and both close with THRESHOLD, whose type follows the flow or standard instrument
 * kind. validate requires the camp-on and camp-off counts to lie in 1..150, and setDefault clears
 * the alarm's variable and condition so that the slot no longer points at anything.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.Union;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.util.ArrayList;
import java.util.Map;

public class AlarmStruct extends Structure {

    /**
     * Read once when the class loads; it is used only to build the range messages in validate.
     */
    private static final Context ctx = App.getContext();

	public static final String FIELD_ENABLED    		= "ENABLED";
    public static final String FIELD_TRIPPED    		= "TRIPPED";
	public static final String FIELD_SENT           	= "SENT";
	public static final String FIELD_CONDITION      	= "CONDITION";
    public static final String FIELD_TEST_COND          = "TEST_COND";
	public static final String FIELD_N_WAIT_CAMP_ON		= "N_WAIT_CAMP_ON";
	public static final String FIELD_TMP_WAIT_CAMP      = "TMP_WAIT_CAMP";
	public static final String FIELD_THRESHOLD			= "THRESHOLD";

    public static final String FIELD_VAR_ID             = "VAR_ID";
    public static final String FIELD_CAM_FASTER_ON_ALARM = "CAM_FASTER_ON_ALARM";
    public static final String FIELD_RELAY_ACTION       = "RELAY_ACTION";
    public static final String FIELD_N_WAIT_CAMP_OFF    = "N_WAIT_CAMP_OFF";

    public static final String FIELD_UNION_FILL 		= "UNION_FILL";


	public AlarmStruct() { this(Instrument.GENERIC,null); }
	public AlarmStruct(AlarmStruct s) { super(s); }
	public AlarmStruct (Instrument inst, FwInfo info){
		super(inst,info);

        // Because && short-circuits, info is read only for Bjong instruments, so a null FwInfo
        // reaches the older branch for every other instrument.
        if( (inst.isBjongFlow() && info.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) ||
            (inst.isBjongStnd() && info.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) ){

            constructBJN_1_1_0(inst, info);

        } else {
            constructPrevious(inst, info);
        }
	}

    /**
     * The union definition sizes here add to 8 (1+1+1+1+4), the same sum as the older layout's
     * 1+3+4. TRIPPED, SENT and CAM_FASTER_ON_ALARM move into the union. N_WAIT_CAMP_OFF is always
     * present, and there is no TEST_COND.
     */
    private void constructBJN_1_1_0(Instrument inst, FwInfo info){
        addBaseField(new Field(FieldType.U8,FIELD_VAR_ID,FieldFormat.INTEGER, 1));

        ArrayList<Union.Def>    unionDefs = new ArrayList<Union.Def>();
        unionDefs.add( new Union.Def (FIELD_ENABLED,            FieldFormat.BOOLEAN,	1) );
        unionDefs.add( new Union.Def (FIELD_TRIPPED,    		FieldFormat.BOOLEAN,	1) );
        unionDefs.add( new Union.Def (FIELD_SENT,           	FieldFormat.BOOLEAN,	1) );
        unionDefs.add( new Union.Def (FIELD_CAM_FASTER_ON_ALARM,FieldFormat.BOOLEAN,	1) );
        unionDefs.add( new Union.Def (FIELD_RELAY_ACTION,       FieldFormat.INTEGER,	4) );
        // If the Union cannot be built, the error is only printed; the fields that follow are
        // still added without the union ones.
        try {
            addUnionFields (new Union(unionDefs));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addBaseField(new Field(FieldType.U8,FIELD_CONDITION,FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8,FIELD_N_WAIT_CAMP_ON,FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8,FIELD_N_WAIT_CAMP_OFF,FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8,FIELD_TMP_WAIT_CAMP,FieldFormat.INTEGER, 1));

        // Flow instruments get a FLOAT threshold, and standard instruments get 4 raw bytes. An
        // instrument that is neither gets no THRESHOLD field at all.
        if(inst.isFlow())
            addBaseField(new Field(FieldType.FLOAT,FIELD_THRESHOLD, FieldFormat.FLOAT, 1));
        else if(inst.isStnd())
            addBaseField(new Field(FieldType.U8,FIELD_THRESHOLD, FieldFormat.BYTE_ARRAY, 4));
    }

    /**
     * In this layout a FILL entry takes the union's middle slot, and TRIPPED and SENT are separate
     * byte fields after it.
     */
    private void constructPrevious(Instrument inst, FwInfo info){
        addBaseField(new Field(FieldType.U8,FIELD_VAR_ID,FieldFormat.INTEGER, 1));

        ArrayList<Union.Def>    unionDefs = new ArrayList<Union.Def>();
        unionDefs.add( new Union.Def (FIELD_ENABLED,    	    FieldFormat.BOOLEAN,	1) );
        unionDefs.add( new Union.Def (FIELD_UNION_FILL,		    FieldFormat.FILL,   	3) );
        unionDefs.add( new Union.Def (FIELD_RELAY_ACTION,       FieldFormat.INTEGER,	4) );
        try {
            addUnionFields (new Union(unionDefs));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addBaseField(new Field(FieldType.U8,FIELD_TRIPPED,FieldFormat.BOOLEAN, 1));
        addBaseField(new Field(FieldType.U8,FIELD_SENT,FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8,FIELD_CONDITION,FieldFormat.INTEGER, 1));
        // With subside support the ON count is followed by an OFF count. Without it, TEST_COND
        // comes before the ON count and there is no N_WAIT_CAMP_OFF, which is why validate and
        // setDefault both tolerate that field's absence.
        if( FwFunctionAvailabilityUtil.supportsAlarmsSubside(inst, info)){
            addBaseField(new Field(FieldType.U8,FIELD_N_WAIT_CAMP_ON,FieldFormat.INTEGER, 1));
            addBaseField(new Field(FieldType.U8,FIELD_N_WAIT_CAMP_OFF,FieldFormat.INTEGER, 1));
        } else {
            addBaseField(new Field(FieldType.U8,FIELD_TEST_COND,FieldFormat.INTEGER, 1));
            addBaseField(new Field(FieldType.U8,FIELD_N_WAIT_CAMP_ON,FieldFormat.INTEGER, 1));
        }
        addBaseField(new Field(FieldType.U8,FIELD_TMP_WAIT_CAMP,FieldFormat.INTEGER, 1));

        if(inst.isFlow())
            addBaseField(new Field(FieldType.FLOAT,FIELD_THRESHOLD, FieldFormat.FLOAT, 1));
        else if(inst.isStnd())
            addBaseField(new Field(FieldType.U8,FIELD_THRESHOLD, FieldFormat.BYTE_ARRAY, 4));
    }

	/**
	 * params is not used; only this record's stored counts are checked. For example, a stored
	 * N_WAIT_CAMP_ON of 0 or 151 raises an error on that field, with a message formatted with the
	 * limits 1 and 150.
	 */
	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException
	{
        // The (int) casts unbox Object values, and a non-Integer value throws ClassCastException.
        // That lands in the generic catch, which prints it and ends validation without an error.
        try {
            // Condizione on
            int campOn = (int)getValue(FIELD_N_WAIT_CAMP_ON);
            if (campOn < 1 || campOn > 150) {
                String invalidMessage = ctx.getString(  R.string.exc_kpt_integer_value_not_in_range,
                                                        1,
                                                        150);

                throw new StructureFieldInvalidException(FIELD_N_WAIT_CAMP_ON, invalidMessage);
            }

            // Condizione off
            int campOff = 1;
            // If reading N_WAIT_CAMP_OFF throws, campOff keeps its starting value of 1, which lies
            // inside 1..150, so the older layout without that field passes this check.
            try {
                campOff = (int)getValue(FIELD_N_WAIT_CAMP_OFF);
            } catch (Exception e) { }

            if (campOff < 1 || campOff > 150) {
                String invalidMessage = ctx.getString(  R.string.exc_kpt_integer_value_not_in_range,
                        1,
                        150);

                throw new StructureFieldInvalidException(FIELD_N_WAIT_CAMP_OFF, invalidMessage);
            }
        }catch (StructureFieldInvalidException e){
            // Only the range errors are passed on; every other failure is swallowed after
            // printing.
            throw e;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets VAR_ID and CONDITION to 0, TEST_COND to 0 where that field exists, and TMP_WAIT_CAMP
     * to 1. ENABLED, the camp counts and THRESHOLD keep their current values.
     */
    public void setDefault(){
        try {
            setValue(FIELD_VAR_ID,      0, null);

            setValue(FIELD_CONDITION, 0, null);
            // The inner catch means that a failure on TEST_COND, in a layout that lacks it, does
            // not skip the TMP_WAIT_CAMP reset below.
            try {
                setValue(FIELD_TEST_COND, 0, null);
            } catch (Exception e){ }
            setValue(FIELD_TMP_WAIT_CAMP, 1, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
