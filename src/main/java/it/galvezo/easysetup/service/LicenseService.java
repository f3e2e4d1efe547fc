/*
 * Service for License entities that keeps each license's LicenseApp rows in step with its apps
 * list. After create or update, updateApps deletes every app row for the license id and saves the
 * entity's current apps again. After each read, the apps are loaded from the LicenseApp table by
 * license_id. getByUserName finds a license by its user_name column and applies the same app
 * loading.
 */
package it.galvezo.easysetup.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.entity.License;
import it.galvezo.easysetup.dao.entity.LicenseApp;
import it.galvezo.easysetup.lib.Utils;

import java.util.ArrayList;
import java.util.Map;

public class LicenseService extends CRUDService {

    public LicenseService(Context context, Class entityClass) {
        super(context, entityClass);
    }

    public LicenseService(Context context) {
        super(context, License.class);
    }

    @Override
    public void beforePersist(Object entity, Map<String, Object> params) throws Exception {
    }

    @Override
    public void afterPersist(Object entity, Map<String, Object> params) throws Exception {
        // This runs after create has stored the generated id, so the app rows get the new license
        // id.
        updateApps(entity);
    }

    @Override
    public void afterRead(Object entity, Map<String, Object> params) throws Exception {
        License license = (License) entity;
        // The apps live in their own table, so reads add them here rather than through
        // DBManager.find.
        ArrayList<LicenseApp> apps = getLicenseApps(license.get_id());
        license.setApps(apps);
    }

    @Override
    public void beforeMerge(Object entity, Map<String, Object> params) throws Exception {
    }

    @Override
    public void afterMerge(Object entity, Map<String, Object> params) throws Exception {
        updateApps(entity);
    }

    @Override
    public void checkRemovable(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeRemove(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRemove(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void validate(Object entity, int op, Map<String, Object> params) throws Exception {

    }

    public License getByUserName(String userName) {

        Cursor cursor = entityManager.getReadableDatabase().query(
                License.TABLE_NAME,
                null,
                "user_name=?",
                new String[]{userName},
                null,
                null,
                null
        );
        // Only the first matching row is turned into a License; any other matches are ignored.
        cursor.moveToFirst();

        License license = (License) entityManager.fromCursor(License.class, cursor);
        cursor.close();

        // params is null here, which this afterRead ignores. Errors while loading apps are logged,
        // and the license is still returned.
        try {
            afterRead(license, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return license;
    }

    private ArrayList<LicenseApp> getLicenseApps(long licenseId) {

        ArrayList<LicenseApp> apps = new ArrayList<>();
        Cursor c = entityManager.getReadableDatabase().query(LicenseApp.TABLE_NAME, new String[]{
                "_id",
                "codice",
                "valido_a"
        }, "license_id=?", new String[]{String.valueOf(licenseId)}, null, null, null);

        // A query with no rows gives an empty list, not null.
        if (c != null && c.moveToFirst()) {

            try {
                do {
                    LicenseApp app = new LicenseApp(Long.valueOf(c.getLong(c.getColumnIndex("_id"))));
                    app.setLicenseId(licenseId);
                    app.setCodice(c.getString(c.getColumnIndex("codice")));
                    app.setValidoA(Utils.dateFromString(c.getString(c.getColumnIndex("valido_a")), "yyyy-MM-dd hh:mm:ss"));
                    apps.add(app);
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }

        return apps;
    }

    /**
     * Replaces the rows rather than diffing them: every old row for the license is deleted, then
     * each current app is saved again.
     */
    private void updateApps(Object entity) {
        SQLiteDatabase db = entityManager.getWritableDatabase();

        // delete old entries
        db.delete(LicenseApp.TABLE_NAME, "license_id=?", new String[]{String.valueOf(((License) entity).get_id())});

        // insert new entries
        for (LicenseApp app : ((License) entity).getApps()) {
            // Clearing the id makes save() take the create path. Without this, save would update
            // the old id, whose row was just deleted, and throw "Invalid ID".
            app.set_id(null);
            app.setLicenseId(((License)entity).get_id());
            try {
                save(app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
