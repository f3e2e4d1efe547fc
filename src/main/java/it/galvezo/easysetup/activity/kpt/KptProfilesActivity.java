/*
 * Lets the user manage the saved instrument profiles, showing the one currently in use in its own
 * list and the rest below it. Both lists are filled in createList from ProfileService summaries
 * and the current profile held by the inherited mInstrumentConnection, and every action that
 * changes the store calls createList again. A tap or long press on a row opens a context menu;
 * each action reads the profile by id from ProfileService, then uses, renames, duplicates,
 * deletes, associates or exports it. Export writes a tagged text file and can share it by email,
 * and import parses the same tags back into a new saved profile. The pending export id and share
 * flag sit in fields so that a storage permission request can resume the export.
 */
package it.galvezo.easysetup.activity.kpt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.activity.common.FileFolderPickerActivity;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.lib.Utils;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.adapter.ProfilesSummaryArrayAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class KptProfilesActivity extends ActivityConnected {
	// lista dei profili
	ProfileService mProfileService;
	/**
	 * Rebuilt on every createList call, so positions reported by the context menu always index the
	 * list as last shown; after createList it no longer contains the current profile.
	 */
	ArrayList<ProfileSummary> mProfileList; //devo usare una array perchè dopo le set mi serve il metodo indexOf della collection
	/**
	 * Holds at most one entry, the summary of the current profile, and only when that profile is
	 * also among the saved ones.
	 */
	ArrayList<ProfileSummary> mCurrentList;

	ListView mProfilesListView;
	ListView mCurrentListView;

	/**
	 * These values serve as menu item ids, and onContextItemSelected switches on them.
	 */
	private final int ACTION_PROFILE_USE = 1;
	private final int ACTION_PROFILE_DUPLICATE = 2;
	private final int ACTION_PROFILE_DELETE = 3;
	private final int ACTION_PROFILE_ASSOCIATE = 4;
	private final int ACTION_PROFILE_EDIT_NAME = 5;
	private final int ACTION_PROFILE_EDIT_ACTUAL_NAME = 6;
	private final int ACTION_PROFILE_EXPORT = 7;
	private final int ACTION_PROFILE_IMPORT = 8;
	private final int ACTION_PROFILE_EXPORT_SEND = 9;

	/**
	 * Only REQUEST_WRITE_PERMISSION is handled in onRequestPermissionsResult; its grant resumes a
	 * pending export.
	 */
	private final int REQUEST_WRITE_PERMISSION = 550;
	private final int REQUEST_READ_PERMISSION = 552;
	private final int REQUEST_OPEN_FILE = 555;

	private final int REQUEST_FULL_ACCESS = 655;
	/**
	 * Both permissions must be granted before an export on API levels up to Q; their order matches
	 * grantResults index by index.
	 */
	private final String[] PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Set by exportProfile before any permission check so the permission callback can run the same
	 * export later.
	 */
	private Long mExportingId;
	private boolean mExportingShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpt_profiles);
		mProfileService = new ProfileService(getApplicationContext());
		
		mProfilesListView = findViewById(R.id.lstSaved);
		mCurrentListView = findViewById(R.id.lstActual);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	/*
	 * Imposto le varie liste in base anche al risultato della procedura di connessione
	 * quindi utilizzo il @PostCreate e non la @Create
	 */
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//scrittura delle liste
		createList();
		//fa lo scroll della scrollview
		scrollToTop(R.id.scrollView);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The current profile comes from mInstrumentConnection, which is only usable once the
	 * inherited connection logic has run, which is why this is called from onPostCreate.
	 */
	private void createList() {		
		mProfileList = mProfileService.getSummaryList();
		mCurrentList = new ArrayList<>();

		//ottengo il profilo attuale
		Profile actualProfile=mInstrumentConnection.getCurrentProfile();
		// A new ProfileSummary is built from the current profile, so finding and removing it
		// relies on ProfileSummary's equals; if it is not saved, the current list stays empty.
		if (actualProfile!=null){
			//se è ancora nella lista lo estraggo e lo mostro come profilo attuale
			ProfileSummary actualSummary = new ProfileSummary(actualProfile);
			if (mProfileList.indexOf(actualSummary)>=0){ //aggiungo al current profilo e lo tolgo dalla lista
				mCurrentList.add(actualSummary);
				mProfileList.remove(actualSummary);
			}
		}

		// Each list gets its own adapter over its own ArrayList, and each one is registered for
		// the same context menu and click handler.
		ProfilesSummaryArrayAdapter adapter= new ProfilesSummaryArrayAdapter(this, R.layout.item_list_kpt_profile, mProfileList);
		mProfilesListView.setAdapter(adapter);
		//listener selezione
		mProfilesListView.setOnItemClickListener(itemClickHanlder);
		//menu contestuale
		registerForContextMenu(mProfilesListView);
		//altezza della lista
		setListViewHeightBasedOnChildren(mProfilesListView);

		adapter = new ProfilesSummaryArrayAdapter(this, R.layout.item_list_kpt_profile, mCurrentList);
		mCurrentListView.setAdapter(adapter);
		mCurrentListView.setOnItemClickListener(itemClickHanlder);
		registerForContextMenu(mCurrentListView);
		//altezza della lista
		setListViewHeightBasedOnChildren(mCurrentListView);
	}

	/**
	 * A single tap opens the same menu as a long press; the row passes the request to its
	 * registered ListView, so onCreateContextMenu sees the list's id and the menu info carries the
	 * row position.
	 */
	private AdapterView.OnItemClickListener itemClickHanlder=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			openContextMenu (view);
		}
	};
	
	/**
	 * Menu contestuale
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// The group id tells the lists apart later: 1 for the current profile, 0 for the saved
		// ones.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.act_kpt_profiles_dlg_available_actions);
		int id =v.getId();
		// The current profile only offers export; every other action is added only for saved
		// profiles, so those actions always index mProfileList.
		if (id == R.id.lstActual){
			//le opzioni sullo strumento collegato sono limitate
			menu.add(1, ACTION_PROFILE_EXPORT, 0, R.string.act_kpt_profiles_btn_export);
		}
		else if (id ==R.id.lstSaved){
			menu.add(0, ACTION_PROFILE_USE, 0, R.string.act_kpt_profiles_btn_use);
			menu.add(0, ACTION_PROFILE_EDIT_NAME, 0, R.string.act_kpt_profiles_btn_edit_name);
			menu.add(0, ACTION_PROFILE_DUPLICATE, 0, R.string.act_kpt_profiles_btn_duplicate);
			menu.add(0, ACTION_PROFILE_EXPORT, 0, R.string.act_kpt_profiles_btn_export);
			menu.add(0, ACTION_PROFILE_EXPORT_SEND, 0, R.string.act_kpt_profiles_btn_export_share);
			menu.add(0, ACTION_PROFILE_ASSOCIATE, 0, R.string.act_kpt_profiles_btn_associate);
			menu.add(0, ACTION_PROFILE_DELETE, 0, R.string.act_kpt_profiles_btn_delete);
		}
	}
	/**
	 * In base all'item selezionato tento la rispettiva funzionalità
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//il contestuale restituisce un AdapterContextMenuInfo
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the row in whichever list opened the menu, so each branch must read
        // from the matching list.
        switch (item.getItemId()) {
            case ACTION_PROFILE_USE:
				//info.position che rappresenta l'indice dell'item selezionato all'interno della list view
				doUseProfile(mProfileList.get(info.position).get_id());
                return true;
			case ACTION_PROFILE_EDIT_NAME:
				editName(mProfileList.get(info.position).get_id());
				return true;
			case ACTION_PROFILE_EDIT_ACTUAL_NAME:
				editName(mCurrentList.get(info.position).get_id());
				return true;
			case ACTION_PROFILE_DUPLICATE:
				duplicate(mProfileList.get(info.position).get_id());
				return true;
			case ACTION_PROFILE_DELETE:
				deleteProfile(mProfileList.get(info.position).get_id());
				return true;
			case ACTION_PROFILE_ASSOCIATE:
				associate(mProfileList.get(info.position).get_id());
				return true;
			case ACTION_PROFILE_EXPORT:
				// Export is the only action in both menus, so the group id chooses the list: group
				// 1 reads mCurrentList, anything else reads mProfileList.
				exportProfile((item.getGroupId() == 1 ? mCurrentList : mProfileList).get(info.position).get_id(),false);
				return true;
			case ACTION_PROFILE_EXPORT_SEND:
				exportProfile(mProfileList.get(info.position).get_id(),true);
				return true;
			default:
				Utils.errorToast(getString(R.string.dialog_not_managed));
                return super.onContextItemSelected(item);
        }
	}

	//#############################################################################################
	// click sui pulsanti
	//#############################################################################################
	public void doClick(View v){
		// Only the back and import buttons are handled; any other view id shows a not-managed
		// toast.
		int id = v.getId();
		if (id == R.id.btnBack){
			finish();
		} else if (id == R.id.btnF2){ //importa
			importProfile();
		} else {
			Utils.errorToast(R.string.dialog_not_managed);
		}
	}



	//#############################################################################################
	// PERMISSIONI
	//#############################################################################################
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
		// A cancelled request returns an empty grantResults, which fails the length check and
		// shows the error instead of exporting.
		boolean abilitato = false;
		switch (requestCode){
			case REQUEST_WRITE_PERMISSION:
				abilitato = grantResults.length == PERMISSIONS.length;
				// The loop stops at the first denied permission, so one denial is enough to block
				// the export.
				for (int i = 0; i < PERMISSIONS.length && abilitato; i++ ){
					abilitato = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				}
				if (!abilitato){
					makeAlertDialog(R.string.dialog_error,"ERR 15 - Storage access permission not given");
				}else doExportProfile(mExportingId,mExportingShare);
				break;
			default:
				break;
		}
	}


	/**
	 * Used on API levels above Q, where export needs all-files access instead of runtime storage
	 * permissions.
	 */
	private void showFileAccessPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_info).setMessage(
				R.string.act_file_folder_picker_msg_needs_file_access_permission)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// The first attempt opens the per-app settings page; setData
								// replaces the URI given to the constructor with one built from
								// the running package name.
								try {
									Uri uri = Uri.parse("package:it.galvezo.easysetup");
									Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
									startActivityForResult(intent, REQUEST_FULL_ACCESS);
								} catch (Exception e) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
									startActivityForResult(intent, REQUEST_FULL_ACCESS);
								}
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	//#############################################################################################
	// controllo se posso utilizzare il profilo richiesto
	//#############################################################################################
	private void doUseProfile(Long profileId){
		// Any read failure, including a cast failure, ends with a toast and leaves the current
		// profile unchanged.
		Profile profile;
		try {
			profile = (Profile) mProfileService.read(profileId);
			profile.printDebug();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		}
		//se strumento non è collegato lo uso senza fare controlli
		if (!mInstrumentConnection.isConnected()) {
			mInstrumentConnection.setCurrentProfile(profile);
			finish();
			return;
		}
		///verifiche sul profilo
		boolean compatible=true;
		String reason="";

		// Each failing check overwrites reason, so the dialog names only the last failure: if
		// hardware and firmware both differ, the firmware message is the one shown.
		if (profile.getInstrument() != mInstrumentConnection.getInstrument()){
			compatible = false;
			reason=getString(R.string.act_kpt_profiles_err_incompatible_profile_hardware);
		}

		if (!profile.getIdInstrumentAsString().equals(mInstrumentConnection.getIdInstrumentAsString())){
			compatible=false;
			reason=getString(R.string.act_kpt_profiles_err_incompatible_profile_instrument);
		}

		if (profile.getFwInfo().getFwVersion() != mInstrumentConnection.getFwInfo().getFwVersion()){
			compatible=false;
			reason=getString(R.string.act_kpt_profiles_err_incompatible_profile_firmware);
		}

		// On a mismatch the screen stays open and the current profile stays as it was.
		if (!compatible){
			makeAlertDialog(R.string.dialog_warning,getString(R.string.act_kpt_profiles_err_incompatible_profile, reason));
		} else {
			mInstrumentConnection.setCurrentProfile(profile);
			finish();
		}
	}

	//#############################################################################################
	// resetto il profilo
	//#############################################################################################
	private void deleteProfile(final long profileId){
		// The dialog cannot be cancelled by tapping outside, so only Continue or Cancel closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_confirmation)
			   .setMessage(R.string.act_kpt_profiles_msg_delete_confirmation)
			   .setCancelable(false)
			   .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							doDeleteProfile(profileId);
						}
					})
			   .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				   public void onClick(final DialogInterface dialog,
									   final int id) {
					   dialog.dismiss();
				   }
			   });
		builder.create().show();
	}
	/*
	 * Elimino il profilo dalla lista
	 */
	private void doDeleteProfile(long profileId){
		// The profile is read first because delete takes the entity, not the id.
		Profile profile;
		try {
			profile = (Profile) mProfileService.read(profileId);
			mProfileService.delete(profile);
			// Rebuilding the lists is needed because the deleted row may still be showing.
			createList();
			Utils.infoToast(getString(R.string.act_kpt_profiles_msg_profile_deleted));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
		}
	}

	//#############################################################################################
	// cambio il nome del profilo
	//#############################################################################################
	private void editName(final Long profileId){
		// The name is loaded before the dialog opens, so a read failure shows a toast and no
		// dialog.
		final EditText txtName = new EditText(this);
		Profile profile;
		String name;
		try {
			profile = (Profile) mProfileService.read(profileId);
			name = profile.getName();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		}
		txtName.setText(name);
		new AlertDialog.Builder(this).setTitle(R.string.act_kpt_profiles_dlg_choose_name)
				.setView(txtName)
				.setPositiveButton(R.string.btn_save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String newName = txtName.getText().toString();
								// An empty name is rejected with a toast, but the AlertDialog
								// button still closes the dialog, so the user has to open it
								// again.
								if ("".equals(newName)){
									Utils.errorToast(getString(R.string.act_kpt_profiles_err_invalid_name));
									return;
								}
								// The new name goes onto the entity already read, and save then
								// writes it under the same id.
								profile.setName(newName);

								try {
									mProfileService.save(profile);
									createList();
									Utils.infoToast(getString(R.string.act_kpt_profiles_msg_name_saved));
								} catch (Exception e) {
									e.printStackTrace();
									Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
								}
							}
						})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
		   public void onClick(final DialogInterface dialog, 
							   final int id) {}
	   })
		.show();
	}

	//#############################################################################################
	// duplico il profilo
	//#############################################################################################
	private void duplicate(final Long profileId){
		// Unlike editName, the field starts empty and the name typed is trimmed, so a name of only
		// spaces is rejected.
		final EditText txtName = new EditText(this);
		Profile profile;
		try {
			profile = (Profile) mProfileService.read(profileId);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		}
		txtName.setText("");
		new AlertDialog.Builder(this).setTitle(R.string.act_kpt_profiles_dlg_choose_name)
				.setView(txtName)
				.setPositiveButton(R.string.btn_save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String newName = txtName.getText().toString().trim();
								if ("".equals(newName)){
									Utils.errorToast(getString(R.string.act_kpt_profiles_err_invalid_name));
									return;
								}
								profile.setName(newName);
								//resetto l'id
								profile.set_id(null);
								// the structures become new rows too: with their ids, saving them would move the source's rows to the copy
								for (Structure structure : profile.getStructures().values())
									structure.set_id(null);
								try {
									mProfileService.save(profile);
									createList();
									Utils.infoToast(getString(R.string.act_kpt_profiles_msg_name_saved));
								} catch (Exception e) {
									e.printStackTrace();
									Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										final int id) {}
				})
				.show();
	}

	//#############################################################################################
	// associo "fisicamente" al profilo i parametri di HW e Analog
	//#############################################################################################
	private void associate(final Long profileId){
		//verifica sul profilo
		if (mInstrumentConnection.getCurrentProfile()==null){
			Utils.errorToast(R.string.act_kpt_profiles_err_mandatory_current_profile);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_confirmation)
				.setMessage(R.string.act_kpt_profiles_msg_associate_confirmation)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						doAssociateProfile(profileId);
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										final int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void doAssociateProfile(Long profileId){

		// The profile read from the instrument supplies every value copied below; without it
		// nothing is associated.
		Profile actualProfile = mInstrumentConnection.getInstrumentProfile();
		if (actualProfile == null) {
			Utils.errorToast(R.string.act_kpt_profiles_err_mandatory_current_profile);
			return;
		}

		Profile profile;
		try {
			profile = (Profile) mProfileService.read(profileId);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		}
		//verifica sulla versione di firmware
		if (!actualProfile.getFirmwareVersion().equals(profile.getFirmwareVersion())) {
			Utils.errorToast(R.string.act_kpt_profiles_err_incompatible_profile_firmware);
			return;
		}

		if (!actualProfile.getInstrument().equals(profile.getInstrument())){
			Utils.errorToast(R.string.act_kpt_profiles_err_incompatible_profile_hardware);
			return;
		}
		//verifica configurazione hardware
		FactoryConfig actualHw = new FactoryConfig(actualProfile);
		FactoryConfig profileHw = new FactoryConfig(profile);

		if (!actualHw.isCompatible(profileHw)) {
			Utils.errorToast(R.string.act_kpt_profiles_err_incompatible_profile_hardware_config);
			return;
		}

		//devo associare i valori che sono legati in modo "fisico" allo strumento
		//la password wifi (HwCfgStruct)
		try {
			ProfileService.AvailableStructs key =  ProfileService.AvailableStructs.CFG_HW;
			// Only the PWD_WIFI field is taken; the rest of the saved profile's hardware structure
			// keeps its own values.
			String pwdWifi = (String) mInstrumentConnection.getInstrumentProfile().getStructure(key).getValue("PWD_WIFI");
			HwCfgStruct tmp = (HwCfgStruct) profile.getStructure(key);
			tmp.setValue("PWD_WIFI", pwdWifi,null);
			profile.setStructure(key, tmp);
		} catch (Exception e ){
			e.printStackTrace();
		}
		//l'id dello strumento
		profile.setIdInstrument(actualProfile.getIdInstrument());
		//il mac del modulo GPRS di fatto è l'id dello strumento
		try {
			ProfileService.AvailableStructs key =  ProfileService.AvailableStructs.CFG_GPRS;
			GprsCfgStruct str = (GprsCfgStruct) profile.getStructure(key);
			str.setValue("MAC", mInstrumentConnection.getIdInstrument(),null);
			profile.setStructure(key, str);
		} catch (Exception e ){
			e.printStackTrace();
		}
		//la configurazione di fabbrica dell'hardware
		try {
			ProfileService.AvailableStructs key =  ProfileService.AvailableStructs.CFG_HW_FACTORY;
			//leggo solo il campo DATA
			byte [] data = (byte []) mInstrumentConnection.getInstrumentProfile().getStructure(key).getValue("DATA");
			//copio solo quello nel nuovo profilo
			FactoryStruct tmp = (FactoryStruct) profile.getStructure(key);
			tmp.setValue("DATA", data,null);
			profile.setStructure(key, tmp);
		} catch (Exception e ){
			e.printStackTrace();
		}
		//i parametri di taratura degli ingressi
		try {
			ProfileService.AvailableStructs key =  ProfileService.AvailableStructs.CFG_CAL_ANALOG;
			// Unlike the three copies above, the whole analog calibration structure is taken from
			// the instrument in place of the profile's own.
			AnalogCalibrationStruct str = (AnalogCalibrationStruct) mInstrumentConnection.getInstrumentProfile().getStructure(key);
			profile.setStructure(key, str);
		} catch (Exception e ){
			e.printStackTrace();
		}
		//salvo il profilo associato
		try {
			// Saving under the profile's existing id replaces the stored profile with the
			// associated values.
			mProfileService.save(profile);
			createList();
			Utils.infoToast(getString(R.string.act_kpt_profiles_msg_profile_associated));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
		}
	}

	//#############################################################################################
	// esporto e basta
	//#############################################################################################
	private void exportProfile(final Long profileId, final boolean sendMail){
		// Storing these first lets onRequestPermissionsResult finish the same export once access
		// is granted.
		mExportingId=profileId;
		mExportingShare=sendMail;
		// Up to API level Q, storage runtime permissions decide; above it, only all-files access
		// counts.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
			//prendo i permessi in scrittura
			boolean abilitato = true;
			for (int i = 0; i < PERMISSIONS.length && abilitato; i++ ){
				abilitato =  (checkSelfPermission(PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED);
			}
			if (abilitato){
				doExportProfile(mExportingId,mExportingShare);
			} else {
				requestPermissions(PERMISSIONS, REQUEST_WRITE_PERMISSION);
			}
		} else {
			//Android 11
			if (Environment.isExternalStorageManager()) {
				// Without all-files access the user is sent to settings, and the export is not
				// started here.
				doExportProfile(mExportingId,mExportingShare);
			} else {
				showFileAccessPermissionDialog();
			}
		}
	}
	private void doExportProfile(long profileId,boolean sendMail){
		Profile profile;
		try {
			profile = (Profile) mProfileService.read(profileId);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		}
		//creo l'array dei tipi di struttura per ordinarlo e procedere in modo predefinito

		ArrayList<ProfileService.AvailableStructs> structList = new ArrayList<>();
		Iterator<Map.Entry<ProfileService.AvailableStructs, Structure>> iter = profile.getStructures().entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<ProfileService.AvailableStructs, Structure> entry = iter.next();
			structList.add(entry.getKey());
		}
		//una volta cretata la lista posso ordinarla
		Collections.sort(structList);

		//accorgimento per titolo
		String instrumentId = profile.getIdInstrumentAsString();
		// creo il contenuto del file
		Date currentDate = Calendar.getInstance().getTime();
		// The readable format goes in the header; the underscore format goes in the file name,
		// where slashes and colons would not fit.
		SimpleDateFormat readableDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		SimpleDateFormat fileNameSuffixDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
		String dataStr = readableDateFormat.format(currentDate);
		//costruisco l'intestazione del file: data di esportazione, strumento con id e versione firmware
		String content = "";
		// The header lines start with no '@' tag, so doImportProfileData skips them when the file
		// is read back.
		content = content + "----------------------------------------------------------" +
						"\n\rESPORTAZIONE PROFILO: " + dataStr +
						"\n\r"+ profile.getInstrument() +": " + instrumentId +
						"\n\rFW: " + profile.getFirmwareVersion() +
						"\n\r----------------------------------------------------------" +
						"\n\r";
		//costruisco il corpo del file: dati dello strumento una volta sola,
		//poi per ogni struttura il nome e i dati
		String body = "\n\r@instrument" + ":" +  profile.getInstrument() +
						"\n\r@instrumentID" + ":" + instrumentId +
						"\n\r@fwVersion" + ":" + profile.getFirmwareVersion();

		for(ProfileService.AvailableStructs str:structList){
			Structure structure = profile.getStructures().get(str);
			// Each data line follows its name line because import applies a data line to the most
			// recent name.
			body=body + "\n\r@structName" + ":" + str +
							"\n\r@structData" + ":" + structure.getBytesAsString();
		}
		content=content + "\n\r----------------------------------------------------------" + "\n\r" + body;
		// The name has minute precision, so exporting the same profile twice in one minute
		// overwrites the first file; for instrument id 7 the file is Profile_7_ followed by the
		// minute-stamped date and .txt.
		String filePath = createFile( "Profile_" + instrumentId +"_" + fileNameSuffixDateFormat.format(currentDate), content);
		// A null path means writing failed and createFile has already shown an error, so nothing
		// is shared.
		if( filePath != null && sendMail) {
			File filelocation = new File(filePath);
			Uri path;
			// Newer platforms do not allow file URIs to be handed to other apps, so a FileProvider
			// content URI is used; its authority must match a provider the app declares.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				path = Uri.fromFile(filelocation);
			} else {
				path = FileProvider.getUriForFile(getApplicationContext(), "it.galvezo.easysetup.fileprovider", filelocation);
			}

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The receiving mail app needs this flag to read the attachment through the content
			// URI.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// set the type to 'email'
			emailIntent.setType("message/rfc822");

			String to[] = {"profili@mail.example"};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

			String subject="Invio profilo";
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject); //titolo
			emailIntent.putExtra(Intent.EXTRA_TEXT, "In allegato il profilo dello strumento");
			// the attachment
			emailIntent.putExtra(Intent.EXTRA_STREAM, path);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}
	//#############################################################################################
	// importo il profilo da file
	//#############################################################################################

	private void importProfile() {
		// The picker is asked for files, and its answer comes back to onActivityResult under
		// REQUEST_OPEN_FILE.
		Intent intent = new Intent(this, FileFolderPickerActivity.class);
		intent.putExtra("pickFiles", true);
		startActivityForResult(intent, REQUEST_OPEN_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if (requestCode == REQUEST_OPEN_FILE) {
			// A cancelled pick imports nothing; the picker returns the chosen path as a plain
			// string under "data".
			if (resultCode == RESULT_OK) {
				Bundle bFileFolderName = resultIntent.getExtras();
				String filePath = bFileFolderName.getString("data");
				doImportProfileData(Uri.fromFile(new File(filePath)));
			}
		}
	}

	//ora abbiamo i daati del profilo nel file dentro al content quindi devo creare una struttura di dati e salvarla nel database
	private void doImportProfileData(Uri uriFile){
		BufferedReader reader=null;
		try{
			// A file URI is used, so the content resolver reads straight from the path the picker
			// returned.
			InputStream inStream = getContentResolver().openInputStream(uriFile);
			reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inStream)));
		} catch (IOException e){
			e.printStackTrace();
			Utils.errorToast(R.string.err_file_access_error);
			return;
		}
		Profile profile = new Profile();
		// Every import gets this fixed name, so several imports give several profiles with the
		// same name, which the user can then rename.
		profile.setName("IMPORTATO");
		String structName="";

		try{
			String line;
			// Lines with no known tag are ignored, which covers the header lines and the empty
			// lines the exporter's separators produce.
			while ((line = reader.readLine()) != null) {
				// The check must end with the colon: "@instrumentID:" has an 'I' where
				// "@instrument:" has its colon, so the two tags never match each other's lines;
				// each substring index is the length of its tag.
				if (line.startsWith("@instrument:")){
					profile.setInstrumentAsString(line.substring(12));
				} else if (line.startsWith("@instrumentID:")){
					profile.setIdInstrumentAsString(line.substring(14));
				} else if (line.startsWith("@fwVersion:")){
					// Empty structures are created when the firmware line is read, so the
					// exporter's order, firmware before any structure, lets each data line find
					// its structure to fill.
					profile.setFirmwareVersion(line.substring(11));
					profile.setEmptyStructs();
				} else if (line.startsWith("@structName:")){
					structName=line.substring(12);
				} else if (line.startsWith("@structData:")){
					String structData=line.substring(12);
					// An unknown name, or a data line before any name, throws here. The catch
					// below then ends the whole read loop, and the import is abandoned without
					// saving the profile.
					ProfileService.AvailableStructs type = ProfileService.AvailableStructs.valueOf(structName);
					Structure str=profile.getStructure(type);
					str.setBytesAsString(structData);
					profile.setStructure(type,str);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Utils.errorToast(R.string.err_file_access_error);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.errorToast(getString(R.string.dialog_unmanaged_error, e.getMessage()));
			return;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// A save failure shows an alert and returns before the lists are rebuilt, so nothing
			// new appears.
			mProfileService.save(profile);
		} catch (Exception e1) {
			makeAlertDialog(R.string.dialog_info, "ERRORE DI SALVATAGGIO");
			e1.printStackTrace();
			return;
		}
		createList();
		makeAlertDialog(R.string.dialog_info, R.string.dialog_done);
	}

	//##############################################################################################
	// funzioni per i file
	//##############################################################################################
	private String createFile(String fileName, String content){
		// The export folder is read from app settings on each call, so a changed setting applies
		// to the next export.
		AppSettingService appSettingService = new AppSettingService(getApplicationContext());
		String valString = appSettingService.read("EXPORT_FOLDER_PATH").getValue();
		File fileDirectory = new File(valString);

		// mkdir creates only the last folder in the path; if a parent is missing it fails
		// silently, opening the file then throws, and the error toast is shown.
		if (!fileDirectory.exists())
			fileDirectory.mkdir();
		String path=fileDirectory.toString() + File.separator + fileName + ".txt";
		File file = new File(path);
		FileOutputStream out;
		try {
			// crea il file di testo nella cartella di esportazione,
			// e se c'è lo sovrascrive
			out = new FileOutputStream(file);
			// getBytes uses the platform default charset; the text is read back by an
			// InputStreamReader that uses the same default.
			out.write(content.getBytes());
			out.flush();
			out.close();
			Utils.infoToast(R.string.msg_file_saved);
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			Utils.errorToast(R.string.msg_saving_error);
		}
		// Null signals failure to doExportProfile, which then skips sharing.
		return null;
	}
}
