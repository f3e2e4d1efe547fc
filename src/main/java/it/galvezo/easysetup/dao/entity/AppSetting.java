/*
 * A key/value setting row for the AppSetting table, adding two text columns after the id column
 * and extending Entity's id-based equality to both values.
 */
package it.galvezo.easysetup.dao.entity;

import it.galvezo.easysetup.dao.annotation.Column;

public class AppSetting extends Entity {

    public static final String TABLE_NAME = "AppSetting";

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    /**
     * These match the Java field names, which Entity.setField and getFieldValue need for
     * reflection.
     */
    public static final String FIELD_KEY = "key";
    public static final String FIELD_VALUE = "value";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";


    @Column(name = COLUMN_KEY )
    protected String key;

    @Column(name = COLUMN_VALUE )
    protected String value;

    public AppSetting() {
        this(null);
    }

    public AppSetting(Long _id) {
        super(_id);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof AppSetting) )
            return false;
        AppSetting entity = (AppSetting)obj;


        // Equal only when id, key and value all match, with nulls matching only nulls. The
        // inherited id-only hashCode stays consistent because equal objects share an id.
        return super.equals(obj) &&
                equalsWithNulls( key, entity.key ) &&
                equalsWithNulls( value, entity.value );
    }

    /**
     * Yields "_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT,value TEXT" for the create statement
     * above.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + "," +

                COLUMN_KEY + TYPE_TEXT + COMMA_SEP +
                COLUMN_VALUE + TYPE_TEXT;
    }

}
