/*
 * Supplies the table of physical dimension labels: 13 names padded with empty strings to 21 slots.
 * The table is returned either as a string array or packed into a RawStruct of 6 bytes per slot.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.entity.kpt.structures.RawStruct;
import it.galvezo.easysetup.util.HexUtil;

public class PhysichalDimensionsUtil {

    private static final String[] values = new String[]{"GENER", "FLOW", "VEL", "TEMP", "LEV", "PH", "COND", "PRES", "DIAGN", "STAT", "REDOX", "TOT", "VOLT"};
    private static final int size = 21;
    private static final int chars = 6;

    public static String[] getValues() {

        // The result always has 21 entries; slots 13 to 20 hold empty strings.
        String[] values = new String[size];
        int i = 0;
        for (; i < PhysichalDimensionsUtil.values.length; i++) {
            values[i] = PhysichalDimensionsUtil.values[i];
        }
        for (; i < values.length; i++) {
            values[i] = "";
        }
        return values;
    }

    public static RawStruct getValuesAsRawStruct() {

        // 21 slots of 6 bytes give a 126-byte buffer, with slot i at offset i * 6; for example,
        // "TEMP" in slot 3 starts at byte 18.
        byte[] bArray = new byte[size * chars];
        String[] strArray = getValues();
        // Filling starts at index 0, so slot 0 holds "GENER".
        for (int i = 0; i < size; i++) {
            // The copy below reads 6 bytes from each result, so HexUtil.stringToByteArray must
            // return at least that many, even for the empty labels.
            byte[] currentArray = HexUtil.stringToByteArray(strArray[i], chars);
            for (int j = 0; j < chars; j++) {
                bArray[i * chars + j] = currentArray[j];
            }
        }
        RawStruct raw = new RawStruct(bArray.length);
        raw.setValues(bArray);
        return raw;
    }
}
