package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.xml.Node;

import java.util.Vector;

/**
 * A DIDL-Lite object ("container" or "item"). Its properties (dc:title, upnp:class, res ...) are
 * kept apart from its child nodes, which are the content objects it holds.
 */
public class ContentNode extends Node {

    private Vector<ContentProperty> propList = new Vector<ContentProperty>();

    private ContentDirectory contentDirectory;

    public ContentNode() {
        setID("");
        setParentID("");
        setRestricted(1);
    }

    public ContentDirectory getContentDirectory() {
        return contentDirectory;
    }

    public void setContentDirectory(ContentDirectory contentDirectory) {
        this.contentDirectory = contentDirectory;
    }

    public boolean isContainerNode() {
        return isName("container");
    }

    public boolean isItemNode() {
        return isName("item");
    }

    // Attributes

    public String getID() {
        return getAttributeValue("id");
    }

    public void setID(String id) {
        setAttribute("id", id);
    }

    public String getParentID() {
        return getAttributeValue("parentID");
    }

    public void setParentID(String parentID) {
        setAttribute("parentID", parentID);
    }

    /**
     * 1 for "1" or "true", 0 otherwise.
     */
    public int getRestricted() {
        String value = getAttributeValue("restricted");
        return "1".equals(value) || "true".equalsIgnoreCase(value) ? 1 : 0;
    }

    public void setRestricted(int restricted) {
        setAttribute("restricted", restricted);
    }

    // Properties

    public String getTitle() {
        return getPropertyValue("dc:title");
    }

    public void setTitle(String title) {
        setProperty("dc:title", title);
    }

    public String getUPnPClass() {
        return getPropertyValue("upnp:class");
    }

    public void setUPnPClass(String upnpClass) {
        setProperty("upnp:class", upnpClass);
    }

    public void setWriteStatus(String writeStatus) {
        setProperty("upnp:writeStatus", writeStatus);
    }

    public int getNProperties() {
        return propList.size();
    }

    public ContentProperty getProperty(int index) {
        return propList.get(index);
    }

    public ContentProperty getProperty(String name) {
        for (ContentProperty property : propList) {
            if (property.isName(name)) {
                return property;
            }
        }
        return null;
    }

    public void addProperty(ContentProperty property) {
        property.setParentNode(this);
        propList.add(property);
    }

    /**
     * Sets the value of the first property of that name, adding the property when it is absent.
     */
    public void setProperty(String name, String value) {
        ContentProperty property = getProperty(name);
        if (property == null) {
            addProperty(new ContentProperty(name, value));
        } else {
            property.setValue(value);
        }
    }

    public boolean removeProperty(String name) {
        ContentProperty property = getProperty(name);
        return property != null && propList.remove(property);
    }

    /**
     * Returns "" when there is no such property.
     */
    public String getPropertyValue(String name) {
        ContentProperty property = getProperty(name);
        return property != null ? property.getValue() : "";
    }

    /**
     * Returns "" when the property or its attribute is absent.
     */
    public String getPropertyAttribureValue(String propName, String attrName) {
        ContentProperty property = getProperty(propName);
        return property != null ? property.getAttributeValue(attrName) : "";
    }

    /**
     * Sets an attribute of the named property, adding an empty property when it is absent. A null
     * value changes nothing.
     */
    public void setPropertyAttribure(String propName, String attrName, String value) {
        if (value == null) {
            return;
        }
        ContentProperty property = getProperty(propName);
        if (property == null) {
            property = new ContentProperty(propName, "");
            addProperty(property);
        }
        property.setAttribute(attrName, value);
    }

    /**
     * Looks among the properties first, e.g. "extension" finds a "dlna:extension" property.
     */
    @Override
    public Node getNodeEndsWith(String name) {
        for (ContentProperty property : propList) {
            if (property.getName().endsWith(name)) {
                return property;
            }
        }
        return super.getNodeEndsWith(name);
    }

    // Child content nodes

    public ContentNode getContentNode(int index) {
        return (ContentNode) getNode(index);
    }

    public void addContentNode(ContentNode node) {
        node.setParentID(getID());
        addNode(node);
    }

    /**
     * Returns this node or the first descendant with the given ID, or null.
     */
    public ContentNode findContentNodeByID(String id) {
        if (getID().equals(id)) {
            return this;
        }
        for (int i = 0; i < getNNodes(); i++) {
            ContentNode node = getContentNode(i).findContentNodeByID(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    // Output

    /**
     * Writes the attributes and properties, then the child content nodes when hasChildNode is set.
     */
    @Override
    public void output(StringBuilder out, int indentLevel, boolean hasChildNode) {
        String indent = getIndentLevelString(indentLevel);
        out.append(indent).append('<').append(getName());
        outputAttributes(out);
        out.append(">\n");
        for (ContentProperty property : propList) {
            property.output(out, indentLevel + 1, true);
        }
        for (int i = 0; hasChildNode && i < getNNodes(); i++) {
            getNode(i).output(out, indentLevel + 1, true);
        }
        out.append(indent).append("</").append(getName()).append(">\n");
    }
}
