package it.galvezo.easysetup.dao.enumeration.kpt;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each entry is one release of the application that runs inside the modem (the mqtt.bin file).
 * Arguments are positional: ordinal, major, minor, patch, mnemonic, release date, then the
 * optional deprecated flag. The mnemonic is the build number the modem reports and the file
 * carries after its "#MQVER:" tag, e.g. "20022" for 2.0.22. A release date marks the first
 * released firmware that requires the version, so every released firmware finds its modem app.
 */
public enum ModemAppVersion {
    APPZONE__20017(20017, 2, 0, 17, "20017", "2021-10-11"),
    APPZONE__20018(20018, 2, 0, 18, "20018", "2021-10-20"),
    APPZONE__20020(20020, 2, 0, 20, "20020", null),
    APPZONE__20022(20022, 2, 0, 22, "20022", "2022-09-26"),
    APPZONE__20023(20023, 2, 0, 23, "20023", "2025-03-20"),
    APPZONE__20024(20024, 2, 0, 24, "20024", null)
    ;

    /**
     * Comparison key of isPriorThan and the other comparisons, separate from Enum.ordinal(). It is
     * the build number, so it grows with each newer release.
     */
    private int ordinal;
    private int major;
    private int minor;
    private int patch;
    private String mnemonic;
    @Nullable private Date releaseDate;
    private boolean deprecated;

    ModemAppVersion(int ordinal, int major, int minor, int patch, String mnemonic, @Nullable String releaseDateString) {
        this(ordinal, major, minor, patch, mnemonic, releaseDateString, false);
    }

    ModemAppVersion(int ordinal, int major, int minor, int patch, String mnemonic, @Nullable String releaseDateString,
                    boolean deprecated) {
        this.ordinal = ordinal;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.mnemonic = mnemonic;
        this.releaseDate = null;
        // A null string leaves releaseDate null, and isReleased then reports false.
        if (releaseDateString != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                this.releaseDate = df.parse(releaseDateString);
            } catch (Exception ignored) { /* the field stays null */ }
        }
        this.deprecated = deprecated;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    @Nullable
    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isReleased() {
        return releaseDate != null;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isPriorThan(ModemAppVersion other) {
        return this.getOrdinal() < other.getOrdinal();
    }

    public boolean isAtLeast(ModemAppVersion other) {
        return this.getOrdinal() >= other.getOrdinal();
    }

    public boolean isSubsequentThan(ModemAppVersion other) {
        return this.getOrdinal() > other.getOrdinal();
    }
}
