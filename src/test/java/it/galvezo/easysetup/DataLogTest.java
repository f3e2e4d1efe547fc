/*
 * Runs the data screens end to end against a simulated instrument reached through a simulated
 * Wi-Fi radio. Each test begins with connected, which starts the instrument, installs its
 * InstrumentLog with a log period and a span of history, joins its network and answers the
 * connection dialogs until the dashboard shows; open then presses buttons to reach the real-time,
 * data or developer screens. radio.runUntil advances the phone until a condition holds, and
 * question, showing and answer wait for dialogs and press their buttons. Stored rows are read
 * straight from the instrument's SQLite partition table, exported files are parsed with OpenCSV,
 * and the instrument is closed after every test.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jjoe64.graphview.GraphView;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;

import it.galvezo.easysetup.activity.dev.DEV_KptDataActivity;
import it.galvezo.easysetup.activity.kpt.KptDashMainActivity;
import it.galvezo.easysetup.activity.kpt.KptDataActivity;
import it.galvezo.easysetup.activity.kpt.KptDataRealTimeActivity;
import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.LogDataInterval;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.host.Storage;
import it.galvezo.easysetup.host.WifiRadio;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.LogDataService;
import it.galvezo.easysetup.service.kpt.Operation;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.stubs.InstrumentLog;
import it.galvezo.easysetup.stubs.InstrumentStandIn;
import it.galvezo.easysetup.util.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Real-time data, log download, CSV export and log reset, against the stand-in instrument's log. */
@RunWith(RobolectricTestRunner.class)
public class DataLogTest {

    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    private static final int HOURLY = 11; // LOG_PERIOD code of 60 min
    /**
     * DAY and TIME, joined by a space, form the date column of stored rows; apart, they form the
     * first two CSV columns.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private final WifiRadio radio = new WifiRadio();
    private InstrumentStandIn instrument;
    private InstrumentLog log;
    /**
     * The dialog most recently returned by question, so the next call waits for a different one.
     */
    private AlertDialog answered;

    @After
    public void stopInstrument() {
        instrument.close();
    }

    @Test
    public void realTimeShowsAndPlotsLiveValuesKeepsTheChosenVariableAndRedrawsAfterTheLogScreen() throws Exception {
        Activity rt = open(connected(0, Duration.ZERO), R.id.btnC3, KptDataRealTimeActivity.class);
        TextView value1 = rt.findViewById(R.id.txtValue1);
        // Waits for a volt reading in box 1; the instrument's last read time then gives the
        // expected values of every box.
        radio.runUntil(phone, () -> value1.getText().toString().endsWith(" V"), 20);
        long at = log.lastReadAt();
        assertEquals(List.of("Battery", "Pressure", "Level"), texts(rt, R.id.txtLabel1, R.id.txtLabel2, R.id.txtLabel3));
        assertEquals(List.of(String.format("%.2f V", InstrumentLog.value("BATTERIA", at)), String.format("%.2f bar",
                InstrumentLog.value("PRESSION", at)), String.format("%.2f m", InstrumentLog.value("VAR1", at))),
                texts(rt, R.id.txtValue1, R.id.txtValue2, R.id.txtValue3));
        assertEquals("VBATT - Log: \u2713", ((TextView) rt.findViewById(R.id.txtLog1)).getText().toString());
        GraphView graph = rt.findViewById(R.id.graph);
        // Eight series, one per box; the first follows box 1, so its peak equals the battery
        // reading.
        assertEquals(8, graph.getSeries().size());
        assertEquals(InstrumentLog.value("BATTERIA", at), graph.getSeries().get(0).getHighestValueY(), 1e-6);

        // box 1 shows another variable; the choice outlives the screen
        rt.findViewById(R.id.layoutBox1).performClick();
        AlertDialog choice = phone.dialog();
        // item turns the label into its position in the list adapter, and the click selects it.
        shadowOf(choice.getListView()).performItemClick(item(choice, "TBRD - Board temperature"));
        assertEquals("Board temperature", ((TextView) rt.findViewById(R.id.txtLabel1)).getText().toString());
        radio.runUntil(phone, () -> value1.getText().toString().endsWith(" C"), 20);
        float temperature = InstrumentLog.value("TEMP", log.lastReadAt()); // its line holds only the new variable
        // Lowest and highest both equal the single reading, so the switch cleared the battery
        // points from series 0.
        assertEquals(temperature, graph.getSeries().get(0).getLowestValueY(), 1e-6);
        assertEquals(temperature, graph.getSeries().get(0).getHighestValueY(), 1e-6);

        // After the data screen finishes, restart, start and resume are replayed on the real-time
        // screen by hand; box 1 must still show board temperature, and the graph must still hold
        // eight series.
        Activity data = open(rt, R.id.btnData, KptDataActivity.class);
        radio.runUntil(phone, () -> ((TextView) data.findViewById(R.id.txtInstrumentRecords)).length() > 0, 20);
        data.findViewById(R.id.btnBack).performClick();
        assertTrue(data.isFinishing());
        Instrumentation back = InstrumentationRegistry.getInstrumentation();
        back.callActivityOnRestart(rt);
        back.callActivityOnStart(rt);
        back.callActivityOnResume(rt);
        radio.runUntil(phone, () -> value1.getText().toString().endsWith(" C"), 20);
        assertEquals("Board temperature", ((TextView) rt.findViewById(R.id.txtLabel1)).getText().toString());
        assertEquals(String.format("%.2f C", InstrumentLog.value("TEMP", log.lastReadAt())), value1.getText().toString());
        assertEquals(8, graph.getSeries().size());
    }

