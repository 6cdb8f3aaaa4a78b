package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.SortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.ItemNode;

/**
 * dc:date排序能力类，根据内容创建时间来排序
 */
public class DCDateSortCap implements SortCap {

    @Override
    public String getType() {
        return "dc:date";
    }

    @Override
    public int compare(ContentNode first, ContentNode second) {
        // A null on either side counts as equal to the other. A node that is not an ItemNode has
        // no date and counts as 0, as an item without dc:date does.
        if (first == null || second == null) {
            return 0;
        }
        long date1 = first instanceof ItemNode ? ((ItemNode) first).getDateTime() : 0;
        long date2 = second instanceof ItemNode ? ((ItemNode) second).getDateTime() : 0;

        if (date1 == date2) {
            return 0;
        }

        // An explicit comparison keeps the long difference from being narrowed to an int. Earlier
        // dates sort first.
        return date1 < date2 ? -1 : 1;
    }

}
