/*
 * Models an instrument configuration profile that is stored as a database row and holds a map of
 * Structure objects keyed by ProfileService.AvailableStructs. Each annotated field is stored
 * through a string form (hex id, enum name, firmware mnemonic) that the getters and setters
 * convert to and from the working fields idInstrument, instrument and fwInfo. The connection
 * constructor copies state from an InstrumentConnection and then calls setEmptyStructs, which
 * needs instrument and fwInfo already set because it chooses and builds structures from them.
 * clone deep-copies fwInfo and every structure, sameConfiguration compares instrument, firmware
 * and structure contents, and equals compares only _id.
 */
package it.galvezo.easysetup.dao.entity.kpt;

import android.util.Log;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.annotation.Column;
import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.Entity;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.service.kpt.Field;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;

public class Profile extends Entity {
    /**
     * The simple class name is "Profile", so the table is KPT_Profile.
     */
    public static final String TABLE_NAME = "KPT_" + Profile.class.getSimpleName();

    public static final String COLUMN_ON_INSTRUMENT = "on_instrument";
    public static final String COLUMN_INSTRUMENT = "instrument";
    public static final String COLUMN_INSTRUMENT_ID = "instrument_id";
    public static final String COLUMN_FIRMWARE_VERSION = "firmware_version";
    public static final String COLUMN_CREATION_DATE = "creation_date";
    public static final String COLUMN_CREATED_BY = "created_by";
    public static final String COLUMN_UPDATE_DATE = "update_date";
    public static final String COLUMN_TO_INSTRUMENT_DATE = "to_instrument_date";
    public static final String COLUMN_NAME = "name";

    public static final String FIELD_ON_INSTRUMENT = "onInstrument";
    public static final String FIELD_INSTRUMENT = "instrumentAsString";
    public static final String FIELD_INSTRUMENT_ID = "idInstrumentAsString";
    public static final String FIELD_FIRMWARE_VERSION = "firmwareVersion";
    public static final String FIELD_CREATION_DATE = "creationDate";
    public static final String FIELD_CREATED_BY = "createdBy";
    public static final String FIELD_UPDATE_DATE = "updateDate";
    public static final String FIELD_TO_INSTRUMENT_DATE = "toInstrumentDate";
    public static final String FIELD_NAME = "name";

    /**
     * Built during class initialisation by calling SQLGetColumns; this works because the COLUMN_
     * constants it concatenates are compile-time constants.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + SQLGetColumns() + ");";
    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Stored in an INTEGER column; left null by the no-argument constructor and set to true only
     * by the connection constructor.
     */
    @Column(name = COLUMN_ON_INSTRUMENT)
    private Boolean onInstrument;

    @Column(name = COLUMN_INSTRUMENT)
    private String instrumentAsString;

    /**
     * getIdInstrumentAsString exposes the hex form of idInstrument, and setIdInstrumentAsString
     * parses hex back into idInstrument.
     */
    @Column(name = COLUMN_INSTRUMENT_ID)
    private String idInstrumentAsString;
    /**
     * Raw instrument identifier bytes, six zero bytes by default.
     */
    private byte[] idInstrument;
    private Instrument instrument;

    /**
     * Mnemonic text kept alongside fwInfo: setFirmwareVersion parses it into fwInfo and setFwInfo
     * rewrites it from fwInfo, but getFirmwareVersion reads fwInfo rather than this field.
     */
    @Column(name = COLUMN_FIRMWARE_VERSION)
    private String firmwareVersion;
    private FwInfo fwInfo;

    @Column(name = COLUMN_CREATION_DATE)
    private Date creationDate;

    @Column(name = COLUMN_CREATED_BY)
    private Long createdBy;

    @Column(name = COLUMN_UPDATE_DATE)
    private Date updateDate;

    @Column(name = COLUMN_TO_INSTRUMENT_DATE)
    private Date toInstrumentDate;

    @Column(name = COLUMN_NAME)
    private String name;

    /**
     * At most one Structure per struct kind; filled by setEmptyStructs, setStructure or
     * setStructures.
     */
    private HashMap<ProfileService.AvailableStructs, Structure> structures;

    /**
     * Defaults used by clone before it overwrites every field; fwInfo stays null and the structure
     * map empty, so setStructure would fail until fwInfo is set.
     */
    public Profile() {
        idInstrument = new byte[]{0,0,0,0,0,0};
        instrument = Instrument.GENERIC;
        firmwareVersion = "";
        fwInfo = null;
        creationDate = null;
        createdBy = null;
        updateDate = null;
        toInstrumentDate = null;
        name = "";
        structures = new HashMap<>();
    }

    /**
     * The same FwInfo object from the connection is kept, not a copy, and createdBy, creationDate
     * and updateDate stay null while toInstrumentDate records the moment of creation.
     */
    public Profile(final InstrumentConnection conn, String name) {
        final Date now = new Date();

        idInstrument = conn.getIdInstrument();
        instrument = conn.getInstrument();
        onInstrument = true;
        firmwareVersion = conn.getFwInfo().getMnemonic();
        fwInfo = conn.getFwInfo();
        creationDate = null;
        updateDate = null;
        toInstrumentDate = now;
        this.name = name;

        // Must run last, after instrument and fwInfo are assigned, because it selects and
        // constructs structures from them.
        setEmptyStructs();
    }

