/*
 * Decides from its SSID whether a Wi-Fi network belongs to an instrument, and picks TCP or UDP for
 * it. It accepts names that still carry one leading double quote. The class is marked deprecated
 * and holds the same two checks as InstrumentWifiNetworkUtil.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;

@Deprecated
public class InstrumentNetworkUtil {

    public static boolean isInstrumentSsid(String ssid) {

        // An empty or null SSID is never an instrument; "".equals(null) is false, so null still
        // reaches the second test and returns false there.
        if ("".equals(ssid) || ssid == null)
            return false;
        if (ssid.charAt(0) == '"')
            ssid = ssid.substring(1);
        if (ssid.length() >= 4 && ssid.substring(0, 4).equals("MKP_"))
            return true;
        if (ssid.length() >= 6 && ssid.substring(0, 6).equals("BJONG_"))
            return true;
        if (ssid.length() >= 6 && ssid.substring(0, 6).equals("BJONG-"))
            return true;
        return false;
    }

    public static WiFiConnection.ConnectionMode getConnectionModeFromSsid(String ssid) {

        // Unlike isInstrumentSsid, this method has no null or empty guard of its own; a lone quote
        // becomes an empty name and falls to UDP.
        if (ssid.length() >= 1 && ssid.charAt(0) == '"')
            ssid = ssid.substring(1);
        if (ssid.length() >= 6 && ssid.substring(0, 6).equals("BJONG-"))
            return WiFiConnection.ConnectionMode.TCP;
        return WiFiConnection.ConnectionMode.UDP;
    }
}
