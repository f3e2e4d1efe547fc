package it.galvezo.easysetup.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.stubs.InstrumentStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's side of the instrument jobs, as Robolectric's shadows play it: the app's permissions
 * granted, Wi-Fi and the GPS provider on, the access points in range (each with its passphrase),
 * the network the phone is on, and the answers to the app's network requests (joined when the
 * request's passphrase is the network's, unavailable otherwise). The instrument's address on its
 * network is this machine's loopback, where its stand-in listens. A new radio also starts the app's
 * link state fresh, as a new process would (Robolectric keeps static singletons between tests).
 */
public class WifiRadio {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final Map<String, InstrumentStandIn> inRange = new LinkedHashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private ConnectivityManager.NetworkCallback joinedBy;
    private String joinedWith;

    public WifiRadio() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        wifi.setWifiEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        leave();
    }

    /** Puts an instrument's access point in range; the app reaches the instrument at the stand-in's address. */
    public WifiRadio inRange(InstrumentStandIn instrument) {
        inRange.put(instrument.ssid, instrument);
        List<ScanResult> results = new ArrayList<>();
        for (InstrumentStandIn i : inRange.values()) {
            results.add(ShadowScanResult.newInstance(i.ssid, i.bssid(), "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(results);
        InstrumentConnection.getInstance().setAddress(instrument.address());
        InstrumentConnection.getInstance().setPort(instrument.port());
        return this;
    }

    /** The phone is on that network (as when joined from the system settings). */
    public void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(inRange.get(ssid).bssid());
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        joinedWith = inRange.get(ssid).wifiPassword;
    }

    public void leave() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        joinedBy = null;
    }

    /**
     * Answers the app's new network requests, and leaves the network whose request the app has
     * released, or whose access point came back from a reboot under another SSID or passphrase
     * (the scans then find it under its new SSID).
     */
    public void serve() {
        String on = wifi.getConnectionInfo().getSSID().replace("\"", "");
        InstrumentStandIn ap = inRange.get(on);
        if (ap != null && !(ap.ssid.equals(on) && ap.wifiPassword.equals(joinedWith))) {
            ConnectivityManager.NetworkCallback by = joinedBy;
            leave();
            if (by != null) by.onLost(ShadowNetwork.newInstance(1));
        }
        for (InstrumentStandIn i : new ArrayList<>(inRange.values())) {
            if (!inRange.containsKey(i.ssid)) {
                inRange.values().remove(i);
                inRange(i);
            }
        }
        Map<ConnectivityManager.NetworkCallback, Object> registered =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        if (joinedBy != null && !registered.containsKey(joinedBy)) {
            leave();
        }
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> e : new ArrayList<>(registered.entrySet())) {
            NetworkRequest request = ReflectionHelpers.getField(e.getValue(), "request");
            if (answered.contains(e.getKey()) || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
                continue;
            }
            answered.add(e.getKey());
            WifiNetworkSpecifier spec = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            String ssid = spec.ssidPatternMatcher.getPath();
            InstrumentStandIn instrument = inRange.get(ssid);
            if (instrument != null && ("\"" + instrument.wifiPassword + "\"").equals(spec.wifiConfiguration.preSharedKey)) {
                join(ssid);
                joinedBy = e.getKey();
                e.getKey().onAvailable(ShadowNetwork.newInstance(1));
            } else {
                e.getKey().onUnavailable();
            }
        }
    }

    /** A GPS fix, as the provider reports it. */
    public void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(3);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(fix);
    }

    /**
     * Lets the phone run until done: the radio answers, the main looper's time passes, and the
     * app's background exchanges take their real time. Fails after timeoutSeconds of real time.
     */
    public void runUntil(Phone phone, BooleanSupplier done, int timeoutSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutSeconds + " s");
            }
            serve();
            phone.idle(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
