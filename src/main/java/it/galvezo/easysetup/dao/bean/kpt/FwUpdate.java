/*
 * Describes a firmware update target: the version to install, whether it needs a new modem app and
 * a reset to defaults, and an extra label (empty by default). No setters exist, so fields are
 * fixed after construction, and instances compare equal by version only.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;

public class FwUpdate {
    private FwVersion fwVersion;
    private boolean requiresNewAppModem = false;
    private boolean requiresSetDefault = false;
    private String additionalLabel = "";

    /**
     * Shorthand for an update with no extra label.
     */
    public FwUpdate(FwVersion fwVersion, boolean requiresNewAppModem, boolean requiresSetDefault) {
        this(fwVersion, requiresNewAppModem, requiresSetDefault, "");
    }

    public FwUpdate(FwVersion fwVersion, boolean requiresNewAppModem, boolean requiresSetDefault, String additionalLabel) {
        this.fwVersion = fwVersion;
        this.requiresNewAppModem = requiresNewAppModem;
        this.requiresSetDefault = requiresSetDefault;
        this.additionalLabel = additionalLabel;
    }

    public FwVersion getFwVersion() {
        return fwVersion;
    }

    public boolean isRequiresNewAppModem() {
        return requiresNewAppModem;
    }

    public boolean isRequiresSetDefault() {
        return requiresSetDefault;
    }

    public String getAdditionalLabel() { return additionalLabel; }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof FwUpdate) {
            FwUpdate fwUpdate = (FwUpdate) obj;
            // Enum constants are singletons, so == compares versions; the two flags and the label
            // are ignored, so equal objects can still differ in their requirements.
            return (fwVersion == fwUpdate.getFwVersion());
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; fwVersion must be non-null here or this call throws
        // NullPointerException.
        return fwVersion.hashCode();
    }
}
