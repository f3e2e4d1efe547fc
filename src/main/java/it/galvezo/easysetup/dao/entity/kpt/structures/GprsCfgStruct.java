/*
 * Describes the layout of an instrument's GPRS and FTP configuration record as an ordered list of
 * typed fields held by the Structure base class, plus SQL strings for a table named after the
 * class. The constructor asks FwFunctionAvailabilityUtil what the instrument and firmware support,
 * then builds exactly one of three layouts. Each layout is a sequence of addBaseField calls with
 * fill fields between values, and each adds a Union of narrow flag fields through addUnionFields,
 * except one branch of the oldest layout. validate later reads the filled-in values by their
 * FIELD_ keys. It rejects bad APN credentials and MQTT root topics, and it either checks or clamps
 * the FTP timeout.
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
import java.util.regex.Pattern;

/**
 * Which FIELD_ keys exist depends on the chosen layout: PAGE_SMS is added only by the old layout
 * without long APN user support, LONG_MQTT_ROOT_TOPIC only by the V2 layout, and PATH,
 * REMOTE_CONFIG_MODE and the TLS keys only by the HTTP2 layout.
 */
public class GprsCfgStruct extends Structure {

    /**
     * Resolves to "KPT_GprsCfgStruct". It must stay above the two SQL strings, because static
     * initializers run in text order and both strings read it.
     */
    public final static String TABLE_NAME = "KPT_" + GprsCfgStruct.class.getSimpleName();

    /**
     * The column list comes from the inherited SQLGetColumns and is evaluated once, when the class
     * loads.
     */
    public final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";

    public final static String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * These keys name the fields added by the builders below and are the same keys validate passes
     * to getValue and setValue.
     */
    public final static String FIELD_REPEAT_MAC_ID = "REPEAT_MAC_ID";
    public final static String FIELD_ADD_PHYSICAL_NAME = "ADD_PHYSICAL_NAME";
    public final static String FIELD_COMPACT_SEND = "COMPACT_SEND";
    public final static String FIELD_APN_AUTH_TYPE = "APN_AUTH_TYPE";
    public final static String FIELD_USE_LONG_MQTT_ROOT_TOPIC = "USE_LONG_MQTT_ROOT_TOPIC";
    public final static String FIELD_DATE_TIME_FORMAT = "DATE_TIME_FORMAT";

    public final static String FIELD_REMOTE_CONFIG_MODE = "REMOTE_CONFIG_MODE";
    public final static String FIELD_REMOTE_UPDATE_MODE = "REMOTE_UPDATE_MODE";
    public final static String FIELD_TLS_VERSION = "TLS_VERSION";
    public final static String FIELD_TLS_MODE = "TLS_MODE";

    public final static String FIELD_GMT = "GMT";
    public final static String FIELD_ID = "ID";
    /**
     * FILL names mark padding entries created with FieldFormat.FILL. The same name, such as
     * FILL_2, is reused with different counts by different layouts.
     */
    public final static String FIELD_UNION_FILL = "UNION_FILL";
    public final static String FIELD_FILL_1 = "FILL_1";
    public final static String FIELD_FILL_2 = "FILL_2";
    public final static String FIELD_FILL_3 = "FILL_3";
    public final static String FIELD_FILL_4 = "FILL_4";
    public final static String FIELD_FILL_5 = "FILL_5";
    public final static String FIELD_FILL_6 = "FILL_6";
    public final static String FIELD_OLD_PAGE_FILL = "OLD_PAGE_FILL";
    public final static String FIELD_FILL_APN_USR = "FILL_APN_USR";

    public final static String FIELD_FTP_MODE= "FTP_MODE";
    public final static String FIELD_FTP_PORT= "FTP_PORT";
    public final static String FIELD_FTP_TIME_OUT= "FTP_TO";

    public final static String FIELD_APN = "APN";
    public final static String FIELD_APN_USR = "APN_USR";
    public final static String FIELD_APN_PWD = "APN_PWD";
    public final static String FIELD_FTP_IP = "FTP_IP";
    public final static String FIELD_FTP_USR = "FTP_USR";
    public final static String FIELD_FTP_PWD = "FTP_PWD";
    public final static String FIELD_FTP_DIR = "FTP_DIR";
    public final static String FIELD_MAC = "MAC";
    public final static String FIELD_HOST_PORT = "HOST_PORT";
    public final static String FIELD_HOST_NAME = "HOST_NAME";
    public final static String FIELD_PATH = "PATH";
    public final static String FIELD_PAGE_DATA = "PAGE_DATA";
    public final static String FIELD_PAGE_ALARM = "PAGE_ALARM";
    public final static String FIELD_PAGE_SMS = "PAGE_SMS";
    public final static String FIELD_PAGE_GET_TIME = "PAGE_GET_TIME";
    public final static String FIELD_LONG_MQTT_ROOT_TOPIC = "LONG_MQTT_ROOT_TOPIC";

