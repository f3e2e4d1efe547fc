/*
 * Shows a connected instrument's name, firmware, GPS coordinates, modem details and notification
 * list, and runs the fixes that each notification offers. onCreate copies the general and hardware
 * config structures into the inherited managed-structure store. onResume fills the fields and
 * rebuilds the notification boxes from the connection. Tapping a box opens its action list, and
 * doAction dispatches the chosen code. Some actions open other activities. Others send instrument
 * packets whose answers arrive in onProcessFinish, keyed by request code. GPS capture runs
 * separately: a location listener plus a two-minute timeout, and whichever finishes first calls
 * stopUpdateGpsCoords.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.bean.kpt.NotificationInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.TypeModem;
import it.galvezo.easysetup.service.kpt.TypePressureSensor;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.AnswUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.GpsUtil;
import it.galvezo.easysetup.util.kpt.InstrumentMessageUtil;
import it.galvezo.easysetup.util.kpt.NotificationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KptInstrumentInfoActivity extends ActivityConfig {

	/**
	 * Intent extra key read in onCreate; when it is true, the hidden-notification section is shown
	 * from the start.
	 */
	public static String PARAM_SHOW_HIDDEN_NOTIFICATIONS = "SHOW_HIDDEN";

	/**
	 * Request codes. Each one tags a sendInstrumentPacket call or the permission request, and
	 * picks the matching branch in onProcessFinish or onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSION = 100;
	private final int REQUEST_GET_DATE = 139;
	private final int REQUEST_SET_DATE = 140;
	private final int REQUEST_SET_MODEM_PROFILE = 170;
	private final int REQUEST_GET_GENERAL_STRUCT = 171;
	private final int REQUEST_SET_PRESSURE_TYPE = 175;
	private final int REQUEST_SEND_ACK = 200;
	private final int REQUEST_GET_FULL_MODEM_INFO = 250;

	/**
	 * Location.getAccuracy reports meters, so a fix accurate to 7 m or better ends GPS listening
	 * before the timeout.
	 */
	private final int ACCEPTABLE_GPS_ACCURACY = 7;
	/**
	 * 2 * 60 * 1000 = 120000 ms, two minutes. After that, stopUpdateGpsCoords runs even without an
	 * accurate fix.
	 */
	private final int MAX_GPS_UPDATE_TIME = 2 * 60 * 1000;

	/**
	 * Slots returned by mManagedStrustures.addStructures in onCreate. If that block throws, both
	 * stay 0.
	 */
	private int mGeneralStructIndex;
	private int mHwStructIndex;
	private boolean mShowHiddenNotifications;
	/**
	 * Replaced on every updateNotificationsGui call. The indexes captured by each notification
	 * box's click listener are positions in this list.
	 */
	private ArrayList<NotificationInfo> mNotifications;
	private FactoryConfig mFactoryConfig;
	private InstrumentMessageUtil mInstrumentMessageUtil;
	/**
	 * The hardware structure sent by setSensorType. It is stored into the profiles only when the
	 * REQUEST_SET_PRESSURE_TYPE answer is an ACK.
	 */
	private HwCfgStruct mTempHwStruct;
	/**
	 * Set true only for a CMD_OK or ANSW_OK modem-profile answer. It is read after the general
	 * structure is re-read, to decide whether to show the success message.
	 */
	private boolean mSetModemProfileSuccess;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	/**
	 * Best fix so far. It is seeded with the last known GPS location and replaced whenever
	 * GpsUtil.isBetterLocation prefers a new one.
	 */
	private Location mBetterLocation;
	/**
	 * Posts the GPS timeout; stopUpdateGpsCoords clears it with removeCallbacksAndMessages(null).
	 */
	private final Handler mGpsTimeoutHandler = new Handler();

	private EditText edtName;
	private EditText edtInstrument;
	private EditText edtFW;
	private EditText edtGpsCoords;
	private EditText edtModemModel;
	private EditText edtModemImei;
	private EditText edtModemFw;
	private EditText edtModemApp;
	private TextView txtNoNotifications;
	private ImageView imgNoNotifications;
	private Group grpNoNotifications;
	private ImageView imgToggleHiddenNotifications;
	private Group grpNoHiddenNotifications;
	private ImageView imgRefreshGpsCoords;
	private Button btnFullModemInfo;
	private LinearLayoutCompat notificationContainerLayout;
	private LinearLayoutCompat hiddenNotificationContainerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kpt_instrument_info);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mShowHiddenNotifications = extras.getBoolean(PARAM_SHOW_HIDDEN_NOTIFICATIONS, false);
		} else {
			mShowHiddenNotifications = false;
		}

		edtName = findViewById(R.id.edtName);
		edtInstrument = findViewById(R.id.edtInstrument);
		edtFW = findViewById(R.id.edtFW);
		edtGpsCoords = findViewById(R.id.edtGpsCoords);
		edtModemModel = findViewById(R.id.edtModemModel);
		edtModemImei = findViewById(R.id.edtModemImei);
		edtModemFw = findViewById(R.id.edtModemFw);
		edtModemApp = findViewById(R.id.edtModemApp);
		grpNoNotifications = findViewById(R.id.grpNoNotifications);
		imgNoNotifications = findViewById(R.id.imgNoNotifications);
		imgToggleHiddenNotifications = findViewById(R.id.imgToggleHiddenNotifications);
		grpNoHiddenNotifications = findViewById(R.id.grpNoHiddenNotifications);
		txtNoNotifications = findViewById(R.id.txtNoNotifications);
		imgRefreshGpsCoords = findViewById(R.id.imgRefreshGpsCoords);
		btnFullModemInfo = findViewById(R.id.btnFullModemInfo);
		notificationContainerLayout = findViewById(R.id.notificationContainerLayout);
		hiddenNotificationContainerLayout = findViewById(R.id.hiddenNotificationContainerLayout);

		mInstrumentMessageUtil = new InstrumentMessageUtil();

		mNotifications = new ArrayList<>();

		imgToggleHiddenNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleHiddenNotifications();
			}
		});

		imgRefreshGpsCoords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdateGpsCoords();
			}
		});

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Each better fix is kept. Only one within ACCEPTABLE_GPS_ACCURACY stops listening
				// early, which also shows the result and fills edtGpsCoords.
				if (GpsUtil.isBetterLocation(location, mBetterLocation)) {
					mBetterLocation = location;
					if (location.getAccuracy() <= ACCEPTABLE_GPS_ACCURACY) {

						stopUpdateGpsCoords();
					}
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("GPS", "onStatusChanged");
			}

			public void onProviderEnabled(String provider) {
				Log.d("GPS", "onProviderEnabled");
			}

			public void onProviderDisabled(String provider) {
				Log.d("GPS", "onProviderDisabled");
			}
		};

		try {
			// Each profile structure is wrapped twice with the copy constructor, so the managed
			// pair gets instances of its own rather than the profile's object. A failure here is
			// only logged, and the indexes stay 0.
			ProfileService.AvailableStructs availableStructs = ProfileService.AvailableStructs.CFG_GENERAL;

			GeneralCfgStruct struct = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);

			mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(struct), new GeneralCfgStruct(struct), availableStructs.getOperationSet());

			availableStructs = ProfileService.AvailableStructs.CFG_HW;

			HwCfgStruct hwStruct = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(availableStructs);

			mHwStructIndex = mManagedStrustures.addStructures(new HwCfgStruct(hwStruct), new HwCfgStruct(hwStruct), availableStructs.getOperationSet());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// hasModem and getPressureFullScale, used later for the modem fields and setSensorType,
		// come from this object.
		mFactoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());

		// Firmware without full modem info support gets no button, so doClick never reaches
		// requestFullModemInfo there.
		if (!FwFunctionAvailabilityUtil.supportsFullModemInfo(mInstrumentConnection.getCurrentProfile())) {
			btnFullModemInfo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from the dash-service or upgrade activities shows
		// refreshed fields and notifications.
		updateFieldsFromData();
		updateNotificationsGui();
	}

	@Override
	protected void updateDataFromFields() {
		// Plant name and GPS text go into the managed general structure. The separate try below
		// still stores that structure into mActualProfile even if a field write throws.
		try {
			updateDataValue(edtName, "PLANT_NAME", mGeneralStructIndex);
			updateDataValue(edtGpsCoords, "GPS_COORD", mGeneralStructIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void clearFormErrors() {
	}

	@Override
	protected void updateFieldsFromData() {
		// Each connection lookup has its own fallback to the not-available text, so one failure
		// does not blank the other field.
		try {
			edtInstrument.setText(mInstrumentConnection.getInstrument().getLabel());
		} catch (Exception e) {
			edtInstrument.setText(R.string.msg_not_available);
		}

		try {
			edtFW.setText(mInstrumentConnection.getFwInfo().getFullMnemonic());
		} catch (Exception e) {
			edtFW.setText(R.string.msg_not_available);
		}

		updateText(edtName, "PLANT_NAME", mGeneralStructIndex);
		updateText(edtGpsCoords, "GPS_COORD", mGeneralStructIndex);

		// If the modem type lookup throws, the description stays an empty string. A modem profile
		// error also forces an empty model field.
		if (mFactoryConfig.hasModem()) {
			String modemDescription = "";

			try {
				Integer modemType = (Integer) mManagedStrustures.getActualStructure(mGeneralStructIndex).getValue("MODEM_TYPE");

				TypeModem typeModem = TypeModem.getByFwCode(modemType);

				modemDescription = typeModem.getShortLabel();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mInstrumentConnection.isModemProfileError()) {
				edtModemModel.setText("");
			} else {
				edtModemModel.setText(modemDescription);
			}

			updateText(edtModemImei, "IMEI_MDM", mGeneralStructIndex);

			updateEditModemSoftware();

		} else {
			// No modem hardware: the model field gets an explanatory text and the other three
			// modem fields get dash placeholders.
			edtModemModel.setText(R.string.act_kpt_instrument_info_modem_no_hardware);
			edtModemImei.setText(R.string.lbl_empty_dashes);
			edtModemFw.setText(R.string.lbl_empty_dashes);
			edtModemApp.setText(R.string.lbl_empty_dashes);
		}
	}

	private void updateEditModemSoftware() {
		// Modem firmware and app mnemonics are read from the current profile, not from the managed
		// structures.
		ModemInfo modemInfo = FwAppModemUtil.getFromProfile(mInstrumentConnection.getCurrentProfile());

		edtModemFw.setText(modemInfo.getModemFwFullMnemonic());
		edtModemApp.setText(modemInfo.getModemAppFullMnemonic());
	}

	/**
	 * Aggiorna la GUI delle notifiche.
	 */
	public void refreshWarnings() {
		Log.e("DEBUG", "Richiesta aggiornamento GUI notifiche");
		updateNotificationsGui();
	}

	private void updateNotificationsGui() {
		// Both containers are hidden and emptied, then refilled from the connection's current
		// list. Repeated calls therefore never duplicate boxes. For example, with 3 notifications
		// of which 1 is hidden, notHidden is 2 and hidden is 1; the visible container is shown,
		// and the hidden one only when mShowHiddenNotifications is true.
		mNotifications = mInstrumentConnection.getNotificationInfoList();

		notificationContainerLayout.setVisibility(View.GONE);
		hiddenNotificationContainerLayout.setVisibility(View.GONE);
		notificationContainerLayout.removeAllViewsInLayout();
		hiddenNotificationContainerLayout.removeAllViewsInLayout();

		int total = mNotifications.size();

		int notHidden = 0;
		int hidden = 0;

		for (int n = 0; n < total; n++) {
			NotificationInfo not = mNotifications.get(n);

			if (not.isHidden()) {
				hidden++;
			} else {
				notHidden++;
			}

			// Every notification is inflated with its list position. inflateNotificationView sends
			// it to the hidden or the visible container.
			inflateNotificationView(n);
		}

		// An empty visible list shows a green check only while connected. Otherwise it shows a
		// warning, because no check could be made.
		if (notHidden == 0) {
			String text;
			int imgResource;

			if (mInstrumentConnection.isConnected()) {
				text = getString(R.string.act_kpt_instrument_info_no_notifications);
				imgResource = R.drawable.ico32_green_check;
			} else {
				text = getString(R.string.act_kpt_instrument_info_no_check);
				imgResource = R.drawable.ico32_warning;
			}

			txtNoNotifications.setText(text);
			imgNoNotifications.setImageResource(imgResource);

			grpNoNotifications.setVisibility(View.VISIBLE);
			notificationContainerLayout.setVisibility(View.GONE);
		} else {
			grpNoNotifications.setVisibility(View.GONE);
			notificationContainerLayout.setVisibility(View.VISIBLE);
		}

		// With the toggle off, the hidden section and its empty message both stay gone, whatever
		// the count.
		if (!mShowHiddenNotifications) {
			grpNoHiddenNotifications.setVisibility(View.GONE);
			hiddenNotificationContainerLayout.setVisibility(View.GONE);
		} else {
			if (hidden == 0) {
				grpNoHiddenNotifications.setVisibility(View.VISIBLE);
				hiddenNotificationContainerLayout.setVisibility(View.GONE);
			}else{
				grpNoHiddenNotifications.setVisibility(View.GONE);
				hiddenNotificationContainerLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void inflateNotificationView(final int index) {
		// The index is captured by the click listener. Boxes are rebuilt together with
		// mNotifications, so it stays aligned with the list.
		View view = LayoutInflater.from(this).inflate(R.layout.part_notification_box, null);

		ConstraintLayout layoutSummary = view.findViewById(R.id.layoutSummary);
		TextView txtInfo1 = view.findViewById(R.id.txtInfo1);
		TextView txtInfo2 = view.findViewById(R.id.txtInfo2);
		ImageView imgSummary = view.findViewById(R.id.imgSummary);

		layoutSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotificationDialog(index);
			}
		});

		NotificationInfo notificationInfo = mNotifications.get(index);

		txtInfo1.setText(notificationInfo.getLabel());

		// The newline is added only for a non-empty description. An empty description gives just
		// the available-actions hint, with no blank first line.
		String text = notificationInfo.getDescription();

		if (!"".equals(text)) {
			text += "\n";
		}

		text += getString(R.string.act_kpt_instrument_info_msg_available_actions);

		txtInfo2.setText(text);
		imgSummary.setImageResource(notificationInfo.getIcoResource());

		if (notificationInfo.isHidden()) {
			hiddenNotificationContainerLayout.addView(view);
		} else {
			notificationContainerLayout.addView(view);
		}
	}

	private void toggleHiddenNotifications() {
		// The visibility set here is overwritten by updateNotificationsGui, which applies the same
		// rule from the hidden count.
		mShowHiddenNotifications = !mShowHiddenNotifications;

		if (mShowHiddenNotifications) {
			hiddenNotificationContainerLayout.setVisibility(View.VISIBLE);
		} else {
			hiddenNotificationContainerLayout.setVisibility(View.GONE);
		}

		updateNotificationsGui();
	}

	private void showNotificationDialog(final int notificationIndex) {

		// Labels are listed in actionList order, so the dialog's which position maps straight back
		// to the action and its code. A notification with no actions gets an info alert instead.
		final ArrayList<NotificationInfo.Action> actionList = mNotifications.get(notificationIndex).getActions();

		ArrayList<String> items = new ArrayList<>();

		for (NotificationInfo.Action action : actionList) {
			items.add(action.getLabel());
		}

		if (items.size() == 0) {
			makeAlertDialog(R.string.dialog_info, R.string.act_kpt_instrument_info_err_no_actions);
			return;
		}

		ArrayAdapter<String> adp = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, items);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.act_kpt_instrument_info_available_actions);

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Not cancelable: the dialog closes only by Cancel or by choosing an action.
		alert.setCancelable(false);

		alert.setAdapter(adp, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int code = actionList.get(which).getCode();

				doAction(notificationIndex, code);
			}
		});

		alert.show();
	}

	/**
	 * Showing uses the instrument id string; hiding uses the whole connection. Only on success is
	 * the profile re-checked and the GUI redrawn. A failure leaves everything as it was.
	 */
	private void toggleNotification(int notificationId, boolean show) {

		NotificationInfo notificationInfo = mNotifications.get(notificationId);

		boolean success;

		if (show) {
			success = NotificationUtil.show(mInstrumentConnection.getIdInstrumentAsString(), notificationInfo);
		} else {
			success = NotificationUtil.hide(mInstrumentConnection, notificationInfo);
		}

		if (success) {
			mInstrumentConnection.checkProfile();
			updateConnectionGui();
			updateNotificationsGui();
		}
	}

	private void doAction(int notificationId, int actionCode) {
		// Codes come from NotificationInfo.Action.getCode. Some codes act here, some open another
		// activity, and an unknown code shows a system error naming it.
		switch (actionCode) {
			case 2:
				toggleNotification(notificationId, false);
				break;
			case 3:
				toggleNotification(notificationId, true);
				break;
			case 100:
				setModemProfile();
				break;
			case 110:
				setDate();
				break;
			case 121:
				goToUpgradeModemAppActivity();
				break;
			case 130:
				goToUpgradeFirmwareActivity();
				break;
			case 140:
				setSensorType();
				break;
			case 200:
				saveAndUpload();
				break;
			case 201:
				// After a restore, the form values are written back into the data before the
				// notification list is redrawn.
				restoreInstrumentProfile();
				updateDataFromFields();
				updateNotificationsGui();
				break;
			default:
				makeAlertDialog(R.string.dialog_system_error, "Azione [" + actionCode + "] non gestita");
				break;
		}
	}

	/**
	 * Only btnFullModemInfo is handled; any other view id gives an error toast.
	 */
	public void doClick(View view) {
		// seleziono il metodo da lanciare in base al pulsante chiacciato
		int id = view.getId();
		if (id == R.id.btnFullModemInfo) {
			requestFullModemInfo();
		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}

	@Override
	protected void setFormError(String fieldName, String errorDescription) {
		// The switch has no cases, so every field error ends as a toast of the name and
		// description.
		switch (fieldName) {

		}
		Utils.errorToast(fieldName + " " + errorDescription);
	}

	private void requestFullModemInfo() {
		// The long request starts only after the user confirms with Yes; Cancel just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_confirmation)
				.setMessage("La procedura di richiesta delle informazioni richiede un tempo relativamente lungo. Vuoi procedere?")
				.setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doRequestFullModemInfo();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void doRequestFullModemInfo() {
		// The case state check is stopped for this request and restarted on its response.
		stopCaseStateCheck();
		// The wait dialog first shows the sending text, then the waiting text. While the request
		// runs, onProcessUpdate replaces it with decoded progress messages.
		mWaitDialog.show(R.string.msg_sending_request);

		sendInstrumentPacket(REQUEST_GET_FULL_MODEM_INFO, Operation.MSG_GET_MDM_FULL_INFO, new EmptyStruct(), 6000);

		mWaitDialog.show(R.string.msg_waiting_response);
	}

	/**
	 * Chiamato al termine di ogni richiesta inviata allo strumento.
	 */
	@Override
	public void onProcessFinish(AsyncResponse asyncResponse, int requestCode) {

		// The base class handles the response first; then this switch reacts to this screen's own
		// request codes.
		super.onProcessFinish(asyncResponse, requestCode);

		switch (requestCode) {
			// On error or on an unexpected operation the wait dialog is hidden and a warning is
			// shown.
			case REQUEST_GET_DATE:
				if (asyncResponse.isError()) {
					mWaitDialog.hide();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				InstrumentPacket packet = (InstrumentPacket) asyncResponse.getData();

				if (packet.getOperation() == Operation.GET_DATA) {

					TimeStruct timeStruct = (TimeStruct) packet.getStructure();

					Calendar calendar = Calendar.getInstance();

					// UTC is used only when the firmware supports it; otherwise the device's
					// default zone applies.
					if (FwFunctionAvailabilityUtil.supportsUtc(mActualProfile)) {
						TimeZone tz = TimeZone.getTimeZone("UTC");
						calendar.setTimeZone(tz);
					}

					try {

						// The instrument's year is offset from 2000, and its month counts from 1
						// while Calendar counts from 0. So an M of 1 becomes month index 0,
						// January.
						calendar.set(
								2000 + (int) timeStruct.getValue("Y"),
								(int) timeStruct.getValue("M") - 1,
								(int) timeStruct.getValue("D"),
								(int) timeStruct.getValue("H"),
								(int) timeStruct.getValue("MI"),
								(int) timeStruct.getValue("S")
						);

					} catch (Exception e) {
						mWaitDialog.hide();
						makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_instrument_info_err_date);
						return;
					}

					// Storing the read-back time and re-checking the profile lets date-related
					// notifications disappear on the redraw.
					mInstrumentConnection.setDateAtConnection(calendar.getTime());
					mInstrumentConnection.checkProfile();

					updateConnectionGui();
					updateNotificationsGui();

					mWaitDialog.hide();

					makeAlertDialog(R.string.dialog_info, R.string.act_kpt_instrument_info_msg_date_updated);

				} else {
					mWaitDialog.hide();
					makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
				}
				break;
			case REQUEST_SET_DATE:
				if (asyncResponse.isError()) {
					mWaitDialog.hide();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				packet = (InstrumentPacket) asyncResponse.getData();

				// An ACK triggers a read-back through getDate. The wait dialog stays up until the
				// REQUEST_GET_DATE branch hides it.
				if (packet.getOperation() == Operation.ACK) {
					getDate();
				} else {
					mWaitDialog.hide();
					makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
				}

				break;
			case REQUEST_SET_MODEM_PROFILE:
				// On success the chain continues: sendAck, then REQUEST_SEND_ACK calls
				// readGeneralStruct, then REQUEST_GET_GENERAL_STRUCT restarts the case state check
				// and reports. The flag is cleared first, so a failed attempt never shows the
				// success message.
				mSetModemProfileSuccess = false;

				if (asyncResponse.isError()) {
					startCaseStateCheck();
					mWaitDialog.hide();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				packet = (InstrumentPacket) asyncResponse.getData();

				if (packet.getOperation() == Operation.CMD_OK || packet.getOperation() == Operation.ANSW_OK) {
					mSetModemProfileSuccess = true;

					sendAck();
				} else if (packet.getOperation() == Operation.ANSW_CODED_STRING) {

					// A coded-string answer is still acknowledged, so the same ACK and re-read
					// chain runs behind the dialog shown here.
					String answer = HexUtil.byteArrayToString(packet.getStructure().getBytes());

					sendAck();

					mWaitDialog.hide();

					String errCode = answer.trim();

					// An answer starting with the $68$ marker and ending with (Err 6) becomes a
					// mandatory modem app update notice, whose OK opens the upgrade screen. Every
					// other answer is decoded and shown as information.
					if (errCode.trim().startsWith("$68$") && errCode.endsWith("(Err 6)")) {

						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(R.string.dialog_error)
								.setMessage(R.string.act_kpt_dash_service_err_mandatory_app_modem_update)
								.setCancelable(false)
								.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										goToUpgradeModemAppActivity();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();

					} else {
						errCode = mInstrumentMessageUtil.decodeInstrumentMessage(errCode);

						makeAlertDialog(R.string.dialog_info, errCode);
					}
				} else {
					startCaseStateCheck();
					String message = AnswUtil.getAnswerMessage(packet.getOperation());

					if (message == null) {
						// Unknown operations are shown by id. Masking with 0xFFFF keeps the low 16
						// bits, so an id of -1 prints as 0xFFFF.
						message = getString(R.string.dialog_unmanaged_response, String.format("0x%04X", (packet.getOperation().getId() & 0xFFFF)));
					}

					mWaitDialog.hide();
					makeAlertDialog(R.string.dialog_warning, message);
				}
				break;
			case REQUEST_SEND_ACK:
				// The general structure is re-read whatever the ACK outcome, because the
				// modem-profile result is reported from that read.
				readGeneralStruct();
				break;
			case REQUEST_GET_GENERAL_STRUCT:
				startCaseStateCheck();
				if (asyncResponse.isError()) {
					mWaitDialog.hide();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				packet = (InstrumentPacket) asyncResponse.getData();

				// The new structure is written to the connection, to the managed actual slot and
				// to storage before the modem fields are refreshed from it. Any exception there is
				// only logged, and the wait dialog is still hidden.
				if (packet.getOperation() == Operation.MSG_GET_CFG_GENERALI) {

					GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct) packet.getStructure();

					try {

						mInstrumentConnection.updateReadStructure(ProfileService.AvailableStructs.CFG_GENERAL, generalCfgStruct);
						mManagedStrustures.setActualStructure(mGeneralStructIndex, generalCfgStruct);
						save();

						Integer modemType = (Integer) generalCfgStruct.getValue("MODEM_TYPE");

						TypeModem typeModem = TypeModem.getByFwCode(modemType);

						edtModemModel.setText(typeModem.getShortLabel());

						updateText(edtModemImei, "IMEI_MDM", generalCfgStruct);

						updateEditModemSoftware();

						mInstrumentConnection.checkProfile();
						updateConnectionGui();
						updateNotificationsGui();

					} catch (Exception e) {
						e.printStackTrace();
					}

					mWaitDialog.hide();

					if (mSetModemProfileSuccess) {
						makeAlertDialog(R.string.dialog_info, R.string.act_kpt_dash_service_msg_set_modem_profile_done);
					}

				} else {
					mWaitDialog.hide();
					makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
				}
				break;
			case REQUEST_SET_PRESSURE_TYPE:
				startCaseStateCheck();
				if (asyncResponse.isError()) {
					mWaitDialog.hide();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				packet = (InstrumentPacket) asyncResponse.getData();

				// On ACK the prepared hardware structure is stored in the managed slot and in both
				// the instrument and current profiles, and the profile is then re-checked.
				if (packet.getOperation() == Operation.ACK) {

					mManagedStrustures.setActualStructure(mHwStructIndex, mTempHwStruct);

					mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_HW, mTempHwStruct);
					mInstrumentConnection.getCurrentProfile().setStructure(ProfileService.AvailableStructs.CFG_HW, mTempHwStruct);

					mInstrumentConnection.checkProfile();

					updateConnectionGui();
					updateNotificationsGui();

					mWaitDialog.hide();

				} else {
					mWaitDialog.hide();
					makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
				}
				break;
			case REQUEST_GET_FULL_MODEM_INFO:
				// The dialog is hidden first. The case state check stopped in
				// doRequestFullModemInfo is restarted on both error and response. Any operation
				// other than ANSW_MDM_FULL_INFO shows nothing.
				mWaitDialog.hide();

				if (asyncResponse.isError()) {
					startCaseStateCheck();
					makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
					return;
				}

				startCaseStateCheck();
				packet = (InstrumentPacket) asyncResponse.getData();

				if (packet.getOperation() == Operation.ANSW_MDM_FULL_INFO) {

					String answer = HexUtil.byteArrayToString(packet.getStructure().getBytes());

					makeAlertDialog(R.string.dialog_info, answer);
				}
				break;
			default:
				break;
		}
	}

	@Override
	@CallSuper
	protected void doAfterStructureWriteComplete() {
		super.doAfterStructureWriteComplete();

		// A finished structure write can change which notifications apply, so the list is redrawn.
		updateNotificationsGui();
	}

	@Override
	public void onProcessCancelled(int requestId) {
		super.onProcessCancelled(requestId);
	}

	@Override
	public void onProcessUpdate(int requestId, Object... values) {
		super.onProcessUpdate(requestId, values);
		// Progress values for the full modem info request are decoded and shown in the wait
		// dialog; other requests' updates are left to the base class.
		if (requestId == REQUEST_GET_FULL_MODEM_INFO && values.length > 0) {

			String message = mInstrumentMessageUtil.decodeInstrumentMessage(values[0].toString());

			mWaitDialog.show(message);
		}
	}

	private void goToUpgradeFirmwareActivity() {
		Intent intent = new Intent(this, KptUpgradeFirmwareActivity.class);
		startActivity(intent);
	}

	private void goToUpgradeModemAppActivity() {
		Intent intent = new Intent(this, KptUpgradeModemAppActivity.class);
		startActivity(intent);
	}

	private void getDate() {
		// The answer is handled in the REQUEST_GET_DATE branch, which parses the time and stores
		// it on the connection.
		sendInstrumentPacket(REQUEST_GET_DATE, Operation.GET_DATA, new EmptyStruct(), null);
	}

	private void setDate() {
		// No packet is sent here. KptDashServiceActivity opens with its auto-set-date flag, and
		// onResume refreshes this screen on return.
		Bundle params = new Bundle();

		params.putBoolean(KptDashServiceActivity.PARAM_AUTO_SET_DATE, true);

		Intent intent = new Intent(this, KptDashServiceActivity.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void setModemProfile() {
		// Like setDate, this opens KptDashServiceActivity with an auto flag, here for the modem
		// profile.
		Bundle params = new Bundle();

		params.putBoolean(KptDashServiceActivity.PARAM_AUTO_SET_MODEM_PROFILE, true);

		Intent intent = new Intent(this, KptDashServiceActivity.class);
		intent.putExtras(params);
		startActivity(intent);
	}

	private void setSensorType() {
		mWaitDialog.show(R.string.msg_sending_request);

		// The factory pressure full scale is mapped to a sensor firmware index. A full scale with
		// no matching type throws, and the method returns with the wait dialog hidden and no
		// message.
		int pressureFullScaleId = mFactoryConfig.getPressureFullScale();

		Integer typepressureSensorId;

		try {
			typepressureSensorId = TypePressureSensor.getFromFullScale(pressureFullScaleId).getFwIndex();
		} catch (Exception e) {
			mWaitDialog.hide();
			return;
		}

		// The managed actual structure itself is edited. If setValue throws, the structure is
		// still sent without the new DCT_TYPE.
		mTempHwStruct = (HwCfgStruct) mManagedStrustures.getActualStructure(mHwStructIndex);

		try {
			mTempHwStruct.setValue("DCT_TYPE", typepressureSensorId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		sendInstrumentPacket(REQUEST_SET_PRESSURE_TYPE, Operation.SET_CFG_HW, mTempHwStruct, null);
	}

	private void startUpdateGpsCoords() {
		// From API 23, both location permissions must be granted at runtime; otherwise they are
		// requested and onRequestPermissionsResult continues. Older versions start directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
			// verifico se l'app ha l'autorizzazione
			if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// se l'autorizzazione è negata si richiede il permesso
				requestPermissions(permissions, REQUEST_PERMISSION);
			} else {
				// l'autorizzazione è valida per cui posso rilevare la posizione GPS
				doStartUpdateGpsCoords();
			}
		} else {
			doStartUpdateGpsCoords();
		}
	}

	public void sendAck() {
		// The response always arrives as REQUEST_SEND_ACK, which leads on to readGeneralStruct.
		sendInstrumentPacket(REQUEST_SEND_ACK, Operation.ACK, new EmptyStruct(), 0);
	}


	/**
	 * Metodo di callback di report dello stato di autorizzazione.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
		// l'app dispone dell'autorizzazione o meno ?
		if (request == REQUEST_PERMISSION) {
			// Only the first result, ACCESS_FINE_LOCATION as ordered in startUpdateGpsCoords,
			// decides whether tracking starts.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// avvio la rilevazione della posizione GPS
				doStartUpdateGpsCoords();
			} else {
				//avviso l'utente della mancanza di autorizzazione
				makeAlertDialog(getString(R.string.dialog_warning), R.string.err_gps_mandatory_auth);
			}
		}
	}

	private void doStartUpdateGpsCoords() {
		// With the GPS provider off, a warning is shown and nothing is registered.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			makeAlertDialog(getString(R.string.dialog_warning), R.string.err_gps_off);
			return;
		}

		mWaitDialog.setTitle(R.string.dialog_wait);
		mWaitDialog.show(R.string.msg_gps_obtaining_position);

		// Permissions are checked again because requestLocationUpdates throws SecurityException
		// without them.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// A minimum time and distance of 0 deliver every update. The last known location seeds
			// the best fix, so even an early timeout can report a position.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
			mBetterLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// After two minutes this stops updates and reports, unless an accurate fix has already
			// done so.
			mGpsTimeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopUpdateGpsCoords();
				}
			}, MAX_GPS_UPDATE_TIME);

		} else {
			mWaitDialog.hide();
			makeAlertDialog(getString(R.string.dialog_system_error), R.string.err_gps_missing_permissions);
		}
	}

	private void stopUpdateGpsCoords() {
		// Reached from an accurate fix or from the timeout. Removing the updates and any pending
		// timeout means only one of the two paths reports.
		mLocationManager.removeUpdates(mLocationListener);
		mGpsTimeoutHandler.removeCallbacksAndMessages(null);

		mWaitDialog.hide();

		if (mBetterLocation == null) {
			makeAlertDialog(getString(R.string.dialog_warning), R.string.err_gps_unable_to_obtain);
		} else {
			makeAlertDialog(getString(R.string.dialog_info), R.string.msg_gps_position_obtained);

			// Only the edit field changes here; the coordinates reach the general structure when
			// updateDataFromFields next runs.
			String coords = GpsUtil.convert(mBetterLocation);
			edtGpsCoords.setText(coords);
		}
	}

	public void readGeneralStruct() {
		// The wait dialog shows the reading text, then switches to the waiting text once the
		// request is sent. REQUEST_GET_GENERAL_STRUCT hides it.
		mWaitDialog.show(R.string.act_kpt_connection_maker_msg_reading_instrument_profile);

		sendInstrumentPacket(REQUEST_GET_GENERAL_STRUCT, Operation.MSG_GET_CFG_GENERALI, new EmptyStruct(), null);

		mWaitDialog.show(R.string.msg_waiting_response);
	}
}
