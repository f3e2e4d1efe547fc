/*
 * Describes one probe entry, used as the repeated element of ProbesStruct. It holds PROBE_TYPE and
 * SLAVE_ID bytes, then a union built from a one-size CONFIG boolean and a seven-size fill, then a
 * 16-size LABEL and a five-size FILL_2. It has no table constants and no no-argument constructor.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.Union;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;

import java.util.ArrayList;

public class ProbeStruct extends Structure {

    public static final String FIELD_PROBE_TYPE                 = "PROBE_TYPE";
    public static final String FIELD_SLAVE_ID                   = "SLAVE_ID";
    public static final String FIELD_CONFIG                     = "CONFIG";
    public static final String FIELD_UNION_FILL_1               = "UNION_FILL_1";
    public static final String FIELD_LABEL                      = "LABEL";
    public static final String FIELD_FILL_2                     = "FILL_2";

    public ProbeStruct(Instrument i, FwInfo fwInfo) {
        super(i, fwInfo);
        this.addBaseField(new Field(FieldType.U8, FIELD_PROBE_TYPE,  FieldFormat.INTEGER, 1));
        this.addBaseField(new Field(FieldType.U8, FIELD_SLAVE_ID,    FieldFormat.INTEGER, 1));

        // The union definitions are listed in order, CONFIG first, and handed together to the
        // Union constructor.
        ArrayList<Union.Def> union_def = new ArrayList<>();
        union_def.add(new Union.Def(FIELD_CONFIG,     FieldFormat.BOOLEAN, 1));
        union_def.add(new Union.Def(FIELD_UNION_FILL_1, FieldFormat.FILL,    7));
        // If building or adding the union throws, the error is only printed. The constructor still
        // adds LABEL and FILL_2, so the structure can end up without the union fields.
        try {
            this.addUnionFields(new Union(union_def));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.addBaseField(new Field(FieldType.U8, FIELD_LABEL,       FieldFormat.ASCII_STRING, 16));
        this.addBaseField(new Field(FieldType.U8, FIELD_FILL_2,      FieldFormat.FILL,         5));
    }
}
