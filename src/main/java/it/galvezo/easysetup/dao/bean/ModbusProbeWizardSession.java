package it.galvezo.easysetup.dao.bean;

import java.util.HashMap;

/**
 * Holds the state of a multi-probe wizard run. Each probe has its own data slot. Overloads without
 * an index act on currentProbeIndex.
 */
public class ModbusProbeWizardSession {
	
	private boolean initialized = false;
	
	private WizardMode wizardMode = WizardMode.WIZARD_MODE_SCRATCH;
	private ConfigMode configMode = ConfigMode.CONFIG_MODE_COMPLETE;
	
	/* the modbus probe combination object */
	private ModbusProbeCombination.Combination combination;
	
	/* the number of configured probes */
	private int probesNumber;
	
	/* the index of the current probe being processed */
	private int currentProbeIndex;
	
	/* nested bean holding modbus probe boject and configuration params */
	private ProbeDefinition[] probeDefinitions;
	
	/**
	 * Session and data initialization
	 * @param size the total number of modbus probes to be configured
	 * @throws Exception
	 */
	public void init(int size) throws Exception {
		
		// Every call replaces all previous per-probe data. The flag is set before the array is
		// built, so it stays true even if the array creation fails on a negative size.
		initialized = true;
		this.probesNumber = size;
		// With size 0 every indexed accessor throws. Before init probesNumber is 0, so the checked
		// methods throw and the unchecked ones hit a null array.
		probeDefinitions = new ProbeDefinition[probesNumber];
		
		// create a data bundle for each probe
		for (int i = 0; i < probesNumber; i++)
			probeDefinitions[i] = new ProbeDefinition();
		
	}
	
