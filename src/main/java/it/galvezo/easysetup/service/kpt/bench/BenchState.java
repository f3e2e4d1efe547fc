package it.galvezo.easysetup.service.kpt.bench;

import java.lang.reflect.Method;

/**
 * Holds the numeric codes of the bench sequence, and one configured step with its id, request and
 * execute methods, and next state id. Codes are grouped by hundreds per connector: CN2 in 200–299,
 * CN4 in 400–499, CN5 in 500–599, CN6 in 600–699. Manual checks start at 1010, and DISCONNECTED
 * and RESULT sit at the top.
 */
public class BenchState {

    /**
     * These are compile-time constants, so their values are copied into every class that reads
     * them. After changing a number, rebuild those classes, not just this one.
     */
    public static final int INIT =  0; // stato iniziale
    /**
     * Numbered 1, below CONNECTED (5). explanation() labels it "bluetooth connesso".
     */
    public static final int PAIRED =  1;
    public static final int CONNECTED =  5; // connesso

    /**
     * Three consecutive codes: bench reading at 50, instrument reading at 51, evaluation at 52.
     */
    public static final int TEST_TH_BENCH =  50; // ottenuta misura dal banco
    public static final int TEST_TH_INSTRUMENT =  51; // ottenuta misura dallo strumento
    public static final int TEST_TH_EVAL =  52; // effettuata valutazione esito

    public static final int CALIB_BATT_INIT =  60; // valutazione tipo batteria
    public static final int CALIB_BATT_READ_INSTRUMENT =  61; // letto valore batteria strumento
    public static final int CALIB_BATT_SET =  62; // fattore di calibrazione impostato su strumento
    public static final int CALIB_BATT_EVAL =  63; // valutazione esito
    /**
     * Across blocks, a code ending in 8 is the skip state and a code ending in 9 is the final
     * state: 68/69, 88/89, 298/299, 498/499, 598/599, 698/699 and 1018/1019. Codes 64–67 are not
     * used.
     */
    public static final int CALIB_BATT_SKIP =  68; // tipo batteria non riconosciuto
    public static final int CALIB_BATT_END =  69; // stato finale

    public static final int TEST_MODEM_INIT =  80; // valutazione presenza modem e test
    public static final int TEST_MODEM_STATS_INSTRUMENT =  83; // letti valori test
    public static final int TEST_MODEM_EVAL =  85; // valutazione esito
    public static final int TEST_MODEM_SKIP =  88; // modem non presente
    public static final int TEST_MODEM_END =  89; // stato finale

    /**
     * Placed above every test block. With no case in explanation(), it reads "Stato 9800".
     */
    public static final int DISCONNECTED = 9800;


    /**
     * Declared among the connector blocks but numbered 10, between CONNECTED (5) and TEST_TH_BENCH
     * (50).
     */
    public static final int AUX_INIT_BENCH = 10; // impostati relay AUX su banco in base a conf. strumento

    public static final int CN2_INIT = 200; // valutazione presenza connettore CN2 per esecuzione dei test

    public static final int TEST_AUX12_RL_ON_INSTRUMENT = 260; // impostazione relay on su strumento
    public static final int TEST_AUX12_RL_STATE_1_BENCH =  261; // letto stato relay su banco
    public static final int TEST_AUX12_RL_OFF_INSTRUMENT = 262; // impostazione relay off su strumento
    public static final int TEST_AUX12_RL_STATE_2_BENCH =  263; // letto stato relay su banco
    /**
     * Each relay or digital sub-test closes its tens with an evaluation code ending in 9: 269,
     * 279, 469, 479, 669 and 679. Digits in between, such as 272 and 472, are not assigned.
     */
    public static final int TEST_AUX12_RL_EVAL = 269; // valutazione esito

    public static final int TEST_AUX12_DIN89_BENCH_ON = 270; // simulati digitali ON su banco
    public static final int TEST_AUX12_DIN89_INSTRUMENT = 271; // letto valori digitali 8-9 su strumento
    public static final int TEST_AUX12_DIN89_BENCH_OFF = 273; // reset (digitali OFF)
    public static final int TEST_AUX12_DIN89_EVAL = 279; // valutazione esito

