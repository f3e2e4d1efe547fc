/*
 * Checked exception for database errors; it carries only the caller's message and no cause.
 */
package it.galvezo.easysetup.lib.exception.db;

public class SQLiteException extends Exception {
    public SQLiteException(String message) {
        super(message);
    }
}
