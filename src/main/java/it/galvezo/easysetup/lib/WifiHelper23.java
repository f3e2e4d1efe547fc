/*
 * Connects to a WiFi network through the legacy WifiManager configuration API, and also disables
 * or re-enables the current network. connect first deletes the saved network configurations. It
 * then adds a fresh configuration with the quoted SSID and a key chosen by the encryption type,
 * disconnects, registers for state changes and enables the new network. Progress is reported as
 * text or ConnectionStatus values through triggerObservers from WifiHelperX.
 */
package it.galvezo.easysetup.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import androidx.annotation.CallSuper;

import java.util.List;

public class WifiHelper23 extends WifiHelperX {
    protected WifiHelper23(Context mContext) {
        super(mContext);
    }

    /**
     * Calls the base connect first, then resets mSupplicantNoActionCounter to 0 for the new
     * attempt; the password is masked in every progress message.
     */
    @Override
    @SuppressLint("MissingPermission")
    @CallSuper
    public void connect(String SSID, Encryption Encryption, String Password) {
        super.connect(SSID, Encryption, Password);
        triggerObservers("try to connect to " + SSID + " with pwd: >***<");
        mSupplicantNoActionCounter = 0;

        String netPass = Password;

        triggerObservers("try to connect to " + SSID + " with pwd: >***<");
        List<WifiConfiguration> listWiFiCfg = mWifiManager.getConfiguredNetworks();

        String currWiFiSsid = mWifiManager.getConnectionInfo().getSSID();
        triggerObservers("current connected network: " + currWiFiSsid);
        triggerObservers("Remove all previous configuration:");
        // Every saved network is removed, not only the target one. Failed removals are logged and
        // skipped, except for the entry whose SSID string equals SSID, bare or wrapped in double
        // quotes, which aborts the connect.
        for (WifiConfiguration wifiCfg : listWiFiCfg) {

            String debugName = wifiCfg.SSID;
            boolean res = mWifiManager.removeNetwork(wifiCfg.networkId);
            triggerObservers(" - removing network " + wifiCfg.networkId + " - " + debugName + " (" + (res ? "OK" : "FAIL") + ")");
            if ((SSID.equals(wifiCfg.SSID) || String.format("\"%s\"", SSID).equals(wifiCfg.SSID)) && !res) {
                triggerObservers(ConnectionStatus.UNABLE_TO_REMOVE);
                return;
            }
        }

        triggerObservers("Creating new configuration with name: " + SSID);
        WifiConfiguration conf = new WifiConfiguration();

        // WifiConfiguration expects an ASCII SSID in double quotes, e.g. MyNet becomes
        // "\"MyNet\"".
        conf.SSID = String.format("\"%s\"", SSID);

        switch (Encryption) {
            case NONE:
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                // The WEP key is stored as a quoted ASCII key in slot 0, with key management NONE
                // and the WEP40 group cipher.
                conf.wepKeys[0] = String.format("\"%s\"", netPass);
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case WPA:
            case WPA2:
                // If security is WPA2,WPA
                conf.preSharedKey = String.format("\"%s\"", netPass);
                break;
            // Any other value leaves key management unset.
            default:
                break;
        }

        //Add it to get an ID for it.
        int netId = mWifiManager.addNetwork(conf);

        //now disconnect
        triggerObservers("disconnect: " + mWifiManager.disconnect());

        // The state listener is registered before enableNetwork, so it is already in place when
        // the enable takes effect. If addNetwork failed, netId is -1 and enableNetwork reports
        // false through the observers.
        registerToStateChange();

        // Set to true to disconnect any existing connections.
        triggerObservers("enable: " + mWifiManager.enableNetwork(netId, true));

    }

    @Override
    public void disconnect() {
        triggerObservers("disable and disconnect");
        WifiInfo currentWiFi = mWifiManager.getConnectionInfo();

        // getNetworkId returns -1 when no network is associated.
        int currentNetworkId = currentWiFi.getNetworkId();
        mWifiManager.disableNetwork(currentNetworkId);
        mWifiManager.disconnect();
    }

    @Override
    public void reconnect() {
        triggerObservers("reconnect");
        mWifiManager.reconnect();
    }

}
