/*
 * Checked exception whose message is a fixed Italian text about invalid opening parameters,
 * followed by the given error code turned into a string.
 */
package it.galvezo.easysetup.lib.exception;

public class InvalidBundleException extends Exception {

    public InvalidBundleException(int errcode) {
        super("Parametri di apertura non validi. Codice di errore: " + String.valueOf(errcode));
    }
}