    @Test
    public void withFewerVariablesThanBoxesAVariablePickedForABlankBoxTakesTheFirstFreeBox() throws Exception {
        // a logger without the analog, digital and relay board: 5 variables for 8 boxes
        Activity rt = open(connected(0, Duration.ZERO, () -> {
            // Runs before the log is installed and before the app connects, so the app reads the
            // altered factory hardware bytes from the start.
            byte[] factory = (byte[]) instrument.read(AvailableStructs.CFG_HW_FACTORY).getValue("DATA");
            factory[1] = (byte) 0xC0; // power supply and RS485 only
            instrument.set(AvailableStructs.CFG_HW_FACTORY, "DATA", factory);
        }), R.id.btnC3, KptDataRealTimeActivity.class);
        int[] labels = {R.id.txtLabel1, R.id.txtLabel2, R.id.txtLabel3, R.id.txtLabel4, R.id.txtLabel5, R.id.txtLabel6, R.id.txtLabel7, R.id.txtLabel8};
        // Five variables fill the first five boxes and the last three stay blank.
        assertEquals(List.of("Battery", "Pressure", "Level", "Humidity", "Board temperature", "", "", ""), texts(rt, labels));

        rt.findViewById(R.id.layoutBox8).performClick();
        AlertDialog choice = phone.dialog();
        // The variable is picked from box 8, yet it lands in box 6, the first blank box, as the
        // next assertion shows.
        shadowOf(choice.getListView()).performItemClick(item(choice, "HUM - Humidity"));
        assertEquals(List.of("Battery", "Pressure", "Level", "Humidity", "Board temperature", "Humidity", "", ""), texts(rt, labels));
        TextView value6 = rt.findViewById(R.id.txtValue6);
        radio.runUntil(phone, () -> value6.getText().toString().endsWith(" %"), 20);
    }

