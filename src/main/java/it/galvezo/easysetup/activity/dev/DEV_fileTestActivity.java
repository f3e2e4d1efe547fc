/*
 * Provides a developer screen for checking file access. The write button opens
 * FileFolderPickerActivity to choose a folder, then writes a fixed text file there. The read
 * button opens the same picker to choose a file, then shows its contents in a toast. Both picker
 * results return through onActivityResult, told apart by request code, with the chosen path in the
 * "data" extra. A granted permission result starts the folder pick again.
 */
package it.galvezo.easysetup.activity.dev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.lib.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DEV_fileTestActivity extends Activity {
    /**
     * REQUEST_PERMISSION is matched in the permission callback; the two ACTION codes tell the
     * picker results apart in onActivityResult.
     */
    private final int REQUEST_PERMISSION = 550;
    private final int ACTION_WRITE_FILE = 1000;
    private final int ACTION_READ_FILE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_file_test);
    }

    /**
     * From view (onClick)
     */
    public void doClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnWriteFile:
                selectWritePosition();
                break;
            case R.id.btnReadFile:
                selectFile();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // An empty result array, which Android gives when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectWritePosition();
                } else {
                    Utils.errorToast("Permesso negato");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including backing out of the picker, shows the error toast
        // whatever the request code; an OK result with an unknown code is ignored.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case ACTION_WRITE_FILE:
                    Bundle extras = data.getExtras();
                    // For this request the picker's "data" extra holds the chosen folder.
                    String fullPath = extras.getString("data");

                    writeFile(fullPath);
                    break;

                case ACTION_READ_FILE:
                    Bundle extras2 = data.getExtras();
                    // For the read request the same extra holds the chosen file's full path.
                    String fullPath2 = extras2.getString("data");

                    readFile(fullPath2);
                    break;
                default:
                    break;
            }
        else {
            Utils.errorToast("Selezione non valida");
        }
    }

    // METHODS

    private void selectWritePosition() {
        Intent intent = new Intent(this, FileFolderPickerActivity.class);
        startActivityForResult(intent, ACTION_WRITE_FILE);
    }

    /**
     * Write a text file in given folder
     *
     * @param folder destination folder
     */
    private void writeFile(String folder) {
        String fileName = "dummy-data.txt";
        String data = "Questo indica che l'app \u00e8 in grado di scrivere un file";
        try {
            // Joins folder and name; FileOutputStream without append truncates any existing file
            // of that name.
            File file = new File(folder, fileName);
            FileOutputStream outputStream = new FileOutputStream(file);

            OutputStreamWriter myOutWriter = new OutputStreamWriter(outputStream);
            try {
                myOutWriter.write(data);
            } finally {
                // Closing the writer flushes its buffered characters and closes the underlying
                // file stream too, even when write throws.
                myOutWriter.close();
            }
            Utils.infoToast("File write success");
        } catch (IOException e) {
            Utils.errorToast("File write failed: " + e.toString());
        }
    }

    private void selectFile() {
        Intent intent = new Intent(this, FileFolderPickerActivity.class);
        // Same picker as the write flow, with pickFiles set to true.
        intent.putExtra("pickFiles", true);
        startActivityForResult(intent, ACTION_READ_FILE);
    }

    private void readFile(String fullPath) {
        Log.e("TAG", fullPath);
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(fullPath);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // Each line is prefixed with a newline, so the result starts with one: lines "a"
                // and "b" give "\na\nb". readLine strips the original line endings.
                stringBuilder.append("\n").append(receiveString);
            }

            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Utils.errorToast("File not found: " + e.toString());

        } catch (IOException e) {
            Utils.errorToast("Can not read file: " + e.toString());
        }

        // Runs even after an error toast; in that case ret is still "", so the toast shows no
        // content.
        Utils.infoToast("File letto: " + ret);
    }
}
