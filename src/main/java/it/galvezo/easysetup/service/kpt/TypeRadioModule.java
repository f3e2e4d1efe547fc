package it.galvezo.easysetup.service.kpt;

/**
 * Radio module fitted to the board, stored in bits 4-2 of factory byte 5 (codes 1 to 7; 0 means
 * no module and has no entry here).
 */
public enum TypeRadioModule {
    RM_1(1, "Radio module 1");

    private int code;
    private String label;

    TypeRadioModule(int code, String label) {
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
