/*
 * Abstract base for rows that carry server-sync metadata: a server id, sync and audit dates,
 * creator and updater ids, and a deleted flag, each mapped to a column. Subclasses get these eight
 * columns through SQLGetColumns. Because toJson walks the superclasses, a subclass's JSON also
 * includes these fields under their column names. Equality extends the id check with all eight
 * fields.
 */
package it.galvezo.easysetup.dao.entity;

import it.galvezo.easysetup.dao.annotation.Column;

import java.util.Date;

public abstract class Synchronizable extends Entity {

    // Colonne
    public static final String _SERVER_ID = "server_id";
    /**
     * These are column names, and the Java field names differ (serverId for server_id and so on).
     * This matters for setField and getFieldValue, which take field names rather than column
     * names.
     */
    public static final String _SERVER_BRANCH_DATE = "server_branch_date";
    public static final String _SYNCH_UP_DATE = "synch_up_date";
    public static final String _CREATION_DATE = "creation_date";
    public static final String _UPDATE_DATE = "update_date";
    public static final String _CREATED_BY = "created_by";
    public static final String _UPDATED_BY = "updated_by";
    public static final String _DELETED = "deleted";

    /**
     * A Long, so setField fills it with Long.parseLong, and unparsable text sets it to null.
     */
    @Column(name = _SERVER_ID)
    protected Long serverId;

    /**
     * The dates live in TEXT columns and move through JSON and setField with the year-month-day
     * hour:minute:second pattern.
     */
    @Column(name = _SERVER_BRANCH_DATE)
    protected Date serverBranchDate;

    @Column(name = _SYNCH_UP_DATE)
    protected Date synchUpDate;

    @Column(name = _CREATION_DATE)
    protected Date creationDate;

    @Column(name = _UPDATE_DATE)
    protected Date updateDate;

    @Column(name = _CREATED_BY)
    protected Long createdBy;

    @Column(name = _UPDATED_BY)
    protected Long updatedBy;

    /**
     * A Boolean kept in an INTEGER column; setField accepts "sì" and "no" as well as "true" and
     * "false".
     */
    @Column(name = _DELETED)
    protected Boolean deleted;

    public Synchronizable() {
      super();
    }
    public Synchronizable(Long _id) {
        super(_id);
    }

    public Synchronizable(Synchronizable entity) {

    }

    /* getters & setters */
    public Long getServerId() {
        return serverId;
    }
    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
    public Date getServerBranchDate() {
        return serverBranchDate;
    }
    public void setServerBranchDate(Date serverBranchDate) {
        this.serverBranchDate = serverBranchDate;
    }
    public Date getSynchUpDate() {
        return synchUpDate;
    }
    public void setSynchUpDate(Date synchUpDate) {
        this.synchUpDate = synchUpDate;
    }
    public Date getCreationDate() {
        return creationDate;
    }
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    public Date getUpdateDate() {
        return updateDate;
    }
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
    public Long getCreatedBy() {
        return createdBy;
    }
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }
    public Long getUpdatedBy() {
        return updatedBy;
    }
    public void setUpdatedBy(Long updatedBy) {
        this.updatedBy = updatedBy;
    }
    public Boolean getDeleted() {
        return deleted;
    }
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Compares the id through Entity.equals and then each of the eight sync fields, with nulls
     * matching only nulls.
     */
    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof Synchronizable) )
            return false;
        Synchronizable entity = (Synchronizable)obj;


        return super.equals(obj) &&
                equalsWithNulls( serverId, entity.serverId ) &&
                equalsWithNulls( serverBranchDate, entity.serverBranchDate ) &&
                equalsWithNulls( synchUpDate, entity.synchUpDate ) &&
                equalsWithNulls( creationDate, entity.creationDate ) &&
                equalsWithNulls( updateDate, entity.updateDate ) &&
                equalsWithNulls( createdBy, entity.createdBy ) &&
                equalsWithNulls( updatedBy, entity.updatedBy ) &&
                equalsWithNulls( deleted, entity.deleted );
    }

    /**
     * Lists the id column and then the eight sync columns, with ids and the deleted flag as
     * INTEGER and dates as TEXT; a subclass can append its own columns after this string.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + COMMA_SEP +

                _SERVER_ID + TYPE_INTEGER + COMMA_SEP +
                _SERVER_BRANCH_DATE + TYPE_TEXT + COMMA_SEP +
                _SYNCH_UP_DATE + TYPE_TEXT + COMMA_SEP +
                _CREATION_DATE + TYPE_TEXT + COMMA_SEP +
                _UPDATE_DATE + TYPE_TEXT + COMMA_SEP +
                _CREATED_BY + TYPE_INTEGER + COMMA_SEP +
                _UPDATED_BY + TYPE_INTEGER + COMMA_SEP +
                _DELETED + TYPE_INTEGER;
    }

}
