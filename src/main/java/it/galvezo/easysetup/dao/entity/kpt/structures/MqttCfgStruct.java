/*
 * Holds the MQTT connection settings for an instrument and checks them before use. The constructor
 * registers the broker host, user, password, root topic and last-will strings, the port, and a
 * 32-bit union of QoS values, flags and timers. A second 16-bit union of remote-mode, TLS-version
 * and APN settings is added only when the firmware supports it, so the field set depends on
 * instrument and firmware. validate reads values back through getValue and may rewrite the
 * keep-alive through setValue. It reports the first failing field as a
 * StructureFieldInvalidException whose localized message comes from the static application
 * Context.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Definisce la struttura che contiene i parametri di configurazione del protocollo MQTT
 */
public class MqttCfgStruct extends Structure {
    public static final String TABLE_NAME = "KPT_".concat(MqttCfgStruct.class.getSimpleName());
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Key in validate's parameter map for a ModemInfo; when the key is absent, the password-space
     * check is skipped.
     */
    public static final String PARAM_MODEM_INFO = "PARAM_MODEM_INFO";

    public static final String FIELD_MQTT_HOST              = "MQTT_HOST";
    public static final String FIELD_MQTT_USER              = "MQTT_USER";
    public static final String FIELD_MQTT_PASSWORD          = "MQTT_PASSWORD";
    public static final String FIELD_MQTT_ROOT_TOPIC        = "MQTT_ROOT_TOPIC";
    public static final String FIELD_MQTT_LAST_WILL_TOPIC   = "MQTT_LAST_WILL_TOPIC";
    public static final String FIELD_MQTT_LAST_WILL_MSG     = "MQTT_LAST_WILL_MSG";
    public static final String FIELD_MQTT_PORT              = "MQTT_PORT";
    public static final String FIELD_QOS                    = "QOS";
    public static final String FIELD_RETAIN                 = "RETAIN";
    public static final String FIELD_CLEAN_SESSION          = "CLEAN_SESSION";
    public static final String FIELD_LAST_WILL_FLAG         = "LAST_WILL_FLAG";
    public static final String FIELD_LAST_WILL_RETAIN       = "LAST_WILL_RETAIN";
    public static final String FIELD_LAST_WILL_QOS          = "LAST_WILL_QOS";
    public static final String FIELD_TIME_OUT               = "TIME_OUT";
    public static final String FIELD_KEEP_ALIVE_TIME        = "KEEP_ALIVE_TIME";
    public static final String FIELD_MQTT_TRACE_ENABLED     = "MQTT_TRACE_ENABLED";
    public static final String FIELD_TLS                    = "TLS";
    public static final String FIELD_NSI_DISABLED           = "NSI_DISABLED";
    public static final String FIELD_REMOTE_CONFIG_MODE     = "REMOTE_CONFIG_MODE";
    public static final String FIELD_TLS_VERSION            = "TLS_VERSION";
    public static final String FIELD_REMOTE_UPDATE_MODE     = "REMOTE_UPDATE_MODE";
    public static final String FIELD_APN_TIMEOUT            = "APN_TIMEOUT";
    public static final String FIELD_USE_LONG_USER          = "USE_LONG_USER";
    public static final String FIELD_USE_LONG_PASSWORD      = "USE_LONG_PASSWORD";
    public static final String FIELD_UNION_FILL_2           = "UNION_FILL_2";
    /**
     * Key in validate's parameter map for a Boolean that must be true for any check to run.
     */
    public static final String VALIDATE_MQTT_STRUCT = "VALIDATE_MQTT_STRUCT";

    /**
     * Taken once when the class is loaded and used only to look up message strings.
     */
    private static final Context ctx = App.getContext();

    public MqttCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public MqttCfgStruct(MqttCfgStruct mqttCfgStruct) { super(mqttCfgStruct); }

