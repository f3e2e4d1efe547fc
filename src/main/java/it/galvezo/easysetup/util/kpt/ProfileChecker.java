/*
 * Checks a loaded Profile for known inconsistencies, corrects them in place, and returns the
 * structures it changed. check stores the profile in the static mProfile and then runs five checks
 * in a fixed order; each check returns the structures it modified. Those lists are merged and
 * duplicates are removed. Each check catches its own exceptions, so a check that fails reports
 * nothing, although values it already wrote stay written. Because mProfile is static, one call to
 * check must finish before another call replaces it.
 */
package it.galvezo.easysetup.util.kpt;

import it.galvezo.easysetup.dao.entity.kpt.Profile;
import it.galvezo.easysetup.dao.entity.kpt.Structure;
import it.galvezo.easysetup.dao.entity.kpt.structures.FactoryStruct;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.ProfileService;
import it.galvezo.easysetup.service.kpt.ProfileService.AvailableStructs;
import it.galvezo.easysetup.service.kpt.TypePressureSensor;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ProfileChecker {

    private static final String TAG = "ProfileChecker";

    /**
     * Set by check and read by every check method. It holds the profile passed to the most recent
     * call.
     */
    private static Profile mProfile;

    public static ArrayList<AvailableStructs> check(Profile profile) {
        mProfile = profile;

        ArrayList<ProfileService.AvailableStructs> updatedStructs = new ArrayList<>();

        updatedStructs.addAll(checkPressureSetting());
        updatedStructs.addAll(checkSimStruct());
        updatedStructs.addAll(checkRelayActionSettings());
        // The modem check runs before the Wi-Fi check, and both rewrite CFG_HW_FACTORY, so the
        // Wi-Fi check reads the factory structure as the modem check left it.
        updatedStructs.addAll(checkSetModemProfileDone());
        updatedStructs.addAll(checkWifiModelTypeDefinition());

        //Rimuove i duplicati
        LinkedHashSet<ProfileService.AvailableStructs> linkedHashSetUpdatedStructs = new
                LinkedHashSet<>(updatedStructs);
        // The list is refilled from the LinkedHashSet, which keeps only the first occurrence of
        // each entry in its original order; for example, the modem and Wi-Fi checks each adding
        // CFG_HW_FACTORY yield a single entry.
        updatedStructs.clear();
        updatedStructs.addAll(linkedHashSetUpdatedStructs);

        return updatedStructs;
    }

    private static ArrayList<AvailableStructs> checkPressureSetting() {
        ArrayList<AvailableStructs> updatedStructs = new ArrayList<>();
        FactoryConfig factoryConfig = new FactoryConfig(mProfile);

        // The check is skipped unless the factory config has pressure and the firmware supports a
        // pressure type in the hardware structure.
        if (!(factoryConfig.hasPressure() &&  FwFunctionAvailabilityUtil.supportsPressureTypeInHWStruct(mProfile)))
            return updatedStructs;

        try {
            // The configured full scale is mapped to a sensor type and then to its firmware index.
            // That index is compared with DCT_TYPE in CFG_HW, which is overwritten when they
            // differ.
            int configuredPressureType =
                    TypePressureSensor.getFromFullScale(factoryConfig.getPressureFullScale())
                            .getFwIndex();

            Structure hwStruct = mProfile.getStructure(AvailableStructs.CFG_HW);
            int hwStructPressureType = ((int) hwStruct.getValue("DCT_TYPE"));

            if (configuredPressureType != hwStructPressureType) {
                hwStruct.setValue("DCT_TYPE", configuredPressureType, null);
                updatedStructs.add(AvailableStructs.CFG_HW);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updatedStructs;
    }

    private static ArrayList<AvailableStructs> checkSimStruct() {
        ArrayList<AvailableStructs> updatedStructs = new ArrayList<>();

        try {
            Structure simStruct = mProfile.getStructure(AvailableStructs.CFG_SIM);

            int simBankNumber0 = (int) simStruct.getValue("N_OP");
            int simBankNumber1 = (int) simStruct.getValue("S_OP");

            // S_OP is aligned to N_OP; for example, N_OP 2 and S_OP 1 leave both at 2, and only
            // then is CFG_SIM reported.
            if (simBankNumber0 != simBankNumber1) {
                simStruct.setValue("S_OP", simBankNumber0, null);
                updatedStructs.add(AvailableStructs.CFG_SIM);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updatedStructs;
    }

    private static ArrayList<AvailableStructs> checkRelayActionSettings() {
        ArrayList<AvailableStructs> updatedStructs = new ArrayList<>();

        if (!FwFunctionAvailabilityUtil.supportsAlarmRelayAction(mProfile))
            return updatedStructs;

        try {
            Structure genParStruct = mProfile.getStructure(AvailableStructs.CFG_GENERAL);
            boolean relayControlEnabled = (boolean) genParStruct.getValue("OUT_RELE_ALARM");

            // If alarm relay output is already enabled, nothing is touched. Otherwise the general
            // flag and all eight alarms are switched on together.
            if (relayControlEnabled)
                return updatedStructs;

            // This is written before the alarm loop, so an exception in the loop leaves this value
            // set while neither structure is reported.
            genParStruct.setValue("OUT_RELE_ALARM", 1,
                    null);

            Structure alrmStruct = mProfile.getStructure(AvailableStructs.CFG_ALARMS);
            for (int sub = 0; sub < 8; sub++) {
                // Each alarm substructure is read, changed and stored back at the same index in
                // the parent alarm structure.
                Structure alarmStruct = alrmStruct.getSubStructure("ALARM", sub);
                alarmStruct.setValue("RELAY_ACTION", 1, null);
                alrmStruct.setSubStructValues("ALARM", alarmStruct, sub);
            }

            updatedStructs.add(AvailableStructs.CFG_GENERAL);
            updatedStructs.add(AvailableStructs.CFG_ALARMS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updatedStructs;

    }

    private static ArrayList<AvailableStructs> checkSetModemProfileDone() {
        ArrayList<AvailableStructs> updatedStructs = new ArrayList<>();
        FactoryConfig factoryConfig = new FactoryConfig(mProfile);

        try {
            Structure genParStruct = mProfile.getStructure(AvailableStructs.CFG_GENERAL);
            String imeiDevice = (String) genParStruct.getValue("IMEI_MDM");
            boolean areSwVersionsInRightPlace = FwAppModemUtil.areSwVersionsInCorrectPlace(mProfile);
            // An empty IMEI or misplaced software versions mark the factory config as needing the
            // modem profile set. The whole factory structure is then replaced with the byte
            // encoding of that config.
            boolean imeiNotSetOrSwVersionsNotInTheRightPlace = "".equals(imeiDevice) || !areSwVersionsInRightPlace;

            if (imeiNotSetOrSwVersionsNotInTheRightPlace) {
                factoryConfig.setRequiresSetModemProfile(true);
                mProfile.getStructure(AvailableStructs.CFG_HW_FACTORY)
                        .setValues(factoryConfig.fromValuesToByteData());
                updatedStructs.add(AvailableStructs.CFG_HW_FACTORY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updatedStructs;
    }

    private static ArrayList<AvailableStructs> checkWifiModelTypeDefinition() {
        ArrayList<AvailableStructs> updatedStructs = new ArrayList<>();

        try {
            Structure factoryStruct = mProfile.getStructure(AvailableStructs.CFG_HW_FACTORY);
            FactoryConfig factoryConfig = new FactoryConfig((FactoryStruct) factoryStruct);
            // Module types are compared by id. An UNKNOWN type is replaced with GS2200, and the
            // factory structure is rewritten from the updated config.
            if (factoryConfig.getWifiModuleType().getId() == FactoryConfig.WifiModuleType.UNKNOWN
                    .getId()) {
                factoryConfig.setWifiModuleType(FactoryConfig.WifiModuleType.GS2200);
                factoryStruct.setValues(factoryConfig.fromValuesToByteData());
                updatedStructs.add(AvailableStructs.CFG_HW_FACTORY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return updatedStructs;
    }
}
