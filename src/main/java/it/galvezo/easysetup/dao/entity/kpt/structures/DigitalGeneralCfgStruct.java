/*
 * Holds four digital input configurations as one structure and compares two such structures while
 * ignoring each input's counter and time bytes. Validation defers to the base class.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.util.Log;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

import java.util.Map;

public class DigitalGeneralCfgStruct extends Structure {

    public static final String FIELD_DIGITAL = "DIGITAL";

    public static final String SAVE_PARAM_VALIDATE_DIGITAL_INDEXES = "VALIDATE_DIGITAL_INDEXES";

    public static final String TABLE_NAME = "KPT_"+ DigitalGeneralCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";


    public DigitalGeneralCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public DigitalGeneralCfgStruct(DigitalGeneralCfgStruct structure) {
        super(structure);
    }

    public DigitalGeneralCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // Four DigitalCfgStruct copies, each 32 bytes by its field layout: six one-byte fields,
        // three four-byte fields, one eight-byte field, then a scale factor and a two-byte fill or
        // a six-byte fill. That size is the stride of the masked positions below.
        addStructField(new DigitalCfgStruct(instrument, fwInfo), FIELD_DIGITAL, 4);

    }

    // Confronta le configurazioni ignorando i byte alle posizioni indicate
    @Override
    public boolean sameConfiguration(Structure comparedStruct){

        String thisBStr = getBytesAsString();
        String otherBStr = comparedStruct.getBytesAsString();

        // The same eight positions, 7 to 14, repeat every 32 bytes (at 39, 71 and 103), once for
        // each of the four digital inputs.
        int[] fieldIndexes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 39, 40, 41, 42, 43, 44, 45, 46, 71, 72, 73, 74, 75, 76, 77, 78, 103, 104, 105, 106, 107, 108, 109, 110};


        // Within each input, bytes 7 to 14 fall on the four-byte COUNTER and TIME fields that
        // follow the six one-byte fields; each is set to xx in both strings, which keeps the
        // lengths unchanged, and position 7 maps to characters 12 and 13.
        for(int i = 0; i < fieldIndexes.length; i++){
            int x1 = (fieldIndexes[i]-1)*2;
            int x2 = (fieldIndexes[i])*2;
            thisBStr = thisBStr.substring(0, x1)+"xx"+thisBStr.substring(x2);
            otherBStr = otherBStr.substring(0, x1)+"xx"+otherBStr.substring(x2);
        }

        Log.d("----------------", "THS: "+thisBStr);
        Log.d("----------------", "OTH: "+otherBStr);

        // Unlike the analog version, all three checks are always evaluated; the result is true
        // only when instrument, firmware info and masked bytes all match.
        boolean instrumentOk = equalsWithNulls(getInstrumentAsString(), comparedStruct.getInstrumentAsString());
        boolean fwOk = equalsWithNulls(getFwInfo(), comparedStruct.getFwInfo());
        boolean bOk = equalsWithNulls(thisBStr, otherBStr);

        return instrumentOk && fwOk && bOk;
    }

    @Override
    public void validate(Map<String, Object> validateParams) throws StructureFieldInvalidException {
        super.validate(validateParams);

        // The base-class validation above runs first; a null map skips the index lookup.
        if(validateParams != null && validateParams.containsKey(SAVE_PARAM_VALIDATE_DIGITAL_INDEXES)){
            int[] validateDigitalIndexes = (int[]) validateParams.get(SAVE_PARAM_VALIDATE_DIGITAL_INDEXES);

        }

    }
}
