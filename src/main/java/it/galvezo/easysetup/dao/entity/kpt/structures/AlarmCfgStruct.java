/*
 * Holds a table of eight alarm records, kept as a single structure field whose elements are each
 * laid out by AlarmStruct for the same instrument and firmware. validate forwards a save check to
 * the one alarm named by the ALARM_INDEX parameter. cleanUnusableAlarms resets every alarm whose
 * variable the given profile no longer resolves and writes each reset record back into its slot.
 * The table name comes from the class's simple name, giving "KPT_AlarmCfgStruct", and the create
 * statement takes its column list from SQLGetColumns() when the class is loaded.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.Map;

public class AlarmCfgStruct extends Structure {

	public static final String TABLE_NAME = "KPT_" + AlarmCfgStruct.class.getSimpleName();
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+AlarmCfgStruct.TABLE_NAME + "("+SQLGetColumns() +");";
	public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+ AlarmCfgStruct.TABLE_NAME + ";";

    public static final String FIELD_ALARM      = "ALARM";
    public static final String SAVE_PARAM_ALARM_INDEX   = "ALARM_INDEX";

    /**
     * Number of alarm slots; cleanUnusableAlarms checks indexes 0 to 7.
     */
    public static final int ALARMS_NUMBER = 8;

    /**
     * The default form passes a null FwInfo to AlarmStruct as well, where firmware checks read it
     * only after an instrument test has passed.
     */
    public AlarmCfgStruct() { this(Instrument.GENERIC,null); }
    public AlarmCfgStruct(AlarmCfgStruct s) { super(s); }
	public AlarmCfgStruct (Instrument inst, FwInfo info){
        super(inst,info);
        AlarmStruct alarmStruct = new AlarmStruct(inst,info);
        // A single AlarmStruct is built here, with ALARMS_NUMBER as the element count, so all
        // eight slots share one layout.
        addStructField(alarmStruct, FIELD_ALARM, ALARMS_NUMBER);
	}

	
	/**
	 * With null params or no ALARM_INDEX entry nothing is checked, so a save that names no alarm
	 * always passes.
	 */
	@Override
	public void validate(Map<String, Object> params) throws StructureFieldInvalidException
	{
        if(params == null || !params.containsKey(SAVE_PARAM_ALARM_INDEX)) return;

        try {
            // A value that is not an Integer throws ClassCastException, which the generic catch
            // only prints, so the save is then not checked.
            AlarmStruct alarmStruct = (AlarmStruct) getSubStructure(FIELD_ALARM, (Integer) params.get(SAVE_PARAM_ALARM_INDEX));

            alarmStruct.validate(params);
        }catch (StructureFieldInvalidException e){
            // Only field errors reach the caller; any other failure is printed and validation ends
            // without an error.
            throw e;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each slot is read in turn; a failure in one slot is printed and the loop goes on to the
     * next, so one bad record does not stop the others being cleaned.
     */
    public void cleanUnusableAlarms(Profile profile){
        for(int i = 0; i < ALARMS_NUMBER; i++){
            try {
                AlarmStruct alarmStruct = (AlarmStruct) getSubStructure(FIELD_ALARM, i);
                // An alarm on a variable that the profile still offers, as the alarms list finds
                // it, is kept.
                int varId = (Integer) alarmStruct.getValue(AlarmStruct.FIELD_VAR_ID);
                if (VarsUtil.getInstance(profile).getFromAlarmIndex(varId) != null) continue;
                alarmStruct.setDefault();
                // setDefault alters the fetched record, and this call stores those values back
                // into slot i.
                setSubStructValues(FIELD_ALARM, alarmStruct, i);
            }catch (Exception e){ e.printStackTrace();}
        }
    }

}
