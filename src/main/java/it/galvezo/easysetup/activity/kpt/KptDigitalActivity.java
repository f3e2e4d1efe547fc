package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.adapter.EnableArrayAdapter;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.VarInfo;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.VarsUtil;

import java.util.HashMap;

/**
 * Permette di configurare l'input digitale
 */
public class KptDigitalActivity extends ActivityConfig {

  // parametri
  public static String PARAM_INDEX = "index";

  // richieste
  private final int REQUEST_RESET_TOTAL = 205;

  // costanti per memorizzare il corretto passaggio di riferimenti agli input
  private final int mMinIndex = 0;
  /**
   * These bounds must match the four entries of digitalVars and the four DIGITAL substructures
   * handled below.
   */
  private final int mMaxIndex = 3;

  // modi di funzionamento possibili
  private final int MODE_INACTIVE = 0;
  /**
   * Modes are spinner positions, compared with getSelectedItemPosition, so their order must match
   * the entries of spnOperatingMode.
   */
  private final int MODE_STATE = 1;
  private final int MODE_COUNTER = 2;
  private final int MODE_COUNTER_AVERAGE = 3;

  // valori possibili per la media
  private final int AVRG_NO = 0;
  /**
   * Averages are both spinner positions of spnAverage and the codes stored in AVERAGE.
   */
  private final int AVRG_SECOND = 1;
  private final int AVRG_MINUTE = 2;
  private final int AVRG_HOUR = 3;

  // l'indice del digitale che questa activity ha in carico,
  // il modo in cui la variabile del digitale stesso deve essere utilizzato
  // ed i parametri dello strutture che dovranno essere usati
  private int mDigitalIndex;
  private Instrument mInstrument;
  // informazioni sulla variabile associata al digitale
  private VarInfo mDigitalVarInfo;
  // variabili associate ai singoli digitali
  private VarsUtil.Var[] digitalVars = {
      VarsUtil.Var.DI1,
      VarsUtil.Var.DI2,
      VarsUtil.Var.DI3,
      VarsUtil.Var.DI4
  };
  // strutture utilizzate da questa activity
  private DigitalCfgStruct[] mActualDigitalCfgStruct;
  /**
   * The struct index fields hold the indexes returned by mManagedStrustures.addStructures.
   * mGeneralStructIndex and mVarlogStructIndex are set and used only for FLOW and STND instruments
   * respectively.
   */
  private int mDigitalGeneralStructIndex;
  // GENERAL struct e' usato solo nel caso in cui lo strumento sia in
  // modalita' FLOW
  private int mGeneralStructIndex;
  // VARLOG struct e' usato solo nel caso in cui lo strumento sia in
  // modalita' STND
  private int mVarlogStructIndex;
  // il fw supporta le operazioni matematiche sui digitali
  boolean mSupportsMathDigital;
  // il fw supporta il fattore di scala sui digitali
  boolean mSupportsDigitalScaleFactor;

  // fisso l'indice con cui verra' visualizzato il digitale
  // in modo da evitare tutti i possibili riferimenti all'indice
  private int mDisplayDigitalIndex;

  // controlli inerenti la configurazione
  private TextView txtLabelDigital;
  private Spinner spnOperatingMode;
  private Group grpPulseValue;
  private EditText edtPulseValue;
  private Group grpAverage;
  private Spinner spnAverage;
  private EnableArrayAdapter<String> adpAverage;
  private CheckBox chkBidirectionalEnabled;
  private Group grpTote;
  private TextView txtLabelTote;
  private EditText edtScaleFactor;
  private Button btnResetTote;

  // finestra di dialogo che gestisce l'attivazione di una operazione matematica
  private KptDigitalPairedErrorDialog mKptDigitalPairedErrorDialog;

