/*
 * Stores application settings as key/value rows in a SQLite table through the inherited CRUD
 * layer, and creates a default value the first time a key is read. read looks up the row id by
 * key. If there is no row, it saves a default from getDefaultValue; otherwise it loads the full
 * entity through the superclass. set does the same key lookup to pick between the insert and
 * update cases before calling save. truncate empties the table by recreating it, and isInitialized
 * reports whether any row exists.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.entity.AppSetting;
import it.galvezo.easysetup.service.CRUDService;

import java.util.Map;
import java.util.UUID;

public class AppSettingService extends CRUDService {

    /**
     * Every persistence hook overridden in this class is empty, so it adds no validation or side
     * effects of its own.
     */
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

    public AppSettingService(Context context) {
        super(context, AppSetting.class);
    }

    /**
     * The protected constructor lets a subclass bind the same setting logic to a different entity
     * class.
     */
    protected AppSettingService(Context context, Class<?> tClass) {
        super(context, tClass);
    }

    public void truncate() {
        SQLiteDatabase db = entityManager.getWritableDatabase();

        // Dropping and then recreating leaves an empty table. Every stored setting is lost,
        // including any generated installation id, and the next read of each key stores its
        // default again.
        db.execSQL(AppSetting.SQL_DELETE_TABLE);
        db.execSQL(AppSetting.SQL_CREATE_TABLE);
    }

    public boolean isInitialized(){
        SQLiteDatabase db = entityManager.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(
                "SELECT COUNT(*) FROM " + AppSetting.TABLE_NAME
        );
        // The count is greater than zero after any successful read, because read saves a default
        // for a missing key. Right after truncate it is 0, so this returns false.
        long rowCount = statement.simpleQueryForLong();
        statement.close();

        return (rowCount > 0);
    }



    public AppSetting read(String key) {
        SQLiteDatabase db = entityManager.getReadableDatabase();
        // The create statement runs before the query so the lookup has a table to run against.
        db.execSQL(AppSetting.SQL_CREATE_TABLE);
        // The default is computed before the lookup. For APP_INSTALLATION_ID, a new UUID is
        // generated on every call, but it is used only when the row is missing or fails to load.
        String defaultValue = this.getDefaultValue(key);

        Cursor cursor = db.query(
                AppSetting.TABLE_NAME,  // The table to query
                new String[]{"_id"},           // The array of columns to return (pass null to get all)
                "key=?",             // The columns for the WHERE clause
                new String[]{key},          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        cursor.moveToFirst();

        // Settings not yet set on DB: store the default value
        if (cursor.getCount() == 0) {
            cursor.close();

            AppSetting settingToReturn = new AppSetting();
            settingToReturn.setKey(key);
            settingToReturn.setValue(defaultValue);

            try{
                // If this save fails, the next read finds no row and tries again. For
                // APP_INSTALLATION_ID, that retry produces a different UUID from the one returned
                // now.
                this.save(settingToReturn);
            } catch (Exception e) {
                // ignored: the default value is returned anyway
            }

            return settingToReturn;
        }

        // If several rows share the key, only the first row's id is used.
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        cursor.close();

        AppSetting data;
        try {
            data = (AppSetting)super.read(id);
        } catch (Exception e) {
            // On a load failure, the default is returned but, unlike the missing-row case, it is
            // not saved.
            data = new AppSetting();
            data.setKey(key);
            data.setValue(defaultValue);
        }


        return data;
    }

    /**
     * Enum values are stored by their names, so AUTOMATIC is saved as the string "AUTOMATIC".
     */
    public enum VAL_UPDATE_MODE{
        MANUAL,
        AUTOMATIC
    }

    public enum VAL_KEEP_AWAKE{
        YES,
        NO
    }

    public enum VAL_SAVE_PROFILE {
        ALWAYS,
        NEVER,
        ASK
    }

    /**
     * These constants are the key column values that read, set and getDefaultValue match against.
     */
    public final static String KEY_KEEP_AWAKE = "KEEP_AWAKE";
    public final static String KEY_UPDATE_MODE = "UPDATE_MODE";
    public final static String KEY_SAVE_PROFILE = "SAVE_PROFILE";
    public final static String KEY_APP_INSTALLATION_ID = "APP_INSTALLATION_ID";
    public final static String KEY_EXPORT_FOLDER_PATH = "EXPORT_FOLDER_PATH";
    public final static String KEY_LANGUAGE = "LANGUAGE";

    public final static String KEY_LAST_UPDATE_CHECK = "LAST_UPDATE_CHECK";
    public final static String KEY_LAST_AVAILABLE_VERSION = "LAST_AVAILABLE_VERSION";
    public final static String KEY_LAST_NOTIFIED_VERSION = "LAST_NOTIFIED_VERSION";
    public final static String KEY_LAST_LAUNCHED_VERSION = "LAST_LAUNCHED_VERSION";
    public final static String KEY_NEW_VERSION_GREETING_SHOWN = "NEW_VERSION_GREETING_SHOWN";

    public final static String KEY_LAST_SELECTED_FOLDER = "LAST_SELECTED_FOLDER";

    public final static String KEY_SW_DOWNLOADS_AVAILABLE = "SW_DOWNLOADS_AVAILABLE";
    public final static String KEY_SW_DOWNLOADS_ALERT_SHOWN = "SW_DOWNLOADS_ALERT_SHOWN";
    public final static String KEY_KPT_FW_NEW_VERSIONS = "KPT_FW_NEW_VERSIONS";
    public final static String KEY_KPT_MODEM_FW_NEW_VERSIONS = "KPT_MODEM_FW_NEW_VERSIONS";
    public final static String KEY_KPT_MODEM_APP_NEW_VERSIONS = "KPT_MODEM_APP_NEW_VERSIONS";

    public final static String KEY_ACT_ITEMS_ORDER = "ACT_ITEMS_ORDER";
    public final static String KEY_SHORT_DATE_FORMAT = "SHORT_DATE_FORMAT";
    public final static String KEY_LONG_DATE_FORMAT = "LONG_DATE_FORMAT";
    public final static String KEY_SHORT_TIME_FORMAT = "SHORT_TIME_FORMAT";
    public final static String KEY_LONG_TIME_FORMAT = "LONG_TIME_FORMAT";


    /**
     * Keys without a case here fall to the default branch. For example, LANGUAGE or
     * LAST_UPDATE_CHECK yields "", while UPDATE_MODE yields "AUTOMATIC".
     */
    private String getDefaultValue(String key) {
        switch(key) {
            case KEY_APP_INSTALLATION_ID:
                return UUID.randomUUID().toString();
            case KEY_UPDATE_MODE:
                return VAL_UPDATE_MODE.AUTOMATIC.toString();
            case KEY_KEEP_AWAKE:
                return VAL_KEEP_AWAKE.YES.toString();
            case KEY_SAVE_PROFILE:
                return VAL_SAVE_PROFILE.ASK.toString();
            case KEY_EXPORT_FOLDER_PATH:
                // Uses the app-specific Documents directory under external storage, resolved from
                // the global application context.
                return App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            case KEY_LAST_NOTIFIED_VERSION:
                return String.valueOf(25080109);
            case KEY_LAST_LAUNCHED_VERSION:
                return "0";
            case KEY_NEW_VERSION_GREETING_SHOWN:
                return "TRUE";
            case KEY_SW_DOWNLOADS_ALERT_SHOWN:
                return "TRUE";
            default:
                return "";
        }
    }

    /**
     * Booleans are stored as "TRUE" or "FALSE", the same strings used by defaults such as
     * NEW_VERSION_GREETING_SHOWN.
     */
    public void set(String key, boolean value) throws Exception {
        this.set(key, value ? "TRUE" : "FALSE");
    }

    /**
     * Unlike read, this does not run the create statement first, so it relies on the table already
     * existing.
     */
    public void set(String key, String value) throws Exception {
        SQLiteDatabase db = entityManager.getReadableDatabase();

        // Query for an existing settings
        Cursor cursor = db.query(
                AppSetting.TABLE_NAME,  // The table to query
                new String[]{"_id"},           // The array of columns to return (pass null to get all)
                "key=?",             // The columns for the WHERE clause
                new String[]{key},          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        cursor.moveToFirst();

        AppSetting appSetting = new AppSetting();
        appSetting.setKey(key);
        appSetting.setValue(value);

        // Setting exists, then set _id and UPDATE
        if (cursor.getCount() != 0) {
            // Copying the existing row's id onto the fresh entity is what separates the update
            // case from the insert case handed to save.
            appSetting.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();

        this.save(appSetting);
    }
}
