/*
 * Compares VarInfo values as always equal, so a stable sort keeps their existing order.
 */
package it.galvezo.easysetup.service.kpt.comparator;

import it.galvezo.easysetup.service.kpt.VarInfo;

import java.util.Comparator;

public class VarInfoPriorityComparator implements Comparator<VarInfo> {
    @Override
    public int compare(VarInfo v1, VarInfo v2) {
        return 0;
    }
}