    /**
     * Key in the extraParams map passed to validate. When it maps to true, an out-of-range FTP
     * timeout is rejected instead of clamped.
     */
    public final static String VALIDATE_FTP_TIMEOUT = "VALIDATE_FTP_TIMEOUT";

    /**
     * Captured once at class load from App.getContext() and used only to look up the localized
     * error messages in validate.
     */
    private static final Context ctx = App.getContext();

    /**
     * Uses the GENERIC instrument with no firmware info, so the layout is whatever the
     * availability checks answer for a null FwInfo. If structOld is chosen, its union branch needs
     * a non-null fwInfo, so this path ends with the 2-count FILL_2.
     */
    public GprsCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    /**
     * Copying is left entirely to the Structure copy constructor, and no layout builder runs here.
     */
    public GprsCfgStruct(GprsCfgStruct source) {
        super(source);
    }

    public GprsCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // Both capabilities are read up front so the branch below can rank them.
        boolean bjongGprsStructV2 = FwFunctionAvailabilityUtil.supportsGprsStructV2(instrument, fwInfo);
        boolean supportsHttp2 = FwFunctionAvailabilityUtil.supportsHttp2(instrument, fwInfo);

        // The V2 check is tested first, so firmware reporting both V2 and HTTP2 support gets the
        // V2 layout. The old layout runs only when neither check holds.
        if (bjongGprsStructV2)
            structBjong130(instrument, fwInfo);
        else if (supportsHttp2)
            structHttp2(instrument, fwInfo);
        else
            structOld(instrument, fwInfo);
    }



    /**
     * Unlike the other layouts, this one carries LONG_MQTT_ROOT_TOPIC (116) and gives APN_USR a
     * 28-count slot. It also moves FTP port, timeout and mode after FTP_DIR and shortens FTP_DIR
     * from 64 to 58.
     */
    private void structBjong130(Instrument instrument, FwInfo fwInfo) {
        addBaseField(new Field(FieldType.U16, FIELD_ID, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 1));
        addBaseField(new Field(FieldType.S8, FIELD_GMT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, 4));
        addBaseField(new Field(FieldType.U8, FIELD_APN, FieldFormat.ASCII_STRING, 32));
        addBaseField(new Field(FieldType.U8, FIELD_FILL_3, FieldFormat.FILL, 16));
        addBaseField(new Field(FieldType.U8, FIELD_APN_PWD, FieldFormat.ASCII_STRING, 16));
        addBaseField(new Field(FieldType.U8, FIELD_FILL_4, FieldFormat.FILL, 38));
        addBaseField(new Field(FieldType.U8, FIELD_LONG_MQTT_ROOT_TOPIC, FieldFormat.ASCII_STRING, 116));
        addBaseField(new Field(FieldType.U8, FIELD_APN_USR, FieldFormat.ASCII_STRING, 28));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_IP, FieldFormat.ASCII_STRING, 64));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_USR, FieldFormat.ASCII_STRING, 16));

        Field ftpPwd = new Field(FieldType.U8, FIELD_FTP_PWD, FieldFormat.ASCII_STRING, 16);
        // STRING_LEN matches the 16 count of the field. All three layouts set it the same way, and
        // only on FTP_PWD.
        ftpPwd.setProperty(Field.Property.STRING_LEN, 16);
        addBaseField(ftpPwd);
        addBaseField(new Field(FieldType.U8, FIELD_FTP_DIR, FieldFormat.ASCII_STRING, 58));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_PORT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_TIME_OUT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_MODE, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FILL_5, FieldFormat.FILL, 1));
        addBaseField(new Field(FieldType.U8, FIELD_MAC, FieldFormat.BYTE_ARRAY, 6));

        // The union widths add up to 8 (1+1+1+2+1+1+1), matching positions 0 to 7 in the trailing
        // comments. APN_AUTH_TYPE spans positions 3 and 4.
        ArrayList<Union.Def> unionFields = new ArrayList<>();
        unionFields.add(new Union.Def(FIELD_COMPACT_SEND, FieldFormat.BOOLEAN, 1)); //0
        unionFields.add(new Union.Def(FIELD_REPEAT_MAC_ID, FieldFormat.BOOLEAN, 1)); //1
        unionFields.add(new Union.Def(FIELD_ADD_PHYSICAL_NAME, FieldFormat.BOOLEAN, 1)); //2
        unionFields.add(new Union.Def(FIELD_APN_AUTH_TYPE, FieldFormat.INTEGER, 2)); //3, 4
        unionFields.add(new Union.Def(FIELD_DATE_TIME_FORMAT, FieldFormat.INTEGER,1)); //5
        unionFields.add(new Union.Def(FIELD_USE_LONG_MQTT_ROOT_TOPIC, FieldFormat.BOOLEAN, 1)); //6
        unionFields.add(new Union.Def(FIELD_UNION_FILL, FieldFormat.FILL, 1)); //7
        // If the Union constructor or addUnionFields throws, the error is only printed and the
        // flag fields are absent. FILL_6 is still appended after MAC.
        try {
            Union union = new Union(unionFields);
            addUnionFields(union);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        addBaseField(new Field(FieldType.U8, FIELD_FILL_6, FieldFormat.FILL, 1));
    }

    /**
     * Here FTP mode, port and timeout come right after ID and GMT, and four 28-count page slots
     * follow the host name.
     */
    private void structOld(Instrument instrument, FwInfo fwInfo) {
        addBaseField(new Field(FieldType.U16, FIELD_ID, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_MODE, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.S8, FIELD_GMT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_PORT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_TIME_OUT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_APN, FieldFormat.ASCII_STRING, 32));


        // With long APN user support, the 16-count slot after APN becomes padding and APN_USR
        // moves to the 28-count slot that otherwise holds PAGE_SMS. Both branches call the same
        // check, so the two swaps happen together.
        if (FwFunctionAvailabilityUtil.supportsLongApnUser(instrument, fwInfo))
            addBaseField(new Field(FieldType.U8, FIELD_FILL_APN_USR, FieldFormat.FILL, 16));
        else
            addBaseField(new Field(FieldType.U8, FIELD_APN_USR, FieldFormat.ASCII_STRING, 16));

        addBaseField(new Field(FieldType.U8, FIELD_APN_PWD, FieldFormat.ASCII_STRING, 16));
        addBaseField(new Field(FieldType.U8, FIELD_HOST_PORT, FieldFormat.ASCII_STRING, 6));
        addBaseField(new Field(FieldType.U8, FIELD_HOST_NAME, FieldFormat.ASCII_STRING, 64));
        addBaseField(new Field(FieldType.U8, FIELD_PAGE_DATA, FieldFormat.ASCII_STRING, 28));
        addBaseField(new Field(FieldType.U8, FIELD_PAGE_ALARM, FieldFormat.ASCII_STRING, 28));
        addBaseField(new Field(FieldType.U8, FIELD_PAGE_GET_TIME, FieldFormat.ASCII_STRING, 28));

        if (FwFunctionAvailabilityUtil.supportsLongApnUser(instrument, fwInfo))
            addBaseField(new Field(FieldType.U8, FIELD_APN_USR, FieldFormat.ASCII_STRING, 28));
        else
            addBaseField(new Field(FieldType.U8, FIELD_PAGE_SMS, FieldFormat.ASCII_STRING, 28));

        addBaseField(new Field(FieldType.U8, FIELD_FTP_IP, FieldFormat.ASCII_STRING, 64));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_USR, FieldFormat.ASCII_STRING, 16));

        Field ftpPwd = new Field(FieldType.U8, FIELD_FTP_PWD, FieldFormat.ASCII_STRING, 16);
        ftpPwd.setProperty(Field.Property.STRING_LEN, 16);
        addBaseField(ftpPwd);
        addBaseField(new Field(FieldType.U8, FIELD_FTP_DIR, FieldFormat.ASCII_STRING, 64));

        addBaseField(new Field(FieldType.U8, FIELD_MAC, FieldFormat.BYTE_ARRAY, 6));

        // The flag union is added only for the two named instrument families at or above their
        // named firmware version, and only when fwInfo is non-null. Every other case ends with a
        // 2-count FILL_2 instead.
        if ((instrument.isBjongFlow() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0))
                || (instrument.isBjongStnd() && fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0))) {
            ArrayList<Union.Def> unionFields = new ArrayList<>();
            unionFields.add(new Union.Def(FIELD_COMPACT_SEND, FieldFormat.BOOLEAN, 1));
            unionFields.add(new Union.Def(FIELD_REPEAT_MAC_ID, FieldFormat.BOOLEAN, 1));
            unionFields.add(new Union.Def(FIELD_ADD_PHYSICAL_NAME, FieldFormat.BOOLEAN, 1));
            // Both sub-branches keep the union widths at 8: 1+1+1+2+3 with APN_AUTH_TYPE, or
            // 1+1+1+5 without it. The auth type therefore takes its 2 from the fill.
            if(FwFunctionAvailabilityUtil.supportsApnAuthType(instrument, fwInfo)){
                unionFields.add(new Union.Def(FIELD_APN_AUTH_TYPE, FieldFormat.INTEGER, 2));
                unionFields.add(new Union.Def(FIELD_UNION_FILL, FieldFormat.FILL, 3));
            } else {
                unionFields.add(new Union.Def(FIELD_UNION_FILL, FieldFormat.FILL, 5));
            }
            try {
                Union union = new Union(unionFields);
                addUnionFields(union);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // This 1-count fill, together with the union, stands where the else branch puts a
            // 2-count FILL_2.
            addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, 1));
        } else {
            addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, 2));
        }
    }

    /**
     * Same head as the old layout, but with a fixed 16-count APN_USR, and the page slots are
     * replaced by PATH.
     */
    private void structHttp2(Instrument instrument, FwInfo fwInfo) {
        addBaseField(new Field(FieldType.U16, FIELD_ID, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_MODE, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.S8, FIELD_GMT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_PORT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U16, FIELD_FTP_TIME_OUT, FieldFormat.INTEGER, 1));
        addBaseField(new Field(FieldType.U8, FIELD_APN, FieldFormat.ASCII_STRING, 32));

        addBaseField(new Field(FieldType.U8, FIELD_APN_USR, FieldFormat.ASCII_STRING, 16));
        addBaseField(new Field(FieldType.U8, FIELD_APN_PWD, FieldFormat.ASCII_STRING, 16));
        addBaseField(new Field(FieldType.U8, FIELD_HOST_PORT, FieldFormat.ASCII_STRING, 6));
        addBaseField(new Field(FieldType.U8, FIELD_HOST_NAME, FieldFormat.ASCII_STRING, 64));

        // PATH (56) plus OLD_PAGE_FILL (56) total 112, the same as the old layout's four 28-count
        // slots (4 × 28 = 112).
        addBaseField(new Field(FieldType.U8, FIELD_PATH, FieldFormat.ASCII_STRING, 56));
        addBaseField(new Field(FieldType.U8, FIELD_OLD_PAGE_FILL, FieldFormat.FILL, 56));

        addBaseField(new Field(FieldType.U8, FIELD_FTP_IP, FieldFormat.ASCII_STRING, 64));
        addBaseField(new Field(FieldType.U8, FIELD_FTP_USR, FieldFormat.ASCII_STRING, 16));

        Field ftpPwd = new Field(FieldType.U8, FIELD_FTP_PWD, FieldFormat.ASCII_STRING, 16);
        ftpPwd.setProperty(Field.Property.STRING_LEN, 16);
        addBaseField(ftpPwd);
        addBaseField(new Field(FieldType.U8, FIELD_FTP_DIR, FieldFormat.ASCII_STRING, 64));

        addBaseField(new Field(FieldType.U8, FIELD_MAC, FieldFormat.BYTE_ARRAY, 6));

        // These widths add up to 16 (1+1+1+2+2+2+3+3+1), twice the 8 of the other unions, and no
        // fill field follows the union in this layout.
        ArrayList<Union.Def> unionFields = new ArrayList<>();
        unionFields.add(new Union.Def(FIELD_COMPACT_SEND, FieldFormat.BOOLEAN, 1));
        unionFields.add(new Union.Def(FIELD_REPEAT_MAC_ID, FieldFormat.BOOLEAN, 1));
        unionFields.add(new Union.Def(FIELD_ADD_PHYSICAL_NAME, FieldFormat.BOOLEAN, 1));
        unionFields.add(new Union.Def(FIELD_APN_AUTH_TYPE, FieldFormat.INTEGER, 2));
        unionFields.add(new Union.Def(FIELD_REMOTE_CONFIG_MODE, FieldFormat.INTEGER, 2));
        unionFields.add(new Union.Def(FIELD_REMOTE_UPDATE_MODE, FieldFormat.INTEGER, 2));

        unionFields.add(new Union.Def(FIELD_TLS_VERSION, FieldFormat.INTEGER, 3));
        unionFields.add(new Union.Def(FIELD_TLS_MODE, FieldFormat.INTEGER, 3));

        unionFields.add(new Union.Def(FIELD_UNION_FILL, FieldFormat.FILL, 1));

        try {
            Union union = new Union(unionFields);
            addUnionFields(union);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Runs three independent checks in order. Each rethrows StructureFieldInvalidException, while
     * any other exception is printed and skips only that check, so later checks still run.
     */
    @Override
    public void validate(Map<String, Object> extraParams) throws StructureFieldInvalidException {
        try {
            // If getValue returns null here, unboxing in the comparison below throws
            // NullPointerException. The generic catch then prints it and skips the credential
            // check.
            Integer apnAuthType = (Integer) getValue(FIELD_APN_AUTH_TYPE);
            // Any nonzero auth type requires both APN user and password. "".equals treats only the
            // empty string as missing, so a null value passes.
            if(apnAuthType != 0){
                String apnUser = (String) getValue(FIELD_APN_USR);
                if("".equals(apnUser)){
                    String message = ctx.getString(R.string.exc_kpt_gprs_apn_user);
                    throw new StructureFieldInvalidException(FIELD_APN_USR, message);
                }
                String apnPassword = (String) getValue(FIELD_APN_PWD);
                if("".equals(apnPassword)){
                    String message = ctx.getString(R.string.exc_kpt_gprs_apn_password);
                    throw new StructureFieldInvalidException(FIELD_APN_PWD, message);
                }
            }
        } catch (StructureFieldInvalidException sfie) {
            // Rethrown explicitly because the generic Exception catch below would otherwise
            // swallow the validation failure.
            throw sfie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The Integer is widened to long for the range test. A null value throws on unboxing,
            // which lands in the generic catch and skips this check.
            long timeout = (Integer) getValue(FIELD_FTP_TIME_OUT);
            // Strict mode applies only when the key is present and maps to true. A null
            // extraParams, or a null mapped value, throws inside the try and is only printed.
            if(extraParams.containsKey(VALIDATE_FTP_TIMEOUT) && (Boolean)extraParams.get(VALIDATE_FTP_TIMEOUT)){
                if(timeout < 1 || timeout > 180){
                    String message = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, new Object[] { 1, 180 });
                    throw new StructureFieldInvalidException(FIELD_FTP_TIME_OUT, message);
                }
            }else{
                // Lenient mode clamps into 1..180 and writes the result back: 0 becomes 1, 250
                // becomes 180, and 60 is left unchanged.
                if(timeout < 1){
                    setValue(FIELD_FTP_TIME_OUT, 1, null);
                } else if(timeout > 180) {
                    setValue(FIELD_FTP_TIME_OUT, 180, null);
                }
            }
        } catch (StructureFieldInvalidException sfie) {
            throw sfie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The root-topic checks run only when the firmware supports long MQTT parameters, whatever
        // layout was built.
        if(FwFunctionAvailabilityUtil.supportsMqttLongParameters(getInstrument(), getFwInfo())) {
            try {
                String mqttRootTopic = (String) getValue(FIELD_LONG_MQTT_ROOT_TOPIC);
                // A trailing slash is rejected: "plant/line1/" fails, while "plant/line1" goes on.
                // The empty-string guard skips only this test, because the pattern below still
                // rejects an empty topic.
                if(!"".equals(mqttRootTopic) && mqttRootTopic.endsWith("/")) {
                    String message = ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic);
                    throw new StructureFieldInvalidException(FIELD_LONG_MQTT_ROOT_TOPIC, message);
                }
                //5 == 6 levels
                final int maxSlash = 5;
                int countSlash = 0;

                // Fails as soon as the sixth slash is seen: "a/b/c/d/e/f" has 5 and passes, while
                // "a/b/c/d/e/f/g" has 6 and is rejected.
                for(int i = 0; i < mqttRootTopic.length(); i++) {
                    if(mqttRootTopic.charAt(i) == '/') {
                        countSlash++;
                        if(countSlash > maxSlash) {
                            String message = ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic_slash, new Object[] { maxSlash });
                            throw new StructureFieldInvalidException(FIELD_LONG_MQTT_ROOT_TOPIC, message);
                        }
                    }
                }

                Pattern pattern = Pattern.compile("^[a-zA-Z0-9/_-]+$");
                if (!pattern.matcher(mqttRootTopic).matches()) {
                    String message = ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic_regex);
                    throw new StructureFieldInvalidException(FIELD_LONG_MQTT_ROOT_TOPIC, message);
                }
            } catch (StructureFieldInvalidException sfie) {
                throw sfie;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
