package it.galvezo.easysetup.util.integration.modbus;

import android.util.Log;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.ModbusProbe;
import it.galvezo.easysetup.dao.bean.ModbusProbeApplication;
import it.galvezo.easysetup.dao.bean.NamedModbusVar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parser JSON per le modbus probe, tira fuori i dati che servono<br>
 * va istanziato con il metodo getInstance() perché è un singleton
 */
public class ModbusProbeJsonParser
{
    private final String TAG = "XML_PARSER";
	private final String FILENAME = "integration/modbusProbes.json";
	private ArrayList<ModbusProbe> existingProbes;
	private HashMap<Integer, ArrayList<NamedModbusVar>> probeVars;
	private HashMap<Integer, ArrayList<ModbusProbeApplication>> probeApplications;
	private HashMap<String, Integer> probeNameIndexMap;
	private HashMap<Integer, Integer> probeIdIndexMap;

    private static ModbusProbeJsonParser instance = null;
	private static Language language = Language.IT;

	/**
	 * ottiene istanza del singleton
	 * @return istanza dell'oggetto che contiene il database delle probes
	 */
	public static ModbusProbeJsonParser getInstance()
	{
		// Both this and the static language are IT, so the file is parsed only once, on the first
		// call.
		Language currentLanguage = Language.IT; //Lingua fissa a Italiano

		if ((instance == null) || (currentLanguage != language))
		{
			ModbusProbeJsonParser.instance = new ModbusProbeJsonParser(currentLanguage);
		}

		return ModbusProbeJsonParser.instance;
	}
	
