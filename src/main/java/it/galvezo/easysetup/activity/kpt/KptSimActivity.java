/*
 * Backs an Android screen that edits an instrument's SIM, GPRS and general configuration and runs
 * remote SIM commands: read the CCID, search operators (optionally followed by a modem test) and
 * set the network type. Working copies of the three structures are registered with
 * mManagedStrustures, and the widgets are copied to and from them. Each command goes out through
 * customSendInstrumentPacket tagged with a request code. The reply comes back in onProcessFinish,
 * where mOperationSequence decides the next step. A typical chain is command, CMD_OK, ACK, then a
 * SIM configuration read whose result is shown together with the events collected in mEvents.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.WaitDialog;
import it.galvezo.easysetup.activity.common.WaitStoppableDialog;
import it.galvezo.easysetup.dao.entity.kpt.Apn;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SimCfgStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.ApnService;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.TypeModem;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.AnswUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Acts as the listener for every packet exchanger it creates, so request results, progress updates
 * and cancellations all arrive in the overridden onProcess* callbacks below.
 */
public class KptSimActivity  extends ActivityConfig implements AsyncManager {
    private final String TAG = "SimAct";

    private EditText edtCcid;
    private EditText edtApn;
    private ImageView imgApnWizard;
    private EditText edtApnUser;
    private EditText edtApnPwd;
    private Spinner spnApnAuthType;
    private Spinner spnType;
    private EditText edtOperators;
    private TextView txtOperators;
    private Spinner spnNetType;

    private Button btnGetCcid;
    private Button btnSetNetType;
    private Button btnSearchOperators;
    private Button btnSearchOperatorsAndTest;

    private Group grpApnAuth;

    private EnableArrayAdapter<String> adpNetType;

    /**
     * Filled once from ApnService in onCreate; the APN picker lists providers in the same order,
     * so a dialog position is a direct index into this list.
     */
    private ArrayList<Apn> mApnList;
    /**
     * Set by the command starters and left unchanged by doTestModem and doGetSimInfo, so it still
     * names the user's command when the ACK and SIM-info replies arrive.
     */
    private OperationSequence mOperationSequence;
    /**
     * These three hold the indexes returned by addStructures; if reading a structure fails in
     * onCreate, the later ones keep the default 0.
     */
    private int mSimStructIndex;
    private int mGprsStructIndex;
    private int mGeneralStructIndex;
    private boolean mSupportsApnAuthType;
    private boolean mSupportsAbortCommand;
    /**
     * Operator names read from the first N_OP entries of the SIM structure's OPERATORS
     * sub-structures; entries that fail to read are skipped, so positions can shift.
     */
    private ArrayList<String> operators;
    private int mOperatorsNumber;
    /**
     * Zero-based position compared with the list index when marking the current operator with "
     * [*]".
     */
    private int mSelectedOperator;
    /**
     * True from the moment an abort is sent until a new search or modem test starts; it blocks a
     * second abort and stops the search-and-test sequence from going on to the test.
     */
    private boolean mAborting;
    /**
     * Set when CMD_ABORT_OK is received, either on the main request or on the abort request, so
     * that the abort reply is not handled twice.
     */
    private boolean mAborted;
    /**
     * Remembered by sendAck and read when the ACK completes, to choose between fetching the SIM
     * configuration and just closing the wait dialog.
     */
    private boolean mReadInfoAfterAck;
    private InstrumentMessageUtil mInstrumentMessageUtil;

    /**
     * Request codes travel inside each packet and come back in the callbacks, which is how a
     * result is matched to the step that sent it.
     */
    private final int REQUEST_GET_SIM_INFO = 100;
    private final int REQUEST_SET_OPERATOR = 110;
    private final int REQUEST_SET_NET_TYPE = 120;
    private final int REQUEST_CMD_READ_CCID = 200;
    private final int REQUEST_CMD_OPERATORS_SEARCH = 220;
    private final int REQUEST_CMD_TEST_MODEM = 240;
    /**
     * abortOperation passes the literal 0x1f4, which is this same value, so its reply lands in the
     * REQUEST_CMD_ABORT_NOW branch.
     */
    private final int REQUEST_CMD_ABORT_NOW = 0x1f4;
    private final int REQUEST_SEND_ACK = 0x1f9;

    /**
     * Counts failed modem tests: with a limit of 3, errors 1 to 3 each trigger a new attempt and
     * the 4th ends the sequence, so at most four attempts are made in total.
     */
    private int testModemErrors = 0;
    private final int MAX_TEST_MODEM_RETRY = 3;

