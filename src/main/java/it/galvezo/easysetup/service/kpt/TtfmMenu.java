/*
 * Models one configurable menu entry: a position index, a text label and an app resource id for
 * the label, a value type, an optional list of admitted values, and the current value with a
 * validity flag. An entry can also be enabled or disabled depending on another entry, referenced
 * by menu index and admitted-value index. All state is plain mutable fields read and written
 * through getters and setters. Nothing here evaluates the conditions or checks the value against
 * the type.
 */
package it.galvezo.easysetup.service.kpt;

import java.util.ArrayList;

public class TtfmMenu {
    private int index;
    private String label;
    private VarType varType;
    private int appLabelResourceId;
    private boolean editable;
    private boolean enableOnCondition;
    /**
     * -1 means no referenced menu; the constructor sets all four condition indices to -1 and both
     * condition flags to false.
     */
    private int enableOnMenuIndex;
    private int enableOnMenuValueIndex;
    private boolean disableOnCondition;
    private int disableOnMenuIndex;
    private int disableOnMenuValueIndex;
    /**
     * Held by reference: the list given to the constructor or setter is the same one
     * getAdmittedValues returns, so changes made through either are shared.
     */
    private ArrayList<TtfmMenuValue> admittedValues;
    /**
     * Untyped; it starts null and holds whatever setValue was given.
     */
    private Object value;
    /**
     * Starts false and changes only through setValid; setting the value does not update it.
     */
    private boolean isValid;

    public TtfmMenu(int index, String label, int appLabelResourceId, VarType varType) {
        // Starts with a new empty list, so admitted values can be added later through
        // getAdmittedValues.
        this(index, label, appLabelResourceId, varType, new ArrayList<TtfmMenuValue>());
    }

    public TtfmMenu(int index, String label, int appLabelResourceId, VarType varType, ArrayList<TtfmMenuValue> admittedValues) {
        this.index = index;
        this.label = label;
        this.appLabelResourceId = appLabelResourceId;
        this.varType = varType;
        // Defaults: editable, no enable or disable condition, no value, not valid.
        this.editable = true;
        this.enableOnCondition = false;
        this.enableOnMenuIndex = -1;
        this.enableOnMenuValueIndex = -1;
        this.disableOnCondition = false;
        this.disableOnMenuIndex = -1;
        this.disableOnMenuValueIndex = -1;
        this.admittedValues = admittedValues;
        this.value = null;
        this.isValid = false;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getAppLabelResourceId() {
        return appLabelResourceId;
    }

    public void setAppLabelResourceId(int appLabelResourceId) {
        this.appLabelResourceId = appLabelResourceId;
    }

    public VarType getVarType() {
        return varType;
    }

    public void setVarType(VarType varType) {
        this.varType = varType;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEnableOnCondition() {
        return this.enableOnCondition;
    }

    public void setEnableOnCondition(boolean enableOnCondition) {
        this.enableOnCondition = enableOnCondition;
    }

    public int getEnableOnMenuIndex() {
        return enableOnMenuIndex;
    }

    public void setEnableOnMenuIndex(int enableOnMenuIndex) {
        this.enableOnMenuIndex = enableOnMenuIndex;
    }

    public int getEnableOnMenuValueIndex() {
        return enableOnMenuValueIndex;
    }

    public void setEnableOnMenuValueIndex(int enableOnMenuValueIndex) {
        this.enableOnMenuValueIndex = enableOnMenuValueIndex;
    }

    public boolean isDisableOnCondition() {
        return this.disableOnCondition;
    }

    public void setDisableOnCondition(boolean disableOnCondition) {
        this.disableOnCondition = disableOnCondition;
    }

    public int getDisableOnMenuIndex() {
        return disableOnMenuIndex;
    }

    public void setDisableOnMenuIndex(int disableOnMenuIndex) {
        this.disableOnMenuIndex = disableOnMenuIndex;
    }

    public int getDisableOnMenuValueIndex() {
        return disableOnMenuValueIndex;
    }

    public void setDisableOnMenuValueIndex(int disableOnMenuValueIndex) {
        this.disableOnMenuValueIndex = disableOnMenuValueIndex;
    }

    public ArrayList<TtfmMenuValue> getAdmittedValues() {
        return this.admittedValues;
    }

    public void setAdmittedValues(ArrayList<TtfmMenuValue> admittedValues) {
        this.admittedValues = admittedValues;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    /**
     * Kind of value the entry holds; this class stores varType without acting on it.
     */
    public enum VarType {
        MULTI_SELECT,
        MULTI_SELECT_COMBINED,
        INTEGER,
        DOUBLE
    }
}
