/*
 * Lists the field encodings, each with a byte-order flag that is true only for the four numeric
 * formats.
 */
package it.galvezo.easysetup.service.kpt;

public enum FieldFormat{
	FILL(false), RAW(false), ASCII_STRING(false), BOOLEAN(false), BYTE_ARRAY(false), 
	//NUMERIC TYPES
	INTEGER(true), LONG(true), FLOAT(true), DOUBLE(true);
	
	private boolean isLitteEndian;
	
	FieldFormat(boolean isLitteEndian){
		this.isLitteEndian = isLitteEndian;
	}
	
	public boolean isLittleEndian(){
		return isLitteEndian;
	}
}
