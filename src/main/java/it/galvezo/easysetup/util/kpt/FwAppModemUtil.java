package it.galvezo.easysetup.util.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemFwVersion;
import it.galvezo.easysetup.service.kpt.ProfileService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Modem firmware and modem app lookups: what a profile says the modem runs, which modem app
 * updates to offer, compatibility checks, and where a modem app file is stored and fetched from.
 * The instrument stores the modem firmware text in CFG_GENERAL MODEM_V_SOFT1 and, on firmware
 * that supports it, the modem app text in MODEM_V_SOFT2.
 */
public class FwAppModemUtil {

    /** Folder under Config.INSTRUMENT_UPDATES_ROOT_URL that holds the modem app files. */
    private static final String MODEM_APP_URL_FOLDER = "modem_app/";

    private static final String MODEM_APP_FILE_EXTENSION = ".bin";

    /** Tag that precedes the version inside a modem app file. */
    private static final String MODEM_APP_VERSION_MARKER = "#MQVER:";

    /**
     * Modem info from the profile's CFG_GENERAL. Never null: a missing profile, structure or field
     * gives empty texts, and a text that matches no known version gives a null version.
     */
    public static ModemInfo getFromProfile(@Nullable Profile profile) {
        String modemFwText = readGeneralText(profile, GeneralCfgStruct.FIELD_MODEM_V_SOFT1);
        String modemAppText = readGeneralText(profile, GeneralCfgStruct.FIELD_MODEM_V_SOFT2);
        return new ModemInfo(findModemFwVersion(modemFwText), modemFwText, findModemAppVersion(modemAppText), modemAppText);
    }

    /**
     * False when the two fields hold each other's kind of version: a modem app version in
     * MODEM_V_SOFT1 or a modem firmware version in MODEM_V_SOFT2. Empty or unknown texts, and a
     * profile without them, count as in place.
     */
    public static boolean areSwVersionsInCorrectPlace(@Nullable Profile profile) {
        String soft1 = readGeneralText(profile, GeneralCfgStruct.FIELD_MODEM_V_SOFT1);
        String soft2 = readGeneralText(profile, GeneralCfgStruct.FIELD_MODEM_V_SOFT2);
        return findModemAppVersion(soft1) == null && findModemFwVersion(soft2) == null;
    }

    /**
     * True when a newer firmware of the same modem type is known. Null gives false.
     */
    public static boolean isModemFwUpdatable(@Nullable ModemFwVersion modemFwVersion) {
        if (modemFwVersion == null)
            return false;
        for (ModemFwVersion candidate : ModemFwVersion.values()) {
            if (candidate.getTypeModem() == modemFwVersion.getTypeModem()
                    && candidate.getOrdinal() > modemFwVersion.getOrdinal())
                return true;
        }
        return false;
    }

    /**
     * False only when both are known and the modem app is below the modem firmware's minimum. An
     * unknown side is reported by its own check (unsupported modem firmware, modem app missing for
     * the instrument firmware), so a null here gives true.
     */
    public static boolean areModemFwModemAppCompatible(@Nullable ModemFwVersion modemFwVersion, @Nullable ModemAppVersion modemAppVersion) {
        if (modemFwVersion == null || modemAppVersion == null)
            return true;
        ModemAppVersion minimum = modemFwVersion.getMinimumModemAppVersion();
        return minimum == null || modemAppVersion.isAtLeast(minimum);
    }

    /**
     * FwUtil.isModemAppCompatible on the instrument firmware of fwInfo; a null fwInfo requires
     * nothing.
     */
    public static boolean areInstrumentFwModemAppCompatible(@Nullable FwInfo fwInfo, @Nullable ModemAppVersion modemAppVersion) {
        return FwUtil.isModemAppCompatible(fwInfo == null ? null : fwInfo.getFwVersion(), modemAppVersion);
    }

    /**
     * Modem app updates for an instrument running fwVersion, ascending (the last is the newest):
     * released, not deprecated versions subsequent to modemAppVersion (all of them when it is
     * null) and not below the firmware's minimum. Firmware that needs no modem app, or a null
     * one, gets an empty list.
     */
    public static ArrayList<ModemAppUpdate> getModemAppUpdateList(@Nullable FwVersion fwVersion, @Nullable ModemAppVersion modemAppVersion) {
        ArrayList<ModemAppUpdate> ret = new ArrayList<>();
        if (fwVersion == null || fwVersion.getMinimumModemAppVersion() == null)
            return ret;
        ModemAppVersion minimum = fwVersion.getMinimumModemAppVersion();
        for (ModemAppVersion candidate : getOfferedModemAppVersions()) {
            if (modemAppVersion != null && !candidate.isSubsequentThan(modemAppVersion))
                continue;
            if (candidate.isPriorThan(minimum))
                continue;
            ret.add(new ModemAppUpdate(candidate));
        }
        return ret;
    }

