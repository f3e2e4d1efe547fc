/*
 * Lists the protocol operation codes, each paired with the structure class used for its payload.
 * Get and set pairs share one structure class and sit on neighbouring codes, e.g.
 * MSG_GET_CFG_GENERALI 0x0020 and MSG_SET_CFG_GENERALI 0x0021 both use GeneralCfgStruct. Codes
 * fall into blocks: 0x00xx for messages, 0x10xx to 0x12xx for CMD_ constants, and 0x20xx for most
 * ANSW_ constants. Operation.get maps a received number back to a constant by scanning values() in
 * declaration order. getSize reports that a code takes two bytes.
 */
package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LoggerNodeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusWriteStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongPwdStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongUserStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.NtpCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbesStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.Rs485FlowmeterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.Rs485KdoStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SimCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.TimeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;

/**
 * Declaration order matters: get returns the first constant whose id matches, so moving a constant
 * can change which one a shared code resolves to.
 */
public enum Operation {
    /**
     * Constants built with EmptyStruct are paired with that class and RawStruct ones with
     * RawStruct; the pairing is only stored here and handed out by getStructureClass.
     */
    CMD_OK(0x0004, RawStruct.class),
    RING(0x0005, EmptyStruct.class),
    ACK(0x0006, EmptyStruct.class),
    CMD_OK_RESET(0x0014, RawStruct.class),
    NACK(0x0015, EmptyStruct.class),
    MSG_RESET_LOGINFO(0x0018, EmptyStruct.class),
    MSG_SET_PASSWORD(0x0019, RawStruct.class),
    MSG_GET_HW_TYPE(0x001E, RawStruct.class),
    MSG_GET_FW_VERS(0x001F, RawStruct.class),
    MSG_GET_CFG_GENERALI(0x0020, GeneralCfgStruct.class),
    MSG_SET_CFG_GENERALI(0x0021, GeneralCfgStruct.class),
    MSG_GET_CFG_GPRS(0x0022, GprsCfgStruct.class),
    MSG_SET_CFG_GPRS(0x0023, GprsCfgStruct.class),
    MSG_GET_LOGINFO(0x0024, LoggerNodeStruct.class),
    MSG_SET_LOGINFO(0x0025, LoggerNodeStruct.class),
    MSG_GET_KDO(0x0028, Rs485KdoStruct.class),
    MSG_SET_KDO(0x0029, Rs485KdoStruct.class),
    MSG_GET_CFG_SIM(0x002A, SimCfgStruct.class),
    MSG_SET_CFG_SIM(0x002B, SimCfgStruct.class),
    GET_CFG_HW(0x002C, HwCfgStruct.class),
    SET_CFG_HW(0x002D, HwCfgStruct.class),
    GET_CFG_SENSOR(0x002E, SensorGeneralCfgStruct.class),
    SET_CFG_SENSOR(0x002F, SensorGeneralCfgStruct.class),
    MSG_GET_CFG_FLOW(0x0030, Rs485FlowmeterStruct.class),
    GET_CFG_VARLOG(0x0032, VarlogCfgStruct.class),
    SET_CFG_VARLOG(0x0033, VarlogCfgStruct.class),
    GET_CFG_ALLARMI(0x0034, AlarmCfgStruct.class),
    SET_CFG_ALLARMI(0x0035, AlarmCfgStruct.class),
    GET_DATA(0x003E, TimeStruct.class),
    SET_DATA(0x003F, TimeStruct.class),
    GET_REGVAR(0x0040, LetturaStruct.class),
    REQ_LOG_FROM_IND(0x0041, RawStruct.class),
    GET_LOG_IND(0x0042, RawStruct.class),
    MSG_GET_CFG_ANALOG(0x0043, AnalogGeneralCfgStruct.class),
    MSG_SET_CFG_ANALOG(0x0044, AnalogGeneralCfgStruct.class),
    MSG_CAL_ANALOG(0x0045, RawStruct.class),
    MSG_GET_CAL_ANALOG(0x0046, AnalogCalibrationStruct.class),
    MSG_SET_CAL_ANALOG(0x0047, AnalogCalibrationStruct.class),
    MSG_GET_HW_FACTORY(0x0048, FactoryStruct.class),
    MSG_SET_HW_FACTORY(0x0049, FactoryStruct.class),
    MSG_GET_CFG_DIG_MOD(0x004A, DigitalModalGeneralCfgStruct.class),
    MSG_SET_CFG_DIG_MOD(0x004B, DigitalModalGeneralCfgStruct.class),
    MSG_GET_CFG_DIG_CNT(0x004C, DigitalGeneralCfgStruct.class),
    MSG_SET_CFG_DIG_CNT(0x004D, DigitalGeneralCfgStruct.class),
    MSG_CLR_DIG_CNT(0x004E, RawStruct.class),
    REQ_SMS_FROM_IND(0x004F, RawStruct.class),
    MSG_GET_SMS_IND(0x0050, RawStruct.class),
    MSG_GET_CASE_STATE(0x0051, RawStruct.class),
    MSG_SET_DEFAULT(0x0053, EmptyStruct.class),
    MSG_GET_CFG_NTP(0x0054, NtpCfgStruct.class),
    MSG_SET_CFG_NTP(0x0055, NtpCfgStruct.class),
    MSG_GET_DIGIN_5(0x0056, RawStruct.class),
    MSG_GET_CFG_MODBUS(0x0057, ModbusCfgStruct.class),
    MSG_SET_CFG_MODBUS(0x0058, ModbusCfgStruct.class),
    MSG_GET_MODBUS_VARS(0x0059, RawStruct.class),
    MSG_GET_CFG_MQTT(0x005A, MqttCfgStruct.class),
    MSG_SET_CFG_MQTT(0x005B, MqttCfgStruct.class),
    MSG_GET_CFG_PROBE(0x005C, ProbesStruct.class),
    MSG_SET_CFG_PROBE(0x005D, ProbesStruct.class),
    MSG_GET_LONG_PWD(0x0060, MqttLongPwdStruct.class),
    MSG_SET_LONG_PWD(0x0061, MqttLongPwdStruct.class),
    MSG_GET_LONG_USER(0x0062, MqttLongUserStruct.class),
    MSG_SET_LONG_USER(0x0063, MqttLongUserStruct.class),
    MSG_GET_MDM_FULL_INFO(0x0064, RawStruct.class),
    /**
     * These three codes sit at 0x00F0 to 0x00F2, apart from the sequential 0x00xx block above
     * them.
     */
    MSG_SET_FLOW_KEY(0x00F0,RawStruct.class),
    MSG_GET_FLOW_LCD(0x00F1,RawStruct.class),
    MSG_SET_FLOW_KEYS(0x00F2,RawStruct.class),

