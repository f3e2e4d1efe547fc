/*
 * Shows the advanced settings file as editable text and writes it back on save. onCreate loads the
 * whole file content from App.getAdvancedSettingsUtil() into one EditText. The save button passes
 * the edited text back to the same utility, and a toast reports whether writeFile returned true.
 */
package it.galvezo.easysetup.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.lib.ActivityBase;
import it.galvezo.easysetup.lib.Utils;

public class AppSettingsIniActivity extends ActivityBase {

    private EditText edtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings_ini);

        edtContent = findViewById(R.id.edtContent);

        String ini = App.getAdvancedSettingsUtil().readFile();
        edtContent.setText(ini);
    }

    /**
     * Click handler for the layout's buttons; ids other than btnBack and btnSave are ignored.
     */
    public void doClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        }
        else if (id == R.id.btnSave) {
            saveSettings();
        }
    }

    private void saveSettings() {
        if (App.getAdvancedSettingsUtil().writeFile(edtContent.getText().toString())) {
            Utils.infoToast(R.string.dialog_done);
        }
        else {
            Utils.infoToast(R.string.dialog_error);
        }
    }
}
