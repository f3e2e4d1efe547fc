package it.galvezo.easysetup.util.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instrument firmware lookups: recognising the mnemonic an instrument reports, the updates and
 * downloads to offer, and where a firmware file is stored and fetched from. A version is offered
 * (update, download) only when it is released, not deprecated and not marked ignore.
 */
public class FwUtil {

    /** Folder under Config.INSTRUMENT_UPDATES_ROOT_URL that holds the firmware files. */
    private static final String FW_URL_FOLDER = "fw/";

    private static final String FW_FILE_EXTENSION = ".mhx";

    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Accepts the short mnemonic (FwVersion.getMnemonic, e.g. "BJONG STND 1.3.12-V1R1") or the
     * text as the instrument reports it: trailing NULs and blanks are dropped, and a mnemonic
     * followed by more text (a space, a dash...) matches too, the longest one winning. The
     * returned FwInfo keeps the reported text as its full mnemonic. An unknown firmware throws.
     */
    public static FwInfo getFwInfoFromMnemonic(String mnemonic) throws Exception {
        String reported = clean(mnemonic);
        FwVersion found = null;
        for (FwVersion fwVersion : FwVersion.values()) {
            String candidate = fwVersion.getMnemonic();
            if (!startsWithToken(reported, candidate))
                continue;
            if (found == null || candidate.length() > found.getMnemonic().length())
                found = fwVersion;
        }
        if (found == null)
            throw new Exception("Unmanaged firmware " + reported);
        return new FwInfo(found, reported);
    }