    @Test
    public void downloadPagesTheLogIntoTheDbTheCsvTakesItUnlessSuspendedAndAResetEmptiesTheInstrument() throws Exception {
        // Makes external storage available, which the CSV export needs.
        Storage.mount();
        Activity data = open(open(connected(HOURLY, Duration.ofHours(45)), R.id.btnC3, KptDataRealTimeActivity.class),
                R.id.btnData, KptDataActivity.class);
        TextView records = data.findViewById(R.id.txtInstrumentRecords);
        radio.runUntil(phone, () -> records.length() > 0, 20);
        // 45 hourly samples of 6 variables make 270 records, shown as the range 0 to 270.
        assertEquals(data.getString(R.string.act_kpt_data_instrument_memory_records, 0L, 270L), records.getText().toString());

        // 45 hourly records of 6 variables, newest first, 100 a request
        heldDownload(data, 3);
        AlertDialog summary = showing(" - R: 3 - E: 0");
        // From record 270, windows of 100 start at 170, 70 and 0: 170..269, 70..169 and 0..99,
        // which overlaps at 70..99.
        assertEquals(List.of(170, 70, 0), log.asked());
        // The overlap is not stored twice, so exactly 270 rows remain; then every row is compared
        // with what the instrument logged.
        radio.runUntil(phone, () -> stored(r -> null) == 270, 20);
        assertEquals(300, summaryRecords(summary)); // all saved: 3 replies of 100, 70..99 twice
        stored(this::asLogged);

        // Suspend stops the export: no file, the records kept
        answer(summary, OK);
        // Confirming the save leads to a file-access notice; access is then granted from settings
        // inside suspendedExport, just before Suspend is pressed.
        answer(showing(data.getString(R.string.act_kpt_data_msg_confirm_save_csv)), OK);
        answer(showing(data.getString(R.string.act_file_folder_picker_msg_needs_file_access_permission)), OK);
        suspendedExport(data, () -> {
            Storage.allowFromSettings(data);
            phone.idle(Duration.ZERO);
        });
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Neither a file was written nor any record deleted, and no dialog is left open.
        assertEquals(0, folder.listFiles((d, n) -> n.startsWith("LogData_")).length);
        assertEquals(270, stored(r -> null));
        assertNull(phone.dialog());

        // btnF3 exports again, this time to completion.
        data.findViewById(R.id.btnF3).performClick();
        answer(showing(data.getString(R.string.act_kpt_data_msg_export_csv_done)), OK);
        File[] csv = folder.listFiles((d, n) -> n.startsWith("LogData_") && n.endsWith(".csv"));
        List<String[]> rows = csv(csv[0]);
        // Row 1 holds the instrument type label; rows 4, 5 and 6 hold column labels, units and
        // codes; data begin at row 7, one row per hour.
        assertEquals(instrument.type.getLabel(), rows.get(1)[0]);
        assertEquals(List.of("", "", "", "Battery", "Board temperature", "AN1", "Total 1", "Pressure", "Level"), Arrays.asList(rows.get(4)));
        assertEquals(List.of("", "", "", "V", "C", "V", "m3", "bar", "m"), Arrays.asList(rows.get(5)));
        assertEquals(List.of("DATA", "ORA", "INFO", "VBATT", "TBRD", "AN1", "TOT1", "PRES", "VAR1"), Arrays.asList(rows.get(6)));
        assertEquals(7 + 45, rows.size());
        // Hour t groups records 6t to 6t+5: the date and time of the first one, an info cell with
        // the index range, then the six values. For t = 2 that is records 12 to 17 and the info
        // cell "12 -- 17".
        for (int t = 0; t < 45; t++) {
            InstrumentLog.Record first = log.record(6 * t);
            List<String> row = new ArrayList<>(List.of(first.time().format(DAY), first.time().format(TIME), 6 * t + " -- " + (6 * t + 5)));
            for (int i = 6 * t; i < 6 * t + 6; i++) row.add(value(i));
            assertEquals(row, Arrays.asList(rows.get(7 + t)));
        }
        // A completed export deletes the exported rows from the database.
        assertEquals(0, stored(r -> null));

        // the instrument's log is reset behind its password
        data.findViewById(R.id.btnCleanInstrumentMemory).performClick();
        // A wrong password only shows an error; no reset message reaches the instrument.
        password("4321");
        answer(showing(data.getString(R.string.act_kpt_data_err_invalid_password)), OK);
        assertFalse(instrument.received().contains(Operation.MSG_RESET_LOGINFO));
        data.findViewById(R.id.btnCleanInstrumentMemory).performClick();
        password("1234");
        // The right password resets the log: the screen shows 0 to 0 and the instrument holds no
        // record.
        radio.runUntil(phone, () -> records.getText().toString().equals(data.getString(R.string.act_kpt_data_instrument_memory_records, 0L, 0L)), 20);
        assertEquals(0, log.endIndex());
        assertNull(log.record(0));
    }

