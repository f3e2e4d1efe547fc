/*
 * Keeps a single SQLite helper for the app. On a fresh install it builds the schema from each
 * entity's SQL_CREATE_TABLE constant, and on upgrade it migrates older schemas step by step. It
 * also maps annotated entity objects to and from rows by reflection. persist, find, remove and
 * merge each read the entity's static TABLE_NAME, then use fromObject to turn the getters of
 * @Column fields into ContentValues, or fromCursor to push the current cursor row into setters.
 * Both mappers walk the class hierarchy up to Object and handle boxed Integer, String, Double,
 * Float, Long, Date and Boolean fields, storing Dates as "yyyy-MM-dd HH:mm:ss" text.
 */
package it.galvezo.easysetup.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.AppSetting;
import it.galvezo.easysetup.dao.entity.kpt.Apn;
import it.galvezo.easysetup.dao.entity.kpt.DataRealTimePreference;
import it.galvezo.easysetup.dao.entity.kpt.LogData;
import it.galvezo.easysetup.dao.entity.kpt.LogDataInterval;
import it.galvezo.easysetup.dao.entity.kpt.NotificationStatus;
import it.galvezo.easysetup.dao.entity.kpt.PasswordWiFi;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.AlarmCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.DigitalModalGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.GprsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.LogCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusRegisterStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ModbusVarStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongPwdStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.MqttLongUserStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.NtpCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.ProbesStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.Rs485KdoStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SensorGeneralCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.SimCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.UserCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.UserSmsCfgStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.VarlogCfgStruct;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Because this extends SQLiteOpenHelper, the database opens lazily: onCreate, onUpgrade or
 * onDowngrade runs on the first getReadableDatabase or getWritableDatabase call, after comparing
 * the stored version with DATABASE_VERSION.
 */
public class DBManager extends SQLiteOpenHelper {

    // If you change sti db version, increment the value of sti variable
    public static final int DATABASE_VERSION = 24120311;

    /* Database name */
    public static final String DATABASE_NAME = "galvezo.db";
    /**
     * Shared helper, created on first request by getInstance or getTestInstance; cleanTestInstance
     * replaces it outright.
     */
    private static DBManager instance;

    /**
     * File-backed constructor: SQLiteOpenHelper keeps the database in the app's databases
     * directory under DATABASE_NAME.
     */
    private DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A null name makes SQLiteOpenHelper keep the database in memory, so its contents vanish when
     * the helper is closed; the test flag only selects this overload and is not read.
     */
    private DBManager(Context context, boolean test) {
        super(context, null, null, DATABASE_VERSION);
    }

