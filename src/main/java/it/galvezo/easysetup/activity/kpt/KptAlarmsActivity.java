/*
 * Shows the profile's alarm list with one relay checkbox and opens a per-alarm screen when a row
 * is tapped. onCreate reads the firmware feature flags once, while onResume reloads the general,
 * alarm and, for isStnd instruments, Modbus structures each time the screen returns, then rebuilds
 * the list through updateFieldsFromData. The checkbox edits the managed copy of the general
 * structure, and updateDataFromFields stores that copy and the alarm structure on mActualProfile.
 * A tap goes through doActionIfSaved with a reflected goToAlarmActivity, which starts
 * KptAlarmActivity with the row position as alarm index.
 */
package it.galvezo.easysetup.activity.kpt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.Alarm;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.adapter.AlarmsArrayAdapter;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class KptAlarmsActivity extends ActivityConfig {
	//UI
	private CheckBox chkAlarmsRelay;
	private ListView lstAlarms;
	//data
	private int mGeneralStructIndex;
	private AlarmCfgStruct mActualAlarmCfgStruct;
	private ModbusCfgStruct mActualModbusCfgStruct;
	/**
	 * Resolves an alarm's VAR_ID to the VarInfo shown in its row.
	 */
	private VarsUtil mVarsUtil;
	/**
	 * These three firmware flags are handed unchanged to the list adapter.
	 */
	private boolean mSupportsAlarmsSubside;
	private boolean mSupportsFastSamplingOnAlarm;
	private boolean mSupportsAlarmRelayAction;
	//helper
	private ArrayList<Alarm> alarms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_alarms);

		//UI
		chkAlarmsRelay = (CheckBox) findViewById(R.id.chkAlarmsRelay);
		lstAlarms = (ListView) findViewById(R.id.lstAllarmi);
		// data
		mVarsUtil = VarsUtil.getInstance(mInstrumentConnection.getCurrentProfile());
		mSupportsAlarmsSubside = FwFunctionAvailabilityUtil.supportsAlarmsSubside(mActualProfile);
		mSupportsFastSamplingOnAlarm = FwFunctionAvailabilityUtil.supportsFastSamplingOnAlarm(mActualProfile);
		mSupportsAlarmRelayAction = FwFunctionAvailabilityUtil.supportsAlarmRelayAction(mActualProfile);
		//ui around mSupportsAlarmRelayAction
		chkAlarmsRelay.setEnabled(!mSupportsAlarmRelayAction);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// data
		try {
			ProfileService.AvailableStructs struc = ProfileService.AvailableStructs.CFG_GENERAL;
			GeneralCfgStruct generalStructFromDevice = (GeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(struc);
			GeneralCfgStruct generalStructForSet = new GeneralCfgStruct(generalStructFromDevice);
			// Every resume registers a new pair of copies, and mGeneralStructIndex moves to the
			// latest one.
			mGeneralStructIndex = mManagedStrustures.addStructures(new GeneralCfgStruct(generalStructFromDevice), generalStructForSet, struc.getOperationSet());

			struc = ProfileService.AvailableStructs.CFG_ALARMS;
			// Unlike the general structure, this one is used as returned, with no copy made.
			mActualAlarmCfgStruct = (AlarmCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(struc);

			if (mInstrumentConnection.getInstrument().isStnd()) {
				struc = ProfileService.AvailableStructs.CFG_MODBUS;
				mActualModbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(struc);
			} else {
				// A null Modbus structure is then passed to every Alarm built in
				// updateFieldsFromData.
				mActualModbusCfgStruct = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		//ui
		updateFieldsFromData();
		scrollToTop(R.id.scrollView);
	}

	@Override
	protected void updateDataFromFields() {
		try {
			// Addressed by the managed-structure index rather than a structure object.
			updateDataValue(chkAlarmsRelay, "OUT_RELE_ALARM", mGeneralStructIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ProfileService.AvailableStructs alaStruct = ProfileService.AvailableStructs.CFG_ALARMS;
			// The alarm structure is stored as it is; only the general one comes from
			// mManagedStrustures.
			mActualProfile.setStructure(alaStruct, mActualAlarmCfgStruct);
			ProfileService.AvailableStructs genStruct = ProfileService.AvailableStructs.CFG_GENERAL;
			mActualProfile.setStructure(genStruct, mManagedStrustures.getActualStructure(mGeneralStructIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateFieldsFromData() {
		updateCheckbox(chkAlarmsRelay, "OUT_RELE_ALARM", mGeneralStructIndex);
		// alarms
		alarms = new ArrayList<Alarm>();

		// Eight fixed slots; an unknown VAR_ID adds null so list positions keep matching ALARM
		// indices, which goToAlarmActivity relies on. An exception stops the loop, so if slot 3
		// fails the list holds only slots 0 to 2.
		for (int index = 0; index < 8; index++) {
			try {
				AlarmStruct alarmS = (AlarmStruct) mActualAlarmCfgStruct.getSubStructure("ALARM", index);
				// The stored value is unboxed from Integer before lookup.
				int varIdIndex = (Integer) alarmS.getValue("VAR_ID");
				VarInfo varInfo = mVarsUtil.getFromAlarmIndex(varIdIndex);
				if (varInfo != null) {
					alarms.add(new Alarm(alarmS, varInfo, mActualModbusCfgStruct));
				} else {
					alarms.add(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		AlarmsArrayAdapter alarmsArrayAdapter = new AlarmsArrayAdapter(this, R.layout.item_list_kpt_alarms, alarms, mSupportsAlarmsSubside, mSupportsFastSamplingOnAlarm, mSupportsAlarmRelayAction);
		lstAlarms.setAdapter(alarmsArrayAdapter);
		lstAlarms.setOnItemClickListener(itemClickHanlder);
		// Sizes the list to its rows so it can sit inside the scroll view.
		setListViewHeightBasedOnChildren(lstAlarms);
	}

	@Override
	protected void setFormError(String errors, String scrollToId) {
	}

	@Override
	protected void clearFormErrors() {
	}

	/**
	 * The clicked view's id is read but ignored; every click shows the not-managed toast.
	 */
	public void doClick(View v) {
		v.getId();
		String toastMessage = getString(R.string.dialog_not_managed);
		Utils.errorToast(toastMessage);
	}

	private AdapterView.OnItemClickListener itemClickHanlder = new AdapterView.OnItemClickListener() {
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if (parent.getId() == R.id.lstAllarmi) {
				Method method = null;
				try {
					// getMethod finds only public methods matching the exact parameter type, so
					// goToAlarmActivity must stay public and take a boxed Integer.
					method = KptAlarmsActivity.class.getMethod("goToAlarmActivity", Integer.class);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				if (method != null) {
					Object[] nestedParams = {position};
					// The same method and arguments fill both method slots of doActionIfSaved; the
					// position is autoboxed to Integer.
					doActionIfSaved(method, nestedParams, method, nestedParams, null, null);
				}
			} else {
				Utils.errorToast(getString(R.string.dialog_not_managed));
			}
		}
	};

	/**
	 * The index is the list row position, which equals the ALARM slot because null rows are kept.
	 */
	public void goToAlarmActivity(Integer index) {
		Bundle bundle = new Bundle();
		bundle.putInt(KptAlarmActivity.PARAM_INDEX, index);
		Intent intent = new Intent(this, KptAlarmActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
