package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class TimingUtil {
    private final String TAG = "TimingUtil";

    /**
     * Verifica la validità dei tempi della configurazione del profilo passato come parametro.
     * Condizioni per cui i tempi sono validi:
     * a) tempo lettura rilievi (comprensivo dello warm-up, accensione pompe per il prelievo del
     *    campione di acqua e tempo elaborazione flussostato) è minore del log period
     * b) tempo lettura rilievi + tempo pulizia è N [s] di margine inferiore al log period
     *    (con N = 20)
     * @param profile profilo (config) da verificare.
     * @return True se valido, False altrimenti.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isValidTiming(Profile profile) {
        Instrument instType = profile.getInstrument();

        int analog0WarmUpFwIndex;
        int analogLongestWarmUpFwIndex;
        int typeLvl;
        int logPeriod;
        int warmUpFlowSwitch;
        int enabledFields;
        int loggedFields;
        int fieldTimeOutDiscont;
        int fieldDelayDiscont;
        int newLogPeriod;
        int sensorType;
        int sensorNo;
        int timeClean;
        int waitTimeClean;

        try {
            final boolean flow = instType.isFlow();
            final boolean stnd = instType.isStnd();

            //Determinazione degli warm up per ogni canale analogico
            AnalogGeneralCfgStruct analogGeneralCfg =
                    (AnalogGeneralCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_ANALOG);
            analog0WarmUpFwIndex = 0;
            analogLongestWarmUpFwIndex = 0;
            // Values are indexes into the warm-up table, not times. Channel 0 is kept separately,
            // and the maximum is taken over channels 0 and 1.
            for (int analogChannel = 0; analogChannel < 2; ++analogChannel) {
                AnalogCfgStruct analogChannelCfg = (AnalogCfgStruct) analogGeneralCfg.getSubStructure("ANALOG", analogChannel);
                int warmUp = (int) analogChannelCfg.getValue("TEMPO_WARM_UP");
                if (analogChannel == 0)
                    analog0WarmUpFwIndex = warmUp;
                analogLongestWarmUpFwIndex = Math.max(analogLongestWarmUpFwIndex, warmUp);
            }

            //Recupero delle variabili che possono potenzialmente avere il logging abilitato
            VarlogCfgStruct logCfgStruct = (VarlogCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_VARLOG);
            String[] possibleWarmedUpFields = new String[]{
                    VarsUtil.Var.AN1.name(),
                    VarsUtil.Var.AN2.name()
            };
            for (String possibleWarmedUpField : possibleWarmedUpFields) {
            }

            // Determinazione del type_lvl del flowswitch
            typeLvl = 0;
            if (flow) {
                SensorGeneralCfgStruct sensorGeneralCfg =
                        (SensorGeneralCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_SENSOR);
                // Only flow instruments read TYPE_LVL. For the others it stays 0.
                SensorCfgStruct sensorCfg = (SensorCfgStruct) sensorGeneralCfg.getSubStructure("SENSOR", null);
                typeLvl = (int) sensorCfg.getValue("TYPE_LVL");
            }

            // Determinazione timing scelti (comunque timing pompe campionamento per stnd).
            GeneralCfgStruct generalCfg = (GeneralCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
            logPeriod = (int) generalCfg.getValue("LOG_PERIOD");
            warmUpFlowSwitch = (int) generalCfg.getValue("DELAY_TIME");
            DigitalModalGeneralCfgStruct digitalModalGeneralCfg =
                    (DigitalModalGeneralCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_DIGITAL_MODAL);
            newLogPeriod = (int) digitalModalGeneralCfg.getValue("NEW_LOG_PERIOD");

            // Determinazione tempi di lettura per le variabili digital fields (nel config ci sono solo quelli configurati nella stazione)
            enabledFields = 0;
            loggedFields = 0;
            fieldTimeOutDiscont = 0;
            fieldDelayDiscont = 0;
            if (stnd) {
                ModbusCfgStruct modbusCfg =
                        (ModbusCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
                try {
                    // If ENABLED_VARS cannot be read, all 20 variables are assumed enabled.
                    enabledFields = (int) modbusCfg.getValue("ENABLED_VARS");
                } catch (Exception ex) {
                    enabledFields = 20;
                }
                // Counts the variables with logging enabled among the 20 slots.
                for (int mdbVarInx = 0; mdbVarInx < 20; ++mdbVarInx) {
                    ModbusVarStruct modbusVarCfg = (ModbusVarStruct) modbusCfg.getSubStructure
                            ("VARS", mdbVarInx);
                    if ((boolean) modbusVarCfg.getValue("LOG_ENABLED"))
                        ++loggedFields;
                }

                fieldTimeOutDiscont = (int) modbusCfg.getValue("FIELD_TIME_OUT_DISCONTINUOS");

                fieldDelayDiscont = (int) modbusCfg.getValue("FIELD_DELAY_DISCONTINUOS");

            }

            // Lettura dei parametri hardware (sensori e pulizia)
            HwCfgStruct hwStruct = (HwCfgStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_HW);
            sensorType = (int) hwStruct.getValue("SENSOR_TYPE");
            sensorNo = (int) hwStruct.getValue("SENSOR_NO");
            timeClean = (int) hwStruct.getValue("TIME_CLEAN");
            waitTimeClean = (int) hwStruct.getValue("WAIT_TIME_CLEAN");

        } catch (Exception ex) {
            // Any missing structure or value of an unexpected type makes the timing invalid.
            ex.printStackTrace();
            return false;
        }

        // Per argomentazioni e significati dei parametri vedere il metodo chiamato.
        return isValidTiming(instType,
                enabledFields, loggedFields, fieldTimeOutDiscont,
                fieldDelayDiscont, logPeriod, newLogPeriod,
                true, analog0WarmUpFwIndex, analogLongestWarmUpFwIndex,
                typeLvl, warmUpFlowSwitch, sensorType, sensorNo, timeClean, waitTimeClean);
    }

    /**
     * Verifica la validità dei tempi della configurazione.
     * Condizioni per cui i tempi sono validi:
     * a) tempo lettura rilievi (comprensivo dello warm-up, accensione pompe per il prelievo del
     *    campione di acqua e tempo elaborazione flussostato) è minore del log period
     * b) tempo lettura rilievi + tempo pulizia è N [s] di margine inferiore al log period
     *    (con N = 20)
     * @param instType il tipo di strumento,
     * @param enabledFields il numero di digital fields attivi (richiesto per il tempo di lettura),
     * @param loggedFields, il numero di digital fields a logging attivo,
     * @param fieldTimeOutDiscont, il tempo per il quale vengono lette le variabili i modalità di
     *                           polling discontinuo,
     * @param fieldDelayDiscont, il tempo di attesa tra due polling discontinui consecutivi,
     * @param logPeriod, il log period associato alla modalità GSM,
     * @param newLogPeriod, il log period associato alla modalità a ciclo mobile,
     * @param relativePressureEnabled, il flag che definisce se la pressione relativa è abilitata,
     * @param analog0WarmUpIndex, l'indice del warm-up del primo canale analogico,
     * @param analogLongestWarmUpIndex, l'indice del warm-up più lungo tra i canali analogici,
     * @param typeLvl, il type_lvl del flowswitch,
     * @param warmUpFlowSwitch, il warm up del flowswitch
     * @param sensorType, il tipo di sensore
     * @param sensorNo, il numero di sensori
     * @param timeClean, il tempo di pulizia
     * @param waitTimeClean, il wait time clean
     * @return True se valido, False altrimenti.
     */
    private boolean isValidTiming(Instrument instType,
                                 int enabledFields, int loggedFields,
                                 int fieldTimeOutDiscont, int fieldDelayDiscont, int logPeriod,
                                 int newLogPeriod,
                                 boolean relativePressureEnabled,
                                 int analog0WarmUpIndex,
                                 int analogLongestWarmUpIndex,
                                 int typeLvl, int warmUpFlowSwitch,
                                 int sensorType, int sensorNo,
                                 int timeClean, int waitTimeClean) {
        final int[] timeDelay = {15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
        final int[] logDeltaTimeOptions = {1, 2, 3, 4, 5, 6, 10, 15, 20, 25, 30, 60, 120, 240, 360, 480, 720, 1440}; // [min]
        final int[] warmUpTimes = {1, 2, 5, 7, 10, 15, 20, 25};

        final boolean flow = instType.isFlow();
        final boolean stnd = instType.isStnd();

        //Riconosco il periodo più restrittivo
        int restrictivePeriodNdx = Math.min(logPeriod, newLogPeriod);
        // Minutes are converted to seconds despite the name. For example, index 4 is 5 min, which
        // gives 300 s and a budget of 280 s after the margin.
        final long millisLogTime = logDeltaTimeOptions[restrictivePeriodNdx] * 60;
        final int margin = 20; // [s]

        // For flow instruments DELAY_TIME is an index into timeDelay; index 3 gives 30 s. For
        // standard instruments it is used as it is. For any other instrument it is 0.
        int delayFlowSwitch = warmUpFlowSwitch;
        if(flow)
            delayFlowSwitch = timeDelay[warmUpFlowSwitch]; // [s]
        else
            if(!stnd) delayFlowSwitch = 0;

        // The index must be in 0..7. Index 4 gives 10.
        int longestEnabledWarmUp = warmUpTimes[analogLongestWarmUpIndex];

        long millisFieldsRead = 0;

        // Calcolo del tempo richiesto dalla lettura dei fields
        switch (sensorType) {
            case 0:
                millisFieldsRead = longestEnabledWarmUp + 2 + 1;
                if (stnd)
                    millisFieldsRead = Math.round(delayFlowSwitch + enabledFields*fieldTimeOutDiscont/1000.0f + enabledFields*fieldDelayDiscont/1000.0f) + millisFieldsRead;
                break;

            case 1:
                // Sensor time is 1 per sensor plus 0.325 of the delay per sensor, rounded to one
                // decimal and then to a whole number. For example, 3 sensors with delay 20 give
                // 19.5, which rounds to 20, for a total of 23.
                millisFieldsRead = sensorNo*1 + Math.round((Math.round(sensorNo * delayFlowSwitch * 0.325f * 10) / 10.0f));
                if(typeLvl != 0)
                    millisFieldsRead += warmUpTimes[analog0WarmUpIndex];
                break;

            case 2:
                // For sensor type 2, 3 is added to the delay and 1 for warm-up. With a 30 s delay
                // this gives 34.
                delayFlowSwitch += 3;
                int millisLbuWarmUp = 1;
                millisFieldsRead = delayFlowSwitch + millisLbuWarmUp;
                break;
        }

        // Il tempo di lettura copre comunque il warm-up più lungo
        long warmUpReadTime = longestEnabledWarmUp + 2;
        // Any other sensor type leaves the read time at 0, so it falls back to this floor. With
        // warm-up 10, any read time below 12 becomes 13.
        if (warmUpReadTime > millisFieldsRead)
            millisFieldsRead = warmUpReadTime + 1;

        // The read, clean and wait times must leave at least 20 s before the shortest log period.
        // The comparison is inclusive.
        return (millisFieldsRead + timeClean + waitTimeClean) <= millisLogTime - margin;
    }
}
