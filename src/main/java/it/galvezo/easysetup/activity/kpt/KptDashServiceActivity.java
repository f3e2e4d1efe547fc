/*
 * Android dashboard activity that runs service commands on the connected instrument: reboot, set
 * the modem profile, restore defaults and set the clock, and it opens other screens for the
 * remaining buttons. Each command follows the same path: a confirmation or password dialog, then a
 * do* method that stores mOperationSequence and calls sendInstrumentPacket with a request code.
 * The reply comes back in onProcessFinish, keyed by that code. Several commands chain further
 * requests from there: an acknowledgement whose completion is routed by mOperationSequence, a
 * factory-structure write, a general-structure reread, or a date read-back. Intent extras can
 * start the modem profile or date command as soon as the activity is created.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.PasswordDialog;
import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.AnswUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Receives every instrument reply through the AsyncManager callbacks below, so each request it
 * sends must carry one of the request codes declared here.
 */
public class KptDashServiceActivity extends ActivityDash implements AsyncManager {

    /**
     * Keys of boolean intent extras read in onCreate; a true value starts the matching command
     * right away, without a confirmation dialog.
     */
    public static String	PARAM_AUTO_SET_MODEM_PROFILE	= "AUTO_SET_MODEM_PROFILE";
    public static String	PARAM_AUTO_SET_DATE				= "AUTO_SET_DATE";

    /**
     * Request codes passed to sendInstrumentPacket and handed back to onProcessFinish and
     * onProcessUpdate, which use them to route the reply, so they must stay distinct.
     */
    private final int		REQUEST_SEND_REBOOT				= 100;
    private final int		REQUEST_SEND_OTAFU				= 101;
    private final int		REQUEST_SEND_ACK				= 110;
    private final int		REQUEST_SET_MODEM_PROFILE		= 170;
    private final int		REQUEST_SET_FACTORY_STRUCT		= 171;
    private final int		REQUEST_GET_GENERAL_STRUCT		= 175;
    private final int		REQUEST_SET_DEFAULT				= 190;
    private final int		REQUEST_SET_DATE				= 200;
    private final int		REQUEST_GET_DATE				= 201;

    private PasswordDialog	mPasswordDialog;

    /**
     * Records which command started the current exchange, because the REQUEST_SEND_ACK completion
     * is shared by several commands and its next step depends on this value.
     */
    private enum OperationSequence {
        REBOOT, OTAFU, SET_MODEM_PROFILE, SET_DEFAULT
    };
    /**
     * Each path in this class that calls sendAck sets this field first; the date commands never
     * touch it, because they do not send an acknowledgement.
     */
    private OperationSequence	mOperationSequence;
    private boolean				mAutoSetModemProfile	= false;
    private boolean				mAutoSetDate			= false;

