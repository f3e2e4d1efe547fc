/*
 * Single-method callback that receives a signing result as a string.
 */
package it.galvezo.easysetup.lib.iface;

public interface SignatureResponse {
    void signResult(String result);
}
