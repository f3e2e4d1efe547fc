package it.galvezo.easysetup.service.kpt;

/**
 * Storage type of a structure field: its width in bytes and whether it is read sign-extended.
 * BIT counts one byte per element here; packed bit fields are sized by their bit count.
 */
public enum FieldType {
    BIT(1, false),
    U8(1, false),
    S8(1, true),
    U16(2, false),
    S16(2, true),
    U32(4, false),
    S32(4, true),
    FLOAT(4, true),
    DOUBLE(8, true);

    private int size;
    private boolean signed;

    FieldType(int size, boolean signed) {
        this.size = size;
        this.signed = signed;
    }

    /**
     * Width of one element in bytes.
     */
    public int getSize() {
        return size;
    }

    public boolean isSigned() {
        return signed;
    }
}
