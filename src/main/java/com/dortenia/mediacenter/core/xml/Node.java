/*
 * Models an XML element tree. Each node has a name, a text value, attributes held in an
 * AttributeList and children held in a NodeList. addNode and insertNode set the child's parent
 * link, which Parser uses to climb back up the tree. Lookups by name return the first match.
 * Missing values come back as "" instead of null. The output methods rebuild the text recursively,
 * indenting each level by one tab and escaping attribute values and text.
 */
package com.dortenia.mediacenter.core.xml;

/**
 * An XML element: a name, a text value, attributes and child elements, with a link to its parent.
 * toString() writes the element and its children as XML.
 */
public class Node {
    /**
     * Set by addNode and insertNode and cleared by removeNode(Node); null for a root.
     */
    private Node parentNode;

    /**
     * Starts as "" so that a node built with the no-argument constructor still prints a tag name.
     */
    private String name = "";

    /**
     * An empty value makes output write a self-closing tag.
     */
    private String value = "";

    private AttributeList attrList = new AttributeList();

    private NodeList nodeList = new NodeList();

    /**
     * Any object kept with the node; the node itself never reads it.
     */
    private Object userData;

    public Node() {
    }

    public Node(String name) {
        setName(name);
    }

    public Node getParentNode() {
        return parentNode;
    }

    public void setParentNode(Node parentNode) {
        this.parentNode = parentNode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null name on this node never matches, even when the argument is null too.
     */
    public boolean isName(String name) {
        return this.name != null && this.name.equals(name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    // Attributes

    public int getNAttributes() {
        return attrList.size();
    }

    public Attribute getAttribute(int index) {
        return attrList.getAttribute(index);
    }

    public Attribute getAttribute(String name) {
        return attrList.getAttribute(name);
    }

    public AttributeList getAttributeList() {
        return attrList;
    }

    public void addAttribute(Attribute attribute) {
        attrList.add(attribute);
    }

    public void addAttribute(String name, String value) {
        addAttribute(new Attribute(name, value));
    }

    /**
     * Replaces the value of an existing attribute, or adds it when it is absent.
     */
    public void setAttribute(String name, String value) {
        // Goes through the first-match lookup, so with duplicate names only the earliest is
        // updated.
        Attribute attribute = getAttribute(name);
        if (attribute != null) {
            attribute.setValue(value);
            return;
        }
        addAttribute(name, value);
    }

    public void setAttribute(String name, int value) {
        setAttribute(name, Integer.toString(value));
    }

    /**
     * Returns "" for a missing attribute.
     */
    public String getAttributeValue(String name) {
        Attribute attribute = getAttribute(name);
        return attribute != null ? attribute.getValue() : "";
    }

    // Child nodes

    public int getNNodes() {
        return nodeList.size();
    }

    public Node getNode(int index) {
        return nodeList.getNode(index);
    }

    public Node getNode(String name) {
        return nodeList.getNode(name);
    }

    public Node getNodeEndsWith(String name) {
        return nodeList.getEndsWith(name);
    }

    public void addNode(Node node) {
        node.setParentNode(this);
        nodeList.add(node);
    }

    public void insertNode(Node node, int index) {
        node.setParentNode(this);
        nodeList.insertElementAt(node, index);
    }

    public boolean removeNode(Node node) {
        node.setParentNode(null);
        return nodeList.remove(node);
    }

    /**
     * Removes only the first child with that name. It returns false when there is none.
     */
    public boolean removeNode(String name) {
        Node node = getNode(name);
        return node != null && removeNode(node);
    }

    public void removeAllNodes() {
        nodeList.clear();
    }

    public boolean hasNodes() {
        return getNNodes() > 0;
    }

    /**
     * Returns "" when there is no child of that name.
     */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        return node != null ? node.getValue() : "";
    }

    /**
     * Sets the value of the named child, adding the child when it is absent.
     */
    public void setNode(String name, String value) {
        Node node = getNode(name);
        if (node == null) {
            node = new Node(name);
            addNode(node);
        }
        node.setValue(value);
    }

    // Output

    protected void outputAttributes(StringBuilder out) {
        for (int i = 0; i < getNAttributes(); i++) {
            Attribute attribute = getAttribute(i);
            out.append(' ').append(attribute.getName()).append("=\"")
                    .append(XML.escapeXMLChars(attribute.getValue())).append('"');
        }
    }

    /**
     * For example, level 2 gives "\t\t".
     */
    protected static String getIndentLevelString(int indentLevel) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < indentLevel; i++) {
            indent.append('\t');
        }
        return indent.toString();
    }

    /**
     * Writes this element at the given depth, followed by a newline. With hasChildNode false, or
     * with no children, only the value is written. For example, name "a", attribute b="1" and
     * value "x" give <a b="1">x</a>. An element that has children is written with its children
     * only, so its own value is left out.
     */
    public void output(StringBuilder out, int indentLevel, boolean hasChildNode) {
        String indent = getIndentLevelString(indentLevel);
        out.append(indent).append('<').append(getName());
        outputAttributes(out);
        if (!hasChildNode || !hasNodes()) {
            String text = getValue();
            if (text == null || text.length() == 0) {
                out.append("/>\n");
            } else {
                out.append('>').append(XML.escapeXMLChars(text)).append("</").append(getName())
                        .append(">\n");
            }
            return;
        }
        out.append(">\n");
        for (int i = 0; i < getNNodes(); i++) {
            // Each child goes one level deeper, always with children enabled, so the whole subtree
            // is written.
            getNode(i).output(out, indentLevel + 1, true);
        }
        out.append(indent).append("</").append(getName()).append(">\n");
    }

    public String toString(boolean hasChildNode) {
        StringBuilder out = new StringBuilder();
        output(out, 0, hasChildNode);
        return out.toString();
    }

    @Override
    public String toString() {
        // Writes the full tree from indent level 0.
        return toString(true);
    }
}