    /**
     * Numbered 250, between CN2_INIT (200) and the AUX1-2 tests at 260–279, although it is
     * declared after those tests.
     */
    public static final int CN2_AUX_INIT = 250; // valutazione impostazione aux1-2

    public static final int CN2_SKIP = 298; // manca connettore
    public static final int CN2_END = 299; // stato finale


    public static final int CN4_INIT = 400; // valutazione presenza connettore CN4 per esecuzione dei test

    /**
     * BATT-EXT (420/421) and GND (440/441) each pair a request code with its evaluation code one
     * higher.
     */
    public static final int TEST_CN4_BATTEXT =  420; // richiesto stato BATT-EXT
    public static final int TEST_CN4_BATTEXT_EVAL =  421; // valutazione esito

    public static final int TEST_CN4_GND =  440; // richiesto stato GND
    public static final int TEST_CN4_GND_EVAL =  441; // valutazione esito

    public static final int TEST_CN4_RLS_ON_INSTRUMENT = 460; // impostazione relay on su strumento
    public static final int TEST_CN4_RLS_STATE_1_BENCH =  461; // letto stato relay su banco
    public static final int TEST_CN4_RLS_OFF_INSTRUMENT = 462; // impostazione relay off su strumento
    public static final int TEST_CN4_RLS_STATE_2_BENCH =  463; // letto stato relay su banco
    public static final int TEST_CN4_RLS_EVAL = 469; // valutazione esito

    public static final int TEST_CN4_DIN89_BENCH_ON = 470; // simulati digitali ON su banco
    public static final int TEST_CN4_DIN89_INSTRUMENT = 471; // letto valori digitali 8-9 su strumento
    public static final int TEST_CN4_DIN89_BENCH_OFF = 473; // reset (digitali OFF)
    public static final int TEST_CN4_DIN89_EVAL = 479; // valutazione esito

    public static final int CN4_SKIP = 498; // manca connettore
    public static final int CN4_END = 499; // stato finale


    public static final int CN5_INIT = 500; // valutazione presenza connettore CN5 per esecuzione dei test

    // calibrazione corrente
    public static final int CALIB_ANS_CURRENT_INSTRUMENT = 510; // ingressi strumento impostati su corrente
    /**
     * In current mode, each bench step has an odd code and the instrument step that follows it has
     * the next even code. For AN1 that is 511 then 512 at 4 mA, and 513 then 514 at 20 mA.
     */
    public static final int CALIB_AN1_4MA_BENCH =  511; // an1 alimentato in corrente (4mA)
    public static final int CALIB_AN1_4MA_INSTRUMENT = 512; // an1 calibrato min corrente
    public static final int CALIB_AN1_20MA_BENCH =  513; // an1 alimentato in corrente (20mA)
    public static final int CALIB_AN1_20MA_INSTRUMENT = 514; // an1 calibrato max corrente
    public static final int CALIB_AN2_4MA_BENCH =  515; // an2 alimentato in corrente (4mA)
    public static final int CALIB_AN2_4MA_INSTRUMENT = 516; // an2 calibrato min corrente
    public static final int CALIB_AN2_20MA_BENCH =  517; // an2 alimentato in corrente (20mA)
    public static final int CALIB_AN2_20MA_INSTRUMENT = 518; // an2 calibrato max corrente

