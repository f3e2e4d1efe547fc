/*
 * Edits the RS485 Doppler sensor settings of the connected instrument's current profile. onCreate
 * registers the general, sensor, varlog and, when allowed, RS485 KDO structures in
 * mManagedStrustures as an actual and a saved copy each, and keeps working copies of the SENSOR
 * and GEOMETRY substructures. updateFieldsFromData copies values into the widgets;
 * updateDataFromFields reads them back, folds the substructures into the sensor structure,
 * rewrites the varlog measure units and stores everything in mActualProfile. An offset wizard
 * dialog polls live readings once a second through readRealTimeData and onProcessFinish until
 * mReadDisabled is set. save asks for confirmation before storing an offset outside -30..30.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.CustomPipeCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeometryCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.Rs485KdoStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KptRs485DopplerActivity extends ActivityConfig {

    private Spinner spnMeasurementSystem;
    private Spinner spnVolumeMu;
    private Spinner spnTimeMu;

    private Spinner spnTipoLivello;
    private Spinner spnTipoSensore;
    private Spinner spnSalinita;

    private EditText edtOffset;
    private ImageView imgOffsetWizard;
    private EditText edtDeposito;
    private EditText edtPosDalFondo;
    private EditText edtLivelloCritico;
    private CheckBox chkLivelloCritico;
    private EditText edtDampInContinuo;

    private EditText edtPermanence;
    private EditText edtMinVelocity;
    private EditText edtMaxVelocity;
    private Spinner spnFlowDirection;
    private EditText edtTriggerLevel;
    private EditText edtKsif;
    private CheckBox chkKsif;
    private EditText edtStrickerLvl;
    private EditText edtCampioniKsIf;
    private EditText edtIdraulicFactor;
    private EditText edtVelocityFactor;

    private Spinner spnTipoGeometria;
    /**
     * Parallel arrays of four dimension rows: index i of edtDims, txtDims and txtUms is one row
     * (value, label, unit), and showDims shows the first N rows for the chosen geometry.
     */
    private EditText[] edtDims;
    private TextView[] txtDims;
    private TextView[] txtUms;
    private Button btnGeometriaCustom;
    private ImageView imgForma;
    private CheckBox chkTuboPieno;

    private ArrayAdapter<String> adpTipoGeometria;
    private ArrayAdapter<String> adpTipoLivello;
    private ArrayAdapter<String> adpTipoSensore;
    private ArrayAdapter<String> adpSalinita;
    /**
     * Created once in onCreate and reused by each showOffsetWizard call, which sets its title and
     * buttons again each time.
     */
    private KptRs485DopplerOffsetWizardDialog mKptRs485DopplerOffsetWizardDialog;
    /**
     * Unit and decimal count of the L1 varlog entry, read in onCreate; mDopplerDecimals sets the
     * precision of the live values, e.g. 2 gives the format "%.2f".
     */
    private String mDopplerMu;
    private int mDopplerDecimals;

    private ImageView imgToggleAdvanced;
    private View layoutAdvanced;

    /**
     * Indexes returned by mManagedStrustures.addStructures, used to fetch the actual or saved copy
     * of each registered structure.
     */
    private int mGeneralStructIndex;
    private int mSensorGeneralStructIndex;
    private int mVarlogStructIndex;
    /**
     * Stays -100 when the RS485 KDO structure is not registered, that is when the instrument is
     * not a Bjong flow and the firmware is older than 1.3.0.
     */
    private int mRs485KdoStructIndex;

    /**
     * Request code sent with each live read and matched in onProcessFinish to recognise its
     * replies.
     */
    private final int REQUEST_READ_REAL_TIME_DATA = 206;
    private final Handler mRefreshHandler = new Handler();
    /**
     * Delay in milliseconds between a reply (or error) and the next live read.
     */
    private final int mRefreshTime = 1000;
    /**
     * OFFSET taken from the saved sensor structure when the wizard opens; onProcessFinish
     * subtracts it, divided by 1000, from each MIX1 reading.
     */
    private long mCurrentOffset;
    /**
     * Point limit passed to the custom pipe activity.
     */
    private int mMaxNumeroPunti = 32;
    /**
     * Stops the polling loop: readRealTimeData sends nothing and onProcessFinish schedules nothing
     * while it is true. onPause and both wizard buttons set it; showOffsetWizard clears it.
     */
    private boolean mReadDisabled;
    /**
     * Set just before opening the custom pipe activity so onResume runs validate once on return.
     */
    private boolean mNeedValidation;
    /**
     * Working copies of the substructures; updateDataFromFields edits them and writes them back
     * into the actual sensor structure.
     */
    private CustomPipeCfgStruct mActualCustomPipeCfgStruct;
    private SensorCfgStruct mActualSensorCfgStruct;
    private GeometryCfgStruct mActualGeometryCfgStruct;
    /**
     * Set by setFormError and cleared by clearFormErrors; while true goBack refuses to leave the
     * screen.
     */
    private boolean mHasValidationError;

    /**
     * Spinner positions 0 to 6 are the same PIPE_TYPE codes used in updateDataFromFields and
     * updateDimValuesGui, so the three switches must stay in step. Position 6 shows no dimension
     * rows and makes the custom geometry button visible.
     */
    private class GeometriaOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            switch (pos) {
                case 0:
                    imgForma.setImageResource(R.drawable.geom_circle);
                    showDims("D");
                    break;

                case 1:
                    imgForma.setImageResource(R.drawable.geom_square);
                    showDims("B", "H");
                    break;

                case 2:
                    imgForma.setImageResource(R.drawable.geom_trap);
                    showDims("B1", "B2", "H1", "H2");
                    break;

                case 3:
                    imgForma.setImageResource(R.drawable.geom_ushape);
                    showDims("D", "H");
                    break;

                case 4:
                    imgForma.setImageResource(R.drawable.geom_ovo3n);
                    showDims("D");
                    break;

                case 5:
                    imgForma.setImageResource(R.drawable.geom_ovo3m);
                    showDims("D");
                    break;

                case 6:
                    imgForma.setImageResource(R.drawable.geom_custom);
                    showDims();
                    break;

                default:
                    Log.e(this.getClass().getSimpleName(), "WTF");
            }
            // Runs after the rows are labelled so the visible slots show the stored dimensions for
            // the newly selected shape.
            updateDimValuesGui();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_doppler);
        // Starts false so the first onResume does not validate; only goToCustomPipeActivity sets
        // it.
        mNeedValidation = false;

        spnMeasurementSystem = (Spinner) findViewById(R.id.spnMeasurementSystem);
        spnVolumeMu = (Spinner) findViewById(R.id.spnVolumeMu);
        spnTimeMu = (Spinner) findViewById(R.id.spnTimeMu);

        spnTipoLivello = (Spinner) findViewById(R.id.spnTipoLivello);
        spnTipoSensore = (Spinner) findViewById(R.id.spnTipoSensoreRS485);
        spnSalinita = (Spinner) findViewById(R.id.spnSalinita);

        edtOffset = (EditText) findViewById(R.id.edtOffset);
        imgOffsetWizard = (ImageView) findViewById(R.id.imgOffsetWizard);
        edtDeposito = (EditText) findViewById(R.id.edtDeposito);
        edtPosDalFondo = (EditText) findViewById(R.id.edtPosDalFondo);
        edtLivelloCritico = (EditText) findViewById(R.id.edtLivelloCritico);
        chkLivelloCritico = (CheckBox) findViewById(R.id.chkLivelloCritico);
        edtDampInContinuo = (EditText) findViewById(R.id.edtDampInContinuo);

        edtPermanence = (EditText) findViewById(R.id.edtPermanence);
        edtMinVelocity = (EditText) findViewById(R.id.edtMinVelocity);
        edtMaxVelocity = (EditText) findViewById(R.id.edtMaxVelocity);
        spnFlowDirection = (Spinner) findViewById(R.id.spnFlowDirection);
        edtTriggerLevel = (EditText) findViewById(R.id.edtTriggerLvl);
        edtKsif = (EditText) findViewById(R.id.edtKsif);
        chkKsif = (CheckBox) findViewById(R.id.chkKsif);
        edtStrickerLvl = (EditText) findViewById(R.id.edtStricklerLvl);
        edtCampioniKsIf = (EditText) findViewById(R.id.edtCampioniKsIf);
        edtIdraulicFactor = (EditText) findViewById(R.id.edtIdraulicFactor);
        edtVelocityFactor = (EditText) findViewById(R.id.edtVelocityFactor);

        spnTipoGeometria = (Spinner) findViewById(R.id.spnTipoGeometria);
        imgForma = (ImageView) findViewById(R.id.imgForma);
        chkTuboPieno = (CheckBox) findViewById(R.id.chkTuboPieno);

        imgToggleAdvanced = (ImageView) findViewById(R.id.imgToggleAdvanced);
        layoutAdvanced = findViewById(R.id.layoutAdvanced);

        mKptRs485DopplerOffsetWizardDialog = new KptRs485DopplerOffsetWizardDialog(this);

        // The advanced section starts hidden; setFormError expands it when an error lands on one
        // of its fields.
        collapseAdvanced();

        // Lets each spinner take focus when touched.
        spnMeasurementSystem.setFocusableInTouchMode(true);
        spnVolumeMu.setFocusableInTouchMode(true);
        spnTimeMu.setFocusableInTouchMode(true);
        spnTipoLivello.setFocusableInTouchMode(true);
        spnTipoSensore.setFocusableInTouchMode(true);
        spnFlowDirection.setFocusableInTouchMode(true);
        spnSalinita.setFocusableInTouchMode(true);
        spnTipoGeometria.setFocusableInTouchMode(true);

        edtDims = new EditText[]{
                (EditText) findViewById(R.id.edtDim1),
                (EditText) findViewById(R.id.edtDim2),
                (EditText) findViewById(R.id.edtDim3),
                (EditText) findViewById(R.id.edtDim4)
        };

        txtDims = new TextView[]{
                (TextView) findViewById(R.id.txtDim1),
                (TextView) findViewById(R.id.txtDim2),
                (TextView) findViewById(R.id.txtDim3),
                (TextView) findViewById(R.id.txtDim4)
        };
        txtUms = new TextView[]{
                (TextView) findViewById(R.id.txtUm1),
                (TextView) findViewById(R.id.txtUm2),
                (TextView) findViewById(R.id.txtUm3),
                (TextView) findViewById(R.id.txtUm4)
        };
        btnGeometriaCustom = (Button) findViewById(R.id.btnGeometriaCustom);

        // All dimension rows, the custom button and the shape image start hidden or blank until
        // the geometry spinner's listener fires for the loaded PIPE_TYPE.
        for (int i = 0; i < edtDims.length; i++) {
            edtDims[i].setVisibility(View.INVISIBLE);
            txtDims[i].setVisibility(View.INVISIBLE);
            txtUms[i].setVisibility(View.INVISIBLE);
        }
        btnGeometriaCustom.setVisibility(View.INVISIBLE);
        imgForma.setImageResource(android.R.color.transparent);

        imgToggleAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdvanced();
            }
        });

        imgOffsetWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffsetWizard();
            }
        });

        spnTipoLivello.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTipoLivelloGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spnTipoGeometria.setOnItemSelectedListener(new GeometriaOnItemSelectedListener());

        chkLivelloCritico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStriklerGui();
            }
        });

        chkKsif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCoeffStriklerGui();
            }
        });

        // Firmware older than 1.3.0 has no permanence, velocity limits, flow direction or
        // hydraulic and velocity factors; updateFieldsFromData and updateDataFromFields skip these
        // fields on the same firmware test.
        if (mInstrumentConnection.getFwInfo().isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
            findViewById(R.id.txtPermanence).setVisibility(View.GONE);
            findViewById(R.id.txtPermanenceMu).setVisibility(View.GONE);
            edtPermanence.setVisibility(View.GONE);

            findViewById(R.id.txtMinVelocity).setVisibility(View.GONE);
            findViewById(R.id.txtMinVelocityMu).setVisibility(View.GONE);
            edtMinVelocity.setVisibility(View.GONE);

            findViewById(R.id.txtMaxVelocity).setVisibility(View.GONE);
            findViewById(R.id.txtMaxVelocityMu).setVisibility(View.GONE);
            edtMaxVelocity.setVisibility(View.GONE);

            findViewById(R.id.txtFlowDirection).setVisibility(View.GONE);
            spnFlowDirection.setVisibility(View.GONE);

            findViewById(R.id.txtIdraulicFactor).setVisibility(View.GONE);
            edtIdraulicFactor.setVisibility(View.GONE);
            findViewById(R.id.txtVelocityFactor).setVisibility(View.GONE);
            edtVelocityFactor.setVisibility(View.GONE);
        }


        // Each structure is registered with two separate copies, the actual one the form edits and
        // the saved one, plus its operation set. If any step throws, the trace is printed and
        // later fields in the block stay unset.
        try {

            ProfileService.AvailableStructs availableStruct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStruct);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalCfgStruct), new GeneralCfgStruct(generalCfgStruct), availableStruct.getOperationSet());

            availableStruct = ProfileService.AvailableStructs.CFG_SENSOR;
            SensorGeneralCfgStruct sensorGeneralCfgStruct = (SensorGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStruct);
            mSensorGeneralStructIndex = mManagedStrustures.addStructures(new SensorGeneralCfgStruct(sensorGeneralCfgStruct), new SensorGeneralCfgStruct(sensorGeneralCfgStruct), availableStruct.getOperationSet());

            // Sentinel index kept when the RS485 KDO structure is not available.
            mRs485KdoStructIndex = -100;
            // Registered for Bjong flow instruments or firmware 1.3.0 and later;
            // updateDataFromFields stores it into the profile under the same test.
            if (mInstrumentConnection.getInstrument().isBjongFlow() || mInstrumentConnection.getFwInfo().isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
                availableStruct = ProfileService.AvailableStructs.CFG_RS485_KDO;
                Rs485KdoStruct rs485KdoCfgStruct = (Rs485KdoStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStruct);
                mRs485KdoStructIndex = mManagedStrustures.addStructures(new Rs485KdoStruct(rs485KdoCfgStruct), new Rs485KdoStruct(rs485KdoCfgStruct), availableStruct.getOperationSet());
            }

            availableStruct = ProfileService.AvailableStructs.CFG_VARLOG;
            VarlogCfgStruct varlogCfgStruct = (VarlogCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStruct);
            mVarlogStructIndex = mManagedStrustures.addStructures(new VarlogCfgStruct(varlogCfgStruct), new VarlogCfgStruct(varlogCfgStruct), availableStruct.getOperationSet());

            // The L1 entry of the varlog structure supplies the unit and decimal count used to
            // format the live readings.
            VarCfgStruct l1VarLogStruct = (VarCfgStruct) varlogCfgStruct.getSubStructure(VarsUtil.Var.L1.name(), null);
            mDopplerMu = (String) l1VarLogStruct.getValue("UM");
            mDopplerDecimals = (Integer) l1VarLogStruct.getValue("N_DECIMALI");

            // Copy constructors give this screen its own SENSOR and GEOMETRY instances, detached
            // from the current profile's objects.
            mActualSensorCfgStruct = new SensorCfgStruct((SensorCfgStruct) sensorGeneralCfgStruct.getSubStructure("SENSOR", null));
            mActualGeometryCfgStruct = new GeometryCfgStruct((GeometryCfgStruct) sensorGeneralCfgStruct.getSubStructure("GEOMETRY", null));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the try block failed, so the widgets are filled with whatever was loaded.
        updateFieldsFromData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the default save parameters on every resume, undoing the mode 2 and disabled
        // timing validation set by doClick before opening the custom pipe screen.
        setDefaultSaveParams();

        try {
            // Reloads CUSTOM_PIPE from the current profile on each resume and writes it into both
            // the actual and the saved sensor structure, so both copies hold the points edited in
            // the custom pipe activity.
            ProfileService.AvailableStructs availableStruct = ProfileService.AvailableStructs.CFG_SENSOR;
            SensorGeneralCfgStruct sensorGeneralCfgStruct = (SensorGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStruct);
            mActualCustomPipeCfgStruct = new CustomPipeCfgStruct((CustomPipeCfgStruct) sensorGeneralCfgStruct.getSubStructure("CUSTOM_PIPE", null));
            mManagedStrustures.getActualStructure(mSensorGeneralStructIndex).setSubStructValues("CUSTOM_PIPE", mActualCustomPipeCfgStruct, null);
            mManagedStrustures.getSavedStructure(mSensorGeneralStructIndex).setSubStructValues("CUSTOM_PIPE", mActualCustomPipeCfgStruct, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared before validate so returning again without a new trip to the custom pipe screen
        // does not validate twice.
        if (mNeedValidation) {
            Log.d("control", "Validate");
            mNeedValidation = false;
            validate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the live-read loop: a read already posted on mRefreshHandler returns early and no
        // further read is scheduled.
        mReadDisabled = true;
    }



    @Override
    protected void updateDataFromFields() throws Exception {
        // Unit fields go to the general structure by index; most sensor fields go to the working
        // substructure copies, while CRT_LEVEL and SEL_CRT_LEVEL go straight into the sensor
        // general structure.
        updateDataValue(spnMeasurementSystem, "MEAS_SYSTEM", mGeneralStructIndex);
        updateDataValue(spnVolumeMu, "VOLUME_MEAS_UNIT", mGeneralStructIndex);
        updateDataValue(spnTimeMu, "TIME_MEAS_UNIT", mGeneralStructIndex);


        updateDataValue(spnTipoLivello, "TYPE_LVL", mActualSensorCfgStruct);
        updateDataValue(spnTipoSensore, "SENS_TYPE", mActualSensorCfgStruct);
        updateDataValue(spnSalinita, "IND_SAL", mActualSensorCfgStruct);

        updateDataValue(edtOffset, "OFFSET", mActualSensorCfgStruct);
        updateDataValue(edtDeposito, "DEPOS", mActualSensorCfgStruct);
        updateDataValue(edtPosDalFondo, "POS", mActualSensorCfgStruct);
        updateDataValue(edtLivelloCritico, "CRT_LEVEL", mSensorGeneralStructIndex);
        updateDataValue(chkLivelloCritico, "SEL_CRT_LEVEL", mSensorGeneralStructIndex);
        // As in updateFieldsFromData, the choice between DAMP_INCONTINUO and DAMPING depends on
        // firmware version alone.
        if (mInstrumentConnection.getFwInfo().isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
            updateDataValue(edtDampInContinuo, "DAMP_INCONTINUO", mActualSensorCfgStruct);
        } else {
            updateDataValue(edtDampInContinuo, "DAMPING", mRs485KdoStructIndex);

            updateDataValue(spnFlowDirection, "DIRECTION", mActualSensorCfgStruct);
            updateDataValue(edtIdraulicFactor, "IDRAULIC_FACTOR", mActualGeometryCfgStruct);
            updateDataValue(edtVelocityFactor, "VELOCITY_FACTOR", mActualGeometryCfgStruct);

            updateDataValue(edtPermanence, "PERMANENCE", mRs485KdoStructIndex);
            updateDataValue(edtMinVelocity, "V_MIN", mRs485KdoStructIndex);
            updateDataValue(edtMaxVelocity, "V_MAX", mRs485KdoStructIndex);
        }
        // Fields written for every firmware version.
        updateDataValue(edtTriggerLevel, "TRIG_LVL", mActualSensorCfgStruct);
        updateDataValue(edtKsif, "KSIF", mActualGeometryCfgStruct);
        updateDataValue(chkKsif, "KSIF_CALC_EN", mActualSensorCfgStruct);
        updateDataValue(spnTipoGeometria, "PIPE_TYPE", mActualGeometryCfgStruct);
        updateDataValue(chkTuboPieno, "FULL_PIPE", mActualGeometryCfgStruct);
        updateDataValue(edtStrickerLvl, "STRK_LVL", mActualSensorCfgStruct);
        updateDataValue(edtCampioniKsIf, "MGL_STEP_TODO", mActualSensorCfgStruct);



        // Derives geometry values from the dimension slots. Case 0 with diameter 125 gives RADIUS
        // 62.5 and HEIGHT round(125.0) = 125; cases 4 and 5 with 125 give RADIUS 62.5 and HEIGHT
        // round(187.5) = 188. Case 6 writes nothing, its shape comes from CUSTOM_PIPE. An empty or
        // non-numeric diameter makes Double.valueOf throw, and the exception leaves this method.
        switch ((Integer) mActualGeometryCfgStruct.getValue("PIPE_TYPE")) {

            case 0:
                double radiusC = Double.valueOf(edtDims[0].getText().toString()) / 2.0;
                int heightC = (int) Math.round(2.0 * radiusC);

                mActualGeometryCfgStruct.setValue("RADIUS", radiusC, null);
                mActualGeometryCfgStruct.setValue("HEIGHT", heightC, null);
                break;

            case 1:
                updateDataValue(edtDims[0], "GBASE", mActualGeometryCfgStruct);
                updateDataValue(edtDims[1], "HEIGHT", mActualGeometryCfgStruct);
                break;

            case 2:
                updateDataValue(edtDims[0], "B_MINOR", mActualGeometryCfgStruct);
                updateDataValue(edtDims[1], "B_MAJOR", mActualGeometryCfgStruct);
                updateDataValue(edtDims[2], "HEIGHT", mActualGeometryCfgStruct);
                updateDataValue(edtDims[3], "TOT_HEIGHT", mActualGeometryCfgStruct);
                break;

            case 3:
                double radius = Double.valueOf(edtDims[0].getText().toString()) / 2.0;

                mActualGeometryCfgStruct.setValue("RADIUS", radius, null);
                updateDataValue(edtDims[1], "HEIGHT", mActualGeometryCfgStruct);
                break;

            case 4:
            case 5:
                double radiusO3 = Double.valueOf(edtDims[0].getText().toString()) / 2.0;
                int heightO3 = (int) Math.round(3.0 * radiusO3);

                mActualGeometryCfgStruct.setValue("RADIUS", radiusO3, null);
                mActualGeometryCfgStruct.setValue("HEIGHT", heightO3, null);
                break;

            case 6:
                break;

            default:
                Log.e(this.getClass().getSimpleName(), getString(R.string.err_general));
        }

        // Only after this step do the working substructures reach the actual sensor structure;
        // without it the edits to SENSOR and GEOMETRY would not be stored in the profile.
        try {
            mManagedStrustures.getActualStructure(mSensorGeneralStructIndex).setSubStructValues("SENSOR", mActualSensorCfgStruct, null);
            mManagedStrustures.getActualStructure(mSensorGeneralStructIndex).setSubStructValues("GEOMETRY", mActualGeometryCfgStruct, null);
            mManagedStrustures.getActualStructure(mSensorGeneralStructIndex).setSubStructValues("CUSTOM_PIPE", mActualCustomPipeCfgStruct, null);



            // Varlog units follow the general settings: Q1 becomes volume unit, "/", time unit
            // (volume "A" and time "B" give "A/B"), V1 is fixed to "m/s", L1 and LS1 use the
            // length unit and T1 the temperature unit.
            GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex);
            String lenghtUm = generalCfgStruct.getLenghtMu();
            String volumeUm = generalCfgStruct.getVolumeMu();
            String timeUm = generalCfgStruct.getTimeMu();
            String tempUm = generalCfgStruct.getTempMu();

            HashMap<String, String> varlogUMs = new HashMap<>();
            varlogUMs.put(VarsUtil.Var.Q1.name(), volumeUm + "/" + timeUm);
            varlogUMs.put(VarsUtil.Var.V1.name(), "m/s");
            varlogUMs.put(VarsUtil.Var.L1.name(), lenghtUm);
            varlogUMs.put(VarsUtil.Var.LS1.name(), lenghtUm);
            varlogUMs.put(VarsUtil.Var.T1.name(), tempUm);

            // Each entry fetches its varlog substructure from the actual varlog structure, sets UM
            // and writes it back under the same key.
            for (Map.Entry<String, String> varlogUM : varlogUMs.entrySet()) {
                String varlogKey = varlogUM.getKey();
                String varlogValue = varlogUM.getValue();

                VarCfgStruct varLogStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varlogKey, null);
                varLogStruct.setValue("UM", varlogValue, null);
                mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varlogKey, varLogStruct, null);
            }

            // Stores the actual structures in mActualProfile; the RS485 KDO structure only under
            // the test used to register it in onCreate.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_SENSOR, mManagedStrustures.getActualStructure(mSensorGeneralStructIndex));
            if (mInstrumentConnection.getInstrument().isBjongFlow() || mInstrumentConnection.getFwInfo().isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
                mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_RS485_KDO, mManagedStrustures.getActualStructure(mRs485KdoStructIndex));
            }
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_VARLOG, mManagedStrustures.getActualStructure(mVarlogStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateFieldsFromData() {

        // Mirrors updateDataFromFields field by field, with the same structure targets and the
        // same firmware test, so a field read here is written back to the same place.
        updateSpinner(spnMeasurementSystem, "MEAS_SYSTEM", mGeneralStructIndex);
        updateSpinner(spnVolumeMu, "VOLUME_MEAS_UNIT", mGeneralStructIndex);
        updateSpinner(spnTimeMu, "TIME_MEAS_UNIT", mGeneralStructIndex);



        updateSpinner(spnTipoLivello, "TYPE_LVL", mActualSensorCfgStruct);
        updateSpinner(spnTipoSensore, "SENS_TYPE", mActualSensorCfgStruct);
        updateSpinner(spnSalinita, "IND_SAL", mActualSensorCfgStruct);

        updateTextAsInt(edtOffset, "OFFSET", mActualSensorCfgStruct);
        updateTextAsInt(edtDeposito, "DEPOS", mActualSensorCfgStruct);
        updateTextAsInt(edtPosDalFondo, "POS", mActualSensorCfgStruct);
        updateTextAsLong(edtLivelloCritico, "CRT_LEVEL", mSensorGeneralStructIndex);
        updateCheckbox(chkLivelloCritico, "SEL_CRT_LEVEL", mSensorGeneralStructIndex);
        if (mInstrumentConnection.getFwInfo().isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
            updateTextAsInt(edtDampInContinuo, "DAMP_INCONTINUO", mActualSensorCfgStruct);
        } else {
            updateTextAsInt(edtDampInContinuo, "DAMPING", mRs485KdoStructIndex);

            updateSpinner(spnFlowDirection, "DIRECTION", mActualSensorCfgStruct);
            updateTextAsDouble (edtIdraulicFactor, "IDRAULIC_FACTOR", mActualGeometryCfgStruct);
            updateTextAsDouble (edtVelocityFactor, "VELOCITY_FACTOR", mActualGeometryCfgStruct);

            updateTextAsInt(edtPermanence, "PERMANENCE", mRs485KdoStructIndex);
            updateTextAsInt(edtMinVelocity, "V_MIN", mRs485KdoStructIndex);
            updateTextAsInt(edtMaxVelocity, "V_MAX", mRs485KdoStructIndex);
        }
        updateTextAsInt( edtTriggerLevel, "TRIG_LVL", mActualSensorCfgStruct );
        updateTextAsDouble(edtKsif, "KSIF", mActualGeometryCfgStruct);
        updateCheckbox(chkKsif, "KSIF_CALC_EN", mActualSensorCfgStruct);
        updateSpinner(spnTipoGeometria, "PIPE_TYPE", mActualGeometryCfgStruct);
        updateCheckbox(chkTuboPieno, "FULL_PIPE", mActualGeometryCfgStruct);
        updateTextAsInt( edtStrickerLvl, "STRK_LVL", mActualSensorCfgStruct );
        updateTextAsInt( edtCampioniKsIf, "MGL_STEP_TODO", mActualSensorCfgStruct );



        // Runs after the values are loaded so the enabled states follow the just-loaded level type
        // and check boxes.
        updateGui();
    }

    private void updateGui() {
        updateTipoLivelloGui();
        updateStriklerGui();
        updateCoeffStriklerGui();
    }

    private void updateTipoLivelloGui() {
        // Trigger level is editable only when level type position 2 is selected.
        boolean enableCorrectionFactor = (spnTipoLivello.getSelectedItemPosition() == 2);
        edtTriggerLevel.setEnabled(enableCorrectionFactor);
    }

    /**
     * Unchecking critical level disables and unchecks KSIF calculation, then passes true so the
     * Strickler level and sample count fields are disabled as well.
     */
    private void updateStriklerGui() {
        boolean enableKsIf = chkLivelloCritico.isChecked();
        edtKsif.setEnabled(enableKsIf);
        chkKsif.setEnabled(enableKsIf);
        if (!enableKsIf) {
            chkKsif.setChecked(false);
        }
        updateCoeffStriklerGui(!enableKsIf);
    }

    private void updateCoeffStriklerGui() {
        updateCoeffStriklerGui(false);
    }

    /**
     * careKsIf true forces both fields off regardless of chkKsif; false enables them exactly when
     * chkKsif is checked.
     */
    private void updateCoeffStriklerGui( boolean careKsIf ) {
        boolean enableStrickerLvl = (chkKsif.isChecked() && !careKsIf);
        edtStrickerLvl.setEnabled(enableStrickerLvl);
        edtCampioniKsIf.setEnabled(enableStrickerLvl);
    }


    /**
     * Inverse of the dimension part of updateDataFromFields. Cases 0, 4 and 5 show the diameter as
     * the integer part of 2 * RADIUS, e.g. 62.5 shows "125"; case 3 shows the double text, e.g.
     * RADIUS 100.0 shows "200.0". Read failures only print a trace.
     */
    private void updateDimValuesGui() {

        switch (spnTipoGeometria.getSelectedItemPosition()) {
            case 0:
            case 4:
            case 5:
                try {
                    double value = (double) mActualGeometryCfgStruct.getValue("RADIUS") * 2.0;
                    edtDims[0].setText(String.valueOf((int) value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                updateTextAsInt(edtDims[0], "GBASE", mActualGeometryCfgStruct);
                updateTextAsInt(edtDims[1], "HEIGHT", mActualGeometryCfgStruct);
                break;

            case 2:
                updateTextAsInt(edtDims[0], "B_MINOR", mActualGeometryCfgStruct);
                updateTextAsInt( edtDims[1], "B_MAJOR", mActualGeometryCfgStruct);
                updateTextAsInt(edtDims[2], "HEIGHT", mActualGeometryCfgStruct);
                updateTextAsInt( edtDims[3], "TOT_HEIGHT", mActualGeometryCfgStruct);
                break;

            case 3:
                try {
                    double radius = (double) mActualGeometryCfgStruct.getValue("RADIUS") * 2.0;
                    edtDims[0].setText(String.valueOf(radius));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateTextAsInt(edtDims[1], "HEIGHT", mActualGeometryCfgStruct);
                break;

            case 6:
                break;

            default:
                Log.e(this.getClass().getSimpleName(), getString(R.string.err_general));
        }
    }

    private void toggleAdvanced() {
        if (layoutAdvanced.getVisibility() == View.VISIBLE) {
            collapseAdvanced();
        } else {
            expandAdvanced();
        }
    }

    /**
     * INVISIBLE keeps the section's space in the layout, so the page does not reflow when toggled.
     */
    private void collapseAdvanced() {
        layoutAdvanced.setVisibility(View.INVISIBLE);
        imgToggleAdvanced.setImageResource(R.drawable.ico24_expand);
    }

    private void expandAdvanced() {
        layoutAdvanced.setVisibility(View.VISIBLE);
        imgToggleAdvanced.setImageResource(R.drawable.ico24_collapse);
    }

    /**
     * Opens the offset wizard: reads the saved OFFSET, sets the title and the two buttons, enables
     * live reads and shows the dialog with the Q1 unit.
     */
    private void showOffsetWizard() {
        try {
            Structure sensorGeneralCfgStruct = mManagedStrustures.getSavedStructure(mSensorGeneralStructIndex);
            SensorCfgStruct sensorCfgStruct = (SensorCfgStruct) sensorGeneralCfgStruct.getSubStructure("SENSOR", null);
            // Read from the saved structure, not from edtOffset, so unsaved edits of the field do
            // not change the subtraction; any failure, including a value that is not an Integer,
            // falls back to 0.
            mCurrentOffset = (int) sensorCfgStruct.getValue("OFFSET");
        } catch (Exception e) {
            mCurrentOffset = 0;
        }

        mKptRs485DopplerOffsetWizardDialog.setTitle(R.string.dlg_lbl_kpt_rs485_doppler_calibration);
        mKptRs485DopplerOffsetWizardDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only stops the polling loop; the offset field is left as it was.
                mReadDisabled = true;
            }
        });
        mKptRs485DopplerOffsetWizardDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Save stops polling and copies the dialog's offset into edtOffset only; the
                // profile changes when the form is saved.
                mReadDisabled = true;
                try {
                    Integer lastOffset = mKptRs485DopplerOffsetWizardDialog.getOffset();
                    edtOffset.setText(String.valueOf(lastOffset));
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.errorToast(getString(R.string.err_general));
                }
            }
        });


        String mesaureUnit = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile()).get(VarsUtil.Var.Q1).getMeasureUnit();
        // Polling is enabled before the dialog is shown; readRealTimeData sends nothing while the
        // flag is set.
        mReadDisabled = false;
        mKptRs485DopplerOffsetWizardDialog.show(mesaureUnit);
    }

    /**
     * Sends a GET_REGVAR request with an empty structure; the reply arrives in onProcessFinish
     * under REQUEST_READ_REAL_TIME_DATA.
     */
    public void readRealTimeData() {
        if (mReadDisabled) {
            return;
        }

        InstrumentPacket req = new InstrumentPacket(REQUEST_READ_REAL_TIME_DATA, Operation.GET_REGVAR, mInstrumentConnection.getIdInstrument(), new EmptyStruct());

        new StandardPacketExchanger.Builder(mInstrumentConnection, this)
                .create()
                .sendAndListen(req);
    }

    private void scheduleNextRead() {
        // Each read is posted once on mRefreshHandler after mRefreshTime; the loop continues only
        // because onProcessFinish calls this again after each reply.
        mRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readRealTimeData();
            }
        }, mRefreshTime);
    }

    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        // The base handler runs first for every request code; only live-read replies are handled
        // below.
        super.onProcessFinish(response, requestCode);

        if (requestCode == REQUEST_READ_REAL_TIME_DATA) {

            // An error reply still reschedules while polling is enabled, so one failed read does
            // not end the loop.
            if(response.isError()) {
                if (!mReadDisabled) {
                    scheduleNextRead();
                }
                return;
            }

            InstrumentPacket responsePacket = (InstrumentPacket) response.getData();

            // A reply with another operation ends the loop, since nothing is scheduled for it.
            if (responsePacket.getOperation() == Operation.GET_REGVAR) {
                Structure responseStruct = responsePacket.getStructure();

                // With mDopplerDecimals 3 this gives "%.3f".
                String genericFormat = "%." + mDopplerDecimals + "f";

                try {
                    String mix1Val = responseStruct.getValue("MIX1").toString();
                    String velocitypVal = responseStruct.getValue("VEL").toString();
                    String flowVal = responseStruct.getValue("FLOW").toString();
                    String state = responseStruct.getValue("SENSOR_STATE").toString();

                    if( "NSP".equals(state) ) {
                        // Sensor not present: the next read is still scheduled below
                        mKptRs485DopplerOffsetWizardDialog.updateVals( "NSP", "---", "---");
                    }
                    else {
                        String mixVal = "---";
                        String velocityVal = "---";
                        String portataVal = "---";

                        // "Infinity" in any letter case shows "---". MIX1 is corrected by the
                        // offset: reading "1.250" with offset 50 gives 1.250 - 0.050 = 1.200,
                        // shown as "1.200" with three decimals. Locale.US keeps a dot as decimal
                        // separator.
                        if (!"INFINITY".equals(mix1Val.toUpperCase())) {
                            double mix1Number = Double.valueOf(mix1Val);
                            mix1Number -= mCurrentOffset / 1000.0;
                            mixVal = String.format(Locale.US, genericFormat, mix1Number);
                        }
                        if (!"INFINITY".equals(velocitypVal.toUpperCase())) {
                            double velocitypNumber = Double.valueOf(velocitypVal);
                            velocityVal = String.format(Locale.US, genericFormat, velocitypNumber);
                        }
                        if (!"INFINITY".equals(flowVal.toUpperCase())) {
                            double flowNumber = Double.valueOf(flowVal);
                            portataVal = String.format(Locale.US, genericFormat, flowNumber);
                        }
                        mKptRs485DopplerOffsetWizardDialog.updateVals(mixVal, velocityVal, portataVal);
                    }
                } catch (Exception e) {
                    // A missing value or a parse failure skips the dialog update for this reply,
                    // but the next read is still scheduled below.
                    e.printStackTrace();
                }

                if (!mReadDisabled) {
                    scheduleNextRead();
                }
            }

        }
    }

    @Override
    protected boolean save(Map<String, Object> params, Method afterSaveMethod, Object[] afterSaveParams) {
        // A non-integer offset goes straight to the base save. Within -30..30 the base save runs
        // at once; e.g. 31 or -31 opens the warning and returns false, and the save happens only
        // if the user confirms.
        int lastOffset;
        try {
            lastOffset = Integer.valueOf(edtOffset.getText().toString());
        } catch (Exception e) {
            return super.save(params, afterSaveMethod, afterSaveParams);
        }


        if (lastOffset < -30 || lastOffset > 30) {
            showOffsetWarning(params, afterSaveMethod, afterSaveParams);
            return false;
        } else {
            return super.save(params, afterSaveMethod, afterSaveParams);
        }

    }

    /**
     * Lets the dialog listener reach the base save without passing through the offset check of the
     * overriding save again.
     */
    private void superSave(Map<String, Object> params, Method afterSaveMethod, Object[] afterSaveParams) {
        super.save(params, afterSaveMethod, afterSaveParams);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; confirming saves, the other button
     * only closes it so the offset can be edited.
     */
    private void showOffsetWarning(final Map<String, Object> params, final Method afterSaveMethod, final Object[] afterSaveParams) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_warning)
                .setMessage(getString(R.string.act_kpt_rs485_doppler_msg_offset_warning, -30, 30))
                .setCancelable(false)

                .setPositiveButton(R.string.act_kpt_rs485_doppler_btn_confirm_offset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                superSave(params, afterSaveMethod, afterSaveParams);
                            }
                        })

                .setNegativeButton(R.string.act_kpt_rs485_doppler_btn_change_offset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void clearFormErrors() {
        // Resets the flag that goBack checks, then clears each text field setFormError can mark.
        mHasValidationError = false;

        clearFieldError(edtOffset);
        clearFieldError(edtDeposito);
        clearFieldError(edtPosDalFondo);
        clearFieldError(edtLivelloCritico);
        clearFieldError(edtDampInContinuo);
        clearFieldError(edtIdraulicFactor);
        clearFieldError(edtVelocityFactor);
        clearFieldError(edtPermanence);
        clearFieldError(edtMinVelocity);
        clearFieldError(edtMaxVelocity);
        clearFieldError(edtTriggerLevel);
        clearFieldError(edtKsif);
        clearFieldError(edtStrickerLvl);
        clearFieldError(edtCampioniKsIf);
    }

    /**
     * Maps a validation parameter name to a code and the code to a widget. Advanced-section fields
     * expand the section first so the error is visible. LOG_PERIOD shows a fixed warm-up warning
     * and SENSOR_INVALID_TIMING an alert with the error text; unknown names raise a toast.
     */
    @Override
    protected void setFormError(String paramName, String error) {
        mHasValidationError = true;


        // Stays -1 if PIPE_TYPE cannot be read, which sends a HEIGHT error to the toast branch.
        int pipeType = -1;
        try {
            pipeType = (int) mActualGeometryCfgStruct.getValue("PIPE_TYPE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int field = -1;
        switch (paramName) {
            case "LOG_PERIOD":
                field = 0;
                break;

            case "OFFSET":
                field = 1;
                break;

            case "DEPOS":
                field = 2;
                break;

            case "POS":
                field = 3;
                break;

            case "CRT_LEVEL":
                field = 4;
                break;

            case "DAMPING":
                field = 5;
                break;

            case "DAMP_INCONTINUO":
                field = 6;
                break;

            case "IDRAULIC_FACTOR":
                field = 7;
                break;

            case "VELOCITY_FACTOR":
                field = 8;
                break;

            case "PERMANENCE":
                field = 9;
                break;

            case "V_MIN":
                field = 10;
                break;

            case "V_MAX":
                field = 11;
                break;

            case "TRIG_LVL":
                field = 12;
                break;

            case "KSIF":
                field = 13;
                break;

            case "KSIF_CALC_EN":
                field = 14;
                break;

            case "STRK_LVL":
                field = 15;
                break;

            case "MGL_STEP_TODO":
                field = 16;
                break;

            case "GBASE":
                field = 17;
                break;

            case "RADIUS":
                field = 18;
                break;

            case "HEIGHT":
                field = 19;
                break;

            case "B_MINOR":
                field = 20;
                break;

            case "B_MAJOR":
                field = 21;
                break;

            case "TOT_HEIGHT":
                field = 22;
                break;

            case "SENSOR_INVALID_TIMING":
                field = 23;
                break;

            default:
        }

        switch (field) {
            case 0:
                makeAlertDialog(R.string.dialog_warning, R.string.exc_kpt_general_485_warmup_time);
                break;

            case 1:
                setFieldError(edtOffset, error);
                break;

            case 2:
                setFieldError(edtDeposito, error);
                break;

            case 3:
                setFieldError(edtPosDalFondo, error);
                break;

            case 4:
                expandAdvanced();
                setFieldError(edtLivelloCritico, error);
                break;

            case 6:
            case 5:
                expandAdvanced();
                setFieldError(edtDampInContinuo, error);
                break;

            case 7:
                expandAdvanced();
                setFieldError(edtIdraulicFactor, error);
                break;

            case 8:
                expandAdvanced();
                setFieldError(edtVelocityFactor, error);
                break;

            case 9:
                expandAdvanced();
                setFieldError(edtPermanence, error);
                break;

            case 10:
                expandAdvanced();
                setFieldError(edtMinVelocity, error);
                break;

            case 11:
                expandAdvanced();
                setFieldError(edtMaxVelocity, error);
                break;

            case 12:
                expandAdvanced();
                setFieldError(edtTriggerLevel, error);
                break;

            case 13:
                expandAdvanced();
                setFieldError(edtKsif, error);
                break;

            case 14:
                expandAdvanced();
                setFieldError(chkKsif, error);
                break;

            case 15:
                expandAdvanced();
                setFieldError(edtStrickerLvl, error);
                break;

            case 16:
                expandAdvanced();
                setFieldError(edtCampioniKsIf, error);
                break;

            case 17:
            case 18:
                setFieldError(edtDims[0], error);
                break;

            // HEIGHT sits in the second slot for pipe types 1 and 3 and in the third for type 2;
            // for other types it is derived from the diameter and has no field of its own, so a
            // toast is shown.
            case 19:
                switch (pipeType) {
                    case 1:
                    case 3:
                        setFieldError(edtDims[1], error);
                        break;

                    case 2:
                        setFieldError(edtDims[2], error);
                        break;

                    default:
                        Utils.errorToast(getString(R.string.dialog_unmanaged_error, paramName + " " + error));
                }
                break;

            case 20:
                setFieldError(edtDims[0], error);
                break;

            case 21:
                setFieldError(edtDims[1], error);
                break;

            case 22:
                setFieldError(edtDims[3], error);
                break;

            case 23:
                makeAlertDialog(R.string.dialog_warning, error);
                break;

            default:
                Utils.errorToast(getString(R.string.dialog_unmanaged_error, paramName + " " + error));
        }
    }

    @Override
    protected void goBack() {
        // Leaving is refused while a validation error from the last save is still marked.
        if (!mHasValidationError) {
            super.goBack();
        } else {
            makeAlertDialog(getString(R.string.dialog_warning), getString(R.string.act_kpt_config_msg_necessary_fix_and_save));
        }
    }

    /**
     * The custom geometry button first saves with VALIDATE_PARAM_MODE 2 and timing validation off,
     * passing goToCustomPipeActivity in both method slots and setDefaultSaveParams as the
     * after-save method, so the parameters are restored after the save.
     */
    public void doClick(View view) {
        int buttonId = view.getId();

        if (buttonId == R.id.btnBack) {
            goBack();
        } else if (buttonId == R.id.btnGeometriaCustom) {
            try {
                Method methodIfSaved = KptRs485DopplerActivity.class.getMethod("goToCustomPipeActivity");
                Method afterSaveMethod = KptRs485DopplerActivity.class.getMethod("setDefaultSaveParams");
                mSaveParams.put("VALIDATE_PARAM_MODE", 2);
                mSaveParams.put("SENSOR_VALIDATE_TIMING", false);

                doActionIfSaved(methodIfSaved, new Object[]{}, methodIfSaved, new Object[]{}, afterSaveMethod, new Object[]{});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }


    /**
     * Replaces the save parameter map with mode 1, timing validation on and mActualProfile. It is
     * public because doClick finds it by Class.getMethod, which returns public methods only.
     */
    public void setDefaultSaveParams() {
        mSaveParams = new HashMap<>();
        mSaveParams.put("VALIDATE_PARAM_MODE", 1);
        mSaveParams.put("SENSOR_VALIDATE_TIMING", true);
        mSaveParams.put("PROFILE", mActualProfile);
    }

    /**
     * Public for the same getMethod lookup. Sets mNeedValidation so onResume validates once on
     * return, then starts the custom pipe activity with the point limit.
     */
    public void goToCustomPipeActivity() {
        mNeedValidation = true;

        Bundle extras = new Bundle();
        extras.putInt(KptRs485DopplerCustomPipeActivity.PARAM_MAX_POINTS, mMaxNumeroPunti);

        Intent intent = new Intent(this, KptRs485DopplerCustomPipeActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Shows the first dims.length rows with those labels and hides the rest, e.g. showDims("B",
     * "H") shows rows 0 and 1 labelled B and H. With no labels every row is hidden and only the
     * custom geometry button is shown.
     */
    private void showDims(String... dims) {

        for (int i = 0; i < edtDims.length; i++) {
            edtDims[i].setVisibility(dims.length > i ? View.VISIBLE : View.INVISIBLE);
            txtDims[i].setVisibility(dims.length > i ? View.VISIBLE : View.INVISIBLE);
            txtUms[i].setVisibility(dims.length > i ? View.VISIBLE : View.INVISIBLE);
            if (i < dims.length) {
                txtDims[i].setText(dims[i]);
            }
        }
        btnGeometriaCustom.setVisibility(dims.length == 0 ? View.VISIBLE : View.INVISIBLE);
        hideKeyboard();
    }

}