    CMD_RESET_ALARMS(0x1004, EmptyStruct.class),
    CMD_WIFI_OTAFU(0x1005, EmptyStruct.class), //used for wifi ota fw
    CMD_RESET_BOARD(0x1006, EmptyStruct.class),
    CMD_CLEAN_NOW(0x1007, EmptyStruct.class),
    MSG_SET_RELAY(0x1008,RawStruct.class),
    MSG_LED_ON(0x1009,EmptyStruct.class),
    CMD_SET_PROF_MDM(0x1020, EmptyStruct.class),
    CMD_REC_CCID(0x1021, EmptyStruct.class),
    CMD_REC_OPERATORS(0x1022, EmptyStruct.class),
    CMD_SET_CUROPR_SIM(0x1023, EmptyStruct.class),
    CMD_REC_GPS(0x1024, EmptyStruct.class),
    CMD_TEST_MODEM(0x1025, EmptyStruct.class),
    CMD_SEND_WEB(0x1026, EmptyStruct.class),
    CMD_TEST_SMS(0x1027, EmptyStruct.class),
    CMD_SET_MODEM_NET_TYPE(0x1028, EmptyStruct.class),
    CMD_GET_MSG(0x1029,RawStruct.class),
    CMD_ABORT_NOW(0x102A,RawStruct.class),
    CMD_ABORT_OK(0x102B,RawStruct.class),
    /**
     * CMD_MODBUS_WRITE and CMD_MODBUS_READ share 0x102C. Because WRITE is declared first,
     * get(0x102C) returns CMD_MODBUS_WRITE and never CMD_MODBUS_READ.
     */
    CMD_MODBUS_WRITE(0x102C,ModbusWriteStruct.class),
    CMD_MODBUS_READ(0x102C,ModbusWriteStruct.class),
    CMD_RELAY_TEST(0x102D,RawStruct.class),
    CMD_MENUFLOWMETER(0x1100,EmptyStruct.class),
    CMD_SET_MAC_ADDRESS(0x11FF, EmptyStruct.class),
    CMD_FIRMWARE_UPDATE(0x1200,EmptyStruct.class),
    CMD_SWITCH_ON_MODEM(0x1201,EmptyStruct.class),
    CMD_UPLOAD_MODEM_FILE(0x1202,EmptyStruct.class),
    CMD_SWITCH_OFF_MODEM(0x1204,EmptyStruct.class),
    CMD_MODEM_FILE_STATS(0x1205,RawStruct.class),
    CMD_DELETE_MODEM_FILE(0x1206,RawStruct.class),
    CMD_FOTA_MODEM(0x1207,RawStruct.class),

