/*
 * Maps numeric error codes to named constants, and get looks a code up by scanning all values.
 */
package it.galvezo.easysetup.service.kpt;

public enum Error {
    NO_ERR (0xf000),
    ERR_HEADER (0xf001),
    ERR_LEN (0xf002),
    ERR_ID (0xf010),
    ERR_DATA (0xf020),
    ERR_CHK (0xf100),
    ERR_UNK (0xf101),
    ERR_NOIDMSGREQ (0xf102),
    ERR_TIMEOUT (0xf103),
    ERR_MSGKO (0xf104),
    ERR_MSGNOLOG (0xf105),
    ERR_FATALFLASH (0xf106),
    ERR_FATALEEPROM (0xf107),
    ;

    /**
     * getSize reports this fixed value, which is 2.
     */
    private static int size = 2;
    private int id;

    Error(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear scan over all constants; for example, 0xf002 returns ERR_LEN, and any unlisted code
     * throws.
     */
    public static Error get(int id) throws Exception {

        for (Error _id : Error.values()) {
            if (_id.getId() == id) {
                return _id;
            }
        }

        throw new Exception("Invalid operation id");
    }

    public static int getSize() {
        return size;
    }

}
