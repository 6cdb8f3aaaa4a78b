/*
 * Sorts three FileItemNodes with three SortCaps and checks the order as concatenated IDs,
 * including how a node with no date compares.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.sort;

import static org.junit.Assert.assertEquals;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.SortCap;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SortCapTest {
    /**
     * Sets the fields the caps read; a date needs a FileItemNode, so other node types must pass
     * null.
     */
    private static ContentNode node(ContentNode node, String id, String title, String cls, String date) {
        node.setID(id);
        node.setTitle(title);
        node.setUPnPClass(cls);
        if (date != null) {
            ((FileItemNode) node).setDate(date);
        }
        return node;
    }

    /**
     * Sorts a copy, so every call starts from a, b, c.
     */
    private static String order(List<ContentNode> nodes, final SortCap cap) {
        List<ContentNode> sorted = new ArrayList<ContentNode>(nodes);
        Collections.sort(sorted, cap::compare);
        StringBuilder ids = new StringBuilder();
        for (ContentNode node : sorted) {
            ids.append(node.getID());
        }
        return ids.toString();
    }

    @Test
    public void sortCapsOrderRealNodes() {
        List<ContentNode> items = Arrays.asList(
                node(new FileItemNode(), "a", "apple", "object.item.videoItem", "2024-05-02"),
                node(new FileItemNode(), "b", "Zebra", "object.item.audioItem.musicTrack", "2024-05-01T23:59:59"),
                node(new FileItemNode(), "c", "mango", "object.item", null));
        // Titles compare by character code and case-sensitively: capital Z comes before a, so
        // Zebra leads.
        assertEquals("bac", order(items, new DCTitleSortCap()));
        // A missing dc:date counts as 0 and sorts first.
        assertEquals("cba", order(items, new DCDateSortCap()));
        // Class strings compare as text: object.item, then ...audioItem.musicTrack, then
        // ...videoItem.
        assertEquals("cba", order(items, new UPnPClassSortCap()));
        // A dated item compared against a dateless container gives 1.
        assertEquals(1, new DCDateSortCap().compare(items.get(0), node(new ContainerNode(), "d", "d", "object.container", null)));
    }
}
