/*
 * Lists the modbus probes stored in the current profile's probe structure and lets the user act on
 * each one. Each time the screen resumes, initSavedProbes reads the six PROBE slots, keeps the
 * occupied ones as SavedModbusProbe entries, and loads them into the wizard session shared through
 * App, together with the matching probe combination. Tapping a row opens its context menu. The
 * menu actions store the row index in that session and then start the var-log, installation or
 * tools screen, or ask whether to delete the probe. Deletion moves the remaining probes into the
 * first slots, writes the modbus and probe structures back to the profile, saves it and rebuilds
 * the list.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardProbesActivity;
import it.galvezo.easysetup.activity.kpt.wizard.KptRs485ModbusWizardVarLogActivity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.ToolsValeportType804Activity;
import it.galvezo.easysetup.activity.kpt.wizard.valeportType804.WizardValeportType804InitActivity;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.ModbusProbe;
import it.galvezo.easysetup.dao.bean.ModbusProbeCombination;
import it.galvezo.easysetup.dao.bean.ModbusProbeWizardSession;
import it.galvezo.easysetup.dao.bean.SavedModbusProbe;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbeStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbesStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.adapter.SavedModbusProbeArrayAdapter;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeHelper;
import it.galvezo.easysetup.util.integration.modbus.ModbusProbeJsonParser;

import java.util.ArrayList;

/**
 * Impostazioni delle sonde modbus su RS485.
 * E' possibile impostare fino a 6 sonde.
 */
public class KptRs485ModbusProbesActivity extends ActivityConfig {


    /**
     * Indicatore dell'azione ACTION_PROBE_INFO.
     */
    private final int ACTION_PROBE_INFO = 1;

    /**
     * Indicatore dell'azione ACTION_PROBE_SLAVE_ID.
     */
    private final int ACTION_PROBE_SLAVE_ID = 2;

    /**
     * Indicatore dell'azione ACTION_PROBE_NAME.
     */
    private final int ACTION_PROBE_NAME = 3;

    /**
     * Indicatore dell'azione ACTION_PROBE_VAR_LOG.
     */
    private final int ACTION_PROBE_VAR_LOG = 4;

    /**
     * Indicatore dell'azione ACTION_PROBE_INSTALLATION.
     */
    private final int ACTION_PROBE_INSTALLATION = 5;

    /**
     * Indicatore dell'azione ACTION_INSTRUMENTS.
     */
    private final int ACTION_INSTRUMENTS = 6;

    /**
     * Indicatore dell'azione ACTION_PROBE_DELETE.
     */
    private final int ACTION_PROBE_DELETE = 7;

    /**
     * Controllo contenente l'informazione che non ci sono sonde configurate.
     */
    private TextView txtNoProbes;

    /**
     * Lista delle sonde modbus salvate.
     */
    private ListView lstProbes;

    /**
     * Sonde modbus salvate.
     */
    private ArrayList<SavedModbusProbe> mSavedModbusProbes;

    /**
     * Dati sessione wizard di configurazione sonde modbus.
     */
    private ModbusProbeWizardSession mModbusProbeWizardSession;

    /**
     * Dati combinazione sonde modbus.
     */
    private ModbusProbeCombination mModbusProbeCombination;

