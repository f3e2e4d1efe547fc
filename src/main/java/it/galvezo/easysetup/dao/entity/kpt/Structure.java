/*
 * Models a fixed-layout binary record as an ordered list of typed fields. Each value is kept as a
 * raw long in a map keyed by name, and the values are packed into, or unpacked from, a byte array
 * in field order. Subclasses build the layout through addBaseField, addStructField and
 * addUnionFields, which also add to the byte size; nested structures are flattened into prefixed
 * field names. Typed values enter through setValue, which checks type and range before encoding,
 * and leave through getValue. Raw bytes pass through setValues and getBytes, or through their
 * hex-string forms, which back the persisted bytes column. The layout must exist before values are
 * set or bytes are parsed, because both look fields up by name.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.FieldFormat;
import it.galvezo.easysetup.service.kpt.FieldType;
import it.galvezo.easysetup.service.kpt.SubStruct;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldInvalidException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldMaxSizeException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldSizeException;
import it.galvezo.easysetup.service.kpt.exception.StructureFieldTypeException;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Bit fields are packed least significant bit first within each byte. A bit field that crosses a
 * byte boundary puts its low bits in the free high bits of the current byte and its remaining bits
 * in the low bits of the following bytes; getBytes and setValues walk the fields with the same
 * rule.
 */
public class Structure extends Entity {

    private final String TAG = Structure.class.getSimpleName();
    /**
     * Resolved when the instance is created and used only to build the localized messages carried
     * by the range-check exceptions.
     */
    private final Context ctx = App.getContext();

    /**
     * These names match the Java properties that back each persisted column, so the instrument and
     * bytes columns go through the string-converting getter and setter pairs rather than the raw
     * fields.
     */
    public static final String FIELD_PROFILE_ID = "profileId";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_INSTRUMENT = "instrumentAsString";
    public static final String FIELD_FIRMWARE_VERSION = "firmwareVersion";
    public static final String FIELD_BYTES = "bytesAsString";

    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_INSTRUMENT = "instrument";
    public static final String COLUMN_FIRMWARE_VERSION = "firmware_version";
    public static final String COLUMN_BYTES = "bytes";

    /**
     * Both bounds are exclusive, and checkRange applies them to FLOAT and DOUBLE formats: 99999.9
     * passes, but 100000.0 and -100000.0 are rejected.
     */
    public static final double DOUBLE_RANGE_MIN = -100000.0;
    public static final double DOUBLE_RANGE_MAX = 100000.0;

    // fields
    private ArrayList<Field> fields;
    /**
     * Each entry keeps a template structure, the prefix name and the repeat count passed to
     * addStructField, and getSubStructure finds the entry by that name.
     */
    private ArrayList<SubStruct> subStructs;

    /**
     * The key is the field name for scalars and name_i for element i of an array, byte array or
     * string. Flattened sub-structure members use prefix_i_member. Floats and doubles are stored
     * as their IEEE bit patterns.
     */
    private HashMap<String, Long> values;

    // columns
    @Column(name = COLUMN_PROFILE_ID)
    private Long profileId;
    /**
     * Total byte size of the layout. addBaseField, addStructField and addUnionFields grow it, and
     * getBytes uses it to size the output array.
     */
    @Column(name = COLUMN_SIZE)
    private Integer size;
    private Instrument instrument;
    @Column(name = COLUMN_FIRMWARE_VERSION)
    private String firmwareVersion;
    @Column(name = COLUMN_INSTRUMENT)
    private String instrumentAsString;
    @Column(name = COLUMN_BYTES)
    private String bytesAsString;

    /**
     * getFirmwareVersion reads the mnemonic from here, not from the firmwareVersion string, so
     * this object is what actually determines the reported version.
     */
    private FwInfo fwInfo;

    /**
     * Starts an empty layout with size 0. A null fwInfo is accepted and gives an empty firmware
     * version string.
     */
    public Structure(Instrument instrument, FwInfo fwInfo) {
        fields = new ArrayList<>();
        subStructs = new ArrayList<>();
        values = new HashMap<>();
        size = 0;
        this.instrument = instrument;
        if (fwInfo != null) {
            this.firmwareVersion = fwInfo.getMnemonic();
        } else {
            this.firmwareVersion = "";
        }
        this.fwInfo = fwInfo;
    }

    /**
     * getFields and getSubStructs return new lists, so this copy can add fields without changing
     * the other layout, but the Field and SubStruct objects themselves are shared. The values map
     * is copied, so later edits on either side stay separate.
     */
    public Structure(Structure other) {
        fields = other.getFields();
        subStructs = other.getSubStructs();
        values = new HashMap<>(other.values);

        size = other.getSize();
        instrument = other.getInstrument();
        FwInfo fwInfo = other.getFwInfo();
        if (fwInfo != null) {
            this.firmwareVersion = fwInfo.getMnemonic();
            this.fwInfo = fwInfo.clone();
        } else {
            this.firmwareVersion = "";
            this.fwInfo = null;
        }
    }

