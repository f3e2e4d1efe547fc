/*
 * Structure field exception for a field whose size is wrong; both sizes are kept and put into the
 * message, e.g. "actual: 3 - expected: 4".
 */
package it.galvezo.easysetup.service.kpt.exception;

public class StructureFieldSizeException extends StructureFieldException {

    protected int actualSize;
    protected int expectedSize;

    public StructureFieldSizeException(String fieldName, int actualSize, int expectedSize) {
        super(fieldName, "Field name: " + fieldName + " - actual: " + actualSize + " - expected: " + expectedSize);
        this.actualSize = actualSize;
        this.expectedSize = expectedSize;
    }

    /**
     * Returns the same field as the inherited getter, so this override does not change behaviour.
     */
    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    public int getActualSize() {
        return this.actualSize;
    }

    public int getExpectedSize() {
        return this.expectedSize;
    }
}
