/*
 * Keeps a single shared record of the current instrument link: address, port and mode, identity,
 * firmware info, the profile read from the device, and a set of warning flags derived from that
 * profile. The object is created lazily by getInstance and reused afterwards. setFwInfo,
 * setCaseOpen and setCurrentProfile (through setFwInfo) all rerun checkProfile. checkProfile
 * recomputes the modem, firmware, pressure and calibration checks from the current profile, then
 * rebuilds the notification list. Clock checks are separate: setDateAtConnection records the
 * instrument time against the phone time, and getCalculatedInstrumentDate extrapolates it
 * afterwards.
 */
package it.galvezo.easysetup.service.kpt;

import android.util.Log;

import it.galvezo.easysetup.dao.bean.kpt.FwInfo;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemInfo;
import it.galvezo.easysetup.dao.bean.kpt.NotificationInfo;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.AnalogCalibrationStruct;
import it.galvezo.easysetup.dao.entity.kpt.structures.HwCfgStruct;
import it.galvezo.easysetup.dao.enumeration.Instrument;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemFwVersion;
import it.galvezo.easysetup.service.kpt.connection.wifi.WiFiConnection;
import it.galvezo.easysetup.util.HexUtil;
import it.galvezo.easysetup.util.kpt.FwAppModemUtil;
import it.galvezo.easysetup.util.kpt.FwFunctionAvailabilityUtil;
import it.galvezo.easysetup.util.kpt.FwUtil;
import it.galvezo.easysetup.util.kpt.NotificationUtil;

import java.util.ArrayList;
import java.util.Date;

public class InstrumentConnection {

    /**
     * The address and port can be overridden through the system properties instrument.address and
     * instrument.port; they are read once, when the class loads, and only feed the instance that
     * getInstance creates.
     */
    public static final String DEFAULT_ADDRESS = System.getProperty("instrument.address", "192.168.4.1");
    public static final int DEFAULT_PORT = Integer.getInteger("instrument.port", 9000);
    public static final WiFiConnection.ConnectionMode DEFAULT_CONNECTION_MODE = WiFiConnection.ConnectionMode.UDP;
    /**
     * Created on the first getInstance call; every later caller shares this object and its state.
     */
    private static InstrumentConnection instance = null;
    private boolean connected;
    private String address;
    private int port;
    private WiFiConnection.ConnectionMode connectionMode;
    private byte[] idInstrument;
    private String ssid;
    private Instrument instrument;
    private FwInfo fwInfo;
    /**
     * Apart from dateError and caseOpen, which are set directly, these flags are written only by
     * checkProfile and keep their previous value if it fails before reaching them.
     */
    private boolean dateError = false;
    private boolean locationError = false;
    private boolean modemProfileError = false;
    private boolean pressureSensorCfgError = false;
    private boolean analogCalibrationError = false;
    private boolean caseOpen = false;
    private boolean modemFwUnsupportedError = false;
    private boolean modemAppIncompatibleError = false;
    private boolean modemFwAvailableUpdates = false;
    private ArrayList<ModemAppUpdate> modemAppAvailableUpdateList = new ArrayList<>();
    private ArrayList<FwUpdate> fwAvailableUpdateList = new ArrayList<>();
    private ArrayList<NotificationInfo> notificationInfoList = new ArrayList<>();
    /**
     * Both counts are rebuilt together with notificationInfoList: notificationCount equals the
     * list size, and hiddenNotificationCount counts the entries marked hidden.
     */
    private int notificationCount = 0;
    private int hiddenNotificationCount = 0;
    private Profile instrumentProfile;
    /**
     * The profile that checkProfile analyses; instrumentProfile is kept alongside it, and
     * updateReadStructure writes to both.
     */
    private Profile currentProfile;
    private FactoryConfig.WifiModuleType wifiModuleType;
    /**
     * Instrument clock value reported at connection time, paired with mSynchTime, the phone time
     * when it was recorded.
     */
    private Date mStartTime;
    private Date mSynchTime;

    private InstrumentConnection(String address, int port, WiFiConnection.ConnectionMode connectionMode) {
        connected = false;
        this.address = address;
        this.port = port;
        this.connectionMode = connectionMode;
        this.instrumentProfile = null;
        this.currentProfile = null;
        // The module type starts as UNKNOWN until setWifiModuleType is called.
        this.wifiModuleType = FactoryConfig.WifiModuleType.UNKNOWN;
    }

    public static InstrumentConnection getInstance() {

        if (instance == null) {
            instance = new InstrumentConnection(DEFAULT_ADDRESS, DEFAULT_PORT, DEFAULT_CONNECTION_MODE);
        }

        return instance;
    }