    ANSW_OK(0x2000, RawStruct.class),
    ANSW_WRONG_MDM(0x2001, RawStruct.class),
    ANSW_SIM_ERR(0x2002, RawStruct.class),
    ANSW_QUAL_ERR(0x2003, RawStruct.class),
    ANSW_GSM_ERR(0x2004, RawStruct.class),
    ANSW_GPRS_ERR(0x2005, RawStruct.class),
    ANSW_IP_ERR(0x2006, RawStruct.class),
    ANSW_SOCKET_ERR(0x2007, RawStruct.class),
    ANSW_CFG_ERR(0x2008, RawStruct.class),
    ANSW_SEND_ERR(0x2009, RawStruct.class),
    ANSW_HTTP_ERR(0x200A, RawStruct.class),
    ANSW_TEST_ERR(0x200B, RawStruct.class),
    ANSW_OPR_ERR(0x200C, RawStruct.class),
    ANSW_LCDMEM(0x2010, RawStruct.class),
    ANSW_CREG_ERR(0x2012, RawStruct.class),
    ANSW_CGREG_ERR(0x2013, RawStruct.class),
    ANSW_MDM_OFF_ERR(0x2014, RawStruct.class),
    ANSW_MDM_FILE_END(0x2015, RawStruct.class),
    ANSW_MDM_FULL_INFO(0x2016, RawStruct.class),
    ANSW_CODED_STRING(0x201B, RawStruct.class),
    /**
     * ANSW_MODBUS_WRITE and ANSW_MODBUS_READ_ERROR share 0x202C, so get(0x202C) returns
     * ANSW_MODBUS_WRITE.
     */
    ANSW_MODBUS_WRITE(0x202C, RawStruct.class),
    ANSW_MODBUS_READ_ERROR(0x202C,RawStruct.class),
    /**
     * Its code 0x0403 lies outside the 0x20xx answer block but is used by no other constant, so
     * get(0x0403) resolves to it without ambiguity.
     */
    ANSW_MODBUS_READ(0x0403, RawStruct.class),
    ANSW_NO_ERR(0xF000, RawStruct.class);

    /**
     * Width of an operation code in bytes. Two bytes hold values up to 0xFFFF, which covers the
     * largest code here, 0xF000.
     */
    private static int size = 2; // byte

    /**
     * Numeric code and payload structure class, both set once by the constructor and read through
     * the getters.
     */
    private int    id;
    private Class  structureClass;

    Operation(int id, Class structureClass) {
        this.id = id;
        this.structureClass = structureClass;
    }

    public int getId() {
        return id;
    }

    public Class getStructureClass() {
        return structureClass;
    }
    

    /**
     * Linear scan over every constant, with the first match winning. For example, get(0x0021)
     * returns MSG_SET_CFG_GENERALI. A code no constant uses throws an Exception with message
     * "Invalid operation id" instead of returning null.
     */
    public static Operation get(int operationCode) throws Exception {
        Operation operations[] = Operation.values();

        for (Operation o : operations) {
            if (o.id == operationCode) return o;
        }

        throw new Exception("Invalid operation id");
    }

    public static int getSize() {
        return size;
    }
}
