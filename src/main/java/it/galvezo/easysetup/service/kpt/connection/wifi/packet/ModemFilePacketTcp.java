/*
 * Concrete ModemFilePacket that Builder.create instantiates; it adds nothing to the base class.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.packet;

import androidx.annotation.Nullable;

public class ModemFilePacketTcp extends ModemFilePacket {
    public ModemFilePacketTcp(ModemFilePacket.Builder builder, @Nullable byte[] packet) throws Exception {
        super(builder, packet);
    }
}
