package it.galvezo.easysetup.service.kpt;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.HardwareFeaturesData;
import it.galvezo.easysetup.dao.bean.kpt.SoftwareUpgradeData;
import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Arrays;

/**
 * Factory hardware settings decoded from the 32-byte DATA value of the CFG_HW_FACTORY structure.
 * Byte 0 is the hardware revision, byte 1 the feature flags, byte 2 the AUX bits, byte 3 the
 * pressure full scale, byte 4 the battery type, byte 5 the modem, radio and antenna, and byte 6
 * the WiFi module.
 */
public class FactoryConfig {
	
	public static int AUX12_EVENTS = 1;
	public static int AUX12_RELAY = 0;
	public static int AUX34_EVENTS = 1;
	public static int AUX34_RELAY = 0;

	private static FactoryConfig instance;
	
	/**
	 * getAvailableVersionRevision returns this array itself, so a caller that writes to it changes
	 * it for this instance.
	 */
	private final int[] availableVersionRevision = new int[]{11};
	//Device features
    private int hwVersionRevision;
    /**
     * Some flags share a bit in byte 1: aux12 with RS485, aux34 with digitals, and relay with
     * events.
     */
    private boolean hasPowerSupply, hasRS485, hasAux12, hasAnalogs, hasDigitals, hasAux34, hasRele, hasEvents;
    
    //AUX12	configuration
    private int aux12Setting;
    private int aux34Setting;
    
    //PRESSIONE
    private int pressureFullScale;
    
    //BATTERY type selection
    private int batteryType;
    
    //CONNESSIONE PARAMETERS
    private int modemType;
    private int radioModuleType;
    private int antennaType;
    private WifiModuleType wifiModuleType;
    private boolean requiresSetModemProfile;
    
	private int auxDipConfig;


    
    private SoftwareUpgradeData softwareUpgradeData;
    private HardwareFeaturesData hardwareFeaturesData;
    

