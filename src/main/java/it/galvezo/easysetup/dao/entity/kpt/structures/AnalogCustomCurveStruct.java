package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;
import android.content.res.Resources;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

/**
 * A curve of up to MAX_POINTS (x, y) pairs. All slots are always laid out, and POINT says how many
 * of them are in use, counting from index 0.
 */
public class AnalogCustomCurveStruct extends Structure {

    public static final String FIELD_N_POINTS = "POINT";

    /**
     * This count fixes the field layout. Changing it moves every ASSIGNED_VAL_ field, because all
     * x values come before all y values.
     */
    public static final int MAX_POINTS = 20;

    // Parametro per il salvataggio del valore più basso per cui è possibile effettuare la calibrazione di un valore dell'asse x
    public static final String SAVE_PARAM_MIN_VALUE = "MIN_VALUE";

    // Parametro per il salvataggio del valore più alto per cui è possibile effettuare la calibrazione di un valore dell'asse x
    public static final String SAVE_PARAM_MAX_VALUE = "MAX_VALUE";

    private static final Context ctx = App.getContext();
    private static final Resources resources = ctx.getResources();

    public static final String TABLE_NAME = "KPT_"+AnalogCustomCurveStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";

    public AnalogCustomCurveStruct() {
        this(Instrument.GENERIC, null);
    }

    public AnalogCustomCurveStruct(AnalogCustomCurveStruct structure) {
        super(structure);
    }

    /**
     * The order of the addBaseField calls is the field order: POINT first, then ANALOG_VAL_0..19,
     * then ASSIGNED_VAL_0..19.
     */
    public AnalogCustomCurveStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // POINT --> numero di punti che formano la curva
        addBaseField(new Field(FieldType.S16, FIELD_N_POINTS, FieldFormat.INTEGER, 1));

        // Valori relativi all'asse x della curva
        for (int i = 0; i < MAX_POINTS; i++)addBaseField(new Field(FieldType.FLOAT, "ANALOG_VAL_" + i, FieldFormat.FLOAT, 1));

        // Valori assegnati all'asse y della curva
        for (int i = 0; i < MAX_POINTS; i++) addBaseField(new Field(FieldType.FLOAT, "ASSIGNED_VAL_" + i, FieldFormat.FLOAT, 1));

    }

    @Override
    public void validate(Map< String, Object> validateParams) throws StructureFieldInvalidException {

        try{
            int nPoints =  (int) getValue(FIELD_N_POINTS);

            // At least two points are needed to form a curve, so 0, 1 or a negative count is
            // rejected, as is a count above MAX_POINTS.
            if(nPoints < 2 || nPoints > MAX_POINTS){
                String errMessage = ctx.getString(R.string.exc_kpt_analog_punti_curva);
                throw new StructureFieldInvalidException(FIELD_N_POINTS, errMessage);
            }

            if (getInstrument().isKaptorMiniFlow() && getFwInfo().isPriorThan(FwVersion.MKP_FLOW_V1R1__1_2_2 )){

                // Per i firmware precedenti alla 1.2.2 il primo e l'ultimo valore della curva
                // devono coincidere con il minimo e il massimo indicati nei parametri

                if(validateParams.containsKey(SAVE_PARAM_MIN_VALUE) && validateParams.containsKey(SAVE_PARAM_MAX_VALUE)){
                    // Both values must be Double objects. AnalogGeneralCfgStruct passes the start
                    // and end of scale of the selected analog.
                    double mina20 = (double)validateParams.get(SAVE_PARAM_MIN_VALUE);
                    double maxa20 = (double)validateParams.get(SAVE_PARAM_MAX_VALUE);

                    float firstPoint = (float)getValue("ANALOG_VAL_"+0);

                    // The scale values are narrowed to float before comparing, so a double 0.1
                    // matches a point stored as (float) 0.1.
                    if((float) mina20 != firstPoint){
                        String errMessage = ctx.getString(R.string.exc_kpt_analog_first_point, mina20);
                        throw new StructureFieldInvalidException("ANALOG_VAL_"+0, errMessage);
                    }

                    // The last point in use is nPoints-1. For example, POINT = 5 checks
                    // ANALOG_VAL_4.
                    float lastPoint = (float)getValue("ANALOG_VAL_"+(nPoints-1));

                    if((float) maxa20 != lastPoint){
                        String errMessage = ctx.getString(R.string.exc_kpt_analog_last_point, maxa20);
                        throw new StructureFieldInvalidException("ANALOG_VAL_"+(nPoints-1), errMessage);
                    }

                }
            }


        }catch (StructureFieldInvalidException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new StructureFieldInvalidException(FIELD_N_POINTS, ctx.getString(R.string.exc_kpt_analog_punti_curva));
        }

    }
}
