/*
 * Declares a Thread subclass that adds nothing to Thread.
 */
package it.galvezo.easysetup.service.kpt.bench;

public class BTConnectionThread extends Thread {
}
