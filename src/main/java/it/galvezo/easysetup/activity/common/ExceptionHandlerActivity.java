/*
 * Displays a crash report passed in through the launching intent and lets the user save it as a
 * text file or return to the dashboard. onCreate reinstalls ExceptionHandler as the default
 * handler, so a crash inside this screen goes through the same path. It also keeps the report
 * string in mErrorReport for later saving. On API 23 and above, saving first checks the external
 * storage write permission. If that permission is missing, the answer arrives in
 * onRequestPermissionsResult, which then performs the same write as the direct path.
 */
package it.galvezo.easysetup.activity.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.core.exception.ExceptionHandler;
import it.galvezo.easysetup.lib.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity per la gestione delle eccezioni
 */
public class ExceptionHandlerActivity extends Activity {
    /**
     * Intent extra key under which the report text is expected; onCreate reads it through
     * getExtras(), so the launching intent must carry an extras bundle.
     */
    public static String PARAM_ERROR = "error_report";

    private String mErrorReport;
    private TextView txtErrorLog;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 550;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // associa il ExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_exception_handler);

        txtErrorLog = (TextView) findViewById(R.id.txtErrorLog);

        mErrorReport = getIntent().getExtras().getString(PARAM_ERROR);
        txtErrorLog.setText(mErrorReport);
    }

    public void goToDashboard(View view) {
        Intent _intent = new Intent(this, KptDashMainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the current task, this screen included, so
        // pressing back from the dashboard does not return to the crash report.
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(_intent);
    }

    public void doClick(View v) {
        // Only btnF2 is handled here; any other view routed to this handler shows a not-managed
        // toast.
        if (v.getId() == R.id.btnF2) {
            saveErrorData();
        }
        else {
            Utils.errorToast(getString(R.string.dialog_not_managed));
        }
    }

    private void saveErrorData() {
        if (Build.VERSION.SDK_INT >= 23) {
            // richiesta del permesso di accesso alla memoria esterna se necessario
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, REQUEST_PERMISSION);
            }
            else {
                doSaveErrorData();
            }
        }
        else {
            doSaveErrorData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // Only the first grant result decides; a denial is just logged and no file is
                // written.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permesso ok
                    doSaveErrorData();
                } else {
                    // permesso negato
                    Log.e("ZZZ", "Permesso negato");
                }
            }
        }
    }

    private void doSaveErrorData() {
        // gestione del salvataggio file crash
        Date currentTime = Calendar.getInstance().getTime();
        // The name has minute precision, crash_report_dd_MM_yyyy_HH_mm.txt, so two saves within
        // the same minute use the same path and the second FileOutputStream, opened without
        // append, replaces the first file.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
        FileOutputStream fos;
        try {
            // App-specific documents folder on external storage; mkdir creates it when it is
            // absent.
            File logFolder = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (!logFolder.exists()) {
                logFolder.mkdir();
            }

            String logFilePath =
                    logFolder.toString()
                    + File.separator
                    + "crash_report_"
                    + sdf.format(currentTime)
                    + ".txt";
            fos = new FileOutputStream(logFilePath);
            try {
                fos.write(mErrorReport.getBytes());
                fos.flush();
            } finally {
                // close runs in finally so the stream is released even if write or flush throws;
                // that IOException still reaches the outer catch and shows the error toast.
                fos.close();
            }
            Utils.infoToast(R.string.msg_file_saved);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.errorToast(R.string.msg_saving_error);
        }
    }
}
