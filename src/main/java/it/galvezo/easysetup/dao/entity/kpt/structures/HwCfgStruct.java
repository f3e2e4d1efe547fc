package it.galvezo.easysetup.dao.entity.kpt.structures;

import android.content.Context;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.TimingUtil;

import java.util.Map;

/**
 * Hardware configuration record. Fields are added in wire order. Each firmware branch adds the
 * same number of U8 units, so later fields keep their offsets: LEDS or FILL_1 is one unit, and
 * POWERON_DELAY plus four fill units or five fill units makes five.
 */
public class HwCfgStruct extends Structure {

    public static final int SENSOR_NONE = 0;
    public static final int SENSOR_DOPPLER = 1;
    public static final int SENSOR_TTFM = 2;

    /**
     * Fetched once when the class is initialised. Every validation message is resolved through
     * this context.
     */
    private static final Context ctx = App.getContext();

    public static final String FIELD_SENSOR_TYPE = "SENSOR_TYPE";
    public static final String FIELD_SENSOR_NO	= "SENSOR_NO";
    public static final String FIELD_EN_VALVE_V = "EN_VALVE_V";
    public static final String FIELD_TIME_CLEAN	= "TIME_CLEAN";
    public static final String FIELD_WAIT_TIME_CLEAN = "WAIT_TIME_CLEAN";
    public static final String FIELD_CLEAN_ENABLE = "CLEAN_ENABLE";
    public static final String FIELD_NUM_CAMP_CLEAN = "NUM_CAMP_CLEAN";
    public static final String FIELD_TMP_CAMP_CLEAN = "TMP_CAMP_CLEAN";
    public static final String FIELD_DCT_TYPE = "DCT_TYPE";
    public static final String FIELD_LEDS = "LEDS";
    public static final String FIELD_PWD_WIFI = "PWD_WIFI";
    public static final String FIELD_POWERON_DELAY = "POWERON_DELAY";
    public static final String FIELD_FILL_1	= "FILL_1";
    public static final String FIELD_FILL_2	= "FILL_2";

    /**
     * Keys read from the extendedParams map passed to validate. VALIDATE_TIMING must map to a
     * Boolean and PROFILE to a Profile, or the casts fail.
     */
    public static final String VALIDATE_TIMING = "HW_VALIDATE_TIMING";
    public static final String SAVE_PARAM_PROFILE = "PROFILE";

    /**
     * Not a layout field. It is used only as the field name of the exception raised when the
     * cleaning timing does not fit the profile.
     */
    public static final String DUMMY_FIELD_INVALID_TIMING = "HW_INVALID_TIMING";

    /**
     * Nome della tabella delle struttura "HW Cfg"
     */
    public static final String TABLE_NAME = "KPT_"+HwCfgStruct.class.getSimpleName();

    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +
            "("+SQLGetColumns()+");";

    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS "+ TABLE_NAME +";";

    /**
     * Crea una nuova e vuota istanza della struttura "HW Cfg"
     */
    public HwCfgStruct() {
        // With a null fwInfo both firmware conditions are false, so the default instance gets
        // FILL_1 and a five-unit FILL_2 instead of LEDS and POWERON_DELAY.
        this(Instrument.GENERIC, null);
    }

    /**
     * Crea una nuova istanza della struttura "HW Cfg"
     * come copia di un'altra istanza
     */
    public HwCfgStruct(HwCfgStruct other) {
        super(other);
    }

