/*
 * Lets the user view and edit the factory hardware configuration of the connected instrument. That
 * configuration covers version-revision, connectors, auxiliary input settings, pressure sensor,
 * battery, modem, radio module, antenna and production data. onCreate builds the spinner contents
 * and registers copies of the profile's CFG_HW_FACTORY and CFG_HW structures in
 * mManagedStrustures. It then loads the controls from a FactoryConfig through updateFieldsFromData
 * and attaches the listeners last. Each checkbox or general spinner change calls
 * updateConfigLabel, which first runs updateDataFromFields: that writes the controls back into the
 * FactoryConfig, serializes it into the factory structure and stores both structures in the
 * profile. Year and serial edits only refresh the printed serial.
 */
package it.galvezo.easysetup.activity.kpt;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.HardwareFeaturesData;
import it.galvezo.easysetup.dao.bean.kpt.HardwareFeaturesData.EnumId;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.FactoryConfig.WifiModuleType;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.TypeAntenna;
import it.galvezo.easysetup.service.kpt.TypeModem;
import it.galvezo.easysetup.service.kpt.TypePressureSensor;
import it.galvezo.easysetup.service.kpt.TypeRadioModule;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity di configurazione dei codici hardware di fabbrica del KPT Hdn.<br>
 */
public class KptHdnHwFactoryActivity extends ActivityConfig {
	/**
	 * Model the form reads from and writes to; its byte form, from fromValuesToByteData, is what
	 * gets copied into the actual factory structure.
	 */
	private FactoryConfig mFactoryConfig;
	/**
	 * Version-revision pairs packed as version*10+revision, e.g. 23 for V2R3; spinner position i+1
	 * shows element i, because position 0 is the "---" entry.
	 */
	private int[] mAvailableVersionRevision;
	/**
	 * Handle returned by mManagedStrustures.addStructures for the factory structure; it stays 0 if
	 * the structure setup in onCreate throws.
	 */
	private int mFactoryStructIndex;
	/**
	 * Handle, not a structure, for the CFG_HW copy in mManagedStrustures; it is written through
	 * only when mSupportsPressureTypeInHWStruct is true.
	 */
	private int mHwCfgStruct;
	/**
	 * When true, the chosen pressure sensor is also mirrored into the DCT_TYPE field of the CFG_HW
	 * structure.
	 */
	private boolean mSupportsPressureTypeInHWStruct;

