/*
 * Orders content nodes for the dc:title sort key by comparing their titles with String.compareTo.
 * That comparison is case-sensitive and goes by UTF-16 code unit.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.SortCap;

/**
 * dc:title排序，根据标题来排序
 */
public class DCTitleSortCap implements SortCap {

    @Override
    public String getType() {
        return "dc:title";
    }

    @Override
    public int compare(ContentNode first, ContentNode second) {
        if (first == null || second == null) {
            return 0;
        }
        
        String v1 = first.getTitle();
        String v2 = second.getTitle();
        
        // A null node or null title ties with anything rather than sorting first or last.
        if (v1 == null || v2 == null) {
            return 0;
        }
        
        return v1.compareTo(v2);
    }

}
