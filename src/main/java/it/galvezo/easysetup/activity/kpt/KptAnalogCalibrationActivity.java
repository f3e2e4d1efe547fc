/*
 * Calibrates one of the instrument's two analog inputs, chosen by intent extras, and edits that
 * input's cut-off value. The index and type extras pick the field key, the button labels and the
 * calibration point codes. A zero or max press, once confirmed, sends a two-byte MSG_CAL_ANALOG
 * packet. Holding the parameters button for five more seconds instead uploads default calibration
 * values with MSG_SET_CAL_ANALOG. Either path, once acknowledged, calls doGetCalibration, and its
 * reply replaces the managed calibration struct, is saved and is copied into the instrument
 * profile. Every step reaches the same managed struct through mAnalogCalibrationStructIndex.
 */
package it.galvezo.easysetup.activity.kpt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.EmptyStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.InstrumentPacket;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService;

public class KptAnalogCalibrationActivity extends ActivityConfig {

    /**
     * Intent extra keys: the index must be 0 or 1, and the type is a position in
     * R.array.act_kpt_analog_input_type_values, where 1 means current.
     */
    public static String PARAM_INDEX = "index";
    public static String PARAM_ANALOG_TYPE = "analog_type";

    //REQUESTS
    private final int REQUEST_SEND_SET_CALIBRATION_PACKET = 100;
    /**
     * Request codes let onProcessFinish tell replies apart; both set paths end by sending
     * REQUEST_SEND_GET_CALIBRATION_CONFIG once the instrument acknowledges.
     */
    private final int REQUEST_SEND_GET_CALIBRATION_CONFIG = 102;
    private final int REQUEST_SEND_CONFIGURATION_STRUCT = 120;

    /**
     * Milliseconds counted from the moment the long click fires, so the real hold is the system
     * long-press timeout plus this delay.
     */
    private final int VERY_LONG_CLICK_DURATION = 5000;

    // Dati usati per la gestione del metodo updateDataValue() ma siccome gli oggetti analogCalibrationStruct sono
    // uno solo per 2 analogici, devo discernere l'analogico tramite l'indice mAnalogIndex.
    private static int mMinIndex = 0;
    /**
     * Inclusive bounds for mAnalogIndex, checked in onCreate; a missing extra reads as -1 and
     * falls below mMinIndex.
     */
    private static int mMaxIndex = 1;

    /**
     * Point codes sent as the second payload byte; doClick picks setZeroI/setMaxI for current
     * inputs and setZeroV/setMaxV otherwise.
     */
    private final int setZeroV = 0;
    private final int setMaxV = 1;
    private final int setMaxI = 2;
    private final int setZeroI = 3;

    private EditText edtCutOff;
    private Button btnSetZero;
    private Button btnSetMax;
    private Button btnShowParameters;


    /**
     * Also the first payload byte of the calibration packet, and it picks the A1_ or A2_ cut-off
     * key.
     */
    private int mAnalogIndex;               // indice dell'analogico: 0,1
    private int mDisplayAnalogIndex;        // indice dell'analogico mostrato all'utente

    private int mAnalogType;

