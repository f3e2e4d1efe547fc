/*
 * Wraps a modem application version offered as an update; equality and hashing follow the wrapped
 * enum value only, so instances with the same version collapse to one key in sets and maps.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;

public class ModemAppUpdate {
    private ModemAppVersion modemAppVersion;

    public ModemAppUpdate(ModemAppVersion modemAppVersion) {
        this.modemAppVersion = modemAppVersion;
    }

    public ModemAppVersion getModemAppVersion() {
        return modemAppVersion;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;

        if (obj instanceof ModemAppUpdate) {
            ModemAppUpdate modemAppUpdate = (ModemAppUpdate) obj;
            // Enum constants are singletons, so == is the version comparison.
            return (modemAppVersion == modemAppUpdate.getModemAppVersion());
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // modemAppVersion must be non-null here, otherwise this throws NullPointerException.
        return modemAppVersion.hashCode();
    }
}