    /**
     * Clears the link state, SSID and instrumentProfile, but keeps currentProfile, fwInfo and
     * every derived flag until they are overwritten.
     */
    public void disconnect() {
        this.connected = false;
        this.ssid = "";
        this.instrumentProfile = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public WiFiConnection.ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(WiFiConnection.ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public byte[] getIdInstrument() {
        return idInstrument;
    }

    public void setIdInstrument(byte[] idInstrument) {
        this.idInstrument = idInstrument;
    }

    /**
     * Hex text of the raw identifier bytes, built by HexUtil; idInstrument must already be set.
     */
    public String getIdInstrumentAsString() {
        return HexUtil.byteArrayToHexString(idInstrument, false);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public FwInfo getFwInfo() {
        return fwInfo;
    }

    /**
     * fwInfo is stored before checkProfile runs, because checkProfile reads its firmware version.
     */
    public void setFwInfo(FwInfo fwInfo) {
        this.fwInfo = fwInfo;
        this.checkProfile();
    }

    public boolean isDateError() {
        return dateError;
    }

    public void setDateError(boolean dateError) {
        this.dateError = dateError;
    }

    public boolean isLocationError() {
        return locationError;
    }

    public boolean isModemProfileError() {
        return modemProfileError;
    }

    public boolean isPressureSensorCfgError() {
        return pressureSensorCfgError;
    }

    public boolean isAnalogCalibrationError() {
        return analogCalibrationError;
    }

    public boolean isCaseOpen() {
        return caseOpen;
    }

    /**
     * caseOpen is stored before checkProfile so that the rebuilt notification list sees the new
     * value.
     */
    public void setCaseOpen(boolean caseOpen) {
        this.caseOpen = caseOpen;
        this.checkProfile();
    }

    public boolean isModemFwUnsupportedError() {
        return modemFwUnsupportedError;
    }

    public boolean isModemAppIncompatibleError() {
        return modemAppIncompatibleError;
    }

    /**
     * Requires fwInfo to be set, otherwise this throws NullPointerException; the same applies to
     * isReleasedFw.
     */
    public boolean isDeprecatedFw() {
        return this.fwInfo.isDeprecated();
    }

    public boolean isReleasedFw() {
        return this.fwInfo.isReleased();
    }

    public boolean areNewModemFwVersionsAvailable() {
        return modemFwAvailableUpdates;
    }

    public ArrayList<ModemAppUpdate> getModemAppAvailableUpdateList() {
        return modemAppAvailableUpdateList;
    }

    public ArrayList<FwUpdate> getFwAvailableUpdateList() {
        return fwAvailableUpdateList;
    }

    public ArrayList<NotificationInfo> getNotificationInfoList() {
        return this.notificationInfoList;
    }

    public int getNotificationCount() {
        return this.notificationCount;
    }

    public int getHiddenNotificationCount() {
        return this.hiddenNotificationCount;
    }

    public Profile getInstrumentProfile() {
        return instrumentProfile;
    }

    public void setInstrumentProfile(Profile instrumentProfile) {
        this.instrumentProfile = instrumentProfile;
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * currentProfile is assigned first, so the checkProfile triggered through setFwInfo analyses
     * the new profile. A null profile is stored without rerunning any checks.
     */
    public void setCurrentProfile(Profile currentProfile) {
        this.currentProfile = currentProfile;

        if (currentProfile != null) {
            this.instrument = currentProfile.getInstrument();
            this.setFwInfo(currentProfile.getFwInfo());
        }
    }

    public FactoryConfig.WifiModuleType getWifiModuleType() {
        return wifiModuleType;
    }

    public void setWifiModuleType(FactoryConfig.WifiModuleType wifiModuleType) {
        Log.d("MALEDIZIONE", "Set Wi-Fi module: " + wifiModuleType.getLabel());
        this.wifiModuleType = wifiModuleType;
    }

    /**
     * Writes the freshly read structure into both profiles so they stay in step; both must be
     * non-null.
     */
    public void updateReadStructure(ProfileService.AvailableStructs type, Structure structure) {
        this.getCurrentProfile().setStructure(type, structure);
        this.getInstrumentProfile().setStructure(type, structure);
    }

    /**
     * If currentProfile is null, or a lookup throws, the outer catch prints the error and skips
     * the remaining flag updates. The notification list is still rebuilt from whatever flags are
     * current.
     */
    public void checkProfile() {

        AnalogCalibrationStruct analogCalibration = null;

        try {
            // Fetched first but evaluated last: if the calibration structure is missing, the
            // NullPointerException at the end comes after the modem, firmware and pressure flags
            // are already updated.
            analogCalibration = (AnalogCalibrationStruct) this.currentProfile.getStructure(ProfileService.AvailableStructs.CFG_CAL_ANALOG);

            FactoryConfig userFactoryConfig = new FactoryConfig(currentProfile);

            this.modemProfileError = userFactoryConfig.getRequiresSetModemProfile();


            final ModemInfo modemInfo = FwAppModemUtil.getFromProfile(currentProfile);
            final ModemFwVersion modemFwVersion = modemInfo.getModemFwVersion();
            final ModemAppVersion modemAppVersion = modemInfo.getModemAppVersion();
            final FwVersion fwVersion = fwInfo.getFwVersion();

            // Modem
            if ( FwFunctionAvailabilityUtil.supportsModemAppVersion(this.currentProfile) == true) {
                // Modem FW
                if ( modemFwVersion == null ) {
                    // A null modem firmware version is taken as unsupported firmware, and no modem
                    // firmware updates are offered for it.
                    this.modemFwUnsupportedError = true;
                    this.modemFwAvailableUpdates = false;
                } else {
                    this.modemFwUnsupportedError = false;
                    this.modemFwAvailableUpdates = FwAppModemUtil.isModemFwUpdatable(modemFwVersion);
                }

                // Modem Fw and modem App compatibility check
                final boolean areModemFwModemAppCompatible = FwAppModemUtil.areModemFwModemAppCompatible(modemInfo.getModemFwVersion(), modemInfo.getModemAppVersion());

                // Modem App
                final boolean isModemAppCompatible = FwUtil.isModemAppCompatible(fwVersion, modemAppVersion);
                // The modem app is flagged when either check fails: modem firmware against modem
                // app, or main firmware against modem app.
                this.modemAppIncompatibleError = !areModemFwModemAppCompatible || !isModemAppCompatible;
                this.modemAppAvailableUpdateList = FwAppModemUtil.getModemAppUpdateList(fwVersion, modemAppVersion);
            } else {
                this.modemFwUnsupportedError = false;
                this.modemAppIncompatibleError = false;
                this.modemFwAvailableUpdates = false;
                // Without modem-app support, every modem flag is cleared and the update list is
                // replaced with an empty one.
                this.modemAppAvailableUpdateList = new ArrayList<ModemAppUpdate>();
            }

            // FW
            this.fwAvailableUpdateList = FwUtil.getFwUpdateList(fwVersion, modemAppVersion);

            // PRESSURE TYPE
            final FactoryConfig factoryConfig = new FactoryConfig(this.currentProfile);
            if ( factoryConfig.hasPressure()) {
                if ( FwFunctionAvailabilityUtil.supportsPressureTypeInHWStruct(this.currentProfile)){
                    // Any exception while mapping the full scale, reading CFG_HW or reading
                    // DCT_TYPE counts as a mismatch, so the flag becomes true.
                    try {
                        // Compare the pressure full scale from the factory config with the one inside the device
                        final TypePressureSensor profileTypePressureSensor = TypePressureSensor.getFromFullScale(factoryConfig.getPressureFullScale() );
                        final int fwPressureType = profileTypePressureSensor.getFwIndex();
                        final HwCfgStruct hwCfg = (HwCfgStruct) this.currentProfile.getStructure(ProfileService.AvailableStructs.CFG_HW);
                        final int hwPressureType = (int)hwCfg.getValue("DCT_TYPE");
                        // The full scale from the factory config is mapped to its firmware index
                        // and compared with the DCT_TYPE stored in the hardware structure; for
                        // example, index 3 against DCT_TYPE 2 sets the error.
                        this.pressureSensorCfgError = ( fwPressureType != hwPressureType );
                    } catch (Exception e) {
                        this.pressureSensorCfgError = true;
                    }
                } else {
                    this.pressureSensorCfgError = false;
                }
            } else {
                this.pressureSensorCfgError = false;
            }

            this.analogCalibrationError = (!analogCalibration.isCalibrated());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NotificationUtil receives this object, so the flags above have to be final before this
        // call.
        this.notificationInfoList = NotificationUtil.getNotifications(this);
        this.notificationCount = 0;
        this.hiddenNotificationCount = 0;
        for(NotificationInfo notificationInfo : this.notificationInfoList){
            this.notificationCount++;
            if (notificationInfo.isHidden() == true) {
                this.hiddenNotificationCount++;
            }
        }
    }

    /**
     * date is the instrument clock at connection. If it differs from the phone time by more than
     * 300000 ms the date error is set; for example, a gap of 360000 ms sets it and a gap of 240000
     * ms does not.
     */
    public void setDateAtConnection(Date date) {
        this.mStartTime = date;
        this.mSynchTime = new Date();
        int tollerance = 1000 * 60 * 5; // limite di tolleranza di 5 minuti in millisecondi
        setDateError(Math.abs(mStartTime.getTime() - mSynchTime.getTime()) > tollerance);
    }

    /**
     * Adds the time elapsed since the sync to the instrument start time. For example, 120000 ms
     * after setDateAtConnection the result is mStartTime plus 120000 ms. Throws if
     * setDateAtConnection was never called.
     */
    public Date getCalculatedInstrumentDate() throws Exception {
        long msElapsed = 0;
        Date currentTime = new Date();
        if (mSynchTime !=null){
            msElapsed = currentTime.getTime() - mSynchTime.getTime();
            return new Date(mStartTime.getTime() + msElapsed);
        } else {
            Exception e = new Exception("Data non sincronizzata");
            throw e;
        }
    }
}