  // flag a seconda dell'abilitazione del log di questa variabile
  private boolean mVarLogEnabled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_kpt_digital);

    // se lo strumento non possiede nessun digitale chiudo con errore
    FactoryConfig factoryConfig = new FactoryConfig(mInstrumentConnection.getCurrentProfile());
    if (!factoryConfig.hasDigitals()) {
      closeWithError(R.string.act_kpt_digital_msg_no_hardware);
    }

    // recupero l'indice
    mDigitalIndex = getIntent().getExtras().getInt(PARAM_INDEX, -1);
    if (mDigitalIndex < mMinIndex || mDigitalIndex > mMaxIndex) {
      closeWithError(getString(R.string.act_kpt_digital_err_index_error));
    }
    // utilizzo questa variabile per evitare di creare confusione
    mDisplayDigitalIndex = mDigitalIndex + 1;

    // recupero lo strumento
    mInstrument = mInstrumentConnection.getInstrument();

    mSaveParams = new HashMap<>();
    // Save parameters carry a one-element array that holds only this digital's index.
    mSaveParams.put("VALIDATE_DIGITAL_INDEXES", new int[] { mDigitalIndex });

    txtLabelDigital       = findViewById(R.id.txtLabelDigital);
    spnOperatingMode      = findViewById(R.id.spnOperatingMode);
    grpPulseValue         = findViewById(R.id.grpPulseValue);
    edtPulseValue         = findViewById(R.id.edtPulseValue);
    grpAverage            = findViewById(R.id.grpAverage);
    spnAverage            = findViewById(R.id.spnAverage);
    chkBidirectionalEnabled = findViewById(R.id.chkBidirectionalEnabled);
    grpTote               = findViewById(R.id.grpTote);
    txtLabelTote          = findViewById(R.id.txtLabelTote);
    edtScaleFactor        = findViewById(R.id.edtScaleFactor);
    btnResetTote          = findViewById(R.id.btnResetTote);

    // modifico l'etichetta
    txtLabelDigital.setText(getString(R.string.act_kpt_digital_digital, mDisplayDigitalIndex));
    // Labels use the one-based display index, so index 0 is shown as 1.
    txtLabelTote.setText(getString(R.string.act_kpt_digital_tote, mDisplayDigitalIndex));

    spnOperatingMode.setFocusableInTouchMode(true);
    spnAverage.setFocusableInTouchMode(true);

    // costruisco l'adattatore
    String[] mAverages = getResources().getStringArray(R.array.act_kpt_digital_average_values);
    adpAverage = new EnableArrayAdapter<>(this,
        android.R.layout.simple_spinner_item, mAverages);
    adpAverage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnAverage.setAdapter(adpAverage);
    // Only positions 1 to the last one are enabled, which leaves out position 0 (no average). With
    // four entries, positions 1..3 are enabled.
    adpAverage.enablePositionsRange(1, mAverages.length -1);

    // fw con math digital
    mSupportsMathDigital = FwFunctionAvailabilityUtil.supportsMathDigital(mActualProfile);

    // fw con fattore di scala sui digitali
    mSupportsDigitalScaleFactor = FwFunctionAvailabilityUtil.supportsDigitalScaleFactor(mActualProfile);

    // inizializzo la finestra di dialogo
    mKptDigitalPairedErrorDialog = new KptDigitalPairedErrorDialog(this);

    // imposto gli ascoltatori
    spnOperatingMode.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The GUI is updated before the check so that the check reads the average as updateGui
            // has adjusted it.
            updateGui();
            if (mSupportsMathDigital){
              checkMathOperation();
            }
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    spnAverage.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mSupportsMathDigital) {
              checkMathOperation();
            }
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // recupero la struttura dal profilo attualmente aperto
    try {
      ProfileService.AvailableStructs structDigitalGeneral = ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER;
      DigitalGeneralCfgStruct tempDigitalGeneralCfgStruct = (DigitalGeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(structDigitalGeneral);
      // The returned index is the one later passed to getActualStructure to reach the edited
      // digital structure.
      mDigitalGeneralStructIndex = mManagedStrustures.addStructures(
          new DigitalGeneralCfgStruct(tempDigitalGeneralCfgStruct),
          new DigitalGeneralCfgStruct(tempDigitalGeneralCfgStruct),
          structDigitalGeneral.getOperationSet());

      // controllo se il mio digitale e' usato con il precedente per fare una matematica;
      // se il fw non supporta la matematica sui digitali lo segnalo all'operatore
      if ((mDigitalIndex % 2) == 1) {
        // controllo se e' usato con il precedente
        int indice = mDigitalIndex - 1;
        // The bidirectional flag of the preceding even digital is read from the profile structure,
        // not from the edited copies. For index 3 this reads digital 2, and the message shows it
        // as 3.
        DigitalCfgStruct myDigitalCfgStruct = (DigitalCfgStruct) tempDigitalGeneralCfgStruct.getSubStructure("DIGITAL", indice);
        if ((Boolean)myDigitalCfgStruct.getValue("BIDIRECTIONAL")) {
          // lo strumento non supporta questa funzione
          if (!mSupportsMathDigital) {
            closeWithError(getString(R.string.act_kpt_digital_err_used_as_bidirectional_of, indice + 1));
          }
        }
      }
      // genero i digitali
      mActualDigitalCfgStruct = new DigitalCfgStruct[4];
      // All four digitals are kept because saving writes every one of them back into the general
      // structure, and the pairing dialog may edit the partner digital.
      for (int i = 0; i < 4; i++) {
        mActualDigitalCfgStruct[i] = new DigitalCfgStruct((DigitalCfgStruct)tempDigitalGeneralCfgStruct.getSubStructure("DIGITAL", i));
      }

      // se stiamo usando un FLOW andiamo ad editare anche i parametri del LOG
      if (mInstrument.isFlow()) {
        ProfileService.AvailableStructs structGeneral = ProfileService.AvailableStructs.CFG_GENERAL;
        GeneralCfgStruct tempGeneralStruct = (GeneralCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(structGeneral);
        mGeneralStructIndex = mManagedStrustures.addStructures(
            new GeneralCfgStruct(tempGeneralStruct),
            new GeneralCfgStruct(tempGeneralStruct),
            structGeneral.getOperationSet());
      }

      // se stiamo usando uno STND andiamo a editare anche i parametri del VARLOG
      if (mInstrument.isStnd()) {
        ProfileService.AvailableStructs structVarlog = ProfileService.AvailableStructs.CFG_VARLOG;
        VarlogCfgStruct tempVarlogStruct = (VarlogCfgStruct)mInstrumentConnection.getCurrentProfile().getStructure(structVarlog);
        mVarlogStructIndex = mManagedStrustures.addStructures(
            new VarlogCfgStruct(tempVarlogStruct),
            new VarlogCfgStruct(tempVarlogStruct),
            structVarlog.getOperationSet());
      }

      // recupero i dati relativi alla variabile del digitale
      mDigitalVarInfo = VarsUtil.getNewInstance(mInstrumentConnection.getCurrentProfile()).get(digitalVars[mDigitalIndex]);
      // recupero se il log della variabile e' abilitato
      mVarLogEnabled = mDigitalVarInfo.isLogged();

    } catch (Exception e) {
      e.printStackTrace();
    }

    // aggiorno il valore a schermo
    updateFieldsFromData();
  }

  @Override
  protected void updateDataFromFields() throws Exception {

    boolean counterEnabled  = false;
    String  pulseValue      = edtPulseValue.getText().toString();
    String  scaleFactorValue = edtScaleFactor.getText().toString();
    int     averageValue    = spnAverage.getSelectedItemPosition();
    boolean bidirectionalEnabled = chkBidirectionalEnabled.isChecked();

    // in base al modo di funzionamento
    switch (spnOperatingMode.getSelectedItemPosition()) {

      // nessuna elaborazione del digitale per questo ingresso
      case MODE_STATE:
      // State and inactive store the same counter values: counter off, no average, pulse 0.0,
      // bidirectional off. The two modes differ only in the log flag set further down.
      case MODE_INACTIVE:
        counterEnabled = false;
        averageValue = AVRG_NO;
        pulseValue = "0.0";
        bidirectionalEnabled = false;
        break;

      case MODE_COUNTER:
        // conto semplicemente l'ingresso e non effetuo media
        counterEnabled = true;
        averageValue = AVRG_NO;
        break;

      case MODE_COUNTER_AVERAGE:
        // conto e ne faccio la relativa media
        counterEnabled = true;
        // The average is taken from the spinner, and updateGui never leaves it at AVRG_NO in this
        // mode.
        break;

      default:
        counterEnabled = false;
        break;
    }

    // salvo l'attuale configurazione
    mActualDigitalCfgStruct[mDigitalIndex].setValue("COUNTER_ENABLED", counterEnabled, null);
    mActualDigitalCfgStruct[mDigitalIndex].setValue("INCR", pulseValue, null);
    mActualDigitalCfgStruct[mDigitalIndex].setValue("AVERAGE", averageValue, null);
    // salvo il parametro del funzionamento bidirezionale
    mActualDigitalCfgStruct[mDigitalIndex].setValue("BIDIRECTIONAL", bidirectionalEnabled, null);
    // in caso di scale factor supportato
    if (mSupportsDigitalScaleFactor) {
      mActualDigitalCfgStruct[mDigitalIndex].setValue("SCALE_FACTOR", scaleFactorValue, null);
    }

    // salvo nei dati dello struttura
    try {
      // Substructure position i must match the array position i.
      for (int i = 0; i < 4; i++) {
        mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex).setSubStructValues("DIGITAL", mActualDigitalCfgStruct[i], i);
      }
      // salvo i parametri attuali
      mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_DIGITAL_COUNTER, mManagedStrustures.getActualStructure(mDigitalGeneralStructIndex));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // di seguito mi occupo dell'abilitazione del LOG oppure del VARLOG
    boolean sysMemoryEnabled = false;
    // Log rule: inactive turns logging off and state turns it on. Both counter modes keep the log
    // state read at start-up from the variable info.
    if (spnOperatingMode.getSelectedItemPosition()== MODE_INACTIVE) {
      sysMemoryEnabled = false;
    } else if (spnOperatingMode.getSelectedItemPosition() == MODE_STATE) {
      sysMemoryEnabled = true;
    } else {
      sysMemoryEnabled = mVarLogEnabled;
    }
    try {
      if (mInstrument.isFlow()) {
        // On FLOW the field is named by the variable info and the LOG substructure is written back
        // at position 0.
        LogCfgStruct tempLogCfgStruct = (LogCfgStruct) mManagedStrustures.getActualStructure(mGeneralStructIndex).getSubStructure("LOG", null);
        tempLogCfgStruct.setValue(mDigitalVarInfo.getLogCfgStructFieldName(), sysMemoryEnabled, null);
        mManagedStrustures.getActualStructure(mGeneralStructIndex).setSubStructValues("LOG", tempLogCfgStruct, 0);
        mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_GENERAL, mManagedStrustures.getActualStructure(mGeneralStructIndex));
      } else if (mInstrument.isStnd()) {
        // On STND the substructure is named after the variable's VARLOG field, and its LOG flag is
        // set.
        String varLogCfgStructFieldName = mDigitalVarInfo.getVarLogStructField().name();
        VarCfgStruct tempVarLogCfgStruct = (VarCfgStruct) mManagedStrustures.getActualStructure(mVarlogStructIndex).getSubStructure(varLogCfgStructFieldName, null);
        tempVarLogCfgStruct.setValue("LOG", sysMemoryEnabled, null);
        mManagedStrustures.getActualStructure(mVarlogStructIndex).setSubStructValues(varLogCfgStructFieldName, tempVarLogCfgStruct, null);
        mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_VARLOG, mManagedStrustures.getActualStructure(mVarlogStructIndex));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void updateFieldsFromData() {

    // inizializzo i dati recuperando quanto presente dentro la struttura
    try {
      // controllo se il contatore e' abilitato
      boolean counterEnabled  = (Boolean)mActualDigitalCfgStruct[mDigitalIndex].getValue("COUNTER_ENABLED");
      // recupero il valore dell'impulso
      double pulseValue = (Double)mActualDigitalCfgStruct[mDigitalIndex].getValue("INCR");
      // recupero il valore della media
      int averageValue = (Integer) mActualDigitalCfgStruct[mDigitalIndex].getValue("AVERAGE");
      // modo bidirezionale
      boolean bidirectionalEnabled = (Boolean)mActualDigitalCfgStruct[mDigitalIndex].getValue("BIDIRECTIONAL");
      // fattore di scala supportato
      if (mSupportsDigitalScaleFactor) {
        // Falls back to 1.0 when the value is missing or is not a Float.
        float scaleFactorValue = 1.0F;
        try {
          scaleFactorValue = (Float) mActualDigitalCfgStruct[mDigitalIndex].getValue("SCALE_FACTOR");
        } catch (Exception e) {
          // nel caso di cattura di una eccezione imposto 1
        }
        edtScaleFactor.setText(String.valueOf(scaleFactorValue));
        edtScaleFactor.setEnabled(true);
      } else {
        edtScaleFactor.setText("");
        edtScaleFactor.setEnabled(false);
      }

      // se il contatore non e' abilitato
      if (!counterEnabled) {
        // With the counter disabled, state and inactive can only be told apart by whether the
        // variable is logged.
        if (mVarLogEnabled) {
          spnOperatingMode.setSelection(MODE_STATE);
        } else {
          spnOperatingMode.setSelection(MODE_INACTIVE);
        }
        edtPulseValue.setText("0.0");
        spnAverage.setSelection(0);
        chkBidirectionalEnabled.setChecked(false);
      } else {
        // conteggio abilitato
        if (averageValue == 0) {
          spnOperatingMode.setSelection(MODE_COUNTER);
          spnAverage.setSelection(0);
        } else {
          spnOperatingMode.setSelection(MODE_COUNTER_AVERAGE);
          spnAverage.setSelection(averageValue);
        }
        edtPulseValue.setText(String.valueOf(pulseValue));
        chkBidirectionalEnabled.setChecked(bidirectionalEnabled);
      }
    } catch (Exception e) {
      // non faccio nulla nel caso di cattura di una eccezione
    }
    // aggiorno la grafica
    updateGui();
  }

  /**
   * Funzione utilizzata per verificare il corretto utilizzo dei due digitali
   */
  private void checkMathOperation () {
    // controllo che i due digitali siano utilizzati in maniera coerente per eseguire una
    // operazione matematica
    int index1 = mDigitalIndex;
    int index2;
    // identifico l'ingresso basso e quello alto della coppia
    int mIndexL = index1;
    int mIndexH = index1;
    // Digitals are paired as (0,1) and (2,3), and the even index is the low one. For example,
    // index 3 gives index2 = 2, mIndexL = 2 and mIndexH = 3.
    if ((index1 % 2) == 0) {
      index2 = index1 + 1;
      mIndexH = index2;
    } else {
      index2 = index1 -1;
      mIndexL = index2;
    }
    // controllo se il digitale basso della coppia e' stato impostato per il funzionamento bidirezionale
    try {
      // The check runs only when the stored low digital is bidirectional. If reading it fails, the
      // exception is logged and the check goes on as if it were bidirectional.
      boolean bidirectionaled = (Boolean)mActualDigitalCfgStruct[mIndexL].getValue("BIDIRECTIONAL");
      // se non sono in modo bidirezionale non vado a verificare
      if (!bidirectionaled) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {

      // recupero i dati dell'altro digitale e li confronto con quelli attualmente
      // impostati a schermo
      boolean counterEnabledH = (Boolean)mActualDigitalCfgStruct[index2].getValue("COUNTER_ENABLED");
      int     averageH        = (Integer)mActualDigitalCfgStruct[index2].getValue("AVERAGE");
      double  pulseH          = (Double)mActualDigitalCfgStruct[index2].getValue("INCR");

      boolean counterEnabledL = (spnOperatingMode.getSelectedItemPosition() == MODE_COUNTER) ||
          (spnOperatingMode.getSelectedItemPosition() == MODE_COUNTER_AVERAGE);
      int     averageL        = spnAverage.getSelectedItemPosition();
      double  pulseL          = 0.0;
      try {
        pulseL = Double.parseDouble(edtPulseValue.getText().toString());
      } catch (Exception e) {
        // non faccio nulla nel caso di errore nel parsing
      }

      // Only the pulses are swapped, so the dialog always receives A = low digital and B = high
      // digital.
      if (mDigitalIndex == mIndexH) {
        // inverto i valori nel caso in cui l'indice locale sia per valore superiore
        // in modo da usare nella finestra di dialogo sempre A = bassa, B=alta
        double mTempPulse = pulseH;
        pulseH            = pulseL;
        pulseL            = mTempPulse;
      }

      // controllo che siano consistenti: il digitale a schermo deve contare
      // e coincidere con l'altro per abilitazione e media
      boolean consistent = true;
      // The pair is inconsistent when this digital does not count, or when the counter enable or
      // the average differ. Pulse values are not compared.
      if ((spnOperatingMode.getSelectedItemPosition() == MODE_INACTIVE) ||
          (spnOperatingMode.getSelectedItemPosition() == MODE_STATE) ||
          (counterEnabledH != counterEnabledL) ||
          (averageH != averageL)) {
        consistent = false;
      }
      // se non sono consistente propongo la modifica
      if (!consistent) {
        showMathDialog(mIndexL, mIndexH, pulseL, pulseH);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Apre le finestra di dialogo
   */
  private void showMathDialog (final int A, final int B, double valueA, double valueB){
    // attiva una finestra di dialogo proponendo una via automatica per la risoluzione
    mKptDigitalPairedErrorDialog.setTitle(R.string.dialog_warning);
    // The positive button applies the option chosen in the dialog: 0 clears bidirectional and 1
    // aligns both digitals.
    mKptDigitalPairedErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
        getString(R.string.btn_save),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {
              // salvo le informazioni
              int mSelectedOption = mKptDigitalPairedErrorDialog.getOption();
              int selectedAvarage = mKptDigitalPairedErrorDialog.getAverage();
              // A pulse that fails to parse stays 0.
              double incrI = 0;
              double incrO = 0;
              try {
                incrI = mKptDigitalPairedErrorDialog.getPulseA();
              } catch (NumberFormatException e) {}
              try {
                incrO = mKptDigitalPairedErrorDialog.getPulseB();
              } catch (NumberFormatException e) {}

              switch (mSelectedOption) {
                // disabilito il funzionamento bidirezionale
                case 0:
                  // Screen values are stored first so that the refresh below does not discard
                  // unsaved edits; only then is BIDIRECTIONAL cleared on the low digital of the
                  // pair.
                  updateDataFromFields();
                  mActualDigitalCfgStruct[A].setValue("BIDIRECTIONAL", false, null);
                  updateFieldsFromData();
                  break;
                // imposto correttamente i digitali
                case 1:
                  // Both digitals of the pair get the counter enabled with the same average, so
                  // checkMathOperation finds them consistent. A is always the low index and B the
                  // high one, so incrI goes to the low digital and incrO to the high one.
                  mActualDigitalCfgStruct[A].setValue("COUNTER_ENABLED", true, null);
                  mActualDigitalCfgStruct[A].setValue("AVERAGE", selectedAvarage, null);
                  mActualDigitalCfgStruct[A].setValue("INCR", incrI, null);
                  mActualDigitalCfgStruct[B].setValue("COUNTER_ENABLED", true, null);
                  mActualDigitalCfgStruct[B].setValue("AVERAGE", selectedAvarage, null);
                  mActualDigitalCfgStruct[B].setValue("INCR", incrO, null);
                  // The screen is reloaded from the structures without saving it first, so values
                  // typed on screen are replaced by the ones chosen in the dialog.
                  updateFieldsFromData();
                  break;
                // default dello switch alcun operazione
                default:
                  Log.e("KptDigitalActivity", "invalid option in KptDigitalPairedErrorDialog after save");
                  break;
              }
            } catch (Exception e) {
              e.printStackTrace();
              Utils.errorToast(R.string.err_general);
            }
          }
        });

    // media attualmente selezionata a schermo
    int selectedAverage = spnAverage.getSelectedItemPosition();
    // apro la finestra di dialogo
    mKptDigitalPairedErrorDialog.show(
        R.string.act_kpt_digital_msg_digital_setting_inconsistent,
        selectedAverage,
        A,
        B,
        valueA,
        valueB);
  }

  /**
   * Permette di visualizzare i differenti controlli
   */
  private void updateGui() {
    // controllo come impostare il modo di utilizzo del bidirezionale
    boolean mPairIndex = false;
    // Only an even index can enable bidirectional with the next digital.
    if ((mDigitalIndex % 2) == 0) {
      mPairIndex = true;
    }

    // The label pairs this digital with the next one in display numbering, so index 0 shows 1 and
    // 2.
    String msgBidirectionalEnabled = getString(R.string.act_kpt_digital_bidirectional_enabled_a_b,
        mDigitalIndex + 1,
        mDigitalIndex + 2);
    chkBidirectionalEnabled.setText(msgBidirectionalEnabled);

    switch (spnOperatingMode.getSelectedItemPosition()) {
      // modalita' inattiva oppure stato
      case MODE_INACTIVE:
      case MODE_STATE: {
        // non vi sono valori
        grpPulseValue.setVisibility(View.GONE);
        grpAverage.setVisibility(View.GONE);
        grpTote.setVisibility(View.GONE);
        // non permetto di abilitare la funzione matematica
        mPairIndex = false;
        break;
      }
      case MODE_COUNTER: {
        // abilito l'inserimento dell'impulso e la possibilita' di reset del totalizzatore
        grpPulseValue.setVisibility(View.VISIBLE);
        grpAverage.setVisibility(View.GONE);
        grpTote.setVisibility(View.VISIBLE);
        // nessuna media
        spnAverage.setSelection(0);
        break;
      }
      case MODE_COUNTER_AVERAGE: {

        // abilito L'inserimento dell'impulso, la possibilita' del reset del totalizzatore
        // inoltre, l'operatore puo' stabilire in quale modo la media venga calcolata
        grpPulseValue.setVisibility(View.VISIBLE);
        grpAverage.setVisibility(View.VISIBLE);
        grpTote.setVisibility(View.VISIBLE);
        // se non e' impostata alcuna media imposto quella al secondo
        if (spnAverage.getSelectedItemPosition() == AVRG_NO) {
          spnAverage.setSelection(AVRG_SECOND);
        }
        break;
      }
    }
    // se il fw supporta la matematica sui digitali nascondo il bidirezionale
    if (!mSupportsMathDigital) {
      // The checkbox is shown only when the firmware lacks math on digitals, the index is even,
      // and a counter mode is selected. Otherwise pairing is handled by the dialog in
      // checkMathOperation.
      if (mPairIndex) {
        chkBidirectionalEnabled.setVisibility(View.VISIBLE);
      } else {
        chkBidirectionalEnabled.setVisibility(View.GONE);
      }
    } else {
      chkBidirectionalEnabled.setVisibility(View.GONE);
    }
  }

  @Override
  protected void clearFormErrors() {
    clearFieldError(edtPulseValue);
    clearFieldError(edtScaleFactor);
  }

  @Override
  protected void setFormError(String name, String error) {
    // INCR and SCALE_FACTOR errors are attached to their fields, and any other name is shown in a
    // toast together with the error.
    switch (name) {
      case "INCR": {
        setFieldError(edtPulseValue, error);
        break;
      }
      case "SCALE_FACTOR": {
        setFieldError(edtScaleFactor, error);
        break;
      }
      default: {
        Utils.errorToast(name + " " + error);
      }
    }
  }

  /**
   * Gestisco le differenti azioni
   * @param view il controllo premuto
   */
  public void doClick(View view) {
    // Only the total reset button triggers an action here.
    if (view.getId() == R.id.btnResetTote) {
      resetTotal();
    } else {
      Utils.infoToast(R.string.dialog_not_managed);
    }
  }

  /**
   * Permette il reset del totalizzatore
   */
  private void resetTotal() {
    // dialogo di conferma cancellazione
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.dialog_confirmation)
        .setMessage(R.string.act_kpt_digital_msg_confirm_reset)
        .setCancelable(false)
        .setPositiveButton(R.string.btn_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // avvio processo di pulizia
                doResetTotal();
              }
            })
        .setNegativeButton(R.string.btn_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // chiusura dialogo
                dialog.dismiss();
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  private void doResetTotal() {
    // spedisco il pacchetto nel quale viene richiesta la cancellazione del digitale totalizzatore
    int mSequenceNumber = REQUEST_RESET_TOTAL;
    Operation mAction = Operation.MSG_CLR_DIG_CNT;
    // The payload is one byte holding the zero-based index, so the digital shown as 3 sends 2.
    Structure rawStruct = new RawStruct(1);
    try {
      rawStruct.setValues(HexUtil.longToByteArray(mDigitalIndex, 1));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // spedisco il pacchetto per la richiesta
    sendInstrumentPacket(mSequenceNumber, mAction, rawStruct);
  }

  @Override
  public void onProcessFinish(AsyncResponse response, int processId) {
    super.onProcessFinish(response, processId);
    // gestisco la risposta al reset del totalizzatore
    if (processId == REQUEST_RESET_TOTAL) {
      if (response.isError()) {
        mWaitDialog.hide();
        makeAlertDialog(R.string.err_general, R.string.err_instrument_response);
      } else {
        InstrumentPacket packet = (InstrumentPacket) response.getData();
        // controllo se siamo riusciti a resettare correttamente
        if (packet.getOperation() == Operation.ACK) {
          mWaitDialog.hide();
          makeAlertDialog(R.string.dialog_info, R.string.act_kpt_digital_msg_reset_done);
        } else {
          mWaitDialog.hide();
          makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
        }
      }
    }
  }

  @Override
  public void onProcessCancelled(int processId) {
    super.onProcessCancelled(processId);
  }

  @Override
  public void onProcessUpdate(int processId, Object... output) {
    super.onProcessUpdate(processId, output);
  }

}
