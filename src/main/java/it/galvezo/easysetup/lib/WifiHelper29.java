/*
 * Connects to a WiFi network on Android Q and later by requesting it with a WifiNetworkSpecifier
 * instead of saving a configuration. The callback for the request is kept in the field and
 * mirrored in App, so a later helper instance can find and unregister a request made by an earlier
 * one. When the network is available, the process is bound to it so that sockets use it. Losing
 * the network, or failing to get it, unregisters the callback and restores default routing. The
 * connection checks and SSID getters read WifiManager connection info.
 */
package it.galvezo.easysetup.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import it.galvezo.easysetup.core.App;

public class WifiHelper29 extends WifiHelperX {

    private final String TAG = "WifiHelper29";
    /**
     * The callback of the one outstanding network request, or the one last stored in App.
     */
    protected ConnectivityManager.NetworkCallback mNetworkCallback;

    protected WifiHelper29(Context mContext) {
        super(mContext);
        // Takes over any callback an earlier instance left in App, so unregisterCallback can
        // cancel it.
        mNetworkCallback = App.getNetworkCallback();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    @CallSuper
    public void connect(final String SSID, Encryption Encryption, String Password) {
        super.connect(SSID, Encryption, Password);

        // The passphrase is always set as WPA2, whatever Encryption value is passed.
        final WifiNetworkSpecifier build = new WifiNetworkSpecifier.Builder()
                .setSsid(SSID)
                .setWpa2Passphrase(Password)
                .build();

        // Removing the INTERNET capability lets a network without internet access satisfy the
        // request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(build)
                .build();

        // Cancels any earlier request and unbinds the process before the field is replaced;
        // otherwise the old callback would stay registered and could no longer be reached.
        unregisterCallback();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                Log.e(TAG, " ## AVAILABLE");
                triggerObservers(ConnectionStatus.CONNECTED);
                // Sends this process's traffic over the requested network even though it may lack
                // internet access; without it, sockets would use the default network.
                mConnectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.e(TAG, " ## LOSING");
                triggerObservers("on losing");
                unregisterCallback();
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                Log.e(TAG, " ## LOST");
                triggerObservers("on lost");
                unregisterCallback();
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.e(TAG, " ## UNAVAIABLE");
                // Any failure to obtain the requested network is reported as INVALID_PASSWORD.
                triggerObservers(ConnectionStatus.INVALID_PASSWORD);
                unregisterCallback();
            }
        };
        registerCallback(request);
    }

    private void registerCallback(NetworkRequest request) {
        // The callback is stored in App before the request is made, so another instance can
        // unregister it.
        App.setNetworkCallback(mNetworkCallback);
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }

    /**
     * Exceptions from unregistering, such as for a callback that was never registered, are logged
     * and swallowed. bindProcessToNetwork(null) runs in every case and restores default routing.
     * Only App's copy is cleared; the field keeps its value.
     */
    private void unregisterCallback() {
        if (mNetworkCallback != null) {
            try {
                App.setNetworkCallback(null);
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                Log.d(TAG, "unregister network callback ok");
            } catch (Exception e) {
                Log.e(TAG, "unregister network callback fail");
            }
        }
        mConnectivityManager.bindProcessToNetwork(null);
    }

    @Override
    public void disconnect() {
        triggerObservers("Disconnecting...");
        unregisterCallback();
    }

    @Override
    public void reconnect() {
        triggerObservers("reconnect");
        mWifiManager.reconnect();
    }

    /**
     * With a null SSID, this reports whether any network is associated (network id not -1). With
     * an SSID, the active network must also be connected, and then the quoted name is compared,
     * e.g. "Lab" matches a getSSID() of "\"Lab\"".
     */
    @Override
    public boolean isWiFiConnected(@Nullable String SSID) {
        Log.e(TAG, "check connessione");

        if (!isWiFiOn())
            return false;

        WifiInfo currentWiFi = mWifiManager.getConnectionInfo();

        if (null == SSID) {

            if (currentWiFi.getNetworkId() != -1)
                return true;
            else
                return false;
        } else {

            NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
            if (null == activeNetwork) {
                return false;
            } else {
                if (!activeNetwork.isConnected()) {
                    return false;
                }
            }
        }

        boolean samestr = String.format("\"%s\"", SSID).equals(currentWiFi.getSSID());
        triggerObservers(" - result: " + samestr);

        return samestr;
    }

    @Override
    public String getCurrentWifiSSID() {

        // Returns the SSID as WifiInfo gives it, including the quotes, or "" when nothing is
        // associated.
        if (isWiFiConnected(null))
            return mWifiManager.getConnectionInfo().getSSID();
        else
            return "";
    }

    @Override
    public String getCurrentWifiBSSID() {

        if (isWiFiConnected(null))
            return mWifiManager.getConnectionInfo().getBSSID();
        else
            return "";

    }

}
