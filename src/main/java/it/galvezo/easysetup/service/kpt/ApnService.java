/*
 * CRUD service for Apn entities whose hooks are all empty, so create, update, save and delete go
 * straight to DBManager with no validation. getList reads every row of the Apn table sorted by the
 * provider column.
 */
package it.galvezo.easysetup.service.kpt;

import android.content.Context;
import android.database.Cursor;

import it.galvezo.easysetup.dao.entity.kpt.Apn;
import it.galvezo.easysetup.service.CRUDService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApnService extends CRUDService {
    public ApnService(Context context) {
        super(context, Apn.class);
    }

    /**
     * Lets a subclass bind a different entity class while reusing getList.
     */
    protected ApnService(Context context, Class entityClass) {
        super(context, entityClass);
    }

    @Override
    public void beforePersist(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterPersist(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRead(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeMerge(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterMerge(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void checkRemovable(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void beforeRemove(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void afterRemove(Object entity, Map<String, Object> params) throws Exception {

    }

    @Override
    public void validate(Object entity, int op, Map<String, Object> params) throws Exception {

    }

    public ArrayList<Apn> getList() {
        ArrayList<Apn> list = new ArrayList<>();
        // With a null selection every row is returned, ordered by "provider".
        Cursor cursor = entityManager.getReadableDatabase().query(Apn.TABLE_NAME,null, null,null,null,null,"provider");
        while (cursor.moveToNext()){
            // Rows are built as entityClass, so a subclass's class must be castable to Apn.
            Apn apn = (Apn)entityManager.fromCursor(entityClass, cursor);
            // afterRead is empty here but is still called so subclass hooks apply; a hook failure
            // is logged, and the item is still added.
            try{ afterRead(apn, new HashMap()); } catch (Exception e){ e.printStackTrace();}
            list.add(apn);
        }
        cursor.close();
        return list;
    }
}
