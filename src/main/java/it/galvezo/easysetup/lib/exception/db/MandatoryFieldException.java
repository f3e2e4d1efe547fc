/*
 * Field exception for a required field; it passes the caller's field name unchanged to
 * FieldException.
 */
package it.galvezo.easysetup.lib.exception.db;

public class MandatoryFieldException extends FieldException {

    public MandatoryFieldException(String fieldName) {
        super(fieldName);
    }
}