    /**
     * Indice della struttura gestita delle sonde modbus.
     */
    private int mProbeStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_rs485_modbus_probes);
        txtNoProbes = (TextView) findViewById(R.id.txtNoProbes);
        lstProbes = (ListView) findViewById(R.id.lstProbes);

        // The combination singleton is fetched once here. initSavedProbes uses it on every resume
        // to look up the combination formed by the saved probes.
        mModbusProbeCombination = ModbusProbeCombination.getInstance();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so that changes made by the screens started from
        // here are shown. This call also assigns mModbusProbeWizardSession, which doClick and
        // onContextItemSelected use.
        initSavedProbes();
    }

    /**
     * Left empty: no field on this screen is copied into the structures.
     */
    @Override
    protected void updateDataFromFields() throws Exception {

    }

    /**
     * Left empty: no field on this screen is filled from the structures.
     */
    @Override
    protected void updateFieldsFromData() {

    }

    /**
     * Scatenante dal click sui pulsanti in pagina.
     * Se viene cliccato il pulsante per la configurazione guidata, viene avviato il wizard
     * di configurazione delle sonde da zero.
     *
     * @param view Pulsante cliccato.
     */
    public void doClick(View view) {

        // Scratch mode makes the wizard configure probes from the beginning. initSavedProbes puts
        // the session back into edit mode on the next resume, so scratch mode lasts only for this
        // wizard run.
        if (view.getId() == R.id.btnWizard) {
            mModbusProbeWizardSession.setWizardMode(ModbusProbeWizardSession.WizardMode.WIZARD_MODE_SCRATCH);
            Intent intent = new Intent(this, KptRs485ModbusWizardProbesActivity.class);
            this.startActivity(intent);
        } else {
            // Any other clickable view that routes here only gets a not-managed error.
            Utils.errorToast(R.string.dialog_not_managed);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is built only for the probe list. The item ids are the ACTION_ constants that
        // onContextItemSelected switches on.
        if (v.getId() == R.id.lstProbes) {
            menu.setHeaderTitle(R.string.act_kpt_profiles_dlg_available_actions);
            menu.add(Menu.NONE, ACTION_PROBE_VAR_LOG, Menu.NONE, R.string.act_kpt_rs485_modbus_probes_btn_edit_var_log);
            menu.add(Menu.NONE, ACTION_PROBE_INSTALLATION, Menu.NONE, R.string.act_kpt_rs485_modbus_probes_btn_installation_settings);
            menu.add(Menu.NONE, ACTION_INSTRUMENTS, Menu.NONE, R.string.act_kpt_rs485_modbus_probes_btn_tools);
            menu.add(Menu.NONE, ACTION_PROBE_DELETE, Menu.NONE, R.string.act_kpt_rs485_modbus_probes_btn_delete);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position indexes mSavedModbusProbes directly because the adapter is built from that
        // same list. Row n is the nth occupied slot, not profile slot n. For example, if slots 0
        // and 2 hold probes, row 1 is the probe in slot 2.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int probeIndex = info.position;
        SavedModbusProbe savedModbusProbe = mSavedModbusProbes.get(probeIndex);

        switch (item.getItemId()) {

            case ACTION_PROBE_VAR_LOG:

                // An unconfigured probe only gets an error toast. Returning true still marks the
                // selection as handled.
                if (!savedModbusProbe.isConfigured()) {
                    Utils.errorToast(R.string.act_kpt_rs485_modbus_probes_err_not_configured);
                    return true;
                }

                // The var-log screen learns which probe to work on from the shared session, so the
                // index must be stored before the activity starts.
                mModbusProbeWizardSession.setCurrentProbeIndex(probeIndex);
                startActivity(new Intent(this, KptRs485ModbusWizardVarLogActivity.class));
                return true;

            case ACTION_PROBE_INSTALLATION:

                if (!savedModbusProbe.isConfigured()) {
                    Utils.errorToast(R.string.act_kpt_rs485_modbus_probes_err_not_configured);
                    return true;
                }

                // The installation screen is chosen by probe name. Only the Valeport type 804 name
                // has one; every other name shows a not-managed error.
                switch (savedModbusProbe.getModbusProbe().getName()) {
                    case "MODBUS_VALEPORT_TYPE_804":
                        mModbusProbeWizardSession.setCurrentProbeIndex(probeIndex);
                        startActivity(new Intent(this, WizardValeportType804InitActivity.class));
                        break;

                    default:
                        Utils.errorToast(R.string.dialog_not_managed);
                        break;
                }

                return true;

            case ACTION_INSTRUMENTS:

                if (!savedModbusProbe.isConfigured()) {
                    Utils.errorToast(R.string.act_kpt_rs485_modbus_probes_err_not_configured);
                    return true;
                }

                // The tools screen is also chosen by probe name. For names without tools, an
                // information toast is shown instead of an error.
                switch (savedModbusProbe.getModbusProbe().getName()) {
                    case "MODBUS_VALEPORT_TYPE_804":
                        mModbusProbeWizardSession.setCurrentProbeIndex(probeIndex);
                        startActivity(new Intent(this, ToolsValeportType804Activity.class));
                        break;

                    default:
                        Utils.infoToast(R.string.act_kpt_rs485_modbus_probes_err_no_tools);
                        break;
                }

                return true;

            case ACTION_PROBE_DELETE:
                // This only asks for confirmation. The probe is removed in doDeleteProbe, after
                // the user confirms.
                deleteProbe(probeIndex);
                return true;

            default:
                // Unexpected item ids show an error and then go to the superclass handler.
                Utils.errorToast(this.getString(R.string.dialog_not_managed));
                return super.onContextItemSelected(item);
        }

    }

    /**
     * Click item lista.
     */
    private AdapterView.OnItemClickListener itemClickHandler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {

            // A single tap opens the same context menu as a long press, so every action can be
            // reached from a normal tap.
            switch (parent.getId()) {
                case R.id.lstProbes:
                    openContextMenu(item);
                    break;

            }
        }
    };

    /**
     * Costruisce la lista delle sonde modbus salvate nel profilo.
     */
    private void initSavedProbes() {

        try {
            // The probe structure is read from the current profile and registered twice with the
            // managed structures. The returned index is used below to read the actual copy.
            ProfileService.AvailableStructs profileStruct = ProfileService.AvailableStructs.CFG_PROBE;
            ProbesStruct profileProbeStruct = (ProbesStruct) mInstrumentConnection.getCurrentProfile().getStructure(profileStruct);

            mProbeStructIndex = mManagedStrustures.addStructures(new ProbesStruct(profileProbeStruct),
                    new ProbesStruct(profileProbeStruct), profileStruct.getOperationSet());
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

        mSavedModbusProbes = new ArrayList<>();
        ProbesStruct probesStruct = (ProbesStruct) mManagedStrustures.getActualStructure(mProbeStructIndex);
        ProbeStruct probeStruct;
        int probeId;
        int slaveId;
        boolean configured;
        String probeLabel;
        SavedModbusProbe savedModbusProbe;

        try {

            // The profile has six probe slots. A slot whose PROBE_TYPE is 0 is free and is
            // skipped, so the list holds only the occupied slots, in slot order.
            for (int i = 0; i < 6; i++) {

                probeStruct = (ProbeStruct) probesStruct.getSubStructure("PROBE", i);
                probeId = (Integer) probeStruct.getValue("PROBE_TYPE");

                // Tipo sonda 0: posizione libera
                if (probeId != 0) {
                    // The casts expect an Integer slave id, a Boolean configured flag and a String
                    // label. If any value has another type, the exception ends the loop and the
                    // probes read so far are kept.
                    slaveId = (Integer) probeStruct.getValue("SLAVE_ID");
                    configured = (Boolean) probeStruct.getValue("CONFIG");
                    probeLabel = (String) probeStruct.getValue("LABEL");
                    savedModbusProbe = new SavedModbusProbe(probeId, slaveId, probeLabel, configured);
                    mSavedModbusProbes.add(savedModbusProbe);
                }

            }

        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The session comes from App and is shared with the wizard and tool screens. It is sized
        // to the number of saved probes and reset to edit mode on every rebuild.
        mModbusProbeWizardSession = App.getModbusProbeWizardSession();

        try {
            mModbusProbeWizardSession.init(mSavedModbusProbes.size());
            mModbusProbeWizardSession.setSavedModbusProbes(mSavedModbusProbes.toArray(new SavedModbusProbe[0]));
            mModbusProbeWizardSession.setWizardMode(ModbusProbeWizardSession.WizardMode.WIZARD_MODE_EDIT);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Each saved probe's ModbusProbe is copied into a new array, and the combination made
            // of those probes is looked up. If the lookup throws, the session combination is set
            // to null.
            ModbusProbe[] modbusProbes = new ModbusProbe[mSavedModbusProbes.size()];

            for (int i = 0; i < modbusProbes.length; i++) {
                modbusProbes[i] = new ModbusProbe(mSavedModbusProbes.get(i).getModbusProbe());
            }

            mModbusProbeWizardSession.setCombination(mModbusProbeCombination.getConsisting(modbusProbes));
            Log.e("COMBINATION", "trovata ");
        }

        catch (Exception ex) {
            mModbusProbeWizardSession.setCombination(null);
            Log.e("COMBINATION", "non trovata");
            ex.printStackTrace();
        }

        ModbusProbeJsonParser.getInstance();

        // With no saved probes, the message is shown and the list is hidden.
        if (mSavedModbusProbes.size() == 0) {
            txtNoProbes.setVisibility(View.VISIBLE);
            lstProbes.setVisibility(View.GONE);
        }

        else {
            txtNoProbes.setVisibility(View.GONE);
            lstProbes.setVisibility(View.VISIBLE);
            // The adapter shows warnings, labels and slave ids for each row.
            SavedModbusProbeArrayAdapter probeAdapter = new SavedModbusProbeArrayAdapter(this,
                    R.layout.item_list_kpt_saved_modbus_probe, mSavedModbusProbes).showWarnings(true).showLabel(true).showSlaveId(true);
            lstProbes.setAdapter(probeAdapter);
            lstProbes.setOnItemClickListener(itemClickHandler);
            // Registering the list lets openContextMenu in the click handler and long presses open
            // the menu built in onCreateContextMenu.
            registerForContextMenu(lstProbes);
            // The list's height is set from its rows after the adapter is attached.
            setListViewHeightBasedOnChildren(lstProbes);
        }

    }

    /**
     * Visualizza la finestra di dialogo per la cancellazione di una sonda.
     * @param probeIndex Indice sonda.
     */
    private void deleteProbe(final int probeIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled by touching outside it, so the user must choose cancel or
        // delete.
        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_rs485_modbus_probes_msg_delete_confirm)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    // Cancel closes the dialog and leaves the profile unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {

                    // The index captured when the dialog opened is the one deleted.
                    public void onClick(DialogInterface dialog, int id) {
                        doDeleteProbe(probeIndex);
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rimuove la sonda specificata: cancella i registri modbus del relativo slave,
     * riscrive la struttura delle sonde con quelle rimanenti e salva il profilo
     * (caricandolo sullo strumento se connesso).
     *
     * @param probeIndex Indice sonda.
     */
    private void doDeleteProbe(int probeIndex) {

        try {
            SavedModbusProbe savedModbusProbe = mSavedModbusProbes.get(probeIndex);

            ProfileService.AvailableStructs modbusCfgStruct = ProfileService.AvailableStructs.CFG_MODBUS;
            // Both structures are read directly from the current profile rather than from the
            // managed copies built in initSavedProbes.
            ModbusCfgStruct profileModbusStruct = (ModbusCfgStruct) mInstrumentConnection.getCurrentProfile().getStructure(modbusCfgStruct);

            ProfileService.AvailableStructs probeStruct = ProfileService.AvailableStructs.CFG_PROBE;
            ProbesStruct profileProbeStruct = (ProbesStruct) mInstrumentConnection.getCurrentProfile().getStructure(probeStruct);

            // The slave id is read before the entry is removed from the list.
            int slaveId = savedModbusProbe.getSlaveId();

            // A slave id of zero or less has no modbus registers to clear.
            if (slaveId > 0) {
                ModbusProbeHelper.clearRegisters(profileModbusStruct, slaveId);
            }

            mSavedModbusProbes.remove(probeIndex);

            ProbeStruct subStruc;
            SavedModbusProbe savedProbe;

            // All six slots are rewritten. Remaining probes move down to fill the gap, and the
            // trailing slots get a default SavedModbusProbe. For example, with A, B and C in slots
            // 0 to 2, deleting row 1 leaves A in slot 0, C in slot 1 and a default probe in slot
            // 2.
            for (int i = 0; i < 6; i++) {
                if (i < mSavedModbusProbes.size()) {
                    savedProbe = mSavedModbusProbes.get(i);
                } else {
                    savedProbe = new SavedModbusProbe();
                }

                subStruc = (ProbeStruct) profileProbeStruct.getSubStructure("PROBE", i);
                subStruc.setValue("PROBE_TYPE", savedProbe.getProbeId(), null);
                subStruc.setValue("SLAVE_ID", savedProbe.getSlaveId(), null);
                subStruc.setValue("LABEL", savedProbe.getLabel(), null);
                subStruc.setValue("CONFIG", savedProbe.isConfigured(), null);
                // The edited substructure is written back at slot i; setting values on it alone is
                // not relied on to update the parent.
                profileProbeStruct.setSubStructValues("PROBE", subStruc, i);
            }

            // Both structures go into the profile so that the cleared registers and the compacted
            // slots are saved together.
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_MODBUS, profileModbusStruct);
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_PROBE, profileProbeStruct);

            // When an instrument is connected, the profile is also uploaded; otherwise it is only
            // saved.
            if (mInstrumentConnection.isConnected()) {
                saveAndUpload();
            }

            else {
                save();
            }

            // The list is rebuilt from the updated profile, which re-registers the probe structure
            // and refreshes the session.
            initSavedProbes();

        }

        catch (Exception ex) {
            // Any failure during deletion shows a system error toast.
            ex.printStackTrace();
            Utils.errorToast(R.string.dialog_system_error);
        }

    }

    /**
     * Left empty: there are no form fields here to mark with errors.
     */
    @Override
    protected void setFormError(String fieldId, String error) {

    }

    /**
     * Left empty: there are no form errors to clear.
     */
    @Override
    protected void clearFormErrors() {

    }
}
