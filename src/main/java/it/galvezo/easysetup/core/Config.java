package it.galvezo.easysetup.core;

/**
 * Application configurable params
 */
public class Config {

    public static final String APP_DATABASE_NAME = "vendor.db";

    public static final int APP_DATABASE_VERSION = 24120311;

    public static final String WEB_SERVER_UPLOAD = "";

    public static final String WEB_PAGE = "https://products.vendor.example/software/easysetup";

    /**
     * Ends with a slash, so endpoint paths are appended directly. The system property
     * web_service.url overrides it.
     */
    public static final String EASYSETUP_WEB_SERVICE = System.getProperty("web_service.url", "https://products.vendor.example/ws/easysetup/v1/");

    public static final String EASYSETUP_WEB_SERVICE_USR = "YOUR_SERVICE_USER";

    public static final String EASYSETUP_WEB_SERVICE_PWD = "YOUR_SERVICE_PASSWORD";

    public static final String KPT_START_FOTA_PASSWORD = "1234";

    public static final String KPT_RESET_INSTRUMENT_LOG = "1234";

    public static final String KPT_SET_DEFAULT_PASSWORD = "1234";

    /** The system property updates.url overrides it. */
    public static final String INSTRUMENT_UPDATES_ROOT_URL = System.getProperty("updates.url", "https://products.vendor.example/public/downloads/updates/");

}