	// Componenti della UI
	private ConstraintLayout layoutMain;
	/**
	 * Shown alternately with layoutMain by toggleView(boolean), which always makes one of the two
	 * visible and hides the other.
	 */
	private ConstraintLayout layoutDetails;
	private Button btnToggleView;
	private TextView txtStringConfig;
	private Spinner spnVersionRevision;
	private Spinner spnAux12;
	private Spinner spnAux34;
	private Spinner spnAuxDipConfig;
	private Spinner spnPressureType;
	private Spinner spnBatteryType;
	private ArrayAdapter<String> adpVersionRevision;
	private ArrayAdapter<String> adpPressureType;
	private ArrayAdapter<String> adpModemType;
	private ArrayAdapter<String> adpRadioModuleType;
	private ArrayAdapter<String> adpAntennaType;
	/**
	 * These adapters hold EnumId values themselves, so the selected item's getId is what gets
	 * stored, and position 0 is treated as unset by setFormError.
	 */
	private ArrayAdapter<EnumId> adpProductionBatch;
	private ArrayAdapter<EnumId> adpDryingSaltType;
	private ArrayAdapter<EnumId> adpHumidityPaperType;
	private ArrayAdapter<EnumId> adpCoatingType;
	private ArrayAdapter<EnumId> adpCaseMaterial;
	private ArrayAdapter<EnumId> adpResinType;
	private ArrayAdapter<EnumId> adpPinType;
	private ArrayAdapter<EnumId> adpCaseRework;
	private ArrayAdapter<EnumId> adpPcbRework;
	private CheckBox chkConnectorPowerSupply;
	private CheckBox chkConnectorRs485Aux12;
	private CheckBox chkConnectorAnalogs;
	private CheckBox chkConnectorDigitalsAux34;
	private CheckBox chkConnectorReleEvents;
	private Spinner spnModemType;
	private Spinner spnRadioModuleType;
	private Spinner spnAntennaType;
	private EditText edtWifiModuleType;
	private Spinner spnSerialYear;
	private ArrayAdapter<String> adpSerialYear;
	private EditText edtSerial;
	private TextView txtStringSerial;
	private Spinner spnProductionBatch;
	private Spinner spnDryingSaltType;
	private Spinner spnHumidityPaperType;
	private Spinner spnCoatingType;
	private Spinner spnCaseMaterial;
	private Spinner spnResinType;
	private Spinner spnPinType;
	private Spinner spnCaseRework;
	private Spinner spnPcbRework;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kpt_hdn_hw_factory);

		// Read before the controls are filled because updateDataFromFields, reached through
		// updateConfigLabel during updateFieldsFromData, checks this flag.
		mSupportsPressureTypeInHWStruct = FwFunctionAvailabilityUtil.supportsPressureTypeInHWStruct(mInstrumentConnection.getCurrentProfile());

		// Recupera la configurazione
		mFactoryConfig = FactoryConfig.getNewInstance();
		// Recupera i valori disponibili di Versione e Revisione hardware
		mAvailableVersionRevision = mFactoryConfig.getAvailableVersionRevision();

		// Inizializzazione componenti UI
		layoutMain = findViewById(R.id.layoutMain);
		layoutDetails = findViewById(R.id.layoutDetails);
		btnToggleView = findViewById(R.id.btnToggleView);
		txtStringConfig = (TextView) findViewById(R.id.txtStringConfig);
		spnVersionRevision = (Spinner) findViewById(R.id.spnVersionRevision);
		spnAux12 = (Spinner) findViewById(R.id.spnAux12);
		spnAux34 = (Spinner) findViewById(R.id.spnAux34);
		spnAuxDipConfig = (Spinner) findViewById(R.id.spnAuxDipConfig);
		spnPressureType = (Spinner) findViewById(R.id.spnPressureType);
		spnBatteryType = (Spinner) findViewById(R.id.spnBatteryType);
		spnModemType = (Spinner) findViewById(R.id.spnModemType);
		spnRadioModuleType = (Spinner) findViewById(R.id.spnRadioModuleType);
		spnAntennaType = (Spinner) findViewById(R.id.spnAntennaType);
		edtWifiModuleType = (EditText) findViewById(R.id.edtWifiModuleType);
		chkConnectorPowerSupply = (CheckBox) findViewById(R.id.chkConnectorPowerSupply);
		chkConnectorRs485Aux12 = (CheckBox) findViewById(R.id.chkConnectorRs485Aux12);
		chkConnectorAnalogs = (CheckBox) findViewById(R.id.chkConnectorAnalogs);
		chkConnectorDigitalsAux34 = (CheckBox) findViewById(R.id.chkConnectorDigitalsAux34);
		chkConnectorReleEvents = (CheckBox) findViewById(R.id.chkConnectorReleEvents);
		spnSerialYear = (Spinner) findViewById(R.id.spnSerialYear);
		edtSerial = (EditText) findViewById(R.id.edtSerial);
		txtStringSerial = (TextView) findViewById(R.id.txtStringSerial);
		spnProductionBatch = (Spinner) findViewById(R.id.spnProductionBatch);
		spnDryingSaltType = (Spinner) findViewById(R.id.spnDryingSaltType);
		spnHumidityPaperType = (Spinner) findViewById(R.id.spnHumidityPaperType);
		spnCoatingType = (Spinner) findViewById(R.id.spnCoatingType);
		spnCaseMaterial = (Spinner) findViewById(R.id.spnCaseMaterial);
		spnResinType = (Spinner) findViewById(R.id.spnResinType);
		spnPinType = (Spinner) findViewById(R.id.spnPinType);
		spnCaseRework = (Spinner) findViewById(R.id.spnCaseRework);
		spnPcbRework = (Spinner) findViewById(R.id.spnPcbRework);

		// Spinner delle versioni di revisione hardware
		List<String> lsVersionRevision = new ArrayList<String>();
		// Placeholder at position 0 means no version; updateDataFromFields stores 0 for it.
		lsVersionRevision.add("---");
		for (int versionRevision : mAvailableVersionRevision) {
			// Unpacks the stored value, e.g. 23 gives v=2 and r=3 and the label "V2R3".
			int v = versionRevision / 10;
			int r = versionRevision % 10;
			lsVersionRevision.add("V" + v + "R" + r );
		}
		adpVersionRevision = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsVersionRevision);
		adpVersionRevision.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnVersionRevision.setAdapter(adpVersionRevision);

		// Spinner dei tipi di sensore di pressione
		List<String> lsPressureType = new ArrayList<String>();
		// "No sensor" occupies position 0, so each TypePressureSensor sits at its index plus one;
		// both updateDataFromFields and updateFieldsFromData rely on this offset.
		lsPressureType.add(getString(R.string.act_kpt_hdn_hw_factory_pressure_sensor_no_sensor));
		for (TypePressureSensor fa : TypePressureSensor.values()) {
			lsPressureType.add(fa.getLabel());
		}
		adpPressureType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsPressureType);
		adpPressureType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPressureType.setAdapter(adpPressureType);

		// Spinner delle tipologie di modem
		List<String> lsModemType = new ArrayList<String>();
		// Same one-position offset as the pressure list: position 0 is "no modem" and stores code
		// 0.
		lsModemType.add(getString(R.string.act_kpt_hdn_hw_factory_modem_type_no_modem));
		for (TypeModem mt : TypeModem.values()) {
			lsModemType.add(mt.getLabel());
		}
		adpModemType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsModemType);
		adpModemType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnModemType.setAdapter(adpModemType);

		// Spinner delle tipologie di modulo radio
		List<String> lsRadioModuleType = new ArrayList<String>();
		// Same one-position offset: position 0 is "no module" and stores code 0.
		lsRadioModuleType.add(getString(R.string.act_kpt_hdn_hw_factory_radio_module_no_module));
		for (TypeRadioModule rm : TypeRadioModule.values()) {
			lsRadioModuleType.add(rm.getLabel());
		}
		adpRadioModuleType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsRadioModuleType);
		adpRadioModuleType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnRadioModuleType.setAdapter(adpRadioModuleType);

		// Spinner delle tipologie di antenna
		List<String> lsAntennaType = new ArrayList<String>();
		// No placeholder here, so the spinner position equals the TypeAntenna index and some
		// antenna type is always selected.
		for (TypeAntenna at : TypeAntenna.values()) {
			lsAntennaType.add(at.getLabel());
		}
		adpAntennaType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsAntennaType);
		adpAntennaType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAntennaType.setAdapter(adpAntennaType);

		// Each profile structure is passed to addStructures as two separate copies, together with
		// its operation set. If the lookup or cast fails, the exception is only printed and both
		// handles keep 0.
		try {
			AvailableStructs as;
			as = AvailableStructs.CFG_HW_FACTORY;
			FactoryStruct mockFactoryStruct = (FactoryStruct) mInstrumentConnection.getCurrentProfile().getStructure(as);
			mFactoryStructIndex = mManagedStrustures.addStructures(new FactoryStruct(mockFactoryStruct), new FactoryStruct(mockFactoryStruct), as.getOperationSet());
			as = AvailableStructs.CFG_HW;
			HwCfgStruct mockHwCfgStruct = (HwCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(as);
			mHwCfgStruct = mManagedStrustures.addStructures(new HwCfgStruct(mockHwCfgStruct), new HwCfgStruct(mockHwCfgStruct), as.getOperationSet());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Spinner dell'anno di produzione
		List<String> lsSerialYear = new ArrayList<String>();
		// Position 0 is not a number, so updateDataFromFields stores year 0 for it and
		// updateSerialLabel shows "Seriale non compilato".
		lsSerialYear.add("Non specificato");
		// The last listed year is the current year, capped at PRODUCTION_LAST_YEAR; if that is
		// below PRODUCTION_FIRST_YEAR, only the placeholder is listed.
		int max = Calendar.getInstance().get(Calendar.YEAR);
		if (max > HardwareFeaturesData.PRODUCTION_LAST_YEAR) max = HardwareFeaturesData.PRODUCTION_LAST_YEAR; // Anno massimo 2032
		for (int y = HardwareFeaturesData.PRODUCTION_FIRST_YEAR; y <= max; y++) {
			lsSerialYear.add(String.valueOf(y));
		}
		adpSerialYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lsSerialYear);
		adpSerialYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSerialYear.setAdapter(adpSerialYear);

		// Spinner del lotto di produzione
		adpProductionBatch = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.ProductionBatch.values());
		adpProductionBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnProductionBatch.setAdapter(adpProductionBatch);

		// Spinner del tipo di sale di asciugatura
		adpDryingSaltType = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.DryingSalt.values());
		adpDryingSaltType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnDryingSaltType.setAdapter(adpDryingSaltType);

		// Spinner del tipo di carta asciugatura
		adpHumidityPaperType = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.HumidityPaper.values());
		adpHumidityPaperType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnHumidityPaperType.setAdapter(adpHumidityPaperType);

		// Spinner del tipo di coating
		adpCoatingType = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.Coating.values());
		adpCoatingType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCoatingType.setAdapter(adpCoatingType);

		// Spinner del tipo di materiale della scatola
		adpCaseMaterial = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.CaseMaterial.values());
		adpCaseMaterial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCaseMaterial.setAdapter(adpCaseMaterial);

		// Spinner del tipo di resina
		adpResinType = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.Resin.values());
		adpResinType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnResinType.setAdapter(adpResinType);

		// Spinner del tipo di piedino e terminali
		adpPinType = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.Pin.values());
		adpPinType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPinType.setAdapter(adpPinType);

		// Spinner del tipo di rilavorazione della scatola
		adpCaseRework = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.CaseRework.values());
		adpCaseRework.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCaseRework.setAdapter(adpCaseRework);

		// Spinner del tipo di rilavorazione del pcb
		adpPcbRework = new ArrayAdapter<EnumId>(this, android.R.layout.simple_spinner_item, HardwareFeaturesData.PcbRework.values());
		adpPcbRework.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPcbRework.setAdapter(adpPcbRework);

		// Preparazione dati di configurazione
		updateFieldsFromData();

		// Visualizzazione configurazione
		toggleView(true);
		
		// Abbinamento Listener
		spnVersionRevision.setOnItemSelectedListener(onItemSelectedListener);
		// Listeners are attached only after updateFieldsFromData has filled the form, because
		// CheckBox.setChecked notifies its listener at once; an earlier attachment would run
		// updateDataFromFields on a half-filled form.
		spnAux12.setOnItemSelectedListener(onItemSelectedListener);
		spnAux34.setOnItemSelectedListener(onItemSelectedListener);
		spnAuxDipConfig.setOnItemSelectedListener(onItemSelectedListener);
		spnPressureType.setOnItemSelectedListener(onItemSelectedListener);
		spnBatteryType.setOnItemSelectedListener(onItemSelectedListener);
		spnModemType.setOnItemSelectedListener(onItemSelectedListener);
		spnRadioModuleType.setOnItemSelectedListener(onItemSelectedListener);
		spnAntennaType.setOnItemSelectedListener(onItemSelectedListener);
		chkConnectorPowerSupply.setOnCheckedChangeListener(onCheckedChangeListener);
		chkConnectorRs485Aux12.setOnCheckedChangeListener(onCheckedChangeListener);
		chkConnectorAnalogs.setOnCheckedChangeListener(onCheckedChangeListener);
		chkConnectorDigitalsAux34.setOnCheckedChangeListener(onCheckedChangeListener);
		chkConnectorReleEvents.setOnCheckedChangeListener(onCheckedChangeListener);
		// Year and serial have their own listeners that only refresh the serial label; their
		// values reach mFactoryConfig the next time updateDataFromFields runs.
		spnSerialYear.setOnItemSelectedListener(onYearSelectedListener);
		edtSerial.addTextChangedListener(onSerialListener);
	}

	/**
	 * Copies every control into mFactoryConfig, serializes it into the actual factory structure
	 * and puts both managed structures into mActualProfile; it runs on every tracked change
	 * through updateConfigLabel, not only when saving.
	 */
	@Override
	protected void updateDataFromFields() {
		// Versione-revisione hardware
		String sVersionRevision = (String) spnVersionRevision.getSelectedItem();
		int iVersionRevision = spnVersionRevision.getSelectedItemPosition();
		if (iVersionRevision == 0) {
			mFactoryConfig.setHwVersionRevision(0);
		} else {
			// Parses the label built in onCreate: the character after 'V' is the version and the
			// text from index 3 is the revision, so "V2R3" yields 2*10+3=23.
			int v = Integer.valueOf(sVersionRevision.substring(1, 2));
			int r = Integer.valueOf(sVersionRevision.substring(3));
			mFactoryConfig.setHwVersionRevision(v*10 + r);
		}
		// Connettori disponibili
		mFactoryConfig.setHasPowerSupply(chkConnectorPowerSupply.isChecked());
		// One checkbox drives two flags each: RS485 with Aux12, digitals with Aux34, relay with
		// events; updateFieldsFromData reads back only the first flag of each pair.
		mFactoryConfig.setHasRS485(chkConnectorRs485Aux12.isChecked());
		mFactoryConfig.setHasAux12(chkConnectorRs485Aux12.isChecked());
		mFactoryConfig.setHasAnalogs(chkConnectorAnalogs.isChecked());
		mFactoryConfig.setHasDigitals(chkConnectorDigitalsAux34.isChecked());
		mFactoryConfig.setHasAux34(chkConnectorDigitalsAux34.isChecked());
		mFactoryConfig.setHasRele(chkConnectorReleEvents.isChecked());
		mFactoryConfig.setHasEvents(chkConnectorReleEvents.isChecked());
		// Funzione degli ingressi ausiliari
		mFactoryConfig.setAux12Setting(spnAux12.getSelectedItemPosition());
		mFactoryConfig.setAux34Setting(spnAux34.getSelectedItemPosition());
		mFactoryConfig.setAuxDipConfig(spnAuxDipConfig.getSelectedItemPosition());
		// Tipo di trasduttore di pressione
		int iPressureType = spnPressureType.getSelectedItemPosition();
		if (iPressureType == 0) {
			mFactoryConfig.setPressureFullScale(0);
		} else {
			// Position 2, for example, picks TypePressureSensor.values()[1], and its full scale is
			// what is stored; the reverse lookup matches on full scale.
			TypePressureSensor o = TypePressureSensor.values()[iPressureType - 1];
			mFactoryConfig.setPressureFullScale(o.getFullScale());
		}
		// se mSupportsPressureTypeInHWStruct mantieni allineato il valore nella struttura CFG_HW con quello nella struttura CFG_HW_FACTORY 
		try {
			if (mSupportsPressureTypeInHWStruct) {
				// Stores the TypePressureSensor index, so the "no sensor" entry at position 0 is
				// written to DCT_TYPE as -1.
				mManagedStrustures.getActualStructure(this.mHwCfgStruct).setValue("DCT_TYPE", iPressureType - 1, null);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tipo di batteria
		mFactoryConfig.setBatteryType(spnBatteryType.getSelectedItemPosition());
		// Tipologia di modem
		int iModemType = spnModemType.getSelectedItemPosition();
		if (iModemType == 0) {
			mFactoryConfig.setModemType(0);
		} else {
			// The modem's code is stored, not its position; code 0 is kept for "no modem", and
			// updateFieldsFromData looks the code up again.
			TypeModem o = TypeModem.values()[iModemType - 1];
			mFactoryConfig.setModemType(o.getCode());
		}
		// Tipo di modulo radio
		int iRadioModuleType = spnRadioModuleType.getSelectedItemPosition();
		if (iRadioModuleType == 0) {
			mFactoryConfig.setRadioModuleType(0);
		} else {
			TypeRadioModule o = TypeRadioModule.values()[iRadioModuleType - 1];
			mFactoryConfig.setRadioModuleType(o.getCode());
		}
		// Tipologia di antenna
		int iAntennaType = spnAntennaType.getSelectedItemPosition();
		// Direct index with no offset, since this list has no placeholder.
		TypeAntenna o = TypeAntenna.values()[iAntennaType];
		mFactoryConfig.setAntennaType(o.getCode());
		// Dati di produzione
		mFactoryConfig.getHardwareFeaturesData().setStructVersion(1);
		try {
			// The "Non specificato" entry fails to parse and so stores year 0.
			mFactoryConfig.getHardwareFeaturesData().setProductionYear(Integer.valueOf(spnSerialYear.getSelectedItem().toString()));
		} catch (Exception e) {
			mFactoryConfig.getHardwareFeaturesData().setProductionYear(0);
		}
		try {
			// An empty, non-numeric or out-of-int-range serial stores 0.
			mFactoryConfig.getHardwareFeaturesData().setSerialNumber(Integer.valueOf(edtSerial.getText().toString()));
		} catch (Exception e) {
			mFactoryConfig.getHardwareFeaturesData().setSerialNumber(0);
		}
		EnumId ei = null;
		ei = (EnumId) spnProductionBatch.getSelectedItem();
		// Stores the id of the chosen EnumId, not its spinner position.
		mFactoryConfig.getHardwareFeaturesData().setProductionBatch(ei.getId());
		ei = (EnumId) spnDryingSaltType.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setDryingSaltType(ei.getId());
		ei = (EnumId) spnHumidityPaperType.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setHumidityPaperType(ei.getId());
		ei = (EnumId) spnCoatingType.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setCoatingType(ei.getId());
		ei = (EnumId) spnCaseMaterial.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setCaseMaterial(ei.getId());
		ei = (EnumId) spnResinType.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setResinType(ei.getId());
		ei = (EnumId) spnPinType.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setPinType(ei.getId());
		ei = (EnumId) spnCaseRework.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setCaseRework(ei.getId());
		ei = (EnumId) spnPcbRework.getSelectedItem();
		mFactoryConfig.getHardwareFeaturesData().setPcbRework(ei.getId());

		// Allineamento struttura dati
		if (mManagedStrustures.getActualStructure(mFactoryStructIndex) != null) {
			byte[] b = mFactoryConfig.fromValuesToByteData();

			mManagedStrustures.getActualStructure(mFactoryStructIndex).setValues(b);
		}
		
		/* Aggiorna il profilo con le strutture gestite */
		try {
			// Both actual structures go into the profile; any exception here is printed and not
			// rethrown.
			mActualProfile.setStructure(AvailableStructs.CFG_HW_FACTORY, mManagedStrustures.getActualStructure(mFactoryStructIndex));
			mActualProfile.setStructure(AvailableStructs.CFG_HW, mManagedStrustures.getActualStructure(mHwCfgStruct));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inverse of updateDataFromFields: each stored value is mapped to a spinner position or check
	 * state, and any value with no match falls back to position 0, which is the placeholder in
	 * most lists.
	 */
	@Override
	protected void updateFieldsFromData() {
		// Versione-revisione hardware
		int iVersionRevision = 0;
		int hwVersionRevision = mFactoryConfig.getHwVersionRevision();
		for (int i=0; i < mAvailableVersionRevision.length; i++) {
			if (mAvailableVersionRevision[i] == hwVersionRevision) {
				// Plus one skips the "---" entry; a stored value not in the list leaves the
				// selection on "---".
				iVersionRevision = i + 1;
				break;
			}
		}
		spnVersionRevision.setSelection(iVersionRevision);
		// Connettori disponibili
		chkConnectorPowerSupply.setChecked(mFactoryConfig.hasPowerSupply());
		chkConnectorRs485Aux12.setChecked(mFactoryConfig.hasRS485());
		chkConnectorAnalogs.setChecked(mFactoryConfig.hasAnalogs());
		chkConnectorDigitalsAux34.setChecked(mFactoryConfig.hasDigitals());
		chkConnectorReleEvents.setChecked(mFactoryConfig.hasRele());
		// Funzioni ingressi ausiliari
		int iAux12 = 0;
		// A stored setting outside the spinner's item range selects position 0 instead of passing
		// an invalid index to setSelection.
		if (mFactoryConfig.getAux12Setting() >= 0 && mFactoryConfig.getAux12Setting() < spnAux12.getCount()) {
			iAux12 = mFactoryConfig.getAux12Setting();
		}
		spnAux12.setSelection(iAux12);
		int iAux34 = 0;
		if (mFactoryConfig.getAux34Setting() >= 0 && mFactoryConfig.getAux34Setting() < spnAux34.getCount()) {
			iAux34 = mFactoryConfig.getAux34Setting();
		}
		spnAux34.setSelection(iAux34);
		int iAuxDipConfig = 0;
		if (mFactoryConfig.getAuxDipConfig() >= 0 && mFactoryConfig.getAuxDipConfig() < spnAuxDipConfig.getCount()) {
			iAuxDipConfig = mFactoryConfig.getAuxDipConfig();
		}
		spnAuxDipConfig.setSelection(iAuxDipConfig);
		// Tipo di sensore di pressione
		int iPressureType = 0;
		int fullScale = mFactoryConfig.getPressureFullScale();
		// Full scale 0 means no sensor; a nonzero scale matching no sensor type also ends on
		// position 0.
		if (fullScale != 0) {
			TypePressureSensor[] a = TypePressureSensor.values();
			for (int i=0; i < a.length ; i++) {
				if (a[i].getFullScale() == fullScale) {
					iPressureType = i + 1;
					break;
				}
			}
		}
		spnPressureType.setSelection(iPressureType);
		// Tipo di batteria
		int iBatteryType = 0;
		if (mFactoryConfig.getBatteryType() >= 0 && mFactoryConfig.getBatteryType() < spnBatteryType.getCount()) {
			iBatteryType = mFactoryConfig.getBatteryType();
		}
		spnBatteryType.setSelection(iBatteryType);
		// Tipologia di modem
		int iModemType = 0;
		int modemType = mFactoryConfig.getModemType();
		if (modemType != 0) {
			TypeModem[] a = TypeModem.values();
			for (int i=0; i < a.length ; i++) {
				if (a[i].getCode() == modemType) {
					iModemType = i + 1;
					break;
				}
			}
		}
		spnModemType.setSelection(iModemType);
		// Tipo di modulo radio
		int iRadioModuleType = 0;
		int radioModuleType = mFactoryConfig.getRadioModuleType();
		if (radioModuleType != 0) {
			TypeRadioModule[] a = TypeRadioModule.values();
			for (int i=0; i < a.length ; i++) {
				if (a[i].getCode() == radioModuleType) {
					iRadioModuleType = i + 1;
					break;
				}
			}
		}
		spnRadioModuleType.setSelection(iRadioModuleType);
		// Tipologia di antenna
		int iAntennaType = 0;
		int antennaType = mFactoryConfig.getAntennaType();
		TypeAntenna[] b = TypeAntenna.values();
		for (int i=0; i < b.length ; i++) {
			TypeAntenna c = b[i];
			if (c.getCode() == antennaType) {
				// No offset here; a code that matches no antenna type selects the first type in
				// the list.
				iAntennaType = i;
				break;
			}
		}
		spnAntennaType.setSelection(iAntennaType);
		// Modulo wifi (questa informazione è solo visibile, non si configura qui)
		WifiModuleType wifiModuleType = mFactoryConfig.getWifiModuleType();
		// Display only; the wifi type is never written back by updateDataFromFields.
		edtWifiModuleType.setText(wifiModuleType.getLabel());
		// Dati di produzione
		int iSerialYear = 0;
		// Year 0 becomes "0", which matches no entry, so the placeholder is selected.
		String year = String.valueOf(mFactoryConfig.getHardwareFeaturesData().getProductionYear());
		for (int i=0; i < adpSerialYear.getCount(); i++) {
			if (adpSerialYear.getItem(i).equals(year)) {
				iSerialYear = i;
				break;
			}
		}
		spnSerialYear.setSelection(iSerialYear);
		// A stored serial of 0 is shown as "0", which then parses back as 0.
		edtSerial.setText(String.valueOf(mFactoryConfig.getHardwareFeaturesData().getSerialNumber()));
		// Spinner
		int serialCode = mFactoryConfig.getHardwareFeaturesData().getProductionBatch();
		// Each EnumId spinner is positioned by the stored id, falling back to position 0 when the
		// id is unknown.
		int serial = getPositionByEnumId(HardwareFeaturesData.ProductionBatch.values(), serialCode);
		spnProductionBatch.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getDryingSaltType();
		serial = getPositionByEnumId(HardwareFeaturesData.DryingSalt.values(), serialCode);
		spnDryingSaltType.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getHumidityPaperType();
		serial = getPositionByEnumId(HardwareFeaturesData.HumidityPaper.values(), serialCode);
		spnHumidityPaperType.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getCoatingType();
		serial = getPositionByEnumId(HardwareFeaturesData.Coating.values(), serialCode);
		spnCoatingType.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getCaseMaterial();
		serial = getPositionByEnumId(HardwareFeaturesData.CaseMaterial.values(), serialCode);
		spnCaseMaterial.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getResinType();
		serial = getPositionByEnumId(HardwareFeaturesData.Resin.values(), serialCode);
		spnResinType.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getPinType();
		serial = getPositionByEnumId(HardwareFeaturesData.Pin.values(), serialCode);
		spnPinType.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getCaseRework();
		serial = getPositionByEnumId(HardwareFeaturesData.CaseRework.values(), serialCode);
		spnCaseRework.setSelection(serial);
		serialCode = mFactoryConfig.getHardwareFeaturesData().getPcbRework();
		serial = getPositionByEnumId(HardwareFeaturesData.PcbRework.values(), serialCode);
		spnPcbRework.setSelection(serial);

		// Aggiorna le configurazione stampate
		updateConfigLabel();
		// The updateConfigLabel call just before also runs updateDataFromFields, so the freshly
		// set controls are written straight back; for example, an unknown modem code selects
		// position 0 and is then stored as 0.
		updateSerialLabel();
	}

	/**
	 * Restituisce l'indice dell'elemento di un enum il cui id è quello ricevuto.
	 * 
	 * @param enumElements
	 * @param id
	 * @return indice di enumElements cercato, 0 se non trovato
	 */
	private int getPositionByEnumId(EnumId[] enumElements, int id) {
		// Linear scan where the first match wins; 0 is returned both for a match at index 0 and
		// for no match, so the two cannot be told apart.
		int position = 0;

		for (int i=0; i < enumElements.length; i++) {
			if (enumElements[i].getId() == id) {
				position = i;
				break;
			}
		}

		return(position);
	}

	/**
	 * Click handler taking the clicked view; only btnToggleView does anything, and any other view
	 * shows the "not managed" error toast.
	 */
	public void doClick(View aView) {
		int viewId = aView.getId();

		if (viewId == R.id.btnToggleView) {
			toggleView();
		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}

	/**
	 * Clears the marks on exactly the controls that setFormError can flag.
	 */
	@Override
	protected void clearFormErrors() {
		clearFieldError(spnProductionBatch);
		clearFieldError(spnDryingSaltType);
		clearFieldError(spnHumidityPaperType);
		clearFieldError(spnCoatingType);
		clearFieldError(spnCaseMaterial);
		clearFieldError(spnResinType);
		clearFieldError(spnPinType);
		clearFieldError(spnSerialYear);
		clearFieldError(edtSerial);
	}

	@Override
	protected void setFormError(String aFieldName, String aErrorMessage) {
		// Only the "HFD_SERIAL" and "HFD_OTHER" codes are handled; other field names are ignored.
		// Both switch to layoutDetails before showing the dialog and marking the controls.
		final String TXT_ERROR = getString(R.string.exc_kpt_valore_non_valido);

		switch (aFieldName) {
		case "HFD_SERIAL":
			toggleView(false);
			makeAlertDialog(R.string.dialog_error, "Compila anno di produzione e numero seriale strumento");

			// The year is flagged when the placeholder is selected; the serial only when its text
			// is empty.
			if (spnSerialYear.getSelectedItemPosition() == 0) {
				setFieldError(spnSerialYear, TXT_ERROR);
			}
			if ("".equals(edtSerial.getText().toString())) {
				setFieldError(edtSerial, TXT_ERROR);
			}
			break;

		case "HFD_OTHER":
			toggleView(false);
			makeAlertDialog(R.string.dialog_error, "Compila le caratteristiche evidenziate");

			// For each EnumId list, position 0 counts as not filled in.
			if (spnProductionBatch.getSelectedItemPosition() == 0) {
				setFieldError(spnProductionBatch, TXT_ERROR);
			}
			if (spnDryingSaltType.getSelectedItemPosition() == 0) {
				setFieldError(spnDryingSaltType, TXT_ERROR);
			}
			if (spnHumidityPaperType.getSelectedItemPosition() == 0) {
				setFieldError(spnHumidityPaperType, TXT_ERROR);
			}
			if (spnCoatingType.getSelectedItemPosition() == 0) {
				setFieldError(spnCoatingType, TXT_ERROR);
			}
			if (spnCaseMaterial.getSelectedItemPosition() == 0) {
				setFieldError(spnCaseMaterial, TXT_ERROR);
			}
			if (spnResinType.getSelectedItemPosition() == 0) {
				setFieldError(spnResinType, TXT_ERROR);
			}
			if (spnPinType.getSelectedItemPosition() == 0) {
				setFieldError(spnPinType, TXT_ERROR);
			}
			break;
		}
	}
	
	/**
	 * Toggle visualizzazione completa o minima della configurazione.
	 * 
	 */
	private void toggleView() {
		// Expands when layoutMain is hidden, and collapses otherwise.
		toggleView(layoutMain.getVisibility() == View.GONE);
	}

	/**
	 * Toggle visualizzazione completa o ridotta della configurazione
	 * 
	 * @param aExpand se true il layoutMain viene mostrato, altrimenti viene mostrato il layoutDetails
	 */
	private void toggleView(boolean aExpand) {
		if (aExpand) {
			layoutMain.setVisibility(View.VISIBLE);
			layoutDetails.setVisibility(View.GONE);
			// The button text names the view that the next press switches to.
			btnToggleView.setText("Cfg diagnostica");
		} else {
			layoutMain.setVisibility(View.GONE);
			layoutDetails.setVisibility(View.VISIBLE);
			btnToggleView.setText("<- Generali");
		}
	}

	/**
	 * Aggiorna le stringa che visualizza la configurazione hardware
	 */
	private void updateConfigLabel() {
		// Syncs mFactoryConfig from the controls first so the printed string matches the form; as
		// a side effect, every tracked change also rewrites the factory structure and the profile.
		updateDataFromFields();
		String configPrefixLabel;
		try {
			configPrefixLabel = mInstrumentConnection.getInstrument().getShortLabel();
		} catch (Exception e) {
			// Prefix used when the instrument or its label cannot be read.
			configPrefixLabel = "[?]";
		}
		// The prefix is uppercased and followed by one space before the config string.
		configPrefixLabel = configPrefixLabel.toUpperCase() + ' ';
		String configLabel = configPrefixLabel + mFactoryConfig.toString();
		txtStringConfig.setText(configLabel);
	}

	/**
	 * Aggiorna la label che visualizza il seriale
	 */
	private void updateSerialLabel() {
		int productionYear = 0;
		try {
			// The placeholder year fails to parse, so the label reports the serial as not filled
			// in and stops there.
			productionYear = Integer.valueOf(spnSerialYear.getSelectedItem().toString());
		} catch (Exception e) {
			txtStringSerial.setText("Seriale non compilato");
			return;
		}
		int serialNumber = 0;
		try {
			serialNumber = Integer.valueOf(edtSerial.getText().toString());
		} catch (Exception e) {
			txtStringSerial.setText("Seriale non compilato");
			return;
		}

		// Year 2021 and serial 45 give "V2021" + "00000045" = "V202100000045"; leftPad does not
		// shorten numbers longer than 8 digits.
		String serialLabel = "V" + productionYear + StringUtils.leftPad(String.valueOf(serialNumber), 8, '0');
		txtStringSerial.setText(serialLabel);
	}
	
	/* Listener per il tracciamento delle modifiche */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any connector change re-syncs the data and reprints the config string.
			updateConfigLabel();
		}
	};
	/**
	 * Shared by all general spinners; each selection re-syncs the data and reprints the config
	 * string.
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateConfigLabel();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * Only the year spinner uses this listener, and it refreshes the serial label only.
	 */
	AdapterView.OnItemSelectedListener onYearSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateSerialLabel();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	TextWatcher onSerialListener = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on each keystroke, so the serial label follows the text as it is typed.
			updateSerialLabel();
		}
	};
}
