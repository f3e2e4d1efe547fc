/*
 * Stores instrument log readings and the record intervals that track them in SQLite, opening the
 * database through the inherited entityManager. Each instrument has its own partition table, whose
 * name and create and delete SQL come from LogData. fastSave and getRecordsCount need that table
 * to exist, which createInstrumentPartitionTable sets up. intervalFastSave relies on
 * getExistingInterval to merge a new interval with a stored one that already covers its start
 * record. cleanInstrumentData empties an instrument by removing its intervals and rebuilding its
 * partition table.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.LogDataInterval;
import it.galvezo.easysetup.service.CRUDService;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Servizio per l'estrazione delle informazioni di log dalla tabella utilizzata per la contenerele letture.
 * Vengono quindi create diverse tabelle (una per ogni strumento). Questo servizio utilizzata l'entity manager per estrarre
 * le informazioni dal db
 */
public class LogDataService extends CRUDService {
    private final String TAG = "LogDataService";

    /**
     * Numero limite di record
     */
    public static final long MAX_RECORDS = 838859L;
    public static final int RECORD_PER_REQUEST = 100;

    public LogDataService(Context ctx) {
        super(ctx, LogData.class);
    }

    /**
     * Lets a subclass reuse the partition and interval logic with a different entity class passed
     * to CRUDService.
     */
    protected LogDataService(Context ctx, Class entityClass) {
        super(ctx, entityClass);
    }

    /**
     * Salva un record all'interno della tabella dello strumento
     *
     * @param data
     */
    public void fastSave(LogData data) throws Exception {
        // Builds the row column by column and inserts it with SQLiteDatabase.insert straight into
        // the instrument's partition table, not through the CRUDService persist path. A null
        // argument raises an Exception before the database is opened.
        ContentValues values = new ContentValues();
        if (data != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("_id", data.get_id());
            values.put("instrument_id", data.getIdInstrumentAsString());
            values.put("var_id", data.getVarId());
            // The date is stored as fixed-width text in yyyy-MM-dd HH:mm:ss form, so sorting that
            // column as text sorts readings by time, to the second.
            values.put("date", format.format(data.getDate()));
            values.put("record", data.getRecord());
            values.put("value", data.getValueAsString());
            values.put("is_nan", data.getIsNan());
            values.put("is_modbus_ok", data.getModbusOk());
            values.put("modbus_var_type", data.getModbusVarType());
            SQLiteDatabase db = entityManager.getWritableDatabase();
            db.insert(LogData.getPartitionTableName(data.getIdInstrumentAsString()), null, values);
        } else {
            throw new Exception("null object");
        }
    }

    public LogDataInterval intervalFastSave(LogDataInterval interval) throws Exception {
        /*
         * Se esiste già un altro intervallo dello strumento che contiene il record iniziale,
         * questo viene eliminato e l'intervallo salvato parte dal suo record iniziale.
         */
        ContentValues values = new ContentValues();
        if (interval != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A non-null _id means the interval already exists: the id goes into the values, and
            // the row is updated instead of inserted.
            boolean isUpdate = false;
            if (interval.get_id() != null) {
                values.put("_id", interval.get_id());
                isUpdate = true;
                Log.d(TAG, "aggiorno intervallo [" + interval.get_id() + "] - start: " + interval.getRecordStart() + " - end: " + interval.getRecordEnd());
            }
            long recordStart = interval.getRecordStart();
            //intervallo B = intervallo esistente che contiene il record iniziale, se c'è.
            LogDataInterval intervalB = getExistingInterval(interval.getIdInstrumentAsString(), interval.getRecordStart());
            // The id check keeps an interval from deleting its own stored row during an update.
            // Example: with [100,200] stored, a new interval [150,300] with no id deletes that row
            // and is saved as [100,300].
            if (intervalB != null && !intervalB.get_id().equals(interval.get_id())) {
                recordStart = intervalB.getRecordStart();
                Log.d(TAG, "trovato intervallo B [" + intervalB.get_id() + "] start: " + recordStart);
                entityManager.getWritableDatabase().delete(LogDataInterval.TABLE_NAME, "_id=?", new String[]{String.valueOf(intervalB.get_id())});
            }
            // record_end always comes from the argument, so a stored [100,400] merged with a new
            // [150,300] becomes [100,300]. Only an interval that contains the start record is
            // merged; one that overlaps only the new end stays as its own row.
            values.put("instrument_id", interval.getIdInstrumentAsString());
            values.put("record_start", recordStart);
            values.put("record_end", interval.getRecordEnd());
            SQLiteDatabase db = entityManager.getWritableDatabase();
            if (!isUpdate) {
                long rowId = db.insert(LogDataInterval.TABLE_NAME, null, values);
                Log.d(TAG, "salvo nuovo intervallo [" + rowId + "] - start: " + interval.getRecordStart() + " - end: " + interval.getRecordEnd());
                // Returns what read gives back for the new row id, so the caller gets the stored
                // values, including any widened record_start, rather than the object passed in.
                return (LogDataInterval) read(rowId, interval.getClass());
            } else {
                db.update(LogDataInterval.TABLE_NAME, values, "_id=?", new String[]{String.valueOf(interval.get_id())});
                return (LogDataInterval) read(interval.get_id(), interval.getClass());
            }
        } else {
            throw new Exception("null object");
        }
    }

