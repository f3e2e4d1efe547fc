/*
 * Catalogues the known firmware releases of several instruments as enum constants, each carrying
 * its instrument, a protocol variant, a sort key, major/minor/patch numbers, a display mnemonic,
 * an optional minimum modem app version, an optional release date and three flags. Each constant
 * goes through a chain of overloaded constructors that fill in null or false for omitted trailing
 * arguments and end in the full constructor, which parses the date text. Callers order versions
 * through the comparison methods, which look only at the stored sort key. They decide whether two
 * versions belong to the same line through isSameInstrumentAndVariation, which applies a
 * per-instrument rule.
 */
package it.galvezo.easysetup.dao.enumeration.kpt;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.enumeration.Instrument;

import java.text.SimpleDateFormat;
import java.util.Date;

public enum FwVersion {
    /**
     * Arguments are, in order: instrument, variant, sort key, major, minor, patch, mnemonic,
     * minimum modem app version, release date as yyyy-MM-dd, then optionally ignore,
     * requiresSetDefault and deprecated. Trailing booleans are positional, so here only ignore is
     * set to true.
     */
    MKP_FLOW_V1R1__1_1_1(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 1, 1, 1, 1, "MKP 1.1.1-V1R1", null, "2019-02-11", true),
    MKP_FLOW_V1R1__1_1_2(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 2, 1,1,2, "MKP 1.1.2-V1R1", null, "2019-04-01", true),
    MKP_FLOW_V1R1__1_2_0(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 10, 1, 2, 0, "MKP 1.2.0-V1R1", null, "2019-04-23", true, true),
    MKP_FLOW_V1R1__1_2_1(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 11, 1, 2, 1, "MKP 1.2.1-V1R1", null, "2019-05-10", true),
    MKP_FLOW_V1R1__1_2_2(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 12, 1, 2, 2, "MKP 1.2.2-V1R1", null, "2019-05-30", true, true),
    /**
     * Three booleans here mean ignore is true, requiresSetDefault is false and deprecated is true;
     * the middle false is needed to reach the third flag.
     */
    MKP_FLOW_V1R1__1_2_3(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 13, 1, 2, 3, "MKP 1.2.3-V1R1", null, "2019-06-24", true, false, true),
    /**
     * A null date string leaves releaseDate null, so isReleased() reports false for this entry
     * even though later entries carry dates.
     */
    MKP_FLOW_V1R1__1_3_0(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 20, 1, 3, 0, "MKP 1.3.0-V1R1", null, null, true, true),
    MKP_FLOW_V1R1__1_3_1(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 21, 1, 3, 1, "MKP 1.3.1-V1R1", null, "2019-11-11", false, true),
    MKP_FLOW_V1R1__1_3_2(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 22, 1, 3, 2, "MKP 1.3.2-V1R1", null, "2020-01-07"),
    MKP_FLOW_V1R1__1_3_3(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 23, 1, 3, 3, "MKP 1.3.3-V1R1", null, "2020-01-17"),
    MKP_FLOW_V1R1__1_3_4(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 24, 1, 3, 4, "MKP 1.3.4-V1R1", null, "2020-02-28"),
    MKP_FLOW_V1R1__1_3_5(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 25, 1, 3, 5, "MKP 1.3.5-V1R1", null, "2020-04-17"),
    MKP_FLOW_V1R1__1_3_6(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 26, 1, 3, 6, "MKP 1.3.6-V1R1", null, "2020-11-18"),
    MKP_FLOW_V1R1__1_3_7(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 27, 1, 3, 7, "MKP 1.3.7-V1R1", null, "2021-03-17"),
    MKP_FLOW_V1R1__1_3_8(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 28, 1, 3, 8, "MKP 1.3.8-V1R1", null, "2021-04-21"),
    MKP_FLOW_V1R1__1_3_9(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 29, 1, 3, 9, "MKP 1.3.9-V1R1", null, null),
    MKP_FLOW_V1R1__1_3_10(Instrument.KAPTOR_MINI_FLOW, Variant.HTTP_1, 30, 1, 3, 10, "MKP 1.3.10-V1R1", null, "2023-02-07"),

