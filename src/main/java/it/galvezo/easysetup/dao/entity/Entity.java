/*
 * Base class for table rows identified by a nullable Long id, with reflection helpers that move
 * values between strings or JSON and the fields of any subclass. setField and getFieldValue find a
 * field by name anywhere in the class hierarchy, build a setter or getter name from it and convert
 * through strings. toJson walks the hierarchy up from the concrete class and writes every field
 * marked with Column under its column name. Subclasses hide the static table constants and
 * SQLGetColumns, and start their own column list with the one defined here. Exceptions inside
 * these helpers are caught and printed rather than passed to callers.
 */
package it.galvezo.easysetup.dao.entity;

import it.galvezo.easysetup.dao.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.json.JSONObject;

public abstract class Entity {

    /**
     * These are empty placeholders. Static fields are hidden, not overridden, so a subclass's own
     * TABLE_NAME and SQL strings apply only when referenced through that subclass.
     */
    public static final String TABLE_NAME = "";
    public static final String SQL_CREATE_TABLE = "";
    public static final String SQL_DELETE_TABLE = "";

    public static final String COMMA_SEP = ",";

    public static final String TYPE_TEXT = " TEXT";
    public static final String TYPE_BLOB = " BLOB";
    public static final String TYPE_INTEGER = " INTEGER";

    public static final String _ID = "_id";
    public static final String _COUNT = "count";

    public static final String FIELD_ID = "_id";
    public static final String FIELD_COUNT = "count";

    @Column(name= _ID)
    protected Long _id;

    /**
     * It has no Column annotation and no setter, so toJson never writes it and setField cannot
     * fill it.
     */
    protected int count;

    public Entity(){}
    public Entity(Long _id) { this._id = _id; }

    /* getters & setters */
    public Long get_id() {
        return _id;
    }
    public void set_id(Long _id) {
        this._id = _id;
    }
    public int getCount() {
        return count;
    }

