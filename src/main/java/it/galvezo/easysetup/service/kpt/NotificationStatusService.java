/*
 * Reads and deletes NotificationStatus rows in SQLite through the inherited entityManager, keyed
 * by instrument id and notification code. Lookups turn each row into an entity with
 * entityManager.fromCursor and then pass it through afterRead. Every lifecycle hook here is empty,
 * so the hooks have an effect only where a subclass, built through the protected constructor,
 * overrides them. The deletes go straight to the database and call none of the hooks.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.entity.kpt.NotificationStatus;
import it.galvezo.easysetup.service.CRUDService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationStatusService extends CRUDService {

    public NotificationStatusService(Context c) {
        super(c, NotificationStatus.class);
    }

    /**
     * Lets a subclass bind the service to another entity class, which fromCursor then uses in
     * place of NotificationStatus.
     */
    protected NotificationStatusService(Context c, Class clazz) {
        super(c, clazz);
    }


    /**
     * Selection arguments must be strings, so the code is converted with String.valueOf. If
     * several rows match, the loop keeps only the last one read.
     */
    public NotificationStatus get(String instrumentId, int notificationCode) throws Exception  {
        SQLiteDatabase db = entityManager.getReadableDatabase();
        Cursor c = db.query(NotificationStatus.TABLE_NAME, null, "instrument_id=? AND " + "notification_code=?", new String[]{instrumentId, String.valueOf(notificationCode)}, null, null, null);
        NotificationStatus status = null;

        // The cursor is closed before throwing so the "not found" path does not leave it open.
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("not found");
        }

        while (c.moveToNext()) {
            status = (NotificationStatus) entityManager.fromCursor(this.entityClass, c);
        }

        c.close();

        afterRead(status, new HashMap<>());
        return status;
    }

    /**
     * Unlike the single lookup, no match returns an empty list instead of throwing.
     */
    public ArrayList<NotificationStatus> get(String instrumentId) {
        ArrayList<NotificationStatus> list = new ArrayList<>();
        SQLiteDatabase db = entityManager.getReadableDatabase();
        Cursor c = db.query(NotificationStatus.TABLE_NAME, null, "instrument_id=?", new String[]{instrumentId}, null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return list;
        }

        while (c.moveToNext()) {
            NotificationStatus status = (NotificationStatus) entityManager.fromCursor(this.entityClass, c);
            try {
                // A failing afterRead is printed and the row is still added, so one bad row does
                // not lose the others.
                afterRead(status, new HashMap<>());
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(status);
        }

        c.close();
        return list;
    }

    /**
     * Removes every status of the instrument in one statement, whatever its notification code.
     */
    public void deleteAll(String instrumentId) {
        SQLiteDatabase db = entityManager.getWritableDatabase();
        db.delete(NotificationStatus.TABLE_NAME, "instrument_id=?", new String[]{instrumentId});
    }

    public void delete(String instrumentId, int notificationCode) {
        SQLiteDatabase db = entityManager.getWritableDatabase();
        db.delete(NotificationStatus.TABLE_NAME, "instrument_id=? AND " + "notification_code=?", new String[]{instrumentId, String.valueOf(notificationCode)});
    }

    /**
     * The hooks and validate are deliberately empty; override them in a subclass to add behaviour.
     */
    @Override
    public void afterPersist(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterMerge(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRead(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRemove(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforePersist(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeMerge(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeRemove(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void checkRemovable(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void validate(Object o, int index, Map<String, Object> params) throws Exception {

    }
}
