/*
 * A Node's ordered child list. Lookup is by index, by exact name or by name suffix, and returns
 * the first match or null.
 */
package com.dortenia.mediacenter.core.xml;

import java.util.Vector;

public class NodeList extends Vector<Node> {
    private static final long serialVersionUID = 1L;

    public Node getNode(int index) {
        return get(index);
    }

    public Node getNode(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < size(); i++) {
            Node node = getNode(i);
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Matches on the end of the name, so getEndsWith("title") finds "dc:title" whatever prefix
     * Parser kept. The scan is in order, so a child named "subtitle" listed earlier would be
     * returned instead.
     */
    public Node getEndsWith(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < size(); i++) {
            Node node = getNode(i);
            if (node.getName() != null && node.getName().endsWith(name)) {
                return node;
            }
        }
        return null;
    }
}
