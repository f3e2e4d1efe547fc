/*
 * Checked exception with no members beyond those of Exception, visible only within its package.
 */
package it.galvezo.easysetup.service.kpt.connection.wifi.standard;

class BrokePipeException extends Exception {
}