    /**
     * These entries use sort keys 5 and 6, which lie between the keys of the flow entries above.
     * They still compare correctly against those entries by key alone.
     */
    MKP_STND_V1R1__1_0_0(Instrument.KAPTOR_MINI_STND, Variant.HTTP_1, 5, 1, 0, 0, "MKP STND 1.0.0-V1R1", null, "2020-03-20"),
    MKP_STND_V1R1__1_0_1(Instrument.KAPTOR_MINI_STND, Variant.HTTP_1, 6, 1, 0, 1, "MKP STND 1.0.1-V1R1", null, "2020-04-27"),

    /**
     * For this HTTP_1 run the sort key is 100 plus the patch number, e.g. 1.0.7 gets 107.
     */
    BJN_FLOW_V1R1_1_0_0(Instrument.BJONG_FLOW, Variant.HTTP_1, 100, 1, 0, 0, "BJONG FLOW 1.0.0-V1R1", null, "2020-10-13", true),
    BJN_FLOW_V1R1_1_0_1(Instrument.BJONG_FLOW, Variant.HTTP_1, 101, 1, 0, 1, "BJONG FLOW 1.0.1-V1R1", null, "2020-11-10", true),
    BJN_FLOW_V1R1_1_0_2(Instrument.BJONG_FLOW, Variant.HTTP_1, 102, 1, 0, 2, "BJONG FLOW 1.0.2-V1R1", null, "2021-03-17", true, true),
    BJN_FLOW_V1R1_1_0_3(Instrument.BJONG_FLOW, Variant.HTTP_1, 103, 1, 0, 3, "BJONG FLOW 1.0.3-V1R1", null, "2021-04-06", true),
    BJN_FLOW_V1R1_1_0_4(Instrument.BJONG_FLOW, Variant.HTTP_1, 104, 1, 0, 4, "BJONG FLOW 1.0.4-V1R1", null, "2021-05-15", true, false, true),
    BJN_FLOW_V1R1_1_0_5(Instrument.BJONG_FLOW, Variant.HTTP_1, 105, 1, 0, 5, "BJONG FLOW 1.0.5-V1R1", null, "2021-05-20", true),
    BJN_FLOW_V1R1_1_0_6(Instrument.BJONG_FLOW, Variant.HTTP_1, 106, 1, 0, 6, "BJONG FLOW 1.0.6-V1R1", null, "2021-12-07", false, true),
    BJN_FLOW_V1R1_1_0_7(Instrument.BJONG_FLOW, Variant.HTTP_1, 107, 1, 0, 7, "BJONG FLOW 1.0.7-V1R1", null, "2022-01-24"),
    BJN_FLOW_V1R1_1_0_8(Instrument.BJONG_FLOW, Variant.HTTP_1, 108, 1, 0, 8, "BJONG FLOW 1.0.8-V1R1", null, "2022-05-25"),
    BJN_FLOW_V1R1_1_0_9(Instrument.BJONG_FLOW, Variant.HTTP_1, 109, 1, 0, 9, "BJONG FLOW 1.0.9-V1R1", null, "2023-01-17"),
    BJN_FLOW_V1R1_1_0_10(Instrument.BJONG_FLOW, Variant.HTTP_1, 110, 1, 0, 10, "BJONG FLOW 1.0.10-V1R1", null, "2023-02-10"),
    BJN_FLOW_V1R1_1_0_11(Instrument.BJONG_FLOW, Variant.HTTP_1, 111, 1, 0, 11, "BJONG FLOW 1.0.11-V1R1", null, "2023-03-08"),
    BJN_FLOW_V1R1_1_0_12(Instrument.BJONG_FLOW, Variant.HTTP_1, 112, 1, 0, 12, "BJONG FLOW 1.0.12-V1R1", null, null),
    BJN_FLOW_V1R1_1_0_13(Instrument.BJONG_FLOW, Variant.HTTP_1, 113, 1, 0, 13, "BJONG FLOW 1.0.13-V1R1", null, null),
    BJN_FLOW_V1R1_1_0_14(Instrument.BJONG_FLOW, Variant.HTTP_1, 114, 1, 0, 14, "BJONG FLOW 1.0.14-V1R1", null, null),
    BJN_FLOW_V1R1_1_0_15(Instrument.BJONG_FLOW, Variant.HTTP_1, 115, 1, 0, 15, "BJONG FLOW 1.0.15-V1R1", null, null),
    /**
     * This entry keeps the HTTP_1 numbering (116 follows 115) but has a different variant.
     * isSameInstrumentAndVariation therefore reports it as a different line from the 1.0.x
     * entries, while the ordering methods still place it after them.
     */
    BJN_FLOW_V1R1_2_0_15(Instrument.BJONG_FLOW, Variant.HTTP_WIFI2, 116, 2, 0, 15, "BJONG FLOW 2.0.15-V1R1", null, null),

