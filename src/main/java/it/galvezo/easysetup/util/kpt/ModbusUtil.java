/*
 * Turns the raw reading of one Modbus variable into display text, using the variable's register
 * settings (function, data type, length) and its decimals. The first overload checks the
 * variable's status byte in the connection data through checkState. It then slices the variable's
 * four bytes out of the reading and passes them through HexUtil.littleEndian; the second overload
 * takes bytes already prepared. Both send functions 1 and 2 to a bit string and 3 and 4 to a
 * number, and throw for any other function.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

public class ModbusUtil {

    public String convertModbusValue(int modbusVarIndex, ModbusCfgStruct modbosCfg, LetturaStruct lettura, RawStruct connessione) throws Exception {
        // The status byte at the variable's index is read unsigned; any non-zero value throws
        // ModbusVarException before the value is decoded.
        checkState((int) HexUtil.byteToLongUnsigned(((byte[]) connessione.getValue("DATA"))[modbusVarIndex]));
        ModbusRegisterStruct registerCfg = (ModbusRegisterStruct) modbosCfg.getSubStructure("REGISTERS", modbusVarIndex);
        ModbusVarStruct modbusVar = (ModbusVarStruct) modbosCfg.getSubStructure("VARS", modbusVarIndex);
        int dataType = (Integer) registerCfg.getValue("DATA_TYPE");
        int function = (Integer) registerCfg.getValue("FUNCTION");
        int len = (Integer) registerCfg.getValue("LEN");
        int decimals = (Integer) modbusVar.getValue("DECIMALS");
        byte[] values = (byte[]) lettura.getValue("MODBUS_VARS");
        // Each variable occupies four bytes in MODBUS_VARS, so index 2 uses bytes 8 to 11.
        byte[] value = HexUtil.littleEndian(Arrays.copyOfRange(values, modbusVarIndex * 4, modbusVarIndex * 4 + 4));
        String valueOut = "";
        if (function == 1 || function == 2)
            valueOut = getCoilOrDiscreteRegisterValue(value, len);
        else if (function == 3 || function == 4)
            valueOut = getHoldingOrInputRegisterValue(value, dataType, decimals);
        else
            throw new Exception("GET MODBUS VALUE: Invalid function [" + function + "]");
        return valueOut;
    }

    public String convertModbusValue(int modbusVarIndex, ModbusCfgStruct modbosCfg, byte[] values) throws Exception {
        ModbusRegisterStruct registerCfg = (ModbusRegisterStruct) modbosCfg.getSubStructure("REGISTERS", modbusVarIndex);
        ModbusVarStruct modbusVar = (ModbusVarStruct) modbosCfg.getSubStructure("VARS", modbusVarIndex);
        int dataType = (Integer) registerCfg.getValue("DATA_TYPE");
        int function = (Integer) registerCfg.getValue("FUNCTION");
        int len = (Integer) registerCfg.getValue("LEN");
        int decimals = (Integer) modbusVar.getValue("DECIMALS");
        String valueOut = "";
        if (function == 1 || function == 2)
            valueOut = getCoilOrDiscreteRegisterValue(values, len);
        else if (function == 3 || function == 4)
            valueOut = getHoldingOrInputRegisterValue(values, dataType, decimals);
        else
            throw new Exception("GET MODBUS VALUE: Invalid function [" + function + "]");
        return valueOut;
    }

    /**
     * Builds the bit string of coils or discrete inputs, putting the least significant bit of each
     * byte first and keeping the first len bits.
     */
    private String getCoilOrDiscreteRegisterValue(byte[] value, int len) {
        int bytesNum = value.length;
        String retval = "";
        for (int i = 0; i < bytesNum; i++) {
            // toBinaryString drops leading zeros, so the value is padded to 8 digits and the loop
            // then reverses it. For example, 0x05 becomes "00000101", is emitted as "10100000",
            // and len 3 yields "101". A len above 8 times the byte count throws.
            String tmpStr = String.format("%8s", Integer.toBinaryString(value[i] & 0xFF)).replace(' ', '0');
            for (int j = 7; j >= 0; j--) {
                retval += tmpStr.charAt(j);
            }
        }
        return retval.substring(0, len);
    }

    private String getHoldingOrInputRegisterValue(byte[] value, int dataType, int decimals) throws Exception {
        switch (dataType) {
            case 0: // Signed
                // The two 16-bit types read only bytes 2 and 3 of the four-byte value.
                long signedValue16le = HexUtil.byteArrayToLongSigned(Arrays.copyOfRange(value, 2, 4));
                return String.valueOf(signedValue16le);
            case 1: // Unsigned
                long unsignedValue16le = HexUtil.byteArrayToLongUnsigned(Arrays.copyOfRange(value, 2, 4));
                return String.valueOf(unsignedValue16le);
            case 2: // Signed
            case 3:
            case 4:
            case 5:
                // Types 2 to 5 read the whole array as one signed integer.
                long signedValue16be = HexUtil.byteArrayToLongSigned(value);
                return String.valueOf(signedValue16be);
            case 6: // Float
            case 7:
            case 8:
            case 9:
                // decimals sets the precision: 2 gives "%.2f", which prints 3.14159 as "3.14".
                // Bytes that HexUtil.isFiniteFloat rejects become the text INFINITY.
                if (HexUtil.isFiniteFloat(value))
                    return String.format("%." + decimals + "f", HexUtil.byteArrayToFloat(value));
                else
                    return "INFINITY";
            default:
                throw new Exception("invalid Data Type");
        }
    }

    /**
     * Maps a status code to a ModbusVarException carrying that code and its message; 0 returns
     * normally.
     */
    public void checkState(int state) throws ModbusVarException {

        String[] errorMessage = new String[]{
                "no error",                  /* 0 */
                "illegal register address",  /* 1 */
                "no resources",              /* 2 */
                "layer error",               /* 3 */
                "no resources",              /* 4 */
                "I/O error",                 /* 5 */
                "illegal state",             /* 6 */
                "timeout error",             /* 7 */
                "no slave found",            /* 8 */
                "write error",               /* 9 */
                "unknown"                    /* 10 */
        };

        if (state != 0) {
            // Codes outside 1 to 10, negative or 11 and above, are reported as 10, "unknown". For
            // example, 7 throws "timeout error" and 42 throws "unknown".
            if ((state < 1) || (state >= errorMessage.length))
                state = errorMessage.length - 1;
            throw new ModbusVarException(state, errorMessage[state]);
        }
    }
}
