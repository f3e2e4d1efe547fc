package it.galvezo.easysetup.service.kpt;

import java.util.HashMap;

/**
 * Describes one field of a structure: its type, name, format, repetition count (default 1) and
 * optional properties such as limits or string length.
 */
public class Field {

	/**
	 * @param fieldType - tipo di campo
	 * @param name - nome del campo
	 * @param fieldFormat - formato del campo, 
	 */
	public Field(FieldType fieldType, String name, FieldFormat fieldFormat) {
		this(fieldType, name, fieldFormat, 1, new HashMap<Property, Object>());
	}
	
	/**
	 * @param fieldType - tipo di campo
	 * @param name - nome del campo
	 * @param fieldFormat - formato del campo, 
	 * @param properties - proprietà del campo
	 */
	public Field(FieldType fieldType, String name, FieldFormat fieldFormat, HashMap properties) {
		// A null map is replaced by an empty one, so setProperty can always store.
		this(fieldType, name, fieldFormat, 1, properties != null ? properties : new HashMap<Property, Object>());
	}
	
	/**
	 * @param fieldType - tipo di campo
	 * @param name - nome del campo
	 * @param fieldFormat - formato del campo, 
	 * @param size - ripetizione del campo
	 */
	public Field(FieldType fieldType, String name, FieldFormat fieldFormat, int size) {
		this(fieldType, name, fieldFormat, size, new HashMap<Property, Object>());
	}
	
	/**
	 * @param fieldType - tipo di campo
	 * @param name - nome del campo
	 * @param fieldFormat - formato del campo, 
	 * @param size - ripetizione del campo (corrispettivo array o output di una generic function) (default 1)
	 * @param properties - proprietà del campo
	 */
	public Field(FieldType fieldType, String name, FieldFormat fieldFormat, int size, HashMap properties){
		// The map is stored as given, not copied. A null map here makes setProperty and
		// getProperty throw.
		this.fieldType = fieldType;
		this.name = name;
		this.fieldFormat = fieldFormat;
		this.size = size;
		this.properties = properties;
	}
	
	@Override
	public String toString(){
		return getName();
	}
	
	/**
	 * @return the fieldType
	 */
	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the fieldFormat
	 */
	public FieldFormat getFieldFormat() {
		return fieldFormat;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * Imposta una proprietà del campo
	 * @param property - Proprietà da aggiungere
	 * @param value - Valore da associare alla proprietà  
	 */
	public void setProperty(Property property, Object value){
		properties.put(property, value);
	}
	
	/**
	 * Ritorna il valore di una proprietà
	 * @param property - Proprietà di cui si vuole conoscere il valore
	 * @return Object - Il valore della property (null se non presente)
	 */
	public Object getProperty(Property property){
		// Returns null both when the property is absent and when it is stored with a null value.
		return !properties.containsKey(property) ? null : properties.get(property);
	}

	/**
	 * @return the properties
	 */
	public HashMap<Property, Object> getProperties() {
		// This is the live map, so changes made through it affect this field.
		return properties;
	}	
	
	public enum Property {
		MIN_VALUE,
		MAX_VALUE,
		STRING_LEN
	}
	
	private FieldType fieldType;
	private String name;
	private FieldFormat fieldFormat;
	private int size;
	private HashMap<Property, Object> properties;
}
