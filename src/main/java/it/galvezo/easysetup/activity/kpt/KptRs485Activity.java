/*
 * Android screen for the RS485 settings of the profile being edited: the sensor type and the
 * warm-up delay. In onCreate, the hardware, alarm and general structures of the current profile
 * are registered in mManagedStrustures under stored indices, and the spinners are filled from
 * them. The sensor-type spinner decides which warm-up list is shown and which controls are
 * enabled. updateDataFromFields writes the spinner choices back into the edited profile. save
 * fixes the log variables, checks the timing, trims alarms and clears display preferences before
 * handing off to the base save.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.lib.SpinnerEnable;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.DataRealTimePreferenceService;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class KptRs485Activity extends ActivityConfig {

	private final String TAG = "KptRs485Activity";

	private SpinnerEnable spnWarmUpTime;
	private Spinner spnSensorType;

	private EnableArrayAdapter<String> adpDopplerWarmUpTime;
	private EnableArrayAdapter<String> adpTtfmWarmUpTime;

	private Button btnRs485Config;
	private Button btnRs485TtfmTools;

	private int mHwStructIndex;
	private int mAlarmStructIndex;
	private int mGeneralStructIndex;

	private String[] mTtfmWarmUpTimes;
	private String[] mDopplerWarmUpTimes;

	/**
	 * Sensor type read from the hardware structure in onCreate; save compares the new selection
	 * against it. It stays 0 if reading the structures fails.
	 */
	private int currentSensorType = 0;

	/**
	 * Chooses which Doppler warm-up list is loaded, and whether every Doppler entry is enabled on
	 * Bjong flow instruments.
	 */
	private boolean mSupportsDopplerWarmUpsV2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_rs485);

		// The branch does not return, so the rest of onCreate still runs after closeWithError is
		// called.
		if (!(FactoryConfig.getInstance().hasRS485())) {
			closeWithError(R.string.act_kpt_rs485_err_no_hardware);
		}

		spnWarmUpTime = (SpinnerEnable) findViewById(R.id.spnWarmUpTime);
		spnSensorType = (Spinner) findViewById(R.id.spnSensorType);
		btnRs485Config = (Button) findViewById(R.id.btnRs485Config);
		btnRs485TtfmTools = (Button) findViewById(R.id.btnRs485TtfmTools);

		mSupportsDopplerWarmUpsV2 = FwFunctionAvailabilityUtil.supportsDopplerWarmUpsV2(mActualProfile);

		if (mSupportsDopplerWarmUpsV2) {
			mDopplerWarmUpTimes = getResources().getStringArray(R.array.act_kpt_rs485_doppler_warm_up_time_2_values);
		} else {
			mDopplerWarmUpTimes = getResources().getStringArray(R.array.act_kpt_rs485_doppler_warm_up_time_values);
		}

		adpDopplerWarmUpTime = new EnableArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mDopplerWarmUpTimes);
		adpDopplerWarmUpTime
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mTtfmWarmUpTimes = getResources().getStringArray(
				R.array.act_kpt_rs485_ttfm_warm_up_time_values);
		adpTtfmWarmUpTime = new EnableArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mTtfmWarmUpTimes);
		adpTtfmWarmUpTime
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnSensorType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						FwInfo fwinfo = mInstrumentConnection
								.getCurrentProfile().getFwInfo();
						// Position 2 (TTFM) is refused on firmware older than
						// MKP_FLOW_V1R1__1_1_2. The selection is reset to 0, which fires this
						// listener again with position 0 and so refreshes the GUI.
						if (position == 2
								&& fwinfo
										.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_1_2)) {
							makeAlertDialog(R.string.dialog_warning,
									R.string.act_kpt_rs485_err_unsupported_sensor);
							spnSensorType.setSelection(0);
						} else
							updateRS485Gui();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		// creazione strutture
		try {
			// Each structure is passed as two new objects built from the current profile's one.
			// The returned index is the only way later calls reach them.
			HwCfgStruct structHw = (HwCfgStruct) mInstrumentConnection
					.getCurrentProfile().getStructure(
							ProfileService.AvailableStructs.CFG_HW);
			mHwStructIndex = mManagedStrustures.addStructures(new HwCfgStruct(
					structHw), new HwCfgStruct(structHw),
					ProfileService.AvailableStructs.CFG_HW.getOperationSet());

			AlarmCfgStruct structAlarms = (AlarmCfgStruct) mInstrumentConnection
					.getCurrentProfile().getStructure(
							ProfileService.AvailableStructs.CFG_ALARMS);
			mAlarmStructIndex = mManagedStrustures.addStructures(
					new AlarmCfgStruct(structAlarms), new AlarmCfgStruct(
							structAlarms),
					ProfileService.AvailableStructs.CFG_ALARMS
							.getOperationSet());

			GeneralCfgStruct structGeneral = (GeneralCfgStruct) mInstrumentConnection
					.getCurrentProfile().getStructure(
							ProfileService.AvailableStructs.CFG_GENERAL);
			mGeneralStructIndex = mManagedStrustures.addStructures(
					new GeneralCfgStruct(structGeneral), new GeneralCfgStruct(
							structGeneral),
					ProfileService.AvailableStructs.CFG_GENERAL
							.getOperationSet());

			// If any step above throws, the catch only prints the trace. The indices and
			// currentSensorType then keep their default 0.
			currentSensorType = (Integer) structHw.getValue("SENSOR_TYPE");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Flags for validation. updateDataFromFields later adds PROFILE and
		// GEN_VALIDATE_WARM_UP_TTFM to the same map.
		mSaveParams = new HashMap<String, Object>();
		mSaveParams.put("GEN_VALIDATE_TIMING", true);
		mSaveParams.put("HW_VALIDATE_TIMING", true);

		updateFieldsFromData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// copy the sensor structure of the current profile into the edited profile
		try {
			// Runs on every resume, so the edited profile picks up the sensor structure the
			// current profile holds at that moment.
			SensorGeneralCfgStruct structSensor = (SensorGeneralCfgStruct) mInstrumentConnection
					.getCurrentProfile().getStructure(
							ProfileService.AvailableStructs.CFG_SENSOR);
			mActualProfile.setStructure(
					ProfileService.AvailableStructs.CFG_SENSOR, structSensor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateDataFromFields() throws Exception {
		// Spinner positions go into the managed structures first. Only then are those structures
		// placed into mActualProfile.
		updateDataValue(spnWarmUpTime, "DELAY_TIME", mGeneralStructIndex);
		updateDataValue(spnSensorType, "SENSOR_TYPE", mHwStructIndex);
		try {
			mActualProfile
					.setStructure(
							ProfileService.AvailableStructs.CFG_GENERAL,
							((GeneralCfgStruct) mManagedStrustures
									.getActualStructure(mGeneralStructIndex)));
			mActualProfile
					.setStructure(
							ProfileService.AvailableStructs.CFG_HW,
							((HwCfgStruct) mManagedStrustures
									.getActualStructure(mHwStructIndex)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSaveParams.put("PROFILE", mActualProfile);

		// TTFM warm-up validation is requested only when position 2 is selected.
		boolean validateTtfmWarmUp = (spnSensorType.getSelectedItemPosition() == 2);
		mSaveParams.put("GEN_VALIDATE_WARM_UP_TTFM", validateTtfmWarmUp);
	}

	@Override
	protected void updateFieldsFromData() {
		try {
			// A failure in either spinner update shows the invalid-sensor alert, but updateGui
			// still runs.
			updateSpinner(spnWarmUpTime, "DELAY_TIME", mGeneralStructIndex);
			updateSpinner(spnSensorType, "SENSOR_TYPE", mHwStructIndex);
		} catch (Exception e) {
			makeAlertDialog(
					getString(R.string.dialog_system_error),
					R.string.act_kpt_rs485_err_invalid_sensor);
		}
		updateGui();
	}

	private void updateGui() {
		updateRS485Gui();
	}

	private void updateRS485Gui() {
		// The warm-up position is read before the adapter is swapped and applied again at the end.
		// For example, on a Bjong flow without V2 with position 0 selected, entry 0 is disabled
		// and the selection moves to 1.
		int selectedIndex = spnSensorType.getSelectedItemPosition();
		int actualWarmUpPosition = spnWarmUpTime.getSelectedItemPosition();
		// Position 0 means no RS485 sensor: the warm-up spinner and config button are disabled,
		// and the current adapter is kept.
		boolean is485SensorSelected = (selectedIndex != 0);
		spnWarmUpTime.setEnabled(is485SensorSelected);
		btnRs485Config.setEnabled(is485SensorSelected);

		if (selectedIndex == 1) { // DOPPLER

			if (mInstrumentConnection.getInstrument().isBjongFlow()) {
				if (mSupportsDopplerWarmUpsV2) {
					adpDopplerWarmUpTime.enableAll();
				} else {
					// Enables every entry except the first (index 0).
					adpDopplerWarmUpTime.enablePositionsRange(1,
							mDopplerWarmUpTimes.length - 1);
					if (actualWarmUpPosition == 0)
						actualWarmUpPosition = 1;
				}
			} else
				adpDopplerWarmUpTime.enableAll();

			spnWarmUpTime.setAdapter(adpDopplerWarmUpTime);
			btnRs485TtfmTools.setVisibility(View.INVISIBLE);

		} else if (selectedIndex == 2) { // TTFM
			adpTtfmWarmUpTime.enableAll();
			spnWarmUpTime.setAdapter(adpTtfmWarmUpTime);
			btnRs485TtfmTools.setVisibility(View.VISIBLE);

		} else {
			// UNKNOWN
			btnRs485TtfmTools.setVisibility(View.INVISIBLE);
		}
		spnWarmUpTime.setSelection(actualWarmUpPosition);

	}

	@Override
	protected boolean save(Map<String, Object> params, Method onSavedMethod,
			Object[] onSavedMethodParams) {
		// With no changes, none of the steps below run and the call goes straight to the base
		// save.
		if (hasChanged()) {
			int selectedSensorType = spnSensorType.getSelectedItemPosition();
			spnWarmUpTime.getSelectedItemPosition();

			// adjust the log structure for the RS485 variables
			GeneralCfgStruct gcs = (GeneralCfgStruct) mManagedStrustures
					.getActualStructure(mGeneralStructIndex);
			try {
				// The LOG substructure is updated for the RS485 variables of the edited profile.
				// It is then written back into the general structure and into the profile.
				LogCfgStruct logStruct = (LogCfgStruct) gcs.getSubStructure(
						"LOG", null);
				logStruct.setRS485VarLog(mActualProfile);
				gcs.setSubStructValues("LOG", logStruct, null);
				mActualProfile.setStructure(
						ProfileService.AvailableStructs.CFG_GENERAL, gcs);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Log.d(TAG, "Eseguo controllo coerenza tempi");
			try {
				GeneralCfgStruct generalStruct = ((GeneralCfgStruct) mManagedStrustures
						.getActualStructure(mGeneralStructIndex));

				// A StructureFieldInvalidException is turned into a dialog, and returning false
				// stops the save before the alarm and preference steps.
				generalStruct.validate(params);
			} catch (StructureFieldInvalidException e) {
				e.printStackTrace();
				String msg = "";
				String fieldName = e.getFieldName();
				switch (fieldName) {
				case "GEN_TTFM_INVALID_WARMUP":
					makeAlertDialog(R.string.dialog_error,
							R.string.exc_kpt_general_ttfm_warm_up_time);
					return false;
				case "GEN_INVALID_TIMING":
					GeneralCfgStruct structToTestTiming = (GeneralCfgStruct) mManagedStrustures
							.getActualStructure(mGeneralStructIndex);
					// Validation is retried with zero warm-up. If it passes, only the warm-up is
					// too long; otherwise no warm-up fits the timing.
					if (isValidableWithMinimumWarmup(structToTestTiming, params)) {
						makeAlertDialog(R.string.dialog_error,
								R.string.exc_kpt_general_485_warmup_time);
					} else {
						makeAlertDialog(R.string.dialog_error,
								R.string.exc_kpt_general_485_no_time);
					}
					return false;
				default:
					// msg starts empty, so the dialog shows just the field name.
					msg += fieldName;
					makeAlertDialog(R.string.dialog_error, msg);
					return false;
				}
			}

			// CLEAN ALARMS
			Log.d(TAG, "Effettuo reset degli allarmi");
			AlarmCfgStruct alarmCfgStruct = ((AlarmCfgStruct) mManagedStrustures
					.getActualStructure(mAlarmStructIndex));
			// Runs only after timing validation passed. Alarms are cleaned against the edited
			// profile and stored back into it.
			alarmCfgStruct.cleanUnusableAlarms(mActualProfile);
			mActualProfile.setStructure(
					ProfileService.AvailableStructs.CFG_ALARMS,
					alarmCfgStruct);

			// CLEAN FAVOURITE PREFERENCE
			Log.d(TAG, "Effettuo reset delle preferenze di visualizzazione");
			// Real-time display preferences of this instrument are cleared only when the sensor
			// type differs from the one loaded in onCreate.
			if (selectedSensorType != currentSensorType) {
				DataRealTimePreferenceService preferenceService = new DataRealTimePreferenceService(
						getApplicationContext());
				preferenceService.clearPreference(mInstrumentConnection
						.getCurrentProfile().getIdInstrument());
			}
		}
		// Reached on both paths: after the checks above pass, or directly when nothing changed.
		return super.save(params, onSavedMethod, onSavedMethodParams);
	}

	/**
	 * Sets DELAY_TIME to 0 on the given structure itself, which the profile in params holds, then
	 * validates it again and puts the chosen warm-up back. Returns true only when that validation
	 * passes and false on any exception, so the caller can tell a too-long warm-up apart from a
	 * timing that fails even with no warm-up.
	 */
	private boolean isValidableWithMinimumWarmup(
			GeneralCfgStruct structToTestTiming, Map<String, Object> params) {
		try {
			Object warmUp = structToTestTiming.getValue("DELAY_TIME");
			structToTestTiming.setValue("DELAY_TIME", 0, null);
			try {
				structToTestTiming.validate(params);
			} finally {
				// Restoring in finally keeps the user's warm-up in the structure even when
				// validate throws.
				structToTestTiming.setValue("DELAY_TIME", warmUp, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void setFormError(String fieldName, String message) {

		// These three fields share the warm-up message. Any other field is shown as a toast with
		// its name and message.
		switch (fieldName) {
		case "LOG_PERIOD":
		case "HW_INVALID_TIMING":
		case "DELAY_TIME":
			makeAlertDialog(R.string.dialog_error,
					R.string.exc_kpt_general_485_warmup_time);
			break;
		default:
			Utils.errorToast(fieldName + " " + message);
		}
	}

	@Override
	protected void clearFormErrors() {
	}

	/**
	 * Both buttons are blocked while isUploadMandatory is true. The config button opens the
	 * Doppler or TTFM screen by sensor position, and position 0 gets the not-managed toast.
	 */
	public void doClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btnRs485Config) {
			if (isUploadMandatory()) {
				makeAlertDialog(R.string.dialog_error,
						R.string.act_kpt_config_msg_mandatory_save_and_upload);
				return;
			}
			switch (spnSensorType.getSelectedItemPosition()) {
			case 1:
				Intent i = new Intent(this, KptRs485DopplerActivity.class);
				startActivity(i);
				break;
			case 2:
				Intent ii = new Intent(this, KptRs485TtfmActivity.class);
				startActivity(ii);
				break;
			default:
				Utils.errorToast(R.string.dialog_not_managed);
				break;
			}
		} else if (viewId == R.id.btnRs485TtfmTools) {
			if (isUploadMandatory()) {
				makeAlertDialog(R.string.dialog_error,
						R.string.act_kpt_config_msg_mandatory_save_and_upload);
				return;
			}
			Intent intent = new Intent(this,
					KptDashRs485TtfmToolsActivity.class);
			startActivity(intent);
		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}

	/**
	 * Upload is required when there are unsaved edits or the instrument's profile differs from the
	 * current profile.
	 */
	private boolean isUploadMandatory() {
		boolean present = mInstrumentConnection.getInstrumentProfile()
				.sameConfiguration(mInstrumentConnection.getCurrentProfile());
		boolean hasChanged = hasChanged();
		return hasChanged || !present;
	}
}
