package it.galvezo.easysetup.lib.exception.db;

/**
 * Base for the database field errors; carries the name of the offending field, which is also the
 * message text.
 */
public class FieldException extends Exception {

    protected String fieldName;

    public FieldException(String fieldName) {
        super(fieldName);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return this.fieldName;
    }
}