    // calibrazione tensione
    public static final int CALIB_ANS_VOLTAGE_INSTRUMENT = 519; // ingressi strumento impostati su tensione
    /**
     * Voltage mode reverses that parity: 519 switches the inputs, then bench steps are even (520,
     * 522) and instrument steps are odd (521, 523).
     */
    public static final int CALIB_AN1_0V_BENCH =  520; // an1 alimentato in tensione (0V)
    public static final int CALIB_AN1_0V_INSTRUMENT = 521; // an1 calibrato min tensione
    public static final int CALIB_AN1_10V_BENCH =  522; // an1 alimentato in tensione (10V)
    public static final int CALIB_AN1_10V_INSTRUMENT = 523; // an1 calibrato max tensione
    public static final int CALIB_AN2_0V_BENCH =  524; // an2 alimentato in tensione (0V)
    public static final int CALIB_AN2_0V_INSTRUMENT = 525; // an2 calibrato min tensione
    public static final int CALIB_AN2_10V_BENCH =  526; // an2 alimentato in tensione (10V)
    public static final int CALIB_AN2_10V_INSTRUMENT = 527; // an2 calibrato max tensione


    /**
     * 528 and 530 follow the voltage steps 520–527. Code 529 is not assigned.
     */
    public static final int CALIB_ANS_VALS = 528; // letti valori di calibrazione
    public static final int CALIB_ANS_EVAL = 530; // valutazione esito


    /**
     * 12 mA lies midway in the 4–20 mA span calibrated by codes 511–518: (4 + 20) / 2 = 12.
     */
    public static final int TEST_ANS_BENCH = 542; // an1 e an2 alimentato in corrente (12mA)
    public static final int TEST_ANS_RESET_LOG = 543; // effettuato reset dei log


    public static final int TEST_ANS_WAIT = 545; // attesa del periodo di campionamento

    public static final int TEST_ANS_LOG_INFO_READED = 546; // lette informazioni su stato memoria strumento
    public static final int TEST_ANS_LOG_READED = 547; // dati letti da strumento

    public static final int TEST_ANS_RESET_LOG_PERIOD_INSTRUMENT = 548; // reset periodo di campionamento
    public static final int TEST_ANS_RESET_LOG_VARS_INSTRUMENT = 549; // reset log strumento
    public static final int TEST_ANS_BENCH_RESET = 550; // reset connessioni banco test

    public static final int TEST_ANS_LOG_EVAL = 551; // valutazione esito


    /**
     * Codes 539–541 come numerically before TEST_ANS_BENCH (542), even though they are declared
     * after TEST_ANS_LOG_EVAL. Moving a declaration never changes its value, so only the numbers
     * matter.
     */
    public static final int TEST_ANS_CURRENT_INSTRUMENT = 539; // ingressi strumento impostati su corrente
    public static final int TEST_ANS_LOG_PERIOD_INSTRUMENT = 540; // periodo di campionamento (1 min) impostato
    public static final int TEST_ANS_LOG_VARS_INSTRUMENT = 541; // variabili da campionare impostate

    public static final int TEST_ANS_ALIM_READ_BENCH = 581; // lettura stato alim. su banco
    public static final int TEST_ANS_ALIM_EVAL = 583; // valutazione esito

    public static final int CN5_SKIP = 598; // manca connettore
    public static final int CN5_END = 599; // stato finale

    public static final int CN6_INIT = 600; // valutazione presenza connettore CN6 per esecuzione dei test

    public static final int TEST_DIGC_INSTRUMENT = 610; // ingressi digitali abilitati
    public static final int TEST_DIGC_LOG_PERIOD_INSTRUMENT = 611; // periodo di campionamento (1 min) impostato
    public static final int TEST_DIGC_LOG_VARS_INSTRUMENT = 612; // variabili da campionare impostate

    /**
     * There are two groups of totalizer resets: 614–617 below TEST_DIGC_BENCH (620) and 627–630
     * above it. explanation() gives both groups the same four labels, so only the code tells them
     * apart.
     */
    public static final int TEST_DIGC_RESET_1_TOT_1 =  614; // effettuato reset del totalizzatore 1
    public static final int TEST_DIGC_RESET_1_TOT_2 =  615; // effettuato reset dei totalizzatore 2
    public static final int TEST_DIGC_RESET_1_TOT_3 =  616; // effettuato reset dei totalizzatore 3
    public static final int TEST_DIGC_RESET_1_TOT_4 =  617; // effettuato reset dei totalizzatore 4


