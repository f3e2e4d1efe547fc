/*
 * Checked exception that carries the name of the failing structure field along with the message
 * given to Exception.
 */
package it.galvezo.easysetup.service.kpt.exception;

public class StructureFieldException extends Exception {

    protected String fieldName;

    public StructureFieldException(String fieldName, String msg) {
        super(msg);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return this.fieldName;
    }
}