    @Test
    public void holdingTheDataButtonOpensTheDevScreenWhichDownloadsFromItsOwnStartAndExportsRecordByRecord() throws Exception {
        // log_end 150 limits the developer screen to records 0..149, although the instrument holds
        // 270.
        phone.settingsIni("log_end: 150\n");
        Storage.mount();
        // Access is granted in advance, so no permission notice comes before the export here.
        Storage.allFilesAccess(true);
        Activity rt = open(connected(HOURLY, Duration.ofHours(45)), R.id.btnC3, KptDataRealTimeActivity.class);
        View hold = rt.findViewById(R.id.btnData);
        // The button stays pressed while the long click fires, so the wall-clock hold can be
        // measured.
        hold.setPressed(true);
        hold.performLongClick();
        Thread.sleep(5000); // held for 5 s: the screen checks the wall clock
        phone.idle(Duration.ofSeconds(5));
        Activity dev = phone.next();
        assertEquals(DEV_KptDataActivity.class, dev.getClass());
        radio.runUntil(phone, () -> ((TextView) dev.findViewById(R.id.txtInstrumentRecords)).length() > 0, 20);

        heldDownload(dev, 2);
        AlertDialog summary = showing(" - R: 2 - E: 0");
        // From 150, the windows start at 50 and 0.
        assertEquals(List.of(50, 0), log.asked());
        radio.runUntil(phone, () -> stored(r -> null) == 150, 20);
        assertEquals(200, summaryRecords(summary)); // all saved: 2 replies of 100, 50..99 twice
        answer(summary, OK);
        // Only the save confirmation comes before the suspended export.
        suspendedExport(dev, () -> answer(showing(dev.getString(R.string.act_kpt_data_msg_confirm_save_csv)), OK));
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // settings.ini alone in the folder shows the suspended export wrote nothing.
        assertEquals(List.of("settings.ini"), Arrays.asList(folder.list()));
        assertEquals(150, stored(r -> null));
        assertNull(phone.dialog());
        dev.findViewById(R.id.btnF3).performClick();
        answer(showing(dev.getString(R.string.act_kpt_data_msg_export_csv_done)), OK);
        File[] csv = folder.listFiles((d, n) -> n.startsWith("LogData_DEV_"));
        List<String[]> rows = csv(csv[0]);
        // The first cell, with any byte-order mark removed, carries the format tag; then follows
        // one row per record, 150 in all after the 7 header rows.
        assertEquals("v1.0 - DEV", rows.get(0)[0].replace("\uFEFF", ""));
        assertEquals(List.of("RECORD", "DATA", "ORA", "VAR", "VALORE", "U.M."), Arrays.asList(rows.get(6)).subList(0, 6));
        assertEquals(7 + 150, rows.size());
        InstrumentLog.Record pressure = log.record(148);
        assertEquals(List.of("148", pressure.time().format(DAY), pressure.time().format(TIME), "PRES", value(148), "bar"),
                Arrays.asList(rows.get(7 + 148)).subList(0, 6));
    }

