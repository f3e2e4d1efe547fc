package it.galvezo.easysetup.dao.enumeration.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.service.kpt.TypeModem;

/**
 * Each entry is one supported firmware of the instrument's modem. Arguments are positional: modem
 * type, ordinal, minimum modem app version able to run on it (null for any), then the mnemonics:
 * the revision texts the modem reports for this firmware and the instrument stores in CFG_GENERAL
 * MODEM_V_SOFT1 (at most 21 characters). A modem reporting none of them is unsupported.
 */
public enum ModemFwVersion {
    ME910C1__M0B_660006(TypeModem.M_TELIT_4G_LTE_GLO, 10, null, "M0B.660006")
    ;

    private TypeModem typeModem;
    /**
     * Comparison key among the firmware of one modem type; it must grow with each newer release.
     */
    private int ordinal;
    @Nullable private ModemAppVersion minimumModemAppVersion;
    private String[] mnemonics;

    ModemFwVersion(TypeModem typeModem, int ordinal, @Nullable ModemAppVersion minimumModemAppVersion, String... mnemonics) {
        this.typeModem = typeModem;
        this.ordinal = ordinal;
        this.minimumModemAppVersion = minimumModemAppVersion;
        this.mnemonics = mnemonics;
    }

    public TypeModem getTypeModem() {
        return typeModem;
    }

    public int getOrdinal() {
        return ordinal;
    }

    @Nullable
    public ModemAppVersion getMinimumModemAppVersion() {
        return minimumModemAppVersion;
    }

    /**
     * A copy, so callers cannot alter the entry.
     */
    public String[] getMnemonics() {
        return mnemonics.clone();
    }
}
