package it.galvezo.easysetup.dao.entity;

import it.galvezo.easysetup.dao.annotation.Column;

import java.util.ArrayList;

/**
 * A user's license, stored in the License table and looked up by user name. Its apps are rows of
 * the LicenseApp table keyed by license_id; LicenseService loads and rewrites them.
 */
public class License extends Entity {

    public static final String TABLE_NAME = "License";

    public static final String COLUMN_USER_NAME = "user_name";

    public static final String FIELD_USER_NAME = "userName";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    @Column(name = COLUMN_USER_NAME )
    protected String userName;

    /**
     * Not a column: a one-to-many relation kept in LicenseApp.
     */
    protected ArrayList<LicenseApp> apps = new ArrayList<>();

    public License() {
        this(null);
    }

    public License(Long _id) {
        super(_id);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ArrayList<LicenseApp> getApps() {
        return apps;
    }

    /**
     * A null list is stored as an empty one.
     */
    public void setApps(ArrayList<LicenseApp> apps) {
        this.apps = apps != null ? apps : new ArrayList<LicenseApp>();
    }

    /**
     * Equal when _id and user name match, with nulls matching nulls; apps are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof License) )
            return false;
        License entity = (License)obj;

        return super.equals(obj) &&
                equalsWithNulls( userName, entity.userName );
    }

    /**
     * "_id INTEGER PRIMARY KEY AUTOINCREMENT,user_name TEXT".
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + COMMA_SEP +

                COLUMN_USER_NAME + TYPE_TEXT;
    }

}