    @Test
    public void afterTheRingTurnedTheDownloadGoesOnFromItsTopSkipsWhatIsStoredAndStopsPastTheNewest() throws Exception {
        // 139835 hours of 6 records: the ring of 838859 turned, its newest record is 150
        Activity dash = connected(HOURLY, Duration.ofHours(139835));
        // The ring has turned, and endIndex 151 puts the newest record at 150.
        assertTrue(log.rollover());
        assertEquals(151, log.endIndex());
        // This id string keys both the saved intervals and the partition table of stored rows.
        String id = InstrumentConnection.getInstance().getIdInstrumentAsString();
        LogDataService intervals = new LogDataService(app);
        LogDataInterval earlier = new LogDataInterval(); // an earlier download took 300 up to the top
        earlier.setIdInstrumentAsString(id);
        earlier.setRecordStart(300L);
        earlier.setRecordEnd((long) InstrumentLog.CAPACITY);
        // The interval 300..CAPACITY is marked as downloaded, so only 0..150 and the span above it
        // up to 299 remain.
        intervals.intervalFastSave(earlier);
        Activity data = open(open(dash, R.id.btnC3, KptDataRealTimeActivity.class), R.id.btnData, KptDataActivity.class);
        radio.runUntil(phone, () -> ((TextView) data.findViewById(R.id.txtInstrumentRecords)).length() > 0, 20);
        // After a rollover the screen shows a dedicated message instead of a record count.
        assertEquals(data.getString(R.string.act_kpt_data_instrument_memory_records_rollover),
                ((TextView) data.findViewById(R.id.txtInstrumentRecords)).getText().toString());

        // slow storage: each window's records wait to be saved while the next requests go out
        SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
        // An open write transaction on this thread blocks the store threads until endTransaction,
        // while requests keep going out; the wait ends once a request from 200 has been sent.
        db.beginTransaction();
        data.findViewById(R.id.btnF2).performClick();
        radio.runUntil(phone, () -> log.asked().contains(200), 20);
        db.endTransaction();
        // A wall-clock poll of up to 10 s for the first 151 rows to be saved.
        for (long end = System.currentTimeMillis() + 10_000; stored(r -> null) < 151 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        showing(" - R: 4 - E: 0");
        // 51 and 0 cover 0..150, and 200 and 152 cover 152..299; record 151, just past the newest,
        // is never asked for.
        assertEquals(List.of(51, 0, 200, 152), log.asked());
        radio.runUntil(phone, () -> stored(r -> null) == 151 + 148, 20);
        List<Object> got = new ArrayList<>();
        stored(r -> got.add(asLogged(r)));
        assertFalse(got.contains(151));
        // These indexes must now lie inside saved intervals, so a later download skips them.
        for (long r : new long[]{0, 150, 152, InstrumentLog.CAPACITY - 1}) {
            assertNotNull("downloaded " + r, intervals.getExistingInterval(id, r)); // what the next download skips
        }
        // In record order: 0..150 first, then 152 up to 299.
        assertEquals(List.of(0, 150, 152, 299), List.of(got.get(0), got.get(150), got.get(151), got.get(got.size() - 1)));
    }

    @Test
    public void afterTheRingTurnedALostFirstReplyIsAskedForAgainAndTheDownloadGoesOn() throws Exception {
        Activity dash = connected(HOURLY, Duration.ofHours(139835)); // newest record 150, as above
        LogDataInterval earlier = new LogDataInterval();
        earlier.setIdInstrumentAsString(InstrumentConnection.getInstance().getIdInstrumentAsString());
        earlier.setRecordStart(300L);
        earlier.setRecordEnd((long) InstrumentLog.CAPACITY);
        new LogDataService(app).intervalFastSave(earlier);
        Activity data = open(open(dash, R.id.btnC3, KptDataRealTimeActivity.class), R.id.btnData, KptDataActivity.class);
        radio.runUntil(phone, () -> ((TextView) data.findViewById(R.id.txtInstrumentRecords)).length() > 0, 20);

        // The first reply is dropped; 51 is asked for twice, and the summary counts 5 replies with
        // 1 error, yet all 299 rows arrive.
        log.loseReplies(1);
        data.findViewById(R.id.btnF2).performClick();
        showing(" - R: 5 - E: 1");
        assertEquals(List.of(51, 51, 0, 200, 152), log.asked());
        radio.runUntil(phone, () -> stored(r -> null) == 151 + 148, 20);
    }

    /** Joins the instrument's network and connects from the dashboard, the instrument logging every period for history. */
    private Activity connected(int logPeriod, Duration history) throws Exception {
        return connected(logPeriod, history, () -> { });
    }

    /** As above, board run on the started instrument before the app connects. */
    private Activity connected(int logPeriod, Duration history, Step board) throws Exception {
        // The instrument must be running before board can change it; the log is installed
        // afterwards, and the period and history are set before the radio joins its network.
        instrument = new InstrumentStandIn().start();
        board.run();
        log = InstrumentLog.install(instrument);
        instrument.set(AvailableStructs.CFG_GENERAL, "LOG_PERIOD", logPeriod);
        log.history(history);
        radio.inRange(instrument).join(instrument.ssid);
        phone.dashboard().findViewById(R.id.imgConnection).performClick();
        phone.next();
        // The first connection question is confirmed.
        answer(question(), OK);
        answer(question(), DialogInterface.BUTTON_NEGATIVE); // the device's profile
        Activity dash = phone.next();
        assertEquals(KptDashMainActivity.class, dash.getClass());
        return dash;
    }

    /**
     * Clicks the button and requires the next started activity to be the given screen.
     */
    private Activity open(Activity from, int button, Class<?> screen) throws Exception {
        from.findViewById(button).performClick();
        Activity next = phone.next();
        assertEquals(screen, next.getClass());
        return next;
    }

    /** Runs each stored log row (record, var_id, date, value; by record) through check; gives how many there are. */
    private int stored(Row check) {
        // The table name comes from the id held by InstrumentConnection. Rows run through check in
        // record order, and the cursor count is returned; passing r -> null just counts them.
        SQLiteDatabase db = DBManager.getInstance(app).getReadableDatabase();
        String table = LogData.getPartitionTableName(InstrumentConnection.getInstance().getIdInstrumentAsString());
        try (Cursor c = db.rawQuery("SELECT record, var_id, date, value FROM " + table + " ORDER BY record", null)) {
            while (c.moveToNext()) {
                check.apply(c);
            }
            return c.getCount();
        } catch (Exception e) {
            // Checked exceptions from check are rethrown as AssertionError; assertion failures are
            // Errors, not Exceptions, so they pass through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Starts the export with start and presses its Suspend before it has run; then lets it go. */
    private void suspendedExport(Activity screen, Step start) throws Exception {
        // AsyncTasks submitted while the override is active are only collected, so the saving
        // dialog appears with its task not yet started. Suspend is pressed, the executor is
        // restored, and the held tasks run only then, after the suspension.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start.run();
        int suspend = DialogInterface.BUTTON_NEGATIVE;
        answer(showing(screen.getString(R.string.act_kpt_data_msg_saving_csv), suspend), suspend);
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.forEach(Runnable::run);
        phone.idle(Duration.ZERO);
    }

    /** Starts the download, its records held unsaved until the store thread of each window's reply is running. */
    private void heldDownload(Activity screen, int windows) throws Exception {
        SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
        // The open transaction blocks every store thread. The wait ends when the live threads
        // whose class is nested in the screen's class number exactly windows, and then the writes
        // are released.
        db.beginTransaction();
        screen.findViewById(R.id.btnF2).performClick();
        radio.runUntil(phone, () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == screen.getClass()).count() == windows, 20);
        db.endTransaction();
    }

    /** Checks a stored row against the record the instrument logged at its index; gives the index. */
    private Object asLogged(Cursor row) throws Exception {
        // Compares the var id, the "yyyy-MM-dd HH:mm:ss" date and the hex-encoded value bytes with
        // the record logged at that index.
        InstrumentLog.Record logged = log.record(row.getInt(0));
        assertEquals(logged.varId(), row.getInt(1));
        assertEquals(logged.time().format(DAY) + " " + logged.time().format(TIME), row.getString(2));
        assertEquals(HexUtil.byteArrayToHexString(logged.value(), false), row.getString(3));
        return row.getInt(0);
    }

    /** The value the instrument logged at an index, as the export writes it with 2 decimals. */
    private String value(int index) throws Exception {
        // Reverses the value bytes, reads them as an unsigned number, and reinterprets its low 32
        // bits as a float, written with 2 decimals.
        byte[] bits = HexUtil.littleEndian(log.record(index).value());
        return String.format("%.2f", Float.intBitsToFloat((int) HexUtil.byteArrayToLongUnsigned(bits)));
    }

    private interface Step {
        void run() throws Exception;
    }

    private interface Row {
        Object apply(Cursor row) throws Exception;
    }

    private static List<String[]> csv(File file) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // The export separates fields with semicolons.
            return new CSVReaderBuilder(in).withCSVParser(new CSVParserBuilder().withSeparator(';').build()).build().readAll();
        }
    }