    /**
     * Replaces the map with a new instance, so a map previously returned by getStructures is no
     * longer the profile's. For each struct that ProfileService lists for this instrument and
     * firmware, the structure class from its get operation is created through its (Instrument,
     * FwInfo) constructor; a failure is printed and that struct is left out, and getStructure then
     * throws for it.
     */
    public void setEmptyStructs() {
        structures = new HashMap<>();

        for(ProfileService.AvailableStructs availableStruct : ProfileService.getStructuresByFwVersion(instrument, fwInfo)) {
            Class clazz = availableStruct.getOperationGet().getStructureClass();

            try {
                Constructor cons = clazz.getConstructor(Instrument.class, FwInfo.class);
                Object o = cons.newInstance(instrument, fwInfo);
                Structure str = (Structure) o;

                structures.put(availableStruct, str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares the idInstrument array and the Date objects with the original, but gives the copy its
     * own FwInfo and its own clone of each Structure; keys are shared since they are reused as is.
     */
    @Override public Profile clone() {
        Profile ret = new Profile();

        ret._id = this._id;

        ret.idInstrument = this.idInstrument;

        ret.instrument = this.instrument;
        ret.onInstrument = this.onInstrument;
        // With no fwInfo the copy's firmwareVersion becomes "" whatever the original's field held.
        if(this.fwInfo != null) {
            ret.firmwareVersion = this.fwInfo.getMnemonic();
            ret.fwInfo = fwInfo.clone();
        } else {
            ret.firmwareVersion = "";
            ret.fwInfo = null;
        }
        ret.creationDate = this.creationDate;
        ret.createdBy = this.createdBy;
        ret.updateDate = this.updateDate;
        ret.toInstrumentDate = this.toInstrumentDate;
        ret.name = this.name;

        HashMap<ProfileService.AvailableStructs, Structure> clone_data = new HashMap<>();
        for(HashMap.Entry<ProfileService.AvailableStructs, Structure> entry : structures.entrySet()) {
            clone_data.put(entry.getKey(), entry.getValue().clone());
        }
        // setStructures clears the new profile's own empty map and copies the entries in, keeping
        // that map instance.
        ret.setStructures(clone_data);

        return ret;
    }

    public byte[] getIdInstrument() {
        return idInstrument;
    }

    public void setIdInstrument(byte[] idInstrument) {
        this.idInstrument = idInstrument;
    }

    public String getIdInstrumentAsString() {
        return HexUtil.byteArrayToHexString(idInstrument, false);
    }

    public void setIdInstrumentAsString(String idInstrument) {
        this.idInstrument = HexUtil.hexStringToByteArray(idInstrument);
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Enum.valueOf throws for a name that is not an Instrument constant and for null.
     */
    public void setInstrumentAsString(String instrument) {
        this.instrument = Instrument.valueOf(instrument);
    }

    public String getInstrumentAsString() {
        return instrument.toString();
    }

    public Boolean getOnInstrument() {
        return onInstrument;
    }

    public void setOnInstrument(Boolean onInstrument) {
        this.onInstrument = onInstrument;
    }

    /**
     * Derived from fwInfo, so it returns "" when fwInfo is null even if a mnemonic was stored with
     * setFirmwareVersion.
     */
    public String getFirmwareVersion() {
        if(fwInfo == null) {
            return "";
        }

        return this.fwInfo.getMnemonic();
    }

    /**
     * If parsing fails the exception is only printed and fwInfo keeps its previous value, so this
     * field and fwInfo can then disagree.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;

        try {
            this.fwInfo = FwUtil.getFwInfoFromMnemonic(firmwareVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FwInfo getFwInfo() {
        return fwInfo;
    }

    /**
     * fwInfo must not be null, because its mnemonic is read right away.
     */
    public void setFwInfo(final FwInfo fwInfo) {
        this.fwInfo = fwInfo;
        this.firmwareVersion = fwInfo.getMnemonic();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getToInstrumentDate() {
        return toInstrumentDate;
    }

    public void setToInstrumentDate(Date toInstrumentDate) {
        this.toInstrumentDate = toInstrumentDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Throws when the kind has no entry, which can happen when setEmptyStructs failed to build it
     * or it was never set.
     */
    public Structure getStructure(final ProfileService.AvailableStructs struct) throws Exception {
        if(!structures.containsKey(struct)) {
            throw new Exception("AvailableStruct " + struct + " not found");
        }

        return structures.get(struct);
    }

    /**
     * Stamps the structure with this profile's current _id, its own copy of fwInfo and the
     * instrument before storing it, replacing any entry for the same kind; fwInfo must be
     * non-null, and a profile without an _id yet passes on that missing id.
     */
    public void setStructure(ProfileService.AvailableStructs availableStructs, Structure structure) {
        structure.setProfileId(_id);
        structure.setFwInfo(fwInfo.clone());
        structure.setInstrument(instrument);
        structures.put(availableStructs, structure);
    }

    /**
     * Returns the live map, so changes made through it change the profile.
     */
    public HashMap<ProfileService.AvailableStructs, Structure> getStructures() {
        return structures;
    }

    /**
     * The map is cleared before copying, so passing the map returned by getStructures would leave
     * the profile with no structures.
     */
    public void setStructures(HashMap<ProfileService.AvailableStructs, Structure> clone_data) {
        this.structures.clear();
        this.structures.putAll(clone_data);
    }

    /**
     * Returns false for null, for a different instrument name or firmware, for any structure that
     * differs, and when the other profile lacks one of this profile's structures, since
     * getStructure then throws and the catch returns false.
     */
    public boolean sameConfiguration(@Nullable  final Profile other) {
        if(other == null) return false;

        boolean allGood = equalsWithNulls(
                this.getInstrumentAsString(),
                other.getInstrumentAsString()
        );
        allGood = allGood && equalsWithNulls(
                this.fwInfo,
                other.fwInfo
        );
        if(allGood == false) return false;

        // Only this profile's keys are walked, so structures present only in the other profile do
        // not affect the result.
        for(HashMap.Entry<ProfileService.AvailableStructs, Structure> entry : this.getStructures().entrySet()) {
            ProfileService.AvailableStructs str_key = entry.getKey();

            try {
                Structure src = this.getStructure(str_key);
                Structure dest = other.getStructure(str_key);

                // On the first differing structure, both byte dumps and every field whose string
                // value differs are logged before returning false.
                if(src.sameConfiguration(dest) == false) {
                    Log.d("---C-O-N-F-R-O-N-T-O---", "Struct name: " + str_key);
                    Log.d("---C-O-N-F-R-O-N-T-O---", "THS: " + src.getBytesAsString(true));
                    Log.d("---C-O-N-F-R-O-N-T-O---", "OTH: " + dest.getBytesAsString(true));
                    for(Field field : src.getFields()) {
                        try {
                            // A field whose value cannot be read or is null lands in the catch
                            // below and is logged as a comparison error without stopping the loop.
                            String srcVal =  src.getValue(field.getName()).toString();
                            String dstVal = dest.getValue(field.getName()).toString();

                            if(srcVal.equals(dstVal) == false) {
                                Log.d("---C-O-N-F-R-O-N-T-O---", field.getName() + " " + srcVal + " <-> " + dstVal + " *********************");
                            }

                        } catch (Exception e) {
                            Log.d("---C-O-N-F-R-O-N-T-O---",  field.getName() + " ERRORE confronto ******************");
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Logs a semicolon-separated header and then one row per field of each structure: struct kind,
     * field name, format, size and type.
     */
    public void printDebug() {
        Log.d("#STRUCT#", "TO-BE-DELETED;Struct;Field;Java type;Len;C Type");
        for(HashMap.Entry<ProfileService.AvailableStructs, Structure> entry : this.getStructures().entrySet()) {
            ProfileService.AvailableStructs str_key = entry.getKey();

            try {
                Structure src = this.getStructure(str_key);
                for(Field field : src.getFields()) {
                    try {
                        // getSize is first called inside this inner try, so a failure for these
                        // two formats is logged with the field name; the later call on the row
                        // line is outside it, so a throw there ends the rows for that structure.
                        switch (field.getFieldFormat()) {
                            case ASCII_STRING:
                                field.getSize();
                                break;
                            case BYTE_ARRAY:
                                field.getSize();
                                break;
                        }
                    } catch(Exception e) {
                        Log.d("#STRUCT#", field.getName() + " ERRORE ");
                        e.printStackTrace();
                    }

                    Log.d("#STRUCT#", ";" + str_key + ";" + field.getName() + ";" + field.getFieldFormat() + ";" + field.getSize() + ";" + field.getFieldType());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Profiles are equal only by _id, whatever their content; sameConfiguration compares content.
     */
    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof Profile)) return false;

        Profile other = (Profile) obj;

        // equal if id is same!
        return equalsWithNulls(this._id, other._id);
    }

    /**
     * Entity's base columns come first, then the profile columns with their SQLite types: booleans
     * as INTEGER and dates as TEXT.
     */
    public static String SQLGetColumns() {
        return Entity.SQLGetColumns() + "," +
                COLUMN_INSTRUMENT_ID + " TEXT," +
                COLUMN_INSTRUMENT + " TEXT," +
                COLUMN_ON_INSTRUMENT + " INTEGER," +
                COLUMN_FIRMWARE_VERSION + " TEXT," +
                COLUMN_CREATION_DATE + " TEXT," +
                COLUMN_CREATED_BY + " INTEGER," +
                COLUMN_UPDATE_DATE + " TEXT," +
                COLUMN_TO_INSTRUMENT_DATE + " TEXT," +
                COLUMN_NAME + " TEXT";
    }
}
