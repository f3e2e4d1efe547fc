/*
 * Checked exception for a duplicated field; it passes the field name unchanged to FieldException.
 */
package it.galvezo.easysetup.lib.exception.db;

public class DuplicateFieldException extends FieldException {
    public DuplicateFieldException(String fieldName) {
        super(fieldName);
    }
}
