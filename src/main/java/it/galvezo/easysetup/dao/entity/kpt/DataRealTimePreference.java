/*
 * Stores a list of integers for each instrument, keyed by the instrument's id, as text in two
 * columns: the id as hex and the list as a JSON array. The byte and array fields are the working
 * values, and the String-typed accessors convert to and from them for the column mapping. The
 * table's UNIQUE constraint on the instrument id, with ON CONFLICT REPLACE, leaves one row per
 * instrument, because a new insert replaces the old row.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class DataRealTimePreference extends Entity {
    public static final String FIELD_INSTRUMENT_ID = "idInstrumentAsString";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    
    public static final String FIELD_PREFERENCE = "preferenceAsString";
    public static final String COLUMN_PREFERENCE = "preference";
    
    public static final String TABLE_NAME = "KPT_" + DataRealTimePreference.class.getSimpleName();
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ", UNIQUE (" + COLUMN_INSTRUMENT_ID + ") ON CONFLICT REPLACE);";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    
    
    private byte[] idInstrument;
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String idInstrumentAsString;
    
    private Integer[] preference;
    @Column(name = COLUMN_PREFERENCE)
    private String preferenceAsString;
    
    
    /**
     * Sets only the id; preference stays null until a setter fills it.
     */
    public DataRealTimePreference(byte[] idInstrument) {
        try {
            this.idInstrument = idInstrument;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public byte[] getIdInstrument() {
        return this.idInstrument;
    }
    
    public void setIdInstrument(byte[] idInstrument) {
        this.idInstrument = idInstrument;
    }
    
    
    /**
     * Computed from the byte id on every call, so the annotated text field itself is never read in
     * this class.
     */
    public String getIdInstrumentAsString() {
        return HexUtil.byteArrayToHexString(this.idInstrument, false);
    }
    
    public void setIdInstrumentAsString(String value) {
        this.idInstrument = HexUtil.hexStringToByteArray(value);
    }
    
    public Integer[] getPreference() {
        return this.preference;
    }
    
    public void setPreference(Integer[] preference) {
        this.preference = preference;
    }
    
    
    public String getPreferenceAsString() {
        // Serialises the array as a JSON array, for example {1, 2, 3} becomes "[1,2,3]".
        // While preference is unset, the stored text is returned as it is.
        if (this.preference == null)
            return this.preferenceAsString;
        return new JSONArray(Arrays.asList(this.preference)).toString();
    }
    
    /**
     * Parses each JSON element as an int, so "[4,7]" gives {4, 7}. If parsing fails, the exception
     * is printed, preference keeps its earlier value, and the raw text is still stored below.
     */
    public void setPreferenceAsString(String value) {
        try {
            JSONArray json = new JSONArray(value);
            ArrayList<Integer> temp = new ArrayList<Integer>();
            for (int i = 0; i < json.length(); i++)
                temp.add(json.getInt(i));
            
            this.preference = temp.toArray(new Integer[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        this.preferenceAsString = value;
    }
    
    
    /**
     * Appends the instrument id and preference columns, both TEXT, after the columns from Entity.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + ","
                + DataRealTimePreference.COLUMN_INSTRUMENT_ID + " TEXT,"
                + DataRealTimePreference.COLUMN_PREFERENCE + " TEXT";
    }
}
