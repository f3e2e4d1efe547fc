/*
 * Drives the profile screen the way a user would: profiles are first saved as the connection
 * screen saves them, then the dashboard opens the list and rows are tapped through their menus and
 * dialogs. InstrumentConnection is a shared singleton, so savedFromInstrument leaves the last
 * saved profile as current. That profile is shown in lstActual and not in lstSaved. Assertions
 * read the listed names, the connection's current profile, the exported files, the share intent
 * and the stored profiles. Helpers let the main looper run after each tap, so menus, dialogs and
 * list refreshes are in place before the next step.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptProfilesActivity;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.service.kpt.AppSettingService;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Profiles (dashboard A1): list, rename, use; export, share, import; duplicate, delete, associate. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private final Phone phone = new Phone();
    private final InstrumentConnection conn = InstrumentConnection.getInstance();
    private final ProfileService profiles = new ProfileService(RuntimeEnvironment.getApplication());

    /** What the connection screen does with the profile read from an instrument: saved under a name and made current. */
    private Profile savedFromInstrument(String name, int id, int workingMode) throws Exception {
        // Only the last id byte differs between test instruments; as a string the id reads
        // 1020304050 followed by that byte, so id 2 gives 102030405002.
        conn.setIdInstrument(new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, (byte) id});
        conn.setInstrument(Instrument.BJONG_FLOW);
        conn.setFwInfo(new FwInfo(FwVersion.BJN_FLOW_V1R1_1_0_11));
        Profile read = new Profile(conn, "-------");
        // Each structure gets a zeroed byte array of its own size, so every field can be read and
        // written before the profile is stored.
        for (Structure s : read.getStructures().values()) {
            s.setValues(new byte[s.getSize()]);
        }
        read.getStructure(AvailableStructs.CFG_GENERAL).setValue("WORKING_MODE", workingMode, null);
        conn.setInstrumentProfile(read);
        // The stored copy is a clone with its id cleared and a name set before save, in the same
        // order the connection screen uses.
        Profile saved = conn.getInstrumentProfile().clone();
        saved.set_id(null);
        saved.setName(name);
        profiles.save(saved);
        conn.setCurrentProfile(saved);
        // After disconnecting, a current profile remains but no instrument is connected, which the
        // associate step later relies on.
        conn.disconnect();
        return saved;
    }

    private Activity openProfiles() throws Exception {
        Activity dash = phone.start(new Intent(RuntimeEnvironment.getApplication(), KptDashMainActivity.class));
        // btnA1 on the dashboard opens the profiles screen, and phone.next() returns the activity
        // it started.
        dash.findViewById(R.id.btnA1).performClick();
        Activity screen = phone.next();
        assertEquals(KptProfilesActivity.class, screen.getClass());
        return screen;
    }

    /** The names a list shows, sorted: profiles saved within the same second come in either order. */
    private static String names(Activity screen, int list) {
        ListView rows = screen.findViewById(list);
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(((ProfileSummary) rows.getAdapter().getItem(i)).getName());
        }
        return String.join(",", out);
    }

    /**
     * Finds the index of a saved profile by name, and fails the test if no row has that name.
     */
    private static int row(Activity screen, String name) {
        ListView rows = screen.findViewById(R.id.lstSaved);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((ProfileSummary) rows.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError("no profile " + name);
    }

    private Profile read(Activity screen, String name) throws Exception {
        // Loads the stored profile by the id of its list row, so changes made through the screen
        // are seen as stored.
        return (Profile) profiles.read(((ProfileSummary) ((ListView) screen.findViewById(R.id.lstSaved)).getAdapter().getItem(row(screen, name))).get_id());
    }

    /** Taps a row of the saved list and picks an action of the menu it opens. */
    private void action(Activity screen, int row, int label) {
        action(screen, R.id.lstSaved, row, label);
    }

    /** Taps a row of a list and picks an action of the menu it opens. */
    private void action(Activity screen, int list, int row, int label) {
        // The tap opens a menu dialog once the looper idles; its items are matched by the text of
        // the string resource, not by position.
        shadowOf((ListView) screen.findViewById(list)).performItemClick(row);
        phone.idle(Duration.ZERO);
        AlertDialog menu = phone.dialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                phone.idle(Duration.ZERO);
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(label));
    }

    /** Types the text (if any) in the dialog on top and presses one of its buttons. */
    private void answer(String text, int button) {
        AlertDialog dialog = phone.dialog();
        // A null text leaves the dialog's field untouched, which is how confirm-only dialogs are
        // answered.
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
        phone.idle(Duration.ZERO);
    }

    /** The first text field in a view tree (the dialogs' fields have no id). */
    static EditText editText(View view) {
        // Depth-first search in child order: the first EditText found wins, and null comes back if
        // the tree has none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first row of the picker whose label starts with the text. */
    private void tap(Activity picker, String label) {
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Matching by prefix lets a label that ends in a time stamp be found, such as an
            // exported profile file.
            if (((FileFolder) rows.getAdapter().getItem(i)).getLabel().startsWith(label)) {
                shadowOf(rows).performItemClick(i);
                phone.idle(Duration.ZERO);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void savedProfileIsListedRenamedAndUsed() throws Exception {
        savedFromInstrument("Plant B", 2, 0);
        // Plant A is saved last, so it is current: lstActual shows only Plant A and lstSaved shows
        // only Plant B.
        savedFromInstrument("Plant A", 1, 1);

        Activity screen = openProfiles();
        assertEquals("Plant A", names(screen, R.id.lstActual));
        assertEquals("Plant B", names(screen, R.id.lstSaved));

        // Row 0 is Plant B, the only saved row.
        action(screen, 0, R.string.act_kpt_profiles_btn_edit_name);
        answer("Plant B north", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Plant B north", names(screen, R.id.lstSaved));

        // Using a profile makes it current, with its instrument id, and closes the screen.
        action(screen, 0, R.string.act_kpt_profiles_btn_use);
        assertEquals("Plant B north", conn.getCurrentProfile().getName());
        assertEquals("102030405002", conn.getCurrentProfile().getIdInstrumentAsString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exportedProfileIsSharedAndImportsBackEqual() throws Exception {
        Storage.mount();
        Profile original = savedFromInstrument("Plant B", 2, 1);
        savedFromInstrument("Plant A", 1, 0);
        Activity screen = openProfiles();

        action(screen, 0, R.string.act_kpt_profiles_btn_export);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The export needs storage access, which is granted through settings before sharing.
        Storage.allowFromSettings(screen);
        action(screen, 0, R.string.act_kpt_profiles_btn_export_share);
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser does; its
        // stream is a file provider URI.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.galvezo.easysetup.fileprovider", attached.getAuthority());
        // The shared file name carries Plant B's instrument id, ending in 02.
        assertTrue(attached.getLastPathSegment().startsWith("Profile_102030405002_"));

        // btnF2 opens the file picker; it taps row 0, then Documents, then the exported file.
        screen.findViewById(R.id.btnF2).performClick();
        Activity picker = phone.next();
        shadowOf((ListView) picker.findViewById(R.id.lstFileFolder)).performItemClick(0);
        tap(picker, "Documents");
        tap(picker, "Profile_102030405002_");
        Storage.returnResult(picker, screen);
        // The imported profile is listed as IMPORTATO next to the original, and Plant A stays out
        // of lstSaved as the current profile.
        assertEquals("IMPORTATO,Plant B", names(screen, R.id.lstSaved));
        Profile imported = read(screen, "IMPORTATO");
        // The import keeps the original's configuration, its instrument id and its WORKING_MODE of
        // 1.
        assertTrue(imported.sameConfiguration((Profile) profiles.read(original.get_id())));
        assertEquals("102030405002", imported.getIdInstrumentAsString());
        assertEquals(1, imported.getStructure(AvailableStructs.CFG_GENERAL).getValue("WORKING_MODE"));
    }

    @Test
    public void currentProfileIsExportedFromItsOwnList() throws Exception {
        Storage.mount();
        // With all-files access given, exporting the current profile writes directly into the
        // folder stored as EXPORT_FOLDER_PATH.
        Storage.allFilesAccess(true);
        savedFromInstrument("Plant B", 2, 1);
        savedFromInstrument("Plant A", 1, 0);
        Activity screen = openProfiles();

        action(screen, R.id.lstActual, 0, R.string.act_kpt_profiles_btn_export);
        File[] exported = new File(new AppSettingService(screen).read("EXPORT_FOLDER_PATH").getValue()).listFiles((d, n) -> n.startsWith("Profile_"));
        assertEquals(1, exported.length);
        // Exactly one file is written, named with Plant A's id, which ends in 01.
        assertTrue(exported[0].getName().startsWith("Profile_102030405001_"));
    }

    @Test
    public void duplicateDeleteAndAssociateKeepTheirRules() throws Exception {
        Profile original = savedFromInstrument("Plant B", 2, 1);
        savedFromInstrument("Plant A", 1, 0);
        Activity screen = openProfiles();

        action(screen, 0, R.string.act_kpt_profiles_btn_duplicate);
        // A name made only of spaces is refused with a toast, and no copy is added.
        answer("   ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.act_kpt_profiles_err_invalid_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Plant B", names(screen, R.id.lstSaved));
        // the copy gets its own structures: the original keeps its configuration
        action(screen, 0, R.string.act_kpt_profiles_btn_duplicate);
        // The surrounding spaces are dropped, so the copy is listed as Plant C.
        answer(" Plant C ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Plant B,Plant C", names(screen, R.id.lstSaved));
        assertTrue(read(screen, "Plant C").sameConfiguration((Profile) profiles.read(original.get_id())));
        // Plant B keeps its WORKING_MODE of 1 after being duplicated.
        assertEquals(1, read(screen, "Plant B").getStructure(AvailableStructs.CFG_GENERAL).getValue("WORKING_MODE"));

        action(screen, row(screen, "Plant B"), R.string.act_kpt_profiles_btn_delete);
        // The negative button cancels the delete, and the positive button below removes the
        // profile.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Plant B,Plant C", names(screen, R.id.lstSaved));
        action(screen, row(screen, "Plant B"), R.string.act_kpt_profiles_btn_delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Plant C", names(screen, R.id.lstSaved));

        // associating takes the connected instrument's own data: with no instrument it is refused
        action(screen, 0, R.string.act_kpt_profiles_btn_associate);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.act_kpt_profiles_err_mandatory_current_profile), ShadowToast.getTextOfLatestToast());
    }
}
