/*
 * Structure field exception for a field whose value has the wrong type; the expected class is
 * kept, and its simple name goes into the message.
 */
package it.galvezo.easysetup.service.kpt.exception;

public class StructureFieldTypeException extends StructureFieldException {

    protected Class expectedClass;

    public StructureFieldTypeException(String fieldName, Class expectedClass) {
        super(fieldName, "Field name: " + fieldName + " - expected: " + expectedClass.getSimpleName());
        this.expectedClass = expectedClass;
    }

    public Class getExpectedClass() {
        return this.expectedClass;
    }
}