    private InstrumentMessageUtil	mInstrumentMessageUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are absent when the activity is started with a plain intent, so both auto flags
        // then keep their false defaults.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            mAutoSetModemProfile = b.getBoolean(PARAM_AUTO_SET_MODEM_PROFILE, false);
            mAutoSetDate = b.getBoolean(PARAM_AUTO_SET_DATE, false);
        }

        mInstrumentMessageUtil = new InstrumentMessageUtil();

        // Row A holds only the back button; rows B to D get their labels and icons here, while
        // whether they are enabled is decided in updateConnectionGui.
        btnA1.setText(R.string.btn_go_back);
        Drawable res = getResources().getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnA2.setVisibility(View.INVISIBLE);
        btnA3.setVisibility(View.INVISIBLE);

        btnB1.setText(R.string.act_kpt_dash_btn_reboot);
        res = getResources().getDrawable(R.drawable.ico64_refresh);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnB2.setText(R.string.act_kpt_dash_btn_upgrades);
        res = getResources().getDrawable(R.drawable.ico64_binary);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnB3.setText(R.string.act_kpt_dash_btn_password_wifi);
        res = getResources().getDrawable(R.drawable.ico64_keys);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);

        btnC1.setText(R.string.act_kpt_dash_btn_set_modem_profile);
        res = getResources().getDrawable(R.drawable.ico64_network_config);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnC2.setText(R.string.act_kpt_dash_btn_diagnostics);
        res = getResources().getDrawable(R.drawable.ico64_system);
        btnC2.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnC3.setText(R.string.act_kpt_dash_btn_battery_calibration);
        res = getResources().getDrawable(R.drawable.ico64_battery);
        btnC3.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);

        btnD1.setText(R.string.act_kpt_dash_btn_advanced_settings);
        res = getResources().getDrawable(R.drawable.ico64_config);
        btnD1.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnD2.setText(R.string.act_kpt_dash_btn_set_time);
        res = getResources().getDrawable(R.drawable.ico64_clock);
        btnD2.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
        btnD3.setText(R.string.act_kpt_dash_btn_set_default);
        res = getResources().getDrawable(R.drawable.ico64_factory);
        btnD3.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);

        // Created once and reused by setDefault, which sets its buttons again on every call.
        mPasswordDialog = new PasswordDialog(this);

        // Buttons are enabled before any automatic command is sent, so the screen already matches
        // the connection state when a wait dialog opens.
        updateConnectionGui();

        // When both flags are set, the modem profile request is sent first and the date request
        // right after it, without waiting for the first reply.
        if (mAutoSetModemProfile) {
            doSetModemProfile();
        }
        if (mAutoSetDate) {
            doSetDate();
        }
    }

    /**
     * Recomputes which buttons are usable from the connection state, the factory configuration and
     * the firmware, and runs on create and after each profile or date reread. Row B, C2, C3 and D2
     * need only a connection, and C1 also needs a factory modem. D1 needs a Bjong flow or standard
     * unit at or above the listed firmware. D3 needs a Kaptor Mini unit at or above its listed
     * firmware, or any Bjong.
     */
    @Override
    protected void updateConnectionGui() {
        super.updateConnectionGui();

        boolean enabled;

        Instrument instr = mInstrumentConnection.getInstrument();
        FwInfo fwInfo = mInstrumentConnection.getFwInfo();
        FactoryConfig factoryConfig = FactoryConfig.getInstance();

        enabled = mInstrumentConnection.isConnected();

        // B
        btnB1.setEnabled(enabled);
        btnB2.setEnabled(enabled);
        btnB3.setEnabled(enabled);

        enabled = mInstrumentConnection.isConnected() && factoryConfig.hasModem();
        btnC1.setEnabled(enabled);
        enabled = mInstrumentConnection.isConnected();
        btnC2.setEnabled(enabled);
        btnC3.setEnabled(enabled);

        if ((instr.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0))
                || (instr.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0))) {
            btnD1.setEnabled(mInstrumentConnection.isConnected());
        } else {
            btnD1.setEnabled(false);
        }
        btnD2.setEnabled(mInstrumentConnection.isConnected());
        if ((instr.isKaptorMiniFlow() && fwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_5))
                || (instr.isKaptorMiniStnd() && fwInfo.isAtLeast(FwVersion.MKP_STND_V1R1__1_0_1))
                || (instr.isBjong())) {
            btnD3.setEnabled(mInstrumentConnection.isConnected());
        } else {
            btnD3.setEnabled(false);
        }
    }

    /**
     * Routes a button tap by view id; any id not listed here shows a not-managed error toast.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnA1) {
            this.finish();
        } else if (id == R.id.btnB1) {
            reboot();
        } else if (id == R.id.btnB2) {
            startActivity(new Intent(this, KptDashUpgradesActivity.class));
        } else if (id == R.id.btnB3) {
            startActivity(new Intent(this, KptPasswordActivity.class));
        } else if (id == R.id.btnC1) {
            setModemProfile();
        } else if (id == R.id.btnC2) {
            startActivity(new Intent(this, KptDiagnosticsActivity.class));
        } else if (id == R.id.btnC3) {
            startActivity(new Intent(this, KptBatteryCalibrationActivity.class));
        } else if (id == R.id.btnD1) {
            startActivity(new Intent(this, KptAdvancedSettingsActivity.class));
        } else if (id == R.id.btnD2) {
            setDate();
        } else if (id == R.id.btnD3) {
            setDefault();
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    /**
     * Asks for confirmation before rebooting; the dialog is not cancelable, so only its two
     * buttons close it, and only Yes sends anything.
     */
    private void reboot() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation);
        alertDialog.setMessage(R.string.act_kpt_dash_service_msg_confirm_reboot);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.btn_yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doReboot();
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Pauses the case state check before sending. The reboot and set-default paths never restart
     * it, because a successful run ends by replacing this activity with the reconnection screen.
     */
    private void doReboot() {
        stopCaseStateCheck();

        // The first message covers the send call itself, and the second replaces it once
        // sendInstrumentPacket has returned.
        mWaitDialog.show(R.string.msg_sending_request);
        mOperationSequence = OperationSequence.REBOOT;

        Integer reqCode = REQUEST_SEND_REBOOT;
        Operation op = Operation.CMD_RESET_BOARD;
        Structure s = new EmptyStruct();
        // A null timeout is passed through as is, unlike the 6000 ms used for the modem profile
        // and the 0 used for acknowledgements.
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    private void otafu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation);
        alertDialog.setMessage(R.string.act_kpt_dash_service_msg_confirm_otafu);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.btn_yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doOtafu();
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void doOtafu() {
        stopCaseStateCheck();

        mWaitDialog.show(R.string.msg_sending_request);
        mOperationSequence = OperationSequence.OTAFU;

        Integer reqCode = REQUEST_SEND_OTAFU;
        Operation op = Operation.CMD_WIFI_OTAFU;
        Structure s = new EmptyStruct();
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    private void setModemProfile() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation);
        alertDialog.setMessage(R.string.act_kpt_dash_service_msg_confirm_set_modem_profile);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.btn_yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSetModemProfile();
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Starts the modem profile chain: reply, then acknowledgement, then either a factory-structure
     * write followed by a general-structure reread, or just the reread.
     */
    private void doSetModemProfile() {
        stopCaseStateCheck();

        mWaitDialog.show(R.string.msg_sending_request);
        mOperationSequence = OperationSequence.SET_MODEM_PROFILE;

        Integer reqCode = REQUEST_SET_MODEM_PROFILE;
        Operation op = Operation.CMD_SET_PROF_MDM;
        Structure s = new EmptyStruct();
        // 1000 * 6 gives 6000 ms, the only explicit nonzero timeout in this class. Progress text
        // can arrive meanwhile through onProcessUpdate.
        Integer timeOut = 1000 * 6;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    /**
     * Guards the factory reset with a numeric password field rather than a yes/no dialog. A wrong
     * password only shows an error, and nothing is sent.
     */
    private void setDefault() {
        mPasswordDialog.setTitle(R.string.dialog_confirmation);
        // Both buttons are set again on every call and replace the listeners from any earlier
        // call. The empty negative listener just lets the dialog close.
        mPasswordDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mPasswordDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pwd = mPasswordDialog.getPassword();
                // Calling equals on the constant means a null password compares as false instead
                // of throwing.
                if (Config.KPT_SET_DEFAULT_PASSWORD.equals(pwd)) {
                    doSetDefault();
                } else {
                    makeAlertDialog(R.string.dialog_error, R.string.act_kpt_dash_service_err_invalid_password);
                }
            }
        });

        String msg = getString(R.string.act_kpt_dash_service_msg_confirm_set_default);
        mPasswordDialog.show(msg, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Sends the default-settings message; on CMD_OK or ACK the shared acknowledgement step
     * disconnects and reconnects, just as after a reboot.
     */
    private void doSetDefault() {
        stopCaseStateCheck();

        mWaitDialog.show(R.string.msg_sending_request);
        mOperationSequence = OperationSequence.SET_DEFAULT;

        Integer reqCode = REQUEST_SET_DEFAULT;
        Operation op = Operation.MSG_SET_DEFAULT;
        Structure s = new EmptyStruct();
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    private void setDate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.dialog_confirmation);
        alertDialog.setMessage(R.string.act_kpt_dash_service_msg_confirm_set_date);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.btn_yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSetDate();
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    /**
     * Sends the phone's current time as a TimeStruct. This path neither pauses the case state
     * check nor sets mOperationSequence, because its chain runs through REQUEST_SET_DATE and
     * REQUEST_GET_DATE and never sends an acknowledgement.
     */
    private void doSetDate() {
        mWaitDialog.show(R.string.msg_sending_request);

        Integer reqCode = REQUEST_SET_DATE;
        Operation op = Operation.SET_DATA;
        Structure s = new TimeStruct();
        Date date = new Date();
        // The calendar starts in the device's default time zone and switches to UTC only when the
        // profile's firmware supports it. The read-back in REQUEST_GET_DATE applies the same rule,
        // so both directions use the same zone.
        Calendar cal = Calendar.getInstance();
        if (FwFunctionAvailabilityUtil.supportsUtc(mInstrumentConnection.getCurrentProfile())) {
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        cal.setTime(date);
        try {
            // The year is sent as an offset from 2000, so a year of 2000 + n is sent as n.
            // Calendar.MONTH is zero-based, so the first month, 0, is sent as 1. If setValue
            // throws, the trace is printed and the packet is still sent with the fields set up to
            // that point.
            s.setValue("Y", cal.get(Calendar.YEAR) - 2000, null);
            s.setValue("M", cal.get(Calendar.MONTH) + 1, null);
            s.setValue("D", cal.get(Calendar.DAY_OF_MONTH), null);
            s.setValue("H", cal.get(Calendar.HOUR_OF_DAY), null);
            s.setValue("MI", cal.get(Calendar.MINUTE), null);
            s.setValue("S", cal.get(Calendar.SECOND), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    /**
     * Reads the clock back after the instrument has acknowledged the new time; the wait dialog
     * opened by doSetDate stays up until the reply.
     */
    private void getDate() {
        Integer reqCode = REQUEST_GET_DATE;
        Operation op = Operation.GET_DATA;
        Structure s = new EmptyStruct();
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);
    }

    /**
     * Uses a zero timeout, and its completion arrives as REQUEST_SEND_ACK, where the next step is
     * chosen from mOperationSequence.
     */
    public void sendAck() {
        Integer reqCode = REQUEST_SEND_ACK;
        Operation op = Operation.ACK;
        Structure s = new EmptyStruct();
        Integer timeOut = 0;
        sendInstrumentPacket(reqCode, op, s, timeOut);
    }

    /**
     * Runs after a successful modem profile command and writes the factory structure back with the
     * flag that asks for a modem profile cleared. The structure is kept in mTempHwFactoryStruct,
     * so the local profiles are changed only after the instrument sends an ACK.
     */
    public void updateSetModemProfileFlag() {
        mWaitDialog.show(R.string.msg_sending_request);

        Integer reqCode = REQUEST_SET_FACTORY_STRUCT;
        Operation op = Operation.MSG_SET_HW_FACTORY;

        // take the current CFG_HW_FACTORY, clear the set
        // modem profile requirement and send to instrument
        AvailableStructs struct = AvailableStructs.CFG_HW_FACTORY;
        try {
            mTempHwFactoryStruct = (FactoryStruct) mInstrumentConnection.getCurrentProfile().getStructure(struct);
        } catch (Exception x) {
        }
        // The current profile's factory values are loaded into FactoryConfig, only the
        // modem-profile requirement is changed, and the result is turned back into bytes that
        // replace the structure's values.
        FactoryConfig factory = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
        factory.setRequiresSetModemProfile(false);
        mTempHwFactoryStruct.setValues(factory.fromValuesToByteData());

        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, mTempHwFactoryStruct, timeOut);
    }

    /**
     * Rereads the general configuration so the profile and the buttons reflect the instrument
     * after a modem profile command, whether the command succeeded or ended with a coded text
     * reply.
     */
    public void readGeneralStruct() {
        mWaitDialog.show(R.string.act_kpt_connection_maker_msg_reading_instrument_profile);

        Integer reqCode = REQUEST_GET_GENERAL_STRUCT;
        Operation op = Operation.MSG_GET_CFG_GENERALI;
        Structure s = new EmptyStruct();
        Integer timeOut = null;
        sendInstrumentPacket(reqCode, op, s, timeOut);

        mWaitDialog.show(R.string.msg_waiting_response);
    }

    /**
     * Holds the factory structure between its send and the instrument's ACK, at which point it is
     * copied into both profiles.
     */
    private FactoryStruct	mTempHwFactoryStruct;
    /**
     * Cleared at every modem profile reply and set only on CMD_OK or ANSW_OK. It is read by the
     * acknowledgement step and by the general-structure reply, which shows the done message only
     * when it is true.
     */
    private boolean			mSetProfiloModemSuccess; 

    /**
     * The base class sees every result first. Each case then follows the same pattern: a transport
     * error hides the wait dialog and shows an alert, and otherwise the data is cast to
     * InstrumentPacket and its operation is checked.
     */
    @Override
    public void onProcessFinish(AsyncResponse ar, int reqCode) {
        super.onProcessFinish(ar, reqCode);
        switch (reqCode) {
        case REQUEST_SEND_REBOOT:
        case REQUEST_SET_DEFAULT: {
            if (ar.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.CMD_OK || ip.getOperation() == Operation.ACK) {
                    mWaitDialog.show(R.string.msg_request_accepted);
                    // For reboot and set default, the acknowledgement is what leads on to
                    // reconnect. Without it the wait dialog would stay up. The link is closed
                    // once the acknowledgement has gone out (REQUEST_SEND_ACK).
                    sendAck();
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
            }
        }
            break;
        // Handles four kinds of reply: a transport error, success (CMD_OK or ANSW_OK), a coded
        // text message from the instrument, and any other answer code.
        case REQUEST_SET_MODEM_PROFILE: {
            mSetProfiloModemSuccess = false;
            
            if (ar.isError()) {
                startCaseStateCheck();
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.CMD_OK || ip.getOperation() == Operation.ANSW_OK) {
                    mSetProfiloModemSuccess = true;
                    sendAck();
                } else if (ip.getOperation() == Operation.ANSW_CODED_STRING) {
                    // The structure bytes are read as text. The acknowledgement is sent before the
                    // dialog is hidden; because the success flag is false, that acknowledgement
                    // leads on to readGeneralStruct, which opens the wait dialog again.
                    String s = HexUtil.byteArrayToString(ip.getStructure().getBytes());
                    sendAck();
                    mWaitDialog.hide();
                    s = s.trim();
                    // A text with exactly this prefix and suffix, after trimming, gets a dialog
                    // with no cancel option whose OK opens the modem application upgrade screen.
                    if (s.trim().startsWith("$68$") && s.endsWith("(Err 6)")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(R.string.dialog_error);
                        alertDialog.setMessage(R.string.act_kpt_dash_service_err_mandatory_app_modem_update);
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(R.string.btn_ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToUpgradeModemAppActivity();
                            }
                        });
                        alertDialog.create().show();
                    } else {
                        // Any other coded text is turned into a readable message by
                        // InstrumentMessageUtil and shown as information.
                        String msg = mInstrumentMessageUtil.decodeInstrumentMessage(s);
                        makeAlertDialog(R.string.dialog_info, msg);
                    }
                } else {
                    // No acknowledgement is sent in this branch, so the chain ends here, which is
                    // why the case state check is restarted.
                    startCaseStateCheck();
                    String msg = AnswUtil.getAnswerMessage(ip.getOperation());
                    if (msg == null) {
                        // Unknown answers show the operation id as four hex digits of its low 16
                        // bits: an id of 0x12 gives "0x0012", and an id of -1 gives "0xFFFF".
                        msg = getString(R.string.dialog_unmanaged_response,
                                String.format("0x%04X", ip.getOperation().getId() & 0xFFFF));
                    }
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, msg);
                }
            }
        }
            break;
        // The last step of the modem profile chain, which restarts the case state check whatever
        // the outcome.
        case REQUEST_GET_GENERAL_STRUCT: {
            startCaseStateCheck();
            
            if (ar.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.MSG_GET_CFG_GENERALI) {
                    GeneralCfgStruct struct = (GeneralCfgStruct) ip.getStructure();
                    try {
                        // The new general structure goes into both the instrument profile and the
                        // current profile, so the two copies stay alike; if storing fails, the
                        // trace is printed and the refresh still runs.
                        mInstrumentConnection.getInstrumentProfile().setStructure(AvailableStructs.CFG_GENERAL, struct);
                        mInstrumentConnection.getCurrentProfile().setStructure(AvailableStructs.CFG_GENERAL, struct);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    mInstrumentConnection.checkProfile();
                    updateConnectionGui();

                    mWaitDialog.hide();

                    // After a failed command nothing more is shown here, because the coded-text
                    // path has already shown its own alert.
                    if (mSetProfiloModemSuccess) {
                        makeAlertDialog(R.string.dialog_info, R.string.act_kpt_dash_service_msg_set_modem_profile_done);
                    }
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
            }
        }
            break;
        // Runs when an acknowledgement has been sent. Reboot and set default close the link and
        // reopen the connection screen after 1000 * 15 = 15000 ms. The modem profile command goes
        // on with the factory write on success, or the general reread otherwise.
        case REQUEST_SEND_ACK: {
            switch (mOperationSequence) {
            case REBOOT:
                doDisconnect();
                reconnect(1000 * 15);
                break;
            case OTAFU:
                break;
            case SET_MODEM_PROFILE:
                if (mSetProfiloModemSuccess) {
                    updateSetModemProfileFlag();
                } else {
                    readGeneralStruct();
                }
                break;
            case SET_DEFAULT:
                doDisconnect();
                reconnect(1000 * 15);
                break;
            }
        }
            break;
        // Only an ACK counts as success. The stored structure is then copied into both profiles,
        // and readGeneralStruct finishes the chain and shows the done message.
        case REQUEST_SET_FACTORY_STRUCT: {
            startCaseStateCheck();

            if (ar.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.ACK) {
                    // update profiles
                    try {
                        mInstrumentConnection.getInstrumentProfile()
                                .setStructure(AvailableStructs.CFG_HW_FACTORY, mTempHwFactoryStruct);
                        mInstrumentConnection.getCurrentProfile()
                                .setStructure(AvailableStructs.CFG_HW_FACTORY, mTempHwFactoryStruct);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    // read the general structure again, to confirm
                    readGeneralStruct();
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
            }
        }
            break;
        // Only an ACK moves on to the read-back; any other reply ends the date chain with a
        // warning.
        case REQUEST_SET_DATE: {
            if (ar.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.ACK) {
                    getDate();
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
            }
        }
            break;
        // Rebuilds the instrument's clock by reversing doSetDate: a year field n becomes 2000 + n,
        // and a month field m becomes m − 1 for Calendar.
        case REQUEST_GET_DATE: {
            if (ar.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
            } else {
                InstrumentPacket ip = (InstrumentPacket) ar.getData();
                if (ip.getOperation() == Operation.GET_DATA) {
                    TimeStruct struct = (TimeStruct) ip.getStructure();
                    Calendar cal = Calendar.getInstance();

                    if (FwFunctionAvailabilityUtil.supportsUtc(mInstrumentConnection.getCurrentProfile())) {
                        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }

                    // A missing field fails on intValue and a non-Integer field fails the cast;
                    // either failure shows the date error and returns before anything is stored.
                    // The six-argument set leaves the milliseconds of the current time unchanged.
                    try {
                        cal.set(2000 + ((Integer) struct.getValue("Y")).intValue(),
                                ((Integer) struct.getValue("M")).intValue() - 1, ((Integer) struct.getValue("D"))
                                        .intValue(), ((Integer) struct.getValue("H")).intValue(), ((Integer) struct
                                        .getValue("MI")).intValue(), ((Integer) struct.getValue("S")).intValue());
                    } catch (Exception ex) {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_dash_service_err_date);
                        return;
                    }

                    // The read-back time is stored as the instrument's date at connection, and
                    // checking the profile and refreshing the buttons then use it.
                    mInstrumentConnection.setDateAtConnection(cal.getTime());
                    mInstrumentConnection.checkProfile();
                    updateConnectionGui();

                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_info, R.string.act_kpt_dash_service_msg_date_updated);
                } else {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
            }
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onProcessCancelled(int reqCode) {
        super.onProcessCancelled(reqCode);
    }

    /**
     * Only modem profile progress is shown: the first value is decoded and replaces the wait
     * dialog text, and updates with no values are ignored.
     */
    @Override
    public void onProcessUpdate(int reqCode, Object... values) {
        super.onProcessUpdate(reqCode, values);

        if (reqCode == REQUEST_SET_MODEM_PROFILE) {
            if (values.length > 0) {
                String msg = mInstrumentMessageUtil.decodeInstrumentMessage(values[0].toString());
                mWaitDialog.show(msg);
            }
        }
    }

    /**
     * Created in an instance initializer, so it is bound to the looper of the thread that builds
     * the activity, which for an activity is the main thread. The delayed runnable therefore runs
     * on the UI thread.
     */
    private Handler	mWaitHandler;
    {
        mWaitHandler = new Handler();
    }

    /**
     * Shows the reboot wait message, then after the delay opens the connection screen with
     * FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it when it is already in the
     * task, and finishes this activity.
     */
    private void reconnect(final int millis) {
        mWaitDialog.show(R.string.msg_waiting_reboot);

        mWaitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(KptDashServiceActivity.this, KptConnectionMakerActivity.getProperClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }, millis);
    }

    /**
     * Reached only from the OK button of the mandatory-upgrade dialog, and this activity stays
     * open underneath.
     */
    private void goToUpgradeModemAppActivity() {
        startActivity(new Intent(KptDashServiceActivity.this, KptUpgradeModemAppActivity.class));
    }

}
