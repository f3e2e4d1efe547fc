package it.galvezo.easysetup.dao.bean;

import it.galvezo.easysetup.service.kpt.ModbusVar;

/**
 * A ModbusVar of a known probe, with the name that identifies it in the probe definition (e.g.
 * "FLOW").
 */
public class NamedModbusVar extends ModbusVar {

	private String name;

	public NamedModbusVar() {
		super();
		this.name = "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
