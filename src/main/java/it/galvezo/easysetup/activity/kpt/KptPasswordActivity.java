/*
 * Lets the user type and confirm a new Wi-Fi password, validates it, and sends it to the connected
 * instrument as a MSG_SET_PASSWORD packet. onCreate registers a copy of the hardware config
 * structure. clickSetPsw validates the input and asks for confirmation, then doSetPsw builds a
 * fixed-length raw struct and sends it. onProcessFinish handles the reply: on ACK it marks the
 * connection down, stores the password locally and in the hardware structure, and counts down
 * before returning to the dashboard. On an error or any other reply it hides the wait dialog and
 * restarts the case state check.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.PasswordWiFi;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.PasswordWiFiService;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.HexUtil;

public class KptPasswordActivity extends ActivityConfig implements AsyncManager {
	private EditText edtPsw;
	private EditText edtPsw2;
	/**
	 * Request id put on the outgoing packet, so the reply is routed to the matching case in
	 * onProcessFinish.
	 */
	private final int REQUEST_SEND_SET_PASSWORD = 100;
	/**
	 * Set only when the user confirms the dialog; doSetPsw and savePwd both read it.
	 */
	private String mNewPsw;
	/**
	 * Index returned by addStructures; savePwd uses it to fetch the editable hardware structure.
	 */
	private int mHwStructIndex;
	private final String TAG = "LogConnection";
	private int mCountDown;
	/**
	 * Stays null until doSetPsw runs; savePwd returns early while it is null.
	 */
	private RawStruct mRawStruct = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * countdown ticks run there.
	 */
	private Handler mWaitHandler = new Handler();
	
    /**
     * pswMaxLength sets both the input filter length and the upper bound checked in clickSetPsw.
     */
    final private int pswMinLength = 8; 
	final private int pswMaxLength = 14; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_password);
		
		edtPsw = (EditText)findViewById(R.id.edtPsw);
		edtPsw2 = (EditText)findViewById(R.id.edtPsw2);	
		
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(pswMaxLength);
        edtPsw.setFilters(filterArray);
        edtPsw2.setFilters(filterArray);

        try {
        	ProfileService.AvailableStructs type = ProfileService.AvailableStructs.CFG_HW;
			
			HwCfgStruct hwStruct;
			hwStruct = (HwCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(type);
			// Two separate copies of the profile's structure are registered. If this throws, the
			// error is only printed and mHwStructIndex keeps its default of 0.
			mHwStructIndex = mManagedStrustures.addStructures(new HwCfgStruct(hwStruct), new HwCfgStruct(hwStruct), type.getOperationSet());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void setFormError(String field, String error) {}

	@Override
	protected void clearFormErrors() {
		clearFieldError(edtPsw);
		clearFieldError(edtPsw2);
	}
	
	public void doClick(View v) {
		switch(v.getId()) {
		case R.id.btnSetPwd:
			clickSetPsw();
			break;
		default:
			Utils.errorToast(R.string.dialog_not_managed);
			break;
		}
	}
	
	private void clickSetPsw() {
		clearFormErrors();
		
		// The checks run in order: minimum length, maximum length, printable ASCII, then match.
		// The first failure sets an error on its field and stops.
		String psw=edtPsw.getText().toString();
		String psw2=edtPsw2.getText().toString();
		
		// password len < pswMinLength
		if (psw.trim().length() < pswMinLength) {
			// Length is measured after trim, so " abc1234 " (9 characters, 7 after trimming) is
			// rejected.
			String msg = getString(R.string.act_kpt_password_msg_min_length,pswMinLength);
			edtPsw.setError(msg);
			return;
		}
		
		// password len > pswMaxLength
		if (psw.trim().length() > pswMaxLength) {
			String msg = getString(R.string.act_kpt_password_msg_max_length,pswMaxLength);
			edtPsw.setError(msg);
			return;
		}
		
		// password uses only printable ASCII characters (32 to 126) 
		String regex = "^[ -~]*$";
		// The regex covers space through tilde and is applied to the untrimmed text, so inner and
		// edge spaces pass. psw2 is not checked on its own; it only has to equal psw exactly.
		if (!psw.matches(regex)) {
			String msg = getString(R.string.act_kpt_password_msg_invalid);
			edtPsw.setError(msg);
			
			return;
		}
		
		
		if (!psw.equals(psw2)) {
			String msg = getString(R.string.act_kpt_password_msg_not_match);
			edtPsw2.setError(msg);
			
			return;
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so only the two buttons close it. The send path runs only from the
		// positive button.
		alertDialogBuilder.setTitle(R.string.dialog_confirmation)
			.setMessage(R.string.act_kpt_password_msg_confirm_send_request)
			.setCancelable(false)
			.setPositiveButton(R.string.act_kpt_password_btn_send_request, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mNewPsw=edtPsw.getText().toString();
					doSetPsw();
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
	
		alertDialog.show();
		
	}
	
	@Override
	protected void updateDataFromFields() throws Exception {}

	@Override
	protected void updateFieldsFromData() {}
	
	private void doSetPsw() {
		// The case state check is paused while the request is pending. onProcessFinish restarts it
		// only on the failure paths.
		mWaitDialog.show(R.string.msg_sending_request);

		stopCaseStateCheck();
		
        // The default struct is 15 bytes. It is 14 for Kaptor Mini, and for Bjong Flow or Bjong
        // Stnd whose firmware is not older than BJN_FLOW_V1R1_1_2_0; both Bjong models are
        // compared against that same Flow version.
        int passwordStructLenth=15;

		FwInfo fwInfo = mInstrumentConnection.getCurrentProfile().getFwInfo();
        Instrument instrument = mInstrumentConnection.getCurrentProfile().getInstrument();
        
        // Kaptor Mini, Bjong Flow e Bjong Stnd da v1.1.2.0 usano una struttura password di 14 byte
		if( 
			instrument.isKaptorMini() 
			|| 
			(instrument.isBjongFlow() && ( ! fwInfo.isPriorThan( FwVersion.BJN_FLOW_V1R1_1_2_0 ) ) )
			|| 
			(instrument.isBjongStnd() && ( ! fwInfo.isPriorThan( FwVersion.BJN_FLOW_V1R1_1_2_0 ) ) )
		){
			// RawStruct per memorizzare la password
			passwordStructLenth=14;
		}
		
		mRawStruct = new RawStruct(passwordStructLenth);
		
		// The chosen struct length is passed to the conversion with the text. mRawStruct keeps
		// these bytes so savePwd can store them after the ACK.
		byte[] bArray = HexUtil.stringToByteArray(mNewPsw, passwordStructLenth);
		mRawStruct.setValues(bArray);
		
		Operation op = Operation.MSG_SET_PASSWORD;
		InstrumentPacket packet = new InstrumentPacket(REQUEST_SEND_SET_PASSWORD, op, mInstrumentConnection.getIdInstrument(), mRawStruct);
		StandardPacketExchanger pe = new StandardPacketExchanger.Builder(mInstrumentConnection, this).create();
		
		// The send is asynchronous. The reply arrives in onProcessFinish, because this activity
		// was passed to the exchanger builder as the AsyncManager.
		pe.sendAndListen(packet, null);
	}
	
	@Override
	public void onProcessFinish(AsyncResponse response, int requestId) {
		super.onProcessFinish(response, requestId);
		
		switch(requestId){
		case REQUEST_SEND_SET_PASSWORD:
			if (response.isError()) {
				mWaitDialog.hide();
				startCaseStateCheck();

				makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
			} else {
				InstrumentPacket p = (InstrumentPacket)response.getData();
				// Only an ACK counts as success; any other operation in a non-error reply is shown
				// as a warning.
				if (p.getOperation() == Operation.ACK) {
					mWaitDialog.show(R.string.msg_request_accepted);
									
					// The connection is marked down and the GUI refreshed, because the dialog now
					// reports waiting for the instrument to reboot.
					mInstrumentConnection.setConnected(false);
					updateConnectionGui();
					
					mWaitDialog.show(R.string.msg_waiting_reboot);

					// The password is stored before the countdown starts, so it is saved even
					// though the activity then leaves for the dashboard.
					savePwd();
					
					startWait();	
				}  else {
					mWaitDialog.hide();
					startCaseStateCheck();

					makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
				}
			}
			
			break;
		// Replies to other request ids are ignored here after the superclass handling.
		default:
		}
	}
	
	@Override
	public void onProcessCancelled(int requestId) {
		super.onProcessCancelled(requestId);
	}
	
	private void savePwd(){
		if (mRawStruct == null) return ;
		
		// Each of the three storage steps catches and prints its own exception, so a failure in
		// one does not stop the rest.
		PasswordWiFi p = new PasswordWiFi(mInstrumentConnection, mRawStruct);
		PasswordWiFiService pS= new PasswordWiFiService(this.getApplicationContext());
		try {
			pS.save(p);
		} catch(Exception e){
			e.printStackTrace();
		}

		try {
			// PWD_WIFI in the managed hardware structure gets the plain password text. That
			// structure is then copied into mActualProfile and persisted by save().
			mManagedStrustures.getActualStructure(mHwStructIndex).setValue("PWD_WIFI", mNewPsw, null);
			mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_HW, mManagedStrustures.getActualStructure(mHwStructIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		save();
		
		// aggiorna la struttura hardware dello strumento collegato
		ProfileService.AvailableStructs type = ProfileService.AvailableStructs.CFG_HW;
		try {
			// The connection's instrument profile gets the same hardware structure, so it matches
			// what was just saved.
			mInstrumentConnection.getInstrumentProfile().setStructure(type, mManagedStrustures.getActualStructure(mHwStructIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	private void cleanFields() {
		edtPsw.setText("");
		edtPsw2.setText("");
		edtPsw.requestFocus();
		hideKeyboard();	
	}
	
	private void startWait(){
		// With 25, continueWait shows 25 at once, then 24 down to 1 at one-second intervals. After
		// showing 1 the count reaches 0 and goToDashboard runs, about 24 seconds in all.
		mCountDown=25;
		continueWait();
	}

	private void continueWait(){
		// The value is shown before it is decremented, so 0 is never displayed.
		mWaitDialog.show(String.valueOf(mCountDown));
		mCountDown--;

		if (mCountDown>0){
			mWaitHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					continueWait();
				}
		      }, 1000);
		} else 
			goToDashboard();	
	}
	
	private void goToDashboard() {
		// Disconnects and clears the current profile first. The NEW_TASK and CLEAR_TASK flags then
		// drop the back stack, so the user cannot return to this screen.
		doDisconnect();
		mInstrumentConnection.setCurrentProfile(null);

		Intent i = new Intent(KptPasswordActivity.this, KptDashMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

}
