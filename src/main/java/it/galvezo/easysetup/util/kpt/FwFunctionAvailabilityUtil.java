/*
 * Answers, for each device feature, whether a given instrument family running a given firmware
 * supports it, so callers can decide which settings and commands to offer. Each feature has a rule
 * method taking an Instrument and FwInfo, and a Profile overload that reads the instrument and
 * firmware info from the profile and delegates to it. Rules compare the firmware against FwVersion
 * constants with isAtLeast, isPriorThan and isAtMost, often ORing a bounded window with an
 * open-ended threshold. Two features also check the modem application version from a ModemInfo.
 * All methods are static and keep no state, so they can be called in any order.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;

/**
 * Stateless holder of static predicates. Every rule starts from false and only ever sets it to
 * true, so each result is the OR of the branches that match.
 */
public class FwFunctionAvailabilityUtil {

    /**
     * Unlike most rules here, this one grants support to older firmware: Bjong firmware passes
     * only while it is prior to the 1_1_0 constant for its family. Any Kaptor Mini is accepted
     * whatever its firmware.
     */
    public static boolean supportsHttpDateUpdate(Instrument instrument, FwInfo fwInfo) {
        // Stays false for an instrument that matches none of the three branches.
        boolean ret = false;

        // The else-if chain tests Kaptor Mini first and stops there, so fwInfo is never read for a
        // Kaptor Mini and may then be null. For the Bjong branches the instrument check comes
        // first in each &&, so fwInfo is dereferenced only once the family matches.
        if (instrument.isKaptorMini()) ret = true;
        else if (instrument.isBjongFlow() && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0)) ret = true;
        else if (instrument.isBjongStnd() && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) ret = true;

