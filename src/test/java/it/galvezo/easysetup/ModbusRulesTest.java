/*
 * Checks how Modbus register bytes become display values, using a BJONG STND config whose register
 * and variable slots are filled by slot() in the constructor. The tests decode raw bytes by slot,
 * decode a whole reading whose per-slot state bytes are checked first, and decode probe Register
 * objects. They also find the variable that an alarm index names on a BJONG FLOW profile. Each
 * test gets a fresh instance, so cfg is rebuilt for every test.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import it.galvezo.easysetup.dao.bean.Register;
import it.galvezo.easysetup.dao.bean.Register.DataType;
import it.galvezo.easysetup.dao.bean.Register.Function;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.exception.modbus.ModbusVarException;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;
import it.galvezo.easysetup.util.kpt.ModbusUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How Modbus register values are decoded (by function and data type, from a reading and from a probe), and which variable an alarm index names. */
@RunWith(RobolectricTestRunner.class)
public class ModbusRulesTest {

    /**
     * One firmware info is shared by the config and by the reading built later, so both structures
     * use the same layout.
     */
    private final FwInfo fw = FwUtil.getFwInfoFromMnemonic("BJONG STND 1.3.12-V1R1");
    private final ModbusCfgStruct cfg = new ModbusCfgStruct(Instrument.BJONG_STND, fw);
    private final ModbusUtil util = new ModbusUtil();
    /**
     * As a 16-bit value the last two bytes are 0xFFFE, which is -2 when signed and 65534 when
     * unsigned.
     */
    private static final byte[] MINUS_TWO = {0, 0, (byte) 0xFF, (byte) 0xFE};

    public ModbusRulesTest() throws Exception {
        // Every field starts at zero before slot() edits slots 0 to 5, so any slot not set here
        // stays zero.
        cfg.setValues(new byte[cfg.getSize()]);
        slot(0, 3, 0, 1, 0);  // holding, signed short
        slot(1, 4, 1, 1, 0);  // input, unsigned short
        slot(2, 3, 3, 2, 0);  // long (any word order)
        slot(3, 3, 8, 2, 2);  // float, 2 decimals
        slot(4, 1, 0, 3, 0);  // 3 coils
        slot(5, 5, 0, 1, 0);  // a write function
    }

    @Test
    public void valuesDecodeByFunctionAndDataType() throws Exception {
        assertEquals("-2", util.convertModbusValue(0, cfg, MINUS_TWO)); // shorts: bytes C, D only
        assertEquals("65534", util.convertModbusValue(1, cfg, MINUS_TWO));
        // Data type 3 with length 2 reads all four bytes as one signed 32-bit value: 0xFFFFFFFE
        // gives -2.
        assertEquals("-2", util.convertModbusValue(2, cfg, new byte[]{-1, -1, -1, -2}));
        // The expected text is built with String.format, so the decimal separator follows the same
        // locale that the code under test uses for the two DECIMALS.
        assertEquals(String.format("%.2f", 1.5f), util.convertModbusValue(3, cfg, HexUtil.floatToByteArray(1.5f)));
        // A NaN float is expected to display as the text INFINITY rather than as a number.
        assertEquals("INFINITY", util.convertModbusValue(3, cfg, HexUtil.floatToByteArray(Float.NaN)));
        // 5 is binary 101; read from bit 0 upward that is 1, 0, 1, and the length of 3 drops the
        // higher bits.
        assertEquals("101", util.convertModbusValue(4, cfg, new byte[]{5})); // low bit first, cut to 3
        // Slot 5 holds function 5, which is expected to throw instead of decoding.
        assertThrows(Exception.class, () -> util.convertModbusValue(5, cfg, MINUS_TWO));
    }