    /**
     * Crea una nuova istanza della struttura "HW Cfg"
     *
     * @param instr Strumento al quale si riferisce la struttura
     * @param fwInfo Versione FW dello strumento al quale si riferisce la struttura
     */
    public HwCfgStruct(Instrument instr, FwInfo fwInfo) {

        // Chiama il costruttore del super tipo
        super(instr, fwInfo);

        this.addBaseField(new Field(FieldType.U8, FIELD_SENSOR_TYPE, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_SENSOR_NO, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_EN_VALVE_V, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_TIME_CLEAN, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_WAIT_TIME_CLEAN, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_CLEAN_ENABLE, FieldFormat.BOOLEAN, 1));
        this.addBaseField(new Field(FieldType.U16, FIELD_NUM_CAMP_CLEAN, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U16, FIELD_TMP_CAMP_CLEAN, FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_DCT_TYPE, FieldFormat.INTEGER, 1));
        // This condition is repeated at the POWERON_DELAY branch and in validate. All three must
        // stay identical, or validate will look up POWERON_DELAY on a layout built without it.
        if((instr.isBjongFlow() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)))
                || (instr.isBjongStnd() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)))) {
            this.addBaseField(new Field(FieldType.U8, FIELD_LEDS, FieldFormat.INTEGER, 1));
        } else {
            this.addBaseField(new Field(FieldType.U8, FIELD_FILL_1, FieldFormat.FILL, 1));
        }
        // Fifteen U8 units holding the Wi-Fi password as ASCII.
        this.addBaseField(new Field(FieldType.U8, FIELD_PWD_WIFI, FieldFormat.ASCII_STRING, 15));
        if((instr.isBjongFlow() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)))
                || (instr.isBjongStnd() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)))) {
            this.addBaseField(new Field(FieldType.U8, FIELD_POWERON_DELAY, FieldFormat.INTEGER, 1));
            this.addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, 4));
        } else {
            this.addBaseField(new Field(FieldType.U8, FIELD_FILL_2, FieldFormat.FILL, 5));
        }

    }

    /**
     * Verifica se i valori presenti nei campi della struttura sono validi.
     *
     * @throws StructureFieldInvalidException se un campo contiene un valore non valido
     */
    @Override
    public void validate(Map<String,Object> extendedParams) throws StructureFieldInvalidException {

        // Read from the instance, so the POWERON_DELAY check (30..240 inclusive) follows the
        // instrument and firmware the layout was built with.
        Instrument instr = this.getInstrument();
        FwInfo fwInfo = this.getFwInfo();

        // EN_VALVE_V is forced to 0 before any check, so it stays 0 even when validation throws.
        // Only StructureFieldInvalidException leaves this method. Any other exception, such as a
        // failed cast or a null CLEAN_ENABLE value, is printed and the method returns as if valid,
        // skipping the remaining checks.
        try {

            // Imposto nuovamente a 0 il campo EN_VALVE_V della struttura HW CFG
            this.setValue(FIELD_EN_VALVE_V, 0, null);

            // Cleaning parameters are range-checked only when cleaning is enabled: TIME_CLEAN and
            // WAIT_TIME_CLEAN 0..60, NUM_CAMP_CLEAN 1..60, all inclusive. With cleaning disabled
            // they keep any value.
            if( (Boolean) getValue(FIELD_CLEAN_ENABLE) ){

                // Verifico la presenza di valori non validi dei campi della struttura
                // relativi ai parametri per la pulizia del sensore

                // Getter del valore salvato del campo TIME_CLEAN
                int valTimeClean = (int)this.getValue(FIELD_TIME_CLEAN);
                // Se il valore non e' in range...
                if( valTimeClean < 0 || valTimeClean > 60 ){
                    // Compongo il messaggio di errore di validazione
                    String errMsg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 0, 60);
                    // Errore nei campi della struttura, lancio l'eccezione
                    throw new StructureFieldInvalidException(FIELD_TIME_CLEAN, errMsg);
                }

                // Getter del valore salvato del campo WAIT_TIME_CLEAN
                int valWaitClean = (int)this.getValue(FIELD_WAIT_TIME_CLEAN);
                // Se il valore non e' in range...
                if( valWaitClean < 0 || valWaitClean > 60 ){
                    // Compongo il messaggio di errore di validazione
                    String errMsg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 0, 60);
                    // Errore nei campi della struttura, lancio l'eccezione
                    throw new StructureFieldInvalidException(FIELD_WAIT_TIME_CLEAN, errMsg);
                }

                // Getter del valore salvato del campo NUM_CAMP_CLEAN
                int valNumClean = (int)this.getValue(FIELD_NUM_CAMP_CLEAN);
                // Se il valore non e' in range...
                if( valNumClean < 1 || valNumClean > 60 ){
                    // Compongo il messaggio di errore di validazione
                    String errMsg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 1, 60);
                    // Errore nei campi della struttura, lancio l'eccezione
                    throw new StructureFieldInvalidException(FIELD_NUM_CAMP_CLEAN, errMsg);
                }

                // Verifico se esiste un tempo tale che la pulizia del sensore avverrebbe
                // parzialmente all'interno di una stessa parte di profilo
                if( extendedParams != null && extendedParams.containsKey(VALIDATE_TIMING) &&
                        (Boolean)extendedParams.get(VALIDATE_TIMING) ) {
                    // Timing is checked only when VALIDATE_TIMING is true and a PROFILE entry
                    // exists. Without PROFILE the check is skipped and no error is raised.
                    if (extendedParams.containsKey(SAVE_PARAM_PROFILE)) {
                        Profile profile = (Profile) extendedParams.get(SAVE_PARAM_PROFILE);
                        if (!(new TimingUtil().isValidTiming(profile))) {
                            String errMsg = ctx.getString(R.string.exc_kpt_hw_cleaning_invalid_time);
                            throw new StructureFieldInvalidException(DUMMY_FIELD_INVALID_TIMING, errMsg);
                        }
                    }
                }
            }

            // Verifico la presenza di valori non validi del campo della struttura
            // relativo al ritardo di accensione, nelle firmware che lo prevedono
            if( (instr.isBjongFlow() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0))) ||
                    (instr.isBjongStnd() && (fwInfo != null && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0))) ) {

                // Getter del valore salvato del campo POWERON_DELAY
                int valPowerOnDelay = (int)this.getValue(FIELD_POWERON_DELAY);
                // Se il valore non e' in range...
                if (valPowerOnDelay < 30 || valPowerOnDelay > 240) {
                    // Compongo il messaggio di errore di validazione
                    String errMsg = ctx.getString(R.string.exc_kpt_integer_value_not_in_range, 30, 240);
                    // Errore nei campi della struttura, lancio l'eccezione
                    throw new StructureFieldInvalidException(FIELD_POWERON_DELAY, errMsg);
                }
            }

            // Nessun errore, nessuna eccezione.

        } catch (StructureFieldInvalidException e) {
            // Rethrown unchanged so callers receive the offending field name and message.
            throw e;
        } catch (Exception e) {
            // Any other failure ends validation early without reporting it to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Verifica se la struttura su cui e' invocato il metodo
     * e' una configurazione analoga ad un'altra struttura HW CFG.
     *
     * @param structure Struttura rispetto alla quale verificare se e' una configurazione analoga.
     * @return <pre>true</pre> se la struttura su cui e' invocato il metodo e' una configurazione analoga
     * rispetto alla struttura indicata come parametro,
     * <pre>false</pre> altrimenti.
     */
    @Override
    public boolean sameConfiguration(Structure structure) {

        // Inizializzo il valore di ritorno
        boolean ret = false;

        // Recupero la stringa ASCII relativa alla struttura HW Cfg su cui e' invocato il metodo
        String strThis = this.getBytesAsString();
        // Recupero la stringa ASCII relativa alla struttura HW Cfg passata come argomento
        String strOther = structure.getBytesAsString();

        // Sostituisco ai byte 9 e 10 delle due stringhe il valore "xx"
        int[] indexesToHide = {9, 10};

        // Per ciascuno degli indici da sostituire
        for( int index : indexesToHide ){

            // Calcola l'indice corrispondente all'indice su cui operare,
            // non piu' riferito all'array di byte ma all'intera stringa
            int indexToHide = (index-1)*(2);   // -1 perche' index e' il numero del byte a partire da 1 e *2 perche' ogni byte e' rappresentato da 2 caratteri esadecimali

            // Sostituisci il byte con "xx" in modo che sia escluso dal confronto
            strThis = strThis.substring(0, indexToHide) + "xx" + strThis.substring(indexToHide+2);
            // Byte 9 maps to characters 16-17 and byte 10 to characters 18-19, since (9-1)*2 = 16.
            // Both strings need at least 20 characters, or substring throws.
            strOther = strOther.substring(0, indexToHide) + "xx" + strOther.substring(indexToHide+2);

        }

        // Confronta strumento, versione FW e le due stringhe ASCII ottenute
        if (equalsWithNulls(getInstrumentAsString(), structure.getInstrumentAsString()) &&
                equalsWithNulls(getFwInfo() == null ? null : getFwInfo().getFwVersion(),
                        structure.getFwInfo() == null ? null : structure.getFwInfo().getFwVersion()) &&
                equalsWithNulls(strThis, strOther) ) {
            // Structures that differ only in bytes 9 and 10 count as the same configuration,
            // provided instrument and firmware version also match.
            ret = true;
        }

        return ret;

    }

}
