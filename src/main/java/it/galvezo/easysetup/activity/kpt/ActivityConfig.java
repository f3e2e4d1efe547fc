/*
 * Lets an activity edit the configuration structures of an instrument profile, save them and then
 * upload them to the instrument. ManagedStructure holds each structure twice: once as last saved
 * and once as being edited. Comparing the two pairs tells whether there are unsaved changes.
 * Widget values are copied into the edited structures and back through the updateDataValue and
 * update* helpers, and save validates them before doSave persists the profile through
 * ProfileService. Leaving with unsaved changes opens a dialog, and its buttons run a follow-up
 * action looked up by reflection. An upload sends one structure per packet, and each ACK handled
 * in onProcessFinish moves the shared iterator on and sends the next one.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.CallSuper;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.lib.exception.db.DuplicateFieldException;
import it.galvezo.easysetup.lib.exception.db.InvalidIdException;
import it.galvezo.easysetup.lib.exception.db.MandatoryFieldException;
import it.galvezo.easysetup.lib.exception.session.InvalidSessionException;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.connection.wifi.standard.StandardPacketExchanger;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldMaxSizeException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldSizeException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldTypeException;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.ProfileChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Subclasses register their structures through mManagedStrustures.addStructures and implement the
 * four abstract form methods; every loop over the structures relies on that registration.
 */
public abstract class ActivityConfig extends ActivityConnected {
    private final String TAG = "ActivityConfig";
    /**
     * Holds the clone taken in onCreate, so form edits do not reach the connection's profile until
     * doSave calls setCurrentProfile with it.
     */
    protected Profile mActualProfile;
    /**
     * Starts as null and is passed unchanged to Structure.validate and ProfileService.save.
     */
    protected HashMap<String, Object> mSaveParams = null;
    protected ProfileService mProfileService;
    /**
     * One iterator index inside this object is shared by the change check, validation, the refresh
     * of the saved copies and the upload chain, so each loop first calls resetIterator.
     */
    protected ManagedStructure mManagedStrustures;
    /**
     * Request id put on structure-upload packets so onProcessFinish can tell their replies apart
     * from other requests.
     */
    protected static final int REQUEST_WRITE_MANAGED_STRUCTURES = 9999999;

