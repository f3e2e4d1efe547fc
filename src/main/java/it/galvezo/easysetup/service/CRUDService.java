/*
 * Abstract base for entity services that wraps the DBManager persist, find, merge and remove calls
 * in hook methods that subclasses implement. create runs validate, beforePersist, persist, stores
 * the generated id and then afterPersist. update runs validate and beforeMerge, checks that the id
 * exists, merges, runs afterMerge and returns a fresh read. save picks create or update from the
 * id, and delete runs checkRemovable, beforeRemove, remove and afterRemove. Every overload without
 * a map passes a new empty map, so hooks always get a non-null params map.
 */
package it.galvezo.easysetup.service;

import android.content.Context;

import it.galvezo.easysetup.dao.DBManager;
import it.galvezo.easysetup.dao.entity.Entity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CRUDService {

    public static final int CREATE = 1;
    public static final int UPDATE = 2;
    public static final int ANY = 0;
    public static final String PARAM_SAVE_FROM_SERVER = "param_save_from_server";

    protected final Context mContext;
    protected DBManager entityManager;
    protected Class entityClass;

    /**
     * The DBManager test instance is chosen when the call stack shows a JUnit run; otherwise the
     * normal instance is used.
     */
    public CRUDService(Context context, Class entityClass) {
        this.entityClass = entityClass;
        mContext = context;
        if (isJUnitTest()) {
            entityManager = DBManager.getTestInstance(context);
        } else {
            entityManager = DBManager.getInstance(context);
        }
    }

    /**
     * Scans the current stack and matches only class names that start with "junit."; frames from
     * any other package do not count.
     */
    private boolean isJUnitTest() {
        List<StackTraceElement> list = Arrays.asList(Thread.currentThread().getStackTrace());
        for (StackTraceElement element : list) {
            if (element.getClassName().startsWith("junit.")) {
                return true;
            }
        }
        return false;
    }

    public Object create(Object entity, Map<String, Object> params) throws Exception {

        // Validation runs outside the try, so a failure skips every hook and the insert.
        validate(entity, CREATE, params);

        try {
            beforePersist(entity, params);
            long id = entityManager.persist(entity);
            ((Entity) entity).set_id(id);
            afterPersist(entity, params);

            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Object create(Object entity) throws Exception {
        Map params = new HashMap();
        return create(entity, params);
    }

    public Object read(long id, Map<String, Object> params) throws Exception {

        Object entity = entityManager.find(entityClass, id);

        // afterRead runs only for found rows; a missing id returns null without calling hooks.
        if (entity != null) {
            afterRead(entity, params);
        }

        return entity;
    }

    public Object read(long id) throws Exception {
        Map params = new HashMap();
        return read(id, params);
    }

    /**
     * Looks up the row by castType instead of entityClass; update uses this to re-read as the
     * entity's own runtime class.
     */
    public Object read(long id, Class castType) throws Exception {

        Map params = new HashMap();
        Object entity = entityManager.find(castType, id);

        if (entity != null) {
            afterRead(entity, params);
        }

        return entity;
    }

    public Object update(Object entity, Map<String, Object> params) throws Exception {

        validate(entity, UPDATE, params);

        Class _class;
        Long _id;

        try {
            beforeMerge(entity, params);

            _class = entity.getClass();
            // Steps up to the superclass while the class name contains "$". For example, an
            // anonymous subclass License$1 resolves to License, so get_id lookup and find use that
            // class.
            while (_class.getName().contains("$")) {
                _class = _class.getSuperclass();
            }

            // get the id of the element
            _id = (Long) _class.getMethod("get_id").invoke(entity);
            if (_id == null) {
                throw new Exception("ID NULL");
            }

            // The row must already exist; updating a missing id throws "Invalid ID" instead of
            // merging.
            Object old = entityManager.find(_class, _id);
            if (old == null) {
                throw new Exception("Invalid ID");
            }

            entityManager.merge(entity);
            afterMerge(entity, params);
        } catch (Exception e) {
            throw e;
        }

        // Returns a new instance read with entity.getClass() and passed through afterRead, not the
        // object that was passed in.
        return read(_id, entity.getClass());
    }

    public Object update(Object entity) throws Exception {
        Map params = new HashMap();
        return update(entity, params);
    }

    public Object save(Object entity, Map<String, Object> params) throws Exception {

        if (params == null) {
            params = new HashMap();
        }

        // The entity must extend Entity; a null or zero id means the entity is not stored yet.
        Long _id = ((Entity) entity).get_id();

        // For example, _id 0 goes to create and gets a new id, while _id 5 goes to update, which
        // throws if row 5 is gone.
        if (_id == null || _id == 0) {
            return create(entity, params);
        } else {
            return update(entity, params);
        }
    }

    public Object save(Object entity) throws Exception {
        Map params = new HashMap();
        return save(entity, params);
    }

    public Object delete(Object entity, Map<String, Object> params) throws Exception {
        // checkRemovable runs first, so a subclass can throw to block the delete before any hook
        // or removal runs.
        try {
            checkRemovable(entity, params);
            beforeRemove(entity, params);
            entityManager.remove(entity);
            afterRemove(entity, params);
        } catch (Exception e) {
            throw e;
        }

        return entity;
    }

    public Object delete(Object entity) throws Exception {
        Map params = new HashMap();
        return delete(entity, params);
    }

    public void validate(Object entity, int op) throws Exception {

        Map params = new HashMap();
        validate(entity, op, params);
    }

    /**
     * Hooks run in this order: validate, then before*, then the DBManager call, then after*. An
     * exception from any hook stops the operation.
     */
    public abstract void beforePersist(Object entity, Map<String, Object> params) throws Exception;
    public abstract void afterPersist(Object entity, Map<String, Object> params) throws Exception;
    public abstract void afterRead (Object entity, Map<String, Object> params) throws Exception;
    public abstract void beforeMerge(Object entity, Map<String, Object> params) throws Exception;
    public abstract void afterMerge(Object entity, Map<String, Object> params) throws Exception;
    public abstract void checkRemovable(Object entity, Map<String, Object> params) throws Exception;
    public abstract void beforeRemove(Object entity, Map<String, Object> params) throws Exception;
    public abstract void afterRemove(Object entity, Map<String, Object> params) throws Exception;
    public abstract void validate(Object entity, int op, Map<String, Object> params) throws Exception;

    /**
     * Returns true for null, for an empty string and for whitespace-only text. For example, "  "
     * gives true and " a " gives false.
     */
    protected boolean isEmptyString(String str) {

        if (str == null)
            return true;
        if (str.trim().isEmpty())
            return true;

        return false;
    }
}
