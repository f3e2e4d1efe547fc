/*
 * Holds the settings of one Modbus variable, either as defaults or copied from entry `index` of a
 * ModbusCfgStruct. The copy pairs the "REGISTERS" and "VARS" sub-structures at that same index.
 * Register-side values (slave id, address, length, function, data type) come from the register
 * entry. Label, unit, decimals, alarm and log flags and slave type come from the var entry. Plain
 * getters and setters expose every field, and getFunctionIndex turns the stored function number
 * into an index.
 */
package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;

public class ModbusVar {

    /**
     * Null when built by the no-arg constructor; the struct constructor sets it to the entry
     * index.
     */
    Integer varIndex;
    String  label;
    String  measureUnit;

    int     decimalsNumber;
    int     slaveId;
    int     registerAddress;
    boolean isPLC;
    boolean isErrorEventEnabled;
    int     length;
    int     function;
    int     dataTypeIndex;
    int     slaveType;
    boolean logEnabled;

    /**
     * Defaults for a new variable: slave id, register address, length and data type index all
     * start at 1, the function at 0.
     */
    public ModbusVar() {
        varIndex            = null;
        label               = "";
        measureUnit         = "";
        decimalsNumber      = 0;
        slaveId             = 1;
        registerAddress     = 1;
        isPLC               = false;
        isErrorEventEnabled = false;
        length              = 1;
        function            = 0;
        dataTypeIndex       = 1;
        slaveType           = 0;
        logEnabled          = false;
    }

    /**
     * Both sub-structures are read at the same index, so entry i of REGISTERS and entry i of VARS
     * make one variable. Any exception is printed and swallowed. Fields assigned before the
     * failure keep their values, and the rest stay at Java defaults (null, 0, false), not at the
     * no-arg constructor's defaults, because that constructor is not run here.
     */
    public ModbusVar(ModbusCfgStruct struct, int index) {
        try {
            ModbusRegisterStruct register = (ModbusRegisterStruct) struct.getSubStructure("REGISTERS", index);
            ModbusVarStruct      var      = (ModbusVarStruct) struct.getSubStructure("VARS", index);

            this.varIndex            = index;
            this.label               = (String) var.getValue("LABEL");
            this.measureUnit         = (String) var.getValue("MEASURE_UNIT");
            // Unboxing casts: a null or missing value throws NullPointerException and a wrong type
            // throws ClassCastException, both caught below.
            this.decimalsNumber      = (Integer) var.getValue("DECIMALS");
            this.slaveId             = (Integer) register.getValue("SLAVE_ID");
            this.registerAddress     = (Integer) register.getValue("ADDRESS");
            this.isPLC               = (Boolean) register.getValue("ADDR_PLC");
            this.isErrorEventEnabled = (Boolean) var.getValue("ENABLE_ALARM");
            this.length              = (Integer) register.getValue("LEN");
            this.function            = (Integer) register.getValue("FUNCTION");
            this.dataTypeIndex       = (Integer) register.getValue("DATA_TYPE");
            this.slaveType           = (Integer) var.getValue("SLAVE_TYPE");
            this.logEnabled          = (Boolean) var.getValue("LOG_ENABLED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getVarIndex() {
        return varIndex;
    }

    public void setVarIndex(Integer varIndex) {
        this.varIndex = varIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public void setRegisterAddress(int registerAddress) {
        this.registerAddress = registerAddress;
    }

    public boolean isPLC() {
        return isPLC;
    }

    public void setPLC(boolean PLC) {
        isPLC = PLC;
    }

    public boolean isErrorEventEnabled() {
        return isErrorEventEnabled;
    }

    public void setErrorEventEnabled(boolean errorEventEnabled) {
        isErrorEventEnabled = errorEventEnabled;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public int getDataTypeIndex() {
        return dataTypeIndex;
    }

    public void setDataTypeIndex(int dataTypeIndex) {
        this.dataTypeIndex = dataTypeIndex;
    }

    public int getSlaveType() {
        return slaveType;
    }

    public void setSlaveType(int slaveType) {
        this.slaveType = slaveType;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Maps the function number to an index one lower when positive, e.g. function 3 gives 2 and
     * function 1 gives 0. Zero or a negative number gives 1.
     */
    public int getFunctionIndex() {
        int function = this.function;
        return function > 0 ? function - 1 : 1;
    }
}
