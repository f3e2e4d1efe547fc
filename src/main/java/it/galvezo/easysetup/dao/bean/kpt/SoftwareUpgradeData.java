/*
 * Packs and unpacks a six-byte record naming an instrument and a three-part version, with a 3-bit
 * data version and three flag bits sharing the first byte. The two object constructors start from
 * an instrument and either a firmware or a modem-app version, set the matching data version and
 * clear every flag. The byte constructor reads the same layout that toBytes writes, so a parsed
 * array comes back unchanged except for byte 1 and the two low bits of byte 0, which toBytes
 * always writes as zero.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;

public class SoftwareUpgradeData {

    /**
     * These values go in the top three bits of byte 0 and tell which kind of version the last
     * three bytes hold.
     */
    public final int DATA_VERSION_FW = 0;
    public final int DATA_VERSION_MODEM_APP = 1;

    private int dataVersion;                // 3 bits

    private boolean upgradeRequest;         // 1 bit
    private boolean setDefaultMandatory;    // 1 bit
    private boolean setDefaultRequest;      // 1 bit

    private int instrumentId;               // 8 bits
    private int vMajor;                     // 8 bits
    private int vMinor;                     // 8 bits
    private int vPatch;                     // 8 bits

    public SoftwareUpgradeData(Instrument __instrument, FwVersion __version) {
        dataVersion = DATA_VERSION_FW;

        upgradeRequest = false;
        setDefaultMandatory = false;
        setDefaultRequest = false;

        instrumentId = __instrument.getId();
        vMajor = __version.getMajor();
        vMinor = __version.getMinor();
        vPatch = __version.getPatch();
    }

    public SoftwareUpgradeData(Instrument __instrument, ModemAppVersion __version) {
        dataVersion = DATA_VERSION_MODEM_APP;

        upgradeRequest = false;
        setDefaultMandatory = false;
        setDefaultRequest = false;

        instrumentId = __instrument.getId();
        vMajor = __version.getMajor();
        vMinor = __version.getMinor();
        vPatch = __version.getPatch();
    }

    /**
     * The array needs at least six entries, otherwise indexing throws. For example, a first byte
     * of 0x30 gives data version 1 with only the upgrade-request flag set.
     */
    public SoftwareUpgradeData(byte[] bytes) {
        // Masking with 0xFF before the shift stops a negative byte from sign-extending, so 0xE0
        // yields 7 rather than a negative number.
        dataVersion = (bytes[0] & 0xFF) >> 5;
        upgradeRequest = (bytes[0] & 0x10) == 0x10;
        setDefaultMandatory = (bytes[0] & 0x08) == 0x08;
        setDefaultRequest = (bytes[0] & 0x04) == 0x04;
        // Each byte is masked to an unsigned value from 0 to 255.
        instrumentId = bytes[2] & 0xFF;
        vMajor = bytes[3] & 0xFF;
        vMinor = bytes[4] & 0xFF;
        vPatch = bytes[5] & 0xFF;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[6];
        // Only the low three bits of dataVersion survive. With data version 1 and upgradeRequest
        // true, the first byte becomes 0x20 | 0x10 = 0x30.
        bytes[0] |= (byte) ((dataVersion & 0x07) << 5);
        bytes[0] |= (byte) ((upgradeRequest ? 0x01 : 0x00) << 4);
        bytes[0] |= (byte) ((setDefaultMandatory ? 0x01 : 0x00) << 3);
        bytes[0] |= (byte) ((setDefaultRequest ? 0x01 : 0x00) << 2);

        // The casts keep only the low eight bits, so an id or version part above 255 wraps, with
        // 300 becoming 44.
        bytes[2] = (byte) instrumentId;
        bytes[3] = (byte) vMajor;
        bytes[4] = (byte) vMinor;
        bytes[5] = (byte) vPatch;

        return bytes;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    /**
     * There is no range check here; values above 7 are cut down by the mask in toBytes.
     */
    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public boolean isUpgradeRequest() {
        return upgradeRequest;
    }

    public void setUpgradeRequest(boolean upgradeRequest) {
        this.upgradeRequest = upgradeRequest;
    }

    public boolean isSetDefaultMandatory() {
        return setDefaultMandatory;
    }

    public void setSetDefaultMandatory(boolean setDefaultMandatory) {
        this.setDefaultMandatory = setDefaultMandatory;
    }

    public boolean isSetDefaultRequest() {
        return setDefaultRequest;
    }

    public void setSetDefaultRequest(boolean setDefaultRequest) {
        this.setDefaultRequest = setDefaultRequest;
    }

    public int getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(int instrumentId) {
        this.instrumentId = instrumentId;
    }

    public int getvMajor() {
        return vMajor;
    }

    public void setvMajor(int vMajor) {
        this.vMajor = vMajor;
    }

    public int getvMinor() {
        return vMinor;
    }

    public void setvMinor(int vMinor) {
        this.vMinor = vMinor;
    }

    public int getvPatch() {
        return vPatch;
    }

    public void setvPatch(int vPatch) {
        this.vPatch = vPatch;
    }
}
