/*
 * Manages stored Profile records and decides which configuration structures a device profile
 * carries. The AvailableStructs enum pairs each structure with its get and set Operation and
 * optional timeouts. getStructuresByFwVersion picks an ordered list of those structures from the
 * instrument and firmware info. The CRUD hooks tie a profile to its structures: after a read, each
 * structure is loaded through a StructureService keyed by the profile id, and after a persist or
 * merge, each structure is stamped with that id and saved. getList and getSummaryList query at
 * most 30 profiles, newest update first, optionally filtered by instrument and firmware version.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.ProfileSummary;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.service.CRUDService;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides methods to manage {@link it.galvezo.easysetup.dao.entity.kpt.Profile}.
 */
public class ProfileService extends CRUDService {

    /**
     * Binds the base CRUD logic to the Profile entity class, which getList and getSummaryList
     * later hand to entityManager.fromCursor.
     */
    public ProfileService(Context context) {
        super(context, Profile.class);
    }

    /**
     * Lets a subclass reuse the profile hooks and queries with another entity class; getList still
     * casts each mapped row to Profile.
     */
    protected ProfileService(Context context, Class entityClazz) {
        super(context, entityClazz);
    }

    /**
     * Each configuration structure a profile can hold, with the Operation used to read it from the
     * device and the one used to write it. A null timeout means none was given for that direction;
     * only CFG_HW sets one, 5000 for the set operation and none for the get.
     */
    public enum AvailableStructs {
        CFG_ALARMS(Operation.GET_CFG_ALLARMI, Operation.SET_CFG_ALLARMI),
        CFG_ANALOG(Operation.MSG_GET_CFG_ANALOG, Operation.MSG_SET_CFG_ANALOG),
        CFG_CAL_ANALOG(Operation.MSG_GET_CAL_ANALOG, Operation.MSG_SET_CAL_ANALOG),
        CFG_DIGITAL_COUNTER(Operation.MSG_GET_CFG_DIG_CNT, Operation.MSG_SET_CFG_DIG_CNT),
        CFG_DIGITAL_MODAL(Operation.MSG_GET_CFG_DIG_MOD, Operation.MSG_SET_CFG_DIG_MOD),
        CFG_GENERAL(Operation.MSG_GET_CFG_GENERALI, Operation.MSG_SET_CFG_GENERALI),
        CFG_GPRS(Operation.MSG_GET_CFG_GPRS, Operation.MSG_SET_CFG_GPRS),
        CFG_HW(Operation.GET_CFG_HW, Operation.SET_CFG_HW, null, 5000),
        CFG_HW_FACTORY(Operation.MSG_GET_HW_FACTORY, Operation.MSG_SET_HW_FACTORY),
        CFG_LONG_MQTT_USER(Operation.MSG_GET_LONG_USER, Operation.MSG_SET_LONG_USER),
        CFG_LONG_MQTT_PWD(Operation.MSG_GET_LONG_PWD, Operation.MSG_SET_LONG_PWD),
        CFG_MODBUS(Operation.MSG_GET_CFG_MODBUS, Operation.MSG_SET_CFG_MODBUS),
        CFG_MQTT(Operation.MSG_GET_CFG_MQTT, Operation.MSG_SET_CFG_MQTT),
        CFG_NTP(Operation.MSG_GET_CFG_NTP, Operation.MSG_SET_CFG_NTP),
        CFG_PROBE(Operation.MSG_GET_CFG_PROBE, Operation.MSG_SET_CFG_PROBE),
        CFG_RS485_KDO(Operation.MSG_GET_KDO, Operation.MSG_SET_KDO),
        CFG_SENSOR(Operation.GET_CFG_SENSOR, Operation.SET_CFG_SENSOR),
        CFG_SIM(Operation.MSG_GET_CFG_SIM, Operation.MSG_SET_CFG_SIM),
        CFG_VARLOG(Operation.GET_CFG_VARLOG, Operation.SET_CFG_VARLOG);

        private Operation operationGet;
        private Operation operationSet;
        private Integer timeoutGet;
        private Integer timeoutSet;

        /**
         * Shorthand for structures with no timeout given in either direction.
         */
        AvailableStructs(Operation operationGet, Operation operationSet) {
            this(operationGet, operationSet, null, null);
        }

