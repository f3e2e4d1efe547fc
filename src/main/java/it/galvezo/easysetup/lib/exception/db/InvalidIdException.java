/*
 * Field exception for a bad id; it always passes the fixed field name "_id" to FieldException and
 * takes no arguments.
 */
package it.galvezo.easysetup.lib.exception.db;

public class InvalidIdException extends FieldException {
    public InvalidIdException() {
        super("_id");
    }
}