	/**
	 * @return the probesNumber
	 */
	public int getProbesNumber() {
		return probesNumber;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * @return the currentProbeIndex
	 */
	public int getCurrentProbeIndex() {
		return currentProbeIndex;
	}

	/**
	 * @param currentProbeIndex the currentProbeIndex to set
	 */
	public void setCurrentProbeIndex(int currentProbeIndex) {
		// The value is not range-checked here. Checks happen only when it is used through the
		// indexed methods.
		this.currentProbeIndex = currentProbeIndex;
	}

	/**
	 * @return the combination
	 */
	public ModbusProbeCombination.Combination getCombination() {
		return combination;
	}

	/**
	 * @param combination the combination to set
	 */
	public void setCombination(ModbusProbeCombination.Combination combination) {
		this.combination = combination;
	}

	/**
	 * @return the configMode
	 */
	public ConfigMode getConfigMode() {
		return configMode;
	}

	/**
	 * @param configMode the configMode to set
	 */
	public void setConfigMode(ConfigMode configMode) {
		this.configMode = configMode;
	}

	/**
	 * @return the wizardMode
	 */
	public WizardMode getWizardMode() {
		return wizardMode;
	}

	/**
	 * @param wizardMode the wizardMode to set
	 */
	public void setWizardMode(WizardMode wizardMode) {
		this.wizardMode = wizardMode;
	}
	
	/**
	 * @return the currentProbeIndex saved avalue
	 * @throws Exception
	 */
	public SavedModbusProbe getSavedModbusProbe() throws Exception {
		return getSavedModbusProbe(currentProbeIndex);
	}
	
	/**
	 * @return the currentProbeIndex probe value
	 * @throws Exception
	 */
	public ModbusProbe getModbusProbe() throws Exception {
		return getSavedModbusProbe(currentProbeIndex).getModbusProbe();
	}
	
	/**
	 * @param probeIndex
	 * @return the probe with given index
	 * @throws Exception if no probes are available or index is out of boundaries
	 */
	public SavedModbusProbe getSavedModbusProbe(final int probeIndex) throws Exception {
		// Valid indexes are 0 to probesNumber - 1. The same check guards every setter and getter
		// that throws.
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		return probeDefinitions[probeIndex].getSavedModbusProbe();
	}
	
	/**
	 * Sets a label,  slave id or modbus probe for current probe.
	 * @param savedModbusProbe a previously saved modbus probe
	 * @throws Exception
	 */
	public void setSavedModbusProbe(SavedModbusProbe savedModbusProbe) throws Exception {
		setSavedModbusProbe(savedModbusProbe, currentProbeIndex);
	}
	
	/**
	 * Sets a label,  slave id or modbus probe for probe at specified index.
	 * @param savedModbusProbe a previously saved modbus probe
	 * @param probeIndex an existing probe index
	 * @throws Exception
	 */
	public void setSavedModbusProbe(SavedModbusProbe savedModbusProbe, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		probeDefinitions[probeIndex].setSavedModbusProbe(savedModbusProbe);
	}
	
	/**
	 * Sets a label,  slave id or modbus probe for probe at specified index.
	 * @param modbusProbe a previously saved modbus probe
	 * @param probeIndex an existing probe index
	 * @throws Exception
	 */
	public void setSavedModbusProbe(ModbusProbe modbusProbe, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		// Wrapping creates a fresh saved probe with slave id 0 and an empty label, so earlier
		// label and slave id for this index are dropped.
		probeDefinitions[probeIndex].setSavedModbusProbe(new SavedModbusProbe(modbusProbe));
	}
	
	/**
	 * @return the array of probes saved values corresponding to the current probe combination
	 */
	public SavedModbusProbe[] getSavedModbusProbes() {
		// The catch cannot fire because every index is in range. The entries are the live saved
		// objects, so changing them changes the session.
		SavedModbusProbe[] savedModbusProbes = new SavedModbusProbe[probesNumber];
		try {
			for(int i = 0; i < probesNumber; i++)
				savedModbusProbes[i] = getSavedModbusProbe(i);
		} catch (Exception e) {
			// should never happen
		}
		return savedModbusProbes;
	}
	
	/**
	 * Sets (and overwrites) the array of configured SavedModbusProbe
	 * @param savedModbusProbes
	 * @throws Exception
	 */
	public void setSavedModbusProbes(SavedModbusProbe[] savedModbusProbes) throws Exception {
		// basic check
		if(savedModbusProbes.length != probesNumber) throw new Exception("invalid list size - expected " + probesNumber + ")");
		// The size is checked before any write, so a wrong length leaves all slots untouched.
		for(int i = 0; i < probesNumber; i++)
			setSavedModbusProbe(savedModbusProbes[i], i);
	}
	
	/**
	 * Sets (and overwrites) the array of configured SavedModbusProbe
	 * @param modbusProbes
	 * @throws Exception
	 */
	public void setSavedModbusProbes(ModbusProbe[] modbusProbes) throws Exception {
		// basic check
		if(modbusProbes.length != probesNumber) throw new Exception("invalid list size - expected " + probesNumber + ")");
		// Same rule: a size mismatch throws before any slot is replaced.
		for(int i = 0; i < probesNumber; i++)
			setSavedModbusProbe(modbusProbes[i], i);
	}
	
	/**
	 * @param paramKey the key uniquely identifying the required probe parameter
	 * @return the current probe persisted value for the specified parameter
	 * @throws Exception
	 */
	public Object getProbeParam(Enum paramKey) throws Exception {
		return getProbeParam(paramKey, currentProbeIndex);
	}
	
	/**
	 * @param paramKey the key uniquely identifying the required probe parameter
	 * @param probeIndex the probe index at which the parameter is found
	 * @return the probe persisted value for the specified parameter
	 * @throws Exception
	 */
	public Object getProbeParam(Enum paramKey, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		// Throws when the key was never set, which tells a missing key apart from a stored null.
		return probeDefinitions[probeIndex].getProbeParam(paramKey);
	}
	
	/**
	 * @param paramKey the key uniquely identifying the required probe parameter
	 * @return the current probe edited value for the specified parameter
	 * @throws Exception
	 */
	public Object getEditedParam(Enum paramKey) throws Exception {
		return getEditedParam(paramKey, currentProbeIndex);
	}
	
	/**
	 * @param paramKey the key uniquely identifying the required probe parameter
	 * @param probeIndex the probe index at which the parameter is found
	 * @return the current probe edited value for the specified parameter
	 * @throws Exception
	 */
	public Object getEditedParam(Enum paramKey, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		return probeDefinitions[probeIndex].getEditedParam(paramKey);
	}

	/**
	 * Sets the current probe persisted option param associated with the specified key. 
	 * @param paramKey a key uniquely identifying the required probe parameter
	 * param paramValue
	 * @throws Exception 
	 */
	public void setProbeParam(Enum paramKey, Object paramValue) throws Exception {
		setProbeParam(paramKey, paramValue, currentProbeIndex);
	}
	
	/**
	 * Sets the specified probe persisted option param associated with the specified key. 
	 * @param paramKey a key uniquely identifying the required probe parameter
	 * param paramValue
	 * @param probeIndex the probe index for which the parameter is set
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setProbeParam(Enum paramKey, Object paramValue, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		// Persisted and edited values live in separate maps. Setting one never changes the other.
		probeDefinitions[probeIndex].setProbeParam(paramKey, paramValue);
	}
	
	/**
	 * Sets the current probe edited (and not persisted) option param associated with the specified key. 
	 * @param paramKey a key uniquely identifying the required probe parameter
	 * param paramValue
	 * @throws Exception 
	 */
	public void setEditedParam(Enum paramKey, Object paramValue) throws Exception {
		setEditedParam(paramKey, paramValue, currentProbeIndex);
	}
	
	/**
	 * Sets the specified probe edited (and not persisted) option param associated with the specified key. 
	 * @param paramKey a key uniquely identifying the required probe parameter
	 * @param paramValue the parameter value
	 * @param probeIndex the probe index for which the parameter is set
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setEditedParam(Enum paramKey, Object paramValue, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		probeDefinitions[probeIndex].setEditedParam(paramKey, paramValue);
	}

	/**
	 * @return current probe saved label
	 */
	public String getLabel() {
		return getLabel(currentProbeIndex);
	}
	
	/**
	 * @param probeIndex
	 * @return the saved label for the specified probe
	 */
	public String getLabel(final int probeIndex) {
		// This method has no range check, so a bad index raises ArrayIndexOutOfBoundsException
		// instead of the checked exception.
		return probeDefinitions[probeIndex].getSavedModbusProbe().getLabel();
	}
	
	/**
	 * Sets current probe label
	 * @param label
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setLabel(String label) throws Exception {
		setLabel(label, currentProbeIndex);
	}
	
	/**
	 * Sets specified probe label
	 * @param label
	 * @param probeIndex
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setLabel(String label, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		// The saved probe object is changed in place, so anyone holding the same object sees the
		// new label.
		probeDefinitions[probeIndex].getSavedModbusProbe().setLabel(label);
	}
	
	/**
	 * @return current probe saved Modbus Slave ID
	 */
	public int getSlaveId() {
		return getSlaveId(currentProbeIndex);
	}
	
	/**
	 * @param probeIndex
	 * @return the saved SLAVE ID for the specified probe
	 */
	public int getSlaveId(final int probeIndex) {
		// Like getLabel, this method has no range check on the index.
		return probeDefinitions[probeIndex].getSavedModbusProbe().getSlaveId();
	}

	/**
	 * Sets current probe MODBUS Slave ID. 
	 * @param slaveId
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setSlaveId(int slaveId) throws Exception {
		setSlaveId(slaveId, currentProbeIndex);
	}
	
	/**
	 * Sets specified probe MODBUS SLave ID. 
	 * @param slaveId SLAVE_ID to set
	 * @param probeIndex
	 * @throws Exception if probeIndex does not point to a valid probe
	 */
	public void setSlaveId(int slaveId, final int probeIndex) throws Exception {
		if(probeIndex < 0 || probeIndex >= probesNumber) throw new Exception("invalid probe index: " + probeIndex + " (total: " + probesNumber + ")");
		probeDefinitions[probeIndex].getSavedModbusProbe().setSlaveId(slaveId);
	}
	
	/**
	 * @param slaveId the SLAVE_ID to be tested
	 * @return true if provided SLAVE ID is already in use by another probe, false otherwise
	 */
	public boolean checkExistingSlaveId(final int slaveId) {
		// The current index is skipped so a probe does not clash with itself. Fresh slots hold
		// slave id 0, so 0 is reported as in use while any other slot is still at its default.
		for(int i = 0; i < probeDefinitions.length; i++)
			if(probeDefinitions[i].getSavedModbusProbe().getSlaveId() == slaveId)
				if(getCurrentProbeIndex() != i) return true;
		return false;
	}
	
	/**
	 * Holds the configuration data for a single probe.
	 *
	 */
	private class ProbeDefinition {
		
		/* bean holding a set of persisted values */
		private SavedModbusProbe savedModbusProbe;
		
		/* persisted wizard option params (key -> value) */
		private HashMap<Enum, Object> probeParams;
		
		/* wizard option params before being saved (key -> value) */
		private HashMap<Enum, Object> editedParams;
		
		public ProbeDefinition() {
			// The default saved probe resolves probe id 0 through the parser.
			this.savedModbusProbe = new SavedModbusProbe();
			this.probeParams = new HashMap<>();
			this.editedParams = new HashMap<>();
		}
		
		/**
		 * @return the savedModbusProbe
		 */
		public SavedModbusProbe getSavedModbusProbe() {
			return savedModbusProbe;
		}
		
		/**
		 * @param savedModbusProbe the savedModbusProbe to set
		 */
		public void setSavedModbusProbe(SavedModbusProbe savedModbusProbe) {
			this.savedModbusProbe = savedModbusProbe;
		}
		
		/**
		 * @return the probeParams
		 */
		public HashMap<Enum, Object> getProbeParams() {
			return probeParams;
		}
		
		/**
		 * @param probeParams the probeParams to set
		 */
		public void setProbeParams(HashMap<Enum, Object> probeParams) {
			this.probeParams = probeParams;
		}
		
		/**
		 * @return the editedParams
		 */
		public HashMap<Enum, Object> getEditedParams() {
			return editedParams;
		}
		
		/**
		 * @param editedParams the editedParams to set
		 */
		public void setEditedParams(HashMap<Enum, Object> editedParams) {
			this.editedParams = editedParams;
		}
		
		/**
		 * @param paramKey the key uniquely identifying the required probe parameter
		 * @return the saved value of the specified parameter
		 * @throws Exception if no such parameter has been set
		 */
		public Object getProbeParam(Enum paramKey) throws Exception {
			// containsKey is used instead of a null check, so a key stored with a null value
			// returns null rather than throwing.
			if(!probeParams.containsKey(paramKey))
				throw new Exception("Invalid param key: " + paramKey);
			return probeParams.get(paramKey);
		}

		/**
		 * Sets the probe parameter value associated with the specified key.
		 * @param paramKey a key uniquely identifying the parameter
		 * @param paramValue the parameter value
		 */
		public void setProbeParam(Enum paramKey, Object paramValue) {
			probeParams.put(paramKey, paramValue);
		}
		
		/**
		 * @param paramKey the key uniquely identifying the required probe parameter
		 * @return the edited value of the specified parameter
		 * @throws Exception if no such parameter has been set
		 */
		public Object getEditedParam(Enum paramKey) throws Exception {
			if(!editedParams.containsKey(paramKey))
				throw new Exception("Invalid param key: " + paramKey);
			return editedParams.get(paramKey);
		}
		
		/**
		 * Sets the edited probe parameter value associated with the specified key.
		 * @param paramKey a key uniquely identifying the parameter
		 * @param paramValue the parameter value
		 */
		public void setEditedParam(Enum paramKey, Object paramValue) {
			editedParams.put(paramKey, paramValue);
		}
	}

	/* the wizard mode */
	public enum WizardMode {WIZARD_MODE_SCRATCH, WIZARD_MODE_ADD, WIZARD_MODE_EDIT};

	/* the configuration task type */
	public enum ConfigMode {CONFIG_MODE_ARRANGEMENT, CONFIG_MODE_INSTALLATION, CONFIG_MODE_COMPLETE};
}