    /**
     * Exchanger of the latest normal request; each new send replaces it, so an abort can only
     * cancel the most recent one.
     */
    private StandardPacketExchanger mMainSender;
    private StandardPacketExchanger mAbortSender;
    /**
     * Text built up from decoded instrument messages while a command runs, and shown in the final
     * info dialog.
     */
    private String mEvents;
    /**
     * Previous progress message of the modem test, used to drop consecutive repeats from the event
     * log.
     */
    private String mLastEvent = "";


    /**
     * Binds the views, reads the firmware capabilities from mActualProfile, copies the profile's
     * structures into working copies and fills the widgets last, because updateFieldsFromData
     * needs the structure indexes and the operators list to be ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpt_sim);
        edtCcid = (EditText) findViewById(R.id.edtCcid);
        edtApn = (EditText) findViewById(R.id.edtApn);
        imgApnWizard = (ImageView) findViewById(R.id.imgApnWizard);
        edtApnUser = (EditText) findViewById(R.id.edtApnUser);
        edtApnPwd = (EditText) findViewById(R.id.edtApnPwd);
        spnApnAuthType = (Spinner) findViewById(R.id.spnApnAuthType);
        spnType = (Spinner) findViewById(R.id.spnType);
        edtOperators = (EditText) findViewById(R.id.edtOperators);
        txtOperators = (TextView) findViewById(R.id.txtOperators);
        spnNetType = (Spinner) findViewById(R.id.spnNetType);

        btnGetCcid = (Button)findViewById(R.id.btnGetCcid);
        btnSetNetType = (Button)findViewById(R.id.btnSetNetType);
        btnSearchOperators = (Button)findViewById(R.id.btnSearchOperators);
        btnSearchOperatorsAndTest = (Button)findViewById(R.id.btnSearchOperatorsAndTest);

        spnApnAuthType.setFocusableInTouchMode(true);
        spnType.setFocusableInTouchMode(true);
        spnNetType.setFocusableInTouchMode(true);

        grpApnAuth = (Group) findViewById(R.id.grpApnAuth);

        String[] values = this.getResources().getStringArray(R.array.act_kpt_net_type_values);

        // EnableArrayAdapter lets single spinner positions be disabled, which the modem-type check
        // below relies on.
        adpNetType = new EnableArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adpNetType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnNetType.setAdapter(adpNetType);

        mSupportsApnAuthType = FwFunctionAvailabilityUtil.supportsApnAuthType(mActualProfile);
        mSupportsAbortCommand = FwFunctionAvailabilityUtil.supportsAbortCommand(mActualProfile);
        // APN user length is capped at 27 characters when the firmware supports long users and at
        // 15 otherwise.
        int apnUserMax = FwFunctionAvailabilityUtil.supportsLongApnUser(mActualProfile) ? 27 : 15;

        InputFilter[] apnUserFilters = { new InputFilter.LengthFilter(apnUserMax)};
        edtApnUser.setFilters(apnUserFilters);

        mInstrumentMessageUtil = new InstrumentMessageUtil();

        // Without auth-type support the spinner stays disabled, and its value is neither read into
        // nor written from the GPRS structure.
        spnApnAuthType.setEnabled(mSupportsApnAuthType);

        spnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateOperatorsGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnApnAuthType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateApnAuthTypeGui();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Must exist before updateFieldsFromData runs at the end of onCreate, since that method
        // clears and refills it.
        operators = new ArrayList<>();

        // Read actual configuration into tmp structures
        try {
            ProfileService.AvailableStructs struct = ProfileService.AvailableStructs.CFG_SIM;
            SimCfgStruct simCfg = (SimCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(struct);
            // Each structure is registered as two separate copies of the current profile's
            // structure, together with its operation set; the returned index is how the rest of
            // the class addresses it.
            mSimStructIndex = mManagedStrustures.addStructures(new SimCfgStruct(simCfg), new SimCfgStruct(simCfg), struct.getOperationSet());

            struct = ProfileService.AvailableStructs.CFG_GPRS;
            GprsCfgStruct gprsCfg = (GprsCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(struct);
            mGprsStructIndex = mManagedStrustures.addStructures(new GprsCfgStruct(gprsCfg), new GprsCfgStruct(gprsCfg), struct.getOperationSet());

            struct = ProfileService.AvailableStructs.CFG_GENERAL;
            GeneralCfgStruct generalCfg = (GeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(struct);
            mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalCfg), new GeneralCfgStruct(generalCfg), struct.getOperationSet());

        } catch (Exception e) {
            e.printStackTrace();
        }



        // Network type is restricted only when the modem code read from the general structure
        // matches the single modem type checked here; if the read fails, no restriction applies.
        boolean RestrictNetType;
        try {
            int modemType =  (int)mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("MODEM_TYPE");
            TypeModem modem = TypeModem.getByFwCode(modemType);
            TypeModem mt = TypeModem.M_TELIT_4G_LTE_GLO;
            RestrictNetType = modem.getCode() == mt.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            RestrictNetType = false;
        }

        if(RestrictNetType) {
            // Only the first network type stays selectable for that modem; every other modem can
            // use all positions.
            adpNetType.enablePositions(new int[] { 0 });
        } else {
            adpNetType.enableAll();
        }


        imgApnWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectApnDialog();
            }
        });

        // Get APN list
        mApnList = new ApnService(getApplicationContext()).getList();


        // Runs after the APN list is loaded so the screen opens showing the copied configuration.
        updateFieldsFromData();
    }

    /**
     * Writes each widget into its working structure, then stores all three structures in
     * mActualProfile; errors from updateDataValue reach the caller, while errors while storing
     * into the profile are only printed.
     */
    @Override
    protected void updateDataFromFields() throws Exception {
        updateDataValue(edtCcid, "CCID", mSimStructIndex);
        updateDataValue(edtApn, "APN", mGprsStructIndex);
        updateDataValue(edtApnUser, "APN_USR", mGprsStructIndex);
        updateDataValue(edtApnPwd, "APN_PWD", mGprsStructIndex);
        // Skipped when unsupported, so the structure keeps whatever auth type it already had.
        if(mSupportsApnAuthType) {
            updateDataValue(spnApnAuthType, "APN_AUTH_TYPE", mGprsStructIndex);
        }
        updateDataValue(spnType, "TYPE", mSimStructIndex);
        updateDataValue(spnNetType, "FIELD_MODEM_NET_TYPE", mGeneralStructIndex);

        try {
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_SIM, mManagedStrustures.getActualStructure(mSimStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GPRS, mManagedStrustures.getActualStructure(mGprsStructIndex));
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of updateDataFromFields: fills the widgets from the working structures, rebuilds the
     * operator list from N_OP and S_OP, then refreshes the dependent visibility.
     */
    @Override
    protected void updateFieldsFromData() {
        updateText(edtCcid, "CCID", mSimStructIndex);
        updateText(edtApn, "APN", mGprsStructIndex);
        updateText(edtApnUser, "APN_USR", mGprsStructIndex);
        updateText(edtApnPwd, "APN_PWD", mGprsStructIndex);
        if(mSupportsApnAuthType) {
            updateSpinner(spnApnAuthType, "APN_AUTH_TYPE", mGprsStructIndex);
        }
        updateSpinner(spnType, "TYPE", mSimStructIndex);
        updateSpinner(spnNetType, "FIELD_MODEM_NET_TYPE", mGeneralStructIndex);

        // Reset first so that a failed read leaves an empty list with no operator marked.
        mOperatorsNumber = 0;
        mSelectedOperator = 0;
        try {
            mOperatorsNumber = (int)mManagedStrustures.getActualStructure(mSimStructIndex).getValue("N_OP");
            mSelectedOperator = (int)mManagedStrustures.getActualStructure(mSimStructIndex).getValue("S_OP");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared on every call, because a SIM-info reply calls this method again with a new
        // structure.
        operators.clear();
        for(int i = 0; i < mOperatorsNumber; i++) {
            try {
                String opName = (String)mManagedStrustures.getActualStructure(mSimStructIndex).getSubStructure("OPERATORS",i).getValue("NAME");
                operators.add(opName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateGui();
    }

    /**
     * Command buttons need an active connection; the operator search buttons also need a SIM type
     * other than the first one.
     */
    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();

        boolean cnActive = mInstrumentConnection.isConnected();
        boolean opS = isOperatorsSearchEnabled();

        btnGetCcid.setEnabled(cnActive);
        btnSetNetType.setEnabled(cnActive);
        btnSearchOperators.setEnabled(opS && cnActive);
        btnSearchOperatorsAndTest.setEnabled(opS && cnActive);
    }


    private void updateGui() {
        updateOperatorsGui();
        updateApnAuthTypeGui();
    }

    /**
     * Builds a numbered list, one operator per line; for example, operators [A, B] with
     * mSelectedOperator 1 give "1. A" and "2. B [*]".
     */
    private void updateOperatorsGui() {
        boolean opS = isOperatorsSearchEnabled();

        if(opS) {
            txtOperators.setVisibility(View.VISIBLE);
            edtOperators.setVisibility(View.VISIBLE);

            String txt = "";
            for(int i = 0; i < operators.size(); i++) {
                if(i != 0) txt += "\n";
                txt += "" + (i+1) + ". " + operators.get(i);
                if(i == mSelectedOperator) txt += " [*]";
            }
            edtOperators.setText(txt);
        } else {
            txtOperators.setVisibility(View.GONE);
            edtOperators.setVisibility(View.GONE);
        }
        // As in updateConnectionGui, the search needs an active connection.
        btnSearchOperators.setEnabled(opS && mInstrumentConnection.isConnected());
        btnSearchOperatorsAndTest.setEnabled(opS && mInstrumentConnection.isConnected());

    }

    /**
     * Position 0 of the TYPE spinner turns operator search off; any later position turns it on.
     */
    private boolean isOperatorsSearchEnabled() {
        return spnType.getSelectedItemPosition() > 0;
    }


    /**
     * Choosing the first auth type clears the user and password and hides them, so the next
     * updateDataFromFields writes empty credentials; without firmware support the fields always
     * stay visible.
     */
    private void updateApnAuthTypeGui() {
        if(mSupportsApnAuthType) {
            if (spnApnAuthType.getSelectedItemPosition() == 0) {
                edtApnUser.setText("");
                edtApnPwd.setText("");
                grpApnAuth.setVisibility(View.GONE);
            } else {
                grpApnAuth.setVisibility(View.VISIBLE);
            }
        } else {
            grpApnAuth.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void clearFormErrors() {
        clearFieldError(edtApn);
        clearFieldError(edtApnUser);
        clearFieldError(edtApnPwd);
    }

    /**
     * Only the three APN fields can show an inline error; any other field name is reported in a
     * toast prefixed with that name.
     */
    @Override
    protected void setFormError(String field, String error) {
        switch (field) {
            case "APN":
                setFieldError(edtApn, error);
                break;
            case "APN_USR":
                setFieldError(edtApnUser, error);
                break;
            case "APN_PWD":
                setFieldError(edtApnPwd, error);
                break;
            default:
                Utils.errorToast(field + " " + error);
                break;
        }
    }


    /**
     * Sends each command button to its confirmation step, chosen by the view id; an unknown id
     * only shows a toast.
     */
    public void doClick(View view) {

        int id = view.getId();
        if (id == R.id.btnGetCcid) {
            // Read CCID
            getCcid();
        } else if (id == R.id.btnSearchOperators) {
            // Search operators
            searchOperators(false);
        } else if (id == R.id.btnSearchOperatorsAndTest) {
            // Search operators and test GSM
            searchOperators(true);
        } else if (id == R.id.btnSetNetType) {
            // Set network type
            setNetType();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }


    /**
     * Asks for confirmation, then starts the CCID read with a wait dialog that cannot be aborted.
     */
    private void getCcid() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.dialog_confirmation)
        .setMessage(R.string.act_kpt_sim_msg_confirm_get_ccid)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        initWaitDialog(false);
                        doGetCcid();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Refuses to run while there are unsaved edits or while the instrument's profile differs from
     * the current one, because the search works on the configuration stored on the instrument.
     */
    private void searchOperators(final boolean andTestModem) {

        boolean samep = mInstrumentConnection.getInstrumentProfile().sameConfiguration(mInstrumentConnection.getCurrentProfile());
        if(hasChanged() || !samep) {
            makeAlertDialog(R.string.dialog_error, R.string.act_kpt_config_msg_mandatory_save_and_upload);
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        int messageId = andTestModem ? R.string.act_kpt_sim_msg_confirm_search_operators_and_test : R.string.act_kpt_sim_msg_confirm_search_operators;

        b.setTitle(R.string.dialog_confirmation)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        // The search is the only command whose wait dialog may offer an abort, if
                        // the firmware supports it.
                        initWaitDialog(true);
                        doOperatorsSearch(andTestModem);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Same confirmation pattern as the other commands, ending in the CMD_SET_CUROPR_SIM request.
     */
    private void setOperator() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_sim_msg_confirm_set_operator)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        initWaitDialog(false);
                        doSetOperator();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = b.create();
        dialog.show();

    }

    /**
     * Has the same save-and-upload requirement as the operator search, and runs without abort.
     */
    private void setNetType() {

        boolean samep = mInstrumentConnection.getInstrumentProfile().sameConfiguration(mInstrumentConnection.getCurrentProfile());
        if(hasChanged() || !samep) {
            makeAlertDialog(R.string.dialog_error, R.string.act_kpt_config_msg_mandatory_save_and_upload);
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_sim_msg_confirm_set_net_type)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        initWaitDialog(false);
                        doSetNetType();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int btnNum) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = b.create();
        dialog.show();

    }


    /**
     * Last step of every command chain: asks for the SIM configuration so the screen and the
     * instrument profile pick up what the command changed.
     */
    private void doGetSimInfo() {
        mWaitDialog.show(R.string.msg_sending_request);
        customSendInstrumentPacket(REQUEST_GET_SIM_INFO, Operation.MSG_GET_CFG_SIM, new EmptyStruct(), null);
    }

    private void doSetOperator() {
        mWaitDialog.show(R.string.msg_sending_request);

        mOperationSequence = OperationSequence.SET_OPERATOR;
        resetLog();
        customSendInstrumentPacket(REQUEST_SET_OPERATOR, Operation.CMD_SET_CUROPR_SIM, new EmptyStruct(), null);
    }

    /**
     * Allows 15000 ms for the reply and clears mAborting so a new abort can be sent for this run.
     */
    private void doOperatorsSearch(boolean andTestModem) {
        // The case state check is paused while a command runs and is restarted by
        // startCaseStateCheck in the result handlers.
        stopCaseStateCheck();
        mWaitDialog.show(R.string.msg_sending_request);

        if(andTestModem) {
            mOperationSequence = OperationSequence.OPERATOR_SEARCH_AND_TEST_MODEM;
        } else {
            mOperationSequence = OperationSequence.OPERATOR_SEARCH;
        }
        mAborting = false;
        resetLog();
        customSendInstrumentPacket(REQUEST_CMD_OPERATORS_SEARCH, Operation.CMD_REC_OPERATORS, new EmptyStruct(), 15000);
    }

    private void doGetCcid() {
        stopCaseStateCheck();
        mWaitDialog.show(R.string.msg_sending_request);

        mOperationSequence = OperationSequence.READ_CCID;
        resetLog();
        customSendInstrumentPacket(REQUEST_CMD_READ_CCID, Operation.CMD_REC_CCID, new EmptyStruct(), null);
    }

    private void doSetNetType() {
        stopCaseStateCheck();
        mWaitDialog.show(R.string.msg_sending_request);

        mOperationSequence = OperationSequence.SET_NET_TYPE;
        resetLog();
        customSendInstrumentPacket(REQUEST_SET_NET_TYPE, Operation.CMD_SET_MODEM_NET_TYPE, new EmptyStruct(), null);
    }

    /**
     * Leaves mOperationSequence alone, so the result is still handled as part of the
     * search-and-test sequence.
     */
    private void doTestModem() {
        stopCaseStateCheck();
        mWaitDialog.show(R.string.msg_sending_request);

        mAborting = false;
        resetLog();
        customSendInstrumentPacket(REQUEST_CMD_TEST_MODEM, Operation.CMD_TEST_MODEM, new EmptyStruct(), 15000);
    }

    /**
     * Fills APN, user and password from the chosen preset; since the adapter is filled in mApnList
     * order, the clicked position indexes mApnList directly.
     */
    private void showSelectApnDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.act_kpt_sim_msg_select_operator);
        b.setNeutralButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.setCancelable(false);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        for(Apn a: mApnList) {
            arrayAdapter.add(a.getProvider());
        }
        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Apn selected = mApnList.get(which);
                edtApn.setText(selected.getApn());
                edtApnUser.setText(selected.getUsername());
                edtApnPwd.setText(selected.getPassword());
            }
        });
        b.show();
    }

    /**
     * Custom instrument packet sending method
     */
    protected void customSendInstrumentPacket(int requestCode, Operation operation, Structure structure, Integer responseTimeout) {
        // Every normal request goes through the main exchanger; only abortOperation uses the abort
        // path.
        customSendInstrumentPacket(requestCode, operation, structure, responseTimeout, false);
    }

    /**
     * Sends a packet; with alsoAbort the packet goes through a separate sender and the main one is cancelled.
     * A response timeout of 0 sends without waiting for an answer.
     */
    private void customSendInstrumentPacket(int requestCode, Operation operation, Structure structure, Integer responseTimeout, boolean alsoAbort) {
        // Each send overwrites the wait dialog text, so progress and result handlers have to set
        // their own text afterwards.
        mWaitDialog.show(R.string.msg_waiting_response);

        InstrumentPacket packet = new InstrumentPacket(requestCode, operation, this.mInstrumentConnection.getIdInstrument(), structure);

        // The abort packet gets its own exchanger so it can go out while the main one is still
        // waiting for an answer. The main exchange is cancelled before the abort goes out, so that
        // it does not take the abort's answer, and that cancellation ends up in onProcessCancelled.
        if(alsoAbort) {
            if(mMainSender != null) mMainSender.cancel(true); // stop main packet sending
            mAbortSender = new StandardPacketExchanger.Builder(this.mInstrumentConnection, this).create();
            mAbortSender.sendAndListen(packet, responseTimeout, true);
        } else {
            // A new exchanger is created per request and replaces the previous reference.
            mMainSender = new StandardPacketExchanger.Builder(this.mInstrumentConnection, this).create();
            // A zero timeout, used for the ACK, sends without listening; the REQUEST_SEND_ACK
            // branch of onProcessFinish is where the chain continues.
            if(responseTimeout != null && responseTimeout == 0) {
                mMainSender.send(packet);
            } else {
                mMainSender.sendAndListen(packet, responseTimeout);
            }
        }
    }

    /**
     * Uses a stoppable dialog only when the caller asks for it and the firmware supports the abort
     * command; otherwise it uses a plain wait dialog.
     */
    private void initWaitDialog(boolean activateAbort) {

        if(activateAbort && mSupportsAbortCommand) {
            Method m = null;
            try {
                // The dialog is given the method by reflection, so abortOperation has to stay
                // public and take no arguments; otherwise m stays null.
                m = KptSimActivity.class.getMethod("abortOperation");
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "method exception");
                e.printStackTrace();
            }
            mWaitDialog = new WaitStoppableDialog(this, m);
        } else {
            mWaitDialog = new WaitDialog(this);
        }
    }