    public MqttCfgStruct(Instrument ist, FwInfo fw) {
        super(ist, fw);
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_HOST, FieldFormat.ASCII_STRING, 32));
        // User length is 32 for Bjong flow or standard instruments at or above their listed
        // firmware, and 16 otherwise. Because && short-circuits, fw is read only after the
        // instrument check passes, so a null fw, as from the no-argument constructor, is accepted
        // only for instruments that are neither kind.
        int userLen = (( (ist.isBjongFlow() && fw.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) ||
                (ist.isBjongStnd() && fw.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) )) ? 32 : 16;
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_USER, FieldFormat.ASCII_STRING, userLen));
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_PASSWORD, FieldFormat.ASCII_STRING, 16));
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_ROOT_TOPIC, FieldFormat.ASCII_STRING, 32));
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_LAST_WILL_TOPIC, FieldFormat.ASCII_STRING, 32));
        addBaseField(new Field(FieldType.U8, FIELD_MQTT_LAST_WILL_MSG, FieldFormat.ASCII_STRING, 32));
        addBaseField(new Field(FieldType.U16, FIELD_MQTT_PORT, FieldFormat.INTEGER, 1));

        // Widths add up to 2+1+1+1+1+2+7+12+1+3+1 = 32 bits.
        final ArrayList<Union.Def> unionDefs = new ArrayList<>();
        unionDefs.add(new Union.Def(FIELD_QOS, FieldFormat.INTEGER, 2));
        unionDefs.add(new Union.Def(FIELD_RETAIN, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_CLEAN_SESSION, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_LAST_WILL_FLAG, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_LAST_WILL_RETAIN, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_LAST_WILL_QOS, FieldFormat.INTEGER, 2));
        unionDefs.add(new Union.Def(FIELD_TIME_OUT, FieldFormat.INTEGER, 7));
        // 12 bits allow values up to 4095, which covers validate's 60–3600 keep-alive range.
        unionDefs.add(new Union.Def(FIELD_KEEP_ALIVE_TIME, FieldFormat.INTEGER, 12));
        unionDefs.add(new Union.Def(FIELD_MQTT_TRACE_ENABLED, FieldFormat.BOOLEAN, 1));
        unionDefs.add(new Union.Def(FIELD_TLS, FieldFormat.INTEGER, 3));
        unionDefs.add(new Union.Def(FIELD_NSI_DISABLED, FieldFormat.BOOLEAN, 1));
        try {
            // Si aggiunge la lista di definizioni fields alla struttura, creando una union automaticamente
            addUnionFields(new Union(unionDefs));
        } catch (Exception e) { e.printStackTrace(); }

        // REMOTE_CONFIG_MODE through USE_LONG_PASSWORD exist in this struct only when this check
        // passes.
        if (FwFunctionAvailabilityUtil.supportsAdditionalMqttCfgSettings(ist, fw)) {

            // Widths add up to 2+3+2+5+1+1 = 14, and the 2-bit fill pads the union to 16.
            final ArrayList<Union.Def> unionDefs_2 = new ArrayList<>();
            unionDefs_2.add(new Union.Def(FIELD_REMOTE_CONFIG_MODE, FieldFormat.INTEGER, 2));
            unionDefs_2.add(new Union.Def(FIELD_TLS_VERSION, FieldFormat.INTEGER, 3));
            unionDefs_2.add(new Union.Def(FIELD_REMOTE_UPDATE_MODE, FieldFormat.INTEGER, 2));
            unionDefs_2.add(new Union.Def(FIELD_APN_TIMEOUT, FieldFormat.INTEGER, 5));
            unionDefs_2.add(new Union.Def(FIELD_USE_LONG_USER, FieldFormat.BOOLEAN, 1));
            unionDefs_2.add(new Union.Def(FIELD_USE_LONG_PASSWORD, FieldFormat.BOOLEAN, 1));
            unionDefs_2.add(new Union.Def(FIELD_UNION_FILL_2, FieldFormat.FILL, 2));
            try {
                // Si aggiunge la lista di definizioni fields alla struttura, creando una union automaticamente
                addUnionFields(new Union(unionDefs_2));
            } catch (Exception e) { e.printStackTrace(); }

        }

    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: host, password spaces, root
     * topic (only when long parameters are unsupported), timeout, keep-alive, then the last-will
     * strings.
     */
    @Override
    public void validate(Map<String, Object> parameters) throws StructureFieldInvalidException {
        try {

            final Boolean validate = (Boolean) parameters.get(VALIDATE_MQTT_STRUCT);
            // A missing VALIDATE_MQTT_STRUCT key or a null map makes this unboxing throw; the
            // generic catch below swallows it, so validation ends without error.
            if (!validate) return;

            // Only an empty host is rejected; a null value passes because "".equals(null) is
            // false.
            if ("".equals((String) getValue(FIELD_MQTT_HOST))) {
                final String msg = ctx.getString(R.string.exc_kpt_valore_non_valido);
                throw new StructureFieldInvalidException(FIELD_MQTT_HOST, msg);
            }

            // Spaces in the password are rejected only when a ModemInfo is supplied and the
            // firmware and modem combination does not support them.
            if (parameters != null && parameters.containsKey(PARAM_MODEM_INFO) && !
                    FwFunctionAvailabilityUtil.supportsMqttPasswordWithSpaces(getInstrument(), getFwInfo(), (ModemInfo) parameters.get(PARAM_MODEM_INFO))) {
                final String pwd = (String) getValue(FIELD_MQTT_PASSWORD);
                if (pwd.contains(" ")) {
                    final String msg = ctx.getString(R.string.act_kpt_connection_err_no_spaces_allowed);
                    throw new StructureFieldInvalidException(FIELD_MQTT_PASSWORD, msg);
                }
            }

            // The root-topic limits apply only when long MQTT parameters are not supported.
            if (!FwFunctionAvailabilityUtil.supportsMqttLongParameters(getInstrument(), getFwInfo())) {
                String mqttRootTopic = (String) getValue(FIELD_MQTT_ROOT_TOPIC);
                // The empty check only skips this test: an empty topic still fails the regex
                // below, which needs at least one character.
                if (!"".equals(mqttRootTopic) && mqttRootTopic.endsWith("/")) {
                    final String msg = ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic);
                    throw new StructureFieldInvalidException(FIELD_MQTT_ROOT_TOPIC, msg);
                }
                // Throws as soon as the sixth '/' is seen, so "a/b/c/d/e/f" (five) passes and
                // "a/b/c/d/e/f/g" (six) fails.
                int countSlash = 0;
                for (int i = 0; i < mqttRootTopic.length(); i++) {
                    if (mqttRootTopic.charAt(i) == '/') {
                        countSlash++;
                        if (countSlash > 5) {
                            final String msg = ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic_slash, 5);
                            throw new StructureFieldInvalidException(FIELD_MQTT_ROOT_TOPIC, msg);
                        }
                    }
                }

                // Il topic ammette solo lettere, cifre, '/', '_' e '-'
                String regex = "^[a-zA-Z0-9/_-]+$";
                // For example, "plant/line-1" matches, while "plant line" and "plant.line" do not.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(mqttRootTopic);
                if (!matcher.matches()) {
                    throw new StructureFieldInvalidException(FIELD_MQTT_ROOT_TOPIC,
                            ctx.getString(R.string.exc_kpt_mqtt_invalid_roottopic_regex));
                }
            }

            // The range is 1 to 127 inclusive, the most the 7-bit field holds. The value must be an
            // Integer, otherwise the cast fails into the generic catch.
            long l = (int) getValue(FIELD_TIME_OUT);
            if (l < 1 || l > 127) {
                final String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 1, 127);
                throw new StructureFieldInvalidException(FIELD_TIME_OUT, msg);
            }

            // A keep-alive below 60 is raised to 60 and written back as the string "60" rather
            // than rejected, so 30 becomes 60.
            long time = (int) getValue(FIELD_KEEP_ALIVE_TIME);
            if (time < 60) {
                setValue(FIELD_KEEP_ALIVE_TIME, "60", null);
                time = 60;
            }
            // After the raise to 60, only the upper bound can fail: 4000 is rejected while 3600
            // passes.
            if (time < 60 || time > 3600) {
                final String msg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 60, 3600);
                throw new StructureFieldInvalidException(FIELD_KEEP_ALIVE_TIME, msg);
            }

            // The last-will topic and message are required only when the last-will flag is set.
            boolean lastWillFlag = (boolean) getValue(FIELD_LAST_WILL_FLAG);
            if (lastWillFlag) {
                if ("".equals((String) getValue(FIELD_MQTT_LAST_WILL_TOPIC))) {
                    final String msg = ctx.getString(R.string.exc_kpt_valore_non_valido);
                    throw new StructureFieldInvalidException(FIELD_MQTT_LAST_WILL_TOPIC, msg);
                }
                if ("".equals((String) getValue(FIELD_MQTT_LAST_WILL_MSG))) {
                    final String msg = ctx.getString(R.string.exc_kpt_valore_non_valido);
                    throw new StructureFieldInvalidException(FIELD_MQTT_LAST_WILL_MSG, msg);
                }
            }

        } catch (StructureFieldInvalidException ex) {
            // Rethrown so that field errors reach the caller unchanged.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as a failed cast or a null value read by getValue, is
            // printed and validate returns normally, skipping the remaining checks.
            ex.printStackTrace();
        }
    }
}
