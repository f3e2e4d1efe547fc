/*
 * Supported pressure sensors, each with its full scale in bar, a firmware index and a display
 * label, plus a lookup from full scale back to the constant.
 */
package it.galvezo.easysetup.service.kpt;

public enum TypePressureSensor {
    P_6(6, 0, "DCT 132M-6001 (6 bar)"),
    P_16(16, 1, "DCT 132M-1602 (16 bar)"),
    P_25(25, 2, "DCT 132M-2502 (25 bar)"),
    P_60(60, 3, "DCT 132M-6002 (60 bar)");

    private int fullScale;
    private int fwIndex;
    private String label;

    TypePressureSensor(int fullScale, int fwIndex, String label) {
        this.fullScale = fullScale;
        this.fwIndex = fwIndex;
        this.label = label;
    }

    public int getFullScale() {
        return fullScale;
    }

    public int getFwIndex() {
        return fwIndex;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Exact match only: getFromFullScale(16) gives P_16 with firmware index 1, while 10 throws.
     */
    public static TypePressureSensor getFromFullScale(int fullScale) throws Exception {
        for (TypePressureSensor typePressureSensor : TypePressureSensor.values()) {
            if (typePressureSensor.getFullScale() == fullScale) {
                return typePressureSensor;
            }
        }
        throw new Exception("Invalid full scale");
    }
}
