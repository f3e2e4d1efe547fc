/*
 * Holds a provider, an access point name and an optional username and password as one row of a
 * table named after the class with a KPT_ prefix. Each persisted field carries a Column annotation
 * that names its column. SQLGetColumns adds four TEXT columns after the ones Entity defines, and
 * SQL_CREATE_TABLE and SQL_DELETE_TABLE wrap that list in create and drop statements. The table
 * has no uniqueness constraint, so rows with equal values can be stored more than once.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;

public class Apn extends Entity {
    public static final String FIELD_PROVIDER = "provider";
    public static final String COLUMN_PROVIDER = "provider";
    
    public static final String FIELD_APN = "apn";
    public static final String COLUMN_APN = "apn";
    
    public static final String FIELD_USERNAME = "username";
    public static final String COLUMN_USERNAME = "username";
    
    public static final String FIELD_PASSWORD = "password";
    public static final String COLUMN_PASSWORD = "password";
    
    public static final String TABLE_NAME = "KPT_" + Apn.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    @Column(name = COLUMN_PROVIDER)
    private String provider;
    
    @Column(name = COLUMN_APN)
    private String apn;
    
    @Column(name = COLUMN_USERNAME)
    private String username;
    
    @Column(name = COLUMN_PASSWORD)
    private String password;
    
    
    /**
     * Chains to the four-argument constructor with empty strings, so no field starts out null.
     */
    public Apn() {
        this("", "");
    }
    
    public Apn(String provider, String apn) {
        this(provider, apn, "", "");
    }
    
    public Apn(String provider, String apn, String username, String password) {
        this.provider = provider;
        this.apn = apn;
        this.username = username;
        this.password = password;
    }
    
    
    public String getProvider() {
        return this.provider;
    }
    
    public void setProvider(String provider) {
        this.provider = provider;
    }
    
    public String getApn() {
        return this.apn;
    }
    
    public void setApn(String apn) {
        this.apn = apn;
    }
    
    public String getUsername() {
        return this.username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    
    /**
     * Equal only to another Apn whose id and four fields all match pair by pair; the instanceof
     * test also turns away null.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Apn))
            return false;
        
        Apn otherApn = (Apn) other;
        
        return equalsWithNulls(this._id, otherApn._id)
                && equalsWithNulls(this.provider, otherApn.provider)
                && equalsWithNulls(this.apn, otherApn.apn)
                && equalsWithNulls(this.username, otherApn.username)
                && equalsWithNulls(this.password, otherApn.password);
    }
    
    /**
     * The copy is built from the four column values only; the inherited _id is not passed on.
     */
    @Override
    public Apn clone() {
        Apn apn = new Apn(getProvider(), getApn(), getUsername(), getPassword());
        
        return apn;
    }
    
    /**
     * Runs during class initialisation, when SQL_CREATE_TABLE is built; the column names it reads
     * are compile-time constants, so they are already set by then.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + Apn.COLUMN_PROVIDER + " TEXT,"
                + Apn.COLUMN_APN + " TEXT,"
                + Apn.COLUMN_USERNAME + " TEXT,"
                + Apn.COLUMN_PASSWORD + " TEXT";
    }
}
