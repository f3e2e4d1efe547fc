/*
 * Describes a packed group of bit fields and computes its size in bytes by summing every
 * definition's bit width and dividing by 8, rejecting totals that are not whole bytes.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.service.kpt.FieldFormat;

import java.util.ArrayList;

public class Union {
    private ArrayList<Def> defs;
    private int size;

    /**
     * For example, widths 3, 5 and 8 give 16 bits and a size of 2, while 3 and 4 give 7 bits and
     * throw; an empty list gives size 0. The size is computed once, so later changes to the passed
     * list do not update it.
     */
    public Union(ArrayList<Def> defs) throws Exception {
        int bits = 0;
        for(final Def def : defs) {
            bits += def.getBits();
        }

        if(bits % 8 != 0) throw new Exception("Invalid union size: " + bits);

        this.defs = defs;
        this.size = bits / 8;
    }

    public ArrayList<Def> getDefs() {
        return defs;
    }

    public int getSize() {
        return size;
    }

    /**
     * One named member with its field format and width in bits; the width is not checked here,
     * only the total in Union.
     */
    public static class Def {
        private String name;
        private FieldFormat fieldFormat;
        private int bits;

        public Def(String name, FieldFormat fieldFormat, int bits) {
            this.name = name;
            this.fieldFormat = fieldFormat;
            this.bits = bits;
        }

        public String getName() {
            return name;
        }

        public FieldFormat getFieldFormat() {
            return fieldFormat;
        }

        public int getBits() {
            return bits;
        }
    }
}
