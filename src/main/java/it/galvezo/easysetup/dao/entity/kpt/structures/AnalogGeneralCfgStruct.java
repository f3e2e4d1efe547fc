/*
 * Groups the analog input settings into two analog configurations and two custom curves, paired by
 * the same index. Validation takes one index from the caller's parameters and checks that analog
 * configuration. It then checks the matching curve against the analog's start and end of scale,
 * and a mode parameter chooses which of the two steps run. Configuration comparison masks a fixed
 * set of bytes before comparing the raw contents of two structures.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.util.Log;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.HashMap;
import java.util.Map;

public class AnalogGeneralCfgStruct extends Structure {

    // Chiave per il campo della struttura relativo alla curva personalizzata
    public static final String FIELD_CUSTOM_CURVE = "CUSTOM_CURVE";

    // Chiave per il campo della struttura relativo all'analogica
    public static final String FIELD_ANALOG = "ANALOG";

    // Parametro per l'indice dell'analogica da validare
    public static final String SAVE_PARAM_ANALOG_INDEX = "ANALOG_INDEX";

    // Parametro per la modalità di validazione
    public static final String VALIDATE_PARAM_MODE = "VALIDATE_PARAM_MODE";

    // Validazione completa
    public static final int VALIDATE_PARAM_MODE_FULL = 1;

    // Salta la validazione della curva personalizzata
    public static final int VALIDATE_PARAM_MODE_NO_CUSTOM_CURVE = 2;

    // Salta la validazione di tutto ciò che riguarda le analogiche ma fa la validazione della curva
    public static final int VALIDATE_PARAM_MODE_ONLY_CUSTOM_CURVE = 3;

    public static final String TABLE_NAME = "KPT_"+AnalogGeneralCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";
    private final String TAG = AnalogGeneralCfgStruct.class.getSimpleName();

    public AnalogGeneralCfgStruct(AnalogGeneralCfgStruct structure) {
        super(structure);
    }

    public AnalogGeneralCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // Two copies of each substructure; validate pairs getSubStructure(FIELD_ANALOG, i) with
        // getSubStructure(FIELD_CUSTOM_CURVE, i) through the same index i.
        addStructField(new AnalogCfgStruct(instrument, fwInfo), FIELD_ANALOG, 2);
        addStructField(new AnalogCustomCurveStruct(instrument, fwInfo), FIELD_CUSTOM_CURVE, 2);

    }

    public AnalogGeneralCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    @Override
    public void validate(Map<String, Object> validateParams) throws StructureFieldInvalidException {

        // A null map is treated as empty, so it then fails the mode check below instead of
        // throwing a NullPointerException.
        if(validateParams == null) validateParams = new HashMap<>();

        // The mode is required; without it nothing is validated and the error is attached to the
        // _id field.
        if(!validateParams.containsKey(VALIDATE_PARAM_MODE)) throw new StructureFieldInvalidException("_id", "No validate param mode");

        try {

            int analogIndex = (int) validateParams.get(SAVE_PARAM_ANALOG_INDEX);

            // The analog's start and end of scale become the curve's minimum and maximum, which
            // AnalogCustomCurveStruct compares with its first and last point on older firmware.
            Double start = (Double) getSubStructure(FIELD_ANALOG, analogIndex).getValue("INIZIO_SCALA");
            Double end = (Double) getSubStructure(FIELD_ANALOG, analogIndex).getValue("FONDO_SCALA");

            Map<String, Object> customCurveValidateParams = new HashMap<>();
            customCurveValidateParams.put(AnalogCustomCurveStruct.SAVE_PARAM_MIN_VALUE, start);
            customCurveValidateParams.put(AnalogCustomCurveStruct.SAVE_PARAM_MAX_VALUE, end);

            boolean skipGeneralCfgAndCheckOnlyCurve = ((int)validateParams.get(VALIDATE_PARAM_MODE)) == VALIDATE_PARAM_MODE_ONLY_CUSTOM_CURVE  ;

            // Mode 3 checks only the curve and returns, even when the analog configuration does
            // not select a custom curve.
            if(skipGeneralCfgAndCheckOnlyCurve){
                Log.d(TAG, "Effettuo solo validazione curva personalizzata");
                getSubStructure(FIELD_CUSTOM_CURVE, analogIndex).validate(customCurveValidateParams);
                return;
            }

            //Validazione cfg
            getSubStructure(FIELD_ANALOG, analogIndex).validate(validateParams);


            // The curve is checked only when the analog configuration selects a custom curve and
            // the mode is not 2, so mode 1, or any value other than 2 and 3, validates both parts.
            boolean isCustomCurve = ((AnalogCfgStruct)getSubStructure(FIELD_ANALOG, analogIndex)).usesCustomCurve();
            boolean dontSkipValidateCurveCheck = (int)validateParams.get(VALIDATE_PARAM_MODE) != VALIDATE_PARAM_MODE_NO_CUSTOM_CURVE  ;

            //Validazione custom curve
            if(isCustomCurve && dontSkipValidateCurveCheck){
                Log.d(TAG, "Effettuo validazione curva personalizzata");
                getSubStructure(FIELD_CUSTOM_CURVE, analogIndex).validate(customCurveValidateParams);
            }else{
                Log.d(TAG, "Ignoro validazione curva personalizzata");
            }


        }catch (StructureFieldInvalidException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Confronta le configurazioni ignorando i byte alle posizioni indicate
    @Override
    public boolean sameConfiguration(Structure comparedStruct){

        // Each byte appears as two characters, so 1-based byte position p covers characters
        // (p-1)*2 to p*2-1; for p = 5 that is characters 8 and 9.
        String thisBStr = getBytesAsString();
        String otherBStr = comparedStruct.getBytesAsString();

        // Bytes 5, 6, 37 and 38 get the same xx placeholder in both strings, so differences there
        // do not count; both strings must be at least 76 characters long for substring to succeed.
        int[] fieldIndexes = new int[]{5, 6, 37, 38};


        for(int i = 0; i < fieldIndexes.length; i++){
            int x1 = (fieldIndexes[i]-1)*2;
            int x2 = (fieldIndexes[i])*2;
            // Replacing two characters with two keeps the length unchanged, so the later positions
            // in the array still line up.
            thisBStr = thisBStr.substring(0, x1)+"xx"+thisBStr.substring(x2);
            otherBStr = otherBStr.substring(0, x1)+"xx"+otherBStr.substring(x2);
        }

        Log.d("----------------", "THS: "+thisBStr);
        Log.d("----------------", "OTH: "+otherBStr);

        // The configurations match only if instrument (as a string), firmware info and the masked
        // bytes all match; each later check is evaluated only when the earlier ones passed.
        boolean instrumentOk = equalsWithNulls(getInstrumentAsString(), comparedStruct.getInstrumentAsString());
        // This is evaluated only when the instruments match.
        boolean fwOk = instrumentOk && equalsWithNulls(getFwInfo(), comparedStruct.getFwInfo());
        boolean bOk = fwOk && equalsWithNulls(thisBStr, otherBStr);

        return instrumentOk && fwOk && bOk;
    }
}