	/**
	 * costruttore privato (singleton), costruttore dell'oggetto che contiene il database delle modbus probe<br>
	 * inizializza le strutture dati e i dati
	 * @param language lingua del sistema
	 */
	private ModbusProbeJsonParser(Language language)
	{
		// A failure here is swallowed and the instance is still cached, so later calls do not
		// retry. The collections exist before the file is read, so getters return empty results
		// rather than null.
		try
		{
			initData(language);
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * ritorna la lista delle probe note
	 * @return lista che riassume le sonde
	 */
	public ArrayList<ModbusProbe> getExistingProbes()
	{
		return existingProbes;
	}

	/**
	 * restituisce la probe con quel nome
	 * @param name nome della probe
	 * @return la probe richiesta oppure un'eccezione
	 * @throws Exception
	 */
	public ModbusProbe getProbeByName(String name) throws Exception {
		if (this.probeNameIndexMap.containsKey(name)) {
			int index = this.probeNameIndexMap.get(name);
			return new ModbusProbe(this.existingProbes.get(index));
		} else {
			throw new Exception("Invalid name");
		}
	}

	/**
	 * restituisce la probe con quell'id
	 * @param id id della probe
	 * @return la probe richiesta oppure un'eccezione
	 * @throws Exception
	 */
	public ModbusProbe getProbeById(Integer id) throws Exception {
		if (this.probeIdIndexMap.containsKey(id)) {
            int index = this.probeIdIndexMap.get(id);
            return new ModbusProbe(this.existingProbes.get(index));
        } else {
            throw new Exception("Invalid ID: " + id);
        }
	}

	/**
	 * ritorna i registri della probe richiesta
	 * @param probeId id della sonda (modbusConfigFile)
	 * @return list of modbus vars instances
	 */
	public ArrayList<NamedModbusVar> getProbeVars(int probeId) {
		ArrayList<NamedModbusVar> ret;

		if (this.probeVars.containsKey(probeId)) {
			// Returns the stored list itself, so a caller that modifies it changes the cached
			// data.
			ret = this.probeVars.get(Integer.valueOf(probeId));
		} else {
			//empty list
			ret = new ArrayList<NamedModbusVar>();
		}

		return ret;
	}

	/**
	 * restituisce i registri indicati
	 * @param probeId id della sonda (modbusconfigfile)
	 * @param registers indirizzi dei registri richiesti
	 * @return array di istanze di modbus var
	 */
	public ArrayList<NamedModbusVar> getProbeVars(int probeId, int... registers) {
		ArrayList<NamedModbusVar> ret;

		// Keeps the probe's var order. A var is added at most once even if its address is repeated
		// in registers. Addresses with no match are ignored, and an empty registers gives an empty
		// list.
		if (this.probeVars.containsKey(probeId)) {
			ret = new ArrayList();

			for (NamedModbusVar mbVar : this.probeVars.get(probeId)) {
				boolean added = false;
				int i = 0;

				while (i < registers.length && !added) {
					if (mbVar.getRegisterAddress() == registers[i]) {
						ret.add(mbVar);
						added = true;
					}

					i++;
				}
			}
		} else {
			//empty list
			ret = new ArrayList();
		}

		return ret;
	}

	/**
	 * ritorna le applicazioni per la probe richiesta
	 * @param probeId id della sonda (modbusconfigfile)
	 * @return array di istanze di modbus probe application
	 */
	public ArrayList<ModbusProbeApplication> getProbeApplications(int probeId) {
		ArrayList<ModbusProbeApplication> ret;

		if (this.probeApplications.containsKey(probeId)) {
			ret = this.probeApplications.get(probeId);
		} else {
			//empty list
			ret = new ArrayList();
		}

		return ret;
	}
	
	// Private methods
	
	/**
	 * set data type byte field from mnemonic name
	 * ATTENZIONE - PARTICOLARE ATTENZIONE AI VALORI!<br>
	 * @param dataTypeMnemonic data type mnemonic name (dataType field in JSON file)
	 * @return dataTypeIndex
	 */
	private int getDataTypeIndex(String dataTypeMnemonic) throws Exception {
		// The returned index is stored as DATA_TYPE. S_SHORT is 0 and U_SHORT is 1, so the values
		// do not follow the case order. An unknown mnemonic throws, which drops the whole var list
		// of that probe in initData.
		int ret;

		switch (dataTypeMnemonic) {
			case "U_SHORT":
				ret = 1;
				break;
			case "S_SHORT":
				ret = 0;
				break;
			case "LONG_ABCD":
				ret = 2;
				break;
			case "LONG_CDAB":
				ret = 3;
				break;
			case "LONG_BADC":
				ret = 4;
				break;
			case "LONG_DCBA":
				ret = 5;
				break;
			case "FLOAT_ABCD":
				ret = 6;
				break;
			case "FLOAT_CDAB":
				ret = 7;
				break;
			case "FLOAT_BADC":
				ret = 8;
				break;
			case "FLOAT_DCBA":
				ret = 9;
				break;
			default:
				throw new Exception("Invalid dataTypeMnemonic: " + dataTypeMnemonic);
		}

		return ret;
	}
	
	/**
	 * initialize data structures and stores every probe information
	 * @param language lingua preferita per i test in chiaro
	 */
	private void initData(Language language) throws Exception {
		// The collections are created before the file is read, so every failure path below leaves
		// them empty or partly filled, never null.
		this.existingProbes = new ArrayList<ModbusProbe>();
		this.probeVars = new HashMap<Integer, ArrayList<NamedModbusVar>>();
		this.probeApplications = new HashMap<Integer, ArrayList<ModbusProbeApplication>>();
		this.probeNameIndexMap = new HashMap<String, Integer>();
		this.probeIdIndexMap = new HashMap<Integer, Integer>();


		String jsonData;

		try {
			//carico il contenuto del file JSON dalla cartella asset
			InputStream is = App.getContext().getApplicationContext().getAssets().open(FILENAME);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);

			is.close();
			jsonData = new String(buffer, "UTF-8");

		} catch (IOException exIO) {
			exIO.printStackTrace();
			// On a read failure no probe is loaded.
			return;
		}

		try {
			JSONObject obj = new JSONObject(jsonData);
			JSONArray jsonProbes = obj.getJSONArray("probes");

			for (int i = 0; i < jsonProbes.length(); i++) {
				JSONObject jsonProbe = jsonProbes.getJSONObject(i);

				//instanzio solo le sonde disponibili
				if (jsonProbe.getBoolean("usable")) {
					ModbusProbe probe = new ModbusProbe();

					probe.setId(jsonProbe.getInt("id"));
					probe.setName(jsonProbe.getString("name"));
					probe.setManufacturer(jsonProbe.getString("manufacturer"));
					probe.setModel(jsonProbe.getString("model"));
					probe.setVersion(jsonProbe.getInt("version"));
					// Localized keys take the enum name as suffix, for example "description_IT".
					probe.setDescription(jsonProbe.getString("description_" + language.name()));
					probe.setRequiresWakeUpChar(jsonProbe.getBoolean("requiresWakeUpChar"));

					this.existingProbes.add(probe);
					// Both maps hold positions in existingProbes. A duplicate name or id
					// overwrites the map entry, while both probes stay in the list.
					int lastIndex = this.existingProbes.size() - 1;
					this.probeNameIndexMap.put(probe.getName(), lastIndex);
					this.probeIdIndexMap.put(probe.getId(), lastIndex);

					//Variabili modbus
					try {
						ArrayList<NamedModbusVar> vars = new ArrayList<NamedModbusVar>();
						JSONArray varRegisters = jsonProbe.getJSONArray("varRegisters");

						for (int j = 0; j < varRegisters.length(); ++j) {
							JSONObject varReg = varRegisters.getJSONObject(j);
							NamedModbusVar var = new NamedModbusVar();

							// The position in the JSON array becomes the var index, which
							// saveRegisters later uses as the target slot.
							var.setVarIndex(j);
							var.setName(varReg.getString("name"));
							var.setLabel(varReg.getString("label_" + language.name()));
							var.setMeasureUnit(varReg.getString("measureUnit"));
							var.setDecimalsNumber(varReg.getInt("decimalsNumber"));
							var.setSlaveId(0); //modbus ID not defined in configuration file
							// Integer.decode accepts decimal or hex text: "0x10" and "16" both
							// give 16.
							var.setRegisterAddress(Integer.decode(varReg.getString("registerAddress")));
							var.setLength(varReg.getInt("length"));
							var.setFunction(Integer.decode(varReg.getString("function")));
							var.setDataTypeIndex(getDataTypeIndex(varReg.getString("dataType")));
							var.setSlaveType(varReg.getInt("slaveType"));
							var.setLogEnabled(true);

							vars.add(var);
						}

						this.probeVars.put(Integer.valueOf(probe.getId()), vars);

					} catch (Exception exVars) {
						// After any error the probe has no vars entry, so getProbeVars returns an
						// empty list, while the probe itself stays registered.
						Log.e(TAG, "vars not defined or error... let's go ahead");
					}

				}

			} //for

		} catch (JSONException exJson) {
			// A JSON error ends the loop; probes parsed before it stay available.
			Log.e(TAG, "invalid probe definition (json)");
			exJson.printStackTrace();
		}

	} //initData()

	/**
	 * elenco enum description language availables
	 *
	 */
	public static enum Language
	{
		EN,
		IT;
	}
}
