/*
 * Shows live readings from the connected instrument in one of two views and polls the instrument
 * once a second while the screen is in front. onResume reads the analog and Modbus settings from
 * the current profile, builds the eight coloured boxes and the graph, then starts the loop with
 * sendReadPacket. Each reply comes back through onProcessFinish, which on a standard instrument
 * chains a second read of the Modbus variables before updateGui and scheduleNextRefresh. The
 * mRefreshDisabled flag lets only one request be in flight at a time. Box choices are saved per
 * instrument id through DataRealTimePreferenceService and reloaded on the next resume.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.dev.DEV_KptDataActivity;
import it.galvezo.easysetup.dao.entity.kpt.DataRealTimePreference;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.DataRealTimePreferenceService;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.service.kpt.VarValue;
import it.galvezo.easysetup.service.kpt.adapter.VarValueArrayAdapter;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.util.kpt.ModbusUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.ArrayList;

/**
 * <b>KptDataRealTimeActivity</b><br/>
 * Schermata dei DATI in tempo reale<br/>
 *
 */
public class KptDataRealTimeActivity extends ActivityConnected implements AsyncManager {

	// *******************************************************************************************************************************************************
	// VARIABILI

	private final int REQUEST_RECEIVE = 100;
	/**
	 * Request code of the chained second read, made only on standard instruments.
	 */
	private final int REQUEST_RECEIVE_MODBUS_VARS = 102;

	private Instrument mInstrument;
	/**
	 * True while the eight-box view with the graph is shown; false for the full list of usable
	 * variables.
	 */
	private boolean mIsStandardView = true;
	private Group mGrpLayoutStandard, mGrpLayoutExtended;
	private ListView mLstVars;

	// Standard view
	private final int mBoxes = 8;
	/**
	 * The arrays below are indexed by box position 0 to 7 and always hold mBoxes entries once
	 * initBoxes has run.
	 */
	private View[] mVariableBoxs;
	private TextView[] mTxtLabels;
	private TextView[] mTxtLogs;
	private TextView[] mTxtValues;
	/**
	 * Fill colours of the boxes; initPlotGraph also uses them for the graph lines, so initBoxes
	 * must run first.
	 */
	private int[] mBColors;
	private int[] mSColors;

	private final Handler mRefreshHandler = new Handler();
	/**
	 * Delay in milliseconds between a reply and the next read.
	 */
	private final int mRefreshTime = 1000;
	/**
	 * Points kept in each graph series; it is also the width of the X axis.
	 */
	private final int mMaxDataPoints = 50;
	private GraphView mGraph;
	private LineGraphSeries<DataPoint>[] mVarsBuffer;
	/**
	 * X value of the last point added to the graph; updateGui adds 1 to it before each sample, so
	 * the first sample lands at 6.
	 */
	private double graph2LastXValue = 5D;

	/**
	 * Variables shown in the boxes, in box order and never more than mBoxes; mUsableVars holds
	 * every enabled variable, in the same order as the picker entries in mAdpUsableVars.
	 */
	private ArrayList<VarInfo> mVisibleVars;
	private ArrayList<VarInfo> mUsableVars;
	private ArrayAdapter<String> mAdpUsableVars;

	// Extended view
	private ArrayList<VarValue> mVarValues;
	private VarValueArrayAdapter adpVars;


	/**
	 * Labels for the analog input type, indexed by the 0 or 1 values stored in mAnalogsType.
	 */
	String[] mAnalogTypes;
	int[] mAnalogsType;

	/**
	 * Last reply to the variable read; it is set to null when a new read is sent, so computeValue
	 * shows an empty value until the reply arrives.
	 */
	private Structure mReadedVarsStruct;
	private int mErrorCounter;
	/**
	 * mAutoRefreshEnabled keeps the polling loop going; mRefreshDisabled is set while a request is
	 * in flight and blocks any new send.
	 */
	private boolean mAutoRefreshEnabled;
	private boolean mRefreshDisabled;

	/**
	 * Modbus configuration from the profile, set only for standard instruments and otherwise null;
	 * RAW values are decoded with it.
	 */
	private ModbusCfgStruct mActualModbusCfgStruct;
	private Structure mReadedModbusVarsStruct;