    /**
     * Stores the application context so the long-lived singleton does not hold on to an Activity.
     * Later calls return the first instance, whatever context they pass.
     */
    public static DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context.getApplicationContext());
        }

        return instance;
    }

    // Only for unit and instrumented testing
    public static DBManager getTestInstance(Context context) {
        // Same lazy pattern as getInstance but builds the in-memory helper; if getInstance already
        // created the file-backed one, that instance is returned instead.
        if (instance == null) {
            instance = new DBManager(context.getApplicationContext(), true);
        }

        return instance;
    }

    /**
     * Unconditionally swaps in a fresh in-memory helper, dropping whatever schema and data the
     * previous instance held, and also deletes the on-disk database file named DATABASE_NAME.
     */
    public static void cleanTestInstance(Context context) {
        instance = new DBManager(context.getApplicationContext(), true);
        context.getApplicationContext().deleteDatabase(DATABASE_NAME);
    }

    /**
     * Plain delegation; the first call on either method is what triggers creation or migration
     * through the callbacks below.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Runs only when no database exists yet and builds the current tables directly, without
     * replaying onUpgrade. A table introduced by a new migration step is therefore created here
     * only if a line for it is added.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(AppSetting.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(AlarmCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(AnalogCalibrationStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(AnalogGeneralCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(Apn.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(DataRealTimePreference.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(DigitalGeneralCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(DigitalModalGeneralCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(FactoryStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(GeneralCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(GprsCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(HwCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(LogCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(LogDataInterval.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(ModbusCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(ModbusRegisterStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(ModbusVarStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(MqttCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(MqttLongUserStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(MqttLongPwdStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(NotificationStatus.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(PasswordWiFi.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(ProbesStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(Profile.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(Rs485KdoStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(SensorGeneralCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(SimCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(NtpCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(UserCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(UserSmsCfgStruct.SQL_CREATE_TABLE);
        sqLiteDatabase.execSQL(VarlogCfgStruct.SQL_CREATE_TABLE);
        // Fills the APN table with its default rows, so it has to follow the Apn CREATE TABLE
        // above.
        DBDefaults.updateApnTable(sqLiteDatabase);
    }

    /**
     * Each case label is a schema version an install may still have. Execution starts at the label
     * equal to oldVersion and falls through every later step, so steps stay in ascending order and
     * new ones go at the bottom. For example, oldVersion 23052209 creates the probes table, then
     * the notification status table, then both long MQTT credential tables. An oldVersion with no
     * matching label runs nothing. SQLiteOpenHelper already wraps this callback in a transaction
     * and stores newVersion only if it returns normally.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Holds the single ALTER statement of the created_by step; only that step assigns it.
        String sql = "";

        // Cases intentionally fall through to apply every later migration step
        switch (oldVersion) {
            // The oldest versions handled create the first batch of configuration tables,
            // including the profile table that the next step alters.
            case 18021321:
            case 18062817:
                sqLiteDatabase.execSQL(Profile.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(GeneralCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(GprsCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(HwCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(LogCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(SimCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(UserCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(UserSmsCfgStruct.SQL_CREATE_TABLE);

            case 18072418:
                // Adds created_by to the profile table; existing rows get NULL there because no
                // default is given.
                sql = "ALTER TABLE " + Profile.TABLE_NAME + " ADD COLUMN created_by INTEGER;";
                // This explicit transaction nests inside the one SQLiteOpenHelper holds; without
                // setTransactionSuccessful before endTransaction the change would be rolled back,
                // and the outer transaction with it.
                sqLiteDatabase.beginTransaction();
                try {
                    sqLiteDatabase.execSQL(sql);
                    sqLiteDatabase.setTransactionSuccessful();
                }
                finally {
                    sqLiteDatabase.endTransaction();
                }

            case 18082017:
            case 18090415:
                sqLiteDatabase.execSQL(VarlogCfgStruct.SQL_CREATE_TABLE);

            case 18090615:
                sqLiteDatabase.execSQL(AlarmCfgStruct.SQL_CREATE_TABLE);

            case 18091112:
            case 18091815:
                sqLiteDatabase.execSQL(SensorGeneralCfgStruct.SQL_CREATE_TABLE);

            case 18091910:
            case 18092510:
            case 18092521:
                sqLiteDatabase.execSQL(LogData.SQL_CREATE_TABLE);

            case 18100211:
                sqLiteDatabase.execSQL(PasswordWiFi.SQL_CREATE_TABLE);

            case 18100212:
                sqLiteDatabase.execSQL(AnalogGeneralCfgStruct.SQL_CREATE_TABLE);
                // IF EXISTS lets this step run without error on installs that never had these
                // obsolete tables.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KPT_AnalogCfgStruct");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KPT_Cespiti");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KPT_LoggerNodeStruct");
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS KPT_SensorCfgStruct");

            case 18101612:
                sqLiteDatabase.execSQL(Apn.SQL_CREATE_TABLE);
                // Seeds the newly created APN table with defaults; installs coming from before
                // 18122113 get the same refresh again at that step.
                DBDefaults.updateApnTable(sqLiteDatabase);

            case 18101913:
                sqLiteDatabase.execSQL(AnalogCalibrationStruct.SQL_CREATE_TABLE);

            case 18112809:
                sqLiteDatabase.execSQL(DigitalModalGeneralCfgStruct.SQL_CREATE_TABLE);

            case 18121111:
                sqLiteDatabase.execSQL(DigitalGeneralCfgStruct.SQL_CREATE_TABLE);

            case 18121710:
                // Dropping and recreating discards every stored log row, and the table takes its
                // current definition.
                sqLiteDatabase.execSQL(LogData.SQL_DELETE_TABLE);
                sqLiteDatabase.execSQL(LogData.SQL_CREATE_TABLE);

            case 18122113:
                DBDefaults.updateApnTable(sqLiteDatabase);

            case 19011111:
                sqLiteDatabase.execSQL(LogDataInterval.SQL_CREATE_TABLE);

            case 19012112:
                sqLiteDatabase.execSQL(AppSetting.SQL_CREATE_TABLE);

            case 19013015:
                // Same drop-and-recreate pattern: saved Wi-Fi passwords are lost on this upgrade.
                sqLiteDatabase.execSQL(PasswordWiFi.SQL_DELETE_TABLE);
                sqLiteDatabase.execSQL(PasswordWiFi.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(DataRealTimePreference.SQL_CREATE_TABLE);

            case 19020518:
                sqLiteDatabase.execSQL(FactoryStruct.SQL_CREATE_TABLE);

            case 19022112:
                sqLiteDatabase.execSQL(NtpCfgStruct.SQL_CREATE_TABLE);

            case 19052014:
                sqLiteDatabase.execSQL(Rs485KdoStruct.SQL_CREATE_TABLE);

            case 19062511:
                sqLiteDatabase.execSQL(ModbusCfgStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(ModbusRegisterStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(ModbusVarStruct.SQL_CREATE_TABLE);

            // Log data is spread over tables whose names start with KPT_LogData_, so the new
            // columns are added by scanning sqlite_master rather than by naming one table. ALTER
            // leaves the new columns NULL in old rows, so the UPDATE then sets both to 0.
            case 19102817:
                // For each log table, add the following fields:
                // is_modbus_ok INTEGER
                // modbus_var_type INTEGER
                String sqlAlterDDLIsModbusOk = "ALTER TABLE %s ADD COLUMN is_modbus_ok INTEGER;";
                String sqlAlterDDLModbusVarType = "ALTER TABLE %s ADD COLUMN modbus_var_type INTEGER;";
                String sqlAlterDML = "UPDATE %s SET is_modbus_ok=0, modbus_var_type=0;";

                // Get all tables
                Cursor tableCursor = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                String tableName;
                String prefix = "KPT_LogData_";

                // Each matching table gets its own nested transaction. An exception from any
                // table's statements propagates out of onUpgrade, and the outer transaction then
                // rolls back the whole upgrade.
                while (tableCursor.moveToNext()) {
                    // A table named, say, KPT_LogData_7 passes the prefix test; KPT_LogDataX would
                    // not, because the trailing underscore is part of the prefix.
                    tableName = tableCursor.getString(tableCursor.getColumnIndex("name"));
                    if (tableName.startsWith(prefix)) {
                        // For KPT_LogData_7, the format calls give ALTER TABLE KPT_LogData_7 ADD
                        // COLUMN is_modbus_ok INTEGER;, the same for modbus_var_type, and UPDATE
                        // KPT_LogData_7 SET is_modbus_ok=0, modbus_var_type=0;.
                        String ddl1 = String.format(sqlAlterDDLIsModbusOk, tableName);
                        String ddl2 = String.format(sqlAlterDDLModbusVarType, tableName);
                        String dml = String.format(sqlAlterDML, tableName);
                        sqLiteDatabase.beginTransaction();
                        try {
                            sqLiteDatabase.execSQL(ddl1);
                            sqLiteDatabase.execSQL(ddl2);
                            sqLiteDatabase.execSQL(dml);
                            sqLiteDatabase.setTransactionSuccessful();
                        } finally {
                            sqLiteDatabase.endTransaction();
                        }
                    }
                }
                // Closed only after the loop has read every table name.
                tableCursor.close();

            // Renames the Modbus tables from their old KPT_Mb names to the current TABLE_NAME
            // values. Old and new names are paired by array index, so the two arrays must keep the
            // same order and length.
            case 19111210:
                // KPT_MbCfgStruct -> ModbusCfgStruct.TABLE_NAME
                // KPT_MbVarStruct -> ModbusVarStruct.TABLE_NAME
                // KPT_MbRegisterStruct -> ModbusRegisterStruct.TABLE_NAME
                String oldTableNamePrefix = "KPT_";
                String[] oldModbusTables = {
                        oldTableNamePrefix + "MbCfgStruct",
                        oldTableNamePrefix + "MbVarStruct",
                        oldTableNamePrefix + "MbRegisterStruct"
                };
                String[] newModbusTables = { ModbusCfgStruct.TABLE_NAME, ModbusVarStruct.TABLE_NAME, ModbusRegisterStruct.TABLE_NAME };
                for (int i = 0; i < oldModbusTables.length; i++) {
                    String oldTable = oldModbusTables[i];
                    String newTable = newModbusTables[i];
                    Cursor oldTableCursor = sqLiteDatabase.rawQuery(
                                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{ oldTable });
                    // getCount is 1 only when sqlite_master lists a table with exactly that name,
                    // which is bound as a query parameter.
                    boolean hasOldTable = oldTableCursor.getCount() == 1;
                    oldTableCursor.close();
                    Cursor newTableCursor = sqLiteDatabase.rawQuery(
                                "SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{ newTable });
                    boolean hasNewTable = newTableCursor.getCount() == 1;
                    newTableCursor.close();
                    // Renaming only when the old table exists and the new name is free keeps
                    // RENAME from failing on a taken name and makes the step do nothing on a
                    // second run. If both tables exist, the old one is left in place.
                    if (hasOldTable && !hasNewTable) {
                        sqLiteDatabase.execSQL("ALTER TABLE " + oldTable + " RENAME TO " + newTable);
                    }
                }

            case 19111911:
                sqLiteDatabase.execSQL(MqttCfgStruct.SQL_CREATE_TABLE);

            // Two labels share this step, so upgrading from either one creates the probes table
            // and continues to the steps below.
            case 20092323:
            case 23052209:
                sqLiteDatabase.execSQL(ProbesStruct.SQL_CREATE_TABLE);

            case 23052210:
                sqLiteDatabase.execSQL(NotificationStatus.SQL_CREATE_TABLE);

            case 23090717:
                sqLiteDatabase.execSQL(MqttLongUserStruct.SQL_CREATE_TABLE);
                sqLiteDatabase.execSQL(MqttLongPwdStruct.SQL_CREATE_TABLE);
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Overriding it with an empty body lets an
     * older build open a newer database and leaves its tables as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // No op
    }

    /**
     * Inserts o as a new row in the table named by its class's TABLE_NAME. Returns the row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails. Reflection errors are printed
     * rather than thrown.
     */
    public long persist(Object o) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = -1;
        String tableName = "";

        try {
            // getDeclaredField searches only the runtime class itself, so TABLE_NAME must be
            // declared on that exact class, not inherited; get(null) works because the field is
            // static.
            tableName = (String) o.getClass().getDeclaredField("TABLE_NAME").get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // fromObject supplies every mapped column; fields whose value is null become SQL NULL, and
        // Collection-valued fields are not written.
        id = db.insert(tableName, null, fromObject(o));

        return id;
    }

    /**
     * Loads the row whose _id equals id into a new instance of clazz; when no row matches,
     * fromCursor gets an empty cursor and null is returned.
     */
    public Object find(Class clazz, long id) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();
        String tableName = "";

        try {
            tableName = (String) clazz.getDeclaredField("TABLE_NAME").get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // id is a long, so the concatenated selection holds only digits and an optional sign, for
        // example "_id=42".
        Cursor c = db.query(tableName, null, "_id=" + id, null, null, null, null);
        // Moves to the single expected row; fromCursor reads the row the cursor is on and never
        // moves it.
        c.moveToFirst();
        Object o = fromCursor(clazz, c);
        c.close();
        return o;
    }

    public void remove(Object o) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = "";

        try {
            tableName = (String) o.getClass().getDeclaredField("TABLE_NAME").get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        ContentValues values = fromObject(o);
        db.delete(tableName, "_id=?", new String[]{String.valueOf(values.getAsLong("_id"))});
    }

    /**
     * Rewrites every mapped column of the row with the same _id, including _id itself with its
     * unchanged value. Returns the number of rows update changed, which is 0 when no row has that
     * _id.
     */
    public long merge(Object o) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tableName = "";

        try {
            tableName = (String) o.getClass().getDeclaredField("TABLE_NAME").get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        ContentValues values = fromObject(o);
        long res = db.update(tableName, values, "_id=?", new String[]{String.valueOf(values.getAsLong("_id"))});
        return res;
    }

    /**
     * Convenience overload that always fills a new instance of clazz.
     */
    public Object fromCursor(Class clazz, Cursor c) {
        return fromCursor(null, clazz, c);
    }

    /**
     * Copies the cursor's current row into o, or into a new clazz instance when o is null, and
     * returns it. The caller must have moved the cursor onto a row first. Returns null when
     * instantiation fails or the cursor is null or empty.
     */
    public Object fromCursor(@Nullable Object o, Class clazz, Cursor c) {
        if (o == null) {
            try {
                // newInstance needs an accessible no-argument constructor; without one, the error
                // is printed and null returned.
                o = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }

        // This check runs after instantiation, so a new instance is built and then dropped when
        // the cursor is null or empty.
        if (c == null) {
            return null;
        } else if (c.getCount() <= 0) {
            return null;
        }

        Column cr;
        Class<?> tClass = clazz;
        // Walks from clazz up through each superclass, stopping before Object, so inherited
        // @Column fields are filled as well.
        while (tClass.getSuperclass() != null) {
            for (Field f : tClass.getDeclaredFields()) {
                try {
                    cr = f.getAnnotation(Column.class);
                    if (cr != null) {
                        String fieldName = f.getName();
                        String fieldType = f.getType().getSimpleName();
                        // The setter name follows the bean pattern: a field serialNumber maps to
                        // setSerialNumber.
                        String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        // getMethod finds public setters, inherited ones included, whose parameter
                        // type exactly matches the field type; a missing setter throws, and only
                        // this field is skipped.
                        Method set = clazz.getMethod(methodName, f.getType());
                        int i = c.getColumnIndex(cr.name());
                        // Every value is first read as text and then converted by field type: a
                        // stored 42 comes back as "42", and Integer.parseInt turns it into 42.
                        String s = c.getString(i);

                        switch (fieldType) {
                            case "Char":
                                throw new Exception("type char not supported yet");

                            // A NULL column leaves Integer, Double, Float, Long and Boolean fields
                            // untouched, so an object passed in keeps its earlier value there.
                            // String and Date fields are set to null instead.
                            case "Integer":
                                if (s != null) {
                                    set.invoke(o, Integer.parseInt(s));
                                }
                                break;

                            case "String":
                                set.invoke(o, s);
                                break;

                            // fromObject writes doubles as Double.toString text, so parseDouble
                            // restores the same value, for example "1.5" to 1.5.
                            case "Double":
                                if (s != null) {
                                    set.invoke(o, Double.parseDouble(s));
                                }
                                break;

                            case "Float":
                                if (s != null) {
                                    set.invoke(o, Float.parseFloat(s));
                                }
                                break;

                            case "Long":
                                if (s != null) {
                                    set.invoke(o, Long.parseLong(s));
                                }
                                break;

                            case "Date":
                                // Uses the same pattern fromObject writes, so dates round-trip to
                                // the second in the default time zone; text in another layout
                                // makes parse throw, and the field is skipped.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = null;
                                if ((s = c.getString(i)) != null) {
                                    date = sdf.parse(s);
                                }
                                set.invoke(o, date);
                                break;

                            case "Boolean":
                                if (s != null) {
                                    // Reads the column as an integer: any positive value, such as
                                    // 1 or 2, gives true, and 0 gives false.
                                    set.invoke(o, c.getInt(i) > 0);
                                }
                                break;

                            // Any type other than the handled boxed ones, primitives included,
                            // throws here; the catch below prints the error and the loop moves to
                            // the next field.
                            default:
                                throw new Exception("Invalid type [" + fieldType + "] at field [" + fieldName + "]");
                        }
                    }
                }
                catch (Exception e) {
                    // Errors are handled per field: one bad field is logged and the rest of the
                    // object is still filled.
                    e.printStackTrace();
                }
            }
            tClass = tClass.getSuperclass();
        }
        return o;
    }

    private ContentValues fromObject(Object o) {
        ContentValues values = new ContentValues();
        Column column;
        Class<?> tClass;

        // A null object maps to an empty set of values.
        if (o == null) {
            return values;
        }

        // Skip generated subclasses (e.g. anonymous or proxy classes)
        tClass = o.getClass();
        // Any class whose binary name contains $ is replaced by its superclass. This covers
        // anonymous subclasses and also nested classes; getters are then looked up on the first
        // class whose name has no $.
        while (tClass.getName().contains("$")) {
            tClass = tClass.getSuperclass();
        }
        Class<?> objectClass = tClass;

        // Fields are read from that class and every superclass below Object, so fields declared
        // only in the skipped $ classes are never mapped.
        while (tClass.getSuperclass() != null) {
            for (Field f : tClass.getDeclaredFields()) {
                try {
                    column = f.getAnnotation(Column.class);
                    if (column != null) {
                        String fieldName = f.getName();
                        String fieldType = f.getType().getSimpleName();
                        String methodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        String colName = column.name();

                        Method m;
                        Object res;

                        try {
                            // The getter is resolved on objectClass but invoked on o, so an
                            // override in a skipped subclass still runs through normal virtual
                            // dispatch.
                            m = objectClass.getMethod(methodName);
                            res = m.invoke(o);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrowing hands the failure to the outer catch, which drops only
                            // this column.
                            throw new Exception("Unable to perform get method for field [" + fieldName + "]");
                        }

                        if (res instanceof Collection) {
                            // Ignore field of type Collection.
                            // This type is used for one-to-many relations.
                            // Here we need only to manage one-to-one (like)
                            // relations
                            continue;
                        }

                        switch (fieldType) {
                            case "Char":
                                throw new Exception("type char not supported yet");

                            // Each boxed type stores either its value or an explicit NULL, so an
                            // update also clears a column whose field is null.
                            case "Integer":
                                if (res != null) {
                                    values.put(colName, (Integer) res);
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "String":
                                if (res != null) {
                                    values.put(colName, (String) res);
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "Double":
                                if (res != null) {
                                    // Double and Float are stored as their toString text, for
                                    // example 0.1 becomes "0.1", which fromCursor parses back.
                                    values.put(colName, Double.toString((Double) res));
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "Float":
                                if (res != null) {
                                    values.put(colName, Float.toString((Float) res));
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "Long":
                                if (res != null) {
                                    values.put(colName, (Long) res);
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "Date":
                                if (res != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // Formatted to the second in the default time zone, so
                                    // milliseconds are lost; getNow trims them for that reason.
                                    values.put(colName, sdf.format((Date) res));
                                } else {
                                    values.putNull(colName);
                                }
                                break;

                            case "Boolean":
                                // There is no null branch here: ContentValues accepts a null
                                // Boolean and records NULL for the column.
                                values.put(colName, (Boolean) res);
                                break;

                            // Primitive types are not supported
                            case "int":
                            // The declared field type decides, so fields declared with a primitive
                            // type are rejected and left out even though their getters return
                            // boxed values through invoke.
                            case "double":
                            case "float":
                            case "long":
                            case "char":
                            case "boolean":
                            default:
                                throw new Exception("Invalid type [" + fieldType + "] at field [" + fieldName + "]");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tClass = tClass.getSuperclass();
        }
        return values;
    }

    /**
     * Returns the current time rounded down to a whole second, for example 1700000000123 ms
     * becomes 1700000000000. It then matches the seconds-only text Dates are stored as, so a
     * stored and reloaded value compares equal to the original.
     */
    public Date getNow() {
        Date now = new Date();
        // Drop the milliseconds
        now.setTime((now.getTime() / 1000) * 1000);
        return now;
    }
}
