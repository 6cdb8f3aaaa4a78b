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
        // A null on either side, or any node that is not an ItemNode, counts as equal to the
        // other.
        if (first == null || second == null) {
            return 0;
        }
        if (!(first instanceof ItemNode) || !(second instanceof ItemNode)) {
            return 0;
        }
        ItemNode v1 = (ItemNode)first;
        ItemNode v2 = (ItemNode)second;
        long date1 = v1.getDateTime();
        long date2 = v2.getDateTime();

        if (date1 == date2) {
            return 0;
        }

        // An explicit comparison keeps the long difference from being narrowed to an int. Earlier
        // dates sort first.
        return date1 < date2 ? -1 : 1;
    }

}
