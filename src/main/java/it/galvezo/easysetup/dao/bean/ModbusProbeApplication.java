/*
 * Describes a named application and the list of register names tied to it. Registers are added one
 * at a time to that list.
 */
package it.galvezo.easysetup.dao.bean;

import java.util.ArrayList;

/**
 * Modbus Probe Application
 *
 */
public class ModbusProbeApplication {

    private String name;                        // application name
    private ArrayList<String> registerNames;    // associated registers names

    /**
     * Starts with an empty list, so addRegister can be called right away.
     */
    public ModbusProbeApplication(String name) {
        this(name, new ArrayList<>());
    }

    /**
     * Keeps the given list itself, so later changes through either reference are shared.
     */
    public ModbusProbeApplication(String name, ArrayList<String> registerNames) {
        this.name = name;
        this.registerNames = registerNames;
    }

    public void addRegister(String registerName) {
        this.registerNames.add(registerName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getRegisterNames() {
        return registerNames;
    }

    public void setRegisterNames(ArrayList<String> registerNames) {
        this.registerNames = registerNames;
    }
}
