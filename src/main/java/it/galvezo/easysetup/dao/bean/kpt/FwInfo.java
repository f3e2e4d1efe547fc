/*
 * Wraps a firmware version enum value together with a full mnemonic string that can differ from
 * the enum's own short mnemonic. Version queries such as ordinal, mnemonic, comparisons and the
 * deprecated/released flags are forwarded to the wrapped FwVersion, so fwVersion must be non-null
 * before any of them is called. Equality and hashing rest on fwVersion alone.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;

public class FwInfo {
    private FwVersion fwVersion;
    private String fullMnemonic;

    /**
     * Uses the enum's short mnemonic as the full mnemonic, so both getters return the same text
     * until setFullMnemonic is called.
     */
    public FwInfo(FwVersion fwVersion) {
        this(fwVersion, fwVersion.getMnemonic());
    }

    public FwInfo(FwVersion fwVersion, String fullMnemonic) {
        this.fwVersion = fwVersion;
        this.fullMnemonic = fullMnemonic;
    }

    @Override
    public FwInfo clone() {
        // Builds a new instance from the getters, so the copy shares the same version constant and
        // the same mnemonic String reference.
        return new FwInfo(getFwVersion(), getFullMnemonic());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FwInfo)) return false;
        FwInfo fwInfo = (FwInfo) o;
        // Only the version is compared: two instances with different full mnemonics are equal,
        // which matches hashCode hashing fwVersion alone.
        return getFwVersion() == fwInfo.getFwVersion();
    }

    @Override
    public int hashCode() {
        return getFwVersion() != null ? getFwVersion().hashCode() : 0;
    }

    public int getOrdinal() {
        return fwVersion.getOrdinal();
    }

    public FwVersion getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(FwVersion fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getMnemonic() {
        return fwVersion.getMnemonic();
    }

    public String getFullMnemonic() {
        return fullMnemonic;
    }

    public void setFullMnemonic(String fullMnemonic) {
        this.fullMnemonic = fullMnemonic;
    }

    /**
     * Each comparison delegates to FwVersion with this instance's version as the left operand,
     * e.g. isAtLeast(v) is fwVersion.isAtLeast(v).
     */
    public boolean isAtMost(FwVersion fwVersion) { return this.fwVersion.isAtMost(fwVersion); }
    public boolean isPriorThan(FwVersion fwVersion) { return this.fwVersion.isPriorThan(fwVersion); }
    public boolean isEqualTo(FwVersion fwVersion) { return this.fwVersion.isEqualTo(fwVersion); }
    public boolean isAtLeast(FwVersion fwVersion) { return this.fwVersion.isAtLeast(fwVersion); }
    public boolean isSubsequentThan(FwVersion fwVersion) { return this.fwVersion.isSubsequentThan(fwVersion); }
    public boolean isDeprecated() { return this.fwVersion.isDeprecated(); }
    public boolean isReleased() { return this.fwVersion.isReleased(); }

}
