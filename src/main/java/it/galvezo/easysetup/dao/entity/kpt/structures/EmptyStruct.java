/*
 * A structure with no fields of its own, built for the generic instrument without firmware
 * information.
 */
package it.galvezo.easysetup.dao.entity.kpt.structures;

import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;

public class EmptyStruct extends Structure {

    public EmptyStruct(){
        super(Instrument.GENERIC, null);
    }

}