    public static final int TEST_DIGC_BENCH = 620; // generati impulsi su ingressi
    public static final int TEST_DIGC_WAIT = 621; // attesa del periodo di campionamento
    public static final int TEST_DIGC_TOTS_READED = 622; // letti valori dei totalizzatori

    public static final int TEST_DIGC_RESET_INSTRUMENT = 624; // ingressi digitali disabilitati
    public static final int TEST_DIGC_RESET_LOG_PERIOD_INSTRUMENT = 625; // reset periodo di campionamento
    public static final int TEST_DIGC_RESET_LOG_VARS_INSTRUMENT = 626; // reset log strumento
    public static final int TEST_DIGC_RESET_2_TOT_1 =  627; // effettuato reset del totalizzatore 1
    public static final int TEST_DIGC_RESET_2_TOT_2 =  628; // effettuato reset dei totalizzatore 2
    public static final int TEST_DIGC_RESET_2_TOT_3 =  629; // effettuato reset dei totalizzatore 3
    public static final int TEST_DIGC_RESET_2_TOT_4 =  630; // effettuato reset dei totalizzatore 4

    public static final int TEST_DIGC_TOTS_EVAL = 631; // valutazione esito

    public static final int TEST_DIGC_GND = 640; // richiesto stato GND
    public static final int TEST_DIGC_GND_EVAL = 641; // valutazione esito

    public static final int CN6_SKIP = 698; // manca connettore
    public static final int CN6_END = 699; // stato finale



    /**
     * Numbered 650 inside the CN6 range, although it is declared after CN6_END. The AUX3-4 codes
     * 660–679 also fall inside 600–699.
     */
    public static final int CN6_AUX_INIT = 650; // valutazione impostazione aux3-4


    public static final int TEST_AUX34_RL_ON_INSTRUMENT = 660; // impostazione relay on su strumento
    public static final int TEST_AUX34_RL_STATE_1_BENCH =  661; // letto stato relay su banco
    public static final int TEST_AUX34_RL_OFF_INSTRUMENT = 662; // impostazione relay off su strumento
    public static final int TEST_AUX34_RL_STATE_2_BENCH =  663; // letto stato relay su banco
    public static final int TEST_AUX34_RL_EVAL = 669; // valutazione esito

    public static final int TEST_AUX34_DIN56_BENCH_ON = 670; // simulati digitali ON su banco
    public static final int TEST_AUX34_DIN5_INSTRUMENT = 671; // letto valore digitale 5 su strumento
    public static final int TEST_AUX34_DIN6_INSTRUMENT = 672; // letto valore digitale 6 su strumento
    public static final int TEST_AUX34_DIN56_BENCH_OFF = 673; // reset (digitali OFF)
    public static final int TEST_AUX34_DIN56_EVAL = 679; // valutazione esito


    /**
     * The RS485 codes 205–219 fall inside the CN2 range 200–299, so a new code there must not
     * reuse 200, 250 or the AUX1-2 codes 260–279.
     */
    public static final int TEST_RS485_EVAL = 219; // valutazione esito

    /**
     * The TTFM path uses 205–208 and the Modbus register path uses 210–213. Only one evaluation
     * code, 219, is defined for both paths.
     */
    public static final int TEST_RS485_FLOW_SENSOR_TTFM = 205; // rs485 impostato su TTFM
    public static final int TEST_RS485_FLOW_WAIT = 206; // attesa prima di leggere un valore da TTFM
    public static final int TEST_RS485_FLOW_STATE_TTFM = 207; // valore TTFM letto
    public static final int TEST_RS485_FLOW_SENSOR_NONE = 208; // rs485 impostato su NO-SENSOR

    public static final int TEST_RS485_STND_VAR_SET = 210; // variabile modbus impostata
    public static final int TEST_RS485_STND_WAIT = 211; // attesa prima di leggere il registro modbus
    public static final int TEST_RS485_STND_STATE_TTFM = 212; // valore registro letto
    public static final int TEST_RS485_STND_VAR_RESET = 213; // reset variabile modbus