    /**
     * Inizializza il layout della tabella utilizzata dallo strumento
     */
    public void createInstrumentPartitionTable(String idInstrument) {
        SQLiteDatabase db = entityManager.getWritableDatabase();
        String sql = LogData.sqlCreatePartitionTable(idInstrument);
        db.execSQL(sql);
    }

    /**
     * Cancella i dati dello strumento
     */
    public void cleanInstrumentData(String idInstrument) {
        // Order matters: the instrument's intervals go first, then the SQL from
        // sqlDeletePartitionTable runs, and the table is created again with the same SQL as
        // createInstrumentPartitionTable. VACUUM then rebuilds the database file so the freed
        // pages are released.
        SQLiteDatabase db = entityManager.getWritableDatabase();
        db.delete(LogDataInterval.TABLE_NAME, "instrument_id=?", new String[]{idInstrument});
        String sql = LogData.sqlDeletePartitionTable(idInstrument);
        db.execSQL(sql);
        String sqlc = LogData.sqlCreatePartitionTable(idInstrument);
        db.execSQL(sqlc);
        db.execSQL("VACUUM");
    }

    public long getRecordsCount(String idInstrument) {
        SQLiteDatabase db = entityManager.getReadableDatabase();
        // queryNumEntries counts every row in the instrument's partition table, with no filter.
        return DatabaseUtils.queryNumEntries(db, LogData.getPartitionTableName(idInstrument));
    }

    /**
     * Returns the first row whose range contains recordId, with both bounds inclusive, or null
     * when none does. For recordId 150, the rows [100,200], [150,150] and [50,150] all match. The
     * query has no ORDER BY, so if several rows match, SQLite decides which one comes first. Only
     * the four columns read here are set, and the cursor is closed before returning.
     */
    public LogDataInterval getExistingInterval(String idInstrument, long recordId) {
        Log.d(TAG, "ricerco intervallo contenente: " + recordId);
        SQLiteDatabase db = entityManager.getReadableDatabase();
        String query = "SELECT * FROM " + LogDataInterval.TABLE_NAME + " WHERE instrument_id=? AND record_start<=? AND record_end>=?";
        Cursor cursor = db.rawQuery(query, new String[]{idInstrument, String.valueOf(recordId), String.valueOf(recordId)});
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogDataInterval interval = null;
        if (cursor.moveToNext()) {
            interval = new LogDataInterval();
            interval.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
            interval.setIdInstrumentAsString(cursor.getString(cursor.getColumnIndex("instrument_id")));
            interval.setRecordStart(cursor.getLong(cursor.getColumnIndex("record_start")));
            interval.setRecordEnd(cursor.getLong(cursor.getColumnIndex("record_end")));
            Log.d(TAG, "trovato! " + interval.get_id() + " - start: " + interval.getRecordStart() + " - end: " + interval.getRecordEnd());
        }
        cursor.close();
        return interval;
    }

    /**
     * The CRUDService hooks all have empty bodies here, so they add no checks or side effects to
     * the operations that call them.
     */
    @Override
    public void validate(Object o, int i, Map<String, Object> map) throws Exception {

    }

    @Override
    public void beforePersist(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void afterPersist(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void afterRead(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void beforeMerge(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void afterMerge(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void afterRemove(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void beforeRemove(Object o, Map<String, Object> map) throws Exception {

    }

    @Override
    public void checkRemovable(Object o, Map<String, Object> map) throws Exception {

    }
}
