/*
 * A Vector of icons, so each single read or write is synchronized.
 */
package com.dortenia.mediacenter.core.upnp;

import java.util.Vector;

public class IconList extends Vector<Icon> {
    private static final long serialVersionUID = 1L;

    public Icon getIcon(int index) {
        return get(index);
    }
}