        return ret;
    }

    /**
     * Pattern shared by the Profile overloads: they pull getInstrument and getFwInfo from the
     * profile and pass them on, so a null profile throws NullPointerException before any rule
     * runs.
     */
    public static boolean supportsHttpDateUpdate(Profile profile) {
        return supportsHttpDateUpdate(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Bjong Flow and Bjong Stnd firmware passes if it is at least either the 2_0_0 or the 1_1_0
     * constant for its family, as FwInfo orders them. Other instruments get false without fwInfo
     * being read.
     */
    public static boolean supportsUtc(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        // Both inner branches give the same result, so firmware passing either threshold counts as
        // supported.
        if (instrument.isBjongFlow()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            } else if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
                ret = true;
            }
        }
        // Separate if rather than else-if, so this check runs even after the Bjong Flow block has
        // set true. Since ret is never reset, the outcome is the same.
        if (instrument.isBjongStnd()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_2_0_0)) {
                ret = true;
            } else if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean supportsUtc(Profile profile) {
        return supportsUtc(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Requires the 1_0_1 constant of the matching Bjong family. Kaptor Mini and any other
     * instrument get false.
     */
    public static boolean supportsMathDigital(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_1)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_1)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsMathDigital(Profile profile) {
        return supportsMathDigital(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Uses the same 1_0_1 thresholds as supportsMathDigital, but as its own method, so either rule
     * can change without affecting the other.
     */
    public static boolean supportsAlarmsSubside(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_1)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_1)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsAlarmsSubside(Profile profile) {
        return supportsAlarmsSubside(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Threshold is the 1_1_0 constant for each Bjong family. Firmware for which isAtLeast returns
     * false, including a lower Bjong release, yields false.
     */
    public static boolean supportsFastSamplingOnAlarm(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsFastSamplingOnAlarm(Profile profile) {
        return supportsFastSamplingOnAlarm(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Needs the 1_1_1 constant for each Bjong family, one step above the rules that start at
     * 1_1_0.
     */
    public static boolean supportsLongApnUser(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_1)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_1)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsLongApnUser(Profile profile) {
        return supportsLongApnUser(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Controls whether physical dimension data is supported at all. Editing that data is decided
     * separately by supportsPhysicalDimensionsEdit.
     */
    public static boolean supportsPhysicalDimensions(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsPhysicalDimensions(Profile profile) {
        return supportsPhysicalDimensions(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Returns false for every profile without reading it, so unlike the other Profile overloads it
     * does not throw on a null profile.
     */
    public static boolean supportsPhysicalDimensionsEdit(Profile profile) {
        return false;
    }

    /**
     * Ignores both arguments and returns false. Callers asking about editing therefore get false
     * even when supportsPhysicalDimensions returns true.
     */
    public static boolean supportsPhysicalDimensionsEdit(Instrument instrument, FwInfo fwInfo) {
        // Disabilitato modifica dati fisici
        return false;
    }

    /**
     * Same 1_1_0 thresholds per Bjong family as supportsFastSamplingOnAlarm and supportsMqtt.
     */
    public static boolean supportsSyncDataFormat(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsSyncDataFormat(Profile profile) {
        return supportsSyncDataFormat(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_1_0 constant. For the extra settings at 1_3_0, see
     * supportsAdditionalMqttCfgSettings.
     */
    public static boolean supportsMqtt(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsMqtt(Profile profile) {
        return supportsMqtt(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Threshold is the 1_2_0 constant for each Bjong family.
     */
    public static boolean supportsApnAuthType(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_2_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_2_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsApnAuthType(Profile profile) {
        return supportsApnAuthType(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Shares the 1_1_1 thresholds with supportsLongApnUser.
     */
    public static boolean supportsAbortCommand(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_1_1)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_1_1)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsAbortCommand(Profile profile) {
        return supportsAbortCommand(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Only Bjong Stnd can return true here; Bjong Flow and Kaptor Mini always get false. Support
     * comes from two separate version ranges that are ORed.
     */
    public static boolean supportsVarLogNumbers(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd()) {
            // Bounded window: firmware passes from the 1_0_6 constant up to, but not including,
            // the 1_1_0 constant.
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) {
                ret = true;
            }
            // Open-ended range: anything at least the 1_2_0 constant also passes, even if the
            // window above did not match.
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_2_0)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsVarLogNumbers(Profile profile) {
        return supportsVarLogNumbers(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_0 constant. Many rules below share this
     * threshold.
     */
    public static boolean supportsStateVars(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsStateVars(Profile profile) {
        return supportsStateVars(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Inverse of a threshold: Bjong Stnd supports this only while its firmware is prior to the
     * 1_3_0 constant, the version at which supportsStateVars starts returning true. Bjong Flow is
     * never accepted.
     */
    public static boolean supportsFmsDaytVars(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        // Kaptor Mini returns true without reading fwInfo. The Bjong Stnd branch is reached only
        // when the instrument is not a Kaptor Mini.
        if (instrument.isKaptorMini()) {
            ret = true;
        } else if (instrument.isBjongStnd() && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsFmsDaytVars(Profile profile) {
        return supportsFmsDaytVars(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_0 constant, building on supportsMqtt's earlier
     * threshold.
     */
    public static boolean supportsAdditionalMqttCfgSettings(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsAdditionalMqttCfgSettings(Profile profile) {
        return supportsAdditionalMqttCfgSettings(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * True if the firmware falls in either of two ranges for its family: a window from the 2_0_0
     * constant up to the 1_1_0 constant in FwInfo's ordering, or anything at least the 1_3_0
     * constant.
     */
    public static boolean supportsTls(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        // Window check. The inner parentheses group both bounds, so both must hold together with
        // the instrument test.
        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_2_0_0) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0))) {
            ret = true;
        }
        // Open-ended check, evaluated even when the window above matched. ret stays true either
        // way.
        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_2_0_0) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsTls(Profile profile) {
        return supportsTls(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Each Bjong family passes in a window from 1_0_6 up to, but not including, 1_1_0, or from
     * 1_3_0 onwards. For example, a Bjong Stnd that fails the window but is at least
     * BJN_STND_V1R1_1_3_0 still gets true from the second check.
     */
    public static boolean supportsWiFiTcp(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) {
            // Lower bound is inclusive through isAtLeast, upper bound exclusive through
            // isPriorThan.
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsWiFiTcp(Profile profile) {
        return supportsWiFiTcp(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_0 constant.
     */
    public static boolean supportsGprsStructV2(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsGprsStructV2(Profile profile) {
        return supportsGprsStructV2(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Uses only the window from the 2_0_0 constant up to the 1_1_0 constant, the same window as
     * the first part of supportsTls, without any open-ended range after it.
     */
    public static boolean supportsHttp2(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_2_0_0) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_2_0_0) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0))) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsHttp2(Profile profile) {
        return supportsHttp2(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Same two ranges per family as supportsWiFiTcp: a 1_0_6 to 1_1_0 window ORed with 1_3_0 and
     * later.
     */
    public static boolean supportsDigitalScaleFactor(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsDigitalScaleFactor(Profile profile) {
        return supportsDigitalScaleFactor(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_0 constant. The longer variant is gated
     * separately by supportsLongModemAppVersion at 1_3_4.
     */
    public static boolean supportsModemAppVersion(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsModemAppVersion(Profile profile) {
        return supportsModemAppVersion(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Needs the 1_3_4 constant of the matching family. Firmware that passes
     * supportsModemAppVersion can still fail here.
     */
    public static boolean supportsLongModemAppVersion(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_4)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_4)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsLongModemAppVersion(Profile profile) {
        return supportsLongModemAppVersion(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_0 constant.
     */
    public static boolean supportsPressureEnabledByLog(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_0)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsPressureEnabledByLog(Profile profile) {
        return supportsPressureEnabledByLog(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Bjong Stnd only, from its 1_3_0 constant; every other instrument gets false.
     */
    public static boolean supportsModbusUnsortedVars(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_0)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsModbusUnsortedVars(Profile profile) {
        return supportsModbusUnsortedVars(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Window from 1_0_6 up to 1_1_0 ORed with an open-ended range from 1_3_2, checked for each
     * Bjong family. The open-ended start differs from supportsWiFiTcp, which uses 1_3_0.
     */
    public static boolean supportsUploadFwLightProtocol(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_2)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_6) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_2)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsUploadFwLightProtocol(Profile profile) {
        return supportsUploadFwLightProtocol(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_2 constant.
     */
    public static boolean supportsShortTransmissionPeriod(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_2)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_2)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsShortTransmissionPeriod(Profile profile) {
        return supportsShortTransmissionPeriod(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Bjong Stnd only, from its 1_3_3 constant.
     */
    public static boolean supportsRs485Write(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_3)) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsRs485Write(Profile profile) {
        return supportsRs485Write(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * The only rule here that gates Kaptor Mini Flow on a firmware version, checked against the
     * MKP_FLOW constant. The Bjong families each pass in a window from 1_0_10 up to 2_0_0, or from
     * 1_3_8 onwards.
     */
    public static boolean supportsSmsStandAlone(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        // If a Kaptor Mini Flow fails the version test, control falls through to the Bjong Flow
        // test in the same chain. The Bjong Stnd block at the end is a separate if and runs
        // regardless of this chain.
        if (instrument.isKaptorMiniFlow() && fwInfo.isAtLeast(FwVersion.MKP_FLOW_V1R1__1_3_10)) {
            ret = true;
        } else if (instrument.isBjongFlow()) { // Bjong Flow
            // Window with an inclusive lower bound at 1_0_10 and an exclusive upper bound at the
            // 2_0_0 constant.
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_10) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_8)) {
                ret = true;
            }
        }
        // Mirrors the Bjong Flow ranges using the BJN_STND constants.
        if (instrument.isBjongStnd()) { // Bjong Stnd
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_10) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_8)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean supportsSmsStandAlone(Profile profile) {
        return supportsSmsStandAlone(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Any Kaptor Mini returns true without reading fwInfo. For Bjong, the upper bounds are
     * inclusive through isAtMost, unlike the exclusive isPriorThan bounds used elsewhere.
     */
    public static boolean supportsPressureTypeInHWStruct(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        // The else block means the Bjong checks run only for instruments that are not Kaptor Mini.
        if (instrument.isKaptorMini()) {
            ret = true;
        } else {
            if (instrument.isBjongFlow()) { // Bjong Flow
                // Firmware equal to or before the 1_0_12 constant passes. Otherwise the else-if
                // tries the second range, from 2_0_0 up to and including 1_3_8.
                if (fwInfo.isAtMost(FwVersion.BJN_FLOW_V1R1_1_0_12)) {
                    ret = true;
                } else if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_2_0_0) && fwInfo.isAtMost(FwVersion.BJN_FLOW_V1R1_1_3_8)) {
                    ret = true;
                }
            }
            // Same two inclusive ranges as Bjong Flow, using the BJN_STND constants.
            if (instrument.isBjongStnd()) { // Bjong Stnd
                if (fwInfo.isAtMost(FwVersion.BJN_STND_V1R1_1_0_12)) {
                    ret = true;
                } else if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_2_0_0) && fwInfo.isAtMost(FwVersion.BJN_STND_V1R1_1_3_8)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public static boolean supportsPressureTypeInHWStruct(Profile profile) {
        return supportsPressureTypeInHWStruct(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Bjong Stnd only, from its 1_3_9 constant. supportsModbusSlaveType2 and
     * supportsModbusSlaveScan use the identical rule.
     */
    public static boolean supportsModbusWizard(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_9)) {
            ret = true;
        }

        return ret;
    }

    public static boolean supportsModbusWizard(Profile profile) {
        return supportsModbusWizard(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Bjong Stnd only, from its 1_3_9 constant.
     */
    public static boolean supportsModbusSlaveType2(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_9)) {
            ret = true;
        }

        return ret;
    }

    public static boolean supportsModbusSlaveType2(Profile profile) {
        return supportsModbusSlaveType2(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Bjong Stnd only, from its 1_3_9 constant.
     */
    public static boolean supportsModbusSlaveScan(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_9)) {
            ret = true;
        }

        return ret;
    }

    public static boolean supportsModbusSlaveScan(Profile profile) {
        return supportsModbusSlaveScan(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Each Bjong family passes in a window from 1_0_12 up to, but not including, 2_0_0, or from
     * 1_3_10 onwards. supportsAlarmRelayTest and supportsLedOnCommand repeat these ranges exactly.
     */
    public static boolean supportsAlarmRelayAction(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) { // Bjong Flow
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_10)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) { // Bjong Stnd
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_10)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsAlarmRelayAction(Profile profile) {
        return supportsAlarmRelayAction(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Same two ranges per Bjong family as supportsAlarmRelayAction, kept as a separate method.
     */
    public static boolean supportsAlarmRelayTest(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) { // Bjong Flow
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_10)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) { // Bjong Stnd
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_10)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsAlarmRelayTest(Profile profile) {
        return supportsAlarmRelayTest(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Same two ranges per Bjong family as supportsAlarmRelayAction.
     */
    public static boolean supportsLedOnCommand(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) { // Bjong Flow
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_10)) {
                ret = true;
            }
        }
        if (instrument.isBjongStnd()) { // Bjong Stnd
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_12) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_10)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean supportsLedOnCommand(Profile profile) {
        return supportsLedOnCommand(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Only the bounded window from 1_0_13 up to, but not including, 2_0_0 qualifies, with no
     * open-ended later range. Firmware outside that window gets false however it compares to other
     * constants.
     */
    public static boolean supportsRemoteDebug(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_13) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_13) && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_2_0_0))) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsRemoteDebug(Profile profile) {
        return supportsRemoteDebug(profile.getInstrument(), profile.getFwInfo());
    }


    /**
     * Both Bjong families qualify from their 1_3_10 constant.
     */
    public static boolean supportsUnixTimeStamp(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_10))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_10))) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsUnixTimeStamp(Profile profile) {
        return supportsUnixTimeStamp(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Bjong Flow only: a window from 1_0_14 up to, but not including, 2_0_0, or anything from
     * 1_3_11. Bjong Stnd and Kaptor Mini get false.
     */
    public static boolean supportsDopplerWarmUpsV2(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow()) {
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_14) && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_2_0_0)) {
                ret = true;
            }
            if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean supportsDopplerWarmUpsV2(Profile profile) {
        return supportsDopplerWarmUpsV2(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Requires a non-null modemInfo, since getModemAppVersion is called on it before any other
     * check. The modem version gate runs first, so even a Bjong with qualifying firmware gets
     * false when the modem app version is missing or too old.
     */
    public static boolean supportsSniFlag(Instrument instrument, FwInfo fwInfo, ModemInfo modemInfo) {
        boolean ret = false;

        // A null modem app version means the modem cannot be checked, so the method returns false
        // early.
        if (modemInfo.getModemAppVersion() == null)
            return ret;

        // Modem app versions before APPZONE__20024 end the check with false before the firmware is
        // looked at.
        if (modemInfo.getModemAppVersion().isPriorThan(ModemAppVersion.APPZONE__20024))
            return ret;

        // Reached only after the modem gate passes. Each Bjong family then needs its 1_3_11
        // constant.
        if (instrument.isBjongFlow() && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11)) {
            ret = true;
        }
        if (instrument.isBjongStnd() && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_11)) {
            ret = true;
        }
        return ret;
    }

    /**
     * The ModemInfo comes from FwAppModemUtil.getFromProfile, so this overload depends on that
     * helper as well as on the profile's instrument and firmware info.
     */
    public static boolean supportsSniFlag(Profile profile) {
        return supportsSniFlag(profile.getInstrument(), profile.getFwInfo(), FwAppModemUtil.getFromProfile(profile));
    }

    /**
     * Both Bjong families qualify from their 1_3_11 constant, with no modem version check.
     */
    public static boolean supportsApnTimeout(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_11))) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsApnTimeout(Profile profile) {
        return supportsApnTimeout(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Both Bjong families qualify from their 1_3_11 constant. Unlike
     * supportsMqttPasswordWithSpaces, it does not look at the modem app version.
     */
    public static boolean supportsMqttLongParameters(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_11))) {
            ret = true;
        }
        return ret;
    }

    public static boolean supportsMqttLongParameters(Profile profile) {
        return supportsMqttLongParameters(profile.getInstrument(), profile.getFwInfo());
    }

    /**
     * Same gating as supportsSniFlag: a non-null modemInfo whose app version is present and not
     * prior to APPZONE__20024, then the 1_3_11 firmware constant for the matching Bjong family.
     */
    public static boolean supportsMqttPasswordWithSpaces(Instrument instrument, FwInfo fwInfo, ModemInfo modemInfo) {
        boolean ret = false;

        // Missing modem app version returns false before the instrument or firmware is read.
        if (modemInfo.getModemAppVersion() == null)
            return ret;

        if (modemInfo.getModemAppVersion().isPriorThan(ModemAppVersion.APPZONE__20024))
            return ret;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_11))) {
            ret = true;
        }
        return ret;
    }

    /**
     * The ModemInfo argument is built by FwAppModemUtil.getFromProfile from the same profile.
     */
    public static boolean supportsMqttPasswordWithSpaces(Profile profile) {
        return supportsMqttPasswordWithSpaces(profile.getInstrument(), profile.getFwInfo(), FwAppModemUtil.getFromProfile(profile));
    }

    /**
     * Both Bjong families qualify from their 1_3_11 constant.
     */
    public static boolean supportsFullModemInfo(Instrument instrument, FwInfo fwInfo) {
        boolean ret = false;

        if (instrument.isBjongFlow() && (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_3_11))) {
            ret = true;
        }
        if (instrument.isBjongStnd() && (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_3_11))) {
            ret = true;
        }
        return ret;
    }

    /**
     * Delegates with the profile's instrument and firmware info. No modem data is involved.
     */
    public static boolean supportsFullModemInfo(Profile profile) {
        return supportsFullModemInfo(profile.getInstrument(), profile.getFwInfo());
    }

}
