/*
 * Holds a Builder that only stores and returns an InstrumentConnection; StandardPacket itself
 * declares nothing else and does not extend Packet.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.packet;

import it.galvezo.easysetup.service.kpt.InstrumentConnection;

public abstract class StandardPacket {
    public static class Builder {
        InstrumentConnection instrumentConnection;

        public Builder(InstrumentConnection instrumentConnection) {
            this.instrumentConnection = instrumentConnection;
        }

        public InstrumentConnection getInstrumentConnection() {
            return instrumentConnection;
        }
    }
}
