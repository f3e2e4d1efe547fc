/*
 * Structure field exception for a field that fails a validity check; the message joins the field
 * name and the detail, and the detail stays readable on its own.
 */
package it.galvezo.easysetup.service.kpt.exception;

public class StructureFieldInvalidException extends StructureFieldException {

    protected String detail;

    public StructureFieldInvalidException(String fieldName, String detail) {
        super(fieldName, "Field name: " + fieldName + " - Detail: " + detail);
        this.detail = detail;
    }

    public String getDetail() {
        return this.detail;
    }
}
