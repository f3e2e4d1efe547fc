/*
 * Defines the layout of a general configuration record and checks and reads its values. The field
 * list depends on the instrument kind and firmware info. The constructor registers named fields in
 * a fixed sequence: plain byte fields, packed union groups, fixed-length ASCII strings and nested
 * sub-structures, with branches that swap one field for another or change fill sizes. validate
 * reads values back through getValue and checks timing, warm-up and numeric ranges, reporting a
 * failure as StructureFieldInvalidException with a field name and a resource message. The unit
 * getters map stored unit codes to short labels, and two static helpers convert transmission
 * periods between firmware codes and spinner positions.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.Union;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.TimingUtil;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class GeneralCfgStruct extends Structure {

    /**
     * validate uses this as the log period when reading LOG_PERIOD fails, and the warm-up check
     * applies only when the log period equals it.
     */
    public static final int LOG_PERIOD_NONE = 0;

    public static final int LOG_PERIOD_1_MINUTE = 0;
    public static final int WORKING_MODE_CONTINUOS = 0;
    public static final int WORKING_MODE_DISCONTINUOS = 1;
    public static final int CONNECTION_MODE_HTTP = 0;
    public static final int CONNECTION_MODE_FTP = 1;
    public static final int CONNECTION_MODE_MQTT = 2;
    public static final int CONNECTION_MODE_COAP = 3;

    /**
     * Name reported in the exception when the profile timing check fails; the constructor
     * registers no field with this name.
     */
    public static final String DUMMY_FIELD_INVALID_TIMING = "GEN_INVALID_TIMING";

    /**
     * Key in validate's enableMap: when it maps to true and SAVE_PARAM_PROFILE is also present,
     * the profile's timing is checked.
     */
    public static final String VALIDATE_TIMING = "GEN_VALIDATE_TIMING";
    /**
     * Key whose value validate casts to Profile before passing it to TimingUtil.
     */
    public static final String SAVE_PARAM_PROFILE = "PROFILE";

    /**
     * Name reported when the warm-up check fails; like the timing one, it names no registered
     * field.
     */
    public static final String DUMMY_FIELD_TTFM_INVALID_WARMUP = "GEN_TTFM_INVALID_WARMUP";

    /**
     * Key in validate's enableMap that turns on the warm-up check when mapped to true.
     */
    public static final String VALIDATE_WARM_UP_TTFM = "GEN_VALIDATE_WARM_UP_TTFM";
    /**
     * Upper bound for DELAY_TIME in the warm-up check: with log period 0, a delay of 5 passes and
     * 6 fails.
     */
    public static final int WARM_UP_40_SECONDS = 5;

    /**
     * Codes stored in MEAS_SYSTEM; getTempMu turns them into a Celsius or Fahrenheit label.
     */
    public static final int MEAS_SYSTEM_METRIC = 0x00; // Main field
    public static final int MEAS_SYSTEM_ENGLISH = 0x01; // Main field

    /**
     * NEW VOLUME MEASUREMENT UNITS
     */

    public static final int VOLUME_MU_CUBIC_METER = 0x00;
    /**
     * Codes stored in VOLUME_MEAS_UNIT (cubic meter is 0, just above) and turned into labels by
     * getVolumeMu.
     */
    public static final int VOLUME_MU_LITER = 0x01;
    public static final int VOLUME_MU_GALLON_US = 0x02;
    public static final int VOLUME_MU_GALLON_UK = 0x03;
    public static final int VOLUME_MU_CUBIC_FEET = 0x04;

    /**
     * NEW TIME MEASUREMENT UNITS
     */

    public static final int TIME_MU_SECOND = 0x00;
    /**
     * Codes stored in TIME_MEAS_UNIT (second is 0, just above) and turned into labels by
     * getTimeMu.
     */
    public static final int TIME_MU_MINUTE = 0x01;
    public static final int TIME_MU_HOUR = 0x02;


    /**
     * Evaluates to "KPT_GeneralCfgStruct", so renaming the class renames the table.
     */
    public static final String TABLE_NAME =
            "KPT_" + GeneralCfgStruct.class.getSimpleName();

    /**
     * The column list comes from Structure.SQLGetColumns, so this table's columns follow that base
     * definition.
     */
    public final static String SQL_CREATE_TABLE = "CREATE TABLE " +
            "IF NOT EXISTS " + TABLE_NAME + "(" + Structure.SQLGetColumns() + ");";
    public final static String SQL_DELETE_TABLE = "DROP TABLE " +
            "IF EXISTS " + TABLE_NAME + ";";

    /**
     * The names below are the keys passed to Field and later to getValue; the trailing notes mark
     * main fields and subfields.
     */
    public static final String FIELD_PASSWORD = "PASSWORD"; // SubField
    public static final String FIELD_LANGUAGE = "LANGUAGE"; // Main Field


    public static final String FIELD_FAST_NCAMP_TX = "FIELD_FAST_NCAMP_TX";
    public static final String FIELD_FILL = "FILL"; // SubField

    public static final String FIELD_WORKING_MODE = "WORKING_MODE"; // Main Field
    public static final String FIELD_CONNECTION_MODE = "CONNECTION_MODE"; // Main Field


    public static final String FIELD_DELAY_TIME = "DELAY_TIME"; // SubField
    public static final String FIELD_SEND_PERIOD = "SEND_PERIOD"; // SubField
    public static final String FIELD_TRACE = "TRACE";   // SubField


    public static final String FIELD_OUT_RELE_ALARM = "OUT_RELE_ALARM"; // SubField
    public static final String FIELD_MEAS_SYSTEM = "MEAS_SYSTEM"; // Main Field

    public static final String FIELD_VOLUME_MEAS_UNIT = "VOLUME_MEAS_UNIT"; // SubField
    public static final String FIELD_TIME_MEAS_UNIT = "TIME_MEAS_UNIT"; // SubField

    public static final String FIELD_EN_FAST_PERIOD_TX = "EN_FAST_PERIOD_TX"; // SubField
    public static final String FIELD_HOLD = "HOLD"; // SubField

    /**
     * FIELD IS-PRESSURE ENABLED BY LOG
     */
    public static final String FIELD_FILL_P = "FILL_P"; // SubField

    public static final String FIELD_EN_SENS_PRES = "EN_SENS_PRES"; // SubField

    /**
     * PERIPHERICS
     */
    public static final String FIELD_LOG_PERIOD = "LOG_PERIOD"; // SubField
    public static final String FIELD_SEND_GPRS = "SEND_GPRS"; // SubField
    public static final String FIELD_SYNC_TIME = "SYNC_TIME"; // SubField
    public static final String FIELD_SEND_CFG = "SEND_CFG"; // SubField
    public static final String FIELD_SEND_SMS = "SEND_SMS"; // SubField
    public static final String FIELD_SEND_EVT = "SEND_EVT"; // SubField
    public static final String FIELD_ERR_SEND_EVT = "ERR_SEND_EVT"; // SubField


    /**** Start Bjong fields *******/
    public static final String FIELD_UNION_FILL_1 = "UNION_FILL"; // SubField
    public static final String FIELD_SEND_STATE = "SEND_STATE"; // SubField
    public static final String FIELD_SEND_ALERT = "SEND_ALERT"; // SubField

    /**** End Bjong fields *******/

    public static final String FIELD_GPS_ENABLED = "GPS_ENABLED"; // SubField
    public static final String FIELD_NTP_ENABLED = "NTP_ENABLED"; // SubField

    public static final String FIELD_DAY_DEL_SMS = "DAY_DEL_SMS"; // SubField
    public static final String FIELD_TMP_SMS_DAY_SENT = "TMP_SMS_DAY_SENT"; // SubField
    public static final String FIELD_TENT_SMS_SENT = "TENT_SMS_SENT"; // SubField
    public static final String FIELD_SMS_DAY_MAX = "SMS_DAY_MAX"; // SubField
    public static final String FIELD_SMS_DAY_SENT = "SMS_DAY_SENT"; // SubField
    public static final String FIELD_NUM_SMS_TO_SEND = "NUM_SMS_TO_SEND"; // SubField
    public static final String FIELD_EVERY_CAMP_SMS_SEND = "EVERY_CAMP_SMS_SEND"; // SubField
    public static final String FIELD_EVERY_CAMP_SMS_SEND_TMP = "EVERY_CAMP_SMS_SEND_TMP"; // SubField
    public static final String FIELD_N_TENT_SMS_SEND = "N_TENT_SMS_SEND"; // SubField

    public static final String FIELD_EN_TOT_DOPPLER = "EN_TOT_DOPPLER"; // SubField
    public static final String FIELD_EN_HOURS_LEG_SOL = "EN_HOURS_LEG_SOL"; // SubField

    public static final String FIELD_FLG_HOURS_LEG_SOL = "FLG_HOURS_LEG_SOL"; // SubField

    // Remote debug union fields
    public static final String FIELD_FLG_SEND_ERROR_CODES = "FLG_SEND_ERROR_CODES"; // SubField
    public static final String FIELD_FLG_LOG_TEMP_HUM_EVER = "FLG_LOG_TEMP_HUM_EVER"; // SubField
    public static final String FIELD_FLG_UNION_FILL = "FLG_UNION_FILL"; // SubField

    public static final String FIELD_PLANT_NAME = "PLANT_NAME"; // SubField
    public static final String FIELD_GPS_COORD = "GPS_COORD"; // SubField
    public static final String FIELD_FLOW_UM = "FLOW_UM"; // SubField
    public static final String FIELD_IMEI_MDM = "IMEI_MDM"; // SubField
    public static final String FIELD_MODEM_V_SOFT1 = "MODEM_V_SOFT1"; // SubField
    public static final String FIELD_MODEM_V_SOFT2 = "MODEM_V_SOFT2"; // SubField
    public static final String FIELD_CREG = "CREG"; // SubField
    public static final String FIELD_CSQ = "CSQ"; // SubField

    /**
     * Name under which three nested UserSmsCfgStruct copies are registered.
     */
    public static final String FIELD_USER = "USER"; // SubField, SubSubField

    /**
     * Name of the nested LogCfgStruct, registered only for flow instruments.
     */
    public static final String FIELD_LOG = "LOG";  // SubField, SubSubField
    public static final String FIELD_MODEM_TYPE = "MODEM_TYPE"; // SubField

    /**
     * Codes for the MODEM_NET_TYPE field.
     */
    public static final int FIELD_MODEM_NET_TYPE_2G = 0;
    public static final int FIELD_MODEM_NET_TYPE_3G = 1;

    public static final String FIELD_MODEM_NET_TYPE = "FIELD_MODEM_NET_TYPE"; // SubField

    /**
     * Application context fetched once when the class loads; validate uses it to build localized
     * messages.
     */
    private static final Context ctx = App.getContext();


    /**
     * Builds the layout for the generic instrument with no firmware info.
     */
    public GeneralCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    /**
     * Delegates to Structure's copy constructor; it adds no fields itself.
     */
    public GeneralCfgStruct(GeneralCfgStruct struct) {
        super(struct);
    }

    /**
     * Fields are registered in the sequence below, and the branches swap or resize entries
     * depending on instrument and firmware, so new fields must go at the matching position.
     */
    public GeneralCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // Password held as a 5-element byte array.
        addBaseField(new Field(FieldType.U8, FIELD_PASSWORD,
                FieldFormat.BYTE_ARRAY, 5)
        );

        addBaseField(new Field(FieldType.U8, FIELD_LANGUAGE,
           FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_WORKING_MODE,
           FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_CONNECTION_MODE,
           FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_DELAY_TIME,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SEND_PERIOD,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_TRACE,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_OUT_RELE_ALARM,
                FieldFormat.BOOLEAN, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_MEAS_SYSTEM,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_VOLUME_MEAS_UNIT,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_TIME_MEAS_UNIT,
                FieldFormat.INTEGER, 1)
        );

        // Either branch adds one single-sized entry at this point: a fill when pressure is enabled
        // by log, otherwise the sensor-pressure flag.
        if (FwFunctionAvailabilityUtil.supportsPressureEnabledByLog(instrument, fwInfo)) {
            addBaseField(new Field(FieldType.U8, FIELD_FILL_P,
                    FieldFormat.FILL, 1)
            );
        } else {
            addBaseField(new Field(FieldType.U8, FIELD_EN_SENS_PRES,
                    FieldFormat.BOOLEAN, 1)
            );
        }

        // Flow instruments: Kaptor Mini with firmware before 1.3.1 gets HOLD, any other case gets
        // EN_FAST_PERIOD_TX; a null fwInfo falls to the else branch.
        if(instrument.isFlow()) {
            if(instrument.isKaptorMini() && fwInfo != null && fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_1)) {
                addBaseField(new Field(FieldType.U8, FIELD_HOLD,
                        FieldFormat.INTEGER, 1)
                );
            } else {
                addBaseField(new Field(FieldType.U8, FIELD_EN_FAST_PERIOD_TX,
                        FieldFormat.BOOLEAN, 1)
                );
            }
        }


        // Standard instruments get HOLD here; their EN_FAST_PERIOD_TX is added near the end
        // instead.
        if(instrument.isStnd()) {
            addBaseField(new Field(FieldType.U8, FIELD_HOLD,
                    FieldFormat.INTEGER, 1)
            );
        }

        addBaseField(new Field(FieldType.U8, FIELD_LOG_PERIOD,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SEND_GPRS,
                FieldFormat.BOOLEAN, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SYNC_TIME,
                FieldFormat.BOOLEAN, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SEND_CFG,
                FieldFormat.BOOLEAN, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SEND_SMS,
                FieldFormat.BOOLEAN, 1)
        );

        // Bjong instruments at or above the listed firmware get a union whose member sizes add up
        // to 8 (1+1+1+5); all others get SEND_EVT as a plain byte.
        if( (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0))
                ||
                (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0))){

            ArrayList<Union.Def> unionTemplate = new ArrayList<>();
            unionTemplate.add(new Union.Def(FIELD_SEND_EVT, FieldFormat.BOOLEAN, 1));
            unionTemplate.add(new Union.Def(FIELD_SEND_STATE, FieldFormat.BOOLEAN, 1));
            unionTemplate.add(new Union.Def(FIELD_SEND_ALERT, FieldFormat.BOOLEAN, 1));
            unionTemplate.add(new Union.Def(FIELD_UNION_FILL_1, FieldFormat.FILL, 5));

            // If building the union throws, the error is printed and the union is not added, so
            // the layout silently lacks these members.
            try {
                addUnionFields(new Union(unionTemplate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            addBaseField(new Field(FieldType.U8, FIELD_SEND_EVT,
                    FieldFormat.BOOLEAN, 1)
            );
        }

        // From here on, up to the remote-debug branch, the same single-byte fields are added for
        // every instrument.
        addBaseField(new Field(FieldType.U8, FIELD_ERR_SEND_EVT,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_GPS_ENABLED,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_DAY_DEL_SMS,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_TMP_SMS_DAY_SENT,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_TENT_SMS_SENT,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SMS_DAY_MAX,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_SMS_DAY_SENT,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_NUM_SMS_TO_SEND,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_EVERY_CAMP_SMS_SEND,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_EVERY_CAMP_SMS_SEND_TMP,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_N_TENT_SMS_SEND,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_EN_TOT_DOPPLER,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_EN_HOURS_LEG_SOL,
                FieldFormat.INTEGER, 1)
        );

        // With remote debug support, a union whose sizes add up to 8 (1+1+6) takes the place held
        // otherwise by FLG_HOURS_LEG_SOL.
        if(FwFunctionAvailabilityUtil.supportsRemoteDebug(instrument, fwInfo)) {
            ArrayList<Union.Def> unionTemplate = new ArrayList<>();
            unionTemplate.add(new Union.Def(FIELD_FLG_SEND_ERROR_CODES, FieldFormat.BOOLEAN, 1));
            unionTemplate.add(new Union.Def(FIELD_FLG_LOG_TEMP_HUM_EVER, FieldFormat.BOOLEAN, 1));
            unionTemplate.add(new Union.Def(FIELD_FLG_UNION_FILL, FieldFormat.FILL, 6));

            try {
                addUnionFields(new Union(unionTemplate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            addBaseField(new Field(FieldType.U8, FIELD_FLG_HOURS_LEG_SOL,
                    FieldFormat.INTEGER, 1)
            );
        }

        // Fixed-length ASCII strings: plant name 21, GPS coordinates 50, flow unit 10, IMEI 21,
        // modem version 21.
        addBaseField(new Field(FieldType.U8, FIELD_PLANT_NAME,
                FieldFormat.ASCII_STRING, 21)
        );

        addBaseField(new Field(FieldType.U8, FIELD_GPS_COORD,
                FieldFormat.ASCII_STRING, 50)
        );

        addBaseField(new Field(FieldType.U8, FIELD_FLOW_UM,
                FieldFormat.ASCII_STRING, 10)
        );

        addBaseField(new Field(FieldType.U8, FIELD_IMEI_MDM,
                FieldFormat.ASCII_STRING, 21)
        );

        addBaseField(new Field(FieldType.U8, FIELD_MODEM_V_SOFT1,
                FieldFormat.ASCII_STRING, 21)
        );

        // When the modem app version is supported, MODEM_V_SOFT2 takes 16 characters and also
        // carries a STRING_LEN property of 16; otherwise CREG holds the same length with no
        // property set.
        if(FwFunctionAvailabilityUtil.supportsModemAppVersion(instrument, fwInfo)) {
            Field field = new Field(FieldType.U8, FIELD_MODEM_V_SOFT2,
                    FieldFormat.ASCII_STRING, 16);
            field.setProperty(Field.Property.STRING_LEN, 16);
            addBaseField(field);
        }else {
            addBaseField(new Field(FieldType.U8, FIELD_CREG,
                    FieldFormat.ASCII_STRING, 16)
            );
        }

        addBaseField(new Field(FieldType.U8, FIELD_CSQ,
                FieldFormat.INTEGER, 1));

        addBaseField(new Field(FieldType.U8, FIELD_NTP_ENABLED,
                FieldFormat.BOOLEAN, 1)
        );

        // Three nested user SMS configurations, built for the same instrument and firmware, share
        // the USER name.
        addStructField(
                new UserSmsCfgStruct(instrument, fwInfo),
                FIELD_USER,
                3
        );


        // Only flow instruments embed a single log configuration sub-structure here.
        if(instrument.isFlow()) {
            addStructField(
                    new LogCfgStruct(instrument, fwInfo),
                    FIELD_LOG,
                    1
            );
        }

        addBaseField(new Field(FieldType.U8, FIELD_MODEM_TYPE,
                FieldFormat.INTEGER, 1)
        );

        addBaseField(new Field(FieldType.U8, FIELD_MODEM_NET_TYPE,
                FieldFormat.INTEGER, 1)
        );



        // Trailing bytes for flow: older Kaptor Mini gets a 2-byte fill, while others get
        // FAST_NCAMP_TX plus a 1-byte fill, also 2 in all.
        if (instrument.isFlow()){
            if(instrument.isKaptorMini() && fwInfo != null && fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_1)) {
                addBaseField(new Field(FieldType.U8, FIELD_FILL,
                        FieldFormat.FILL, 2)
                );
            }else {
                addBaseField(new Field(FieldType.U8, FIELD_FAST_NCAMP_TX,
                        FieldFormat.INTEGER, 1)
                );

                addBaseField(new Field(FieldType.U8, FIELD_FILL,
                        FieldFormat.FILL, 1)
                );
            }
        }

        // Standard instruments end with the fast-transmission flag, FAST_NCAMP_TX and a 32-byte
        // fill.
        if (instrument.isStnd()){

            addBaseField(new Field(FieldType.U8, FIELD_EN_FAST_PERIOD_TX,
                    FieldFormat.BOOLEAN, 1)
            );

            addBaseField(new Field(FieldType.U8, FIELD_FAST_NCAMP_TX,
                    FieldFormat.INTEGER, 1)
            );

            addBaseField(new Field(FieldType.U8, FIELD_FILL,
                    FieldFormat.FILL, 32)
            );
        }
    }




    /**
     * Checks run in order (profile timing, warm-up, then range checks), and the first failure is
     * thrown as StructureFieldInvalidException.
     */
    @Override
    public void validate(Map<String,Object> enableMap) throws StructureFieldInvalidException {
        // If reading either value fails, the defaults stay, and a log period of 0 with delay 0
        // passes the warm-up check.
        int log_period_value = LOG_PERIOD_NONE, delay_time_value = 0;

        try {

            log_period_value = (int)getValue(FIELD_LOG_PERIOD);
            delay_time_value = (int)getValue(FIELD_DELAY_TIME);

        }catch (Exception e){
            e.printStackTrace();
        }



        // The timing check needs both VALIDATE_TIMING set to true and a profile under
        // SAVE_PARAM_PROFILE; without the profile key it is skipped.
        if(enableMap != null && enableMap.containsKey(VALIDATE_TIMING) &&
                (boolean)enableMap.get(VALIDATE_TIMING) && enableMap.containsKey(SAVE_PARAM_PROFILE)){

            Profile profile = (Profile)enableMap.get(SAVE_PARAM_PROFILE);

            if(!new TimingUtil().isValidTiming(profile)){
                String message = ctx.getString(R.string.exc_kpt_general_sampling_time);
                throw new StructureFieldInvalidException(DUMMY_FIELD_INVALID_TIMING, message);
            }
        }

        // Rejects a zero log period combined with a delay time above the warm-up bound; for
        // example, log period 0 and delay 6 fails, while delay 6 with any nonzero log period
        // passes.
        if(enableMap != null && enableMap.containsKey(VALIDATE_WARM_UP_TTFM) && (boolean)enableMap.get(VALIDATE_WARM_UP_TTFM)) {
            if(log_period_value == LOG_PERIOD_NONE && delay_time_value > WARM_UP_40_SECONDS)
                throw new StructureFieldInvalidException(DUMMY_FIELD_TTFM_INVALID_WARMUP, "....");
        }

        // Any exception here other than a validation failure, such as a failed read, is printed
        // and ends the remaining checks without failing validation.
        try {

            int smsDayMax = (int)getValue(FIELD_SMS_DAY_MAX);

            // The allowed daily SMS maximum is 0 to 200 inclusive, so 201 fails.
            if (smsDayMax < 0 || smsDayMax > 200) {

                String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                        0, 200);

                throw new StructureFieldInvalidException(FIELD_SMS_DAY_MAX, message);
            }

            int nTtentSmsSent = (int)getValue(FIELD_N_TENT_SMS_SEND);

            // The retry count must be 1 to 5.
            if (nTtentSmsSent < 1 || nTtentSmsSent > 5) {

                String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                        1, 5);

                throw new StructureFieldInvalidException(FIELD_N_TENT_SMS_SEND, message);
            }

            int everyCampSms = (int)getValue(FIELD_EVERY_CAMP_SMS_SEND);

            // The value must be 1 to 60; 0 fails.
            if (everyCampSms < 1 || everyCampSms > 60) {

                String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                        1, 60);

                throw new StructureFieldInvalidException(FIELD_EVERY_CAMP_SMS_SEND, message);
            }

            int trace = (int) getValue(FIELD_TRACE);
            // The trace value must fit 0 to 255, the range of the byte it is stored in.
            if (trace < 0 || trace > 255) {

                String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                        0, 255);

                throw new StructureFieldInvalidException(FIELD_TRACE, message);
            }


            // Fields missing on this instrument keep their defaults
            int fastNcampTx = 3;
            try{
                fastNcampTx = (int) getValue(FIELD_FAST_NCAMP_TX);
            }catch (Exception ignored){}

            // If the field is absent, fast transmission counts as disabled, so the FAST_NCAMP_TX
            // range check is skipped.
            boolean enFastTx = false;
            try {
                enFastTx = (boolean)getValue(FIELD_EN_FAST_PERIOD_TX);
            }catch (Exception ignored){

            }

            // Checked only when fast transmission is enabled: 2 or 100 fails, 3 to 99 passes;
            // older Kaptor Mini flow layouts have neither field and always pass.
            if(enFastTx && (fastNcampTx < 3 || fastNcampTx > 99)){

                String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                        3, 99);

                throw new StructureFieldInvalidException(FIELD_FAST_NCAMP_TX, message);
            }

        }catch (StructureFieldInvalidException ve){
            throw ve;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Maps the stored volume code to a short label, for example 2 to "g"; an unknown code or a
     * failed read gives "mc".
     */
    public String getVolumeMu() {

        try{
            int volumeMu = (int)getValue(FIELD_VOLUME_MEAS_UNIT);
            switch (volumeMu){
                case GeneralCfgStruct.VOLUME_MU_CUBIC_METER:
                    return "mc";
                case GeneralCfgStruct.VOLUME_MU_GALLON_UK:
                    return "ig";
                case GeneralCfgStruct.VOLUME_MU_GALLON_US:
                    return "g";
                case GeneralCfgStruct.VOLUME_MU_CUBIC_FEET:
                    return "cf";
                case GeneralCfgStruct.VOLUME_MU_LITER:
                    return "l";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "mc";
    }

    /**
     * Maps the stored time code to "h", "m" or "s"; an unknown code or a failed read gives "h".
     */
    public String getTimeMu() {

        try{
            int timeMu = (int)getValue(FIELD_TIME_MEAS_UNIT);
            switch (timeMu){
                case GeneralCfgStruct.TIME_MU_HOUR:
                    return "h";
                case GeneralCfgStruct.TIME_MU_MINUTE:
                    return "m";
                case GeneralCfgStruct.TIME_MU_SECOND:
                    return "s";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "h";
    }

    /**
     * Uses MEAS_SYSTEM to pick the degree label; metric, an unknown code or a failed read all give
     * Celsius.
     */
    public String getTempMu() {

        try{
            int tempMu = (int)getValue(FIELD_MEAS_SYSTEM);
            switch (tempMu){
                case MEAS_SYSTEM_METRIC:
                    return "\u00B0" + "C";
                case MEAS_SYSTEM_ENGLISH:
                    return "\u00B0" + "F";
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "\u00B0" + "C";
    }

    /**
     * Always returns meters, whatever the measurement system.
     */
    public String getLenghtMu(){
        return "m";
    }


    /**
     * Converts a firmware period code to a spinner position: 0 stays 0, codes 1 to 8 go to 4 to
     * 11, and codes 9 to 11 go to 1 to 3 (for example, 9 gives 1).
     */
    public static int getTransmissionPeriodSpinnerIndex(int v){
        if(v == 0x00) {
            return 0; // none
        }else if (v >= 0x01 && v <= 0x08){
            return v + 3; // First 8 transmission periods
        }else{
            return v - 8; // Remaining transmission periods
        }
    }


    /**
     * Inverse of getTransmissionPeriodSpinnerIndex: position 0 stays 0, positions 1 to 3 give
     * codes 9 to 11, and positions from 4 subtract 3 (for example, 4 gives 1 and 11 gives 8), so
     * code 5 goes to position 8 and back to 5.
     */
    public static int getTransmissionPeriodFwIndex(int i){
        if(i == 0) {
            return 0; // none
        }else if (i >= 1 && i <= 3){
                return i + 8; // In spinner indices from 1 to 3
        }else{
            return i - 3; // Other transmission periods
        }
    }
}
