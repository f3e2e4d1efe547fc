/*
 * Runs a factory bench test of an instrument board as a chain of numbered states, which
 * BenchStateMachineFactory supplies in a TreeMap keyed by id. Entering a state invokes its
 * pre-request method by reflection. That method usually sends one packet, either to the bench over
 * Bluetooth or to the instrument, and the host activity hands the reply back to manageBTresponse
 * or manageInstrumentResponse. The reply then goes to the state's named store method, after which
 * the state's execute method runs and usually calls goToNextState or goToState to continue.
 * Measured values wait in fields between the store and eval steps, and eval methods turn them into
 * PASS, FAIL, SKIP or LOG lines in five TestReport sections. setConnection must run before any
 * state that reads the connection, the profile or the factory configuration.
 */
package it.galvezo.easysetup.service.kpt.bench;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LoggerNodeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.WifiHelperX;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.ModbusVar;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.connection.bt.BTOperation;
import it.galvezo.easysetup.service.kpt.connection.bt.BTPacket;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.AdvancedSettingsUtil;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;
import it.galvezo.easysetup.util.kpt.LoggerUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Implements AsyncManager only for the modem test. That test's packet exchanger reports progress
 * and completion straight to this object instead of through the activity, so those replies never
 * pass through manageInstrumentResponse.
 */
public class BenchStateMachine implements AsyncManager {

    private enum MethodMode {ENTERING, EXECUTING}

    /**
     * Host screen that carries every outgoing request except the modem test, shows state changes
     * and errors, and supplies the per-test flags that decide which branches run.
     */
    private final BenchActivity activity;
    /**
     * Five report sections indexed by the TR_ constants. resetTestReport builds them, and the eval
     * and skip methods append detail lines to them.
     */
    private TestReport[] testReports;
    private InstrumentConnection mInstrumentConnection;
    private Instrument mInstrument;
    /**
     * Clone of the instrument profile taken in setConnection, before the test states write
     * configuration back into the live profile held by the connection.
     */
    private Profile mCleanInstrumentProfile;
    private FactoryConfig mFactoryConfig;
    private MethodMode mMethodMode;
    /**
     * Operation of the last Bluetooth request. manageBTresponse accepts a reply only when the
     * reply's operation equals this value; any other reply counts as a failure and triggers a
     * retry.
     */
    private BTOperation mCurrentBTOperation;
    private int mCurrentBTRequestId;

    private boolean mLogBenchEnabled;
    private LoggerUtil mLoggerUtil;

    /**
     * Stays false when the test battery is below 12 V or its value cannot be read. evalQuestion
     * then reports the consumption line as SKIP and ignores mConsumptionOk.
     */
    private boolean mConsumptionEvaluated;
    private boolean mConsumptionOk;

    private boolean mHasLed;
    private boolean mPressureOk;
    private boolean mReedOk;

    /**
     * Set by manualCheckInit. When false, evalQuestion reports the REED line and both case lines
     * as SKIP, whatever the related flags hold.
     */
    private boolean mManualCheckExecuted;
    private boolean mCaseClosed;
    private boolean mCaseOpened;
    /**
     * Raw case-sensor reading from MSG_GET_CASE_STATE. evalCaseOpened needs 242 or more, and
     * evalCaseClosed needs 16 or less.
     */
    private int mCaseState;
    /**
     * Counts failed case readings in a row. questionOpenCase and questionCloseCase reset it to 0
     * and set the limit to 5, and the eval methods show the failure dialog once the count passes
     * the limit.
     */
    private int mCaseStateFailCounter;
    private int mCaseStateMaxFails;
    private float mPressure;

    /**
     * Battery reading from the instrument and the nominal voltage from the factory configuration.
     * Their ratio, rounded to four decimals, becomes mCalibBattFactor.
     */
    private double mInstrumentBatteryVoltage;
    private double mNominalBatteryVoltage;
    private float mCalibBattFactor;
    /**
     * True when the instrument reading was zero, NaN or infinite and the factor was forced to 1.
     * evalCalibBatt then reports a read error instead of judging the range.
     */
    private boolean mDummyBatCalFactor;

    /**
     * The last progress message that starts with $56$:, which processBjongModemReport parses.
     */
    private String mModemCsqRMessage;
    /**
     * The last decoded progress message, which processKaptorModemReport parses. mModemLog gathers
     * all decoded messages for the report, without repeating one that equals the message just
     * before it.
     */
    private String mModemLastMessage;
    private String mModemLog;
    private boolean mModemResponseError;

    private boolean mCn2din8;
    private boolean mCn2din9;
    private boolean mCn2rl1on;
    private boolean mCn2rl1off;
    private boolean mCn2Rs485Readed; //true se e' stato letto un valore nel test rs485 standard/flow
    private double mCn2Rs485ReadedValue; //valore letto su RS485 standard/flow
    /**
     * Set by cn2Init when the test battery is not 12 V. evalRs485Test then reports SKIP and does
     * not look at the read value.
     */
    private boolean mCn2Rs485ValueSkipDueToBattery;


    /**
     * Analog calibration counts read back by instrumentStoreCalibVals: zero and max, in current
     * (C) and voltage (V), for analogs 1 and 2. evalCalibAns checks each against a fixed range.
     */
    private int mCalAn1ZeroC;
    private int mCalAn1MaxC;
    private int mCalAn2ZeroC;
    private int mCalAn2MaxC;
    private int mCalAn1ZeroV;
    private int mCalAn1MaxV;
    private int mCalAn2ZeroV;
    private int mCalAn2MaxV;

    /**
     * Totals of the four digital counters TOT1 to TOT4, in that order. A slot keeps its previous
     * value when its field cannot be read.
     */
    private float[] mCn6DigCount = new float[4];
    /**
     * END_INDEX of the instrument log. Zero makes evalAnsLogInfo branch to 551 and evalAnsLogTest
     * report that no log was saved.
     */
    private long mLogRecordEndIndex;
    /**
     * Date of the newest log record seen for each analog. instrumentStoreAnsLog replaces a stored
     * value only with a record strictly later than this date.
     */
    private Date mInstrumentAn1LogDate;
    private Date mInstrumentAn2LogDate;
    private Float mInstrumentAn1Log = null;
    private Float mInstrumentAn2Log = null;
    private boolean mCn6din5;
    private boolean mCn6din6;
    private boolean mCn6rl2on;
    private boolean mCn6rl2off;
    private boolean mCn6gndConnected;

    private boolean mCn4Powered;
    private boolean mCn4rl1on;
    private boolean mCn4rl1off;
    private boolean mCn4rl2on;
    private boolean mCn4rl2off;
    private boolean mCn4din8;
    private boolean mCn4din9;
    private boolean mCn4GndOk;

    private boolean mCn5An1Powered;
    private boolean mCn5An2Powered;

    private InstrumentMessageUtil mInstrumentMessageUtil;

    /**
     * Indexes into testReports. Each section collects the details of one part of the board.
     */
    private final static int TR_SCHEDA = 0;
    private final static int TR_CN5 = 1;
    private final static int TR_CN2 = 2;
    private final static int TR_CN6 = 3;
    private final static int TR_CN4 = 4;

    private float mInstrumentTemp;
    private float mInstrumentHum;
    private float mBenchTemp;
    private float mBenchHum;

    /**
     * Reply failures allowed per state. goToStateREAL resets the count, but re-entries from
     * preRequestMethodFail do not, so a state is entered at most 11 times before error [507] stops
     * the chain.
     */
    private final int MAX_CONNECTION_RETRY = 10;
    private int mConnectionRetry = 0;

    /**
     * Delay in milliseconds before each analog calibration command goes out.
     */
    private final int ANALOGS_DELAY = 250;

    /**
     * Calibration attempts allowed by evalCalibAns. mCalibRetry is incremented before it is
     * compared, so the third failed attempt is final.
     */
    private final int MAX_CALIB_RETRY = 3;
    private int mCalibRetry = 0;

    /**
     * Request id tagged on the modem test packet, so onProcessFinish can recognise that exchange's
     * completion.
     */
    private static final int REQUEST_CMD_TEST_MODEM = 38475;
    /**
     * Modem attempts allowed by evalModem. mModemTestRetry is counted from 1, so a second failed
     * attempt is final.
     */
    private final int MAX_MODEM_TEST_RETRY = 2;
    private int mModemTestRetry = 0;

    /**
     * All states keyed by id. Ids are the numbers passed to goToState, and each state's next id
     * drives goToNextState.
     */
    private TreeMap<Integer, BenchState> mMachineStates;
    /**
     * mCurrentState is the state whose execute method last ran.
     */
    private BenchState mCurrentState = null;
    /**
     * The state whose pre-request is waiting for a reply, whose store method handles that reply.
     * executeState moves it into mCurrentState and clears it.
     */
    private BenchState mEnteringState = null;

    /**
     * Builds the report sections, loads the state table and optional file logging, then starts the
     * chain at state 0. The state-0 pre-request therefore runs inside the constructor, before
     * setConnection can be called.
     */
    public BenchStateMachine(BenchActivity activity) {

        this.activity = activity;

        resetTestReport();

        BenchStateMachineFactory mBenchStateMachineFactory = BenchStateMachineFactory.getInstance();

        mInstrumentMessageUtil = new InstrumentMessageUtil();

        mMachineStates = mBenchStateMachineFactory.getStates();

        AdvancedSettingsUtil advancedSettingsUtil = App.getAdvancedSettingsUtil();
        // File logging is on only when the advanced settings enable it. appendLog checks the same
        // flag, so every log call is a no-op otherwise.
        mLogBenchEnabled = advancedSettingsUtil.isLogBenchEnabled();
        if(mLogBenchEnabled) {
            int logKeepAlive = advancedSettingsUtil.getLogKeepAlive();
            mLoggerUtil = new LoggerUtil((Activity) activity, "bench", logKeepAlive);
        }
        appendLog("");
        appendLog("");
        appendLog("Test init");

        goToState(0);

    }

    /**
     * Writes to the bench log file only when logging is enabled and the logger was created;
     * otherwise the message is dropped.
     */
    private void appendLog(String msg) {
        if(mLogBenchEnabled && mLoggerUtil != null) {
            mLoggerUtil.appendLog(msg);
        }
    }

    /**
     * Replaces all five sections with empty reports, one per TR_ index, each labelled with the
     * connector it covers.
     */
    private void resetTestReport() {
        testReports = new TestReport[5];
        testReports[TR_SCHEDA] = new TestReport("Scheda");
        testReports[TR_CN5] = new TestReport("CN5 Connettore Analogs");
        testReports[TR_CN2] = new TestReport("CN2 Connettore RS485 + AUX12");
        testReports[TR_CN6] = new TestReport("CN6 Connettore Digital input + AUX34");
        testReports[TR_CN4] = new TestReport("CN4 Connettore Relay + Input event");

    }

    /**
     * Stores the connection and its instrument, clones the current profile and loads a fresh
     * FactoryConfig. Every method that reads mInstrumentConnection, mInstrument or mFactoryConfig
     * needs this call first.
     */
    public void setConnection(InstrumentConnection ic) {
        this.mInstrumentConnection = ic;
        mCleanInstrumentProfile = ic.getCurrentProfile().clone();
        this.mInstrument = this.mInstrumentConnection.getInstrument();

        this.mFactoryConfig = FactoryConfig.getNewInstance();
    }

    public TestReport[] getReports() {
        return testReports;
    }

    public BenchState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Follows the current state's next id. A null next id leaves the machine where it is, and no
     * further request is sent.
     */
    private void goToNextState() {
        activity.logMessage("[001] Richiesta passaggio a stato successivo");
        Integer nextStateId = mCurrentState.getNextStateId();
        if (nextStateId != null) {
            goToState(nextStateId);
        }
    }