    /**
     * Key 200 sorts after the 2.0.15 entry's 116, so by the comparison methods 2.0.0 counts as
     * later than 2.0.15 despite its lower patch number.
     */
    BJN_FLOW_V1R1_2_0_0(Instrument.BJONG_FLOW, Variant.HTTP_2, 200, 2, 0, 0, "BJONG FLOW 2.0.0-V1R1", null, null),

    /**
     * MQTT sort keys start at 10000, well above the HTTP keys, and follow 10000 + 100 * minor +
     * patch, e.g. 1.2.0 gives 10200 and 1.3.12 gives 10312.
     */
    BJN_FLOW_V1R1_1_1_0(Instrument.BJONG_FLOW, Variant.MQTT, 10100, 1, 1, 0, "BJONG FLOW 1.1.0-V1R1", null, "2020-12-22", true, false, true),
    BJN_FLOW_V1R1_1_1_1(Instrument.BJONG_FLOW, Variant.MQTT, 10101, 1, 1, 1, "BJONG FLOW 1.1.1-V1R1", null, null, true, true, true),
    BJN_FLOW_V1R1_1_2_0(Instrument.BJONG_FLOW, Variant.MQTT, 10200, 1, 2, 0, "BJONG FLOW 1.2.0-V1R1", null, "2021-05-18", true, true, true),
    /**
     * From this entry on the MQTT releases name a minimum modem app version; the earlier ones pass
     * null.
     */
    BJN_FLOW_V1R1_1_3_0(Instrument.BJONG_FLOW, Variant.MQTT, 10300, 1, 3, 0, "BJONG FLOW 1.3.0-V1R1", ModemAppVersion.APPZONE__20017, "2021-10-11", true, true),
    BJN_FLOW_V1R1_1_3_1(Instrument.BJONG_FLOW, Variant.MQTT, 10301, 1, 3, 1, "BJONG FLOW 1.3.1-V1R1", ModemAppVersion.APPZONE__20018, "2021-10-20", true),
    BJN_FLOW_V1R1_1_3_2(Instrument.BJONG_FLOW, Variant.MQTT, 10302, 1, 3, 2, "BJONG FLOW 1.3.2-V1R1", ModemAppVersion.APPZONE__20018, "2022-02-21", true),
    BJN_FLOW_V1R1_1_3_3(Instrument.BJONG_FLOW, Variant.MQTT, 10303, 1, 3, 3, "BJONG FLOW 1.3.3-V1R1", ModemAppVersion.APPZONE__20018, null, true),
    BJN_FLOW_V1R1_1_3_4(Instrument.BJONG_FLOW, Variant.MQTT, 10304, 1, 3, 4, "BJONG FLOW 1.3.4-V1R1", ModemAppVersion.APPZONE__20022, "2022-09-26"),
    BJN_FLOW_V1R1_1_3_5(Instrument.BJONG_FLOW, Variant.MQTT, 10305, 1, 3, 5, "BJONG FLOW 1.3.5-V1R1", ModemAppVersion.APPZONE__20022, "2022-10-27"),
    BJN_FLOW_V1R1_1_3_6(Instrument.BJONG_FLOW, Variant.MQTT, 10306, 1, 3, 6, "BJONG FLOW 1.3.6-V1R1", ModemAppVersion.APPZONE__20022, "2022-11-14"),
    BJN_FLOW_V1R1_1_3_7(Instrument.BJONG_FLOW, Variant.MQTT, 10307, 1, 3, 7, "BJONG FLOW 1.3.7-V1R1", ModemAppVersion.APPZONE__20022, "2023-01-12"),
    BJN_FLOW_V1R1_1_3_8(Instrument.BJONG_FLOW, Variant.MQTT, 10308, 1, 3, 8, "BJONG FLOW 1.3.8-V1R1", ModemAppVersion.APPZONE__20022, "2023-02-10"),
    BJN_FLOW_V1R1_1_3_9(Instrument.BJONG_FLOW, Variant.MQTT, 10309, 1, 3, 9, "BJONG FLOW 1.3.9-V1R1", ModemAppVersion.APPZONE__20022, null),
    BJN_FLOW_V1R1_1_3_10(Instrument.BJONG_FLOW, Variant.MQTT, 10310, 1, 3, 10, "BJONG FLOW 1.3.10-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_FLOW_V1R1_1_3_11(Instrument.BJONG_FLOW, Variant.MQTT, 10311, 1, 3, 11, "BJONG FLOW 1.3.11-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_FLOW_V1R1_1_3_12(Instrument.BJONG_FLOW, Variant.MQTT, 10312, 1, 3, 12, "BJONG FLOW 1.3.12-V1R1", ModemAppVersion.APPZONE__20023, null),
    /**
     * From 1.3.12 onward the MQTT and MQTT_WIFI2 builds take alternating consecutive keys (10312,
     * 10313, 10316, 10317, ...), so the plain formula no longer holds. Keys still rise by release
     * order across both variants.
     */
    BJN_FLOW_V1R1_2_3_12(Instrument.BJONG_FLOW, Variant.MQTT_WIFI2, 10313, 2, 3, 12, "BJONG FLOW 2.3.12-V1R1", ModemAppVersion.APPZONE__20023, "2025-03-20"),
    BJN_FLOW_V1R1_1_3_14(Instrument.BJONG_FLOW, Variant.MQTT, 10316, 1, 3, 14, "BJONG FLOW 1.3.14-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_FLOW_V1R1_2_3_14(Instrument.BJONG_FLOW, Variant.MQTT_WIFI2, 10317, 2, 3, 14, "BJONG FLOW 2.3.14-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_FLOW_V1R1_1_3_15(Instrument.BJONG_FLOW, Variant.MQTT, 10318, 1, 3, 15, "BJONG FLOW 1.3.15-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_FLOW_V1R1_2_3_15(Instrument.BJONG_FLOW, Variant.MQTT_WIFI2, 10319, 2, 3, 15, "BJONG FLOW 2.3.15-V1R1", ModemAppVersion.APPZONE__20023, null),

    /**
     * These stand-alone entries reuse the flow entries' sort keys, e.g. 100 here and on
     * BJN_FLOW_V1R1_1_0_0. The comparison methods therefore treat the pair as equal unless the
     * instrument is checked separately.
     */
    BJN_STND_V1R1_1_0_0(Instrument.BJONG_STND, Variant.HTTP_1, 100, 1, 0, 0, "BJONG STND 1.0.0-V1R1", null, "2020-10-13", true),
    BJN_STND_V1R1_1_0_1(Instrument.BJONG_STND, Variant.HTTP_1, 101, 1, 0, 1, "BJONG STND 1.0.1-V1R1", null, "2020-11-10", true),
    BJN_STND_V1R1_1_0_2(Instrument.BJONG_STND, Variant.HTTP_1, 102, 1, 0, 2, "BJONG STND 1.0.2-V1R1", null, "2021-03-17", true, true),
    BJN_STND_V1R1_1_0_3(Instrument.BJONG_STND, Variant.HTTP_1, 103, 1, 0, 3, "BJONG STND 1.0.3-V1R1", null, "2021-04-06", true),
    BJN_STND_V1R1_1_0_4(Instrument.BJONG_STND, Variant.HTTP_1, 104, 1, 0, 4, "BJONG STND 1.0.4-V1R1", null, null),
    BJN_STND_V1R1_1_0_5(Instrument.BJONG_STND, Variant.HTTP_1, 105, 1, 0, 5, "BJONG STND 1.0.5-V1R1", null, null),
    BJN_STND_V1R1_1_0_6(Instrument.BJONG_STND, Variant.HTTP_1, 106, 1, 0, 6, "BJONG STND 1.0.6-V1R1", null, "2021-12-07", false, true),
    BJN_STND_V1R1_1_0_7(Instrument.BJONG_STND, Variant.HTTP_1, 107, 1, 0, 7, "BJONG STND 1.0.7-V1R1", null, "2022-01-24"),
    BJN_STND_V1R1_1_0_8(Instrument.BJONG_STND, Variant.HTTP_1, 108, 1, 0, 8, "BJONG STND 1.0.8-V1R1", null, null),
    BJN_STND_V1R1_1_0_9(Instrument.BJONG_STND, Variant.HTTP_1, 109, 1, 0, 9, "BJONG STND 1.0.9-V1R1", null, "2023-01-17"),
    BJN_STND_V1R1_1_0_10(Instrument.BJONG_STND, Variant.HTTP_1, 110, 1, 0, 10, "BJONG STND 1.0.10-V1R1", null, "2023-02-10"),
    BJN_STND_V1R1_1_0_11(Instrument.BJONG_STND, Variant.HTTP_1, 111, 1, 0, 11, "BJONG STND 1.0.11-V1R1", null, null),
    BJN_STND_V1R1_1_0_12(Instrument.BJONG_STND, Variant.HTTP_1, 112, 1, 0, 12, "BJONG STND 1.0.12-V1R1", null, "2023-06-28"),
    BJN_STND_V1R1_1_0_13(Instrument.BJONG_STND, Variant.HTTP_1, 113, 1, 0, 13, "BJONG STND 1.0.13-V1R1", null, null),
    BJN_STND_V1R1_1_0_15(Instrument.BJONG_STND, Variant.HTTP_1, 115, 1, 0, 15, "BJONG STND 1.0.15-V1R1", null, null),
    BJN_STND_V1R1_2_0_15(Instrument.BJONG_STND, Variant.HTTP_WIFI2, 116, 2, 0, 15, "BJONG STND 2.0.15-V1R1", null, null),

    BJN_STND_V1R1_2_0_0(Instrument.BJONG_STND, Variant.HTTP_2, 200, 2, 0, 0, "BJONG STND 2.0.0-V1R1", null, null),

    /**
     * Here ignore is false while requiresSetDefault and deprecated follow; the false is spelled
     * out only to reach the later flags.
     */
    BJN_STND_V1R1_1_1_0(Instrument.BJONG_STND, Variant.MQTT, 10100, 1, 1, 0, "BJONG STND 1.1.0-V1R1", null, null, false, false, true),
    BJN_STND_V1R1_1_1_1(Instrument.BJONG_STND, Variant.MQTT, 10101, 1, 1, 1, "BJONG STND 1.1.1-V1R1", null, null, false, true, true),
    BJN_STND_V1R1_1_2_0(Instrument.BJONG_STND, Variant.MQTT, 10200, 1, 2, 0, "BJONG STND 1.2.0-V1R1", null, "2021-06-15", false, true, true),
    BJN_STND_V1R1_1_3_0(Instrument.BJONG_STND, Variant.MQTT, 10300, 1, 3, 0, "BJONG STND 1.3.0-V1R1", ModemAppVersion.APPZONE__20018, "2021-10-19", true, true),
    BJN_STND_V1R1_1_3_1(Instrument.BJONG_STND, Variant.MQTT, 10301, 1, 3, 1, "BJONG STND 1.3.1-V1R1", ModemAppVersion.APPZONE__20018, "2021-12-02", true),
    BJN_STND_V1R1_1_3_2(Instrument.BJONG_STND, Variant.MQTT, 10302, 1, 3, 2, "BJONG STND 1.3.2-V1R1", ModemAppVersion.APPZONE__20018, "2022-02-22", true),
    BJN_STND_V1R1_1_3_3(Instrument.BJONG_STND, Variant.MQTT, 10303, 1, 3, 3, "BJONG STND 1.3.3-V1R1", ModemAppVersion.APPZONE__20020, null, false),
    BJN_STND_V1R1_1_3_4(Instrument.BJONG_STND, Variant.MQTT, 10304, 1, 3, 4, "BJONG STND 1.3.4-V1R1", ModemAppVersion.APPZONE__20022, "2022-09-26"),
    BJN_STND_V1R1_1_3_5(Instrument.BJONG_STND, Variant.MQTT, 10305, 1, 3, 5, "BJONG STND 1.3.5-V1R1", ModemAppVersion.APPZONE__20022, "2022-10-27"),
    BJN_STND_V1R1_1_3_6(Instrument.BJONG_STND, Variant.MQTT, 10306, 1, 3, 6, "BJONG STND 1.3.6-V1R1", ModemAppVersion.APPZONE__20022, null),
    BJN_STND_V1R1_1_3_7(Instrument.BJONG_STND, Variant.MQTT, 10307, 1, 3, 7, "BJONG STND 1.3.7-V1R1", ModemAppVersion.APPZONE__20022, null),
    BJN_STND_V1R1_1_3_8(Instrument.BJONG_STND, Variant.MQTT, 10308, 1, 3, 8, "BJONG STND 1.3.8-V1R1", ModemAppVersion.APPZONE__20022, "2023-02-10"),
    BJN_STND_V1R1_1_3_9(Instrument.BJONG_STND, Variant.MQTT, 10309, 1, 3, 9, "BJONG STND 1.3.9-V1R1", ModemAppVersion.APPZONE__20022, "2023-06-14"),
    BJN_STND_V1R1_1_3_10(Instrument.BJONG_STND, Variant.MQTT, 10310, 1, 3, 10, "BJONG STND 1.3.10-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_1_3_11(Instrument.BJONG_STND, Variant.MQTT, 10311, 1, 3, 11, "BJONG STND 1.3.11-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_1_3_12(Instrument.BJONG_STND, Variant.MQTT, 10312, 1, 3, 12, "BJONG STND 1.3.12-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_2_3_12(Instrument.BJONG_STND, Variant.MQTT_WIFI2, 10313, 2, 3, 12, "BJONG STND 2.3.12-V1R1", ModemAppVersion.APPZONE__20023, "2025-03-20"),
    BJN_STND_V1R1_1_3_13(Instrument.BJONG_STND, Variant.MQTT, 10314, 1, 3, 13, "BJONG STND 1.3.13-V1R1", ModemAppVersion.APPZONE__20023, "2025-05-05"),
    BJN_STND_V1R1_2_3_13(Instrument.BJONG_STND, Variant.MQTT_WIFI2, 10315, 2, 3, 13, "BJONG STND 2.3.13-V1R1", ModemAppVersion.APPZONE__20023, "2025-05-05"),
    BJN_STND_V1R1_1_3_14(Instrument.BJONG_STND, Variant.MQTT, 10316, 1, 3, 14, "BJONG STND 1.3.14-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_2_3_14(Instrument.BJONG_STND, Variant.MQTT_WIFI2, 10317, 2, 3, 14, "BJONG STND 2.3.14-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_1_3_15(Instrument.BJONG_STND, Variant.MQTT, 10318, 1, 3, 15, "BJONG STND 1.3.15-V1R1", ModemAppVersion.APPZONE__20023, null),
    BJN_STND_V1R1_2_3_15(Instrument.BJONG_STND, Variant.MQTT_WIFI2, 10319, 2, 3, 15, "BJONG STND 2.3.15-V1R1", ModemAppVersion.APPZONE__20023, null)
    ;

    /**
     * Instrument and variant are read by isSameInstrumentAndVariation to decide which versions
     * form one comparable line.
     */
    private Instrument instrument;
    private Variant variant;
    /**
     * Sort key used by every comparison method. It is set per constant and is unrelated to the
     * enum's built-in ordinal() position, which follows declaration order instead.
     */
    private int ordinal;
    private int major;
    private int minor;
    private int patch;
    private String mnemonic;
    /**
     * Null for every HTTP entry and for the earliest MQTT entries.
     */
    @Nullable private ModemAppVersion minimumModemAppVersion;
    /**
     * Null when no date was given or when the given text could not be parsed; isReleased() depends
     * only on this.
     */
    @Nullable private Date releaseDate;
    /**
     * All three flags default to false through the shorter constructors and are assigned only in
     * the full constructor.
     */
    private boolean ignore;
    private boolean requiresSetDefault;
    private boolean deprecated;

    /**
     * Shortest overload: no modem requirement, no release date and all flags false. Each longer
     * overload below adds one trailing parameter and forwards the rest as null or false.
     */
    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic) {
        this(instrument, variant, ordinal, major, minor, patch, mnemonic, null, null, false, false, false);
    }

    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic,
              @Nullable ModemAppVersion minimumModemAppVersion) {
        this(instrument, variant, ordinal, major, minor, patch, mnemonic, minimumModemAppVersion, null, false, false, false);
    }

    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic,
              @Nullable ModemAppVersion minimumModemAppVersion, @Nullable String releaseDateString) {
        this(instrument, variant, ordinal, major, minor, patch, mnemonic, minimumModemAppVersion, releaseDateString, false, false, false);
    }

    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic,
              @Nullable ModemAppVersion minimumModemAppVersion, @Nullable String releaseDateString, boolean ignore) {
        this(instrument, variant, ordinal, major, minor, patch, mnemonic, minimumModemAppVersion, releaseDateString, ignore, false, false);
    }

    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic,
              @Nullable ModemAppVersion minimumModemAppVersion, @Nullable String releaseDateString, boolean ignore, boolean requiresSetDefault) {
        this(instrument, variant, ordinal, major, minor, patch, mnemonic, minimumModemAppVersion, releaseDateString, ignore, requiresSetDefault, false);
    }

    /**
     * Full constructor that every other overload reaches. It stores the values and turns the
     * optional date text into a Date.
     */
    FwVersion(Instrument instrument, Variant variant, int ordinal, int major, int minor, int patch, String mnemonic,
              @Nullable ModemAppVersion minimumModemAppVersion, @Nullable String releaseDateString, boolean ignore, boolean requiresSetDefault,
              boolean deprecated) {
        this.instrument = instrument;
        this.variant = variant;
        this.ordinal = ordinal;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.mnemonic = mnemonic;
        this.minimumModemAppVersion = minimumModemAppVersion;
        // Starts as null so that both a missing string and a failed parse leave the entry
        // unreleased.
        this.releaseDate = null;
        if (releaseDateString != null) {
            // A new formatter per call uses the default time zone, so dates become local midnight.
            // Lenient parsing is on by default, so out-of-range text such as a month of 13 rolls
            // over rather than failing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Any parse exception is swallowed; with a bad string the constant is still
                // created instead of the enum failing to initialise.
                this.releaseDate = df.parse(releaseDateString);
            } catch (Exception ignored) { /* no worries the field is already null as default */ }
        }
        this.ignore = ignore;
        this.requiresSetDefault = requiresSetDefault;
        this.deprecated = deprecated;
    }


