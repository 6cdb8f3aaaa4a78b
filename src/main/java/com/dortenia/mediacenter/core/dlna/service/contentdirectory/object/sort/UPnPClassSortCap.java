/*
 * Orders content nodes for the upnp:class sort key by comparing class strings with
 * String.compareTo. For example, object.container sorts before object.item because 'c' precedes
 * 'i'.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.SortCap;

/**
 * upnp:class排序能力，根据upnp class来排序
 */
public class UPnPClassSortCap implements SortCap {

    @Override
    public String getType() {
        return "upnp:class";
    }

    @Override
    public int compare(ContentNode first, ContentNode second) {
        if (first == null || second == null) {
            return 0;
        }
        String v1 = first.getUPnPClass();
        String v2 = second.getUPnPClass();
        // A null node or null class ties with anything rather than sorting first or last.
        if (v1 == null || v2 == null) {
            return 0;
        }
        return v1.compareTo(v2);
    }

}
