/*
 * Describes one logged variable of a profile. It holds fixed metadata given at construction: type,
 * varlog slot and id, struct field names, format, priority, alarm index, edit flags and decimal
 * range. It also holds display state that setDataFromStructs fills from the profile's
 * configuration structures. Callers construct it, then call setDataFromStructs with the current
 * profile before reading label, unit, decimals, logged, usable and enabled; until then these keep
 * the constructor defaults. setDataFromStructs reads either the varlog sub-structure or the Modbus
 * variable and register tables, then derives usable and enabled from type, factory options, sensor
 * type and firmware capabilities.
 */
package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

public class VarInfo {
	/**
	 * Varlog slot whose enum name selects the varlog sub-structure read by setDataFromStructs; the
	 * FMS and DAYT slots are also checked there against firmware support.
	 */
	private VarsUtil.Var varLogStructField;
	/**
	 * For RS485_STND this id gives the Modbus table index (id minus 19) and decides the enabled
	 * state.
	 */
	private int varLogId;
	
	private String letturaStructFieldName;
	/**
	 * Key into the general LOG sub-structure that yields the logged flag for flow instruments.
	 */
	private String logCfgStructFieldName;
	/**
	 * Key into the same LOG sub-structure that yields the physical dimension; the short
	 * constructor passes an empty string here.
	 */
	private String logCfgStructPhysicalDimension;
	private FieldFormat format;
	private int priority;
	
	private int alarmIndex;
	
	private VarType varType; 
	
	private boolean isMuEditable;
	private boolean isPdEditable;
	
	private int decimalMin;
	private int decimalMax;
	
	private boolean isLogged;
	private boolean isUsable;
	private boolean isEnabled;
	/**
	 * Display state overwritten by setDataFromStructs; physicalDimension is only assigned on the
	 * flow path, so otherwise it keeps its previous value, 0 on a fresh instance.
	 */
	private String label;
	
	private int physicalDimension;
	private String measureUnit;
	private int decimalsNumber;
	
	public enum VarType {
		GENERAL, ANALOG, DIGITAL, DIG_EVT, PRESSURE, RS485, DOPPLER, TTFM, RS485_STND;
	};
	
	/**
	 * Shorter form for variables without a physical-dimension key: passes an empty key and leaves
	 * the physical dimension not editable.
	 */
	public VarInfo(VarType varType, VarsUtil.Var varLogStructField, int varLogId, 
			String letturaStructFieldName, String logCfgStructFieldName,
			FieldFormat format, int priority, int alarmIndex, boolean isMuEditable, int decimalMin, int decimalMax) {
		this(varType, varLogStructField, varLogId, letturaStructFieldName, logCfgStructFieldName, "", format, priority, alarmIndex, isMuEditable, false, decimalMin, decimalMax);
	}
	
	public VarInfo(VarType varType, VarsUtil.Var varLogStructField, int varLogId, 
			String letturaStructFieldName, String logCfgStructFieldName, String logCfgStructPhysicalDimension,
			FieldFormat format, int priority, int alarmIndex, boolean isMuEditable, boolean isPdEditable, int decimalMin, int decimalMax) {
		this.varType = varType;
		this.varLogStructField = varLogStructField;
		this.varLogId = varLogId;
		
		this.letturaStructFieldName = letturaStructFieldName;
		this.logCfgStructFieldName = logCfgStructFieldName;
		this.logCfgStructPhysicalDimension = logCfgStructPhysicalDimension;
		this.format = format;
		this.priority = priority;
		
		
		this.alarmIndex = alarmIndex;
		
		this.isMuEditable = isMuEditable;
		this.isPdEditable = isPdEditable;
		this.decimalMin = decimalMin;
		this.decimalMax = decimalMax;
		
		// Defaults that hold until setDataFromStructs runs, or if it fails before reaching these
		// fields.
		this.isLogged = false;
		this.isUsable = true;
		this.isEnabled = true;
		this.label = "";
		
		this.measureUnit = "";
		this.decimalsNumber = 0;
	}

	public VarType getVarType() {
		return varType;
	}
	