    @Test
    public void aReadingIsCheckedByItsStateThenReadLittleEndian() throws Exception {
        LetturaStruct reading = new LetturaStruct(Instrument.BJONG_STND, fw);
        byte[] values = new byte[80];
        // The float is stored little-endian at byte 12, which is slot 3 at four bytes per slot;
        // the 80 bytes hold 20 slots, matching the 20 state bytes.
        System.arraycopy(HexUtil.littleEndian(HexUtil.floatToByteArray(2.5f)), 0, values, 12, 4);
        reading.setValue("MODBUS_VARS", values, null);
        RawStruct states = new RawStruct(20);
        byte[] state = new byte[20];
        // A nonzero state on slot 1 makes that slot fail, while slot 3 keeps state 0 and still
        // decodes to 2.50.
        state[1] = 7;
        states.setValue("DATA", state, null);
        assertEquals(String.format("%.2f", 2.5f), util.convertModbusValue(3, cfg, reading, states));
        assertEquals("timeout error", assertThrows(ModbusVarException.class,
                () -> util.convertModbusValue(1, cfg, reading, states)).getMessage());
        // checkState maps state 4 to the message no resources, and both out-of-range states, -3
        // and 11, to code 10.
        assertEquals("no resources", assertThrows(ModbusVarException.class, () -> util.checkState(4)).getMessage());
        assertEquals(10, assertThrows(ModbusVarException.class, () -> util.checkState(-3)).getCode());
        assertEquals(10, assertThrows(ModbusVarException.class, () -> util.checkState(11)).getCode());
    }

    @Test
    public void probeRegistersReadBackAsLongOrFloat() throws Exception {
        // Probe registers return a Long for short types, so the expected values are long literals.
        assertEquals(-2L, new Register(Function.MULTIPLE_REGISTER, DataType.SHORT_SIGNED, 1, 1).convertModbusValue(MINUS_TWO));
        assertEquals(65534L, new Register(Function.SINGLE_REGISTER, DataType.SHORT_UNSIGNED, 1, 1)
                .convertModbusValue(new byte[]{-1, -2}));
        assertEquals(0.5f, new Register(Function.MULTIPLE_REGISTER, DataType.FLOAT_DCBA, 1, 2)
                .convertModbusValue(HexUtil.floatToByteArray(0.5f)));
        // Infinity comes back as the String INFINITY, not as a Float.
        assertEquals("INFINITY", new Register(Function.MULTIPLE_REGISTER, DataType.FLOAT_ABCD, 1, 2)
                .convertModbusValue(HexUtil.floatToByteArray(Float.POSITIVE_INFINITY)));
        // A coil function paired with a short data type is expected to throw.
        assertThrows(Exception.class, () -> new Register(Function.SINGLE_COIL, DataType.SHORT_SIGNED, 1, 1)
                .convertModbusValue(MINUS_TWO));
    }

    @Test
    public void aBjongFlowWithADopplerFindsItsTotalsByAlarmIndex() throws Exception {
        Profile profile = new Profile();
        profile.setInstrument(Instrument.BJONG_FLOW);
        profile.setFwInfo(FwUtil.getFwInfoFromMnemonic("BJONG FLOW 1.3.12-V1R1"));
        profile.setEmptyStructs();
        // The variable table depends on the instrument, the firmware and SENSOR_TYPE, so the
        // sensor type is set before VarsUtil is built.
        profile.getStructure(AvailableStructs.CFG_HW).setValue("SENSOR_TYPE", 1, null);
        VarsUtil vars = VarsUtil.getNewInstance(profile);
        // With this setup, alarm index 25 names the NET variable and alarm index 27 names the NEG
        // variable.
        assertEquals(VarsUtil.Var.NET, vars.getFromAlarmIndex(25).getVarLogStructField());
        assertEquals(VarsUtil.Var.NEG, vars.getFromAlarmIndex(27).getVarLogStructField());
    }

    /**
     * Writes function, data type and length into REGISTERS and decimals into VARS at one index,
     * then stores both sub-structures back into cfg with setSubStructValues so that
     * convertModbusValue reads the edited bytes.
     */
    private void slot(int index, int function, int dataType, int length, int decimals) throws Exception {
        Structure register = cfg.getSubStructure("REGISTERS", index), var = cfg.getSubStructure("VARS", index);
        register.setValue("FUNCTION", function, null);
        register.setValue("DATA_TYPE", dataType, null);
        register.setValue("LEN", length, null);
        var.setValue("DECIMALS", decimals, null);
        cfg.setSubStructValues("REGISTERS", register, index);
        cfg.setSubStructValues("VARS", var, index);
    }
}
