package it.galvezo.easysetup.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ctx is read once when the class is initialised, so App must already provide a context before
 * Utils is first touched.
 */
public class Utils {

    /** Application context */
    private static final Context ctx = App.getContext();


    /**
     * Shows an information toast
     *
     * @param resId Message
     */
    public static void infoToast(final int resId) {
    	toast(ctx.getString(resId), Toast.LENGTH_LONG, R.drawable.ico64_info);
    }

    /**
     * Shows an information toast
     *
     * @param resId Message
     */
    public static void infoToast(final String resId) {
        // In the String overloads the argument is the message text itself, not a resource id.
        toast(resId, Toast.LENGTH_LONG, R.drawable.ico64_info);
    }

    /**
     * Shows an warning toast
     *
     * @param resId Message
     */
    public static void warningToast(final int resId) {
    	toast(ctx.getString(resId), Toast.LENGTH_LONG, R.drawable.ico64_alarm);
    }

    /**
     * Shows an warning toast
     *
     * @param resId Message
     */
    public static void warningToast(final String resId) {
    	toast(resId, Toast.LENGTH_LONG, R.drawable.ico64_alarm);
    }

    /**
     * Shows an error toast
     *
     * @param resId Message
     */
    public static void errorToast(final int resId) {
        toast(ctx.getString(resId), Toast.LENGTH_LONG, R.drawable.ico64_alarm);
    }

    /**
     * Shows an error toast
     *
     * @param resId Message
     */
    public static void errorToast(final String resId) {
        toast(resId, Toast.LENGTH_LONG, R.drawable.ico64_alarm);
    }

    /**
     * Shows an toast
     *
     * @param msg Message
     * @param len Toast length
     * @param imgRes Icon drawable
     */
    private static void toast(final String msg, final int len, final int imgRes) {
    	final Toast toast = Toast.makeText(ctx, msg, len);
    	
    	// Toast style
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
	    	// Custom styling is applied only below Q; from Q onward the default system toast is
	    	// shown.
	    	TextView tView;
	    	View view;
	    	
	    	view = toast.getView();
	    	
	    	tView = view.findViewById(android.R.id.message);
	    	// The text size is in sp, while the paddings below are in pixels.
	    	tView.setTextSize(25);
	    	tView.setTextColor(0xffffffff);
	    	tView.setGravity(Gravity.CENTER);
	    	tView.setCompoundDrawablesWithIntrinsicBounds(imgRes, 0, 0, 0);
	    	tView.setCompoundDrawablePadding(4);
	    	view.setBackgroundColor(Color.rgb(23, 60, 100));
	    	view.setPadding(20, 10, 20, 10);
	    	view.setAlpha(0.9f);
    	}
    	
    	// Show
        toast.show();
    }
    
    /**
     * Get the device id
     * 
     * @param ctx Context
     * @return Device id
     */
    public static String getDeviceId(final Context ctx) {
		// ANDROID_ID can be null and, since Android 8, differs per app signing key and user.
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
    
    /**
     * Parse a date
     * 
     * @param date The date
     * @param separator Date format pattern
     * 
     * @return Date object
     */
    public static Date dateFromString(final String date, final String separator) {
    	// The second argument is the SimpleDateFormat pattern, e.g. "dd/MM/yyyy", parsed in the
    	// default locale and time zone.
    	final DateFormat df = new SimpleDateFormat(separator);
    	Date r = null;

    	try {
			// Comparing on the literal first keeps a null date from throwing. Null, empty or
			// unparsable input returns null.
			if (!"".equals(date) && date != null) {
			    r = df.parse(date);
            }
    	} catch (final ParseException e) {
			e.printStackTrace();
		}

    	return r;
    }

    /**
     * Get app version
     *
     * @return Version code
     */
	public static int getAppVersionCode() {
        // Fixed value that CheckUpdateAppService compares numerically with the server's
        // versionCode, so it must increase with every release.
        return 25080109;
    }

    /**
     * Get app version name
     *
     * @return Version name
     */
    public static String getAppVersionName() {
        // This name is independent of getAppVersionCode, so changing one does not update the
        // other.
        return "1.8.19";
    }
}