    /**
     * Manual codes from 1010 to 1199 have no case in explanation(), so they are shown as "Stato
     * 1010" and so on.
     */
    public static final int MANUAL_PRESSURE_INIT = 1010; // con o senza pressione
    public static final int MANUAL_PRESSURE_ENABLED = 1011; // con o senza pressione
    public static final int MANUAL_PRESS_READ_INSTRUMENT = 1012;
    public static final int MANUAL_PRESSURE_QUESTION = 1013;
    public static final int MANUAL_PRESSURE_EVAL = 1015;

    public static final int MANUAL_PRESSURE_END = 1019;
    public static final int MANUAL_PRESSURE_SKIP = 1018;

    public static final int MANUAL_CHECK_INIT = 1020;

    public static final int MANUAL_CASE_INIT = 1030;
    /**
     * Numbered 1025 and 1026, between MANUAL_CHECK_INIT (1020) and MANUAL_CASE_INIT (1030),
     * although they are declared after 1030.
     */
    public static final int MANUAL_LED = 1025;
    public static final int MANUAL_REED = 1026;

    public static final int MANUAL_OPEN_CASE = 1034;
    public static final int MANUAL_CASE_OPENED = 1035;
    public static final int MANUAL_CASE_OPENED_EVAL = 1036;
    public static final int MANUAL_CLOSE_CASE = 1037;
    public static final int MANUAL_CASE_CLOSED = 1038;
    public static final int MANUAL_CASE_CLOSED_EVAL = 1039;


    public static final int MANUAL_WORKING_MODE = 1050;
    public static final int MANUAL_DISCONNECTED = 1051;
    public static final int MANUAL_CONSUMPTION = 1052;

    public static final int MANUAL_EVAL = 1199;

    public static final int RESULT = 9999;

    /**
     * Set once in the constructor; there is no setter.
     */
    private int id;
    private int description;

    private Method preRequestMethod;
    /**
     * Set and returned as the same array reference. Changes the caller makes to the array
     * afterwards are visible through this state.
     */
    private Object[] preRequestMethodArgs;
    /**
     * Only a method name is kept for the response step, while the request and execute steps hold
     * Method objects.
     */
    private String preResponseMethodName;
    private Method executeMethod;
    /**
     * Boxed so that it can stay null, since the constructor sets only the id. Unboxing a null here
     * into an int throws NullPointerException.
     */
    private Integer nextStateId;

    /**
     * Only the id is set here. The methods, arguments, response name and next state id stay null
     * until their setters run.
     */
    public BenchState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Method getPreRequestMethod() {
        return preRequestMethod;
    }

    public void setPreRequestMethod(Method preRequestMethod) {
        this.preRequestMethod = preRequestMethod;
    }

    public Object[] getPreRequestMethodArgs() {
        return preRequestMethodArgs;
    }

    public void setPreRequestMethodArgs(Object[] preRequestMethodArgs) {
        this.preRequestMethodArgs = preRequestMethodArgs;
    }

    public String getPreResponseMethodName() {
        return preResponseMethodName;
    }

    public void setPreResponseMethodName(String preResponseMethodName) {
        this.preResponseMethodName = preResponseMethodName;
    }

    public Method getExecuteMethod() {
        return executeMethod;
    }

    public void setExecuteMethod(Method executeMethod) {
        this.executeMethod = executeMethod;
    }

    /**
     * Returns null if setNextStateId was never called.
     */
    public Integer getNextStateId() {
        return nextStateId;
    }

    public void setNextStateId(Integer nextStateId) {
        this.nextStateId = nextStateId;
    }


