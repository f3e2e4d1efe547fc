package it.galvezo.easysetup.service.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.util.HexUtil;

@SuppressWarnings("WeakerAccess")

/**
 *  Decodifica la configurazione di un allarme estraendo i parametri utili
 */
public class Alarm {

    private int varId;
    private boolean enabled;
    private int conditionIndex;
    private String conditionAsString;
    private int samplingFilterOn;
    private int samplingFilterOff;
    private boolean fastSampling;
    private int relayAction;

    // thresholdType differenzia le varie modalità di inserimento della soglia
    // in base al tipo di dato della variabile monitorata
    public enum ThresholdType { SHORT_SIGNED, SHORT_UNSIGNED, LONG, FLOAT, BIT}

    private ThresholdType thresholdType;

    private long longThreshold;
    private float floatThreshold;
    private String thresholdAsString;

    private String tag;
    private String label;


    public Alarm(AlarmStruct alarmCfg, VarInfo varInfo, @Nullable ModbusCfgStruct modbusCfg) {
        boolean isModbus = modbusCfg != null;

        // Any exception here is only logged. Fields not reached yet keep their Java defaults (0,
        // false, null).
        try {

            varId = (Integer) alarmCfg.getValue("VAR_ID");
            enabled = (Boolean) alarmCfg.getValue("ENABLED");
            conditionIndex = (Integer) alarmCfg.getValue("CONDITION");

            // estrae la condizione testuale dal vettore di stringhe (in localizzazione)
            final String[] ALARM_CONDITIONS = App.getContext().getResources().getStringArray(R.array.act_kpt_alarm_condition_values);
            // An out-of-range condition index gives an empty string instead of throwing.
            if (conditionIndex >= 0 && conditionIndex < ALARM_CONDITIONS.length) {
                conditionAsString = ALARM_CONDITIONS[conditionIndex];
            } else {
                conditionAsString = "";
            }

            samplingFilterOn = (Integer) alarmCfg.getValue("N_WAIT_CAMP_ON");

            // il campo N_WAIT_CAMP_OFF può mancare
            try {
                samplingFilterOff = (Integer) alarmCfg.getValue("N_WAIT_CAMP_OFF");
            } catch (Exception e) {
                samplingFilterOff = 0;
            }

            // il campo FastSampling può mancare
            try {
                fastSampling = (Boolean) alarmCfg.getValue("CAM_FASTER_ON_ALARM");
            } catch (Exception e) {
                fastSampling = false;
            }

            // il campo RelayAction può mancare
            try {
                relayAction = (Integer) alarmCfg.getValue("RELAY_ACTION");
            } catch (Exception e) {
                relayAction = 0;
            }

            // The tag is the enum constant name of the monitored variable's log field.
            tag = varInfo.getVarLogStructField().name();

            // il campo LABEL della variabile monitorata darà il nome all'alarm
            label = varInfo.getLabel();

            if (!isModbus) {
                // ------------------------------------------
                // variabile STANDARD: la soglia è un FLOAT
                // ------------------------------------------

                floatThreshold = (Float) alarmCfg.getValue("THRESHOLD");
                thresholdAsString = String.valueOf(floatThreshold);

            } else {

                // ------------------------------------------
                // variabile MODBUS: soglia può essere short signed/unsigned, long, float o bit
                // ------------------------------------------

                // recupera il register Modbus per estrarre il DataType
                // della variabile monitorata
                if (varInfo.getVarType() == VarInfo.VarType.RS485_STND) {

                    // l'indice del register Modbus si ricava dal VarLogId della variabile monitorata
                    final int offsetVarLog = 19;
                    // For example, VarLogId 19 selects register 0 and VarLogId 20 selects register
                    // 1.
                    final int registerIndex = varInfo.getVarLogId() - offsetVarLog;

                    try {
                        ModbusRegisterStruct register = (ModbusRegisterStruct)modbusCfg.getSubStructure("REGISTERS", registerIndex);
                        int register_type = (Integer) register.getValue("DATA_TYPE");
                        int function = (Integer) register.getValue("FUNCTION");

                        // DATA_TYPE codes: 0 is a signed short (a bit for coil or discrete
                        // functions), 1 an unsigned short, 2-5 long, 6-9 float.
                        switch (register_type) {
                            case 0:
                                if (ModbusRegisterStruct.isCoilOrDiscrete(function)) {
                                    // bit circuitale
                                    thresholdType = ThresholdType.BIT;
                                } else {
                                    thresholdType = ThresholdType.SHORT_SIGNED;
                                }
                                break;
                            case 1:
                                thresholdType = ThresholdType.SHORT_UNSIGNED;
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                thresholdType = ThresholdType.LONG;
                                break;

                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                thresholdType = ThresholdType.FLOAT;
                                break;

                            // An unknown code leaves thresholdType null. The switch below then
                            // throws NullPointerException, the outer catch logs it, and the
                            // threshold stays unset.
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // If the register lookup fails, thresholdType also stays null, with the
                        // same outcome as an unknown code.
                        e.printStackTrace();
                    }
                } else {
                    // per gli altri tipi di variabile la soglia è un FLOAT
                    thresholdType = ThresholdType.FLOAT;
                }

                // The raw threshold bytes are reversed before any decoding.
                byte[] threshold = HexUtil.littleEndian((byte[]) alarmCfg.getValue("THRESHOLD"));

                switch (thresholdType) {
                    case SHORT_SIGNED:
                        // il threshold di tipo SHORT è costituito dagli ULTIMI 2 BYTE del byte array
                        longThreshold = HexUtil.byteArrayToLongSigned(new byte[]{threshold[2], threshold[3]});
                        thresholdAsString = String.valueOf(longThreshold);
                        break;
                    case SHORT_UNSIGNED:
                        // il threshold di tipo SHORT unsigned è costituito dagli ULTIMI 2 BYTE del byte array
                        longThreshold = HexUtil.byteArrayToLongUnsigned(new byte[]{threshold[2], threshold[3]});
                        thresholdAsString = String.valueOf(longThreshold);
                        break;
                    case LONG:
                        // il threshold di tipo LONG è costituito dall'intero byte array
                        longThreshold = HexUtil.byteArrayToLongSigned(threshold);
                        thresholdAsString = String.valueOf(longThreshold);
                        break;
                    case FLOAT:
                        floatThreshold = HexUtil.byteArrayToFloat(threshold);
                        thresholdAsString = String.valueOf(floatThreshold);
                        break;
                    case BIT:
                        // la soglia è una maschera di bit: ne ricava l'indice del bit (base 1)
                        longThreshold = Long.parseLong(fromMaskToBit(threshold));
                        thresholdAsString = "bit " + longThreshold;
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVarId() {
        return varId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getConditionIndex() {
        return conditionIndex;
    }

    public String getConditionAsString() {
        return conditionAsString;
    }

    public int getSamplingFilterOn() {
        return samplingFilterOn;
    }

    public int getSamplingFilterOff() {
        return samplingFilterOff;
    }

    public boolean isFastSampling() {
        return fastSampling;
    }

    public int getRelayAction() {
        return relayAction;
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public ThresholdType getThresholdType() {
        return thresholdType;
    }

    public long getLongThreshold() {
        return longThreshold;
    }

    public float getFloatThreshold() {
        return floatThreshold;
    }

    public String getThresholdAsString() {
        return thresholdAsString;
    }


    /**
     * Returns the 1-based index of the lowest set bit, as text.
     */
    public static String fromMaskToBit(byte[] mask) {

        // inverte l'ordine dei bytes prima di calcolare il bitmask
        long bitmask = HexUtil.byteArrayToLongUnsigned(HexUtil.littleEndian(mask));
        if (bitmask == 0) {
            // bitmask == 0 è legale
            return "0";
        }

        // calcola l'indice del bit ma il primo indice è 1
        int bit = 0;
        int bitToTest = 1;
        // Only the lowest set bit is found. For example, 0x0C gives 3.
        while ((bitToTest & bitmask) == 0) {
            bit++;
            bitToTest <<= 1;
        }

        // shifta di 1 (indice basato su 1)
        return String.valueOf(bit + 1);
    }

    public static long fromBitToMask(long bit) {
        // The inverse of fromMaskToBit: bit 4 gives 8, and bit 0 gives 0 because 2^-1 truncates.
        long mask = (long) Math.pow(2, bit - 1);
        return mask;
    }
}