    /**
     * Handle returned by addStructures; every later read, write and replacement of the calibration
     * struct goes through it.
     */
    private int mAnalogCalibrationStructIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpt_analog_calibration);

        Bundle extras = getIntent().getExtras();
        mAnalogIndex = extras.getInt(PARAM_INDEX, -1);

        mAnalogType = extras.getInt(PARAM_ANALOG_TYPE, -1);

        //error handling
        if(mAnalogIndex < mMinIndex || mAnalogIndex > mMaxIndex){
            closeWithError(getString(R.string.act_kpt_analog_calibration_err_index));    }

        String[] values = getResources().getStringArray(R.array.act_kpt_analog_input_type_values);
        //check if analog type is an available value
        if(mAnalogType < 0 || mAnalogType >= values.length){
            closeWithError(getString(R.string.act_kpt_analog_calibration_err_type));
            return;
        }

        // 1-based for display: index 0 shows as input 1.
        mDisplayAnalogIndex = mAnalogIndex + 1;

        edtCutOff = (EditText) findViewById(R.id.edtCutOff);
        btnSetZero = (Button) findViewById(R.id.btnSetZero);
        btnSetMax = (Button) findViewById(R.id.btnSetMax);
        btnShowParameters = (Button) findViewById(R.id.btnShowParameters);



        // Only type 1 gets current labels; every other valid type is treated as voltage.
        if(mAnalogType==1){   //analogic current
            btnSetZero.setText(R.string.act_kpt_analog_calibration_btn_zero_i);
            btnSetMax.setText(R.string.act_kpt_analog_calibration_btn_max_i);
        }else{          //analogic voltage
            btnSetZero.setText(R.string.act_kpt_analog_calibration_btn_zero_v);
            btnSetMax.setText(R.string.act_kpt_analog_calibration_btn_max_v);
        }


        //set text
        TextView txtLabelGeneral = (TextView) findViewById(R.id.txtLabelGeneral);
        txtLabelGeneral.setText(getString(R.string.act_kpt_analog_calibration_general, mDisplayAnalogIndex, values[mAnalogType]));



        try{
                // If the profile lookup or cast throws, the exception is only printed and
                // mAnalogCalibrationStructIndex keeps its default of 0.
                ProfileService.AvailableStructs structure = ProfileService.AvailableStructs.CFG_CAL_ANALOG;
                AnalogCalibrationStruct struct = (AnalogCalibrationStruct)mInstrumentConnection.getInstrumentProfile().getStructure(structure);
                // Registers two AnalogCalibrationStruct objects built from the profile's
                // CFG_CAL_ANALOG struct, together with that struct's operation set.
                mAnalogCalibrationStructIndex = mManagedStrustures.addStructures(
                        new AnalogCalibrationStruct(struct),
                        new AnalogCalibrationStruct(struct),
                        structure.getOperationSet()
                );
            }catch(Exception ex){
                ex.printStackTrace();
            }



        // click molto prolungato sul bottone: reimposta i dati di calibrazione ai valori di default
        btnShowParameters.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                // The start time is taken when the long click fires, not when the touch began.
                initVeryLongClick(v, System.currentTimeMillis());
                // Returning true consumes the long press, so the ordinary click handler is not
                // also run for it.
                return true;
            }
        });



        updateFieldsFromData();
    }

    private void initVeryLongClick(final View v, final long startTime){

        // The Handler is created on the thread running onLongClick, so the check below runs there
        // too.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                // call the long click function
                if (v.isPressed() && (System.currentTimeMillis()-startTime) >= VERY_LONG_CLICK_DURATION) {
                    setCalibrationData();
                }
            }
        }, VERY_LONG_CLICK_DURATION);
    }

    @Override
    protected void onResume(){
        super.onResume();

        //error handling
        if (mInstrumentConnection.getInstrumentProfile() == null){

            closeWithError(R.string.act_kpt_battery_err_not_connected);
            return;
        }
    }

    @Override
    protected void updateDataFromFields() throws Exception{

        //Cut Off updating Analog
        // in base all'indice dell'analogico
        if(mAnalogIndex == 0)
            updateDataValue(edtCutOff, "A1_CUT_OFF", mAnalogCalibrationStructIndex);
        else
            updateDataValue(edtCutOff, "A2_CUT_OFF", mAnalogCalibrationStructIndex);


        //save calibration struct
        try {
            mActualProfile.setStructure(ProfileService.AvailableStructs.CFG_CAL_ANALOG, mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void updateFieldsFromData(){

        //Cut Off updating Analog
        // in base all'indice dell'analogico
        if(mAnalogIndex == 0)
            updateTextAsInt(edtCutOff, "A1_CUT_OFF", mAnalogCalibrationStructIndex);
        else
            updateTextAsInt(edtCutOff, "A2_CUT_OFF", mAnalogCalibrationStructIndex);

    }

    @Override
    protected void clearFormErrors(){

        clearFieldError(edtCutOff);
    }

    @Override
    protected void setFormError(String name, String error){

        // The form holds one cut-off field, so an error on the other input's key is dropped;
        // unknown keys are shown as a toast with their name.
        switch(name){

            case "A1_CUT_OFF":

                if(mAnalogIndex == 0)
                    setFieldError(edtCutOff, error);

                break;

            case "A2_CUT_OFF":

                if(mAnalogIndex == 1)
                    setFieldError(edtCutOff, error);

                break;

            default: Utils.errorToast(name + " " + error);
        }
    }

    /* Listeners */

    public void doClick(View v) {
        // Dispatches clicks by view id; any id not listed here gets the not-managed toast.
        int id = v.getId();

        if (id == R.id.btnSetZero) {

            // For example, a current input sends point 3 (setZeroI) and a voltage input sends
            // point 0 (setZeroV).
            int zeroPoint = mAnalogType == 1 ? setZeroI : setZeroV ;    //current : voltage
            setCalibration(zeroPoint);

        } else if (id == R.id.btnSetMax) {

            int maxPoint = mAnalogType == 1 ? setMaxI : setMaxV ;    //current : voltage
            setCalibration(maxPoint);

        } else if (id == R.id.btnShowParameters) {

            showParameters();

        } else {
            Utils.errorToast(R.string.dialog_not_managed);
        }
    }

    private void setCalibration(final int point) {
        // The dialog cannot be cancelled by tapping outside it; only Continue calls
        // doSetCalibration.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_confirmation)
                .setMessage(R.string.act_kpt_analog_msg_calibration_confirmation)
                .setCancelable(false)

                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        doSetCalibration(point);
                    }
                })

                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doGetCalibration(){
        // Sends an empty payload to request the calibration struct. The wait dialog left open by
        // the caller stays up until onProcessFinish hides it.
        final Integer requestCode = REQUEST_SEND_GET_CALIBRATION_CONFIG;
        final Operation operation = Operation.MSG_GET_CAL_ANALOG;
        final Structure structure_g = new EmptyStruct();
        sendInstrumentPacket(requestCode, operation, structure_g, null);
    }



    private void doSetCalibration(final int point){

        mWaitDialog.show(R.string.msg_sending_request);

        // The payload is input index then point, e.g. the second input calibrating max current
        // gives {1, 2}; both values fit in a byte.
        byte[] chsets = new byte[]{(byte)mAnalogIndex, (byte)point};

        final Integer requestCode = REQUEST_SEND_SET_CALIBRATION_PACKET;
        final Operation operation = Operation.MSG_CAL_ANALOG;
        // The size matches the two-byte payload written under the DATA key.
        final Structure structure = new RawStruct(2);

        try{
            structure.setValue("DATA", chsets, null);

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // The wait dialog text switches from sending to waiting just before the packet goes out.
        mWaitDialog.show(R.string.msg_waiting_response);
        sendInstrumentPacket(requestCode, operation, structure, null);
    }

    private void showParameters(){
        // Shows the low and high values of both inputs, whatever mAnalogIndex is; one failed read
        // replaces the whole text with a generic error.
        AnalogCalibrationStruct analogCalibrationStruct = (AnalogCalibrationStruct) mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex);

        String text;

        try{
            // costruisco la text da mostrare
            text = "A1 C: " + analogCalibrationStruct.getValue("AI1_LOW_C");
            text += " - " + analogCalibrationStruct.getValue("AI1_HIGH_C");

            text += "\nA1 V: " + analogCalibrationStruct.getValue("AI1_LOW_V");
            text += " - " + analogCalibrationStruct.getValue("AI1_HIGH_V");

            text += "\nA2 C: " + analogCalibrationStruct.getValue("AI2_LOW_C");
            text += " - " + analogCalibrationStruct.getValue("AI2_HIGH_C");

            text += "\nA2 V: " + analogCalibrationStruct.getValue("AI2_LOW_V");
            text += " - " + analogCalibrationStruct.getValue("AI2_HIGH_V");
        }catch(Exception e){
            text = getString(R.string.dialog_error);
            e.printStackTrace();
        }

        makeAlertDialog(R.string.dialog_info, text);
    }


    /**
     * Eseguo l'override di questo metodo per gestire le response ai pacchetti spediti al controller
     *  */
    @Override
    public void onProcessFinish(AsyncResponse result, int requestCode){
        // The superclass is called first, then replies are handled by request code; unknown codes
        // are ignored.
        super.onProcessFinish(result, requestCode);

        InstrumentPacket response;
        switch(requestCode) {

            case REQUEST_SEND_CONFIGURATION_STRUCT:

                if (result.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                else {

                    //check response (Ack)
                    response = (InstrumentPacket)result.getData();

                    // A reply to the default upload is accepted as either an echo of
                    // MSG_SET_CAL_ANALOG or a plain ACK, and only then is the struct read back.
                    if (response.getOperation() == Operation.MSG_SET_CAL_ANALOG || response.getOperation() == Operation.ACK)
                        doGetCalibration();

                    else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }
                break;
                
            case REQUEST_SEND_GET_CALIBRATION_CONFIG:

                if (result.isError()) {
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                else {

                    //check response (Ack)
                    response = (InstrumentPacket)result.getData();

                    if (response.getOperation() == Operation.MSG_GET_CAL_ANALOG) {
                        // The received struct is wrapped in a new AnalogCalibrationStruct, which
                        // becomes the managed actual struct.
                        AnalogCalibrationStruct readedXADCConig = (AnalogCalibrationStruct) response.getStructure();
                        AnalogCalibrationStruct actualStructure = new AnalogCalibrationStruct(readedXADCConig);
                        mManagedStrustures.setActualStructure(mAnalogCalibrationStructIndex, actualStructure);

                        // The profile is updated and the GUI refreshed only when save() returns
                        // true, yet the done message below is shown either way.
                        if (save()) {
                            mInstrumentConnection.getInstrumentProfile().setStructure(ProfileService.AvailableStructs.CFG_CAL_ANALOG, mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex));

                            updateConnectionGui();

                        }
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_info, R.string.act_kpt_analog_calibration_msg_calibration_done);
                } else {
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }
                break;

            case REQUEST_SEND_SET_CALIBRATION_PACKET:

                if (result.isError()){
                    mWaitDialog.hide();
                    makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                }
                else{
                    response = (InstrumentPacket)result.getData();

                    // A calibration point is confirmed only by ACK; any other operation counts as
                    // a bad response.
                    if(response.getOperation() == Operation.ACK)
                        doGetCalibration();

                    else{
                        mWaitDialog.hide();
                        makeAlertDialog(R.string.dialog_warning, R.string.err_instrument_response);
                    }
                }

                break;


            default: break;
        }
    }


    /**
     * Reached only after the very long press; on Yes the defaults are written and sent.
     */
    private void setCalibrationData() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_confirmation)
                .setMessage("Le impostazioni dei dati di calibrazione verranno perse e sostituite con valori di default. " +
                        "Questo può causare una errata lettura dei dati degli analogici. Vuoi continuare?")
                .setCancelable(false)

                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        doSetCalibrationData();
                    }
                })

                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doSetCalibrationData() {

        mWaitDialog.show(R.string.msg_sending_request);

        final Integer req = REQUEST_SEND_CONFIGURATION_STRUCT;
        final Operation op = Operation.MSG_SET_CAL_ANALOG;
        // The defaults are written in place into the managed struct before the instrument replies.
        // A successful read-back later replaces it with the instrument's values.
        final AnalogCalibrationStruct actualStructure = (AnalogCalibrationStruct) mManagedStrustures.getActualStructure(mAnalogCalibrationStructIndex);

        try{  // valori di calibrazione di default

            // Defaults are set for both inputs, not only the selected one, and the whole struct is
            // sent.
            actualStructure.setValue("AI1_LOW_C", 12230,null);
            actualStructure.setValue("AI2_LOW_C", 12231,null);
            actualStructure.setValue("AI1_HIGH_C", 61202,null);
            actualStructure.setValue("AI2_HIGH_C", 61205,null);
            actualStructure.setValue("AI1_LOW_V", 1,null);
            actualStructure.setValue("AI2_LOW_V", 1,null);
            actualStructure.setValue("AI1_HIGH_V", 65532,null);   //-4 espresso con unsigned int 16bit
            actualStructure.setValue("AI2_HIGH_V", 65531,null);   //-5 espresso con unsigned int 16bit
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        mWaitDialog.show(R.string.msg_waiting_response);

        // The reply comes back under REQUEST_SEND_CONFIGURATION_STRUCT, and an accepted one leads
        // to doGetCalibration.
        sendInstrumentPacket(req, op, actualStructure, null);

    }

}
