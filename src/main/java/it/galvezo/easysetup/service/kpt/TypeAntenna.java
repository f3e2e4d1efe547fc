package it.galvezo.easysetup.service.kpt;

/**
 * Antenna fitted to the board, stored in bits 1-0 of factory byte 5 (codes 0 to 3). There is no
 * "none" entry: code 0 is a real antenna type.
 */
public enum TypeAntenna {
    A_INTERNAL(0, "Internal"),
    A_EXTERNAL(1, "External");

    private int code;
    private String label;

    TypeAntenna(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
