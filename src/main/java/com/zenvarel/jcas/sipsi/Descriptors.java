package com.zenvarel.jcas.sipsi;

import java.util.ArrayList;
import java.util.Arrays;

public class Descriptors {

    /** Uses the descriptor's rawData to compare if two descriptor
     * (can be null) lists equals if it is with same size and all the rawData
     * are equals
     */
    public static boolean isDifferent(ArrayList<Descriptor> list1, ArrayList<Descriptor> list2) {
        // If only one list is null they differ. If both are null they are equal.
        if (list1 == null || list2 == null) {
            return (list1 != list2);
        }

        if (list1.size() != list2.size()) {
            return true;
        }

        // Order is ignored and each descriptor needs its own match by tag and rawData. A matched
        // descriptor is used up, so with equal sizes [A,A] and [A,B] compare as different.
        ArrayList<Descriptor> unmatched = new ArrayList<>(list2);
        for (Descriptor curr : list1) {
            boolean found = false;
            for (Descriptor pre : unmatched) {
                if (curr.tag == pre.tag && Arrays.equals(curr.rawData, pre.rawData)) {
                    found = true;
                    unmatched.remove(pre);
                    break;
                }
            }

            if (!found) {
                return true;
            }
        }

        return false;
    }
}
