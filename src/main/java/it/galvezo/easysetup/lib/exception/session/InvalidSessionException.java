/*
 * Checked exception for session problems; it carries only the caller's message and no cause.
 */
package it.galvezo.easysetup.lib.exception.session;

public class InvalidSessionException extends Exception {

    public InvalidSessionException(String msg) {
        super(msg);
    }
}
