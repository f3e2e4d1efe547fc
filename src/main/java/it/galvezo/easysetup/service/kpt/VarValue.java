/*
 * Read-only holder for showing one variable reading: tag, label, text value, optional unit and a
 * logged flag, plus an optional float copy of the value. The constructors without a float chain
 * down to the five-argument one, which marks the value as non-float with 0; only the six-argument
 * constructor sets isFloat.
 */
package it.galvezo.easysetup.service.kpt;

public class VarValue {
	private String tag;
	private String label;
	private String textValue;
	private String measureUnit;
	private boolean isFloat;
	private float floatValue;
	private boolean isLogged;
	
	public VarValue() {
		this("", "", false, "", "");
	}
	
	public VarValue(String tag, String label, boolean isLogged) {
		this(tag, label, isLogged, "");
	}
	
	public VarValue(String tag, String label, boolean isLogged, String textValue) {
		this(tag, label, isLogged, textValue, "");
	}
	
	public VarValue(String tag, String label, boolean isLogged, String textValue, String measureUnit) {
		this.tag = tag;
		this.label = label;
		this.textValue = textValue;
		this.measureUnit = measureUnit;
		
		this.isFloat = false;
		this.floatValue = 0.0f;
		
		this.isLogged = isLogged;
	}
	
	public VarValue(String tag, String label, boolean isLogged, String textValue, String measureUnit, float floatValue) {
		this.tag = tag;
		this.label = label;
		this.textValue = textValue;
		this.measureUnit = measureUnit;
		
		this.isFloat = true;
		this.floatValue = floatValue;
		
		this.isLogged = isLogged;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getTextValue() {
		return textValue;
	}
	
	public String getMeasureUnit() {
		return measureUnit;
	}
	
	/**
	 * Joins value and unit with a space, e.g. "12.5" and "m" give "12.5 m"; an empty unit returns
	 * the text alone.
	 */
	public String getValueWithMu() {
		if (!"".equals(measureUnit)) {
			return textValue + " " + measureUnit;
		}
		return textValue;
	}
	
	public boolean isFloat() {
		return isFloat;
	}
	
	public float getFloatValue() {
		return floatValue;
	}
	
	public boolean isLogged() {
		return isLogged;
	}
	
}
