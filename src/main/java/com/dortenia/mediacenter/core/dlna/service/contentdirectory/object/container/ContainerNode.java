/*
 * A DIDL-Lite container element that rewrites its childCount attribute after each add, remove or
 * clear of child nodes, so the attribute follows getNNodes(). removeContentNode goes through the
 * overridden removeNode, so it updates the count as well.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.xml.Node;

/**
 * A DIDL-Lite container. Adding or removing child nodes keeps its childCount attribute current.
 */
public class ContainerNode extends ContentNode {

    public ContainerNode() {
        setName("container");
    }

    public static boolean isContainerNode(Node node) {
        return node instanceof ContainerNode;
    }

    public void setChildCount(int childCount) {
        setAttribute("childCount", childCount);
    }

    @Override
    public void addNode(Node node) {
        super.addNode(node);
        // Recounts after the add instead of incrementing, so the attribute equals getNNodes() even
        // if it was out of step before.
        setChildCount(getNNodes());
    }

    @Override
    public boolean removeNode(Node node) {
        boolean removed = super.removeNode(node);
        // Recounts even when nothing was removed; the removal flag is passed through unchanged.
        setChildCount(getNNodes());
        return removed;
    }

    @Override
    public void removeAllNodes() {
        super.removeAllNodes();
        setChildCount(0);
    }

    public boolean removeContentNode(ContentNode node) {
        return removeNode(node);
    }
}