    /**
     * Sends CMD_ABORT_NOW with a 20000 ms timeout through the separate abort exchanger; mAborting
     * makes repeated presses send only one abort per run.
     */
    public void abortOperation() {

        if(mAborting) {
            Log.d(TAG, "Send abort blocked (alredy sent)");
            return;
        }

        Operation operation = Operation.CMD_ABORT_NOW;
        Structure structure = new EmptyStruct();

        Integer responseTimeout = 20000;

        mWaitDialog.show(R.string.msg_aborting);

        mAborting = true;
        // Cleared so that this abort's result is processed unless the main request reports
        // CMD_ABORT_OK first.
        mAborted = false;

        customSendInstrumentPacket(0x1f4, operation,structure, responseTimeout, true);
        Log.d(TAG, "Send abort");
    }

    /**
     * Default form: after the ACK the SIM configuration is read again.
     */
    public void sendAck() {
        sendAck(true);
    }

    /**
     * Sends an ACK with a zero timeout; the flag is stored so the REQUEST_SEND_ACK result knows
     * whether to read the SIM info.
     */
    public void sendAck(boolean readInfoAfterAck) {
        mReadInfoAfterAck = readInfoAfterAck;
        Operation operation = Operation.ACK;
        Structure structure = new EmptyStruct();
        Integer responseTimeout = 0;
        customSendInstrumentPacket(REQUEST_SEND_ACK, operation, structure, responseTimeout);
    }