    /**
     * Every released, not deprecated modem app version, ascending: the files worth keeping
     * downloaded.
     */
    public static ArrayList<ModemAppUpdate> getInstallableAppVersionsList() {
        ArrayList<ModemAppUpdate> ret = new ArrayList<>();
        for (ModemAppVersion modemAppVersion : getOfferedModemAppVersions())
            ret.add(new ModemAppUpdate(modemAppVersion));
        return ret;
    }

    /**
     * The file name under the app's downloads/modem_app folder, e.g. "APPZONE__20022.bin".
     */
    public static String getModemAppLocalFileName(ModemAppVersion modemAppVersion) {
        return modemAppVersion.name() + MODEM_APP_FILE_EXTENSION;
    }

    /**
     * Download address of the modem app file: the updates root, "modem_app/", the local file name,
     * then a query naming the version. It already holds a '?', so callers append further
     * parameters with '&'.
     */
    public static String getModemAppUpgradeServiceUrl(ModemAppVersion modemAppVersion) {
        return FwUtil.getUpdatesRootUrl() + MODEM_APP_URL_FOLDER + getModemAppLocalFileName(modemAppVersion)
                + "?version=" + modemAppVersion.getMnemonic();
    }

    /**
     * The version whose mnemonic stands in the text as a whole number (not inside a longer one),
     * e.g. "20022" or "V20022-B1" for APPZONE__20022. An unknown text throws.
     */
    public static ModemAppVersion getModemAppVersionFromMnemonic(String mnemonic) throws Exception {
        ModemAppVersion found = findModemAppVersion(clean(mnemonic));
        if (found == null)
            throw new Exception("Unknown modem app version " + mnemonic);
        return found;
    }

    /**
     * The version in a modem app file's block: "#MQVER:" followed by 45 bytes, the version text
     * ending at the first NUL or line break. The marker may be missing. An unknown version throws.
     */
    public static ModemAppVersion getModemAppVersionFromByteArray(byte[] bytes) throws Exception {
        if (bytes == null)
            throw new Exception("No modem app version block");
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.startsWith(MODEM_APP_VERSION_MARKER))
            text = text.substring(MODEM_APP_VERSION_MARKER.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\0' || c == '\r' || c == '\n') {
                text = text.substring(0, i);
                break;
            }
        }
        return getModemAppVersionFromMnemonic(text);
    }

    private static ArrayList<ModemAppVersion> getOfferedModemAppVersions() {
        ArrayList<ModemAppVersion> ret = new ArrayList<>();
        for (ModemAppVersion modemAppVersion : ModemAppVersion.values()) {
            if (modemAppVersion.isReleased() && !modemAppVersion.isDeprecated())
                ret.add(modemAppVersion);
        }
        Collections.sort(ret, new Comparator<ModemAppVersion>() {
            @Override
            public int compare(ModemAppVersion a, ModemAppVersion b) {
                return Integer.compare(a.getOrdinal(), b.getOrdinal());
            }
        });
        return ret;
    }

    /**
     * A CFG_GENERAL text field of the profile, cleaned; "" when anything is missing.
     */
    private static String readGeneralText(@Nullable Profile profile, String fieldName) {
        if (profile == null)
            return "";
        try {
            Structure general = profile.getStructure(ProfileService.AvailableStructs.CFG_GENERAL);
            Object value = general.getValue(fieldName);
            return value instanceof String ? clean((String) value) : "";
        } catch (Exception e) {
            // Structure not read yet, or firmware without this field
            return "";
        }
    }

    /**
     * The modem firmware one of whose mnemonics the text is, or starts with followed by a blank
     * or '-'; case is ignored. Null when none matches.
     */
    @Nullable
    private static ModemFwVersion findModemFwVersion(String text) {
        if (text.isEmpty())
            return null;
        for (ModemFwVersion modemFwVersion : ModemFwVersion.values()) {
            for (String mnemonic : modemFwVersion.getMnemonics()) {
                if (!text.regionMatches(true, 0, mnemonic, 0, mnemonic.length()))
                    continue;
                if (text.length() == mnemonic.length())
                    return modemFwVersion;
                char next = text.charAt(mnemonic.length());
                if (next == ' ' || next == '-')
                    return modemFwVersion;
            }
        }
        return null;
    }

    @Nullable
    private static ModemAppVersion findModemAppVersion(String text) {
        if (text.isEmpty())
            return null;
        for (ModemAppVersion modemAppVersion : ModemAppVersion.values()) {
            String mnemonic = modemAppVersion.getMnemonic();
            int from = text.indexOf(mnemonic);
            while (from >= 0) {
                int end = from + mnemonic.length();
                boolean startsNumber = from == 0 || !Character.isDigit(text.charAt(from - 1));
                boolean endsNumber = end == text.length() || !Character.isDigit(text.charAt(end));
                if (startsNumber && endsNumber)
                    return modemAppVersion;
                from = text.indexOf(mnemonic, from + 1);
            }
        }
        return null;
    }

    private static String clean(@Nullable String text) {
        if (text == null)
            return "";
        int nul = text.indexOf('\0');
        if (nul >= 0)
            text = text.substring(0, nul);
        return text.trim();
    }
}