	/**
	 * Reads the profile that InstrumentConnection holds when it is called.
	 */
	@Deprecated
    private FactoryConfig(){
		Profile profile = InstrumentConnection.getInstance().getCurrentProfile();
		try {
			FactoryStruct factoryStruct = (FactoryStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
			byte[] data = (byte[]) factoryStruct.getValue("DATA");
			fromByteDataToValues(data);
		} catch (Exception f) {
			// dati di fabbrica non leggibili: valori di blocco non programmato
			fromByteDataToValues(unprogrammedData());
		}
    }
	
	/**
	 * If decoding throws, every field takes the value decoded from an unprogrammed block.
	 */
	public FactoryConfig(Profile profile){
		try {	
				FactoryStruct factoryStruct = (FactoryStruct) profile.getStructure(ProfileService.AvailableStructs.CFG_HW_FACTORY);
				byte[] data = (byte[]) factoryStruct.getValue("DATA");
				fromByteDataToValues(data);
			} catch (Exception f) {
				// dati di fabbrica non leggibili: valori di blocco non programmato
				fromByteDataToValues(unprogrammedData());
			}
		
	}
	
	public FactoryConfig(FactoryStruct factoryStruct){
		try {	
				byte[] data = (byte[]) factoryStruct.getValue("DATA");
				fromByteDataToValues(data);
			} catch (Exception f) {
				// dati di fabbrica non leggibili: valori di blocco non programmato
				fromByteDataToValues(unprogrammedData());
			}
		
	}

	private static byte[] unprogrammedData() {
		byte[] data = new byte[32];
		data[0] = (byte) 0xFF;
		return data;
	}

	/**
	 * Caches the instance built from the profile that is current at the first call. Later profile
	 * changes are not seen until getNewInstance.
	 */
	@Deprecated
	public static FactoryConfig getInstance(){
		if(instance == null)
			instance = new FactoryConfig();
		return instance;
	}

	/**
	 * Drops the cached instance and builds a new one from the current profile.
	 */
	@Deprecated
	public static FactoryConfig getNewInstance(){
		instance = null;
		return getInstance();
	}
 

	
	/**
	 * Expects at least 26 bytes. Shorter input throws on byteData[25] or on the copies, and the
	 * constructors catch that.
	 */
	private void fromByteDataToValues(byte[] byteData) {

		// A first byte of 0xFF means the block is not programmed. Every field then gets its
		// fallback, and battery type falls back to 1.
		boolean available = ((int) HexUtil.byteToLongUnsigned(byteData[0]) == 0xFF) ? false : true;
		
		//DEVICE FEATURES
		if(available) {
			hwVersionRevision = (int) HexUtil.byteToLongUnsigned(byteData[0]);
		} else {
			hwVersionRevision = 0;
		}
		if(available) {
	    	byte features = byteData[1];
	    	hasPowerSupply = ((features >> 7) & 0x01) == 1;
	    	// Both flags of a pair come from one bit, so they always decode equal.
	    	hasAux12 = hasRS485 = ((features >> 6) & 0x01) == 1;
	    	hasAnalogs = ((features >> 5) & 0x01) == 1;
	    	hasDigitals = hasAux34 = ((features >> 4) & 0x01) == 1;
	    	hasEvents = hasRele = ((features >> 3) & 0x01) == 1;
		} else {
			hasPowerSupply = hasAux12 = hasRS485 = hasAnalogs = hasDigitals = hasAux34 = hasEvents = hasRele = false;
		}
    	
    	//AUX12	configuration
		if(available) {
			byte aux1234 = byteData[2];
	    	aux12Setting = (aux1234 >> 7) & 0x01;
	    	aux34Setting = (aux1234 >> 6) & 0x01;
	    	auxDipConfig = (aux1234 >> 5) & 0x01;
		} else {
			aux12Setting = aux34Setting = auxDipConfig = 0;
		}
    	    	
    	//PRESSIONE
		if(available) {
			// The byte is signed, so stored values 0x80-0xFF decode as -128..-1, which hasPressure
			// treats as no pressure.
			pressureFullScale = byteData[3]; 
		} else {
			pressureFullScale = 0;
		}

    	//BATTERY type selection
		if(available) {
			// Only 0..6 are accepted, and any other value becomes type 1. The signed byte keeps
			// 0x80-0xFF out of range.
			if(byteData[4] >= 0 && byteData[4] < FactoryStruct.BATTERY_TYPES){
				batteryType = byteData[4];
			} else {
				batteryType = 1;
			}
		} else{
			batteryType = 1;
		}
    	//CONNESSIONE PARAMETERS
		if(available) {
			// Byte 5 packs modem into bits 7-5, radio into bits 4-2 and antenna into bits 1-0. For
			// example, 0x65 gives modem 3, radio 1, antenna 1.
			modemType = (byteData[5] & 0xE0) >> 5;
			radioModuleType = (byteData[5] & 0x1C) >> 2; 
			antennaType = (byteData[5] & 0x03);
		} else {
			modemType = 0;
			radioModuleType = 0; 
			antennaType = 0;			
		}
	    //WiFi
		if(available) {
			// Ids that match no constant decode as UNKNOWN.
			wifiModuleType = WifiModuleType.getById((int) byteData[6]);
		} else {
			wifiModuleType = WifiModuleType.UNKNOWN;
		}	    	
	    //hardwareFeatures
		hardwareFeaturesData = new HardwareFeaturesData(Arrays.copyOfRange(byteData, 9, 16));
		
		// Bytes 9-15 and 26-31 are copied into the data objects even when the block is
		// unavailable. Only bit 7 of byte 25 is read here.
		if(available) {
			requiresSetModemProfile = ((byteData[25] >> 7) & 0x01) == 1 ? true : false;
		}else {
			requiresSetModemProfile = false;
		}
     	//softwareUpgradeData
	    softwareUpgradeData = new SoftwareUpgradeData( Arrays.copyOfRange(byteData, 26, 32));
	    
		
	}
	
	/**
	 * Returns "Not setted yet" when the revision encodes as 0xFF. Otherwise it returns
	 * dash-separated fields. Revision 11, features 0xC8, aux 0x80, pressure 5, battery 1, byte 5
	 * 0x65 and WiFi 2 give "11-11001-100-05-1-3-1-1-2".
	 */
	@Override
	public String toString(){
		String text = "";
		byte[] data = fromValuesToByteData();
		boolean available = false;
		available = ((int) HexUtil.byteToLongUnsigned(data[0]) == 0xFF) ? false : true; // modulo disponibile
    	if(available) text = "" + ((int) HexUtil.byteToLongUnsigned(data[0]));
    	else return "Not setted yet";
    	text += "-";
    	byte features = data[1];
    	// Only feature bits 7..3 are printed, most significant first.
    	for(int i = 7; i >= 3; i--){
    		text += ((features >> i) & 0x01);
    	}
    	text += "-";
    	
    	//AUX12	configuration
    	byte aux1234 = data[2];
    	for(int i = 7; i >= 5; i--){
    		text += ((aux1234 >> i) & 0x01);
    	}
    	text += "-";
    	
    	//PRESSIONE
		text += (data[3] < 10 ? "0" : "") + (data[3]);
    	text += "-";
    	text += data[4];
    	text += "-";

    	//CONNESSIONE PARAMETERS
		text += (data[5] & 0xE0) >> 5;
    	text += "-";
		text += (data[5] & 0x1C) >> 2;
    	text += "-";
		text += (data[5] & 0x03);
    	text += "-";
		text += data[6];

		return text;
	}
	
	/**
	 * Needs wifiModuleType, hardwareFeaturesData and softwareUpgradeData to be non-null, with
	 * toBytes giving at least 7 and 6 bytes. Bytes 7-8 and 16-24 stay zero. A revision of 255
	 * encodes as 0xFF and reads back as unavailable.
	 */
	public byte[] fromValuesToByteData() {
		byte[] byteData = new byte[32];
		for(int i = 0; i < byteData.length; i++){
			byteData[i] = 0x00;
		}
		
		//DEVICE FEATURES
		byteData[0] = (byte) hwVersionRevision;
		
		byte dev = 0;
		if(hasPowerSupply) dev |= 0x80; 
		// Either flag of a pair sets the shared bit, so after a round trip both read true.
		if(hasRS485 || hasAux12) dev |= 0x40; 
		if(hasAnalogs) dev |= 0x20;
		if(hasDigitals || hasAux34) dev |= 0x10;
		if(hasRele || hasEvents) dev |= 0x08;
		byteData[1] = dev;
		
    	//AUX12	configuration
		dev = 0;
		// Only the value 1 sets a bit. Any other value encodes as 0.
		if(aux12Setting == 1) dev |= 0x80; 
		if(aux34Setting == 1) dev |= 0x40; 
		if(auxDipConfig == 1) dev |= 0x20; 
    	byteData[2] = dev;

    	//PRESSIONE 
    	byteData[3] = (byte) pressureFullScale;

    	//BATTERY type selection
		byteData[4] = (byte) batteryType;


    	//CONNESSIONE PARAMETERS
		dev = 0;
		// The values are not masked. Modem and radio must be 0-7 and antenna 0-3, or they
		// overwrite the neighbouring bits.
		dev |= 	(byte) ( (byte) (modemType << 5) |
		(byte) (radioModuleType << 2) |
		(byte) antennaType  );
    	byteData[5] = dev;
    	
    	//WiFi
    	byteData[6] = (byte)wifiModuleType.getId();
    	
    	//hardwareFeatures
    	System.arraycopy(hardwareFeaturesData.toBytes(), 0, byteData, 9, 7);
    	
    	//boolean Set modem profile
		byteData[25] = requiresSetModemProfile ? (byte) 0x80 : (byte) 0x00;
    	
    	//softwareUpgradeData
    	System.arraycopy(softwareUpgradeData.toBytes(), 0, byteData, 26, 6);
    	
    	return byteData;
	}
	
	/**
	 * Battery, radio, antenna, WiFi, auxDipConfig, the modem-profile flag and the two data blocks
	 * are not compared.
	 */
	public boolean isCompatible(FactoryConfig secondFactoryConfig){
		
		// The ignore-hardware advanced setting makes any pair compatible.
		if(App.getAdvancedSettingsUtil().isProfileIgnoreHW()) {
			return true;
		}

		return hwVersionRevision == secondFactoryConfig.hwVersionRevision &&
				hasPowerSupply == secondFactoryConfig.hasPowerSupply &&
				hasRS485 == secondFactoryConfig.hasRS485 &&
				hasAux12 == secondFactoryConfig.hasAux12 &&
				hasAnalogs == secondFactoryConfig.hasAnalogs &&
				hasDigitals == secondFactoryConfig.hasDigitals &&
				hasAux34 == secondFactoryConfig.hasAux34 &&
				hasRele == secondFactoryConfig.hasRele &&
				hasEvents == secondFactoryConfig.hasEvents &&
				aux12Setting == secondFactoryConfig.aux12Setting &&
				aux34Setting == secondFactoryConfig.aux34Setting &&
				pressureFullScale == secondFactoryConfig.pressureFullScale &&
				modemType == secondFactoryConfig.modemType;
	}

	/**
	 * @return the availableVersionRevision
	 */
	public int[] getAvailableVersionRevision() {
		return availableVersionRevision;
	}

	/**
	 * @return the hwVersionRevision
	 */
	public int getHwVersionRevision() {
		return hwVersionRevision;
	}


	/**
	 * @param hwVersionRevision the hwVersionRevision to set
	 */
	public void setHwVersionRevision(int hwVersionRevision) {
		this.hwVersionRevision = hwVersionRevision;
	}

	/**
	 * @return the hasPowerSupply
	 */
	public boolean hasPowerSupply() {
		return hasPowerSupply;
	}

	/**
	 * @param hasPowerSupply the hasPowerSupply to set
	 */
	public void setHasPowerSupply(boolean hasPowerSupply) {
		this.hasPowerSupply = hasPowerSupply;
	}

	/**
	 * @return the hasRS485
	 */
	public boolean hasRS485() {
		return hasRS485;
	}

	/**
	 * @param hasRS485 the hasRS485 to set
	 */
	public void setHasRS485(boolean hasRS485) {
		this.hasRS485 = hasRS485;
	}

	/**
	 * @return the hasAux12
	 */
	public boolean hasAux12() {
		return hasAux12;
	}

	/**
	 * @param hasAux12 the hasAux12 to set
	 */
	public void setHasAux12(boolean hasAux12) {
		this.hasAux12 = hasAux12;
	}

	/**
	 * @return the hasAnalogs
	 */
	public boolean hasAnalogs() {
		return hasAnalogs;
	}

	/**
	 * @param hasAnalogs the hasAnalogs to set
	 */
	public void setHasAnalogs(boolean hasAnalogs) {
		this.hasAnalogs = hasAnalogs;
	}

	/**
	 * @return the hasDigitals
	 */
	public boolean hasDigitals() {
		return hasDigitals;
	}

	/**
	 * @param hasDigitals the hasDigitals to set
	 */
	public void setHasDigitals(boolean hasDigitals) {
		this.hasDigitals = hasDigitals;
	}

	/**
	 * @return the hasAux34
	 */
	public boolean hasAux34() {
		return hasAux34;
	}

	/**
	 * @param hasAux34 the hasAux34 to set
	 */
	public void setHasAux34(boolean hasAux34) {
		this.hasAux34 = hasAux34;
	}

	/**
	 * @return the hasRele
	 */
	public boolean hasRele() {
		return hasRele;
	}

	/**
	 * @param hasRele the hasRele to set
	 */
	public void setHasRele(boolean hasRele) {
		this.hasRele = hasRele;
	}

	/**
	 * @return the hasEvents
	 */
	public boolean hasEvents() {
		return hasEvents;
	}

	/**
	 * @param hasEvents the hasEvents to set
	 */
	public void setHasEvents(boolean hasEvents) {
		this.hasEvents = hasEvents;
	}

	/**
	 * @return the aux12Setting
	 */
	public int getAux12Setting() {
		return aux12Setting;
	}

	/**
	 * @param aux12Setting the aux12Setting to set
	 */
	public void setAux12Setting(int aux12Setting) {
		this.aux12Setting = aux12Setting;
	}

	/**
	 * @return the aux34Setting
	 */
	public int getAux34Setting() {
		return aux34Setting;
	}

	/**
	 * @param aux34Setting the aux34Setting to set
	 */
	public void setAux34Setting(int aux34Setting) {
		this.aux34Setting = aux34Setting;
	}
	
	/**
	 * @return the pressureFullScale
	 */
	public int getPressureFullScale() {
		return pressureFullScale;
	}
	
	public int getAuxDipConfig() {
		return auxDipConfig;
	}

	public void setAuxDipConfig(int auxDipConfig) {
		this.auxDipConfig = auxDipConfig;
	}
	
	/**
	 * Zero, or a negative value from a byte of 0x80 or above, means no pressure sensor.
	 */
	public boolean hasPressure(){
		return pressureFullScale > 0;
	}

	/**
	 * @param pressureFullScale the pressureFullScale to set
	 */
	public void setPressureFullScale(int pressureFullScale) {
		this.pressureFullScale = pressureFullScale;
	}

	/**
	 * @return the batteryType
	 */
	public int getBatteryType() {
		return batteryType;
	}

	/**
	 * @param batteryType the batteryType to set
	 */
	public void setBatteryType(int batteryType) {
		this.batteryType = batteryType;
	}

	/**
	 * Restituisce il voltaggio della batteria corrente
	 * @return Voltaggio della batteria corrente
	 * @throws Exception se il tipo di batteria non corrisponde ad uno dei tipi elencati
	 */
	public double getBatteryVoltage() throws Exception {
		// Types 3 and 6 give 14.4 here but 12 in getTestBatteryVoltage. The other types give the
		// same value in both.
		switch(batteryType){
			case 0:
				return 12;
			case 1:
			case 2:
				return 3.6;
			case 3:
			case 6:
				return 14.4;
			case 4:
			case 5:
				return 3.6;

			default:
				throw new Exception("Invalid battery type");
		}
	}

	/**
	 * Restituisce il voltaggio test della batteria corrente
	 * @return Voltaggio test della batteria corrente
	 * @throws Exception se il tipo di batteria non corrisponde ad uno dei tipi elencati
	 */
	public double getTestBatteryVoltage() throws Exception {
		switch(batteryType){
			case 0:
				return 12;
			case 1:
			case 2:
				return 3.6;
			case 3:
			case 6:
				return 12;
			case 4:
			case 5:
				return 3.6;

			default:
				throw new Exception("Invalid battery type");
		}
	}

	/**
	 * @return the hasModem
	 */
	public boolean hasModem() {
		// A modem type of 0 means no modem.
		return modemType > 0;
	}

	/**
	 * @return the modemType
	 */
	public int getModemType() {
		return modemType;
	}

	/**
	 * @param modemType the modemType to set
	 */
	public void setModemType(int modemType) {
		this.modemType = modemType;
	}
	
		public int getRadioModuleType() {
			return radioModuleType;
		}

		public void setRadioModuleType(int radioModuleType) {
			this.radioModuleType = radioModuleType;
		}

		public int getAntennaType() {
			return antennaType;
		}

		public void setAntennaType(int antennaType) {
			this.antennaType = antennaType;
		}

	/**
	 * @return the wifiModuleType
	 */
	public WifiModuleType getWifiModuleType() {
		return wifiModuleType;
	}

	/**
	 * @param wifiModuleType the wifiModuleType to set
	 */
	public void setWifiModuleType(WifiModuleType wifiModuleType) {
		this.wifiModuleType = wifiModuleType;
	}
	
	public void setRequiresSetModemProfile(boolean requiresSetModemProfile) {
		this.requiresSetModemProfile = requiresSetModemProfile;
	}
	
	public boolean getRequiresSetModemProfile() {
		return this.requiresSetModemProfile;
	}
	
	public SoftwareUpgradeData getSoftwareUpgradeData() {
		return softwareUpgradeData;
	}

	public void setSoftwareUpgradeData(SoftwareUpgradeData softwareUpgradeData) {
		this.softwareUpgradeData = softwareUpgradeData;
	}

	public HardwareFeaturesData getHardwareFeaturesData() {
		return hardwareFeaturesData;
	}

	public void setHardwareFeaturesData(HardwareFeaturesData hardwareFeaturesData) {
		this.hardwareFeaturesData = hardwareFeaturesData;
	}
	
	
	/**
	 * UNKNOWN must stay first. The fallback getters treat index 1 onward as the known modules.
	 */
	public enum WifiModuleType {
		UNKNOWN(0, 0, 0, 0, true, "Sconosciuto"), GS2200(1, 512, 200, 3000, false,"GS2200"), WE310F5(2, 400, 400, 6000, true, "WE310F5"), ;
		
		private int id, bufferSize, delay, timeOut;
		private boolean checkResponseCommand;
		private String label;
		
		private WifiModuleType(int id, int bufferSize, int delay, int timeOut, boolean checkResponseCommand, String label){
			this.id = id;
			this.bufferSize = bufferSize;
			this.delay = delay;
			this.timeOut = timeOut;
			this.checkResponseCommand = checkResponseCommand;
			this.label = label;
		}

		public int getId() {
			return id;
		}

		public int getBufferSize() {
			// UNKNOWN takes the smallest buffer of the known modules, which is 400 with the
			// current constants.
			if(this.id != UNKNOWN.id){
				return bufferSize;
			} else {
				WifiModuleType[] values = WifiModuleType.values();
				int size = values[1].bufferSize;
				for(int i = 2; i < values.length; i++){
					if(values[i].bufferSize < size)
						size = values[i].bufferSize;
				}
				return size; //Ritorna il più piccolo tra i due valori
			}
		}
		
		public int getDelay() {
			if(this.id != UNKNOWN.id){
				return delay;
			} else {
				WifiModuleType[] values = WifiModuleType.values();
				int size = values[1].delay;
				for(int i = 2; i < values.length; i++){
					if(values[i].delay > size)
						size = values[i].delay;
				}
				return size; //Ritorna il più grande tra i due valori
			}
		}
		
		public int getTimeOut() {
			if(this.id != UNKNOWN.id){
				return timeOut;
			} else {
				WifiModuleType[] values = WifiModuleType.values();
				// With the current constants UNKNOWN yields a timeout of 6000.
				int size = values[1].delay;
				for(int i = 2; i < values.length; i++){
					if(values[i].timeOut > size)
						size = values[i].timeOut;
				}
				return size; //Ritorna il più grande tra i due valori
			}
		}

		public String getLabel() {
			return label;
		}
		
		public boolean isCheckResponseCommand() {
			return checkResponseCommand;
		}
		
		/**
		 * Any id without a match, including negative bytes, gives UNKNOWN.
		 */
		public static WifiModuleType getById(int id) {
			for(WifiModuleType type : WifiModuleType.values()) {
				if(type.getId() == id) {
					return type;
				}
			}
			
			return UNKNOWN;
		}
	};

}