	public FieldFormat getFormat() {
		return format;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getAlarmIndex() {
		return alarmIndex;
	}
	
	public VarsUtil.Var getVarLogStructField() {
		return varLogStructField;
	}

	public int getVarLogId() {
		return varLogId;
	}

	public String getLetturaStructFieldName() {
		return letturaStructFieldName;
	}
	
	public String getLogCfgStructFieldName() {
		return logCfgStructFieldName;
	}

	public String getLogCfgStructPhysicalDimension() {
		return logCfgStructPhysicalDimension;
	}

	public boolean isMuEditable() {
		return isMuEditable;
	}
	
	public boolean isPdEditable() {
		return isPdEditable;
	}

	public int getDecimalMin() {
		return decimalMin;
	}
	
	public int getDecimalMax() {
		return decimalMax;
	}
	
	public boolean isLogged() {
		return isLogged;
	}
	
	public void setLogged(boolean isLogged) {
		this.isLogged = isLogged;
	}
	
	public boolean isUsable() {
		return isUsable;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public int getPhysicalDimension() {
		return physicalDimension;
	}
	
	public void setPhysicalDimension(int physicalDimension) {
		this.physicalDimension = physicalDimension;
	}
	
	public String getMeasureUnit() {
		return measureUnit;
	}
	
	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public int getDecimalsNumber() {
		return decimalsNumber;
	}
	
	public void setDecimalsNumber(int decimalsNumber) {
		this.decimalsNumber = decimalsNumber;
	}

	public void setDataFromStructs(Profile profile) {
		Instrument instrument = profile.getInstrument();
		
		boolean supportsPressureEnabledByLog = FwFunctionAvailabilityUtil.supportsPressureEnabledByLog(profile);
		
		boolean supportsModbusUnsortedVars = FwFunctionAvailabilityUtil.supportsModbusUnsortedVars(profile);
		
		try {
			GeneralCfgStruct generalCfgStruct = (GeneralCfgStruct)profile.getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
			
			boolean pressureEn;
			
			// With firmware that ties pressure to logging the sensor counts as enabled here;
			// otherwise the general EN_SENS_PRES flag decides, and only the PRESSURE case reads
			// the result.
			if (supportsPressureEnabledByLog) {
				pressureEn = true;
			} else {
				pressureEn	= (Boolean)generalCfgStruct.getValue("EN_SENS_PRES");
			}
			
			VarlogCfgStruct varlogCfgStruct = (VarlogCfgStruct)profile.getStructure(ProfileService.AvailableStructs.CFG_VARLOG);
			
			HwCfgStruct	hwCfgStruct	= (HwCfgStruct)profile.getStructure(ProfileService.AvailableStructs.CFG_HW);
			int sensorType = (Integer)hwCfgStruct.getValue("SENSOR_TYPE");
			
			ModbusCfgStruct modbusCfgStruct = null;
			int enabledVars = 0;
			
			// The Modbus config is fetched only when isStnd is true and stays null otherwise; the
			// only branch that reads it returns early for other instruments. enabledVars is read
			// only in sorted mode, where it sizes the enabled block starting at id 19.
			if (instrument.isStnd()) {
				modbusCfgStruct	= (ModbusCfgStruct)profile.getStructure(ProfileService.AvailableStructs.CFG_MODBUS);
				
				if (!supportsModbusUnsortedVars)
					enabledVars = (Integer)modbusCfgStruct.getValue("ENABLED_VARS");
			}
			
			boolean registerEnabled = false;
			
			// The flow test comes first, so on a flow instrument even an RS485_STND variable reads
			// the varlog sub-structure and LOG flags, and registerEnabled stays false.
			if (instrument.isFlow()) {
				VarCfgStruct varCfgStruct = (VarCfgStruct)varlogCfgStruct.getSubStructure(getVarLogStructField().name(), null);
				LogCfgStruct logCfgStruct = new LogCfgStruct((LogCfgStruct)generalCfgStruct.getSubStructure("LOG", null));
				
				label = (String)varCfgStruct.getValue("ETICHETTA");
				
				// Any failure while reading the physical dimension falls back to 0 instead of
				// aborting the remaining reads.
				try {
					physicalDimension = (Integer)logCfgStruct.getValue(getLogCfgStructPhysicalDimension());
				} catch (Exception e) {
					physicalDimension = 0;
				}
				
				measureUnit = (String)varCfgStruct.getValue("UM");
				decimalsNumber = (Integer)varCfgStruct.getValue("N_DECIMALI");
				
				isLogged = (Boolean)logCfgStruct.getValue(getLogCfgStructFieldName());
			} else if (varType == VarType.RS485_STND) {
				// Non-Stnd instruments mark the variable unusable and disabled and return before
				// both the switch and the FMS/DAYT check.
				if (!instrument.isStnd()) {
					isUsable = false;
					isEnabled = false;
					return;
				}
				
				// Modbus variables start at varlog id 19
				int regIndex = varLogId - 19;
				
				ModbusVarStruct modbusVarStruct = (ModbusVarStruct)modbusCfgStruct.getSubStructure("VARS", regIndex);
				label = (String)modbusVarStruct.getValue("LABEL");
				measureUnit = (String)modbusVarStruct.getValue("MEASURE_UNIT");
				decimalsNumber = (Integer)modbusVarStruct.getValue("DECIMALS");
				isLogged = (Boolean)modbusVarStruct.getValue("LOG_ENABLED");
				
				if (supportsModbusUnsortedVars) {
					ModbusRegisterStruct modbusRegisterStruct = (ModbusRegisterStruct)modbusCfgStruct.getSubStructure("REGISTERS", regIndex);
					
					// In unsorted mode a variable counts as enabled only when its register has
					// FUNCTION > 0. Otherwise registerEnabled stays false.
					registerEnabled = ((Integer)modbusRegisterStruct.getValue("FUNCTION") > 0);
				}
			} else {
				// On non-flow instruments ordinary variables take the logged flag from their own
				// LOG entry rather than from the general LOG sub-structure.
				VarCfgStruct varCfgStruct = (VarCfgStruct)varlogCfgStruct.getSubStructure(getVarLogStructField().name(), null);
				
				label = (String)varCfgStruct.getValue("ETICHETTA");
				measureUnit = (String)varCfgStruct.getValue("UM");
				decimalsNumber = (Integer)varCfgStruct.getValue("N_DECIMALI");
				isLogged = (Boolean)varCfgStruct.getValue("LOG");
			} 
				
			// Usable comes from factory options per type; enabled stays true except where the
			// pressure flag, sensor type or Modbus state decides it.
			switch (varType) {
				case GENERAL:	
					isUsable = true;
					isEnabled = true;
					break;
				case ANALOG:	
					isUsable = FactoryConfig.getInstance().hasAnalogs();
					isEnabled = true;
					break;
				case DIGITAL:	
					isUsable = FactoryConfig.getInstance().hasDigitals();
					isEnabled = true;
					break;
				case DIG_EVT:
					isUsable = FactoryConfig.getInstance().hasEvents();
					isEnabled = true;
					break;
				case PRESSURE:
					isUsable = FactoryConfig.getInstance().hasPressure();
					isEnabled = pressureEn;
					break;
				// sensorType: RS485 is enabled for any non-zero value, DOPPLER only for 1 and TTFM
				// only for 2; with sensorType 2, RS485 and TTFM are enabled while DOPPLER is not.
				case RS485:
					isUsable = FactoryConfig.getInstance().hasRS485();
					isEnabled =  (sensorType == 0 ?	false : true);
					break;
				case DOPPLER:
					isUsable = FactoryConfig.getInstance().hasRS485();
					isEnabled =  (sensorType == 1 ?	true : false);
					break;
				case TTFM:
					isUsable = FactoryConfig.getInstance().hasRS485();
					isEnabled =  (sensorType == 2 ?	true : false);
					break;
				case RS485_STND:
					isUsable = instrument.isStnd();
					
					// Unsorted mode uses the register's FUNCTION test; sorted mode enables a
					// contiguous block, e.g. enabledVars 3 enables ids 19, 20 and 21 but not 22.
					if (supportsModbusUnsortedVars)
						isEnabled = varLogId >= 19 && registerEnabled ? true : false;
					else
						isEnabled = varLogId >= 19 && varLogId < 19 + enabledVars ? true : false;
					break;
			}
			
			// Runs after the switch, so it overrides the switch's usable result for FMS and DAYT
			// when the firmware lacks them.
			if (!FwFunctionAvailabilityUtil.supportsFmsDaytVars(profile)
					&& (getVarLogStructField() == VarsUtil.Var.FMS || getVarLogStructField() == VarsUtil.Var.DAYT)) {
				isUsable = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
