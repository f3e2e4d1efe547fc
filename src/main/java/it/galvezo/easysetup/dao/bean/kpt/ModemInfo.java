/*
 * Holds what is known about a modem: an optional firmware version with its full mnemonic text, and
 * an optional application version with its own full mnemonic. Null versions are allowed, and the
 * short-mnemonic getters turn them into an empty array or an empty string. Identity rests on the
 * application version alone, so two infos with different firmware are equal when their app
 * versions match.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemFwVersion;

public class ModemInfo {
    @Nullable
    private ModemFwVersion modemFwVersion;
    private String modemFwFullMnemonic;
    @Nullable
    private ModemAppVersion modemAppVersion;
    private String modemAppFullMnemonic;

    /**
     * Delegates with an empty app mnemonic, then replaces it with the enum's mnemonic when an app
     * version is given; with a null app version the full mnemonic stays empty.
     */
    public ModemInfo(@Nullable ModemFwVersion modemFwVersion, String modemFwFullMnemonic, @Nullable ModemAppVersion modemAppVersion) {
        this(modemFwVersion, modemFwFullMnemonic, modemAppVersion, "");
        if (modemAppVersion != null)
            this.modemAppFullMnemonic = modemAppVersion.getMnemonic();
    }

    public ModemInfo(@Nullable ModemFwVersion modemFwVersion, String modemFwFullMnemonic, @Nullable ModemAppVersion modemAppVersion, String modemAppFullMnemonic) {
        this.modemFwVersion = modemFwVersion;
        this.modemFwFullMnemonic = modemFwFullMnemonic;
        this.modemAppVersion = modemAppVersion;
        this.modemAppFullMnemonic = modemAppFullMnemonic;
    }

    @Override
    public ModemInfo clone() {
        // Copies all four fields, so unlike equals the clone also keeps the firmware data and both
        // full mnemonics.
        return new ModemInfo(
                getModemFwVersion(),
                getModemFwFullMnemonic(),
                getModemAppVersion(),
                getModemAppFullMnemonic()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModemInfo)) return false;
        ModemInfo modemInfo = (ModemInfo) o;
        // Firmware fields and both full mnemonics are ignored; two infos with null app versions
        // are equal, and hashCode gives them both 0.
        return getModemAppVersion() == modemInfo.getModemAppVersion();
    }

    @Override
    public int hashCode() {
        return getModemAppVersion() != null ? getModemAppVersion().hashCode() : 0;
    }

    @Nullable
    public ModemFwVersion getModemFwVersion() { return modemFwVersion; }

    @Nullable
    public ModemAppVersion getModemAppVersion() {
        return modemAppVersion;
    }

    public void setModemAppVersion(@Nullable ModemAppVersion modemAppVersion) {
        this.modemAppVersion = modemAppVersion;
    }

    /**
     * Returns an empty array rather than null when the firmware version is unknown, so callers can
     * iterate without a null check.
     */
    public String[] getModemFwMnemonics() {
        if (this.modemFwVersion != null)
            return this.modemFwVersion.getMnemonics();
        else
            return new String[0];
    }

    public String getModemFwFullMnemonic() {
        return this.modemFwFullMnemonic;
    }

    /**
     * Short mnemonic from the enum, or empty when the app version is null; it can differ from
     * getModemAppFullMnemonic, e.g. after setModemAppFullMnemonic.
     */
    public String getModemAppMnemonic() {
        if (this.modemAppVersion != null)
            return this.modemAppVersion.getMnemonic();
        else
            return "";
    }

    public String getModemAppFullMnemonic() {
        return modemAppFullMnemonic;
    }

    public void setModemAppFullMnemonic(String modemAppFullMnemonic) {
        this.modemAppFullMnemonic = modemAppFullMnemonic;
    }
}
