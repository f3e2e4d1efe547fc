package it.galvezo.easysetup.core.exception;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import it.galvezo.easysetup.activity.common.ExceptionHandlerActivity;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Exception-handler class for the unhandled exceptions of the app. Collects debug info and
 * passes it to a special Activity ExceptionHandlerActivity
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Used only to start the report activity from the crashing thread.
	 */
	private final Activity mContext;

	private StringBuilder mErrorReport;


	public ExceptionHandler(Activity context) {
		this.mContext = context;
	}


	/**
	 * Builds the report, starts the report activity, then ends the process. It never returns
	 * normally, so the default handler is not reached.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		final StringWriter stackTrace = new StringWriter();

		// Get some info for debugging
		InstrumentConnection instrumentConnection = InstrumentConnection.getInstance();
		// Null instrument data is replaced with placeholders, so building the report does not
		// throw a second time.
		String instrumentLabel = instrumentConnection.getInstrument() == null ? "not connected" : instrumentConnection.getInstrument().getLabel();
		String fwMnemonic = instrumentConnection.getFwInfo() == null ? "not applicable" : instrumentConnection.getFwInfo().getMnemonic();
		// An empty id string is reported as "not applicable".
		String idInstrument = "".equals(instrumentConnection.getIdInstrumentAsString()) ? "not applicable" : instrumentConnection.getIdInstrumentAsString();

		// Get the stack-trace
		exception.printStackTrace(new PrintWriter(stackTrace));

		// Builds the error report
		mErrorReport = new StringBuilder();
		mErrorReport.append("*** FATAL ERROR ***");
		mErrorReport.append("\n       Date: " + new Date().toString());

		mErrorReport.append("\n\n*** DEVICE ***");
		mErrorReport.append("\n      Brand: " + Build.BRAND);
		mErrorReport.append("\n     Device: " + Build.DEVICE);
		mErrorReport.append("\n      Model: " + Build.MODEL);
		mErrorReport.append("\n         Id: " + Build.ID);
		mErrorReport.append("\n    Product: " + Build.PRODUCT);

		mErrorReport.append("\n\n*** ANDROID ***");
		mErrorReport.append("\n        SDK: " + Build.VERSION.SDK_INT);
		mErrorReport.append("\n    Release: " + Build.VERSION.RELEASE);
		mErrorReport.append("\nIncremental: " + Build.VERSION.INCREMENTAL);

		mErrorReport.append("\n\n*** APP ***");
		// These literals must match the version code in App.
		mErrorReport.append("\n    Version: 1.8.19");
		mErrorReport.append("\n    Release: 25080109");
		mErrorReport.append("\n DB Version: " + String.valueOf(DBManager.DATABASE_VERSION));

		mErrorReport.append("\n\n*** INSTRUMENT ***");
		mErrorReport.append("\n      Model: " + instrumentLabel);
		mErrorReport.append("\n         FW: " + fwMnemonic);
		mErrorReport.append("\n         ID: " + idInstrument);

		mErrorReport.append("\n\n*** DETAILS ***");
		mErrorReport.append("\n" + stackTrace.toString());

		// Pass the error report to the Exception handler activity
		Bundle bundle = new Bundle();
		Intent intent = new Intent(mContext, ExceptionHandlerActivity.class);
		// NEW_TASK is required when starting from a non-UI thread. CLEAR_TASK drops the crashed
		// activities, so the report screen starts in a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		bundle.putString(ExceptionHandlerActivity.PARAM_ERROR, mErrorReport.toString());
		intent.putExtras(bundle);
		mContext.startActivity(intent);

		// Kill this crashed app and its afterwards shown childs avoiding the alert from Android
		// about the crashed app
		android.os.Process.killProcess(android.os.Process.myPid());
		// Reached only if killProcess returns. It ensures that the process ends.
		System.exit(10);
	}

}
