/*
 * Describes a custom pipe geometry as up to 32 points, each a level and a width stored as unsigned
 * 16-bit values, preceded by a one-byte zero-level geometry code and a one-byte point count. The
 * constructor fixes the field order and sizes whatever the number of points in use, and validate
 * checks only the first N_POINTS entries of each array.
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

public class CustomPipeCfgStruct extends Structure {

    public static final String FIELD_LEVEL_ZERO_GEOM = "LEVEL_ZERO_GEOM";
    public static final String FIELD_N_POINTS = "N_POINTS";

    public static final int MAX_POINTS = 32;

    private static final Context ctx = App.getContext();

    public static final String TABLE_NAME = "KPT_"+ CustomPipeCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";

    public CustomPipeCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public CustomPipeCfgStruct(CustomPipeCfgStruct structure) {
        super(structure);
    }

    /**
     * All 32 level and 32 width slots always exist; entries past N_POINTS are carried in the bytes
     * but not validated.
     */
    public CustomPipeCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        //LEVEL_ZERO_GEOM --> geometria relativa al livello zero
        addBaseField(new Field(FieldType.U8, FIELD_LEVEL_ZERO_GEOM, FieldFormat.INTEGER, 1));

        //N_POINTS --> numero di punti che formano la curva geometrica della condotta personalizzata
        addBaseField(new Field(FieldType.U8, FIELD_N_POINTS, FieldFormat.INTEGER, 1));

        //LEVEL_0... LEVEL_N --> valori di livello corrispondenti a ciascun punto della geometria personalizzata
        for (int i = 0; i < MAX_POINTS; i++)addBaseField(new Field(FieldType.U16, "LEVEL_" + i, FieldFormat.LONG, 1));

        //WIDTH_0... WIDTH_N --> valori di ampiezza corrispondenti a ciascun punto della geometria personalizzata
        for (int i = 0; i < MAX_POINTS; i++) addBaseField(new Field(FieldType.U16, "WIDTH_" + i, FieldFormat.LONG, 1));


    }

    @Override
    public void validate(Map< String, Object> validateParams) throws StructureFieldInvalidException {

        try{

            // A missing value or a value of the wrong type ends in the generic handler below and
            // is reported as the count error.
            int nPoints =  (int) getValue(FIELD_N_POINTS);

            // A count of 0 or 1 cannot describe a geometry and is rejected on N_POINTS.
            if(nPoints < 2){
                String errMessage = ctx.getString(R.string.exc_kpt_sensor_punti_curva);
                throw new StructureFieldInvalidException(FIELD_N_POINTS, errMessage);
            }

            // The first point must have level 0 and every later used level must be positive; with
            // three points, levels 0, 10, 20 pass while 0, 0, 20 fails on LEVEL_1.
            long level0value = ((long)getValue("LEVEL_"+0));

            if(level0value != 0){
                String errMessage = ctx.getString(R.string.exc_kpt_sensor_punti_curva_livello_zero_mancante);
                throw new StructureFieldInvalidException("LEVEL_"+0, errMessage);
            }

            for(int i = 1; i < nPoints; i++){
                long val = (long)getValue("LEVEL_"+i);
                if(val <= 0){
                    String errMessage = ctx.getString(R.string.exc_kpt_sensor_punti_curva_livello_non_valido);
                    throw new StructureFieldInvalidException("LEVEL_"+i, errMessage);
                }
            }

            // Widths are checked from index 0, so the zero-level point also needs a positive
            // width; the first non-positive width is the one reported.
            for(int i = 0; i < nPoints; i++){
                long val = (long)getValue("WIDTH_"+i);
                if(val <= 0){
                    String errMessage = ctx.getString(R.string.exc_kpt_sensor_punti_curva_ampiezza_non_valida);
                    throw new StructureFieldInvalidException("WIDTH_"+i, errMessage);
                }
            }

        }catch (StructureFieldInvalidException e) {
            throw e;
        }
        catch (Exception e) {
            // Any unexpected failure is reported against N_POINTS with the generic points message,
            // so callers see a single exception type.
            e.printStackTrace();
            throw new StructureFieldInvalidException(FIELD_N_POINTS, ctx.getString(R.string.exc_kpt_sensor_punti_curva));
        }

    }
}
