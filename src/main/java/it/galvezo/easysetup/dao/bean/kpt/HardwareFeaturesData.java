/*
 * Decodes and encodes a 7-byte packed record of a unit's hardware features: structure version,
 * production batch, a 20-bit serial number, a production year, and codes for drying salt, humidity
 * paper, coating, case material, resin, pins and case/PCB rework. The byte-array constructor
 * unpacks the bits into int fields, setters let callers change them, and toBytes packs them back
 * in the same layout. validate checks that the fields are complete enough for the unit's
 * production year. The nested enums supply the numeric code and display label for each coded
 * field, and their ids are the values held in the fields.
 */
package it.galvezo.easysetup.dao.bean.kpt;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;

public class HardwareFeaturesData {
    /**
     * Field-group keys passed to StructureFieldInvalidException so callers can tell whether the
     * serial/year group or the remaining feature codes failed validation.
     */
    public static final String HFD_OTHER = "HFD_OTHER";
    public static final String HFD_SERIAL = "HFD_SERIAL";

    /**
     * Range representable by the 4-bit year code: code 1 decodes to 2018 and code 15 to 2032, with
     * 0 reserved for not set.
     */
    public static final int PRODUCTION_FIRST_YEAR = 2018;
    public static final int PRODUCTION_LAST_YEAR = 2032;

    private int structVersion;
    private int productionBatch;
    /**
     * Only the low 20 bits of this value survive a round trip through the byte layout.
     */
    private int serialNumber;
    /**
     * Holds the full year (e.g. 2024), or 0 when unset; the bytes store only an offset.
     */
    private int productionYear;
    private int dryingSaltType;
    private int humidityPaperType;
    private int coatingType;
    private int caseMaterial;
    private int resinType;
    private int pinType;
    private int caseRework;
    private int pcbRework;

    /**
     * Shared shape of the nested enums: getId is the code stored in the matching bit field and
     * getLabel the text shown for it.
     */
    public interface EnumId {
        int getId();

        String getLabel();
    }

    /**
     * Reads indices 0–6, so the array needs at least 7 bytes or an ArrayIndexOutOfBoundsException
     * follows. Each byte widens to int before masking; the masks keep only the wanted bits, so
     * sign extension of negative bytes does not leak into the fields.
     */
    public HardwareFeaturesData(byte[] bytes) {
        byte b;

        b = bytes[0];
        // Byte 0: the top three bits are the structure version and the low five the production
        // batch (0–31).
        structVersion = (b & 0b11100000) >> 5;
        productionBatch = b & 0b00011111;

        b = bytes[1];
        // The serial is assembled from 20 bits: byte 1 gives bits 19–12, byte 2 bits 11–4 and the
        // high nibble of byte 3 bits 3–0. Example: bytes 0x12, 0x34, 0x57 give 0x12000 | 0x340 |
        // 0x5 = 0x12345 (74565).
        serialNumber = (b & 0xFF) << 12;
        b = bytes[2];
        serialNumber = serialNumber | ((b & 0xFF) << 4);
        b = bytes[3];
        serialNumber = serialNumber | ((b & 0b11110000) >> 4);
        // The low nibble of byte 3 is the year code; with 0x57 it is 7, and 7 + 2017 = 2024. Code
        // 0 stays 0 to mean not set.
        productionYear = b & 0b00001111;
        if (productionYear != 0)
            productionYear += 2017;

        b = bytes[4];
        // Byte 4: bits 7–5 hold the drying salt, bits 4–2 the humidity paper and bits 1–0 the
        // upper two bits of the 3-bit coating code.
        dryingSaltType = (b & 0b11100000) >> 5;
        humidityPaperType = (b & 0b00011100) >> 2;
        coatingType = (b & 0b00000011) << 1;
        b = bytes[5];
        // Bit 7 of byte 5 completes the coating code as its lowest bit; e.g. low bits 01 in byte 4
        // with bit 7 of byte 5 set give coating 0b011 = 3.
        coatingType = coatingType | ((b & 0b10000000) >> 7);
        caseMaterial = (b & 0b01110000) >> 4;
        resinType = (b & 0b00001110) >> 1;
        // The pin code straddles two bytes: bit 0 of byte 5 is its bit 2, and bits 7–6 of byte 6
        // are its bits 1–0.
        pinType = (b & 0b00000001) << 2;
        b = bytes[6];
        pinType = pinType | ((b & 0b11000000) >> 6);
        // The rest of byte 6: bits 5–3 hold the case rework and bits 2–0 the PCB rework.
        caseRework = (b & 0b00111000) >> 3;
        pcbRework = (b & 0b00000111);
    }

