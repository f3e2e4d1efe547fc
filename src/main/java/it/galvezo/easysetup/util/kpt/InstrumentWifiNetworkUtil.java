/*
 * Recognises instrument SSIDs by their prefix and chooses TCP or UDP from that prefix. It also
 * derives a six-byte instrument id, either from the access point's BSSID or from the last twelve
 * characters of the SSID. Both id methods return six zero bytes when HexUtil throws on the input.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.HexUtil;

public class InstrumentWifiNetworkUtil {

    public static boolean isInstrumentSsid(String ssid) {

        if ("".equals(ssid) || ssid == null)
            return false;
        // Only one leading quote is dropped, so a reported name such as "MKP_01 with its quote
        // still matches the MKP_ prefix.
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

        if (ssid.length() >= 1 && ssid.charAt(0) == '"')
            ssid = ssid.substring(1);
        // Only the hyphen form BJONG- selects TCP; BJONG_ names, MKP_ names and any other name
        // fall back to UDP.
        if (ssid.length() >= 6 && ssid.substring(0, 6).equals("BJONG-"))
            return WiFiConnection.ConnectionMode.TCP;
        return WiFiConnection.ConnectionMode.UDP;
    }

    public static byte[] evalIdInstrumentFromBssid(String bssid) {

        byte[] instrumentId = null;
        try {
            instrumentId = HexUtil.macStringToByteArray(bssid);
        } catch (Exception e) {
            instrumentId = new byte[]{0, 0, 0, 0, 0, 0};
        }
        return instrumentId;
    }

    public static byte[] evalIdInstrumentFromSsid(String ssid) {

        byte[] instrumentId = null;
        // The last 12 characters are handed to HexUtil as hex digits; any parse failure yields the
        // all-zero fallback below.
        String macString = ssid.substring(ssid.length() - 12);
        try {
            instrumentId = HexUtil.hexStringToByteArray(macString);
        } catch (Exception e) {
            instrumentId = new byte[]{0, 0, 0, 0, 0, 0};
        }
        return instrumentId;
    }
}