        AvailableStructs(Operation operationGet, Operation operationSet,
                         @Nullable Integer timeoutGet, @Nullable Integer timeoutSet) {
            this.operationGet = operationGet;
            this.operationSet = operationSet;
            this.timeoutGet = timeoutGet;
            this.timeoutSet = timeoutSet;
        }

        public Operation getOperationGet() {
            return operationGet;
        }

        public Operation getOperationSet() {
            return operationSet;
        }

        public Integer getTimeoutGet() {
            return timeoutGet;
        }

        public Integer getTimeoutSet() {
            return timeoutSet;
        }
    }

    /**
     * It indicates whether the FW version of the profile (associated with its instrument) is digital-coupled.
     *
     * @param profile
     * @return <code>true</code> if the version of the FW is digital-coupled, <code>false</code> otherwise
     */
    @Deprecated
    public boolean isVersionDigitalCoupled(Profile profile) {
        // True only for a BJONG flow instrument at or above BJN_FLOW_V1R1_1_0_1, or a BJONG
        // standard instrument at or above BJN_STND_V1R1_1_0_1; every other instrument yields
        // false. The instrument must be non-null, while the fw info is consulted only for those
        // two types because of short-circuit evaluation.
        Instrument instrument = profile.getInstrument();
        FwInfo fwInfo = profile.getFwInfo();

        boolean isBjongFlow = instrument.isBjongFlow();
        boolean isBjongStnd = instrument.isBjongStnd();

        return isBjongFlow && fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_1)
                || isBjongStnd && fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_1);
    }

    /**
     * Builds a list of structures available for a certain instrument and fw version.
     *
     * @param instrument The instrument
     * @param fwInfo The fw info bean. Must not be <code>null</code>
     * @return a non-<code>null</code> list of structures
     */
    public static ArrayList<AvailableStructs> getStructuresByFwVersion(Instrument instrument, FwInfo fwInfo) {
        // The returned order is the insertion order below, and each branch adds each structure at
        // most once. An instrument with no case here gets an empty list, since the switch has no
        // default.
        ArrayList<AvailableStructs> structures = new ArrayList<>();

        switch (instrument) {
            case BJONG_FLOW:
                // Firmware before BJN_FLOW_V1R1_1_1_0 gets no MQTT structures. CFG_HW goes first
                // from BJN_FLOW_V1R1_1_0_4 on and last before it. The two checks are
                // complementary, so CFG_HW is added exactly once and only its position changes.
                if (fwInfo != null && fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_1_0)) {
                    // before FW 1.1.0
                    if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_0_4))
                        structures.add(AvailableStructs.CFG_HW);

                    structures.add(AvailableStructs.CFG_ALARMS);
                    structures.add(AvailableStructs.CFG_ANALOG);
                    structures.add(AvailableStructs.CFG_CAL_ANALOG);
                    structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                    structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                    structures.add(AvailableStructs.CFG_GENERAL);
                    structures.add(AvailableStructs.CFG_GPRS);
                    structures.add(AvailableStructs.CFG_HW_FACTORY);
                    structures.add(AvailableStructs.CFG_RS485_KDO);
                    structures.add(AvailableStructs.CFG_SENSOR);
                    structures.add(AvailableStructs.CFG_SIM);
                    structures.add(AvailableStructs.CFG_NTP);
                    structures.add(AvailableStructs.CFG_VARLOG);

                    if (fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_0_4))
                        structures.add(AvailableStructs.CFG_HW);

                    break;
                }

                // Reached for firmware at or after BJN_FLOW_V1R1_1_1_0. The same first-or-last
                // placement of CFG_HW applies here, with BJN_FLOW_V1R1_1_2_0 as the threshold.
                if (fwInfo.isAtLeast(FwVersion.BJN_FLOW_V1R1_1_2_0))
                    structures.add(AvailableStructs.CFG_HW);

                structures.add(AvailableStructs.CFG_ALARMS);
                structures.add(AvailableStructs.CFG_ANALOG);
                structures.add(AvailableStructs.CFG_CAL_ANALOG);
                structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                structures.add(AvailableStructs.CFG_GENERAL);
                structures.add(AvailableStructs.CFG_GPRS);
                structures.add(AvailableStructs.CFG_HW_FACTORY);
                structures.add(AvailableStructs.CFG_MQTT);
                // The long MQTT user and password structures follow CFG_MQTT only when
                // FwFunctionAvailabilityUtil reports support for this instrument and firmware.
                if (FwFunctionAvailabilityUtil.supportsMqttLongParameters(instrument, fwInfo)) {
                    structures.add(AvailableStructs.CFG_LONG_MQTT_USER);
                    structures.add(AvailableStructs.CFG_LONG_MQTT_PWD);
                }
                structures.add(AvailableStructs.CFG_RS485_KDO);
                structures.add(AvailableStructs.CFG_SENSOR);
                structures.add(AvailableStructs.CFG_SIM);
                structures.add(AvailableStructs.CFG_NTP);
                structures.add(AvailableStructs.CFG_VARLOG);

                // Example: firmware between BJN_FLOW_V1R1_1_1_0 and BJN_FLOW_V1R1_1_2_0 skips the
                // first CFG_HW add and reaches this line, so CFG_HW ends the list after
                // CFG_VARLOG.
                if (fwInfo.isPriorThan(FwVersion.BJN_FLOW_V1R1_1_2_0))
                     structures.add(AvailableStructs.CFG_HW);
                break;

            case BJONG_STND:
                // Standard firmware before BJN_STND_V1R1_1_1_0 carries CFG_MODBUS in place of the
                // flow model's CFG_RS485_KDO and CFG_SENSOR, and has no MQTT. CFG_HW again goes
                // first from BJN_STND_V1R1_1_0_4 on and last before it.
                if (fwInfo != null && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_1_0)) {
                    // before FW 1.1.0
                    if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_0_4))
                        structures.add(AvailableStructs.CFG_HW);

                    structures.add(AvailableStructs.CFG_ALARMS);
                    structures.add(AvailableStructs.CFG_ANALOG);
                    structures.add(AvailableStructs.CFG_CAL_ANALOG);
                    structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                    structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                    structures.add(AvailableStructs.CFG_GENERAL);
                    structures.add(AvailableStructs.CFG_GPRS);
                    structures.add(AvailableStructs.CFG_HW_FACTORY);
                    structures.add(AvailableStructs.CFG_MODBUS);
                    structures.add(AvailableStructs.CFG_SIM);
                    structures.add(AvailableStructs.CFG_NTP);
                    structures.add(AvailableStructs.CFG_VARLOG);

                    if (fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_0_4))
                        structures.add(AvailableStructs.CFG_HW);
                    break;
                }

                // Only firmware from BJN_STND_V1R1_1_1_0 up to, but not including,
                // BJN_STND_V1R1_1_3_9 reaches this branch. It adds CFG_MQTT and moves CFG_HW to
                // the front from BJN_STND_V1R1_1_2_0 on.
                if (fwInfo != null && fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_3_9)) {
                    // before FW 1.3.9
                    if (fwInfo.isAtLeast(FwVersion.BJN_STND_V1R1_1_2_0))
                        structures.add(AvailableStructs.CFG_HW);

                    structures.add(AvailableStructs.CFG_ALARMS);
                    structures.add(AvailableStructs.CFG_ANALOG);
                    structures.add(AvailableStructs.CFG_CAL_ANALOG);
                    structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                    structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                    structures.add(AvailableStructs.CFG_GENERAL);
                    structures.add(AvailableStructs.CFG_GPRS);
                    structures.add(AvailableStructs.CFG_HW_FACTORY);
                    structures.add(AvailableStructs.CFG_MODBUS);
                    structures.add(AvailableStructs.CFG_MQTT);
                    structures.add(AvailableStructs.CFG_SIM);
                    structures.add(AvailableStructs.CFG_NTP);
                    structures.add(AvailableStructs.CFG_VARLOG);

                    if (fwInfo.isPriorThan(FwVersion.BJN_STND_V1R1_1_2_0))
                        structures.add(AvailableStructs.CFG_HW);
                    break;
                }

                // Reached from BJN_STND_V1R1_1_3_9 on, and also when fwInfo is null, since both
                // checks above then fail. CFG_HW is always first here, and CFG_PROBE plus the
                // optional long MQTT structures join the list.
                structures.add(AvailableStructs.CFG_HW);
                structures.add(AvailableStructs.CFG_ALARMS);
                structures.add(AvailableStructs.CFG_ANALOG);
                structures.add(AvailableStructs.CFG_CAL_ANALOG);
                structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                structures.add(AvailableStructs.CFG_GENERAL);
                structures.add(AvailableStructs.CFG_GPRS);
                structures.add(AvailableStructs.CFG_HW_FACTORY);
                structures.add(AvailableStructs.CFG_MODBUS);
                structures.add(AvailableStructs.CFG_MQTT);
                if (FwFunctionAvailabilityUtil.supportsMqttLongParameters(instrument, fwInfo)) {
                    structures.add(AvailableStructs.CFG_LONG_MQTT_USER);
                    structures.add(AvailableStructs.CFG_LONG_MQTT_PWD);
                }
                structures.add(AvailableStructs.CFG_PROBE);
                structures.add(AvailableStructs.CFG_SIM);
                structures.add(AvailableStructs.CFG_NTP);
                structures.add(AvailableStructs.CFG_VARLOG);
                break;

            case KAPTOR_MINI:
            case KAPTOR_MINI_FLOW:
                // Both mini models share one set of lists, and a null fwInfo fails both version
                // checks, so it gets the newest list. Before MKP_FLOW_V1R1__1_2_1 there is no
                // CFG_NTP. In all three mini lists CFG_HW sits in the middle rather than at either
                // end.
                if (fwInfo != null && fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_2_1)) {
                    // before FW 1.2.1
                    structures.add(AvailableStructs.CFG_ALARMS);
                    structures.add(AvailableStructs.CFG_ANALOG);
                    structures.add(AvailableStructs.CFG_CAL_ANALOG);
                    structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                    structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                    structures.add(AvailableStructs.CFG_HW_FACTORY);
                    structures.add(AvailableStructs.CFG_GENERAL);
                    structures.add(AvailableStructs.CFG_GPRS);
                    structures.add(AvailableStructs.CFG_HW);
                    structures.add(AvailableStructs.CFG_SENSOR);
                    structures.add(AvailableStructs.CFG_SIM);
                    structures.add(AvailableStructs.CFG_VARLOG);

                    break;
                }

                // From MKP_FLOW_V1R1__1_2_1 up to MKP_FLOW_V1R1__1_3_0, the list gains CFG_NTP
                // before CFG_VARLOG.
                if (fwInfo != null && fwInfo.isPriorThan(FwVersion.MKP_FLOW_V1R1__1_3_0)) {
                    // before FW 1.3.0
                    structures.add(AvailableStructs.CFG_ALARMS);
                    structures.add(AvailableStructs.CFG_ANALOG);
                    structures.add(AvailableStructs.CFG_CAL_ANALOG);
                    structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                    structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                    structures.add(AvailableStructs.CFG_HW_FACTORY);
                    structures.add(AvailableStructs.CFG_GENERAL);
                    structures.add(AvailableStructs.CFG_GPRS);
                    structures.add(AvailableStructs.CFG_HW);
                    structures.add(AvailableStructs.CFG_SENSOR);
                    structures.add(AvailableStructs.CFG_SIM);
                    structures.add(AvailableStructs.CFG_NTP);
                    structures.add(AvailableStructs.CFG_VARLOG);
                    break;
                }

                // From MKP_FLOW_V1R1__1_3_0 on, and for a null fwInfo, CFG_RS485_KDO is added
                // right after CFG_HW.
                structures.add(AvailableStructs.CFG_ALARMS);
                structures.add(AvailableStructs.CFG_ANALOG);
                structures.add(AvailableStructs.CFG_CAL_ANALOG);
                structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                structures.add(AvailableStructs.CFG_HW_FACTORY);
                structures.add(AvailableStructs.CFG_GENERAL);
                structures.add(AvailableStructs.CFG_GPRS);
                structures.add(AvailableStructs.CFG_HW);
                structures.add(AvailableStructs.CFG_RS485_KDO);
                structures.add(AvailableStructs.CFG_SENSOR);
                structures.add(AvailableStructs.CFG_SIM);
                structures.add(AvailableStructs.CFG_NTP);
                structures.add(AvailableStructs.CFG_VARLOG);
                break;

            // The fw info is not consulted for this model; it always gets the same thirteen
            // structures.
            case KAPTOR_MINI_STND:
                structures.add(AvailableStructs.CFG_ALARMS);
                structures.add(AvailableStructs.CFG_ANALOG);
                structures.add(AvailableStructs.CFG_CAL_ANALOG);
                structures.add(AvailableStructs.CFG_DIGITAL_COUNTER);
                structures.add(AvailableStructs.CFG_DIGITAL_MODAL);
                structures.add(AvailableStructs.CFG_GENERAL);
                structures.add(AvailableStructs.CFG_GPRS);
                structures.add(AvailableStructs.CFG_HW);
                structures.add(AvailableStructs.CFG_HW_FACTORY);
                structures.add(AvailableStructs.CFG_MODBUS);
                structures.add(AvailableStructs.CFG_SIM);
                structures.add(AvailableStructs.CFG_NTP);
                structures.add(AvailableStructs.CFG_VARLOG);
        }

        return structures;
    }

    /**
     * Builds a list of structures readable for a certain instrument and fw version.
     *
     * @param instrument The instrument
     * @param fwInfo The fw info bean
     * @return a non-<code>null</code> list of readable structures
     */
    public static ArrayList<AvailableStructs> getReadableStructuresByFwVersion(Instrument instrument, FwInfo fwInfo) {
        // Every available structure is also readable, so this only delegates; the caller receives
        // a new list it may change.
        return getStructuresByFwVersion(instrument, fwInfo);
    }

    /**
     * Builds a list of structures writeable for a certain instrument and fw version.
     *
     * @param instrument The instrument
     * @param fwInfo The fw info bean
     * @return a non-<code>null</code> list of writeable structures
     */
    public static ArrayList<AvailableStructs> getWritableStructuresByFwVersion(Instrument instrument, FwInfo fwInfo) {
        // getStructuresByFwVersion builds a new list on each call, so the removal below leaves
        // other callers' lists untouched. Example: for KAPTOR_MINI_STND the thirteen structures
        // become twelve, in the same order.
        ArrayList<AvailableStructs> structures = getStructuresByFwVersion(instrument, fwInfo);

        // the analog calibration is never written
        structures.remove(AvailableStructs.CFG_CAL_ANALOG);

        return structures;
    }

    @Override
    public void afterRead(Object entity, Map<String, Object> arg) throws Exception {
        // setEmptyStructs runs first because the loop walks whatever entries the structure map
        // holds afterwards. It uses each entry's runtime class to choose the table that
        // StructureService reads.
        Profile profile = (Profile) entity;

        profile.setEmptyStructs();
        for (Map.Entry<AvailableStructs, Structure> entry : profile.getStructures().entrySet()) {
            AvailableStructs availableStruct = entry.getKey();
            Structure availableStructInstance = entry.getValue();

            StructureService structureService = new StructureService(mContext, availableStructInstance.getClass());

            // A failure for one structure is printed and skipped, so the remaining structures
            // still load and the failed entry keeps its current value. A null from
            // getStructureByProfile, meaning no single matching row, is stored as well.
            try {
                Structure structureRetrieved = structureService.getStructureByProfile(profile);

                profile.setStructure(availableStruct, structureRetrieved);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void beforePersist(Object entity, Map<String, Object> arg) throws Exception {
        // Creation and update dates come from one getNow call, so a new profile starts with
        // identical values.
        Date now = entityManager.getNow();

        Profile profile = (Profile) entity;
        profile.setCreationDate(now);
        profile.setUpdateDate(now);
    }

    @Override
    public void afterPersist(Object entity, Map<String, Object> arg) throws Exception {
        // Structures are saved only after the profile itself, because saveStructs copies the
        // profile's id into each one.
        saveStructs(entity);
    }

    @Override
    public void beforeMerge(Object entity, Map<String, Object> arg) throws Exception {
        // Only the update date changes on merge; the creation date set at persist is left as it
        // was.
        Date now = entityManager.getNow();

        Profile profile = (Profile) entity;
        profile.setUpdateDate(now);
    }

    @Override
    public void afterMerge(Object entity, Map<String, Object> arg) throws Exception {
        saveStructs(entity);
    }

    /**
     * Saves all the structures of the profile.
     *
     * @param entity
     */
    private void saveStructs(Object entity) {
        // Each structure gets the profile's id before saving, and StructureService.save uses that
        // id to find an existing row to reuse. A failing save is printed and the loop moves on, so
        // no exception from it reaches the caller and some structures may stay unsaved.
        Profile profile = (Profile) entity;
        for (Structure s : profile.getStructures().values()) {
            s.setProfileId(profile.get_id());

            StructureService structureService = new StructureService(mContext, s.getClass());

            try {
                structureService.save(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removal and validation add nothing here; this service does not itself remove structure rows
     * when a profile is removed.
     */
    @Override
    public void checkRemovable(Object entity, Map<String, Object> arg) throws Exception {}

    @Override
    public void beforeRemove(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void afterRemove(Object entity, Map<String, Object> arg) throws Exception {

    }

    @Override
    public void validate(Object entity, int operation, Map<String, Object> arg) throws Exception {

    }

    public ArrayList<Profile> getList(@Nullable String instrumentId, @Nullable String firmwareVersion) {
        ArrayList<Profile> list = new ArrayList<>();

        SQLiteDatabase db = entityManager.getReadableDatabase();

        String table = Profile.TABLE_NAME;

        String[] selectionArgs;
        // The base clause "1" lets each filter be appended the same way with AND. Example:
        // instrumentId "A" with a null firmwareVersion gives "1 AND instrument_id=?" with
        // arguments ["A"]. With neither filter, the selection and arguments become null and every
        // row qualifies.
        String selection = "1";
        ArrayList<String> selectionList = new ArrayList<>();

        if (instrumentId != null) {
            selection += " AND instrument_id=?";
            selectionList.add(instrumentId);
        }

        if (firmwareVersion != null) {
            selection += " AND firmware_version=?";
            selectionList.add(firmwareVersion);
        }

        if (selectionList.size() > 0) {
            selectionArgs = selectionList.toArray(new String[selectionList.size()]);
        } else {
            selection = null;
            selectionArgs = null;
        }

        String groupBy = null;
        String having = null;
        // At most 30 profiles are returned, most recently updated first.
        String orderBy = "update_date DESC";
        String limit = "30";

        Cursor cursor = db.query(table, null, selection, selectionArgs, groupBy, having, orderBy, limit);

        while (cursor.moveToNext()) {
            // Each row is mapped to a Profile and then given its structures through afterRead. If
            // that throws, the error is printed and the profile is still listed.
            Profile profile = (Profile) entityManager.fromCursor(entityClass, cursor);

            try {
                afterRead(profile, new HashMap<String, Object>());
            } catch (Exception e) {
                e.printStackTrace();
            }

            list.add(profile);
        }

        cursor.close();

        return list;
    }

    /**
     * Same query, filters and limit as getList, but rows become ProfileSummary objects without
     * calling afterRead, so no structure tables are read.
     */
    public ArrayList<ProfileSummary> getSummaryList(@Nullable String instrumentId, @Nullable String firmwareVersion) {
        ArrayList<ProfileSummary> list = new ArrayList<>();

        SQLiteDatabase db = entityManager.getReadableDatabase();

        String table = Profile.TABLE_NAME;

        String[] selectionArgs;
        String selection = "1";
        ArrayList<String> selectionList = new ArrayList<>();

        if (instrumentId != null) {
            selection += " AND instrument_id=?";
            selectionList.add(instrumentId);
        }

        if (firmwareVersion != null) {
            selection += " AND firmware_version=?";
            selectionList.add(firmwareVersion);
        }

        if (selectionList.size() > 0) {
            selectionArgs = selectionList.toArray(new String[selectionList.size()]);
        } else {
            selection = null;
            selectionArgs = null;
        }

        String groupBy = null;
        String having = null;
        String orderBy = "update_date DESC";
        String limit = "30";

        Cursor cursor = db.query(table, null, selection, selectionArgs, groupBy, having, orderBy, limit);

        while (cursor.moveToNext()) {
            Profile profile = (Profile) entityManager.fromCursor(entityClass, cursor);

            list.add(new ProfileSummary(profile));
        }

        cursor.close();

        return list;
    }

    public ArrayList<ProfileSummary> getSummaryList() {
        return getSummaryList(null, null);
    }

    public ArrayList<Profile> getList() {
        return getList(null, null);
    }

    @Override
    public Object save(Object entity) throws Exception {
        return save(entity, new HashMap<String, Object>());
    }

}
