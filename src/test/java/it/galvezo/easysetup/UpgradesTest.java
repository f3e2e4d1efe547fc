/*
 * Robolectric tests that drive the app's upgrade flows end to end and check the instrument's side
 * afterwards. A Phone walks activities and dialogs, a WifiRadio joins the network of an
 * InstrumentStandIn that each test starts and stopInstrument closes, and InstrumentUpgrades
 * installed on it reports reboots and the running firmware. Helpers build S-record firmware images
 * and modem app files and write them to the updates host folder or to shared storage. Navigation
 * goes connect, then upgrade, then pick or row clicks, while question and answer handle dialogs in
 * order; question remembers its last dialog in answered. The last two tests call MhxConverter and
 * the update-list utilities directly.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptUpgradeFirmwareActivity;
import it.galvezo.easysetup.core.Config;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.UpdatesHost;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.lib.AsyncResponse;
import it.galvezo.easysetup.lib.FileFolder;
import it.galvezo.easysetup.lib.iface.AsyncManager;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.MhxConverter;
import it.galvezo.easysetup.service.kpt.MhxConverterV1;
import it.galvezo.easysetup.service.kpt.MhxConverterV2;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentStandIn;
import it.galvezo.easysetup.stubs.InstrumentUpgrades;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Firmware, modem app and modem firmware upgrades: from the dashboard to the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    /**
     * The positive button. question() treats a dialog as a question only when this or the negative
     * button is visible, and most answers press it.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    /**
     * Set by each test that starts an instrument; stays null in the converter and update-list
     * tests, which talk to no instrument.
     */
    private InstrumentStandIn instrument;
    /**
     * The dialog question() returned last. question() skips it, so a dialog still showing after it
     * was answered is never returned twice; answer(answered, OK) closes a dialog whose text a test
     * just checked.
     */
    private AlertDialog answered;

    @After
    public void stopInstrument() {
        // Runs after every test, failed ones included, so no instrument outlives its test.
        if (instrument != null) instrument.close();
    }

    @Test
    public void firmwareIsDownloadedThenInstalledOverTheFileProtocolUntilTheInstrumentRunsIt() throws Exception {
        // The file name comes from FwUtil so it matches the name the app requests from the updates
        // host.
        File server = UpdatesHost.folder();
        // 1.3.9 lays its structures out anew (CFG_PROBE is added)
        String name = FwUtil.getFwLocalFileName(FwVersion.BJN_STND_V1R1_1_3_9);
        write(new File(server, "fw/" + name), srec("BJONG STND 1.3.9-V1R1", 1500));
        // The instrument starts on 1.3.8, so 1.3.9 is listed as an update.
        instrument = new InstrumentStandIn("BJONG STND", "BJONG STND 1.3.8-V1R1", InstrumentStandIn.DEFAULT_SSID, null).start();
        // No modem firmware given here, unlike the over-the-air modem firmware test.
        InstrumentUpgrades upgrades = InstrumentUpgrades.install(instrument, null);
        radio.inRange(instrument).join(instrument.ssid);

        Activity screen = upgrade(connect(phone.dashboard()), R.id.btnB1);
        assertEquals(KptUpgradeFirmwareActivity.class, screen.getClass());
        // The first click downloads: confirm, let the download run for eight seconds, then answer
        // the dialog that follows it.
        row(screen, "BJONG STND 1.3.9-V1R1").findViewById(R.id.btnUpgradeAction).performClick();
        answer(question(), OK);
        phone.idle(Duration.ofSeconds(8));
        answer(question(), OK);
        // The download is kept under the app's data folder, in downloads/fw with the same name as
        // on the server.
        assertTrue(new File(screen.getApplicationInfo().dataDir, "downloads/fw/" + name).exists());

        screen = upgrade(connect(phone.next()), R.id.btnB1);
        // With the file now local, the same button installs it.
        row(screen, "BJONG STND 1.3.9-V1R1").findViewById(R.id.btnUpgradeAction).performClick();
        answer(question(), OK);
        // The phone and radio run until the instrument has rebooted once, with 60 as the limit.
        radio.runUntil(phone, () -> upgrades.reboots() == 1, 60);
        assertEquals("BJONG STND 1.3.9-V1R1", upgrades.running());
        // The factory structure's upgrade-request flag is set after the install and before the app
        // reconnects.
        assertTrue(new FactoryConfig((FactoryStruct) instrument.read(AvailableStructs.CFG_HW_FACTORY)).getSoftwareUpgradeData().isUpgradeRequest());
        // the countdown (from the upload's end reaching the app) ends on the dashboard; on reconnecting, the app finds the upgrade done
        radio.runUntil(phone, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 60);
        connect(phone.next(), "L'ultima richiesta di aggiornamento software è andata a buon fine.");
        assertEquals(FwVersion.BJN_STND_V1R1_1_3_9, InstrumentConnection.getInstance().getFwInfo().getFwVersion());
        // After reconnecting the app asks for CFG_PROBE, which the new layout brings.
        assertTrue(instrument.received().contains(Operation.MSG_GET_CFG_PROBE));
        // Reconnecting found the upgrade done and the request flag cleared.
        assertFalse(new FactoryConfig((FactoryStruct) instrument.read(AvailableStructs.CFG_HW_FACTORY)).getSoftwareUpgradeData().isUpgradeRequest());
    }

    @Test
    public void firmwareScreenOpensForAModemTypeTheAppDoesNotList() throws Exception {
        instrument = new InstrumentStandIn().start();
        InstrumentUpgrades.install(instrument, null);
        // MODEM_TYPE is set to 3 after the install; the screen must open and stay open rather than
        // finish.
        instrument.set(AvailableStructs.CFG_GENERAL, "MODEM_TYPE", 3);
        radio.inRange(instrument).join(instrument.ssid);
        Activity screen = upgrade(connect(phone.dashboard()), R.id.btnB1);
        assertEquals(KptUpgradeFirmwareActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pickedFirmwareGoesThroughTheBootLoaderAfterACorruptOneIsRefused() throws Exception {
        Storage.mount();
        Storage.allFilesAccess(true);
        // Both files go to the storage root so the picker lists them there.
        File root = storageRoot();
        String image = srec("BJONG STND 1.3.4-V1R1", 300);
        write(new File(root, "corrupt.mhx"), image.replaceFirst("S3150800000000", "S3150800000001"));
        write(new File(root, "picked.mhx"), image);
        instrument = new InstrumentStandIn("BJONG STND", "BJONG STND 1.3.0-V1R1", InstrumentStandIn.DEFAULT_SSID, null).start();
        InstrumentUpgrades upgrades = InstrumentUpgrades.install(instrument, null);
        radio.inRange(instrument).join(instrument.ssid);
        Activity screen = upgrade(connect(phone.dashboard()), R.id.btnB1);

        pick(screen, R.id.btnSelectAndStart, "corrupt.mhx");
        assertTrue(Phone.texts(question().getWindow().getDecorView()).toString().contains("Invalid record checksum at line 2."));
        // Checked before anything else happens: a refused file never reaches the instrument's
        // factory structure.
        assertFalse(instrument.received().contains(Operation.MSG_SET_HW_FACTORY));
        answer(answered, OK);

        pick(screen, R.id.btnSelectAndStart, "picked.mhx");
        radio.runUntil(phone, () -> upgrades.reboots() == 1, 60);
        assertEquals("BJONG STND 1.3.4-V1R1", upgrades.running());
        // The factory structure is written before the firmware update command is sent.
        assertTrue(instrument.received().indexOf(Operation.MSG_SET_HW_FACTORY) < instrument.received().indexOf(Operation.CMD_FIRMWARE_UPDATE));
    }

    @Test
    public void bootLoaderPromptInTheSameReadAsTheCommandsReplyIsTaken() throws Exception {
        Storage.mount();
        Storage.allFilesAccess(true);
        write(new File(storageRoot(), "picked.mhx"), srec("BJONG STND 1.3.4-V1R1", 300));
        instrument = new InstrumentStandIn("BJONG STND", "BJONG STND 1.3.0-V1R1", InstrumentStandIn.DEFAULT_SSID, null).start();
        // promptWithReply makes the boot loader's prompt arrive in the same read as the command's
        // reply.
        InstrumentUpgrades upgrades = InstrumentUpgrades.install(instrument, null).promptWithReply();
        radio.inRange(instrument).join(instrument.ssid);
        pick(upgrade(connect(phone.dashboard()), R.id.btnB1), R.id.btnSelectAndStart, "picked.mhx");
        radio.runUntil(phone, () -> upgrades.reboots() == 1, 60);
        assertEquals("BJONG STND 1.3.4-V1R1", upgrades.running());
    }

    @Test
    public void modemAppIsDownloadedAfterACancelThenUploadedCheckedAndReadBack() throws Exception {
        File server = UpdatesHost.folder();
        // A 3000-byte modem app file with the UDOM header and version 20023.
        write(new File(server, "modem_app/APPZONE__20023.bin"), modemApp("20023", 3000));
        instrument = new InstrumentStandIn("BJONG STND", "BJONG STND 1.3.9-V1R1", InstrumentStandIn.DEFAULT_SSID, null).start();
        InstrumentUpgrades.install(instrument, null);
        radio.inRange(instrument).join(instrument.ssid);

        Activity screen = upgrade(connect(phone.dashboard()), R.id.btnB2);
        row(screen, "APPZONE__20023").findViewById(R.id.btnUpgradeAction).performClick();
        answer(question(), OK);
        phone.idle(Duration.ofSeconds(7));
        // Cancel on the download's progress
        phone.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits until no dialog shows before asking for the download again.
        radio.runUntil(phone, () -> phone.dialog() == null, 10);
        row(screen, "APPZONE__20023").findViewById(R.id.btnUpgradeAction).performClick();
        answer(question(), OK);
        phone.idle(Duration.ofSeconds(1));
        answer(question(), OK);

        screen = upgrade(connect(phone.next()), R.id.btnB2);
        row(screen, "APPZONE__20023").findViewById(R.id.btnUpgradeAction).performClick();
        answer(question(), OK);
        // The third click uploads the app, since it is now downloaded.
        AlertDialog done = question();
        assertTrue(Phone.texts(done.getWindow().getDecorView()).contains(screen.getString(R.string.act_kpt_upgrade_modem_app_msg_upgrade_complete)));
        // MODEM_V_SOFT2 now holds the uploaded app's version.
        assertEquals("20023", instrument.read(AvailableStructs.CFG_GENERAL).getValue("MODEM_V_SOFT2"));
        assertTrue(new FactoryConfig((FactoryStruct) instrument.read(AvailableStructs.CFG_HW_FACTORY)).getRequiresSetModemProfile());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.grpUpdated).getVisibility());
    }

    @Test
    public void modemAppUpgradeOpensFromTheRefusedModemProfileAndFromTheNotification() throws Exception {
        instrument = new InstrumentStandIn().start();
        // An older modem app version, so the instrument's modem profile is refused and 20023 is
        // offered.
        instrument.set(AvailableStructs.CFG_GENERAL, "MODEM_V_SOFT2", "20022");
        InstrumentUpgrades.install(instrument, null);
        radio.inRange(instrument).join(instrument.ssid);
        Activity dash = connect(phone.dashboard());
        dash.findViewById(R.id.btnD3).performClick();
        phone.next().findViewById(R.id.btnC1).performClick();
        answer(question(), OK);
        // the refusal stays under the wait of the general configuration's read that follows it
        String mandatory = dash.getString(R.string.act_kpt_dash_service_err_mandatory_app_modem_update);
        // A one-slot array so the lambda can store the dialog it finds.
        AlertDialog[] refused = new AlertDialog[1];
        radio.runUntil(phone, () -> {
            // Every shown dialog is searched, since the refusal can lie under another; the wait
            // ends once it is found and phone.dialog() returns null.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && Phone.texts(d.getWindow().getDecorView()).contains(mandatory)) refused[0] = (AlertDialog) d;
            return refused[0] != null && phone.dialog() == null;
        }, 30);
        answer(refused[0], OK);
        // Answering the refusal opens the modem app update list with 20023.
        row(phone.next(), "APPZONE__20023");

        dash.findViewById(R.id.imgWarning).performClick();
        ViewGroup notices = phone.next().findViewById(R.id.notificationContainerLayout);
        // The notice for an invalid modem app is found in the notification list and its summary
        // opens a list of actions.
        row(notices, dash.getString(R.string.not_kpt_err_modem_app_invalid)).findViewById(R.id.layoutSummary).performClick();
        AlertDialog actions = question();
        // Clicks the action whose label is the show-updates text; items are compared as strings.
        for (int i = 0; i < actions.getListView().getCount(); i++)
            if (dash.getString(R.string.not_kpt_action_show_updates).equals(actions.getListView().getItemAtPosition(i)))
                shadowOf(actions.getListView()).performItemClick(i);
        // Lets the click start the next activity.
        phone.idle(Duration.ZERO);
        row(phone.next(), "APPZONE__20023");
    }

    @Test
    public void oldModemAppScreenRefusesAWrongFileUploadsAPickedOneAsksForTheModemProfileAndShowsIt() throws Exception {
        Storage.mount();
        Storage.allFilesAccess(true);
        write(new File(storageRoot(), "mqtt.bin"), modemApp("20023", 1200));
        // Starts with a JPEG/JFIF header, so it lacks the UDOM header a modem app needs.
        write(new File(storageRoot(), "photo.jpg"), "\u00FF\u00D8\u00FF\u00E0\0\u0010JFIF\0");
        instrument = new InstrumentStandIn("BJONG STND", "BJONG STND 1.3.9-V1R1", InstrumentStandIn.DEFAULT_SSID, null).start();
        InstrumentUpgrades.install(instrument, null);
        radio.inRange(instrument).join(instrument.ssid);
        upgrade(connect(phone.dashboard()), R.id.btnB2).findViewById(R.id.btnOld).performClick();
        Activity old = phone.next();
        // The screen shows the instrument's current version before any upload.
        assertEquals("20022", ((TextView) old.findViewById(R.id.txtModemApp)).getText().toString());

        pick(old, R.id.btnSelectFile, "photo.jpg");
        answer(question(), OK);
        assertTrue(Phone.texts(question().getWindow().getDecorView()).contains(old.getString(R.string.act_kpt_upgrade_modem_app_err_invalid_header)));
        // The refused file sent no upload command.
        assertFalse(instrument.received().contains(Operation.CMD_UPLOAD_MODEM_FILE));
        answer(answered, OK);
        pick(old, R.id.btnSelectFile, "mqtt.bin");
        answer(question(), OK);
        assertTrue(Phone.texts(question().getWindow().getDecorView()).contains(old.getString(R.string.act_kpt_upgrade_modem_app_msg_upgrade_complete)));
        assertEquals("20023", instrument.read(AvailableStructs.CFG_GENERAL).getValue("MODEM_V_SOFT2"));
        assertTrue(new FactoryConfig((FactoryStruct) instrument.read(AvailableStructs.CFG_HW_FACTORY)).getRequiresSetModemProfile());
        // The shown version is refreshed after the upload.
        assertEquals("20023", ((TextView) old.findViewById(R.id.txtModemApp)).getText().toString());
    }

    @Test
    public void unknownModemFirmwareIsUpgradedOverTheAirOnlyWithTheCode() throws Exception {
        instrument = new InstrumentStandIn().start();
        instrument.set(AvailableStructs.CFG_GENERAL, "MODEM_V_SOFT1", "M0B.650004");
        // The second argument is the version the instrument reports after an over-the-air upgrade.
        InstrumentUpgrades.install(instrument, "M0B.660006");
        radio.inRange(instrument).join(instrument.ssid);
        Activity screen = upgrade(connect(phone.dashboard()), R.id.btnB3);
        TextView firmware = screen.findViewById(R.id.txtModemFw), state = screen.findViewById(R.id.txtModemFwState);
        assertEquals("M0B.650004", firmware.getText().toString());
        // An unknown modem firmware is marked invalid.
        assertEquals(screen.getString(R.string.not_kpt_err_modem_fw_invalid_description), state.getText().toString());

        // A wrong code first, then the right one; the command count is cumulative, so it stays 0
        // after the wrong code and reaches 1 after the right one.
        for (String code : new String[]{"4321", Config.KPT_START_FOTA_PASSWORD}) {
            screen.findViewById(R.id.btnStart).performClick();
            AlertDialog password = question();
            ((EditText) password.findViewById(R.id.edtPassword)).setText(code);
            answer(password, OK);
            assertTrue(Phone.texts(question().getWindow().getDecorView()).contains(screen.getString(code.equals("4321")
                    ? R.string.act_kpt_dash_service_err_invalid_password : R.string.act_kpt_upgrade_modem_firmware_msg_done)));
            assertEquals(code.equals("4321") ? 0 : 1, Collections.frequency(instrument.received(), Operation.CMD_FOTA_MODEM));
        }
        // After the upgrade the screen shows the new version and that it is up to date.
        assertEquals("M0B.660006", firmware.getText().toString());
        assertEquals(screen.getString(R.string.act_kpt_upgrade_modem_firmware_msg_up_to_date), state.getText().toString());
    }

    @Test
    public void mhxConverterMergesContiguousRecordsUpToTheLineSizeAndRefusesBrokenFiles() throws Exception {
        String image = srec("BJONG STND 1.3.4-V1R1", 1000);
        // Three bytes at an address far past the image, so it cannot merge with the record before
        // it.
        String gap = record(3, 4, 0x08100000L, new byte[]{1, 2, 3});
        // The gap is placed before the S7 end record, whose length field is 05.
        String[] v1 = convert(null, image.replace("S705", gap + "S705")).split("\r\n");
        // S0, 96-byte records (1000 = 10 x 96 + 40), the record after the gap, S7
        assertEquals(14, v1.length);
        assertEquals(image.split("\r\n")[0], v1[0]);
        // The first merged line equals one record holding the first 96 data bytes at the base
        // address; trim drops the CRLF.
        assertEquals(record(3, 4, 0x08000000L, Arrays.copyOfRange(data(image), 0, 96)).trim(), v1[1]);
        assertEquals(gap.trim(), v1[12]);
        assertEquals(image.substring(image.lastIndexOf("S7")).trim(), v1[13]);
        // V2: address and data only, up to the Wi-Fi module's buffer less 10 (GS2200: 502, so 31 records of 16)
        String[] v2 = convert(FactoryConfig.WifiModuleType.GS2200, image).split("\r\n");
        // 1000 bytes give lines of 496, 496 and 8; V2 writes no header or end line.
        assertEquals(3, v2.length);
        assertEquals("08000000" + HexUtil.byteArrayToHexString(Arrays.copyOfRange(data(image), 0, 496), false), v2[0]);
        // The second line starts at 0x08000000 + 496 = 0x080001F0.
        assertEquals("080001F0", v2[1].substring(0, 8));

        String[] lines = image.split("\r\n");
        assertEquals("Invalid record type at line 3. Found 2 expected 3",
                convert(null, lines[0] + "\r\n" + lines[1] + "\r\n" + record(2, 3, 0x10, new byte[]{1})));
        // substring(4) drops "S315", so the line declares 0x16 = 22 bytes but carries 21.
        assertEquals("Invalid record length at line 2. Found 21 declared 22", convert(null,
                lines[0] + "\r\nS316" + lines[1].substring(4)));
        // A line starting with ':' is refused by V2 as well.
        assertEquals("Unexpected initial char at line 2. Must be 'S'", convert(FactoryConfig.WifiModuleType.WE310F5,
                lines[0] + "\r\n:10000000"));
    }

    @Test
    public void updateListsFollowSetDefaultAndModemAppRequirementsAtTheirEdges() throws Exception {
        // a set default on the way (1.2.0, 1.2.2, 1.3.0: not offered) is required by the first offered update
        ArrayList<FwUpdate> fw = FwUtil.getFwUpdateList(FwVersion.MKP_FLOW_V1R1__1_1_2, null);
        // From 1.1.2 the first offered update is 1.3.1.
        assertEquals(FwVersion.MKP_FLOW_V1R1__1_3_1, fw.get(0).getFwVersion());
        assertTrue(fw.get(0).isRequiresSetDefault() && fw.get(fw.size() - 1).isRequiresSetDefault());
        // From 1.3.1 no set default lies on the way.
        assertFalse(FwUtil.getFwUpdateList(FwVersion.MKP_FLOW_V1R1__1_3_1, null).get(0).isRequiresSetDefault());
        // a new modem app below the update's minimum, or none known
        assertTrue(FwUtil.getFwUpdateList(FwVersion.BJN_STND_V1R1_1_3_9, ModemAppVersion.APPZONE__20022).get(0).isRequiresNewAppModem());
        assertFalse(FwUtil.getFwUpdateList(FwVersion.BJN_STND_V1R1_1_3_9, ModemAppVersion.APPZONE__20023).get(0).isRequiresNewAppModem());
        assertTrue(FwUtil.getFwUpdateList(FwVersion.BJN_STND_V1R1_1_3_9, null).get(0).isRequiresNewAppModem());
        // Nothing is offered above 2.3.13.
        assertTrue(FwUtil.getFwUpdateList(FwVersion.BJN_STND_V1R1_2_3_13, null).isEmpty());
        // The trailing " B2" after the version does not stop the mnemonic from matching.
        assertEquals(FwVersion.MKP_FLOW_V1R1__1_3_10, FwUtil.getFwInfoFromMnemonic("MKP 1.3.10-V1R1 B2").getFwVersion());

        assertEquals("[APPZONE__20023]", apps(FwVersion.BJN_STND_V1R1_1_3_9, ModemAppVersion.APPZONE__20022));
        // With no current app known, both 20022 and 20023 are listed; the latest app or too old a
        // firmware gives an empty list.
        assertEquals("[APPZONE__20022, APPZONE__20023]", apps(FwVersion.BJN_STND_V1R1_1_3_9, null));
        assertEquals("[APPZONE__20018, APPZONE__20022, APPZONE__20023]", apps(FwVersion.BJN_STND_V1R1_1_3_0, ModemAppVersion.APPZONE__20017));
        assertEquals("[]", apps(FwVersion.BJN_STND_V1R1_1_3_9, ModemAppVersion.APPZONE__20023));
        assertEquals("[]", apps(FwVersion.BJN_STND_V1R1_1_0_9, null));
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A firmware image of size bytes holding text, as S-records: S0 header, S3 data of 16 bytes, S7 end. */
    static String srec(String text, int size) {
        // Filler of i * 7 truncated to a byte, with the text copied into the middle; the text must
        // fit in the second half or arraycopy throws.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, data, size / 2, t.length);
        // An S0 header record with a 2-byte address of 0.
        StringBuilder out = new StringBuilder(record(0, 2, 0, "HDR".getBytes(StandardCharsets.ISO_8859_1)));
        // One S3 record per 16 bytes; the last one is shorter when size isn't a multiple of 16,
        // for example 8 bytes for 1000.
        for (int i = 0; i < size; i += 16)
            out.append(record(3, 4, 0x08000000L + i, Arrays.copyOfRange(data, i, Math.min(i + 16, size))));
        // The S7 end record carries the base address and no data.
        return out.append(record(7, 4, 0x08000000L, new byte[0])).toString();
    }

    /** A modem app file of size bytes: the "UDOM" header, then its version block. */
    static String modemApp(String version, int size) {
        StringBuilder b = new StringBuilder("UDOM");
        while (b.length() < size / 2) b.append((char) ('a' + b.length() % 26));
        b.append("#MQVER:").append(version).append('\0');
        while (b.length() < size) b.append((char) (b.length() % 256));
        return b.toString();
    }

    /** The data bytes of an S-record file's data records, in order. */
    static byte[] data(String srec) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : srec.split("\r\n")) {
            // Only S3 data records count; S0 and S7 lines are skipped.
            if (line.startsWith("S3")) {
                byte[] b = HexUtil.hexStringToByteArray(line.substring(2));
                // After "S3" the bytes are the count, four address bytes, the data and the
                // checksum, so the data is b[5] to b[length - 2].
                out.write(b, 5, b.length - 6);
            }
        }
        return out.toByteArray();
    }

    /** What the converter (V1, or V2 for a Wi-Fi module) writes, or the error it reports. */
    private static String convert(FactoryConfig.WifiModuleType module, String content) throws Exception {
        // Input and output go through temporary files because the converter reads a Uri and writes
        // a path.
        File in = write(Files.createTempFile("in", ".mhx").toFile(), content);
        File out = Files.createTempFile("out", ".mhx").toFile();
        AsyncResponse[] result = new AsyncResponse[1];
        MhxConverter.Builder builder = new MhxConverter.Builder(null, new AsyncManager() {
            // Only the final response is kept; progress and cancel are ignored.
            public void onProcessFinish(AsyncResponse response, int id) { result[0] = response; }
            public void onProcessCancelled(int id) { }
            public void onProcessUpdate(int id, Object... values) { }
        });
        (module == null ? new MhxConverterV1(builder) : new MhxConverterV2(builder, module)).convert(Uri.fromFile(in), out.getPath(), 1);
        // Waits for the converter's response before reading the output file.
        UpdatesHost.until(() -> result[0] != null);
        // Returns the error message when the converter failed, otherwise the written text.
        return result[0].isError() ? result[0].getErrorMessage() : new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static String apps(FwVersion fw, ModemAppVersion app) {
        ArrayList<String> names = new ArrayList<>();
        for (ModemAppUpdate u : FwAppModemUtil.getModemAppUpdateList(fw, app)) names.add(u.getModemAppVersion().name());
        // Gives "[A, B]", or "[]" when nothing is offered.
        return names.toString();
    }

    static String record(int type, int width, long address, byte[] data) {
        byte[] b = new byte[1 + width + data.length];
        // The count byte covers address, data and checksum: width + data + 1.
        b[0] = (byte) (width + data.length + 1);
        // The address is written big-endian in width bytes.
        for (int i = 0; i < width; i++) b[1 + i] = (byte) (address >> 8 * (width - 1 - i));
        System.arraycopy(data, 0, b, 1 + width, data.length);
        // Checksum is the ones' complement of the low byte of the sum of count, address and data;
        // record(7, 4, 0x08000000, {}) sums 05+08 = 0x0D and gives F2.
        int sum = 0;
        for (byte x : b) sum += x & 0xFF;
        return "S" + type + HexUtil.byteArrayToHexString(b, false) + String.format("%02X", ~sum & 0xFF) + "\r\n";
    }

    private static File write(File file, String content) throws Exception {
        // Creates missing folders, such as fw and modem_app under the server folder.
        file.getParentFile().mkdirs();
        // ISO-8859-1 writes each char below 256 as exactly one byte, which the binary test files
        // need.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** The box of the update list that shows this title. */
    private static View row(Activity screen, String title) {
        return row((ViewGroup) screen.findViewById(R.id.availableContainerLayout), title);
    }

    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first child whose texts include the title; failing lists all texts of
            // the list.
            if (Phone.texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not listed: " + Phone.texts(list));
    }

    /** From the connection icon to the dashboard, connected, with the instrument's profile (after these notices). */
    private Activity connect(Activity dash, String... notices) throws Exception {
        // The connection icon opens a screen whose first question is confirmed.
        dash.findViewById(R.id.imgConnection).performClick();
        phone.next();
        answer(question(), OK);
        // Each expected notice must show, in order, and is confirmed.
        for (String notice : notices) {
            AlertDialog d = question();
            assertTrue(Phone.texts(d.getWindow().getDecorView()).contains(notice));
            answer(d, OK);
        }
        // The last question is answered with the negative button before the dashboard opens.
        answer(question(), DialogInterface.BUTTON_NEGATIVE);
        Activity connected = phone.next();
        assertEquals(KptDashMainActivity.class, connected.getClass());
        return connected;
    }

    /** Service, upgrades, then that upgrade's button. */
    private Activity upgrade(Activity dash, int button) throws Exception {
        // Service, then upgrades, then the given upgrade button, each opening the next activity.
        dash.findViewById(R.id.btnD3).performClick();
        phone.next().findViewById(R.id.btnB2).performClick();
        phone.next().findViewById(button).performClick();
        return phone.next();
    }

    /** The shared storage's root, as the file picker lists it. */
    private static File storageRoot() {
        // Removes the app-specific part of the external files folder to reach the storage root.
        return new File(ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), null)[0].getPath()
                .replace("/Android/data/it.galvezo.easysetup/files", ""));
    }

    /** Picks a file of the storage's root with the file picker that button opens. */
    private void pick(Activity screen, int button, String file) throws Exception {
        screen.findViewById(button).performClick();
        Activity picker = phone.next();
        ListView rows = picker.findViewById(R.id.lstFileFolder);
        // it opens on the storages, or on the folder it showed last
        if (((FileFolder) rows.getAdapter().getItem(0)).isStorage()) shadowOf(rows).performItemClick(0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((FileFolder) rows.getAdapter().getItem(i)).getLabel().equals(file)) shadowOf(rows).performItemClick(i);
        }
        // Hands the picked file back to the calling screen, then idles so it is handled.
        Storage.returnResult(picker, screen);
        phone.idle(Duration.ZERO);
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets what the click starts run at once.
        phone.idle(Duration.ZERO);
    }

    /** Runs until a new dialog that asks something is showing. */
    private AlertDialog question() throws InterruptedException {
        // Waits up to a limit of 30 for a new dialog with a visible positive or negative button; a
        // progress dialog with only a neutral cancel button is not returned.
        radio.runUntil(phone, () -> {
            AlertDialog d = phone.dialog();
            return d != null && d != answered && (d.getButton(OK).getVisibility() == View.VISIBLE
                    || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        }, 30);
        return answered = phone.dialog();
    }
}
