package it.galvezo.easysetup.dao.bean;

/**
 * Static definition of a known Modbus probe, as read from the probes JSON file. The name is the
 * probe's code (e.g. "MODBUS_VALEPORT_TYPE_804"); the id is the one stored in the profile.
 */
public class ModbusProbe {

	private int id;
	private String name;
	private String manufacturer;
	private String model;
	private int version;
	private String description;
	private boolean requiresWakeUpChar;

	public ModbusProbe() {
		this.id = 0;
		this.name = "";
		this.manufacturer = "";
		this.model = "";
		this.version = 0;
		this.description = "";
		this.requiresWakeUpChar = false;
	}

	/**
	 * Copy constructor.
	 */
	public ModbusProbe(ModbusProbe other) {
		this.id = other.id;
		this.name = other.name;
		this.manufacturer = other.manufacturer;
		this.model = other.model;
		this.version = other.version;
		this.description = other.description;
		this.requiresWakeUpChar = other.requiresWakeUpChar;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * True when the probe must be woken by a character before each Modbus request.
	 */
	public boolean requiresWakeUpChar() {
		return requiresWakeUpChar;
	}

	public void setRequiresWakeUpChar(boolean requiresWakeUpChar) {
		this.requiresWakeUpChar = requiresWakeUpChar;
	}

	/**
	 * Label for pick lists: manufacturer and model, e.g. "Valeport - 804".
	 */
	public String getFullLabel() {
		return manufacturer + " - " + model;
	}

	@Override
	public String toString() {
		return getFullLabel();
	}
}
