package it.galvezo.easysetup.util.kpt;

import android.location.Location;

import java.util.Locale;

/**
 * Helpers for the GPS position stored in the instrument's GPS_COORD field (an ASCII string of at
 * most 49 characters).
 */
public class GpsUtil {

    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

    /**
     * True when location should replace currentBestLocation: any fix beats none; a fix more than
     * two minutes newer wins and one more than two minutes older loses; otherwise the more accurate
     * wins, a newer one of equal accuracy wins, and a newer one from the same provider wins unless
     * it is over 200 m less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Decimal degrees "latitude,longitude" with 6 decimals and a dot as decimal separator, e.g.
     * "45.464211,9.191383". Null gives "".
     */
    public static String convert(Location location) {
        if (location == null) {
            return "";
        }
        return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
