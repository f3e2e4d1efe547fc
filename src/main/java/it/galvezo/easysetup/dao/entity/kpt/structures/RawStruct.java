/*
 * Wraps a single DATA byte-array field whose size the caller chooses. It always uses the GENERIC
 * instrument and null firmware info, and it has no table constants.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

public class RawStruct extends Structure {

    public static final String FIELD_DATA = "DATA";

    public RawStruct(int data_length) {
        super(Instrument.GENERIC, null);
        this.addBaseField(new Field(FieldType.U8, FIELD_DATA, FieldFormat.BYTE_ARRAY, data_length));
    }
}