    /**
     * Returns an Italian label for a state code and never returns null. A code with no case comes
     * back as "Stato " plus the number, so 1020 gives "Stato 1020". Labels such as "valutazione
     * esito", "stato finale" and "manca connettore" repeat across blocks, so a logged label alone
     * does not identify the state.
     */
    public static String explanation(int searchCode) {

        // Every constant used as a case label here must have its own value, or this switch will
        // not compile because of a duplicate label. Constants with no case here, DISCONNECTED and
        // all MANUAL_* codes, get no such check.
        switch (searchCode) {
            case INIT:
                return "stato iniziale";
            case CONNECTED:
                return "strumento connesso";
            case PAIRED:
                return "bluetooth connesso";


            case TEST_MODEM_INIT:
                return "valutazione presenza modem e test";
            case TEST_MODEM_STATS_INSTRUMENT:
                return "letti valori test";
            case TEST_MODEM_SKIP:
                return "modem non presente";
            case TEST_MODEM_EVAL:
                return "valutazione esito";
            case TEST_MODEM_END:
                return "stato finale";

            case CALIB_BATT_INIT:
                return "valutazione tipo batteria";
            case CALIB_BATT_READ_INSTRUMENT:
                return "letto valore batteria strumento";
            case CALIB_BATT_SET:
                return "fattore di calibrazione impostato su strumento";
            case CALIB_BATT_EVAL:
                return "valutazione esito";
            case CALIB_BATT_SKIP:
                return "tipo batteria non riconosciuto";
            case CALIB_BATT_END:
                return "stato finale";

            case TEST_TH_BENCH:
                return "ottenuta misura dal banco";
            case TEST_TH_INSTRUMENT:
                return "ottenuta misura dallo strumento";
            case TEST_TH_EVAL:
                return "effettuata valutazione esito";

            case AUX_INIT_BENCH:
                return "impostati relay AUX su banco in base a conf. strumento";

            case CN2_INIT:
                return "valutazione presenza connettore CN2 per esecuzione dei test";
            case CN2_SKIP:
                return "manca connettore";
            case CN2_END:
                return "stato finale";

            case CN2_AUX_INIT:
                return "valutazione impostazione aux1-2";
            case TEST_AUX12_RL_ON_INSTRUMENT:
                return "impostazione relay on su strumento";
            case TEST_AUX12_RL_STATE_1_BENCH:
                return "letto stato relay su banco";
            case TEST_AUX12_RL_OFF_INSTRUMENT:
                return "impostazione relay off su strumento";
            case TEST_AUX12_RL_STATE_2_BENCH:
                return "letto stato relay su banco";
            case TEST_AUX12_RL_EVAL:
                return "valutazione esito";

            case TEST_AUX12_DIN89_BENCH_ON:
                return "simulati digitali ON su banco";
            case TEST_AUX12_DIN89_INSTRUMENT:
                return "letto valori digitali 8-9 su strumento";
            case TEST_AUX12_DIN89_BENCH_OFF:
                return "reset (digitali OFF)";
            case TEST_AUX12_DIN89_EVAL:
                return "valutazione esito";


            case CN4_INIT:
                return "valutazione presenza connettore CN4 per esecuzione dei test";
            case CN4_SKIP:
                return "manca connettore";
            case CN4_END:
                return "stato finale";

            case TEST_CN4_BATTEXT:
                return "richiesto stato BATT-EXT";
            case TEST_CN4_BATTEXT_EVAL:
                return "valutazione esito";
            case TEST_CN4_GND:
                return "richiesto stato GND";
            case TEST_CN4_GND_EVAL:
                return "valutazione esito";


            case TEST_CN4_RLS_STATE_1_BENCH:
                return "letto stato relay su banco";
            case TEST_CN4_RLS_ON_INSTRUMENT:
                return "impostazione relay on su strumento";
            case TEST_CN4_RLS_STATE_2_BENCH:
                return "letto stato relay su banco";
            case TEST_CN4_RLS_OFF_INSTRUMENT:
                return "impostazione relay off su strumento";
            case TEST_CN4_RLS_EVAL:
                return "valutazione esito";

            case TEST_CN4_DIN89_BENCH_ON:
                return "simulati digitali ON su banco";
            case TEST_CN4_DIN89_INSTRUMENT:
                return "letto valori digitali 8-9 su strumento";
            case TEST_CN4_DIN89_BENCH_OFF:
                return "reset (digitali OFF)";
            case TEST_CN4_DIN89_EVAL:
                return "valutazione esito";

            case TEST_RS485_FLOW_SENSOR_TTFM:
                return "rs485 impostato su TTFM";
            case TEST_RS485_FLOW_SENSOR_NONE:
                return "rs485 impostato su NO-SENSOR";
            case TEST_RS485_FLOW_WAIT:
                return "attesa prima di leggere un valore da TTFM";
            case TEST_RS485_FLOW_STATE_TTFM:
                return "valore TTFM letto";

            case TEST_RS485_STND_VAR_SET:
                return "variabile modbus impostata";
            case TEST_RS485_STND_WAIT:
                return "attesa prima di leggere il registro modbus";
            case TEST_RS485_STND_STATE_TTFM:
                return "valore registro letto";
            case TEST_RS485_STND_VAR_RESET:
                return "reset variabile modbus";

            case TEST_RS485_EVAL:
                return "valutazione esito";

            case CN5_INIT:
                return "valutazione presenza connettore CN5 per esecuzione dei test";
            case CN5_SKIP:
                return "manca connettore";
            case CN5_END:
                return "stato finale";

            case CALIB_ANS_CURRENT_INSTRUMENT:
                return "ingressi strumento impostati su corrente";
            case CALIB_AN1_4MA_BENCH:
                return "an1 alimentato in corrente (4mA)";
            case CALIB_AN1_4MA_INSTRUMENT:
                return "an1 calibrato min corrente";
            case CALIB_AN1_20MA_BENCH:
                return "an1 alimentato in corrente (20mA)";
            case CALIB_AN1_20MA_INSTRUMENT:
                return "an1 calibrato max corrente";
            case CALIB_AN2_4MA_BENCH:
                return "an2 alimentato in corrente (4mA)";
            case CALIB_AN2_4MA_INSTRUMENT:
                return "an2 calibrato min corrente";
            case CALIB_AN2_20MA_BENCH:
                return "an2 alimentato in corrente (20mA)";
            case CALIB_AN2_20MA_INSTRUMENT:
                return "an2 calibrato max corrente";

            case CALIB_ANS_VOLTAGE_INSTRUMENT:
                return "ingressi strumento impostati su tensione";
            case CALIB_AN1_0V_BENCH:
                return "an1 alimentato in tensione (0V)";
            case CALIB_AN1_0V_INSTRUMENT:
                return "an1 calibrato min tensione";
            case CALIB_AN1_10V_BENCH:
                return "an1 alimentato in tensione (10V)";
            case CALIB_AN1_10V_INSTRUMENT:
                return "an1 calibrato max tensione";
            case CALIB_AN2_0V_BENCH:
                return "an2 alimentato in tensione (0V)";
            case CALIB_AN2_0V_INSTRUMENT:
                return "an2 calibrato min tensione";
            case CALIB_AN2_10V_BENCH:
                return "an2 alimentato in tensione (10V)";
            case CALIB_AN2_10V_INSTRUMENT:
                return "an2 calibrato max tensione";
            case CALIB_ANS_VALS:
                return "letti valori di calibrazione";
            case CALIB_ANS_EVAL:
                return "valutazione esito";


            case TEST_ANS_CURRENT_INSTRUMENT:
                return "ingressi strumento impostati su corrente";
            case TEST_ANS_LOG_PERIOD_INSTRUMENT:
                return "periodo di campionamento (1 min) impostato";
            case TEST_ANS_LOG_VARS_INSTRUMENT:
                return "variabili da campionare impostate";
            case TEST_ANS_BENCH:
                return "an1 e an2 alimentato in corrente (12mA)";
            case TEST_ANS_RESET_LOG:
                return "effettuato reset dei log";


            case TEST_ANS_WAIT:
                return "attesa del periodo di campionamento";

            case TEST_ANS_LOG_INFO_READED:
                return "lette informazioni su stato memoria strumento";
            case TEST_ANS_LOG_READED:
                return "dati letti da strumento";
            case TEST_ANS_LOG_EVAL:
                return "valutazione esito";

            case TEST_ANS_RESET_LOG_PERIOD_INSTRUMENT:
                return "reset periodo di campionamento";
            case TEST_ANS_RESET_LOG_VARS_INSTRUMENT:
                return "reset log strumento";
            case TEST_ANS_BENCH_RESET:
                return "reset connessioni banco test";

            case TEST_ANS_ALIM_READ_BENCH:
                return "lettura stato alim. su banco";
            case TEST_ANS_ALIM_EVAL:
                return "valutazione esito";

            case CN6_INIT:
                return "valutazione presenza connettore CN6 per esecuzione dei test";

            case CN6_SKIP:
                return "manca connettore";

            case TEST_DIGC_INSTRUMENT:
                return "ingressi digitali abilitati";

            case TEST_DIGC_LOG_PERIOD_INSTRUMENT:
                return "periodo di campionamento (1 min) impostato";
            case TEST_DIGC_LOG_VARS_INSTRUMENT:
                return "variabili da campionare impostate";
            case TEST_DIGC_BENCH:
                return "generati impulsi su ingressi";
            case TEST_DIGC_WAIT:
                return "attesa del periodo di campionamento";
            case TEST_DIGC_TOTS_READED:
                return "letti valori dei totalizzatori";

            case TEST_DIGC_RESET_1_TOT_1:
                return "effettuato reset del totalizzatore 1";
            case TEST_DIGC_RESET_1_TOT_2:
                return "effettuato reset dei totalizzatore 2";
            case TEST_DIGC_RESET_1_TOT_3:
                return "effettuato reset dei totalizzatore 3";
            case TEST_DIGC_RESET_1_TOT_4:
                return "effettuato reset dei totalizzatore 4";
            case TEST_DIGC_RESET_2_TOT_1:
                return "effettuato reset del totalizzatore 1";
            case TEST_DIGC_RESET_2_TOT_2:
                return "effettuato reset dei totalizzatore 2";
            case TEST_DIGC_RESET_2_TOT_3:
                return "effettuato reset dei totalizzatore 3";
            case TEST_DIGC_RESET_2_TOT_4:
                return "effettuato reset dei totalizzatore 4";

            case TEST_DIGC_TOTS_EVAL:
                return "valutazione esito";


            case TEST_DIGC_RESET_INSTRUMENT:
                return "ingressi digitali disabilitati";

            case TEST_DIGC_RESET_LOG_PERIOD_INSTRUMENT:
                return "reset periodo di campionamento";
            case TEST_DIGC_RESET_LOG_VARS_INSTRUMENT:
                return "reset log strumento";

            case TEST_DIGC_GND:
                return "richiesto stato GND";
            case TEST_DIGC_GND_EVAL:
                return "valutazione esito";

            case CN6_END:
                return "stato finale";

            case CN6_AUX_INIT:
                return "valutazione impostazione aux3-4";

            case TEST_AUX34_RL_STATE_1_BENCH:
                return "letto stato relay su banco";
            case TEST_AUX34_RL_ON_INSTRUMENT:
                return "impostazione relay on su strumento";
            case TEST_AUX34_RL_STATE_2_BENCH:
                return "letto stato relay su banco";
            case TEST_AUX34_RL_OFF_INSTRUMENT:
                return "impostazione relay off su strumento";
            case TEST_AUX34_RL_EVAL:
                return "valutazione esito";

            case TEST_AUX34_DIN56_BENCH_ON:
                return "simulati digitali ON su banco";
            case TEST_AUX34_DIN5_INSTRUMENT:
                return "letto valore digitale 5 su strumento";
            case TEST_AUX34_DIN6_INSTRUMENT:
                return "letto valore digitale 6 su strumento";
            case TEST_AUX34_DIN56_BENCH_OFF:
                return "reset (digitali OFF)";
            case TEST_AUX34_DIN56_EVAL:
                return "valutazione esito";

            case RESULT:
                return "stato finale processo";

            default:
                return "Stato " + searchCode;

        }

    }
}
