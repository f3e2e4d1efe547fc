/*
 * Drives an instrument alarm dashboard where one button row opens the alarm thresholds and users
 * screens and others download the sent-message event log or reset alarms on the connected
 * instrument. A download first clears the paging state and checks storage access, then sends
 * repeated REQ_SMS_FROM_IND requests whose replies arrive in onProcessFinish, each reply appending
 * lines and moving the start index forward until the instrument reports no more lines or the index
 * passes 255. The collected text is then written by writeToFile, which sets mEventsSaved for the
 * final dialog. A reset asks for confirmation, sends CMD_RESET_ALARMS and expects CMD_OK back.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.HexUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KptDashAlarmActivity extends ActivityDash implements AsyncManager
{
    private final String TAG = "DASH_ALARM";
    /**
     * Request ids passed to sendInstrumentPacket and matched again in onProcessFinish to tell the
     * two reply kinds apart.
     */
    private final int REQUEST_RECEIVE_LINE = 206;
    private final int REQUEST_RESET_ALARMS = 207;

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult to resume a
     * download after the user answers a storage permission prompt.
     */
    private final int REQUEST_PERMISSION = 654;
    private final int REQUEST_FULL_ACCESS = 655;
    /**
     * Runtime storage permissions checked and requested only on API level 29 and lower.
     */
    private final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };


    /**
     * Number of event lines received so far in the current download; it is also the start index
     * sent in the next request.
     */
    private int mEventStartIndex;
    /**
     * Line separator used both to detect that a reply carries events and to count how many lines
     * it held.
     */
    private final String mEventTerminator = "\n";
    /**
     * Raw reply text accumulated across pages, terminators included, and written to the file in
     * one go at the end.
     */
    private String mEventsLog;
    /**
     * Consecutive failed event requests; reset to zero by any successful reply.
     */
    private int mErrorCounter;
    /**
     * Set by writeToFile: true only when the events file was written and closed.
     */
    private boolean mEventsSaved;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /***********************************************************************
         ******** BUTTONS SETTINGS
         **********************************************************************/
        // --------- upper row ---------
        btnA1.setText(R.string.btn_go_back);
        // The drawable is placed in the top slot so each icon sits above its button label.
        Drawable drawable = getResources().getDrawable(R.drawable.ico64_arrow_left);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        btnA2.setVisibility(View.INVISIBLE);
        btnA3.setVisibility(View.INVISIBLE);

        // --------- medium row ---------
        btnB1.setText(R.string.act_kpt_dash_btn_thresholds);
        drawable = getResources().getDrawable(R.drawable.ico64_alarm);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnB2.setText(R.string.act_kpt_dash_btn_users);
        drawable = getResources().getDrawable(R.drawable.ico64_user);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        btnB3.setText(R.string.act_kpt_dash_btn_download_sended_sms);
        drawable = getResources().getDrawable(R.drawable.ico64_download);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        // --------- lower row ---------
        btnC1.setText(R.string.act_kpt_dash_btn_reset_alarms);
        drawable = getResources().getDrawable(R.drawable.ico64_refresh);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        btnC2.setVisibility(View.INVISIBLE);
        btnC3.setVisibility(View.INVISIBLE);

        // --------- bottom row ---------
        btnD1.setVisibility(View.INVISIBLE);
        btnD2.setVisibility(View.INVISIBLE);
        btnD3.setVisibility(View.INVISIBLE);


        // Enables or disables the instrument-dependent buttons according to the connection state
        // at start-up.
        updateConnectionGui();
    }


    @Override
    protected void updateConnectionGui()
    {
        super.updateConnectionGui();

        // Only the download and reset buttons need a live instrument; the thresholds and users
        // buttons open other screens and stay enabled.
        boolean isConnected = mInstrumentConnection.isConnected();

        btnB3.setEnabled(isConnected);
        btnC1.setEnabled(isConnected);
    }


    public void doClick(View view)
    {
        // Dispatches on the id of the clicked view; any id not listed here shows a not-managed
        // error toast.
        final int viewId = view.getId();

        if(viewId == R.id.btnA1)                                    // ---------- go back
        {
            finish();
        }
        else if(viewId == R.id.btnB1)                               // ---------- goto alarm thresholds
        {
            Intent i = new Intent(this, KptAlarmsActivity.class);
            startActivity(i);
        }
        else if(viewId == R.id.btnB2)                               // ---------- goto used phones/user
        {
            Intent i = new Intent(this, KptAlarmUsersActivity.class);
            startActivity(i);
        }
        else if(viewId == R.id.btnB3)                               // ---------- download events
        {
            downloadEvents();
        }
        else if(viewId == R.id.btnC1)                               // ---------- reset alarms
        {
            resetAlarms();
        }
        else
        {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }


    /*
     *  downloadEvents
     *
     *  start event download
     */
    private void downloadEvents()
    {
        // Paging state is cleared before the permission check so a new download always restarts
        // from index zero with an empty log, even after an earlier partial one.
        mEventStartIndex = 0;
        mEventsLog = "";
        mErrorCounter = 0;

        // ---------- check storage permission ----------
        if(Build.VERSION.SDK_INT <= 29)
        {
            boolean permissionGranted = true;
            for(int i = 0; i < PERMISSIONS.length && permissionGranted; i++)
            {
                if(checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                    permissionGranted = false;
            }

            if(permissionGranted)
            {
                // permission granted
                mWaitDialog.show(R.string.msg_sending_request);
                doDownloadEvents();
            }
            else
            {
                // permission not granted
                requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
            }
        }
        else
        {
            // check for MANAGE_EXTERNAL_STORAGE
            if(Environment.isExternalStorageManager())
            {
                // permission granted
                mWaitDialog.show(R.string.msg_sending_request);
                doDownloadEvents();
            }
            else
            {
                // Without all-files access the download does not start here; it resumes from
                // onActivityResult once the user returns from the settings screen.
                showFileAccessPermissionDialog();
            }
        }
    }


    /*
     * showFileAccessPermissionDialog
     *
     * Notifies the user requesting to set "allow access to manage all files" permission
     *
     */
    private void showFileAccessPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_info)
                .setMessage(R.string.act_file_folder_picker_msg_needs_file_access_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int idx)
                    {
                        try
                        {
                            // The URI built here is replaced below by setData with one built from
                            // the running package name, so the settings screen opens for this app.
                            Uri uri = Uri.parse("package:it.galvezo.easysetup");

                            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));

                            startActivityForResult(i, REQUEST_FULL_ACCESS);
                        }
                        catch (Exception e)
                        {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(i, REQUEST_FULL_ACCESS);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /*
     *  doDownloadEvents
     *
     *  download events
     */
    private void doDownloadEvents()
    {
        // Sends a single page request; the reply is handled in onProcessFinish, which calls back
        // here for the next page or for a retry.
        final int requestId = REQUEST_RECEIVE_LINE;
        final Operation operation = Operation.REQ_SMS_FROM_IND;
        // The request body is four bytes holding the current start index, e.g. index 3 becomes the
        // bytes 03 00 00 00 after the little endian swap.
        Structure requestData = new RawStruct(4);

        try
        {
            // set DATA field value, swap bytes to send data little endian
            requestData.setValue("DATA", HexUtil.littleEndian(HexUtil.longToByteArray(mEventStartIndex, 4)), null);
        }
        catch(Exception e)
        {
            // If setting the value fails, the exception is only printed and the packet is still
            // sent.
            e.printStackTrace();
        }

        sendInstrumentPacket(requestId, operation, requestData, null);
    }


    /*
     *  resetAlarms
     *
     *  send reset alarms command packet
     */
    private void resetAlarms()
    {
        // ---------- ask for confirmation ----------
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_dash_alarm_msg_confirm_reset_alarms)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int idx)
                    {
                        doResetAlarms();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int idx)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /*
     *  doResetAlarms
     *
     *  send reset alarms packet
     */
    private void doResetAlarms()
    {
        final int requestId = REQUEST_RESET_ALARMS;
        final Operation operation = Operation.CMD_RESET_ALARMS;
        EmptyStruct structure = new EmptyStruct();

        // The wait dialog text changes from sending to waiting once the packet has been handed
        // off; onProcessFinish hides it when the reply comes in.
        mWaitDialog.show(R.string.msg_sending_request);
        sendInstrumentPacket(requestId, operation, structure, null);

        mWaitDialog.show(R.string.msg_waiting_response);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        if(requestCode == REQUEST_PERMISSION)
        {
            boolean permissionGranted = true;
            // A result array whose length differs from the requested permissions, such as an empty
            // one from an interrupted request, counts as denied.
            if(grantResults.length == PERMISSIONS.length)
            {
                for (int i = 0; i < PERMISSIONS.length && permissionGranted; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                }
            }
            else
            {
                permissionGranted = false;
            }

            if(permissionGranted)
                doDownloadEvents();      // permission granted, proceed
            else
                makeAlertDialog(R.string.dialog_error, "ERR 15 - Storage access permission not given");  // permission denied, show error dialog
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen opened by showFileAccessPermissionDialog starts the
        // download only if all-files access is now granted.
        if(requestCode == REQUEST_FULL_ACCESS)
        {
            // The API level is checked again because isExternalStorageManager exists only from API
            // 30; on older levels this request code leads to the error dialog.
            if(Build.VERSION.SDK_INT > 29 && Environment.isExternalStorageManager())
            {
                mWaitDialog.show(R.string.msg_sending_request);
                doDownloadEvents();
            }
            else
                makeAlertDialog(R.string.dialog_error, "ERR 15 - Storage access permission not given");
        }
    }


    @Override
    public void onProcessFinish(AsyncResponse response, int requestId)
    {
        // The base class handles the reply first, before the per-request handling below.
        super.onProcessFinish(response, requestId);

        switch(requestId)
        {
            /*
             ******************** RESET ALARMS REPLY ********************/
            case REQUEST_RESET_ALARMS:
            {
                // A transport error ends the reset flow at once with an error dialog; unlike event
                // paging, it is not retried.
                if(response.isError())
                {
                    // an error occurred during requests
                    mWaitDialog.hide();
                    makeAlertDialog(  R.string.err_general,
                                     R.string.err_instrument_response  );
                    break;
                }

                // A reply without error carries an InstrumentPacket, and only a CMD_OK operation
                // counts as a successful reset.
                InstrumentPacket ip = (InstrumentPacket) response.getData();
                if(ip.getOperation() == Operation.CMD_OK)
                {
                    mWaitDialog.hide();
                    Utils.infoToast(R.string.msg_done);
                }
                else
                {
                    mWaitDialog.hide();
                    makeAlertDialog(  R.string.dialog_warning,
                                      R.string.err_instrument_response  );
                }

                break;
            }


            /*
             ******************** EVENT DOWNLOAD REPLY ********************/
            case REQUEST_RECEIVE_LINE:
            {
                // Failed page requests are retried with the same start index: errors one to five
                // resend, the sixth in a row stops the download and shows an error.
                if (response.isError())
                {
                    // an error occurred during requests
                    mErrorCounter++;
                    if (mErrorCounter > 5)
                    {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.err_general,
                                R.string.err_instrument_response);
                    }
                    else
                    {
                        doDownloadEvents();
                    }
                    break;
                }

                mErrorCounter = 0;

                InstrumentPacket ip = (InstrumentPacket) response.getData();
                Operation op = ip.getOperation();
                if(op == Operation.MSG_GET_SMS_IND)
                {
                    // The reply structure bytes are turned into text so lines can be found by the
                    // newline terminator.
                    String eventsStruct = HexUtil.byteArrayToString(ip.getStructure().getBytes());
                    if (eventsStruct.contains(mEventTerminator))    // got some line
                    {
                        // Trailing empty strings are dropped by split, so a page of "a\nb\n"
                        // counts as two lines, as does "a\nb".
                        String [] eventsLines = eventsStruct.split(mEventTerminator);

                        // The whole reply text is kept, not the split lines, so terminators stay
                        // in the saved log.
                        mEventsLog += eventsStruct;

                        int eventsCount = eventsLines.length;
                        // The start index moves forward by the lines just received, e.g. two pages
                        // of 100 and 120 lines bring it to 220 and trigger one more request.
                        mEventStartIndex += eventsCount;
                        // Paging stops once the index passes 255; continuing to 220 + 40 = 260
                        // would save right away instead of asking again.
                        if (mEventStartIndex <= 255)
                            doDownloadEvents();
                        else
                        {
                            // ---------- save log to file ----------
                            writeToFile(mEventsLog);

                            mWaitDialog.hide();
                            if (mEventsSaved)
                                makeAlertDialog( R.string.dialog_info,
                                                 R.string.act_kpt_dash_alarm_msg_saved);
                            else
                                makeAlertDialog( R.string.dialog_error,
                                                 R.string.err_general);
                        }
                    }
                    else    // TERMINATOR not found --> No Event Requested or EOF
                    {
                        // A reply without any terminator means there is nothing more to read: on
                        // the first page there were no events at all, later it marks the end of
                        // the log.
                        if (mEventStartIndex == 0)  // Start from zero and terminator not found --> no events to download
                        {
                            mWaitDialog.hide();
                            makeAlertDialog( R.string.dialog_info,
                                             R.string.act_kpt_dash_alarm_msg_no_events );
                        }
                        else    // Start not from zero and terminator not found --> EOF reached
                        {
                            // The lines gathered so far are saved and the dialog reports whether
                            // writeToFile set mEventsSaved.
                            writeToFile(mEventsLog);

                            mWaitDialog.hide();
                            if (mEventsSaved)
                                makeAlertDialog( R.string.dialog_info,
                                                 R.string.act_kpt_dash_alarm_msg_saved);
                            else
                                makeAlertDialog( R.string.dialog_error,
                                                 R.string.err_general);
                        }
                    }
                }
                else
                {
                    // received a not managed reply packet
                    mWaitDialog.hide();
                    makeAlertDialog( R.string.dialog_warning,
                                     R.string.err_instrument_response  );
                }

                break;
            }
        }
    }


    @Override
    public void onProcessUpdate(int requestId, Object... progress)
    {
        // No extra handling beyond the base class for progress updates or cancelled requests.
        super.onProcessUpdate(requestId, progress);
    }


    @Override
    public void onProcessCancelled(int requestId)
    {
        super.onProcessCancelled(requestId);
    }


    /*
     *  writeToFile
     *
     *  saves events to a file on storage path
     */
    private void writeToFile(String content)
    {
        // The target folder comes from the EXPORT_FOLDER_PATH app setting; only the last folder
        // level is created if missing, since mkdir does not create parents.
        String destPath = new AppSettingService(getApplicationContext())
                            .read("EXPORT_FOLDER_PATH")
                            .getValue();

        File myExternalFile = new File(destPath);

        if(!myExternalFile.exists())
            myExternalFile.mkdir();

        // The timestamp has minute resolution, so two saves within the same minute give the same
        // name, and the second replaces the first because the writer opens with append set to
        // false.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String timestamp = s.format(new Date());

        String filename = "LogSms_";
        String rawPlantName = "";

        String idInstrument = mInstrumentConnection.getIdInstrumentAsString();

        try
        {
            // The plant name is read from the general configuration of the current profile; if
            // that fails it stays empty, giving a name like LogSms__<id>_<timestamp>.txt.
            rawPlantName = (String) ((GeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(ProfileService.AvailableStructs.CFG_GENERAL)).getValue("PLANT_NAME");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        filename += rawPlantName + "_" + idInstrument + "_" + timestamp + ".txt";
        String path =  myExternalFile.toString() + "/" + filename;

        if (!myExternalFile.exists())
            myExternalFile.mkdir();

        File newFile = null;
        // Cleared before writing and set only after the writer has flushed and closed, so any
        // exception leaves it false.
        mEventsSaved = false;
        try
        {
            newFile = new File(myExternalFile, filename);
            FileWriter writer = new FileWriter(newFile, false);
            try
            {
                writer.append(content);
                writer.flush();
            }
            finally
            {
                // Closing in finally releases the file even when append or flush throws.
                writer.close();
            }
            mEventsSaved = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The media scan runs whenever the File object was created, even when writing failed, so
        // the file can show up to other apps browsing storage.
        if(newFile != null)
            MediaScannerConnection.scanFile(getApplicationContext(),new String[]{newFile.getAbsolutePath()}, null, null);
    }
}
