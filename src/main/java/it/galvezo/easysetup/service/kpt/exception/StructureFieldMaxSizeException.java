package it.galvezo.easysetup.service.kpt.exception;

/**
 * A string value longer than the field allows. The expected size is the maximum number of
 * characters accepted.
 */
public class StructureFieldMaxSizeException extends StructureFieldException {

    protected int actualSize;
    protected int expectedSize;

    public StructureFieldMaxSizeException(String fieldName, int actualSize, int maxSize) {
        super(fieldName, "Field name: " + fieldName + " - actual: " + actualSize + " - max: " + maxSize);
        this.actualSize = actualSize;
        this.expectedSize = maxSize;
    }

    public int getActualSize() {
        return this.actualSize;
    }

    public int getExpectedSize() {
        return this.expectedSize;
    }
}
