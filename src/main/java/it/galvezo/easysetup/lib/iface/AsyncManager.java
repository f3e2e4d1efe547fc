/*
 * Callback contract for background work, with every event keyed by an int op code so one listener
 * can tell several operations apart: finish delivers an AsyncResponse, cancel delivers only the
 * code, and update delivers any number of progress values.
 */
package it.galvezo.easysetup.lib.iface;

import it.galvezo.easysetup.lib.AsyncResponse;

public interface AsyncManager {

    void onProcessFinish(AsyncResponse response, int opCode);
    void onProcessCancelled(int opCode);
    void onProcessUpdate(int opCode, Object... parameters);
}