    private void password(String typed) {
        // The password dialog is the most recently shown dialog; the text is typed in and OK is
        // pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPassword)).setText(typed);
        answer(dialog, OK);
    }

    /** Runs until a new dialog that asks something (with a button) is showing. */
    private AlertDialog question() throws InterruptedException {
        // Waits, with a limit of 30, for a dialog other than the one last answered whose OK button
        // is visible.
        radio.runUntil(phone, () -> phone.dialog() != null && phone.dialog() != answered
                && phone.dialog().getButton(OK).getVisibility() == View.VISIBLE, 30);
        return answered = phone.dialog();
    }

    /** Runs until the dialog on top shows a text containing part, and the button (OK unless given). */
    private AlertDialog showing(String part, int... button) throws InterruptedException {
        // The button to look for is the first extra argument if one is given, otherwise OK.
        radio.runUntil(phone, () -> phone.dialog() != null && phone.dialog().getButton(button.length > 0 ? button[0] : OK).getVisibility() == View.VISIBLE
                && Phone.texts(phone.dialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains(part)), 30);
        return phone.dialog();
    }

    /** The records a download summary counts ("T: ... - Record: N - R: ..."). */
    private static int summaryRecords(AlertDialog summary) {
        String message = ((TextView) summary.findViewById(android.R.id.message)).getText().toString();
        // Keeps the digits after " - Record: "; a message without that pattern is left whole, and
        // parseInt then throws.
        return Integer.parseInt(message.replaceAll(".* - Record: (\\d+) - .*", "$1"));
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the effects of the click run before the caller continues.
        phone.idle(Duration.ZERO);
    }

    private static List<String> texts(Activity a, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(((TextView) a.findViewById(id)).getText().toString());
        return out;
    }

    private static int item(AlertDialog list, String label) {
        // Returns the adapter position whose item equals the label, or fails the test if no item
        // does.
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (label.equals(list.getListView().getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(label + " not listed");
    }
}