    @Override
    public Structure clone() {
        try {
            // Reflection on the runtime class lets a subclass clone into its own type, but every
            // subclass then needs a public (Instrument, FwInfo) constructor, or this path ends in
            // the catch blocks.
            Class structClass = getClass();
            Constructor constructor = structClass.getConstructor(Instrument.class, FwInfo.class);
            Structure ret = (Structure) constructor.newInstance(getInstrument(),
                    fwInfo == null ? null : fwInfo.clone());
            // This overwrites whatever layout the subclass constructor built with a copy of this
            // instance's list, so the clone keeps any fields added after construction and does not
            // count them twice.
            ret.fields = this.getFields();
            ret.subStructs = this.getSubStructs();
            ret.values = new HashMap<>(this.values);
            ret.size = getSize();
            ret.firmwareVersion = getFirmwareVersion();
            return ret;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Reached only when the reflective construction fails; the stack trace is printed and
        // callers receive null.
        return null;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * The caller gets a new list, so adding or removing entries does not change this layout,
     * although the Field objects are the same instances.
     */
    public ArrayList<Field> getFields() {
        return new ArrayList<>(fields);
    }

    public ArrayList<SubStruct> getSubStructs() {
        return new ArrayList<>(subStructs);
    }

    public String getBytesAsString() {
        return getBytesAsString(false);
    }

    /**
     * Serializes the current values through getBytes and renders them as hex; separate is passed
     * through to HexUtil to choose the separated form.
     */
    public String getBytesAsString(boolean separate) {
        byte[] bytes = getBytes();
        String strData = HexUtil.byteArrayToHexString(bytes, separate);
        return strData;
    }

    /**
     * Decodes the hex and unpacks it with setValues. If no fields are defined yet, setValues
     * returns at once and nothing is stored.
     */
    public void setBytesAsString(String bytesAsString) {
        byte[] bytes = HexUtil.hexStringToByteArray(bytesAsString);
        this.setValues(bytes);
    }

    public int getSize() {
        return size;
    }

    // the size is computed from the fields, so the stored value is ignored
    public void setSize(Integer size) {
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public String getInstrumentAsString() {
        return instrument.toString();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no Instrument constant,
     * and leaves the previous instrument unchanged.
     */
    public void setInstrumentAsString(String instrumentAsString) {
        this.instrument = Instrument.valueOf(instrumentAsString);
    }

    /**
     * Derived from fwInfo rather than the firmwareVersion field, so it returns an empty string
     * whenever fwInfo is null.
     */
    public String getFirmwareVersion() {
        if (fwInfo == null)
            return "";
        return fwInfo.getMnemonic();
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        try {
            // If the lookup throws, the exception is printed and fwInfo keeps its previous value,
            // so getFirmwareVersion may still report the old mnemonic although the string field
            // was updated.
            this.fwInfo= FwUtil.getFwInfoFromMnemonic(firmwareVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FwInfo getFwInfo() {
        return fwInfo;
    }

    /**
     * Keeps the mnemonic string in step with the given info; the argument must be non-null because
     * its mnemonic is read straight away.
     */
    public void setFwInfo(FwInfo fwInfo) {
        this.fwInfo = fwInfo;
        this.firmwareVersion = fwInfo.getMnemonic();
    }

    /**
     * No checks are made at this level, so every map passes.
     */
    public void validate(Map<String, Object> toBeSaved) throws StructureFieldInvalidException {
    }

    /**
     * Walks the fields in order and writes each one into an array of getSize() bytes. Missing
     * values come out as 0 because getLongValue defaults them. With no fields at all, the method
     * returns null, which getChecksum handles.
     */
    public byte[] getBytes() {
        if (fields.size() == 0) {
            return null;
        }

        // values to be serialized
        byte[] bytes = new byte[getSize()];

        // Next byte to write. It advances only when a byte is complete or a non-bit value is
        // copied.
        int index = 0;

        // last byte of previous field (if bitfields), otherwise reset to fill bits
        int globalBuf = 0;
        // Count of bits already placed in globalBuf (0 to 7). Bits carried here are written only
        // when a later bit field completes the byte.
        int globalBufPosition = 0;

        // traverse fields sequentially to create data bytes
        FieldType fieldType;
        FieldFormat fieldFormat;
        int fieldSize;
        int byteFieldSize;
        boolean isSigned;
        String fieldName;

        // The order of the list is the wire order, so the order of add calls in a subclass fixes
        // the layout.
        for (Field field : fields) {
            fieldName = field.getName();
            fieldSize = field.getSize();
            fieldType = field.getFieldType();
            fieldFormat = field.getFieldFormat();
            byteFieldSize = fieldType.getSize();
            isSigned = fieldType.isSigned();

            // get values
            if (fieldType == FieldType.BIT) {
                // get bits to be serialized
                int fieldBits = (int) getLongValue(fieldName);
                // Mask of fieldSize ones, for example 7 for a 3-bit field, so that bits above the
                // field width cannot reach neighbouring fields.
                int mask = (int) (Math.pow(2, fieldSize) - 1);
                fieldBits &= mask;

                // Number of bits the byte would hold after this field; it selects between
                // carrying, completing the byte, or spilling into more bytes.
                int leftShiftBits = globalBufPosition + fieldSize;

                // Example: a 3-bit field with value 5 at position 0 gives globalBuf 0b101 and
                // position 3, and nothing is written yet.
                if ((leftShiftBits) < 8) { //field must be used at next iteration
                    globalBuf |= (fieldBits << globalBufPosition);
                    globalBufPosition += fieldSize;
                } else if ((leftShiftBits) == 8) { //field must be written out
                    globalBuf |= (fieldBits << globalBufPosition);

                    // insert bytes in buffer
                    bytes[index] = (byte) globalBuf;
                    // The completed byte is flushed and the buffer reset, so the next bit field
                    // starts at bit 0 of a fresh byte.
                    index++;
                    globalBufPosition = 0;
                    globalBuf = 0;
                } else { //fill globalBuf with remaining bits and write out
                    // fill globalBuf
                    int freeBits = 8 - globalBufPosition;

                    // Only the bits that still fit are taken. Because shift binds more weakly than
                    // minus, they are shifted by 8 - freeBits, which equals the current position.
                    // Example: position 6 with a 4-bit value 0b1011 puts 0b11 into bits 6 and 7.
                    mask = (int) (Math.pow(2, freeBits) - 1);
                    globalBuf |= (fieldBits & mask) << 8 - freeBits;

                    // The bits already placed are removed from the count and from the value, so
                    // the loop below sees only the upper part. In the example, 2 bits of 0b10
                    // remain.
                    fieldSize -= freeBits;
                    globalBufPosition += freeBits;
                    fieldBits = fieldBits >> freeBits;
                    bytes[index] = (byte) globalBuf;
                    index++;

                    // write out the remaining bits
                    globalBuf = 0;
                    globalBufPosition = 0;

                    // Full bytes are written straight away, while a final part of 8 bits or fewer
                    // stays in globalBuf at its low end. In the example, 0b10 waits at position 2
                    // for the next bit field.
                    while (fieldSize > 0) {
                        if (fieldSize <= 8) {
                            // write out bits
                            mask = (int) (Math.pow(2, fieldSize) - 1);
                            // The last part of 8 bits or fewer is left in globalBuf rather than
                            // written, so a following bit field can fill the rest of that byte.
                            globalBuf |= (fieldBits & mask) << globalBufPosition;
                            globalBufPosition += fieldSize;
                            fieldSize -= fieldSize;
                        } else {
                            // write out bytes
                            mask = (0x000000FF);
                            // A full byte from the low end of the value is written, then the value
                            // moves down 8 bits for the next round.
                            globalBuf |= (fieldBits & mask) << globalBufPosition;
                            globalBufPosition += 8;
                            fieldBits = fieldBits >> 8;
                            fieldSize -= 8;
                            bytes[index] = (byte) globalBuf;
                            index++;
                            globalBuf = 0;
                            globalBufPosition = 0;
                        }
                    }
                }
            } else {

                // primitive multivalue field
                String valueName=fieldName;
                // normal multivalue fields
                for (int j = 0; j < fieldSize; j++) {
                    // values
                    if (fieldSize > 1 || fieldFormat == FieldFormat.BYTE_ARRAY || fieldFormat == FieldFormat.ASCII_STRING) //array
                        valueName = fieldName + "_" + j;

                    // Array elements are read from name_j keys, matching how setValue stores byte
                    // arrays and strings, and a scalar uses the plain name.
                    long fieldValueIndex = getLongValue(valueName);
                    // Each element takes exactly the FieldType byte width, so index advances by
                    // width times count, which is the amount addBaseField added to size.
                    byte[] valueBytes = HexUtil.longToByteArray(
                            fieldValueIndex, byteFieldSize);

                    // order the bytes if little endian
                    if (field.getFieldFormat().isLittleEndian())
                        valueBytes = HexUtil.littleEndian(valueBytes);
                    // Bytes are copied in the order given after the optional little-endian step.
                    for (int k = 0; k < valueBytes.length; k++) {
                        bytes[index] = valueBytes[k];
                        index++;
                    }
                }
            }
        }

        return bytes;
    }

    /**
     * Reverses getBytes. It walks the same fields, consumes the same number of bytes and bits, and
     * stores raw longs with no range checks. Elements that cannot be stored are skipped silently,
     * so partly unknown layouts still load what they can.
     */
    public void setValues(byte[] bytes) {
        if (fields.size() == 0) {
            return;
        }

        // starting byte
        int startIndex = 0;
        // Exclusive end of the current read window; startIndex moves forward field by field.
        int endIndex;

        // bit position inside the current byte (if bitfields)
        int globalBufPosition = 0;

        // traverse fields sequentially to read data bytes
        FieldType fieldType;
        FieldFormat fieldFormat;
        int fieldSize;
        int byteFieldSize;
        boolean isSigned;
        String fieldName;

        // Fields must be visited in the order getBytes used, or every later offset shifts.
        for (Field field : fields) {

            fieldName = field.getName();
            fieldSize = field.getSize();
            fieldType = field.getFieldType();
            byteFieldSize = fieldType.getSize();
            fieldFormat = field.getFieldFormat();
            isSigned = fieldType.isSigned();

            // get values
            if (fieldType == FieldType.BIT) {

                // copy bytes
                endIndex = startIndex + byteFieldSize;
                // Only the first byte of this window is used for bit fields; the window length
                // comes from the BIT type's byte width.
                byte[] fieldData = Arrays.copyOfRange(bytes, startIndex, endIndex);

                long value = 0;
                // The byte is sign-extended into the int, so every read below is masked to drop
                // the extra high ones; 0xB5 becomes -75 here, but (-75 >> 0) & 7 still gives 5.
                int fieldBits = fieldData[0];

                // take current bit mask
                int mask = (int) (Math.pow(2, fieldSize) - 1);

                // Same three cases as getBytes: the field ends inside the byte, exactly at its
                // end, or spills into later bytes.
                int leftShiftBits = globalBufPosition + fieldSize;

                // startIndex stays on the same byte, so the next bit field reads from it at the
                // updated position.
                if ((leftShiftBits) < 8) { //if field must be used at next iteration
                    value = (fieldBits >> globalBufPosition) & mask;
                    globalBufPosition += fieldSize;
                    try {
                        setRawValue(fieldName, value, null);
                    } catch (Exception e) {
                        // nothing
                    }
                } else if ((leftShiftBits) == 8) { //field ends with the current byte
                    value = (fieldBits >> globalBufPosition) & mask;
                    globalBufPosition = 0;
                    try {
                        setRawValue(fieldName, value, null);
                    } catch (Exception e) {
                        // nothing
                    }
                    // The byte is finished, so reading moves on to the next one with the position
                    // reset to 0.
                    startIndex++;
                } else { //field continues in the next bytes
                    // Bits still to be read for this field after the current byte's free bits are
                    // taken.
                    int leftShiftBitsNext = fieldSize;
                    // take the free bits of the current byte
                    int freeBits = 8 - globalBufPosition;
                    mask = (int) (Math.pow(2, freeBits) - 1);
                    // The low part of the value comes from the top freeBits of the current byte.
                    // Example: position 6 and a 4-bit field give (b0 >> 6) & 3.
                    value = (fieldBits >> globalBufPosition) & mask;

                    leftShiftBitsNext -= freeBits;
                    int leftShiftBitsAccumulator = 0 + freeBits;
                    // Each round moves to the next byte and ORs its bits in above those already
                    // collected. Continuing the example, (b1 & 3) << 2 completes the 4 bits.
                    while (leftShiftBitsNext > 0) {
                        startIndex++;
                        endIndex = startIndex + byteFieldSize;
                        fieldData = Arrays.copyOfRange(bytes, startIndex, endIndex);
                        fieldBits = fieldData[0];
                        if (leftShiftBitsNext <= 8) {
                            mask = (int) (Math.pow(2, leftShiftBitsNext) - 1);
                            value |= (fieldBits & mask) << leftShiftBitsAccumulator;

                            leftShiftBitsAccumulator += leftShiftBitsNext;
                            // The next bit field starts after the bits this field used in the byte
                            // just read, matching the carry left by getBytes.
                            globalBufPosition = leftShiftBitsNext;

                            leftShiftBitsNext -= leftShiftBitsNext;
                        } else {
                            // 0xFF removes the sign extension before a whole byte is merged into
                            // the value.
                            value |= (fieldBits & 0xFF) << leftShiftBitsAccumulator;
                            leftShiftBitsAccumulator += 8;
                            globalBufPosition = leftShiftBitsNext;

                            leftShiftBitsNext -= 8;
                        }
                    }
                    try {
                        setRawValue(fieldName, value, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Reads fieldSize consecutive elements of byteFieldSize bytes each, applying the
                // same endianness step as getBytes before converting to long.
                for (int i = 0; i < fieldSize; i++) {
                    // read values and set corresponding fields
                    endIndex = startIndex + byteFieldSize;
                    byte[] valueBytes = Arrays.copyOfRange(bytes,
                            startIndex, endIndex);

                    // order the bytes if little endian
                    if (fieldFormat.isLittleEndian())
                        valueBytes = HexUtil.littleEndian(valueBytes);

                    try {
                        // A non-null index makes setRawValue store under name_i, mirroring the
                        // array naming used by getBytes and setValue.
                        Integer ArrayIndex = null;
                        if (fieldSize > 1 || fieldFormat == FieldFormat.BYTE_ARRAY
                                || fieldFormat == FieldFormat.ASCII_STRING) //array
                            ArrayIndex = i;

                        // signed or unsigned cast
                        if (isSigned) {
                            // Signed types keep their sign as a negative long, and unsigned types
                            // are read as non-negative values, as chosen by the FieldType.
                            setRawValue(fieldName, HexUtil.byteArrayToLongSigned(valueBytes),
                                    ArrayIndex);
                        } else {
                            setRawValue(fieldName, HexUtil.byteArrayToLongUnsigned(valueBytes),
                                    ArrayIndex);
                        }
                    } catch (Exception fv1) {
                        // nothing
                    }
                    startIndex = endIndex;
                }
            }
        }
    }

    /**
     * Stores a raw value without validation. The lookup by base name is the only check: it throws
     * for names not in the layout, before anything is stored.
     */
    private void setRawValue(String name, long fieldValue, @Nullable Integer index) throws Exception {
        Field field = getFieldByName(name);
        String fieldName = name;
        if (index != null)
            fieldName += "_" + index.toString();
        values.put(fieldName, new Long(fieldValue));
    }

    /**
     * Validates a typed value against the field's format, its optional MIN_VALUE and MAX_VALUE
     * properties and its type range, then stores its raw long form. The field is looked up by the
     * combined name, and on any rejection an exception is thrown and nothing is stored.
     */
    public void setValue(String name, Object value, @Nullable Integer index) throws Exception {
        // get name and type
        String fieldName = name;
        if (index != null)
            fieldName += "_" + index.toString();

        Field field = getFieldByName(fieldName);
        FieldFormat fieldFormat = field.getFieldFormat();
        FieldType fieldType = field.getFieldType();
        boolean isSigned = fieldType.isSigned();
        int fieldSize = field.getSize();

        // check ranges
        switch (fieldFormat) {
            // FILL fields are padding; any value is accepted and nothing is stored, so they
            // serialize as 0.
            case FILL:
                // nothing to do!
                break;

            case INTEGER: {
                // parse string to Long (if possible)
                // check type: integer for all integers (included char), otherwise direct check
                Long lvalue;
                if (value instanceof String) {
                    try {
                        // Strings are parsed through Integer.valueOf, so text outside the int
                        // range is rejected here as a type error, before any range check.
                        lvalue = new Long(Integer.valueOf((String) value).intValue());
                    } catch (NumberFormatException nfe) {
                        throw new StructureFieldTypeException(fieldName, Integer.class);
                    }
                } else if (value instanceof Integer) {

                    lvalue = new Long((Integer) value);
                } else {
                    throw new StructureFieldTypeException(fieldName, Integer.class);
                }
                // Integer properties range [min, max] (optional)
                checkMinMaxProperties(lvalue, field);
                // signed/unsigned int range
                checkRange(lvalue, fieldName, fieldType);
                // insert value
                values.put(fieldName, new Long(lvalue));
            }
            break;

            case LONG: {
                // parse string to Long (if possible)
                // check type: integer for all integers (included char), otherwise direct check
                Long llvalue;
                // Unlike INTEGER, this branch accepts only String or Long; an Integer argument is
                // rejected as a type error.
                if (value instanceof String) {
                    try {
                        llvalue = new Long(Long.valueOf((String) value).longValue());
                    } catch (NumberFormatException nfe) {
                        throw new StructureFieldTypeException(fieldName, Integer.class);
                    }
                } else if (value instanceof Long) {
                    llvalue = (Long) value;
                } else {
                    throw new StructureFieldTypeException(fieldName, Integer.class);
                }
                // Integer properties range [min, max] (optional)
                checkMinMaxProperties(llvalue, field);
                // signed/unsigned int range
                checkRange(llvalue, fieldName, fieldType);
                // insert value
                values.put(fieldName, new Long(llvalue));
            }
            break;

            case FLOAT: {
                // parse string to Float (if possible)
                Float fvalue;
                if (value instanceof String) {
                    try {
                        fvalue = Float.valueOf((String) value);
                    } catch (NumberFormatException nfe) {
                        throw new StructureFieldTypeException(fieldName, Float.class);
                    }
                } else if (value instanceof Float) {
                    fvalue = (Float) value;
                } else {
                    throw new StructureFieldTypeException(fieldName, Float.class);
                }
                // Float properties range [min, max] (optional)
                checkMinMaxProperties(fvalue, field);
                // absolute float range
                checkRange(fvalue, fieldName);
                // insert value
                int ivalue = Float.floatToIntBits(fvalue);
                // The float's bit pattern is stored as a sign-extended int, and getValue turns the
                // low 32 bits back into a float. For example, 1.0f is stored as 0x3F800000.
                values.put(fieldName, new Long(ivalue));
            }
            break;

            case DOUBLE: {
                // parse string to Double (if possible)
                Double dvalue;
                if (value instanceof String) {
                    try {
                        dvalue = Double.valueOf((String) value);
                    } catch (NumberFormatException nfe) {
                        throw new StructureFieldTypeException(fieldName, Double.class);
                    }
                } else if (value instanceof Double) {
                    dvalue = (Double) value;
                } else {
                    throw new StructureFieldTypeException(fieldName, Double.class);
                }
                // Double properties range [min, max] (optional)
                checkMinMaxProperties(dvalue, field);
                // absolute double range
                checkRange(dvalue, fieldName);
                // insert value
                long lvalue = Double.doubleToLongBits(dvalue);
                // The full 64-bit IEEE pattern is stored, and getValue rebuilds the double with
                // longBitsToDouble.
                values.put(fieldName, new Long(lvalue));
            }
            break;

            case BOOLEAN: {
                if (value instanceof Integer) {
                    Integer ivalue = (Integer) value;
                    // Integers other than 0 and 1 are rejected, so booleans are always stored as 0
                    // or 1.
                    if (ivalue != 0 && ivalue != 1) {
                        throw new StructureFieldTypeException(fieldName, Boolean.class);
                    }
                    values.put(fieldName, new Long(ivalue));
                } else if (value instanceof Boolean) {
                    Long lvalue = (Boolean) value ? new Long(1) : new Long(0);
                    values.put(fieldName, lvalue);
                } else {
                    throw new StructureFieldTypeException(fieldName, Boolean.class);
                }
            }
            break;

            case BYTE_ARRAY: {
                // CHECK FIELD TYPE
                if (!(value instanceof byte[])) {
                    throw new StructureFieldTypeException(fieldName, byte[].class);
                }
                byte[] barray = (byte[]) value;
                // CHECK THE SIZE OF THE ARRAY TO BE CONTAINED
                if (barray.length != fieldSize) {
                    // The array length must equal the field's element count exactly; shorter
                    // arrays are not padded.
                    throw new StructureFieldSizeException(fieldName, barray.length, fieldSize);
                }
                // SCROLL THROUGH ALL FIELDS TO CORRECT STRUCT FIELDNAMES IN A LOOP
                for (int i = 0; i < fieldSize; i++) {
                    // Each byte is stored as a signed long under name_i, and getValue reads them
                    // back with byteValue.
                    String fieldNameWithIndex = fieldName + "_" + i;
                    // INSERT TO MAP
                    values.put(fieldNameWithIndex, new Long(barray[i]));
                }
            }
            break;
            case ASCII_STRING: {
                if (!(value instanceof String)) {
                    throw new StructureFieldTypeException(fieldName, String.class);
                }
                String sValue=(String) value;

                // STRING_LEN limits the text below the field size. When it is absent or larger
                // than the field, the full field size is used as the limit.
                Integer strMaxSize=(Integer)field.getProperty(Field.Property.STRING_LEN);

                /* if we have precise string max length we keep it, if not we consider
                 * for precaution the field size itself
                 */
                if (strMaxSize==null || strMaxSize>fieldSize) // if there is no property (or it is over the field range) we use field size
                    strMaxSize=fieldSize;
                else
                    strMaxSize++; //keep room for null terminator

                // One slot is kept for a terminator. With field size 16 and STRING_LEN 10 the
                // limit becomes 11, so up to 10 characters are accepted; with no property, up to
                // 15 are.
                if (sValue.length() >=strMaxSize)
                    throw new StructureFieldMaxSizeException(fieldName, sValue.length(), strMaxSize-1);

                // All strMaxSize entries are written, so shorter text overwrites any characters
                // left from an earlier longer value in that range.
                byte [] byteArrayValue=HexUtil.stringToByteArray(sValue, strMaxSize);
                for (int i = 0; i < strMaxSize; i++) {
                    String fieldNameWithIndex = fieldName + "_" + i;
                    // INSERT TO MAP
                    values.put(fieldNameWithIndex, new Long(byteArrayValue[i]));
                }
            }
            break;

            default: {
                // Reached for formats without a branch above; nothing is stored.
                throw new Exception("Unmanaged field format " + fieldFormat);
            }
        }
    }

    /**
     * Both bounds are inclusive and either may be absent. The message reports both bounds when
     * both are present, otherwise only the one that was broken.
     */
    private void checkMinMaxProperties(Long lvalue, Field field) throws StructureFieldInvalidException {
        Number minValue = (Number) field.getProperty(Field.Property.MIN_VALUE);
        Number maxValue = (Number) field.getProperty(Field.Property.MAX_VALUE);

        if ((minValue != null) && (maxValue != null)) {
            if (lvalue < minValue.longValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                                minValue.longValue(), maxValue.longValue()));

            if (lvalue > maxValue.longValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                                minValue.longValue(), maxValue.longValue()));

        } else if (minValue != null) {
            if (lvalue < minValue.longValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_integer_value_not_greater_or_equal,
                                minValue.longValue()));

        } else if (maxValue != null) {
            if (lvalue > maxValue.longValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_integer_value_not_less_or_equal,
                                maxValue.longValue()));
        }

    }

    /**
     * The MIN_VALUE and MAX_VALUE properties are read as Double and compared with the float
     * widened to double, so the checks run in double precision.
     */
    private void checkMinMaxProperties(Float fvalue, Field field) throws StructureFieldInvalidException {
        Double minValue = (Double) field.getProperty(Field.Property.MIN_VALUE);
        Double maxValue = (Double) field.getProperty(Field.Property.MAX_VALUE);

        if ((minValue != null) && (maxValue != null)) {
            if (fvalue < minValue.doubleValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_in_range, minValue, maxValue));

            if (fvalue > maxValue.doubleValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_in_range, minValue, maxValue));

        } else if (minValue != null) {
            if (fvalue < minValue.doubleValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_greater_or_equal, minValue));

        } else if (maxValue != null) {
            if (fvalue > maxValue.doubleValue())
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_less_or_equal, maxValue));
        }
    }

    /**
     * Same inclusive min and max rules as the float version, applied to double values.
     */
    private void checkMinMaxProperties(Double fvalue, Field field) throws StructureFieldInvalidException {
        Double minValue = (Double) field.getProperty(Field.Property.MIN_VALUE);
        Double maxValue = (Double) field.getProperty(Field.Property.MAX_VALUE);

        if ((minValue != null) && (maxValue != null)) {
            if (fvalue < minValue)
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_in_range, minValue, maxValue));

            if (fvalue > maxValue)
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_in_range, minValue, maxValue));

        } else if (minValue != null) {
            if (fvalue < minValue)
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_greater_or_equal, minValue));

        } else if (maxValue != null) {
            if (fvalue > maxValue)
                throw new StructureFieldInvalidException(field.getName(),
                        ctx.getString(R.string.exc_kpt_float_value_not_less_or_equal, maxValue));
        }
    }

    /**
     * Rejects any float at or beyond plus or minus DOUBLE_RANGE; this runs after the property
     * checks, so both limits must be met.
     */
    private void checkRange(Float fMinValue, String fieldName) throws Exception {
        if ((fMinValue <= DOUBLE_RANGE_MIN) || (fMinValue >= DOUBLE_RANGE_MAX)) {
            throw new StructureFieldInvalidException(fieldName,
                    ctx.getString(R.string.exc_kpt_float_value_not_in_range,
                            DOUBLE_RANGE_MIN, DOUBLE_RANGE_MAX));
        }
    }

    private void checkRange(Double fMinValue, String fieldName) throws Exception {
        if ((fMinValue <= DOUBLE_RANGE_MIN) || (fMinValue >= DOUBLE_RANGE_MAX)) {
            throw new StructureFieldInvalidException(fieldName,
                    ctx.getString(R.string.exc_kpt_float_value_not_in_range,
                            DOUBLE_RANGE_MIN, DOUBLE_RANGE_MAX));
        }
    }

    /**
     * Derives the legal range from the type's byte width and signedness. Types outside the listed
     * integer types, such as BIT, skip the check.
     */
    private void checkRange(Long lMinValue, String fieldName, FieldType fieldType) throws Exception {
        long min, max;
        long bitsCount;
        int fieldSize = fieldType.getSize();
        switch (fieldType) {
            case S32:
            case S16:
            case S8:
            case U32:
            case U16:
            case U8:
                if (!fieldType.isSigned()) {
                    min = 0;
                    bitsCount = fieldSize * 8;
                    // Unsigned range is 0 to 2^bits - 1. For example, U8 gives 0 to 255 and U32
                    // gives 0 to 4294967295.
                    max = (long) Math.pow(2, bitsCount) - 1;
                } else {
                    bitsCount = fieldSize * 8;
                    // Signed range is -2^(bits-1) to 2^(bits-1) - 1. For example, S16 gives -32768
                    // to 32767.
                    min = -( (long) Math.pow(2, bitsCount) / 2);
                    max = ( (long) Math.pow(2, bitsCount) / 2) - 1;
                }
                // check min and max value
                if ( (lMinValue < min) || (lMinValue > max)) {
                    throw new StructureFieldInvalidException(fieldName,
                            ctx.getString(R.string.exc_kpt_integer_value_not_in_range,
                                    min, max));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a filled sub-structure into this structure's flattened fields named
     * fieldName_index_member. Each value goes through setValue, so the parent's own field checks
     * apply. A null index maps to element 0.
     */
    public void setSubStructValues(String fieldName, Structure subStruct, @Nullable Integer index) throws Exception{
        // gets all name and value's pairs; a missing index is treated as 0
        String fieldNamePrefix = fieldName + "_" + (index == null ? 0 : index) + "_";
        for (Field subStructField : subStruct.getFields()) {
            String name = subStructField.getName();
            Object obj;
            try {
                // getValue throws a NullPointerException when the member has no stored value; that
                // case is treated as absent, and the member is skipped.
                obj = subStruct.getValue(name);
            } catch (NullPointerException e) {
                obj = null;
            }

            // Null results, such as those from FILL members, are skipped, so padding is never
            // written into the parent.
            if (obj != null) {
                // prefix to the field name
                String realName = fieldNamePrefix + name;
                setValue(realName, obj, null);
            }
        }
    }

    /**
     * Returns 0 for names that were never set. getBytes relies on this default, so unset fields
     * serialize as zero bytes.
     */
    public long getLongValue(String name) {
        if (!values.containsKey(name)) {
            return 0;
        }
        return values.get(name);
    }

    public Object getValue(String name) throws Exception {
        return getValue(name, null);
    }

    /**
     * Turns the raw long back into the typed value for the field's format. Scalar formats other
     * than bit-field INTEGER require an element count of 1. A missing stored value ends in a
     * NullPointerException, which setSubStructValues relies on.
     */
    public Object getValue(String name, @Nullable Integer index) throws Exception {
        // get name and type
        String fieldName = name;
        if (index != null)
            fieldName += "_" + index.toString();
        Field field = getFieldByName(fieldName);
        FieldFormat fieldFormat = field.getFieldFormat();
        FieldType fieldType = field.getFieldType();
        boolean isSigned = fieldType.isSigned();
        int fieldSize = field.getSize();

        switch (fieldFormat) {
            case FILL:
                return null;

            case INTEGER:
                // Bit fields may be wider than one element, so INTEGER allows BIT of any size but
                // other integer types only with a single element.
                if (fieldType == FieldType.BIT || fieldSize == 1) {
                    return values.get(fieldName).intValue();
                } else {
                    throw new Exception("Unexpected size " + fieldSize + " for field type  " + fieldType);
                }

            case LONG:
                if (fieldSize == 1) {
                    return values.get(fieldName).longValue();
                } else {
                    throw new Exception("Unexpected size " + fieldSize + " for field type  " + fieldType);
                }

            case FLOAT: {
                if (fieldSize == 1) {
                    // intValue keeps the low 32 bits, undoing the sign extension applied when the
                    // float pattern was stored.
                    int ivalue = values.get(fieldName).intValue();
                    return Float.intBitsToFloat(ivalue);
                } else {
                    throw new Exception("Unexpected size " + fieldSize + " for field type  " + fieldType);
                }
            }

            case DOUBLE: {
                if (fieldSize == 1) {
                    long lvalue = values.get(fieldName).longValue();
                    return Double.longBitsToDouble(lvalue);
                } else {
                    throw new Exception("Unexpected size " + fieldSize + " for field type  " + fieldType);
                }
            }

            case BOOLEAN: {
                if (fieldSize == 1) {
                    boolean ret = (values.get(fieldName).intValue() != 0);
                    return ret;
                } else {
                    throw new Exception("Unexpected size " + fieldSize + " for field type  " + fieldType);
                }
            }

            case BYTE_ARRAY: {

                // Every element from name_0 to name_(size-1) must be present, or the unboxing
                // below throws.
                byte[] byteArray = new byte[fieldSize];
                for (int i = 0; i < fieldSize; i++) {
                    String fieldNameWithIndex = fieldName + "_" + i;
                    byteArray[i] = values.get(fieldNameWithIndex).byteValue();
                }
                return byteArray;
            }

            case ASCII_STRING: {

                String returnStr = "";

                // read until the null terminator or the end of the field
                for (int i = 0; i < fieldSize; i++) {
                    String fieldNameWithIndex = fieldName + "_" + i;
                    // Masking with 0xff maps stored signed bytes to 0 to 255, so each character
                    // comes from its unsigned byte code. Reading stops at the first zero byte or
                    // at the end of the field.
                    int intVal=values.get(fieldNameWithIndex).intValue() & 0xff;
                    if (intVal==0)
                        break;

                    char ch=(char)intVal;
                    String str=Character.toString(ch);
                    returnStr+=str;
                }
                return returnStr;
            }

            default:
                throw new Exception("Unmanaged field format " + fieldFormat);
        }
    }

    /**
     * Linear search by exact name over the flattened list; nested members therefore have to be
     * named with their full prefix_i_member form.
     */
    private Field getFieldByName(String fieldName) throws Exception {
        for (Field field : fields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new Exception("invalid field name " + fieldName + " for structure " +
                getClass().getSimpleName());
    }

    /**
     * Each non-bit field adds element count times type width to size; for example, 4 elements of a
     * 2-byte type add 8 bytes.
     */
    protected void addBaseField(Field field) {
        fields.add(field);
        size += field.getSize() * field.getFieldType().getSize();
    }

    /**
     * Flattens size copies of the source layout into this one, naming members fieldName_i_member,
     * and records the source so getSubStructure can rebuild it. Non-bit members add their bytes
     * directly, while bit members are summed and converted to bytes at the end.
     */
    protected void addStructField(Structure sourceStruct, String fieldName, int size) {
        // substructure reference
        subStructs.add(new SubStruct(sourceStruct, fieldName, size));

        // merge sequential bitfields
        ArrayList<Field> fs = sourceStruct.getFields();

        // Bits are counted across all copies; only the total needs to be a whole number of bytes.
        int bitCount = 0;
        for (int i = 0; i < size; i++) {
            for (Field sourceField : fs) {
                if (sourceField.getFieldType() != FieldType.BIT) {
                    addBaseField(new Field(
                            sourceField.getFieldType(),
                            fieldName + "_" + i + "_" + sourceField.getName(),
                            sourceField.getFieldFormat(),
                            sourceField.getSize()
                    ));
                } else {
                    // Bit fields go straight into the list instead of through addBaseField,
                    // because their width is in bits and is added to size only once the total is
                    // known.
                    Field nf = new Field(
                            FieldType.BIT,
                            fieldName + "_" + i + "_" + sourceField.getName(),
                            sourceField.getFieldFormat(),
                            sourceField.getSize());
                    bitCount += sourceField.getSize();
                    fields.add(nf);
                }
            }
        }
        // Example: two copies of a 3-bit and a 5-bit member give 16 bits and add 2 bytes. A total
        // such as 12 bits only logs an error and adds no bytes for the bits, so size then falls
        // short of the bits getBytes writes.
        if (bitCount % 8 != 0) {
            Log.e(TAG, "invalid union size in substructure " + sourceStruct.getClass().getSimpleName());
            return;
        } else {
            this.size += bitCount / 8;
        }
    }

    protected void addStructField(Structure sourceStruct, String fieldName) {
        addStructField(sourceStruct, fieldName, 1);
    }

    /**
     * Each union definition becomes a BIT field in order; the byte size comes from the union's own
     * getSize, not from summing the bit widths.
     */
    protected void addUnionFields(Union sourceUnion) {
        ArrayList<Union.Def> defs = sourceUnion.getDefs();
        for (Union.Def def : defs) {
            Field field = new Field(
                FieldType.BIT,
                def.getName(),
                def.getFieldFormat(),
                def.getBits());
            fields.add(field);
        }
        this.size += sourceUnion.getSize();
    }

    /**
     * Loads element ind of a nested structure from this structure's flattened values into the
     * template recorded by addStructField, then returns that template. setValue runs again there,
     * so values that fail the template's own checks throw.
     */
    public Structure getSubStructure(String name, @Nullable Integer index) throws Exception {
        int ind=index==null?0:index;
        SubStruct subStruct = getSubStructByName(name);

        Structure structure = subStruct.getStructure();

        ArrayList<Field> subFields = structure.getFields();

        // Element index 0 is used when none is given, matching setSubStructValues.
        String searchStringPrefix=name+"_"+ind+"_";

        for (Field field : subFields) {
            String fieldName = field.getName();

            String searchString=searchStringPrefix+fieldName;

            // Each member must have a stored value here, or getValue throws before the template is
            // fully filled.
            Object value=getValue(searchString);
            structure.setValue(fieldName, value, null);
        }
        return structure;
    }

    private SubStruct getSubStructByName(String fieldName) throws Exception {
        for (SubStruct subStruct : subStructs) {
            if (subStruct.getName().equals(fieldName)) {
                return subStruct;
            }
        }
        throw new Exception("invalid field name: " + fieldName);
    }

    /**
     * Sum of every serialized byte taken as unsigned, with no wrap-around. For example, bytes 0xFF
     * and 0x01 give 256. A layout with no fields gives 0.
     */
    public long getChecksum() {
        long sum = 0;
        byte[] bytes = getBytes();
        if (bytes == null) {
            return sum;
        }
        for (byte b : bytes) {
            sum += HexUtil.byteToLongUnsigned(b);
        }
        return sum;
    }

    /**
     * Two structures match when instrument, firmware info and the full serialized byte image are
     * all equal, so a difference in any stored value counts as a different configuration.
     */
    public boolean sameConfiguration(@Nullable Structure other) {
        if (other == null)
            return false;
        return  equalsWithNulls(this.getInstrumentAsString(), other.getInstrumentAsString()) &&
                equalsWithNulls(this.fwInfo, other.fwInfo) &&
                equalsWithNulls(this.getBytesAsString(), other.getBytesAsString());

    }

    public static String SQLGetColumns() {
        StringBuilder sb = new StringBuilder();
        sb.append(Entity.SQLGetColumns())
                .append(",").append(COLUMN_PROFILE_ID).append(" INTEGER")
                .append(",").append(COLUMN_SIZE).append(" INTEGER")
                .append(",").append(COLUMN_INSTRUMENT).append(" TEXT")
                .append(",").append(COLUMN_FIRMWARE_VERSION).append(" TEXT")
                .append(",").append(COLUMN_BYTES).append(" BLOB")
                ;

        return sb.toString();
    }

}
