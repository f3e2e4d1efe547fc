/*
 * Holds the saved settings of one probe: a ModbusProbe, a slave id, a label and a configured flag.
 * Constructors given a probe id look the probe up through the ModbusProbeJsonParser singleton; the
 * other constructor takes the object directly.
 */
package it.galvezo.easysetup.dao.bean;

import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;

/**
 * The stored data relative to a generic ModbusProbe
 *
 */
public class SavedModbusProbe {

	private ModbusProbe modbusProbe;	/* reference to static probe data */
	private int slaveId;				/* slaveId */
	private String label;				/* custom label */
	private boolean configured;			/* configured yes/no */

	/**
	 * Defaults are slave id 0, an empty label and not configured, with probe id 0 resolved through
	 * the parser.
	 */
	public SavedModbusProbe(){
		this(0, 0, "", false);
	}
	
	public SavedModbusProbe(int probeId, int slaveId, String label){
		this(probeId, slaveId, label, false);
	}
	
	/**
	 * Uses the given probe with no parser lookup.
	 */
	public SavedModbusProbe(ModbusProbe modbusProbe){
		this.slaveId = 0;
		this.label = "";
		this.configured = false;
		this.modbusProbe = modbusProbe;
	}
	
	public SavedModbusProbe(int probeId, int slaveId, String label, boolean configured){
		this.slaveId = slaveId;
		this.label = label;
		this.configured = configured;
		
		// A failed lookup is caught and leaves modbusProbe null, so construction never throws.
		ModbusProbeJsonParser parser = ModbusProbeJsonParser.getInstance();
		try { modbusProbe = parser.getProbeById(probeId); }
		catch (Exception e) { e.printStackTrace(); modbusProbe = null;}
	}

	public int getProbeId() {
		// A null probe is reported as id 0.
		if(modbusProbe == null) return 0;
		return modbusProbe.getId();
	}
	
	/**
	 * A failed lookup throws here and the current probe is kept, because the assignment never
	 * runs.
	 */
	public void setProbeId(int probeId) throws Exception{
		ModbusProbeJsonParser parser = ModbusProbeJsonParser.getInstance();
		this.modbusProbe = parser.getProbeById(probeId);
	}

	public int getSlaveId() {
		return slaveId;
	}

	public void setSlaveId(int slaveId) {
		this.slaveId = slaveId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}
	
	public ModbusProbe getModbusProbe() {
		return modbusProbe;
	}

	public void setModbusProbe(ModbusProbe modbusProbe) {
		this.modbusProbe = modbusProbe;
	}
}