    public ActivityConfig() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the profile is cloned, so the field is not null even when the clone fails
        // and the activity closes.
        mManagedStrustures = new ManagedStructure();
        try {
            // With no current profile selected, the clone call throws NullPointerException, and
            // the activity is closed with an error message.
            mActualProfile = mInstrumentConnection.getCurrentProfile().clone();
        } catch (NullPointerException ex) {
            closeWithError(R.string.exc_kpt_profilo_non_selezionato);
        }
        mProfileService = new ProfileService(getApplicationContext());
    }

    @Override
    protected void goBack() {
        // hasChanged also copies the form values into the edited structures before it compares
        // them.
        if (!hasChanged()) {
            finish();
        } else {
            try {
                // Passing finish as the follow-up means both Save and Discard close the activity,
                // while the neutral button keeps it open.
                showChangesAlert(ActivityConfig.class.getMethod("finish"), new Object[0]);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void goToInstrumentInfoActivity() {
        // The info screen is already showing, so nothing is done apart from a toast.
        if (this instanceof KptInstrumentInfoActivity) {
            Utils.infoToast(getString(R.string.act_kpt_connected_msg_alredy_on_info));
        } else {
            try {
                // getMethod only finds public methods, which is why the target method below is
                // public.
                Method afterAction = ActivityConfig.class.getMethod("goToInstrumentInfoActivityIgnoringChanges");
                Object[] afterActionParams = new Object[0];

                if (hasChanged())
                    showChangesAlert(afterAction, afterActionParams);
                else
                    super.goToInstrumentInfoActivity();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the parent navigation directly and skips the change check; it is invoked by reflection
     * from the discard branch of showChangesAlert.
     */
    public void goToInstrumentInfoActivityIgnoringChanges() {
        super.goToInstrumentInfoActivity();
    }

    /**
     * Because the dialog is not cancelable, the user has to pick save, discard or stay. The
     * follow-up method is invoked on this activity with afterParams.
     */
    public void showChangesAlert(final Method afterMethod, final Object[] afterParams) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ActivityConfig thisFinal = this;

        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_connected_msg_what_before_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_save_changes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The follow-up is handed on to save, and doSave invokes it only after a
                        // successful save, so a form error leaves the user on the screen.
                        save(mSaveParams, afterMethod, afterParams);
                    }
                })
                .setNegativeButton(R.string.btn_discard_changes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (afterMethod != null) {
                            try {
                                // If the reflective call fails, the stack trace is printed and the
                                // activity is finished anyway.
                                afterMethod.invoke(thisFinal, afterParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                                finish();
                            }
                        }
                    }
                })
                .setNeutralButton(R.string.btn_dont_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected abstract void setFormError(String fieldName, String errorMessage);

    protected abstract void clearFormErrors();

    /**
     * Metodo da implementare obbligatoriamente per riportare sul file tutti i valori presenti nei componenti
     * @throws Exception
     */
    protected abstract void updateDataFromFields() throws Exception;

    /**
     * Metodo da implementare obbligatoriamente per portare nei componenti tutti i valori presenti nel file
     */
    protected abstract void updateFieldsFromData();

    /**
     * Returns true at the first pair whose edited and saved structures differ, and false when none
     * differ or no structures are registered. Exceptions from copying the form values are only
     * printed, so the comparison uses whatever values were copied before the failure.
     */
    protected boolean hasChanged() {
        try {
            updateDataFromFields();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The do-while reads the current entry before calling next, so the size check is needed to
        // skip an empty list.
        if (mManagedStrustures.size() > 0) {
            mManagedStrustures.resetIterator();
            do {
                if (hasChanged(mManagedStrustures.getCurrentActualStructure(), mManagedStrustures.getCurrentSavedStructure())) {
                    return true;
                }
            } while (mManagedStrustures.next());
        }

        return false;
    }

    /**
     * Prints the two byte strings one above the other with a caret under each differing character;
     * for example "0A1B" against "0A2B" gives "  ^ ". Then it prints each field's pair of values,
     * marks unequal ones with DIFF, and writes ##ERRORE## when reading a field throws.
     */
    private void logDifferences(Structure structure1, Structure structure2) {
        Log.d(TAG, " * **\n\r" + "Struct name: " + structure1.getClass().getName());
        String str1 = structure1.getBytesAsString(false);
        String str2 = structure2.getBytesAsString(false);
        String str3 = "";
        for (int i = 0; i < str1.length(); i++) {
            if (str1.charAt(i) != str2.charAt(i))
                str3 += "^";
            else
                str3 += " ";
        }

        Log.d(TAG, "Actual: " + str1);
        Log.d(TAG, "Saved:  " + str2);
        Log.d(TAG, "        " + str3);

        for (Field field : structure1.getFields()) {
            String result = "" + field.getName() + " -";
            try {
                String value1 = structure1.getValue(field.getName()).toString();
                String value2 = structure2.getValue(field.getName()).toString();
                result += " Actual: " + value1 + " Saved: " + value2;
                if (!value2.equals(value1))
                    result += "  <--- DIFF";
            } catch (Exception e) {
                result += " ##ERRORE##";
            }
            Log.d(TAG, "" + result);
        }
    }

    /**
     * Two null structures count as unchanged; any other pair is decided by sameConfiguration on
     * the first argument.
     */
    protected boolean hasChanged(Structure structure1, Structure structure2) {
        if (structure1 == null && structure2 == null) {
            return false;
        }

        return !structure1.sameConfiguration(structure2);
    }

    /**
     * The public signature with a View parameter is the one Android uses for onClick handlers
     * declared in a layout.
     */
    public void save(View v) {
        save(mSaveParams, null, null);
    }

    public void doActionIfSaved(Method action, Object[] actionParams) {
        doActionIfSaved(action, actionParams, null, null, null, null);
    }

    public void doActionIfSaved(Method action, Object[] actionParams, Method afterSaved, Object[] afterSavedParams) {
        doActionIfSaved(action, actionParams, afterSaved, afterSavedParams, null, null);
    }

    /**
     * With unsaved changes, a dialog offers save-and-continue, which runs afterSaved only when
     * save returns true, or cancel, which runs afterCancel. In that case action itself is not run.
     * Without changes, action is invoked right away.
     */
    public void doActionIfSaved(Method action, Object[] actionParams, final Method afterSaved, final Object[] afterSavedParams, final Method afterCancel, final Object[] afterCancelParams) {
        if (hasChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final ActivityConfig context = this;
            builder.setTitle(R.string.dialog_confirmation)
                    .setMessage(R.string.act_kpt_config_msg_mandatory_save)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_save_and_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // save returns false when a form error or a persistence error has
                            // already been shown, and then afterSaved is skipped.
                            if (save()) {
                                try {
                                    if (afterSaved != null)
                                        afterSaved.invoke(context, afterSavedParams);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    })
                    .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            try {
                                if (afterCancel != null)
                                    afterCancel.invoke(context, afterCancelParams);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (action != null)
                try {
                    action.invoke(this, actionParams);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
        }
    }

    public void saveAndUpload(View v) {
        saveAndUpload();
    }

    protected void saveAndUpload() {
        try {
            // Looked up on ActivityConnected and invoked on this activity by doSave, only after
            // the profile has been saved.
            Method actionAfterSaved = ActivityConnected.class.getMethod("writeInstrumentProfile");

            save(mSaveParams, actionAfterSaved, new Object[0]);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo personalizzabile nel caso l'estensione si accorga di alcuni errori che non potevano
     * essere intercettati precedentemente
     */
    protected boolean save() {
        // Subclasses can override this to add their own checks; the dialog in doActionIfSaved
        // calls it.
        return save(mSaveParams, null, null);
    }

    /**
     * Works in order: clear old errors, copy the widget values into the structures, validate every
     * edited structure with params, then persist. The first failure sets a form error and returns
     * false, so doSave is reached only when all earlier steps succeed.
     */
    protected boolean save(Map<String, Object> params, Method afterSaved, Object[] afterSavedParams) {
        clearFormErrors();
        try {
            updateDataFromFields();
        } catch (StructureFieldSizeException sfs) {
            String message = sfs.getMessage();
            setFormError(sfs.getFieldName(), message);
            return false;
        } catch (StructureFieldMaxSizeException sfs) {
            setFormError(sfs.getFieldName(), getString(R.string.exc_kpt_string_max_length, sfs.getExpectedSize(), sfs.getActualSize()));
            return false;
        } catch (StructureFieldTypeException sft) {
            setFormError(sft.getFieldName(), getString(R.string.exc_kpt_valore_non_valido));
            return false;
        } catch (StructureFieldInvalidException invalidEx) {
            setFormError(invalidEx.getFieldName(), invalidEx.getDetail());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.errorToast("Errore generico di compilazione: " + ex.getMessage());
            return false;
        }

        // Validation stops at the first structure that throws, so only one field error is shown at
        // a time.
        try {
            if (mManagedStrustures.size() > 0) {
                mManagedStrustures.resetIterator();
                do {
                    mManagedStrustures.getCurrentActualStructure().validate(params);
                } while (mManagedStrustures.next());
            }
        } catch (StructureFieldInvalidException ex) {
            setFormError(ex.getFieldName(), ex.getDetail());
            return false;
        }

        return doSave(params, afterSaved, afterSavedParams);
    }

    /**
     * Runs the same validation as save but does not copy the form values first, clear earlier
     * errors, or save anything.
     */
    protected void validate() {
        try {
            if (mManagedStrustures.size() > 0) {
                mManagedStrustures.resetIterator();
                do {
                    mManagedStrustures.getCurrentActualStructure().validate(mSaveParams);
                } while (mManagedStrustures.next());
            }
        } catch (StructureFieldInvalidException ex) {
            setFormError(ex.getFieldName(), ex.getDetail());
        }
    }

    /**
     * A profile with a null id counts as an insert, and no ProfileService call is made here for
     * it. Only existing profiles go through ProfileService.save, and its exceptions become field
     * errors or alert dialogs. An insert, or a non-null id returned by the service, makes the
     * profile current and refreshes the saved copies. A null result skips that refresh and the
     * toast, yet the method still returns true.
     */
    protected boolean doSave(Map<String, Object> params, Method afterSaved, Object[] afterSavedParams) {
        boolean insert = mActualProfile.get_id() == null ? true : false;
        Object newID = null;

        ProfileChecker.check(mActualProfile);

        if (!insert) {
            try {
                newID = mProfileService.save(mActualProfile, params);
            } catch (InvalidSessionException e) {
                makeAlertDialog("Errore imprevisto", "Sessione non valida, impossibile salvare");
                return false;
            } catch (DuplicateFieldException e) {
                setFormError(e.getFieldName(), "Valore già in uso");
                return false;
            } catch (InvalidIdException e) {
                makeAlertDialog("Errore imprevisto", "ID oggetto non valido");
                return false;
            } catch (MandatoryFieldException e) {
                setFormError(e.getFieldName(), "Campo obbligatorio");
                return false;
            } catch (JSONException e) {
                makeAlertDialog("Errore imprevisto", "Oggetto da salvare non valido: " + e.getMessage());
                return false;
            } catch (Exception e) {
                makeAlertDialog("Errore imprevisto", "Errore: " + e.getMessage());
                return false;
            }
        }

        if (newID != null || insert) {
            // From here on the edited profile is the connection's current profile.
            mInstrumentConnection.setCurrentProfile(mActualProfile);
            if (mManagedStrustures.size() > 0) {
                mManagedStrustures.resetIterator();
                do {
                    // Replaces each saved entry with a Structure built from the edited one, so
                    // later hasChanged calls compare against the values just saved.
                    mManagedStrustures.updateCurrentSaved();
                } while (mManagedStrustures.next());
            }

            Utils.infoToast(R.string.msg_saved);

            if (afterSaved != null) {
                try {
                    // If the follow-up fails, false is returned even though the profile was
                    // already saved.
                    afterSaved.invoke(this, afterSavedParams);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        updateConnectionGui();

        return true;
    }

    protected void updateDataValue(View inputComponent, String fieldName, int structureIndex, boolean trim) throws Exception {
        updateDataValue(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex), trim);
    }

    protected void updateDataValue(View inputComponent, String fieldName, int structureIndex) throws Exception {
        updateDataValue(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateDataValue(View inputComponent, String fieldName) throws Exception {
        if (mManagedStrustures.size() > 0)
            updateDataValue(inputComponent, fieldName, 0);
    }

    protected void updateDataValue(View inputComponent, String fieldName, Structure struct) throws Exception {
        updateDataValue(inputComponent, fieldName, struct, false);
    }

    /**
     * An EditText gives its text, trimmed on request, and a Spinner gives the selected position. A
     * CheckBox or a Switch gives a boolean. A RadioGroup gives the label of the checked button, or
     * null when none is checked, since the checked id is then not positive. Any other widget is
     * only logged, and nothing is written.
     */
    protected void updateDataValue(View inputComponent, String fieldName, Structure struct, boolean trim) throws Exception {
        if (inputComponent instanceof EditText) {
            String value = ((EditText) inputComponent).getText().toString();
            if (trim) value = value.trim();
            struct.setValue(fieldName, value, null);
        } else if (inputComponent instanceof Spinner) {
            int value = ((Spinner) inputComponent).getSelectedItemPosition();

            // A Spinner with no selection reports position -1, which is stored as 0.
            if (value < 0) // se non ha nulla selezionato
                struct.setValue(fieldName, 0, null);
            else
                struct.setValue(fieldName, value, null);
        } else if (inputComponent instanceof CheckBox) {
            boolean value = ((CheckBox) inputComponent).isChecked();

            struct.setValue(fieldName, value, null);
        } else if (inputComponent instanceof RadioGroup) {
            int rbId = ((RadioGroup) inputComponent).getCheckedRadioButtonId();
            if (rbId <= 0)
                struct.setValue(fieldName, null, null);
            else {
                // The checked button is looked up in the whole activity's view tree by its id.
                RadioButton rb = (RadioButton) findViewById(rbId);
                String value = rb.getText().toString();
                struct.setValue(fieldName, value, null);
            }
        } else if (inputComponent instanceof Switch) {
            boolean value = ((Switch) inputComponent).isChecked();

            struct.setValue(fieldName, value, null);
        } else {
            Log.e(TAG, "Field object not allowed in updateDataValue");
        }
    }

    protected void updateText(EditText inputComponent, String fieldName, int structureIndex) {
        updateText(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateText(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateText(inputComponent, fieldName, 0);
    }

    /**
     * A failed read or cast is logged, and the widget keeps its old text.
     */
    protected void updateText(EditText inputComponent, String fieldName, Structure struct) {
        String value;
        try {
            value = (String) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateText per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        inputComponent.setText(value);
    }

    protected void updateTextAsInt(EditText inputComponent, String fieldName, int structureIndex) {
        updateTextAsInt(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateTextAsInt(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateTextAsInt(inputComponent, fieldName, 0);
    }

    protected void updateTextAsInt(EditText inputComponent, String fieldName, Structure struct) {
        Integer value;
        try {
            // The cast is inside the try, so a field that is not an Integer is logged and the
            // widget is left unchanged.
            value = (Integer) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateTextAsInt per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        try {
            // String.valueOf receives an Integer object here, so a null field value would be shown
            // as the text null; the same holds for the Long, Double and Float versions below.
            inputComponent.setText(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateTextAsLong(EditText inputComponent, String fieldName, int structureIndex) {
        updateTextAsLong(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateTextAsLong(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateTextAsLong(inputComponent, fieldName, 0);
    }

    protected void updateTextAsLong(EditText inputComponent, String fieldName, Structure struct) {
        Long value;
        try {
            value = (Long) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateTextAsLong per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        try {
            inputComponent.setText(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateTextAsDouble(EditText inputComponent, String fieldName, int structureIndex) {
        updateTextAsDouble(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateTextAsDouble(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateTextAsDouble(inputComponent, fieldName, 0);
    }

    protected void updateTextAsDouble(EditText inputComponent, String fieldName, Structure struct) {
        Double value;
        try {
            value = (Double) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateTextAsDouble per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        try {
            inputComponent.setText(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateTextAsFloat(EditText inputComponent, String fieldName, int structureIndex) {
        updateTextAsFloat(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateTextAsFloat(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateTextAsFloat(inputComponent, fieldName, 0);
    }

    protected void updateTextAsFloat(EditText inputComponent, String fieldName, Structure struct) {
        Float value;
        try {
            value = (Float) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateTextAsFloat per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        try {
            inputComponent.setText(String.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateTextAsHexString(EditText inputComponent, String fieldName, int structureIndex) {
        updateTextAsHexString(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateTextAsHexString(EditText inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateTextAsHexString(inputComponent, fieldName, 0);
    }

    /**
     * The field is read as a byte array and shown as the hex string produced by HexUtil; a failed
     * read leaves the text unchanged.
     */
    protected void updateTextAsHexString(EditText inputComponent, String fieldName, Structure struct) {
        byte[] array;
        try {
            array = (byte[]) struct.getValue(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            inputComponent.setText(HexUtil.byteArrayToHexString(array));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateCheckbox(CheckBox inputComponent, String fieldName, int structureIndex) {
        updateCheckbox(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateCheckbox(CheckBox inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateCheckbox(inputComponent, fieldName, 0);
    }

    /**
     * Only a cast or read failure is caught and leaves the box unchanged; the Boolean is unboxed
     * outside the try.
     */
    protected void updateCheckbox(CheckBox inputComponent, String fieldName, Structure struct) {
        Boolean value;
        try {
            value = (Boolean) struct.getValue(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        inputComponent.setChecked(value);
    }

    protected void updateSwitch(Switch inputComponent, String fieldName, int structureIndex) {
        updateSwitch(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateSwitch(Switch inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateSwitch(inputComponent, fieldName, 0);
    }

    protected void updateSwitch(Switch inputComponent, String fieldName, Structure struct) {
        Boolean value;
        try {
            value = (Boolean) struct.getValue(fieldName);
        } catch (Exception e) {
            Log.d(TAG, "UpdateSwitch per il campo " + fieldName + " ha sollevato eccezione");
            e.printStackTrace();
            return;
        }

        inputComponent.setChecked(value);
    }

    protected void updateRadioGroup(RadioGroup inputComponent, String fieldName, int structureIndex) {
        updateRadioGroup(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateRadioGroup(RadioGroup inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateRadioGroup(inputComponent, fieldName, 0);
    }

    /**
     * Clears the group first, so a null or empty value leaves nothing selected. A button is
     * checked when its label equals the value exactly, or when the label is Sì or No in any case
     * and the value is "true" or "false". For example, the value "true" checks a button labelled
     * "sì". Only the first match is checked, and every child is cast to RadioButton.
     */
    protected void updateRadioGroup(RadioGroup inputComponent, String fieldName, Structure struct) {
        String rbName;
        try {
            rbName = (String) struct.getValue(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        inputComponent.clearCheck();
        if ("".equals(rbName) || rbName == null) return;
        for (int i = 0; i < inputComponent.getChildCount(); i++) {
            RadioButton option = (RadioButton) inputComponent.getChildAt(i);
            if (option.getText().toString().equals(rbName) ||
                ((option.getText().toString().toUpperCase().equals("SÌ".toUpperCase())) && "true".equals(rbName)) ||
                ((option.getText().toString().toUpperCase().equals("NO".toUpperCase())) && "false".equals(rbName))) {
                option.setChecked(true);
                break;
            }
        }
    }

    protected void updateSpinner(Spinner inputComponent, String fieldName, int structureIndex) {
        updateSpinner(inputComponent, fieldName, mManagedStrustures.getActualStructure(structureIndex));
    }

    protected void updateSpinner(Spinner inputComponent, String fieldName) {
        if (mManagedStrustures.size() > 0)
            updateSpinner(inputComponent, fieldName, 0);
    }

    /**
     * An Integer is used as the position, and a Boolean maps true to 1 and false to 0. Any other
     * type leaves the position null, and the spinner is left as it is.
     */
    protected void updateSpinner(Spinner inputComponent, String fieldName, Structure struct) {
        Integer i = null;

        try {
            Object o = struct.getValue(fieldName);
            if (o instanceof Integer)
                i = (Integer) o;
            else if (o instanceof Boolean)
                i = ((Boolean) o ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) inputComponent.getAdapter();
        if (adapter == null || i == null) return;


        // Positions outside the adapter's range are logged instead of selected; with 5 items,
        // position 5 is rejected.
        if (i >= 0 && i < inputComponent.getCount()) {
            inputComponent.setSelection(i);
        } else
            Log.e(TAG, "invalid spinner position: " + i);
    }

    /**
     * Only the first structure is sent here, and onProcessFinish sends the rest after each ACK.
     * The edited structures are sent, not the saved ones. With no structures, nothing is sent and
     * no wait dialog is shown.
     */
    public void sendStructsToInstrument() {
        if (mManagedStrustures.size() > 0) {
            mWaitDialog.show(R.string.msg_sending_configuration);
            mManagedStrustures.resetIterator();
            Structure structure = mManagedStrustures.getCurrentActualStructure();
            Operation operation = mManagedStrustures.getCurrentSaveOperation();
            sendStructToInstrument(structure, operation);
        }
    }

    /**
     * A new exchanger is built for each packet, with this activity passed to its builder, and
     * replies tagged REQUEST_WRITE_MANAGED_STRUCTURES are handled in onProcessFinish.
     */
    private void sendStructToInstrument(Structure structure, Operation operation) {
        InstrumentPacket requestPacket = new InstrumentPacket(REQUEST_WRITE_MANAGED_STRUCTURES,
                operation, mInstrumentConnection.getIdInstrument(), structure);
        StandardPacketExchanger client = new StandardPacketExchanger.Builder(
                mInstrumentConnection,
                this)
                .create();
        client.sendAndListen(requestPacket);
    }

    /**
     * A timeout of exactly 0 sends without waiting for a reply; null or any other value is passed
     * to sendAndListen.
     */
    protected void sendInstrumentStandardPacket(int requestId, Operation operation, Structure structure, Integer responseTimeout) {
        InstrumentPacket requestPacket = new InstrumentPacket(requestId, operation, mInstrumentConnection.getIdInstrument(), structure);
        StandardPacketExchanger client = new StandardPacketExchanger.Builder(
                mInstrumentConnection, this)
                .create();
        if (responseTimeout != null && responseTimeout == 0)
            client.send(requestPacket);
        else
            client.sendAndListen(requestPacket, responseTimeout);
    }

    /**
     * The parent handler runs first for every request, and only upload replies are handled below.
     * An error or a non-ACK reply hides the wait dialog, shows a warning and ends the chain where
     * it stopped.
     */
    @Override
    @CallSuper
    public void onProcessFinish(AsyncResponse output, int requestId) {
        super.onProcessFinish(output, requestId);

        if (requestId == REQUEST_WRITE_MANAGED_STRUCTURES) {
            if (output.isError()) {
                mWaitDialog.hide();
                makeAlertDialog(R.string.dialog_warning, output.getErrorMessage());
                return;
            }

            InstrumentPacket packet = (InstrumentPacket) output.getData();
            if (packet.getOperation() == Operation.ACK) {
                // next moves the shared iterator on and returns false once the last structure has
                // been acknowledged.
                if (mManagedStrustures.next()) {
                    sendStructToInstrument(mManagedStrustures.getCurrentActualStructure(), mManagedStrustures.getCurrentSaveOperation());
                } else {
                    // After the last ACK, a clone of the current profile is recorded as the
                    // profile the instrument now holds.
                    Profile newProfile = mInstrumentConnection.getCurrentProfile().clone();
                    mInstrumentConnection.setInstrumentProfile(newProfile);
                    updateConnectionGui();
                    mWaitDialog.hide();
                    Utils.infoToast(R.string.msg_upload_done);
                }
            } else {
                mWaitDialog.hide();
                makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_upload);
            }
        }
    }

    @Override
    @CallSuper
    public void onProcessCancelled(int requestId) {
        super.onProcessCancelled(requestId);
    }

    @Override
    @CallSuper
    public void onProcessUpdate(int requestId, Object... values) {
        super.onProcessUpdate(requestId, values);
    }

    @Override
    @CallSuper
    protected void doAfterStructureWriteComplete() {
        super.doAfterStructureWriteComplete();

        Profile newProfile = mInstrumentConnection.getCurrentProfile().clone();
        mInstrumentConnection.setInstrumentProfile(newProfile);
        mInstrumentConnection.checkProfile();
        updateConnectionGui();
        mWaitDialog.hide();
        Utils.infoToast(getString(R.string.msg_done));
    }

    /**
     * Keeps three parallel lists, so index i names the saved copy, the edited copy and the save
     * operation of one structure.
     */
    protected class ManagedStructure {
        private ArrayList<Structure> savedStructures;
        private ArrayList<Structure> actualStructures;
        private ArrayList<Operation> saveOperations;
        /**
         * Position of the shared cursor used by the getCurrent methods, resetIterator and next.
         */
        private int iteratorIndex = 0;

        protected ManagedStructure() {
            reset();
        }

        /**
         * iteratorIndex is not reset here, so the getCurrent methods return null until entries are
         * added again or resetIterator is called.
         */
        public void reset() {
            savedStructures = new ArrayList<Structure>();
            actualStructures = new ArrayList<Structure>();
            saveOperations = new ArrayList<Operation>();
        }

        /**
         * Returns the index of the new triple for the index-based overloads; the first call
         * returns 0.
         */
        protected int addStructures(Structure savedStructure, Structure actualStructure, Operation saveOperation) {
            savedStructures.add(savedStructure);
            actualStructures.add(actualStructure);
            saveOperations.add(saveOperation);

            return savedStructures.size() - 1;
        }

        protected void resetIterator() {
            iteratorIndex = 0;
        }

        /**
         * Increments first, then reports whether the index is still in range; with two entries, a
         * call from 0 returns true and the next call returns false.
         */
        protected boolean next() {
            iteratorIndex++;
            if (iteratorIndex >= savedStructures.size())
                return false;
            return true;
        }

        protected int size() {
            return savedStructures.size();
        }

        /**
         * Returns null past the end, which is the state after next has returned false.
         */
        protected Structure getCurrentSavedStructure() {
            if (iteratorIndex >= savedStructures.size())
                return null;
            return savedStructures.get(iteratorIndex);
        }

        protected Structure getCurrentActualStructure() {
            if (iteratorIndex >= actualStructures.size())
                return null;
            return actualStructures.get(iteratorIndex);
        }

        protected Structure getActualStructure() {
            return getActualStructure(0);
        }

        /**
         * A negative or too-large index returns null instead of throwing.
         */
        protected Structure getActualStructure(int structureIndex) {
            if (structureIndex < 0 || structureIndex >= actualStructures.size())
                return null;
            return actualStructures.get(structureIndex);
        }

        /**
         * An index out of range is ignored and nothing is replaced.
         */
        protected void setActualStructure(int structureIndex, Structure structure) {
            if (structureIndex < 0 || structureIndex >= actualStructures.size())
                return;
            actualStructures.set(structureIndex, structure);
        }

        protected Structure getSavedStructure() {
            return getSavedStructure(0);
        }

        protected Structure getSavedStructure(int structureIndex) {
            if (structureIndex < 0 || structureIndex >= savedStructures.size())
                return null;
            return savedStructures.get(structureIndex);
        }

        protected Operation getCurrentSaveOperation() {
            if (iteratorIndex >= saveOperations.size())
                return null;
            return saveOperations.get(iteratorIndex);
        }

        /**
         * Returns false past the end. Otherwise the saved entry at the cursor is replaced by a new
         * Structure built from the edited one.
         */
        protected boolean updateCurrentSaved() {
            if (iteratorIndex >= savedStructures.size())
                return false;

            Structure newSaved = new Structure(actualStructures.get(iteratorIndex));
            savedStructures.set(iteratorIndex, newSaved);
            return true;
        }
    }
}
