/*
 * Keeps Wi-Fi password rows per instrument and rebuilds a password string from the hex-encoded
 * value stored in each row. getPassword queries the table through the inherited entityManager and
 * falls back to a fixed string when nothing can be decoded. Every lifecycle hook is empty, so the
 * generic CRUD operations run here without extra behaviour.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.entity.kpt.PasswordWiFi;
import it.galvezo.easysetup.service.CRUDService;
import it.galvezo.easysetup.util.HexUtil;

import java.util.Map;

public class PasswordWiFiService extends CRUDService {

    public PasswordWiFiService(Context c) {
        super(c, PasswordWiFi.class);
    }

    protected PasswordWiFiService(Context c, Class clazz) {
        super(c, clazz);
    }

    /**
     * The byte id is turned into a hex string with HexUtil.byteArrayToHexString(…, false) to match
     * the instrument_id column. Each matching row's hex value is decoded, zero bytes are skipped,
     * and each other byte is read as an unsigned 0 to 255 char. For example, bytes 0x41 0x00 0x42
     * give "AB". Values from several matching rows are joined in cursor order.
     */
    public String getPassword(byte[] instrumentId) {
        String password = "";
        SQLiteDatabase db = entityManager.getReadableDatabase();
        Cursor cursor = db.query(PasswordWiFi.TABLE_NAME, null, "instrument_id=?", new String[]{HexUtil.byteArrayToHexString(instrumentId, false)}, null, null, null);

        while (cursor.moveToNext()) {
            String hash = cursor.getString(cursor.getColumnIndex("value"));
            byte[] bytes = HexUtil.hexStringToByteArray(hash);
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    password += Character.toString((char) (bytes[i] & 0xFF));
                }
            }
        }

        cursor.close();

        // The password is still empty when no row matches or every stored byte is zero; both cases
        // return the fixed fallback string.
        if (!"".equals(password)) return password;

        return "users password";
    }

    /**
     * Empty hooks and validate leave the base CRUDService flow unchanged.
     */
    @Override
    public void afterPersist(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterMerge(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRead(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRemove(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforePersist(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeMerge(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeRemove(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void checkRemovable(Object entityBean, Map<String, Object> params) throws Exception {

    }

    @Override
    public void validate(Object o, int index, Map<String, Object> params) throws Exception {

    }
}
