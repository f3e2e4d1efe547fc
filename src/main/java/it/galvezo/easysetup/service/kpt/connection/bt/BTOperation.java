/*
 * Maps each Bluetooth command or reply code to its numeric id, which BTPacket writes into and
 * reads from the operation field of a packet.
 */
package it.galvezo.easysetup.service.kpt.connection.bt;

public enum BTOperation {
    CMD_OK(0x04),
    RING(0x05),
    ACK(0x06),
    NACK(0x15),
    CMD_AUX12_EVENT_AUX34_EVENT(0x20),
    CMD_AUX12_EVENT_AUX34_RELAY(0x21),
    CMD_AUX12_RELAY_AUX34_EVENT(0x22),
    CMD_AUX12_RELAY_AUX34_RELAY(0x23),
    CMD_READ_TEMP_HUM(0x30),
    CMD_SET_AN1_4MA(0x40),
    CMD_SET_AN1_12MA(0x41),
    CMD_SET_AN1_20MA(0x42),
    CMD_SET_AN2_4MA(0x43),
    CMD_SET_AN2_12MA(0x44),
    CMD_SET_AN2_20MA(0x45),
    CMD_SET_AN1_0V(0x46),
    CMD_SET_AN1_5V(0x47),
    CMD_SET_AN1_10V(0x48),
    CMD_SET_AN2_0V(0x49),
    CMD_SET_AN2_5V(0x4A),
    CMD_SET_AN2_10V(0x4B),
    CMD_SET_ANS_12MA(0x4C),
    CMD_RESET_ANS(0x4D),
    CMD_READ_ALIM_CN5(0x4E),
    CMD_WRITE_DIG_COUNTERS(0x50),
    CMD_READ_GND_CN6(0x51),
    CMD_READ_AUX34_RL2(0x55),
    CMD_SET_AUX34_EVENT_ON(0x56),
    CMD_SET_AUX34_EVENT_OFF(0x57),
    CMD_READ_AUX12_RL1(0x65),
    CMD_SET_AUX12_EVENT_ON(0x66),
    CMD_SET_AUX12_EVENT_OFF(0x67),
    CMD_READ_GND_CN4(0x70),
    CMD_READ_BATT_CN4(0x71),
    CMD_READ_RLS_CN4(0x72),
    CMD_SET_CN4_EVENT_ON(0x73),
    CMD_SET_CN4_EVENT_OFF(0x74);

    private int id;
    /**
     * Byte width of the operation field in a packet; BTPacket sizes that field from this value, so
     * ids up to 0x74 are carried in two bytes.
     */
    private static int size = 2;

    BTOperation(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear search over all constants; an id with no match throws, which makes BTPacket reject a
     * received packet whose operation code is unknown.
     */
    public static BTOperation get(int id) throws Exception {
        for(BTOperation o: values()) {
            if(o.id == id) return o;
        }
        throw new Exception("Invalid operation id: "+id);
    }

    public static int getSize() {
        return size;
    }
}
