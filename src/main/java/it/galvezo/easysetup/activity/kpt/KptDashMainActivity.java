/*
 * Builds the main instrument dashboard, whose grid buttons open settings, software, sensor, I/O,
 * cleaning, log, data, communication, alarm and service screens. onCreate only sets labels and
 * icons and may show a one-time alert about hidden notifications. On each resume, the factory
 * configuration is reloaded and toggleButtons recomputes every button's enabled state and the
 * highlight of A2 and A3, so availability always reflects the current profile and stored settings.
 * doClick routes each button id to its activity, choosing the RS485 target by instrument kind.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.AppSetting;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.FactoryConfig;

public class KptDashMainActivity extends ActivityDash {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Button A1
        btnA1.setText(R.string.act_kpt_dash_btn_profiles);
        Drawable icoSettings = getResources().getDrawable(R.drawable.ico64_settings);
        btnA1.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings, null, null);
        // Button A2
        btnA2.setText(R.string.act_kpt_dash_btn_app_settings);
        Drawable icoSettings2 = getResources().getDrawable(R.drawable.ico64_settings);
        btnA2.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings2, null, null);
        // Button A3
        btnA3.setText(R.string.act_kpt_dash_btn_sw_manager);
        Drawable icoSettings3 = getResources().getDrawable(R.drawable.ico64_settings);
        btnA3.setCompoundDrawablesWithIntrinsicBounds(null, icoSettings3, null, null);

        // Button B1
        btnB1.setText(R.string.act_kpt_dash_btn_rs485_sensor);
        Drawable icoRs485 = getResources().getDrawable(R.drawable.ico64_sensor);
        btnB1.setCompoundDrawablesWithIntrinsicBounds(null, icoRs485, null, null);
        // This check is provisional: onResume runs after onCreate, and toggleButtons then sets
        // B1's state again from the reloaded configuration and the current profile.
        if (FactoryConfig.getInstance().hasRS485() == false) {
            btnB1.setEnabled(false);
        }
        // Button B2
        btnB2.setText(R.string.act_kpt_dash_btn_pressure_sensor);
        Drawable icoWLevel = getResources().getDrawable(R.drawable.ico64_pressure);
        btnB2.setCompoundDrawablesWithIntrinsicBounds(null, icoWLevel, null, null);
        // Button B3
        btnB3.setText(R.string.act_kpt_dash_btn_input_output);
        Drawable icoPressure = getResources().getDrawable(R.drawable.ico64_input_output);
        btnB3.setCompoundDrawablesWithIntrinsicBounds(null, icoPressure, null, null);

        // Button C1
        btnC1.setText(R.string.act_kpt_dash_btn_cleaning);
        Drawable icoCamera = getResources().getDrawable(R.drawable.ico64_brush);
        btnC1.setCompoundDrawablesWithIntrinsicBounds(null, icoCamera, null, null);
        // Button C2
        btnC2.setText(R.string.act_kpt_dash_btn_logs);
        Drawable icoEvents = getResources().getDrawable(R.drawable.ico64_check_list);
        btnC2.setCompoundDrawablesWithIntrinsicBounds(null, icoEvents, null, null);
        // Button C3
        btnC3.setText(R.string.act_kpt_dash_btn_data);
        Drawable icoData = getResources().getDrawable(R.drawable.ico64_data);
        btnC3.setCompoundDrawablesWithIntrinsicBounds(null, icoData, null, null);

        // Button D1
        btnD1.setText(R.string.act_kpt_dash_btn_communication);
        Drawable icoTotalizator = getResources().getDrawable(R.drawable.ico64_communication);
        btnD1.setCompoundDrawablesWithIntrinsicBounds(null, icoTotalizator, null, null);
        // Button D2
        btnD2.setText(R.string.act_kpt_dash_btn_alarms);
        Drawable icoWebServer = getResources().getDrawable(R.drawable.ico64_alarm);
        btnD2.setCompoundDrawablesWithIntrinsicBounds(null, icoWebServer, null, null);
        // Button D3
        btnD3.setText(R.string.act_kpt_dash_btn_service);
        Drawable icoAdvanced = getResources().getDrawable(R.drawable.ico64_settings);
        btnD3.setCompoundDrawablesWithIntrinsicBounds(null, icoAdvanced, null, null);

        // The app-level flag is set even when the count is zero, so the hidden-notification check
        // runs at most once while the flag stays set; a later count above zero will not trigger
        // the alert when this screen is created again.
        if (App.isHiddenNotificationsAlertDone() == false) {
            if (mInstrumentConnection.getHiddenNotificationCount() > 0) {
                // Mostro un avviso con le notifiche
                showHiddenNotificationAlert();
            }
            // Segnalo che è stato fatto il check e mostrato l'avviso
            App.setHiddenNotificationsAlertDone(true);
        }
    }

    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnA1) {
            startActivity(new Intent(this, KptProfilesActivity.class));
        } else if (id == R.id.btnA2) {
            startActivity(new Intent(this, KptAppSettingsActivity.class));
        } else if (id == R.id.btnA3) {
            startActivity(new Intent(this, KptSoftwareManagerActivity.class));
        } else if (id == R.id.btnB1) {
            // B1 routes by instrument kind: flow instruments open KptRs485Activity and stnd
            // instruments open the Modbus sub-dashboard; if neither check holds, the click does
            // nothing.
            Instrument instrument = mInstrumentConnection.getInstrument();
            if (instrument.isFlow()) {
                startActivity(new Intent(this, KptRs485Activity.class));
            } else if (instrument.isStnd()) {
                startActivity(new Intent(this, KptDashRs485ModbusActivity.class));
            }
        } else if (id == R.id.btnB2) {
            startActivity(new Intent(this, KptPressureActivity.class));
        } else if (id == R.id.btnB3) {
            // I/O goes to a sub-dashboard rather than a single screen, since analog and digital
            // channels are chosen there.
            startActivity(new Intent(this, KptDashInputOutputActivity.class));
        } else if (id == R.id.btnC1) {
            startActivity(new Intent(this, KptCleaningActivity.class));
        } else if (id == R.id.btnC2) {
            startActivity(new Intent(this, KptVarlogActivity.class));
        } else if (id == R.id.btnC3) {
            startActivity(new Intent(this, KptDataRealTimeActivity.class));
        } else if (id == R.id.btnD1) {
            startActivity(new Intent(this, KptDashCommunicationActivity.class));
        } else if (id == R.id.btnD2) {
            startActivity(new Intent(this, KptDashAlarmActivity.class));
        } else if (id == R.id.btnD3) {
            startActivity(new Intent(this, KptDashServiceActivity.class));
        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getNewInstance() is called before toggleButtons so that the FactoryConfig.getInstance()
        // reads made there come after the reload.
        FactoryConfig.getNewInstance();  // (Ri)carico la configurazione dell'istrumento.
        toggleButtons();
    }


    /**
     * Runs on every resume. It sets the backgrounds of A2 and A3 from stored app settings and
     * enables B1 through D3 only when a current profile exists, with B1, B2, B3 and D1 further
     * limited by hardware features. A1 is never changed and stays usable without a profile.
     */
    private void toggleButtons() {
        int btnBackgroundId = getResources().getIdentifier("@drawable/btn_rounded", null, getPackageName());
        int btnBackgroundNewId = getResources().getIdentifier("@drawable/btn_rounded_alert", null, getPackageName());
        Drawable btnBackground = getResources().getDrawable(btnBackgroundId);
        Drawable btnBackgroundNew = getResources().getDrawable(btnBackgroundNewId);

        /* Buttons: */

        // È presente un profilo corrente?
        boolean connected = mInstrumentConnection.getCurrentProfile() != null ? true : false;

        // Button A2: Applicazione
        // Il pulsante è evidenziato in caso di aggiornamenti disponibili
        boolean newUpdates = false;
        // LAST_AVAILABLE_VERSION is parsed as a long and compared with the fixed number below; a
        // larger value puts A2 on the btn_rounded_alert background. A null value or non-numeric
        // text, such as "abc", throws inside the try and is ignored, so A2 stays on the normal
        // background.
        AppSetting availableVersionSetting = App.getAppSettingService().read("LAST_AVAILABLE_VERSION");
        try {
            // Confronto tra il valore memorizzato in configurazione e l'attuale versione
            String availableVersion = availableVersionSetting.getValue();
            long lastVersion = Long.parseLong(availableVersion);
            if (lastVersion > 25080109) {
                newUpdates = true;
            }
        } catch (Exception ex) {}
        if (newUpdates) {
            btnA2.setBackground(getResources().getDrawable(btnBackgroundNewId));
        } else {
            btnA2.setBackground(getResources().getDrawable(btnBackgroundId));
        }

        // Button A3: SW manager
        // Il pulsante è evidenziato in caso di aggiornamenti del software sullo strumento
        if (Boolean.parseBoolean(App.getAppSettingService().read("SW_DOWNLOADS_AVAILABLE").getValue()) == true) {
            // Boolean.parseBoolean returns true only for the text "true" in any letter case, so a
            // null value or any other text keeps A3 on the normal background.
            btnA3.setBackground(getResources().getDrawable(btnBackgroundNewId));
        } else {
            btnA3.setBackground(getResources().getDrawable(btnBackgroundId));
        }

        // Enablement depends on a current profile being set, not on
        // mInstrumentConnection.isConnected().
        boolean enabled = connected ? true : false;  // Speciale

        // Reads the configuration reloaded at the start of onResume.
        FactoryConfig factoryConfig = FactoryConfig.getInstance();

        // Button B1 - RS485: Program / Measures
        btnB1.setEnabled(enabled && factoryConfig.hasRS485());
        // Button B2 - Misure pressione
        btnB2.setEnabled(enabled && factoryConfig.hasPressure());
        // Button B3 - I/O
        btnB3.setEnabled(enabled && (factoryConfig.hasAnalogs() || factoryConfig.hasDigitals()));

        // Button C1 - Cleaning functions
        btnC1.setEnabled(enabled);
        // Button C2 - Log eventi
        btnC2.setEnabled(enabled);
        // Button C3 - Dati
        btnC3.setEnabled(enabled);

        // Button D1 - Comunicazione
        btnD1.setEnabled(enabled && factoryConfig.hasModem()); // Autorizzato solo in caso di modem
        // Button D2 - Allarmi
        btnD2.setEnabled(enabled);
        // Button D3 - Service
        btnD3.setEnabled(enabled);
    }

    private void showHiddenNotificationAlert() {
        // The dialog cannot be cancelled with back or an outside tap, so the user must choose. The
        // positive button opens KptInstrumentInfoActivity with PARAM_SHOW_HIDDEN_NOTIFICATIONS set
        // to true; the negative button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_warning)
                .setMessage("Ci sono delle notifiche nascoste per questo strumento")
                .setCancelable(false)
                .setPositiveButton("Controlla ora", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(KptInstrumentInfoActivity.PARAM_SHOW_HIDDEN_NOTIFICATIONS, true);
                        Intent intent = new Intent(KptDashMainActivity.this, KptInstrumentInfoActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Ignora", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
        ;
        AlertDialog alert = builder.create();
        alert.show();
    }


}