    /**
     * Inverse of the byte constructor: returns a new 7-byte array, masking each field to its bit
     * width so out-of-range values lose their high bits instead of spilling into neighbouring
     * fields.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[7];
        byte b;

        b = (byte) 0x00;
        b = (byte) (b | (structVersion & 0b00000111) << 5);
        b = (byte) (b | (productionBatch & 0b00011111));
        bytes[0] = b;

        // Serial bits 19–12 and 11–4 go whole into bytes 1 and 2; anything above bit 19 is
        // dropped.
        bytes[1] = (byte) ((serialNumber & 0x000FF000) >> 12);
        bytes[2] = (byte) ((serialNumber & 0x00000FF0) >> 4);
        b = (byte) 0x00;
        b = (byte) (b | ((serialNumber & 0x0000000F) << 4));
        // year is stored as an offset, 0 meaning "not set"
        int encodedYear = productionYear;
        if (encodedYear != 0)
            encodedYear += -2018 + 1;
        // Year 2024 encodes as 2024 - 2017 = 7. Only 2018–2032 fit in the nibble; e.g. 2033 gives
        // 16, whose low four bits are 0 and decode as not set.
        b = (byte) (b | (encodedYear & 0x0000000F));
        bytes[3] = b;

        b = (byte) 0x00;
        b = (byte) (b | (dryingSaltType & 0b00000111) << 5);
        b = (byte) (b | (humidityPaperType & 0b00000111) << 2);
        // Coating bits 2–1 land in bits 1–0 of byte 4; its bit 0 goes to bit 7 of byte 5 below.
        b = (byte) (b | (coatingType & 0b00000110) >> 1);
        bytes[4] = b;

        b = (byte) 0x00;
        b = (byte) (b | (coatingType & 0b00000001) << 7);
        b = (byte) (b | (caseMaterial & 0b00000111) << 4);
        b = (byte) (b | (resinType & 0b00000111) << 1);
        // Only bit 2 of the pin code fits in byte 5; bits 1–0 start byte 6.
        b = (byte) (b | (pinType & 0b00000100) >> 2);
        bytes[5] = b;

        b = (byte) 0x00;
        b = (byte) (b | (pinType & 0b00000011) << 6);
        b = (byte) (b | (caseRework & 0b00000111) << 3);
        b = (byte) (b | (pcbRework & 0b00000111));
        bytes[6] = b;

        return bytes;
    }

    /**
     * Throws when required fields are zero, zero being the not-specified code in each feature enum
     * it checks. Returns at once if the advanced setting that skips this check is on.
     */
    public void validate() throws StructureFieldInvalidException {
        if (App.getAdvancedSettingsUtil().isSkipHardwareFeaturesDataValidation())
            return;

        // Every unit needs a year and a serial: an unset year (0) or serial 0 fails with the
        // HFD_SERIAL key.
        int productionYear = getProductionYear();
        if (productionYear == 0 || getSerialNumber() == 0)
            throw new StructureFieldInvalidException(HFD_SERIAL, "Numero seriale non valido");
        // Units made before 2020 pass with only serial and year; the feature codes are checked
        // only from 2020 on.
        if (productionYear < 2020)
            return;
        // Batch, drying salt, humidity paper, coating, case material, resin and pin must all be
        // non-zero; structure version and the two rework fields are not checked, so a rework code
        // of 0 passes.
        if (getProductionBatch() == 0 || getDryingSaltType() == 0 || getHumidityPaperType() == 0
                || getCoatingType() == 0 || getCaseMaterial() == 0 || getResinType() == 0
                || getPinType() == 0)
            throw new StructureFieldInvalidException(HFD_OTHER, "Parametri non completi");
    }

    /*---------------------------
         getters and setters
     ---------------------------*/

    public int getStructVersion() {
        return structVersion;
    }

    public void setStructVersion(int structVersion) {
        this.structVersion = structVersion;
    }

    public int getProductionBatch() {
        return productionBatch;
    }