    /**
     * Compares ids only, so two entities that both have null ids count as equal; subclasses add
     * their own fields on top.
     */
    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof Entity ) )
            return false;

        Entity _obj = (Entity) obj;

        return equalsWithNulls(_id, _obj._id);
    }

    /**
     * Matches equals by hashing the id alone, with 0 for a null id.
     */
    @Override
    public int hashCode() {
        return _id == null ? 0 : _id.hashCode();
    }

    /**
     * getDeclaredField sees only a class's own fields, so the search climbs the superclasses until
     * the field is found. Past the top of the chain, the lookup failure from the topmost class is
     * rethrown.
     */
    public static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException{
        try {
            return clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass == null) {
                throw e;
            } else {
                return getField(superClass, fieldName);
            }
        }
    }
    /**
     * Finds the field to learn its declared type, looks up a public setter taking exactly that
     * type, and parses fieldValue to match. For example, setField("licenseId", "42") on a
     * LicenseApp calls setLicenseId(42L), while "abc" calls setLicenseId(null). Every exception,
     * including a missing field or setter, is caught and printed, so callers see no failure
     * despite the throws clause.
     */
    public void setField(String fieldName, String fieldValue) throws Exception {
        try {
            Class<?> currentClass = this.getClass();
            Field currentField = getField(currentClass, fieldName);
            String type = currentField.getType().getSimpleName();
            // Upper-casing the first character leaves an underscore unchanged, so "_id" maps to
            // set_id.
            String method = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            // getMethod finds only public methods, and the parameter type must equal the field
            // type exactly.
            Method setter = currentClass.getMethod(method, currentField.getType());
            // Only wrapper types are supported; primitive fields fall through to the invalid type error
            switch(type) {
                case "String":
                    try {
                        setter.invoke(this, fieldValue);
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Float":
                    try {
                        // A null or unparsable string, such as "1,5", makes the parse throw, and
                        // the setter then receives null; the numeric cases below behave the same
                        // way.
                        setter.invoke(this, Float.parseFloat(fieldValue));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Double":
                    try {
                        setter.invoke(this, Double.parseDouble(fieldValue));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Integer":
                    try {
                        setter.invoke(this, Integer.parseInt(fieldValue));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Long":
                    try {
                        setter.invoke(this, Long.parseLong(fieldValue));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Date":
                    // Dates must follow the pattern year-month-day hour:minute:second. There is no
                    // null fallback, so a bad or null value jumps to the outer catch and leaves
                    // the field unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    setter.invoke(this, sdf.parse(fieldValue));
                    break;
                case "Boolean":
                    try {
                        // Matching ignores case: "sì" and "no" give true and false, and any other
                        // text goes to Boolean.parseBoolean, so "yes" gives false. A null value
                        // throws on toUpperCase and sets null.
                        if( "sì".toUpperCase().equals( fieldValue.toUpperCase() ) ) {
                            setter.invoke(this, true);
                        }
                        else if( "no".toUpperCase().equals( fieldValue.toUpperCase() ) ) {
                            setter.invoke(this, false);
                        }
                        else
                            setter.invoke(this, Boolean.parseBoolean(fieldValue));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                case "Character":
                    try {
                        // Only the first character is kept, so "abc" gives 'a'; an empty or null
                        // string throws and sets null.
                        setter.invoke(this, fieldValue.charAt(0));
                    } catch (Exception ex) {
                        setter.invoke(this, (Object) null);
                    }
                    break;
                // Primitive fields and any other type land here; the exception goes to the catch
                // below and is only printed.
                default:
                    throw new Exception("Invalid type [" + type + "] at column [" + fieldName + "]");
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the value as text through its public getter, or an empty string when the value is
     * null or the field or getter cannot be found. Dates come out through Date.toString, which is
     * not the pattern setField parses.
     */
    public String getFieldValue(String fieldName) {
        String anwser = "";
        try {
            Class<?> currentClass = this.getClass();
            // The result is not kept; the lookup only makes a missing field throw before any
            // getter is called.
            getField(currentClass, fieldName);
            String method = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            Method getter = currentClass.getMethod(method);
            Object object = getter.invoke(this);
            if( object == null )
                anwser = "";
            else
                anwser = String.valueOf(object);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return anwser;
    }

    /**
     * Null-aware equality: two nulls are equal, and one null against a value is not.
     */
    public boolean equalsWithNulls(Object o1, Object o2) {
        if(o1 == o2)
            return true;
        if(o1 == null || o2 == null)
            return false;
        return o1.equals(o2);
    }

    /**
     * Builds a JSON object with one entry per Column field whose value can be written, keyed by
     * the column name rather than the field name.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        Class<?> clazz = this.getClass();
        // Climbs past classes whose binary name contains "$", such as anonymous subclasses, so
        // getters are looked up on the first named class.
        while( clazz.getName().contains("$") ) {
            clazz = clazz.getSuperclass();
        }

        Class<?> currentClass = clazz;
        // Stops before Object and handles the subclass's fields first. Because put replaces, a
        // column name repeated higher in the chain overwrites the lower value.
        while( currentClass.getSuperclass() != null ) {
            for (Field field : currentClass.getDeclaredFields()) {

                try {
                    Column col = field.getAnnotation(Column.class);
                    if (col != null) {

                        // field
                        String fieldName = field.getName();
                        String fieldType = field.getType().getSimpleName();
                        // For "_id" this gives "get_id", since upper-casing does not change the
                        // underscore.
                        String fieldGetter = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                        String fieldKey = col.name();

                        // value
                        Method getter;
                        Object value;
                        try {
                            // The getter is looked up on the named class found above, so it must
                            // be public there or inherited.
                            getter = clazz.getMethod(fieldGetter);
                            value = getter.invoke(this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw new Exception("Unable to perform get method for field [" + fieldName + "]");
                        }

                        // TOJSON
                        if (value instanceof Collection<?>) {
                            // Non gestito
                        } else {
                            // The type name is first turned into a code, and the code then chooses
                            // how the value is written; an unsupported type throws and skips just
                            // this field.
                            int valueType = -1;
                            switch (fieldType) {
                                case "Long":
                                    valueType = 1;
                                    break;
                                case "long":
                                    valueType = 12;
                                    break;
                                case "Integer":
                                    valueType = 0;
                                    break;
                                case "int":
                                    valueType = 13;
                                    break;
                                case "Float":
                                    valueType = 2;
                                    break;
                                case "float":
                                    valueType = 11;
                                    break;
                                case "Double":
                                    valueType = 3;
                                    break;
                                case "double":
                                    valueType = 10;
                                    break;
                                case "Boolean":
                                    valueType = 4;
                                    break;
                                case "boolean":
                                    valueType = 9;
                                    break;
                                case "Char":
                                    valueType = 5;
                                    break;
                                case "char":
                                    valueType = 8;
                                    break;
                                case "String":
                                    valueType = 6;
                                    break;
                                case "Date":
                                    valueType = 7;
                                    break;
                                default:
                                    throw new Exception("Invalid type [" + fieldType + "] at field [" + fieldName + "]");
                            }
                            switch (valueType) {
                                case 0: // Integer
                                case 13: // int
                                    // Null values are left out, so the key is absent rather than
                                    // JSON null.
                                    if (value != null)
                                        json.put(fieldKey, (Integer) value);
                                    break;
                                case 1: // Long
                                case 12: // long
                                    if (value != null)
                                        json.put(fieldKey, (Long) value);
                                    break;
                                case 2: // Float
                                case 11: // float
                                    if (value != null)
                                        json.put(fieldKey, Float.toString((Float) value));
                                    break;
                                case 3: // Double
                                case 10: // double
                                    if (value != null)
                                        json.put(fieldKey, Double.toString((Double) value));
                                    break;
                                case 4: // Boolean
                                case 9: // boolean
                                    // This is put even when the value is null; JSONObject.put with
                                    // a null value removes the key, so a null Boolean is also
                                    // absent.
                                    json.put(fieldKey, (Boolean) value);
                                    break;
                                case 5: // Char
                                case 8: // char
                                    // Throwing here skips only this field, through the per-field
                                    // catch below.
                                    throw new Exception("type char not supported yet");
                                case 6: // String
                                    if (value != null)
                                        json.put(fieldKey, (String) value);
                                    break;
                                case 7: // Date
                                    if (value != null) {
                                        // This is the same pattern setField parses, so dates from
                                        // this JSON can be fed back through setField.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        json.put(fieldKey, sdf.format((Date) value));
                                    }
                                    break;
                                default:
                                    throw new Exception("Invalid type [" + fieldType + "] at field [" + fieldName + "]");
                            }
                        }
                    }
                } catch ( Exception e) {
                    // Exceptions are caught per field, so one bad field does not stop the rest
                    // from being written.
                    e.printStackTrace();
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return json;
    }
    /**
     * Column definition for the id alone; subclasses append their columns after it with a comma.
     */
    public static String SQLGetColumns() {
        return _ID + TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT";
    }

}
