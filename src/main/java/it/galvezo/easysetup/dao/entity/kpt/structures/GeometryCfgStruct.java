/*
 * Describes the pipe-geometry configuration block of an instrument as a structure of typed fields,
 * and defines SQL statements to create and drop a table named after the class. The constructor
 * registers the fields in a fixed order and picks the trailing fields by firmware version.
 * usesCustomPipe and getGeometryMax read the PIPE_TYPE value back, to report whether the custom
 * shape is selected and to work out the highest readable level; a CustomPipeCfgStruct is consulted
 * only for the custom shape.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class GeometryCfgStruct extends Structure {

    public static final String TABLE_NAME = "KPT_"+GeometryCfgStruct.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+SQLGetColumns()+");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME+";";

    /**
     * Codes stored in the PIPE_TYPE field; getGeometryMax switches on them to pick the level
     * formula.
     */
    public static final int PIPE_CIRCULAR = 0;
    public static final int PIPE_RECTANGULAR = 1;
    public static final int PIPE_TRAPEZOIDAL = 2;
    public static final int PIPE_U_SHAPE = 3;
    public static final int PIPE_EGG_3RN = 4;
    public static final int PIPE_EGG_3RM = 5;
    public static final int PIPE_CUSTOM = 6;

    public static final String FIELD_PIPE_TYPE = "PIPE_TYPE";
    public static final String FIELD_FULL_PIPE = "FULL_PIPE";
    public static final String FIELD_KSIF = "KSIF";
    public static final String FIELD_RADIUS = "RADIUS";
    public static final String FIELD_GBASE = "GBASE";
    public static final String FIELD_B_MINOR = "B_MINOR";
    public static final String FIELD_B_MAJOR = "B_MAJOR";
    public static final String FIELD_HEIGHT = "HEIGHT";
    public static final String FIELD_TOT_HEIGHT = "TOT_HEIGHT";
    public static final String FIELD_IDRAULIC_FACTOR = "IDRAULIC_FACTOR";
    public static final String FIELD_VELOCITY_FACTOR = "VELOCITY_FACTOR";

    public static final String FIELD_FLOW_N_DEC = "FLOW_N_DEC";
    public static final String FIELD_VEL_N_DEC = "VEL_N_DEC";
    public static final String FIELD_LEVEL_N_DEC = "LEVEL_N_DEC";
    public static final String FIELD_TEMP_N_DEC = "TEMP_N_DEC";
    public static final String FIELD_FILL_1 = "FILL_1";

    /**
     * A null version selects the newer layout with the two factor fields and the fill.
     */
    public GeometryCfgStruct() {this(Instrument.GENERIC, null);}

    public GeometryCfgStruct(final Instrument instrument, final FwInfo version){
        super(instrument, version);

        // The literal equals FIELD_PIPE_TYPE, the name that usesCustomPipe and getGeometryMax read
        // back.
        addBaseField(new Field(FieldType.U8, "PIPE_TYPE", FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FULL_PIPE, FieldFormat.BOOLEAN, 1));
        addBaseField(new Field(FieldType.DOUBLE, FIELD_KSIF, FieldFormat.DOUBLE, 1));
        addBaseField(new Field(FieldType.DOUBLE, FIELD_RADIUS, FieldFormat.DOUBLE, 1));
        addBaseField(new Field(FieldType.U16, FIELD_GBASE, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_B_MINOR, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_B_MAJOR, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_HEIGHT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_TOT_HEIGHT, FieldFormat.INTEGER, 1));
        // Firmware at or after MKP_FLOW_V1R1 1.3.0, or no version, gets two DOUBLE factors plus a
        // 20-count FILL field; older firmware gets four U8 decimal counts for flow, velocity,
        // level and temperature instead.
        if(version == null || !version.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
            addBaseField(new Field(FieldType.DOUBLE, FIELD_IDRAULIC_FACTOR, FieldFormat.DOUBLE, 1));
            addBaseField(new Field(FieldType.DOUBLE, FIELD_VELOCITY_FACTOR, FieldFormat.DOUBLE, 1));
            addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 20));
        } else {
            addBaseField(new Field(FieldType.U8, FIELD_FLOW_N_DEC, FieldFormat.INTEGER, 1));
            addBaseField(new Field(FieldType.U8, FIELD_VEL_N_DEC, FieldFormat.INTEGER, 1));
            addBaseField(new Field(FieldType.U8, FIELD_LEVEL_N_DEC, FieldFormat.INTEGER, 1));
            addBaseField(new Field(FieldType.U8, FIELD_TEMP_N_DEC, FieldFormat.INTEGER, 1));
        }
    }

    public GeometryCfgStruct(final GeometryCfgStruct copy){
        // Adds no fields of its own, so the copy has whatever fields and values the superclass
        // copy constructor carries over.
        super(copy);
    }

    public boolean usesCustomPipe(){
        try {
            // Any failure to read or cast the value, including a missing or non-Integer value, is
            // caught, so the method returns false rather than throwing.
            if(((int)getValue(FIELD_PIPE_TYPE)) == PIPE_CUSTOM)
                return true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Retrieves the maximum level that can be read by the Probe depending on the configured geometry
     * and custom pipe.
     * @param customPipe: CustomPipeCfgStruct instance, needed only if the custom pipe is configured
     * @return level max, or Integer.MAX_VALUE if it can't be determined
     */
    public int getGeometryMax(@Nullable final CustomPipeCfgStruct customPipe){
        try {
            // A pipe type with no matching case falls out of the switch and returns
            // Integer.MAX_VALUE.
            switch ((int) getValue(FIELD_PIPE_TYPE)){
                case GeometryCfgStruct.PIPE_CIRCULAR:
                case GeometryCfgStruct.PIPE_EGG_3RN:
                case GeometryCfgStruct.PIPE_EGG_3RM:
                    // Level is the diameter, rounded: radius 150.4 gives 300.8, which rounds to
                    // 301.
                    return Long.valueOf(Math.round((double)getValue(FIELD_RADIUS) * 2)).intValue();
                case GeometryCfgStruct.PIPE_RECTANGULAR:
                    return (int)getValue(FIELD_HEIGHT);
                case GeometryCfgStruct.PIPE_U_SHAPE:
                    // Straight height plus the rounded diameter: height 200 and radius 100 give
                    // 400.
                    return (int)getValue(FIELD_HEIGHT) + Long.valueOf(Math.round((double)getValue(FIELD_RADIUS) * 2)).intValue();
                case GeometryCfgStruct.PIPE_TRAPEZOIDAL:
                    return (int)getValue(FIELD_TOT_HEIGHT);
                case GeometryCfgStruct.PIPE_CUSTOM:
                    if(customPipe == null)
                        throw new Exception("Invalid Custom Pipe structure");
                    // The last point holds the top level: with N_POINTS 5 the field read is
                    // LEVEL_4, cast to Long before narrowing to int.
                    final int lastPointIndex = (int) customPipe.getValue("N_POINTS") - 1;
                    final String lastPointLevelFieldName = "LEVEL_" + lastPointIndex;
                    return ((Long)customPipe.getValue(lastPointLevelFieldName)).intValue();
            }
        } catch(Exception e){
            // A null customPipe for the custom type, or any failed read or cast, ends here and the
            // method returns Integer.MAX_VALUE.
            e.printStackTrace();
        }
        return Integer.MAX_VALUE;
    }
}
