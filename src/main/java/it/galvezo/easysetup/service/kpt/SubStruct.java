/*
 * Holds a Structure together with a name and a size, all set once by the constructor and exposed
 * only through getters, with no setters to change them.
 */
package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.dao.entity.kpt.Structure;

/**
 * Data (Value), Name and Size for a single Structure
 */
public class SubStruct {
    private Structure structure;
    private String name;
    private int size;

    public SubStruct(Structure structure, String name, int size) {
        this.structure = structure;
        this.name = name;
        this.size = size;
    }

    public Structure getStructure() {
        return structure;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }
}
