/*
 * Checks the settings store that App exposes. On first read UPDATE_MODE is AUTOMATIC and
 * APP_INSTALLATION_ID is stable, a change is seen by a second AppSettingService on the same
 * context, and truncate brings the default back.
 */
package it.galvezo.easysetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.galvezo.easysetup.core.App;
import it.galvezo.easysetup.host.Phone;
import it.galvezo.easysetup.service.kpt.AppSettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings layer over SQLite, as the App that the manifest names creates it. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingServiceTest {

    @Test
    public void defaultsAreStoredAndChangesPersist() throws Exception {
        // The Phone is discarded at once, so only its constructor's setup matters here, and it
        // must run before App.getAppSettingService().
        new Phone();
        AppSettingService service = App.getAppSettingService();

        assertEquals(AppSettingService.VAL_UPDATE_MODE.AUTOMATIC.toString(), service.read("UPDATE_MODE").getValue());
        String id = service.read("APP_INSTALLATION_ID").getValue();
        // A second read giving the same id shows the id is stored, not produced anew at each read.
        assertEquals(id, service.read("APP_INSTALLATION_ID").getValue());

        service.set("UPDATE_MODE", AppSettingService.VAL_UPDATE_MODE.MANUAL.toString());
        // A new instance reads MANUAL, so the value lives in the database and not in the first
        // instance.
        AppSettingService again = new AppSettingService(App.getContext());
        assertEquals(AppSettingService.VAL_UPDATE_MODE.MANUAL.toString(), again.read("UPDATE_MODE").getValue());

        // After truncate, read still answers AUTOMATIC, so the defaults are written again on
        // demand.
        again.truncate();
        assertEquals(AppSettingService.VAL_UPDATE_MODE.AUTOMATIC.toString(), again.read("UPDATE_MODE").getValue());
        assertTrue(again.isInitialized());
    }
}
