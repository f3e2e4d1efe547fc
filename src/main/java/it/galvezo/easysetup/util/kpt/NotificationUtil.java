/*
 * Builds the list of notifications shown for a connected instrument, and stores or clears the
 * user's choice to hide some of them. getNotifications reads the instrument state through
 * InstrumentConnection and FactoryConfig. It consults the hidden-status records kept by
 * NotificationStatusService under the instrument id. hide saves a record with a JSON snapshot of
 * the newest update at that moment, mustBeHidden compares that snapshot with the current update
 * lists, and show deletes the record. The JSON keys written by getDetailOfNotification must match
 * those read by mustBeHidden.
 */
package it.galvezo.easysetup.util.kpt;

import android.util.Log;

import androidx.annotation.Nullable;

import it.galvezo.easysetup.R;
import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.dao.bean.kpt.FwUpdate;
import it.galvezo.easysetup.dao.bean.kpt.ModemAppUpdate;
import it.galvezo.easysetup.dao.bean.kpt.NotificationInfo;
import it.galvezo.easysetup.dao.entity.kpt.NotificationStatus;
import it.galvezo.easysetup.dao.enumeration.kpt.FwVersion;
import it.galvezo.easysetup.dao.enumeration.kpt.ModemAppVersion;
import it.galvezo.easysetup.service.kpt.FactoryConfig;
import it.galvezo.easysetup.service.kpt.InstrumentConnection;
import it.galvezo.easysetup.service.kpt.NotificationStatusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Notification codes; hidden states are stored under these values, so changing one stops
     * existing records from matching.
     */
    public static final int UNSUPPORTED_MODEM_FW = 301;
    public static final int MODEM_PROFILE_NOT_SET = 300;
    public static final int ANALOG_CALIBRATION_ERROR = 200;
    public static final int DATE_ERROR = 100;
    public static final int CASE_OPEN = 110;
    public static final int UNSAVED_CHANGES = 105;
    public static final int NEW_FW_AVAILABLE = 351;
    public static final int DEPRECATED_FW = 350;
    public static final int NEW_MODEM_FW_AVAILABLE = 302;
    public static final int INCOMPATIBLE_MODEM_APP = 303;
    public static final int NEW_MODEM_APP_AVAILABLE = 304;
    public static final int PRESSURE_SENSOR_ERROR = 205;

    /**
     * Action codes form a separate numbering; notification codes reuse 100, 110 and 200, so the
     * two sets can't be told apart by value alone.
     */
    public static final int ACTION_SET_MODEM_PROFILE = 100;
    public static final int ACTION_SET_DATE = 110;
    public static final int ACTION_UPLOAD_PROFILE = 200;
    public static final int ACTION_DISCARD_EDIT = 201;
    public static final int ACTION_GOTO_UPDATE_MODEM_FW = 120;
    public static final int ACTION_GOTO_UPDATE_MODEM_APP = 121;
    public static final int ACTION_GOTO_UPDATE_FW = 130;
    public static final int ACTION_SET_PRESSURE_TYPE = 140;
    /**
     * ACTION_HIDE and ACTION_SHOW are the pair that getNotifications swaps, depending on whether a
     * hideable notification is currently hidden.
     */
    public static final int ACTION_HIDE = 2;
    public static final int ACTION_SHOW = 3;

    /**
     * Messages are added in a fixed order: case open, date, firmware, modem, pressure sensor,
     * analog calibration, then unsaved changes.
     */
    public static ArrayList<NotificationInfo> getNotifications(InstrumentConnection connection) {

        Log.d("DEBUG", "Get notifications");
        ArrayList<NotificationInfo> messages = new ArrayList<>();
        // A disconnected instrument yields an empty list, and no stored status is read.
        if (!connection.isConnected())
            return messages;
        FactoryConfig config = new FactoryConfig(connection.getCurrentProfile());
        NotificationStatusService notificationStatusService = new NotificationStatusService(App.getContext());
        // Hidden-status records for this instrument, read once and reused for each hideable
        // notification below.
        ArrayList<NotificationStatus> notifications = notificationStatusService.get(connection.getIdInstrumentAsString());

        if (connection.isCaseOpen())
            messages.add(new NotificationInfo(NotificationUtil.CASE_OPEN, NotificationInfo.Level.ERROR, R.string.not_kpt_err_case_open));
        if (connection.isDateError()) {
            NotificationInfo info = new NotificationInfo(DATE_ERROR, NotificationInfo.Level.ERROR, R.string.not_kpt_err_invalid_date, R.string.not_kpt_err_invalid_date_description);
            info.addAction(ACTION_SET_DATE, R.string.not_kpt_action_set_date);
            messages.add(info);
        }
        // A deprecated-firmware error replaces the update-available warning, so at most one
        // firmware notification appears.
        if (connection.isDeprecatedFw()) {
            NotificationInfo info = new NotificationInfo(DEPRECATED_FW, NotificationInfo.Level.ERROR, R.string.not_kpt_err_fw_deprecated, R.string.not_kpt_err_fw_deprecated_description);
            info.addAction(ACTION_GOTO_UPDATE_FW, R.string.not_kpt_action_install_update);
            messages.add(info);
        } else if (connection.getFwAvailableUpdateList().size() > 0) {
            // True when the user hid this warning for an update at least as new as the current
            // newest one. The notification is then built hidden and offers restore instead of
            // hide.
            boolean detailsMatch = mustBeHidden(connection, notifications, NEW_FW_AVAILABLE);
            NotificationInfo info = new NotificationInfo(NEW_FW_AVAILABLE, NotificationInfo.Level.WARNING, R.string.not_kpt_err_fw_update_available, detailsMatch);
            info.addAction(ACTION_GOTO_UPDATE_FW, R.string.not_kpt_action_show_updates);
            if (detailsMatch)
                info.addAction(ACTION_SHOW, R.string.not_kpt_action_restore_notification);
            else
                info.addAction(ACTION_HIDE, R.string.not_kpt_action_hide_notification);
            messages.add(info);
        }
        if (config.hasModem()) {
            // A missing modem profile suppresses every other modem notification.
            if (connection.isModemProfileError()) {
                NotificationInfo info = new NotificationInfo(MODEM_PROFILE_NOT_SET, NotificationInfo.Level.ERROR, R.string.not_kpt_err_modem_profile_not_set);
                info.addAction(ACTION_SET_MODEM_PROFILE, R.string.not_kpt_action_set_modem_profile);
                messages.add(info);
            } else {
                // Unsupported modem firmware is reported only for Bjong instruments and takes
                // precedence over the modem firmware update warning. That warning carries no hide
                // action and is never built hidden.
                if (connection.getInstrument().isBjong() && connection.isModemFwUnsupportedError())
                    messages.add(new NotificationInfo(UNSUPPORTED_MODEM_FW, NotificationInfo.Level.ERROR, R.string.not_kpt_err_modem_fw_invalid, R.string.not_kpt_err_modem_fw_invalid_description));
                else if (connection.areNewModemFwVersionsAvailable())
                    messages.add(new NotificationInfo(NEW_MODEM_FW_AVAILABLE, NotificationInfo.Level.WARNING, R.string.not_kpt_err_modem_fw_update_available));

                // An incompatible modem app replaces the modem app update warning, which can be
                // hidden in the same way as the firmware warning.
                if (connection.isModemAppIncompatibleError()) {
                    NotificationInfo info = new NotificationInfo(INCOMPATIBLE_MODEM_APP, NotificationInfo.Level.ERROR, R.string.not_kpt_err_modem_app_invalid);
                    info.addAction(ACTION_GOTO_UPDATE_MODEM_APP, R.string.not_kpt_action_show_updates);
                    messages.add(info);
                } else if (connection.getModemAppAvailableUpdateList().size() > 0) {
                    boolean detailsMatch = mustBeHidden(connection, notifications, NEW_MODEM_APP_AVAILABLE);
                    NotificationInfo info = new NotificationInfo(NEW_MODEM_APP_AVAILABLE, NotificationInfo.Level.WARNING, R.string.not_kpt_err_modem_app_update_available, detailsMatch);
                    info.addAction(ACTION_GOTO_UPDATE_MODEM_APP, R.string.not_kpt_action_show_updates);
                    if (detailsMatch)
                        info.addAction(ACTION_SHOW, R.string.not_kpt_action_restore_notification);
                    else
                        info.addAction(ACTION_HIDE, R.string.not_kpt_action_hide_notification);
                    messages.add(info);
                }
            }
        }
        if (config.hasPressure() && connection.isPressureSensorCfgError()) {
            NotificationInfo info = new NotificationInfo(PRESSURE_SENSOR_ERROR, NotificationInfo.Level.ERROR, R.string.not_kpt_err_pressure_sensor);
            info.addAction(ACTION_SET_PRESSURE_TYPE, R.string.not_kpt_action_update);
            messages.add(info);
        }
        if (config.hasAnalogs() && connection.isAnalogCalibrationError())
            messages.add(new NotificationInfo(ANALOG_CALIBRATION_ERROR, NotificationInfo.Level.ERROR, R.string.not_kpt_err_analog_calibration));

        // Flags unsaved changes while the profile being edited differs from the one read from the
        // instrument, and offers both upload and discard.
        if (!connection.getCurrentProfile().sameConfiguration(connection.getInstrumentProfile())) {
            NotificationInfo info = new NotificationInfo(UNSAVED_CHANGES, NotificationInfo.Level.WARNING, R.string.not_kpt_err_profile_not_saved, R.string.not_kpt_err_profile_not_saved_description);
            info.addAction(ACTION_UPLOAD_PROFILE, R.string.not_kpt_action_save_changes);
            info.addAction(ACTION_DISCARD_EDIT, R.string.not_kpt_action_undo_changes);
            messages.add(info);
        }
        return messages;
    }

    /**
     * Restores a hidden notification by deleting its stored status for the given instrument id and
     * code, then returns true.
     */
    public static boolean show(String id, NotificationInfo notification) {

        int notificationCode = notification.getCode();
        NotificationStatusService notificationStatusService = new NotificationStatusService(App.getContext());
        boolean action = true;
        if (action)
            notificationStatusService.delete(id, notificationCode);
        return action;
    }

    /**
     * Stores the dismissal with details of the newest update at that moment. Returns false if the
     * details can't be built or the save throws.
     */
    public static boolean hide(InstrumentConnection connection, NotificationInfo notification) {

        int notificationCode = notification.getCode();
        String id = connection.getIdInstrumentAsString();
        String details = null;
        try {
            // For NEW_FW_AVAILABLE or NEW_MODEM_APP_AVAILABLE with an empty update list, get(size
            // - 1) throws, and hide returns false.
            details = getDetailOfNotification(connection, notificationCode);
        } catch (Exception e) {
            return false;
        }
        NotificationStatus newEntity = new NotificationStatus(id, notificationCode, details);
        NotificationStatusService notificationStatusService = new NotificationStatusService(App.getContext());
        try {
            notificationStatusService.save(newEntity);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds the JSON snapshot stored with a hidden notification from the last entry of the
     * matching update list. Codes without a case, including NEW_MODEM_FW_AVAILABLE, store "{}".
     */
    private static String getDetailOfNotification(InstrumentConnection connection, int notification) throws Exception {

        JSONObject detail = new JSONObject();
        switch (notification) {
            case NEW_FW_AVAILABLE:
                ArrayList<FwUpdate> newFwVersions = connection.getFwAvailableUpdateList();
                FwVersion fwVersion = newFwVersions.get(newFwVersions.size() - 1).getFwVersion();
                // Firmware snapshots keep the instrument id as well as the ordinal, so a hidden
                // firmware warning matches only updates for the same instrument.
                detail.put("INSTRUMENT-ID", fwVersion.getInstrument().getId());
                detail.put("FW-ORDINAL", fwVersion.getOrdinal());
                break;
            case NEW_MODEM_FW_AVAILABLE:
                break;
            case NEW_MODEM_APP_AVAILABLE:
                ArrayList<ModemAppUpdate> newModemFwVersions = connection.getModemAppAvailableUpdateList();
                ModemAppVersion modemAppVersion = newModemFwVersions.get(newModemFwVersions.size() - 1).getModemAppVersion();
                detail.put("MDM-APP-ORDINAL", modemAppVersion.getOrdinal());
                break;
        }
        return detail.toString();
    }

    /**
     * Decides whether a stored dismissal still covers the current update. No record means visible,
     * and a record holds only while the newest ordinal is not above the stored one. For example,
     * stored FW-ORDINAL 5 against a newest ordinal 5 stays hidden, but once ordinal 6 appears the
     * warning shows again.
     */
    private static boolean mustBeHidden(InstrumentConnection connection, ArrayList<NotificationStatus> notifications, int notification) {
        boolean dettagliUguali = false;
        try {
            NotificationStatus newEntity = getFromList(notifications, notification);
            if (newEntity == null)
                return false;
            JSONObject storedStatus = new JSONObject(newEntity.getDetails());
            // getNotifications calls this only when the matching update list is non-empty, so
            // get(size - 1) below has an element.
            switch (notification) {
                case NEW_FW_AVAILABLE:
                    ArrayList<FwUpdate> newFwVersions = connection.getFwAvailableUpdateList();
                    FwVersion fwVersion = newFwVersions.get(newFwVersions.size() - 1).getFwVersion();
                    int idStored = storedStatus.getInt("INSTRUMENT-ID");
                    int ordinalLastFwVersion = storedStatus.getInt("FW-ORDINAL");
                    dettagliUguali = (fwVersion.getInstrument().getId() == idStored && fwVersion.getOrdinal() <= ordinalLastFwVersion);
                    break;
                case NEW_MODEM_FW_AVAILABLE:
                    // not implemented
                    break;
                case NotificationUtil.NEW_MODEM_APP_AVAILABLE:
                    ArrayList<ModemAppUpdate> newModemAppVersions = connection.getModemAppAvailableUpdateList();
                    ModemAppVersion modemAppVersion = newModemAppVersions.get(newModemAppVersions.size() - 1).getModemAppVersion();
                    int modemAppOrdinalLastAppVersion = storedStatus.getInt("MDM-APP-ORDINAL");
                    dettagliUguali = modemAppVersion.getOrdinal() <= modemAppOrdinalLastAppVersion;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return dettagliUguali;
    }

    @Nullable
    private static NotificationStatus getFromList(ArrayList<NotificationStatus> notifications, int notification) {

        for (NotificationStatus n : notifications) {
            if (n != null && n.getNotificationCode() == notification)
                return n;
        }
        return null;
    }
}