    /**
     * Central dispatcher: each request code has its own branch, and mOperationSequence picks what
     * follows inside the SIM-info and ACK branches.
     */
    @Override
    public void onProcessFinish(AsyncResponse response, int requestCode) {
        super.onProcessFinish(response, requestCode);

        Log.d(TAG, "RESP: " + requestCode + " OPSEQ: " + mOperationSequence);

        switch (requestCode) {

            case REQUEST_GET_SIM_INFO:
                // get actual SIM config
                startCaseStateCheck();
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                } else {
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());
                    if(packet.getOperation() == Operation.MSG_GET_CFG_SIM) {
                        // The fresh structure replaces both the working copy and the instrument
                        // profile copy, so the later sameConfiguration checks compare against the
                        // new data.
                        mManagedStrustures.setActualStructure(mSimStructIndex, packet.getStructure());
                        // Set actual instrument profile
                        mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_SIM, packet.getStructure());
                        updateFieldsFromData();
                        save();

                        switch(mOperationSequence) {

                            case SET_OPERATOR:
                                mWaitDialog.hide();
                                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_sim_msg_set_operator_done);
                                break;
                            // If an abort was sent during the search, the chain stops here instead
                            // of starting the modem test.
                            case OPERATOR_SEARCH_AND_TEST_MODEM:
                                if(mAborting) {
                                    mWaitDialog.hide();
                                    break;
                                }
                                mWaitDialog.show(R.string.act_kpt_sim_msg_search_operators_done);
                                // The retry counter is reset before the first test attempt of each
                                // sequence.
                                testModemErrors = 0;
                                doTestModem();
                                break;
                            case SET_NET_TYPE:
                                mWaitDialog.hide();
                                // An empty event log shows the standard "done" message; otherwise
                                // the collected events are shown.
                                if("".equals(mEvents)) {
                                    makeAlertDialog(R.string.dialog_info, R.string.act_kpt_sim_msg_set_net_type_done);
                                } else {
                                    makeAlertDialog(R.string.dialog_info, mEvents);
                                }
                                break;

                            case OPERATOR_SEARCH:
                                mWaitDialog.hide();
                                if("".equals(mEvents)) {
                                    makeAlertDialog(R.string.dialog_info, R.string.act_kpt_sim_msg_search_operators_done);
                                } else {
                                    makeAlertDialog(R.string.dialog_info, mEvents);
                                }
                                break;
                            case READ_CCID:
                                mWaitDialog.hide();
                                makeAlertDialog(R.string.dialog_info, R.string.act_kpt_sim_msg_get_ccid_done);
                                break;
                            default:
                                Log.e(TAG, "Invalid operation sequence: " + mOperationSequence);
                        }

                    } else {
                        // For an unexpected reply, AnswUtil supplies a message, or else the id is
                        // shown in hex; the mask keeps the low 16 bits, so an id of -1 prints as
                        // 0xFFFF.
                        String operationMessage = AnswUtil.getAnswerMessage(packet.getOperation());
                        if (operationMessage == null) {
                            operationMessage = getString(R.string.dialog_unmanaged_response, String.format("0x%04X", packet.getOperation().getId() & 0xffff));
                        }
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_error, operationMessage);
                    }
                }
                break;

            case REQUEST_SEND_ACK:
                switch(mOperationSequence) {

                    // After SET_OPERATOR nothing follows the ACK.
                    case SET_OPERATOR:
                        // do nothing
                        break;

                    case SET_NET_TYPE:

                        // mReadInfoAfterAck is true after CMD_OK and false after
                        // ANSW_CODED_STRING, so only a plain OK leads on to reading the SIM
                        // configuration.
                        if(mReadInfoAfterAck) {
                            doGetSimInfo();
                        } else {
                            mWaitDialog.hide();
                        }
                        break;

                    case OPERATOR_SEARCH_AND_TEST_MODEM:
                    case READ_CCID:
                    case OPERATOR_SEARCH:
                        if(mReadInfoAfterAck) {
                            doGetSimInfo();
                        } else {
                            mWaitDialog.hide();
                        }
                        break;
                    default:
                        break;
                }

                break;

            case REQUEST_CMD_ABORT_NOW:
                // Already handled when the main request returned CMD_ABORT_OK; only the state
                // check is restarted.
                if(mAborted) {
                    // Avoid double processing
                    startCaseStateCheck();
                    break;
                }
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, "ERRORE " + "ANNULLAMENTO");
                    startCaseStateCheck();
                } else {
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());

                    Log.d(TAG, "process finish request code: " + requestCode +" (abort now)");
                    Log.d(TAG, "process finish operation: " + packet.getOperation());

                    if(packet.getOperation() == Operation.CMD_ABORT_OK) {
                        makeAlertDialog(R.string.dialog_info, R.string.msg_action_aborted);
                        mAborted = true;
                    } else {
                        makeAlertDialog(R.string.dialog_warning, getString(R.string.dialog_unmanaged_response, String.format("0x%04X", packet.getOperation().getId() & 0xffff)));
                    }

                    // Acknowledges the abort reply; because the default form is used, the ACK
                    // result can go on to read the SIM configuration for the current sequence.
                    sendAck();

                    // The reply's structure bytes are converted to a string and decoded, and the
                    // result is appended to the event log.
                    String messageBin = HexUtil.byteArrayToString(packet.getStructure().getBytes());
                    logLn(mInstrumentMessageUtil.decodeInstrumentMessage(messageBin));

                    mWaitDialog.hide();
                    startCaseStateCheck();
                }
                break;

            case REQUEST_CMD_READ_CCID:
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    startCaseStateCheck();
                } else {
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());

                    // CMD_OK means the instrument accepted the read: it is acknowledged, and the
                    // resulting SIM-info read brings the new CCID into the form.
                    if(packet.getOperation() == Operation.CMD_OK) {
                        sendAck();
                    } else if(packet.getOperation() == Operation.ANSW_CODED_STRING) {

                        String messageBin = HexUtil.byteArrayToString(packet.getStructure().getBytes());
                        logLn(mInstrumentMessageUtil.decodeInstrumentMessage(messageBin));

                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_info, mEvents);

                        sendAck(false);

                        startCaseStateCheck();
                    } else {
                        // Operation not found or not recognized
                        String operationMessage = AnswUtil.getAnswerMessage(packet.getOperation());
                        if(operationMessage == null) {
                            operationMessage = getString(R.string.dialog_unmanaged_response, String.format("0x%04X", packet.getOperation().getId() & 0xffff));
                        }
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_error, operationMessage);
                        startCaseStateCheck();
                    }
                }
                break;

            // The three commands share their reply handling; only the step after the ACK differs,
            // and that is chosen by mOperationSequence.
            case REQUEST_CMD_OPERATORS_SEARCH:
            case REQUEST_SET_NET_TYPE:
            case REQUEST_SET_OPERATOR:
                if (response.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    startCaseStateCheck();
                } else {
                    InstrumentPacket packet = ((InstrumentPacket)response.getData());

                    if(packet.getOperation() == Operation.CMD_OK) {
                        sendAck();
                    } else if(packet.getOperation() == Operation.ANSW_CODED_STRING) {
                        sendAck(false);

                        String messageBin = HexUtil.byteArrayToString(packet.getStructure().getBytes());
                        logLn(mInstrumentMessageUtil.decodeInstrumentMessage(messageBin));

                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_info, mEvents);

                        startCaseStateCheck();
                    } else if(packet.getOperation() == Operation.CMD_ABORT_OK) {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_info, R.string.msg_action_aborted);

                        startCaseStateCheck();
                        mAborted = true;
                    } else {
                        // Operation not found or not recognized
                        String operationMessage = AnswUtil.getAnswerMessage(packet.getOperation());
                        if(operationMessage == null) {
                            operationMessage = getString(R.string.dialog_unmanaged_response, String.format("0x%04X", packet.getOperation().getId() & 0xffff));
                        }
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_error, operationMessage);
                        startCaseStateCheck();
                    }
                }
                break;

            // Failures are retried while testModemErrors is at most MAX_TEST_MODEM_RETRY; a
            // success ends the sequence by showing the collected events, with no ACK sent in this
            // branch.
            case REQUEST_CMD_TEST_MODEM:
                startCaseStateCheck();

                if (response.isError()) {

                    testModemErrors++;

                    if(testModemErrors <= MAX_TEST_MODEM_RETRY) {
                        doTestModem();
                    } else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
                    }
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_info, mEvents);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Progress values from the running exchanger are decoded and shown in the wait dialog; during
     * the modem test they are also logged.
     */
    @Override
    public void onProcessUpdate(int requestCode, Object... values) {
        super.onProcessUpdate(requestCode, values);

        switch (requestCode) {

            case REQUEST_CMD_OPERATORS_SEARCH:
                if (values.length > 0) {
                    String stringValue = mInstrumentMessageUtil.decodeInstrumentMessage(values[0].toString());
                    mWaitDialog.show(stringValue);
                }
                break;

            case REQUEST_CMD_TEST_MODEM:
                if (values.length > 0) {
                    String stringValue = mInstrumentMessageUtil.decodeInstrumentMessage(values[0].toString());
                    mWaitDialog.show(stringValue);

                    // Drops only consecutive repeats: the values A, A, B log A and then B.
                    if(!mLastEvent.equals(stringValue)) {
                        logLn(stringValue);
                    }
                    mLastEvent = stringValue;
                }
                break;

            default:
                break;
        }

    }

    /**
     * Reached when the main exchanger is cancelled to make way for an abort, so the paused state
     * check resumes.
     */
    @Override
    public void onProcessCancelled(int requestCode) {
        super.onProcessCancelled(requestCode);
        startCaseStateCheck();
    }


    /**
     * Called when each command starts, but not by doGetSimInfo, so events from the command are
     * still there when the SIM-info result is reported.
     */
    private void resetLog() {
        mEvents = "";
        mLastEvent = "";
    }

    private void log(String msg) {
        mEvents += msg;
    }

    /**
     * Adds one event per line to mEvents, which the info dialogs then show as a whole.
     */
    private void logLn(String msg) {
        log(msg);
        log("\n");
    }


    /**
     * Names the user command behind a chain of requests, so the shared ACK and SIM-info replies
     * know which outcome to show.
     */
    private enum OperationSequence {SET_OPERATOR, SET_NET_TYPE, READ_CCID, OPERATOR_SEARCH, OPERATOR_SEARCH_AND_TEST_MODEM}

}
