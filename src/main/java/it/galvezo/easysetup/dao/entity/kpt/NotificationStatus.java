/*
 * Keeps the latest notification for each pair of instrument id and notification code, along with
 * free-text details. The id is kept as a plain string, with no hex conversion. The UNIQUE key with
 * ON CONFLICT REPLACE means that storing the same pair again replaces the earlier row and its
 * details.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;

public class NotificationStatus extends Entity {
    public static final String FIELD_INSTRUMENT_ID = "instrumentId";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    
    public static final String FIELD_NOTIFICATION_CODE = "notificationCode";
    public static final String COLUMN_NOTIFICATION_CODE = "notification_code";
    
    public static final String FIELD_DETAILS = "details";
    public static final String COLUMN_DETAILS = "details";
    
    public static final String TABLE_NAME = "KPT_" + NotificationStatus.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ", UNIQUE (" + COLUMN_INSTRUMENT_ID + ", " + COLUMN_NOTIFICATION_CODE + ") ON CONFLICT REPLACE);";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String instrumentId;
    
    @Column(name = COLUMN_NOTIFICATION_CODE)
    private Integer notificationCode;
    
    @Column(name = COLUMN_DETAILS)
    private String details;
    
    
    /**
     * Defaults to empty strings and code -1, so a fresh object has no null fields.
     */
    public NotificationStatus() {
        this.instrumentId = "";
        this.notificationCode = -1;
        this.details = "";
    }
    
    /**
     * Takes an int, which is boxed into the Integer field, whereas the setter also accepts null.
     */
    public NotificationStatus(String instrumentId, int notificationCode, String details) {
        this.instrumentId = instrumentId;
        this.notificationCode = notificationCode;
        this.details = details;
    }
    
    public String getInstrumentId() {
        return this.instrumentId;
    }
    
    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }
    
    public Integer getNotificationCode() {
        return this.notificationCode;
    }
    
    public void setNotificationCode(Integer notificationCode) {
        this.notificationCode = notificationCode;
    }
    
    public String getDetails() {
        return this.details;
    }
    
    public void setDetails(String details) {
        this.details = details;
    }
    
    
    /**
     * The column types follow the field types: TEXT for the two strings and INTEGER for the code.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + NotificationStatus.COLUMN_INSTRUMENT_ID + " TEXT,"
                + NotificationStatus.COLUMN_NOTIFICATION_CODE + " INTEGER,"
                + NotificationStatus.COLUMN_DETAILS + " TEXT";
    }
}