    public Instrument getInstrument() {
        return instrument;
    }

    public Variant getVariant() {
        return variant;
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

    /**
     * True exactly when a date was parsed. An entry with a null date counts as unreleased whatever
     * its version numbers.
     */
    public boolean isReleased() {
        return releaseDate != null;
    }

    @Nullable
    public ModemAppVersion getMinimumModemAppVersion() {
        return minimumModemAppVersion;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean requiresSetDefault() {
        return requiresSetDefault;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * This and the next four methods compare only the sort keys and ignore instrument, variant and
     * major/minor/patch. A null argument throws NullPointerException.
     */
    public boolean isAtMost(FwVersion other) {
        return this.getOrdinal() <= other.getOrdinal();
    }

    public boolean isPriorThan(FwVersion other) {
        return this.getOrdinal() < other.getOrdinal();
    }

    /**
     * Compares keys rather than identity, so two different constants with the same key (for
     * example a flow and a stand-alone entry) count as equal.
     */
    public boolean isEqualTo(FwVersion other) {
        return this.getOrdinal() == other.getOrdinal();
    }

    public boolean isAtLeast(FwVersion other) {
        return this.getOrdinal() >= other.getOrdinal();
    }

    public boolean isSubsequentThan(FwVersion other) {
        return this.getOrdinal() > other.getOrdinal();
    }

    /**
     * Bjong entries also require the same variant. Any other instrument, or a null argument, does
     * not reach a true result: the null one throws on the first line.
     */
    public boolean isSameInstrumentAndVariation(FwVersion other) {
        Instrument otherInstrument = other.getInstrument();
        // For Kaptor mini instruments the instrument alone decides, so the variant is not
        // compared.
        if (this.instrument.isKaptorMiniFlow()) return otherInstrument.isKaptorMiniFlow();
        else if (this.instrument.isKaptorMiniStnd()) return otherInstrument.isKaptorMiniStnd();
        else if (this.instrument.isBjongFlow()) {
            if (! otherInstrument.isBjongFlow()) return false;
            // Variants are enum values, so == tests equality; MQTT and MQTT_WIFI2 entries of one
            // instrument therefore count as different lines.
            return this.variant == other.variant;
        }
        else if (this.instrument.isBjongStnd()) {
            if (! otherInstrument.isBjongStnd()) return false;
            return this.variant == other.variant;
        } else {
            // Reached when this entry's instrument matches none of the four checks above.
            return false;
        }
    }

}
