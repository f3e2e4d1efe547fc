/*
 * Developer screen for checking firmware upgrade paths. The user picks an instrument, a starting
 * firmware version within that instrument's range and a starting modem app version, and the code
 * writes a report into the log view: details of both starting versions, the updates FwUtil
 * proposes from them, and the newest versions FwUtil lists for production. Choosing an instrument
 * rebuilds the firmware list. Choosing an item in either version spinner updates its previous/next
 * buttons and reruns the report. Two lists hold the enum values in the same order as the spinner
 * labels, so a spinner position indexes them directly. A separate button lists every installable
 * version.
 */
package it.galvezo.easysetup.activity.dev;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DEV_test_fw_versions extends Activity {
    /**
     * Labels for the instrument spinner. Position i pairs with row i of mInstrumentFwRange, so
     * both arrays must keep the same length and order.
     */
    private final String[] mInstruments = {
            "Kaptor mini FLOW"
            ,"Kaptor mini STND"
            ,"Bjong FLOW - HTTP"
            ,"Bjong FLOW - MQTT"
            ,"Bjong STND - HTTP"
            ,"Bjong STND - MQTT"
    };
    /**
     * Each row holds the first and last firmware version, both included, for the instrument at the
     * same position in mInstruments. populateFwVersionsSpinner keeps only enum values between them
     * that also share the start version's instrument.
     */
    private final FwVersion[][] mInstrumentFwRange = {
            {
                    FwVersion.MKP_FLOW_V1R1__1_1_1
                    ,FwVersion.MKP_FLOW_V1R1__1_3_10
            },
            {
                    FwVersion.MKP_STND_V1R1__1_0_0
                    ,FwVersion.MKP_STND_V1R1__1_0_1
            },
            {
                    FwVersion.BJN_FLOW_V1R1_1_0_0
                    ,FwVersion.BJN_FLOW_V1R1_1_0_13
            },
            {
                    FwVersion.BJN_FLOW_V1R1_1_1_0
                    ,FwVersion.BJN_FLOW_V1R1_2_3_12
            },
            {
                    FwVersion.BJN_STND_V1R1_1_0_0
                    ,FwVersion.BJN_STND_V1R1_1_0_12
            },
            {
                    FwVersion.BJN_STND_V1R1_1_1_0
                    ,FwVersion.BJN_STND_V1R1_2_3_12
            },
    };

    Spinner spnInstrument;
    Spinner spnFwVersion;
    Button btnPreviousFw;
    Button btnNextFw;
    Spinner spnModemAppVersion;
    Button btnPreviousModemApp;
    Button btnNextModemApp;
    TextView txtLog;

    /**
     * Index n holds the version shown at firmware spinner position n. It is replaced on every
     * instrument selection, and getUpgrades reads it with the spinner's selected position.
     */
    private ArrayList<FwVersion> mAvailableInitialFwVersion;
    /**
     * Position 0 holds null, meaning no modem app, followed by every ModemAppVersion in
     * declaration order, so it has one more entry than the enum.
     */
    private ArrayList<ModemAppVersion> mAvailableInitialModemAppVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test_fw_versions);

        spnInstrument = (Spinner) findViewById(R.id.spnInstrument);
        spnFwVersion = (Spinner) findViewById(R.id.spnFwVersion);
        btnPreviousFw = (Button) findViewById(R.id.btnPreviousFw);
        btnNextFw = (Button) findViewById(R.id.btnNextFw);
        spnModemAppVersion = (Spinner) findViewById(R.id.spnModemAppVersion);
        btnPreviousModemApp = (Button) findViewById(R.id.btnPreviousModemApp);
        btnNextModemApp = (Button) findViewById(R.id.btnNextModemApp);
        txtLog = (TextView) findViewById(R.id.txtLog);

        // The firmware spinner gets no adapter here; it is filled only from the instrument
        // listener attached below.
        populateInstrumentSpinner();
        populateModemAppVersionsSpinner();

        // Each instrument selection rebuilds the firmware list and its backing list for that
        // position.
        spnInstrument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                populateFwVersionsSpinner(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spnFwVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Previous is disabled on the first item and Next on the last; with a one-item
                // list both are disabled.
                btnPreviousFw.setEnabled(position != 0);
                btnNextFw.setEnabled(position != (spnFwVersion.getAdapter().getCount()-1));
                // getUpgrades reads the current position of both spinners, so it reruns after a
                // change in either one.
                getUpgrades();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spnModemAppVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                btnPreviousModemApp.setEnabled(position != 0);
                btnNextModemApp.setEnabled(position != (spnModemAppVersion.getAdapter().getCount()-1));
                getUpgrades();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here are ignored.
     */
    public void doClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) { finish(); }
        else if (id == R.id.btnPreviousFw) { selectPreviousFwVersion(); }
        else if (id == R.id.btnNextFw) { selectNextFwVersion(); }
        else if (id == R.id.btnPreviousModemApp) { selectPreviousModemAppVersion(); }
        else if (id == R.id.btnNextModemApp) { selectNextModemAppVersion(); }
        else if (id == R.id.btnAllVersions) { getAllVersions(); }
    }

    private void populateInstrumentSpinner() {
        ArrayList<String> instrumentLabels = new ArrayList<String>(Arrays.asList(mInstruments));
        ArrayAdapter<String> instrumentDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, instrumentLabels);
        instrumentDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnInstrument.setAdapter(instrumentDataAdapter);
    }

    private void populateFwVersionsSpinner(int instrumentIndex) {
        // Nella lista delle versioni FW idoneo, devo considerare solo quelle relative allo strumento
        // selezionato e tra quelle la versione iniziale sarà la più ante e quella finale la più
        // recente (l'elenco delle versioni è in ordine progressivo)

        FwVersion startFwVersion = mInstrumentFwRange[instrumentIndex][0];
        FwVersion endFwVersion = mInstrumentFwRange[instrumentIndex][1];

        mAvailableInitialFwVersion = new ArrayList<FwVersion>();
        ArrayList<String> versionLabels = new ArrayList<String>();
        ArrayAdapter<String> instrumentDataAdapter;

        // Walks every FwVersion in declaration order, so the spinner shows versions in enum order.
        // A value is kept when it is neither before the start nor after the end and its instrument
        // equals the start's. For row 1 that means the STND start and end and anything between
        // them for the same instrument; a version of another instrument that falls inside the
        // range is dropped.
        for (FwVersion k: FwVersion.values()) {
                if (!k.isPriorThan(startFwVersion)) {
                    if (!k.isSubsequentThan(endFwVersion)) {
                        if (k.getInstrument() == startFwVersion.getInstrument()) {
                            mAvailableInitialFwVersion.add(k);
                            versionLabels.add(k.getMnemonic());
                        }
                    }
                }
        }

        instrumentDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, versionLabels);
        instrumentDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFwVersion.setAdapter(instrumentDataAdapter);
    }

    private void populateModemAppVersionsSpinner() {
        mAvailableInitialModemAppVersion = new ArrayList<ModemAppVersion>();
        ArrayList<String> versionLabels = new ArrayList<String>();
        ArrayAdapter<String> instrumentDataAdapter;

        // The null entry comes first so that spinner position 0 maps to no modem app and
        // getUpgrades passes null on to FwUtil.
        mAvailableInitialModemAppVersion.add(null);
        versionLabels.add("Non disponibile / non in uso");

        for (ModemAppVersion k: ModemAppVersion.values()) {
            mAvailableInitialModemAppVersion.add(k);
            // Labels are the enum constant names, unlike firmware labels, which use getMnemonic.
            versionLabels.add(k.name());
        }

        instrumentDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, versionLabels);
        instrumentDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnModemAppVersion.setAdapter(instrumentDataAdapter);
    }

    /**
     * Builds the whole report from scratch each time. It clears the log and appends four sections:
     * the starting firmware, the starting modem app, the updates proposed from both, and the
     * production list. Both spinner positions map straight into the lists built by the populate
     * methods.
     */
    private void getUpgrades() {
        int fwVersionIndex = spnFwVersion.getSelectedItemPosition();
        int modemAppVersionIndex = spnModemAppVersion.getSelectedItemPosition();
        FwVersion initialFwVersion = mAvailableInitialFwVersion.get(fwVersionIndex);
        ModemAppVersion initialModemAppVersion = mAvailableInitialModemAppVersion.get(modemAppVersionIndex);
        FwVersion fwVersion;
        // Pattern gives the day without a leading zero, the abbreviated month name in the default
        // locale and a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        Date releaseDate;
        ModemAppVersion minimumModemAppVersion;

        txtLog.setText("");

        txtLog.append("VERSIONE FW DI PARTENZA SELEZIONATA:");
        txtLog.append("\n - " + initialFwVersion.getMnemonic());
        releaseDate = initialFwVersion.getReleaseDate();
        // A null release date is reported as not officially released.
        if (releaseDate == null) {
            txtLog.append("\n - non ufficialmente rilasciata");
        } else {
            txtLog.append("\n - Rilascio: " + sdf.format(releaseDate));
        }
        if (initialFwVersion.isDeprecated()) {
            txtLog.append("\n - versione DEPRECATA");
        }
        minimumModemAppVersion = initialFwVersion.getMinimumModemAppVersion();
        // A null minimum modem app means the firmware needs none.
        if (minimumModemAppVersion == null) {
            txtLog.append("\n - non richiede app modem (mqtt.bin)");
        } else {
            txtLog.append("\n - app modem minima " + minimumModemAppVersion.name());
        }
        txtLog.append("\n");

        txtLog.append("\nVERSIONE MODEM APP DI PARTENZA SELEZIONATA:");

        // Null here comes from the first modem spinner entry.
        if (initialModemAppVersion != null) {
            txtLog.append("\n - " + initialModemAppVersion.name());
            releaseDate = initialModemAppVersion.getReleaseDate();
            if (releaseDate == null) {
                txtLog.append("\n - non ufficialmente rilasciata");
            } else {
                txtLog.append("\n - Rilascio: " + sdf.format(releaseDate));
            }
            if (initialModemAppVersion.isDeprecated()) {
                txtLog.append("\n - versione DEPRECATA");
            }
        } else {
            txtLog.append("\n - Non disponibile");
        }

        txtLog.append("\n");

        txtLog.append("\nAGGIORNAMENTI PROPOSTI:");
        // FwUtil computes the update list from both starting versions. An empty list prints a
        // single placeholder line instead of entries.
        ArrayList<FwUpdate> updates = FwUtil.getFwUpdateList(initialFwVersion, initialModemAppVersion);
        if (updates.size() == 0) {
            txtLog.append("\n\n --- Nessun aggiornamento disponibile ---");
        } else {
            // Entries are numbered from 1 in the order FwUtil returns them.
            int cntr = 0;
            for (FwUpdate k: updates) {
                cntr++;
                fwVersion = k.getFwVersion();
                txtLog.append("\n");
                txtLog.append("\n Aggiornamento [" + cntr + "]");
                txtLog.append("\n - " + fwVersion.getMnemonic());
                releaseDate = fwVersion.getReleaseDate();
                // The report flags an update with no release date, or a deprecated one, since
                // FwUtil is expected not to propose either.
                if (releaseDate == null) {
                    txtLog.append("\n - non ufficialmente rilasciata (ERRORE: non dovrebbe essere proposta)");
                } else {
                    txtLog.append("\n - Rilascio: " + sdf.format(releaseDate));
                }
                if (fwVersion.isDeprecated()) {
                    txtLog.append("\n - versione deprecata (ERRORE: non dovrebbe essere proposta)");
                }
                // When an update needs a newer modem app, the line names the minimum modem app of
                // that update's firmware.
                if (k.isRequiresNewAppModem()) {
                    minimumModemAppVersion = fwVersion.getMinimumModemAppVersion();
                    txtLog.append("\n - RICHIEDE agg. app modem " + minimumModemAppVersion.name());
                } else {
                    txtLog.append("\n - non richiede agg. app modem");
                }
                if (k.isRequiresSetDefault()) {
                    txtLog.append("\n - RICHIEDE set default");
                } else {
                    txtLog.append("\n - non richiede set default");
                }
            }
        }


        txtLog.append("\n");


        txtLog.append("\nAGGIORNAMENTI DISPONIBILI PER PRODUZIONE:");
        // Called with null for both arguments, so this section does not depend on the spinner
        // selections.
        ArrayList<FwVersion> recentFwVersions = FwUtil.getMostRecentFwVersions(null, null);
        if (recentFwVersions.size() == 0) {
            txtLog.append("\n\n --- Nessun aggiornamento disponibile ---");
        } else {
            int cntr = 0;
            for (FwVersion k: recentFwVersions) {
                cntr++;
                txtLog.append("\n");
                txtLog.append("\n Aggiornamento [" + cntr + "]");
                txtLog.append("\n - " + k.getMnemonic());
                releaseDate = k.getReleaseDate();
                if (releaseDate == null) {
                    txtLog.append("\n - non ufficialmente rilasciata (ERRORE: non dovrebbe essere proposta)");
                } else {
                    txtLog.append("\n - Rilascio: " + sdf.format(releaseDate));
                }
                if (k.isDeprecated()) {
                    txtLog.append("\n - versione deprecata (ERRORE: non dovrebbe essere proposta)");
                }
            }
        }

    }

    /**
     * Replaces the report with every installable version, showing each version's instrument and
     * mnemonic. Each entry starts with two line breaks, so the log begins with blank lines.
     */
    private void getAllVersions() {
        ArrayList<FwUpdate> fwVersion = FwUtil.getInstallableVersionsList();
        txtLog.setText("");
        for (FwUpdate k: fwVersion) {
            txtLog.append("\n\n *** Update " + k.getFwVersion().getInstrument());
            txtLog.append("\n " + k.getFwVersion().getMnemonic());
        }
    }

    /**
     * Moving the selection fires the firmware spinner listener, which updates the buttons and
     * reruns the report.
     */
    private void selectPreviousFwVersion() {
        int selectedVersionIndex = spnFwVersion.getSelectedItemPosition();
        if (selectedVersionIndex > 0) {
            spnFwVersion.setSelection(selectedVersionIndex-1);
        }
    }

    private void selectNextFwVersion() {
        int selectedVersionIndex = spnFwVersion.getSelectedItemPosition();
        // Guards the last position as well as the disabled button does, so the selection never
        // goes past the adapter's end.
        if (selectedVersionIndex != (spnFwVersion.getAdapter().getCount()-1)) {
            spnFwVersion.setSelection(selectedVersionIndex+1);
        }
    }

    private void selectPreviousModemAppVersion() {
        int selectedVersionIndex = spnModemAppVersion.getSelectedItemPosition();
        if (selectedVersionIndex > 0) {
            spnModemAppVersion.setSelection(selectedVersionIndex-1);
        }
    }

    private void selectNextModemAppVersion() {
        int selectedVersionIndex = spnModemAppVersion.getSelectedItemPosition();
        if (selectedVersionIndex != (spnModemAppVersion.getAdapter().getCount()-1)) {
            spnModemAppVersion.setSelection(selectedVersionIndex+1);
        }
    }
}
