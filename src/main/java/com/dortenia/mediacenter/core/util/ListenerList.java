/*
 * A Vector whose add returns false for a listener already present by equals, so add stores each
 * listener only once.
 */
package com.dortenia.mediacenter.core.util;

import java.util.Vector;

public class ListenerList extends Vector<Object> {
    private static final long serialVersionUID = 1;

    public boolean add(Object listener) {
        if (indexOf(listener) >= 0) {
            return false;
        }
        return super.add(listener);
    }
}