	// *******************************************************************************************************************************************************
	// ACTIVITY LIFE CYCLE
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_data_real_time);

		mAnalogTypes = getResources().getStringArray(R.array.act_kpt_analog_input_type_values);

		mGrpLayoutStandard = findViewById(R.id.grpLayoutStandard);
		mGrpLayoutExtended = findViewById(R.id.grpLayoutExtended);
		mLstVars = findViewById(R.id.lstVars);

		mVarValues = new ArrayList<>();
		adpVars = new VarValueArrayAdapter(this, R.layout.item_list_kpt_modbus_var, mVarValues);
		mLstVars.setAdapter(adpVars);
		// The list view is likely inside a scroll view, so its height is set to fit its rows here
		// and again after each list refresh.
		setListViewHeightBasedOnChildren(mLstVars);

		mGraph = findViewById(R.id.graph);

		Button btnData = findViewById(R.id.btnData);
		btnData.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no click follows it.
				initVeryLongClick(v, System.currentTimeMillis());
				return true;
			}
		});

	}

	/**
	 * Checks once, 5000 ms after the long press began, whether the button is still held. If it is,
	 * it opens the developer data screen; a finger lifted earlier cancels it without any further
	 * callback.
	 */
	private void initVeryLongClick(final View v, final long startTime) {
		final Handler aHandler = new Handler();
		aHandler.postDelayed(new Runnable() {
			public void run() {
				if (v.isPressed()) {
					if (System.currentTimeMillis() - startTime >= 5000L) {
						// 5 secondi di pressione
						Intent iIn = new Intent(KptDataRealTimeActivity.this, DEV_KptDataActivity.class);
						startActivity(iIn);
					}
				}
			}
		}, 5000L);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the state left by an earlier pause so that polling restarts with a clean error
		// count and no request marked as in flight.
		mErrorCounter = 0;
		mAutoRefreshEnabled = true;
		mRefreshDisabled = false;
		mInstrument = mInstrumentConnection.getInstrument();

		try {
			HwCfgStruct cfgHW = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_HW);
			AnalogGeneralCfgStruct generalAnalogsCfgStruct = (AnalogGeneralCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_ANALOG);

			// Each of the two analog inputs gets 1 when INPUT_4_20 is true and 0 otherwise.
			// getModifiedLabel uses this value as an index into mAnalogTypes.
			mAnalogsType = new int[2];
			for (int i = 0; i < 2; i++) {
				Boolean value = (Boolean) generalAnalogsCfgStruct.getSubStructure("ANALOG", i).getValue("INPUT_4_20");
				mAnalogsType[i] = value ? 1 : 0;
			}
			if (mInstrument.isStnd()) {
				mActualModbusCfgStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
			} else {
				mActualModbusCfgStruct = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order matters: initBoxes loads the colours and the visible variables that initPlotGraph
		// and the first updateGui rely on.
		initBoxes();
		initPlotGraph();
		sendReadPacket();
	}

	@Override
	protected void onPause() {
		// Questa Activity non deve scrivere nessun dato alla KPT!
		super.onPause();

		// Interrompo il Refresh dei valori
		mAutoRefreshEnabled = false;
		// Drops any pending refresh. A reply still in flight can still arrive, but
		// scheduleNextRefresh then does nothing because auto refresh is off.
		mRefreshHandler.removeCallbacksAndMessages(null);
	}

	// *******************************************************************************************************************************************************
	// ASYNC MANAGER

	@Override
	public void onProcessFinish(AsyncResponse output, int request) {
		super.onProcessFinish(output, request);
		switch (request) {
			case REQUEST_RECEIVE:
				// The in-flight flag is cleared before anything else, so the chained Modbus read
				// just below is allowed to send.
				mRefreshDisabled = false;
				if (output.isError()) {
					// Counts consecutive failed reads. For example, with 10 failures already
					// counted, the next one raises the count to 11, which is over 10, so polling
					// stops and the connection-lost dialog is shown.
					if (++mErrorCounter > 10) {
						mAutoRefreshEnabled = false;
						makeAlertDialog(R.string.dialog_warning, R.string.act_kpt_data_real_time_err_connection_lost);
					} else {
						scheduleNextRefresh();
					}
					return;
				}

				// A good reply resets the count, so only unbroken runs of failures stop polling.
				mErrorCounter = 0;
				InstrumentPacket ro1 = (InstrumentPacket) output.getData();

				if (ro1.getOperation() == Operation.GET_REGVAR) {
					mReadedVarsStruct = ro1.getStructure();
					if (mInstrument.isStnd()) {
						// On standard instruments the GUI waits for the Modbus values too, so the
						// redraw and the next refresh happen in the second case.
						sendReadModbusVarsPacket();
					} else {
						updateGui();
						if (mAutoRefreshEnabled) {
							scheduleNextRefresh();
						}
					}

				}

				break;

			case REQUEST_RECEIVE_MODBUS_VARS:

				mRefreshDisabled = false;
				// A failed Modbus read is not added to mErrorCounter; it only schedules a retry of
				// the whole cycle, starting from the variable read.
				if (output.isError()) {
					scheduleNextRefresh();
					return;
				}

				mErrorCounter = 0;
				InstrumentPacket ro2 = (InstrumentPacket) output.getData();
				if (ro2.getOperation() == Operation.MSG_GET_MODBUS_VARS) {
					mReadedModbusVarsStruct = ro2.getStructure();
					updateGui();
					if (mAutoRefreshEnabled) {
						scheduleNextRefresh();
					}
				}
				break;
		}
	}

	@Override
	public void onProcessCancelled(int request) {
		super.onProcessCancelled(request);
		mRefreshDisabled = false;
	}

	@Override
	public void onProcessUpdate(int request, Object... update) {
		super.onProcessUpdate(request, update);
	}

	// *******************************************************************************************************************************************************
	// METODI

	public void doClick(final View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			finish();

		} else if (id == R.id.btnData) {
			Intent iIn = new Intent(this, KptDataActivity.class);
			startActivity(iIn);

		} else if (id == R.id.btnSwitchView) {
			switchView();

		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}

	/**
	 * Posts one delayed call to sendReadPacket on the main thread. The flag check means nothing is
	 * posted after onPause or after the error limit.
	 */
	private void scheduleNextRefresh() {
		if (!mAutoRefreshEnabled) {
			return;
		}
		mRefreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendReadPacket();
			}
		}, mRefreshTime);
	}

	private void sendReadPacket() {
		// Nothing is sent while a request is in flight or the connection is down. In the second
		// case the loop stops until the next onResume.
		if (mRefreshDisabled || !mInstrumentConnection.isConnected()) {
			return;
		}
		mRefreshDisabled = true;
		mReadedVarsStruct = null;
		InstrumentPacket packet = new InstrumentPacket(REQUEST_RECEIVE, Operation.GET_REGVAR, mInstrumentConnection.getIdInstrument(), new EmptyStruct());
		new StandardPacketExchanger.Builder(mInstrumentConnection, this).create().sendAndListen(packet);
	}

	private void sendReadModbusVarsPacket() {
		if (mRefreshDisabled || !mInstrumentConnection.isConnected()) {
			return;
		}
		mRefreshDisabled = true;
		mReadedModbusVarsStruct = null;

		InstrumentPacket packet = new InstrumentPacket(REQUEST_RECEIVE_MODBUS_VARS, Operation.MSG_GET_MODBUS_VARS, mInstrumentConnection.getIdInstrument(), new EmptyStruct());
		new StandardPacketExchanger.Builder(mInstrumentConnection, this).create().sendAndListen(packet);
	}

	private void updateGui() {
		if (mIsStandardView) {
			mGrpLayoutStandard.setVisibility(View.VISIBLE);
			mGrpLayoutExtended.setVisibility(View.GONE);
		} else {
			mGrpLayoutStandard.setVisibility(View.GONE);
			mGrpLayoutExtended.setVisibility(View.VISIBLE);
		}

		// The X value moves forward once per redraw, even in the extended view, so the graph time
		// axis counts redraws, not only points plotted.
		graph2LastXValue += 1d;

		int k = 0;
		if (mIsStandardView) {
			for (VarInfo varInfo : mVisibleVars) {
				VarValue varValue = computeValue(varInfo);
				// Only float values are plotted. appendData scrolls to the end and drops the
				// oldest point past mMaxDataPoints.
				if (varValue.isFloat()) {
					mVarsBuffer[k].appendData(new DataPoint(graph2LastXValue, varValue.getFloatValue()), true, mMaxDataPoints);
				}
				// Riduce la dimensione del testo per i valori lunghi
				boolean findRightSize = false;
				int size = 26;

				int flength = varValue.getValueWithMu().length();
				// Shrinks the text by one step for each character over 9, between 26 and 14. For
				// example, 12 characters give 23, 20 characters give 15, and 21 or more give 14.
				while (!findRightSize && size > 14) {
					if (flength <= 9) {
						findRightSize = true;
					} else {
						size--;
						flength--;
					}
				}

				mTxtValues[k].setTextSize(size);
				mTxtValues[k].setText(varValue.getValueWithMu());

				k++;
			}
		} else {

			// The extended view rebuilds its whole list from every usable variable each time, not
			// just the visible ones.
			mVarValues.clear();
			for (VarInfo varInfo : mUsableVars) {
				VarValue computeValue = computeValue(varInfo);
				mVarValues.add(computeValue);
			}
			adpVars.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(mLstVars);
		}
	}

	/**
	 * Calcola il valore da mostrare per la variabile indicata, a partire dalle strutture lette dallo strumento
	 *
	 * @param varInfo informazioni sulla variabile da calcolare
	 * @return un VarValue che rappresenta la variabile trovata
	 */
	private VarValue computeValue(VarInfo varInfo) {

		String label = varInfo.getLabel();
		String var = varInfo.getVarLogStructField().name();
		boolean log = varInfo.isLogged();
		VarValue toReturn;
		try {
			switch (varInfo.getFormat()) {

				case ASCII_STRING:
					if (mReadedVarsStruct != null) {
						String value = (String) mReadedVarsStruct.getValue(varInfo.getLetturaStructFieldName());
						// NSP from the instrument is replaced by the localized no-sensor text.
						if ("NSP".equals(value)) {
							value = getString(R.string.act_kpt_data_real_time_no_sensor);
						}
						toReturn = new VarValue(var, label, log, value);
					} else {
						toReturn = new VarValue(var, label, log);
					}
					break;

				case FLOAT:
					if (mReadedVarsStruct != null) {
						String value = mReadedVarsStruct.getValue(varInfo.getLetturaStructFieldName()).toString();
						float f = 0f;
						// An infinite reading, in any case, shows the null-value text and leaves
						// the plotted number at 0. Otherwise the value is rounded to the
						// variable's decimals, for example 3.14159 with 2 decimals becomes 3.14.
						if ("INFINITY".equals(value.toUpperCase())) {
							value = getString(R.string.act_kpt_data_real_time_null_value);
						} else {
							f = Float.valueOf(value);
							value = String.format("%." + varInfo.getDecimalsNumber() + "f", f);
						}
						String measureUnit = varInfo.getMeasureUnit();
						toReturn = new VarValue(var, label, log, value, measureUnit, f);
					} else {
						toReturn = new VarValue(var, label, log);
					}
					break;

				case RAW:
					// RAW values need both replies, so they show as empty on other instruments or
					// before the Modbus read returns.
					if (mInstrument.isStnd() && mReadedVarsStruct != null && mReadedModbusVarsStruct != null) {
						// RAW variables that are not logged get the null-value text without any
						// decoding.
						if (!log) {
							String value = getString(R.string.act_kpt_data_real_time_null_value);
							toReturn = new VarValue(var, label, log, value);
							break;
						}

						ModbusUtil mu = new ModbusUtil();
						// The log id is shifted by 19 to get the Modbus slot, for example id 20
						// becomes position 1.
						int position = varInfo.getVarLogId() - 19;
						try {
							String value = mu.convertModbusValue(position, mActualModbusCfgStruct, (LetturaStruct) mReadedVarsStruct, (RawStruct) mReadedModbusVarsStruct);
							if ("INFINITY".equals(value.toUpperCase())) {
								value = getString(R.string.act_kpt_data_real_time_null_value);
							}
							String measureUnit = varInfo.getMeasureUnit();
							toReturn = new VarValue(var, label, log, value, measureUnit);
						} catch (ModbusVarException e) {
							// A decoding error is shown in the box as the exception message, not
							// as a placeholder.
							String value = e.getMessage();
							toReturn = new VarValue(var, label, log, value);
						}

					} else {
						toReturn = new VarValue(var, label, log);
					}
					break;
				default:
					toReturn = new VarValue(var, label, log);
					Log.e("ERRORE", "Tipo non gestito");
			}

		} catch (Exception e) {
			e.printStackTrace();
			toReturn = new VarValue(var, label, log);
		}
		return toReturn;
	}

	private void initBoxes() {
		mVariableBoxs = new View[mBoxes];
		mVariableBoxs[0] = findViewById(R.id.layoutBox1);
		mVariableBoxs[1] = findViewById(R.id.layoutBox2);
		mVariableBoxs[2] = findViewById(R.id.layoutBox3);
		mVariableBoxs[3] = findViewById(R.id.layoutBox4);
		mVariableBoxs[4] = findViewById(R.id.layoutBox5);
		mVariableBoxs[5] = findViewById(R.id.layoutBox6);
		mVariableBoxs[6] = findViewById(R.id.layoutBox7);
		mVariableBoxs[7] = findViewById(R.id.layoutBox8);

		mTxtLabels = new TextView[]{(TextView) findViewById(R.id.txtLabel1), (TextView) findViewById(R.id.txtLabel2), (TextView) findViewById(R.id.txtLabel3), (TextView) findViewById(R.id.txtLabel4),
				(TextView) findViewById(R.id.txtLabel5), (TextView) findViewById(R.id.txtLabel6), (TextView) findViewById(R.id.txtLabel7), (TextView) findViewById(R.id.txtLabel8),};
		mTxtLogs = new TextView[]{(TextView) findViewById(R.id.txtLog1), (TextView) findViewById(R.id.txtLog2), (TextView) findViewById(R.id.txtLog3), (TextView) findViewById(R.id.txtLog4),
				(TextView) findViewById(R.id.txtLog5), (TextView) findViewById(R.id.txtLog6), (TextView) findViewById(R.id.txtLog7), (TextView) findViewById(R.id.txtLog8),};
		mTxtValues = new TextView[]{(TextView) findViewById(R.id.txtValue1), (TextView) findViewById(R.id.txtValue2), (TextView) findViewById(R.id.txtValue3), (TextView) findViewById(R.id.txtValue4),
				(TextView) findViewById(R.id.txtValue5), (TextView) findViewById(R.id.txtValue6), (TextView) findViewById(R.id.txtValue7), (TextView) findViewById(R.id.txtValue8),};

		mBColors = new int[]{getResources().getColor(R.color.colorVar01), getResources().getColor(R.color.colorVar02), getResources().getColor(R.color.colorVar03), getResources().getColor(R.color.colorVar04),
				getResources().getColor(R.color.colorVar05), getResources().getColor(R.color.colorVar06), getResources().getColor(R.color.colorVar07), getResources().getColor(R.color.colorVar08),};

		mSColors = new int[]{getResources().getColor(R.color.colorVar01s), getResources().getColor(R.color.colorVar02s), getResources().getColor(R.color.colorVar03s), getResources().getColor(R.color.colorVar04s),
				getResources().getColor(R.color.colorVar05s), getResources().getColor(R.color.colorVar06s), getResources().getColor(R.color.colorVar07s), getResources().getColor(R.color.colorVar08s),};

		// Each box draws its own GradientDrawable with its fill colour and a 2 px stroke in the
		// matching second colour.
		for (int i = 0; i < mVariableBoxs.length; ++i) {
			GradientDrawable gd = (GradientDrawable) mVariableBoxs[i].getBackground();
			gd.setColor(mBColors[i]);
			gd.setStroke(2, mSColors[i]);
			mVariableBoxs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					int index = -1;
					// The tapped box is found again by view id to get its position.
					for (int i = 0; i < mVariableBoxs.length; ++i) {
						if (mVariableBoxs[i].getId() == id) {
							index = i;
							break;
						}
					}
					if (index != -1) {
						updateBox(index);
					}
				}
			});
		}

		VarsUtil vu = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile());

		mVisibleVars = new ArrayList<>();

		mUsableVars = vu.getSortedEnabledVars();

		mAdpUsableVars = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		for (VarInfo varInfo : mUsableVars) {
			// Picker entries are added in the same order as mUsableVars, so the index chosen in
			// updateBox maps straight to a variable.
			mAdpUsableVars.add(varInfo.getVarLogStructField().name() + " - " + getModifiedLabel(varInfo));
		}

		DataRealTimePreferenceService sp = new DataRealTimePreferenceService(getApplicationContext());
		DataRealTimePreference dataRealtimePreference = sp.getPreference(mInstrumentConnection.getIdInstrument());

		if (dataRealtimePreference != null) {
			Integer[] preference = dataRealtimePreference.getPreference();
			// Saved ids are read in order, up to mBoxes of them. An entry whose lookup throws is
			// skipped, and the entries after it move up one box.
			for (int i = 0; i < mBoxes && i < preference.length; ++i) {
				try {
					VarInfo varInfo = vu.getFromLogFieldIndex(preference[i]);
					mVisibleVars.add(varInfo);
					updateVar(mVisibleVars.size() - 1, varInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// With nothing saved, the boxes take the first enabled variables in sorted order.
			for (int i = 0; i < mBoxes && i < mUsableVars.size(); ++i) {
				VarInfo varInfo = mUsableVars.get(i);
				mVisibleVars.add(varInfo);
				updateVar(i, varInfo);
			}
		}

		// Boxes with no variable are cleared. Their graph series stay empty.
		for (int i = mVisibleVars.size(); i < mBoxes; ++i) {
			mTxtLabels[i].setText("");
			mTxtLogs[i].setText("");
			mTxtValues[i].setText("");
		}
	}

	private void initPlotGraph() {
		// All mBoxes series are created even when fewer variables are visible. Unused series stay
		// empty. The series of an earlier resume are removed first.
		mGraph.removeAllSeries();
		mVarsBuffer = new LineGraphSeries[mBoxes];
		for (int i = 0; i < mBoxes; ++i) {
			mVarsBuffer[i] = new LineGraphSeries<>();
			mVarsBuffer[i].setColor(mBColors[i]);
			mGraph.addSeries(mVarsBuffer[i]);
		}

		mGraph.getViewport().setXAxisBoundsManual(true);
		mGraph.getViewport().setMinX(0);
		mGraph.getViewport().setMaxX(mMaxDataPoints);
	}

	private void updateBox(int boxIndex) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.dialog_confirmation);
		ab.setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ab.setCancelable(false);

		ab.setAdapter(mAdpUsableVars, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped position is clamped to the first free slot, so the visible list stays
				// dense. For example, with 3 variables shown, choosing for box 6 fills box 4.
				int index = boxIndex;
				if (index >= mVisibleVars.size()) {
					index = mVisibleVars.size();
					// The variable is added first so that updateVar can set an index that already
					// exists.
					mVisibleVars.add(mUsableVars.get(which));
				}
				updateVar(index, mUsableVars.get(which));
				// The old curve is cleared so the new variable does not go on from the previous
				// one's points.
				mVarsBuffer[index].resetData(new DataPoint[0]);
				updatePreferences();
			}
		});

		ab.show();
	}

	private void updateVar(int index, VarInfo varInfo) {
		// Needs index to be below mVisibleVars size, because set does not grow the list.
		mVisibleVars.set(index, varInfo);
		String log = varInfo.isLogged() ? "\u2713" : "\u2717";
		String var = varInfo.getVarLogStructField().name();
		mTxtLabels[index].setText(getModifiedLabel(varInfo));
		mTxtLogs[index].setText(var + " - Log: " + log);
		mTxtValues[index].setText("---");
	}

	private void updatePreferences() {
		// Always stores mBoxes entries, using -1 for boxes with no variable.
		Integer[] preference = new Integer[mBoxes];
		for (int i = 0; i < preference.length; ++i) {
			preference[i] = -1;
		}
		int i = 0;
		for (VarInfo varInfo : mVisibleVars) {
			if (i < mBoxes) {
				preference[i] = varInfo.getVarLogId();
			}
			++i;
		}

		DataRealTimePreferenceService sp = new DataRealTimePreferenceService(getApplicationContext());
		DataRealTimePreference dataRealtimePreference = sp.getPreference(mInstrumentConnection.getIdInstrument());
		// A new preference record is made for this instrument id the first time a box is changed.
		if (dataRealtimePreference == null) {
			dataRealtimePreference = new DataRealTimePreference(mInstrumentConnection.getIdInstrument());
		}
		dataRealtimePreference.setPreference(preference);
		try {
			sp.save(dataRealtimePreference);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getModifiedLabel(VarInfo varInfo) {
		VarsUtil.Var varLogStructField = varInfo.getVarLogStructField();
		int index = -1;
		String label = varInfo.getLabel();
		// Adds the configured input type after the label of analog variables: AN1 and AN1I use
		// input 0, and AN2 and AN2I use input 1.
		switch (varLogStructField) {
			case AN1:
			case AN1I:
				index = 0;
				label += " (" + mAnalogTypes[mAnalogsType[index]] + ")";
				break;
			case AN2:
			case AN2I:
				index = 1;
				label += " (" + mAnalogTypes[mAnalogsType[index]] + ")";
				break;
			default:
		}
		return label;
	}

	private void switchView() {
		mIsStandardView = !mIsStandardView;
		// Redraws from the last values already received, without sending a new request.
		updateGui();
		scrollToTop(R.id.scrollView);
	}
}