    /**
     * Public entry for every transition. Normal mode moves at once. Step-by-step mode stops on a
     * modal dialog that shows the id of the current state, not the id of the target.
     */
    public void goToState(final int stateId) {
        appendLog("");
        appendLog("Request to move to the state "+stateId);
        activity.logMessage("[002] Richiesta passaggio a stato "+stateId);
        if (!activity.isStepByStep()) {
            //in modalita' normale passa sempre al prossimo stato (stateId)
            goToStateREAL(stateId);
        } else {
            //in modalita' step-by-step mostra un dialog e aspetta conferma utente per continuare
            final int currStateId = mCurrentState.getId();
            // 'Prossimo' moves once and keeps step-by-step on. The negative button turns
            // step-by-step off through the activity and then moves, so later transitions no longer
            // stop.
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) activity);
            builder.setTitle("Conferma")
                    .setMessage("Fermo allo stato " + currStateId)
                    .setCancelable(false)
                    .setPositiveButton("Prossimo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToStateREAL(stateId);
                        }
                    })
                    .setNegativeButton("Disattiva e completa", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.disableStepByStep();
                            goToStateREAL(stateId);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * Resets the reply-failure count for the new state, then enters it. Retries from
     * preRequestMethodFail call enterState directly so that the count keeps growing.
     */
    public void goToStateREAL(int stateId) {

        //azzera il conteggio dei tentativi per il nuovo stato
        mConnectionRetry = 0;
        enterState(stateId);
    }

    /**
     * Looks the target up and runs its pre-request method. An unknown id reports error [412] and
     * stops the chain, because nothing else moves it on.
     */
    private void enterState(int stateId) {
        mEnteringState = mMachineStates.get(stateId);
        if (mEnteringState == null) {
            appendLog("EnterState - Undefined state id: " + stateId);
            activity.onErrorOccurred("[412] Stato <" + stateId + ">" + " inesistente");
            return;
        }
        // The pre-request method receives the state's stored argument array, so its declared
        // parameter types must match those arguments. It runs on this instance and normally sends
        // a packet whose reply resumes the chain.
        Method method = mEnteringState.getPreRequestMethod();
        if (method != null) {
            Object[] preRequestMethodArgs = mEnteringState.getPreRequestMethodArgs();
            try {
                method.invoke(this, preRequestMethodArgs);
            } catch (IllegalAccessException e) {
                appendLog("[510] EnterState - Reflection exception");
                activity.onErrorOccurred("[510] Reflection exception");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                appendLog("[511] EnterState - Reflection exception");
                activity.onErrorOccurred("[511] Reflection exception");
                e.printStackTrace();
            }
        } else {
            // A state with no pre-request has no round trip and executes at once, in the same
            // call.
            executeState();
        }
    }


    /*
    * Comunicazione attraverso BT con il banco
    */
    private void sendBTPacket(BTOperation operation) throws Exception {
        sendBTPacket(operation, null, 1000);
    }

    private void sendBTPacket(BTOperation operation, int timeout) throws Exception {
        sendBTPacket(operation, null, timeout);
    }

    private void sendBTPacket(BTOperation operation, byte[] data) throws Exception {
        sendBTPacket(operation, data, 1000);
    }

    /**
     * Records the operation before handing the packet to the activity, so that the matching check
     * in manageBTresponse compares against this request. The shorter overloads send no payload and
     * use a 1000 ms timeout.
     */
    private void sendBTPacket(BTOperation operation, byte[] data, int timeout) throws Exception {
        mCurrentBTOperation = operation;
        activity.sendBTPacket(operation, data, timeout);
    }

    /**
     * Handles a matching Bluetooth reply. It finds the state's pre-response method by name and
     * passes it the payload, then executes the state. Class.getMethod finds only public methods,
     * so every bench store method named by a state must be public and take exactly one byte[].
     */
    private void preRequestBenchMethodSuccess(byte[] data) {

        String preResponseMethodName = mEnteringState.getPreResponseMethodName();
        if (preResponseMethodName != null) {
            try {
                Method method = BenchStateMachine.class.getMethod(preResponseMethodName, byte[].class);
                method.invoke(this, data);
                executeState();
            } catch (IllegalAccessException e) {
                activity.onErrorOccurred("[512] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                activity.onErrorOccurred("[513] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                activity.onErrorOccurred("[514] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (Exception e) {
                activity.onErrorOccurred("[515] " + e.getMessage());
                preRequestMethodFail();
            }
        } else {
            executeState();
        }
    }

    /**
     * Counterpart of preRequestBenchMethodSuccess for instrument replies. A store method named by
     * a state must be public and take exactly one AsyncResponse. Without a store name, the state
     * executes directly.
     */
    private void preRequestInstrMethodSuccess(AsyncResponse response) {

        String preResponseMethodName = mEnteringState.getPreResponseMethodName();
        if (preResponseMethodName != null) {
            try {

                    Method method2 = BenchStateMachine.class.getMethod(preResponseMethodName, AsyncResponse.class);
                    method2.invoke(this, response);
                    executeState();

            } catch (IllegalAccessException e) {
                activity.onErrorOccurred("[522] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                activity.onErrorOccurred("[523] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                activity.onErrorOccurred("[524] Reflection exception " + preResponseMethodName);
                e.printStackTrace();
            } catch (Exception e) {
                activity.onErrorOccurred("[525] " + e.getMessage());
                preRequestMethodFail();
            }
        } else {
            executeState();
        }
    }

    /**
     * Counts a failed or mismatched reply and enters the same state again, which runs its
     * pre-request once more. For example, failures 1 to 10 each re-enter, and the 11th reports
     * [507] and re-enters nothing, so the chain stops there.
     */
    private void preRequestMethodFail() {
        mConnectionRetry++;
        activity.logMessage("[307] PreMethodFail (" + mConnectionRetry + ")");
        if (mConnectionRetry > MAX_CONNECTION_RETRY) {

            activity.onErrorOccurred("[507] Troppi tentativi");
        } else {
            enterState(mEnteringState.getId());
        }
    }

    /**
     * Promotes the entering state to current, announces it to the activity, then runs its execute
     * method. Execute methods take no arguments and usually finish by moving to another state.
     */
    private void executeState() {

        // Looks the state up again by the entering state's id. mEnteringState is then cleared, so
        // no pre-response is pending from here on.
        mCurrentState = mMachineStates.get(mEnteringState.getId());

        mEnteringState = null;

        activity.onStateChange(mCurrentState.getId());

        Method method = mCurrentState.getExecuteMethod();
        if (method != null) {

            try {
                method.invoke(this);
            } catch (IllegalAccessException e) {
                appendLog("ExecuteState - Illegal access exception: " + mCurrentState);
                activity.onErrorOccurred("[534] Reflection exception. State id: " + mCurrentState.getId());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                appendLog("ExecuteState - Invocation target exception: " + mCurrentState);
                activity.onErrorOccurred("[535] Reflection exception. State id: " + mCurrentState.getId());
                e.printStackTrace();
            }

        } else {
            // A state without an execute method passes straight to its next id.
            goToNextState();
        }

    }

    //richiamato dalla activity
    public void manageBTresponse(byte[] response) {
        // A reply that cannot be parsed as a BTPacket, or whose operation differs from the last
        // request's, counts as a failure and re-enters the state. Only a matching reply reaches
        // the store method.
        BTPacket packet;
        try {
            packet = new BTPacket(response);
        } catch (Exception e) {
            preRequestMethodFail();
            return;
        }

        byte[] data = packet.getData();
        long responseIdRequest = HexUtil.byteArrayToLongUnsigned(packet.getIdRequest());

        if (packet.getOperation() != mCurrentBTOperation) {
            preRequestMethodFail();
        } else {
            preRequestBenchMethodSuccess(data);
        }

    }

    //richiamato dalla activity
    public void manageInstrumentResponse(AsyncResponse response) {
        // An error response counts as a failure and re-enters the state. Any other response goes
        // to the state's store method, then to its execute method.
        if (response.isError()) {
            preRequestMethodFail();
        } else {
            preRequestInstrMethodSuccess(response);
        }
    }

    /**
     * Writes each section's header line with its overall result, then its details. LOG details
     * print without a result; every other detail has its result appended in brackets.
     */
    public void printResults() {

        for (TestReport tr : testReports) {
            activity.logMessage("");
            activity.logMessage("----------------------------------------------------------");
            StringBuilder sb = new StringBuilder();
            sb.append(tr.getName()).append(" | ").append(tr.getResult());
            activity.logMessage(sb.toString());
            activity.logMessage("----------------------------------------------------------");
            for (DetailResult res : tr.getDetails()) {
                sb = new StringBuilder();
                sb.append(res.getDetail());
                if (res.getResult() != DetailResult.Result.LOG) {
                    sb.append(" [").append(res.getResult()).append("]");
                }
                activity.logMessage(sb.toString());
            }

        }
    }




    /**
     * Tells the bench how AUX 1/2 and AUX 3/4 are wired, as one of four combined commands. Any
     * setting other than the EVENTS value of a pair is treated as relay for that pair.
     */
    public void benchSetAux() {
        int aux12RelayOp = mFactoryConfig.getAux12Setting();
        int aux34RelayOp = mFactoryConfig.getAux34Setting();

        BTOperation op;
        if (aux12RelayOp == FactoryConfig.AUX12_EVENTS) {
            if (aux34RelayOp == FactoryConfig.AUX34_EVENTS) {
                op = BTOperation.CMD_AUX12_EVENT_AUX34_EVENT;
            } else {
                op = BTOperation.CMD_AUX12_EVENT_AUX34_RELAY;
            }
        } else {
            if (aux34RelayOp == FactoryConfig.AUX34_EVENTS) {
                op = BTOperation.CMD_AUX12_RELAY_AUX34_EVENT;
            } else {
                op = BTOperation.CMD_AUX12_RELAY_AUX34_RELAY;
            }
        }


        try {
            sendBTPacket(op);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the real-time variable request after 1000 ms on a Handler bound to the calling
     * thread's looper. Its reply reaches whichever store method the current state names.
     */
    public void instrumentReadRealTimeData() {
        final Operation op = Operation.GET_REGVAR;
        final Structure struct = new EmptyStruct();

        int interval = 1000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.sendInstrumentPacket(op, struct);
            }
        }, interval);
    }


    public void instrumentResetLog() {
        activity.sendInstrumentPacket(Operation.MSG_RESET_LOGINFO, new EmptyStruct());
    }

    /**
     * Waits 65 seconds, or 1 ms when the activity asks to skip waits, then moves on. It sends no
     * request, so no reply handling runs during the wait.
     */
    public void waitLog() {

        int interval = 65000;
        if (activity.skipWait()) {
            interval = 1;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goToNextState();
            }
        }, interval);
    }


    public void instrumentReadLogInfo() {
        activity.sendInstrumentPacket(Operation.MSG_GET_LOGINFO, new EmptyStruct());
    }

    /**
     * Asks for log records starting at index 0. The index is packed as 4 bytes and then passed
     * through HexUtil.littleEndian before it goes into the 4-byte raw payload.
     */
    public void instrumentReadLog() {
        Operation op = Operation.REQ_LOG_FROM_IND;
        Structure struct = new RawStruct(4);
        try {
            byte[] beginIndexLog = HexUtil.longToByteArray(0L, 4);
            struct.setValue("DATA", HexUtil.littleEndian(beginIndexLog), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.sendInstrumentPacket(op, struct);
    }


    /**
     * Picks the pressure path. Test disabled or no sensor in the factory configuration goes to
     * 1018. Logging of pressure already supported by the profile goes to 1012. Otherwise it goes
     * to 1011, where the sensor must first be enabled.
     */
    public void pressureInit() {
        appendLog("");
        appendLog("Init pressure sensor test");
        if (!activity.executePressureTest()) {
            appendLog(" - not to be done: SKIP");
            goToState(1018);
            return;
        }

        boolean isPressureEnabledByLog = FwFunctionAvailabilityUtil.
                supportsPressureEnabledByLog(mInstrumentConnection.getCurrentProfile());

        if (!mFactoryConfig.hasPressure()) {
            appendLog(" - sensor not present: SKIP");
            goToState(1018);

        } else if (isPressureEnabledByLog) {
            appendLog(" - sensor already enabled");
            goToState(1012);
        } else {
            appendLog(" - sensor to be enabled");
            goToState(1011);
        }
    }

    /**
     * Sets EN_SENS_PRES in the live profile's general configuration and sends the whole structure.
     * On an exception nothing is sent and the error is only printed.
     */
    public void instrumentSetupPressure() {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct gcs = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            gcs.setValue("EN_SENS_PRES", true, null);
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the pressure from the real-time reply. The field name comes from VarsUtil for the
     * current profile, and the value must be a Float. A reply with a different operation throws.
     */
    public void instrumentStorePressure(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        VarInfo pressureInfo = varUtil.get(VarsUtil.Var.PRES);

        String fieldName = pressureInfo.getLetturaStructFieldName();
        Object value = responseStruct.getValue(fieldName);

        mPressure = (Float) value;
    }

    /**
     * Asks the operator to confirm the gauge against a window of plus or minus 10 percent. For
     * example, mPressure 2.0 shows 1.800 to 2.200. A NaN or infinite reading fails without a
     * dialog.
     */
    public void questionPressure() {

        float pressureDom = mPressure;
        float pressureMin = 0.9f * pressureDom;
        float pressureMax = 1.1f * pressureDom;

        if (Float.isNaN(pressureDom) || Float.isInfinite(pressureDom)) {
            mPressureOk = false;
            goToNextState();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage("La pressione su manometro è compresa fra " + String.format("%.3f", pressureMin) + " e " + String.format("%.3f", pressureMax) + "?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mPressureOk = true;
                            goToNextState();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mPressureOk = false;
                            goToNextState();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Adds a SKIP detail for the missing pressure sensor and moves on; the section's overall
     * result is not changed.
     */
    public void pressureSkip() {
        testReports[TR_SCHEDA].addDetail("Sensore pressione integrato non presente", DetailResult.Result.SKIP);
        goToNextState();
    }

    /**
     * Reports PASS when the operator confirmed the gauge. Otherwise it reports FAIL, saying
     * whether a finite value disagreed with the gauge or no usable value was read.
     */
    public void evalPressure() {
        if (mPressureOk) {
            testReports[TR_SCHEDA].addDetail("Sensore di pressione integrato", DetailResult.Result.PASS);
        } else {

            StringBuilder sb = new StringBuilder();
            sb.append("Sensore di pressione integrato");

            if (!Float.isNaN(mPressure) && (!Float.isInfinite(mPressure))) {
                sb.append(": valore non corrispondente a riferimento");
            } else {
                sb.append(": valore non letto");
            }

            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.FAIL);
        }
        goToNextState();
    }

    /**
     * Disabled manual checks go to 1050 and clear mManualCheckExecuted, which later turns the REED
     * and case lines into SKIP. Otherwise the flag is set and the chain goes to 1030.
     */
    public void manualCheckInit() {
        appendLog("");
        appendLog("Init manual check test");
        if (!activity.executeManualCheckTest()) {
            appendLog(" - not to be done: SKIP");
            mManualCheckExecuted = false;
            goToState(1050);
            return;
        }
        mManualCheckExecuted = true;
        goToState(1030);
    }


    /**
     * Yes goes to 1026 and No to 1199, so the answer decides which part of the manual checks runs.
     * mHasLed later decides whether the REED answer is judged or skipped.
     */
    public void questionLed() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Lo strumento ha i LED?")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHasLed = true;
                        goToState(1026);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHasLed = false;
                        goToState(1199);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the operator's answer about waking the instrument with a magnet. evalQuestion reports
     * it only when manual checks ran and the instrument has LEDs.
     */
    public void questionReed() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Lo strumento si risveglia avvicinando la calamita al sensore REED?")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mReedOk = true;
                        goToNextState();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mReedOk = false;
                        goToNextState();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes WORKING_MODE 1 into the general configuration and sends it, using the same pattern as
     * the other general-configuration setters.
     */
    public void instrumentSetupWorkingMode() {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct gcs = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            gcs.setValue("WORKING_MODE", 1, null);
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the Wi-Fi link through WifiHelperX and moves on at once, without waiting for any
     * reply.
     */
    public void instrumentDisconnect() {
        WifiHelperX.getInstance((Activity)activity).disconnect();
        goToNextState();
    }



    /**
     * Asks about current draw only when the configured test battery is 12 V or more. If the
     * voltage cannot be read it stays 0.0, so the question is skipped and the result is later
     * SKIP.
     */
    public void questionConsumption() {

        double batteryVoltage = 0.0f;
        try {
            batteryVoltage = mFactoryConfig.getTestBatteryVoltage();
        } catch (Exception e) {
            //nop
        }

        if (batteryVoltage < 12.0) {
            mConsumptionEvaluated = false;
            goToNextState();
        } else {
            mConsumptionEvaluated = true;
            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage("Attendere il passaggio in LowPower.\nIl consumo della scheda è inferiore a 0.09mA (@12Vdc) ?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mConsumptionOk = true;
                            goToNextState();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mConsumptionOk = false;
                            goToNextState();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Copies the OPEN_CASE digital entry of the modal digital configuration, enables its logging,
     * writes the entry back into the live profile's structure and sends it. If any step throws, it
     * returns before sending.
     */
    public void instrumentSetupCaseAlert() {
        appendLog("");
        appendLog("Init case state check");
        ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_DIGITAL_MODAL;
        DigitalModalGeneralCfgStruct gcs;
        try {
            gcs = (DigitalModalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);

            DigitalModalGeneralCfgStruct.Digital openCase = DigitalModalGeneralCfgStruct.Digital.OPEN_CASE;
            int digitalCaseIndex = openCase.getOrdinal();
            DigitalModalCfgStruct subGeneralStruct = new DigitalModalCfgStruct((DigitalModalCfgStruct) gcs.getSubStructure("DIGITAL", digitalCaseIndex));
            subGeneralStruct.setValue("LOG_ENABLED", true, null);

            gcs.setSubStructValues("DIGITAL", subGeneralStruct, digitalCaseIndex);


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
    }

    /**
     * The OK button resets the failure counter to 0 and the limit to 5, then continues, so each
     * case check starts with a full set of automatic retries.
     */
    public void questionOpenCase() {
        appendLog("Confirm open");
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Eseguire simulazione case APERTO e premere OK per proseguire")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appendLog(" - ok");
                        mCaseStateFailCounter = 0;
                        mCaseStateMaxFails = 5;
                        goToNextState();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void questionCloseCase() {
        appendLog("Confirm close");
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Eseguire simulazione case CHIUSO e premere OK per proseguire")
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appendLog(" - ok");
                        mCaseStateFailCounter = 0;
                        mCaseStateMaxFails = 5;
                        goToNextState();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the wait dialog, then asks for the case state after 1.5 seconds. The delay runs on a
     * Handler bound to the calling thread's looper.
     */
    public void instrumentReadCaseState() {
        appendLog("Read case state");
        activity.waitDialog(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appendLog(" - send request");
                activity.sendInstrumentPacket(Operation.MSG_GET_CASE_STATE, new EmptyStruct());
            }
        }, 1500);

    }

    /**
     * Stores the reply bytes as an integer. Any other operation hides the wait dialog and throws.
     */
    public void instrumentStoreCaseState(AsyncResponse response) throws Exception {
        appendLog("Store case state");
        InstrumentPacket packet = (InstrumentPacket) response.getData();

        Operation op = packet.getOperation();

        if (op == Operation.MSG_GET_CASE_STATE) {
            mCaseState = HexUtil.byteArrayToInt(packet.getStructure().getBytes());
            appendLog(" - state: " + mCaseState);
        } else {
            activity.waitDialog(false);
            appendLog(" - invalid response");
            throw new Exception("Response invalid operation");
        }

    }

    /**
     * Readings below 242 count as not open. With the counter starting at 0 and a limit of 5,
     * attempts one to five re-read automatically through 1035 and the sixth shows the failure
     * dialog. In that dialog, OK records the failure and moves on, and Retry zeroes the counter
     * for five more tries. The wait dialog is hidden only on success or OK.
     */
    public void evalCaseOpened() {
        appendLog("Evaluating case open");
        appendLog(" - state: " + mCaseState);
        if (mCaseState < 242) {
            mCaseOpened = false;
            mCaseStateFailCounter++;

            if (mCaseStateFailCounter > mCaseStateMaxFails) {
                appendLog(" - failed");
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
                builder.setTitle(R.string.dialog_confirmation)
                        .setMessage("Test fallito")
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appendLog(" - manual go to next state");
                                activity.waitDialog(false);
                                goToNextState();
                            }
                        })
                        .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appendLog(" - manual retry");
                                mCaseStateFailCounter = 0;
                                goToState(1035);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                appendLog(" - auto retry");
                goToState(1035);
            }

        } else {
            appendLog(" - ok");
            mCaseOpened = true;
            activity.waitDialog(false);
            goToNextState();
        }
    }

    /**
     * Mirror of evalCaseOpened with the bound reversed: readings above 16 count as not closed, and
     * retries go through 1038.
     */
    public void evalCaseClosed() {
        appendLog("Evaluating case close");
        appendLog(" - state: " + mCaseState);
        if (mCaseState > 16) {
            mCaseClosed = false;
            mCaseStateFailCounter++;

            if (mCaseStateFailCounter > mCaseStateMaxFails) {
                appendLog(" - failed");
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
                builder.setTitle(R.string.dialog_confirmation)
                        .setMessage("Test fallito")
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appendLog(" - manual go to next state");
                                activity.waitDialog(false);
                                goToNextState();
                            }
                        })
                        .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appendLog(" - manual retry");
                                mCaseStateFailCounter = 0;
                                goToState(1038);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                appendLog(" - auto retry");
                goToState(1038);
            }

        } else {
            appendLog(" - ok");
            activity.waitDialog(false);
            mCaseClosed = true;
            goToNextState();
        }
    }

    /**
     * Appends four TR_SCHEDA lines in fixed order: REED, board consumption, case opened and case
     * closed. Each becomes SKIP when its check did not run.
     */
    public void evalQuestion() {

        if (false == mManualCheckExecuted) {
            testReports[TR_SCHEDA].addDetail("Sensore REED", DetailResult.Result.SKIP);
        } else {
            if (mHasLed) {
                String s = "Sensore REED";
                if (mReedOk) {
                    testReports[TR_SCHEDA].addDetail(s, DetailResult.Result.PASS);
                } else {
                    testReports[TR_SCHEDA].addDetail(s, DetailResult.Result.FAIL);
                }
            } else {
                String s = "Sensore REED"+" (led non presenti)";
                testReports[TR_SCHEDA].addDetail(s, DetailResult.Result.SKIP);
            }
        }

        if (mConsumptionEvaluated) {
            if (mConsumptionOk) {
                testReports[TR_SCHEDA].addDetail("Consumo scheda (riferimento i < 0.09mA @12Vdc)", DetailResult.Result.PASS);
            } else {
                testReports[TR_SCHEDA].addDetail("Consumo scheda (riferimento i < 0.09mA @12Vdc)", DetailResult.Result.FAIL);
            }
        } else {
            testReports[TR_SCHEDA].addDetail("Consumo scheda (riferimento i < 0.09mA @12Vdc)", DetailResult.Result.SKIP);
        }

        if (false == mManualCheckExecuted) {
            testReports[TR_SCHEDA].addDetail("Rilevamento case aperto", DetailResult.Result.SKIP);
        } else {
            if (mCaseOpened) {
                testReports[TR_SCHEDA].addDetail("Rilevamento case aperto", DetailResult.Result.PASS);
            } else {
                testReports[TR_SCHEDA].addDetail("Rilevamento case aperto", DetailResult.Result.FAIL);
            }
        }

        if (false == mManualCheckExecuted) {
            testReports[TR_SCHEDA].addDetail("Rilevamento case chiuso", DetailResult.Result.SKIP);
        } else {
            if (mCaseClosed) {
                testReports[TR_SCHEDA].addDetail("Rilevamento case chiuso", DetailResult.Result.PASS);
            } else {
                testReports[TR_SCHEDA].addDetail("Rilevamento case chiuso", DetailResult.Result.FAIL);
            }
        }

        goToNextState();
    }


    public void benchReadTH() {
        try {
            sendBTPacket(BTOperation.CMD_READ_TEMP_HUM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 8-byte payload holds two little-endian floats: bytes 0 to 3 are the bench temperature
     * and bytes 4 to 7 the humidity. Any other length throws.
     */
    public void benchStoreTH(byte[] data) throws Exception {
        if (data.length != 8) {
            throw new Exception("Wrong response size. Expected 8, was " + data.length);
        }

        mBenchTemp = ByteBuffer.wrap(new byte[]{data[0], data[1], data[2], data[3]}).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        mBenchHum = ByteBuffer.wrap(new byte[]{data[4], data[5], data[6], data[7]}).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public void instrumentReadTH() {
        activity.sendInstrumentPacket(Operation.GET_REGVAR, new EmptyStruct());
    }

    /**
     * Takes TEMP and UMIDITA from the real-time reply. If either cannot be read, the exception is
     * printed and the earlier values stay. Only a wrong operation throws.
     */
    public void instrumentStoreTH(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() == Operation.GET_REGVAR) {
            Structure responseStruct = packet.getStructure();
            try {
                mInstrumentTemp = (Float) responseStruct.getValue("TEMP");
                mInstrumentHum = (Float) responseStruct.getValue("UMIDITA");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new Exception("Response invalid operation");
        }
    }

    /**
     * Judges the instrument readings against fixed inclusive windows: temperature 15 to 35 and
     * humidity 15 to 90. For example, 35.0 passes and 35.01 fails. The bench readings stored by
     * benchStoreTH are not part of this judgement.
     */
    public void evalTHTest() {

        //TEMPERATURA
        float min = 15f;
        float max = 35f;

        StringBuilder sb = new StringBuilder();
        sb.append("Temperatura misurata: ").append(String.format("%.2f", mInstrumentTemp));
        sb.append("°C - riferimento: ").append(String.format("%.2f", min)).append("-").append(String.format("%.2f", max)).append("°C");

        if (mInstrumentTemp < min || mInstrumentTemp > max) {
            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.FAIL);
        } else {
            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.PASS);
        }

        //UMIDITA
        min = 15;
        max = 90;

        StringBuilder sb2 = new StringBuilder();
        sb2.append("Umidità misurata: ").append(String.format("%.2f", mInstrumentHum));
        sb2.append("% - riferimento: ").append(String.format("%.2f", min)).append("-").append(String.format("%.2f", max)).append("%");

        if (mInstrumentHum < min || mInstrumentHum > max) {
            testReports[TR_SCHEDA].addDetail(sb2.toString(), DetailResult.Result.FAIL);
        } else {
            testReports[TR_SCHEDA].addDetail(sb2.toString(), DetailResult.Result.PASS);
        }

        goToNextState();
    }


    /**
     * Goes to 61 when calibration is enabled and the nominal battery voltage can be read.
     * Otherwise it goes to 68.
     */
    public void calibBattInit() {
        appendLog("");
        appendLog("Init battery calibration");
        if (!activity.executeBatteryCalibration()) {
            appendLog(" - not to be done: SKIP");
            goToState(68);
            return;
        }

        try {
            mNominalBatteryVoltage = mFactoryConfig.getTestBatteryVoltage();
            appendLog(" - nominal battery voltage: " + mNominalBatteryVoltage + "V");
            goToState(61);
        } catch (Exception e) {
            appendLog(" - unable to get nominal battery voltage: SKIP");
            goToState(68);
        }
    }

    public void instrumentReadBatteryVoltage() {
        appendLog(" Read instrument battery voltage");
        activity.sendInstrumentPacket(Operation.GET_REGVAR, new EmptyStruct());
    }

    /**
     * Stores the BATTERIA value. If reading it fails, the previous value stays and the exception
     * is logged; only a wrong operation throws.
     */
    public void instrumentStoreBatteryVoltage(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() == Operation.GET_REGVAR) {
            Structure responseStruct = packet.getStructure();
            try {
                mInstrumentBatteryVoltage = (Float) responseStruct.getValue("BATTERIA");
                appendLog(" - " + mInstrumentBatteryVoltage);
            } catch (Exception e) {
                appendLog(" - exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            appendLog(" - response error");
            throw new Exception("Response invalid operation");
        }
    }

    /**
     * Computes the battery factor as nominal voltage divided by the instrument's reading, writes
     * it into the analog calibration structure and the live profile, and sends the structure. For
     * example, 12.0 V nominal against an 11.5 V reading gives 1.043478, which is rounded below.
     */
    public void instrumentSetBatteryFactor() {
        appendLog("Set battery calibration factor");

        ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_CAL_ANALOG;
        try {
            Profile cp = mInstrumentConnection.getCurrentProfile();
            AnalogCalibrationStruct acs = (AnalogCalibrationStruct) cp.getStructure(currentStruct);

            appendLog(" - initial VBFS (internal): " + acs.getValue("VBFS"));
            appendLog(" - initial VDFS (external): " + acs.getValue("VDFS"));

            // A zero, NaN or infinite reading gives no usable ratio, so the factor is forced to 1 and
            // flagged. evalCalibBatt then reports a read error instead of judging the value.
            if (mInstrumentBatteryVoltage == 0.0 || Double.isInfinite(mInstrumentBatteryVoltage)
                    || Double.isNaN(mInstrumentBatteryVoltage)) {
                mDummyBatCalFactor = true;
                mCalibBattFactor = 1f;
                appendLog(" - calibration factor forced at 1");
            } else {
                mDummyBatCalFactor = false;
                mCalibBattFactor = (float) (mNominalBatteryVoltage / mInstrumentBatteryVoltage);
            }

            appendLog(" - nominal battery voltage: " + mNominalBatteryVoltage);
            appendLog(" - instrument battery voltage: " + mInstrumentBatteryVoltage);
            appendLog(" - calibration factor: " + mCalibBattFactor);

            // Rounds to four decimals by scaling by 10000. For example, 1.043478 becomes 10434.78,
            // which rounds to 10435 and divides back to 1.0435.
            int precision = 4;
            int tmpPrecisionPosition = (int) Math.pow(10, precision);
            mCalibBattFactor = (float) Math.round(mCalibBattFactor * tmpPrecisionPosition) / tmpPrecisionPosition;
            appendLog(" - calibration factor (round): " + mCalibBattFactor);

            // Exactly 3.6 V writes the internal VBFS field, and 12 V or more writes the external
            // VDFS field. Any other nominal voltage, such as 5.0, writes neither field, but the
            // structure is still stored and sent.
            if (mNominalBatteryVoltage == 3.6) {
                appendLog(" - set VBFS (internal) to: " + mCalibBattFactor);
                acs.setValue("VBFS", mCalibBattFactor, null); //valore per tensione interna
            } else if (mNominalBatteryVoltage >= 12) {
                appendLog(" - set VDFS (external) to: " + mCalibBattFactor);
                acs.setValue("VDFS", mCalibBattFactor, null); //valore per tensione esterna
            }

            cp.setStructure(ProfileService.AvailableStructs.CFG_CAL_ANALOG, acs);
            mInstrumentConnection.setCurrentProfile(cp);
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), acs);
            appendLog(" - structure sent to instrument");
        } catch (Exception e) {
            appendLog(" - exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Passes only a factor strictly between 0.9 and 1.1. For example, 1.0435 passes and 1.1000
     * fails. A forced factor always fails, with a read-error note.
     */
    public void evalCalibBatt() {
        appendLog("Evaluation");

        StringBuilder sb = new StringBuilder();
        sb.append("Calibrazione batteria");
        sb.append("\n fattore: ").append(String.format(Locale.US, "%.4f", mCalibBattFactor));
        sb.append("(atteso ").append(String.format(Locale.US, "%.4f", 0.9));
        sb.append(" < f < ").append(String.format(Locale.US, "%.4f", 1.1)).append(")");

        if (mDummyBatCalFactor) {
            appendLog(" - FAIL (error voltage read)");
            sb.append(" * Errore lettura tensione");
            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.FAIL);
        } else if (mCalibBattFactor > 0.9 && mCalibBattFactor < 1.1) {
            appendLog(" - PASS");
            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.PASS);
        } else {
            appendLog(" - FAIL");
            testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.FAIL);
        }
        goToNextState();
    }

    /**
     * Marks the whole TR_SCHEDA section SKIP as well as adding a SKIP line, so this overall result
     * replaces any result set before it.
     */
    public void calibBattSkip() {
        testReports[TR_SCHEDA].setResult(DetailResult.Result.SKIP);
        testReports[TR_SCHEDA].addDetail("Tensione batteria di riferimento non impostata", DetailResult.Result.SKIP);
        goToNextState();
    }


    /**
     * Goes to 88 when the configuration has no modem or the test is disabled. Otherwise it resets
     * the attempt count and goes to 83.
     */
    public void modemInit() {
        appendLog("");
        appendLog("Init modem test");
        if (!mFactoryConfig.hasModem() || !activity.executeModemTest()) {
            appendLog(" - not to be done: SKIP");
            goToState(88);
        } else {
            mModemTestRetry = 0;
            goToState(83);
        }
    }

    /**
     * Clears the message buffers, counts and logs the attempt, then sends CMD_TEST_MODEM through
     * its own exchanger with a 15-second timeout. Progress arrives in onProcessUpdate and
     * completion in onProcessFinish, not through the activity.
     */
    public void instrumentReadModemStats() {
        mModemLog = "";
        mModemLastMessage = "";
        mModemCsqRMessage = "";
        mModemTestRetry++;

        StringBuilder sb = new StringBuilder();
        sb.append("Tentativo test modem ").append(mModemTestRetry);
        testReports[TR_SCHEDA].addDetail(sb.toString(), DetailResult.Result.LOG);

        Operation op = Operation.CMD_TEST_MODEM;
        Structure struct = new EmptyStruct();
        //spedisci la richiesta forzando un timeout di 15 secondi
        InstrumentPacket packet = new InstrumentPacket(REQUEST_CMD_TEST_MODEM, op, mInstrumentConnection.getIdInstrument(), struct);
        StandardPacketExchanger psp = new StandardPacketExchanger.Builder(mInstrumentConnection, this).create();
        psp.sendAndListen(packet, 15000);
    }

    /**
     * Saves a $56$: message for processBjongModemReport, decodes every message, and appends it to
     * mModemLog unless it equals the previous decoded message. For example, receiving A, A, B logs
     * A then B.
     */
    @Override
    public void onProcessUpdate(int i, Object... objects) {
        if (objects.length > 0) {
            String responseLocal = objects[0].toString();
            if (responseLocal.startsWith("$56$:")) {
                mModemCsqRMessage = responseLocal;
            }

            String localMsgLog = mInstrumentMessageUtil.decodeInstrumentMessage(responseLocal);
            if (!localMsgLog.equals(mModemLastMessage)) {
                mModemLog += "\n" + localMsgLog;
            }
            mModemLastMessage = localMsgLog;
        }
    }

    @Override
    public void onProcessCancelled(int requestId) {}

    /**
     * For the modem request, records whether the exchange ended in error and goes to 85 whatever
     * the outcome. Other request ids are ignored.
     */
    @Override
    public void onProcessFinish(AsyncResponse response, int requestId) {
        switch (requestId) {
            case REQUEST_CMD_TEST_MODEM:
                mModemResponseError = response.isError();
                goToState(85);
                break;
        }
    }

    /**
     * Builds the modem report and decides pass or fail. CSQ must be at least 15, so 14.0 fails and
     * 15.0 passes, and R must be 5 or 1. An error response or a parse exception fails the attempt.
     */
    public void evalModem() {
        final double CSQ_MIN_THRESHOLD = 15.0;
        StringBuilder s = new StringBuilder();
        s.append("Esecuzione test modem:");
        s.append(mModemLog);
        boolean testResultOk = true;

        if (mModemResponseError) {
            testResultOk = false;
            testReports[TR_SCHEDA].addDetail(s.toString(), DetailResult.Result.LOG);
        } else {
            try {
                double[] resultData;
                FwInfo fwInfo = mInstrumentConnection.getFwInfo();
                // Chooses the $56$: message parser for the two instrument lines named here when
                // their firmware meets the listed minimum version. All other instruments use the
                // parser for the last decoded message.
                if ((mInstrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) ||
                        (mInstrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0))) {
                    resultData = processBjongModemReport();
                } else {
                    resultData = processKaptorModemReport();
                }

                s.append("\n CSQ: ").append(resultData[0]).append(" (atteso CSQ > ").append(CSQ_MIN_THRESHOLD).append(")");
                testResultOk = true;

                s.append(" - R: ").append(resultData[1]).append(" (atteso 5 o 1)");
                testReports[TR_SCHEDA].addDetail(s.toString(), DetailResult.Result.LOG);

                if (resultData[0] < CSQ_MIN_THRESHOLD) {
                    testResultOk = false;
                }

                if (resultData[1] != 5 && resultData[1] != 1) {
                    testResultOk = false;
                }

            } catch (Exception e) {
                s.append("\n").append(e.getMessage());
                testReports[TR_SCHEDA].addDetail(s.toString(), DetailResult.Result.LOG);
                testResultOk = false;
            }
        }

        // A failed attempt goes back to 83 while fewer than two attempts have run. The first
        // failure retries, and the second records the overall FAIL.
        if (!testResultOk && mModemTestRetry < MAX_MODEM_TEST_RETRY) {
            goToState(83);
        } else {
            DetailResult.Result result = testResultOk ? DetailResult.Result.PASS : DetailResult.Result.FAIL;
            testReports[TR_SCHEDA].addDetail("Esito complessivo test modem", result);
            goToNextState();
        }
    }

    /**
     * Expects the last decoded message to start with "Test modem" and to contain "CSQ:" and "R:".
     * The CSQ text is taken between the two markers, with '-' dropped and ',' turned into '.'. R
     * is the second comma-separated token after "R:". For example, "Test modem CSQ: 20,5 - R: 0,1"
     * gives 20.5 and 1. A part that fails to parse is printed and stays 0.0.
     */
    private double[] processKaptorModemReport() throws Exception {
        if (!mModemLastMessage.startsWith("Test modem")) {
            throw new Exception("Impossibile determinare la corretta stringa finale");
        } else {
            int indexCSQ = mModemLastMessage.indexOf("CSQ:");
            int indexR = mModemLastMessage.indexOf("R:");

            if (indexCSQ == -1 || indexR == -1) {
                throw new Exception("Impossibile determinare CSQ e/o R");
            } else {
                double[] resultData = new double[2];

                int begin_CSQ = indexCSQ + 4;
                int end_CSQ = indexR;
                String csq_str =  mModemLastMessage.substring(begin_CSQ, end_CSQ).trim();
                csq_str = csq_str.replace('-', ' ').trim().replace(',', '.');
                try {
                    resultData[0] = Double.valueOf(csq_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int begin_R = indexR + 2;
                int end_R = mModemLastMessage.length();
                String r_str = mModemLastMessage.substring(begin_R, end_R).trim();
                try {
                    int c = Integer.valueOf(r_str.split(",")[1]);
                    resultData[1] = c;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return resultData;
            }
        }
    }

    /**
     * Splits the $56$: message on '$' and needs at least seven pieces. CSQ is piece 2 with its
     * first and last characters removed, and R is piece 6 after its first two characters. R is the
     * second token when there is a comma, or the only token when there is none. Any parse failure
     * throws with the whole message.
     */
    private double[] processBjongModemReport() throws Exception {
        double[] resultData = new double[2];
//        $13$:$1$:[CSQ:32]$1$:$51$:[OK]$1$:$56$:[+CSQ:17,0]:[+CREG:0,1]$1$:$10$:[07]$1$:$16$:[268]$1$:
        String[] dummy = mModemCsqRMessage.split("\\$");
        if (dummy.length < 7) {
            throw new Exception("Invalid message: " + mModemCsqRMessage);
        } else {
            String value_CSQ = dummy[2].substring(1, dummy[2].length() - 1).trim();
            try {
                resultData[0] = Double.valueOf(value_CSQ);
            } catch (Exception e) {
                throw new Exception("Impossibile determinare CSQ da >" + mModemCsqRMessage + "<");
            }

            String value_R = dummy[6].substring(2).trim();

            try {
                String[] token = value_R.split(",");
                if (token.length == 2) {
                    resultData[1] = Double.valueOf(token[1]);
                } else if (token.length == 1) {
                    resultData[1] = Double.valueOf(token[0]);
                } else {
                    throw new Exception("e");
                }
            } catch (Exception e) {
                throw new Exception("Impossibile determinare R da >" + mModemCsqRMessage + "<");
            }
            return resultData;
        }
    }

    /**
     * Marks the whole TR_SCHEDA section SKIP and adds a line saying the modem is absent.
     */
    public void modemSkip() {
        testReports[TR_SCHEDA].setResult(DetailResult.Result.SKIP);
        testReports[TR_SCHEDA].addDetail("Modem non presente", DetailResult.Result.SKIP);
        goToNextState();
    }


    /**
     * Goes to 510 and resets the calibration attempt count when analogs exist and the CN5 test is
     * enabled; otherwise it goes to 598.
     */
    public void cn5Init() {
        appendLog("");
        appendLog("Init CN5 test");
        if (mFactoryConfig.hasAnalogs() && activity.executeCN5Test()) {
            goToState(510);
            mCalibRetry = 0;
        } else {
            appendLog(" - not to be done: SKIP");
            goToState(598);
        }
    }

    /**
     * Sets both analog channels to the same input type (4-20 mA when the argument is true), turns
     * off the custom curve, sets full scale to 10.0, and sends the analog configuration. The
     * argument comes from the state's stored arguments.
     */
    public void instrumentSetupAnalogCurrentVoltage(Boolean analogsInCurrent) {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_ANALOG;

            AnalogGeneralCfgStruct agcs = (AnalogGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            AnalogCfgStruct subGeneralStruct0 = new AnalogCfgStruct((AnalogCfgStruct) agcs.getSubStructure("ANALOG", 0));
            AnalogCfgStruct subGeneralStruct1 = new AnalogCfgStruct((AnalogCfgStruct) agcs.getSubStructure("ANALOG", 1));

            subGeneralStruct0.setValue("INPUT_4_20", analogsInCurrent, null);
            subGeneralStruct0.setValue("CURVA_CUSTOM", false, null);
            subGeneralStruct0.setValue("FONDO_SCALA", 10.0, null);

            subGeneralStruct1.setValue("INPUT_4_20", analogsInCurrent, null);
            subGeneralStruct1.setValue("CURVA_CUSTOM", false, null);
            subGeneralStruct1.setValue("FONDO_SCALA", 10.0, null);

            agcs.setSubStructValues("ANALOG", subGeneralStruct0, 0);
            agcs.setSubStructValues("ANALOG", subGeneralStruct1, 1);

            activity.sendInstrumentPacket(currentStruct.getOperationSet(), agcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts 4, 12 or 20 mA for analogs 1 and 2, and only 12 mA for code 3. Any other pair logs
     * an error and sends nothing.
     */
    public void benchSetAnalogCurrent(Integer analogCode, Integer value) {
        BTOperation op = null;
        if (analogCode == 1) {
            switch (value) {
                case 4:
                    op = BTOperation.CMD_SET_AN1_4MA;
                    break;
                case 12:
                    op = BTOperation.CMD_SET_AN1_12MA;
                    break;
                case 20:
                    op = BTOperation.CMD_SET_AN1_20MA;
                    break;
                default:
                    break;
            }
        } else if (analogCode == 2) {
            switch (value) {
                case 4:
                    op = BTOperation.CMD_SET_AN2_4MA;
                    break;
                case 12:
                    op = BTOperation.CMD_SET_AN2_12MA;
                    break;
                case 20:
                    op = BTOperation.CMD_SET_AN2_20MA;
                    break;
                default:
                    break;
            }
        } else if (analogCode == 3 && value == 12) {
            op = BTOperation.CMD_SET_ANS_12MA;
        }


        if (op != null) {
            try {
                sendBTPacket(op);
            } catch (Exception e) {
                activity.logMessage("Errore richiesta analogico");
                e.printStackTrace();
            }
        } else {
            activity.logMessage("Errore richiesta analogico");
        }
    }

    /**
     * Accepts 0, 5 or 10 V for analogs 1 and 2 only. Any other pair logs an error and sends
     * nothing.
     */
    public void benchSetAnalogVoltage(Integer analogCode, Integer value) {
        BTOperation op = null;
        if (analogCode == 1) {
            switch (value) {
                case 0:
                    op = BTOperation.CMD_SET_AN1_0V;
                    break;
                case 5:
                    op = BTOperation.CMD_SET_AN1_5V;
                    break;
                case 10:
                    op = BTOperation.CMD_SET_AN1_10V;
                    break;
                default:
                    break;
            }
        } else if (analogCode == 2) {
            switch (value) {
                case 0:
                    op = BTOperation.CMD_SET_AN2_0V;
                    break;
                case 5:
                    op = BTOperation.CMD_SET_AN2_5V;
                    break;
                case 10:
                    op = BTOperation.CMD_SET_AN2_10V;
                    break;
                default:
                    break;
            }
        }

        if (op != null) {
            try {
                sendBTPacket(op);
            } catch (Exception e) {
                activity.logMessage("Errore richiesta analogico");
                e.printStackTrace();
            }
        } else {
            activity.logMessage("Errore richiesta analogico");
        }
    }

    public void instrumentSetAnalogCurrentMin(Integer code) {
        final int calibCode = 3; //calibrazione analogici corrente minimo
        instrumentAnalogCalibration(code, calibCode);
    }

    public void instrumentSetAnalogCurrentMax(Integer code) {
        final int calibCode = 2; //calibrazione analogici corrente massimo
        instrumentAnalogCalibration(code, calibCode);
    }

    public void instrumentSetAnalogVoltageMin(Integer code) {
        final int calibCode = 0; //calibrazione analogici tensione minimo
        instrumentAnalogCalibration(code, calibCode);
    }

    public void instrumentSetAnalogVoltageMax(Integer code) {
        final int calibCode = 1; //calibrazione analogici tensione massimo
        instrumentAnalogCalibration(code, calibCode);
    }


    /**
     * Packs a 2-byte payload, the zero-based channel followed by the calibration code, and sends
     * MSG_CAL_ANALOG after ANALOGS_DELAY. For example, analog 2 at current minimum gives bytes 1
     * and 3.
     */
    private void instrumentAnalogCalibration(int code, int calibCode) {

        final byte[] data = new byte[2];
        data[0] = (byte) (code - 1); //= 0 per analogico 1, = 1 per analogico 2
        data[1] = (byte) calibCode;

        final Operation operation = Operation.MSG_CAL_ANALOG;
        final Structure str = new RawStruct(2);
        try {
            str.setValue("DATA", data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.sendInstrumentPacket(operation, str);
            }
        }, ANALOGS_DELAY);

    }

    public void instrumentReadCalibVals() {
        Operation op = Operation.MSG_GET_CAL_ANALOG;
        Structure str = new EmptyStruct();
        activity.sendInstrumentPacket(op, str);
    }

    /**
     * Copies the eight calibration counts from the reply. A reply with a different operation
     * throws.
     */
    public void instrumentStoreCalibVals(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.MSG_GET_CAL_ANALOG) {
            throw new Exception("Response invalid operation");
        }
        AnalogCalibrationStruct acs = (AnalogCalibrationStruct) packet.getStructure();

        mCalAn1ZeroC = (int) acs.getValue("AI1_LOW_C");
        mCalAn1MaxC = (int) acs.getValue("AI1_HIGH_C");
        mCalAn2ZeroC = (int) acs.getValue("AI2_LOW_C");
        mCalAn2MaxC = (int) acs.getValue("AI2_HIGH_C");
        mCalAn1ZeroV = (int) acs.getValue("AI1_LOW_V");
        mCalAn1MaxV = (int) acs.getValue("AI1_HIGH_V");
        mCalAn2ZeroV = (int) acs.getValue("AI2_LOW_V");
        mCalAn2MaxV = (int) acs.getValue("AI2_HIGH_V");


    }

    /**
     * Logs the attempt and one block per channel and mode, then checks every count against its
     * inclusive range. For example, an AN1 current zero of 12300 passes and 12600 fails. Any
     * out-of-range value fails the whole attempt.
     */
    public void evalCalibAns() {
        mCalibRetry++;
        StringBuilder sb = new StringBuilder();
        sb.append("Tentativo calibrazione ").append(mCalibRetry);
        testReports[TR_CN5].addDetail(sb.toString(), DetailResult.Result.LOG);

        final int AN1_ZERO_LOW_REF = 12000; //12*1000
        final int AN1_ZERO_HIGH_REF = 12500; //12.5*1000
        final int AN1_MAX_LOW_REF = 59000; //14.75*4*1000
        final int AN1_MAX_HIGH_REF = 65000;
        final int AN2_ZERO_LOW_REF = 12000; //12*1000
        final int AN2_ZERO_HIGH_REF = 12500; //12.5*1000
        final int AN2_MAX_LOW_REF = 59000; //14.75*4*1000
        final int AN2_MAX_HIGH_REF = 65000;

        final int AN1_ZERO_LOW_VAL_REF = 0;
        final int AN1_ZERO_HIGH_VAL_REF = 30;
        final int AN1_MAX_LOW_VAL_REF = 64850;
        final int AN1_MAX_HIGH_VAL_REF = 65535;
        final int AN2_ZERO_LOW_VAL_REF = 0;
        final int AN2_ZERO_HIGH_VAL_REF = 30;
        final int AN2_MAX_LOW_VAL_REF = 64850;
        final int AN2_MAX_HIGH_VAL_REF = 65535;


        boolean calibOk = true;

        StringBuilder sb2 = new StringBuilder();
        sb2.append("Calibrazione AN1 in corrente effettuata");
        sb2.append("\n").append(" min: ").append(mCalAn1ZeroC).append(" (atteso ").append(AN1_ZERO_LOW_REF).append(" <= cal <= ").append(AN1_ZERO_HIGH_REF).append(")");
        sb2.append("\n").append(" max: ").append(mCalAn1MaxC).append(" (atteso ").append(AN1_MAX_LOW_REF).append(" <= cal <= ").append(AN1_MAX_HIGH_REF).append(")");
        testReports[TR_CN5].addDetail(sb2.toString(), DetailResult.Result.LOG);
        if (mCalAn1ZeroC < AN1_ZERO_LOW_REF || mCalAn1ZeroC > AN1_ZERO_HIGH_REF ||
                mCalAn1MaxC < AN1_MAX_LOW_REF || mCalAn1MaxC > AN1_MAX_HIGH_REF) {
            calibOk = false;
        }

        StringBuilder sb3 = new StringBuilder();
        sb3.append("Calibrazione AN2 in corrente effettuata");
        sb3.append("\n").append(" min: ").append(mCalAn2ZeroC).append(" (atteso ").append(AN2_ZERO_LOW_REF).append(" <= cal <= ").append(AN2_ZERO_HIGH_REF).append(")");
        sb3.append("\n").append(" max: ").append(mCalAn2MaxC).append(" (atteso ").append(AN2_MAX_LOW_REF).append(" <= cal <= ").append(AN2_MAX_HIGH_REF).append(")");
        testReports[TR_CN5].addDetail(sb3.toString(), DetailResult.Result.LOG);
        if (mCalAn2ZeroC < AN2_ZERO_LOW_REF || mCalAn2ZeroC > AN2_ZERO_HIGH_REF ||
                mCalAn2MaxC < AN2_MAX_LOW_REF || mCalAn2MaxC > AN2_MAX_HIGH_REF) {
            calibOk = false;
        }

        StringBuilder sb4 = new StringBuilder();
        sb4.append("Calibrazione AN1 in tensione effettuata");
        sb4.append("\n").append(" min: ").append(mCalAn1ZeroV).append(" (atteso ").append(AN1_ZERO_LOW_VAL_REF).append(" <= cal <= ").append(AN1_ZERO_HIGH_VAL_REF).append(")");
        sb4.append("\n").append(" max: ").append(mCalAn1MaxV).append(" (atteso ").append(AN1_MAX_LOW_VAL_REF).append(" <= cal <= ").append(AN1_MAX_HIGH_VAL_REF).append(")");
        testReports[TR_CN5].addDetail(sb4.toString(), DetailResult.Result.LOG);
        if (mCalAn1ZeroV < AN1_ZERO_LOW_VAL_REF || mCalAn1ZeroV > AN1_ZERO_HIGH_VAL_REF ||
                mCalAn1MaxV < AN1_MAX_LOW_VAL_REF || mCalAn1MaxV > AN1_MAX_HIGH_VAL_REF) {
            calibOk = false;
        }

        StringBuilder sb5 = new StringBuilder();
        sb5.append("Calibrazione AN2 in tensione effettuata");
        sb5.append("\n").append(" min: ").append(mCalAn2ZeroV).append(" (atteso ").append(AN2_ZERO_LOW_VAL_REF).append(" <= cal <= ").append(AN2_ZERO_HIGH_VAL_REF).append(")");
        sb5.append("\n").append(" max: ").append(mCalAn2MaxV).append(" (atteso ").append(AN2_MAX_LOW_VAL_REF).append(" <= cal <= ").append(AN2_MAX_HIGH_VAL_REF).append(")");
        testReports[TR_CN5].addDetail(sb5.toString(), DetailResult.Result.LOG);
        if (mCalAn2ZeroV < AN2_ZERO_LOW_VAL_REF || mCalAn2ZeroV > AN2_ZERO_HIGH_VAL_REF ||
                mCalAn2MaxV < AN2_MAX_LOW_VAL_REF || mCalAn2MaxV > AN2_MAX_HIGH_VAL_REF) {
            calibOk = false;
        }

        // A failed attempt repeats the calibration from 510 until three attempts have run. The
        // overall result is then recorded once.
        if (!calibOk && mCalibRetry < MAX_CALIB_RETRY) {
            goToState(510);
        } else {
            DetailResult.Result result = calibOk ? DetailResult.Result.PASS : DetailResult.Result.FAIL;
            testReports[TR_CN5].addDetail("Esito complessivo calibrazione", result);
            goToNextState();
        }

    }

    public void instrumentSetupAnsLogPeriod() {
        int logPeriod = 0;
        instrumentSetLogPeriod(logPeriod);
    }

    public void instrumentResetAnsLogPeriod() {
        int logPeriod = 0;
        instrumentSetLogPeriod(logPeriod);
    }

    /**
     * Writes LOG_PERIOD into the general configuration and sends it. Both the setup and reset
     * callers pass 0.
     */
    private void instrumentSetLogPeriod(int logPeriod) {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct gcs = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            gcs.setValue("LOG_PERIOD", logPeriod, null);
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void instrumentSetupAnsLogVars() {
        instrumentSetAnsLogVars(true);
    }

    public void instrumentResetAnsLogVars() {
        instrumentSetAnsLogVars(false);
    }

    /**
     * Flow instruments toggle AN1, AN1I, AN2 and AN2I in the first LOG entry of the general
     * configuration. Standard instruments toggle the LOG flag of the same four variables in the
     * variable-log configuration. Instruments of neither kind send nothing.
     */
    public void instrumentSetAnsLogVars(boolean enable) {
        try {
            if (mInstrument.isFlow()) {
                ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_GENERAL;
                GeneralCfgStruct gcs = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
                int subId = 0;
                LogCfgStruct subGeneralStruct = new LogCfgStruct((LogCfgStruct) gcs.getSubStructure("LOG", subId));
                subGeneralStruct.setValue("AN1", enable, null);
                subGeneralStruct.setValue("AN1I", enable, null);
                subGeneralStruct.setValue("AN2", enable, null);
                subGeneralStruct.setValue("AN2I", enable, null);
                gcs.setSubStructValues("LOG", subGeneralStruct, subId);
                activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);

            } else if (mInstrument.isStnd()) {
                ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_VARLOG;
                VarlogCfgStruct gcs = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
                VarsUtil.Var[] vars = new VarsUtil.Var[]{VarsUtil.Var.AN1, VarsUtil.Var.AN1I, VarsUtil.Var.AN2, VarsUtil.Var.AN2I};

                for (VarsUtil.Var var : vars) {
                    VarCfgStruct subGeneralStruct = (VarCfgStruct) gcs.getSubStructure(var.toString(), null);
                    subGeneralStruct.setValue("LOG", enable, null);
                    gcs.setSubStructValues(var.toString(), subGeneralStruct, null);
                }
                activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores END_INDEX from the log-info reply. A reply with a different operation throws.
     */
    public void instrumentStoreLogInfo(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.MSG_GET_LOGINFO) {
            throw new Exception("Response invalid operation");
        }
        LoggerNodeStruct logInfo = (LoggerNodeStruct) packet.getStructure();
        mLogRecordEndIndex = logInfo.getLongValue("END_INDEX");
    }

    /**
     * An empty log (end index 0) goes to 551; otherwise the chain goes to 547 to read the records.
     */
    public void evalAnsLogInfo() {
        if (mLogRecordEndIndex == 0) {
            goToState(551);
        } else {
            goToState(547);
        }
    }

    /**
     * Cuts the DATA buffer into 10-byte records and keeps, for AN1 and AN2, the value of the
     * newest record by date. Leftover bytes that do not fill a whole record are never parsed; a
     * 25-byte buffer yields two records.
     */
    public void instrumentStoreAnsLog(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_LOG_IND) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        final int recordByteSize = 10;
        byte[] logRecord = new byte[recordByteSize];

        byte[] logBuffer = (byte[]) responseStruct.getValue("DATA");

        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        int an1VarId = varUtil.get(VarsUtil.Var.AN1).getVarLogId();
        int an2VarId = varUtil.get(VarsUtil.Var.AN2).getVarLogId();

        int index = 0;
        for (int i = 0; i < logBuffer.length; i++) {
            logRecord[index] = logBuffer[i];

            // The reused record buffer is parsed only on its tenth byte. The modulo step below
            // then wraps the write index back to 0 for the next record.
            if (index == recordByteSize - 1) {
                //fine record
                LogDataStruct lds = new LogDataStruct();
                lds.setValues(logRecord);
                LogData logData = new LogData(mInstrumentConnection, lds);
                Date logDate = logData.getDate();
                int varId = logData.getVarId();
                byte[] valueRaw = logData.getValue();

                if (varId == an1VarId) {
                    if (mInstrumentAn1LogDate == null || logDate.after(mInstrumentAn1LogDate)) {
                        mInstrumentAn1LogDate = logDate;
                        // The value bytes pass through HexUtil.littleEndian and are read as an
                        // unsigned long. intValue keeps the low 32 bits, and Float.intBitsToFloat
                        // reinterprets them as a float.
                        byte[] valueInverse = HexUtil.littleEndian(valueRaw);
                        long longValue = HexUtil.byteArrayToLongUnsigned(valueInverse);
                        int value = Long.valueOf(longValue).intValue();
                        mInstrumentAn1Log = Float.intBitsToFloat(value);
                    }

                } else if (varId == an2VarId) {
                    if (mInstrumentAn2LogDate == null || logDate.after(mInstrumentAn2LogDate)) {
                        mInstrumentAn2LogDate = logDate;
                        byte[] valueInverse = HexUtil.littleEndian(valueRaw);
                        long longValue = HexUtil.byteArrayToLongUnsigned(valueInverse);
                        int value = Long.valueOf(longValue).intValue();
                        mInstrumentAn2Log = Float.intBitsToFloat(value);
                    }

                }

            }

            index++;
            index %= recordByteSize;
        }

    }

    /**
     * Fails when either analog has no record or the log is empty. Otherwise each logged value is
     * checked against the midpoint of its configured scale, within a tolerance of plus or minus
     * 0.2 percent.
     */
    public void evalAnsLogTest() {

        if (mInstrumentAn1LogDate == null || mInstrumentAn2LogDate == null || mLogRecordEndIndex == 0) {
            testReports[TR_CN5].addDetail("Log dati analogici: nessun log salvato su strumento", DetailResult.Result.FAIL);
            goToNextState();
        } else {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_ANALOG;
            double an1Ref = -100.0;
            double an2Ref = -100;
            try {
                AnalogGeneralCfgStruct gcs = (AnalogGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);

                AnalogCfgStruct subGeneralStruct0 = new AnalogCfgStruct((AnalogCfgStruct) gcs.getSubStructure("ANALOG", 0));
                AnalogCfgStruct subGeneralStruct1 = new AnalogCfgStruct((AnalogCfgStruct) gcs.getSubStructure("ANALOG", 1));

                //ricavo i valori di riferimento dal profilo attuale
                double minRangeAn1 = (double) subGeneralStruct0.getValue("INIZIO_SCALA");
                double maxRangeAn1 = (double) subGeneralStruct0.getValue("FONDO_SCALA");
                double minRangeAn2 = (double) subGeneralStruct1.getValue("INIZIO_SCALA");
                double maxRangeAn2 = (double) subGeneralStruct1.getValue("FONDO_SCALA");

                // The reference is the midpoint of INIZIO_SCALA and FONDO_SCALA. For example, 0.0
                // and 10.0 give 5.0, so with the tolerance below the window is 4.99 to 5.01.
                an2Ref = (minRangeAn2 + maxRangeAn2) / 2;
                an1Ref = (minRangeAn1 + maxRangeAn1) / 2;
            } catch (Exception e) {
                e.printStackTrace();
            }


            double percentageScostamento = 0.002;

            double minAn1 = an1Ref * (1.0 - percentageScostamento);
            double minAn2 = an2Ref * (1.0 - percentageScostamento);
            double maxAn2 = an2Ref * (1.0 + percentageScostamento);

            StringBuilder sb = new StringBuilder();
            sb.append("AN1 misurata: ").append(String.format("%.4f", mInstrumentAn1Log));
            sb.append("mA - riferimento: ").append(String.format("%.4f", an1Ref));
            sb.append("mA (");
            sb.append("+/-").append(percentageScostamento*100);
            sb.append("%)");

            if (mInstrumentAn1Log < minAn1 || mInstrumentAn1Log > an1Ref * (1.0 + percentageScostamento)) {
                testReports[TR_CN5].addDetail(sb.toString(), DetailResult.Result.FAIL);
            } else {
                testReports[TR_CN5].addDetail(sb.toString(), DetailResult.Result.PASS);
            }

            StringBuilder sb2 = new StringBuilder();
            sb2.append("AN2 misurata: ").append(String.format("%.4f", mInstrumentAn2Log));
            sb2.append("mA - riferimento: ").append(String.format("%.4f", an2Ref));
            sb2.append("mA (");
            sb2.append("+/-").append(percentageScostamento*100);
            sb2.append("%)");

            if (mInstrumentAn2Log < minAn2 || mInstrumentAn2Log > maxAn2) {
                testReports[TR_CN5].addDetail(sb2.toString(), DetailResult.Result.FAIL);
            } else {
                testReports[TR_CN5].addDetail(sb2.toString(), DetailResult.Result.PASS);
            }

            goToNextState();
        }
    }

    public void benchAnalogReset() {
        try {
            sendBTPacket(BTOperation.CMD_RESET_ANS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void benchReadAnsAlim() {
        try {
            sendBTPacket(BTOperation.CMD_READ_ALIM_CN5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Two bytes, one per analog supply; only the value 1 counts as powered.
     */
    public void benchStoreAnsAlim(byte[] data) throws Exception {
        if (data.length != 2) {
            throw new Exception("Wrong response size. Expected 2, was " + data.length);
        }

        mCn5An1Powered = (data[0] == 1);
        mCn5An2Powered = (data[1] == 1);
    }


    public void evalAnsAlimTest() {
        if (!mCn5An1Powered) {
            testReports[TR_CN5].addDetail("Verifica alimentazione AN1", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN5].addDetail("Verifica alimentazione AN1", DetailResult.Result.PASS);
        }
        if (!mCn5An2Powered) {
            testReports[TR_CN5].addDetail("Verifica alimentazione AN2", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN5].addDetail("Verifica alimentazione AN2", DetailResult.Result.PASS);
        }

        goToNextState();
    }

    /**
     * TEST SKIP CN5
     */

    public void cn5Skip() {
        // Marks the CN5 section SKIP overall and adds a connector-absent line.
        testReports[TR_CN5].setResult(DetailResult.Result.SKIP);
        testReports[TR_CN5].addDetail("Connettore non presente", DetailResult.Result.SKIP);
        goToNextState();
    }

    /**
     * Goes to 298 without RS485 or when the test is disabled. A test battery of exactly 12 V,
     * which is also the default when it cannot be read, picks 205 for flow instruments or 210 for
     * the others. Any other voltage goes to 250 and flags the reading as skipped.
     */
    public void cn2Init() {
        appendLog("");
        appendLog("Init CN2 test");
        if (!mFactoryConfig.hasRS485() || !activity.executeCN2Test()) {
            appendLog(" - not to be done: SKIP");
            goToState(298);
        } else {
            Instrument instrument = mInstrumentConnection.getCurrentProfile().getInstrument();
            double batteryVoltage = 12.0;
            try {
                batteryVoltage = mFactoryConfig.getTestBatteryVoltage();
            } catch (Exception e) {
                //nop
            }

            if (batteryVoltage == 12.0) {
                if (instrument.isFlow()) {
                    goToState(205);
                } else {
                    goToState(210);
                }
                mCn2Rs485ValueSkipDueToBattery = false;
            } else {
                goToState(250);
                mCn2Rs485ValueSkipDueToBattery = true;
            }

        }
    }

    /**
     * Sets the hardware SENSOR_TYPE to SENSOR_TTFM and sends the hardware configuration;
     * instrumentSetupRs485none writes SENSOR_NONE the same way.
     */
    public void instrumentSetupRs485ttfm() {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_HW;
            HwCfgStruct hcs = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            hcs.setValue("SENSOR_TYPE", HwCfgStruct.SENSOR_TTFM, null); //ttfm
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), hcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void instrumentSetupRs485none() {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_HW;
            HwCfgStruct hcs = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            hcs.setValue("SENSOR_TYPE", HwCfgStruct.SENSOR_NONE, null); //none
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), hcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 2.5 seconds, then goes to 207. It sends no request, so nothing depends on a reply
     * during the wait.
     */
    public void cn2WaitRs485Flow() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goToState(207);
            }
        }, 2500);
    }

    /**
     * Reads the Q variable, converts it through its string form, and keeps only a finite number as
     * a valid reading.
     */
    public void instrumentStoreRs485FlowData(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        VarInfo dataToRead = varUtil.get(VarsUtil.Var.Q);

        String fieldName = dataToRead.getLetturaStructFieldName();
        Object value = responseStruct.getValue(fieldName);

        String strValue = value.toString();
        try {
            mCn2Rs485ReadedValue = Double.valueOf(strValue);
            // An infinite or NaN value counts as no reading. A value that cannot be parsed lands in the
            // catch as "sensore non rilevato".
            mCn2Rs485Readed = !(Double.isInfinite(mCn2Rs485ReadedValue) || Double.isNaN(mCn2Rs485ReadedValue));
        } catch (Exception e) {
            //valore non numerico: sensore non rilevato
            mCn2Rs485ReadedValue = 0;
            mCn2Rs485Readed = false;
        }

    }

    /**
     * Fills Modbus register and variable slot 0 for the test read: slave 1, address 1, function 3,
     * data type index 6, two decimals, logging on. Length, PLC addressing and the alarm flag come
     * from a default ModbusVar.
     */
    public void instrumentSetupRs485var() {

        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_MODBUS;
            ModbusCfgStruct mcs = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            ModbusVar modbusVar = new ModbusVar();

            //portata ttfm
            modbusVar.setSlaveId(1);
            modbusVar.setRegisterAddress(1);
            modbusVar.setLabel("Portata");
            modbusVar.setMeasureUnit("m3/h");
            modbusVar.setDecimalsNumber(2);
            modbusVar.setFunction(3);
            modbusVar.setDataTypeIndex(6);


            ModbusRegisterStruct subGeneralStruct0 = (ModbusRegisterStruct) mcs.getSubStructure("REGISTERS", 0);
            ModbusVarStruct subGeneralStruct1 = (ModbusVarStruct) mcs.getSubStructure("VARS", 0);

            subGeneralStruct1.setValue("LABEL", modbusVar.getLabel(), null);
            subGeneralStruct1.setValue("MEASURE_UNIT", modbusVar.getMeasureUnit(), null);
            subGeneralStruct1.setValue("DECIMALS", modbusVar.getDecimalsNumber(), null);
            subGeneralStruct0.setValue("SLAVE_ID", modbusVar.getSlaveId(), null);
            subGeneralStruct0.setValue("ADDRESS", modbusVar.getRegisterAddress(), null);
            subGeneralStruct0.setValue("ADDR_PLC", modbusVar.isPLC(), null);
            subGeneralStruct1.setValue("ENABLE_ALARM", modbusVar.isErrorEventEnabled(), null);
            subGeneralStruct0.setValue("LEN", modbusVar.getLength(), null);
            subGeneralStruct1.setValue("LOG_ENABLED", true, null);
            subGeneralStruct0.setValue("FUNCTION", modbusVar.getFunction(), null);
            subGeneralStruct0.setValue("DATA_TYPE", modbusVar.getDataTypeIndex(), null);

            mcs.setSubStructValues("REGISTERS", subGeneralStruct0, 0);
            mcs.setSubStructValues("VARS", subGeneralStruct1, 0);

            activity.sendInstrumentPacket(currentStruct.getOperationSet(), mcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets FUNCTION to 0 on register slot 0 and sends the Modbus configuration, leaving the other
     * fields of the slot as they are.
     */
    public void instrumentResetRs485var() {
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_MODBUS;
            ModbusCfgStruct mcs = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);

            //disabilita l'unica variabile modbus usata per il test
            ModbusRegisterStruct subGeneralStruct0 = (ModbusRegisterStruct) mcs.getSubStructure("REGISTERS", 0);
            subGeneralStruct0.setValue("FUNCTION", 0, null);
            mcs.setSubStructValues("REGISTERS", subGeneralStruct0, 0);
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), mcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cn2WaitRs485Stnd() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goToState(212);
            }
        }, 2500);
    }

    /**
     * Takes the first 4 bytes of MODBUS_VARS, passes them through HexUtil.littleEndian and reads a
     * float. Any exception, including a buffer shorter than 4 bytes, counts as no reading with
     * value 0.
     */
    public void instrumentStoreRs485StndData(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        try {
            byte[] tmp = (byte[]) responseStruct.getValue("MODBUS_VARS");
            byte[] tmp2 = Arrays.copyOfRange(tmp, 0, 4);
            byte[] tmp3 = HexUtil.littleEndian(tmp2);
            mCn2Rs485ReadedValue = HexUtil.byteArrayToFloat(tmp3);
            mCn2Rs485Readed = true;
        } catch (Exception e) {
            //caso in cui non riesca a calcolare il byte array a causa di una cattiva configurazione (?)
            mCn2Rs485ReadedValue = 0;
            mCn2Rs485Readed = false;
        }
    }

    /**
     * The battery skip flag wins over the reading. Otherwise a valid reading passes and shows the
     * value with two decimals, and a missing one fails.
     */
    public void evalRs485Test() {
        String rs485Msg;
        if (mCn2Rs485ValueSkipDueToBattery) {
            rs485Msg = "Portata non letta (batteria 3.6V)";
            testReports[TR_CN2].addDetail(rs485Msg, DetailResult.Result.SKIP);
        } else {
            if (mCn2Rs485Readed) {
                rs485Msg = "Portata letta (sensore rilevato) " + String.format("%.2f", mCn2Rs485ReadedValue);
                testReports[TR_CN2].addDetail(rs485Msg, DetailResult.Result.PASS);
            } else {
                rs485Msg = "\nPortata non letta (sensore non rilevato)";
                testReports[TR_CN2].addDetail(rs485Msg, DetailResult.Result.FAIL);
            }
        }
        appendLog(" - " + rs485Msg);
        goToNextState();
    }

    /**
     * The relay setting goes to 260. Any other AUX 1/2 setting is treated as digital inputs 8/9
     * and goes to 270.
     */
    public void cn2AuxInit() {
        appendLog("Check AUX 1/2 function");
        int aux12RelayOp = mFactoryConfig.getAux12Setting();
        if (aux12RelayOp == FactoryConfig.AUX12_RELAY) {
            appendLog(" - relay");
            goToState(260);
        } else {
            appendLog(" - digital 8/9");
            goToState(270);
        }
    }

    public void benchReadAux12relay() {
        try {
            sendBTPacket(BTOperation.CMD_READ_AUX12_RL1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same bench read of RL1 feeds two store methods. This one, used after the relay is
     * closed, expects 1; benchStoreAux12relayOff expects 0. Both need a 1-byte payload.
     */
    public void benchStoreAux12relayOn(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn2rl1on = (data[0] == 1);
    }

    public void benchStoreAux12relayOff(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn2rl1off = (data[0] == 0);
    }

    /**
     * Reports the closing and opening checks of RL1 on CN2 as two separate lines, so one can pass
     * while the other fails.
     */
    public void evalAux12relayTest() {
        if (!mCn2rl1on) {
            testReports[TR_CN2].addDetail("Verifica corretta chiusura RL1 su AUX CN2", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN2].addDetail("Verifica corretta chiusura RL1 su AUX CN2", DetailResult.Result.PASS);
        }
        if (!mCn2rl1off) {
            testReports[TR_CN2].addDetail("Verifica corretta apertura RL1 su AUX CN2", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN2].addDetail("Verifica corretta apertura RL1 su AUX CN2", DetailResult.Result.PASS);
        }
        goToNextState();
    }

    /**
     * Turns the bench's AUX 1/2 event signal on or off, so the instrument's event inputs can be
     * read afterwards.
     */
    public void benchSetAux12event(Boolean isOn) {
        BTOperation op;
        if (isOn) {
            op = BTOperation.CMD_SET_AUX12_EVENT_ON;
        } else {
            op = BTOperation.CMD_SET_AUX12_EVENT_OFF;
        }
        try {
            sendBTPacket(op);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the DIEV1 and DIEV2 variables as floats; only exactly 1 counts as an active input.
     */
    public void instrumentStoreAux12Din89event(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        VarInfo dataDiev1 = varUtil.get(VarsUtil.Var.DIEV1);
        VarInfo dataDiev2 = varUtil.get(VarsUtil.Var.DIEV2);

        Object valueDiev1 = responseStruct.getValue(dataDiev1.getLetturaStructFieldName());
        Object valueDiev2 = responseStruct.getValue(dataDiev2.getLetturaStructFieldName());

        mCn2din8 = (float) valueDiev1 == 1;
        mCn2din9 = (float) valueDiev2 == 1;
    }

    public void evalAux12eventTest() {
        if (!mCn2din8) {
            testReports[TR_CN2].addDetail("Verifica evento digitale 1 (din8) su AUX CN2", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN2].addDetail("Verifica evento digitale 1 (din8) su AUX CN2", DetailResult.Result.PASS);
        }
        if (!mCn2din9) {
            testReports[TR_CN2].addDetail("Verifica evento digitale 2 (din9) su AUX CN2", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN2].addDetail("Verifica evento digitale 2 (din9) su AUX CN2", DetailResult.Result.PASS);
        }
        goToNextState();
    }

    /**
     * TEST SKIP CN2
     */

    public void cn2Skip() {
        // Marks the CN2 section SKIP overall and adds a connector-absent line.
        testReports[TR_CN2].setResult(DetailResult.Result.SKIP);
        testReports[TR_CN2].addDetail("Connettore non presente", DetailResult.Result.SKIP);
        goToNextState();
    }

    /**
     * Goes to 610 when the configuration has digitals and the CN6 test is enabled; otherwise it
     * goes to 698.
     */
    public void cn6Init() {
        appendLog("");
        appendLog("Init CN6 test");
        if (mFactoryConfig.hasDigitals() && activity.executeCN6Test()) {
            goToState(610);
        } else {
            appendLog(" - not to be done: SKIP");
            goToState(698);
        }
    }

    /**
     * Enables all four counters with an increment of 1.0, no averaging and one direction only, and
     * sets a scale factor of 1.0 only when the profile supports it. The whole structure is sent
     * once after the loop.
     */
    public void instrumentSetupDigitalCounter() {
        appendLog("");
        appendLog("Setup digitals");
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER;
            DigitalGeneralCfgStruct gcs = (DigitalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            DigitalCfgStruct subGeneralStruct;
            boolean supportScaleFactor = FwFunctionAvailabilityUtil.supportsDigitalScaleFactor(mInstrumentConnection.getCurrentProfile());

            for (int i = 0; i < 4; i++) {

                subGeneralStruct = new DigitalCfgStruct((DigitalCfgStruct) gcs.getSubStructure("DIGITAL", i));
                subGeneralStruct.setValue("COUNTER_ENABLED", true, null);
                subGeneralStruct.setValue("INCR", 1.0, null);
                subGeneralStruct.setValue("AVERAGE", 0, null); //media
                subGeneralStruct.setValue("BIDIRECTIONAL", false, null);
                if (supportScaleFactor) {
                    subGeneralStruct.setValue("SCALE_FACTOR", 1.0f, null); //fattore di scala
                }

                gcs.setSubStructValues("DIGITAL", subGeneralStruct, i);
            }
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
        } catch (Exception e) {
            appendLog(e.getMessage());
            e.printStackTrace();
        }
    }

    public void instrumentSetupDigcLogPeriod() {
        int logPeriod = 0;
        instrumentSetLogPeriod(logPeriod);
    }

    public void instrumentResetDigcLogPeriod() {
        int logPeriod = 0;
        instrumentSetLogPeriod(logPeriod);
    }

    public void instrumentSetupDigcLogVars() {
        instrumentSetDigcLogVars(true);
    }

    public void instrumentResetDigcLogVars() {
        instrumentSetDigcLogVars(false);
    }

    /**
     * Same split as the analog log setter: flow instruments use the first LOG entry (D1T to D4T),
     * and standard instruments use TOT1 to TOT4 in the variable-log configuration.
     */
    public void instrumentSetDigcLogVars(boolean enable) {
        appendLog("");
        appendLog("Set digital log (" + enable + ")");
        try {
            if (mInstrument.isFlow()) {
                ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_GENERAL;
                GeneralCfgStruct gcs = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
                int subId = 0;
                LogCfgStruct subGeneralStruct = new LogCfgStruct((LogCfgStruct) gcs.getSubStructure("LOG", subId));
                subGeneralStruct.setValue("D1T", enable, null);
                subGeneralStruct.setValue("D2T", enable, null);
                subGeneralStruct.setValue("D3T", enable, null);
                subGeneralStruct.setValue("D4T", enable, null);
                gcs.setSubStructValues("LOG", subGeneralStruct, subId);
                activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);

            } else if (mInstrument.isStnd()) {
                ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_VARLOG;
                VarlogCfgStruct gcs = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
                VarsUtil.Var[] vars = new VarsUtil.Var[]{VarsUtil.Var.TOT1, VarsUtil.Var.TOT2, VarsUtil.Var.TOT3, VarsUtil.Var.TOT4};

                for (VarsUtil.Var var : vars) {
                    VarCfgStruct subGeneralStruct = (VarCfgStruct) gcs.getSubStructure(var.toString(), null);
                    subGeneralStruct.setValue("LOG", enable, null);
                    gcs.setSubStructValues(var.toString(), subGeneralStruct, null);
                }
                activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
            }
        } catch (Exception e) {
            appendLog(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Disables the four counters with an increment of 0.0 and keeps the scale factor at 1.0 where
     * the profile supports it.
     */
    public void instrumentResetDigitalCounter() {
        appendLog("");
        appendLog("Reset digital counter");
        try {
            ProfileService.AvailableStructs currentStruct = ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER;
            DigitalGeneralCfgStruct gcs = (DigitalGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(currentStruct);
            DigitalCfgStruct subGeneralStruct;

            boolean supportScaleFactor = FwFunctionAvailabilityUtil.supportsDigitalScaleFactor(mInstrumentConnection.getCurrentProfile());

            for (int i = 0; i < 4; i++) {

                subGeneralStruct = new DigitalCfgStruct((DigitalCfgStruct) gcs.getSubStructure("DIGITAL", i));
                subGeneralStruct.setValue("COUNTER_ENABLED", false, null);
                subGeneralStruct.setValue("INCR", 0.0, null);
                subGeneralStruct.setValue("AVERAGE", 0, null);
                subGeneralStruct.setValue("BIDIRECTIONAL", false, null);
                if (supportScaleFactor) {
                    subGeneralStruct.setValue("SCALE_FACTOR", 1.0f, null); //fattore di scala
                }

                gcs.setSubStructValues("DIGITAL", subGeneralStruct, i);
            }
            activity.sendInstrumentPacket(currentStruct.getOperationSet(), gcs);
        } catch (Exception e) {
            appendLog(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends MSG_CLR_DIG_CNT with the totalizer number as a single byte. The number comes from the
     * state's stored arguments.
     */
    public void instrumentResetDigcTotes(Integer totalizer) {
        Operation op = Operation.MSG_CLR_DIG_CNT;

        Structure str = new RawStruct(1);
        try {
            byte[] data = HexUtil.longToByteArray(totalizer, 1);
            str.setValues(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.sendInstrumentPacket(op, str);
    }


    /**
     * Uses a 12.5-second timeout instead of the default 1000 ms for the bench's counter-writing
     * command.
     */
    public void benchWriteDigc() {

        try {
            sendBTPacket(BTOperation.CMD_WRITE_DIG_COUNTERS, 12500); //12.5 secondi
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills mCn6DigCount from TOT1 to TOT4. A field that fails to read keeps its earlier value
     * instead of aborting the other three.
     */
    public void instrumentStoreDigcData(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());

        final VarInfo[] dataToRead = new VarInfo[4];
        dataToRead[0] = varUtil.get(VarsUtil.Var.TOT1);
        dataToRead[1] = varUtil.get(VarsUtil.Var.TOT2);
        dataToRead[2] = varUtil.get(VarsUtil.Var.TOT3);
        dataToRead[3] = varUtil.get(VarsUtil.Var.TOT4);

        for (int i = 0; i < dataToRead.length; i++) {
            VarInfo vi = dataToRead[i];
            try {
                String fieldName = vi.getLetturaStructFieldName();
                Object value = responseStruct.getValue(fieldName);
                mCn6DigCount[i] = (float) value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A counter passes only when it is positive and an exact multiple of 150. For example, 300
     * passes, while 0 and 225 fail.
     */
    public void evalDigcTest() {

        float refValue = 150.0f;

        for (int i = 0; i < mCn6DigCount.length; i++) {
            float c = mCn6DigCount[i];

            StringBuilder s = new StringBuilder();
            s.append("Verifica totale contatore digitale ").append(i + 1);
            s.append(" - letto: ").append(c);
            s.append(" - atteso multiplo di: ").append(refValue);

            if (c > 0 && c % refValue == 0) {
                testReports[TR_CN6].addDetail(s.toString(), DetailResult.Result.PASS);
            } else {
                testReports[TR_CN6].addDetail(s.toString(), DetailResult.Result.FAIL);
            }
        }

        goToNextState();
    }

    public void benchReadDicgGnd() {

        try {
            sendBTPacket(BTOperation.CMD_READ_GND_CN6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One byte; only the value 1 counts as ground connected.
     */
    public void benchStoreDicgGnd(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn6gndConnected = (data[0] == 1);
    }


    public void evalDigcGndTest() {
        if (!mCn6gndConnected) {
            testReports[TR_CN6].addDetail("Verifica connessione polo GND", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN6].addDetail("Verifica connessione polo GND", DetailResult.Result.PASS);
        }
        goToNextState();
    }

    /**
     * The relay setting goes to 660. Any other AUX 3/4 setting is treated as digital inputs 5/6
     * and goes to 670.
     */
    public void cn6AuxInit() {
        appendLog("Check AUX 3/4 function");
        int aux34RelayOp = mFactoryConfig.getAux34Setting();
        if (aux34RelayOp == FactoryConfig.AUX34_RELAY) {
            appendLog(" - relay");
            goToState(660);
        } else {
            appendLog(" - digital 5/6");
            goToState(670);
        }
    }

    /**
     * Sends MSG_SET_RELAY with two bytes, 1 for closed and 0 for open, for relay 1 and relay 2 in
     * that order. Both values come from the state's stored arguments.
     */
    public void instrumentSetRelay(Boolean relay1, Boolean relay2) {
        final Operation operation = Operation.MSG_SET_RELAY;
        final Structure str = new RawStruct(2);
        try {
            byte[] value = new byte[2];
            if (relay1) {
                value[0] = 1;
            } else {
                value[0] = 0;
            }
            if (relay2) {
                value[1] = 1;
            } else {
                value[1] = 0;
            }

            str.setValue("DATA", value, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.sendInstrumentPacket(operation, str);
    }

    public void benchReadAux34relay() {
        try {
            sendBTPacket(BTOperation.CMD_READ_AUX34_RL2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used after RL2 is closed: expects 1. benchStoreAux34relayOff expects 0 for the open state.
     * Both need a 1-byte payload.
     */
    public void benchStoreAux34relayOn(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn6rl2on = (data[0] == 1);
    }

    public void benchStoreAux34relayOff(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn6rl2off = (data[0] == 0);
    }


    public void evalAux34relayTest() {
        if (!mCn6rl2on) {
            testReports[TR_CN6].addDetail("RL2 su AUX CN6 - Verifica corretta chiusura", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN6].addDetail("RL2 su AUX CN6 - Verifica corretta chiusura", DetailResult.Result.PASS);
        }
        if (!mCn6rl2off) {
            testReports[TR_CN6].addDetail("RL2 su AUX CN6 - Verifica corretta apertura", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN6].addDetail("RL2 su AUX CN6 - Verifica corretta apertura", DetailResult.Result.PASS);
        }
        goToNextState();
    }


    public void benchSetAux34event(Boolean isOn) {
        BTOperation op;
        if (isOn) {
            op = BTOperation.CMD_SET_AUX34_EVENT_ON;
        } else {
            op = BTOperation.CMD_SET_AUX34_EVENT_OFF;
        }
        try {
            sendBTPacket(op);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Input 5 has its own request. Input 6 is read from the real-time variables by
     * instrumentStoreAux34Din6event.
     */
    public void instrumentReadAux34Din5event() {
        Operation operation = Operation.MSG_GET_DIGIN_5;
        Structure structure = new EmptyStruct();
        activity.sendInstrumentPacket(operation, structure);
    }

    /**
     * Reads the reply bytes as an integer; only exactly 1 counts as active.
     */
    public void instrumentStoreAux34Din5event(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.MSG_GET_DIGIN_5) {
            throw new Exception("Response invalid operation");
        }

        mCn6din5 = HexUtil.byteArrayToInt(packet.getStructure().getBytes()) == 1;
    }

    public void instrumentStoreAux34Din6event(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }

        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        VarInfo dataDiev3 = varUtil.get(VarsUtil.Var.DIEV3);

        Object valueDiev3 = responseStruct.getValue(dataDiev3.getLetturaStructFieldName());

        mCn6din6 = (float) valueDiev3 == 1;
    }

    public void evalAux34eventTest() {
        if (!mCn6din5) {
            testReports[TR_CN6].addDetail("Verifica cambio modalità (din5) su AUX CN6", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN6].addDetail("Verifica cambio modalità (din5) su AUX CN6", DetailResult.Result.PASS);
        }
        if (!mCn6din6) {
            testReports[TR_CN6].addDetail("Verifica evento digitale 3 (din6) su AUX CN6", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN6].addDetail("Verifica evento digitale 3 (din6) su AUX CN6", DetailResult.Result.PASS);
        }
        goToNextState();
    }


    /**
     * TEST SKIP CN6
     */

    public void cn6Skip() {
        // Marks the CN6 section SKIP overall and adds a connector-absent line.
        testReports[TR_CN6].setResult(DetailResult.Result.SKIP);
        testReports[TR_CN6].addDetail("Connettore non presente", DetailResult.Result.SKIP);
        goToNextState();
    }


    /**
     * Goes to 420 when the configuration has relays and the CN4 test is enabled; otherwise it goes
     * to 498.
     */
    public void cn4Init() {
        appendLog("");
        appendLog("Init CN4 test");
        if (mFactoryConfig.hasRele() && activity.executeCN4Test()) {
            goToState(420);
        } else {
            appendLog(" - not to be done: SKIP");
            goToState(498);
        }
    }


    public void benchReadCn4BattExt() {
        try {
            sendBTPacket(BTOperation.CMD_READ_BATT_CN4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void benchStoreCn4BattExt(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn4Powered = (data[0] == 1);
    }


    /**
     * Reports SKIP below 4 V, including when the voltage cannot be read and stays 0.0. Otherwise
     * it passes only when the bench saw power.
     */
    public void evalCn4BattExtTest() {

        double batteryVoltage = 0.0f;
        try {
            batteryVoltage = mFactoryConfig.getTestBatteryVoltage();
        } catch (Exception e) {
            //nop
        }

        if (batteryVoltage < 4.0) {
            testReports[TR_CN4].addDetail("Verifica connessione polo Batt Ext", DetailResult.Result.SKIP);
        } else if (!mCn4Powered) {
            testReports[TR_CN4].addDetail("Verifica connessione polo Batt Ext", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica connessione polo Batt Ext", DetailResult.Result.PASS);
        }

        goToNextState();
    }


    public void benchReadCn4Gnd() {
        try {
            sendBTPacket(BTOperation.CMD_READ_GND_CN4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void benchStoreCn4Gnd(byte[] data) throws Exception {
        if (data.length != 1) {
            throw new Exception("Wrong response size. Expected 1, was " + data.length);
        }
        mCn4GndOk = (data[0] == 1);
    }

    public void evalCn4GndTest() {
        if (!mCn4GndOk) {
            testReports[TR_CN4].addDetail("Verifica connessione polo GND", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica connessione polo GND", DetailResult.Result.PASS);
        }
        goToNextState();
    }

    public void benchReadCn4relay() {
        try {
            sendBTPacket(BTOperation.CMD_READ_RLS_CN4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Two bytes, for RL1 and RL2. The closed check wants 1 in both, and benchStoreCn4relayOff
     * wants 0 in both.
     */
    public void benchStoreCn4relayOn(byte[] data) throws Exception {
        if (data.length != 2) {
            throw new Exception("Wrong response size. Expected 2, was " + data.length);
        }
        mCn4rl1on = (data[0] == 1);
        mCn4rl2on = (data[1] == 1);
    }

    public void benchStoreCn4relayOff(byte[] data) throws Exception {
        if (data.length != 2) {
            throw new Exception("Wrong response size. Expected 2, was " + data.length);
        }
        mCn4rl1off = (data[0] == 0);
        mCn4rl2off = (data[1] == 0);
    }


    /**
     * Writes four separate lines, closing and opening for each relay, so every relay state is
     * judged on its own.
     */
    public void evalCn4relayTest() {
        if (!mCn4rl1on) {
            testReports[TR_CN4].addDetail("Verifica corretta chiusura RL1 su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica corretta chiusura RL1 su CN4", DetailResult.Result.PASS);
        }
        if (!mCn4rl1off) {
            testReports[TR_CN4].addDetail("Verifica corretta apertura RL1 su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica corretta apertura RL1 su CN4", DetailResult.Result.PASS);
        }
        if (!mCn4rl2on) {
            testReports[TR_CN4].addDetail("Verifica corretta chiusura RL2 su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica corretta chiusura RL2 su CN4", DetailResult.Result.PASS);
        }
        if (!mCn4rl2off) {
            testReports[TR_CN4].addDetail("Verifica corretta apertura RL2 su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica corretta apertura RL2 su CN4", DetailResult.Result.PASS);
        }
        goToNextState();
    }


    public void benchSetCn4event(Boolean isOn) {
        BTOperation op;
        if (isOn) {
            op = BTOperation.CMD_SET_CN4_EVENT_ON;
        } else {
            op = BTOperation.CMD_SET_CN4_EVENT_OFF;
        }
        try {
            sendBTPacket(op);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same DIEV1 and DIEV2 read as the CN2 event test, but the results go to the CN4 flags.
     */
    public void instrumentStoreCn4Din89event(AsyncResponse response) throws Exception {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        if (packet.getOperation() != Operation.GET_REGVAR) {
            throw new Exception("Response invalid operation");
        }
        Structure responseStruct = packet.getStructure();
        VarsUtil varUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
        VarInfo dataDiev1 = varUtil.get(VarsUtil.Var.DIEV1);
        VarInfo dataDiev2 = varUtil.get(VarsUtil.Var.DIEV2);

        Object valueDiev1 = responseStruct.getValue(dataDiev1.getLetturaStructFieldName());
        Object valueDiev2 = responseStruct.getValue(dataDiev2.getLetturaStructFieldName());

        mCn4din8 = (float) valueDiev1 == 1;
        mCn4din9 = (float) valueDiev2 == 1;
    }

    public void evalCn4eventTest() {
        if (!mCn4din8) {
            testReports[TR_CN4].addDetail("Verifica evento digitale 1 (din8) su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica evento digitale 1 (din8) su CN4", DetailResult.Result.PASS);
        }
        if (!mCn4din9) {
            testReports[TR_CN4].addDetail("Verifica evento digitale 2 (din9) su CN4", DetailResult.Result.FAIL);
        } else {
            testReports[TR_CN4].addDetail("Verifica evento digitale 2 (din9) su CN4", DetailResult.Result.PASS);
        }
        goToNextState();
    }

    /**
     * TEST SKIP CN4
     */

    public void cn4Skip() {
        // Marks the CN4 section SKIP overall and adds a connector-absent line.
        testReports[TR_CN4].setResult(DetailResult.Result.SKIP);
        testReports[TR_CN4].addDetail("Connettore non presente", DetailResult.Result.SKIP);
        goToNextState();
    }


    /**
     * Callbacks the host screen provides. Outgoing packets go through it, and it must pass replies
     * back through manageBTresponse and manageInstrumentResponse for the chain to continue.
     */
    public interface BenchActivity {
        void logMessage(String msg);

        void disableStepByStep();

        boolean isStepByStep();

        /**
         * When true, waitLog shortens its 65-second pause to 1 ms.
         */
        boolean skipWait();

        /**
         * Shows or hides the blocking wait dialog used during the case-state reads.
         */
        void waitDialog(boolean state);

        boolean executeGeneralTest();

        boolean executePressureTest();

        boolean executeManualCheckTest();

        boolean executeBatteryCalibration();

        boolean executeModemTest();

        boolean executeCN2Test();

        boolean executeCN4Test();

        boolean executeCN5Test();

        boolean executeCN6Test();

        /**
         * The reply is expected back through manageInstrumentResponse, where it reaches the store
         * method of the state that is entering.
         */
        void sendInstrumentPacket(Operation op, Structure structure);

        /**
         * Called from executeState with the id of the state about to run its execute method.
         */
        void onStateChange(int newStateId);

        /**
         * Receives error messages prefixed with a bracketed code. The machine moves no further on
         * its own after reporting one from enterState or preRequestMethodFail.
         */
        void onErrorOccurred(String msg);

        /**
         * The reply is expected back through manageBTresponse, which checks its operation against
         * the one recorded in sendBTPacket.
         */
        void sendBTPacket(BTOperation operation, byte[] data, int timeout) throws Exception;
    }
}