    public void setProductionBatch(int productionBatch) {
        this.productionBatch = productionBatch;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getProductionYear() {
        return productionYear;
    }

    public void setProductionYear(int productionYear) {
        this.productionYear = productionYear;
    }

    public int getDryingSaltType() {
        return dryingSaltType;
    }

    public void setDryingSaltType(int dryingSaltType) {
        this.dryingSaltType = dryingSaltType;
    }

    public int getHumidityPaperType() {
        return humidityPaperType;
    }

    public void setHumidityPaperType(int humidityPaperType) {
        this.humidityPaperType = humidityPaperType;
    }

    public int getCoatingType() {
        return coatingType;
    }

    public void setCoatingType(int coatingType) {
        this.coatingType = coatingType;
    }

    public int getCaseMaterial() {
        return caseMaterial;
    }

    public void setCaseMaterial(int caseMaterial) {
        this.caseMaterial = caseMaterial;
    }

    public int getResinType() {
        return resinType;
    }

    public void setResinType(int resinType) {
        this.resinType = resinType;
    }

    public int getPinType() {
        return pinType;
    }

    public void setPinType(int pinType) {
        this.pinType = pinType;
    }

    public int getCaseRework() {
        return caseRework;
    }

    public void setCaseRework(int caseRework) {
        this.caseRework = caseRework;
    }

    public int getPcbRework() {
        return pcbRework;
    }

    public void setPcbRework(int pcbRework) {
        this.pcbRework = pcbRework;
    }


    /*---------------------------
          inner objects
     ---------------------------*/

    public enum ProductionBatch implements EnumId {
        /**
         * Ids 0–14 fit the 5-bit batch field, which allows up to 31. NS (0) fails validate for
         * units from 2020 on, while NP (1) passes.
         */
        NS(0, "Non specificato"),
        NP(1, "Non presente / non determinabile"),
        NPLUS_190910(2, "NPLUS 190910 (dicembre 2019)"),
        NPLUS_210151(3, "NPLUS 210151 (giugno 2021)"),
        NPLUS_210152(4, "NPLUS 210152 (novembre 2021)"),
        PRIME_P21170704(5, "PRIME P21170704 (maggio 2022)"),
        PRIME_P20361280(6, "PRIME P20361280 (marzo 2023)"),
        PRIME_P22291075(7, "PRIME P22291075 (agosto 2023)"),
        NPLUS_210451(8, "NPLUS 210451 (dicembre 2023/gennaio 2024)"),
        PRIME_P24040147(9, "PRIME P24040147 (marzo/aprile 2024)"),
        NPLUS_210452(10, "NPLUS 210452 (giugno 2024)"),
        PRIME_P24040148(11, "PRIME P24040148 (maggio/luglio 2024)"),
        PRIME_P24120303(12, "PRIME P24120303 (settembre 2024"),
        PRIME_P24481034(13, "PRIME P24481034 (marzo 2025)"),
        PRIME_P25240503(14, "PRIME P25240503 (luglio 2025)");

        private int id;
        private String label;

        ProductionBatch(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        /**
         * Returning the label makes string conversion of a constant yield its display text rather
         * than the constant name.
         */
        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Drying salt ids fit the 3-bit field (0–7); NS fails validation from 2020 on.
     */
    public enum DryingSalt implements EnumId {
        NS(0, "Non specificato"),
        ART54(1, "ART.54 - 30 g (13x9 cm)"),
        DB(2, "DB2000020");

        private int id;
        private String label;

        DryingSalt(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    public enum HumidityPaper implements EnumId {
        NS(0, "Non specificato"),
        NP(1, "Non presente"),
        AAA(2, "1451 AN");

        private int id;
        private String label;

        HumidityPaper(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Coating ids form a 3-bit value split across bytes 4 and 5; PRIME (2) is 0b010, stored as
     * bits 01 in byte 4 and 0 in bit 7 of byte 5.
     */
    public enum Coating implements EnumId {
        NS(0, "Non specificato"),
        NP(1, "Non presente"),
        PRIME(2, "Prime SYNTHITE AC-46");

        private int id;
        private String label;

        Coating(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    public enum CaseMaterial implements EnumId {
        NS(0, "Non specificato"),
        POM(1, "POM"),
        ABS(2, "ABS P3H"),
        PP(3, "PP+22%talco X M2 U34 102942");

        private int id;
        private String label;

        CaseMaterial(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    public enum Resin implements EnumId {
        NS(0, "Non specificato"),
        PUR_UR5528(1, "PUR UR5528 KIT Cod.1135528005");

        private int id;
        private String label;

        Resin(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Pin ids form the 3-bit code split over bytes 5 and 6; REV5 (2) is 0b010, so bit 0 of byte 5
     * is 0 and bits 7–6 of byte 6 are 10.
     */
    public enum Pin implements EnumId {
        NS(0, "Non specificato"),
        GKS(1, "GKS 113 306 300 A 3002"),
        REV5(2, "cod. 0007303 REV.5");

        private int id;
        private String label;

        Pin(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Only the no-rework code exists here; validate does not check this field, so 0 passes.
     */
    public enum CaseRework implements EnumId {
        NP(0, "Nessuna");

        private int id;
        private String label;

        CaseRework(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * PCB rework codes 0–2 fit a 3-bit field and, like case rework, are not checked by validate.
     */
    public enum PcbRework implements EnumId {
        NP(0, "Nessuna"),
        BM(1, "Manutenzione/pulizia BM"),
        PRIME(2, "Lavaggio + coating Prime");

        private int id;
        private String label;

        PcbRework(int id, String label) {
            this.id = id;
            this.label = label;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }

        @Override
        public String toString() {
            return getLabel();
        }
    }

}
