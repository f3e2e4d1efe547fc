/*
 * A license row holding a license id, a code and a validity date, stored as integer and text
 * columns after the id column.
 */
package it.galvezo.easysetup.dao.entity;

import it.galvezo.easysetup.dao.annotation.Column;

import java.util.Date;

public class LicenseApp extends Entity {

    public static final String TABLE_NAME = "LicenseApp";

    public static final String COLUMN_LICENSE_ID = "license_id";
    public static final String COLUMN_CODICE = "codice";
    public static final String COLUMN_VALIDO_A = "valido_a";

    /**
     * Java field names for the reflective helpers in Entity, which look fields up by their exact
     * name.
     */
    public static final String FIELD_LICENSE_ID = "licenseId";
    public static final String FIELD_CODICE = "codice";
    public static final String FIELD_VALUE = "vallidoA";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    @Column(name = COLUMN_LICENSE_ID )
    protected Long licenseId;

    @Column(name = COLUMN_CODICE )
    protected String codice;

    /**
     * Stored in a TEXT column; toJson writes it with the year-month-day hour:minute:second
     * pattern.
     */
    @Column(name = COLUMN_VALIDO_A )
    protected Date validoA;

    public LicenseApp() {
        this(null);
    }
    public LicenseApp(Long _id) {
        super(_id);
    }

    public Long getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public Date getValidoA() {
        return validoA;
    }

    public void setValidoA(Date validoA) {
        this.validoA = validoA;
    }

    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof LicenseApp) )
            return false;
        LicenseApp entity = (LicenseApp)obj;


        // Equal only when the id and all three fields match, with nulls counting as equal only to
        // nulls.
        return super.equals(obj) &&
                equalsWithNulls( licenseId, entity.licenseId ) &&
                equalsWithNulls( codice, entity.codice ) &&
                equalsWithNulls( validoA, entity.validoA );
    }

    /**
     * Yields the id column followed by "license_id INTEGER", "codice TEXT" and "valido_a TEXT",
     * separated by commas.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + COMMA_SEP +

                COLUMN_LICENSE_ID + TYPE_INTEGER + COMMA_SEP +
                COLUMN_CODICE + TYPE_TEXT + COMMA_SEP +
                COLUMN_VALIDO_A + TYPE_TEXT;
    }

}
