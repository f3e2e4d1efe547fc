/*
 * Checks the core protocol rules with no device attached. A packet is built around a TimeStruct
 * and parsed back, and corrupt or truncated frames are refused. Structure fields refuse
 * out-of-range values and wrong types, the firmware update list is filtered and ordered, and
 * ProfileChecker aligns the SIM banks. MQTT bit fields and custom-curve bounds are validated, and
 * log records decode their flag bits. The helpers time, mqtt and sample build each test's starting
 * structures; sample also writes the instrument type and id into the InstrumentConnection
 * singleton, which the LogData it returns reads. Robolectric supplies the application context that
 * LogDataService needs.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.LogDataInterval;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCustomCurveStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogDataStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.LogDataService;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldTypeException;
import it.galvezo.easysetup.util.kpt.FwUtil;
import it.galvezo.easysetup.util.kpt.ProfileChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The instrument frame, structure encoding and validation, firmware update rules, ProfileChecker. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Six-byte instrument id shared by the packet and log tests; the round-trip test requires it
     * to come back byte for byte.
     */
    private static final byte[] ID = {1, 2, 3, 4, 5, 6};

    /**
     * Sets only year, month and day; the other fields keep what a new TimeStruct holds, and null
     * is passed as the third setValue argument throughout these tests.
     */
    private static TimeStruct time(int y, int m, int d) throws Exception {
        TimeStruct t = new TimeStruct();
        t.setValue(TimeStruct.FIELD_Y, y, null);
        t.setValue(TimeStruct.FIELD_M, m, null);
        t.setValue(TimeStruct.FIELD_D, d, null);
        return t;
    }

    @Test
    public void frameGoesToBytesAndBack() throws Exception {
        // Serializes a SET_DATA packet carrying the shared id and a 24-12-31 date as its payload.
        byte[] bytes = new InstrumentPacket(7, Operation.SET_DATA, ID, time(24, 12, 31)).getBytes();

        // The first two bytes are the fixed header that the parser below accepts.
        assertEquals(0x46, bytes[0]);
        assertEquals(0x57, bytes[1]);
        // The payload is decoded from the bytes alone, with only GENERIC given as instrument, into
        // a structure whose year and day read back as 24 and 31.
        InstrumentPacket back = new InstrumentPacket(Instrument.GENERIC, null, bytes);
        assertEquals(Operation.SET_DATA, back.getOperation());
        assertArrayEquals(ID, back.getIdInstrument());
        assertEquals(24, back.getStructure().getValue(TimeStruct.FIELD_Y));
        assertEquals(31, back.getStructure().getValue(TimeStruct.FIELD_D));
    }

    @Test
    public void frameWithWrongChecksumOrShortLengthIsRefused() throws Exception {
        byte[] bytes = new InstrumentPacket(7, Operation.SET_DATA, ID, time(24, 12, 31)).getBytes();
        byte[] corrupted = bytes.clone();
        // Flipping the lowest bit of the final byte leaves the length intact, so the parser must
        // reject the frame on its checksum instead.
        corrupted[corrupted.length - 1] ^= 0x01;
        try {
            new InstrumentPacket(Instrument.GENERIC, null, corrupted);
            fail("checksum");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid Checksum"));
        }
        // Three bytes short, the frame must fail on its size, with a different message from the
        // checksum case.
        byte[] cut = java.util.Arrays.copyOf(bytes, bytes.length - 3);
        try {
            new InstrumentPacket(Instrument.GENERIC, null, cut);
            fail("length");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Packet size too small"));
        }
    }

    @Test
    public void structureRefusesOutOfRangeAndWrongTypes() throws Exception {
        TimeStruct t = new TimeStruct();
        try {
            // FIELD_H holds an unsigned byte, so 256, one past its maximum of 255, is refused
            // rather than wrapped to 0.
            t.setValue(TimeStruct.FIELD_H, 256, null);
            fail("U8 range");
        } catch (StructureFieldInvalidException expected) {
        }
        try {
            // A float is a type error, reported with a different exception class from an
            // out-of-range value.
            t.setValue(TimeStruct.FIELD_H, 1.5f, null);
            fail("type");
        } catch (StructureFieldTypeException expected) {
        }
        // A numeric string is parsed and accepted, and 255, the field's top value, is stored as
        // is.
        t.setValue(TimeStruct.FIELD_H, "255", null);
        assertEquals(255, t.getValue(TimeStruct.FIELD_H));
        // Writing every field out through getBytes and loading them into a fresh struct must yield
        // the same configuration.
        Structure copy = new TimeStruct();
        copy.setValues(t.getBytes());
        assertTrue(copy.sameConfiguration(t));
    }

    @Test
    public void updateListHoldsNewerReleasedVersionsOfTheSameLineAscending() throws Exception {
        FwVersion current = FwVersion.BJN_FLOW_V1R1_1_0_7;
        ArrayList<FwUpdate> updates = FwUtil.getFwUpdateList(current, null);

        // Each offered update must share the current version's instrument and variant, be strictly
        // newer than the entry before it (so the list ascends), and not be deprecated.
        assertFalse(updates.isEmpty());
        FwVersion previous = current;
        for (FwUpdate u : updates) {
            FwVersion v = u.getFwVersion();
            assertEquals(current.getInstrument(), v.getInstrument());
            assertEquals(current.getVariant(), v.getVariant());
            assertTrue(v + " after " + previous, previous.isPriorThan(v));
            assertFalse(v.isDeprecated());
            previous = v;
        }
        // 1.0.12 has no release date: it is never offered
        for (FwUpdate u : updates) {
            assertFalse(u.getFwVersion() == FwVersion.BJN_FLOW_V1R1_1_0_12);
        }
        // Lookup by mnemonic turns a firmware string into its enum constant; a string naming no
        // known firmware throws.
        assertEquals(FwVersion.BJN_FLOW_V1R1_1_0_8,
                FwUtil.getFwInfoFromMnemonic("BJONG FLOW 1.0.8-V1R1").getFwVersion());
        try {
            FwUtil.getFwInfoFromMnemonic("NOT A FIRMWARE 9.9.9");
            fail("unknown firmware");
        } catch (Exception expected) {
        }
    }

    @Test
    public void profileCheckerAlignsSimBanks() throws Exception {
        // A BJONG_FLOW profile on firmware 1.0.11; setEmptyStructs must run before getStructure so
        // that CFG_SIM exists.
        Profile profile = new Profile();
        profile.setInstrument(Instrument.BJONG_FLOW);
        profile.setFwInfo(new FwInfo(FwVersion.BJN_FLOW_V1R1_1_0_11));
        profile.setEmptyStructs();
        Structure sim = profile.getStructure(AvailableStructs.CFG_SIM);
        // N_OP 2 with S_OP 0 is inconsistent. The first check reports CFG_SIM as changed and sets
        // S_OP to 2; the second finds nothing left to change.
        sim.setValue("N_OP", 2, null);
        sim.setValue("S_OP", 0, null);

        assertTrue(ProfileChecker.check(profile).contains(AvailableStructs.CFG_SIM));
        assertEquals(2, sim.getValue("S_OP"));
        assertFalse(ProfileChecker.check(profile).contains(AvailableStructs.CFG_SIM));
    }

    /**
     * Loads a zeroed buffer of getSize bytes first so every field starts at zero, then sets host,
     * root topic, timeout and keep-alive on a firmware 1.3.12 layout.
     */
    private static MqttCfgStruct mqtt(int timeOut, int keepAlive) throws Exception {
        MqttCfgStruct m = new MqttCfgStruct(Instrument.BJONG_STND, new FwInfo(FwVersion.BJN_STND_V1R1_1_3_12));
        m.setValues(new byte[m.getSize()]);
        m.setValue(MqttCfgStruct.FIELD_MQTT_HOST, "broker", null);
        m.setValue(MqttCfgStruct.FIELD_MQTT_ROOT_TOPIC, "plant", null);
        m.setValue(MqttCfgStruct.FIELD_TIME_OUT, timeOut, null);
        m.setValue(MqttCfgStruct.FIELD_KEEP_ALIVE_TIME, keepAlive, null);
        return m;
    }

    @Test
    public void bitFieldOverThreeBytesReadsBackAsWritten() throws Exception {
        // the keep-alive's 12 bits start at the last bit of a byte, so 300 s fills the next byte with 0x96
        MqttCfgStruct back = new MqttCfgStruct(Instrument.BJONG_STND, new FwInfo(FwVersion.BJN_STND_V1R1_1_3_12));
        // The values go through getBytes into a fresh struct, so both packing and unpacking of the
        // bit fields are exercised; the adjacent timeout must also survive as 30.
        back.setValues(mqtt(30, 300).getBytes());

        assertEquals(300, back.getValue(MqttCfgStruct.FIELD_KEEP_ALIVE_TIME));
        assertEquals(30, back.getValue(MqttCfgStruct.FIELD_TIME_OUT));
    }

    @Test
    public void mqttTimeOutBeyondItsSevenBitsIsRefused() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put(MqttCfgStruct.VALIDATE_MQTT_STRUCT, true);
        // With VALIDATE_MQTT_STRUCT on, 127, the largest seven-bit value, passes; 150 does not
        // fit, and the exception names the timeout field.
        mqtt(127, 300).validate(params);
        try {
            mqtt(150, 300).validate(params);
            fail("150 does not fit in the field");
        } catch (StructureFieldInvalidException e) {
            assertEquals(MqttCfgStruct.FIELD_TIME_OUT, e.getFieldName());
        }
    }

    @Test
    public void customCurveOnOldMiniFlowFirmwareMustSpanTheScale() throws Exception {
        // A KAPTOR_MINI_FLOW curve on firmware 1.2.1 with three points, 0.1, 4.7 and 20.3, set
        // from strings.
        AnalogCustomCurveStruct curve = new AnalogCustomCurveStruct(Instrument.KAPTOR_MINI_FLOW, new FwInfo(FwVersion.MKP_FLOW_V1R1__1_2_1));
        curve.setValue(AnalogCustomCurveStruct.FIELD_N_POINTS, 3, null);
        curve.setValue("ANALOG_VAL_0", "0.1", null);
        curve.setValue("ANALOG_VAL_1", "4.7", null);
        curve.setValue("ANALOG_VAL_2", "20.3", null);
        Map<String, Object> scale = new HashMap<>();
        // A scale of 0.1 to 20.3 matches the first and last points exactly, so validate passes;
        // with a maximum of 25.0 the last point falls short and is the field reported.
        scale.put(AnalogCustomCurveStruct.SAVE_PARAM_MIN_VALUE, 0.1);
        scale.put(AnalogCustomCurveStruct.SAVE_PARAM_MAX_VALUE, 20.3);
        curve.validate(scale);

        scale.put(AnalogCustomCurveStruct.SAVE_PARAM_MAX_VALUE, 25.0);
        try {
            curve.validate(scale);
            fail("the curve ends before the end of scale");
        } catch (StructureFieldInvalidException e) {
            assertEquals("ANALOG_VAL_2", e.getFieldName());
        }
    }

    /**
     * Packs 15, 10 and 30 at bit offsets 0, 5 and 10 into MIXED_1, that is 15 + 320 + 30720 =
     * 31055; the caller supplies MIXED_2, and the value is four zero bytes.
     */
    private static LogData sample(int mixed2) throws Exception {
        LogDataStruct record = new LogDataStruct(Instrument.BJONG_STND, new FwInfo(FwVersion.BJN_STND_V1R1_1_3_12));
        record.setValue(LogDataStruct.FIELD_VAR_ID, 2, null);
        record.setValue(LogDataStruct.FIELD_YEAR, 24, null);
        record.setValue(LogDataStruct.FIELD_MIXED_1, (long) (15 | 10 << 5 | 30 << 10), null);
        record.setValue(LogDataStruct.FIELD_MIXED_2, (long) mixed2, null);
        record.setValue(LogDataStruct.FIELD_VALUE, new byte[4], null);
        // LogData reads the InstrumentConnection singleton, so its instrument and id are set
        // first; this state is global and is still there for later tests in the same process.
        InstrumentConnection.getInstance().setInstrument(Instrument.BJONG_STND);
        InstrumentConnection.getInstance().setIdInstrument(ID);
        return new LogData(InstrumentConnection.getInstance(), record);
    }

    @Test
    public void logIntervalOfAnIdOfDigitsAloneIsFoundUnderThatId() throws Exception {
        LogDataService service = new LogDataService(RuntimeEnvironment.getApplication());
        LogDataInterval interval = new LogDataInterval();
        // An id made only of digits, with leading zeros, must keep them both when saved and when
        // looked up by record 50, which lies inside the saved range 0..99.
        interval.setIdInstrumentAsString("001234567890");
        interval.setRecordStart(0L);
        interval.setRecordEnd(99L);

        assertEquals("001234567890", service.intervalFastSave(interval).getIdInstrumentAsString());
        assertEquals("001234567890", service.getExistingInterval("001234567890", 50).getIdInstrumentAsString());
    }

    @Test
    public void logSampleFlagsOfAStandardInstrument() throws Exception {
        // month 5, second 30; then Modbus fault (bit 10), Modbus data type (bits 11-14), NaN (bit 15)
        LogData nan = sample(5 | 30 << 4 | 1 << 15);
        assertTrue(nan.getIsNan());
        assertEquals(0, (int) nan.getModbusVarType());

        // 5 + 480 + 6144 = 6629: type 3 in bits 11-14, with bits 10 and 15 clear, so the value is
        // not NaN and Modbus reads as OK.
        LogData modbus = sample(5 | 30 << 4 | 3 << 11);
        assertFalse(modbus.getIsNan());
        assertTrue(modbus.getModbusOk());
        assertEquals(3, (int) modbus.getModbusVarType());
    }
}
