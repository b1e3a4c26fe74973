/*
 * Supplies a generic factory that returns a new empty ArrayList of the inferred type.
 */
package com.motorola.simmanager;

import java.util.ArrayList;

class Lists {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
