package it.galvezo.easysetup.dao.enumeration.kpt;

/**
 * Protocol variant of a firmware build. Updates are proposed only between builds of the same
 * variant (see FwVersion.isSameInstrumentAndVariation); the WIFI2 variants are the builds for the
 * second Wi-Fi module.
 */
public enum Variant {
    HTTP_1,
    HTTP_2,
    HTTP_WIFI2,
    MQTT,
    MQTT_WIFI2
}
