/*
 * Reads and deletes stored real-time data preferences for an instrument. Rows are keyed by the
 * instrument's byte id rendered as a hex string. getPreference and clearPreference build the same
 * instrument_id selection, so they match the same rows for a given byte array. The persistence
 * hooks and fastSave have empty bodies.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.entity.kpt.DataRealTimePreference;
import it.galvezo.easysetup.service.CRUDService;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Map;

public class DataRealTimePreferenceService extends CRUDService {

    @Override
    public void beforePersist(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void afterPersist(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void beforeRemove(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void afterRemove(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void afterRead(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void beforeMerge(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void checkRemovable(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void afterMerge(Object entity, Map<String, Object> context) throws Exception {}

    @Override
    public void validate(Object mode, int mode1, Map<String, Object> context) throws Exception {}

    public DataRealTimePreferenceService(Context context) {
        super(context, DataRealTimePreference.class);
    }

    protected DataRealTimePreferenceService(Context context, Class<?> tClass) {
        super(context, tClass);
    }

    public void fastSave(DataRealTimePreference entity) throws Exception {
    }

    /**
     * Returns null when no row matches. When several rows match, each preference string is applied
     * in turn, so the last row the cursor yields wins.
     */
    public DataRealTimePreference getPreference(byte[] instrumentId) {


        SQLiteDatabase db = entityManager.getReadableDatabase();


        String selection = "instrument_id=?";
        String[] selectionArgs = new String[]{HexUtil.byteArrayToHexString(instrumentId, false)};

        // The entity is built up front from the raw id bytes, but it is returned only if a
        // preference value was read into it.
        DataRealTimePreference item = new DataRealTimePreference(instrumentId);
        Cursor itemsCursor = db.query(DataRealTimePreference.TABLE_NAME, null, selection, selectionArgs, null, null, null);

        String _preference = null;

        while (itemsCursor.moveToNext()) {

            _preference = itemsCursor.getString(itemsCursor.getColumnIndex("preference"));
            item.setPreferenceAsString(_preference);
        }

        itemsCursor.close();

        // This also returns null when a row exists but its preference column is null, since
        // _preference then stays null.
        if (_preference == null)
            return null;

        return item;

    }

    /**
     * Deletes every row for this instrument id; if no row matches, nothing changes.
     */
    public void clearPreference(byte[] instrumentId) {


        SQLiteDatabase db = entityManager.getWritableDatabase();

        String selection = "instrument_id=?";
        String[] selectionArgs = new String[]{HexUtil.byteArrayToHexString(instrumentId, false)};

        db.delete(DataRealTimePreference.TABLE_NAME, selection, selectionArgs);

    }


}
