/*
 * Reads and writes per-slot Modbus variable settings inside a ModbusCfgStruct, where one slot
 * index addresses a matching pair of sub-structures stored under "REGISTERS" and "VARS". Scans by
 * slave id build a ModbusVar from each of slots 0 to 19 and act only on slots whose slave id
 * matches, either resetting them to a default ModbusVar's values or collecting their register
 * addresses. Saving goes the other way and takes the slot from each var's own index. Every write
 * sets fields on both sub-structures and then stores both back into the slot with
 * setSubStructValues.
 */
package it.galvezo.easysetup.util.integration.modbus;

import android.util.Log;

import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.service.kpt.ModbusVar;

import java.util.ArrayList;

public class ModbusProbeHelper {
    private static final String TAG = "ModbusRegisterManager";

    public static void	clearRegisters(ModbusCfgStruct modbusCfgStruct, int slaveId)
    {
        try
        {
            int internalId = 0;

            // Only slots 0 to 19 are checked; a slave id that no slot matches leaves the structure
            // unchanged.
            while (internalId < 20)
            {
                ModbusVar modbusVar = new ModbusVar(modbusCfgStruct, internalId);

                if (modbusVar.getSlaveId() == slaveId)
                {
                    ModbusRegisterStruct register = (ModbusRegisterStruct) modbusCfgStruct.getSubStructure("REGISTERS", internalId);
                    ModbusVarStruct var = (ModbusVarStruct) modbusCfgStruct.getSubStructure("VARS", internalId);

                    // A freshly built ModbusVar supplies every reset value, so a cleared slot
                    // holds the fields a new var would have, its slave id included, and it stops
                    // matching this slave id unless the default equals it.
                    ModbusVar defaultVar = new ModbusVar();

                    var.setValue("LABEL", defaultVar.getLabel(), null);
                    var.setValue("MEASURE_UNIT", defaultVar.getMeasureUnit(), null);
                    var.setValue("DECIMALS", defaultVar.getDecimalsNumber(), null);
                    register.setValue("SLAVE_ID", defaultVar.getSlaveId(), null);
                    register.setValue("ADDRESS", defaultVar.getRegisterAddress(), null);
                    register.setValue("ADDR_PLC", defaultVar.isPLC(), null);
                    var.setValue("ENABLE_ALARM", defaultVar.isErrorEventEnabled(), null);
                    register.setValue("LEN", defaultVar.getLength(), null);
                    var.setValue("LOG_ENABLED", defaultVar.isLogEnabled(), null);
                    var.setValue("SLAVE_TYPE", defaultVar.getSlaveType(), null);
                    register.setValue("FUNCTION", defaultVar.getFunction(), null);
                    register.setValue("DATA_TYPE", defaultVar.getDataTypeIndex(), null);

                    modbusCfgStruct.setSubStructValues("REGISTERS", register, internalId);
                    modbusCfgStruct.setSubStructValues("VARS", var, internalId);
                }

                ++internalId;
            }
        }

        catch (Exception ex)
        {
            // An exception stops the scan at that slot: earlier matching slots stay reset, later
            // ones are untouched, and the caller gets no error, only this log.
            Log.e(TAG, "Error cleaning profile");
            ex.printStackTrace();
        }
    }

    public static void saveRegisters(ModbusCfgStruct modbusCfgStruct, ArrayList<ModbusVar> modbusVars) throws Exception {
        for (int i = 0; i < modbusVars.size(); ++i) {
            ModbusVar var = modbusVars.get(i);
            // The target slot comes from the var's own index, not its list position; two vars with
            // the same index both write that slot and the later one wins.
            int slot = var.getVarIndex();

            try {
                ModbusRegisterStruct register = (ModbusRegisterStruct) modbusCfgStruct.getSubStructure("REGISTERS", slot);
                ModbusVarStruct varS = (ModbusVarStruct) modbusCfgStruct.getSubStructure("VARS", slot);

                varS.setValue("LABEL", var.getLabel(), null);
                varS.setValue("MEASURE_UNIT", var.getMeasureUnit(), null);
                varS.setValue("DECIMALS", var.getDecimalsNumber(), null);
                register.setValue("SLAVE_ID", var.getSlaveId(), null);
                register.setValue("ADDRESS", var.getRegisterAddress(), null);
                register.setValue("ADDR_PLC", var.isPLC(), null);
                varS.setValue("ENABLE_ALARM", var.isErrorEventEnabled(), null);
                register.setValue("LEN", var.getLength(), null);
                varS.setValue("LOG_ENABLED", var.isLogEnabled(), null);
                varS.setValue("SLAVE_TYPE", var.getSlaveType(), null);
                register.setValue("FUNCTION", var.getFunction(), null);
                register.setValue("DATA_TYPE", var.getDataTypeIndex(), null);

                modbusCfgStruct.setSubStructValues("REGISTERS", register, slot);
                modbusCfgStruct.setSubStructValues("VARS", varS, slot);
            } catch (Exception ex) {
                // A failing var is logged and skipped, and the loop goes on with the next one, so
                // a partial save is possible.
                Log.e(TAG, "Errore salvataggio var modbus");
                ex.printStackTrace();
            }
        }
    }

    public static ArrayList<Integer>    getRegisters(ModbusCfgStruct modbusCfgStruct, int slaveId)
    {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        try
        {
            int internalId = 0;

            while (internalId < 20)
            {
                ModbusVar modbusVar = new ModbusVar(modbusCfgStruct, internalId);

                // The result holds the ADDRESS of each matching slot in slot order, with
                // duplicates kept; no match gives an empty list.
                if (modbusVar.getSlaveId() == slaveId)
                {
                    ModbusRegisterStruct register = (ModbusRegisterStruct) modbusCfgStruct.getSubStructure("REGISTERS", internalId);
                    ret.add((Integer)register.getValue("ADDRESS"));
                }

                ++internalId;
            }
        }

        catch (Exception ex)
        {
            // On an exception the addresses gathered before it are still returned.
            Log.e(TAG, "Error getting registers");
            ex.printStackTrace();
        }

        return ret;
    }
}
