/*
 * Reads and saves one configuration structure per profile, with each structure class stored in its
 * own table named "KPT_" plus the class's simple name and keyed by a profile_id column. Reading
 * builds the instance reflectively from the profile's instrument and fw info before filling it
 * from the row. Saving first looks up the row already stored for that profile and reuses its _id.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.CRUDService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class StructureService extends CRUDService {

    /**
     * Protected, so instances are created within this package, as ProfileService does, with the
     * concrete Structure class that picks the table.
     */
    protected StructureService(Context context, Class entityClazz) {
        super(context, entityClazz);
    }

    public Structure getStructureByProfile(Profile profile) {
        Structure structure = null;

        SQLiteDatabase db = entityManager.getReadableDatabase();

        // The table follows the concrete entity class: for a class named Foo it is KPT_Foo.
        String table = "KPT_" + entityClass.getSimpleName();
        String selection = "profile_id=?";
        String[] selectionArgs = { String.valueOf(profile.get_id()) };

        Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, null);

        // A structure is returned only when exactly one row matches; zero or several rows leave it
        // null.
        if (cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                Object dummy = null;
                try {
                    Instrument instrument = profile.getInstrument();
                    FwInfo fwInfo = profile.getFwInfo();

                    // The instance is built through a public (Instrument, FwInfo) constructor, so
                    // it matches the profile's instrument and firmware before the row is applied.
                    // If that constructor is missing or fails, the cursor is closed and null is
                    // returned.
                    Constructor<?> constructor =
                            entityClass.getConstructor(Instrument.class, FwInfo.class);

                    dummy = constructor.newInstance(instrument, fwInfo) ;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    cursor.close();
                    return null;
                }

                structure = (Structure) entityManager.fromCursor(dummy, entityClass, cursor);
            }
        }

        cursor.close();

        return structure;
    }

    @Override
    public Object save(Object entity, Map<String, Object> options) throws Exception {
        Structure structure = (Structure) entity;

        SQLiteDatabase db = entityManager.getReadableDatabase();
        String tableName = "KPT_" + structure.getClass().getSimpleName();
        String[] columns = new String[] { "_id" };
        String selection = "profile_id=?";
        String[] selectionArgs = new String[] { String.valueOf(structure.getProfileId()) };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        // No row exists for this profile yet, so the structure goes to the base save with whatever
        // _id it already holds.
        if (cursor.getCount() == 0) {
            cursor.close();
            return super.save(entity, options);
        }

        // existing record
        cursor.moveToFirst();
        // A row exists: the first matching row's _id is copied into the structure, so the base
        // save receives the id of the row already stored for this profile.
        structure.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
        if (cursor != null && ! cursor.isClosed())
            cursor.close();

        return super.save(entity, options);
    }

    @Override
    public Object save(Object entity) throws Exception {
        // Delegates with a new, empty options map.
        return save(entity, new HashMap<String, Object>());
    }

    @Override
    public void afterRead(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void beforePersist(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void afterPersist(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void beforeMerge(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void afterMerge(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void checkRemovable(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void beforeRemove(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void afterRemove(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void validate(Object entity, int operation, Map<String, Object> arg) throws Exception {

    }

}
