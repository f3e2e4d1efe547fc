/*
 * Checked exception signalling that the user cancelled the upload process.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.modem;

class StopException extends Exception {
    public StopException() {
        super("User cancelled the process");
    }
}
