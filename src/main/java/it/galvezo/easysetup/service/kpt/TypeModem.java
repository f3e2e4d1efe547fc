/*
 * Fixed catalogue of supported modems, each with an app code, a firmware code, a long label and a
 * short label, plus lookups that map a code, a firmware code or a short label back to its
 * constant.
 */
package it.galvezo.easysetup.service.kpt;

public enum TypeModem {
    M_TELIT_3G_EU(1, 1, "TELIT 3G - EU - NO GPS - UE910EUR208T001", "UE910 (Europe)"),
    M_TELIT_3G_GLO(2, 0, "TELIT 3G - GLOB - NO GPS - HE910DGP206T001", "HE910 (Global)"),
    M_TELIT_4G_LTE_GLO(4, 2, "TELIT 4G LTE - NB-IoT - GLOB - NO GPS ME910C1WW04T070100", "ME910 (Global)");

    private int code;
    private int fwCode;
    private String label;
    private String shortLabel;

    TypeModem(int code, int fwCode, String label, String shortLabel) {
        this.code = code;
        this.fwCode = fwCode;
        this.label = label;
        this.shortLabel = shortLabel;
    }

    public int getCode() {
        return code;
    }

    public int getFwCode() {
        return fwCode;
    }

    public String getLabel() {
        return label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    /**
     * Linear scan over values(); no match throws a plain Exception, so getByCode(3) throws because
     * the codes are 1, 2 and 4.
     */
    public static TypeModem getByCode(int code) throws Exception {
        for (TypeModem typeModem : TypeModem.values()) {
            if (typeModem.getCode() == code) {
                return typeModem;
            }
        }
        throw new Exception("Invalid modem code");
    }

    /**
     * Firmware codes differ from app codes: getByFwCode(2) returns M_TELIT_4G_LTE_GLO, while
     * getByCode(2) returns M_TELIT_3G_GLO.
     */
    public static TypeModem getByFwCode(int fwCode) throws Exception {
        for (TypeModem typeModem : TypeModem.values()) {
            if (typeModem.getFwCode() == fwCode) {
                return typeModem;
            }
        }
        throw new Exception("Invalid firmware code");
    }

    public static TypeModem getByShortLabel(String shortLabel) throws Exception {
        for (TypeModem typeModem : TypeModem.values()) {
            // Exact, case-sensitive match; a null argument matches nothing and so throws.
            if (typeModem.getShortLabel().equals(shortLabel)) {
                return typeModem;
            }
        }
        throw new Exception("Invalid short label");
    }
}
