package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.Union;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configurazione dati logger.
 * <p>
 * Contiene gli abilitatori e i flag PD ({@link FwFunctionAvailabilityUtil#supportsPhysicalDimensions(Instrument, FwInfo)}) per le variabili.
 * <p>
 * Esempio di struttura ritornata:
 * <ul>
 * <li>GEN_INSTRUMENT (U8) [Integer, 1]
 * <li>Anonymous 1 (J)
 * <ul>
 * <li><b>BATT</b>: (U8) [Boolean:U8, 1]</li>
 * <li><b>BATT_PD</b>: (U8) [Integer:U8, 7]</li>
 * <li>[...]</li>
 * <li><b>LSENS</b>: (U8) [Boolean:U8, 1]</li>
 * <li><b>LSENS_PD</b>: (U8) [Integer:U8, 7]</li>
 * <li>FILL_1: (U8) [Fill, 1]</li>
 * </ul>
 * </ul>
 * </p>
 * Campi della classe:
 * <ul>
 * <li>{@link #FIELD_BATT} = "BATT"</li>
 * <li>{@link #FIELD_BATT_PD} = "BATT_PD"</li>
 * <li>{@link #FIELD_TEMP} = "TEMP"</li>
 * <li>{@link #FIELD_TEMP_PD} = "TEMP_PD"</li>
 * <li>{@link #FIELD_HUM} = "HUM"</li>
 * <li>{@link #FIELD_HUM_PD} = "HUM_PD"</li>
 * <li>{@link #FIELD_AN1} = "AN1"</li>
 * <li>{@link #FIELD_AN1_PD} = "AN1_PD"</li>
 * <li>{@link #FIELD_AN2} = "AN2"</li>
 * <li>{@link #FIELD_AN2_PD} = "AN2_PD"</li>
 * <li>{@link #FIELD_DI1} = "DI1"</li>
 * <li>{@link #FIELD_DI1_PD} = "DI1_PD"</li>
 * <li>{@link #FIELD_DI2} = "DI2"</li>
 * <li>{@link #FIELD_DI2_PD} = "DI2_PD"</li>
 * <li>{@link #FIELD_DI3} = "DI3"</li>
 * <li>{@link #FIELD_DI3_PD} = "DI3_PD"</li>
 * <li>{@link #FIELD_DI4} = "DI4"</li>
 * <li>{@link #FIELD_DI4_PD} = "DI4_PD"</li>
 * <li>{@link #FIELD_D1T} = "D1T"</li>
 * <li>{@link #FIELD_D1T_PD} = "D1T_PD"</li>
 * <li>{@link #FIELD_D2T} = "D2T"</li>
 * <li>{@link #FIELD_D2T_PD} = "D2T_PD"</li>
 * <li>{@link #FIELD_D3T} = "D3T"</li>
 * <li>{@link #FIELD_D3T_PD} = "D3T_PD"</li>
 * <li>{@link #FIELD_D4T} = "D4T"</li>
 * <li>{@link #FIELD_D4T_PD} = "D4T_PD"</li>
 * <li>{@link #FIELD_TEMP_SENS} = "TEMP_SENS"</li>
 * <li>{@link #FIELD_TEMP_SENS_PD} = "TEMP_SENS_PD"</li>
 * <li>{@link #FIELD_LVL} = "LVL"</li>
 * <li>{@link #FIELD_LVL_PD} = "LVL_PD"</li>
 * <li>{@link #FIELD_Q} = "Q"</li>
 * <li>{@link #FIELD_Q_PD} = "Q_PD"</li>
 * <li>{@link #FIELD_AN1I} = "AN1I"</li>
 * <li>{@link #FIELD_AN1I_PD} = "AN1I_PD"</li>
 * <li>{@link #FIELD_AN2I} = "AN2I"</li>
 * <li>{@link #FIELD_AN2I_PD} = "AN2I_PD"</li>
 * <li>{@link #FIELD_QUAL} = "QUAL"</li>
 * <li>{@link #FIELD_QUAL_PD} = "QUAL_PD"</li>
 * <li>{@link #FIELD_VEL} = "VEL"</li>
 * <li>{@link #FIELD_VEL_PD} = "VEL_PD"</li>
 * <li>{@link #FIELD_POS} = "POS"</li>
 * <li>{@link #FIELD_POS_PD} = "POS_PD"</li>
 * <li>{@link #FIELD_NEG} = "NEG"</li>
 * <li>{@link #FIELD_NEG_PD} = "NEG_PD"</li>
 * <li>{@link #FIELD_NET} = "NET"</li>
 * <li>{@link #FIELD_NET_PD} = "NET_PD"</li>
 * <li>{@link #FIELD_DAYTOTAL} = "DAYTOTAL"</li>
 * <li>{@link #FIELD_DAYTOTAL_PD} = "DAYTOTAL_PD"</li>
 * <li>{@link #FIELD_TOMTOS} = "TOMTOS"</li>
 * <li>{@link #FIELD_TOMTOS_PD} = "TOMTOS_PD"</li>
 * <li>{@link #FIELD_FLOWSTATE} = "FLOWSTATE"</li>
 * <li>{@link #FIELD_FLOWSTATE_PD} = "FLOWSTATE_PD"</li>
 * <li>{@link #FIELD_PRESSION} = "PRESSION"</li>
 * <li>{@link #FIELD_PRESSION_PD} = "PRESSION_PD"</li>
 * <li>{@link #FIELD_DIEV1} = "DIEV1"</li>
 * <li>{@link #FIELD_DIEV1_PD} = "DIEV1_PD"</li>
 * <li>{@link #FIELD_DIEV2} = "DIEV2"</li>
 * <li>{@link #FIELD_DIEV2_PD} = "DIEV2_PD"</li>
 * <li>{@link #FIELD_DIEV3} = "DIEV3"</li>
 * <li>{@link #FIELD_DIEV3_PD} = "DIEV3_PD"</li>
 * <li>{@link #FIELD_LSENS} = "LSENS"</li>
 * <li>{@link #FIELD_LSENS_PD} = "LSENS_PD"</li>
 * <li>{@link #FIELD_FILL_1} = "FILL_1"</li>
 * <li>{@link #FIELD_FILL_2} = "FILL_2"</li>
 * </ul>
 */
public class LogCfgStruct extends Structure {

    public static final String FIELD_BATT = "BATT";
    public static final String FIELD_BATT_PD = "BATT_PD";
    public static final String FIELD_TEMP = "TEMP";
    public static final String FIELD_TEMP_PD = "TEMP_PD";
    public static final String FIELD_HUM = "HUM";
    public static final String FIELD_HUM_PD = "HUM_PD";
    public static final String FIELD_AN1 = "AN1";
    public static final String FIELD_AN1_PD = "AN1_PD";
    public static final String FIELD_AN2 = "AN2";
    public static final String FIELD_AN2_PD = "AN2_PD";
    public static final String FIELD_DI1 = "DI1";
    public static final String FIELD_DI1_PD = "DI1_PD";
    public static final String FIELD_DI2 = "DI2";
    public static final String FIELD_DI2_PD = "DI2_PD";
    public static final String FIELD_DI3 = "DI3";
    public static final String FIELD_DI3_PD = "DI3_PD";
    public static final String FIELD_DI4 = "DI4";
    public static final String FIELD_DI4_PD = "DI4_PD";
    public static final String FIELD_D1T = "D1T";
    public static final String FIELD_D1T_PD = "D1T_PD";
    public static final String FIELD_D2T = "D2T";
    public static final String FIELD_D2T_PD = "D2T_PD";
    public static final String FIELD_D3T = "D3T";
    public static final String FIELD_D3T_PD = "D3T_PD";
    public static final String FIELD_D4T = "D4T";
    public static final String FIELD_D4T_PD = "D4T_PD";
    public static final String FIELD_TEMP_SENS = "TEMP_SENS";
    public static final String FIELD_TEMP_SENS_PD = "TEMP_SENS_PD";
    public static final String FIELD_LVL = "LVL";
    public static final String FIELD_LVL_PD = "LVL_PD";
    public static final String FIELD_Q = "Q";
    public static final String FIELD_Q_PD = "Q_PD";
    public static final String FIELD_AN1I = "AN1I";
    public static final String FIELD_AN1I_PD = "AN1I_PD";
    public static final String FIELD_AN2I = "AN2I";
    public static final String FIELD_AN2I_PD = "AN2I_PD";
    public static final String FIELD_QUAL = "QUAL";
    public static final String FIELD_QUAL_PD = "QUAL_PD";
    public static final String FIELD_VEL = "VEL";
    public static final String FIELD_VEL_PD = "VEL_PD";
    public static final String FIELD_POS = "POS";
    public static final String FIELD_POS_PD = "POS_PD";
    public static final String FIELD_NEG = "NEG";
    public static final String FIELD_NEG_PD = "NEG_PD";
    public static final String FIELD_NET = "NET";
    public static final String FIELD_NET_PD = "NET_PD";
    public static final String FIELD_DAYTOTAL = "DAYTOTAL";
    public static final String FIELD_DAYTOTAL_PD = "DAYTOTAL_PD";
    public static final String FIELD_TOMTOS = "TOMTOS";
    public static final String FIELD_TOMTOS_PD = "TOMTOS_PD";
    public static final String FIELD_FLOWSTATE = "FLOWSTATE";
    public static final String FIELD_FLOWSTATE_PD = "FLOWSTATE_PD";
    public static final String FIELD_PRESSION = "PRESSION";
    public static final String FIELD_PRESSION_PD = "PRESSION_PD";
    public static final String FIELD_DIEV1 = "DIEV1";
    public static final String FIELD_DIEV1_PD = "DIEV1_PD";
    public static final String FIELD_DIEV2 = "DIEV2";
    public static final String FIELD_DIEV2_PD = "DIEV2_PD";
    public static final String FIELD_DIEV3 = "DIEV3";
    public static final String FIELD_DIEV3_PD = "DIEV3_PD";
    public static final String FIELD_LSENS = "LSENS";
    public static final String FIELD_LSENS_PD = "LSENS_PD";
    public static final String FIELD_FILL_1 = "FILL_1";
    public static final String FIELD_FILL_2 = "FILL_2";

    /**
     * The table name is "KPT_" plus the simple class name, here "KPT_LogCfgStruct", so renaming
     * the class renames the table.
     */
    public static final String TABLE_NAME = "KPT" + "_" + LogCfgStruct.class.getSimpleName();
    /**
     * SQLGetColumns() runs during class initialization, before any instance exists.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Default layout for Instrument.GENERIC with null fwInfo. In the non-PD branch a null fwInfo
     * keeps the AN1I and AN2I fields.
     */
    public LogCfgStruct() {
        this(Instrument.GENERIC, null);
    }

    public LogCfgStruct(LogCfgStruct logCfgStruct) {
        super(logCfgStruct);
    }

    /**
     * Fields are laid out in the order of the add calls below, so reordering any header array
     * moves the flags to other positions.
     */
    public LogCfgStruct(Instrument instrument, FwInfo fwInfo) {
        super(instrument, fwInfo);

        // Sixteen main variables. Their order fixes their position in both layouts.
        String[] mainVarsHeaders = {
                FIELD_BATT, // Batteria
                FIELD_TEMP, // Temperatura
                FIELD_HUM, // Umidita'
                FIELD_AN1, // Analog 1
                FIELD_AN2, // Analog 2
                FIELD_DI1, // Digital Input 1
                FIELD_DI2, // Digital Input 2
                FIELD_DI3, // Digital Input 3
                FIELD_DI4, // Digital Input 4
                FIELD_D1T, // Digital temperature measure 1
                FIELD_D2T, // Digital temperature measure 2
                FIELD_D3T, // Digital temperature measure 3
                FIELD_D4T, // Digital temperature measure 4
                FIELD_TEMP_SENS, // Sensor temperature
                FIELD_LVL, // Level
                FIELD_Q    // Flow
        };
        String[] analogTypeHeaders = {
                FIELD_AN1I, // Analog 1 type
                FIELD_AN2I // Analog 2 type
        };
        // Thirteen variables. This order (NET before POS and NEG) must match the _PD entries in
        // fieldDimensionHeaders.
        String[] fusVarsHeaders = {
                FIELD_QUAL, // Quality
                FIELD_VEL, // Speed
                FIELD_NET, // Volume
                FIELD_POS, // Positive volume
                FIELD_NEG, // Negative volume
                FIELD_DAYTOTAL, // Volume
                FIELD_TOMTOS, // Time on time off
                FIELD_FLOWSTATE, // Flow state
                FIELD_PRESSION, // Pressure
                FIELD_DIEV1, // Divergence edge/valore
                FIELD_DIEV2, // Divergence corr min/valore
                FIELD_DIEV3, // Divergence not filtered
                FIELD_LSENS, // Sensibilita laser
        };
        // Indexed in step with mainVarsHeaders, analogTypeHeaders and fusVarsHeaders together: 16
        // + 2 + 13 = 31 entries, and entry i is the PD of header i. Adding a variable to one list
        // but not the other mispairs names or overruns this array.
        String[] fieldDimensionHeaders = {
                FIELD_BATT_PD, // Batteria
                FIELD_TEMP_PD, // Temperatura
                FIELD_HUM_PD, // Umidita'
                FIELD_AN1_PD, // Analog 1
                FIELD_AN2_PD, // Analog 2
                FIELD_DI1_PD, // Digital Input 1
                FIELD_DI2_PD, // Digital Input 2
                FIELD_DI3_PD, // Digital Input 3
                FIELD_DI4_PD, // Digital Input 4
                FIELD_D1T_PD, // Digital temperature measure 1
                FIELD_D2T_PD, // Digital temperature measure 2
                FIELD_D3T_PD, // Digital temperature measure 3
                FIELD_D4T_PD, // Digital temperature measure 4
                FIELD_TEMP_SENS_PD, // Sensor temperature
                FIELD_LVL_PD, // Level
                FIELD_Q_PD,    // Flow
                FIELD_AN1I_PD, // Analog 1 type
                FIELD_AN2I_PD, // Analog 2 type
                FIELD_QUAL_PD, // Quality
                FIELD_VEL_PD, // Speed
                FIELD_NET_PD, // Volume
                FIELD_POS_PD, // Positive volume
                FIELD_NEG_PD, // Negative volume
                FIELD_DAYTOTAL_PD, // Volume
                FIELD_TOMTOS_PD, // Time on time off
                FIELD_FLOWSTATE_PD, // Flow state
                FIELD_PRESSION_PD, // Pressure
                FIELD_DIEV1_PD, // Divergence edge/valore
                FIELD_DIEV2_PD, // Divergence corr min/valore
                FIELD_DIEV3_PD, // Divergence not filtered
                FIELD_LSENS_PD, // Sensibilita laser
        };

        // With PD support each variable shares its slot with its _PD value. Without it the slot is
        // a plain U8 boolean and no _PD field exists.
        if (FwFunctionAvailabilityUtil.supportsPhysicalDimensions(instrument, fwInfo)) {
            // Crea l'array con tutti gli headers
            List<String> allHeaders = new ArrayList<>();
            // The concatenation order (main, analog type, fus) must stay as it is to line up with
            // fieldDimensionHeaders.
            Collections.addAll(allHeaders, mainVarsHeaders);
            Collections.addAll(allHeaders, analogTypeHeaders);
            Collections.addAll(allHeaders, fusVarsHeaders);
            String[] headers = allHeaders.toArray(new String[0]);

            String primaryHeader;
            String secondaryHeader;
            // Example: i = 0 pairs BATT with BATT_PD, i = 16 pairs AN1I with AN1I_PD, and i = 30
            // pairs LSENS with LSENS_PD.
            for (int i = 0; i < headers.length; i++) {
                primaryHeader = headers[i];
                secondaryHeader = fieldDimensionHeaders[i];

                // Each union overlays a boolean enabler of size 1 with an integer PD of size 7.
                // The class example shows them as one U8 holding both.
                ArrayList<Union.Def> v = new ArrayList<>();
                v.add(new Union.Def(primaryHeader, FieldFormat.BOOLEAN, 1));
                v.add(new Union.Def(secondaryHeader, FieldFormat.INTEGER, 7));

                // A failing union is only logged and the loop goes on, so that variable and its
                // _PD are then absent from the structure.
                try {
                    addUnionFields(new Union((v)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // One fill after the 31 unions closes the layout.
            this.addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 1));
        } else {
            // Without PD support every flag is a whole U8 boolean.
            for (String primaryHeader : mainVarsHeaders) {
                this.addBaseField(new Field(FieldType.U8, primaryHeader, FieldFormat.BOOLEAN, 1));
            }

            // AN1I and AN2I are left out only when fwInfo is known, isKaptorMiniFlow() holds and
            // the firmware is prior to MKP_FLOW_V1R1__1_2_2. A null fwInfo keeps them.
            if (fwInfo == null || !instrument.isKaptorMiniFlow() || !fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_2_2)) {
                for (String analogTypeHeader : analogTypeHeaders) {
                    this.addBaseField(new Field(FieldType.U8, analogTypeHeader, FieldFormat.BOOLEAN, 1));
                }
            } else {
                // Two fill bytes stand in for AN1I and AN2I, so the fus flags keep the same
                // offsets.
                this.addBaseField(new Field(FieldType.U8, LogCfgStruct.FIELD_FILL_1, FieldFormat.FILL, 2));
            }

            for (String fusVarsHeader : fusVarsHeaders) {
                this.addBaseField(new Field(FieldType.U8, fusVarsHeader, FieldFormat.BOOLEAN, 1));
            }

            // Trailing fill. Either sub-branch gives 16 + 2 + 13 + 1 = 32 U8 fields.
            this.addBaseField(new Field(FieldType.U8, LogCfgStruct.FIELD_FILL_2, FieldFormat.FILL, 1));
        }
    }

    /**
     * Estraggo le VAR RS485 configurate dal profilo e le mappo sulla log_cfg
     */
    public void setRS485VarLog(Profile profile) {
        // SENSOR_TYPE is read from the CFG_HW structure. It stays -1 if the structure is missing
        // or the value is not an int; then no case matches and the log flags are left unchanged.
        // Only 0, 1 and 2 change anything.
        int rs485Type = -1;
        try {
            HwCfgStruct cfgHW = (HwCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_HW);
            rs485Type = (int) cfgHW.getValue("SENSOR_TYPE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each case walks the profile's vars and reaches each one's field here through
        // getLogCfgStructFieldName().
        VarsUtil varsUtil = VarsUtil.getInstance(profile);
        switch (rs485Type) {
            // Type 0: no DOPPLER, TTFM or RS485 var is logged.
            case 0:
                // set a false tutte le VAR DOPPLER, TTFM e RS485
                for (VarInfo var : varsUtil.getVars()) {
                    // Each var has its own try, so a failing setValue is logged and the remaining
                    // vars are still processed.
                    try {
                        if ((var.getVarType() == VarInfo.VarType.DOPPLER) || (var.getVarType() == VarInfo.VarType.TTFM) ||
                                (var.getVarType() == VarInfo.VarType.RS485))
                            setValue(var.getLogCfgStructFieldName(), false, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Type 1: the disabling pass runs before the enabling pass, so a field shared by a
            // DOPPLER var and a TTFM or RS485 var ends up true.
            case 1:
                // set a false le VAR TTFM e RS485, poi a true le VAR DOPPLER
                for (VarInfo var : varsUtil.getVars()) {
                    try {
                        if ((var.getVarType() == VarInfo.VarType.TTFM) || (var.getVarType() == VarInfo.VarType.RS485))
                            setValue(var.getLogCfgStructFieldName(), false, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (VarInfo var : varsUtil.getVars()) {
                    try {
                        if ((var.getVarType() == VarInfo.VarType.DOPPLER))
                            setValue(var.getLogCfgStructFieldName(), true, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Type 2: as in type 1, the disabling pass comes first, so a field shared with an
            // enabled TTFM var ends up true.
            case 2:
                // set a false le VAR DOPPLER e RS485, poi a true le VAR TTFM che
                // non sono tra quelle tradotte sulla log_cfg
                for (VarInfo var : varsUtil.getVars()) {
                    try {
                        if ((var.getVarType() == VarInfo.VarType.DOPPLER) || (var.getVarType() == VarInfo.VarType.RS485))
                            setValue(var.getLogCfgStructFieldName(), false, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (VarInfo var : varsUtil.getVars()) {
                    try {
                        if (var.getVarType() == VarInfo.VarType.TTFM) {
                            VarsUtil.Var varLogStructField = var.getVarLogStructField();
                            // TTFM vars mapped to NET, POS, NEG, DAYT or FMS are skipped. This
                            // pass leaves their flags as they were rather than forcing them true.
                            if (varLogStructField == VarsUtil.Var.NET || varLogStructField == VarsUtil.Var.POS || varLogStructField == VarsUtil.Var.NEG ||
                                    varLogStructField == VarsUtil.Var.DAYT || varLogStructField == VarsUtil.Var.FMS)
                                continue;
                            setValue(var.getLogCfgStructFieldName(), true, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