    /**
     * For an unknown firmware (compatibility mode): the known firmware of the same family (the
     * mnemonic's text before "x.y.z") that is closest to it, keeping the reported text as the full
     * mnemonic. Closest means, in this order: same major and minor with the highest patch not
     * above the reported one; same major and minor with the lowest patch above it; the highest
     * version not above it; the lowest version. An unknown family is matched against every
     * firmware, and a text without "x.y.z" takes the family's newest firmware. Never null.
     */
    public static FwInfo getCompatibleFirmware(String mnemonic) {
        String reported = clean(mnemonic);
        Matcher matcher = VERSION_PATTERN.matcher(reported);
        int[] version = null;
        String family = reported.toUpperCase(Locale.ROOT);
        if (matcher.find()) {
            version = new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))};
            family = reported.substring(0, matcher.start()).trim().toUpperCase(Locale.ROOT);
        }

        ArrayList<FwVersion> candidates = new ArrayList<>();
        for (FwVersion fwVersion : FwVersion.values()) {
            if (family.equals(getFamily(fwVersion)))
                candidates.add(fwVersion);
        }
        if (candidates.isEmpty()) {
            for (FwVersion fwVersion : FwVersion.values())
                candidates.add(fwVersion);
        }

        FwVersion best = null;
        if (version == null) {
            for (FwVersion fwVersion : candidates) {
                if (best == null || fwVersion.isSubsequentThan(best))
                    best = fwVersion;
            }
        } else {
            FwVersion sameMinorBelow = null, sameMinorAbove = null, below = null, lowest = null;
            for (FwVersion fwVersion : candidates) {
                int[] candidate = {fwVersion.getMajor(), fwVersion.getMinor(), fwVersion.getPatch()};
                boolean sameMinor = candidate[0] == version[0] && candidate[1] == version[1];
                boolean notAbove = compareVersions(candidate, version) <= 0;
                if (sameMinor && notAbove && (sameMinorBelow == null || compareVersions(candidate, versionOf(sameMinorBelow)) > 0))
                    sameMinorBelow = fwVersion;
                if (sameMinor && !notAbove && (sameMinorAbove == null || compareVersions(candidate, versionOf(sameMinorAbove)) < 0))
                    sameMinorAbove = fwVersion;
                if (notAbove && (below == null || compareVersions(candidate, versionOf(below)) > 0))
                    below = fwVersion;
                if (lowest == null || compareVersions(candidate, versionOf(lowest)) < 0)
                    lowest = fwVersion;
            }
            if (sameMinorBelow != null) best = sameMinorBelow;
            else if (sameMinorAbove != null) best = sameMinorAbove;
            else if (below != null) best = below;
            else best = lowest;
        }
        return new FwInfo(best, reported);
    }

    /**
     * The updates for an instrument running fwVersion, ascending (the last is the newest): every
     * offered version of the same instrument and variant that is subsequent to it. An update
     * requires a new modem app when its minimum modem app version is above modemAppVersion (or
     * modemAppVersion is null), and requires set default when it or any version skipped on the
     * way requires it. A null fwVersion gives an empty list.
     */
    public static ArrayList<FwUpdate> getFwUpdateList(@Nullable FwVersion fwVersion, @Nullable ModemAppVersion modemAppVersion) {
        ArrayList<FwUpdate> ret = new ArrayList<>();
        if (fwVersion == null)
            return ret;

        ArrayList<FwVersion> newer = new ArrayList<>();
        for (FwVersion candidate : FwVersion.values()) {
            if (candidate.isSameInstrumentAndVariation(fwVersion) && candidate.isSubsequentThan(fwVersion))
                newer.add(candidate);
        }
        Collections.sort(newer, new Comparator<FwVersion>() {
            @Override
            public int compare(FwVersion a, FwVersion b) {
                return Integer.compare(a.getOrdinal(), b.getOrdinal());
            }
        });

        boolean requiresSetDefault = false;
        for (FwVersion candidate : newer) {
            // Counted even for versions not offered: the step they mark is crossed anyway.
            requiresSetDefault = requiresSetDefault || candidate.requiresSetDefault();
            if (!isOffered(candidate))
                continue;
            ModemAppVersion minimum = candidate.getMinimumModemAppVersion();
            boolean requiresNewAppModem = minimum != null
                    && (modemAppVersion == null || modemAppVersion.isPriorThan(minimum));
            ret.add(new FwUpdate(candidate, requiresNewAppModem, requiresSetDefault));
        }
        return ret;
    }

    /**
     * The newest offered version of each instrument and variant, optionally limited to one
     * instrument and/or one variant (null for any). Groups follow FwVersion declaration order.
     */
    public static ArrayList<FwVersion> getMostRecentFwVersions(@Nullable Instrument instrument, @Nullable Variant variant) {
        LinkedHashMap<String, FwVersion> newest = new LinkedHashMap<>();
        for (FwVersion fwVersion : FwVersion.values()) {
            if (!isOffered(fwVersion))
                continue;
            if (instrument != null && fwVersion.getInstrument() != instrument)
                continue;
            if (variant != null && fwVersion.getVariant() != variant)
                continue;
            String key = fwVersion.getInstrument().name() + "/" + fwVersion.getVariant().name();
            FwVersion current = newest.get(key);
            if (current == null || fwVersion.isSubsequentThan(current))
                newest.put(key, fwVersion);
        }
        return new ArrayList<>(newest.values());
    }

    /**
     * Every offered version of every instrument, in declaration order: the files worth keeping
     * downloaded. The flags describe the version itself (it needs a modem app / it needs set
     * default).
     */
    public static ArrayList<FwUpdate> getInstallableVersionsList() {
        ArrayList<FwUpdate> ret = new ArrayList<>();
        for (FwVersion fwVersion : FwVersion.values()) {
            if (isOffered(fwVersion))
                ret.add(new FwUpdate(fwVersion, fwVersion.getMinimumModemAppVersion() != null, fwVersion.requiresSetDefault()));
        }
        return ret;
    }

    /**
     * The file name under the app's downloads/fw folder, e.g. "BJN_STND_V1R1_1_3_12.mhx".
     */
    public static String getFwLocalFileName(FwVersion fwVersion) {
        return fwVersion.name() + FW_FILE_EXTENSION;
    }

    /**
     * Download address of the firmware file: the updates root, "fw/", the local file name, then
     * a query naming instrument id and version. It already holds a '?', so callers append further
     * parameters with '&'.
     */
    public static String getUpgradeServiceUrl(FwVersion fwVersion) {
        return getUpdatesRootUrl() + FW_URL_FOLDER + getFwLocalFileName(fwVersion)
                + "?instrument=" + fwVersion.getInstrument().getId()
                + "&version=" + fwVersion.getMajor() + "." + fwVersion.getMinor() + "." + fwVersion.getPatch();
    }

    /**
     * True when the firmware needs no modem app or modemAppVersion is at least its minimum. A null
     * fwVersion requires nothing; a null modemAppVersion fails any minimum.
     */
    public static boolean isModemAppCompatible(@Nullable FwVersion fwVersion, @Nullable ModemAppVersion modemAppVersion) {
        if (fwVersion == null)
            return true;
        ModemAppVersion minimum = fwVersion.getMinimumModemAppVersion();
        if (minimum == null)
            return true;
        return modemAppVersion != null && modemAppVersion.isAtLeast(minimum);
    }

    /**
     * Config.INSTRUMENT_UPDATES_ROOT_URL, read at each call, with a trailing '/'.
     */
    static String getUpdatesRootUrl() {
        String root = Config.INSTRUMENT_UPDATES_ROOT_URL;
        return root.endsWith("/") ? root : root + "/";
    }

    private static boolean isOffered(FwVersion fwVersion) {
        return fwVersion.isReleased() && !fwVersion.isDeprecated() && !fwVersion.isIgnore();
    }

    /**
     * Text up to the first NUL, without surrounding blanks; null gives "".
     */
    private static String clean(@Nullable String text) {
        if (text == null)
            return "";
        int nul = text.indexOf('\0');
        if (nul >= 0)
            text = text.substring(0, nul);
        return text.trim();
    }

    /**
     * True when text is token, or starts with it followed by a character that cannot continue a
     * version (not a letter, digit or '.'), so "MKP 1.3.1-V1R1" does not match "MKP 1.3.10-V1R1".
     */
    private static boolean startsWithToken(String text, String token) {
        if (!text.regionMatches(true, 0, token, 0, token.length()))
            return false;
        if (text.length() == token.length())
            return true;
        char next = text.charAt(token.length());
        return !Character.isLetterOrDigit(next) && next != '.';
    }

    /**
     * The mnemonic's text before "x.y.z", upper case: "MKP", "MKP STND", "BJONG FLOW"...
     */
    private static String getFamily(FwVersion fwVersion) {
        String mnemonic = fwVersion.getMnemonic();
        Matcher matcher = VERSION_PATTERN.matcher(mnemonic);
        String family = matcher.find() ? mnemonic.substring(0, matcher.start()) : mnemonic;
        return family.trim().toUpperCase(Locale.ROOT);
    }

    private static int[] versionOf(FwVersion fwVersion) {
        return new int[]{fwVersion.getMajor(), fwVersion.getMinor(), fwVersion.getPatch()};
    }

    private static int compareVersions(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i])
                return Integer.compare(a[i], b[i]);
        }
        return 0;
    }
}
